/*
 * Shows reward tasks as an expandable list. setDatas rebuilds the groups from a TaskListResponse
 * (daily first, then novice, each only when non-empty), stores the two gold counters, moves
 * completed tasks to the end of each group and refreshes. Group headers toggle their own
 * expansion, and the daily header shows claimed versus maximum gold. TaskViewHolder binds each
 * child row; its action button checks the daily gold cap and then claims the reward over HTTP. The
 * gold fields are shared by the header text, the cap check and the success handler, which adds
 * claimed gold and posts TaskUpdateEvent.
 */
package com.velnerix.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnerix.bean.RewardBean;
import com.velnerix.bean.RewardsListResponse;
import com.velnerix.bean.TaskBean;
import com.velnerix.bean.TaskGroupBean;
import com.velnerix.bean.TaskListResponse;
import com.velnerix.bean.event.TaskUpdateEvent;
import com.velnerix.engine.CreditEngine;
import com.velnerix.huangfeng.R;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OkParams;
import com.velnerix.network.OnRequestListener;
import com.velnerix.util.AndroidUtils;
import com.velnerix.util.CommonUnity;
import com.velnerix.widget.dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class TaskAdapter extends BaseExpandableListAdapter{
	private ArrayList<TaskGroupBean> groupList;
	private Context context;
	private LayoutInflater  inflater;
	private int textColorDrak;
	private int textColorLight;
	private int dip10;
	/**
	 * Colors and the 10dp spacing are resolved once here and reused on every header and row bind.
	 */
	public TaskAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		
		initGroupList();

		textColorDrak = context.getResources().getColor(R.color.main_color_dark_level1);
		textColorLight = context.getResources().getColor(R.color.main_color_dark_level5);
		dip10 = AndroidUtils.dip2px(context, 10);
	}
	
	/**
	 * Requires data.data to be non-null. Groups are replaced, not merged, so a later response
	 * without novice tasks drops that group.
	 */
	public void setDatas(TaskListResponse data) {
		if(groupList == null) groupList = new ArrayList<TaskGroupBean>();
		groupList.clear();
		
		if(data.data.daily_tasks != null && !data.data.daily_tasks.isEmpty()) {
			String name = context.getString(R.string._task_daily);
			// Type Daily marks the daily group, the only one whose header shows the gold limit line.
			TaskGroupBean bean = new TaskGroupBean(name, data.data.daily_tasks, TaskGroupBean.Daily);
			groupList.add(bean);
		}
		if(data.data.novice_tasks != null && !data.data.novice_tasks.isEmpty()) {
			String name = context.getString(R.string._task_new);
			TaskGroupBean bean = new TaskGroupBean(name, data.data.novice_tasks, 3);
			groupList.add(bean);
		}
		
		// These values feed the daily header text and the cap check in setListener;
		// user_reward_gold is also raised locally after each successful daily claim.
		upper_gold = data.data.upper_gold;
		user_reward_gold = data.data.user_reward_gold;
		
		sortTask();
		notifyDataSetChanged();
	}

	/**
	 * Pushes status 3 tasks behind all others in each group, comparing only that status.
	 * Collections.sort is stable, so the rest keep their server order: statuses [3, 1, 3, 2]
	 * become [1, 2, 3, 3]. It reads every group's childList, which setDatas only adds when
	 * non-null.
	 */
	public void sortTask(){
		if(groupList != null){
			for(TaskGroupBean g : groupList){
				Collections.sort(g.childList, new Comparator<TaskBean>() {
					@Override
					public int compare(TaskBean lhs, TaskBean rhs) {
						int i = 0;
						if(lhs.task_status == 3) {
							i = rhs.task_status != 3 ? 1 : 0;
						}else {
							i = rhs.task_status == 3 ? -1 : 0;
						}
						return i;
					}
				});
			}
		}
	}
	private void initGroupList() {
		groupList = new ArrayList<TaskGroupBean>();
	}

	@Override
	public int getGroupCount() {
		return groupList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Returns 0 for an empty group list or a null or empty childList; otherwise groupPosition
		// must be in range.
		return groupList != null && !groupList.isEmpty() ? 
				groupList.get(groupPosition).childList != null && !groupList.get(groupPosition).childList.isEmpty() ? 
						groupList.get(groupPosition).childList.size() : 0 : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groupList.get(groupPosition).childList.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
		GroupHolder groupHolder;
		if(convertView == null) {
			groupHolder = new GroupHolder();
			convertView = inflater.inflate(R.layout.item_task_group, null);
			groupHolder.rl_title = (RelativeLayout) convertView.findViewById(R.id.rl_title);
			groupHolder.iv_title = (ImageView) convertView.findViewById(R.id.iv_title);
			groupHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			groupHolder.tv_limit = (TextView) convertView.findViewById(R.id.tv_limit);
			convertView.setTag(groupHolder);
		}else {
			groupHolder = (GroupHolder) convertView.getTag();
		}
		TaskGroupBean bean = (TaskGroupBean) getGroup(groupPosition);
		groupHolder.tv_title.setText(bean.name);
		groupHolder.iv_title.setSelected(isExpanded);
		// A fresh listener is set on every bind so it captures this call's groupPosition and
		// isExpanded. A click collapses an expanded group and otherwise expands it, animated when
		// SDK_INT is above 14.
		groupHolder.rl_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(parent instanceof ExpandableListView) {
					ExpandableListView e = ((ExpandableListView)parent);
					if(isExpanded) {
						e.collapseGroup(groupPosition);
					}else {
						if(Build.VERSION.SDK_INT > 14) {
							e.expandGroup(groupPosition, true);
						}else {
							e.expandGroup(groupPosition);
						}
					}
				}
			}
		});
		if(bean.type == TaskGroupBean.Daily) {
			groupHolder.tv_limit.setVisibility(View.VISIBLE);
			groupHolder.tv_limit.setText(context.getString(R.string._task_daily_limit,user_reward_gold,upper_gold));
		}else {
			groupHolder.tv_limit.setVisibility(View.GONE);
		}
		
		// The first header gets no top padding and each later one gets 10dp; this is set on every
		// bind because a recycled view may carry the other value.
		convertView.setPadding(0, groupPosition== 0 ? 0 : dip10, 0, 0);
		return convertView;
	}
	
	static class GroupHolder {
		RelativeLayout rl_title;
		ImageView iv_title;
		TextView tv_title;
		TextView tv_limit;
	}
	
	private int user_reward_gold; //用户已领取得金币
	private int upper_gold;       //每日最多能领取的金币
	
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,	View convertView, ViewGroup parent) {
		TaskGroupBean group = (TaskGroupBean) getGroup(groupPosition);
		// A null group entry yields an empty placeholder View instead of a bound row.
		if (group == null) {
			convertView = new View(inflater.getContext());
		}else {
			
			TaskViewHolder taskViewHolder;
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(R.layout.item_task_child, null);
				taskViewHolder = new TaskViewHolder(convertView);
				convertView.setTag(taskViewHolder);
			}else {
				taskViewHolder = (TaskViewHolder) convertView.getTag();
			}
			List<TaskBean> childList = group.childList;

			TaskBean items = childList.get(childPosition);
			taskViewHolder.update(items, childPosition);

		}
		return convertView;
	}
	
	class TaskViewHolder {

		private LinearLayout ll_content;
		private TextView tv_name;
		private TextView tv_credit;
		private TextView tv_action;
		
		TaskViewHolder(View itemView) {

			ll_content = (LinearLayout) itemView.findViewById(R.id.ll_content);
			tv_name = (TextView) itemView.findViewById(R.id.tv_name);
			tv_credit = (TextView) itemView.findViewById(R.id.tv_credit);
			tv_action = (TextView) itemView.findViewById(R.id.tv_action);
			
		}

		/**
		 * A null item leaves the recycled row showing its previous content. Odd child positions
		 * use bg_white_round_n and even ones bg_white_round_p_light.
		 */
		public void update(TaskBean item, int position) {
			if(item != null) { 
				ll_content.setBackgroundResource(position%2 == 1 ? R.drawable.bg_white_round_n : R.drawable.bg_white_round_p_light);
				tv_name.setText(item.title);
				tv_credit.setText(CreditEngine.getCredit4Show(item.product_num));
				tv_action.setText(item.btn_desc);
				// The listener is attached before the switch because setOnClickListener makes the
				// view clickable. The setClickable(false) calls below must follow it to disable
				// the button for statuses 1 and 3; any other status stays clickable.
				setListener(tv_action, item);
				
				// All three texts start dark, and only status 3 switches them to light, so
				// recycled rows are fully reset.
				int textColor = textColorDrak;
				switch (item.task_status) {
				case 1:
					tv_action.setClickable(false);
					tv_action.setBackgroundResource(R.drawable.tran);
					break;
				case 2:
					tv_action.setClickable(true);
					tv_action.setBackgroundResource(R.drawable.bg_common_button);
					break;
				case 3://已完成
					textColor = textColorLight;
					tv_action.setClickable(false);
					tv_action.setBackgroundResource(R.drawable.tran);
					break;
				default:
					break;
				}
				
				tv_name.setTextColor(textColor);
				tv_action.setTextColor(textColor);
				tv_credit.setTextColor(textColor);
			}
		}

		private void setListener(View button, final TaskBean item) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only daily tasks check the cap, and at or above upper_gold they toast and
					// send nothing. Otherwise the remaining allowance is compared with
					// product_num: with upper_gold 100 and 80 claimed, 20 remain, so a 30-gold
					// task asks for confirmation and a 15-gold task is claimed at once.
					if(item.task_type == TaskBean.TYPE_DAILY) {
						if(user_reward_gold >= upper_gold) {
							CommonUnity.showToast(context, R.string._task_reward_gold_upper);
							return;
						}else {
							long last = upper_gold - user_reward_gold;
							if(last < item.product_num) {
								final ConfirmDialog dialog = new ConfirmDialog();
								dialog.setMessage(context.getString(R.string._task_reward_gold_upper_tip , last));
								dialog.setPositiveButton(R.string._text_ok, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										rewardTask(item);
										dialog.dismiss();
									}
								});
								dialog.setNegativeButton(R.string._text_cancel, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
								// Returning here leaves the claim to the dialog's OK button;
								// Cancel sends nothing.
								dialog.show(context);
								return;
							}
						}
					}
					rewardTask(item);
					
				}
			});
		}
		
		/**
		 * Sends GET /task/receive_reward with the task id. A null response goes to loadDataError
		 * and a failed one toasts errmsg.
		 */
		private void rewardTask(final TaskBean item) {
			OkParams params = new OkParams();
			params.put("task_id", item.task_id);
			
			HttpManager.loadData("get", "/task/receive_reward", params, new OnRequestListener<RewardsListResponse>() {

				@Override
				public void loadDataSuccess(RewardsListResponse t) {
					if (t == null)
						loadDataError(null);
					else {
						if (!t.isSuccess()) {
							CommonUnity.showToast(context, t.errmsg);
						} else {
							int num  =0;
							// Appends one "name +num" line per reward, then drops the final
							// character (the trailing newline) before showing the text; num totals
							// all reward amounts.
							StringBuilder toast = new StringBuilder(context.getString(R.string._task_reward_success));
							for (int i = 0; i < t.data.rewards.size(); i++) {
								RewardBean bean = t.data.rewards.get(i);
								toast.append(bean.name).append(" +").append(bean.num).append("\n");
								num += bean.num;
							}
							CommonUnity.showToast(context, toast.subSequence(0, toast.length()-1));

							// Only the bean and the gold counter change here and the adapter does
							// not redraw itself. Claimed gold counts toward the daily total only
							// for TYPE_DAILY tasks, so the next cap check sees it.
							item.task_status = 3;
							item.btn_desc = context.getString(R.string._task_rewarded);
							if(item.task_type == TaskBean.TYPE_DAILY){
								user_reward_gold += num;
							}
							EventBus.getDefault().post(new TaskUpdateEvent());
						}
					}
				}

				@Override
				public void loadDataError(Throwable t) {
					CommonUnity.showToast(context, R.string._task_reward_fail);
				}
			}, RewardsListResponse.class);

		}
		
		
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
