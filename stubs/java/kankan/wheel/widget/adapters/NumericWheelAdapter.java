/*
 * Stand-in for the kankan WheelView library (not served): wheel items for the numbers min..max,
 * each written with a String.format pattern such as "%02d".
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public class NumericWheelAdapter extends AbstractWheelTextAdapter {

    private final int mMin;
    private final int mMax;
    private final String mFormat;

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        super(context);
        mMin = minValue;
        mMax = maxValue;
        mFormat = format;
    }

    @Override
    public int getItemsCount() {
        return mMax - mMin + 1;
    }

    @Override
    public CharSequence getItemText(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        int value = mMin + index;
        return mFormat != null ? String.format(mFormat, value) : Integer.toString(value);
    }
}
