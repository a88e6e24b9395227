/*
 * Base for the app's dialogs. It adds a show shortcut, toasts that are skipped once the fragment
 * is detached, and Umeng page tracking tied to resume and pause.
 */
package com.velnerix.widget.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.umeng.analytics.MobclickAgent;
import com.velnerix.util.CommonUnity;
import com.velnerix.util.LogTools;

public class BaseDialogFragment extends DialogFragment {
    /**
     * Does nothing if the context is not a FragmentActivity. Every dialog shown this way uses the
     * tag "dialog".
     */
    public void show(Context context) {
        if (context instanceof FragmentActivity) {
            show(((FragmentActivity) context).getSupportFragmentManager(), "dialog");
        }
    }

    protected void showToast(int resId) {
        // Skipped once the fragment is detached, since getString needs an attached context.
        if (isAdded() && getContext() != null) {
            CommonUnity.showToast(getContext(), getString(resId));
        }
    }

    protected void showToast(String msg) {
        if (isAdded() && getContext() != null) {
            CommonUnity.showToast(getContext(), msg);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getName4Agent());
        LogTools.e("MobclickAgent", "onPageStart-" + getName4Agent());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getName4Agent());
        LogTools.e("MobclickAgent", "onPageEnd-" + getName4Agent());
    }

    /**
     * The page name is the activity and fragment simple names joined by a dash, for example
     * "MainActivity-ConfirmDialog". Without an activity it is only the fragment name.
     */
    @NonNull
    private String getName4Agent() {
        String name = "";
        if (getActivity() != null) {
            name += getActivity().getClass().getSimpleName() + "-";
        }
        name += getClass().getSimpleName();
        return name;
    }
}
