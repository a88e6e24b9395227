/*
 * Builds a panel of scene choices in code: front camera, back camera, screen, and screen with
 * front or back camera. Which choices appear depends on the number of cameras, the camera's facing
 * and the Android version. Each choice is a cell made by initDialogLayout and carries a ButtonType
 * id. One shared listener maps that id to an OnClick_* code and sends it to the
 * LiveViewManagerCallback. A tap on the outer view sends OnClick_OutSide. The msl_container starts
 * invisible, is handed to the animating superclass through getContainer, and each change in its
 * size calls prepare with the new height.
 */
package com.velnerix.widget.live;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnerix.huangfeng.R;
import com.velnerix.util.AndroidUtils;
import com.velnerix.weiget.CircularButton;
import com.velnerix.widget.MonitorSizeLayout;
import com.velnerix.widget.cameraview.CameraWrapper;
import com.velnerix.widget.util.ButtonType;

public class LiveStudioLayout_SwitchSence extends LiveStudioLayout_AnimatorFrameLayout {
    /**
     * Codes sent as the second argument of LiveViewManagerCallback.onClick; none of them carries a
     * bean.
     */
    public static final int OnClick_OutSide = 0;
    public static final int OnClick_Camera_Front = 1;
    public static final int OnClick_Camera_Back = 2;
    public static final int OnClick_Screen = 3;
    public static final int OnClick_Screen_Camera_Front = 4;
    public static final int OnClick_Screen_Camera_Back = 5;

    private static final String TAG = "LiveStudioLayout_SwitchSence";
    /**
     * Filled in by getSwitchSenceEventView; it stays null if that method returns early.
     */
    private MonitorSizeLayout msl_container;
    private LiveStudioLayerManager.LiveViewManagerCallback mLiveViewManagerCallback;


    public LiveStudioLayout_SwitchSence(Context context) {
        super(context);
        init();
    }

    public LiveStudioLayout_SwitchSence(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LiveStudioLayout_SwitchSence(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LiveStudioLayout_SwitchSence(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    protected View getContainer() {
        // Gives the superclass the inflated container, or null when inflation did not happen.
        return msl_container;
    }


    private void init() {
        addView(getSwitchSenceEventView());
        // Each option cell has its own listener, so a tap on a cell is not also sent as
        // OnClick_OutSide.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLiveViewManagerCallback != null) {
                    mLiveViewManagerCallback.onClick(v, OnClick_OutSide, null);
                }
            }
        });
    }

    /**
     * Returns null when there is no context or when inflation throws.
     */
    private View getSwitchSenceEventView() {
        Context context = getContext();
        if (context == null)
            return null;
        View view = null;
        try {
            view = inflate(context, R.layout.layout_livestudio_switchsence, null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (view == null)
            return null;
        msl_container = (MonitorSizeLayout) view.findViewById(R.id.msl_container);
        // The container starts hidden and is passed to the superclass through getContainer.
        msl_container.setVisibility(View.INVISIBLE);
        msl_container.setSizeChangeListener(new MonitorSizeLayout.SizeChangeListener() {
            @Override
            public void sizeChanged(int w, int h, int oldw, int oldh) {
                // Only the new height is passed on; the width and the old size are ignored.
                prepare(h);
            }
        });
        LinearLayout container = (LinearLayout) view.findViewById(R.id.dialogContainer);
        container.setOrientation(LinearLayout.VERTICAL);

        OnClickListener ls = getSceneClickListener();


        // Group 1 is the first row; group 2 exists only on the two-camera path above KitKat.
        LinearLayout containerGroup1, containerGroup2;
        containerGroup1 = new LinearLayout(getContext());
        containerGroup1.setOrientation(LinearLayout.HORIZONTAL);
        container.addView(containerGroup1);
        // ButtonType 中 13~17 的常量为各选项的 view id,在 getSceneClickListener 中转换为点击类型
        LinearLayout sence_camera_front = initDialogLayout(context, ButtonType.CAMERA_FRONT_POSITION, R.drawable.live_sence_camera_front, R.string._livesence_camera_front, ls);
        LinearLayout sence_camera_back = initDialogLayout(context, ButtonType.CAMERA_BACK_POSITION, R.drawable.live_sence_camera_back, R.string._livesence_camera_back, ls);
        LinearLayout sence_screen_camera_front = initDialogLayout(context, ButtonType.SCREEN_CAMERA_FRONT_POSITION, R.drawable.live_sence_screen_camera_front, R.string._livesence_screen_camera_front, ls);
        LinearLayout sence_screen_camera_back = initDialogLayout(context, ButtonType.SCREEN_CAMERA_BACK_POSITION, R.drawable.live_sence_screen_camera_back, R.string._livesence_screen_camera_back, ls);
        // A placeholder with the same id, icon and text as the screen-with-back-camera cell; it is
        // made invisible below.
        LinearLayout empty = initDialogLayout(context, ButtonType.SCREEN_CAMERA_BACK_POSITION, R.drawable.live_sence_screen_camera_back, R.string._livesence_screen_camera_back, ls);
        LinearLayout sence_screen = initDialogLayout(context, ButtonType.SCREEN_POSITION, R.drawable.live_sence_screen, R.string._text_rec_screen, ls);


        // Example with two cameras above KitKat: row 1 is front, back, screen; row 2 is
        // screen+front, screen+back, blank. Two cameras on KitKat or lower give one row:
        // screen+front, screen+back, screen. One camera gives only the options for its facing. No
        // camera gives only screen.
        if (CameraWrapper.getCameraNum() >= 2) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                containerGroup2 = new LinearLayout(getContext());
                containerGroup2.setOrientation(LinearLayout.HORIZONTAL);
                container.addView(containerGroup2);


                containerGroup1.addView(sence_camera_front);
                containerGroup1.addView(sence_camera_back);


                containerGroup2.addView(sence_screen_camera_front);
                containerGroup2.addView(sence_screen_camera_back);
                containerGroup2.addView(empty);
                // INVISIBLE keeps the cell's weighted space, so row 2 splits into three equal
                // thirds, like row 1.
                empty.setVisibility(INVISIBLE);
            } else {
                containerGroup1.addView(sence_screen_camera_front);
                containerGroup1.addView(sence_screen_camera_back);
            }
        } else if (CameraWrapper.getCameraNum() == 1) {
            CameraInfo cameraInfo = new CameraInfo();
            try {
                // If getCameraInfo throws, or the facing is neither front nor back, no camera cell
                // is added and only the screen cell remains.
                Camera.getCameraInfo(0, cameraInfo);
                if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        // Cells that show only the camera are added only above KitKat; the
                        // screen+camera cell is always added.
                        containerGroup1.addView(sence_camera_front);
                    }
                    containerGroup1.addView(sence_screen_camera_front);
                } else if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        containerGroup1.addView(sence_camera_back);
                    }
                    containerGroup1.addView(sence_screen_camera_back);
                }
            } catch (Exception e) {
            }
        }


        // The screen cell ends the first row on every path.
        containerGroup1.addView(sence_screen);
        return view;
    }

    private OnClickListener getSceneClickListener() {

        // One listener serves every cell and reads the clicked cell's id, which initDialogLayout
        // set to the btnId.
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ButtonType camera and screen ids map to the OnClick_* codes. Any other id
                // keeps the starting value OnClick_Camera_Front.
                int onclickType = OnClick_Camera_Front;
                switch (v.getId()) {
                    case ButtonType.CAMERA_FRONT_POSITION:
                        onclickType = OnClick_Camera_Front;
                        break;
                    case ButtonType.CAMERA_BACK_POSITION:
                        onclickType = OnClick_Camera_Back;
                        break;
                    case ButtonType.SCREEN_POSITION:
                        onclickType = OnClick_Screen;
                        break;
                    case ButtonType.SCREEN_CAMERA_FRONT_POSITION:
                        onclickType = OnClick_Screen_Camera_Front;
                        break;
                    case ButtonType.SCREEN_CAMERA_BACK_POSITION:
                        onclickType = OnClick_Screen_Camera_Back;
                        break;
                    default:
                        break;
                }
                if (mLiveViewManagerCallback != null) {
                    // The clicked cell goes out as the view, with no bean.
                    mLiveViewManagerCallback.onClick(v, onclickType, null);
                }
            }
        };
    }

    /**
     * 生成一个场景选项 View
     *
     * @param btnId           用于后期 跟随 控件附带的信息
     * @param background      控件的图标
     * @param tvName          控件的文字
     */
    private LinearLayout initDialogLayout(Context context, int btnId, int background, int tvName, View.OnClickListener onClickListener) {
        // Width 0 with weight 1 makes the cells in a row share its width equally, e.g. three cells
        // each take a third.
        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        // The icon is a fixed 52dp square, converted to pixels for the screen density.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(AndroidUtils.dip2px(context, 52), AndroidUtils.dip2px(context, 52));
        buttonParams.gravity = Gravity.CENTER;
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.topMargin = AndroidUtils.dip2px(context, 10);
        textParams.gravity = Gravity.CENTER;
        CircularButton btn = new CircularButton(context);
        // Making the icon non-clickable lets taps fall through to the cell, which holds the
        // listener.
        btn.setClickable(false);
        btn.setId(btnId);
        btn.setButtonColor(0xff6ed401);
        btn.setImageDrawable(getContext().getResources().getDrawable(background));
        TextView textView = new TextView(context);
        textView.setText(tvName);
        textView.setSingleLine();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setTextColor(context.getResources().getColor(R.color.main_color_dark_level3));
        TextPaint paint = textView.getPaint();
        paint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
        paint.setDither(true);
        paint.setAntiAlias(true);

        // The top and bottom padding reuse the label's 10dp top margin, so the space around the
        // content matches.
        layout.setPadding(0, textParams.topMargin, 0, textParams.topMargin);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(layoutParams);
        layout.addView(btn, buttonParams);
        layout.addView(textView, textParams);
        layout.setOnClickListener(onClickListener);
        // The cell gets the same btnId as its icon, so the listener's getId on the cell gives the
        // ButtonType value.
        layout.setId(btnId);
        layout.setBackgroundResource(R.drawable.tran_click_bg_on_main_bg);
        return layout;
    }


    public void setLiveViewManagerCallback(LiveStudioLayerManager.LiveViewManagerCallback mLiveViewManagerCallback) {
        this.mLiveViewManagerCallback = mLiveViewManagerCallback;
    }
}
