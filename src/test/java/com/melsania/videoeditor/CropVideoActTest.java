/*
 * Tests the crop editor and its CropImageView. A frame dragged over the video's first frame sets
 * the crop rectangle in bitmap pixels, the done button writes a cropped clip to VEditor/Videos,
 * and a failed crop releases the wake lock. The view-only test lays CropImageView out at two sizes
 * around a 320x240 bitmap to show that touches map to bitmap pixels and that the frame stays
 * inside the image. drag(), frame() and cropAgain() are shared helpers.
 */
package com.melsania.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Crop to a frame drawn over the video. */
@RunWith(RobolectricTestRunner.class)
public class CropVideoActTest {

    /**
     * Sends down, one move and up at 0, 10 and 20 ms, so the whole drag arrives as a single move
     * from start to end.
     */
    static void drag(View view, float fromX, float fromY, float toX, float toY) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /**
     * Returns the crop as "x,y wxh", after checking that getCroppedBitmap yields a bitmap of
     * exactly that size.
     */
    static String frame(CropImageView view) {
        Bitmap cropped = view.getCroppedBitmap();
        assertEquals(view.cropWidth + "x" + view.cropHeight, cropped.getWidth() + "x" + cropped.getHeight());
        return view.cropX + "," + view.cropY + " " + view.cropWidth + "x" + view.cropHeight;
    }

    /**
     * Starts another crop, waits for its progress dialog to close and returns the latest toast.
     */
    static String cropAgain(CropVideoAct crop) {
        crop.findViewById(R.id.img_video_crop_done).performClick();
        TestMedia.waitFor("the crop", () -> !crop.progressDialog.isShowing());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void cropsToTheFrameDrawnOverTheVideo() throws Exception {
        File video = TestMedia.video(new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4"),
                2, 320, 240, true);
        TestMedia.registerMedia(video);
        new File(TestMedia.appDir(), "Videos").mkdirs(); // made by the hub before any editor opens
        CropVideoAct crop = Robolectric.buildActivity(CropVideoAct.class,
                new Intent().putExtra("filepath", video.getPath())).setup().get();
        CropImageView view = crop.findViewById(R.id.cropImageView);
        // The drawable's bounds are mapped through the image matrix and offset by the padding to
        // find where the picture sits on screen, so the drag starts at its real lower-right
        // corner.
        RectF shown = new RectF(view.getDrawable().getBounds());
        view.getImageMatrix().mapRect(shown);
        shown.offset(view.getPaddingLeft(), view.getPaddingTop());
        // Dragging the lower-right corner to the centre halves the frame: 320x240 becomes 160x120
        // at 0,0.
        drag(view, shown.right - 1, shown.bottom - 1, shown.centerX(), shown.centerY());
        crop.findViewById(R.id.img_video_crop_done).performClick();
        // The crop finishes off the click, so the test waits until a toast appears.
        TestMedia.waitFor("the crop", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Finished OK", ShadowToast.getTextOfLatestToast());
        assertEquals("0,0 160x120", frame(view));
        // Output names start with "video"; exactly one such file shows that the first crop saved
        // once.
        File[] clips = new File(TestMedia.appDir(), "Videos").listFiles((dir, name) -> name.startsWith("video"));
        assertEquals(1, clips.length);
        // The probe prints width and height on separate lines, confirming that the saved clip is
        // 160x120.
        assertEquals("160\n120", TestMedia.probe(clips[0], "stream=width,height"));

        // a path with no extension fails and lets the wake lock go; the next crop succeeds
        crop.filePath = TestMedia.copyWithoutExtension(video);
        assertEquals("Failed", cropAgain(crop));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        crop.filePath = video.getPath();
        assertEquals("Finished OK", cropAgain(crop));
    }

    @Test
    public void opensAVideoWithNoFrameAndStopsItsTickerWhenLeft() throws Exception {
        File video = TestMedia.video(new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4"),
                1, 160, 120, false); // not registered: the phone reads no frame from it
        ActivityController<CropVideoAct> controller = Robolectric.buildActivity(CropVideoAct.class,
                new Intent().putExtra("filepath", video.getPath())).setup();
        // With no frame read, the view has no drawable, yet the activity still finishes setup.
        assertNull(((CropImageView) controller.get().findViewById(R.id.cropImageView)).getDrawable());
        // Tearing the activity down must end the ticker thread; join gives it up to two seconds.
        controller.pause().stop().destroy();
        controller.get().ticker.join(2000);
        assertFalse(controller.get().ticker.isAlive());
    }

    @Test
    public void frameMapsToBitmapPixelsAndStaysInside() {
        // Views 640 and 160 wide are twice and half the bitmap's width, so mapping is checked both
        // when the picture is scaled up and when it is scaled down.
        for (int size : new int[]{640, 160}) {
            CropImageView view = new CropImageView(RuntimeEnvironment.getApplication());
            Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            // The red pixel at 200,150 marks where the moved frame should land: with the frame at
            // 160,120 it sits at 40,30 of the crop.
            bitmap.setPixel(200, 150, Color.RED);
            view.setImageBitmap(bitmap);
            // Heights keep the bitmap's 4:3 ratio: 480 for 640 and 120 for 160.
            int w = size, h = size * 3 / 4;
            view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, w, h);
            // A fresh view's frame covers the whole bitmap.
            assertEquals("0,0 320x240", frame(view));
            drag(view, w - 1, h - 1, w / 2f, h / 2f);              // a corner resizes it
            assertEquals("0,0 160x120", frame(view));
            drag(view, w / 4f, h / 4f, 2 * w, 2 * h);              // dragged inside, it moves up to the edge
            // The drag to 2w,2h would push the frame past the image, so it is clamped with its
            // right and bottom edges on the image's: 320 - 160 = 160 and 240 - 120 = 120.
            assertEquals("160,120 160x120", frame(view));
            assertEquals(Color.RED, view.getCroppedBitmap().getPixel(40, 30));
            drag(view, w / 2f, h / 2f, -w, -h);                    // its corner stops at the image's corner
            // The frame's top-left corner, now at the view centre, is dragged to -w,-h and clamped
            // at 0,0 while the bottom-right stays at 320,240, so the frame grows back to the full
            // image.
            assertEquals("0,0 320x240", frame(view));
        }
    }
}
