/*
 * Type whose constructor accepts a ValueAnimator update listener and keeps no fields.
 */
package app.chart.anim;

import android.animation.ValueAnimator;

public class AnimatorUpdateHolder {
    public AnimatorUpdateHolder(ValueAnimator.AnimatorUpdateListener listener) {}
}
