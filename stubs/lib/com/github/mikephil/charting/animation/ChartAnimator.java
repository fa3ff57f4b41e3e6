// Stand-in for MPAndroidChart (com.github.mikephil.charting), written from the app's calls; the
// library is served by no registry here. Only the members the app uses are present.
package com.github.mikephil.charting.animation;

/**
 * Holds the animation phases the renderers scale the data with. The stand-in does not animate,
 * so both phases stay at 1 (everything shown).
 */
public class ChartAnimator {

    protected float mPhaseY = 1f;
    protected float mPhaseX = 1f;

    public float getPhaseY() {
        return mPhaseY;
    }

    public float getPhaseX() {
        return mPhaseX;
    }
}
