/*
 * A settings-style row with an optional icon, a label, a value, a rounded image, an accessory
 * button and a bottom divider, all taken from the view_table_cell layout. The constructor reads
 * the TableView XML attributes into fields before inflating. This order matters because init picks
 * the background from the rounding flags and updateView pushes the stored fields into the child
 * views. After that, each setter stores its value and updates its view when that view was found.
 */
package com.velnerix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidex.widget.asyncimage.AsyncImageView;
import com.makeramen.RoundedImageView;
import com.velnerix.huangfeng.R;
import com.velnerix.imageloader.core.ImageLoader;
import com.velnerix.util.AndroidUtils;

public class TableCell extends RelativeLayout {

	private ImageView ivIcon;
	private TextView tvLabel;
	private TextView tvValue;
	public RoundedImageView imgView;
	private ImageButton ibAccessory;
	private View vDivider;

	/**
	 * Defaults used when the XML leaves an attribute unset, since getCustomAttributes passes the
	 * current field value as the fallback.
	 */
	private boolean showAccessory = true;
	private boolean hasBottomLine = true;
	private boolean allRound 	  = false;
	private boolean onlyTopRound  = false;
	private boolean onlyBottomRound = false;
	
	private int iconResId;
	private CharSequence label;
	private CharSequence value;

	public TableCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		getCustomAttributes(context, attrs);
		init(context);
	}

	public TableCell(Context context) {
		this(context, null);
	}

	private void init(Context context) {
		inflate(context, R.layout.view_table_cell, this);
		// Checked in order, so allRound wins over onlyTopRound, which wins over onlyBottomRound;
		// with none set the square-cornered selector is used.
		if(allRound){
			setBackgroundResource(R.drawable.cell_bg_white_selector);
		}else if (onlyTopRound) {
			setBackgroundResource(R.drawable.cell_bg_white_top_round_selector);
		} else if (onlyBottomRound) {
			setBackgroundResource(R.drawable.cell_bg_white_bottom_round_selector);
		} else {
			setBackgroundResource(R.drawable.cell_bg_white_no_round_selector);
		}

		ivIcon 		= (ImageView) findViewById(R.id.iv_icon);
		tvLabel 	= (TextView) findViewById(R.id.tv_label);
		tvValue 	= (TextView) findViewById(R.id.tv_value);
		imgView 	= (RoundedImageView) findViewById(R.id.riv_image);
		ibAccessory = (ImageButton) findViewById(R.id.ib_accessory);
		vDivider 	= (View) findViewById(R.id.v_divider);

		// Replaces only the left padding with 10dp, keeping the current top, right and bottom
		// padding.
		int p = AndroidUtils.dip2px(context, 10);
		setPadding(p, getPaddingTop(), getPaddingRight(), getPaddingBottom());
		updateView();
	}

	private void updateView() {
		setIcon(iconResId);
		setLabel(label);
		setValue(value);
		setShowAccessory(showAccessory);
		setHasBottomLine(hasBottomLine);
	}

	private void getCustomAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.TableView);
		// The TableView_* indices are positions within R.styleable.TableView, so they follow any
		// reordering of that attribute array.
		label = a.getString(R.styleable.TableView_tableLabel);
		value = a.getString(R.styleable.TableView_tableValue);
		showAccessory 	= a.getBoolean(R.styleable.TableView_showAccessory,
				showAccessory);
		hasBottomLine 	= a.getBoolean(R.styleable.TableView_hasBottomLine,
				hasBottomLine);
		allRound 		= a.getBoolean(R.styleable.TableView_allRound,
				 allRound);
		onlyTopRound 	= a.getBoolean(R.styleable.TableView_onlyTopRound,
				onlyTopRound);
		onlyBottomRound = a.getBoolean(R.styleable.TableView_onlyBottomRound,
				onlyBottomRound);
		// Yields 0 when no icon attribute is given, which setIcon treats as hiding the icon.
		iconResId = a.getResourceId(R.styleable.TableView_tableIcon, 0);
		// The TypedArray must not be read after recycle, so every value is copied into fields
		// first.
		a.recycle();
	}

	public CharSequence getLabel() {
		return label;
	}

	public void setLabel(CharSequence label) {
		this.label = label;
		if (tvLabel != null) {
			tvLabel.setText(label);
		}
	}

	public CharSequence getValue() {
		return value;
	}

	public void setValue(CharSequence value) {
		this.value = value;
		if (tvValue != null) {
			tvValue.setText(value);
		}
	}

	/**
	 * colorResId is a color resource id resolved through getColor, not a color value, and the
	 * color stays in place after later setLabel(label) calls.
	 */
	public void setLabel(CharSequence label,int colorResId) {
		this.label = label;
		if (tvLabel != null) {
			tvLabel.setTextColor(getResources().getColor(colorResId));
			tvLabel.setText(label);
		}
	}

	public void setValue(CharSequence value , int colorResId) {
		this.value = value;
		if (tvValue != null) {
			tvValue.setTextColor(getResources().getColor(colorResId));
			tvValue.setText(value);
		}
	}

	public boolean isShowAccessory() {
		return showAccessory;
	}

	public void setShowAccessory(boolean showAccessory) {
		this.showAccessory = showAccessory;
		if (ibAccessory != null) {
			ibAccessory.setVisibility(showAccessory ? View.VISIBLE
					: View.GONE);
		}
	}

	public boolean isHasBottomLine() {
		return hasBottomLine;
	}

	public void setHasBottomLine(boolean hasBottomLine) {
		this.hasBottomLine = hasBottomLine;
		if (vDivider != null) {
			vDivider.setVisibility(hasBottomLine ? View.VISIBLE : View.GONE);
		}
	}

	public void showImageView(boolean isShow){
		if(imgView!=null) {
			if(isShow){
				imgView.setVisibility(View.VISIBLE);
			}else{
				imgView.setVisibility(View.GONE);
			}
		}
	}

	public void setIcon(int resId) {
		if (ivIcon != null) {
			// Any id of 0 or below hides the icon instead of loading an image.
			if (resId <= 0) {
				ivIcon.setVisibility(View.GONE);
			} else {
				ivIcon.setVisibility(View.VISIBLE);
				ivIcon.setImageResource(resId);
			}
		}
	}

	/**
	 * Drops the current bitmap first, then hands the URI, this view and defImageRid to
	 * ImageLoader.displayImage.
	 */
	public void setAsyncImage(String imageUri, int defImageRid) {
		if (imgView != null) {
			imgView.setImageBitmap(null);
			AsyncImageView.clearCache();
			ImageLoader.getInstance().displayImage(imageUri, imgView, defImageRid);
		}
	}

	public ImageButton getIbAccessory() {
		return ibAccessory;
	}

}
