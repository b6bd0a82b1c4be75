package ffmpeg;

import android.content.Context;
import android.util.Log;

import com.netcompss.loader.LoadJNI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers around a run of LoadJNI: the command it is given, its folders and the vk.log it writes.
 */
public class CommandHelper {

    /**
     * Returns the command unchanged when it is an ffmpeg command with no empty part.
     */
    public static String[] prepareCommand(String[] command) throws FfmpegException {
        if (command == null || command.length == 0 || !"ffmpeg".equals(command[0])) {
            throw new FfmpegException("Not an ffmpeg command");
        }
        for (String part : command) {
            if (part == null || part.isEmpty()) {
                throw new FfmpegException("Empty part in the ffmpeg command");
            }
        }
        return command;
    }

    /**
     * Copies the file into the folder; nothing is done when it is there already.
     */
    public static void copyToFolder(String file, String folder) {
        File source = new File(file);
        File target = new File(folder, source.getName());
        if (target.getAbsoluteFile().equals(source.getAbsoluteFile())) {
            return;
        }
        try {
            InputStream in = new FileInputStream(source);
            OutputStream out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            Log.e("CommandHelper", "copy of " + file + " failed", e);
        }
    }

    /**
     * "Finished OK" when the run logged at logPath ended with status 0, else "Failed".
     */
    public static String getResultMessage(String logPath) {
        String status = null;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(logPath));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(LoadJNI.EXIT_STATUS)) {
                    status = line.substring(LoadJNI.EXIT_STATUS.length()).trim();
                }
            }
            reader.close();
        } catch (IOException e) {
            Log.e("CommandHelper", "no log at " + logPath, e);
        }
        return "0".equals(status) ? "Finished OK" : "Failed";
    }

    public static void prepareWorkFolder(Context context, String folder) {
        new File(folder).mkdirs();
    }

    public static void prepareOutputFolder(Context context, String folder) {
        new File(folder).mkdirs();
    }
}
