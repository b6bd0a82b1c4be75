package ffmpeg;

import com.netcompss.loader.LoadJNI;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads how far a run has got from the vk.log that LoadJNI writes, as ffmpeg prints it: the input's
 * "Duration: hh:mm:ss.xx", then "time=hh:mm:ss.xx" as it goes, and LoadJNI's exit line at the end.
 */
public class ProgressTracker {

    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+\\.?\\d*)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+\\.?\\d*)");

    private final String logPath;
    private long readUpTo = 0;
    private double durationSeconds = 0;
    private double timeSeconds = 0;
    private boolean ended = false;

    public ProgressTracker(String logPath) {
        this.logPath = logPath;
    }

    /**
     * 0 until the log shows the input's duration, then the share of it that time= has reached (at
     * most 99), and 100 once the log shows the run ended.
     */
    public int getProgress() throws IOException {
        if (!new File(logPath).exists()) {
            return 0;
        }
        RandomAccessFile log = new RandomAccessFile(logPath, "r");
        try {
            // A log started afresh by a new run is read from its start.
            if (log.length() < readUpTo) {
                reset();
            }
            byte[] bytes = new byte[(int) (log.length() - readUpTo)];
            log.seek(readUpTo);
            log.readFully(bytes);
            // One char per byte, so the chars counted are the bytes read.
            String text = new String(bytes, "ISO-8859-1");
            // ffmpeg ends its lines with \n or \r; a line still being written is read next time.
            int end = Math.max(text.lastIndexOf('\n'), text.lastIndexOf('\r')) + 1;
            readUpTo += end;
            read(text.substring(0, end));
        } finally {
            log.close();
        }
        if (ended) {
            return 100;
        }
        if (durationSeconds == 0) {
            return 0;
        }
        return (int) Math.min(99, timeSeconds * 100 / durationSeconds);
    }

    private void read(String text) {
        Matcher duration = DURATION.matcher(text);
        if (durationSeconds == 0 && duration.find()) {
            durationSeconds = seconds(duration);
        }
        Matcher time = TIME.matcher(text);
        while (time.find()) {
            timeSeconds = seconds(time);
        }
        if (text.contains(LoadJNI.EXIT_STATUS)) {
            ended = true;
        }
    }

    private static double seconds(Matcher m) {
        return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60
                + Double.parseDouble(m.group(3));
    }

    /**
     * Forgets what was read, so the log is read again from its start.
     */
    public void reset() {
        readUpTo = 0;
        durationSeconds = 0;
        timeSeconds = 0;
        ended = false;
    }
}
