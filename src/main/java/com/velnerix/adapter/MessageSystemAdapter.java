/*
 * Binds system messages to list rows: createConvertView inflates a row and caches its child views
 * in a ViewHolder stored as the row's tag, and freshConvertView reads that holder back to fill
 * title, date, optional content, optional image and optional action link. The image height is set
 * from the bitmap's aspect ratio at the fixed imageWidth, and the image URL stored as the
 * ImageView's tag marks a finished load, so rebinding the same image skips reloading. Tapping the
 * action parses the link into a WXIntent and starts it as a plugin activity.
 */
package com.velnerix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnerix.bean.MessageSystemBean;
import com.velnerix.dynamicload.BasePluginFragmentActivity;
import com.velnerix.dynamicload.internal.WXIntent;
import com.velnerix.huangfeng.R;
import com.velnerix.imageloader.core.ImageLoader;
import com.velnerix.imageloader.core.assist.FailReason;
import com.velnerix.imageloader.core.listener.ImageLoadingListener;
import com.velnerix.util.AndroidUtils;
import com.velnerix.util.CommandUtils;
import com.velnerix.util.CommonUnity;
import com.velnerix.util.StringUtils;
import com.velnerix.util.Utility;

import java.util.List;

public class MessageSystemAdapter extends BaseListAdapter<MessageSystemBean> {

	/**
	 * Width in pixels of a message image: screen width minus 60dp, used as the base for scaling
	 * each image's height.
	 */
	private int imageWidth = 0;

    public MessageSystemAdapter(Context ctx) {
		super(ctx);
        imageWidth = AndroidUtils.getScreenWidth(ctx) - AndroidUtils.dip2px(ctx, 60);
	}

	@Override
	public void setDatas(List<MessageSystemBean> datas) {
		if (datas == null) {
			super.setDatas(datas);
		} else {
			arrayList = datas;
		}
	}

	@Override
	protected View createConvertView(int position, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		View convertView = View.inflate(ctx, R.layout.item_message_system,
				null);
		holder.ll_content = (LinearLayout) convertView
				.findViewById(R.id.ll_content);
        holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
		holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
		holder.tv_content = (TextView) convertView
				.findViewById(R.id.tv_content);
		holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
		holder.tv_action = (TextView) convertView.findViewById(R.id.tv_action);
		convertView.setTag(holder);
		return convertView;
	}

	@Override
	protected void freshConvertView(int position, View convertView,
			ViewGroup parent) {
		// The holder was attached as the tag in createConvertView, so every row reaching here
		// carries one.
		final ViewHolder holder = (ViewHolder) convertView.getTag();
		final MessageSystemBean item = getItem(position);
		if (item == null) {
			return;
		}
		holder.tv_title.setText(item.title);
		holder.tv_date.setText(Utility.getMessageDate4Show(item.create_at));

		if (StringUtils.isEmpty(item.content)) {
			holder.tv_content.setVisibility(View.GONE);
		} else {
			holder.tv_content.setVisibility(View.VISIBLE);
			holder.tv_content.setText(item.content);
		}

        // Hidden first so a recycled row that showed an image for a previous item does not keep it
        // for an item without one.
        holder.iv_image.setVisibility(View.GONE);
        if (!StringUtils.isEmpty(item.image)) {
            // The tag holds the URL only after a load for this view completed, so a match means
            // the bitmap and height are already in place and only visibility needs restoring.
            if (holder.iv_image.getTag() != null && holder.iv_image.getTag().equals(item.image)) {
                holder.iv_image.setVisibility(View.VISIBLE);
            } else {
                // Cleared before loading so a half-reused row cannot match the old URL while the
                // new load is in flight.
                holder.iv_image.setTag(null);
                ImageLoader.getInstance().displayImage(item.image, holder.iv_image, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Applies the result only if it is still the URL of the item this callback
                        // was created for.
                        if (!StringUtils.isEmpty(item.image) && imageUri.equals(item.image)) {
                            holder.iv_image.setTag(item.image);
                            // Height follows the bitmap's ratio at imageWidth; for example, with
                            // imageWidth 900 a 600x400 bitmap gives scale 0.667 and a height of
                            // 600.
                            float scale = (float) loadedImage.getHeight() / loadedImage.getWidth();
                            float scaledHeight = imageWidth * scale;
                            holder.iv_image.getLayoutParams().height = (int) scaledHeight;
                            holder.iv_image.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            }
        }

		if (StringUtils.isEmpty(item.link)) {
			holder.tv_action.setVisibility(View.GONE);
		} else {
			holder.tv_action.setVisibility(View.VISIBLE);
			holder.tv_action.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The cast needs the adapter's context to be a BasePluginFragmentActivity; a
					// link that parses to null does nothing.
					WXIntent wxi = CommandUtils.parseCommand(item.link);
					if (wxi != null) {
						((BasePluginFragmentActivity) ctx)
								.startPluginActivity(wxi);
					}
				}
			});
		}
		holder.tv_content.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Utility.copyToClipboard(v.getContext(), holder.tv_content.getText());
				CommonUnity.showToast(v.getContext(), R.string._message_letter_copy_clipboard);
				// Returning false leaves the long click unconsumed, so other handling of it can
				// still run.
				return false;
			}
		});
	}

	/**
	 * Child views looked up once per inflated row and reused on every rebind through the row's
	 * tag.
	 */
	static class ViewHolder {
		LinearLayout ll_content;
        ImageView iv_image;
		TextView tv_title;
		TextView tv_content;
		TextView tv_date;
		TextView tv_action;
	}
}
