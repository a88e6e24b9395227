/*
 * Shows an app update prompt with the version name, the package size and an optional list of
 * changes, inside a scroll view capped at 210 dp. setUpdateInfo can be called before the view
 * exists; in that case it only stores the response, and onCreateView applies it after binding the
 * views. A forcible update blanks the negative button and makes the dialog not cancelable.
 */
package com.velnerix.widget.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnerix.adapter.VersionUpdateContentAdapter;
import com.velnerix.bean.VersionUpdateResponse;
import com.velnerix.huangfeng.R;
import com.velnerix.util.AndroidUtils;
import com.velnerix.widget.FixedListView;
import com.velnerix.widget.MaxHeightScrollView;

public class UpdateConfirmDialog extends BaseCommonDialogFragment {

    private MaxHeightScrollView mContentView;
    private FixedListView flv_content;
    private TextView tv_version_name, tv_apk_size, tv_version_content;

    private VersionUpdateResponse response;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        if (mContentView == null) {
            mContentView = (MaxHeightScrollView) inflater.inflate(R.layout.fragment_dialog_update_confirm_content, null);
            // dip2px converts the 210 dp cap to pixels for this screen.
            mContentView.setMaxHeight(AndroidUtils.dip2px(getActivity(), 210));

            tv_version_name = (TextView) mContentView.findViewById(R.id.tv_version_name);
            tv_apk_size = (TextView) mContentView.findViewById(R.id.tv_apk_size);
            tv_version_content = (TextView) mContentView.findViewById(R.id.tv_version_content);
            flv_content = (FixedListView) mContentView.findViewById(R.id.flv_content);

            setTitle(R.string._ver_update_dialog_title);

            // Replays a response stored before inflation; with none stored, the call returns
            // without changes.
            setUpdateInfo(response);

            setContentView(mContentView);
        }
        return root;
    }

    /**
     * Ignores null, unsuccessful or data-less responses. Before the view exists it only stores the
     * response; afterwards it fills the views and buttons directly. Returns this for chaining.
     */
    public UpdateConfirmDialog setUpdateInfo(VersionUpdateResponse response) {
        if (response != null && response.isSuccess() && response.data != null) {
            if (mContentView == null) {
                this.response = response;
            } else {
                tv_version_name.setText(getString(R.string._ver_update_version_name, response.data.version_name));
                tv_apk_size.setText(getContext().getString(R.string._ver_update_apk_size, response.data.apk_size));
                setPositiveButton(R.string._ver_update_now, positiveListener);

                if (response.data.version_content != null && response.data.version_content.size() > 0) {
                    tv_version_content.setVisibility(View.VISIBLE);
                    flv_content.setVisibility(View.VISIBLE);

                    VersionUpdateContentAdapter versionUpdateContentAdapter = new VersionUpdateContentAdapter(getContext());
                    versionUpdateContentAdapter.setDatas(response.data.version_content);
                    flv_content.setAdapter(versionUpdateContentAdapter);

                    // Scrolls back to the top 100 ms later, after the list has been filled, so the
                    // dialog opens at the version details.
                    mContentView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mContentView.scrollTo(0, 0);
                        }
                    }, 100);
                } else {
                    tv_version_content.setVisibility(View.GONE);
                    flv_content.setVisibility(View.GONE);
                }

                // A forcible update blanks the negative button and blocks cancelling; otherwise
                // the negative button shows the _ver_update_next text.
                if (response.data.isForcibleUpdate) {
                    setForcibleUpdate();
                } else {
                    setNegativeButton(R.string._ver_update_next, null);
                }
            }
        }
        return this;
    }

    private void setForcibleUpdate() {
        setNegativeButton("", null);
        setCancelable(false);
    }
}
