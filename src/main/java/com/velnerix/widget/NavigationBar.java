/*
 * A title bar split into left, middle and right containers from the navigation_bar layout, where
 * each container shows at most one view and the set*View methods replace it wholesale. Icon and
 * title setters inflate their ImageView or TextView lazily from small layouts and keep it in a
 * field so that later calls reuse it. They then hand that view to the matching container. Once
 * inflation finishes, a back icon goes on the left that calls onBackPressed on the hosting
 * Activity.
 */
package com.velnerix.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.IntDef;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnerix.huangfeng.R;
import com.velnerix.util.StringUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class NavigationBar extends RelativeLayout {

	/**
	 * Limits the visibility setters to the three View constants for lint checks; with SOURCE
	 * retention it leaves nothing at runtime.
	 */
	@IntDef({View.VISIBLE, View.INVISIBLE, View.GONE})
	@Retention(RetentionPolicy.SOURCE)
	public @interface Visibility {}

	//左导航容器
	private ViewGroup mFlNaviLeft;
	//中间导航容器
	private ViewGroup mFlNaviMid;
	//右导航容器
	private ViewGroup mFlNaviRight;

	private ImageView mLeftView;
	private ImageView mRightView;
	private TextView mRightTextView;
	private TextView mMiddleView;
	private ImageView mMiddleImageView;

	public NavigationBar(Context context) {
		this(context, null);
	}

	public NavigationBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	/**
	 * Every constructor chains here, so the container fields are set before any public method can
	 * run; the setters and getters dereference them without checks.
	 */
	private void init(Context context, AttributeSet attrs) {
		inflate(context, R.layout.navigation_bar, this);
		mFlNaviLeft = (ViewGroup) findViewById(com.velnerix.base.R.id.fl_navi_left);
		mFlNaviMid = (ViewGroup) findViewById(com.velnerix.base.R.id.fl_navi_mid);
		mFlNaviRight = (ViewGroup) findViewById(com.velnerix.base.R.id.fl_navi_right);
	}

	@Override
	protected void onFinishInflate() {
		// The container fields are also assigned in init, so the setters and getters below work
		// whether or not this has run.
		super.onFinishInflate();

		mFlNaviLeft = (ViewGroup) findViewById(com.velnerix.base.R.id.fl_navi_left);
		mFlNaviMid = (ViewGroup) findViewById(com.velnerix.base.R.id.fl_navi_mid);
		mFlNaviRight = (ViewGroup) findViewById(com.velnerix.base.R.id.fl_navi_right);

		//默认显示返回按钮
		setLeftIcon(R.drawable.icon_head_back, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back action only fires when the bar's context is itself an Activity that is
				// not already finishing; with any other context the tap does nothing.
				Context context = getContext();
				if (context instanceof Activity) {
					final Activity act = (Activity)context;
					if(!act.isFinishing()) {
						act.onBackPressed();
					}
				}
			}
		});
	}

	/**
	 * The icon is attached only when it has no parent. For example, after setLeftView(other) has
	 * emptied the container, the icon's parent is null again, so the next setLeftIcon puts it back
	 * in place of other; while it is still attached, only its image and listener change.
	 */
	public void setLeftIcon(Drawable icon, OnClickListener listener) {
		mLeftView = getImageView(mLeftView, icon, listener);
		if(mLeftView !=null && mLeftView.getParent() == null) {
			setLeftView(mLeftView);
		}
	}

	/**
	 * Resource id 0 maps to a null drawable, which leaves the current left view as it is.
	 */
	public void setLeftIcon(@DrawableRes int resId, OnClickListener listener) {
		setLeftIcon(getDrawable(resId), listener);
	}

	/**
	 * The wrapper is never null, so even a null bitmap reaches the ImageView and replaces its
	 * image.
	 */
	public void setLeftIcon(Bitmap icon, OnClickListener listener) {
		setLeftIcon(new BitmapDrawable(getResources(), icon), listener);
	}

	/**
	 * Same rule on the right container; because setRightTitle also fills it, whichever of the two
	 * runs last (with a non-null icon here) is shown.
	 */
	public void setRightIcon(Drawable icon, OnClickListener listener) {
		mRightView = getImageView(mRightView, icon, listener);
		if(mRightView !=null && mRightView.getParent() == null) {
			setRightView(mRightView);
		}
	}

	public void setRightIcon(@DrawableRes int resId, OnClickListener listener) {
		setRightIcon(getDrawable(resId), listener);
	}

	public void setRightIcon(Bitmap icon, OnClickListener listener) {
		setRightIcon(new BitmapDrawable(getResources(), icon), listener);
	}

	/**
	 * 改变导航栏右边文字
	 * @param title
	 * @param listener
	 */
	public void setRightTitle(CharSequence title, OnClickListener listener) {
		// Empty titles change nothing; a non-empty one reuses the single TextView, keeps its old
		// listener when listener is null, and always takes the right container, removing any icon
		// there.
		if(!StringUtils.isEmpty(title)) {
			if(mRightTextView == null) {
				mRightTextView = (TextView) inflate(getContext(), R.layout.navigation_bar_text, null);
			}
			if(mRightTextView != null) {
				mRightTextView.setText(title);
				if(listener != null) {
					mRightTextView.setOnClickListener(listener);
				}
				setRightView(mRightTextView);
			}
		}
	}

	public void setRightTitle(@StringRes int resId, OnClickListener listener) {
		setRightTitle(getContext().getText(resId), listener);
	}

	/**
	 * The view is put in the middle container only when first created; later calls only change its
	 * text, even if another view has since taken the container.
	 */
	public void setTitle(CharSequence title) {
		if(!StringUtils.isEmpty(title)) {
			if(mMiddleView == null) {
				mMiddleView = (TextView) inflate(getContext(), R.layout.navigation_bar_title, null);
				if(mMiddleView != null) {
					setMiddleView(mMiddleView);
				}
			}
			if(mMiddleView != null) {
				mMiddleView.setText(title);
			}
		}
	}

	/**
	 * Same lazy pattern with its own ImageView field, so the text and image titles are two
	 * separate views competing for the one middle container.
	 */
	public void setTitle(Drawable icon) {
		if(icon != null) {
			if(mMiddleImageView == null) {
				mMiddleImageView = (ImageView)inflate(getContext(), R.layout.navigation_bar_image, null);
				if(mMiddleImageView != null) {
					setMiddleView(mMiddleImageView);
				}
			}
			if(mMiddleImageView != null) {
				mMiddleImageView.setImageDrawable(icon);
			}
		}
	}

	public void setTitle(@StringRes int resId) {
		setTitle(getContext().getText(resId));
	}

	/**
	 * Shared by the left and right icons, each passing its current view. With a null icon it
	 * returns the existing view unchanged, which may be null.
	 */
	private ImageView getImageView(ImageView imageView, Drawable icon, OnClickListener listener) {
		if(icon != null) {
			if(imageView == null) {
				imageView = (ImageView) inflate(getContext(), R.layout.navigation_bar_image, null);
			}
			if(imageView != null) {
				imageView.setImageDrawable(icon);
				if(listener != null) {
					imageView.setOnClickListener(listener);
				}
			}
		}
		return imageView;
	}

	/**
	 * From Lollipop on it resolves through the Context, which applies its theme; before that
	 * through Resources.
	 */
	private Drawable getDrawable(int resId) {
		if(resId == 0) {
			return null;
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return getContext().getDrawable(resId);
		} else {
			return getResources().getDrawable(resId);
		}
	}

	/**
	 * Each set*View method empties its container first, so passing null clears that side.
	 */
	public void setMiddleView(View view) {
		mFlNaviMid.removeAllViews();
		if(view!=null) {
			mFlNaviMid.addView(view);
		}
	}

	public View getMiddleView() {
		if(mFlNaviMid.getChildCount()>0) {
			return mFlNaviMid.getChildAt(0);
		}
		return null;
	}

	public void setMiddleVisibility(@Visibility int visibility) {
		mFlNaviMid.setVisibility(visibility);
	}

	/**
	 * Only horizontal padding can be set; top and bottom are forced to 0.
	 */
	public void setMiddlePadding(int left, int right) {
		mFlNaviMid.setPadding(left, 0, right, 0);
	}

	public void setLeftView(View view) {
		mFlNaviLeft.removeAllViews();
		if(view!=null) {
			mFlNaviLeft.addView(view);
		}
	}

	public void setLeftView(View view, ViewGroup.LayoutParams params) {
		mFlNaviLeft.removeAllViews();
		if(view!=null) {
			mFlNaviLeft.addView(view, params);
		}
	}

	public View getLeftView() {
		if(mFlNaviLeft.getChildCount() > 0) {
			return mFlNaviLeft.getChildAt(0);
		}
		return null;
	}

	public void setLeftVisibility(@Visibility int visibility) {
		mFlNaviLeft.setVisibility(visibility);
	}

	public void setRightView(View view) {
		mFlNaviRight.removeAllViews();
		if(view!=null) {
			mFlNaviRight.addView(view);
		}
	}

	public View getRightView() {
		if(mFlNaviRight.getChildCount()>0) {
			return mFlNaviRight.getChildAt(0);
		}
		return null;
	}

	public void setRightVisibility(@Visibility int visibility) { mFlNaviRight.setVisibility(visibility); }
}
