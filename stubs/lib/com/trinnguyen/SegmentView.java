// Stand-in for com.trinnguyen.SegmentView, written from the app's calls; the library is served by
// no registry here. Only the members the app uses are present.
package com.trinnguyen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A segmented control: a row of equal text segments of which one is selected. A tap on a segment
 * selects it and tells the listener; setSelectedIndex only moves the selection.
 */
public class SegmentView extends LinearLayout {

    /**
     * Told the index of the segment the user tapped.
     */
    public interface OnSegmentItemSelectedListener {
        void onSegmentItemSelected(int index);
    }

    private OnSegmentItemSelectedListener listener;
    private int selectedIndex = 0;

    public SegmentView(Context context) {
        super(context);
        init();
    }

    public SegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SegmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
    }

    /**
     * Rebuilds the control with the given number of empty segments; the selection goes back to the
     * first.
     */
    public void setNumSegments(int count) {
        removeAllViews();
        for (int i = 0; i < count; i++) {
            final int index = i;
            TextView segment = new TextView(getContext());
            segment.setGravity(Gravity.CENTER);
            segment.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            segment.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedIndex(index);
                    if (listener != null) {
                        listener.onSegmentItemSelected(index);
                    }
                }
            });
            addView(segment);
        }
        selectedIndex = 0;
        updateSegments();
    }

    public int getNumSegments() {
        return getChildCount();
    }

    /**
     * Sets the text of the segment at index.
     */
    public void setText(int index, String text) {
        ((TextView) getChildAt(index)).setText(text);
    }

    public String getText(int index) {
        return ((TextView) getChildAt(index)).getText().toString();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Selects the segment at index without telling the listener.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        updateSegments();
    }

    public void setOnSegmentItemSelectedListener(OnSegmentItemSelectedListener listener) {
        this.listener = listener;
    }

    private void updateSegments() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView segment = (TextView) getChildAt(i);
            boolean selected = i == selectedIndex;
            segment.setSelected(selected);
            segment.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            segment.setTextColor(selected ? Color.WHITE : Color.argb(153, 255, 255, 255));
        }
    }
}
