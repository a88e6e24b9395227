package com.velnerix.ui.base;

import android.view.View;

import com.velnerix.bean.BaseResponse;
import com.velnerix.dynamicload.BasePluginFragmentActivity;
import com.velnerix.dynamicload.internal.WXIntent;

/**
 * Base fragment with a navigation bar and its own request: the base library's BaseTitleFragment,
 * plus the activity shortcuts its subclasses call.
 */
public class BaseTitleFragment<T extends BaseResponse> extends com.velnerix.base.ui.BaseTitleFragment<T> {

    /**
     * Looks in this fragment's view, so it returns null before onCreateView.
     */
    protected View findViewById(int id) {
        return getView() == null ? null : getView().findViewById(id);
    }

    protected void finish() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * The host must be a BasePluginFragmentActivity, as every screen of the app is.
     */
    public void startPluginActivity(WXIntent intent) {
        ((BasePluginFragmentActivity) getActivity()).startPluginActivity(intent);
    }
}
