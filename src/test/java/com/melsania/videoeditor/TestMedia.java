package com.melsania.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Test media made with ffmpeg, read back with ffprobe, and the phone's media framework played through shadows. */
final class TestMedia {

    private TestMedia() {
    }

    static File video(File out, int seconds, int width, int height, boolean audio) {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=duration=" + seconds + ":size=" + width + "x" + height + ":rate=25"));
        if (audio) {
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-c:a", "aac"));
        }
        cmd.addAll(Arrays.asList("-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", out.getPath()));
        return run(out, cmd);
    }

    static File audio(File out, int seconds) {
        return run(out, Arrays.asList("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i",
                "sine=frequency=440:duration=" + seconds, "-c:a", "libmp3lame", out.getPath()));
    }

    static File image(File out, int width, int height) {
        return run(out, Arrays.asList("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=size=" + width + "x" + height, "-frames:v", "1", out.getPath()));
    }

    /** ffprobe's values of one entry, such as "format=duration" or "stream=codec_type", a line each. */
    static String probe(File f, String entry) {
        return exec(Arrays.asList("ffprobe", "-v", "error", "-show_entries", entry, "-of",
                "default=noprint_wrappers=1:nokey=1", f.getPath())).trim();
    }

    static long durationMs(File f) {
        return Math.round(Double.parseDouble(probe(f, "format=duration")) * 1000);
    }

    /** Tells the host's media shadows what a phone would read from the file: its duration, size and first frame. */
    static void registerMedia(File f) {
        String path = f.getPath();
        long duration = durationMs(f);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) duration, 0));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
        String size = probe(f, "stream=width,height");
        if (!size.isEmpty()) {
            String[] wh = size.split("\\s+");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, wh[0]);
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, wh[1]);
            File png = new File(f.getPath() + ".frame.png");
            run(png, Arrays.asList("ffmpeg", "-y", "-v", "error", "-i", path, "-frames:v", "1", png.getPath()));
            Bitmap frame = BitmapFactory.decodeFile(png.getPath());
            png.delete();
            ShadowMediaMetadataRetriever.addFrame(path, 0, frame);
            ShadowMediaMetadataRetriever.addFrame(path, -1, frame);
            // ThumbnailUtils asks for the sync frame nearest the middle: in these short videos the first is the only one.
            ShadowMediaMetadataRetriever.addFrame(path, duration * 1000 / 2, frame);
        }
    }

    /** A player set to the file and prepared, as the phone hands it to an OnPreparedListener. */
    static MediaPlayer preparedPlayer(File f) throws IOException {
        registerMedia(f);
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(f.getPath());
        player.prepare();
        return player;
    }

    /** Runs the main looper until the condition holds, as worker threads post back to it. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        fail("timed out waiting for " + what);
    }

    /** FileProvider keeps its roots in a static cache, made under the first test's storage folder: drop them. */
    static void forgetFileProviderRoots() {
        try {
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static File appDir() {
        return new File(Environment.getExternalStorageDirectory(), MediaUtils.appName);
    }

    /** A copy of the video in the app folder whose path has no extension (the cache dir's has dots). */
    static String copyWithoutExtension(File video) throws IOException {
        return java.nio.file.Files.copy(video.toPath(), new File(appDir(), "clip").toPath()).toString();
    }

    private static File run(File out, List<String> cmd) {
        out.getAbsoluteFile().getParentFile().mkdirs();
        exec(cmd);
        if (!out.isFile()) {
            fail("ffmpeg made no " + out);
        }
        return out;
    }

    private static String exec(List<String> cmd) {
        try {
            Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(output, 0, process.waitFor());
            return output;
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
