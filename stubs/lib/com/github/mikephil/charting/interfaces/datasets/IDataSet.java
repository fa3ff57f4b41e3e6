// Stand-in for MPAndroidChart (com.github.mikephil.charting), written from the app's calls; the
// library is served by no registry here. Only the members the app uses are present.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

/**
 * A list of entries with its value bounds and its display settings.
 */
public interface IDataSet<T extends Entry> {

    float getYMin();

    float getYMax();

    float getXMin();

    float getXMax();

    int getEntryCount();

    /**
     * The entry at the given position in the list.
     */
    T getEntryForIndex(int index);

    /**
     * The entry whose x is closest to xValue; among entries with that x, the one whose y is
     * closest to closestToY (unless NaN). Null when there are no entries.
     */
    T getEntryForXValue(float xValue, float closestToY);

    int getEntryIndex(T e);

    boolean addEntry(T e);

    String getLabel();

    int getColor();

    YAxis.AxisDependency getAxisDependency();

    boolean isHighlightEnabled();

    void setValueTextColor(int color);

    void setVisible(boolean visible);

    boolean isVisible();
}
