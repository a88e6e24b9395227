/*
 * A RelativeLayout header bar with three slots (left, middle and right), each a ViewGroup found in
 * an inflated layout and each holding at most one child. The constructor reads styled attributes
 * (background flag, title alignment, back icon and background colour) before inflating.
 * onFinishInflate, the framework's last inflation step, then applies the background and installs a
 * left icon that finishes the hosting Activity. The icon and title setters build their ImageView
 * or TextView lazily from small layouts and reuse it on later calls. They attach it through the
 * slot setters, which clear the slot first.
 */
package com.velnerix.weiget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.IntDef;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnerix.util.StringUtils;

/**
 * 头部导航条
 */
public class NavigationBar extends RelativeLayout {
    /**
     * 是否显示背景
     */
    private boolean showBackground = true;
    /**
     * 标题文字的显示位置，居左，居中，居右
     */
    private int textAlign = 2;
    /**
     * Stays null when the backIcon attribute is absent, in which case onFinishInflate falls back
     * to the bundled back drawable.
     */
    private Drawable backIcon = null;
    @ColorInt
    private int bgColor = getResources().getColor(R.color.wx_wid_main_color);

    private TextView mMiddleView;
    private TextView mRightTextView;
    private ImageView mLeftView;
    private ImageView mRightView;

    /**
     * Assigned only in onFinishInflate, so the clearBackground methods do nothing before then.
     */
    private View viewContainer;

    private ViewGroup mFlNaviLeft;
    private ViewGroup mFlNaviMid;
    private ViewGroup mFlNaviRight;


    public NavigationBar(Context context) {
        this(context, null);
    }

    public NavigationBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // With null attrs, as passed by the shorter constructors, every read below returns its
        // given default.
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.NavigationBar);
        showBackground = mTypedArray.getBoolean(R.styleable.NavigationBar_showBackground, true);
        textAlign = mTypedArray.getInteger(R.styleable.NavigationBar_textAlign, textAlign);
        backIcon = mTypedArray.getDrawable(R.styleable.NavigationBar_backIcon);
        bgColor = mTypedArray.getColor(R.styleable.NavigationBar_bgColor, bgColor);
        // A TypedArray must be recycled once read; every value has already been copied into a
        // field.
        mTypedArray.recycle();

        init(context, attrs);
    }

    /**
     * 填充布局
     */
    private void init(Context context, AttributeSet attrs) {
        // Inflates into this bar itself, so the slot ids are found among its own children.
        inflate(context, R.layout.wx_wid_navigationbar_navigation_bar, this);
        mFlNaviLeft = (ViewGroup) findViewById(R.id.fl_navi_left);
        mFlNaviMid = (ViewGroup) findViewById(R.id.fl_navi_mid);
        mFlNaviRight = (ViewGroup) findViewById(R.id.fl_navi_right);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        viewContainer = (View) findViewById(R.id.viewContainer);

        // Uses the flag read in the constructor: false removes the container background, and true
        // paints it with bgColor.
        if (!showBackground) {
            clearBackground();
        } else {
            viewContainer.setBackgroundColor(bgColor);
        }

        // Looks the slots up again after inflation has finished, so the fields point at the final
        // child views.
        mFlNaviLeft = (ViewGroup) findViewById(R.id.fl_navi_left);
        mFlNaviMid = (ViewGroup) findViewById(R.id.fl_navi_mid);
        mFlNaviRight = (ViewGroup) findViewById(R.id.fl_navi_right);

        /**
         * 默认一个返回键
         */
        if (backIcon != null) {
            // The default back action only finishes the context when it is an Activity that is not
            // already finishing. Any other context, such as a wrapper, makes the click do nothing.
            setLeftIcon(backIcon, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = getContext();
                    if (context instanceof Activity) {
                        Activity act = (Activity) context;
                        if (!act.isFinishing()) {
                            act.finish();
                        }
                    }
                }
            });
        } else {
            setLeftIcon(R.drawable.wx_wid_navigationbar_icon_head_back, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = getContext();
                    if (context instanceof Activity) {
                        Activity act = (Activity) context;
                        if (!act.isFinishing()) {
                            act.finish();
                        }
                    }
                }
            });
        }
    }

    /**
     * 设置左边图标
     *
     * @param icon
     * @param listener
     */
    public void setLeftIcon(Drawable icon, OnClickListener listener) {
        // Reuses mLeftView when it exists. The view is attached only when it has no parent, so
        // repeated calls just swap its drawable and listener. If setLeftView put another view in
        // the slot, the detached icon is attached again here.
        mLeftView = getImageView(mLeftView, icon, listener);
        if (mLeftView != null && mLeftView.getParent() == null) {
            setLeftView(mLeftView);
        }
    }

    /**
     * 设置左边图标
     *
     * @param resId
     * @param listener
     */
    public void setLeftIcon(int resId, OnClickListener listener) {
        // A resId of 0 yields a null drawable, which leaves the left slot unchanged.
        setLeftIcon(getDrawable(resId), listener);
    }

    /**
     * 设置左边图标
     *
     * @param icon
     * @param listener
     */
    public void setLeftIcon(Bitmap icon, OnClickListener listener) {
        // Passing the resources lets the BitmapDrawable use the display density.
        setLeftIcon(new BitmapDrawable(getResources(), icon), listener);
    }

    /**
     * 设置右边图标
     *
     * @param icon
     * @param listener
     */
    public void setRightIcon(Drawable icon, OnClickListener listener) {
        // Same reuse rules as the left icon, but it shares the right slot with the right title, so
        // each replaces the other.
        mRightView = getImageView(mRightView, icon, listener);
        if (mRightView != null && mRightView.getParent() == null) {
            setRightView(mRightView);
        }
    }

    /**
     * 设置右边图标
     *
     * @param resId
     * @param listener
     */
    public void setRightIcon(int resId, OnClickListener listener) {
        setRightIcon(getDrawable(resId), listener);
    }

    /**
     * 设置右边图标
     *
     * @param icon
     * @param listener
     */
    public void setRightIcon(Bitmap icon, OnClickListener listener) {
        setRightIcon(new BitmapDrawable(getResources(), icon), listener);
    }

    /**
     * 设置右边标签
     *
     * @param title
     * @param listener
     */
    public void setRightTitle(CharSequence title, OnClickListener listener) {
        // Nothing changes when StringUtils.isEmpty reports the title empty.
        if (!StringUtils.isEmpty(title)) {
            if (mRightTextView == null) {
                // Inflated with a null root and created only once, then reused on later calls.
                mRightTextView = (TextView) inflate(getContext(), R.layout.wx_wid_navigationbar_navigation_bar_text, null);
            }
            if (mRightTextView != null && mRightTextView.getParent() == null) {
                setRightView(mRightTextView);
            }
            if (mRightTextView != null) {
                mRightTextView.setText(StringUtils.addUnderline(title));
                // A null listener keeps any listener set earlier.
                if (listener != null) {
                    mRightTextView.setOnClickListener(listener);
                }
            }
        }
    }

    /**
     * 设置右边标签
     *
     * @param resId
     * @param listener
     */
    public void setRightTitle(int resId, OnClickListener listener) {
        setRightTitle(getContext().getText(resId), listener);
    }

    /**
     * 设置中间标题
     *
     * @param title
     */
    public void setTitle(CharSequence title) {
        // The title view is created and attached only on the first non-empty title. Later calls
        // only replace its text.
        if (!StringUtils.isEmpty(title)) {
            if (mMiddleView == null) {
                mMiddleView = (TextView) inflate(getContext(), R.layout.wx_wid_navigationbar_navigation_bar_title, null);
                if (mMiddleView != null) {
                    setMiddleView(mMiddleView);
                }
            }
            if (mMiddleView != null) {
                mMiddleView.setText(title);
            }
        }
    }

    /**
     * 设置中间标题
     *
     * @param resId
     */
    public void setTitle(int resId) {
        setTitle(getContext().getText(resId));
    }

    /**
     * 更新左侧图标
     *
     * @param icon
     */
    public void updateLeftIcon(Drawable icon) {
        // Only swaps the drawable of an existing left icon; the listener is left unchanged, and a
        // null icon is ignored.
        if (mLeftView != null && icon != null) {
            mLeftView.setImageDrawable(icon);
        }
    }

    /**
     * 获得左右按钮视图
     *
     * @param imageView
     * @param icon
     * @param listener
     * @return
     */
    private ImageView getImageView(ImageView imageView, Drawable icon, OnClickListener listener) {
        // The parameter holds mLeftView for left icons and mRightView for right icons. With a null
        // icon, the given view is returned untouched, even if it is null.
        if (icon != null) {
            if (imageView == null) {
                imageView = (ImageView) inflate(getContext(), R.layout.wx_wid_navigationbar_navigation_bar_image, null);
            }
            if (imageView != null) {
                imageView.setImageDrawable(icon);
                if (listener != null) {
                    imageView.setOnClickListener(listener);
                }
            }
        }
        return imageView;
    }

    /**
     * 兼容api21以上的版本
     *
     * @param resId
     * @return
     */
    private Drawable getDrawable(int resId) {
        if (resId == 0) {
            return null;
        }
        Drawable drawable = null;
        // Context.getDrawable exists from API 21, so older versions read the drawable through
        // Resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = getContext().getDrawable(resId);
        } else {
            drawable = getResources().getDrawable(resId);
        }
        return drawable;
    }

    //////////////////////////////////////////////
    ////////////////////////////////////////////// 左中右三部分的View设置
    //////////////////////////////////////////////

    /**
     * 设置中间标题
     *
     * @param view
     */
    public void setMiddleView(View view) {
        // Clearing first keeps the slot at a single child; passing null just empties it.
        mFlNaviMid.removeAllViews();
        if (view != null) {
            mFlNaviMid.addView(view);
        }
    }

    /**
     * 获取中间标题视图，如果有的话
     */
    public View getMiddleView() {
        // Returns the slot's first child, or null when the slot is empty.
        return mFlNaviMid.getChildCount() > 0 ? mFlNaviMid.getChildAt(0) : null;
    }

    /**
     * 设置中间标题视图是否可见
     */
    public void setMiddleVisibility(@Visibility int visibility) {
        // Affects the whole slot, not only its current child.
        mFlNaviMid.setVisibility(visibility);
    }

    /**
     * 设置左侧视图
     *
     * @param view
     */
    public void setLeftView(View view) {
        mFlNaviLeft.removeAllViews();
        if (view != null) {
            mFlNaviLeft.addView(view);
        }
    }

    /**
     * 获取左侧视图，如果有的话
     */
    public View getLeftView() {
        return mFlNaviLeft.getChildCount() > 0 ? mFlNaviLeft.getChildAt(0) : null;
    }

    /**
     * 设置左侧标题是否可见
     */
    public void setLeftVisibility(@Visibility int visibility) {
        mFlNaviLeft.setVisibility(visibility);
    }

    /**
     * 设置右侧视图
     *
     * @param view
     */
    public void setRightView(View view) {
        mFlNaviRight.removeAllViews();
        if (view != null) {
            mFlNaviRight.addView(view);
        }
    }

    /**
     * 获取右侧标题视图，如果有的话
     */
    public View getRightView() {
        return mFlNaviRight.getChildCount() > 0 ? mFlNaviRight.getChildAt(0) : null;
    }

    /**
     * 设置右侧标题是否可见
     */
    public void setRightVisibility(@Visibility int visibility) {
        mFlNaviRight.setVisibility(visibility);
    }

    /**
     * 去除背景色
     */
    public void clearBackground() {
        // A resource id of 0 removes the container background.
        clearBackground(0);
    }

    public void clearBackground(int colorId) {
        if (viewContainer != null) {
            viewContainer.setBackgroundResource(colorId);
        }
    }

    public void hideLine(boolean hideTopLineView, boolean hideBottomLineView) {
        if (hideTopLineView) {
            // INVISIBLE keeps the line's space in the layout. Passing false leaves a line as it is
            // and does not show it again.
            findViewById(R.id.view_top_line).setVisibility(View.INVISIBLE);
        }
        if (hideBottomLineView) {
            findViewById(R.id.view_bottom_line).setVisibility(INVISIBLE);
        }
    }

    /**
     * 设置标题居左显示
     */
    public void setTitleAlignLeft() {
        // Does nothing until setTitle has created the title view, so call it afterwards.
        if (mMiddleView != null)
            mMiddleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    }

    /**
     * 设置标题居右显示
     */
    public void setTitleAlignRight() {
        if (mMiddleView != null)
            mMiddleView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    }

    /**
     * Restricts the visibility setters to these three View constants.
     */
    @IntDef({VISIBLE, INVISIBLE, GONE})
    public @interface Visibility {
    }


}
