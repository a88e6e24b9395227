/*
 * Drives one expandable list whose content depends on the current MediaBean. For a VOD it pages
 * comments from the server with the maxs cursor and shows each comment, with its replies, like a
 * live message. For a live it only appends notices pushed in through updateChatContent.
 * getListAdapter rebuilds mAdapter and mIsVod together each time the bean changes, and notices
 * that come before any adapter exists wait in mPendingChat. Reply actions go through EventBus:
 * rows post ReplyInputEvent and ReplyGetEvent, and this fragment, registered from onCreate to
 * onDestroy, answers them with dialogs and ReplyEngine calls.
 */
package com.velnerix.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;

import com.velnerix.adapter.CommentAdapter;
import com.velnerix.adapter.holder.CommentHolder;
import com.velnerix.base.UserCenter;
import com.velnerix.bean.CommentBean;
import com.velnerix.bean.CommentsListResponse;
import com.velnerix.bean.EmptyResponse;
import com.velnerix.bean.LiveDanMu;
import com.velnerix.bean.LiveGiftBean;
import com.velnerix.bean.MediaBean;
import com.velnerix.bean.ReplyCreateResponse;
import com.velnerix.bean.ReplyListResponse;
import com.velnerix.bean.WSNotification;
import com.velnerix.bean.event.ReplyGetEvent;
import com.velnerix.bean.event.ReplyInputEvent;
import com.velnerix.engine.CommentEngine;
import com.velnerix.engine.ReplyEngine;
import com.velnerix.huangfeng.R;
import com.velnerix.network.OkParams;
import com.velnerix.network.OnRequestListener;
import com.velnerix.ui.LoginAty;
import com.velnerix.ui.base.BaseXEListFragment;
import com.velnerix.util.CommonUnity;
import com.velnerix.widget.dialog.ConfirmDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * 播放页的评论 TAB：点播是评论列表（点评论回复，长按删除自己的），直播是实时的弹幕和礼物消息。
 */
public class VideoCommentFragment extends BaseXEListFragment<CommentsListResponse> {
    private static final String KEY_VIDEO_BEAN = "video_bean";

    private MediaBean mVideoBean;
    private CommentAdapter<Object> mAdapter;
    private boolean mIsVod;
    /**
     * Paging cursor sent as "maxs". The value "0" asks for the first page, initRefreshParams
     * resets it, and each loaded page replaces it with the server's value, which the next
     * load-more sends back.
     */
    private String mMaxs = "0";
    /**
     * Notices received while mAdapter is still null; getListAdapter replays them into a live list
     * and clears them in every case.
     */
    private final List<WSNotification> mPendingChat = new ArrayList<>();

    public static VideoCommentFragment newInstance(MediaBean videoBean) {
        Bundle args = new Bundle();
        args.putSerializable(KEY_VIDEO_BEAN, videoBean);
        VideoCommentFragment fragment = new VideoCommentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bean already set through updateMediaBean before onCreate is kept over the one in the
        // arguments.
        if (mVideoBean == null) {
            mVideoBean = (MediaBean) getArguments().getSerializable(KEY_VIDEO_BEAN);
        }
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void initView() {
        super.initView();
        getNavigationBar().setVisibility(View.GONE);
    }

    @Override
    public BaseExpandableListAdapter getListAdapter() {
        // Recomputed with every new adapter, so a bean that changes state switches the list
        // between comments and live notices.
        mIsVod = mVideoBean.isStateVideo();
        mAdapter = new CommentAdapter<Object>(getActivity(), mIsVod) {
            @Override
            protected void freshGroupConvertView(int position, View convertView, ViewGroup parent) {
                // Comment groups are bound here as live-style rows; every other group, such as a
                // pushed notice, keeps the adapter's own binding.
                Object group = getGroup(position);
                if (group instanceof CommentBean) {
                    bindComment((CommentHolder) convertView.getTag(), (CommentBean) group);
                } else {
                    super.freshGroupConvertView(position, convertView, parent);
                }
            }
        };
        // Queued notices are replayed in arrival order for a live; for a VOD they are dropped.
        if (!mIsVod) {
            for (WSNotification wsn : mPendingChat) {
                mAdapter.appendData(wsn);
            }
        }
        mPendingChat.clear();
        return mAdapter;
    }

    @Override
    public void initData() {
        super.initData();
        // A live list starts empty and fills only from pushed notices.
        if (mIsVod) {
            onRefresh();
        }
    }

    /** A new video or a new state of it: the list starts over (a VOD loads its comments again). */
    public void updateMediaBean(MediaBean videoBean) {
        mVideoBean = videoBean;
        if (getXListView() == null) {
            return; // initData loads it
        }
        // The new adapter discards every row of the old one.
        getXListView().setAdapter(getListAdapter());
        if (mIsVod) {
            onRefresh();
        }
    }

    /** A live's danmu, gift and connection notices, newest at the bottom. */
    public void updateChatContent(WSNotification wsn) {
        // While no adapter exists, every notice is queued. Afterwards a VOD list ignores them, and
        // a live list appends each one and scrolls to its last group, e.g. with five groups it
        // selects index 4.
        if (mAdapter == null) {
            mPendingChat.add(wsn); // the list is not created yet (a live opens full screen)
        } else if (!mIsVod) {
            mAdapter.appendData(wsn);
            getXListView().setSelection(mAdapter.getGroupCount() - 1);
        }
    }

    @Override
    public String getUrl() {
        return String.format("/videos/%s/comments", mVideoBean.video_id);
    }

    @Override
    public OkParams getParams() {
        return new OkParams("maxs", mMaxs);
    }

    @Override
    public Class getClazz() {
        return CommentsListResponse.class;
    }

    @Override
    public void initRefreshParams() {
        // Only a refresh rewinds the cursor; load-more has no hook here and sends the maxs left by
        // the last page.
        mMaxs = "0";
    }

    @Override
    public void onLoadSuccess(CommentsListResponse response, boolean isRefresh) {
        // Failed answers are thrown away, as is a page that arrives after the bean turned into a
        // live.
        if (response == null || !response.isSuccess() || response.data == null || !mIsVod) {
            return;
        }
        // A refresh replaces the list, a load-more appends to it.
        if (isRefresh) {
            mAdapter.getDatas().clear();
        }
        mMaxs = response.data.maxs;
        mAdapter.getDatas().addAll(response.data.comments);
        mAdapter.notifyDataSetChanged();
        // Load-more stays on until the server reports the last page.
        getXListView().setPullLoadEnable(!response.data.end_page);
        // Every group is expanded so replies show under their comment without a tap.
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            getXListView().expandGroup(i);
        }
        if (mAdapter.getGroupCount() == 0) {
            showEmptyView();
        }
    }

    /** A comment row shows like a live message: text as danmu, a gift as a gift. */
    private void bindComment(CommentHolder holder, final CommentBean comment) {
        WSNotification n;
        if (CommentBean.GIFT.equals(comment.type)) {
            n = new WSNotification();
            n.type = WSNotification.TYPE_GIFT;
            n.data = n.new WSNotificationData();
            n.data.gift = new LiveGiftBean();
            n.data.gift.author = comment.author;
            n.data.gift.create_at = comment.create_at;
            n.data.gift.gift_num = comment.num;
            // Without a product the gift keeps no name or image.
            if (comment.product != null) {
                n.data.gift.gift_name = comment.product.product_name;
                n.data.gift.gift_image = comment.product.product_image;
            }
        } else {
            LiveDanMu danmu = new LiveDanMu(LiveDanMu.TYPE_DANMU_TEXT, comment.content);
            danmu.author = comment.author;
            danmu.create_at = comment.create_at;
            n = new WSNotification(WSNotification.TYPE_DANMU, danmu);
        }
        holder.update(n);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap lands in onEventReplyInput of this same fragment, with the comment's
                // author as the one replied to.
                EventBus.getDefault().post(new ReplyInputEvent(comment.author.user_id, comment.comment_id, comment.author.nickname));
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed when the user is logged out or
                // may not delete.
                String me = UserCenter.isLogin() ? UserCenter.user().user_id : null;
                // The comment's author and the video's owner may delete it.
                if (me == null || !(me.equals(comment.author.user_id) || me.equals(mVideoBean.author.user_id))) {
                    return false;
                }
                confirmDelete(comment);
                return true;
            }
        });
    }

    private void confirmDelete(final CommentBean comment) {
        final ConfirmDialog dialog = new ConfirmDialog();
        dialog.setMessage(R.string._comment_delete_confirm).setPositiveButton(R.string._text_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the request, so the answer comes back with no dialog
                // left.
                dialog.dismiss();
                CommentEngine.deleteComment(getActivity(), comment.comment_id, new OnRequestListener<EmptyResponse>() {
                    @Override
                    public void loadDataSuccess(EmptyResponse t) {
                        if (t != null && t.isSuccess()) {
                            // The comment is removed from the loaded rows only; no page is fetched
                            // again.
                            mAdapter.getDatas().remove(comment);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            // A response that is not a success shows the same failure toast as a
                            // network error.
                            loadDataError(null);
                        }
                    }

                    @Override
                    public void loadDataError(Throwable t) {
                        CommonUnity.showToast(getActivity(), R.string._comment_delete_failure);
                    }
                });
            }
        }).setNegativeButton(R.string._text_cancel, null);
        dialog.show(getActivity());
    }

    /** The footer "show all" of a comment: loads all its replies. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventReplyGet(final ReplyGetEvent e) {
        ReplyEngine.getReplyList(getActivity(), e.commentId, null, "1", "1000", new OnRequestListener<ReplyListResponse>() {
            @Override
            public void loadDataSuccess(ReplyListResponse t) {
                // The comment is looked up when the answer arrives, so replies for a comment no
                // longer in the list are dropped.
                CommentBean comment = findComment(e.commentId);
                if (t != null && t.isSuccess() && t.data != null && comment != null) {
                    comment.replies = t.data.replies;
                    mAdapter.notifyDataSetChanged();
                }
            }

            // A failed load changes nothing and shows no message.
            @Override
            public void loadDataError(Throwable t) {
            }
        });
    }

    /** A tap on a comment or a reply: asks for the reply text and posts it. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventReplyInput(final ReplyInputEvent e) {
        if (!UserCenter.isLogin()) {
            // A logged-out user is sent to login and gets no reply dialog.
            LoginAty.start(getActivity());
            return;
        }
        final EditText input = new EditText(getActivity());
        input.setHint(getString(R.string._reply_hint, e.replyName));
        new AlertDialog.Builder(getActivity()).setView(input)
                .setPositiveButton(R.string._text_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendReply(e, input.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string._text_cancel, null)
                .show();
    }

    private void sendReply(final ReplyInputEvent e, String content) {
        // Text that trims to nothing is not sent.
        if (content.isEmpty()) {
            return;
        }
        ReplyEngine.createReply(getActivity(), e.commentId, e.replyId, content, new OnRequestListener<ReplyCreateResponse>() {
            @Override
            public void loadDataSuccess(ReplyCreateResponse t) {
                if (t == null || !t.isSuccess() || t.data == null) {
                    // The server's errmsg is shown when it has one, otherwise the generic failure
                    // text.
                    CommonUnity.showToast(getActivity(), t != null && t.errmsg != null ? t.errmsg : getString(R.string._reply_send_failure));
                    return;
                }
                // The new reply is added to the loaded comment rather than reloading its replies;
                // if the comment has left the list, nothing changes.
                CommentBean comment = findComment(e.commentId);
                if (comment != null) {
                    if (comment.replies == null) {
                        comment.replies = new ArrayList<>();
                    }
                    comment.replies.add(t.data.reply);
                    // The reply count is kept as a string, so it is parsed and rewritten, e.g. "3"
                    // becomes "4".
                    comment.reply = String.valueOf(Integer.valueOf(comment.reply) + 1);
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void loadDataError(Throwable t) {
                CommonUnity.showToast(getActivity(), R.string._reply_send_failure);
            }
        });
    }

    private CommentBean findComment(String commentId) {
        // A linear scan that skips non-comment groups such as live notices and returns null when
        // no comment has that id.
        for (Object o : mAdapter.getDatas()) {
            if (o instanceof CommentBean && ((CommentBean) o).comment_id.equals(commentId)) {
                return (CommentBean) o;
            }
        }
        return null;
    }
}
