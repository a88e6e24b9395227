/*
 * Declares three no-argument callbacks, one per numbered dialog button.
 */
package com.velnerix.util;

public interface OnSelectedDialogBtnListener {
    void onSelectedDialogBtnNo1();

    void onSelectedDialogBtnNo2();

    void onSelectedDialogBtnNo3();
}
