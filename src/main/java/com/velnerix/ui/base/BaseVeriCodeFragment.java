/*
 * Abstract fragment for phone, password and SMS verification-code forms, built on
 * fragment_base_password. initView binds the fields, applies the subclass hint and button texts,
 * and routes both button clicks to onClick. Submitting runs the subclass's verifying and calls
 * doSubmit only when it returns true. The verifying helpers trim the field text into the str
 * fields, where doSubmit can read it. Sending a code checks the phone number, starts a 60-second
 * countdown on the button and posts the number to /users/sms_code; on success the number is
 * remembered, so verifyingVeriCode accepts a code only for that same number.
 */
package com.velnerix.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnerix.bean.BaseResponse;
import com.velnerix.bean.EmptyResponse;
import com.velnerix.engine.PersonalEngine;
import com.velnerix.huangfeng.R;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OkParams;
import com.velnerix.network.OnRequestListener;
import com.velnerix.ui.LoginAty;
import com.velnerix.util.PasswordUtils;
import com.velnerix.util.StringUtils;
import com.velnerix.widget.PasswordInput;
import com.velnerix.widget.dialog.ConfirmDialog;
import com.velnerix.widget.materialedittext.MaterialEditText;

abstract public class BaseVeriCodeFragment extends BaseTitleFragment {
    private RelativeLayout rl_veri_code;
    protected FrameLayout fl_top;
    protected FrameLayout fl_mid;
    protected FrameLayout fl_bottom;
    /**
     * Created with the fragment, so countdown ticks run on the looper of the thread that built it.
     */
    private Handler handler = new Handler();
    private Button btn_send_veri_code;
    protected MaterialEditText edt_tel_no;
    protected PasswordInput edt_pwd;
    protected PasswordInput edt_pwd_confirm;
    protected MaterialEditText edt_veri_code;
    protected String strTelNo;
    protected String strPwd;
    protected String strPwdConfirm;
    protected String strVeriCode;
    /**
     * Phone number a code was last sent to successfully; null until then, which makes
     * verifyingVeriCode fail.
     */
    protected String strVeriCodeTelNo;
    protected Button btn_submit;

    /**
     * Called only after verifying returns true.
     */
    protected abstract void doSubmit();

    protected abstract boolean verifying();

    protected abstract int getSubmitTextResId();

    public static final String ACTION_REG = "reg";

    @Override
    protected View onCreateFragmentView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_base_password, null);
    }

    @Override
    public void initView() {
        super.initView();
        edt_tel_no = (MaterialEditText) findViewById(R.id.edt_tel_no);
        edt_pwd = (PasswordInput) findViewById(R.id.edt_pwd);
        edt_pwd_confirm = (PasswordInput) findViewById(R.id.edt_pwd_confirm);
        edt_veri_code = (MaterialEditText) findViewById(R.id.edt_veri_code);
        btn_send_veri_code = (Button) findViewById(R.id.btn_send_veri_code);
        btn_submit = (Button) findViewById(R.id.btn_submit);

        edt_tel_no.setMaxCharacters(11);
        edt_pwd.setHint(getPwdHintResId());
        edt_pwd_confirm.setHint(getPwdConfirmHintResId());
        edt_pwd_confirm.setFloatingLabelText(null);
        btn_submit.setText(getSubmitTextResId());
        setOnClickListener();
    }

    private void setOnClickListener() {
        btn_submit.setOnClickListener(this);
        btn_send_veri_code.setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        // The superclass handles the click first; ids other than the two buttons get no extra
        // handling here.
        super.onClick(v);
        switch (v.getId()) {
        case R.id.btn_submit:
            submit();
            break;
        case R.id.btn_send_veri_code:
            sendVeriCode();
            break;
        default:
            break;
        }
    }

    private void submit() {
        final boolean verified = verifying();
        if (verified) {
            doSubmit();
        }
    }

    /**
     * Null by default, so no action parameter is sent; a subclass returning a non-empty value adds
     * it as action.
     */
    protected String getVerAction() {
        return null;
    };

    private CountDownRunnable countDownRunnable = new CountDownRunnable();

    protected void stopTimer() {
        countDownRunnable.stop();
    }

    /**
     * Counts down on the handler once per second. start sets count to 60, and each run with count
     * at least 0 disables the button, shows the count through _code_resend and decrements it, so
     * the texts run from 60 down to 0 over 61 ticks. When count reaches -1 or toStop is set, the
     * button is enabled again, any text from the first "(" onward is cut off, and pending runs are
     * removed.
     */
    private class CountDownRunnable implements Runnable {
        public int count;
        public boolean toStop;

        public void run() {
            synchronized (this) {
                if (!toStop && count >= 0) {
                    btn_send_veri_code.setEnabled(false);
                    btn_send_veri_code.setText(activity.getString(R.string._code_resend, count));
                    count--;
                    handler.postDelayed(this, 1000);
                } else {
                    btn_send_veri_code.setEnabled(true);
                    final String text = btn_send_veri_code.getText().toString();
                    if (!TextUtils.isEmpty(text)) {
                        if (text.contains("(")) {
                            btn_send_veri_code.setText(text.substring(0, text.indexOf("(")));
                        }
                    }
                    handler.removeCallbacks(this);
                }
            }
        }

        public void start() {
            synchronized (this) {
                count = 60;
                toStop = false;
                // Removing pending runs first keeps a restart from leaving two tick chains running
                // at once.
                handler.removeCallbacks(this);
                handler.post(this);
            }
        }

        public void stop() {
            synchronized (this) {
                toStop = true;
                // Posts a run rather than finishing inline, so the else branch restores the button
                // and removes the queued tick on the handler's thread.
                handler.post(this);
            }
        }
    }

    protected int getPwdHintResId() {
        return R.string._register_pwd_input_hint;
    }

    protected int getPwdConfirmHintResId() {
        return R.string._register_pwd_confirm_hint;
    }

    protected void disablePwdCustomHintLable() {
        edt_pwd.setFloatingLabelText(null);
    }

    /**
     * Each of these three getters looks up its container once and keeps it in the field.
     */
    protected FrameLayout getTopView() {
        if (fl_top == null) {
            fl_top = (FrameLayout) findViewById(R.id.fl_top);
        }
        return fl_top;
    }

    protected FrameLayout getMidView() {
        if (fl_mid == null) {
            fl_mid = (FrameLayout) findViewById(R.id.fl_mid);
        }
        return fl_mid;
    }

    protected FrameLayout getBottomView() {
        if (fl_bottom == null) {
            fl_bottom = (FrameLayout) findViewById(R.id.fl_bottom);
        }
        return fl_bottom;
    }

    protected boolean verifyingMobileNo() {
        boolean valid = true;
        // The trimmed number is stored in strTelNo, which sendVeriCode and the registered dialog
        // use.
        strTelNo = edt_tel_no.getText().toString().trim();
        if (TextUtils.isEmpty(strTelNo)) {
            showToast(R.string._register_tel_no_cannot_be_empty);
            edt_tel_no.requestFocus();
            valid = false;
        } else if (!PersonalEngine.verifyingPhoneNo(strTelNo)) {
            showToast(R.string._register_tel_no);
            edt_tel_no.requestFocus();
            valid = false;
        }
        return valid;
    }

    protected boolean verifyingPassword() {
        boolean valid = true;
        strPwd = edt_pwd.getText().toString().trim();
        if (StringUtils.isEmpty(strPwd)) {
            showToast(getPwdHintResId());
            edt_pwd.requestFocus();
            valid = false;
        } else if (!PasswordUtils.isValid(strPwd)) {
            showToast(R.string._register_pwd_hint);
            edt_pwd.requestFocus();
            valid = false;
        }
        return valid;
    }

    protected boolean verifyingPasswordAndConfirm() {
        boolean valid = true;
        // The confirmation is read only when the password itself passes, so at most one toast
        // shows. The comparison uses trimmed text, so "abc123 " and "abc123" match.
        if (verifyingPassword()) {
            strPwdConfirm = edt_pwd_confirm.getText().toString().trim();
            if (StringUtils.isEmpty(strPwdConfirm)) {
                showToast(getPwdConfirmHintResId());
                edt_pwd_confirm.requestFocus();
                valid = false;
            } else if (!strPwdConfirm.equals(strPwd)) {
                showToast(R.string._register_pwd_inconformity);
                edt_pwd_confirm.requestFocus();
                valid = false;
            }
        } else {
            valid = false;
        }
        return valid;
    }

    protected boolean verifyingVeriCode() {
        boolean valid = true;
        strVeriCode = edt_veri_code.getText().toString().trim();
        if (TextUtils.isEmpty(strVeriCode)) {
            showToast(R.string._register_veri_code);
            edt_veri_code.requestFocus();
            valid = false;
        } else if (TextUtils.isEmpty(strVeriCodeTelNo)) {
            showToast(R.string._register_veri_code_unvalid);
            edt_veri_code.requestFocus();
            valid = false;
        } else if (!strVeriCodeTelNo.equals(edt_tel_no.getText().toString().trim())) {
            showToast(R.string._register_veri_code_dif_phone);
            edt_veri_code.requestFocus();
            valid = false;
        }
        return valid;
    }

    protected void hideVeriCodeLayout() {
        if (rl_veri_code == null) {
            rl_veri_code = (RelativeLayout) findViewById(R.id.rl_veri_code);
        }
        rl_veri_code.setVisibility(View.GONE);
    }

    protected void enableKeyboard2Submit(EditText editText, int textResId) {
        editText.setImeActionLabel(getText(textResId), EditorInfo.IME_ACTION_GO);
        editText.setImeOptions(EditorInfo.IME_ACTION_GO);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    // Pressing the GO action on the keyboard acts as a tap on the submit button.
                    btn_submit.performClick();
                    handled = true;
                }
                return handled;
            }
        });
    }

    protected void enableKeyboard2SendVerCode() {
        edt_tel_no.setImeActionLabel(getText(R.string._text_send), EditorInfo.IME_ACTION_SEND);
        edt_tel_no.setImeOptions(EditorInfo.IME_ACTION_SEND);
        edt_tel_no.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    // While the countdown keeps the button disabled, the key is consumed but no
                    // code is sent.
                    if (btn_send_veri_code.isEnabled()) {
                        btn_send_veri_code.performClick();
                    }
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * send veri code
     */
    private void sendVeriCode() {
        final boolean verified = verifyingMobileNo();
        if (verified) {
            // The countdown starts before the request, so the button is disabled while the request
            // is in flight; every failure path calls stopTimer to re-enable it.
            countDownRunnable.start();
            final OkParams params = new OkParams("phone", strTelNo);
            if (!TextUtils.isEmpty(getVerAction())) {
                params.put("action", getVerAction());
            }
            HttpManager.loadData("post", "/users/sms_code", params,
                    new OnRequestListener<EmptyResponse>() {

                        @Override
                        public void loadDataSuccess(final EmptyResponse response) {
                            if (response != null) {
                                if (response.isSuccess()) {
                                    // strTelNo is copied when the response arrives, so it holds
                                    // the number last read by verifyingMobileNo.
                                    strVeriCodeTelNo = strTelNo;
                                    showToast(R.string._code_send_successfully);
                                } else if (response.status == BaseResponse.ERROR_HAS_REGISTERED) {
                                    // An already-registered number brings up an offer to log in
                                    // instead of the server message.
                                    showReisteredDialog();
                                    stopTimer();
                                } else {
                                    showToast(response.errmsg);
                                    stopTimer();
                                }
                            } else {
                                // A null response is handled the same way as a network error.
                                this.loadDataError(null);
                            }
                        }

                        @Override
                        public void loadDataError(final Throwable t) {
                            showToast(R.string._code_send_failed);
                            stopTimer();
                        }
                    }, EmptyResponse.class);
        }
    }

    /**
     * 已注册对话框
     */
    private void showReisteredDialog() {
        new ConfirmDialog()
        .setMessage(R.string._register_registered_msg)
        .setPositiveButton(R.string._register_registered_login, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entered number goes to the login screen as phone_no, then the host activity
                // is closed.
                final Intent data = new Intent();
                data.putExtra("phone_no", strTelNo);
                LoginAty.start(getActivity(), data);
                finish();
            }
        }).setNegativeButton(null, null).show(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping here resets the button and drops any queued countdown ticks.
        stopTimer();
    }
}
