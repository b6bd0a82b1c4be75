/*
 * Drives the My Audios screen the way a user reaches it: storage is granted, the hub activity
 * scans the app folder, and the intent from its audio button builds AudioCreation. Test files are
 * either generated audio or raw zero bytes. Robolectric's media shadows are primed per file to
 * give a playable duration, a player load exception or a retriever failure, always keyed by the
 * same FileProvider URI or path the screen uses. row() reads each list row back as a "title
 * duration" string, so one assertion checks order, titles and formatted times together.
 */
package com.melsania.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** My Audios lists the hub's scan with titles and durations, shares, plays in a dialog with the remaining time, pauses and deletes; an unplayable file closes the dialog, an unreadable one is listed by its name. */
@RunWith(RobolectricTestRunner.class)
public class AudioCreationTest {

    @Test
    public void listSharePlayPauseDelete() throws Exception {
        TestMedia.forgetFileProviderRoots();
        File first = TestMedia.audio(new File(TestMedia.appDir(), "Audios/first.mp3"), 12);
        File second = TestMedia.audio(new File(TestMedia.appDir(), "Audios/second.mp3"), 2);
        // Making second a minute older puts first at row 0, because the hub's lists are newest
        // first.
        second.setLastModified(first.lastModified() - 60000);
        TestMedia.registerMedia(first);
        TestMedia.registerMedia(second);
        Application app = RuntimeEnvironment.getApplication();
        // The player reads the file through the app's provider, as on a phone.
        Uri firstUri = FileProvider.getUriForFile(app, "com.melsania.videoeditor.provider", first);
        // The duration is registered for exactly the data source the player will be given; without
        // matching info the shadow player cannot prepare that URI, and the seek bar would not get
        // the file's duration as its maximum.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, firstUri), new ShadowMediaPlayer.MediaInfo((int) TestMedia.durationMs(first), 0));
        AudioCreation screen = openMyAudios();

        ListView list = screen.findViewById(R.id.audio_list);
        // Durations are formatted as mm:ss, so a 12 s file shows 00:12 and a 2 s file 00:02.
        assertEquals(Arrays.asList("first 00:12", "second 00:02"), Arrays.asList(row(list, 0), row(list, 1)));
        list.getChildAt(0).findViewById(R.id.imgIconshare).performClick();
        // The share button starts a chooser, and the real share intent is its EXTRA_INTENT; its
        // stream must be the provider URI, not a file path.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(firstUri, share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Tapping a row opens the player dialog and starts playback, which is why the button
        // already shows the pause drawable.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Dialog player = ShadowDialog.getLatestDialog();
        assertEquals("first", ((TextView) player.findViewById(R.id.txtAudioTitle)).getText().toString());
        assertEquals(TestMedia.durationMs(first), ((SeekBar) player.findViewById(R.id.seekBarAudio)).getMax());
        View play = player.findViewById(R.id.btnplay);
        assertEquals(R.drawable.pause, shadowOf(play.getBackground()).getCreatedFromResId());
        TextView time = player.findViewById(R.id.txttime);
        // The label is clicked before the clock advances, so the next update shows the remaining
        // time with a leading minus.
        time.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 12 s long (a little over, as encoded), 1 s played: 11 s left
        assertEquals("-00:11", time.getText().toString());
        // Each click on play toggles playback and swaps the button background between the play and
        // pause drawables.
        play.performClick();
        assertFalse(screen.mediaPlayer.isPlaying());
        assertEquals(R.drawable.play, shadowOf(play.getBackground()).getCreatedFromResId());
        play.performClick();
        assertTrue(screen.mediaPlayer.isPlaying());
        assertEquals(R.drawable.pause, shadowOf(play.getBackground()).getCreatedFromResId());

        // The current player is kept so the test can check later that it is released once another
        // row is tapped.
        MediaPlayer played = screen.mediaPlayer;
        // Deleting from the dialog must update the disk, MediaUtils.audioFiles and the adapter
        // together, leaving only second.
        player.findViewById(R.id.btndeleteaudio).performClick();
        assertFalse(first.exists());
        assertEquals(Arrays.asList(second.getPath()), MediaUtils.audioFiles);
        assertEquals(1, list.getAdapter().getCount());
        // The next tap lets go of the earlier player.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // END is the state ShadowMediaPlayer enters after release(), so this shows the old player
        // was released, not merely stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(played).getState());
    }

    @Test
    public void anUnplayableMp3ClosesThePlayerWithAMessage() throws Exception {
        TestMedia.forgetFileProviderRoots();
        File broken = new File(TestMedia.appDir(), "Audios/broken.mp3");
        broken.getParentFile().mkdirs();
        // A file of 1024 zero bytes exists on disk, but the exception registered next is what
        // makes it unplayable.
        Files.write(broken.toPath(), new byte[1024]);
        Application app = RuntimeEnvironment.getApplication();
        Uri uri = FileProvider.getUriForFile(app, "com.melsania.videoeditor.provider", broken);
        // The IOException is raised when the player is handed this URI, which is the path that
        // should close the dialog and show the load-failed toast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, uri), new IOException("damaged"));
        AudioCreation screen = openMyAudios();

        ListView list = screen.findViewById(R.id.audio_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The dialog was created and then dismissed after the failure, so the latest dialog exists
        // but no longer shows.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.error_audio_load_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowsOfUnreadableMp3sShowTheirOwnNames() throws Exception {
        File good = TestMedia.audio(new File(TestMedia.appDir(), "Audios/good.mp3"), 2);
        TestMedia.registerMedia(good);
        File damaged = new File(TestMedia.appDir(), "Audios/damaged.mp3");
        File bare = new File(TestMedia.appDir(), "Audios/bare.mp3");
        Files.write(damaged.toPath(), new byte[1024]);
        Files.write(bare.toPath(), new byte[1024]);
        // Being one and two minutes older than good fixes the row order good, damaged, bare.
        damaged.setLastModified(good.lastModified() - 60000);
        bare.setLastModified(good.lastModified() - 120000);
        // The phone's retriever cannot open the damaged file and finds no duration in the bare one.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(damaged.getPath()), new RuntimeException("setDataSource failed"));
        AudioCreation screen = openMyAudios();

        ListView list = screen.findViewById(R.id.audio_list);
        // Rows with no readable duration keep their name and leave the duration empty, hence the
        // trailing space row() produces.
        assertEquals(Arrays.asList("good 00:02", "damaged ", "bare "), Arrays.asList(row(list, 0), row(list, 1), row(list, 2)));
        // The good file's row, bound again to the bare file as in scrolling, shows it and shares nothing.
        list.getAdapter().getView(2, list.getChildAt(0), list).findViewById(R.id.imgIconshare).performClick();
        // The reused row must take the bare file's title and blank duration, with nothing left
        // over from good.
        assertEquals("bare ", row(list, 0));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** Storage allowed, the hub scans and its My Audios button opens the screen. */
    private static AudioCreation openMyAudios() {
        // Both storage permissions are granted before the hub is built, because the hub makes its
        // folders and scans only when they are held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        CreationActivity hub = Robolectric.buildActivity(CreationActivity.class).setup().get();
        hub.findViewById(R.id.audio).performClick();
        // The intent the hub started is reused to build the screen, so whatever it carries reaches
        // AudioCreation.
        return Robolectric.buildActivity(AudioCreation.class, shadowOf(hub).getNextStartedActivity()).setup().get();
    }

    /**
     * Joins a row's title and duration text with one space, so an empty duration leaves a trailing
     * space.
     */
    private static String row(ListView list, int i) {
        View row = list.getChildAt(i);
        return ((TextView) row.findViewById(R.id.txtAudioTitle)).getText() + " " + ((TextView) row.findViewById(R.id.textDURATION)).getText();
    }
}
