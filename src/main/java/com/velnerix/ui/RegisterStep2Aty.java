/*
 * Second registration step: collects a nickname, a gender and an optional portrait, then posts
 * them with the phone number and verification code carried in the launching intent. Submitting
 * first registers through /users/register_phone. On success it logs the returned user in through
 * UserCenter.Login and sets RESULT_OK. If a portrait was picked earlier through PortraitEditAty,
 * it then uploads that image as a second request before finishing. The picked portrait path and
 * chosen gender live in activity fields shared by the click handler, onActivityResult and the
 * submit step. A nested watcher trims the nickname while it is typed so it stays within the length
 * limit.
 */
package com.velnerix.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.makeramen.RoundedImageView;
import com.velnerix.application.VelnerixApp;
import com.velnerix.base.UserCenter;
import com.velnerix.bean.SmallFileResponse;
import com.velnerix.bean.UserInfoResponse;
import com.velnerix.bean.event.PortraitUpdateEvent;
import com.velnerix.dynamicload.internal.WXIntent;
import com.velnerix.huangfeng.R;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OkParams;
import com.velnerix.network.OnRequestListener;
import com.velnerix.ui.base.BaseAty;
import com.velnerix.ui.base.BaseLoadingAty;
import com.velnerix.util.StringUtils;
import com.velnerix.widget.WXEditText;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * 注册填写用户信息界面
 */
public class RegisterStep2Aty extends BaseLoadingAty {

    /**
     * Upper bound for the nickname. LengthTextWatcher enforces it while typing, and
     * doFillPersonInfo checks it again on submit.
     */
    private static final int NICKNAME_MAX_LENGTH = 14;
    /**
     * Request code for the PortraitEditAty launch; onActivityResult matches it to take the picked
     * image.
     */
    private static final int REQUEST_CODE_IMAGE = 101;

    /**
     * Intent extra keys set by newInstance and read back in doFillPersonInfo as the phone and code
     * request parameters.
     */
    public static final String KEY_PHONE = "phone";
    public static final String KEY_CODE = "code";
    private RoundedImageView riv_portrait;
    private EditText edt_nickname;
    private ImageView iv_gender_boy, iv_gender_girl;
    /**
     * Starts at 1, so initData selects the boy icon before any click; sent to the server as the
     * string 1 or 2.
     */
    private int mGender = 1; // 1 男 2 女

    /**
     * Local path of the portrait returned by PortraitEditAty; while it is empty or null,
     * registration finishes without an upload.
     */
    private String imagePath;

    /**
     * 创建进程内的实例
     * 
     * @param ctx
     * @param telNo
     * @param code
     */
    public static void newInstance(Context ctx, String telNo, String code) {
        // Uses request code 100 for callers that don't pick one.
        newInstance(ctx, telNo, code, 100);
    }

    /**
     * 创建进程内的实例
     * 
     * @param ctx
     * @param telNo
     * @param code
     * @param requestCode
     */
    public static void newInstance(Context ctx, String telNo, String code,
            int requestCode) {
        // Only a BaseAty can start a plugin activity, so any other context makes this call do
        // nothing.
        if (ctx instanceof BaseAty) {
            // The intent targets this class inside the local package, carrying phone and code as
            // extras for the submit step.
            WXIntent intent = new WXIntent(VelnerixApp.getLocaPackageName(),
                    RegisterStep2Aty.class);
            intent.putExtra(KEY_PHONE, telNo);
            intent.putExtra(KEY_CODE, code);
            ((BaseAty) ctx).startPluginActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected View onCreateView(Bundle savedInstanceState) {
        return getLayoutInflater().inflate(R.layout.activity_register_step_2_aty, null);
    }

    @Override
    public void initView() {
        setTitle(getString(R.string._text_register));

        riv_portrait = (RoundedImageView) findViewById(R.id.fill_head_portrait);
        edt_nickname = (EditText) findViewById(R.id.edt_nickname);
        iv_gender_boy = (ImageView) findViewById(R.id.iv_gender_boy);
        iv_gender_girl = (ImageView) findViewById(R.id.iv_gender_girl);
        Button btn_submit = (Button) findViewById(R.id.btn_submit);

        riv_portrait.setOnClickListener(this);
        iv_gender_boy.setOnClickListener(this);
        iv_gender_girl.setOnClickListener(this);
        btn_submit.setOnClickListener(this);

        // Only max-length trimming is set up here; the enable-view check in the watcher stays off
        // because mLimitView is left null.
        LengthTextWatcher watcher = new LengthTextWatcher(edt_nickname,
                NICKNAME_MAX_LENGTH);
        edt_nickname.addTextChangedListener(watcher);
    }

    @Override
    public void initData() {
        // Syncs the two gender icons with the default mGender before the user touches them.
        updateEditGender(mGender);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_submit:
                doFillPersonInfo();
                break;
            case R.id.fill_head_portrait:
                WXIntent intent = new WXIntent(VelnerixApp.getLocaPackageName(),
                        PortraitEditAty.class);
                // The picked image comes back through onActivityResult under REQUEST_CODE_IMAGE.
                startPluginActivityForResult(intent, REQUEST_CODE_IMAGE);
                break;
            case R.id.iv_gender_girl:
                mGender = 2;
                updateEditGender(mGender);
                break;
            case R.id.iv_gender_boy:
                mGender = 1;
                updateEditGender(mGender);
                break;

            default:
                break;
        }
    }

    /**
     * 更新女孩和男孩选择的状态
     */
    private void updateEditGender(int gender) {
        // A value of 2 selects the girl icon and any other value, including 1, selects the boy
        // icon, so exactly one of the two is selected.
        iv_gender_girl.setSelected(gender == 2);
        iv_gender_boy.setSelected(!(gender == 2));
    }

    /**
     * 提交用户信息
     */
    private void doFillPersonInfo() {
        String nickname = edt_nickname.getText().toString();

        // Accepts 4 to NICKNAME_MAX_LENGTH, as measured by WXEditText.length, the same measure the
        // watcher uses. The watcher only trims long input, so short names are caught only here.
        if (WXEditText.length(nickname) < 4 || WXEditText.length(nickname) > NICKNAME_MAX_LENGTH) {
            showToast(R.string._change_nickname_hint);
            return;
        }
        // Shown for the registration request; both of its callbacks hide it again.
        setLoadingView();
        // The stage name forms the endpoint path, here /users/register_phone.
        String stage = "register_phone";

        String strTelNo = getIntent().getStringExtra(KEY_PHONE);
        String strVeriCode = getIntent().getStringExtra(KEY_CODE);

        OkParams params = new OkParams();
        params.put("phone", strTelNo);
        params.put("code", strVeriCode);
        params.put("nickname", nickname);
        params.put("gender", String.valueOf(mGender));

        HttpManager.loadData("post", "/users/" + stage, params,
                new OnRequestListener<UserInfoResponse>() {
                    @Override
                    public void loadDataSuccess(UserInfoResponse uir) {
                        hideLoadingView();
                        if (uir != null) {
                            if (uir.isSuccess()) {
                                // Copies the token from the response envelope onto the user before
                                // login, so UserCenter.user().ut is set when uploadPhoto reads it.
                                uir.data.user.ut = uir.data.ut;
                                UserCenter.Login(that, uir.data.user);
                                // The result is set before any upload starts, so the caller
                                // receives RESULT_OK even when the later photo upload fails.
                                setResult(RESULT_OK);
                                if (TextUtils.isEmpty(imagePath)) {
                                    showToast(R.string._register_register_success);
                                    finish();
                                } else {
                                    // Either upload callback ends by finishing the activity,
                                    // whether the upload succeeds or fails.
                                    uploadPhoto("users.photo", imagePath);
                                }
                            } else {
                                showToast(uir.errmsg);
                            }
                        } else {
                            // A null body is handled like a network error: hide loading and show
                            // the generic registration failure toast.
                            this.loadDataError(null);
                        }
                    }

                    @Override
                    public void loadDataError(Throwable t) {
                        hideLoadingView();
                        showToast(R.string._register_register_failure);
                    }
                }, UserInfoResponse.class);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks leave the current portrait and imagePath unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_IMAGE:
                    if (data != null) {
                        Uri imageUri = data.getData();
                        // Clearing the drawable first makes the view reload even when the returned
                        // Uri equals the one already shown.
                        riv_portrait.setImageDrawable(null);
                        riv_portrait.setImageURI(imageUri);
                        // Only the path part of the Uri is kept; uploadPhoto opens it as a File.
                        imagePath = imageUri.getPath();
                    }
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Stores the uploaded photo URL on the logged-in user and persists it, then finishes and posts
     * PortraitUpdateEvent for its subscribers.
     */
    private void onUploadFinished(String url) {
        hideLoadingView();
        // 走到这里说明已经成功
        // fill data when upload image finished
        UserCenter.user().photo = url;
        UserCenter.saveUserInfoToSD(UserCenter.user());
        showToast(R.string._register_register_success);
        finish();
        EventBus.getDefault().post(new PortraitUpdateEvent());
    }
    
    /**
     * 
     * @return
     *         true->操作成功
     *         false->操作失败
     */
    private boolean uploadPhoto(String type, String path) {
        // Parameters identify the new user by the token and id set during login, plus the upload
        // type and the file.
        OkParams params = new OkParams();
        params.put("ut", UserCenter.user().ut);
        params.put("target_id", UserCenter.user().user_id);
        params.put("type", type);
        // If building the File or adding it to the parameters throws, this returns false without
        // sending anything and the activity stays open.
        try {
            File file = new File(path);
            params.put("file", file);
        } catch (Throwable e) {
            return false;
        }
        HttpManager.loadData("post", "/upload/upload-small-file", params,
                new OnRequestListener<SmallFileResponse>() {
            @Override
            public void loadDataSuccess(SmallFileResponse ir) {
                if (ir != null) {
                    if (ir.isSuccess()) {
                        onUploadFinished(ir.data.url);
                    } else {
                        // A server-side error shows the server's message, then ends like any other
                        // failed upload.
                        this.notifyFail(ir.errmsg);
                    }
                } else {
                    this.loadDataError(null);
                }
            }
            
            @Override
            public void loadDataError(Throwable t) {
                // Transport errors and null bodies show the generic upload-failure toast;
                // notifyFail then finishes without a second message.
                showToast(R.string._account_icon_upload_failure);
                this.notifyFail(null);
            }
            
            // Shared end of every failed upload: an optional message, hide loading, finish.
            // Registration itself has already succeeded at this point.
            private void notifyFail(String msg) {
                if (!StringUtils.isEmpty(msg)) {
                    showToast(msg);
                }
                hideLoadingView();
                finish();
            }
            
        }, SmallFileResponse.class);

        // True means the request was sent, not that the upload worked; the outcome arrives only in
        // the callbacks.
        return true;
    }
    @Override
    protected boolean hasFragment() {
        return false;
    }

    /**
     * Keeps an EditText within mMaxLength units as measured by WXEditText.length, and can enable a
     * view once the text reaches mLimitLength units.
     */
    class LengthTextWatcher implements TextWatcher {
        public void setMaxLength(int maxLength) {
            mMaxLength = maxLength;
        }

        /**
         * Sets a view that becomes enabled once the text measures at least limitLength.
         */
        public void setLengthLimitEnableView(View limitView, int limitLength) {
            this.mLimitView = limitView;
            this.mLimitLength = limitLength;
        }

        private int mMaxLength;
        private int mLimitLength;
        private EditText mEditText;
        private View mLimitView;

        public LengthTextWatcher(EditText editText, int maxLength) {
            mMaxLength = maxLength;
            mEditText = editText;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The enable check runs only when both a view and a positive limit have been set.
            if (mLimitLength > 0 && mLimitView != null) {
                int len = WXEditText.length(s.toString());
                mLimitView.setEnabled(len >= mLimitLength);
            }
            // A max of zero or less turns trimming off.
            if (mMaxLength > 0) {
                subSequenceMoreThanMax(s);
            }
        }

        private void subSequenceMoreThanMax(Editable s) {
            int codeLength = WXEditText.length(s.toString());
            int deleteStart = 0;
            if (codeLength > mMaxLength) {
                int index = 0;
                int len = s.length();
                // Drops one trailing char at a time from the whole text until the rest measures
                // within the max, counting the dropped chars in index.
                while (codeLength > mMaxLength && index < len) {
                    index++;
                    codeLength = WXEditText.length(s.subSequence(0, len - index).toString());
                }
                // That many chars are then cut ending at the cursor, so newly typed or pasted text
                // is what goes. For example, with max 14 and 16 one-unit chars and the cursor at
                // the end, index reaches 2 and chars 14 to 16 are deleted. The start is clamped at
                // 0 when the cursor is near the start.
                deleteStart = mEditText.getSelectionEnd() - index;
                if (deleteStart < 0)
                    deleteStart = 0;
                // Editing s here re-enters afterTextChanged, which repeats the check on the
                // shortened text.
                s.delete(deleteStart, deleteStart + index);
            }
        }

    }
}
