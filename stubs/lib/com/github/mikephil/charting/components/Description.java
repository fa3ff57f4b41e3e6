// Stand-in for MPAndroidChart (com.github.mikephil.charting), written from the app's calls; the
// library is served by no registry here. Only the members the app uses are present.
package com.github.mikephil.charting.components;

/**
 * The chart's description text. The app only switches it off; the stand-in draws none.
 */
public class Description extends ComponentBase {
}
