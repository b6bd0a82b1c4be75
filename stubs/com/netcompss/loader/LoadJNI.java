// Stand-in for com.netcompss.loader.LoadJNI, the native FFmpeg runner: it hands the command on to
// the installed ffmpeg program, writes ffmpeg's output to <workFolder>/vk.log and ends that log
// with a line giving the exit status.
package com.netcompss.loader;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LoadJNI {

    /**
     * Starts the last line of vk.log, followed by ffmpeg's exit status.
     */
    public static final String EXIT_STATUS = "ffmpeg exit status: ";

    private volatile Process process;

    /**
     * Runs the command to its end. The first word "ffmpeg" names the program; the log is started
     * afresh.
     */
    public void run(String[] command, String workFolder, Context context) {
        File log = new File(workFolder, "vk.log");
        int status = -1;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(log).start();
            // ffmpeg reads nothing from us: a closed input makes a question it asks end the run.
            process.getOutputStream().close();
            status = process.waitFor();
        } catch (IOException e) {
            Log.e("LoadJNI", "ffmpeg did not run", e);
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
        } finally {
            process = null;
        }
        try {
            FileWriter writer = new FileWriter(log, true);
            writer.write("\n" + EXIT_STATUS + status + "\n");
            writer.close();
        } catch (IOException e) {
            Log.e("LoadJNI", "vk.log not written", e);
        }
    }

    /**
     * Stops a run under way; its log then ends with a failed status.
     */
    public void fExit(Context context) {
        Process running = process;
        if (running != null) {
            running.destroy();
        }
    }
}
