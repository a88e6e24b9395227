/*
 * Lays out a message center list: up to two summary rows (operation first, then system), a spacer
 * row when both summaries and letters exist, then one row per letter. getCount derives sysCount
 * from the current MessageCenterBean, and getItemViewType, getItem and getLetterRealPosition all
 * read that count. For that reason getCount has to run after setData and before any position is
 * resolved. createConvertView builds either a plain spacer view or one shared row layout.
 * freshConvertView fills that layout through updateSystemItem or updateLetterItem, and each of
 * these sets which parts of the shared layout are visible.
 */
package com.velnerix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.velnerix.imageloader.core.ImageLoader;
import com.velnerix.bean.MessageCenterBean;
import com.velnerix.bean.MessageCenterLetterBean;
import com.velnerix.bean.UserBean;
import com.velnerix.huangfeng.R;
import com.velnerix.util.AndroidUtils;
import com.velnerix.util.Utility;

public class MessageCenterAdapter extends BaseListAdapter {

    /**
     * Replaced by setData, which does not trigger a redraw itself.
     */
    private MessageCenterBean messageCenter;

    /**
     * Height of the spacer row, converted once from 10 dip to pixels in the constructor.
     */
    private int dip10;
    /**
     * Number of summary rows, from 0 to 2. It is recomputed as a side effect of every getCount
     * call.
     */
    private int sysCount;

    /**
     * View types run from 0 to 3, and COUNT_4_TYPE = 4 is their count for getViewTypeCount.
     * TYPE_NONE marks the spacer.
     */
    public final static int TYPE_NONE = 0;
    public final static int TYPE_OPERATION = TYPE_NONE + 1;
    public final static int TYPE_SYSTEM = TYPE_OPERATION + 1;
    public final static int TYPE_LETTER = TYPE_SYSTEM + 1;
    public final static int COUNT_4_TYPE = TYPE_LETTER + 1;

    public MessageCenterAdapter(Context ctx) {
        super(ctx);
        dip10 = AndroidUtils.dip2px(ctx, 10);
    }

    /**
     * <ul>
     * <li>1.put your data</li>
     * <li>2.see getCount() again</li>
     * </ul>
     *
     * @param messageCenter
     */
    public void setData(MessageCenterBean messageCenter) {
        this.messageCenter = messageCenter;
    }

    @Override
    public int getCount() {
        int count = 0;
        sysCount = 0;
        // With no bean, or a bean without messages, the list is empty and sysCount stays 0.
        if (messageCenter != null && messageCenter.hasMessage()) {
            if (messageCenter.operation != null) {
                sysCount++;
            }
            if (messageCenter.system != null) {
                sysCount++;
            }

            int letterCount = 0;
            if (messageCenter.letters != null) {
                letterCount = messageCenter.letters.size();
            }

            // Example: operation and system present with 3 letters gives sysCount 2 and a count of
            // 6. With no letters the count is just 2, so no spacer position exists.
            if (letterCount > 0 && sysCount > 0) {
                // letter and sys at the same time, plus a divider
                count = letterCount + sysCount + 1;
            } else
                count = sysCount + letterCount;
        }

        return count;
    }

    @Override
    public Object getItem(int position) {
        Object item = null;

        // The spacer position matches no case and yields null.
        switch (getItemViewType(position)) {
            case TYPE_OPERATION:
                item = messageCenter.operation;
                break;
            case TYPE_SYSTEM:
                item = messageCenter.system;
                break;
            case TYPE_LETTER:
                item = messageCenter.letters.get(getLetterRealPosition(position));
                break;
        }

        return item;
    }

    @Override
    protected View createConvertView(int position, ViewGroup parent) {

        View convertView;
        int viewType = getItemViewType(position);
        if (viewType == TYPE_NONE) {
            // divider
            convertView = new View(ctx);
            convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip10));
            // Registering a listener makes the spacer clickable, so a tap on it is taken by this
            // empty handler instead of reaching the list's item click handling.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                }
            });

        } else {
            ViewHolder holder = new ViewHolder();

            // Summary and letter rows share this layout; the update methods choose which of its
            // parts show.
            convertView = View.inflate(ctx, R.layout.item_message_center, null);

            holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);

            holder.fl_portrait = (FrameLayout) convertView.findViewById(R.id.fl_portrait);

            holder.riv_portrait = (RoundedImageView) convertView.findViewById(R.id.riv_portrait);

            holder.tv_level = (TextView) convertView.findViewById(R.id.tv_level);

            holder.tv_unread_count_letter = (TextView) convertView.findViewById(R.id.tv_unread_count_letter);
            holder.tv_unread_count_system = (TextView) convertView.findViewById(R.id.tv_unread_count_system);

            holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);

            holder.tv_des = (TextView) convertView.findViewById(R.id.tv_description);

            holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);

            convertView.setTag(holder);
        }

        return convertView;
    }

    @Override
    protected void freshConvertView(int position, View convertView, ViewGroup parent) {

        int viewType = getItemViewType(position);

        switch (viewType) {
            case TYPE_OPERATION:
            case TYPE_SYSTEM:
                updateSystemItem(position, convertView);
                break;

            case TYPE_LETTER:
                updateLetterItem(position, convertView);
                break;
        }
    }

    @Override
    public int getViewTypeCount() {
        return COUNT_4_TYPE;
    }

    @Override
    public int getItemViewType(int position) {

        // Trace with sysCount 2: position 0 is operation, 1 is system, 2 is the spacer, and 3
        // onward are letters. With sysCount 0, the position != 0 test keeps position 0 a letter
        // row.
        if (position == sysCount && position != 0) {
            // divider between the system/operation items and the letters
            return TYPE_NONE;
        } else if (position < sysCount) {
            // Only position 0 can be the operation row, matching the order getCount counts in.
            // With sysCount 1 and no operation, position 0 is the system row.
            return position == 0 && messageCenter.operation != null ? TYPE_OPERATION : TYPE_SYSTEM;
        } else {
            return TYPE_LETTER;
        }
    }

    static class ViewHolder {
        FrameLayout fl_portrait;
        RoundedImageView riv_portrait;
        TextView tv_level;

        TextView tv_unread_count_letter, tv_unread_count_system;

        ImageView iv_icon;

        TextView tv_title, tv_des;

        TextView tv_date;
    }

    private void updateLetterItem(int position, View convertView) {

        ViewHolder holder = (ViewHolder) convertView.getTag();
        // The shared layout holds both summary and letter parts, so each bind sets which are
        // visible.
        holder.iv_icon.setVisibility(View.INVISIBLE);
        holder.tv_unread_count_system.setVisibility(View.INVISIBLE);
        holder.fl_portrait.setVisibility(View.VISIBLE);

        int realPosition = getLetterRealPosition(position);
        MessageCenterLetterBean item = messageCenter.letters.get(realPosition);
        if (item != null) {
            UserBean target = item.last_letter.getTarget();
            // Without a target, the portrait, level, title and gender icon are cleared so nothing
            // from a previously bound letter remains.
            if (target != null) {
                ImageLoader.getInstance().displayImage(target.photo, holder.riv_portrait);

                holder.tv_level.setText(target.getLevel4Show());

                holder.tv_title.setText(target.nickname);
                holder.tv_title.setCompoundDrawablesWithIntrinsicBounds(0, 0, target
                        .getGenderIconResId(), 0);
            } else {
                ImageLoader.getInstance().displayImage(null, holder.riv_portrait);
                holder.tv_level.setText("");
                holder.tv_title.setText("");
                holder.tv_title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            holder.tv_des.setText(item.last_letter.content);
            holder.tv_date.setText(Utility.getMessageDate4Show(item.last_letter.create_at));

            // Zero or negative hides the badge; 7 shows "7" and 150 shows "99+".
            if (item.unreadCount <= 0) {
                holder.tv_unread_count_letter.setVisibility(View.GONE);
            } else {
                holder.tv_unread_count_letter.setVisibility(View.VISIBLE);
                String unreadCount = item.unreadCount > 99 ? "99+" : String.valueOf(item.unreadCount);
                holder.tv_unread_count_letter.setText(unreadCount);
            }
        }
    }

    /**
     * Subtracts the summary rows plus the spacer: with sysCount 2, position 3 maps to letter 0.
     * With sysCount 0 the position is used as is.
     */
    private int getLetterRealPosition(int position) {
        return (position - (sysCount > 0 ? sysCount + 1 : 0));
    }

    private void updateSystemItem(int position, View convertView) {
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.iv_icon.setVisibility(View.VISIBLE);
        holder.fl_portrait.setVisibility(View.INVISIBLE);
        holder.tv_unread_count_letter.setVisibility(View.INVISIBLE);

        int iconId = R.drawable.ic_message_system;
        int unreadCount = 0;
        int titleResId;
        String des = null;
        double date = 0;

        // The operation row leaves unreadCount at 0, so its system badge is hidden. Its
        // description is the operator's nickname followed by the text from
        // Utility.getOperationDes.
        if (position == 0 && messageCenter.operation != null) {
            iconId = R.drawable.ic_message_operation;
            titleResId = R.string._message_center_operation_title;
            des = messageCenter.operation.last.operator.nickname + Utility.getOperationDes(messageCenter.operation.last);
            date = messageCenter.operation.last.create_at;

        } else {
            titleResId = R.string._message_center_system_title;
            // A system row without a system bean keeps des null and date 0.
            if (messageCenter.system != null) {
                unreadCount = messageCenter.system.unreadCount;
                des = messageCenter.system.last.title;
                date = messageCenter.system.last.create_at;
            }
        }

        if (unreadCount <= 0) {
            holder.tv_unread_count_system.setVisibility(View.GONE);
        } else {
            holder.tv_unread_count_system.setVisibility(View.VISIBLE);
            String unreadCountStr = unreadCount > 99 ? "99+" : String.valueOf(unreadCount);
            holder.tv_unread_count_system.setText(unreadCountStr);
        }

        holder.iv_icon.setImageResource(iconId);
        holder.tv_title.setText(titleResId);
        // Clears the gender icon that letter rows put on the title.
        holder.tv_title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        holder.tv_des.setText(des);
        holder.tv_date.setText(Utility.getMessageDate4Show(date));
    }
}
