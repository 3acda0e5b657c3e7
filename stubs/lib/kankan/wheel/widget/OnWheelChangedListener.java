/*
 * Stand-in for the kankan Android wheel widget library: the listener a WheelView calls each time its
 * current item changes.
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
