/*
 * A panel for typing and sending a live danmu message, whose send bar is placed above the soft
 * keyboard. The submit button and the keyboard's send key both call submitDanmu. submitDanmu
 * checks that a MediaBean is set and the text is not blank, then hands the text to DanMuEngine;
 * the field is cleared only on a successful reply. After the view is attached, a Runnable checks
 * every 100 ms whether the keyboard is up. The first time it sees the keyboard, it positions and
 * shows the bar. When the keyboard closes, or never opens, it reports OnClick_OutSide to the
 * callback.
 */
package com.velnerix.widget.live;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnerix.bean.EmptyResponse;
import com.velnerix.bean.MediaBean;
import com.velnerix.engine.DanMuEngine;
import com.velnerix.huangfeng.R;
import com.velnerix.network.OnRequestListener;
import com.velnerix.util.AndroidUtils;
import com.velnerix.util.CommonUnity;
import com.velnerix.widget.WXEditText;

public class LiveStudioLayout_WriteDanmu extends LiveStudioLayout_AnimatorFrameLayout {

    private static final String TAG = "WriteDanmu";
    private WXEditText etComment;
    private ImageButton ibn_gift;
    private Button btn_submit_comment;
    private LinearLayout rlSend;

    private MediaBean mMediaBean;

    private LiveStudioLayerManager.LiveViewManagerCallback mLiveViewManagerCallback;

    public LiveStudioLayout_WriteDanmu(Context context) {
        super(context);
        init();
    }

    public LiveStudioLayout_WriteDanmu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LiveStudioLayout_WriteDanmu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LiveStudioLayout_WriteDanmu(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Returns the send bar found in assignViews, so this is null until init has run.
     */
    @Override
    protected View getContainer() {
        return rlSend;
    }

    private void init() {
        addView(View.inflate(getContext(), R.layout.layout_livestudio_writedanmu, null));
        assignViews();
        // A tap on this layout that no child consumes is reported as OnClick_SendDanmu with the
        // current text; nothing happens when no callback is set.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLiveViewManagerCallback != null) {
                    mLiveViewManagerCallback.onClick(v, OnClick_SendDanmu, etComment.getText().toString());
                }
            }
        });
    }

    protected void assignViews() {
        rlSend = (LinearLayout) findViewById(R.id.rl_send);
        // The bar starts hidden; the keyboard poll reveals it once the keyboard is seen.
        rlSend.setVisibility(INVISIBLE);
        etComment = (WXEditText) findViewById(R.id.et_comment);
        ibn_gift = (ImageButton) findViewById(R.id.ibn_gift);
        btn_submit_comment = (Button) findViewById(R.id.btn_submit_comment);

        ibn_gift.setVisibility(GONE);
        // Input is capped at 140 characters.
        etComment.setMaxLength(140);
        etComment.setLengthLimitEnableView(btn_submit_comment, 1);

        btn_submit_comment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submitDanmu(v);
            }
        });

        setETAction(etComment);
    }

    private void setETAction(final EditText et) {
        // SEND puts a send key on the keyboard; NO_EXTRACT_UI keeps the keyboard from opening its
        // full-screen editor, so this field stays in view.
        et.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // 监听键盘发送键
        et.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the send action is consumed; returning false for other actions leaves them
                // to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitDanmu(et);
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Does nothing until setmMediaBean has supplied a bean. Text that is blank after trimming,
     * such as "   ", shows a toast instead of sending.
     */
    private void submitDanmu(View v) {
        if (mMediaBean != null) {
            if (TextUtils.isEmpty(etComment.getText().toString().trim())) {
                CommonUnity
                        .showToast(getContext(), R.string._live_danmu_empty);
            } else {
                // The untrimmed text is sent, with the bean's video_id as the event id.
                sendBarrage(mMediaBean.video_id, etComment.getText().toString());
            }
        }
    }

    /**
     * A null reply or one whose isSuccess is false goes through loadDataError(null), so it shows
     * the same toast as a request failure; the text is cleared only on success.
     */
    public void sendBarrage(String event_id, String text) {
        DanMuEngine.send(event_id, text, -1.0F, new
                OnRequestListener<EmptyResponse>() {
                    @Override
                    public void loadDataSuccess(EmptyResponse t) {
                        if (t == null || !t.isSuccess()) {
                            loadDataError(null);
                        } else {
                            etComment.setText("");
                        }
                    }

                    @Override
                    public void loadDataError(Throwable e) {
                        CommonUnity.showToast(
                                getContext(),
                                R.string._live_danmu_send_fail);
                    }
                });
    }

    public WXEditText getEtComment() {
        return etComment;
    }

    public Button getBtn_submit_comment() {
        return btn_submit_comment;
    }

    public void setLiveViewManagerCallback(LiveStudioLayerManager.LiveViewManagerCallback LiveViewManagerCallback) {
        this.mLiveViewManagerCallback = LiveViewManagerCallback;
    }

    public void setmMediaBean(MediaBean mMediaBean) {
        this.mMediaBean = mMediaBean;
    }

    /**
     * Created during construction, so the poll runs on the thread that built the view.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onAttachedToWindow() {
        mHandler.postDelayed(checkInputMethodSate, 100);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the poll and clears both flags, so the next attach repeats the show sequence.
        mHandler.removeCallbacks(checkInputMethodSate);
        mIsInputMethodShowed = false;
        mIsLayoutShowed = false;
        super.onDetachedFromWindow();
    }

    /**
     * Set once the keyboard is first seen and stays set, so a later check without the keyboard
     * counts as the keyboard closing.
     */
    private boolean mIsInputMethodShowed;
    /**
     * Ensures the bar is positioned and shown only once per attach.
     */
    private boolean mIsLayoutShowed;
    /**
     * Counts checks made before the keyboard first appears; it is reset when the keyboard is seen
     * or when polling gives up.
     */
    private int retryCount = 0;
    // 轮询检测软键盘是否弹出，弹出后将布局移到键盘上方，收起后通知回调
    private Runnable checkInputMethodSate = new Runnable() {
        @Override
        public void run() {
            boolean isInputMethodReallyShowed = false;
            Rect r = new Rect();
            getWindowVisibleDisplayFrame(r);
            int screenHeight = AndroidUtils.getScreenHeight(getContext());
            // The keyboard counts as shown when the visible frame ends more than 100 px above the
            // screen height, e.g. screen 1920, frame bottom 1100, difference 820.
            int heightDifference = screenHeight - r.bottom;
            if (heightDifference > 100) {
                isInputMethodReallyShowed = true;

                mIsInputMethodShowed = true;
            }

            if (mIsInputMethodShowed) {
                if (!mIsLayoutShowed) {
                    int[] ltop = new int[2];
                    getLocationOnScreen(ltop);
                    // Screen height minus keyboard height minus dip2px(64) minus this view's top;
                    // with 1920, 820, 192 and top 0 this gives 908, leaving the bar's top 192 px
                    // above the keyboard.
                    int topmargin = AndroidUtils.getScreenHeight(getContext()) - heightDifference - AndroidUtils.dip2px(getContext(), 64) - ltop[1];
                    prepare(topmargin, true);
                    show(LayoutType.HalfTop);
                    mIsLayoutShowed = true;
                }

                // While the keyboard stays up the poll continues; once it closes, the callback
                // gets OnClick_OutSide and polling stops.
                if (isInputMethodReallyShowed) {
                    mHandler.postDelayed(checkInputMethodSate, 100);
                    retryCount = 0;
                } else {
                    mLiveViewManagerCallback.onClick(etComment, OnClick_OutSide, null);
                }
            } else {
                // Counts 0 to 10 repost the check; the twelfth check without a keyboard, about 1.2
                // s after attach, gives up.
                if (retryCount > 10) {
                    retryCount = 0;
                    mLiveViewManagerCallback.onClick(etComment, OnClick_OutSide, null);
                } else {
                    mHandler.postDelayed(checkInputMethodSate, 100);
                    Log.e(TAG, "cmm-->showInputMethod failed, retryCount: " + retryCount);
                    retryCount++;
                }
            }
        }
    };

    /**
     * Action codes passed as the second argument of the callback's onClick.
     */
    public static final int OnClick_OutSide = 0;
    public static final int OnClick_SendDanmu = 1;
}
