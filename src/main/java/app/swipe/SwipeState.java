/*
 * Which side's button, if any, is currently revealed for the swiped item.
 */
package app.swipe;

public enum SwipeState {

    GONE,
    LEFT_VISIBLE,
    RIGHT_VISIBLE

}
