/*
 * Chart marker that pairs the chart's highlighted value with a unit text and two side lines.
 * setOverLines stores the flags, refreshContent applies them, and getOffset places the marker
 * above the point on each draw.
 */
package app.device;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.cynorix.isd.uno_next.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

/**
 * The history chart's marker: the highlighted value (its text and level color are set by the
 * chart renderer before each refresh) followed by the sensor unit, drawn centred above the point.
 * The line on each side of the value is shown when that side lies over the power band
 * (setOverLines).
 */
public class SensorDataView extends MarkerView {
    public final TextView dataText;
    public final TextView unitText;
    public final View side1Line;
    public final View side2Line;

    /**
     * Kept until the next refreshContent call, so setOverLines must come before the chart redraws
     * the marker.
     */
    public boolean side1OverLine;
    public boolean side2OverLine;

    /**
     * One object, changed in place and returned by every getOffset call, so drawing allocates
     * nothing.
     */
    public final MPPointF markerOffset = new MPPointF();

    public SensorDataView(Context context, int layoutResource) {
        super(context, layoutResource);
        dataText = findViewById(R.id.data_text);
        unitText = findViewById(R.id.unit_text);
        side1Line = findViewById(R.id.side1_line);
        side2Line = findViewById(R.id.side2_line);
    }

    public void setSensorUnit(String unit) {
        unitText.setText(unit);
    }

    /**
     * Which sides of the value lie over the power band; applied at the next refresh.
     */
    public void setOverLines(boolean side1, boolean side2) {
        side1OverLine = side1;
        side2OverLine = side2;
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // INVISIBLE keeps each line's space, so the value does not shift when a side line turns
        // off.
        side1Line.setVisibility(side1OverLine ? View.VISIBLE : View.INVISIBLE);
        side2Line.setVisibility(side2OverLine ? View.VISIBLE : View.INVISIBLE);
        // Called after the visibilities change, so the base class measures the marker with the
        // lines already set.
        super.refreshContent(e, highlight);
    }

    /**
     * Centred above the point, clear of the 9 dp point circle.
     */
    @Override
    public MPPointF getOffset() {
        // For a marker 120 px wide, x is -60, which centres it on the point.
        markerOffset.x = -(getWidth() / 2f);
        // Lifts the marker by its own height plus 12 dp. At a density of 2 with a height of 50 px,
        // y is -50 - 24 = -74.
        markerOffset.y = -getHeight() - Utils.convertDpToPixel(12f);
        return markerOffset;
    }
}
