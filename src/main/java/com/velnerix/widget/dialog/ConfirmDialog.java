/*
 * Shows a scrollable message with buttons and no title. It relies on the parent's onCreateView to
 * build the frame first and then inserts its own content once. setMessage follows the same
 * store-then-apply pattern as the parent's setters.
 */
package com.velnerix.widget.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnerix.huangfeng.R;
import com.velnerix.util.AndroidUtils;
import com.velnerix.widget.MaxHeightScrollView;

public class ConfirmDialog extends BaseCommonDialogFragment {
    private MaxHeightScrollView mContentView;
    private TextView tv_msg;

    private CharSequence msg;
    private int msgResId;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Must run first, because it creates tv_title and fl_content, which setTitleVisibility and
        // setContentView below need.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (mContentView == null) {
            // Hides the title after the parent has applied titleVis, so any earlier title
            // visibility setting is overridden.
            setTitleVisibility(View.GONE);

            mContentView = (MaxHeightScrollView) inflater.inflate(R.layout.fragment_dialog_confirm_content, null);
            // Content scrolls once it grows past 210 dp, converted to pixels for this activity.
            mContentView.setMaxHeight(AndroidUtils.dip2px(getActivity(), 210));
            tv_msg = (TextView) mContentView.findViewById(R.id.tv_msg);

            if (msgResId > 0) {
                setMessage(msgResId);
            } else if (!TextUtils.isEmpty(msg)) {
                setMessage(msg);
            }

            setContentView(mContentView);
            // A back press or an outside tap cannot close it; only the buttons can.
            setCancelable(false);
        }

        return rootView;
    }

    public ConfirmDialog setMessage(int resId) {
        if (isAdded()) {
            return setMessage(getText(resId));
        } else {
            this.msgResId = resId;
            return this;
        }
    }

    public ConfirmDialog setMessage(CharSequence msg) {
        if (tv_msg != null) {
            tv_msg.setText(msg);
        } else {
            this.msg = msg;
        }
        return this;
    }
}
