/*
 * Drives a ProgressBar's progress from one value to another as the animation runs.
 */
package pl.nordenex.bookshelf.utils;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class ProgressBarAnimation extends Animation {
    private ProgressBar progressBar;
    private float from, to;

    public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Linear between the ends, with the fraction cut off: from 20 to 80 at time 0.5 sets 50.
        progressBar.setProgress((int) (from + (to - from) * interpolatedTime));
    }
}
