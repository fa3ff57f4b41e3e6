/*
 * Configures ItemTouchHelper so list items swipe left or right to reveal a button instead of being
 * dismissed. onChildDraw installs SwipeStartListener while no button is shown; that listener sets
 * swipeState on a release past 270 pixels, then SwipeDownListener and SwipeUpListener wait for the
 * next press and release, and SwipeUpListener calls callback when the release lands in buttonRect
 * before resetting. isSwiping, swipeState, buttonRect, selectedViewHolder and callback are the
 * state these listeners share.
 */
package app.swipe;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeItemCallback extends ItemTouchHelper.Callback {

    public boolean isSwiping = false;
    public SwipeState swipeState = SwipeState.GONE;
    public RectF buttonRect = null;
    public RecyclerView.ViewHolder selectedViewHolder = null;

    public SwipeActions callback = null;

    /**
     * Only children currently attached to the RecyclerView are changed.
     */
    public static void setChildrenClickable(SwipeItemCallback swipeItemCallback, RecyclerView recyclerView, boolean clickable) {
        for (int i=0; i<recyclerView.getChildCount(); i++) {
            recyclerView.getChildAt(i).setClickable(clickable);
        }
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // 1 is the swipe action state
        if (actionState == 1) {

            // While a button is shown, dX is clamped to keep the item at least 270 pixels open on
            // that side: LEFT_VISIBLE with dX 100 draws at 270.
            if (swipeState != SwipeState.GONE) {
                if (swipeState == SwipeState.LEFT_VISIBLE) {
                    dX = Math.max(dX, 270);
                }
                if (swipeState == SwipeState.RIGHT_VISIBLE) {
                    dX = Math.min(dX, -270);
                }
                super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            } else {
                // Re-installed on every frame with the latest dX, so the listener holds the offset
                // from the last draw before the finger lifts.
                recyclerView.setOnTouchListener(new SwipeStartListener(this, dX, canvas, recyclerView, viewHolder, dY, actionState, isCurrentlyActive));
            }
        }

        // With no button shown, every action state draws with the unclamped offset; otherwise
        // drawing happens only in the swipe branch above.
        if (swipeState == SwipeState.GONE) {
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        selectedViewHolder = viewHolder;
    }

    public SwipeItemCallback(SwipeActions adapter) {
        callback = adapter;
    }

    /**
     * Items can be swiped left and right but not dragged.
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    /**
     * Nothing happens on a completed swipe; the buttons shown while swiping handle the clicks.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    /**
     * Lets the listener classes run the base ItemTouchHelper drawing, bypassing the clamping in
     * onChildDraw.
     */
    public static void invokeSuperOnChildDraw(SwipeItemCallback swipeItemCallback, Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        swipeItemCallback.superOnChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        // Returning 0 grants no swipe direction, so ItemTouchHelper does not finish the swipe;
        // isSwiping stays set only while a button is shown.
        if (isSwiping) {
            isSwiping = (swipeState != SwipeState.GONE);
            return 0;
        }

        // START and END bits of all action states
        final int relativeFlags = 0x303030;

        // Maps relative START and END bits to absolute LEFT and RIGHT, two bits lower in each
        // action-state byte. Right-to-left example: END alone (0x20) shifts to 0x10, inside the
        // relative mask, then two more to 4, LEFT.
        int swipeFlag = flags & relativeFlags;
        if (swipeFlag != 0) {
            flags = flags & ~swipeFlag;
            if (layoutDirection == 0) {
                // left-to-right: START becomes LEFT, END becomes RIGHT
                flags |= swipeFlag >> 2;
            } else {
                // right-to-left: START becomes RIGHT, END becomes LEFT
                flags |= (swipeFlag >> 1) & ~relativeFlags;
                flags |= ((swipeFlag >> 1) & relativeFlags) >> 2;
            }
        }

        return flags;
    }

    public final void drawLabel(String label, Canvas canvas, RectF rect, Paint paint) {
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setTextSize(32F);
        float labelWidth = paint.measureText(label);
        // Centres the text horizontally; adding 16, half the 32 text size, lowers the baseline so
        // the text sits near the vertical centre.
        canvas.drawText(label, rect.centerX() - labelWidth / 2, rect.centerY() + 16F, paint);
    }

    private void superOnChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
