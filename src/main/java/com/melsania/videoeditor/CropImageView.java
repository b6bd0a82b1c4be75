/*
 * Keeps a crop frame in bitmap pixels and maps it to the screen through bitmapToView, built from
 * the drawable's bounds, the image matrix and the padding. Touches go back to bitmap pixels
 * through the inverse of that matrix. ACTION_DOWN picks between resizing the nearest corner,
 * moving the frame or neither, and later events change frame, clamped to the bitmap. onDraw
 * darkens the image outside the frame and outlines it. getCroppedBitmap rounds the frame to whole
 * pixels, copies that region and fills the public crop fields.
 */
package com.melsania.videoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView with a crop frame over its bitmap: dragging inside the frame moves it, dragging a
 * corner resizes it, and the frame stays inside the image. The frame is kept in the bitmap's own
 * pixels, so cropX, cropY, cropWidth and cropHeight do not depend on the view's size.
 */
public class CropImageView extends ImageView {

    public enum CropMode {
        RATIO_FREE
    }

    /**
     * Set only by getCroppedBitmap, so they hold the last crop taken, not the live frame.
     */
    public int cropX, cropY, cropWidth, cropHeight;

    private CropMode cropMode = CropMode.RATIO_FREE;
    private Bitmap bitmap;
    private RectF frame = new RectF();
    /**
     * moving and resizing are decided on ACTION_DOWN; cornerLeft and cornerTop name the corner
     * being resized.
     */
    private boolean moving, resizing, cornerLeft, cornerTop;
    /**
     * Previous touch in bitmap pixels, the base of each move's delta.
     */
    private float lastX, lastY;
    /**
     * 24 dp in screen pixels; converted into bitmap pixels on each touch.
     */
    private float cornerSize;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cornerSize = 24 * getResources().getDisplayMetrics().density;
    }

    public void setCropMode(CropMode cropMode) {
        this.cropMode = cropMode;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        // A new bitmap resets the frame to the whole image; bm's size is read here, so it has to
        // be non-null.
        frame.set(0, 0, bm.getWidth(), bm.getHeight());
    }

    /** Returns the part of the bitmap inside the frame and sets the four crop fields to it. */
    public Bitmap getCroppedBitmap() {
        cropX = Math.round(frame.left);
        cropY = Math.round(frame.top);
        cropWidth = Math.round(frame.right) - cropX;
        // Width and height come from the rounded edges, so they stay on one pixel grid: left 10.4
        // and right 110.6 give cropX 10 and cropWidth 111 − 10 = 101.
        cropHeight = Math.round(frame.bottom) - cropY;
        return Bitmap.createBitmap(bitmap, cropX, cropY, cropWidth, cropHeight);
    }

    /** Maps bitmap pixels to view coordinates, whatever the scale type. */
    private Matrix bitmapToView() {
        RectF shown = new RectF(getDrawable().getBounds());
        // The image matrix places the drawable inside the padding, so the padding is added after.
        getImageMatrix().mapRect(shown);
        shown.offset(getPaddingLeft(), getPaddingTop());
        Matrix matrix = new Matrix();
        // FILL maps the bitmap's pixel rectangle exactly onto where it is shown, even when the
        // drawable's bounds are not the bitmap's pixel size.
        matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), shown, Matrix.ScaleToFit.FILL);
        return matrix;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        Matrix toView = bitmapToView();
        Matrix toBitmap = new Matrix();
        toView.invert(toBitmap);
        float[] point = {event.getX(), event.getY()};
        toBitmap.mapPoints(point);
        float x = point[0], y = point[1];
        // The corner grip and the smallest frame are a finger wide on the screen.
        float grip = toBitmap.mapRadius(cornerSize);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            cornerLeft = Math.abs(x - frame.left) < Math.abs(x - frame.right);
            // The nearest corner is chosen per axis, by which edge is closer.
            cornerTop = Math.abs(y - frame.top) < Math.abs(y - frame.bottom);
            // A resize starts only when the touch is within the grip of that corner on both axes.
            resizing = Math.abs(x - (cornerLeft ? frame.left : frame.right)) < grip
                    && Math.abs(y - (cornerTop ? frame.top : frame.bottom)) < grip;
            // A down outside the frame and off every corner starts neither, so the method returns
            // false for it.
            moving = !resizing && frame.contains(x, y);
        } else if (resizing) {
            // The smallest frame is the grip, but no more than half the bitmap's shorter side: a
            // 60×80 bitmap with a 48-pixel grip allows a 30-pixel frame.
            float min = Math.min(grip, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f);
            if (cornerLeft) {
                // Only the grabbed edges move; each is clamped to the bitmap and kept min from the
                // opposite edge.
                frame.left = Math.max(0, Math.min(x, frame.right - min));
            } else {
                frame.right = Math.min(bitmap.getWidth(), Math.max(x, frame.left + min));
            }
            if (cornerTop) {
                frame.top = Math.max(0, Math.min(y, frame.bottom - min));
            } else {
                frame.bottom = Math.min(bitmap.getHeight(), Math.max(y, frame.top + min));
            }
        } else if (moving) {
            // Each step is clamped so the frame stops at the bitmap's edge with its size
            // unchanged: with left at 5, a step of −20 moves it by −5.
            frame.offset(Math.max(-frame.left, Math.min(x - lastX, bitmap.getWidth() - frame.right)),
                    Math.max(-frame.top, Math.min(y - lastY, bitmap.getHeight() - frame.bottom)));
        }
        // Also set on ACTION_DOWN, so the first move is measured from the touch-down point.
        lastX = x;
        lastY = y;
        invalidate();
        // Returning false for a down that started nothing lets that gesture go to other handlers.
        return resizing || moving;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws the bitmap first; the shade and outline go over it.
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        Matrix toView = bitmapToView();
        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF shown = new RectF(frame);
        toView.mapRect(image);
        toView.mapRect(shown);
        Path outside = new Path();
        // With even-odd fill, the part of the image outside the frame is filled and the frame's
        // inside is left clear.
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(image, Path.Direction.CW);
        outside.addRect(shown, Path.Direction.CW);
        paint.setStyle(Paint.Style.FILL);
        // Translucent black, so the image still shows through the shaded part.
        paint.setColor(0x88000000);
        canvas.drawPath(outside, paint);
        paint.setStyle(Paint.Style.STROKE);
        // 2 dp: cornerSize is 24 dp.
        paint.setStrokeWidth(cornerSize / 12);
        paint.setColor(Color.WHITE);
        canvas.drawRect(shown, paint);
    }
}
