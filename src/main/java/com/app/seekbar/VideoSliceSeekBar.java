/*
 * Draws a track with two round handles that pick a range of 0..maxValue, and moves the handle
 * nearer the finger as it drags. Setters and drags both pass through leftBound and rightBound,
 * which clamp left to 0..right−gap and right to left+gap..max. notifyChanged then reports both
 * values to the listener and redraws. Progress maps linearly onto x between the centres of the end
 * handles, so a handle at 0 or max still sits wholly inside the view.
 */
package com.app.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A track with two handles choosing a slice of 0..max; the part between the handles is the slice.
 * While the slice is blocked (during playback) drags do nothing, and a marker may show the playing
 * position.
 */
public class VideoSliceSeekBar extends View {

    public interface SeekBarChangeListener {
        void onValuesChanged(int leftProgress, int rightProgress);
    }

    private SeekBarChangeListener listener;
    /**
     * Progress is counted in these units, not pixels; toX and toProgress divide or multiply by it.
     */
    private int maxValue = 100;
    private int leftProgress = 0;
    private int rightProgress = 100;
    /**
     * Smallest gap between the handles, in progress units; setting it moves neither handle, so the
     * next setter or drag is what applies it.
     */
    private int progressMinDiff = 0;
    /**
     * While true, onTouchEvent refuses every event, ACTION_DOWN included, so the handles and
     * listener stay untouched.
     */
    private boolean sliceBlocked;
    private boolean playingShown;
    private int playingProgress;
    /**
     * Chosen on ACTION_DOWN and kept for the whole gesture, so a handle dragged up to the other
     * stays the one that moves.
     */
    private boolean draggingLeft;
    /**
     * Insets both ends of the track and sets the requested height in onMeasure.
     */
    private float handleRadius;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public VideoSliceSeekBar(Context context) {
        this(context, null);
    }

    public VideoSliceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 10 dp in pixels.
        handleRadius = 10 * getResources().getDisplayMetrics().density;
    }

    public void setSeekBarChangeListener(SeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setProgressMinDiff(int progressMinDiff) {
        this.progressMinDiff = progressMinDiff;
    }

    public void setSliceBlocked(boolean sliceBlocked) {
        this.sliceBlocked = sliceBlocked;
    }

    public int getLeftProgress() {
        return leftProgress;
    }

    public int getRightProgress() {
        return rightProgress;
    }

    public void setLeftProgress(int progress) {
        // Clamped against the current right handle, so the order of calls matters: with right at
        // 1000 and a gap of 0, setLeftProgress(5000) gives 1000.
        leftProgress = leftBound(progress);
        notifyChanged();
    }

    public void setRightProgress(int progress) {
        rightProgress = rightBound(progress);
        notifyChanged();
    }

    /** The left handle stays between 0 and the right handle less the minimum gap. */
    private int leftBound(int progress) {
        // E.g. right 10000, gap 1000: 9500 becomes 9000 and −50 becomes 0.
        return Math.max(0, Math.min(progress, rightProgress - progressMinDiff));
    }

    /** The right handle stays between the left handle plus the minimum gap and max. */
    private int rightBound(int progress) {
        // E.g. left 0, gap 1000: 20000 becomes 10000 and −300 becomes 1000.
        return Math.min(maxValue, Math.max(progress, leftProgress + progressMinDiff));
    }

    public void showPlayingProgress(int progress) {
        playingShown = true;
        // Not clamped; the marker is drawn wherever toX puts this value.
        playingProgress = progress;
        invalidate();
    }

    public void hidePlayingProgress() {
        playingShown = false;
        invalidate();
    }

    private void notifyChanged() {
        if (listener != null) {
            // Called on every setter call, even when the clamped value did not change.
            listener.onValuesChanged(leftProgress, rightProgress);
        }
        invalidate();
    }

    private float toX(int progress) {
        // E.g. width 500, radius 10, max 10000: progress 5000 gives 10 + 480 × 0.5 = 250.
        return handleRadius + (getWidth() - 2 * handleRadius) * progress / (float) maxValue;
    }

    private int toProgress(float x) {
        // Inverse of toX, rounded; an x beyond either end gives a value below 0 or above max,
        // which the bounds then clamp.
        return Math.round((x - handleRadius) * maxValue / (getWidth() - 2 * handleRadius));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (sliceBlocked) {
            return false;
        }
        float x = event.getX();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The nearer handle is dragged; on a tie (handles together) the side of the touch decides.
            float toLeft = Math.abs(x - toX(leftProgress));
            float toRight = Math.abs(x - toX(rightProgress));
            draggingLeft = toLeft < toRight || (toLeft == toRight && x < toX(leftProgress));
        }
        // Only a change that survives the bounds is applied, so a finger held past a limit does
        // not notify again on each move.
        if (draggingLeft && leftBound(toProgress(x)) != leftProgress) {
            setLeftProgress(toProgress(x));
        } else if (!draggingLeft && rightBound(toProgress(x)) != rightProgress) {
            setRightProgress(toProgress(x));
        }
        // Claiming the down keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height asks for three handle radii, so the handles and the marker line fit.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (3 * handleRadius), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        float leftX = toX(leftProgress);
        float rightX = toX(rightProgress);
        paint.setStrokeWidth(handleRadius / 2);
        paint.setColor(Color.GRAY);
        // Drawn in layers: thin grey full track, thicker coloured slice over it, white handles,
        // then the marker on top of all.
        canvas.drawLine(handleRadius, y, getWidth() - handleRadius, y, paint);
        paint.setStrokeWidth(handleRadius);
        paint.setColor(Color.rgb(0, 150, 136));
        canvas.drawLine(leftX, y, rightX, y, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(leftX, y, handleRadius, paint);
        canvas.drawCircle(rightX, y, handleRadius, paint);
        if (playingShown) {
            float playX = toX(playingProgress);
            paint.setStrokeWidth(handleRadius / 4);
            paint.setColor(Color.RED);
            // The marker spans the view's full height, above and below the track.
            canvas.drawLine(playX, 0, playX, getHeight(), paint);
        }
    }
}
