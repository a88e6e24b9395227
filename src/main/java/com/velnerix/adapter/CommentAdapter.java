/*
 * Feeds an expandable list with either live messages or video comments, chosen once in the
 * constructor. In live mode each group is a LiveDanMu or WSNotification drawn through
 * CommentHolder, and groups have no children. Otherwise each group is a CommentBean whose replies
 * become child rows, capped by replyCount4Show, with an extra last row that expands or collapses
 * them. Nicknames in reply rows open that user's page, and a tap elsewhere on a reply posts a
 * ReplyInputEvent. A shared timestamp keeps one tap from triggering both.
 */
package com.velnerix.adapter;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnerix.adapter.holder.CommentHolder;
import com.velnerix.bean.CommentBean;
import com.velnerix.bean.LiveDanMu;
import com.velnerix.bean.ReplyBean;
import com.velnerix.bean.WSNotification;
import com.velnerix.bean.event.ReplyGetEvent;
import com.velnerix.bean.event.ReplyInputEvent;
import com.velnerix.engine.VideoEngine;
import com.velnerix.huangfeng.R;
import com.velnerix.util.AndroidUtils;
import com.velnerix.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 评论列表数据
 */
public class CommentAdapter<T> extends BaseExpandableListAdapter {

	private List<T> list;
	private Context ctx;
	/**
	 * True when the constructor got isVod false. It decides which kind of group objects the list
	 * holds.
	 */
	private boolean isLive;
	private int padding10;
	private int userColor;

	public CommentAdapter(Context ctx, boolean isVod) {
		this.ctx = ctx;
		this.isLive = !isVod;
		list = new ArrayList<>();
		padding10 = AndroidUtils.dip2px(ctx, 10);
		userColor = ctx.getResources().getColor(R.color.main_color_blue2);
	}

	public void appendData(T t) {
		list.add(t);
		notifyDataSetChanged();
	}

	/**
	 * Replaces the whole list rather than appending to it.
	 */
	public void addDatas(List<T> t) {
		list.clear();
		list.addAll(t);
		notifyDataSetChanged();
	}

	public void clear() {
		list.clear();
		notifyDataSetChanged();
	}

	public List<T> getDatas() {
		return list;
	}

	public int getCount() {
		return list.size();
	}

	@Override
	public int getGroupCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int count = 0;
		// Live groups have no children. In comment mode each group is cast to CommentBean, so the
		// list must hold CommentBean objects.
		if (list != null && !list.isEmpty() && !isLive) {
			CommentBean commentBean = (CommentBean) list.get(groupPosition);
			List<ReplyBean> replies = commentBean.replies;
			if (replies != null) {
				count = replies.size();
				// Up to three replies are shown as they are, with no extra row. Above three, the
				// count is cut to replyCount4Show and one is added for the expand/collapse row.
				// For example, 10 replies with replyCount4Show 3 give 4 children, the last being
				// that row.
				if (count > 3) {
					if (count >= commentBean.replyCount4Show) {
						count = commentBean.replyCount4Show;
					}
					count++;
				}
			}
		}
		return count;
	}

	@Override
	public T getGroup(int groupPosition) {
		return list != null && !list.isEmpty() ? list.get(groupPosition) : null;
	}

	@Override
	public ReplyBean getChild(int groupPosition, int childPosition) {
		ReplyBean bean = null;
		if (!isLive) {
			List<ReplyBean> list = ((CommentBean) this.list.get(groupPosition)).replies;
			if (list != null && !list.isEmpty()) {
				bean = list.get(childPosition);
			}
		}
		return bean;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids stay distinct while a group has fewer than 1000 children; for example, group 2,
		// child 5 gives 2005.
		return groupPosition * 1000 + childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null || convertView.getTag() == null) {
			// A view without a tag was not built by CommentHolder, so a new one is made instead of
			// reusing it.
			convertView = CommentHolder.getInstance(ctx).itemView;
		}
		freshGroupConvertView(groupPosition, convertView, parent);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		View resultView = null;
		// Only the extra row added by getChildrenCount can be last at index 3 or above. It gets
		// its own fresh view and never goes through convertView.
		if (isLastChild && childPosition > 2) {
			resultView = getChildLastView(groupPosition);
		} else {
			if (convertView == null || convertView.getTag() == null) {
				convertView = createChildConvertView(groupPosition, childPosition, isLastChild, parent);
			}
			freshChildConvertView(groupPosition, childPosition, isLastChild, convertView, parent);
			resultView = convertView;
		}
		return resultView;
	}

	@NonNull
	private View getChildLastView(final int groupPosition) {
		View convertView;
		convertView = View.inflate(ctx, R.layout.item_comment_child_more, null);
		FrameLayout fl_content = (FrameLayout) convertView.findViewById(R.id.fl_content);
		final TextView tv_content = (TextView) convertView.findViewById(R.id.tv_content);

		if (!isLive) {
			final CommentBean group = (CommentBean) getGroup(groupPosition);
			final int replyCount = Integer.valueOf(group.reply);
			// Expanded means every reply is shown, that is, the child count minus the extra row
			// equals the total reply count.
			final boolean isOpened = (getChildrenCount(groupPosition) - 1 == replyCount);
			int textId = R.string._reply_to_open;
			int drawableId = R.drawable.ic_expand_small_holo_light;
			if (isOpened) {
				textId = R.string._reply_to_close;
				drawableId = R.drawable.ic_collapse_small_holo_light;
			}

			tv_content.setText(textId);
			tv_content.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);
			fl_content.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isOpened) {
						// Collapsing resets the cap to the default and redraws.
						group.replyCount4Show = CommentBean.DEFAULT_REPLY_COUNT_4_SHOW;
						notifyDataSetChanged();
					} else {
						group.replyCount4Show = replyCount;
						// Expanding redraws at once if every reply is already loaded. Otherwise it
						// posts a ReplyGetEvent with the comment id instead of redrawing.
						if (group.replies.size() == replyCount) {
							notifyDataSetChanged();
						} else {
							EventBus.getDefault().post(new ReplyGetEvent(group.comment_id));
						}
					}
				}
			});
		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	protected void freshGroupConvertView(int position, View convertView, ViewGroup parent) {
		CommentHolder holder = (CommentHolder) convertView.getTag();
		// Only live groups are filled in here. A live danmu is wrapped in a WSNotification of type
		// "danmu" so the holder handles a single type.
		if (isLive) {
			T group = getGroup(position);
			if (group instanceof LiveDanMu) {
				holder.update(new WSNotification("danmu", (LiveDanMu) group));
			} else if (group instanceof WSNotification) {
				holder.update((WSNotification) group);
			}
		}
	}

	private View createChildConvertView(int groupPosition, int childPosition, boolean isLastChild, ViewGroup parent) {
		ChildHolder holder = new ChildHolder();

		View convertView = View.inflate(ctx, R.layout.item_comment_child, null);
		holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
		// The tag marks the view as reusable in getChildView.
		convertView.setTag(holder);

		return convertView;
	}

	/**
	 * 刷新视图
	 */
	private void freshChildConvertView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		ReplyBean item = getChild(groupPosition, childPosition);
		if (item != null) {
			ChildHolder holder = (ChildHolder) convertView.getTag();
			// The row reads the sender's name, then the _reply_to text and the target name only
			// when a target nickname exists, then a coloured ": " and the reply text.
			String from = item.reply_from.nickname;
			String to = "";
			if (item.reply_to != null) {
				to = item.reply_to.nickname;
			}
			SpannableString ssFrom = new SpannableString(from);
			ssFrom.setSpan(new OnNameClickSpan(ctx, item.reply_from.user_id), 0, from.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			holder.tv_content.setText(ssFrom);

			if (!StringUtils.isEmpty(to)) {
				holder.tv_content.append(ctx.getText(R.string._reply_to));
				SpannableString ssTo = new SpannableString(to);
				ssTo.setSpan(new OnNameClickSpan(ctx, item.reply_to.user_id), 0, ssTo.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				holder.tv_content.append(ssTo);
			}

			SpannableString ss = new SpannableString(": ");
			ss.setSpan(new ForegroundColorSpan(userColor), 0, ss.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			holder.tv_content.append(ss);
			holder.tv_content.append(item.content);

			// Needed so the nickname spans respond to taps.
			holder.tv_content.setMovementMethod(LinkMovementMethod.getInstance());

			if (!isLive) {
				setChildListenter(holder, item, ((CommentBean) getGroup(groupPosition)).comment_id);
			}

			// Side padding is kept. The first reply gets padding10 on top and the last gets
			// padding10 at the bottom; the rest get half of it below, e.g. 15 px when padding10 is
			// 30 px.
			int paddingLeft = holder.tv_content.getPaddingLeft();
			int paddingRight = holder.tv_content.getPaddingRight();
			int paddingBottom = padding10 / 2;
			int paddingTop = 0;
			if (childPosition == 0) {
				paddingTop = padding10;
			}
			if (isLastChild) {
				paddingBottom = padding10;
			}
			holder.tv_content.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		}
	}

	private void setChildListenter(ChildHolder holder, final ReplyBean item, final String commentId) {
		holder.tv_content.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				long mis = SystemClock.elapsedRealtime();
				// A tap within 200 ms of the previous reply tap, or of a nickname tap, is dropped.
				if (mis - sReplyPreClickMis >= 200) {
					sReplyPreClickMis = mis;
					EventBus.getDefault()
							.post(new ReplyInputEvent(item.reply_from.user_id, commentId, item.reply_from.nickname,
									item.reply_id));
				}
			}
		});
	}

	/**
	 * Static, so the 200 ms window is shared by every instance of this adapter and its name spans.
	 */
	private static long sReplyPreClickMis;

	/**
	 * 评论者名字点击
	 */
	private static class OnNameClickSpan extends ClickableSpan {
		private Context ctx;
		private int color;
		private String userId;

		public OnNameClickSpan(Context ctx, String userId) {
			this.ctx = ctx;
			// Uses the same colour as userColor, and updateDrawState removes the underline.
			this.color = ctx.getResources().getColor(R.color.main_color_blue2);
			this.userId = userId;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(color);
			ds.setUnderlineText(false);
		}

		@Override
		public void onClick(View widget) {
			// Records the time before opening the page, so a reply click arriving within 200 ms is
			// ignored.
			sReplyPreClickMis = SystemClock.elapsedRealtime();
			VideoEngine.startPersonalHomepageAty(ctx, userId);
		}
	}

	static class ChildHolder {
		TextView tv_content;
	}
}
