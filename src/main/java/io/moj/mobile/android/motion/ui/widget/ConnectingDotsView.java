/*
 * Plays a repeating "connecting" animation over four dots, in which each dot fades in and back out
 * one after another. A single Runnable, posted again on the root view, moves through states 1 to
 * 4. After each of the first three dots it waits a short step delay, and after the fourth it waits
 * a longer wrap delay. State 0 means stopped: the Runnable then does nothing and posts nothing
 * more. Call startAnimation to begin, and endAnimation or reset to stop, with the dots left fully
 * or half visible.
 */
package io.moj.mobile.android.motion.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import io.moj.mobile.android.motion.R;

public class ConnectingDotsView extends LinearLayout {
    private View root;
    private View dot1;
    private View dot2;
    private View dot3;
    private View dot4;
    private ValueAnimator dot1Animator;
    private ValueAnimator dot2Animator;
    private ValueAnimator dot3Animator;
    private ValueAnimator dot4Animator;
    /**
     * Reset sets this to 0 during construction, so a new view counts as not started.
     */
    private int state = 1;
    private Runnable animation = new Runnable() {
        @Override
        public void run() {
            // The delays are read from resources on every step rather than stored.
            int nextDotDelay = getResources().getInteger(R.integer.onboarding_connection_next_dot_delay);
            int dotWrapDelay = getResources().getInteger(R.integer.onboarding_connection_dot_wrap_delay);
            switch (state) {
                case 1:
                    dot1Animator.start();
                    state = 2;
                    root.postDelayed(this, nextDotDelay);
                    break;
                case 2:
                    dot2Animator.start();
                    state = 3;
                    root.postDelayed(this, nextDotDelay);
                    break;
                case 3:
                    dot3Animator.start();
                    state = 4;
                    root.postDelayed(this, nextDotDelay);
                    break;
                case 4:
                    dot4Animator.start();
                    state = 1;
                    root.postDelayed(this, dotWrapDelay);
                    break;
            }
        }
    };

    public ConnectingDotsView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ConnectingDotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ConnectingDotsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void endAnimation() {
        // Zeroing the state first means a run that is already queued finds no matching case and
        // does not post itself again.
        state = 0;
        root.removeCallbacks(animation);
        dot1Animator.end();
        dot2Animator.end();
        dot3Animator.end();
        dot4Animator.end();
        // Alpha is set after ending the animators, so the final animator update cannot leave the
        // dots hidden.
        dot1.setAlpha(1);
        dot2.setAlpha(1);
        dot3.setAlpha(1);
        dot4.setAlpha(1);
    }

    public void startAnimation() {
        state = 1;
        // Dots start hidden, because each animator's value goes 0 to 1 to 0 and becomes the dot's
        // alpha.
        dot1.setAlpha(0f);
        dot2.setAlpha(0f);
        dot3.setAlpha(0f);
        dot4.setAlpha(0f);
        root.post(animation);
    }

    public boolean isAnimationStarted() {
        return state != 0;
    }

    public void reset() {
        state = 0;
        root.removeCallbacks(animation);
        dot1.setAlpha(0.5f);
        dot2.setAlpha(0.5f);
        dot3.setAlpha(0.5f);
        dot4.setAlpha(0.5f);

        // Old update listeners are removed before new ones are added, so calling reset again does
        // not stack duplicate listeners on an animator.
        setupDotAnimation(dot1, dot1Animator);
        setupDotAnimation(dot2, dot2Animator);
        setupDotAnimation(dot3, dot3Animator);
        setupDotAnimation(dot4, dot4Animator);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        root = LayoutInflater.from(context).inflate(R.layout.view_connecting_dots, this, true);
        dot1 = root.findViewById(R.id.view_dot1);
        dot2 = root.findViewById(R.id.view_dot2);
        dot3 = root.findViewById(R.id.view_dot3);
        dot4 = root.findViewById(R.id.view_dot4);
        // All four animators share one duration, and each runs a full fade-in and fade-out cycle.
        int duration = root.getContext().getResources().getInteger(R.integer.onboarding_connection_dot_animation);
        dot1Animator = ValueAnimator.ofFloat(0f, 1f, 0f).setDuration(duration);
        dot2Animator = ValueAnimator.ofFloat(0f, 1f, 0f).setDuration(duration);
        dot3Animator = ValueAnimator.ofFloat(0f, 1f, 0f).setDuration(duration);
        dot4Animator = ValueAnimator.ofFloat(0f, 1f, 0f).setDuration(duration);
        reset();
    }

    private void setupDotAnimation(final View dot, ValueAnimator animator) {
        animator.removeAllUpdateListeners();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                dot.setAlpha((float) animation.getAnimatedValue());
            }
        });
    }

}
