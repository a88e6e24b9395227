/*
 * Wraps the app's video-related server calls and the UI steps around them: opening screens,
 * fetching or finishing a live video, deleting, favoriting, liking, forecast subscriptions, and
 * image or audio uploads. Every request goes through HttpManager.loadData, which takes a method, a
 * path, params, a listener and a response class. The callbacks show toasts and post EventBus
 * events so that other screens can react to the result. The static methods keep no state. The
 * instance methods share one ConfirmDialog through showConfirm and run their action only when the
 * user taps the positive button. Large images are compressed on a background thread before the
 * multipart upload is posted.
 */
package com.velnerix.engine;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.velnerix.base.UserCenter;
import com.velnerix.bean.BaseResponse;
import com.velnerix.bean.EmptyResponse;
import com.velnerix.bean.MediaBean;
import com.velnerix.bean.SmallFileResponse;
import com.velnerix.bean.VideoBeanResponse;
import com.velnerix.bean.event.DeleteRecentVideoResultEvent;
import com.velnerix.bean.event.DeleteVideoResultEvent;
import com.velnerix.bean.event.OptVideoResultEvent;
import com.velnerix.constant.Globals;
import com.velnerix.constant.HFConstant;
import com.velnerix.huangfeng.R;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OkParams;
import com.velnerix.network.OnRequestListener;
import com.velnerix.pojo.VideoObject;
import com.velnerix.ui.PersonalInfoAty;
import com.velnerix.ui.PlayerAty;
import com.velnerix.util.CommonUnity;
import com.velnerix.util.ImageUitls;
import com.velnerix.util.StringUtils;
import com.velnerix.widget.dialog.ConfirmDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * description: 业务引擎
 */
public class VideoEngine {

    public static void startPlayerAty(Context context, MediaBean videoBean) {
        PlayerAty.start(context, videoBean);
    }

    public static void startPersonalHomepageAty(Context context, String user_id) {
        PersonalInfoAty.startPersonalHomepageAty(context, user_id);
    }

    /**
     * Wraps each VideoObject in a MediaBean in list order, with the capacity preset to the input
     * size. A null input returns null, not an empty list, so callers must check for null. An empty
     * input gives an empty list.
     */
    public static ArrayList<MediaBean> toVideoBeanList(List<VideoObject> videoObjectList) {
        ArrayList<MediaBean> videoBeanList = null;
        if (videoObjectList != null) {
            videoBeanList = new ArrayList<>(videoObjectList.size());
            for (VideoObject vo : videoObjectList) {
                videoBeanList.add(new MediaBean(vo));
            }
        }
        return videoBeanList;
    }

    /**
     * Posts to /videos/{id}/finish with no params. The parsed VideoBeanResponse, or the error,
     * goes straight to the caller's listener.
     */
    public static void finishLive(String videoId, OnRequestListener<VideoBeanResponse> listener) {
        HttpManager.loadData("post", String.format(Locale.getDefault(), "/videos/%s/finish", videoId), null, listener, VideoBeanResponse.class);
    }

    public static void getVideo(String video_id, OnRequestListener<VideoBeanResponse> listener) {
        HttpManager.loadData("get", "/videos/" + video_id, null, listener, VideoBeanResponse.class);
    }

    public static void getUserLiveVideo(String uid, OnRequestListener<VideoBeanResponse> listener) {
        HttpManager.loadData("get", String.format(Locale.getDefault(), "/users/%s/live_video", uid), null, listener, VideoBeanResponse.class);
    }

    /**
     * Created lazily by showConfirm and reused for every confirmation shown by this instance.
     */
    private ConfirmDialog dialog;
    /**
     * Posts the delete request with params built from the user token. The success event and toast
     * are both gated on a non-null context, so no DeleteVideoResultEvent is posted when context is
     * null. A server-side refusal shows the server's errmsg rather than the generic failure
     * string.
     */
    public void delete(final Context context, String ut, String videoId) {
        HttpManager.loadData("post", "/videos/" + videoId + "/delete", HttpManager.getDeleteVideoParams(ut), new OnRequestListener<BaseResponse>() {
            @Override
            public void loadDataSuccess(BaseResponse t) {
                if (t.isSuccess()) {
                    if (context != null) {
                        EventBus.getDefault().post(new DeleteVideoResultEvent(true));
                        CommonUnity.showToast(context, R.string._video_delete_success);
                    }
                } else {
                    if (context != null)
                        CommonUnity.showToast(context, t.errmsg);
                }
            }

            @Override
            public void loadDataError(Throwable e) {
                if (context != null) {
                    CommonUnity.showToast(context, R.string._video_delete_failure);
                }
            }
        }, BaseResponse.class);
    }

    /**
     * Sent as a GET with the token, video id and current user id as params. UserCenter.user() is
     * dereferenced here, before the request starts. Unlike delete, the success event is posted
     * even when context is null; only the toasts depend on it.
     */
    public static void cancelCollect(final Context context, String ut, String videoId) {
        OkParams params = HttpManager.getCollectSubmitVideoParams(ut, videoId, UserCenter.user().user_id);
        String url = "/videos/user/unfavorite-video";
        HttpManager.loadData("get", url, params, new OnRequestListener<BaseResponse>() {
            @Override
            public void loadDataSuccess(BaseResponse t) {
                if (t.isSuccess()) {
                    // Type_Collect_Cancel means the favorite was removed. doCollect, doLike and
                    // doUnlike post Type_Collect_Submit, Type_Like_Submit and Type_Like_Cancel instead.
                    EventBus.getDefault().post(new OptVideoResultEvent(OptVideoResultEvent.Type_Collect_Cancel, true));
                    if (context != null)
                        CommonUnity.showToast(context, R.string._video_delete_collect_success);
                } else {
                    if (context != null)
                        CommonUnity.showToast(context, t.errmsg);
                }
            }

            @Override
            public void loadDataError(Throwable e) {
                if (context != null)
                    CommonUnity.showToast(context, R.string._video_delete_collect_failure);
            }
        }, BaseResponse.class);
    }

    /**
     * Mirrors cancelCollect, with the favorite-video path and Type_Collect_Submit. Listeners can
     * tell favorite and unfavorite apart only by the event type.
     */
    public static void doCollect(final Context context, String ut, String videoId) {
        OkParams params = HttpManager.getCollectSubmitVideoParams(ut, videoId, UserCenter.user().user_id);
        String url = "/videos/user/favorite-video";
        HttpManager.loadData("get", url, params, new OnRequestListener<BaseResponse>() {
            @Override
            public void loadDataSuccess(BaseResponse t) {
                if (t.isSuccess()) {
                    EventBus.getDefault().post(new OptVideoResultEvent(OptVideoResultEvent.Type_Collect_Submit, true));
                    if (context != null)
                        CommonUnity.showToast(context, R.string._video_collect_success);
                } else {
                    if (context != null)
                        CommonUnity.showToast(context, t.errmsg);
                }
            }

            @Override
            public void loadDataError(Throwable e) {
                if (context != null)
                    CommonUnity.showToast(context, R.string._video_collect_failure);
            }
        }, BaseResponse.class);
    }

    /**
     * Same request shape as doCollect, using the same collect-param builder, against like-video.
     * Success posts Type_Like_Submit.
     */
    public static void doLike(final Context context, String ut, String videoId) {
        OkParams params = HttpManager.getCollectSubmitVideoParams(ut, videoId, UserCenter.user().user_id);
        String url = "/videos/user/like-video";
        HttpManager.loadData("get", url, params, new OnRequestListener<BaseResponse>() {
            @Override
            public void loadDataSuccess(BaseResponse t) {
                if (t.isSuccess()) {
                    EventBus.getDefault().post(new OptVideoResultEvent(OptVideoResultEvent.Type_Like_Submit, true));
                    if (context != null)
                        CommonUnity.showToast(context, R.string._praise_success);
                } else {
                    if (context != null)
                        CommonUnity.showToast(context, t.errmsg);
                }
            }

            @Override
            public void loadDataError(Throwable e) {
                if (context != null)
                    CommonUnity.showToast(context, R.string._praise_failure);
            }
        }, BaseResponse.class);
    }

    /**
     * Counterpart of doLike that calls unlike-video and posts Type_Like_Cancel on success.
     */
    public static void doUnlike(final Context context, String ut, String videoId) {
        OkParams params = HttpManager.getCollectSubmitVideoParams(ut, videoId, UserCenter.user().user_id);
        String url = "/videos/user/unlike-video";
        HttpManager.loadData("get", url, params, new OnRequestListener<BaseResponse>() {
            @Override
            public void loadDataSuccess(BaseResponse t) {
                if (t.isSuccess()) {
                    EventBus.getDefault().post(new OptVideoResultEvent(OptVideoResultEvent.Type_Like_Cancel, true));
                    if (context != null)
                        CommonUnity.showToast(context, R.string._unpraise_success);
                } else {
                    if (context != null)
                        CommonUnity.showToast(context, t.errmsg);
                }
            }

            @Override
            public void loadDataError(Throwable e) {
                if (context != null)
                    CommonUnity.showToast(context, R.string._unpraise_failure);
            }
        }, BaseResponse.class);
    }

    /**
     * Toggles the forecast subscription based on the bean's current subscribed flag. It returns
     * true only when a request was actually sent. It returns false, with no request, when video is
     * null, and also when the user is not logged in, in which case a login toast is shown first.
     * The return value says nothing about whether the server succeeded.
     */
    public static boolean subForecast(final Context ctx, final MediaBean video) {
        if (video != null) {
            if (!UserCenter.isLogin()) {
                CommonUnity.showToast(ctx, R.string._login_need_login);
            } else {
                String url = video.subscribed ? "/videos/user/unsubscribe-forecast" : "/videos/user/subscribe-forecast";
                OkParams params = new OkParams();
                params.put("video_id", video.video_id);

                // The callback mutates the passed MediaBean itself, so any screen holding the same
                // instance sees the new subscribed state.
                HttpManager.loadData("post", url, params, new OnRequestListener<EmptyResponse>() {
                    @Override
                    public void loadDataSuccess(EmptyResponse t) {
                        // A null response body is routed to loadDataError so the user still gets a
                        // failure toast.
                        if (t != null) {
                            if (t.isSuccess()) {
                                // The flag has not flipped yet, so subscribed == true here means
                                // an unsubscribe just succeeded.
                                int tipResId = video.subscribed ? R.string._forecast_unsub_success : R.string._forecast_sub_success;
                                CommonUnity.showToast(ctx, tipResId);

                                // The event code must be computed before the flag flips below:
                                // Type_Sub_Cancel means the video was subscribed and is now
                                // unsubscribed, and Type_Sub_Submit means a new subscription.
                                int opt = video.subscribed ? OptVideoResultEvent.Type_Sub_Cancel : OptVideoResultEvent.Type_Sub_Submit;

                                video.subscribed = !video.subscribed;

                                EventBus.getDefault().post(new OptVideoResultEvent(opt, true));
                            } else {
                                CommonUnity.showToast(ctx, t.errmsg);
                            }
                        } else {
                            loadDataError(null);
                        }
                    }

                    @Override
                    public void loadDataError(Throwable e) {
                        // The flag flips only on success, so it still holds the pre-request state
                        // here. For example, subscribed == true means the unsubscribe attempt
                        // failed.
                        int tipResId = video.subscribed ? R.string._forecast_unsub_fail : R.string._forecast_sub_fail;
                        CommonUnity.showToast(ctx, tipResId);
                    }
                }, EmptyResponse.class);

                return true;
            }
        }
        return false;
    }

    /**
     * The token is read from UserCenter when the user confirms, not when the dialog opens.
     */
    public void deleteCollectConfirm(final Context context, final MediaBean bean) {
        showConfirm(context, R.string._video_delete_collect_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelCollect(context, UserCenter.user().ut, bean.video_id);
            }
        }, null);
    }

    /**
     * Removes the entry through VideoObject.delete() with no server call.
     * DeleteRecentVideoResultEvent is then posted so history lists can refresh.
     */
    public void deleteHistoryConfirm(final Context context, final MediaBean bean) {
        showConfirm(context, R.string._video_delete_history_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new VideoObject(bean).delete();
                EventBus.getDefault().post(new DeleteRecentVideoResultEvent(true));
            }
        }, null);
    }

    public void deleteSelfVideoConfirm(Context context, MediaBean bean) {
        deleteSelfVideoConfirm(context, bean, R.string._video_delete_confirm);
    }

    /**
     * Shows the confirmation only when the current user's non-empty user_id equals the bean
     * author's non-empty user_id. Any null user, bean or author, or any empty id, makes isOwner
     * false, and the method then returns silently with no toast.
     */
    public void deleteSelfVideoConfirm(final Context context, final MediaBean bean, int confirmTipRes) {
        boolean isOwner = UserCenter.user() != null && !StringUtils.isEmpty(UserCenter.user().user_id) && bean != null && bean.author != null && !StringUtils.isEmpty(bean.author.user_id) && UserCenter.user().user_id.equals(bean.author.user_id);
        if (isOwner) {
            showConfirm(context, confirmTipRes, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delete(context, UserCenter.user().ut, bean.video_id);
                }
            }, null);
        }
    }

    /**
     * These strings are sent as the "type" param of upload-small-file and tell the server which
     * kind of upload this is.
     */
    public static final String UploadFile_Type_Videos_Cover = "videos.cover";
    public static final String UploadFile_Type_Videos_Snapshot = "videos.snapshot";
    public static final String UploadFile_Type_Users_Logo = "users.logo";
    public static final String UploadFile_Type_Users_Photo = "users.photo";

    /**
     * Uses the current user's token. UserCenter.user() must be non-null at call time.
     */
    public static boolean uploadPhoto(final String type, final String path, final String target_id, final OnRequestListener listener) {
        return uploadPhoto(type, path, target_id, UserCenter.user().ut, listener);
    }

    /**
     * Returns true when the upload was started. For large files, true only means compression was
     * scheduled, and the real outcome arrives through the listener. For example, a 150 KB file is
     * 153600 bytes, which is above 102400, so it is compressed first. A missing file has
     * File.length() of 0, takes the direct path, and returns false.
     */
    public static boolean uploadPhoto(final String type, final String path, final String target_id, final String ut, final OnRequestListener listener) {
        File file = new File(path);
        long length = file.length();
        // Files above 100 KB are compressed to the cover path before uploading
        if (length > 100 * 1024) {
            // The image is compressed on a new thread (subscribeOn), and the upload then starts on
            // the main thread (observeOn). The compressed file is always written to the single
            // fixed path Globals.VIDEO_COVER_PAHT, whatever the upload type.
            Observable.fromCallable(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    ImageUitls.compressImage(path, Globals.VIDEO_COVER_PAHT);
                    return Globals.VIDEO_COVER_PAHT;
                }
            }).observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.newThread())
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String path) {
                            uploadPhotoInside(type, path, target_id, ut, listener);
                        }
                    }, new Action1<Throwable>() {
                        // A compression failure is reported through the same listener as network
                        // errors, so callers handle both in one place.
                        @Override
                        public void call(Throwable throwable) {
                            if (listener != null) {
                                listener.loadDataError(throwable);
                            }
                        }
                    });
            return true;
        } else {
            return uploadPhotoInside(type, path, target_id, ut, listener);
        }
    }

    public static void compressImage(String sourcePath, String destPath) {
    }

    /**
     * Builds multipart params from the token, target id, type and file. When the file cannot be
     * opened, the stack trace is printed and false is returned without calling the listener, so
     * the caller must act on the return value.
     */
    private static boolean uploadPhotoInside(String type, String path, String target_id, String ut, OnRequestListener listener) {
        OkParams params = new OkParams();
        params.put("ut", ut);
        params.put("target_id", target_id);
        params.put("type", type);

        try {
            params.put("file", new File(path));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        HttpManager.loadData("post", "/upload/upload-small-file", params, listener, SmallFileResponse.class);
        return true;
    }

    /**
     * Always uploads the fixed file _speaker.ogg from the public data path, with type
     * voices.audio. A missing file returns silently without notifying either listener.
     */
    public static void uploadSpeaker(String target_id, String ut, OnRequestListener listener,OkParams.UploadProgressListener uploadProgressListener) {
        OkParams params = new OkParams();
        params.put("ut", ut);
        params.put("target_id", target_id);
        params.put("type", "voices.audio");
        try {
            params.put("file", new File(HFConstant.getPublicDataPath("_speaker.ogg")));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // The progress listener must be set on params before loadData so the request body can
        // report bytes sent.
        params.setMUploadProgressListener(uploadProgressListener);
        HttpManager.loadData("post", "/upload/upload-small-file", params, listener, SmallFileResponse.class);
    }

    /**
     * Only a FragmentActivity can host the dialog, because it needs its support FragmentManager.
     * For any other context nothing is shown, so the confirm action never runs.
     */
    private void showConfirm(Context context, int msgResId, View.OnClickListener pl, View.OnClickListener nl) {
        if (context instanceof FragmentActivity) {
            if (dialog == null) {
                dialog = new ConfirmDialog();
            }
            // The message and both buttons are reset on every call because the dialog is reused. A
            // null negative listener also replaces any listener left from a previous confirmation.
            dialog.setMessage(msgResId);
            dialog.setPositiveButton(pl);
            dialog.setNegativeButton(nl);

            dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "dialog");
        }
    }

}
