/*
 * Runs short view animations for sliding a view in or out at its top or bottom edge and for fading
 * it in or out. Every method builds a new animation with the same duration and no fill-after, then
 * starts it on the given view. Only the drawing moves or fades, so callers set the final
 * visibility themselves.
 */
package com.alibaba.alimeeting.uisdk.detail.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;

public class AMUIAnimateUtils {

    /**
     * Animation length in milliseconds, shared by every method here.
     */
    private static final int DURATION = 200;

    public static void slideFromTopInAnimate(View targetView) {
        // Distances come from the view's current height, so a view 120 px tall starts 120 px above
        // its place. A view that is not laid out yet has height 0 and does not move.
        TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f, -targetView.getHeight(), 0f);
        translateAnimation.setDuration(DURATION);
        // Without fill-after the view snaps back to its laid-out state when the animation ends. A
        // slide-out therefore needs the caller to hide the view, or it reappears.
        translateAnimation.setFillAfter(false);
        targetView.startAnimation(translateAnimation);
    }

    public static void slideFromBottomInAnimate(View targetView) {
        TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f, targetView.getHeight(), 0f);
        translateAnimation.setDuration(DURATION);
        translateAnimation.setFillAfter(false);
        targetView.startAnimation(translateAnimation);
    }

    public static void slideOutFromTop(View targetView) {
        // Ends one full height above the view's place, moving it upward out of sight.
        TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f, 0f, -targetView.getHeight());
        translateAnimation.setDuration(DURATION);
        translateAnimation.setFillAfter(false);
        targetView.startAnimation(translateAnimation);
    }

    public static void slideOutFromBottom(View targetView) {
        // Ends one full height below the view's place, moving it down and out.
        TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f, 0f, targetView.getHeight());
        translateAnimation.setDuration(DURATION);
        translateAnimation.setFillAfter(false);
        targetView.startAnimation(translateAnimation);
    }

    public static void fadeInView(View targetView) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        alphaAnimation.setDuration(DURATION);
        alphaAnimation.setFillAfter(false);
        targetView.startAnimation(alphaAnimation);
    }

    public static void fadeOutView(View targetView) {
        // Alpha goes from opaque to transparent but is restored at the end, as with the slides.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(DURATION);
        alphaAnimation.setFillAfter(false);
        targetView.startAnimation(alphaAnimation);
    }
}
