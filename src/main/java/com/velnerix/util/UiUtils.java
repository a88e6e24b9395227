package com.velnerix.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 类描述：UI 常用工具类
 *
 */
public class UiUtils {
    /**
     * One Toast is shared by all calls and gets a newly inflated view each time.
     */
    static Toast toast;

    public static Toast getToast(Context context, CharSequence text, int textColor) {

        if (toast == null) {
            toast = new Toast(context);
        }
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        RelativeLayout layout = (RelativeLayout) View.inflate(context, R.layout.wx_util_toast, null);
        TextView tv = (TextView) layout.findViewById(R.id.toast);

        tv.setText(text);
        // The -1 from showToast keeps the layout's text colour. An opaque
        // ARGB colour like 0xFFFF0000 is negative as an int and is still applied.
        if (textColor != -1) {
            tv.setTextColor(textColor);
        }
        toast.setView(layout);
        return toast;
    }

    public static void showToast(Context context, CharSequence s) {
        getToast(context, s, -1).show();
    }

    public static void showToast(Context context, int resId) {
        getToast(context, context.getText(resId), -1).show();
    }




}
