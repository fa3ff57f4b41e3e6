// Stand-in for MPAndroidChart (com.github.mikephil.charting), written from the app's calls; the
// library is served by no registry here. Only the members the app uses are present.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A data set that holds its entries, in x order, and keeps their bounds.
 */
public abstract class DataSet<T extends Entry> extends BaseDataSet<T> {

    protected List<T> mEntries = null;

    protected float mYMax = -Float.MAX_VALUE;
    protected float mYMin = Float.MAX_VALUE;
    protected float mXMax = -Float.MAX_VALUE;
    protected float mXMin = Float.MAX_VALUE;

    /**
     * A null list starts the set empty.
     */
    public DataSet(List<T> entries, String label) {
        super(label);
        this.mEntries = entries;

        if (mEntries == null) {
            mEntries = new ArrayList<T>();
        }

        calcMinMax();
    }

    public void calcMinMax() {

        mYMax = -Float.MAX_VALUE;
        mYMin = Float.MAX_VALUE;
        mXMax = -Float.MAX_VALUE;
        mXMin = Float.MAX_VALUE;

        if (mEntries == null || mEntries.isEmpty()) {
            return;
        }

        for (T e : mEntries) {
            calcMinMax(e);
        }
    }

    protected void calcMinMax(T e) {

        if (e == null) {
            return;
        }

        if (e.getX() < mXMin) {
            mXMin = e.getX();
        }
        if (e.getX() > mXMax) {
            mXMax = e.getX();
        }
        if (e.getY() < mYMin) {
            mYMin = e.getY();
        }
        if (e.getY() > mYMax) {
            mYMax = e.getY();
        }
    }

    @Override
    public int getEntryCount() {
        return mEntries.size();
    }

    public List<T> getEntries() {
        return mEntries;
    }

    @Override
    public float getYMin() {
        return mYMin;
    }

    @Override
    public float getYMax() {
        return mYMax;
    }

    @Override
    public float getXMin() {
        return mXMin;
    }

    @Override
    public float getXMax() {
        return mXMax;
    }

    /**
     * Appends the entry at the end of the list and widens the bounds.
     */
    @Override
    public boolean addEntry(T e) {

        if (e == null) {
            return false;
        }

        calcMinMax(e);
        return mEntries.add(e);
    }

    @Override
    public int getEntryIndex(T e) {
        return mEntries.indexOf(e);
    }

    @Override
    public T getEntryForIndex(int index) {
        return mEntries.get(index);
    }

    @Override
    public T getEntryForXValue(float xValue, float closestToY) {
        int index = getEntryIndex(xValue, closestToY);
        if (index > -1) {
            return mEntries.get(index);
        }
        return null;
    }

    /**
     * The index of the entry whose x is closest to xValue (binary search over the x-ordered
     * entries), or -1 when there are none.
     */
    public int getEntryIndex(float xValue, float closestToY) {

        // Unlike the library's method of this kind, which also takes a Rounding argument, this
        // stub always picks the entry with the nearest x, as the library does with
        // Rounding.CLOSEST.
        if (mEntries == null || mEntries.isEmpty()) {
            return -1;
        }

        int low = 0;
        int high = mEntries.size() - 1;
        int closest = high;

        while (low < high) {
            int m = (low + high) / 2;

            final float d1 = mEntries.get(m).getX() - xValue;
            final float d2 = mEntries.get(m + 1).getX() - xValue;
            final float ad1 = Math.abs(d1);
            final float ad2 = Math.abs(d2);

            if (ad2 < ad1) {
                // the entry after m is closer
                low = m + 1;
            } else if (ad1 < ad2) {
                // m is closer
                high = m;
            } else {
                // equally far: take the one at or above xValue
                if (d1 >= 0.0) {
                    high = m;
                } else {
                    low = m + 1;
                }
            }

            closest = high;
        }

        if (!Float.isNaN(closestToY)) {
            float closestXValue = mEntries.get(closest).getX();

            // the first entry with that x
            while (closest > 0 && mEntries.get(closest - 1).getX() == closestXValue) {
                closest -= 1;
            }

            float closestYValue = mEntries.get(closest).getY();
            int closestYIndex = closest;

            while (true) {
                closest += 1;
                if (closest >= mEntries.size()) {
                    break;
                }

                final T value = mEntries.get(closest);

                if (value.getX() != closestXValue) {
                    break;
                }

                if (Math.abs(value.getY() - closestToY) <= Math.abs(closestYValue - closestToY)) {
                    closestYValue = value.getY();
                    closestYIndex = closest;
                }
            }

            closest = closestYIndex;
        }

        return closest;
    }
}
