/*
 * Runs the mute editor on a generated clip that probes as one video and one audio stream. The done
 * button only prompts the user to save first, and muting a path without an extension fails and
 * releases the wake lock. Muting the real path pauses playback, writes one file named video, one
 * to four digits and .mp4 to VEditor/Videos that holds only the video stream and matches the
 * source duration within 100 ms, then resumes playback. Tearing the activity down must also end
 * its timer thread.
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

/** Mute saves a copy without the audio track in VEditor/Videos. */
@RunWith(RobolectricTestRunner.class)
public class MuteVideoActTest {

    @Test
    public void savesACopyWithoutTheAudioTrack() throws Exception {
        File video = TestMedia.video(new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4"),
                2, 160, 120, true);
        assertEquals("video\naudio", TestMedia.probe(video, "stream=codec_type"));
        File saved = new File(TestMedia.appDir(), "Videos");
        saved.mkdirs(); // made by the hub before any editor opens
        ActivityController<MuteVideoAct> controller = Robolectric.buildActivity(MuteVideoAct.class,
                new Intent().putExtra("filepath", video.getPath())).setup();
        MuteVideoAct mute = controller.get();
        // R.id.done is a different button from R.id.img_mute_done; this one only shows the prompt.
        mute.findViewById(R.id.done).performClick();
        assertEquals("First save the video", ShadowToast.getTextOfLatestToast());

        // a path with no extension fails and lets the wake lock go; the next mute succeeds
        mute.videoPath = TestMedia.copyWithoutExtension(video);
        mute.findViewById(R.id.img_mute_done).performClick();
        TestMedia.waitFor("the failed mute", () -> !mute.waitDialog.isShowing());
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        mute.videoPath = video.getPath();
        mute.findViewById(R.id.img_mute_done).performClick();
        VideoView player = mute.findViewById(R.id.mute_videoview);
        // Playback is paused as soon as muting starts and resumes only once the muted copy is
        // done.
        assertFalse(player.isPlaying());
        TestMedia.waitFor("the muted copy", () -> !mute.waitDialog.isShowing());
        assertEquals("Finished OK", ShadowToast.getTextOfLatestToast());
        assertTrue(player.isPlaying());
        File[] clips = saved.listFiles((dir, name) -> name.matches("video\\d{1,4}\\.mp4"));
        assertEquals(1, clips.length);
        assertEquals("video", TestMedia.probe(clips[0], "stream=codec_type"));
        // Removing the audio must not shorten the clip: the two durations agree to within 100 ms.
        assertEquals(TestMedia.durationMs(video), TestMedia.durationMs(clips[0]), 100);
        controller.pause().stop().destroy();
        // join waits up to two seconds, so a thread still alive afterwards means destroy did not
        // stop it.
        mute.timerThread.join(2000);
        assertFalse(mute.timerThread.isAlive());
    }
}
