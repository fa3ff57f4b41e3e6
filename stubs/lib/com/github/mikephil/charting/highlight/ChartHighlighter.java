// Stand-in for MPAndroidChart (com.github.mikephil.charting), written from the app's calls; the
// library is served by no registry here. Only the members the app uses are present.
package com.github.mikephil.charting.highlight;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarLineScatterCandleBubbleData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.dataprovider.BarLineScatterCandleBubbleDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.MPPointD;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the value to highlight for a touch point: the entries closest in x in every highlightable
 * set, then the one nearest to the touch in pixels.
 */
public class ChartHighlighter<T extends BarLineScatterCandleBubbleDataProvider> {

    protected T mChart;

    protected List<Highlight> mHighlightBuffer = new ArrayList<Highlight>();

    public ChartHighlighter(T chart) {
        this.mChart = chart;
    }

    public Highlight getHighlight(float x, float y) {

        MPPointD pos = mChart.getTransformer(YAxis.AxisDependency.LEFT).getValuesByTouchPoint(x, y);
        float xVal = (float) pos.x;
        MPPointD.recycleInstance(pos);

        List<Highlight> closestValues = getHighlightsAtXValue(xVal);

        Highlight closest = null;
        float distance = Float.MAX_VALUE;

        // Takes the nearest highlight whatever its axis or distance; the library first keeps the
        // axis whose highlights lie nearest in y, and returns null when the nearest one is farther
        // than the chart's maximum highlight distance.
        for (Highlight high : closestValues) {
            float d = (float) Math.hypot(x - high.getXPx(), y - high.getYPx());
            if (d < distance) {
                closest = high;
                distance = d;
            }
        }

        return closest;
    }

    /**
     * One highlight per highlightable set, at the set's entry closest to xVal.
     */
    protected List<Highlight> getHighlightsAtXValue(float xVal) {

        mHighlightBuffer.clear();

        BarLineScatterCandleBubbleData data = mChart.getData();

        if (data == null) {
            return mHighlightBuffer;
        }

        for (int i = 0, dataSetCount = data.getDataSetCount(); i < dataSetCount; i++) {

            IDataSet dataSet = data.getDataSetByIndex(i);

            if (!dataSet.isHighlightEnabled()) {
                continue;
            }

            Entry e = dataSet.getEntryForXValue(xVal, Float.NaN);

            if (e == null) {
                continue;
            }

            MPPointD pixels = mChart.getTransformer(dataSet.getAxisDependency()).getPixelForValues(e.getX(), e.getY());

            mHighlightBuffer.add(new Highlight(e.getX(), e.getY(), (float) pixels.x, (float) pixels.y, i, dataSet.getAxisDependency()));

            MPPointD.recycleInstance(pixels);
        }

        return mHighlightBuffer;
    }
}
