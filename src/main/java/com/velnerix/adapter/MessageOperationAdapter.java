/*
 * Lists operation messages, one MessageOperationBean per row. Each row shows the operator's
 * portrait, level, name and gender icon, a cover image, and the title of the item's object, with a
 * live mark when that object is live. It also shows the current user's nickname from UserCenter, a
 * description from Utility.getOperationDes and the message date. setDatas keeps the given list,
 * createConvertView builds the holder, and freshConvertView fills it for each position.
 */
package com.velnerix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.velnerix.imageloader.core.ImageLoader;
import com.velnerix.base.UserCenter;
import com.velnerix.bean.MessageOperationBean;
import com.velnerix.huangfeng.R;
import com.velnerix.util.Utility;

import java.util.List;

public class MessageOperationAdapter extends BaseListAdapter<MessageOperationBean> {

    public MessageOperationAdapter(Context ctx) {
        super(ctx);

    }

    @Override
    public void setDatas(List<MessageOperationBean> datas) {
        // A null list goes to the base setDatas; any other list becomes the adapter's data itself
        // rather than a copy.
        if (datas == null) {
            super.setDatas(datas);
        } else {
            this.arrayList = datas;
        }
    }

    @Override
    protected View createConvertView(int position, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();

        View convertView = View.inflate(ctx, R.layout.item_message_operation, null);
        holder.riv_portrait = (RoundedImageView) convertView.findViewById(R.id.riv_portrait);
        holder.tv_level = (TextView) convertView.findViewById(R.id.tv_level);

        holder.iv_cover = (RoundedImageView) convertView.findViewById(R.id.iv_cover);

        holder.tv_author_self = (TextView) convertView.findViewById(R.id.tv_author_self);
        holder.tv_describe = (TextView) convertView.findViewById(R.id.tv_describe);
        holder.iv_live_mark = (ImageView) convertView.findViewById(R.id.iv_live_mark);

        holder.tv_author = (TextView) convertView.findViewById(R.id.tv_author);
        holder.tv_description = (TextView) convertView.findViewById(R.id.tv_description);

        holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);

        convertView.setTag(holder);
        return convertView;
    }

    @Override
    protected void freshConvertView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = (ViewHolder) convertView.getTag();
        MessageOperationBean item = getItem(position);
        if (item != null) {

            // The portrait and the cover each pass the base module's default logo resource along
            // with their URL.
            ImageLoader.getInstance().displayImage(item.operator.photo, holder.riv_portrait, com.velnerix.base.R.drawable.ic_default_logo);
            holder.tv_level.setText(item.operator.getLevel4Show());

            ImageLoader.getInstance().displayImage(item.getCoverUrl(), holder.iv_cover, com.velnerix.base.R.drawable.ic_default_logo);

            // Every row shows the current user's nickname here, whatever the item.
            holder.tv_author_self.setText(UserCenter.user().nickname);

            holder.tv_describe.setText(item.getObj().title);
            // Set on every bind from isLive, so a recycled row never keeps another entry's live
            // mark.
            holder.iv_live_mark.setVisibility(item.getObj().isLive ? View.VISIBLE : View.GONE);

            holder.tv_author.setText(item.operator.nickname);
            // The operator's gender icon goes on the right side of the name.
            holder.tv_author.setCompoundDrawablesWithIntrinsicBounds(0, 0, item.operator.getGenderIconResId(), 0);

            // The description text and the date both come from Utility helpers, using the same
            // item as the summary row in the message center.
            holder.tv_description.setText(Utility.getOperationDes(item));
            holder.tv_date.setText(Utility.getMessageDate4Show(item.create_at));
        }
    }

    static class ViewHolder {
        RoundedImageView riv_portrait;
        TextView tv_level;

        RoundedImageView iv_cover;
        TextView tv_author_self;
        TextView tv_describe;
        ImageView iv_live_mark;

        TextView tv_author;
        TextView tv_description;

        TextView tv_date;
    }
}
