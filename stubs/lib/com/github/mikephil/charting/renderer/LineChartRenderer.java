// Stand-in for MPAndroidChart (com.github.mikephil.charting), written from the app's calls; the
// library is served by no registry here. Only the members the app uses are present.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws each visible line data set as straight segments between its entries, with its fill when
 * enabled, and a highlight line through highlighted values. Value texts and circles are not drawn
 * by the stand-in.
 */
public class LineChartRenderer extends DataRenderer {

    protected LineDataProvider mChart;

    private final Path mLinePath = new Path();
    private final Path mFillPath = new Path();
    private final Path mHighlightLinePath = new Path();

    public LineChartRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
    }

    @Override
    public void initBuffers() {
    }

    @Override
    public void drawData(Canvas c) {

        LineData lineData = mChart.getLineData();

        if (lineData == null) {
            return;
        }

        for (ILineDataSet set : lineData.getDataSets()) {
            if (set.isVisible() && set.getEntryCount() > 0) {
                drawDataSet(c, set);
            }
        }
    }

    protected void drawDataSet(Canvas c, ILineDataSet dataSet) {

        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());

        // Every entry is placed, whatever phaseX, the visible x range or the set's mode, and the
        // line gets one color and no dash. MPAndroidChart's renderer takes only the entries within
        // its x bounds, draws stepped or bezier paths by mode and colors segments by the set's
        // color list.
        int count = dataSet.getEntryCount();
        float[] points = new float[count * 2];
        for (int i = 0; i < count; i++) {
            Entry e = dataSet.getEntryForIndex(i);
            points[i * 2] = e.getX();
            points[i * 2 + 1] = e.getY() * mAnimator.getPhaseY();
        }
        trans.pointValuesToPixel(points);

        if (dataSet.isDrawFilledEnabled()) {
            // The fill runs down to y = 0 when the set crosses 0, else to the content edge on the
            // side of the data.
            float fillY;
            // MPAndroidChart takes this y from the set's fill formatter instead, whose default
            // also looks at the chart's y range; here only the set's own y range and the content
            // edges decide it.
            if (dataSet.getYMax() > 0 && dataSet.getYMin() < 0) {
                MPPointD zero = trans.getPixelForValues(0f, 0f);
                fillY = (float) zero.y;
                MPPointD.recycleInstance(zero);
            } else if (dataSet.getYMin() >= 0) {
                fillY = mViewPortHandler.contentBottom();
            } else {
                fillY = mViewPortHandler.contentTop();
            }

            mFillPath.reset();
            mFillPath.moveTo(points[0], fillY);
            for (int i = 0; i < count; i++) {
                mFillPath.lineTo(points[i * 2], points[i * 2 + 1]);
            }
            mFillPath.lineTo(points[(count - 1) * 2], fillY);
            mFillPath.close();

            int color = dataSet.getFillColor();
            mRenderPaint.setStyle(Paint.Style.FILL);
            mRenderPaint.setColor((dataSet.getFillAlpha() << 24) | (color & 0xffffff));
            c.drawPath(mFillPath, mRenderPaint);
        }

        mLinePath.reset();
        mLinePath.moveTo(points[0], points[1]);
        for (int i = 1; i < count; i++) {
            mLinePath.lineTo(points[i * 2], points[i * 2 + 1]);
        }

        mRenderPaint.setStyle(Paint.Style.STROKE);
        mRenderPaint.setStrokeWidth(dataSet.getLineWidth());
        mRenderPaint.setColor(dataSet.getColor());
        c.drawPath(mLinePath, mRenderPaint);
    }

    @Override
    public void drawValues(Canvas c) {
    }

    @Override
    public void drawExtras(Canvas c) {
    }

    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {

        LineData lineData = mChart.getLineData();

        for (Highlight high : indices) {

            ILineDataSet set = lineData.getDataSetByIndex(high.getDataSetIndex());

            if (set == null || !set.isHighlightEnabled()) {
                continue;
            }

            Entry e = set.getEntryForXValue(high.getX(), high.getY());

            if (!isInBoundsX(e, set)) {
                continue;
            }

            MPPointD pix = mChart.getTransformer(set.getAxisDependency()).getPixelForValues(e.getX(), e.getY() * mAnimator.getPhaseY());

            high.setDraw((float) pix.x, (float) pix.y);

            drawHighlightLines(c, (float) pix.x, (float) pix.y, set);

            MPPointD.recycleInstance(pix);
        }
    }

    protected void drawHighlightLines(Canvas c, float x, float y, ILineDataSet set) {

        mHighlightPaint.setColor(set.getHighLightColor());
        mHighlightPaint.setStrokeWidth(set.getHighlightLineWidth());
        mHighlightPaint.setPathEffect(set.getDashPathEffectHighlight());

        if (set.isVerticalHighlightIndicatorEnabled()) {
            mHighlightLinePath.reset();
            mHighlightLinePath.moveTo(x, mViewPortHandler.contentTop());
            mHighlightLinePath.lineTo(x, mViewPortHandler.contentBottom());
            c.drawPath(mHighlightLinePath, mHighlightPaint);
        }

        if (set.isHorizontalHighlightIndicatorEnabled()) {
            mHighlightLinePath.reset();
            mHighlightLinePath.moveTo(mViewPortHandler.contentLeft(), y);
            mHighlightLinePath.lineTo(mViewPortHandler.contentRight(), y);
            c.drawPath(mHighlightLinePath, mHighlightPaint);
        }
    }

    /**
     * Whether the entry exists and lies within the animated part of the set.
     */
    @SuppressWarnings("unchecked")
    protected boolean isInBoundsX(Entry e, IDataSet set) {

        if (e == null) {
            return false;
        }

        float entryIndex = set.getEntryIndex(e);

        return entryIndex >= 0 && entryIndex < set.getEntryCount() * mAnimator.getPhaseX();
    }
}
