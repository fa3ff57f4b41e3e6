/*
 * Receives a tap on the left or right revealed button, with the item's adapter position.
 */
package app.swipe;

public abstract class SwipeActions {

    public abstract void onLeftClicked(int position);

    public abstract void onRightClicked(int position);

}
