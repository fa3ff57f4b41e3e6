/*
 * Touch listener installed once a swipe button stays revealed; it waits for the next finger press.
 * On ACTION_DOWN it replaces itself on the RecyclerView with a SwipeUpListener built from the same
 * drawing arguments except dX, so the coming release decides whether the button was tapped.
 */
package app.swipe;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SwipeDownListener implements View.OnTouchListener {
    public final SwipeItemCallback swipeHelper;
    public final Canvas canvas;
    public final RecyclerView recyclerView;
    public final RecyclerView.ViewHolder viewHolder;
    public final float dX;
    public final float dY;
    public final int actionState;
    public final boolean isCurrentlyActive;

    public SwipeDownListener(SwipeItemCallback swipeItemCallback, Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        this.swipeHelper = swipeItemCallback;
        this.canvas = canvas;
        this.recyclerView = recyclerView;
        this.viewHolder = viewHolder;
        this.dX = dX;
        this.dY = dY;
        this.actionState = actionState;
        this.isCurrentlyActive = isCurrentlyActive;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // Wait for the touch to be released, and check if the button is pressed
            recyclerView.setOnTouchListener(new SwipeUpListener(swipeHelper, canvas, recyclerView, viewHolder, dY, actionState, isCurrentlyActive));
        }
        // Returning false leaves the event unconsumed, so the RecyclerView and ItemTouchHelper
        // still process it.
        return false;
    }
}
