/*
 * Checks that the rotate editor turns a 160x120 clip both ways inside a Robolectric host. It also
 * checks that a failed run releases its wake lock and that the ticker thread ends once the screen
 * is destroyed. ffmpeg builds the source clip, and ffprobe reads back the saved copies. After each
 * click the main looper is idled until the loading dialog closes, because the result is posted
 * back to that looper.
 */
package com.melsania.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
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
import org.robolectric.util.ReflectionHelpers;

/** Rotate clockwise and anticlockwise, each saved in VEditor/Videos with width and height swapped. */
@RunWith(RobolectricTestRunner.class)
public class RotateVideoActTest {

    @Test
    public void rotatesBothWays() throws Exception {
        // A one-second 160x120 test pattern with no audio track, written to the app's cache
        // folder.
        File video = TestMedia.video(new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4"),
                1, 160, 120, false);
        File saved = new File(TestMedia.appDir(), "Videos");
        saved.mkdirs(); // made by the hub before any editor opens
        ActivityController<RotateVideoAct> controller = Robolectric.buildActivity(RotateVideoAct.class,
                new Intent().putExtra("filepath", video.getPath())).setup();
        RotateVideoAct rotate = controller.get();
        // The flag starts set, yet each run below must still report "Finished OK", so a flag left
        // over from an earlier run cannot turn a good rotation into a failure.
        ReflectionHelpers.setField(rotate, "hasFailed", true); // as an earlier failed rotation leaves it
        VideoView player = rotate.findViewById(R.id.rotate_videoview);
        // Both directions run one after the other on the same screen, and each must finish before
        // the next click.
        for (int button : new int[]{R.id.btn_rotate_clockvise, R.id.btn_rotate_anticlockvise}) {
            rotate.findViewById(button).performClick();
            TestMedia.waitFor("the rotation", () -> !rotate.loadingDialog.isShowing());
            assertEquals("Finished OK", ShadowToast.getTextOfLatestToast());
            assertTrue(player.isPlaying());
        }
        // Only names of the form video plus one to four digits plus .mp4 count, so the source clip
        // is left out.
        File[] clips = saved.listFiles((dir, name) -> name.matches("video\\d{1,4}\\.mp4"));
        assertEquals(2, clips.length);
        for (File clip : clips) {
            // ffprobe prints width and height on separate lines, and a quarter turn either way
            // makes 160x120 become 120x160.
            assertEquals("120\n160", TestMedia.probe(clip, "stream=width,height"));
        }
        // a path with no extension closes the dialog and holds no wake lock
        rotate.videoPath = TestMedia.copyWithoutExtension(video);
        // The copy's path has no extension, so this run fails and the dialog must still close.
        rotate.findViewById(R.id.btn_rotate_clockvise).performClick();
        TestMedia.waitFor("the failed rotation", () -> !rotate.loadingDialog.isShowing());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.pause().stop().destroy();
        // Destroying the activity must let the ticker thread finish; two seconds is the longest
        // the test waits for it.
        rotate.ticker.join(2000);
        assertFalse(rotate.ticker.isAlive());
    }
}
