/*
 * Holds one mutable x/y pair, and callers read and write its public fields directly.
 */
package app.chart.entry;

/**
 * One chart point as the chart buffers read it: an x and a y value.
 */
public class ChartEntry {
    public float x;
    public float y;

    public ChartEntry(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
