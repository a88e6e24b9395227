/*
 * Shows update download progress as a bar and a percentage on a 0 to 100 scale, with a blank
 * negative button and cancelling turned off. setProgress can be called before the view exists; the
 * value is kept and applied when onCreateView builds the content.
 */
package com.velnerix.widget.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnerix.huangfeng.R;

public class UpdateDownloadDialog extends BaseCommonDialogFragment {

    private View mContentView;
    private ProgressBar pb_progress;
    private TextView tv_progress;

    private int progress;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        if (mContentView == null) {
            setTitleVisibility(View.GONE);

            mContentView = inflater.inflate(R.layout.fragment_dialog_update_download_content, null);
            tv_progress = (TextView) mContentView.findViewById(R.id.tv_progress);
            pb_progress = (ProgressBar) mContentView.findViewById(R.id.pb_progress);
            pb_progress.setMax(100);

            setNegativeButton("", null);
            setPositiveButton(R.string._ver_update_back, positiveListener);
            setCancelable(false);

            pb_progress.setProgress(progress);
            tv_progress.setText(progress + "%");

            setContentView(mContentView);
        }
        return root;
    }

    /**
     * Skips a value equal to the current one; before inflation only the field is set. Example:
     * setProgress(42) sets the bar to 42 and shows 42%.
     */
    public UpdateDownloadDialog setProgress(int progress) {
        if (this.progress != progress) {
            this.progress = progress;
            if (pb_progress != null) {
                pb_progress.setProgress(progress);
                tv_progress.setText(progress + "%");
            }
        }
        return this;
    }
}
