/*
 * Shows an anchor's profile block and live announcement from a UserBean handed in through update.
 * update may come before or after the views exist: it always keeps the bean in author, but writes
 * to the views only once assignViews has run in initView. initData then replays a stored author,
 * so a bean given early still reaches the screen.
 */
package com.velnerix.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnerix.bean.UserBean;
import com.velnerix.huangfeng.R;
import com.velnerix.ui.base.BaseTitleFragment;
import com.velnerix.widget.VideoAuthorInfoView;

public class LiveAnchorFragment extends BaseTitleFragment {
	private Activity mContext;
	
	private VideoAuthorInfoView layoutVideoAuthorInfo;
	private TextView tvAnnouncementTitle;
	
	private TextView tvLiveAnnouncement;
	
	private UserBean author;

	@Override
	protected View onCreateFragmentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		mContext = getActivity();

		return inflater.inflate(R.layout.fragment_live_anchor, container, false);
	}

	private void assignViews() {
		
		layoutVideoAuthorInfo = (VideoAuthorInfoView) findViewById(R.id.layout_video_author_info);
		
		tvAnnouncementTitle = (TextView) findViewById(R.id.tv_announcement_title);
		
		tvLiveAnnouncement = (TextView) findViewById(R.id.tv_live_announcement);
	}
	
	@Override
	public void initView() {
		super.initView();
		assignViews();
		hideLoadingView();
		getNavigationBar().setVisibility(View.GONE);
	}
	
	@Override
	public void initData() {
		super.initData();
		
		if(author != null){
			
			update(author);
		}
	}
	
	public void update(UserBean userBean){
		
		// layoutVideoAuthorInfo serves as the sign that assignViews has run; tvLiveAnnouncement is
		// assigned in the same step.
		if(userBean != null && layoutVideoAuthorInfo != null){
			layoutVideoAuthorInfo.updateView(userBean);
			tvLiveAnnouncement.setText(userBean.announcement);
		}
		
		// Stored even when it could not be shown yet, so initData can apply it later; passing null
		// clears the stored author but leaves the shown text as it was.
		this.author = userBean;
	}
}
