/*
 * Gets a picture from the camera or the gallery, optionally crops it, then either uploads it as
 * the logged-in user's portrait or returns its Uri to the caller. onCreate opens a three-button
 * dialog whose callbacks start the camera, the album picker or finish. Results come back through
 * onActivityResult: a camera or album image goes to the crop activity when cropImage is true, and
 * the cropped path is uploaded through VideoEngine or returned. A non-OK result, cancellation, the
 * failures it checks, upload success and returning a result each end with finish().
 */
package com.velnerix.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.velnerix.base.UserCenter;
import com.velnerix.bean.SmallFileResponse;
import com.velnerix.bean.event.PortraitUpdateEvent;
import com.velnerix.constant.Globals;
import com.velnerix.dynamicload.internal.WXIntent;
import com.velnerix.engine.VideoEngine;
import com.velnerix.huangfeng.R;
import com.velnerix.network.OnRequestListener;
import com.velnerix.picture.ClipPictureActivity;
import com.velnerix.ui.base.BaseAty;
import com.velnerix.util.CommonUnity;
import com.velnerix.util.OnSelectedDialogBtnListener;
import com.velnerix.util.StringUtils;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * 获取用户头像
 */
public class PortraitEditAty extends BaseAty implements OnSelectedDialogBtnListener {

    /**
     * Intent extra; false skips cropping and returns the picked image's Uri as it is.
     */
    public static final String KEY_CROP_IMAGE = "crop_image";

    /**
     * Cropping is on unless the caller passes false.
     */
    private boolean cropImage = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUnity.showDialog(that, getResources().getString(R.string._text_photograph), getResources().getString(R.string._text_album), getResources().getString(R.string._text_cancel), this);
        // Read after the dialog is shown but before the user can press a button, so the choice
        // callbacks see the caller's value.
        cropImage = getIntent().getBooleanExtra(KEY_CROP_IMAGE, cropImage);
    }

    @Override
    public void onSelectedDialogBtnNo1() {
        selectPictureFromCamera();
    }

    @Override
    public void onSelectedDialogBtnNo2() {
        selectPictureFromAlbum();
    }

    @Override
    public void onSelectedDialogBtnNo3() {
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any non-OK result, such as the user backing out of the camera, picker or crop screen,
        // closes the activity.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Globals.REQUEST_CODE_SELECT_PICTURE_BY_CAMERA) {
                // The camera writes to the fixed path given as EXTRA_OUTPUT in
                // selectPictureFromCamera, so the image is read from there, not from the result
                // intent.
                String filePath = Globals.LARGER_HEADPORTRAIT_PAHT;
                if (cropImage) {
                    cropImage(filePath, PORTRAIT_SIZE, PORTRAIT_SIZE);
                } else {
                    Uri ImageUri = Uri.fromFile(new File(filePath));
                    setImageBack(ImageUri);
                }
            } else if (requestCode == Globals.REQUEST_CODE_SELECT_PICTURE_BY_ALBUM) {
                if (data != null) {
                    Uri uri = data.getData();
                    if (!cropImage) {
                        setImageBack(uri);
                    } else {
                        // A file Uri already holds the path; other Uris are resolved to a file
                        // path through the MediaStore DATA column.
                        if (uri.toString().startsWith("file")) {
                            String filePath = uri.getPath();
                            cropImage(filePath, PORTRAIT_SIZE, PORTRAIT_SIZE);
                        } else {
                            ContentResolver resolver = that.getContentResolver();
                            Cursor cursor = resolver.query(uri, null, null, null, null);
                            if (cursor != null) {
                                try {
                                    int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                                    // With no row or no DATA column there is no path to crop, so
                                    // the screen closes.
                                    if (cursor.moveToFirst() && column >= 0) {
                                        String filePath = cursor.getString(column);
                                        cropImage(filePath, PORTRAIT_SIZE, PORTRAIT_SIZE);
                                    } else {
                                        finish();
                                    }
                                } finally {
                                    // Closes the cursor on both branches.
                                    cursor.close();
                                }
                            }
                        }
                    }
                }
            } else if (requestCode == Globals.REQUEST_CODE_CROP_IMAGE) {
                // The loading view stays until the upload listener or finish ends it.
                setLoadingView();
                // The crop activity returns the cropped file path under the same image-path key it
                // was sent.
                String imagePath = data.getStringExtra("image-path");
                if (TextUtils.isEmpty(imagePath)) {
                    finish();
                } else {
                    // Logged in: uploads under type users.photo with the user id as target;
                    // otherwise returns the cropped file's Uri to the caller.
                    if (UserCenter.isLogin()) {
                        uploadPhoto("users.photo", imagePath, UserCenter.user().user_id);
                    } else {
                        setImageBack(Uri.fromFile(new File(imagePath)));
                    }
                }
            }
        } else {
            finish();
        }
    }

    /**
     * Hands the Uri back as the result data with RESULT_OK and closes.
     */
    private void setImageBack(Uri imageUri) {
        Intent result = new Intent();
        result.setData(imageUri);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * Stores the returned URL in the user record, saves it, reports success, closes, then posts
     * PortraitUpdateEvent so subscribers learn the portrait changed.
     */
    private void onUploadFinished(String url) {
        hideLoadingView();
        UserCenter.user().photo = url;
        UserCenter.saveUserInfoToSD(UserCenter.user());
        showToast(R.string._account_icon_upload_success);
        finish();
        EventBus.getDefault().post(new PortraitUpdateEvent());
    }

    /**
     * Returns true whatever happens; the outcome arrives later through the listener.
     */
    private boolean uploadPhoto(String type, String path, String target_id) {
        VideoEngine.uploadPhoto(type, path, target_id, new OnRequestListener<SmallFileResponse>() {
            @Override
            public void loadDataSuccess(SmallFileResponse response) {
                // A null response is treated like a request error; a failed response shows the
                // server's errmsg when it is not empty.
                if (response != null) {
                    if (response.isSuccess()) {
                        onUploadFinished(response.data.url);
                    } else {
                        notifyFail(response.errmsg);
                    }
                } else {
                    loadDataError(null);
                }
            }

            @Override
            public void loadDataError(Throwable error) {
                showToast(R.string._account_icon_upload_failure);
                notifyFail(null);
            }

            private void notifyFail(String msg) {
                if (!StringUtils.isEmpty(msg)) {
                    showToast(msg);
                }
                hideLoadingView();
                finish();
            }
        });
        return true;
    }

    /**
     * Passed as both outputX and outputY to the crop activity.
     */
    private static final int PORTRAIT_SIZE = 512;

    private void selectPictureFromCamera() {
        // 判断SD卡是否可用
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            showToast(R.string._account_no_sdcard);
            finish();
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The full-size photo goes to Globals.LARGER_HEADPORTRAIT_PAHT, the path onActivityResult
        // reads for the camera request.
        File out = new File(Globals.LARGER_HEADPORTRAIT_PAHT);
        Uri uri = Uri.fromFile(out);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Starting the intent throws when no camera app can handle it; the user is told and the
        // screen closes.
        try {
            startActivityForResult(intent, Globals.REQUEST_CODE_SELECT_PICTURE_BY_CAMERA);
        } catch (Exception exp) {
            showToast(R.string._account_no_camera);
            finish();
        }
    }

    private void cropImage(String imagePath, int outputX, int outputY) {
        // Launched as a plugin activity with the source path, a 3:2 aspect and the requested
        // output size; its result returns with REQUEST_CODE_CROP_IMAGE.
        WXIntent intent = new WXIntent(getPackageName(), ClipPictureActivity.class);
        intent.putExtra("image-path", imagePath);
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 2);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        startPluginActivityForResult(intent, Globals.REQUEST_CODE_CROP_IMAGE);
    }

    private void selectPictureFromAlbum() {
        try {
            // Picks from images on external storage; a failure to start the picker closes the
            // screen.
            Intent localIntent = new Intent(Intent.ACTION_PICK);
            localIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(localIntent, Globals.REQUEST_CODE_SELECT_PICTURE_BY_ALBUM);
        } catch (Exception exp) {
            showToast(R.string._account_no_available_album);
            finish();
        }
    }

    @Override
    protected boolean hasFragment() {
        return false;
    }

}
