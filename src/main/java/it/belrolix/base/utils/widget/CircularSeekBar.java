/*
 * Draws a grey arc for the whole track and a blue arc over it, whose length is the progress share
 * of 270 degrees. A touch's angle around the centre becomes the new progress. Both paths go
 * through setProgress, which clamps the value and redraws.
 */
package it.belrolix.base.utils.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A 270 degree arc gauge showing a progress of 0..100; touches move it only while touch is enabled.
 */
public class CircularSeekBar extends View {

    /**
     * Angles run clockwise from 3 o'clock, so the arc starts at lower left and ends at lower right
     * (45 degrees), leaving the bottom open.
     */
    private static final float START = 135f, SWEEP = 270f;

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;
    private boolean touchEnabled = true;

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float width = 10 * getResources().getDisplayMetrics().density;
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(width);
        track.setColor(Color.LTGRAY);
        arc.set(track);
        arc.setColor(Color.rgb(0x2E, 0x9B, 0xD6));
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setIsTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bounds are inset by half the stroke so the stroke is not clipped at the view's
        // edges.
        float inset = track.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, START, SWEEP, false, track);
        canvas.drawArc(bounds, START, SWEEP * progress / 100f, false, arc);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) return false;
        double angle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
        // A touch straight up gives an angle of -90, an along of 135 and a progress of 50. An
        // along above 270 lies in the open gap and changes nothing, though the touch is still
        // consumed.
        double along = (angle - START + 720) % 360;
        if (along <= SWEEP) setProgress((int) Math.round(along * 100 / SWEEP));
        return true;
    }
}
