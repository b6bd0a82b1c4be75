package ffmpeg;

/**
 * Thrown when a command handed to the FFmpeg runner is not one it can run.
 */
public class FfmpegException extends Exception {

    public FfmpegException(String message) {
        super(message);
    }
}
