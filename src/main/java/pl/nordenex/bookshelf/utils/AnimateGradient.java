/*
 * Gives a layout a looping background that swaps between two diagonal gradients of the primary and
 * accent colors; startAnimation installs and starts it, and stopAnimation halts it if it is still
 * the view's background.
 */
package pl.nordenex.bookshelf.utils;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import pl.nordenex.bookshelf.R;

/**
 * Animated gradient background of a loading layout.
 */
public class AnimateGradient {

    public static void startAnimation(View layout, Activity activity) {
        int[] colors = {ContextCompat.getColor(activity, R.color.colorPrimary), ContextCompat.getColor(activity, R.color.colorAccent)};
        AnimationDrawable animationDrawable = new AnimationDrawable();
        // Same two colors in opposite directions, 2000 ms per frame; with 1000 ms fades in and
        // out, the gradient seems to sweep back and forth.
        animationDrawable.addFrame(new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors), 2000);
        animationDrawable.addFrame(new GradientDrawable(GradientDrawable.Orientation.BR_TL, colors), 2000);
        animationDrawable.setEnterFadeDuration(1000);
        animationDrawable.setExitFadeDuration(1000);
        layout.setBackground(animationDrawable);
        animationDrawable.start();
    }

    public static void stopAnimation(View layout, Activity activity) {
        if (layout.getBackground() instanceof AnimationDrawable) {
            ((AnimationDrawable) layout.getBackground()).stop();
        }
    }
}
