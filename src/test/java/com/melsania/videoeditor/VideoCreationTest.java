/*
 * Runs the My Videos screen over three clips in the Videos folder: a newer one, an older one with
 * no extension, and a damaged one. It checks the row order, titles and durations, the thumbnail
 * and the share intent. It plays a clip through an outside player and then through the app's own
 * dialog when no outside player exists. It checks that deleting a clip updates both
 * MediaUtils.videoFiles and the list. The hub's video button opens the screen from the hub's
 * intent, so the list is the one the hub scanned. The media shadows are loaded with each file's
 * duration and frame before the hub is built.
 */
package com.melsania.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** My Videos lists the hub's scan with frames (a damaged file by its name), shares, plays outside or in its own player, and deletes after a yes. */
@RunWith(RobolectricTestRunner.class)
public class VideoCreationTest {

    @Test
    public void listSharePlayDelete() throws Exception {
        // FileProvider's root cache would otherwise point at an earlier test's storage folder, and
        // then the URI check below would not match.
        TestMedia.forgetFileProviderRoots();
        File first = TestMedia.video(new File(TestMedia.appDir(), "Videos/first.mp4"), 2, 160, 120, false);
        // A name without an extension is shown whole.
        File second = new File(TestMedia.appDir(), "Videos/second");
        // ffmpeg picks the output format from the extension, so the clip is written as .mp4 and
        // then renamed.
        TestMedia.video(new File(second.getPath() + ".mp4"), 1, 160, 120, false).renameTo(second);
        // The modified times are one minute and two minutes older, which puts the rows in the
        // order first, second, damaged.
        second.setLastModified(first.lastModified() - 60000);
        // The phone's retriever cannot open the damaged file: its row shows the name alone.
        File damaged = new File(TestMedia.appDir(), "Videos/damaged.mp4");
        // 1024 zero bytes are not a playable video.
        Files.write(damaged.toPath(), new byte[1024]);
        damaged.setLastModified(first.lastModified() - 120000);
        // The shadow retriever throws for this path, as a phone's retriever does when it cannot
        // open a file.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(damaged.getPath()), new RuntimeException("setDataSource failed"));
        TestMedia.registerMedia(first);
        TestMedia.registerMedia(second);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        CreationActivity hub = Robolectric.buildActivity(CreationActivity.class).setup().get();
        hub.findViewById(R.id.video).performClick();
        VideoCreation screen = Robolectric.buildActivity(VideoCreation.class, shadowOf(hub).getNextStartedActivity()).setup().get();

        ListView list = screen.findViewById(R.id.video_list);
        // Each row joins the title and duration with a space. ".mp4" is dropped from the title,
        // and the damaged file has an empty duration.
        assertEquals(Arrays.asList("first 00:02", "second 00:01", "damaged "), Arrays.asList(row(list, 0), row(list, 1), row(list, 2)));
        // The thumbnail arrives later, so the main looper is idled until the first row's icon
        // holds a bitmap.
        TestMedia.waitFor("the frame as thumbnail", () -> ((ImageView) list.getChildAt(0).findViewById(R.id.imgIconVideo)).getDrawable() instanceof BitmapDrawable);
        list.getChildAt(0).findViewById(R.id.imgIconshare).performClick();
        // Share starts a chooser, and the actual send intent sits inside it under EXTRA_INTENT.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", share.getType());
        // The stream is a content URI from the app's provider authority, not a raw file path.
        assertEquals(FileProvider.getUriForFile(app, "com.melsania.videoeditor.provider", first), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Tapping a row opens an options dialog, and b1 is the play choice.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.b1).performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // An outside player is sent the file's own path.
        assertEquals(first.getPath(), view.getData().getPath());

        // With no outside player the video plays in the app's own dialog, sized to the screen.
        shadowOf(app).checkActivities(true);
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.b1).performClick();
        Dialog player = ShadowDialog.getLatestDialog();
        DisplayMetrics screenSize = screen.getResources().getDisplayMetrics();
        // The dialog is the screen's width minus 10 pixels and its full height.
        assertEquals(screenSize.widthPixels - 10, player.getWindow().getAttributes().width);
        assertEquals(screenSize.heightPixels, player.getWindow().getAttributes().height);
        assertEquals(first.getPath(), shadowOf((VideoView) player.findViewById(R.id.vvVideo)).getVideoURIString());
        player.dismiss();
        shadowOf(screen.getMainLooper()).idle();
        // Closing the player must also stop the posted progress updates.
        assertFalse(screen.handler.hasCallbacks(screen.progressTracker));
        list.performItemClick(list.getChildAt(1), 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.b1).performClick();
        // The dialog for the second row shows the name without an extension.
        assertEquals("second", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtAudioTitle)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        list.performItemClick(list.getChildAt(0), 0, 0);
        // b5 asks to delete, and the file is removed only after the yes button.
        ShadowDialog.getLatestDialog().findViewById(R.id.b5).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_yes).performClick();
        assertFalse(first.exists());
        // The shared list keeps the remaining two paths in their order, and the adapter shrinks to
        // match.
        assertEquals(Arrays.asList(second.getPath(), damaged.getPath()), MediaUtils.videoFiles);
        assertEquals(2, list.getAdapter().getCount());
    }

    /**
     * Joins the row's title and duration with a space, so an empty duration leaves a trailing
     * space.
     */
    private static String row(ListView list, int i) {
        View row = list.getChildAt(i);
        return ((TextView) row.findViewById(R.id.txtAudioTitle)).getText() + " " + ((TextView) row.findViewById(R.id.textDURATION)).getText();
    }
}
