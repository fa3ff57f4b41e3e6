/*
 * Finishes a swipe interaction on the first ACTION_UP it sees, ignoring other touch events. It
 * snaps the item back, restores normal touch handling, reports a button tap to the callback, then
 * clears the shared swipe state.
 */
package app.swipe;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SwipeUpListener implements View.OnTouchListener {
    public final SwipeItemCallback swipeHelper;
    public final Canvas canvas;
    public final RecyclerView recyclerView;
    public final RecyclerView.ViewHolder viewHolder;
    public final float dY;
    public final int actionState;
    public final boolean isCurrentlyActive;

    public SwipeUpListener(SwipeItemCallback swipeItemCallback, Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dY, int actionState, boolean isCurrentlyActive) {
        this.swipeHelper = swipeItemCallback;
        this.canvas = canvas;
        this.recyclerView = recyclerView;
        this.viewHolder = viewHolder;
        this.dY = dY;
        this.actionState = actionState;
        this.isCurrentlyActive = isCurrentlyActive;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // Draws the item at offset 0 through the base drawing, which the clamp in onChildDraw
            // would otherwise keep open.
            SwipeItemCallback.invokeSuperOnChildDraw(swipeHelper, canvas, recyclerView, viewHolder, 0, dY, actionState, isCurrentlyActive);
            // A no-op listener replaces this one, so later touches start no new step until
            // onChildDraw installs SwipeStartListener again.
            recyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return false;
                }
            });

            SwipeItemCallback.setChildrenClickable(swipeHelper, recyclerView, true);
            swipeHelper.isSwiping = false;

            // The tap counts only when the release point lies inside buttonRect; the side comes
            // from swipeState, which must be read before it is reset below.
            if (swipeHelper.callback != null && swipeHelper.buttonRect != null && swipeHelper.buttonRect.contains(motionEvent.getX(), motionEvent.getY())) {
                if (swipeHelper.swipeState == SwipeState.LEFT_VISIBLE) {
                    swipeHelper.callback.onLeftClicked(viewHolder.getAdapterPosition());
                } else if (swipeHelper.swipeState == SwipeState.RIGHT_VISIBLE) {
                    swipeHelper.callback.onRightClicked(viewHolder.getAdapterPosition());
                }
            }

            swipeHelper.swipeState = SwipeState.GONE;
            swipeHelper.selectedViewHolder = null;
        }
        return false;
    }
}
