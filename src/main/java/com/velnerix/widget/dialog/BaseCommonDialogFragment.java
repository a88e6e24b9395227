/*
 * Builds a generic dialog with a title, a swappable content area and up to two buttons, and lets
 * callers configure it before or after its view exists. Setters called early store text, resource
 * ids and listeners in fields. onCreateView inflates the layout once, wires the buttons and
 * replays those pending values through the same setters, while later calls write straight to the
 * views. The inflated root is cached and returned again on later onCreateView calls, so the view
 * fields stay the same objects.
 */
package com.velnerix.widget.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnerix.huangfeng.R;
import com.velnerix.widget.NavigationBar;

public class BaseCommonDialogFragment extends BaseDialogFragment {
    /**
     * Content supplied before the view existed. onCreateView applies it together with
     * mContentViewParams.
     */
    private View mContentView;

    private TextView tv_title;
    private TextView tv_positive;
    private TextView tv_negative;

    private View v_line_h;
    private View v_line_v;

    /**
     * The click handler reads this field when clicked, so replacing the listener after creation
     * still takes effect. It is protected so subclasses can read it.
     */
    protected View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;

    private CharSequence title;
    /**
     * A resource id wins over the matching CharSequence field when both are set, because
     * onCreateView checks the id first and accepts only ids above zero.
     */
    private int titleRes;
    private int titleVis = View.VISIBLE;
    private CharSequence positive;
    private int positiveRes;
    private CharSequence negative;
    private int negativeRes;

    private View mRootView;

    private LinearLayout ll_button;
    private FrameLayout.LayoutParams mContentViewParams;
    /**
     * When true, both buttons dismiss after their listener runs. Subclasses turn it off to decide
     * for themselves.
     */
    private boolean dismissOnButtonClick = true;
    private FrameLayout fl_content;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Window feature requests must come before content is attached to the dialog window, which
        // is why this runs before the view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.tran);

        // Only the first call inflates. The else branch detaches the cached root from its old
        // parent, since a view can have only one parent and adding it again would throw.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_dialog_base, null);

            tv_title = (TextView) mRootView.findViewById(R.id.tv_title);
            fl_content = (FrameLayout) mRootView.findViewById(R.id.fl_content);
            ll_button = (LinearLayout) mRootView.findViewById(R.id.ll_button);
            tv_positive = (TextView) mRootView.findViewById(R.id.tv_positive);
            tv_negative = (TextView) mRootView.findViewById(R.id.tv_negative);
            v_line_h = mRootView.findViewById(R.id.v_line_h);
            v_line_v = mRootView.findViewById(R.id.v_line_v);

            // The listener field is read at click time, not captured here, so
            // setPositiveButton(listener) after creation still works.
            tv_positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (positiveListener != null) {
                        positiveListener.onClick(v);
                    }
                    if (dismissOnButtonClick) {
                        dismiss();
                    }
                }
            });

            tv_negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (negativeListener != null) {
                        negativeListener.onClick(v);
                    }

                    if (dismissOnButtonClick) {
                        dismiss();
                    }
                }
            });

            // Null content is ignored by setContentView, so a dialog that got no early content
            // keeps an empty frame.
            setContentView(mContentView, mContentViewParams);

            if (titleRes > 0) {
                setTitle(titleRes);
            } else if (title != null) {
                setTitle(title);
            }

            // titleVis defaults to VISIBLE, so this applies whatever visibility was last requested
            // before creation.
            setTitleVisibility(titleVis);

            if (positiveRes > 0) {
                setPositiveButton(positiveRes, positiveListener);
            } else if (positive != null) {
                setPositiveButton(positive, positiveListener);
            }

            // The negative button is applied after the positive one. Either one with empty text
            // hides the vertical divider.
            if (negativeRes > 0) {
                setNegativeButton(negativeRes, negativeListener);
            } else if (negative != null) {
                setNegativeButton(negative, negativeListener);
            }
        } else {
            ViewParent parent = mRootView.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(mRootView);
            }
        }
        return mRootView;
    }

    public BaseCommonDialogFragment setContentView(View content) {
        return setContentView(content, null);
    }

    public BaseCommonDialogFragment setContentView(View content, FrameLayout.LayoutParams params) {
        return setContentView(content, params, null);
    }

    /**
     * Replaces any existing child of the content frame. Before the view exists only content and
     * params are kept; the outer LinearLayout params take effect only when the frame already
     * exists.
     */
    public BaseCommonDialogFragment setContentView(View content, FrameLayout.LayoutParams params, LinearLayout.LayoutParams parentLayoutparam) {
        if (content != null) {
            if (fl_content != null) {
                if (fl_content.getChildCount() > 0) {
                    fl_content.removeAllViews();
                }

                if (params != null) {
                    fl_content.addView(content, params);
                } else {
                    fl_content.addView(content);
                }

                if (parentLayoutparam != null) {
                    fl_content.setLayoutParams(parentLayoutparam);
                }

            } else {
                // 视图尚未创建，先保存，待 onCreateView 时再添加
                mContentView = content;
                mContentViewParams = params;
            }
        }

        return this;
    }

    /**
     * Before the fragment is added there is no context to resolve the string, so the id is stored
     * and resolved later in onCreateView.
     */
    public BaseCommonDialogFragment setTitle(int resId) {
        if (isAdded()) {
            return setTitle(getText(resId));
        } else {
            this.titleRes = resId;
            return this;
        }
    }

    public BaseCommonDialogFragment setTitle(CharSequence title) {
        if (tv_title != null) {
            tv_title.setText(title);
        } else {
            this.title = title;
        }
        return this;
    }

    /**
     * The value is stored in every case, so a call made before creation is applied when
     * onCreateView runs.
     */
    public BaseCommonDialogFragment setTitleVisibility(@NavigationBar.Visibility int vis) {
        if (tv_title != null) {
            tv_title.setVisibility(vis);
        }
        titleVis = vis;
        return this;
    }

    /**
     * When not yet added, only the id and the listener are kept. The text is resolved later in
     * onCreateView.
     */
    public BaseCommonDialogFragment setPositiveButton(int resId, View.OnClickListener listener) {
        if (isAdded()) {
            return setPositiveButton(getText(resId), listener);
        } else {
            this.positiveRes = resId;
            return setPositiveButton(listener);
        }
    }

    public BaseCommonDialogFragment setPositiveButton(CharSequence text, View.OnClickListener listener) {
        // setButton returns false only when the view is missing, so the text is kept for later in
        // exactly that case.
        if (!setButton(tv_positive, text)) {
            this.positive = text;
        }
        setPositiveButton(listener);
        return this;
    }

    public BaseCommonDialogFragment setPositiveButton(View.OnClickListener listener) {
        this.positiveListener = listener;
        return this;
    }

    public BaseCommonDialogFragment setNegativeButton(int resId, View.OnClickListener listener) {
        if (isAdded()) {
            return setNegativeButton(getText(resId), listener);
        } else {
            this.negativeRes = resId;
            return setNegativeButton(listener);
        }
    }

    public BaseCommonDialogFragment setNegativeButton(CharSequence text, View.OnClickListener listener) {
        if (!setButton(tv_negative, text)) {
            this.negative = text;
        }
        setNegativeButton(listener);
        return this;
    }

    public BaseCommonDialogFragment setNegativeButton(View.OnClickListener listener) {
        this.negativeListener = listener;
        return this;
    }

    /**
     * Empty or null text hides the button and the vertical divider, and non-empty text shows the
     * button with that text. Returns whether the view existed. For example, negative text "" with
     * positive "OK" leaves only the positive button and no divider.
     */
    private boolean setButton(TextView button, CharSequence text) {
        boolean hasView = true;
        if (button != null) {
            int vis = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
            if (vis == View.VISIBLE) {
                button.setText(text);
            } else {
                v_line_v.setVisibility(View.GONE);
            }

            button.setVisibility(vis);
        } else {
            hasView = false;
        }
        return hasView;
    }

    /**
     * Needs the view to exist, since v_line_v is null before onCreateView. It undoes the hiding
     * done by setButton.
     */
    public void showLineV() {
        v_line_v.setVisibility(View.VISIBLE);
    }

    public boolean isDismissOnButtonClick() {
        return dismissOnButtonClick;
    }

    public void setDismissOnButtonClick(boolean dismissOnButtonClick) {
        this.dismissOnButtonClick = dismissOnButtonClick;
    }

    /**
     * Null until onCreateView has run.
     */
    public TextView getTv_positive() {
        return tv_positive;
    }

    public TextView getTv_negative() {
        return tv_negative;
    }
}
