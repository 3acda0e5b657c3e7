/*
 * Stand-in for the kankan Android wheel widget library: the listener a WheelView calls when the user
 * starts and finishes dragging it.
 */
package kankan.wheel.widget;

public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
