/*
 * Base activity that adds a shared loading dialog, toast helpers, storage-permission result
 * handling and key forwarding to fragments. The loading dialog uses Android's managed-dialog
 * calls. setLoadingView calls showDialog with the private id, which makes onCreateDialog build
 * mLoadDialog and store it, and hideLoadingView dismisses the dialog by the same id. Key presses
 * go to the attached BaseFragment instances before the activity's default handling runs.
 */
package com.velnerix.base.ui.base;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.velnerix.base.R;
import com.velnerix.dynamicload.BasePluginFragmentActivity;
import com.velnerix.util.PermissionUtils;
import com.velnerix.util.UiUtils;

import java.util.Iterator;
import java.util.List;

public class BaseAty extends BasePluginFragmentActivity {

    private static final int PRASSAGE_DIALOG = 12345;

    private Dialog mLoadDialog;

    protected void showToast(int resid) {
        showToast(getString(resid));
    }

    protected void showToast(String msg) {
        // No toast is shown when that is null or the activity is finishing.
        if (that != null && !that.isFinishing()) {
            UiUtils.getToast(that, msg, -1).show();
        }
    }

    /***
     * 关闭LoadingDialog
     */
    public void hideLoadingView() {
        // mLoadDialog is set only after onCreateDialog has run, so this does nothing if the
        // loading view was never shown.
        if ((mLoadDialog != null) && (mLoadDialog.isShowing())) {
            dismissDialog(PRASSAGE_DIALOG);
        }
    }

    public void setLoadingView() {
        if (getWindow() != null) {
            showDialog(PRASSAGE_DIALOG);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case PRASSAGE_DIALOG:
                // The managed-dialog API normally builds a dialog once per id and reuses it on
                // later showDialog calls, so mLoadDialog keeps pointing at the dialog on screen.
                mLoadDialog = new Dialog(that, R.style.wx_base_dialogTheme);
                mLoadDialog.setContentView(R.layout.wx_base_loading_dialog);
                // Being cancelable lets the back key close the loading view without
                // hideLoadingView.
                mLoadDialog.setCancelable(true);
                return mLoadDialog;
            default:
                return super.onCreateDialog(id);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 存储权限请求
            case PermissionUtils.PERMISSION_STORAGE_CODE:
                boolean success = PermissionUtils.verifyPermissions(grantResults);
                // If a subclass returns true, it has handled the result. Otherwise a granted
                // result shows the default toast and a denied one shows nothing.
                if (!onStoragePermissionsResult(success)) {
                    if (success) {
                        UiUtils.showToast(that, R.string._permission_sdcard_granted);
                    }
                }
                break;
        }
    }

    /**
     * Hook for subclasses. Return true to mark the storage result as handled and suppress the
     * default toast.
     */
    protected boolean onStoragePermissionsResult(boolean success) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        List<Fragment> list = getSupportFragmentManager().getFragments();
        if (list != null && !list.isEmpty()) {
            // Fragments are asked in list order, and the first BaseFragment that returns true
            // consumes the event. Other fragment types are skipped, and the activity default runs
            // only if no fragment consumes the event.
            for (Fragment f : list) {
                if (f instanceof BaseFragment) {
                    boolean result = ((BaseFragment) f).onKeyDown(keyCode, event);
                    if (result)
                        return result;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
