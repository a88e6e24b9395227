/*
 * Thin UI helpers: the two showToast overloads pass straight to UiUtils, and showDialog builds a
 * three-item list dialog whose choices go to an OnSelectedDialogBtnListener.
 */
package com.velnerix.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class CommonUnity {

    public static void showToast(Context context, CharSequence text) {
        UiUtils.showToast(context, text);
    }

    public static void showToast(Context context, int resId) {
        UiUtils.showToast(context, resId);
    }

    /**
     * A list of three choices; picking one calls the listener's matching method. The third is the
     * cancel choice, so cancelling the dialog (back key, outside touch) calls it too.
     */
    public static void showDialog(Context context, String btn1, String btn2, String btn3,
                                  final OnSelectedDialogBtnListener listener) {
        // setItems shows the labels as a tappable list rather than as buttons; the listener must
        // not be null, since every path calls it.
        new AlertDialog.Builder(context).setItems(new String[]{btn1, btn2, btn3},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped item's index: 0 and 1 go to the first two methods,
                        // and any other index, here only 2, goes to the third.
                        if (which == 0) {
                            listener.onSelectedDialogBtnNo1();
                        } else if (which == 1) {
                            listener.onSelectedDialogBtnNo2();
                        } else {
                            listener.onSelectedDialogBtnNo3();
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onSelectedDialogBtnNo3();
                    }
                }).show();
    }
}
