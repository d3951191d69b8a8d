/*
 * Turns a stock seek bar on end. Measuring and sizing swap width and height before the superclass
 * sees them, and drawing rotates the canvas so the superclass's horizontal track comes out
 * upright. Touches are mapped from the y coordinate by this class rather than passed on.
 * setProgressAndThumb is the one path that both touches and callers use to move the thumb.
 */
package com.brasavex.beermeter;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * Seek bar drawn and touched upright: progress 0 is at the bottom, the maximum at the top.
 */
public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaximum(int maximum) {
        setMax(maximum);
    }

    /**
     * Sets the progress and moves the thumb to it at once.
     */
    public void setProgressAndThumb(int progress) {
        setProgress(progress);
        // Passing the current size through onSizeChanged, which swaps it again, makes the
        // superclass lay out the thumb afresh for the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating by -90 degrees and then shifting by minus the height maps the superclass's left
        // end to the view's bottom, so progress 0 is drawn at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // The top is y = 0. With a maximum of 100 and a height of 400, a touch at y = 100
                // gives 100 - 25 = 75 and one at y = 400 gives 0. Other actions, such as cancel,
                // still return true without moving the thumb.
                setProgressAndThumb(getMax() - (int) (getMax() * event.getY() / getHeight()));
                break;
        }
        return true;
    }
}
