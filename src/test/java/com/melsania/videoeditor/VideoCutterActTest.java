/*
 * Drives the cutter screen under Robolectric from start to teardown. Done first only warns, since
 * nothing has been saved yet. Feeding the prepared player sets the start and end labels. Dragging
 * both handles of the bar picks a slice, and the crop button cuts it into one "video" file in the
 * Videos folder. A path with no extension then makes the cut fail and releases the wake lock.
 * Tearing the activity down ends its clock thread.
 */
package com.melsania.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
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

/** Cut the slice chosen on the two-handle bar. */
@RunWith(RobolectricTestRunner.class)
public class VideoCutterActTest {

    /**
     * Touches at `from`, moves to `to` and lifts there, all at half the bar's height so every
     * event lands inside the bar; the event times 0, 10 and 20 only need to rise.
     */
    static void drag(View bar, float from, float to) {
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, to, y, 0));
    }

    @Test
    public void cutsTheChosenSlice() throws Exception {
        File video = TestMedia.video(new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4"),
                10, 320, 240, true);
        ActivityController<VideoCutterAct> controller = Robolectric.buildActivity(VideoCutterAct.class,
                new Intent().putExtra("filepath", video.getPath())).setup();
        VideoCutterAct cutter = controller.get();
        cutter.findViewById(R.id.done).performClick();
        assertEquals("First save the video", ShadowToast.getTextOfLatestToast());

        VideoView player = cutter.findViewById(R.id.crop_videoview);
        // The test calls the prepared listener itself with a player for the clip; only after this
        // do the labels read 00:00 and 00:10.
        shadowOf(player).getOnPreparedListener().onPrepared(TestMedia.preparedPlayer(video));
        TextView start = cutter.findViewById(R.id.txt_crop_video_start_time);
        TextView end = cutter.findViewById(R.id.txt_crop_video_end_time);
        assertEquals("00:00", start.getText().toString());
        assertEquals("00:10", end.getText().toString());

        View bar = cutter.findViewById(R.id.crop_seekbar);
        int width = bar.getWidth();
        // A zero width would put every drag at x = 0 and move neither handle.
        assertTrue(width > 0);
        // About 2.5 s - 6.3 s: the right handle's fraction of a second is below the left one's.
        drag(bar, 0, width * 0.27f);
        // The labels drop fractions, so the left handle near 2.5 s shows 00:02 and the right one
        // near 6.3 s shows 00:06.
        drag(bar, width - 1, width * 0.62f);
        assertEquals("00:02", start.getText().toString());
        assertEquals("00:06", end.getText().toString());

        File videos = new File(TestMedia.appDir(), "Videos");
        videos.mkdirs(); // made by the hub before any editor opens
        cutter.findViewById(R.id.img_crop_done).performClick();
        // The cut runs off the click; this polls until the latest toast is no longer the earlier
        // warning, and the next line requires success.
        TestMedia.waitFor("the cut", () -> !"First save the video".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Finished OK", ShadowToast.getTextOfLatestToast());
        // Only names starting with "video" count, and exactly one must exist.
        File[] clips = videos.listFiles((dir, name) -> name.startsWith("video"));
        assertEquals(1, clips.length);
        // 4000 ± 100 ms matches 00:06 − 00:02 in whole seconds, not the 3.8 s between the raw
        // handle positions.
        assertEquals(4000, TestMedia.durationMs(clips[0]), 100);
        // a path with no extension fails and lets the wake lock go
        cutter.videoPath = TestMedia.copyWithoutExtension(video);
        cutter.findViewById(R.id.img_crop_done).performClick();
        TestMedia.waitFor("the failed cut", () -> "Failed".equals(ShadowToast.getTextOfLatestToast()));
        // Even after a failure, the last wake lock must no longer be held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.pause().stop().destroy();
        // The timed join makes a clock thread that never stops fail the next assert instead of
        // hanging the test.
        cutter.clockThread.join(2000);
        assertFalse(cutter.clockThread.isAlive());
    }
}
