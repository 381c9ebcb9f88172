/*
 * Draws a circular, coloured play/pause button whose icon comes from a PauseDrawable. The view
 * keeps itself square and fills a circle with the current colour. It then draws the drawable on
 * top, and the drawable has been given the view's full size as its bounds. animateToggle runs the
 * background colour change and the drawable's own toggle animation together. The target colour is
 * picked from the drawable's playing state as it was before the toggle.
 */
package com.jd.jdsports.ui.productdetail.materialvideo;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.util.Property;
import com.jd.jdsports.womens.R;

/**
 * Play/pause toggle button as a custom view
 */
public class PlayPauseView extends FrameLayout {

    private final Paint paint = new Paint();
    private final PauseDrawable pauseDrawable;
    private int width;
    private int height;
    /**
     * The fill colour painted in onDraw; it starts from the plain background colour and is then
     * animated through colorProperty.
     */
    private int color;
    private final int pauseColor;
    private final int playColor;
    private AnimatorSet animatorSet;

    private static final Property<PlayPauseView, Integer> colorProperty
            = new Property<PlayPauseView, Integer>(Integer.class, "color") {

        @Override
        public Integer get(PlayPauseView object) {
            return object.getColor();
        }

        @Override
        public void set(PlayPauseView object, Integer value) {
            object.setColor(value);
        }
    };


    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw by default; this turns it back on so the circle and icon are
        // painted.
        setWillNotDraw(false);

        color = ContextCompat.getColor(context, R.color.video_material_button_background);

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        pauseDrawable = new PauseDrawable(context);
        // With this view as the callback and accepted in verifyDrawable, each invalidateSelf from
        // the drawable redraws this view.
        pauseDrawable.setCallback(this);
        pauseColor = ContextCompat.getColor(context, R.color.video_material_button_pause_background);
        playColor = ContextCompat.getColor(context, R.color.video_material_button_play_background);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ensure a square shape
        int square = Math.min(getMeasuredWidth(), getMeasuredHeight());
        // Takes the smaller measured side for both sides; for example, 200 by 150 becomes 150 by
        // 150.
        setMeasuredDimension(square, square);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The icon gets the whole view as its bounds and centres itself within them.
        pauseDrawable.setBounds(0, 0, w, h);
        width = w;
        height = h;

        // From Lollipop on, the view is also clipped to an oval matching its size, which keeps
        // children and shadows inside the circle.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            setOutlineProvider(new ViewOutlineProvider() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            setClipToOutline(true);
        }
    }

    private void setColor(int color) {
        this.color = color;
        invalidate();
    }

    private int getColor() {
        return color;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == pauseDrawable || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The circle is drawn first so the icon appears on top of it.
        paint.setColor(color);
        final float radius = Math.min(width, height) / 2f;
        canvas.drawCircle(width / 2f, height / 2f, radius, paint);
        pauseDrawable.draw(canvas);
    }

    public void animateToggle() {
        // Cancels a toggle still in progress before starting a new one.
        if (animatorSet != null) {
            animatorSet.cancel();
        }

        animatorSet = new AnimatorSet();
        final boolean playing = pauseDrawable.isPlaying();

        // Animate between colors
        ObjectAnimator colorAnimator = ObjectAnimator.ofInt(this, colorProperty, playing ? pauseColor : playColor);
        // ArgbEvaluator blends each colour channel separately; plain integer interpolation would
        // pass through unrelated colours. With only a target value given, the animation starts
        // from the current colour read through colorProperty.
        colorAnimator.setEvaluator(new ArgbEvaluator());

        // Animate play <-> pause
        Animator toggleAnimator = pauseDrawable.createToggleAnimator();
        animatorSet.setInterpolator(new DecelerateInterpolator());
        // Colour and icon share this 200 ms decelerating timing because playTogether starts both
        // at once.
        animatorSet.setDuration(200);
        animatorSet.playTogether(colorAnimator, toggleAnimator);
        animatorSet.start();
    }
}
