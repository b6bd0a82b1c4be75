/*
 * Tests the slow/fast editor on a two-second clip. One test saves a re-timed copy and checks the
 * failure path. The other test checks how positions on the dialog's seek bar map to a speed factor
 * and its label. The open helper builds the activity once per test. Every run follows the same
 * order: press the done icon, set the seek bar, press OK, then idle the main looper until the wait
 * dialog closes.
 */
package com.melsania.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Slow / fast re-times the video by the factor set on the dialog's seek bar. */
@RunWith(RobolectricTestRunner.class)
public class SlowFastVideoActTest {

    /**
     * A two-second 160x120 clip with no audio, built fresh for each test.
     */
    private static ActivityController<SlowFastVideoAct> open() {
        File video = TestMedia.video(new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4"),
                2, 160, 120, false);
        return Robolectric.buildActivity(SlowFastVideoAct.class,
                new Intent().putExtra("filepath", video.getPath())).setup();
    }

    @Test
    public void savesTheVideoReTimedByTheFactor() throws Exception {
        ActivityController<SlowFastVideoAct> controller = open();
        SlowFastVideoAct screen = controller.get();
        File video = new File(screen.filePath);
        new File(TestMedia.appDir(), "Videos").mkdirs(); // made by the hub before any editor opens
        // Pressing the save button before any re-timed copy exists only shows a toast.
        screen.findViewById(R.id.done).performClick();
        assertEquals("First save the video", ShadowToast.getTextOfLatestToast());

        // This opens the setting dialog and pauses the player.
        screen.findViewById(R.id.img_video_slow_fast_done).performClick();
        VideoView player = screen.findViewById(R.id.slow_fast_videoview);
        assertFalse(player.isPlaying());
        ((SeekBar) screen.settingDialog.findViewById(R.id.seekbar_setting)).setProgress(60);
        screen.settingDialog.findViewById(R.id.btn_ok).performClick();
        TestMedia.waitFor("the re-timed copy", () -> !screen.waitDialog.isShowing());
        assertEquals("Finished OK", ShadowToast.getTextOfLatestToast());
        assertTrue(player.isPlaying());
        File[] clips = new File(TestMedia.appDir(), "Videos").listFiles((dir, name) -> name.matches("video\\d{1,4}\\.mp4"));
        assertEquals(1, clips.length);
        // ffprobe lists a single stream, and it is video.
        assertEquals("video", TestMedia.probe(clips[0], "stream=codec_type"));
        // A factor of 2 doubles the length, so the two-second clip comes out at about four
        // seconds, within 100 ms.
        assertEquals(2 * TestMedia.durationMs(video), TestMedia.durationMs(clips[0]), 100);

        // a path with no extension fails and lets the wake lock go; leaving the screen stops its timer
        screen.filePath = TestMedia.copyWithoutExtension(video);
        // With no extension on the path, the same steps must end in "Failed" and release the wake
        // lock.
        screen.findViewById(R.id.img_video_slow_fast_done).performClick();
        screen.settingDialog.findViewById(R.id.btn_ok).performClick();
        TestMedia.waitFor("the failed run", () -> !screen.waitDialog.isShowing());
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.pause().stop().destroy();
        // The timer thread must have ended within two seconds of destroy.
        screen.timer.join(2000);
        assertFalse(screen.timer.isAlive());
    }

    @Test
    public void factorFollowsTheSeekBar() {
        SlowFastVideoAct screen = open().get();
        screen.findViewById(R.id.img_video_slow_fast_done).performClick();
        SeekBar bar = screen.settingDialog.findViewById(R.id.seekbar_setting);
        TextView label = screen.settingDialog.findViewById(R.id.txt_index);
        // The dialog opens at the middle of the bar, which is a factor of 1.0.
        assertEquals(50, bar.getProgress());
        assertEquals(1.0f, screen.playbackSpeed, 0);
        // Above 50 each step adds 0.1 (51 gives 1.1, 60 gives 2.0, 100 gives 6.0). Below 50 the
        // points are checked one by one (0 gives 0.2, 25 gives 0.7). The last entry returns the
        // bar to 50.
        int[] positions = {0, 25, 100, 51, 60, 50};
        float[] factors = {0.2f, 0.7f, 6.0f, 1.1f, 2.0f, 1.0f};
        // Labels drop a trailing ".0", so 6.0 shows as "6".
        String[] labels = {"0.2", "0.7", "6", "1.1", "2", "1"};
        for (int i = 0; i < positions.length; i++) {
            bar.setProgress(positions[i]);
            assertEquals(factors[i], screen.playbackSpeed, 0.0001f);
            assertEquals(labels[i], label.getText().toString());
        }

        // cancel closes the dialog and plays on
        screen.settingDialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(screen.settingDialog.isShowing());
        assertTrue(((VideoView) screen.findViewById(R.id.slow_fast_videoview)).isPlaying());
    }
}
