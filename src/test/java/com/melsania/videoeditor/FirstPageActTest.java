/*
 * Tests the editors menu. Each of eight buttons starts a chooser wrapping an ACTION_PICK for
 * external videos; the picked content URI is turned into a file path by querying the media
 * provider, and that path goes to the matching editor as the filepath extra. PhoneMedia is
 * registered under the media authority and answers that query from the static pickedPath. A test
 * sets pickedPath before delivering a result, and a null path makes the query return no row.
 */
package com.melsania.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Each editors-menu button picks a video with the system picker and opens its editor with the path, also after a turn; a pick with no path opens none. */
@RunWith(RobolectricTestRunner.class)
public class FirstPageActTest {

    /**
     * Static because Robolectric creates the provider instance itself; it is read at query time,
     * so changing it between picks changes the answer.
     */
    static String pickedPath;

    /** The phone's media provider, serving the picked video's path. */
    public static class PhoneMedia extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor takes whatever columns the caller asks for but its row holds only the
            // path, so the query is expected to ask for one column.
            MatrixCursor cursor = new MatrixCursor(projection);
            // With no path the file is not in the phone's media store: no row.
            if (pickedPath != null)
                cursor.addRow(new Object[]{pickedPath});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
        }

        /**
         * The menu only reads from the provider, so insert, delete and update report no change.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void eachButtonPicksAVideoAndOpensItsEditor() {
        pickedPath = new File("/sdcard/DCIM/clip.mp4").getPath();
        Robolectric.setupContentProvider(PhoneMedia.class, "media");
        Activity menu = Robolectric.buildActivity(FirstPageAct.class).setup().get();
        int[] buttons = {R.id.btn_video_cutter, R.id.btn_grab_photo, R.id.btn_mute_video, R.id.btn_video_to_mp3,
                R.id.btn_video_rotation, R.id.btn_video_crop, R.id.btn_slow_fast, R.id.btn_scale_video};
        Class<?>[] editors = {VideoCutterAct.class, TakePhotoAct.class, MuteVideoAct.class, VideoToMp3Act.class,
                RotateVideoAct.class, CropVideoAct.class, SlowFastVideoAct.class, ScaleVideoAct.class};
        // The id in this URI does not matter, because PhoneMedia ignores the URI and returns the
        // same path for every query.
        Uri picked = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "7");
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            // The button starts a chooser for a result; the pick intent is the chooser's
            // EXTRA_INTENT.
            Intent chooser = shadowOf(menu).getNextStartedActivityForResult().intent;
            Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pick.getData());

            // receiveResult finds the request by matching the started chooser intent, so the test
            // need not know the request code.
            shadowOf(menu).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
            Intent editor = shadowOf(menu).getNextStartedActivity();
            assertEquals(editors[i].getName(), editor.getComponent().getClassName());
            assertEquals(pickedPath, editor.getStringExtra("filepath"));
        }
    }

    @Test
    public void aPickReachesARecreatedMenuAndAnUnknownOneOpensNoEditor() {
        pickedPath = new File("/sdcard/DCIM/clip.mp4").getPath();
        Robolectric.setupContentProvider(PhoneMedia.class, "media");
        ActivityController<FirstPageAct> controller = Robolectric.buildActivity(FirstPageAct.class).setup();
        controller.get().findViewById(R.id.btn_mute_video).performClick();
        // Turned while the picker is open.
        Activity menu = controller.recreate().get();
        Intent picked = new Intent().setData(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "7"));
        // After recreation there is no recorded start to match, so the result is handed to the new
        // instance directly; the editor still opens, so nothing it needs was lost with the old
        // instance.
        shadowOf(menu).callOnActivityResult(1, Activity.RESULT_OK, picked);
        Intent editor = shadowOf(menu).getNextStartedActivity();
        assertEquals(MuteVideoAct.class.getName(), editor.getComponent().getClassName());
        assertEquals(pickedPath, editor.getStringExtra("filepath"));

        // With pickedPath null, the provider returns an empty cursor, as for a file outside the
        // media store.
        pickedPath = null;
        menu.findViewById(R.id.btn_mute_video).performClick();
        shadowOf(menu).callOnActivityResult(1, Activity.RESULT_OK, picked);
        // The picker stays the last screen started: no editor.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(menu).getNextStartedActivity().getAction());
    }
}
