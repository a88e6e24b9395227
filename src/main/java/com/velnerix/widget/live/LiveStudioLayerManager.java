/*
 * Builds and manages the overlay windows shown over a live broadcast: the danmu list, the speaker
 * entrance and list, write-danmu, share, scene switch, draw view, colour picker, finish
 * confirmation and two camera previews. It also runs a floating action button whose radial menu
 * swaps between three item sets. Most overlays are added to one WindowManager with params from
 * getWMParams, and each is guarded by its own boolean flag, so repeated add or remove calls do
 * nothing. A websocket listener parses server messages and posts them as Messages to the handler,
 * which updates the danmu list, the online count and the speaker queue. Callers construct the
 * manager, call attachToWindow or attachToWindowWithGuide, call start with the media item to
 * connect the socket, and end with detachFromWindow, which disconnects and removes everything.
 */
package com.velnerix.widget.live;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnerix.adapter.LiveStudioSpeakerAdapter;
import com.velnerix.bean.LiveAudioBean;
import com.velnerix.bean.LiveDanMu;
import com.velnerix.bean.MediaBean;
import com.velnerix.bean.WSNotification;
import com.velnerix.bean.event.CameraErrorEvent;
import com.velnerix.bean.event.LiveStudioServiceEvent;
import com.velnerix.huangfeng.R;
import com.velnerix.service.LiveAndRecordHandle;
import com.velnerix.util.AndroidUtils;
import com.velnerix.util.CommonUnity;
import com.velnerix.util.LogTools;
import com.velnerix.util.PrefrenceUtil;
import com.velnerix.websocket.MagicWebSocketConnectListener;
import com.velnerix.websocket.handshake.ServerHandshake;
import com.velnerix.widget.DrawView;
import com.velnerix.widget.circularfloatingactionmenu.FloatingActionButton;
import com.velnerix.widget.circularfloatingactionmenu.FloatingActionMenu;
import com.velnerix.widget.circularfloatingactionmenu.SubActionButton;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * 直播录制页面层管理器
 */
public class LiveStudioLayerManager {
    private static final String TAG = "LiveStudioLayerManager";

    /**
     * Selects which sub buttons doOpenMenu loads into the floating menu: Main holds danmu, paint,
     * scene and more; Paint holds close, colour and clear; More holds close, mike, finish and
     * share.
     */
    private enum ActionMenuType {
        Main, Paint, More;
    }

    /**
     * 初始化
     */
    private int screenWidth, screenHeight;
    /**
     * Pixel sizes converted from dp once in init; dip10 and dip102 are the speaker entrance's x
     * and y offsets.
     */
    private int dip10, dip35, dip36, dip56, dip102, dip148, sp13;
    /**
     * Holds the latest result of getWMParams. Each call allocates a new object, so the per-overlay
     * params fields below never share one instance even though this field is overwritten.
     */
    protected WindowManager.LayoutParams wmParams;
    /**
     * Copied into every window built by getWMParams; only the speaker list overrides it, with
     * ALWAYS_HIDDEN.
     */
    private int softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
    /**
     * Set by setLiveItem. Its video_id decides whether connectSocket connects, and the write-danmu
     * layout receives it each time that layout is added.
     */
    private MediaBean liveItem;
    /**
     * True from attachToWindow (or the guide variant) until detachFromWindow; both methods check
     * it so that neither runs twice in a row.
     */
    protected boolean isAttached = false;
    private LiveStudioLayout_Danmu mLiveStudioLayout_Danmu;
    private LiveStudioLayout_WriteDanmu mLiveStudioLayout_WriteDanmu;
    private LiveStudioLayout_Share mLiveStudioLayout_Share;
    /**
     * Picture-in-picture preview. The scene callback creates it on demand, and
     * removeCameraPipPreviewView sets it back to null, so every switch into a screen-and-camera
     * scene builds a fresh instance.
     */
    private LiveStudioLayout_PIPPreCameraView mLiveStudioLayout_CameraPipPreview;
    /**
     * Full-screen camera preview with the same create-on-demand, null-on-remove lifecycle, but
     * built with a second constructor argument of false.
     */
    private LiveStudioLayout_PIPPreCameraView mLiveStudioLayout_CameraPreview;
    private LiveStudioLayout_SwitchSence mLiveStudioLayout_SwitchSence;
    private LiveStudioLayout_Confirmfinish mLiveStudioLayout_Confirmfinish;
    private LiveStudioLayout_SpeakerList mLiveStudioLayout_SpeakerList;
    private LiveStudioLayout_SpeakerEntrance mLiveStudioLayout_SpeakerEntrance;
    private DrawView mDrawView;
    private LiveStudioLayout_PickColor mPickColorLayout;
    /**
     * Resolved once in init; every overlay in this class except the danmu list is added to and
     * removed from this instance.
     */
    protected WindowManager wManager;
    /**
     * One flag per overlay, set right after addView and cleared on removal. For layouts that hide
     * with an animation, the flag clears only when the animation ends, so an add call made during
     * the hide does nothing.
     */
    private boolean isMarkViewAttached = false, isCameraPipViewAttached = false, isCameraViewAttached = false,
            isShareLayoutAttached = false, isSwitchSenceLayoutAttached = false, isSendDanmuLayoutAttached = false,
            isConfirmFinishLayoutAttached = false, isPickColorLayoutAttached = false, isSwitchSenceViewAttached = false,
            isSpeakerEntranceAttached = false, isSpeakerListAttached = false;
    /**
     * Params kept per overlay so the object passed to addView stays referenced; the two camera
     * previews also receive theirs through setWindowManagerAndParam.
     */
    private WindowManager.LayoutParams drawviewLayoutWMParams, cameraPipPreviewLayoutWMParams, cameraPreviewLayoutWMParams,
            shareLayoutWMParams, switchSenceLayoutWMParams, writeDanmuLayoutWMParams, comfirmFinishLayoutWMParams,
            pickColorLayoutWMParams, speakerEntranceLayoutWMParams, speakerListLayoutWMParams;
    /**
     * Gets startCameraRecorder when the full-screen preview is added and startScreenRecorder when
     * it is removed, so recording follows whichever source is on screen.
     */
    private LiveAndRecordHandle mLiveHandle;
    private Context mContext;
    private FloatingActionMenu mFloatingActionMenu;
    private FloatingActionButton mFloatingActionButton;
    private SubActionButton mSabMenuDoDanmu, mSabMenuPaint, mSabMenuSwitchScene, mSabMenuMoreMenu,
            mSabMenuMoreClose, mSabMenuMoreMike, mSabMenuMoreFinish, mSabMenuMoreShare, mSabMenuPaintClose, mSabMenuPaintColor, mSabMenuPaintClear;
    /**
     * Passed to TextView.setTextSize, which reads a bare float as scaled pixels.
     */
    private final int SAB_MENU_TEXTSIZE = 12;
    /**
     * socketHasErr keeps the disconnected notice to one when onClose and onError both fire, and
     * socketHasReconnect keeps the reconnecting notice to one per outage. An open or any incoming
     * message resets both.
     */
    private boolean socketHasErr = false, socketHasReconnect = false;

    /**
     * The listener reaches the layouts only through these message codes, so every layout update
     * runs on the handler's thread rather than the caller's.
     */
    public static final int Reconnect_Socket = 3;
    public static final int Status_Finished = 1, Status_Offline = 2, Msg_Type_Update_Info = 4, Msg_Type_Update_Danmu = 5, Msg_Type_ReceiveSpeaker = 6;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this manager. Each
     * case below therefore runs on that thread, and each checks its layout for null before using
     * it.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            WSNotification wsn;
            LiveAudioBean liveAudioBean;
            switch (msg.what) {
                case Reconnect_Socket:
                    break;
                case Msg_Type_Update_Info:
                    if (mLiveStudioLayout_Danmu != null) {
                        // arg1 carries the count from an online message, turned into a String for
                        // the layout, so 42 becomes "42".
                        mLiveStudioLayout_Danmu.updateCount(msg.arg1+"");
                    }
                    break;
                case Msg_Type_Update_Danmu:
                    // obj is a WSNotification from onDanmuReceive: either a parsed danmu or gift
                    // message, or a local system notice about the connection.
                    wsn = (WSNotification) msg.obj;
                    if (mLiveStudioLayout_Danmu != null) {
                        mLiveStudioLayout_Danmu.addDanmu(wsn);
                    }
                    break;
                case Msg_Type_ReceiveSpeaker:

                    // The bean is appended to the queue before the count is read, so the count
                    // includes it: a queue of 2 becomes 3 and the entrance receives 3. The two
                    // false flags differ from the ToPlay path, which passes true, true.
                    liveAudioBean = (LiveAudioBean) msg.obj;
                    if(mLiveStudioLayout_SpeakerList != null){
                        mLiveStudioLayout_SpeakerList.addAudio(liveAudioBean);
                    }
                    if(mLiveStudioLayout_SpeakerEntrance != null){
                        // Uses 0 when the list or its adapter is missing, so the entrance still
                        // updates.
                        int count = (mLiveStudioLayout_SpeakerList == null || mLiveStudioLayout_SpeakerList.getLiveStudioSpeakerAdapter() == null) ? 0 : mLiveStudioLayout_SpeakerList.getLiveStudioSpeakerAdapter().getDatas().size();
                        mLiveStudioLayout_SpeakerEntrance.updateLiveAudioBean(liveAudioBean, false, false, count);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The handler field is initialised before this body runs, so the constructing thread needs a
     * Looper. init then builds every reusable layout, the window manager, the floating button and
     * its menu.
     */
    public LiveStudioLayerManager(Context context, LiveAndRecordHandle liveHandler) {

        mContext = context;
        mLiveHandle = liveHandler;
        init();
    }

    /**
     * Clears only the danmu shown so far; windows, menu and socket are left as they are.
     */
    public void prepare() {
        if(mLiveStudioLayout_Danmu != null)
            mLiveStudioLayout_Danmu.clearDanmuList();
    }

    /**
     * 控件初始化
     */
    private void init() {
        // The screen size feeds the weight fields of every params object and the default position
        // of the picture-in-picture preview.
        screenWidth = AndroidUtils.getScreenWidth(mContext);
        screenHeight = AndroidUtils.getScreenHeight(mContext);
        dip10 = AndroidUtils.dip2px(mContext, 10);
        dip35 = AndroidUtils.dip2px(mContext, 35);
        dip36 = AndroidUtils.dip2px(mContext, 36);
        dip56 = AndroidUtils.dip2px(mContext, 56);
        dip102 = AndroidUtils.dip2px(mContext, 102);
        dip148 = AndroidUtils.dip2px(mContext, 148);
        sp13 = AndroidUtils.dip2px(mContext, 13);
        // These layouts are built once and reused across attach cycles. The camera previews are
        // not built here; the scene callback creates them when a scene needs one.
        mLiveStudioLayout_Danmu = new LiveStudioLayout_Danmu(mContext);
        mLiveStudioLayout_WriteDanmu = new LiveStudioLayout_WriteDanmu(mContext);
        // 创建申请上台微直播入口组件
        mLiveStudioLayout_SpeakerEntrance = new LiveStudioLayout_SpeakerEntrance(mContext);
        // Callbacks set here never change. The write-danmu, share and scene layouts receive theirs
        // each time they are added instead.
        mLiveStudioLayout_SpeakerEntrance.setLiveViewManagerCallback(mSpeakerEntranceLayoutLiveStudioManagerCallback);
        // 创建微直播申请上台栏菜单页面
        mLiveStudioLayout_SpeakerList = new LiveStudioLayout_SpeakerList(mContext);
        mLiveStudioLayout_SpeakerList.setLiveViewManagerCallback(mSpeakerListLayoutLiveStudioManagerCallback);

        mLiveStudioLayout_Share = new LiveStudioLayout_Share(mContext);
        mLiveStudioLayout_SwitchSence = new LiveStudioLayout_SwitchSence(mContext);
        mDrawView = new DrawView(mContext);
        mLiveStudioLayout_Confirmfinish = new LiveStudioLayout_Confirmfinish(mContext);
        mLiveStudioLayout_Confirmfinish.setLiveViewManagerCallback(mComifrmLayoutLiveStudioManagerCallback);
        mPickColorLayout = new LiveStudioLayout_PickColor(mContext);
        mPickColorLayout.setLiveViewManagerCallback(mPickColorLayoutLiveStudioManagerCallback);
        // An Activity context uses the Activity's own window manager, which matches the
        // attached-dialog window type chosen in getWMParams. Any other context falls back to the
        // application's window service and the overlay types.
        if (wManager == null) {
            if (mContext instanceof Activity) {
                wManager = ((Activity) mContext).getWindowManager();
            } else {
                wManager = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            }
        }
        // Builds the floating button and the main item set. The menu is created and attached to
        // the button here but is not opened.
        initActionMenu();
    }

    /**
     * 获取布局参数
     */
    private WindowManager.LayoutParams getWMParams(int gravity, boolean isMatchParent) {
        // One flag sets both dimensions; the window is the non-focusable kind.
        return getWMParams(gravity, isMatchParent, isMatchParent, false);
    }

    private WindowManager.LayoutParams getWMParams(int gravity, boolean isWidthMatchParent, boolean isHeightMatchParent) {
        // Width and height are chosen separately; the window is still non-focusable.
        return getWMParams(gravity, isWidthMatchParent, isHeightMatchParent, false);
    }

    /**
     * Wrap-content in both dimensions and non-focusable, as the speaker entrance and
     * picture-in-picture preview need.
     */
    private WindowManager.LayoutParams getWMParams(int gravity) {
        return getWMParams(gravity, false);
    }

    /**
     * Builds a new params object on each call. Only write-danmu and the speaker list ask for the
     * touchable-focusable variant.
     */
    private WindowManager.LayoutParams getWMParams(int gravity, boolean isWidthMatchParent, boolean isHeightMatchParent, boolean isTouchableAndFocusable) {
        wmParams = new WindowManager.LayoutParams();
        if (mContext instanceof Activity) {
            // With an Activity the window is tied to that Activity's window. Otherwise the overlay
            // type depends on the running API level: APPLICATION_OVERLAY from O, TOAST from KitKat
            // and PHONE before that.
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
            else
                wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // The focusable branch below drops both flags, so write-danmu and the speaker list can
        // take key focus and keep touches from reaching windows behind them.
        if(!isTouchableAndFocusable){
            /*可以理解为窗口背景，因为窗口是矩形的，但我们显示的内容不一定是(如圆形)，希望显示不规则形状无背景，
                            且不接受触点，期望后面窗口可触，需要添加 FLAG_NOT_TOUCH_MODAL和FLAG_NOT_FOCUSABLE*/
            wmParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }else{
            wmParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        }
        // All windows start with ALWAYS_VISIBLE; addSpeakerListLayout replaces it on its own
        // params after this call.
        wmParams.softInputMode = softInputMode;
        wmParams.format = PixelFormat.RGBA_8888;//窗口透明
        wmParams.gravity = gravity;
        // true gives MATCH_PARENT and false gives WRAP_CONTENT, through the helpers further down.
        wmParams.width = getSetWidth(isWidthMatchParent);
        wmParams.height = getSetHeight(isHeightMatchParent);
        // Screen height and width go into the weight fields on every params object, whatever its
        // size.
        wmParams.verticalWeight = screenHeight;
        wmParams.horizontalWeight = screenWidth;
        return wmParams;
    }

    /**
     * Same as attachToWindow, but it also shows the guide. When the manager is already attached,
     * neither step happens and the listener is never passed on.
     */
    public void attachToWindowWithGuide(@NonNull LiveStudioLayout_Guide.OnLiveStartListener listener){
        if (!isAttached) {
            addDanmuListView();
            addSpeakerEntranceLayout();
            isAttached = true;
            LiveStudioLayout_Guide.showGuide(mContext, listener);
        }
    }
    /**
     * 添加视图组件到View中
     */
    public void attachToWindow() {
        // Only the danmu list and the speaker entrance appear on attach; menu actions add the
        // other overlays later.
        if (!isAttached) {
            addDanmuListView();
            addSpeakerEntranceLayout();
            isAttached = true;
        }
    }


    /**
     * One callback shape for every child layout. index names the control that fired, using each
     * layout's own OnClick_ constants, and data carries its payload, such as a LiveAudioBean or a
     * colour Integer.
     */
    public interface LiveViewManagerCallback {
        void onClick(View v, int index, Object data);
    }

    /**
     * Every danmu goes through the handler, including the local connection notices, so the danmu
     * layout is touched only on the handler's thread.
     */
    private void onDanmuReceive(WSNotification wsn){
        Message msg = Message.obtain();
        msg.what = Msg_Type_Update_Danmu;
        msg.obj = wsn;
        handler.sendMessage(msg);
    }

    private void connectSocket(){
        // Connects only after a live item with a non-empty video_id has been set. Otherwise the
        // call does nothing, and nothing here calls it again.
        if(liveItem != null && !TextUtils.isEmpty(liveItem.video_id) && danMuListener != null){
            WSNotification.connect(liveItem.video_id, danMuListener);
        }
    }

    private void disConnectSocket(){
        if(danMuListener != null) {
            // Any Throwable from disconnect is swallowed, so detachFromWindow still goes on to
            // remove the windows.
            try {
                WSNotification.disconnect(danMuListener);
            }catch (Throwable e){

            }
        }
    }

    /**
     * 从窗口移除所有视图组件
     */
    public void detachFromWindow() {
        // Nothing happens unless the manager is attached and a window manager exists; in every
        // other case isAttached keeps its value.
        if (isAttached) {
            if (wManager != null) {
                disConnectSocket();
                // All three flags are true, so the danmu list and both camera previews go with the
                // rest. Removing the full-screen preview also switches recording back to the
                // screen source. Write-danmu, colour picker and the finish dialog are not covered
                // by removeAllView.
                removeAllView(true, true, true);
                // The menu closes without animation because the button is detached right
                // afterwards.
                if(mFloatingActionMenu != null)
                if(mFloatingActionMenu.isOpen())
                    mFloatingActionMenu.close(false);
                if(mFloatingActionButton != null)
                    mFloatingActionButton.detach();
                isAttached = false;
            }
        }
    }


    /**
     * 移除所有视图
     */
    private void removeAllView(boolean isDanmuList, boolean isRemoveCameraPipPreviewView, boolean isRemoveCameraPreviewView) {
        // Always removes the draw view, scene panel, share panel, speaker entrance and speaker
        // list; the three flags add the danmu list and the two camera previews. The paint click
        // passes (true, false, false), which clears the overlays but keeps any camera preview on
        // screen.
        removeDrawView();
        removeSwitchSenceLayoutView();
        removeShareLayoutView();
        if (isDanmuList)
            removeDanmuListView();
        if (isRemoveCameraPipPreviewView)
            removeCameraPipPreviewView();
        if (isRemoveCameraPreviewView)
            removeCameraPreviewView();
        removeSpeakerEntranceLayout();
        removeSpeakerListLayout();
    }

    private void addDanmuListView() {
        // The danmu layout attaches itself. Its attached state is tracked inside that layout, not
        // by a flag in this class.
        if (mLiveStudioLayout_Danmu != null) {
            mLiveStudioLayout_Danmu.attachToWindow();
        }
    }

    private void removeDanmuListView() {
        // Detaching is left to the danmu layout; this method keeps no state of its own.
        if (mLiveStudioLayout_Danmu != null) {
            mLiveStudioLayout_Danmu.detachFromWindow();
        }
    }

    /**
     * 添加申请上台微直播栏菜单栏组件
     */
    private void addSpeakerListLayout() {
        if (!isSpeakerListAttached) {
            // A full-screen, touchable and focusable window anchored bottom-left; the soft input
            // mode is then overridden from the ALWAYS_VISIBLE default.
            speakerListLayoutWMParams = getWMParams(Gravity.LEFT | Gravity.BOTTOM, true, true, true);
            speakerListLayoutWMParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;

            wManager.addView(mLiveStudioLayout_SpeakerList, speakerListLayoutWMParams);
            isSpeakerListAttached = true;
        }
    }

    private void removeSpeakerListLayout() {
        if (isSpeakerListAttached) {
            wManager.removeView(mLiveStudioLayout_SpeakerList);
            isSpeakerListAttached = false;
        }
    }

    /**
     * 添加申请上台微直播入口组件
     */
    private void addSpeakerEntranceLayout() {
        if (!isSpeakerEntranceAttached) {
            // A wrap-content window pinned near the top-left, 10dp from the left and 102dp from
            // the top. At a density of 3 that is x = 30px and y = 306px.
            speakerEntranceLayoutWMParams = getWMParams(Gravity.LEFT | Gravity.TOP, false);
            speakerEntranceLayoutWMParams.x = dip10;
            speakerEntranceLayoutWMParams.y = dip102;
            wManager.addView(mLiveStudioLayout_SpeakerEntrance, speakerEntranceLayoutWMParams);
            isSpeakerEntranceAttached = true;
        }
    }

    private void removeSpeakerEntranceLayout() {
        if (isSpeakerEntranceAttached) {
            wManager.removeView(mLiveStudioLayout_SpeakerEntrance);
            isSpeakerEntranceAttached = false;
        }
    }

    /**
     * 添加写弹幕组件
     */
    private void addWriteDanmuLayoutView() {
        if (!isSendDanmuLayoutAttached) {
            // A full-screen, focusable window, so the ALWAYS_VISIBLE soft input mode applies. The
            // current media item is passed in before addView, and the callback is set right after.
            writeDanmuLayoutWMParams = getWMParams(Gravity.LEFT | Gravity.TOP, true, true, true);
            mLiveStudioLayout_WriteDanmu.setmMediaBean(liveItem);
            wManager.addView(mLiveStudioLayout_WriteDanmu, writeDanmuLayoutWMParams);
            mLiveStudioLayout_WriteDanmu.setLiveViewManagerCallback(mWriteDanmuLayoutLiveStudioManagerCallback);
            isSendDanmuLayoutAttached = true;
        }
    }

    private void removeWriteDanmuLayoutView() {
        if (isSendDanmuLayoutAttached) {
            // The window is removed and the flag cleared only when the hide animation ends; until
            // then, new add calls are ignored.
            mLiveStudioLayout_WriteDanmu.hide(LiveStudioLayout_AnimatorFrameLayout.LayoutType.HalfTop, new LiveStudioLayout_AnimatorFrameLayout.HideOnAnimationEndListener() {
                @Override
                public void execute() {
                    wManager.removeView(mLiveStudioLayout_WriteDanmu);
                    isSendDanmuLayoutAttached = false;
                }
            });
        }
    }

    /**
     * 添加分享菜单组建
     */
    private void addShareLayoutView() {
        if (!isShareLayoutAttached) {
            // A full-screen, non-focusable window. The callback is reset on every add, and the
            // panel then animates in from the bottom.
            shareLayoutWMParams = getWMParams(Gravity.LEFT | Gravity.TOP, true);
            wManager.addView(mLiveStudioLayout_Share, shareLayoutWMParams);
            mLiveStudioLayout_Share.setLiveViewManagerCallback(mShareLayoutLiveStudioManagerCallback);
            isShareLayoutAttached = true;
            // The same Bottom layout type is passed to hide, so the panel leaves the way it came
            // in.
            mLiveStudioLayout_Share.show(LiveStudioLayout_AnimatorFrameLayout.LayoutType.Bottom);
        }
    }

    private void removeShareLayoutView() {
        if (isShareLayoutAttached) {
            // The same deferred removal as write-danmu. The share callback's OnClick_OutSide and
            // removeAllView both end up here.
            mLiveStudioLayout_Share.hide(LiveStudioLayout_AnimatorFrameLayout.LayoutType.Bottom, new LiveStudioLayout_AnimatorFrameLayout.HideOnAnimationEndListener() {
                @Override
                public void execute() {
                    wManager.removeView(mLiveStudioLayout_Share);
                    isShareLayoutAttached = false;
                }
            });
        }
    }

    /**
     * 添加切换场景菜单组建
     */
    private void addSwitchSenceLayoutView() {
        if (!isSwitchSenceLayoutAttached) {
            // A full-screen panel; its callback decides the recording scene and always calls
            // removeSwitchSenceLayoutView when it finishes.
            switchSenceLayoutWMParams = getWMParams(Gravity.LEFT | Gravity.TOP, true);
            wManager.addView(mLiveStudioLayout_SwitchSence, switchSenceLayoutWMParams);
            mLiveStudioLayout_SwitchSence.setLiveViewManagerCallback(mSwitchScreenLayoutLiveStudioManagerCallback);
            isSwitchSenceLayoutAttached = true;
            mLiveStudioLayout_SwitchSence.show(LiveStudioLayout_AnimatorFrameLayout.LayoutType.Bottom);
        }
    }

    private void removeSwitchSenceLayoutView() {
        if (isSwitchSenceLayoutAttached) {
            // The flag stays true until the slide-out ends, so the scene panel cannot be added
            // again mid-animation.
            mLiveStudioLayout_SwitchSence.hide(LiveStudioLayout_AnimatorFrameLayout.LayoutType.Bottom, new LiveStudioLayout_AnimatorFrameLayout.HideOnAnimationEndListener() {
                @Override
                public void execute() {
                    wManager.removeView(mLiveStudioLayout_SwitchSence);
                    isSwitchSenceLayoutAttached = false;
                }
            });
        }
    }

    /**
     * 添加涂鸦
     */
    private void addDrawView() {
        if (!isMarkViewAttached) {
            // A full-screen draw view. onMenuOpened reads isMarkViewAttached to keep the danmu
            // list hidden while drawing.
            drawviewLayoutWMParams = getWMParams(Gravity.LEFT | Gravity.TOP, true);
            wManager.addView(mDrawView, drawviewLayoutWMParams);
            isMarkViewAttached = true;
        }
    }

    /**
     * 移除涂鸦
     */
    private void removeDrawView() {
        if (isMarkViewAttached) {
            // Strokes are cleared before removal, so each paint session starts blank.
            mDrawView.clear();
            wManager.removeView(mDrawView);
            isMarkViewAttached = false;
        }
    }

    /**
     * 添加画中画摄像头预览
     */
    private void addCameraPipPreviewView() {
        if (!isCameraPipViewAttached) {
            cameraPipPreviewLayoutWMParams = getWMParams(Gravity.LEFT | Gravity.TOP, false);
            // The position is read from saved preferences. The first time, the window's top-left
            // corner defaults to the screen centre, e.g. x = 540 and y = 960 on a 1080x1920
            // screen.
            cameraPipPreviewLayoutWMParams.x = PrefrenceUtil.getSettingInt(mContext, LiveStudioLayout_PIPPreCameraView.KEY_PIPCAMERA_WINDOW_X, screenWidth / 2);
            cameraPipPreviewLayoutWMParams.y = PrefrenceUtil.getSettingInt(mContext, LiveStudioLayout_PIPPreCameraView.KEY_PIPCAMERA_WINDOW_Y, screenHeight / 2);
            // The view receives the window manager and the same params object passed to addView
            // below.
            mLiveStudioLayout_CameraPipPreview.setWindowManagerAndParam(wManager, cameraPipPreviewLayoutWMParams);
            wManager.addView(mLiveStudioLayout_CameraPipPreview, cameraPipPreviewLayoutWMParams);
            isCameraPipViewAttached = true;
        }
    }

    /**
     * 控件隐藏
     */
    private void removeCameraPipPreviewView() {
        if (isCameraPipViewAttached) {
            // The preview is released before its window goes, and the reference is dropped, so the
            // next use builds a new one.
            mLiveStudioLayout_CameraPipPreview.release();
            wManager.removeView(mLiveStudioLayout_CameraPipPreview);
            mLiveStudioLayout_CameraPipPreview = null;
            isCameraPipViewAttached = false;
        }
    }

    /**
     * 添加全屏摄像头预览
     */
    private void addCameraPreviewView() {
        if (!isCameraViewAttached) {
            // mLiveStudioLayout_CameraPreview must already be set; the scene callback creates it
            // first. Recording switches to the preview's video source only after the window is
            // added.
            cameraPreviewLayoutWMParams = getWMParams(Gravity.LEFT | Gravity.TOP, true);
            mLiveStudioLayout_CameraPreview.setWindowManagerAndParam(wManager, cameraPreviewLayoutWMParams);
            wManager.addView(mLiveStudioLayout_CameraPreview, cameraPreviewLayoutWMParams);
            // The flag is set after recording starts, so it is true only once both steps have run.
            mLiveHandle.startCameraRecorder(mLiveStudioLayout_CameraPreview.getVideoSource());
            isCameraViewAttached = true;
        }
    }

    /**
     * 控件隐藏
     */
    private void removeCameraPreviewView() {
        if (isCameraViewAttached) {
            // The recorder returns to the screen source with this preview's video source, which is
            // read while the preview still exists, before release and nulling.
            mLiveHandle.startScreenRecorder(mLiveStudioLayout_CameraPreview.getVideoSource());
            mLiveStudioLayout_CameraPreview.release();
            wManager.removeView(mLiveStudioLayout_CameraPreview);
            mLiveStudioLayout_CameraPreview = null;
            isCameraViewAttached = false;
        }
    }

    /**
     * 添加结束直播确认弹框
     */
    private void addComfirmFinishLayoutView() {
        if (!isConfirmFinishLayoutAttached) {
            // Animated in from the centre. The confirm callback removes it again after any button.
            comfirmFinishLayoutWMParams = getWMParams(Gravity.LEFT | Gravity.TOP, true);
            wManager.addView(mLiveStudioLayout_Confirmfinish, comfirmFinishLayoutWMParams);
            isConfirmFinishLayoutAttached = true;
            mLiveStudioLayout_Confirmfinish.show(LiveStudioLayout_AnimatorFrameLayout.LayoutType.Center);
        }
    }

    private void removeConfirmFinishLayoutView() {
        if (isConfirmFinishLayoutAttached) {
            // The flag clears when the hide animation ends; removeAllView does not touch this
            // dialog.
            mLiveStudioLayout_Confirmfinish.hide(LiveStudioLayout_AnimatorFrameLayout.LayoutType.Center, new LiveStudioLayout_AnimatorFrameLayout.HideOnAnimationEndListener() {
                @Override
                public void execute() {
                    wManager.removeView(mLiveStudioLayout_Confirmfinish);
                    isConfirmFinishLayoutAttached = false;
                }
            });
        }
    }

    private void addPickColorLayoutView() {
        if (!isPickColorLayoutAttached) {
            // A full-screen colour picker shown from the centre; its callback closes it after any
            // choice.
            pickColorLayoutWMParams = getWMParams(Gravity.LEFT | Gravity.TOP, true);
            wManager.addView(mPickColorLayout, pickColorLayoutWMParams);
            isPickColorLayoutAttached = true;
            mPickColorLayout.show(LiveStudioLayout_AnimatorFrameLayout.LayoutType.Center);
        }
    }

    private void removePickColorLayoutView() {
        if (isPickColorLayoutAttached) {
            // The same deferred removal as the other animated panels.
            mPickColorLayout.hide(LiveStudioLayout_AnimatorFrameLayout.LayoutType.Center, new LiveStudioLayout_AnimatorFrameLayout.HideOnAnimationEndListener() {
                @Override
                public void execute() {
                    wManager.removeView(mPickColorLayout);
                    isPickColorLayoutAttached = false;
                }
            });
        }
    }

    /**
     * MATCH_PARENT when true, WRAP_CONTENT when false.
     */
    protected int getSetHeight(boolean isMatchParent) {
        return isMatchParent ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT;
    }

    /**
     * 得到宽度值
     */
    protected int getSetWidth(boolean isMatchParent) {
        // MATCH_PARENT when true, WRAP_CONTENT when false; the same rule as getSetHeight.
        return isMatchParent ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT;
    }

    /**
     * 监听屏幕横竖变化的接口
     */
    public void notifyOrientationChange() {
        // Only attached previews are told. The null check also matters because removal clears the
        // field.
        if (isCameraPipViewAttached && mLiveStudioLayout_CameraPipPreview != null) {
            mLiveStudioLayout_CameraPipPreview.changeCameraOrientation();
        }
        if (isCameraViewAttached && mLiveStudioLayout_CameraPreview != null) {
            mLiveStudioLayout_CameraPreview.changeCameraOrientation();
        }
    }

    /**
     * liveItem must not be null, since its author field is read directly. A null author gives the
     * danmu layout a null portrait. The share layout gets the item whether or not the danmu layout
     * exists.
     */
    public void setLiveItem(MediaBean liveItem) {
        this.liveItem = liveItem;
        if(mLiveStudioLayout_Danmu != null)
            mLiveStudioLayout_Danmu.updatePortrait(liveItem.author != null ? liveItem.author.photo : null);
        // The share layout takes the item here, not when it is added.
        mLiveStudioLayout_Share.setmShareObject(liveItem);
    }


    /**
     * The order matters: connectSocket reads the liveItem set on the line before.
     */
    public void start(MediaBean liveItem) {
        setLiveItem(liveItem);
        connectSocket();
    }

    public void setMikeStateOpen(boolean isOpen){
        // Changes only the icon. The button is null until the More set is first built, so calls
        // made before that are dropped.
        if(mSabMenuMoreMike != null){
            mSabMenuMoreMike.setIconSelected(isOpen);
        }
    }

    public void notifyCameraError(CameraErrorEvent e) {
        // State_Open_Error only shows a toast. State_Connect_Error also drops the
        // picture-in-picture preview. Other states are ignored.
        switch (e.state) {
            case CameraErrorEvent.State_Open_Error:
                //摄像头打开失败
                CommonUnity.showToast(mContext, mContext.getString(R.string._rec_camera_open_error));
                break;
            case CameraErrorEvent.State_Connect_Error:
                //摄像头错误
                CommonUnity.showToast(mContext, mContext.getString(R.string._rec_camera_connect_error));
                if (isCameraPipViewAttached) {
                    removeCameraPipPreviewView();
                }
                break;
        }
    }

    /**
     * Same effect as detachFromWindow.
     */
    public void detachLayer() {
        detachFromWindow();
    }

    /*==========================初始化菜单===============================*/

    /**
     * 初始化悬浮按钮和主菜单
     */
    private void initActionMenu() {
        // The button icon; the menu later rotates the button itself, not this image directly.
        ImageView mFabIcon = new ImageView(mContext);
        mFabIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_logo_open_eyes));
        // Starts from the library's default system-window params, so the button floats as its own
        // window.
        WindowManager.LayoutParams params = FloatingActionButton.Builder.getDefaultSystemWindowParams(mContext);
        mFloatingActionButton = new FloatingActionButton.Builder(mContext)
                .setContentView(mFabIcon)
                .setSystemOverlay(true)
                .setLayoutParams(params)
                .setPosition(2)
                .setBackgroundDrawable(R.drawable.bg_btn_float_main_selector)
                .build();
        // Builds the main sub buttons and the menu attached to this button.
        openMainActionMenu();
    }

    private void switchActionMenu(final ActionMenuType actionMenuType) {
        // When the menu is open, the new item set loads only after the close animation ends, so
        // the old items animate out before they are cleared. When the menu is closed, it loads at
        // once.
        if (mFloatingActionMenu.isOpen()) {
            FloatingActionMenu.CloseMenuOnAnimationEndListener closeMenuOnAnimationEndListener = new FloatingActionMenu.CloseMenuOnAnimationEndListener() {
                @Override
                public void execute() {
                    doOpenMenu(actionMenuType);
                }
            };
            mFloatingActionMenu.close(true, closeMenuOnAnimationEndListener);
        } else {
            doOpenMenu(actionMenuType);
        }
    }

    private void doOpenMenu(ActionMenuType actionMenuType) {
        // Current items are cleared first and each open method adds its own set, so items never
        // pile up across switches.
        mFloatingActionMenu.clearSubActionItems();
        if (actionMenuType == ActionMenuType.Main) {
            openMainActionMenu();
        } else if (actionMenuType == ActionMenuType.Paint) {
            openPaintActionMenu();
        } else if (actionMenuType == ActionMenuType.More) {
            openMoreActionMenu();
        }
    }

    private void openMainActionMenu() {
        // The buttons are built when any of the four is missing and reused afterwards. One builder
        // makes all of them, each build taking the content view set just before.
        if (mSabMenuDoDanmu == null || mSabMenuPaint == null || mSabMenuSwitchScene == null || mSabMenuMoreMenu == null) {
            SubActionButton.Builder subButtonBuilder = new SubActionButton.Builder(mContext);
            subButtonBuilder.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_btn_float_menu_selector));
            ImageView danmuIcon = new ImageView(mContext);
            ImageView paintIcon = new ImageView(mContext);
            ImageView sceneIcon = new ImageView(mContext);
            ImageView moreIcon = new ImageView(mContext);
            danmuIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_liveview_do_danmu));
            paintIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_liveview_paint));
            sceneIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_liveview_switch_scene));
            moreIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_menu_list));
            mSabMenuDoDanmu = subButtonBuilder.setContentView(danmuIcon).build();
            mSabMenuPaint = subButtonBuilder.setContentView(paintIcon).build();
            mSabMenuSwitchScene = subButtonBuilder.setContentView(sceneIcon).build();
            mSabMenuMoreMenu = subButtonBuilder.setContentView(moreIcon).build();
            mSabMenuDoDanmu.setOnClickListener(mDoDanmuViewOnClickListener);
            mSabMenuPaint.setOnClickListener(mPaintViewOnClickListener);
            mSabMenuSwitchScene.setOnClickListener(mSwitchSceneViewOnClickListener);
            mSabMenuMoreMenu.setOnClickListener(mMoreMenuViewOnClickListener);
        }
        // The first call, from initActionMenu, builds the menu over 90°–270° and attaches it
        // without opening. Later calls refill the existing menu, reset its angles and open it with
        // animation.
        if (mFloatingActionMenu == null) {
            mFloatingActionMenu = new FloatingActionMenu.Builder(mContext, true)
                    .addSubActionView(mSabMenuDoDanmu, mSabMenuDoDanmu.getLayoutParams().width, mSabMenuDoDanmu.getLayoutParams().height)
                    .addSubActionView(mSabMenuPaint, mSabMenuPaint.getLayoutParams().width, mSabMenuPaint.getLayoutParams().height)
                    .addSubActionView(mSabMenuSwitchScene, mSabMenuSwitchScene.getLayoutParams().width, mSabMenuSwitchScene.getLayoutParams().height)
                    .addSubActionView(mSabMenuMoreMenu, mSabMenuMoreMenu.getLayoutParams().width, mSabMenuMoreMenu.getLayoutParams().height)
                    .setStartAngle(90)
                    .setEndAngle(270)
                    .attachTo(mFloatingActionButton)
                    .build();
            mFloatingActionMenu.setStateChangeListener(mSabMenuStateChangeListener);
        } else {
            mFloatingActionMenu.addSubActionView(mSabMenuDoDanmu, mSabMenuDoDanmu.getLayoutParams().width, mSabMenuDoDanmu.getLayoutParams().height)
                    .addSubActionView(mSabMenuPaint, mSabMenuPaint.getLayoutParams().width, mSabMenuPaint.getLayoutParams().height)
                    .addSubActionView(mSabMenuSwitchScene, mSabMenuSwitchScene.getLayoutParams().width, mSabMenuSwitchScene.getLayoutParams().height)
                    .addSubActionView(mSabMenuMoreMenu, mSabMenuMoreMenu.getLayoutParams().width, mSabMenuMoreMenu.getLayoutParams().height)
                    .resetAngleAndReverseSubActionItems()
                    .open(true);
        }
    }

    /**
     * 生成二级菜单
     */
    private void openMoreActionMenu() {
        // Built once, the same way as the main set. The close entry is text rather than an icon.
        if (mSabMenuMoreClose == null || mSabMenuMoreMike == null || mSabMenuMoreFinish == null || mSabMenuMoreShare == null) {
            SubActionButton.Builder subButtonBuilder = new SubActionButton.Builder(mContext);
            subButtonBuilder.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_btn_float_menu_selector));
            TextView closeText = new TextView(mContext);
            ImageView mikeIcon = new ImageView(mContext);
            ImageView finishIcon = new ImageView(mContext);
            ImageView shareIcon = new ImageView(mContext);
            closeText.setTextSize(SAB_MENU_TEXTSIZE);
            closeText.setTextColor(Color.WHITE);
            closeText.setText(mContext.getResources().getString(R.string._text_close));
            mikeIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_liveview_state_mic_selector));
            finishIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_liveview_finish));
            shareIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_liveview_share));
            mSabMenuMoreClose = subButtonBuilder.setContentView(closeText).build();
            mSabMenuMoreMike = subButtonBuilder.setContentView(mikeIcon).build();
            mSabMenuMoreFinish = subButtonBuilder.setContentView(finishIcon).build();
            mSabMenuMoreShare = subButtonBuilder.setContentView(shareIcon).build();
            mSabMenuMoreClose.setOnClickListener(mMoreCloseOnClickListener);
            mSabMenuMoreMike.setOnClickListener(mMoreMikeOnClickListener);
            mSabMenuMoreFinish.setOnClickListener(mMoreFinishOnClickListener);
            mSabMenuMoreShare.setOnClickListener(mMoreShareOnClickListener);
            // The mike icon starts selected. After that only setMikeStateOpen changes it; its
            // click listener does not.
            mSabMenuMoreMike.setIconSelected(true);
        }
        // Refills the existing menu and opens it with the same angle reset as the main set.
        if (mFloatingActionMenu == null) {
            mFloatingActionMenu = new FloatingActionMenu.Builder(mContext, true)
                    .addSubActionView(mSabMenuMoreClose, mSabMenuMoreClose.getLayoutParams().width, mSabMenuMoreClose.getLayoutParams().height)
                    .addSubActionView(mSabMenuMoreMike, mSabMenuMoreMike.getLayoutParams().width, mSabMenuMoreMike.getLayoutParams().height)
                    .addSubActionView(mSabMenuMoreFinish, mSabMenuMoreFinish.getLayoutParams().width, mSabMenuMoreFinish.getLayoutParams().height)
                    .addSubActionView(mSabMenuMoreShare, mSabMenuMoreShare.getLayoutParams().width, mSabMenuMoreShare.getLayoutParams().height)
                    .setStartAngle(90)
                    .setEndAngle(270)
                    .attachTo(mFloatingActionButton)
                    .build();
            mFloatingActionMenu.setStateChangeListener(mSabMenuStateChangeListener);
        } else {
            mFloatingActionMenu.addSubActionView(mSabMenuMoreClose, mSabMenuMoreClose.getLayoutParams().width, mSabMenuMoreClose.getLayoutParams().height)
                    .addSubActionView(mSabMenuMoreMike, mSabMenuMoreMike.getLayoutParams().width, mSabMenuMoreMike.getLayoutParams().height)
                    .addSubActionView(mSabMenuMoreFinish, mSabMenuMoreFinish.getLayoutParams().width, mSabMenuMoreFinish.getLayoutParams().height)
                    .addSubActionView(mSabMenuMoreShare, mSabMenuMoreShare.getLayoutParams().width, mSabMenuMoreShare.getLayoutParams().height)
                    .resetAngleAndReverseSubActionItems()
                    .open(true);
        }
    }

    /**
     * 涂鸦生成二级菜单
     */
    private void openPaintActionMenu() {
        // Three buttons built once; close and clear are text labels.
        if (mSabMenuPaintClose == null || mSabMenuPaintColor == null || mSabMenuPaintClear == null) {
            SubActionButton.Builder subButtonBuilder = new SubActionButton.Builder(mContext);
            subButtonBuilder.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_btn_float_menu_selector));
            TextView closeText = new TextView(mContext);
            ImageView colorIcon = new ImageView(mContext);
            TextView clearText = new TextView(mContext);
            closeText.setTextSize(SAB_MENU_TEXTSIZE);
            closeText.setTextColor(Color.WHITE);
            closeText.setText(mContext.getResources().getString(R.string._text_close));
            colorIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_liveview_paint_dopickcolor));
            clearText.setTextSize(SAB_MENU_TEXTSIZE);
            clearText.setTextColor(Color.WHITE);
            clearText.setText(mContext.getResources().getString(R.string._text_clear_screen));
            mSabMenuPaintClose = subButtonBuilder.setContentView(closeText).build();
            mSabMenuPaintColor = subButtonBuilder.setContentView(colorIcon).build();
            mSabMenuPaintClear = subButtonBuilder.setContentView(clearText).build();
            mSabMenuPaintClose.setOnClickListener(mPaintCloseOnClickListener);
            mSabMenuPaintColor.setOnClickListener(mPaintColorOnClickListener);
            mSabMenuPaintClear.setOnClickListener(mPaintClearOnClickListener);
        }
        // The three items span 90°–225° instead of 90°–270°.
        if (mFloatingActionMenu == null) {
            mFloatingActionMenu = new FloatingActionMenu.Builder(mContext, true)
                    .addSubActionView(mSabMenuPaintClose, mSabMenuPaintClose.getLayoutParams().width, mSabMenuPaintClose.getLayoutParams().height)
                    .addSubActionView(mSabMenuPaintColor, mSabMenuPaintColor.getLayoutParams().width, mSabMenuPaintColor.getLayoutParams().height)
                    .addSubActionView(mSabMenuPaintClear, mSabMenuPaintClear.getLayoutParams().width, mSabMenuPaintClear.getLayoutParams().height)
                    .setStartAngle(90)
                    .setEndAngle(225)
                    .attachTo(mFloatingActionButton)
                    .build();
            mFloatingActionMenu.setStateChangeListener(mSabMenuStateChangeListener);
        } else {
            // The main button is refreshed once the paint items finish opening.
            FloatingActionMenu.OpenMenuOnAnimationEndListener openMenuOnAnimationEndListener = new FloatingActionMenu.OpenMenuOnAnimationEndListener() {
                @Override
                public void execute() {
                    if(mFloatingActionButton != null)
                        mFloatingActionButton.refresh();
                }
            };
            mFloatingActionMenu.addSubActionView(mSabMenuPaintClose, mSabMenuPaintClose.getLayoutParams().width, mSabMenuPaintClose.getLayoutParams().height)
                    .addSubActionView(mSabMenuPaintColor, mSabMenuPaintColor.getLayoutParams().width, mSabMenuPaintColor.getLayoutParams().height)
                    .addSubActionView(mSabMenuPaintClear, mSabMenuPaintClear.getLayoutParams().width, mSabMenuPaintClear.getLayoutParams().height)
                    .resetAngleAndReverseSubActionItems()
                    .open(true, openMenuOnAnimationEndListener);
        }
    }

    private android.view.View.OnClickListener mDoDanmuViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Adds the write-danmu panel; repeat taps do nothing while it is attached.
            addWriteDanmuLayoutView();
        }
    };

    private android.view.View.OnClickListener mSendDanmuViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    private android.view.View.OnClickListener mPaintViewOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clears the danmu list, speaker overlays and open panels but keeps the camera
            // previews, then lays the draw view over them before the paint items load.
            removeAllView(true, false, false);
            addDrawView();
            switchActionMenu(ActionMenuType.Paint);
        }
    };

    private android.view.View.OnClickListener mSwitchSceneViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the scene panel; its callback does the actual switch.
            addSwitchSenceLayoutView();
        }
    };

    private android.view.View.OnClickListener mMoreMenuViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Swaps the main items for the More set, animating the close first when the menu is
            // open.
            switchActionMenu(ActionMenuType.More);
        }
    };

    private android.view.View.OnClickListener mMoreCloseOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Returns from the More set to the main items.
            switchActionMenu(ActionMenuType.Main);
        }
    };

    private android.view.View.OnClickListener mMoreMikeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only posts the mike-state event; the icon is updated through setMikeStateOpen.
            EventBus.getDefault().post(new LiveStudioServiceEvent(LiveStudioServiceEvent.EventType_MikeStateChange, 0, 0, null));
        }
    };

    private android.view.View.OnClickListener mMoreFinishOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shows the confirm dialog. The broadcast finishes only on its OnClick_OK.
            addComfirmFinishLayoutView();
        }
    };

    private android.view.View.OnClickListener mMoreShareOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shows the share panel from the bottom.
            addShareLayoutView();
        }
    };

    private android.view.View.OnClickListener mPaintClearOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mDrawView != null) {
                // Clears the strokes but keeps the draw view attached, so drawing can continue.
                mDrawView.clear();
            }
        }
    };

    private android.view.View.OnClickListener mPaintColorOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Opens the picker; the chosen colour reaches mDrawView through the picker callback.
            addPickColorLayoutView();
        }
    };

    private android.view.View.OnClickListener mPaintCloseOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The draw view goes first, so when the main items open, onMenuOpened sees
            // isMarkViewAttached false and adds the danmu list back. The refresh restores the
            // speaker entrance 800 ms later.
            removeDrawView();
            refreshFloatingActionMenuAndDanmuView();
            switchActionMenu(ActionMenuType.Main);
        }
    };
    private LiveViewManagerCallback mShareLayoutLiveStudioManagerCallback = new LiveViewManagerCallback() {

        @Override
        public void onClick(View v, int index, Object data) {
            switch (index) {
                // Only a tap outside is handled; it closes the panel.
                case LiveStudioLayout_Share.OnClick_OutSide:
                    removeShareLayoutView();
                    break;
            }
        }
    };
    private LiveViewManagerCallback mSwitchScreenLayoutLiveStudioManagerCallback = new LiveViewManagerCallback() {

        @Override
        public void onClick(View v, int index, Object data) {
            // All branches below end by closing the scene panel at the bottom of this method.
            // The camera cases use the full-screen preview, OnClick_Screen removes both previews,
            // and the screen-and-camera cases use the picture-in-picture preview.
            switch (index) {
                case LiveStudioLayout_SwitchSence.OnClick_Camera_Front:
                    // When the full-screen preview is already up, only the camera flips. Otherwise
                    // the other overlays and the picture-in-picture preview are removed, the danmu
                    // list stays, and the preview is created if needed, flipped, added (which
                    // starts camera recording) and followed by a delayed refresh.
                    if(isCameraViewAttached){
                        mLiveStudioLayout_CameraPreview.switchCamera(true);
                    }else{
                        removeAllView(false, true, false);
                        if(mLiveStudioLayout_CameraPreview == null)
                            mLiveStudioLayout_CameraPreview = new LiveStudioLayout_PIPPreCameraView(mContext, false);
                        mLiveStudioLayout_CameraPreview.switchCamera(true);
                        addCameraPreviewView();
                        refreshFloatingActionMenuAndDanmuView();
                    }
                    break;
                case LiveStudioLayout_SwitchSence.OnClick_Camera_Back:
                    // Mirrors the front-camera case, with switchCamera(false).
                    if(isCameraViewAttached){
                        mLiveStudioLayout_CameraPreview.switchCamera(false);
                    }else{
                        removeAllView(false, true, false);
                        if(mLiveStudioLayout_CameraPreview == null)
                            mLiveStudioLayout_CameraPreview = new LiveStudioLayout_PIPPreCameraView(mContext, false);
                        mLiveStudioLayout_CameraPreview.switchCamera(false);
                        addCameraPreviewView();
                        refreshFloatingActionMenuAndDanmuView();
                    }
                    break;
                case LiveStudioLayout_SwitchSence.OnClick_Screen:
                    // Both removals are guarded. Removing the full-screen preview is what moves
                    // recording back to the screen.
                    if (isCameraViewAttached)
                        removeCameraPreviewView();
                    if (isCameraPipViewAttached)
                        removeCameraPipPreviewView();
                    break;
                case LiveStudioLayout_SwitchSence.OnClick_Screen_Camera_Front:
                    // The full-screen preview goes first, so recording is back on the screen
                    // before the picture-in-picture preview appears.
                    if (isCameraViewAttached)
                        removeCameraPreviewView();
                    if (isCameraPipViewAttached) {
                        mLiveStudioLayout_CameraPipPreview.switchCamera(true);
                    } else {
                        // Clears the other overlays and requests removal of the full-screen
                        // preview, which was already dropped above. The picture-in-picture preview
                        // is then built if needed, flipped and added at its saved position.
                        removeAllView(false, false, true);
                        if(mLiveStudioLayout_CameraPipPreview == null)
                            mLiveStudioLayout_CameraPipPreview = new LiveStudioLayout_PIPPreCameraView(mContext);
                        mLiveStudioLayout_CameraPipPreview.switchCamera(true);
                        addCameraPipPreviewView();
                        refreshFloatingActionMenuAndDanmuView();
                    }
                    break;
                case LiveStudioLayout_SwitchSence.OnClick_Screen_Camera_Back:
                    if (isCameraViewAttached)
                        removeCameraPreviewView();
                    // Mirrors the front case, with switchCamera(false).
                    if (isCameraPipViewAttached) {
                        mLiveStudioLayout_CameraPipPreview.switchCamera(false);
                    } else {
                        removeAllView(false, false, true);
                        if(mLiveStudioLayout_CameraPipPreview == null)
                            mLiveStudioLayout_CameraPipPreview = new LiveStudioLayout_PIPPreCameraView(mContext);
                        mLiveStudioLayout_CameraPipPreview.switchCamera(false);
                        addCameraPipPreviewView();
                        refreshFloatingActionMenuAndDanmuView();
                    }
                    break;
            }
            // Runs after every index, including ones not listed.
            removeSwitchSenceLayoutView();
        }
    };
    private LiveViewManagerCallback mWriteDanmuLayoutLiveStudioManagerCallback = new LiveViewManagerCallback() {

        @Override
        public void onClick(View v, int index, Object data) {
            switch (index) {
                // For both outside taps and sends, this manager only closes the panel.
                case LiveStudioLayout_WriteDanmu.OnClick_OutSide:
                    removeWriteDanmuLayoutView();
                    break;
                case LiveStudioLayout_WriteDanmu.OnClick_SendDanmu:
                    removeWriteDanmuLayoutView();
                    break;
            }
        }
    };
    private LiveViewManagerCallback mComifrmLayoutLiveStudioManagerCallback = new LiveViewManagerCallback() {

        @Override
        public void onClick(View v, int index, Object data) {
            switch (index) {
                case LiveStudioLayout_Confirmfinish.OnClick_OK:
                    // Detaching disconnects the socket and removes the overlays before the Finish
                    // event is posted.
                    detachFromWindow();
                    EventBus.getDefault().post(new LiveStudioServiceEvent(LiveStudioServiceEvent.EventType_Finish, 0, 0, null));
                    break;
                case LiveStudioLayout_Confirmfinish.OnClick_OutSide:
                default:
                    break;
            }
            // Runs for every index. It is the only removal of this dialog, because removeAllView
            // skips it.
            removeConfirmFinishLayoutView();
        }
    };
    private LiveViewManagerCallback mPickColorLayoutLiveStudioManagerCallback = new LiveViewManagerCallback() {

        @Override
        public void onClick(View v, int index, Object data) {
            switch (index) {
                case LiveStudioLayout_PickColor.OnClick_OK:
                    // For OnClick_OK, data must be an Integer colour; any other index only closes
                    // the picker.
                    mDrawView.setColor((Integer) data);
                    break;
            }
            // Closes the picker for every index.
            removePickColorLayoutView();
        }
    };
    private LiveViewManagerCallback mSpeakerListLayoutLiveStudioManagerCallback = new LiveViewManagerCallback() {
        @Override
        public void onClick(View v, int index, Object data) {
            switch (index) {
                case LiveStudioLayout_SpeakerList.OnClick_OutSide:
                    // Closes the list without changing the entrance.
                    removeSpeakerListLayout();
                    break;
                case LiveStudioLayout_SpeakerList.OnClick_ToPlay:
                    // The entrance shows the chosen bean with both flags true, together with the
                    // current queue size, and the list then closes.
                    if(mLiveStudioLayout_SpeakerEntrance != null){
                        int count = (mLiveStudioLayout_SpeakerList == null || mLiveStudioLayout_SpeakerList.getLiveStudioSpeakerAdapter() == null) ? 0 : mLiveStudioLayout_SpeakerList.getLiveStudioSpeakerAdapter().getDatas().size();
                        mLiveStudioLayout_SpeakerEntrance.updateLiveAudioBean((LiveAudioBean)data, true, true, count);
                    }
                    removeSpeakerListLayout();
                    break;
                case LiveStudioLayout_SpeakerList.OnClick_ToDelete:
                    // Delete and shield change the entrance only when the affected bean is the one
                    // it is showing.
                    updateSpeakerEntranceView((LiveAudioBean)data);
                    break;
                case LiveStudioLayout_SpeakerList.OnClick_ToShield:
                    updateSpeakerEntranceView((LiveAudioBean)data);
                    break;
            }
        }
    };
    private LiveViewManagerCallback mSpeakerEntranceLayoutLiveStudioManagerCallback = new LiveViewManagerCallback() {
        @Override
        public void onClick(View v, int index, Object data) {
            switch (index) {
                case LiveStudioLayout_SpeakerEntrance.OnClick_Opt_Delete:
                    // OnClick_Opt_Delete and OnClick_Opt_PlayFinish both advance to the next queued
                    // speaker.
                    showNextSpeaker((LiveAudioBean)data);
                    break;
                case LiveStudioLayout_SpeakerEntrance.OnClick_Opt_More:
                    // Opens the full-screen speaker list.
                    addSpeakerListLayout();
                    break;
                case LiveStudioLayout_SpeakerEntrance.OnClick_Opt_PlayFinish:
                    showNextSpeaker((LiveAudioBean)data);
                    break;
            }
        }
    };

    private void refreshFloatingActionMenuAndDanmuView() {
        // Debounce: any pending run is cancelled before a new one is posted 800 ms out. Two scene
        // switches 300 ms apart give a single refresh 800 ms after the second.
        handler.removeCallbacks(refreshFloatingActionMenuAndDanmuViewRunnable);
        handler.postDelayed(refreshFloatingActionMenuAndDanmuViewRunnable, 800);
    }

    /**
     * Closes the menu with animation and refreshes the button once it is closed. It then removes
     * and re-adds the danmu list and speaker entrance, so their windows are added after any
     * preview or draw view created since.
     */
    private Runnable refreshFloatingActionMenuAndDanmuViewRunnable = new Runnable() {
        @Override
        public void run() {
            if (mFloatingActionMenu != null) {
                mFloatingActionMenu.close(true, new FloatingActionMenu.CloseMenuOnAnimationEndListener() {
                    @Override
                    public void execute() {
                        if(mFloatingActionButton != null)
                            mFloatingActionButton.refresh();
                    }
                });
            }
            removeDanmuListView();
            addDanmuListView();
            removeSpeakerEntranceLayout();
            addSpeakerEntranceLayout();
        }
    };

    private FloatingActionMenu.MenuStateChangeListener mSabMenuStateChangeListener = new FloatingActionMenu.MenuStateChangeListener() {

        @Override
        public void onMenuOpened(FloatingActionMenu menu) {
            // While the draw view is up, opening the menu hides the danmu list; otherwise opening
            // the menu adds it.
            if (isMarkViewAttached) {
                removeDanmuListView();
            } else {
                addDanmuListView();
            }
            startMenuMainActionViewAnimation(menu, true);
        }

        @Override
        public void onMenuClosed(FloatingActionMenu menu) {
            startMenuMainActionViewAnimation(menu, false);
        }
    };

    private void startMenuMainActionViewAnimation(FloatingActionMenu menu, boolean isOnOpened) {
        if (menu != null) {
            // +45° when the menu sits on the right and −45° otherwise. Opening rotates 0 to that
            // angle, and closing rotates it back to 0.
            int angle = (menu.isOnRight() ? 45 : -45);
            View mainActionView = menu.getMainActionView();
            PropertyValuesHolder pvhR;
            if (isOnOpened) {
                // The start rotation is set first, so each animation begins from a known angle
                // even if the previous one was cut short.
                mainActionView.setRotation(0f);
                pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, angle);
            } else {
                mainActionView.setRotation(angle);
                pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, 0f);
            }
            // The animator runs with its default duration and interpolator.
            ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(mainActionView, pvhR);
            animation.start();
        }
    }

    @SuppressWarnings("unused")
    private void startCameraActivity(Context ctx, int cameraType) {
        // An implicit intent carrying the camera type as an extra.
        Intent intent = new Intent("com.velnerix.hf");
        intent.addCategory("com.velnerix.hf.camera");
        intent.putExtra("CAMERATYPE", cameraType);
        // NEW_TASK lets startActivity succeed when ctx is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    private void updateSpeakerEntranceView(LiveAudioBean data){
        // Acts only when the entrance shows a bean with the same event_id, and reads the list's
        // adapter as it stands. The entrance then shows the queue head with the queue size, or
        // hides its options and sets state false, 0 when the queue is empty.
        if(mLiveStudioLayout_SpeakerEntrance != null && mLiveStudioLayout_SpeakerList != null
                && mLiveStudioLayout_SpeakerEntrance.getLiveAudioBean() != null
                && mLiveStudioLayout_SpeakerEntrance.getLiveAudioBean().event_id.equals(data.event_id))
        {
            LiveStudioSpeakerAdapter liveStudioSpeakerAdapter = mLiveStudioLayout_SpeakerList.getLiveStudioSpeakerAdapter();
            if(liveStudioSpeakerAdapter.getDatas().size() > 0){
                mLiveStudioLayout_SpeakerEntrance.updateLiveAudioBean(liveStudioSpeakerAdapter.getDatas().get(0), true, false, liveStudioSpeakerAdapter.getDatas().size());
            }else{
                mLiveStudioLayout_SpeakerEntrance.setSpeakerOptVisible(false);
                mLiveStudioLayout_SpeakerEntrance.updateSpeakerEntranceState(false, 0);
            }
        }
    }

    /**
     * Removes the finished or deleted bean, then advances. With a queue of A, B, C and A finished,
     * the queue becomes B, C and the entrance shows B with count 2.
     */
    private void showNextSpeaker(LiveAudioBean data){
        if(mLiveStudioLayout_SpeakerList != null){
            LiveStudioSpeakerAdapter liveStudioSpeakerAdapter = mLiveStudioLayout_SpeakerList.getLiveStudioSpeakerAdapter();
            if(liveStudioSpeakerAdapter != null)
                liveStudioSpeakerAdapter.remove(data);
            // An empty queue hides the speaker options and resets the entrance to false, 0.
            if(liveStudioSpeakerAdapter.getDatas().size() > 0){
                mLiveStudioLayout_SpeakerEntrance.updateLiveAudioBean(liveStudioSpeakerAdapter.getDatas().get(0), true, false, liveStudioSpeakerAdapter.getDatas().size());
            }else{
                mLiveStudioLayout_SpeakerEntrance.setSpeakerOptVisible(false);
                mLiveStudioLayout_SpeakerEntrance.updateSpeakerEntranceState(false, 0);
            }
        }
    }


    /**
     * Touches the layouts only through handler messages; the flags here only limit how many status
     * notices appear.
     */
    private MagicWebSocketConnectListener danMuListener =new MagicWebSocketConnectListener() {
        @Override
        public void onOpen(ServerHandshake handshakedata) {
            // A successful open ends the outage, so the next failure shows new notices.
            socketHasErr = false;
            socketHasReconnect = false;
            LogTools.i(TAG, "websocket open");
            // The notice is a danmu of type system_toast with the connected text, so it travels
            // the same handler path as chat.
            onDanmuReceive(new WSNotification("danmu", new LiveDanMu("system_toast", mContext.getString(R.string._live_danmu_connected))));
        }


        public void onMessage(String message) {
            socketHasErr = false;
            socketHasReconnect = false;
            try {
                // danmu and gift messages that carry data become danmu entries, online passes
                // data.count, audio passes data.audio, and any other type is ignored. Bad JSON, or
                // a missing type or data, throws into the catch, where the message is logged and
                // dropped.
                JSONObject json = new JSONObject(message);
                WSNotification nhead = new WSNotification(json);
                if(nhead != null){
                    // A danmu or gift with no data falls through to the checks below instead of
                    // being shown.
                    if((nhead.type.equals("danmu") || nhead.type.equals("gift")) && nhead.data != null){
                        onDanmuReceive(nhead);
                    }else if(nhead.type.equals("online")){
                        Message msg = Message.obtain();
                        msg.what = Msg_Type_Update_Info;
                        // data.count goes in arg1, so the handler receives it as an int.
                        msg.arg1 = nhead.data.count;
                        handler.sendMessage(msg);
                    }else if("audio".equals(nhead.type)) {
                        Message msg = Message.obtain();
                        msg.what = Msg_Type_ReceiveSpeaker;
                        msg.obj = nhead.data.audio;
                        handler.sendMessage(msg);
                    }
                }
            } catch (Throwable e) {
                Log.i("NotificationManager", "解析失败", e);
            }
        }

        public void onClose(int code, String reason, boolean remote) {
            LogTools.i(TAG, "websocket onclose:code:"+code+";reason:"+reason);
            // A notice appears only if no error is already recorded, so a close that follows an
            // error adds no second notice.
            if(!socketHasErr)
                onDanmuReceive(new WSNotification("danmu", new LiveDanMu("system_toast", mContext.getString(R.string._live_danmu_disconnected))));
            socketHasErr = true;
            // Reconnect_Socket is posted 5000 ms later, on every close, whether or not the notice
            // was shown.
            handler.sendEmptyMessageDelayed(Reconnect_Socket, 5000);
        }

        public void onError(Exception ex) {
            LogTools.i(TAG, "websocket onError:"+ex.getMessage());
            if(!socketHasErr)
                onDanmuReceive(new WSNotification("danmu", new LiveDanMu("system_toast",  mContext.getString(R.string._live_danmu_disconnected))));
            // The same 5 s post as onClose; the flag is set afterwards, with the same result.
            handler.sendEmptyMessageDelayed(Reconnect_Socket, 5000);
            socketHasErr = true;
        }

        public void onConnecting(int count) {
            // Shows the reconnecting notice once per outage, whatever the attempt count; an open
            // or a message resets it.
            if(!socketHasReconnect){
                onDanmuReceive(new WSNotification("danmu", new LiveDanMu("system_toast", mContext.getString(R.string._live_danmu_reconnecting))));
                socketHasReconnect = true;
            }
        }

    };
}
