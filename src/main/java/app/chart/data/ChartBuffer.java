/*
 * Turns a chart data set into bar rectangles packed into a flat float array, four values per entry
 * in the order left, top, right, bottom. Callers set barWidth, phaseX, phaseY and inverted before
 * calling feed, which writes from the start of the array and resets index to 0 afterwards, so each
 * feed overwrites the previous one.
 */
package app.chart.data;

import app.chart.entry.ChartEntry;
import app.chart.model.dataset.ChartDataSet;

public class ChartBuffer {
    public final float[] buffer;
    public int index;
    public float barWidth;
    public float phaseX;
    public float phaseY;
    public boolean inverted;
    public boolean vertical;

    public ChartBuffer(int size, int bsize, boolean vert) {
        index = 0;
        buffer = new float[size];
        vertical = false;
        inverted = false;
        barWidth = 1F;
        phaseX = 1F;
        phaseY = 1F;
        vertical = vert;
    }

    public void feed(ChartDataSet data) {
        // phaseX limits how many entries are read: with 10 entries and phaseX 0.55 the bound is
        // 5.5, so indices 0 through 5 are used, and the array needs four slots for each.
        float size = (float) (data.getEntryCount()) * phaseX;
        float barWidthHalf = barWidth / 2F;

        for (int i = 0; i < size; i++) {
            ChartEntry e = data.getEntryForIndex(i);
            if (e != null) {
                float x = e.x;
                float y = e.y;

                float left = x - barWidthHalf;
                float right = x + barWidthHalf;
                float bottom, top;

                if (inverted) {
                    bottom = y >= 0 ? y : 0F;
                    top = y <= 0 ? y : 0F;
                } else {
                    top = y >= 0 ? y : 0F;
                    bottom = y <= 0 ? y : 0F;
                }

                // phaseY scales only the non-zero end: y = -2 with phaseY 0.5 gives top 0 and
                // bottom -1.
                if (top > 0)
                    top *= phaseY;
                else
                    bottom *= phaseY;

                addRect(left, top, right, bottom);
            }
        }
        index = 0;
    }

    public void addRect(float left, float top, float right, float bottom) {
        buffer[index++] = left;
        buffer[index++] = top;
        buffer[index++] = right;
        buffer[index++] = bottom;
    }
}
