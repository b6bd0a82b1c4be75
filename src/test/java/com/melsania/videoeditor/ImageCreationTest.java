/*
 * Opens My Images through the hub as a user would and waits for the image loader to fill both grid
 * cells. It then exercises the preview dialog: a one-finger drag must translate the image matrix
 * by the finger's movement, and a two-finger spread must scale it by the ratio of finger
 * distances. Sharing goes out as a FileProvider content URI. Deleting removes the file, its grid
 * cell and its MediaUtils entry, after which tapping the remaining cell previews the other image.
 */
package com.melsania.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** My Images shows the hub's scan in a grid, previews (pinch and drag), shares and deletes. */
@RunWith(RobolectricTestRunner.class)
public class ImageCreationTest {

    @Test
    public void gridPreviewZoomShareDelete() throws Exception {
        TestMedia.forgetFileProviderRoots();
        File first = TestMedia.image(new File(TestMedia.appDir(), "Images/first.png"), 64, 48);
        // A name without an extension is shown whole.
        File second = new File(TestMedia.appDir(), "Images/second");
        // The picture is made as .jpg and then renamed, so the file holds a real image but its
        // name has no extension.
        TestMedia.image(new File(second.getPath() + ".jpg"), 64, 48).renameTo(second);
        // A minute older, so second comes after first in the grid.
        second.setLastModified(first.lastModified() - 60000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        CreationActivity hub = Robolectric.buildActivity(CreationActivity.class).setup().get();
        hub.findViewById(R.id.image).performClick();
        ImageCreation screen = Robolectric.buildActivity(ImageCreation.class, shadowOf(hub).getNextStartedActivity()).setup().get();

        GridView grid = screen.findViewById(R.id.gridView2);
        // The image loader replaces each cell's 48x48 placeholder with the file's 64x48 picture.
        TestMedia.waitFor("both pictures in the grid", () -> grid.getChildCount() == 2
                && pictureWidth(grid.getChildAt(0)) == 64 && pictureWidth(grid.getChildAt(1)) == 64);

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Dialog preview = ShadowDialog.getLatestDialog();
        // Idling lets work the dialog posted run before its title and image are read.
        shadowOf(screen.getMainLooper()).idle();
        assertEquals("first", ((TextView) preview.findViewById(R.id.txtImageTitle)).getText().toString());
        ZoomImageView zoom = preview.findViewById(R.id.imgView);
        // One finger down at 100,100 starts a drag; the matrix read before the move is the
        // baseline.
        touch(zoom, MotionEvent.ACTION_DOWN, 100, 100);
        float[] before = values(zoom);
        touch(zoom, MotionEvent.ACTION_MOVE, 130, 120);
        float[] dragged = values(zoom);
        // Moving from 100,100 to 130,120 must shift the x translation by 30 and the y translation
        // by 20.
        assertEquals(30, dragged[2] - before[2], 0.01);
        assertEquals(20, dragged[5] - before[5], 0.01);
        // A second pointer (index 1, shifted into the action) goes down at 260,200 while the first
        // is at 60,200, a spread of 200.
        touch(zoom, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 200, 260, 200);
        touch(zoom, MotionEvent.ACTION_MOVE, 40, 200, 280, 200);
        touch(zoom, MotionEvent.ACTION_MOVE, 10, 200, 310, 200);
        // The expected scale is 300/240, not 300/200: the spread on the first two-finger move (40
        // to 280, 240 px) is the baseline, and the next move (10 to 310, 300 px) scales by 1.25.
        assertEquals(dragged[0] * 300 / 240, values(zoom)[0], 0.01);

        preview.findViewById(R.id.imgShare).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The expected URI is the provider authority, then external_files, then the file's path
        // below external storage.
        assertEquals("content://com.melsania.videoeditor.provider/external_files/VEditor/Images/first.png",
                String.valueOf(share.getParcelableExtra(Intent.EXTRA_STREAM)));

        // Registered before the delete so any media-store call it makes reaches a provider;
        // PhoneMedia's delete reports zero rows.
        Robolectric.setupContentProvider(FirstPageActTest.PhoneMedia.class, "media");
        preview.findViewById(R.id.btndeleteImage).performClick();
        assertFalse(first.exists());
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(Arrays.asList(second.getPath()), MediaUtils.imageFiles);
        // After the delete, cell 0 is the remaining image, and its name without an extension is
        // shown whole as the title.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("second", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtImageTitle)).getText().toString());
    }

    /**
     * Returns the width of the cell's bitmap, or 0 while its drawable is not a BitmapDrawable.
     */
    private static int pictureWidth(View cell) {
        ImageView image = cell.findViewById(R.id.image);
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : 0;
    }

    /** One touch event, a finger at each x, y pair. */
    private static void touch(View view, int action, float... xy) {
        // Each x, y pair becomes a pointer with ids 0, 1 and so on; an odd trailing value is
        // dropped by the integer division.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            (ids[i] = new MotionEvent.PointerProperties()).id = i;
            (at[i] = new MotionEvent.PointerCoords()).x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // Down time is 0 and event time is now; precision 1 and zeros for the remaining fields
        // leave the coordinates as given.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Copies the matrix's nine values in row-major order: [0] is the x scale, [2] the x
     * translation and [5] the y translation.
     */
    private static float[] values(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values;
    }
}
