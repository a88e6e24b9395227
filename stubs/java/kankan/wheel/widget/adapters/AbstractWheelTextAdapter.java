/*
 * Stand-in for the kankan WheelView library (not served): the text items a WheelView shows,
 * written from NewLiveAty's calls.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;

public abstract class AbstractWheelTextAdapter {

    protected final Context context;
    private ColorStateList mTextColor = ColorStateList.valueOf(Color.BLACK);

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    public abstract int getItemsCount();

    public abstract CharSequence getItemText(int index);

    /**
     * The selected state's colour is used for the current item.
     */
    public void setTextColor(ColorStateList textColor) {
        mTextColor = textColor;
    }

    public int getTextColor(boolean current) {
        return current ? mTextColor.getColorForState(new int[]{android.R.attr.state_selected}, mTextColor.getDefaultColor())
                : mTextColor.getDefaultColor();
    }
}
