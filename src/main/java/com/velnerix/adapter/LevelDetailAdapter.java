/*
 * Lists levels under a header row and marks the user's current level, showing the user's credit
 * against that level's total. getCount adds one row for the header, and getView gives position 0 a
 * freshly inflated header. freshConvertView reads item position - 1 for every other row.
 */
package com.velnerix.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnerix.base.UserCenter;
import com.velnerix.bean.LevelBean;
import com.velnerix.engine.CreditEngine;
import com.velnerix.huangfeng.R;

import java.util.Locale;

/**
 * 等级明细数据
 */
public class LevelDetailAdapter extends BaseListAdapter<LevelBean> {

	private long curTotalCredit;
	/**
	 * Read once when the adapter is built, so a later level change is not picked up by this
	 * instance.
	 */
	private int curLevel = UserCenter.user().getLevel();
	private int color4CurLevel;

	public LevelDetailAdapter(Context ctx) {
		super(ctx);
		color4CurLevel = ctx.getResources().getColor(R.color.main_color_text);
	}

	/**
	 * Does not redraw, so set it before the list is shown or notify afterwards.
	 */
	public void setTotalCredit(long totalCredit) {
		this.curTotalCredit = totalCredit;
	}

	@Override
	public int getCount() {
		int count = super.getCount();
		// An empty list shows no header either; 5 levels give 6 rows.
		return count > 0 ? count + 1 : count;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The header is inflated anew on each call instead of recycling convertView.
		return position == 0 ? View.inflate(ctx, R.layout.item_level_detail_group, null)
				: super.getView(position, convertView, parent);
	}

	@Override
	protected View createConvertView(int position, ViewGroup parent) {
		View convertView = View.inflate(ctx, R.layout.item_level_detail_child, null);
		// The holder stores itself as the view's tag, so no reference is kept here.
		new ViewHolder(convertView);
		return convertView;
	}

	@Override
	protected void freshConvertView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			return;
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();
		LevelBean levelBean = getItem(position - 1);
		holder.tv_level_icon.setText(String.format(Locale.getDefault(), "V:%d", levelBean.level));
		// Backgrounds alternate by position: position 2, the second level, gets the n selector,
		// and position 3 gets the p_light one.
		int bgRes = position % 2 == 0 ? R.drawable.bg_white_round_n_selector : R.drawable.bg_white_round_p_light_selector;
		holder.ll_content.setBackgroundResource(bgRes);

		// The current level shows the user's credit in color4CurLevel, then "/" and that level's
		// total, in bold and marked selected.
		if (curLevel == levelBean.level) {
			holder.tv_level.setText(String.format(Locale.getDefault(), ctx.getString(R.string._level_cur),
					levelBean.level));
			String curCredit = CreditEngine.getCredit4Show(curTotalCredit);
			SpannableString ss = new SpannableString(curCredit);
			ss.setSpan(new ForegroundColorSpan(color4CurLevel), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.tv_credit.setText(ss);
			holder.tv_credit.append("/");
			holder.tv_credit.append(CreditEngine.getCredit4Show(levelBean.total_gold));
			holder.tv_credit.getPaint().setFakeBoldText(true);
			holder.ll_content.setSelected(true);
		} else {
			// Every field set in the branch above is reset here, since recycled rows may come from
			// the current-level row.
			holder.tv_level.setText(String.valueOf(levelBean.level));
			holder.tv_credit.setText(CreditEngine.getCredit4Show(levelBean.total_gold));
			holder.tv_credit.getPaint().setFakeBoldText(false);
			holder.ll_content.setSelected(false);
		}
	}

	class ViewHolder {
		public LinearLayout ll_content;
		public TextView tv_level;
		public TextView tv_credit;
		public TextView tv_level_icon;

		public ViewHolder(View itemView) {
			ll_content = (LinearLayout) itemView.findViewById(R.id.ll_content);
			tv_level = (TextView) itemView.findViewById(R.id.tv_level);
			tv_credit = (TextView) itemView.findViewById(R.id.tv_credit);
			tv_level_icon = (TextView) itemView.findViewById(R.id.tv_level_icon);
			itemView.setTag(this);
		}
	}

}
