/*
 * Collects a report for a video or live stream: a reason chosen across three radio groups,
 * optional text with a remaining-character counter, and a submit button. It builds its content
 * inside the parent's frame on the first onCreateView. It turns off automatic dismissal so submit
 * can keep the dialog open when there is no network. The report is sent through HttpManager with
 * videoId, videoType and reportType.
 */
package com.velnerix.widget.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velnerix.bean.BaseResponse;
import com.velnerix.huangfeng.R;
import com.velnerix.manager.HttpManager;
import com.velnerix.util.AndroidUtils;

/**
 * 举报的弹窗
 */
public class ReportDialog extends BaseCommonDialogFragment {

    private View mContentView;

    // 举报原因
    private RadioGroup radioGroup1, radioGroup2, radioGroup3;
    /**
     * The group holding the current choice. The listener uses it to clear the old group when
     * another group is picked.
     */
    private RadioGroup checkedGroup;
    private EditText editText;

    // 剩余字数
    private TextView typeCount;

    // 视频id
    private String videoId;
    /**
     * Sent as the report's video type; setIsLiving switches it to "live".
     */
    private String videoType = "video";
    /**
     * Reason code 1 to 6 taken from the checked button. It stays 1 until the user picks another
     * button.
     */
    private int reportType = 1;

    private static final int COUNT_TEXT = 200;
    /**
     * Set while the old group is cleared, so the listener ignores the callback that clearCheck
     * fires with id -1.
     */
    private Boolean clearGroup = false;

    public ReportDialog() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (mContentView == null) {

            mContentView = inflater.inflate(R.layout.fragment_dialog_report_content, null);
            radioGroup1 = (RadioGroup) mContentView.findViewById(R.id.rg_selsector1);
            radioGroup2 = (RadioGroup) mContentView.findViewById(R.id.rg_selsector2);
            radioGroup3 = (RadioGroup) mContentView.findViewById(R.id.rg_selsector3);
            editText = (EditText) mContentView.findViewById(R.id.edit_reason);
            typeCount = (TextView) mContentView.findViewById(R.id.type_count);

            // The counter starts at the full 200 characters.
            typeCount.setText(getString(R.string._report_text_count, COUNT_TEXT));
            setTitle(R.string._text_report);
            setContentView(mContentView);
            setCancelable(false);

            // Turned off so report() decides when to close. The negative listener calls dismiss
            // itself instead.
            setDismissOnButtonClick(false);
            setNegativeButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            setPositiveButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    report();
                }
            });

            setTextWatcher();
            setCheckListener();

            // The listeners are attached before this check, so it sets reportType to 1 and makes
            // radioGroup1 the checked group.
            radioGroup1.check(R.id.orderBy1);
        }

        return rootView;
    }

    public ReportDialog setVideoId(String vedioId) {
        this.videoId = vedioId;
        return this;
    }

    public ReportDialog setIsLiving(boolean isLiving) {
        if (isLiving) {
            videoType = "live";
        } else {
            videoType = "video";
        }
        return this;
    }

    private void report() {
        // A dismissed or detached dialog sends nothing.
        if (isAdded()) {
            if (AndroidUtils.isNetworkAvailable(getContext())) {
                // The success toast and dismiss follow right after loadData returns. This method
                // reads no response.
                HttpManager.loadData("post", "/user/report-video", HttpManager.getReportVideoParams(videoId,
                        videoType, reportType, editText.getText().toString()), null, BaseResponse.class);
                showToast(R.string._report_success);
                dismiss();
            } else {
                // Without a network the dialog stays open, so the user can try again.
                showToast(R.string._report_failed);
            }
        }
    }

    private void setCheckListener() {
        // 多个 RadioGroup 互斥：选中一组时清除另一组的选中状态
        RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Example: with orderBy1 checked in group 1, picking a button in group 2 clears
                // group 1 and its -1 callback is ignored. Group 2 then becomes checkedGroup, and
                // reportType follows the new id.
                if (!clearGroup) {
                    if (checkedGroup != null) {
                        if (checkedGroup != group) {
                            clearGroup = true;
                            checkedGroup.clearCheck();
                            clearGroup = false;
                        }
                    }
                    checkedGroup = group;

                    // Ids outside orderBy1 to orderBy6 leave reportType unchanged.
                    switch (checkedId) {
                        case R.id.orderBy1:
                            reportType = 1;
                            break;
                        case R.id.orderBy2:
                            reportType = 2;
                            break;
                        case R.id.orderBy3:
                            reportType = 3;
                            break;
                        case R.id.orderBy4:
                            reportType = 4;
                            break;
                        case R.id.orderBy5:
                            reportType = 5;
                            break;
                        case R.id.orderBy6:
                            reportType = 6;
                            break;
                    }
                }
            }
        };
        radioGroup1.setOnCheckedChangeListener(onCheckedChangeListener);
        radioGroup2.setOnCheckedChangeListener(onCheckedChangeListener);
        radioGroup3.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    private void setTextWatcher() {
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter only shows 200 minus the current length, so 35 characters leave 165.
                // The empty case gives the same 200.
                if (s.length() == 0) {
                    typeCount.setText(getString(R.string._report_text_count, COUNT_TEXT));
                } else {
                    int count = COUNT_TEXT - s.length();
                    typeCount.setText(getString(R.string._report_text_count, count));
                }
            }
        };
        editText.addTextChangedListener(textWatcher);
    }


}
