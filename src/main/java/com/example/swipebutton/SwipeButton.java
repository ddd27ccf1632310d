/*
 * Shows a swipe control made of a rounded full-width background, a snooze icon pinned left, a
 * dismiss icon pinned right and a centered slider drawn on top. The touch listener set in
 * initViews sends move events to moveSlider, which keeps the slider under the finger inside the
 * view. It sends the up event to onRelease, which calls onSnooze or onDismiss when the slider's
 * center ends in the outer fifth of either side, and otherwise animates the slider back.
 * onSizeChanged and onWindowFocusChanged fill in centerX and the background's margins afterwards.
 */
package com.example.swipebutton;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

public class SwipeButton extends RelativeLayout {

    /**
     * May stay null: onRelease checks before each callback, so a swipe with no listener simply
     * leaves the slider at the edge.
     */
    private OnSwipeListener listener;

    // background of the button
    private RelativeLayout backgroundLayout;

    // the little guy that slides
    private ImageView slider;

    // the icon used as a "dismiss" button
    private ImageView dismissIcon;

    // the icon used as a "snooze" button
    private ImageView snoozeIcon;

    /**
     * The slider's left X before the first drag, captured in moveSlider, with 0 meaning not
     * captured yet. It is never reset, so every later drag compares against that first position.
     */
    private float restX;
    /**
     * Horizontal middle of this view in pixels, written by onSizeChanged and read by
     * animateSliderToCenter.
     */
    private float centerX;

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs, -1, -1);
    }

    /**
     * Lock the slider to the X coordinate of the touch.
     */
    private boolean moveSlider(MotionEvent event) {
        // The division is done on ints before widening to float, so a 101 px slider gives 50, not
        // 50.5.
        float halfWidth = slider.getWidth() / 2;

        // The slider's position is known only after layout, so it is read on the first move
        // instead of in initViews.
        if(restX == 0) {
            restX = slider.getX();
        }

        // move slider to touched location
        if (event.getX() > restX + halfWidth && event.getX() + halfWidth < getWidth()) {
            slider.setX(event.getX() - halfWidth);
        }
        // move slider to touched location
        if (event.getX() < restX + halfWidth && event.getX() - halfWidth > 0) {
            slider.setX(event.getX() - halfWidth);
        }
        // the edge of  the slider is close to the right edge
        if (event.getX() + halfWidth > getWidth() && slider.getX() + halfWidth < getWidth()) {
            slider.setX(getWidth() - slider.getWidth());
        }
        // the edge of  the slider is close to the left edge
        if (event.getX() < halfWidth && slider.getX() > 0) {
            slider.setX(0);
        }


        return true;
    }

    private boolean onRelease() {
        int sliderWidth = slider.getWidth();
        double sliderCenter = slider.getX() + (sliderWidth / 2);

        // if the middle of the slider is in the rightmost part of the view
        if(sliderCenter > getWidth() * 0.8) {
            if (listener != null)
                listener.onDismiss();
        }
        // if the middle of the slider is in the leftmost part of the view
        else if(sliderCenter < getWidth() * 0.2) {
            if (listener != null)
                listener.onSnooze();
        }
        else {
            // Animate the slider back to it's center position
            animateSliderToCenter();
        }

        return true;
    }

    /**
     * Initialize everything.
     */
    private void initViews(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        // Children are added in this order: background, dismiss, snooze, slider. Later children
        // draw over earlier ones, so the slider stays on top of the icons it is dragged over.
        backgroundLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        backgroundLayout.setPadding(4, 4, 4, 4);

        Drawable backgroundLayoutDrawable = ContextCompat.getDrawable(context, Drawables.shape_rounded);
        backgroundLayout.setBackground(backgroundLayoutDrawable);
        // The side margins stay zero here; onWindowFocusChanged sets them once the dismiss icon
        // has a width.
        addView(backgroundLayout, lp1);


        // add dismiss icon
        dismissIcon = new ImageView(context);
        Drawable dismissIconDrawable = ContextCompat.getDrawable(context, Drawables.ic_dismiss_36dp_dark);
        dismissIcon.setPadding(48, 48, 48, 48);
        RelativeLayout.LayoutParams lp_dismiss = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp_dismiss.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        lp_dismiss.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        Drawable dismissBtnDrawable = ContextCompat.getDrawable(context, Drawables.shape_button_secondary);
        dismissIcon.setBackground(dismissBtnDrawable);
        dismissIcon.setImageDrawable(dismissIconDrawable);
        addView(dismissIcon, lp_dismiss);


        // add snooze icon
        snoozeIcon = new ImageView(context);
        Drawable snoozeIconDrawable = ContextCompat.getDrawable(context, Drawables.ic_snooze_36dp_dark);
        snoozeIcon.setPadding(48, 48, 48, 48);
        RelativeLayout.LayoutParams lp_snooze = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp_snooze.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        lp_snooze.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        Drawable snoozeBtnDrawable = ContextCompat.getDrawable(context, Drawables.shape_button_secondary);
        snoozeIcon.setBackground(snoozeBtnDrawable);
        snoozeIcon.setImageDrawable(snoozeIconDrawable);
        addView(snoozeIcon, lp_snooze);


        // add slider
        slider = new ImageView(context);
        Drawable sliderDrawable = ContextCompat.getDrawable(context, Drawables.ic_unlock_24dp_dark);
        slider.setPadding(56, 56, 56, 56);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        Drawable sliderBtnDrawable = ContextCompat.getDrawable(context, Drawables.shape_button);
        slider.setBackground(sliderBtnDrawable);
        slider.setImageDrawable(sliderDrawable);
        addView(slider, lp2);

        // add default touch listener
        this.setOnTouchListener(getButtonTouchListener());
    }

    /**
     * Animate the slider back to the center of the view.
     */
    private void animateSliderToCenter() {

        // Example: centerX 500 and slider width 200 give endX 400, the slider's starting centered
        // spot.
        float endX = centerX - (slider.getWidth() / 2);

        ValueAnimator animator = ValueAnimator.ofFloat(slider.getX(), endX);

        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float pos = (float) animator.getAnimatedValue();
                slider.setX(pos);
            }
        });
        animator.start();
    }

    /**
     * Creates the touch listener that drags the slider and handles its release.
     */
    private View.OnTouchListener getButtonTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Returning true for ACTION_DOWN is what makes the following MOVE and UP
                    // events arrive here.
                    case MotionEvent.ACTION_DOWN:
                        return true;
                    case MotionEvent.ACTION_UP:
                        // This lets click listeners and accessibility services see the gesture as
                        // a click before the release is handled.
                        v.performClick();
                        return onRelease();
                    case MotionEvent.ACTION_MOVE:
                        return moveSlider(event);
                }
                // Other actions, including ACTION_CANCEL, return false and leave the slider where
                // it is.
                return false;
            }
        };
    }

    /**
     * Changes the icon colors between dark and light
     *
     * @param isLight whether or not to use light-colored icons
     */
    public void setLightIcons(boolean isLight) {
        Drawable sliderDrawable;

        if(isLight) {
            Drawable dismissDrawable = ContextCompat.getDrawable(getContext(), Drawables.ic_dismiss_36dp_light);
            dismissIcon.setImageDrawable(dismissDrawable);

            Drawable snoozeDrawable = ContextCompat.getDrawable(getContext(), Drawables.ic_snooze_36dp_light);
            snoozeIcon.setImageDrawable(snoozeDrawable);

            sliderDrawable = ContextCompat.getDrawable(getContext(), Drawables.ic_unlock_24dp_dark);
            slider.setImageDrawable(sliderDrawable);
        } else {
            Drawable dismissDrawable = ContextCompat.getDrawable(getContext(), Drawables.ic_dismiss_36dp_dark);
            dismissIcon.setImageDrawable(dismissDrawable);

            Drawable snoozeDrawable = ContextCompat.getDrawable(getContext(), Drawables.ic_snooze_36dp_dark);
            snoozeIcon.setImageDrawable(snoozeDrawable);

            sliderDrawable = ContextCompat.getDrawable(getContext(), Drawables.ic_unlock_24dp_light);
            slider.setImageDrawable(sliderDrawable);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Integer division: a width of 1001 gives 500.
        centerX = w / 2;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Child widths are zero before layout, so this relies on layout having run by the time
        // focus arrives. It reapplies, on every focus gain, left and right margins equal to the
        // dismiss icon's width.
        if(hasFocus) {
            int dismissIconWidth = dismissIcon.getWidth();
            RelativeLayout.LayoutParams lp = (LayoutParams) backgroundLayout.getLayoutParams();
            lp.setMargins(dismissIconWidth, 0, dismissIconWidth, 0);
            backgroundLayout.setLayoutParams(lp);
        }
    }

    /**
     * Set a callback for when the user slides the button
     */
    public void setOnStateChangeListener(OnSwipeListener listener) {
        // Replaces any earlier listener; null turns the callbacks off, since onRelease checks for
        // it.
        this.listener = listener;
    }
}
