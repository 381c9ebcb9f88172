/*
 * Draws a small bold text badge, such as a count, over another view. Given a target, the
 * constructor wraps it in a new FrameLayout that takes its place in the parent, or adds a filling
 * FrameLayout inside one tab of a TabWidget, and puts the badge in that frame hidden; with no
 * target the badge shows itself at once. show() gives the badge a rounded default background if it
 * has none, sets FrameLayout gravity and margins from the position and margin fields, then makes
 * it visible and records that in the flag isShown() reports.
 */
package com.jd.jdsports.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.jd.jdsports.womens.R;

public class BadgeView extends TextView {

    /**
     * Position codes accepted by setBadgePosition and read by applyLayoutParams; any other value
     * leaves the badge with no gravity and no margins.
     */
    private static final int POSITION_TOP_LEFT = 1;
    private static final int POSITION_TOP_RIGHT = 2;
    private static final int POSITION_BOTTOM_LEFT = 3;
    private static final int POSITION_BOTTOM_RIGHT = 4;
    private static final int POSITION_CENTER = 5;

    private static final int DEFAULT_MARGIN_DP = 1;

    /**
     * Static, so every new badge replaces the pair of animations shared by all instances; each
     * fades over 200 ms.
     */
    private static Animation fadeIn;
    private static Animation fadeOut;

    private Context context;
    private View target;

    private int badgePosition;
    private int horizontalBadgeMargin;
    private int verticalBadgeMargin;
    private int badgeBackgroundColor;
    /**
     * The badge's own visibility flag, set only by showWithAnimation and returned by isShown() in
     * place of the View check that walks the ancestors.
     */
    private boolean visible;

    private ShapeDrawable defaultBackground;

    private int tabIndex = 0;

    /**
     * Uses the platform text view style, no attributes and tab index 0, so a TabWidget target gets
     * the badge on its first tab.
     */
    public BadgeView(Context context, View target) {
        this(context, null, android.R.attr.textViewStyle, target, 0);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyle, View target, int tabIndex) {
        super(context, attrs, defStyle);
        init(context, target, tabIndex);
    }

    private void init(Context context, View target, int tabIndex) {
        this.context = context;
        this.target = target;
        this.tabIndex = tabIndex;

        // Defaults are the top-right corner with 1 dp margins on both axes, e.g. 2 px each at
        // density 2.0.
        badgePosition = POSITION_TOP_RIGHT;
        horizontalBadgeMargin = dpToPx(DEFAULT_MARGIN_DP);
        verticalBadgeMargin = horizontalBadgeMargin;

        // Transparent by default, so the default background paints nothing unless
        // setBadgeBackgroundColor runs before the first show.
        badgeBackgroundColor = Color.TRANSPARENT;

        setTypeface(Typeface.DEFAULT_BOLD);

        // 2 dp on each side, e.g. 3 px at density 1.5 after dpToPx truncates.
        int paddingPixels = dpToPx(2);
        setPadding(paddingPixels, 0, paddingPixels, 0);
        setTextColor(ContextCompat.getColor(context, R.color.basket_checkout_button_text_colour));

        fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(200);

        fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(200);

        visible = false;

        // Attaching leaves the badge GONE, so a targeted badge appears only after show(); an
        // untargeted badge is shown here and gets FrameLayout params before it has any parent.
        if (this.target != null) {
            attachToTarget(this.target);
        } else {
            show();
        }
    }

    /**
     * The target's layout params and parent are read before anything moves, because the non-tab
     * branch gives the new container exactly the slot the target held.
     */
    private void attachToTarget(View target) {
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        ViewParent parent = target.getParent();
        FrameLayout container = new FrameLayout(context);

        if (target instanceof TabWidget) {
            // The badge goes on the tab at tabIndex, not on the whole widget, and the field is
            // updated so getTarget() returns that tab; the tab view must be a ViewGroup for the
            // cast below.
            target = ((TabWidget) target).getChildTabViewAt(tabIndex);
            this.target = target;
            ((ViewGroup) target).addView(container, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            this.setVisibility(View.GONE);
            container.addView(this);
        } else {
            // The target must already have a ViewGroup parent. It is removed before the container
            // goes in at its old index with its old params, and only then added to the container,
            // since a view can have only one parent at a time; e.g. a target at index 2 leaves the
            // container at index 2.
            ViewGroup group = (ViewGroup) parent;
            int index = group.indexOfChild(target);
            group.removeView(target);
            group.addView(container, index, lp);
            container.addView(target);
            this.setVisibility(View.GONE);
            // Added after the target, so FrameLayout draws the badge on top of it.
            container.addView(this);
            group.invalidate();
        }
    }

    public void show() {
        showWithAnimation(false, null);
    }

    @SuppressLint("NewApi")
    private void showWithAnimation(boolean animate, Animation anim) {
        if (getBackground() == null) {
            if (defaultBackground == null) {
                defaultBackground = getDefaultBackground();
            }

            // setBackground exists only from API 16; older releases use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= 16) {
                setBackground(defaultBackground);
            } else {
                setBackgroundDrawable(defaultBackground);
            }
        }
        applyLayoutParams();

        if (animate) {
            this.startAnimation(anim);
        }
        this.setVisibility(View.VISIBLE);
        visible = true;
    }

    //-----------------------------------------------------------------------------------------
    // DRAWING THE ROUNDED BADGE BACKGROUND
    //-----------------------------------------------------------------------------------------
    private ShapeDrawable getDefaultBackground() {

        // Radius 8 dp on every corner, e.g. 16 px at density 2.0; the eight values give an x and a
        // y radius per corner, and the null inset makes the shape solid.
        int r = dpToPx(8);
        float[] outerR = new float[]{r, r, r, r, r, r, r, r};

        RoundRectShape rr = new RoundRectShape(outerR, null, null);
        ShapeDrawable drawable = new ShapeDrawable(rr);
        // The colour is read when the drawable is built, so a later colour change needs a rebuilt
        // drawable.
        drawable.getPaint().setColor(badgeBackgroundColor);
        return drawable;
    }

    /**
     * Builds wrap-content FrameLayout params with margins only on the edges the gravity pins to;
     * e.g. bottom-left gets left and bottom margins, and centre gets none.
     */
    private void applyLayoutParams() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        switch (badgePosition) {
            case POSITION_TOP_LEFT:
                lp.gravity = Gravity.LEFT | Gravity.TOP;
                lp.setMargins(horizontalBadgeMargin, verticalBadgeMargin, 0, 0);
                break;
            case POSITION_TOP_RIGHT:
                lp.gravity = Gravity.RIGHT | Gravity.TOP;
                lp.setMargins(0, verticalBadgeMargin, horizontalBadgeMargin, 0);
                break;
            case POSITION_BOTTOM_LEFT:
                lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
                lp.setMargins(horizontalBadgeMargin, 0, 0, verticalBadgeMargin);
                break;
            case POSITION_BOTTOM_RIGHT:
                lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                lp.setMargins(0, 0, horizontalBadgeMargin, verticalBadgeMargin);
                break;
            case POSITION_CENTER:
                lp.gravity = Gravity.CENTER;
                lp.setMargins(0, 0, 0, 0);
                break;
            default:
                break;
        }

        setLayoutParams(lp);
    }

    public View getTarget() {
        return target;
    }

    @Override
    public boolean isShown() {
        return visible;
    }

    public int getBadgePosition() {
        return badgePosition;
    }

    /**
     * Stored only; applied by the next show() through applyLayoutParams.
     */
    public void setBadgePosition(int layoutPosition) {
        this.badgePosition = layoutPosition;
    }

    public int getHorizontalBadgeMargin() {
        return horizontalBadgeMargin;
    }

    @SuppressWarnings("unused")
    public int getVerticalBadgeMargin() {
        return verticalBadgeMargin;
    }

    @SuppressWarnings("unused")
    public void setBadgeMargin(int badgeMargin) {
        // Both axes get the same value, in pixels, applied on the next show().
        this.horizontalBadgeMargin = badgeMargin;
        this.verticalBadgeMargin = badgeMargin;
    }

    @SuppressWarnings("unused")
    public int getBadgeBackgroundColor() {
        return badgeBackgroundColor;
    }

    public void setBadgeBackgroundColor(int badgeBackgroundColor) {
        this.badgeBackgroundColor = badgeBackgroundColor;
        // Rebuilds the cached drawable with the new colour; showWithAnimation applies it only
        // while getBackground() returns null.
        defaultBackground = getDefaultBackground();
    }

    private int dpToPx(int dp) {
        // Converts density-independent pixels to pixels and truncates, e.g. 1 dp at density 1.5
        // gives 1.5, then 1 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

}
