/*
 * Drives VideoSliceSeekBar through real measure, layout and touch dispatch on a 500×40 bar with
 * max 10000 and gap 1000, and checks the listener's last "left-right" entry after each step.
 * Covers drags that push each handle past its limits, setters given out-of-range values, and a
 * blocked bar refusing a drag without notifying.
 */
package com.app.seekbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.MotionEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoSliceSeekBarTest {

    /**
     * Sends down, a halfway move, a move at to and up, all at y 20, each straight to the bar, so
     * later events reach it even when the down was refused; returns whether the down was taken.
     */
    static boolean drag(View bar, float from, float to) {
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 20, 0);
        boolean taken = bar.dispatchTouchEvent(down);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (from + to) / 2, 20, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, to, 20, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, to, 20, 0));
        return taken;
    }

    @Test
    public void handlesStayInBoundsAndApartAndHoldWhileBlocked() {
        VideoSliceSeekBar bar = new VideoSliceSeekBar(RuntimeEnvironment.getApplication());
        final List<String> told = new ArrayList<>();
        bar.setSeekBarChangeListener(new VideoSliceSeekBar.SeekBarChangeListener() {
            @Override
            public void onValuesChanged(int leftProgress, int rightProgress) {
                told.add(leftProgress + "-" + rightProgress);
            }
        });
        bar.setMaxValue(10000);
        bar.setLeftProgress(0);
        bar.setRightProgress(10000);
        bar.setProgressMinDiff(1000);
        // Measure and layout give the bar a real width of 500, which toX and toProgress need.
        bar.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 500, 40);

        drag(bar, 0, 900);      // the left handle, pulled past the right one, stops the gap before it
        // The down at 0 is nearer the left handle; the halfway move already clamps it to 10000 −
        // 1000, so the final move adds no new entry.
        assertEquals("9000-10000", told.get(told.size() - 1));
        // This drag brings no change to the right handle, so the listener is not called.
        drag(bar, 499, 800);    // the right handle stays at max
        drag(bar, 440, -300);   // the left handle stays at 0
        assertEquals("0-10000", told.get(told.size() - 1));
        drag(bar, 499, -300);   // the right handle, pulled past the left one, stops the gap after it
        // Pulled past the left handle, the right one is clamped to 0 + 1000.
        assertEquals("0-1000", told.get(told.size() - 1));

        // Each setter clamps: 20000 becomes max, 9500 becomes 10000 − 1000, and −50 becomes 0.
        bar.setRightProgress(20000);
        assertEquals("0-10000", told.get(told.size() - 1));
        bar.setLeftProgress(9500);
        assertEquals("9000-10000", told.get(told.size() - 1));
        bar.setLeftProgress(-50);
        assertEquals("0-10000", told.get(told.size() - 1));

        int heard = told.size();
        bar.setSliceBlocked(true);
        // The refused down makes drag return false.
        assertFalse(drag(bar, 0, 250));
        assertEquals(0, bar.getLeftProgress());
        assertEquals(heard, told.size());
        bar.setSliceBlocked(false);
        drag(bar, 0, 250);
        // x 250 is the middle of a 500-pixel view, which maps to half of max for any handle
        // radius.
        assertEquals(5000, bar.getLeftProgress(), 300);
    }
}
