/*
 * Wraps an ordered list of chart entries, which chart buffers read by count and by index.
 */
package app.chart.model.dataset;

import java.util.ArrayList;
import java.util.List;

import app.chart.entry.ChartEntry;

/**
 * The entries a chart buffer is fed from, in order.
 */
public class ChartDataSet {
    public final List<ChartEntry> entries;

    /**
     * A null list starts the set empty.
     */
    public ChartDataSet(List<ChartEntry> entries) {
        // The list passed in is kept as it is, not copied, so later changes the caller makes to it
        // show up in the set.
        this.entries = entries != null ? entries : new ArrayList<>();
    }

    public int getEntryCount() {
        return entries.size();
    }

    public ChartEntry getEntryForIndex(int index) {
        // There is no range check here, so List.get throws IndexOutOfBoundsException for any index
        // outside 0 to getEntryCount() - 1.
        return entries.get(index);
    }
}
