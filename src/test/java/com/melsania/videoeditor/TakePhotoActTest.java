/*
 * Grabs a frame from a playing video and checks it byte for byte against ffmpeg's frame at the
 * same position. It covers one grab in the first seconds and one past the first hour. grabAt opens
 * the screen and seeks the shadow player. It idles the main looper until the clock label reads the
 * expected time, then presses the camera button. frameAt builds the expected JPEG with ffmpeg at
 * the same position and the same 800-pixel width. The first test also checks the play button's
 * toggle after a seek, and that the progress thread stops.
 */
package com.melsania.videoeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A frame grabbed at the playing position is shown in the strip below the player and saved in VEditor/Images. */
@RunWith(RobolectricTestRunner.class)
public class TakePhotoActTest {

    /** Opens the screen on the video, lets the phone play it to the position, and grabs a frame there. */
    static ActivityController<TakePhotoAct> grabAt(File video, int ms, String clock) {
        // The helper makes the Images folder itself, because it opens the grab screen without
        // going through the hub.
        new File(TestMedia.appDir(), "Images").mkdirs(); // made by the hub before any editor opens
        ActivityController<TakePhotoAct> controller = Robolectric.buildActivity(TakePhotoAct.class,
                new Intent().putExtra("filepath", video.getPath())).setup();
        TakePhotoAct grab = controller.get();
        ((VideoView) grab.findViewById(R.id.grab_videoview)).seekTo(ms);
        TextView time = grab.findViewById(R.id.txt_video_current_time);
        TestMedia.waitFor("the clock", () -> clock.equals(time.getText().toString()));
        // The grab happens only after the clock shows the target, so the frame is taken at that
        // position.
        grab.findViewById(R.id.img_camera).performClick();
        return controller;
    }

    static byte[] frameAt(File video, String seconds) throws Exception {
        // The expected frame is written next to the video, and later calls overwrite it.
        File atPosition = new File(video.getParent(), "at.jpg");
        // -ss seeks to the given second, and scale=800:-1 sets the width to 800 while keeping the
        // aspect ratio.
        new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-ss", seconds, "-i", video.getPath(), "-vf", "scale=800:-1",
                "-vframes", "1", atPosition.getPath()).start().waitFor();
        return Files.readAllBytes(atPosition.toPath());
    }

    @Test
    public void grabsTheFrameAtThePlayingPosition() throws Exception {
        File video = TestMedia.video(new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4"),
                4, 320, 240, false);
        File saved = new File(TestMedia.appDir(), "Images");
        // 2040 ms is 2.04 s, and the clock shows whole seconds as "00:02".
        ActivityController<TakePhotoAct> controller = grabAt(video, 2040, "00:02"); // the phone has played 2.04 s
        TakePhotoAct grab = controller.get();
        VideoView player = grab.findViewById(R.id.grab_videoview);

        // The grab pauses playback, and playback resumes once the frame appears in the strip.
        assertFalse(player.isPlaying());
        LinearLayout strip = grab.findViewById(R.id.ll_scroll_photos);
        TestMedia.waitFor("the frame", () -> strip.getChildCount() > 0);
        assertTrue(player.isPlaying());
        File[] images = saved.listFiles((dir, name) -> name.matches("images\\d{1,4}\\.jpg"));
        assertEquals(1, images.length);
        // A 320x240 frame scaled to 800 wide keeps 4:3, so 800 * 240 / 320 = 600 high.
        assertEquals("800\n600", TestMedia.probe(images[0], "stream=width,height"));
        Bitmap shown = ((BitmapDrawable) ((ImageView) strip.getChildAt(0).findViewById(R.id.img_screenshot))
                .getDrawable()).getBitmap();
        assertEquals(800, shown.getWidth());

        // The saved JPEG must match ffmpeg's frame at 2.04 s byte for byte, so the grab uses the
        // exact playing position and not a rounded one.
        assertArrayEquals(frameAt(video, "2.04"), Files.readAllBytes(images[0].toPath()));

        // after a seek restarted playback, a press pauses and the next one plays
        SeekBar bar = grab.findViewById(R.id.seekbar_video_flow);
        // This calls the listener as a user drag to 1000 would, and that restarts playback.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
        assertTrue(player.isPlaying());
        grab.findViewById(R.id.btnplay).performClick();
        assertFalse(player.isPlaying());
        grab.findViewById(R.id.btnplay).performClick();
        assertTrue(player.isPlaying());

        controller.pause().stop().destroy();
        // After destroy, the progress thread must end within two seconds.
        grab.progressThread.join(2000);
        assertFalse(grab.progressThread.isAlive());
    }

    @Test
    public void grabsAfterTheFirstHour() throws Exception {
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "long.mp4");
        // A 3610-second clip at one frame per second and 64x48 keeps encoding fast.
        new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=3610:size=64x48:rate=1",
                "-preset", "ultrafast", "-pix_fmt", "yuv420p", video.getPath()).start().waitFor();
        // 3605040 ms is 3605.04 s. The clock counts minutes past 59 with no hour field, so it
        // reads "60:05".
        LinearLayout strip = grabAt(video, 3605040, "60:05").get().findViewById(R.id.ll_scroll_photos);
        TestMedia.waitFor("the frame", () -> strip.getChildCount() > 0);
        File[] images = new File(TestMedia.appDir(), "Images").listFiles();
        assertEquals(1, images.length);
        // Past the hour the grab must still match ffmpeg's frame at 3605.04 s exactly, so the
        // millisecond position stays whole at this size.
        assertArrayEquals(frameAt(video, "3605.04"), Files.readAllBytes(images[0].toPath()));
    }
}
