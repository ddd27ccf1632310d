package com.android.circlecolorview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jj.wancheng.R;

/**
 * A FrameLayout-derived object that holds a checkmark and two backgrounds: one for the circle shape and one for the ripple
 * effect. The object adjusts some of its properties according to the color it's supposed to display so it can be
 * used without worries in any surface.
 */
public class ColorCircleView extends FrameLayout {

    private int circleColor;
    private ImageView checkmarkView;

    private boolean checked = false;
    private int outlineWidth = 0;
    private int outlineColor = Color.WHITE;
    private int checkColor = Color.WHITE;

    /**
     * Constructor used when inflating the view from XML.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public ColorCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Styling
        TypedArray t = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.ColorCircleView, 0, 0);
        circleColor = t.getColor(R.styleable.ColorCircleView_circle_color, Color.WHITE);
        outlineWidth = t.getDimensionPixelSize(R.styleable.ColorCircleView_circle_outlineWidth, 0);
        outlineColor = t.getColor(R.styleable.ColorCircleView_circle_outlineColor, Color.RED);
        checkColor = t.getColor(R.styleable.ColorCircleView_circle_checkColor, Color.WHITE);
        t.recycle();

        initView();
    }

    /**
     * Creates the background circle drawable using the components' properties.
     *
     * @return The background drawable.
     */
    private Drawable createCircleDrawable() {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        // An outline width of 0 leaves the oval without a stroke, whatever the outline color.
        if (outlineWidth != 0) {
            // White works as an "automatic" marker: the stroke becomes white on circles that
            // isLightColor reports true for, black otherwise. An explicitly requested white stroke
            // is therefore never drawn as plain white.
            if (outlineColor == Color.WHITE) {
                circle.setStroke(outlineWidth, ColorUtils.isLightColor(circleColor) ? Color.WHITE : Color.BLACK);
            } else {
                circle.setStroke(outlineWidth, outlineColor);
            }
        }
        circle.setColor(circleColor);

        return circle;
    }

    /**
     * Creates the background ripple drawable using the components' properties.
     *
     * @return The ripple drawable.
     */
    private Drawable createRippleDrawable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            GradientDrawable maskCircle = new GradientDrawable();
            maskCircle.setShape(GradientDrawable.OVAL);
            maskCircle.setColor(Color.BLACK);
            // Only the mask's shape matters here, not its color. The oval keeps the ripple inside
            // the circle.
            return new RippleDrawable(ColorStateList.valueOf(ColorUtils.darkenColor(circleColor)), null, maskCircle);
        } else {
            StateListDrawable drawable = new StateListDrawable();
            // Alpha 80 of 255 makes the pressed overlay about 31% opaque, with 250 ms fades to
            // mimic a ripple.
            drawable.setAlpha(80);
            drawable.setEnterFadeDuration(250);
            drawable.setExitFadeDuration(250);
            GradientDrawable rippleDrawable = new GradientDrawable();
            rippleDrawable.setShape(GradientDrawable.OVAL);
            rippleDrawable.setColor(ColorUtils.darkenColor(circleColor));
            drawable.addState(
                    new int[]{android.R.attr.state_pressed},
                    rippleDrawable
            );
            // The empty state set matches every state, and StateListDrawable uses the first match.
            // This entry must stay after the pressed one.
            drawable.addState(
                    new int[]{},
                    new ColorDrawable(Color.TRANSPARENT)
            );

            return drawable;
        }
    }

    /**
     * Helper method for initializing the view components and appearance.
     */
    private void initView() {
        // Does not touch checkmarkView, so it can run before inflation. Every public setter relies
        // on checkmarkView being assigned below.
        updateBackground();

        LayoutInflater.from(getContext()).inflate(R.layout.circle_view, this, true);

        checkmarkView = findViewById(R.id.selected_checkmark);
        // Adjust the checkmark color depending on the circle color
        if (checkColor == Color.WHITE) {
            checkmarkView.setColorFilter(ColorUtils.isLightColor(circleColor) ? Color.WHITE : Color.BLACK);
        } else {
            checkmarkView.setColorFilter(checkColor);
        }
    }

    private void updateCheckmark() {
        checkmarkView.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
        // Shows or hides the checkmark immediately, at full alpha and scale, with no animation.
        setItemCheckmarkAttributes(1f);
    }

    private void updateBackground() {
        setForeground(createRippleDrawable());
        // View.setBackground only exists from API 16.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            setBackgroundDrawable(createCircleDrawable());
        } else {
            setBackground(createCircleDrawable());
        }
    }

    private void setItemCheckmarkAttributes(float s) {
        checkmarkView.setAlpha(s);
        checkmarkView.setScaleX(s);
        checkmarkView.setScaleY(s);
    }

    /**
     * Sets the displayed style for the ColorEntry, forcing the properties that would normally be calculated depending
     * on the color value.
     *
     * @param color        The base color that will be displayed by the object.
     * @param outlineColor The color for the outline.
     */
    public void setColorWithOutline(int color, int outlineColor) {
        circleColor = color;

        // Overrides any custom check color with the automatic choice for the new circle color.
        checkColor = ColorUtils.isLightColor(circleColor) ? Color.WHITE : Color.BLACK;
        checkmarkView.setColorFilter(checkColor);

        this.outlineColor = outlineColor;
        updateBackground();
    }

    /**
     * Sets the color of the check mark.
     *
     * @param color Selected color.
     */
    public void setCheckColor(int color) {
        // Unlike the XML attribute, white passed here is applied literally, not treated as
        // "automatic".
        checkColor = color;
        checkmarkView.setColorFilter(checkColor);
        updateBackground();
    }

    /**
     * Updates the checkmark with the appropriate animations.
     */
    public void setChecked(boolean checked) {
        boolean wasChecked = this.checked;
        this.checked = checked;
        if (!wasChecked && checked) {
            // Shrinking to 0 before making the view visible avoids a one-frame flash at full size.
            setItemCheckmarkAttributes(0f);
            checkmarkView.setVisibility(View.VISIBLE);
            checkmarkView.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(250)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Pins the final state in case the animation was interrupted.
                            setItemCheckmarkAttributes(1f);
                        }
                    })
                    .start();
        } else if (wasChecked && !this.checked) {
            // Restarts from full size even if an appearing animation was still running.
            checkmarkView.setVisibility(View.VISIBLE);
            setItemCheckmarkAttributes(1f);
            checkmarkView.animate()
                    .alpha(0f)
                    .scaleX(0f)
                    .scaleY(0f)
                    .setDuration(250)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Leaves the view hidden and at 0, ready for the next appearing
                            // animation.
                            checkmarkView.setVisibility(View.INVISIBLE);
                            setItemCheckmarkAttributes(0f);
                        }
                    })
                    .start();
        } else {
            // The state did not change, so snap to it without animating.
            updateCheckmark();
        }
    }

    /**
     * Sets the background and force-sets the appropriate checkmark color for the given one.
     *
     * @param color Color
     */
    public void setColor(int color) {
        circleColor = color;

        checkColor = ColorUtils.isLightColor(circleColor) ? Color.WHITE : Color.BLACK;
        checkmarkView.setColorFilter(checkColor);

        updateBackground();
    }

    /**
     * Changes the color of the outline. If white (-1) is passed, the outline color will be automatically adjusted
     * depending on the circle background color.
     *
     * @param color Outline color.
     */
    public void setOutlineColor(int color) {
        // White (-1) makes createCircleDrawable choose white or black from the circle color.
        outlineColor = color;
        updateBackground();
    }

    /**
     * Changes the width of the outline.
     *
     * @param width New width.
     */
    public void setOutlineWidth(int width) {
        outlineWidth = width;
        updateBackground();
    }
}
