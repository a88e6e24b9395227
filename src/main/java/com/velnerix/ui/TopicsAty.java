/*
 * Shows one topic. The TopicsBean from the launch intent supplies the title and id, a GET to
 * /topic/<id> fills in the author and description, and a TopicsVideoFragment is placed in
 * fl_content. When the viewer owns the topic, an edit icon switches between the collapsible
 * description and a 300-character editor, and leaving edit mode posts any changed text to
 * /topic/<id>/update-topic. Each change to the description's layout is wrapped by setting the drag
 * layout's ExpandableTextView flag to true and clearing it 100 ms later. A failed detail load
 * closes the screen, while a failed edit only shows a toast.
 */
package com.velnerix.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.velnerix.application.VelnerixApp;
import com.velnerix.bean.TopicsBean;
import com.velnerix.bean.TopicsDetailResponse;
import com.velnerix.dynamicload.BasePluginFragmentActivity;
import com.velnerix.dynamicload.internal.WXIntent;
import com.velnerix.huangfeng.R;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OkParams;
import com.velnerix.network.OnRequestListener;
import com.velnerix.ui.base.BaseLoadingAty;
import com.velnerix.ui.fragment.TopicsVideoFragment;
import com.velnerix.util.Utility;
import com.velnerix.widget.DragTopLayout;
import com.velnerix.widget.ExpandableTextView;
import com.velnerix.widget.WXEditText;
import com.velnerix.widget.dialog.ShareDialog;

import java.util.Locale;

public class TopicsAty extends BaseLoadingAty {
    private static final String KEY_TOPICS = "topics";

    /**
     * The context must be a BasePluginFragmentActivity, because the cast is unconditional and
     * throws otherwise.
     */
    public static void start(Context context, TopicsBean topics) {
        WXIntent intent = new WXIntent(VelnerixApp.getLocaPackageName(), TopicsAty.class);
        intent.putExtra(KEY_TOPICS, topics);
        ((BasePluginFragmentActivity) context).startPluginActivity(intent);
    }

    private DragTopLayout drag_layout;
    private RoundedImageView riv_portrait;
    private TextView tv_author;
    private ImageView iv_edit;
    private WXEditText et_content;
    private ExpandableTextView expand_text_view;

    /**
     * True only when the fetched topic has a user who is the signed-in one. It controls the edit
     * icon and the portrait click.
     */
    private boolean isSelf;
    /**
     * False while the description is shown and true while the editor is shown. It is flipped at
     * the end of each edit-icon click.
     */
    private boolean editMode;
    private TopicsBean topics;

    @Override
    protected View onCreateView(Bundle savedInstanceState) {
        return View.inflate(that, R.layout.activity_topics, null);
    }

    @Override
    public void initView() {
        getNavigationBar().setRightIcon(R.drawable.ic_share, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareDialog shareDialog = new ShareDialog();
                // Reads the field at click time, so once the detail load has finished it shares
                // the fetched topic, not the one from the intent.
                shareDialog.setShareObject(topics);
                shareDialog.show(that);
            }
        });
        drag_layout = (DragTopLayout) findViewById(R.id.drag_layout);
        riv_portrait = (RoundedImageView) findViewById(R.id.riv_portrait);
        tv_author = (TextView) findViewById(R.id.tv_author);
        iv_edit = (ImageView) findViewById(R.id.iv_edit);
        et_content = (WXEditText) findViewById(R.id.et_content);
        expand_text_view = (ExpandableTextView) findViewById(R.id.expand_text_view);
        // The view calls before() and after() around its own changes, and the drag layout's flag
        // is held true between those two calls.
        expand_text_view.setmExpandTVTnterceptor(new ExpandableTextView.ExpandTVTnterceptorListener() {
            @Override
            public void before() {
                drag_layout.setExpandableTextViewGrigger(true);
            }

            @Override
            public void after() {
                drag_layout.setExpandableTextViewGrigger(false);
            }
        });
        et_content.setMaxLength(300);
        et_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Typing raises the flag before each change, and afterTextChanged posts its reset
                // to run 100 ms later.
                drag_layout.setExpandableTextViewGrigger(true);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                et_content.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drag_layout.setExpandableTextViewGrigger(false);
                    }
                }, 100);
            }
        });
        riv_portrait.setOnClickListener(this);
        iv_edit.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // The extra is required, because its title and topic_id are read at once with no null
        // check.
        topics = (TopicsBean) getIntent().getSerializableExtra(KEY_TOPICS);
        setTitle(topics.title);
        setLoadingView();
        HttpManager.loadData("get",
                String.format(Locale.getDefault(), "/topic/%s", topics.topic_id),
                null,
                new OnRequestListener<TopicsDetailResponse>() {
                    @Override
                    public void loadDataSuccess(TopicsDetailResponse t) {
                        hideLoadingView();
                        if (t != null) {
                            // A success that carries no topic is handled like a server error: its
                            // message is shown and the screen closes.
                            if (t.isSuccess() && t.data.topic != null) {
                                updateView(t.data.topic);
                            } else {
                                showToast(t.errmsg);
                                finish();
                            }
                        } else {
                            loadDataError(null);
                        }
                    }

                    @Override
                    public void loadDataError(Throwable t) {
                        hideLoadingView();
                        showToast(R.string._topics_get_detail_error);
                        finish();
                    }
                },
                TopicsDetailResponse.class);
        // This runs right after the request is sent, not after it returns. The topic id is written
        // into this activity's own intent as category_id before the fragment is added, so it is
        // already on the host intent when the fragment is attached.
        getIntent().putExtra("category_id", topics.topic_id);
        // commitAllowingStateLoss lets the transaction go through even if the activity state has
        // already been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, new TopicsVideoFragment()).commitAllowingStateLoss();
    }

    private void updateView(TopicsBean t) {
        // The fetched topic replaces the one from the intent, so later edits compare against
        // server data and post with it.
        topics = t;
        isSelf = topics.user != null && Utility.isSelf(topics.user.user_id);
        if (isSelf) {
            // The icon is only ever shown here and never hidden, so for a non-owner it keeps the
            // visibility the layout gives it.
            iv_edit.setVisibility(View.VISIBLE);
        }
        expand_text_view.setText(topics.desc);
        if (topics.user != null) {
            tv_author.setText(getString(R.string._topics_author, topics.user.nickname));
            com.velnerix.imageloader.core.ImageLoader.getInstance().displayImage(topics.user.photo, riv_portrait);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.riv_portrait:
                if (!isSelf && topics != null && topics.user != null) {
                    PersonalInfoAty.startPersonalHomepageAty(that, topics.user.user_id);
                }
                break;

            case R.id.iv_edit:
                drag_layout.setExpandableTextViewGrigger(true);
                if (editMode) {
                    // Leaving edit mode: the text is trimmed, and the old description stays on
                    // screen until the server confirms the update.
                    String topicsDesc = et_content.getText().toString().trim();
                    et_content.setVisibility(View.GONE);
                    expand_text_view.setVisibility(View.VISIBLE);
                    iv_edit.setImageResource(R.drawable.ic_edit);
                    submitDesc(topicsDesc);
                } else {
                    // Entering edit mode fills the editor with the current description and puts
                    // the caret at its end. An empty description leaves whatever text the editor
                    // held before.
                    if (!TextUtils.isEmpty(topics.desc)) {
                        et_content.setText(topics.desc);
                        et_content.setSelection(topics.desc.length());
                    }
                    et_content.setVisibility(View.VISIBLE);
                    expand_text_view.setVisibility(View.GONE);
                    iv_edit.setImageResource(R.drawable.ic_edit_finish);
                }
                drag_layout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            drag_layout.setExpandableTextViewGrigger(false);
                        }
                    }, 100);
                editMode = !editMode;
                break;
        }
    }

    private void submitDesc(String topicsDesc) {
        // A request is sent only when the text really changed. Clearing a non-empty description
        // submits an empty desc, while empty to empty or identical text sends nothing; for
        // example, an old "abc" and a new "abc " trimmed to "abc" make no request.
        boolean needSubmit = false;
        if (TextUtils.isEmpty(topicsDesc)) {
            if (!TextUtils.isEmpty(topics.desc)) {
                needSubmit = true;
            }
        } else {
            if (TextUtils.isEmpty(topics.desc) || !topicsDesc.equals(topics.desc)) {
                needSubmit = true;
            }
        }
        if (needSubmit) {
            setLoadingView();
            OkParams params = new OkParams();
            params.put("desc", topicsDesc);
            HttpManager.loadData("post",
                    String.format(Locale.getDefault(), "/topic/%s/update-topic", topics.topic_id),
                    params,
                    new OnRequestListener<TopicsDetailResponse>() {
                        @Override
                        public void loadDataSuccess(TopicsDetailResponse t) {
                            hideLoadingView();
                            if (t != null) {
                                if (t.isSuccess()) {
                                    // The server's copy becomes the current topic, and the
                                    // expandable text is reset inside the usual flag window.
                                    topics = t.data.topic;
                                    drag_layout.setExpandableTextViewGrigger(true);
                                    expand_text_view.setText(topics.desc);
                                    drag_layout.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            drag_layout.setExpandableTextViewGrigger(false);
                                        }
                                    },100);
                                } else {
                                    showToast(t.errmsg);
                                }
                            } else {
                                loadDataError(null);
                            }
                        }

                        @Override
                        public void loadDataError(Throwable t) {
                            hideLoadingView();
                            // The view already shows the previous description, and it stays in
                            // place.
                            showToast(R.string._topics_edit_error);
                        }
                    },
                    TopicsDetailResponse.class);
        }
    }

    @Override
    protected boolean hasFragment() {
        return false;
    }
}
