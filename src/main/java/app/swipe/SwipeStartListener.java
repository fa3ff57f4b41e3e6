package app.swipe;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * First of a chain of touch listeners: Start, then Down, then Up, then a no-op listener. Each
 * hands the RecyclerView over to the next.
 */
public class SwipeStartListener implements View.OnTouchListener {
    public final SwipeItemCallback swipeHelper;
    public final float dX;
    public final Canvas canvas;
    public final RecyclerView recyclerView;
    public final RecyclerView.ViewHolder viewHolder;
    public final float dY;
    public final int actionState;
    public final boolean isCurrentlyActive;

    public SwipeStartListener(SwipeItemCallback swipeItemCallback, float dX, Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dY, int actionState, boolean isCurrentlyActive) {
        this.swipeHelper = swipeItemCallback;
        this.dX = dX;
        this.canvas = canvas;
        this.recyclerView = recyclerView;
        this.viewHolder = viewHolder;
        this.dY = dY;
        this.actionState = actionState;
        this.isCurrentlyActive = isCurrentlyActive;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // True only on release or cancel; any other event clears the flag.
        swipeHelper.isSwiping = (motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP);

        if (swipeHelper.isSwiping) {
            // The 270 threshold matches the clamp in SwipeItemCallback.onChildDraw, so a release past it
            // leaves the button fully shown.
            if (dX < -270) {
                swipeHelper.swipeState = SwipeState.RIGHT_VISIBLE;
            } else if (dX > 270) {
                swipeHelper.swipeState = SwipeState.LEFT_VISIBLE;
            }

            if (swipeHelper.swipeState != SwipeState.GONE) {
                // When the first swipe is complete, wait for new movement
                recyclerView.setOnTouchListener(new SwipeDownListener(swipeHelper, canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive));

                // Disable clicks on the recyclerview, because otherwise buttons in the visible item can still be pressed
                SwipeItemCallback.setChildrenClickable(swipeHelper, recyclerView, false);
            }
        }
        // Returning false leaves every event to the RecyclerView's own handling.
        return false;
    }
}
