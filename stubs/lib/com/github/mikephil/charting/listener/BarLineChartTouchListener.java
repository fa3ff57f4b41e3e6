// Stand-in for MPAndroidChart (com.github.mikephil.charting), written from the app's calls; the
// library is served by no registry here. Only the members the app uses are present.
package com.github.mikephil.charting.listener;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Drag and zoom of a chart with axes: one finger drags once it moved past the trigger distance,
 * two fingers zoom (along the axis they are spread along, or both with pinch zoom), a tap
 * highlights. The stand-in does not fling: a drag ends where the finger leaves.
 */
public class BarLineChartTouchListener extends ChartTouchListener<BarLineChartBase> {

    private Matrix mMatrix;
    private final Matrix mSavedMatrix = new Matrix();

    private final MPPointF mTouchStartPoint = MPPointF.getInstance(0, 0);
    private final MPPointF mTouchPointCenter = MPPointF.getInstance(0, 0);

    private float mSavedXDist = 1f;
    private float mSavedYDist = 1f;
    private float mSavedDist = 1f;

    private final float mDragTriggerDist;
    private final float mMinScalePointerDistance;

    /**
     * @param touchMatrix          the viewport's touch matrix
     * @param dragTriggerDistance  how far (dp) a finger moves before a drag starts
     */
    public BarLineChartTouchListener(BarLineChartBase chart, Matrix touchMatrix, float dragTriggerDistance) {
        super(chart);
        this.mMatrix = touchMatrix;

        this.mDragTriggerDist = Utils.convertDpToPixel(dragTriggerDistance);
        this.mMinScalePointerDistance = Utils.convertDpToPixel(3.5f);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (mTouchMode == NONE) {
            mGestureDetector.onTouchEvent(event);
        }

        if (!mChart.isDragEnabled() && (!mChart.isScaleXEnabled() && !mChart.isScaleYEnabled())) {
            return true;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                stopDeceleration();
                saveTouchStart(event);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {

                    mChart.disableScroll();

                    saveTouchStart(event);

                    mSavedXDist = getXDist(event);
                    mSavedYDist = getYDist(event);
                    mSavedDist = spacing(event);

                    if (mSavedDist > 10f) {
                        if (mChart.isPinchZoomEnabled()) {
                            mTouchMode = PINCH_ZOOM;
                        } else if (mChart.isScaleXEnabled() != mChart.isScaleYEnabled()) {
                            mTouchMode = mChart.isScaleXEnabled() ? X_ZOOM : Y_ZOOM;
                        } else {
                            mTouchMode = mSavedXDist > mSavedYDist ? X_ZOOM : Y_ZOOM;
                        }
                    }

                    midPoint(mTouchPointCenter, event);
                }
                break;

            case MotionEvent.ACTION_MOVE:

                if (mTouchMode == DRAG) {

                    mChart.disableScroll();

                    float x = mChart.isDragXEnabled() ? event.getX() - mTouchStartPoint.x : 0.f;
                    float y = mChart.isDragYEnabled() ? event.getY() - mTouchStartPoint.y : 0.f;

                    performDrag(x, y);

                } else if (mTouchMode == X_ZOOM || mTouchMode == Y_ZOOM || mTouchMode == PINCH_ZOOM) {

                    mChart.disableScroll();

                    if (mChart.isScaleXEnabled() || mChart.isScaleYEnabled()) {
                        performZoom(event);
                    }

                } else if (mTouchMode == NONE
                        && Math.abs(distance(event.getX(), mTouchStartPoint.x, event.getY(), mTouchStartPoint.y)) > mDragTriggerDist) {

                    // Starts a drag whenever dragging is enabled. The library drags only when the
                    // chart is zoomed in or has a drag offset, and the move's main direction is an
                    // enabled drag axis; otherwise it highlights along the finger if
                    // highlight-per-drag is on.
                    if (mChart.isDragEnabled()) {
                        mTouchMode = DRAG;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouchMode = NONE;
                mChart.enableScroll();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                mTouchMode = POST_ZOOM;
                break;
        }

        // keeps the new matrix inside the limits and redraws
        mMatrix = mChart.getViewPortHandler().refresh(mMatrix, mChart, true);

        return true;
    }

    private void saveTouchStart(MotionEvent event) {
        mSavedMatrix.set(mMatrix);
        mTouchStartPoint.x = event.getX();
        mTouchStartPoint.y = event.getY();
    }

    private void performDrag(float distanceX, float distanceY) {
        mMatrix.set(mSavedMatrix);
        // Moves by the raw finger offset; the library negates the y offset (x for horizontal bar
        // charts) when the touched axis is inverted, and reports the move to the chart's gesture
        // listener.
        mMatrix.postTranslate(distanceX, distanceY);
    }

    private void performZoom(MotionEvent event) {

        if (event.getPointerCount() < 2) {
            return;
        }

        float totalDist = spacing(event);

        if (totalDist <= mMinScalePointerDistance) {
            return;
        }

        MPPointF t = getTrans(mTouchPointCenter.x, mTouchPointCenter.y);

        float scaleX = 1f;
        float scaleY = 1f;

        if (mTouchMode == PINCH_ZOOM) {
            float scale = totalDist / mSavedDist;
            scaleX = mChart.isScaleXEnabled() ? scale : 1f;
            scaleY = mChart.isScaleYEnabled() ? scale : 1f;
        } else if (mTouchMode == X_ZOOM && mChart.isScaleXEnabled()) {
            scaleX = getXDist(event) / mSavedXDist;
        } else if (mTouchMode == Y_ZOOM && mChart.isScaleYEnabled()) {
            scaleY = getYDist(event) / mSavedYDist;
        }

        mMatrix.set(mSavedMatrix);
        // Scales without first asking the viewport whether it can zoom further in or out; the
        // library applies the scale only when it can, and otherwise keeps the previous matrix.
        mMatrix.postScale(scaleX, scaleY, t.x, t.y);

        MPPointF.recycleInstance(t);
    }

    /**
     * The touch point in the touch matrix' frame: from the content's bottom left, y upwards
     * negative.
     */
    private MPPointF getTrans(float x, float y) {
        ViewPortHandler vph = mChart.getViewPortHandler();

        float xTrans = x - vph.offsetLeft();
        // Always measured from the content's bottom; the library measures from the top offset when
        // the touched axis is inverted.
        float yTrans = -(mChart.getMeasuredHeight() - y - vph.offsetBottom());

        return MPPointF.getInstance(xTrans, yTrans);
    }

    private static void midPoint(MPPointF point, MotionEvent event) {
        point.x = (event.getX(0) + event.getX(1)) / 2f;
        point.y = (event.getY(0) + event.getY(1)) / 2f;
    }

    private static float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private static float getXDist(MotionEvent e) {
        return Math.abs(e.getX(0) - e.getX(1));
    }

    private static float getYDist(MotionEvent e) {
        return Math.abs(e.getY(0) - e.getY(1));
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        if (!mChart.isHighlightPerTapEnabled()) {
            return false;
        }

        Highlight h = mChart.getHighlightByTouchPoint(e.getX(), e.getY());
        performHighlight(h, e);

        return super.onSingleTapUp(e);
    }

    /**
     * Stops a running fling; the stand-in does not fling, so nothing is running.
     */
    public void stopDeceleration() {
    }

    /**
     * Called by the chart on every frame it draws, to move a fling on; the stand-in does not fling.
     */
    public void computeScroll() {
    }
}
