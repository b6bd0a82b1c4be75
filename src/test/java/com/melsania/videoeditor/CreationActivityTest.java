/*
 * Checks the hub activity at start-up. With storage granted it makes the Audios, Images and Videos
 * folders, fills MediaUtils' video, audio and image lists newest first, and deletes files the
 * assertions show to be too small; each of four buttons then starts its screen. When the request
 * is denied it makes no folders and shows a snackbar instead. file() writes zero bytes of a chosen
 * size and timestamp, so only size, extension and modification time can affect the scan.
 */
package com.melsania.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hub's permission request, folders and scan, and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class CreationActivityTest {

    /**
     * The two permissions in the order the hub requests them; the denied test compares this array
     * with the recorded request.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Writes a file of the given byte count under VEditor on external storage, sets its
     * modification time and returns its path in the form the scan lists.
     */
    private static String file(String folder, String name, int bytes, long modified) throws IOException {
        File f = new File(Environment.getExternalStorageDirectory(), "VEditor/" + folder + "/" + name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[bytes]);
        }
        f.setLastModified(modified);
        return f.getPath();
    }

    @Test
    public void grantedCreatesFoldersAndListsFilesNewestFirst() throws Exception {
        // Sizes sit either side of the cutoffs the assertions imply: 200-byte videos and 100-byte
        // images are deleted, while 300-byte videos and 101-byte images stay.
        String oldVideo = file("Videos", "old.mp4", 300, 1000000L);
        String newVideo = file("Videos", "new.mp4", 300, 2000000L);
        String tinyVideo = file("Videos", "tiny.mp4", 200, 3000000L);
        String audio = file("Audios", "a.mp3", 300, 1000000L);
        // A .txt file in Audios is left out of the audio list, so the scan filters by extension.
        file("Audios", "notes.txt", 300, 1000000L);
        String oldImage = file("Images", "old.jpg", 101, 1000000L);
        String newImage = file("Images", "new.jpg", 101, 2000000L);
        String tinyImage = file("Images", "tiny.jpg", 100, 3000000L);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);

        Activity hub = Robolectric.buildActivity(CreationActivity.class).setup().get();

        for (String folder : new String[]{"Audios", "Images", "Videos"}) {
            assertTrue(new File(TestMedia.appDir(), folder).isDirectory());
        }
        // new.mp4 (2000000 ms) comes before old.mp4 (1000000 ms); tiny.mp4, though newest, is
        // absent because the scan deleted it.
        assertEquals(Arrays.asList(newVideo, oldVideo), MediaUtils.videoFiles);
        assertEquals(Arrays.asList(audio), MediaUtils.audioFiles);
        assertEquals(Arrays.asList(newImage, oldImage), MediaUtils.imageFiles);
        assertFalse(new File(tinyVideo).exists());
        assertFalse(new File(tinyImage).exists());

        // Buttons and expected screens are parallel arrays; each click's started intent is taken
        // off the queue before the next click.
        int[] buttons = {R.id.edit, R.id.image, R.id.audio, R.id.video};
        Class<?>[] screens = {FirstPageAct.class, ImageCreation.class, AudioCreation.class, VideoCreation.class};
        for (int i = 0; i < buttons.length; i++) {
            hub.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void deniedShowsSnackbarAndMakesNoFolders() {
        CreationActivity hub = Robolectric.buildActivity(CreationActivity.class).setup().get();
        // Without a grant, the hub requests both storage permissions when it is created.
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(shadowOf(hub).getLastRequestedPermission().requestedPermissions));

        // Robolectric shows no system dialog, so the denial is delivered by calling the result
        // callback directly.
        hub.onRequestPermissionsResult(4, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Idling the main looper lets the snackbar be posted and attached before the view tree is
        // searched.
        shadowOf(hub.getMainLooper()).idle();

        assertFalse(TestMedia.appDir().exists());
        TextView message = findSnackbarText(hub.findViewById(android.R.id.content));
        assertEquals(hub.getString(R.string.permissions_not_granted), message.getText().toString());
    }

    /**
     * Searches depth first from the content view for the first Snackbar layout and returns its
     * text view, or null when none is attached.
     */
    private static TextView findSnackbarText(View view) {
        if (view instanceof Snackbar.SnackbarLayout) {
            return view.findViewById(android.support.design.R.id.snackbar_text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findSnackbarText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
