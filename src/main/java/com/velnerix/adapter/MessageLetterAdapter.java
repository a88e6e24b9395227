/*
 * Shows a private letter conversation as one bubble per MessageLetterBean. Received letters (type
 * 1) sit under the other user's portrait; every other letter sits on the right under the current
 * user's portrait from UserCenter. setDatas stores the list and picks mTarget, the user shown on
 * received rows, from the latest received letter that names one. freshConvertView falls back to a
 * letter's own target only while mTarget is null. Sent rows show a failure or progress mark from
 * state_send, and tapping the failure mark passes that letter to the OnFailureClickListener.
 */
package com.velnerix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.velnerix.imageloader.core.ImageLoader;
import com.velnerix.base.UserCenter;
import com.velnerix.bean.MessageLetterBean;
import com.velnerix.bean.UserBean;
import com.velnerix.huangfeng.R;
import com.velnerix.ui.PersonalInfoAty;
import com.velnerix.util.CommonUnity;
import com.velnerix.util.Utility;

import java.util.List;

public class MessageLetterAdapter extends BaseListAdapter<MessageLetterBean> {

    /**
     * Optional; a tap on the failure mark does nothing while this is unset.
     */
    private OnFailureClickListener mOnFailureClickListener;
    /**
     * Keeps its previous value when a new list has no received letter with a target.
     */
    private UserBean mTarget;

    public MessageLetterAdapter(Context ctx) {
        super(ctx);
    }

    public void setOnFailureClickListener(OnFailureClickListener listener) {
        mOnFailureClickListener = listener;
    }



    @Override
    public void setDatas(List<MessageLetterBean> datas) {
        if (datas == null) {
            super.setDatas(datas);
        } else {
            // The given list itself becomes the adapter's data, so the caller's later changes to
            // it are the adapter's data too.
            this.arrayList = datas;
        }

        // get target from receive msg
        for (int i = arrayList.size() - 1; i >= 0; i--) {
            MessageLetterBean l = arrayList.get(i);
            if (l.type.intValue() == 1 && l.getTarget() != null) {

                mTarget = l.getTarget();
                break;
            }
        }
    }

    @Override
    protected View createConvertView(int position, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        View convertView = View.inflate(ctx, R.layout.item_message_letter, null);

        holder.fl_portrait = (FrameLayout) convertView.findViewById(R.id.fl_portrait);

        holder.riv_portrait = (RoundedImageView) convertView.findViewById(R.id.riv_portrait);
        holder.tv_level = (TextView) convertView.findViewById(R.id.tv_level);

        holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);

        holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
        holder.iv_failure = (ImageView) convertView.findViewById(R.id.iv_failure);

        holder.pb_loading = (ProgressBar) convertView.findViewById(R.id.pb_loading);

        convertView.setTag(holder);

        return convertView;
    }

    @Override
    protected void freshConvertView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        final MessageLetterBean item = getItem(position);
        if (item != null) {
            boolean isNeedShowTime;
            // The first row always shows its time. Each later row shows a time only if
            // Utility.isNeedShowTime4Letter approves, comparing its create_at with the previous
            // letter's.
            if (position - 1 < 0) {
                isNeedShowTime = true;
            } else {
                isNeedShowTime = Utility.isNeedShowTime4Letter(item.create_at, getItem(position - 1).create_at);
            }
            if (isNeedShowTime) {
                holder.tv_date.setVisibility(View.VISIBLE);
                holder.tv_date.setText(Utility.getMessageDate4Show(item.create_at));
            } else {
                holder.tv_date.setVisibility(View.GONE);
            }
            holder.tv_content.setText(item.content);

            // Both marks start hidden on every bind. Only sent letters in state 2 or 3 show one,
            // and a recycled row does not keep an old mark.
            int failureVis = View.GONE;
            int waitingVis = View.GONE;

            if (item.type.intValue() == 1) {
                holder.tv_content.setBackgroundResource(R.drawable.bg_message_receive);
                UserBean author = mTarget;
                if (mTarget == null) {
                    author = item.getTarget();
                }

                if (author != null) {
                    ImageLoader.getInstance().displayImage(author.photo, holder.riv_portrait, com.velnerix.base.R.drawable.ic_default_logo);
                    holder.tv_level.setText(author.getLevel4Show());
                } else {
                    holder.riv_portrait.setImageResource(com.velnerix.base.R.drawable.ic_default_logo);
                    holder.tv_level.setText("");
                }

                ((RelativeLayout.LayoutParams) holder.tv_content.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                ((RelativeLayout.LayoutParams) holder.fl_portrait.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

                holder.riv_portrait.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Opens the homepage for the letter's own target id, not for mTarget.
                        PersonalInfoAty.startPersonalHomepageAty(ctx, item.getTargetId());
                    }
                });
            } else {
                holder.tv_content.setBackgroundResource(R.drawable.bg_message_send);

                ImageLoader.getInstance().displayImage(UserCenter.user().photo, holder.riv_portrait, com.velnerix.base.R.drawable.ic_default_logo);
                holder.tv_level.setText(UserCenter.user().getLevel4Show());

                ((RelativeLayout.LayoutParams) holder.tv_content.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                ((RelativeLayout.LayoutParams) holder.fl_portrait.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

                switch (item.state_send) {
                    case 2:
                        // sending failed
                        failureVis = View.VISIBLE;
                        break;
                    case 3:
                        // still sending
                        waitingVis = View.VISIBLE;
                        break;
                }

                // Cleared so a recycled row that was a received letter does not open a homepage
                // from the user's own portrait.
                holder.riv_portrait.setOnClickListener(null);
            }

            holder.iv_failure.setVisibility(failureVis);
            holder.pb_loading.setVisibility(waitingVis);

            // The listener is attached only when the mark is visible.
            if (failureVis == View.VISIBLE) {
                holder.iv_failure.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mOnFailureClickListener != null) {
                            mOnFailureClickListener.OnClick(item);
                        }
                    }
                });
            }

            // Long press copies the bubble's text and shows a toast. Returning false reports the
            // long press as not consumed.
            holder.tv_content.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {

                    Utility.copyToClipboard(v.getContext(), holder.tv_content.getText());
                    CommonUnity.showToast(v.getContext(), R.string._message_letter_copy_clipboard);

                    return false;
                }
            });
        }
    }

    static class ViewHolder {
        FrameLayout fl_portrait;
        RoundedImageView riv_portrait;
        TextView tv_level;

        TextView tv_content;

        TextView tv_date;

        ImageView iv_failure;
        ProgressBar pb_loading;
    }

    /**
     * Called for a tap on a failed letter's mark, with that letter.
     */
    public interface OnFailureClickListener {

        public void OnClick(MessageLetterBean messageLetterBean);
    }
}
