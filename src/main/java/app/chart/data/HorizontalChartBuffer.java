/*
 * Computes the same bar rectangles as ChartBuffer.feed but stores them with the axes swapped, so
 * the value range fills the first and third slots and the x range fills the second and fourth.
 */
package app.chart.data;

import app.chart.entry.ChartEntry;
import app.chart.model.dataset.ChartDataSet;

public class HorizontalChartBuffer extends ChartBuffer {
    public HorizontalChartBuffer(int size, int bsize, boolean vert) {
        super(size, bsize, vert);
    }

    @Override
    public void feed(ChartDataSet data) {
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

                if (top > 0)
                    top *= phaseY;
                else
                    bottom *= phaseY;

                // Slots receive bottom, right, top, left: x = 3, y = 4, barWidth 1 and phaseY 1
                // store 0, 3.5, 4, 2.5.
                addRect(bottom, right, top, left);
            }
        }
        index = 0;
    }
}
