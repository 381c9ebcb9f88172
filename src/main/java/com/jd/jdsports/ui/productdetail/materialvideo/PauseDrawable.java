/*
 * Draws a white play/pause icon whose shape is set by a progress value from 0 to 1, meant to be
 * drawn by a host view. At progress 0 it draws two upright bars, and at 1 those bars have narrowed
 * into two halves of a triangle that the canvas turns to point sideways. createToggleAnimator
 * drives progress through progressProperty, and every change redraws through invalidateSelf. The
 * playing flag flips only when an animation ends. It decides which way the next animation runs and
 * which quarter-turn of rotation the icon sweeps.
 */
package com.jd.jdsports.ui.productdetail.materialvideo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.util.Property;
import com.jd.jdsports.womens.R;

/**
 * Play/pause toggle drawable
 */
public class PauseDrawable extends Drawable {

    /**
     * Runs from 0 (bars) to 1 (triangle) and is changed only through setProgress, so each change
     * triggers a redraw.
     */
    private float progress;
    /**
     * Cached from the bounds in onBoundsChange; draw uses half of each as the rotation pivot and
     * centring point.
     */
    private float width;
    private float height;

    /**
     * Read once from dimension resources as whole pixel sizes.
     */
    private final float barWidth;
    private final float barHeight;
    private final float barDistance;

    private final Path leftBarPath = new Path();
    private final Path rightBarPath = new Path();
    private final Paint paint = new Paint();
    private final RectF barBounds = new RectF();
    private boolean playing;

    /**
     * Lets ObjectAnimator read and write progress through the private accessors, so it can start
     * from the current value and redraw each frame.
     */
    private static final Property<PauseDrawable, Float> progressProperty =
            new Property<PauseDrawable, Float>(Float.class, "progress") {

                @Override
                public Float get(PauseDrawable object) {
                    return object.getProgress();
                }

                @Override
                public void set(PauseDrawable object, Float value) {
                    object.setProgress(value);
                }
            };


    public PauseDrawable(Context context) {
        final Resources r = context.getResources();

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        barWidth = r.getDimensionPixelSize(R.dimen.pause_bar_width);
        barHeight = r.getDimensionPixelSize(R.dimen.pause_bar_height);
        barDistance = r.getDimensionPixelSize(R.dimen.pause_bar_distance);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        barBounds.set(bounds);
        width = barBounds.width();
        height = barBounds.height();
    }

    @Override
    public void draw(Canvas canvas) {

        // rewind clears the shapes but keeps their storage, so each frame rebuilds both bars from
        // scratch.
        leftBarPath.rewind();
        rightBarPath.rewind();

        // Each size moves from its bar shape to its triangle shape. For example, with barWidth 10,
        // barHeight 40 and barDistance 12 at progress 0.5, gap is 6, barW is 15, firstBarStart is
        // 7.5 and firstBarEnd is 28.5.
        final float gap = lerp(barDistance, 0, progress);
        final float barW = lerp(barWidth, barHeight / 2f, progress);
        final float firstBarStart = lerp(0, barW, progress);
        final float firstBarEnd = lerp(2 * barW + gap, barW + gap, progress);

        // Both shapes sit on a baseline at y 0 and reach up to -barHeight; the later translate
        // moves that baseline below the centre.
        leftBarPath.moveTo(0, 0);
        leftBarPath.lineTo(firstBarStart, -barHeight);
        leftBarPath.lineTo(barW, -barHeight);
        leftBarPath.lineTo(barW, 0);
        leftBarPath.close();

        // The right shape mirrors the left one, so at progress 1 their slanted edges meet at x =
        // barW and form one triangle.
        rightBarPath.moveTo(barW + gap, 0);
        rightBarPath.lineTo(barW + gap, -barHeight);
        rightBarPath.lineTo(firstBarEnd, -barHeight);
        rightBarPath.lineTo(2 * barW + gap, 0);
        rightBarPath.close();

        // Translate to the center
        canvas.save();
        // Nudges the icon sideways by up to an eighth of barHeight as it becomes a triangle.
        canvas.translate(lerp(0, barHeight / 8f, progress), 0);
        // When playing, the animation runs progress from 1 down to 0, so p is inverted to keep the
        // rotation moving forward: 0 to 90 degrees from pause to play, then 90 to 180 degrees
        // back.
        final float p = playing ? 1 - progress : progress;
        canvas.rotate(lerp(playing ? 90 : 0, playing ? 180 : 90, p), width / 2f, height / 2f);
        canvas.translate(width / 2f - (2 * barW + gap) / 2, height / 2f + barHeight / 2f);

        canvas.drawPath(leftBarPath, paint);
        canvas.drawPath(rightBarPath, paint);

        canvas.restore();
    }

    public Animator createToggleAnimator() {
        // Runs progress toward the opposite end from the current state. The flag flips only in
        // onAnimationEnd, so isPlaying still reports the old state while the animation runs.
        Animator animator = ObjectAnimator.ofFloat(this, progressProperty, playing ? 1f : 0f, playing ? 0f : 1f);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                playing = !playing;
            }
        });
        return animator;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Returns a when t is 0 and b when t is 1; for example, lerp(10, 20, 0.5) is 15.
     */
    private static float lerp(float a, float b, float t) {
        return (b - a) * t + a;
    }

    private void setProgress(float progress) {
        this.progress = progress;
        invalidateSelf();
    }

    private float getProgress() {
        return progress;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Only the icon shapes are painted, and the rest of the bounds stays transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
