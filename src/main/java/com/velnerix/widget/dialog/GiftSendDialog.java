/*
 * Hosts a GiftSendView in a dialog sized to the shorter screen side, placed at the bottom in
 * portrait and centered in landscape. Gift source, target id and author id may be set before or
 * after the view exists. Each setter stores the value and forwards it if the view is present, and
 * onCreateView pushes all three again before showing.
 */
package com.velnerix.widget.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;

import com.velnerix.magicsdk.core.Size;
import com.velnerix.engine.GiftEngine;
import com.velnerix.huangfeng.R;
import com.velnerix.util.AndroidUtils;
import com.velnerix.widget.GiftSendView;

public class GiftSendDialog extends BaseDialogFragment {
    private GiftSendView mRootView;

    private int giftFrom;
    private String targetId;
    private String authorId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Example: a 1920 × 1080 landscape screen gives width 1080 and center gravity, and a 1080
        // × 1920 portrait screen gives width 1080 at the bottom.
        Size size = new Size(AndroidUtils.getScreenWidth(getActivity()), AndroidUtils.getScreenHeight(getActivity()));
        boolean isLand = size.width > size.height;
        int width = isLand ? size.height : size.width;
        Window window = getDialog().getWindow();
        // The height wraps the content.
        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(isLand ? Gravity.CENTER : Gravity.BOTTOM);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.custom_dlg);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().getWindow().getAttributes().windowAnimations = R.style.PopUpBottomAnimation;
        if (mRootView == null) {
            mRootView = new GiftSendView(getActivity());

            // A dismiss request from the view closes the whole dialog fragment.
            mRootView.setOnDismissListener(new GiftSendView.OnDismissListener() {
                @Override
                public void onDismiss() {
                    dismiss();
                }
            });
        } else {
            // A reused view is detached from its old parent before it is returned, since a view
            // can have only one parent.
            ViewParent parent = mRootView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(mRootView);
            }
        }

        // Replays the stored values so a new or reused view shows the latest settings. show(true)
        // runs on every creation.
        mRootView.setGiftFrom(giftFrom);
        mRootView.setTargetId(targetId);
        mRootView.setAuthorId(authorId);
        mRootView.show(true);

        return mRootView;
    }

    public void setGiftFrom(@GiftEngine.GiftFrom int giftFrom) {
        this.giftFrom = giftFrom;
        if (mRootView != null) {
            mRootView.setGiftFrom(giftFrom);
        }
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
        if (mRootView != null) {
            mRootView.setTargetId(targetId);
        }
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
        if (mRootView != null) {
            mRootView.setAuthorId(authorId);
        }
    }
}
