/*
 * Base fragment whose toast helpers do nothing while it is detached. Its onKeyDown hook is called
 * by BaseAty, and the default false leaves the key to later fragments or the activity.
 */
package com.velnerix.base.ui.base;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.velnerix.util.UiUtils;

public class BaseFragment extends Fragment {

    protected void showToast(int resId) {
        if (isAdded()) {
            UiUtils.showToast(getContext(), resId);
        }
    }

    protected void showToast(String msg) {
        if (isAdded()) {
            UiUtils.showToast(getContext(), msg);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

}
