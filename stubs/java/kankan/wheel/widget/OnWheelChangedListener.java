/*
 * Stand-in for the kankan WheelView library (not served): the listener NewLiveAty adds to its
 * wheels, written from its callers.
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener {

    void onChanged(WheelView wheel, int oldValue, int newValue);
}
