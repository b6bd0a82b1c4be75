/*
 * Runs the video-to-mp3 screen on a clip built in the cache directory, then follows the result to
 * the hub. The conversion pauses playback while it runs. Once it succeeds, the progress dialog is
 * closed and playback resumes. Exactly one audio file, named audio plus up to four digits, lands
 * in the Audios folder with the video's duration. Done then starts the hub as a fresh task, and
 * the hub lists that file and shows it as the single row of My Audios.
 */
package com.melsania.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.ListView;
import android.widget.VideoView;
import java.io.File;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Video to mp3 saves the audio track in VEditor/Audios, and the hub's My Audios lists it. */
@RunWith(RobolectricTestRunner.class)
public class VideoToMp3ActTest {

    @Test
    public void savesTheAudioTrackForMyAudios() throws Exception {
        File video = TestMedia.video(new File(RuntimeEnvironment.getApplication().getCacheDir(), "tone.mp4"),
                3, 160, 120, true);
        VideoToMp3Act screen = Robolectric.buildActivity(VideoToMp3Act.class,
                new Intent().putExtra("filepath", video.getPath())).setup().get();
        screen.findViewById(R.id.done).performClick();
        assertEquals("First save the video", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.img_mp3_done).performClick();
        VideoView player = screen.findViewById(R.id.mp3_videoview);
        // Starting the conversion stops playback until it ends.
        assertFalse(player.isPlaying());
        // Waits until the latest toast is no longer the earlier warning; success is asserted next.
        TestMedia.waitFor("the mp3", () -> !"First save the video".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Finished OK", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(player.isPlaying());
        // The regex accepts "audio" followed by one to four digits and ".mp3"; exactly one file
        // must match.
        File[] mp3s = new File(TestMedia.appDir(), "Audios").listFiles((dir, name) -> name.matches("audio\\d{1,4}\\.mp3"));
        assertEquals(1, mp3s.length);
        assertEquals("audio", TestMedia.probe(mp3s[0], "stream=codec_type"));
        // The mp3 must last as long as its source, within 100 ms.
        assertEquals(TestMedia.durationMs(video), TestMedia.durationMs(mp3s[0]), 100);

        // done leads to the hub, whose scan gives My Audios the new mp3
        screen.findViewById(R.id.done).performClick();
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(CreationActivity.class.getName(), home.getComponent().getClassName());
        // The flags must be exactly new task plus clear task, so the hub replaces the editor's
        // task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        assertTrue(home.getBooleanExtra("ToHome", false));
        TestMedia.registerMedia(mp3s[0]);
        // The hub is given both storage permissions before it starts, so it may read the audio
        // files.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        CreationActivity hub = Robolectric.buildActivity(CreationActivity.class, home).setup().get();
        // The list must hold this one path and nothing else.
        assertEquals(Arrays.asList(mp3s[0].getPath()), MediaUtils.audioFiles);
        hub.findViewById(R.id.audio).performClick();
        // The My Audios button's started intent opens the list screen.
        AudioCreation audios = Robolectric.buildActivity(AudioCreation.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        assertEquals(1, ((ListView) audios.findViewById(R.id.audio_list)).getAdapter().getCount());
    }
}
