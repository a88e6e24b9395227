/*
 * Collects a title, leading topic tags, a category, an orientation, an optional cover image and,
 * for forecasts, a start time, then creates or updates a video record on the server and passes the
 * result to the share flow of BaseMultipleShareAty. The launch type (video, live or forecast) and
 * the edit flag arrive as intent extras. Together they decide which views are wired up and which
 * request the start button sends. Topics live both in topicsList and as leading "#...#" segments
 * of the title field, and a TextWatcher and resetTitleWithTopics keep the two in sync. For live
 * sessions a screen-capture grant is requested on creation or on start, and it is handed to
 * LiveStudioService once onFinishShare runs.
 */
package com.velnerix.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.androidex.widget.asyncimage.AsyncImageView;
import com.velnerix.adapter.CategorySelectedAdapter;
import com.velnerix.application.VelnerixApp;
import com.velnerix.base.UserCenter;
import com.velnerix.bean.CategoryBean;
import com.velnerix.bean.HomeResponse;
import com.velnerix.bean.MediaBean;
import com.velnerix.bean.SmallFileResponse;
import com.velnerix.bean.TopicsBean;
import com.velnerix.bean.VideoBeanResponse;
import com.velnerix.constant.Globals;
import com.velnerix.dynamicload.internal.WXIntent;
import com.velnerix.engine.VideoEngine;
import com.velnerix.huangfeng.R;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OkParams;
import com.velnerix.network.OnRequestListener;
import com.velnerix.service.LiveStudioService;
import com.velnerix.ui.base.BaseAty;
import com.velnerix.util.AndroidUtils;
import com.velnerix.util.ImageUitls;
import com.velnerix.util.LogTools;
import com.velnerix.util.PermissionUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class NewLiveAty extends BaseMultipleShareAty implements View.OnClickListener {

    /**
     * Tag for the LogTools lines written while picking and uploading the cover.
     */
    private static final String TAG = "NewLieAty";

    private static final int REQUEST_CODE_PICK_IMAGE = 101;
    private static final int REQUEST_CODE_PICK_TOPICS = 102;
    /**
     * Both screen-capture codes store the grant in onActivityResult, but only the DOLIVE code goes
     * on straight to createVideo; the plain code is the request made from onCreate.
     */
    private static final int REQUEST_CODE_SCREEN_CAPTURE = 100;
    private static final int REQUEST_CODE_SCREEN_CAPTURE_DOLIVE = 1000;

    /**
     * Extra keys written by newInstance and read back in initViewByType.
     */
    private static final String KEY_VIDEO = "video";
    private static final String KEY_TYPE = "type";
    private static final String KEY_EDIT_MODE = "edit_mode";

    /**
     * Launch types; a value outside these three reaches the default branch of initViewByType,
     * which only sets the button text and skips category loading.
     */
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_LIVE = 2;
    public static final int TYPE_FORECAST = 3;

    /**
     * Hours added to the current time to get the earliest selectable forecast time; getSecond uses
     * the same offset as its fallback.
     */
    public static final int DEF_SELECT_HOUR = 1;
    public static final String DEF_TIME_FORMAT = "%02d";
    /**
     * The run of four spaces matches the separator updateTime4Show puts between date and time, so
     * getSecond can parse tv_select_time back into seconds.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd    HH:mm";

    /**
     * Caps the number of topics: cutTops stops extracting at this count, and resetTitleWithTopics
     * hides the add-topics button once it is reached.
     */
    private static final int MAX_TOPICS_COUNT = 5;


    private ImageView iv_select_time_arrow;
    private ImageView iv_select_tab_arrow;

    private View ll_content;
    private AsyncImageView iv_bg;
    private TextView tv_select_time;
    private TextView tv_select_tab;

    private EditText et_livename;
    /**
     * Starts true and becomes false only when the capture grant returns RESULT_OK or the device is
     * below Lollipop; onClick uses it to choose between createVideo and asking for the grant
     * again.
     */
    private boolean isLollPermissionDenied = true;

    private View ll_other_content;
    private View tv_add_topics;
    private RecyclerView rv_tab;
    private RadioButton rb_vertical;

    /**
     * Source path of the picked image, set on an io thread in onActivityResult; when non-empty,
     * createVideo and editVideo upload it after the record request succeeds.
     */
    private String coverPath;

    private TextView tv_start_live;
    /**
     * Sent as category_id; while it is still empty, the category loader preselects a category when
     * its response arrives.
     */
    private String categoryId = "";

    /**
     * Each set is built lazily on its first show or hide and then reused, so its slide distance is
     * the one measured on that first use.
     */
    private AnimatorSet mSelectionShowSet;
    private AnimatorSet mSelectionHideSet;
    private AnimatorSet mWheelHideSet;
    private AnimatorSet mWheelShowSet;

    /**
     * Flipped as soon as an animation starts, not when it ends, so onClick also checks isRunning
     * before toggling.
     */
    private boolean isSelectionShow;
    private boolean isWheelShow;

    private WheelView wv_date;
    private WheelView wv_hour;
    private WheelView wv_minute;

    /**
     * The wheels report 0-based indexes, so the value shown is the index plus these minimums; for
     * example, an hour adapter starting at 15 with index 2 selected means hour 17.
     */
    private int minuteMinValue;
    private int hourMinValue;

    /**
     * True while the minute wheel holds a restricted range, so that the next move to an ordinary
     * hour swaps in the full 0..59 adapter exactly once.
     */
    private boolean isMinuteAdapterNeedUpdate;
    private View ll_wheel_time;
    private View ll_other_content_4_time;

    private int type;
    private MediaBean video;
    private boolean editMode;

    private String mTitle;
    private TextWatcher mTitleWatcher;
    /**
     * Topic strings including their '#' delimiters, in the order they lead the title.
     */
    private ArrayList<String> topicsList;

    /**
     * Screen-capture grant from MediaProjectionManager, forwarded with its result code to
     * LiveStudioService in startVideo.
     */
    private Intent screenCaptureIntent;
    private int screenCaptureResultCode;

    /**
     * Sends no extras, so the screen opens with type TYPE_LIVE, edit mode off and no video.
     */
    public static void toNewLiveAty(Context mCtx) {
        Intent intent = new Intent(mCtx, NewLiveAty.class);
        mCtx.startActivity(intent);
    }

    /**
     * The shorter overloads fill in TYPE_LIVE, no edit mode, no video and request code -1.
     */
    public static void newInstance(Context ctx) {
        newInstance(ctx, TYPE_LIVE);
    }

    public static void newInstance(Context ctx, @Type int type) {
        newInstance(ctx, type, false, null);
    }

    public static void newInstance(Context ctx, @Type int type, boolean editMode, MediaBean video) {
        newInstance(ctx, type, editMode, video, -1);
    }

    /**
     * ctx must be a BaseAty because of the cast. The video extra is put only when present, so
     * initViewByType reads null otherwise.
     */
    public static void newInstance(Context ctx, @Type int type, boolean editMode, MediaBean video, int requestCode) {
        WXIntent intent = new WXIntent(VelnerixApp.getLocaPackageName(), NewLiveAty.class);
        intent.putExtra(KEY_TYPE, type);
        intent.putExtra(KEY_EDIT_MODE, editMode);
        if (video != null) {
            intent.putExtra(KEY_VIDEO, video);
        }
        ((BaseAty) ctx).startPluginActivityForResult(intent, requestCode);
    }

    /**
     * Order matters here: views, topicsList and the title watcher must exist before
     * initViewByType, because edit mode fills topicsList and calls resetTitleWithTopics. type is
     * read inside initViewByType, so the permission block after it sees the launched type.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newlive);

        iv_bg = (AsyncImageView) findViewById(R.id.iv_bg);

        rb_vertical = (RadioButton) findViewById(R.id.rb_vertical);

        et_livename = (EditText) findViewById(R.id.et_live_name);
        tv_add_topics = findViewById(R.id.tv_add_topics);

        ll_content = findViewById(R.id.ll_content);
        tv_select_tab = (TextView) findViewById(R.id.tv_select_tab);
        iv_select_tab_arrow = (ImageView) findViewById(R.id.iv_select_tab_arrow);
        tv_start_live = (TextView) findViewById(R.id.tv_start_live);

        topicsList = new ArrayList<>(MAX_TOPICS_COUNT);


        // resetTitleWithTopics detaches and reattaches mTitleWatcher, so the watcher has to be
        // created before any rebuild of the title.
        setTextWather();

        tv_add_topics.setOnClickListener(this);

        tv_start_live.setOnClickListener(this);
        findViewById(R.id.tv_set_cover).setOnClickListener(this);
        findViewById(R.id.iv_close).setOnClickListener(this);

        initViewByType();

        if (type == TYPE_LIVE) {
            checkAudioPermissions();

            checkCameraPermissions();
            // Below Lollipop there is no MediaProjection grant to obtain, so the flag is cleared
            // and the start button goes straight to createVideo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                startLollipopRecorderService(REQUEST_CODE_SCREEN_CAPTURE);
            } else {
                isLollPermissionDenied = false;
            }
        }
    }

    /**
     * Reads the launch extras, then wires the views per type: only live and forecast make the
     * category row clickable, and only forecast builds the time wheels. In edit mode with a video
     * it restores orientation, topics, title and cover. A video-type edit also locks both
     * orientation buttons and hides the category arrow.
     */
    private void initViewByType() {
        type = getIntent().getIntExtra(KEY_TYPE, TYPE_LIVE);
        editMode = getIntent().getBooleanExtra(KEY_EDIT_MODE, false);
        video = (MediaBean) getIntent().getSerializableExtra(KEY_VIDEO);
        int start_id = R.string._video_start_live_text;
        switch (type) {
            case TYPE_VIDEO:
                break;
            case TYPE_LIVE:
                findViewById(R.id.rl_tab).setOnClickListener(this);
                break;
            case TYPE_FORECAST:
                initTimeView();
                if (editMode) {
                    if (video != null) {
                        // The stored expected time is in seconds and is shown in DATE_FORMAT; the
                        // wheels themselves keep their default positions.
                        tv_select_time.setText(getDateStr(video.expected));
                        tv_select_time.setSelected(true);
                    }
                    start_id = R.string._video_edit_forecast_text;
                    findViewById(R.id.rl_tab).setOnClickListener(this);
                } else {
                    start_id = R.string._video_start_forecast_text;
                    findViewById(R.id.rl_tab).setOnClickListener(this);
                }
                break;
            default:
                tv_start_live.setText(start_id);
                return;
        }

        initCategoryView();

        if (editMode) {
            if (video != null) {
                RadioGroup rg_orientation = (RadioGroup) findViewById(R.id.rg_orientation);
                // Any orientation string other than "vertical" selects the horizontal button.
                rg_orientation.check(video.orientation.equals("vertical") ? R.id.rb_vertical : R.id.rb_horizontal);
                if (video.topics != null) {
                    for (TopicsBean t : video.topics) {
                        topicsList.add(t.fixTopicsText().title);
                    }
                }
                // mTitle must be set before the rebuild, because resetTitleWithTopics appends the
                // topics first and then mTitle.
                mTitle = video.title;
                resetTitleWithTopics(topicsList);
                // The rebuild restores the old selection, so the cursor is moved explicitly to the
                // end of the restored text.
                et_livename.setSelection(et_livename.length());
                iv_bg.setAsyncCacheImage(video.cover, R.drawable.bg_start_live);
            }

            if (type == TYPE_VIDEO) {
                start_id = R.string._video_edit_video_text;
                iv_select_tab_arrow.setVisibility(View.INVISIBLE);
                RadioButton rb_horizontal = (RadioButton) findViewById(R.id.rb_horizontal);
                rb_horizontal.setEnabled(false);
                rb_vertical.setEnabled(false);
            }
        }

        tv_start_live.setText(start_id);
    }

    private void setTextWather() {

        mTitleWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Text of two characters or fewer cannot hold a topic, since the shortest one "#a#"
            // takes three, so all of it becomes the title. Longer text is split by cutTops. The
            // field is rebuilt only when the topic set changed; for example, typing "#a#hi" with
            // no topics yields tops ["#a#"] and mTitle "hi", and the rebuild colors "#a#".
            @Override
            public void afterTextChanged(Editable s) {

                if (s.length() <= 2) {
                    mTitle = s.toString();
                } else {
                    ArrayList<String> tops = new ArrayList<>();
                    String text = s.toString();
                    mTitle = cutTops(tops, text);
                    if (topicsList.isEmpty() && tops.isEmpty()) {
                        return;
                    }
                    if (!topicsList.isEmpty() && !tops.isEmpty()) {
                        // Checking containsAll in both directions compares the lists as sets, so
                        // reordering or repeating a topic does not trigger a rebuild.
                        if (topicsList.containsAll(tops) && tops.containsAll(topicsList)) {
                            return;
                        }
                    }
                    topicsList = tops;
                    resetTitleWithTopics(tops);
                }
            }
        };

        et_livename.addTextChangedListener(mTitleWatcher);
    }

    /**
     * The category list starts invisible and the fetch starts at once; showSelection later reveals
     * the list by sliding it in.
     */
    private void initCategoryView() {
        ll_other_content = findViewById(R.id.ll_other_content);
        rv_tab = (RecyclerView) findViewById(R.id.rv_tab);

        rv_tab.setVisibility(View.INVISIBLE);

        LinearLayoutManager manager = new LinearLayoutManager(that);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_tab.setLayoutManager(manager);
        getCategoryData();
    }

    /**
     * Returns true when it started a request and false when the list already has more than one
     * laid-out child. onClick only animates the dropdown on false, so a tap before the data is
     * loaded fetches instead of toggling. If no category has been chosen yet, a successful
     * response picks the video's own category in edit mode and the first category otherwise.
     */
    private boolean getCategoryData() {
        boolean result;
        if (rv_tab.getChildCount() > 1) {
            result = false;
        } else {
            result = true;
            setLoadingView();
            HttpManager.loadData("get", "/categories", null, new OnRequestListener<HomeResponse>() {
                @Override
                public void loadDataSuccess(HomeResponse r) {
                    hideLoadingView();
                    if (r != null) {
                        if (r.isSuccess()) {
                            CategorySelectedAdapter mHomeTabAdapter = new CategorySelectedAdapter();
                            mHomeTabAdapter.setData(r.data.categories);
                            mHomeTabAdapter.setOnSelectedListener(new CategorySelectedAdapter.OnTabSelectedListener() {
                                @Override
                                public void onSelected(CategoryBean item) {
                                    // Choosing an item closes the dropdown before recording the
                                    // choice.
                                    hideSelection();
                                    onCategoryCheck(item);
                                }
                            });
                            rv_tab.setAdapter(mHomeTabAdapter);
                            if (TextUtils.isEmpty(categoryId)) {
                                if (editMode && video != null && !TextUtils.isEmpty(video.category_id)) {
                                    for (CategoryBean c : r.data.categories) {
                                        if (c.category_id.equals(video.category_id)) {
                                            onCategoryCheck(c);
                                            break;
                                        }
                                    }
                                } else {
                                    onCategoryCheck(r.data.categories.get(0));
                                }
                            }
                        } else {
                            showToast(r.errmsg);
                        }
                    } else {
                        // A null response is handled like a network failure, with the same toast.
                        loadDataError(null);
                    }
                }

                @Override
                public void loadDataError(Throwable t) {
                    hideLoadingView();
                    showToast(getString(R.string._category_requst_fail));
                }
            }, HomeResponse.class);
        }

        return result;
    }

    /**
     * Stores the id sent with create and edit requests, and shows the name in the marked-selected
     * row.
     */
    private void onCategoryCheck(CategoryBean c) {
        categoryId = c.category_id;
        tv_select_tab.setText(c.name);
        tv_select_tab.setSelected(true);
    }

    /**
     * The selectable window runs from one hour after now to 24 hours after now. For example, at
     * 10:30 it runs from 11:30 today to 10:30 tomorrow, with two date entries and today's hours
     * 11..23. The three listeners keep the hour and minute ranges within this window and rewrite
     * the label on every change.
     */
    private void initTimeView() {
        final ColorStateList colorStateList4Time = getResources().getColorStateList(R.color.text_color_start_live_selector);
        View rl_time = findViewById(R.id.rl_time);
        tv_select_time = (TextView) findViewById(R.id.tv_select_time);
        iv_select_time_arrow = (ImageView) findViewById(R.id.iv_select_time_arrow);
        ll_other_content_4_time = findViewById(R.id.ll_other_content_4_time);
        ll_wheel_time = findViewById(R.id.ll_wheel_time);

        wv_date = (WheelView) findViewById(R.id.wv_date);
        wv_hour = (WheelView) findViewById(R.id.wv_hour);
        wv_minute = (WheelView) findViewById(R.id.wv_minute);

        ll_wheel_time.setVisibility(View.INVISIBLE);
        rl_time.setVisibility(View.VISIBLE);
        rl_time.setOnClickListener(this);

        int hourStart, hourEnd, minuteStart, minuteEnd, dayStart, dayEnd, monthStart,
                monthEnd, yearStart, yearEnd;

        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.add(Calendar.HOUR_OF_DAY, DEF_SELECT_HOUR);

        yearStart = calendar.get(Calendar.YEAR);
        monthStart = calendar.get(Calendar.MONTH) + 1;
        dayStart = calendar.get(Calendar.DAY_OF_MONTH);
        hourStart = calendar.get(Calendar.HOUR_OF_DAY);
        minuteStart = calendar.get(Calendar.MINUTE);

        // Adds 23 hours on top of the first offset, which puts the end of the window 24 hours
        // after now.
        calendar.add(Calendar.HOUR_OF_DAY, 23);

        yearEnd = calendar.get(Calendar.YEAR);
        monthEnd = calendar.get(Calendar.MONTH) + 1;
        dayEnd = calendar.get(Calendar.DAY_OF_MONTH);
        hourEnd = calendar.get(Calendar.HOUR_OF_DAY);
        minuteEnd = calendar.get(Calendar.MINUTE);

        final String[] dates;
        // hour range shown on the hour wheel for the first selectable day
        int hs;
        int he;
        // Only day-of-month is compared. Equal days mean the window starts just after midnight,
        // for example 00:20 to 23:20, so a single date entry covers all hours 0..hourEnd.
        if (dayStart == dayEnd) {
            dates = new String[]{getString(R.string._date_tomorrow)};
            hs = 0;
            he = hourEnd;
        } else {
            dates = new String[]{getString(R.string._date_today), getString(R.string._date_tomorrow)};
            hs = hourStart;
            he = 23;
        }

        ArrayWheelAdapter<String> arrayWheelAdapter = new ArrayWheelAdapter<>(that, dates);
        arrayWheelAdapter.setTextColor(colorStateList4Time);
        wv_date.setViewAdapter(arrayWheelAdapter);

        // The starting selection is index 0 on the first date, so the hour wheel starts at hs and
        // hourMinValue records that offset.
        NumericWheelAdapter hourAdapter = new NumericWheelAdapter(that, hs, he, DEF_TIME_FORMAT);
        hourAdapter.setTextColor(colorStateList4Time);
        wv_hour.setViewAdapter(hourAdapter);

        wv_hour.setCyclic(true);

        hourMinValue = hs;

        // Minutes start at minuteStart because the first hour of the first day is selected at
        // first; the flag makes a later hour change reset them to 0..59.
        NumericWheelAdapter minuteAdapter = new NumericWheelAdapter(that, minuteStart, 59, DEF_TIME_FORMAT);
        minuteAdapter.setTextColor(colorStateList4Time);
        wv_minute.setViewAdapter(minuteAdapter);

        wv_minute.setCyclic(true);
        isMinuteAdapterNeedUpdate = true;
        minuteMinValue = minuteStart;

        // Selecting the first date limits hours to hourStart..23, and any other date limits them
        // to 0..hourEnd. The current index is then reapplied against the new adapter, and the
        // minute range and label are recomputed. With a single date entry the value never changes,
        // so this listener does nothing.
        wv_date.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (oldValue != newValue) {
                    NumericWheelAdapter hourAdapter;
                    switch (newValue) {
                        case 0:
                            hourMinValue = hourStart;
                            hourAdapter = new NumericWheelAdapter(that, hourStart, 23, DEF_TIME_FORMAT);
                            break;
                        default:
                            hourMinValue = 0;
                            hourAdapter = new NumericWheelAdapter(that, 0, hourEnd, DEF_TIME_FORMAT);
                    }
                    hourAdapter.setTextColor(colorStateList4Time);
                    wv_hour.setViewAdapter(hourAdapter);
                    wv_hour.setCurrentItem(wv_hour.getCurrentItem());
                    updateMinuteWheelView(minuteStart, hourEnd, minuteEnd, dates, colorStateList4Time);
                    updateTime4Show(yearStart, monthStart, dayStart, yearEnd, monthEnd, dayEnd);
                }
            }
        });


        wv_hour.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // The current minute index is reapplied only when the adapter was replaced.
                boolean update = updateMinuteWheelView(minuteStart, hourEnd, minuteEnd, dates, colorStateList4Time);
                if (update) {
                    wv_minute.setCurrentItem(wv_minute.getCurrentItem());
                }
                updateTime4Show(yearStart, monthStart, dayStart, yearEnd, monthEnd, dayEnd);
            }
        });

        wv_minute.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateTime4Show(yearStart, monthStart, dayStart, yearEnd, monthEnd, dayEnd);
            }
        });
        // Fills the label with the earliest selectable time before any wheel is touched.
        updateTime4Show(yearStart, monthStart, dayStart, yearEnd, monthEnd, dayEnd);
    }

    /**
     * Picks the minute range for the selected date and hour, and returns true only when it
     * installed a new adapter. First date at hour index 0 gives minuteStart..59. Last date at hour
     * index hourEnd gives 0..minuteEnd; index equals hour there because the last day's hours start
     * at 0, so with an end of 10:30, index 10 gives 0..30. Otherwise the full range is restored
     * only after a restricted one.
     */
    private boolean updateMinuteWheelView(int minuteStart, int hourEnd, int minuteEnd, String[] dateArray, ColorStateList colorStateList4Time) {
        NumericWheelAdapter minuteAdapter;
        minuteMinValue = 0;
        if (wv_date.getCurrentItem() == 0 && wv_hour.getCurrentItem() == 0) {
            minuteAdapter = new NumericWheelAdapter(that, minuteStart, 59, DEF_TIME_FORMAT);
            isMinuteAdapterNeedUpdate = true;
            minuteMinValue = minuteStart;
        } else if ((dateArray.length == 2 && wv_date.getCurrentItem() == 1|| dateArray.length == 1) && wv_hour.getCurrentItem() == hourEnd) {
            minuteAdapter = new NumericWheelAdapter(that, 0, minuteEnd, DEF_TIME_FORMAT);
            isMinuteAdapterNeedUpdate = true;
        } else if (isMinuteAdapterNeedUpdate) {
            minuteAdapter = new NumericWheelAdapter(that, 0, 59, DEF_TIME_FORMAT);
            isMinuteAdapterNeedUpdate = false;
        } else {
            return false;
        }
        minuteAdapter.setTextColor(colorStateList4Time);
        wv_minute.setViewAdapter(minuteAdapter);

        return true;
    }

    /**
     * Builds "yyyy-MM-dd    HH:mm" from the start date for date index 0 and from the end date
     * otherwise, adding hourMinValue and minuteMinValue to the wheel indexes; with hour index 3,
     * hourMinValue 11 and minute index 5, minuteMinValue 0, the time reads "14:05".
     */
    private void updateTime4Show(int yearStart, int monthStart, int dayStart, int yearEnd, int monthEnd, int dayEnd) {
        StringBuilder sb = new StringBuilder();
        if (wv_date.getCurrentItem() == 0) {
            sb.append(yearStart).append('-').append(getFormat(monthStart)).append('-').append(getFormat(dayStart)).append("    ");
        } else {
            sb.append(yearEnd).append('-').append(getFormat(monthEnd)).append('-').append(getFormat(dayEnd)).append("    ");
        }

        sb.append(getFormat(wv_hour.getCurrentItem() + hourMinValue)).append(':').append(getFormat(wv_minute.getCurrentItem() + minuteMinValue));

        tv_select_time.setText(sb.toString());
        tv_select_time.setSelected(true);
    }

    /**
     * Zero-pads to two digits, so 7 becomes "07".
     */
    private String getFormat(int value) {
        return String.format(Locale.getDefault(), DEF_TIME_FORMAT, value);
    }

    /**
     * Rebuilds the field as the styled topics followed by mTitle. The watcher is detached during
     * the rebuild so that setText and append do not re-enter afterTextChanged. The caller's old
     * selection is then restored, and the add-topics button is hidden once MAX_TOPICS_COUNT topics
     * are present.
     */
    private void resetTitleWithTopics(ArrayList<String> tops) {
        boolean enable = true;
        int selectionStart = et_livename.getSelectionStart();
        int selectionEnd = et_livename.getSelectionEnd();
        et_livename.removeTextChangedListener(mTitleWatcher);
        et_livename.setText("");
        if (!tops.isEmpty()) {
            for (int index = 0; index < tops.size(); index++) {
                et_livename.append(getTopicsStyle(tops.get(index)));
            }
            enable = tops.size() < MAX_TOPICS_COUNT;
        }
        if (!TextUtils.isEmpty(mTitle)) {
            et_livename.append(mTitle);
        }
        et_livename.addTextChangedListener(mTitleWatcher);
        et_livename.setSelection(selectionStart, selectionEnd);
        tv_add_topics.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Recursively peels leading "#...#" segments into tops while fewer than MAX_TOPICS_COUNT are
     * held, and returns the rest as the title. The closing '#' must be at index 2..11, so a topic
     * body has 1..10 characters. For example, "#abc##de#x" gives "#abc#" (end 4), then "#de#" (end
     * 3), and returns "x"; "##x" has end 1 and stays title text.
     */
    private String cutTops(ArrayList<String> tops, String text) {
        if (text.startsWith("#") && tops.size() < MAX_TOPICS_COUNT) {
            int endIndex = text.indexOf("#", 1);
            if (endIndex < 12 && endIndex > 1) {
                tops.add(text.substring(0, endIndex + 1));
                return cutTops(tops, text.substring(endIndex + 1));
            }
        }
        return text;
    }

    /**
     * Colors the whole topic string with an exclusive span, so characters typed right before or
     * after it are not colored.
     */
    private CharSequence getTopicsStyle(String topics) {
        SpannableString ss = new SpannableString(topics);
        ss.setSpan(new ForegroundColorSpan(0xFFFFFF00), 0, topics.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * Slides the list up by 40dp per laid-out child while fading the other content back in. The
     * distance is fixed when the set is first built, so later changes in the child count do not
     * change it.
     */
    private void hideSelection() {
        if (mSelectionHideSet == null) {
            int translationY = AndroidUtils.dip2px(that, 40) * rv_tab.getChildCount();
            ObjectAnimator hideTY = ObjectAnimator.ofFloat(rv_tab, "translationY", 0, -translationY);
            ObjectAnimator hideAlpha = ObjectAnimator.ofFloat(ll_other_content, "alpha", 0, 1);
            mSelectionHideSet = new AnimatorSet();
            mSelectionHideSet.playTogether(hideTY, hideAlpha);
            mSelectionHideSet.setDuration(300);
            mSelectionHideSet.setInterpolator(new AccelerateDecelerateInterpolator());
            mSelectionHideSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    ll_other_content.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    rv_tab.setVisibility(View.INVISIBLE);
                    iv_select_tab_arrow.setImageResource(R.drawable.ic_expand_small_holo_light);
                }
            });
        }
        mSelectionHideSet.start();
        isSelectionShow = false;

    }

    /**
     * Mirror of hideSelection: slides the list down into place and fades the other content out,
     * then swaps the arrow to the collapse icon when the animation ends.
     */
    private void showSelection() {
        if (mSelectionShowSet == null) {
            int translationY = AndroidUtils.dip2px(that, 40) * rv_tab.getChildCount();
            ObjectAnimator showTY = ObjectAnimator.ofFloat(rv_tab, "translationY", -translationY, 0);
            ObjectAnimator showAlpha = ObjectAnimator.ofFloat(ll_other_content, "alpha", 1, 0);
            mSelectionShowSet = new AnimatorSet();
            mSelectionShowSet.playTogether(showTY, showAlpha);
            mSelectionShowSet.setDuration(300);
            mSelectionShowSet.setInterpolator(new AccelerateDecelerateInterpolator());
            mSelectionShowSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    rv_tab.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    ll_other_content.setVisibility(View.INVISIBLE);
                    iv_select_tab_arrow.setImageResource(R.drawable.ic_collapse_small_holo_light);
                }
            });
        }
        mSelectionShowSet.start();
        isSelectionShow = true;
    }

    /**
     * The slide distance is the wheel container's height; the container is INVISIBLE rather than
     * GONE, so it keeps its measured height while hidden.
     */
    private void hideWheel() {
        if (mWheelHideSet == null) {
            int translationY = ll_wheel_time.getHeight();
            ObjectAnimator hideTY = ObjectAnimator.ofFloat(ll_wheel_time, "translationY", 0, -translationY);
            ObjectAnimator hideAlpha = ObjectAnimator.ofFloat(ll_other_content_4_time, "alpha", 0, 1);
            mWheelHideSet = new AnimatorSet();
            mWheelHideSet.playTogether(hideTY, hideAlpha);
            mWheelHideSet.setDuration(300);
            mWheelHideSet.setInterpolator(new AccelerateDecelerateInterpolator());
            mWheelHideSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    ll_other_content_4_time.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    ll_wheel_time.setVisibility(View.INVISIBLE);
                    iv_select_time_arrow.setImageResource(R.drawable.ic_expand_small_holo_light);
                }
            });
        }
        mWheelHideSet.start();
        isWheelShow = false;

    }

    /**
     * Mirror of hideWheel: slides the wheels down into view and fades the rest of the form out.
     */
    private void showWheel() {
        if (mWheelShowSet == null) {
            int translationY = ll_wheel_time.getHeight();
            ObjectAnimator showTY = ObjectAnimator.ofFloat(ll_wheel_time, "translationY", -translationY, 0);
            ObjectAnimator showAlpha = ObjectAnimator.ofFloat(ll_other_content_4_time, "alpha", 1, 0);
            mWheelShowSet = new AnimatorSet();
            mWheelShowSet.playTogether(showTY, showAlpha);
            mWheelShowSet.setDuration(300);
            mWheelShowSet.setInterpolator(new AccelerateDecelerateInterpolator());
            mWheelShowSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    ll_wheel_time.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    ll_other_content_4_time.setVisibility(View.INVISIBLE);
                    iv_select_time_arrow.setImageResource(R.drawable.ic_collapse_small_holo_light);
                }
            });
        }
        mWheelShowSet.start();
        isWheelShow = true;
    }

    /**
     * Delegates to PermissionUtils with the camera request code; the result comes back through
     * onRequestPermissionsResult.
     */
    public boolean checkCameraPermissions() {

        return PermissionUtils.checkAndRequestPermission(that, PermissionUtils.PERMISSION_CAMERA, PermissionUtils.PERMISSION_CAMERA_CODE, getString(R.string._rec_need_camera));

    }

    public boolean checkAudioPermissions() {

        return PermissionUtils.checkAndRequestPermission(that, PermissionUtils.PERMISSION_AUDIO, PermissionUtils.PERMISSION_AUDIO_CODE, getString(R.string._rec_need_mic));
    }

    /**
     * Hands the grant results to PermissionUtils.verifyPermissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.verifyPermissions(grantResults);
    }

    /**
     * Handles four request codes. For a picked image, the path lookup and compression run on an io
     * thread because of subscribeOn, and the result is shown on the main thread because of
     * observeOn. coverPath keeps the resolved source path for uploadCover, while the compressed
     * copy at Globals.VIDEO_COVER_PAHT is the image displayed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_PICK_IMAGE:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        Uri uri = data.getData();
                        if (iv_bg != null && uri != null) {
                            Observable.fromCallable(new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    coverPath = getFilePath(uri);
                                    ImageUitls.compressImage(coverPath, Globals.VIDEO_COVER_PAHT);
                                    return Globals.VIDEO_COVER_PAHT;
                                }
                            })
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeOn(Schedulers.io())
                                    .subscribe(new Action1<String>() {
                                        @Override
                                        public void call(String path) {
                                            if (iv_bg.getDrawable() != null) {
                                                iv_bg.setImageDrawable(null);
                                            }
                                            iv_bg.setImageDrawable(Drawable.createFromPath(path));
                                            if (ll_content != null) {
                                                ll_content.setBackgroundColor(0x99000000);
                                            }
                                        }
                                    }, new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable t) {
                                            LogTools.i(TAG, "cover pick failed: " + t);
                                        }
                                    });
                        }
                    }
                }
                break;
            case REQUEST_CODE_PICK_TOPICS:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // The topic picker returns a TopicsBean under "selected"; a title already
                        // in the list is ignored.
                        TopicsBean topics = (TopicsBean) data.getSerializableExtra("selected");
                        if (topics != null && !topicsList.contains(topics.title)) {
                            topicsList.add(topics.title);
                            resetTitleWithTopics(topicsList);
                            et_livename.setSelection(et_livename.length());
                        }

                    }
                }
                break;
            // A grant from the start button goes straight on to createVideo; a denial leaves the
            // flag true, so the next tap asks again.
            case REQUEST_CODE_SCREEN_CAPTURE_DOLIVE:
                if (resultCode != RESULT_OK) {
                    isLollPermissionDenied = true;
                    showToast(R.string._permission_denied_tip);
                } else {
                    isLollPermissionDenied = false;
                    screenCaptureResultCode = resultCode;
                    screenCaptureIntent = data;
                    createVideo();
                }
                break;
            case REQUEST_CODE_SCREEN_CAPTURE:
                if (resultCode != RESULT_OK) {
                    isLollPermissionDenied = true;
                    showToast(R.string._permission_denied_tip);
                } else {
                    isLollPermissionDenied = false;
                    screenCaptureResultCode = resultCode;
                    screenCaptureIntent = data;
                }
                break;
        }
    }

    /**
     * The start button requires login. It then sends a create request for a new live, an edit for
     * a video or forecast in edit mode, and either for a forecast; a live in edit mode sends
     * nothing. The time and category rows toggle their panels only while no show or hide animation
     * is running.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_start_live:
                if (!UserCenter.isLogin()) {
                    showToast(R.string._login_need_login);
                    LoginAty.start(that);
                    break;
                }
                switch (type) {
                    case TYPE_LIVE:
                        if (!editMode) {
                            if (!isLollPermissionDenied) {
                                createVideo();
                            } else {
                                startLollipopRecorderService(REQUEST_CODE_SCREEN_CAPTURE_DOLIVE);
                            }
                        }
                        break;
                    case TYPE_VIDEO:
                        if (editMode) {
                            editVideo();
                        }
                        break;
                    case TYPE_FORECAST:
                        if (editMode) {
                            editVideo();
                        } else {
                            createVideo();
                        }
                        break;
                }

                break;
            case R.id.rl_time:
                if ((mWheelShowSet == null || !mWheelShowSet.isRunning()) && (mWheelHideSet == null || !mWheelHideSet.isRunning())) {
                    if (!isWheelShow) {
                        showWheel();
                    } else {
                        hideWheel();
                    }
                }
                break;
            case R.id.rl_tab:
                // A tap first tries to fetch categories, and toggles the dropdown only when no
                // fetch was started.
                if (!getCategoryData() && ((mSelectionShowSet == null || !mSelectionShowSet.isRunning()) && (mSelectionHideSet == null || !mSelectionHideSet.isRunning()))) {
                    if (!isSelectionShow) {
                        showSelection();
                    } else {
                        hideSelection();
                    }
                }
                break;
            case R.id.tv_add_topics:
                WXIntent intentTopics = new WXIntent(VelnerixApp.getLocaPackageName(), TopicsSelectorAty.class);
                startPluginActivityForResult(intentTopics, REQUEST_CODE_PICK_TOPICS);
                break;
            case R.id.tv_set_cover:
                WXIntent intent = new WXIntent(VelnerixApp.getLocaPackageName(), PortraitEditAty.class);
                intent.putExtra(PortraitEditAty.KEY_CROP_IMAGE, false);
                startPluginActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
                break;
            case R.id.iv_close:
                onBackPressed();
                break;
        }
    }

    /**
     * Opens the system screen-capture consent dialog; its result comes back through
     * onActivityResult under requestCode.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startLollipopRecorderService(int requestCode) {
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        Intent permissionIntent = manager.createScreenCaptureIntent();
        startActivityForResult(permissionIntent, requestCode);
    }

    /**
     * Disables the start button to block repeat submits; only the error path enables it again. A
     * successful POST to /videos continues to uploadCover when a cover was picked, or straight to
     * startShare otherwise. For live sessions the local record is marked "live" before sharing.
     */
    private void createVideo() {
        tv_start_live.setEnabled(false);
        OkParams params = new OkParams();
        params.put("title", et_livename.getText().toString());
        params.put("orientation", rb_vertical.isChecked() ? "vertical" : "horizontal");
        params.put("category_id", categoryId);
        if (type == TYPE_FORECAST) {
            // The label text is parsed back into epoch seconds; if parsing fails, getSecond falls
            // back to one hour from now.
            String expected = String.valueOf(getSecond(tv_select_time.getText().toString()));
            params.put("expected", expected);
        }
        HttpManager.loadData("post_json", "/videos", params, new OnRequestListener<VideoBeanResponse>() {
            @Override
            public void loadDataSuccess(VideoBeanResponse r) {
                if (r != null) {
                    if (r.isSuccess()) {
                        if (!TextUtils.isEmpty(coverPath)) {
                            uploadCover(r.data);
                        } else {
                            hideLoadingView();
                            if (type == TYPE_LIVE) {
                                r.data.state = "live";
                            }
                            startShare(r.data);
                        }
                    } else {
                        hideLoadingView();
                        showToast(r.errmsg);
                    }
                } else {
                    loadDataError(null);
                }

            }

            @Override
            public void loadDataError(Throwable t) {
                hideLoadingView();
                showToast(getString(R.string._new_live_request_fail, getActionString()));
                tv_start_live.setEnabled(true);
            }
        }, VideoBeanResponse.class);
    }

    /**
     * Both callbacks continue to startShare, so a failed upload does not block sharing; vb.cover
     * is replaced only when the upload response reports success.
     */
    private void uploadCover(final MediaBean vb) {

        LogTools.i(TAG, "filePath:" + coverPath);
        VideoEngine.uploadPhoto("videos.cover", coverPath, vb.video_id, new OnRequestListener<SmallFileResponse>() {
            @Override
            public void loadDataSuccess(SmallFileResponse smallFileResponse) {
                LogTools.i(TAG, "response:" + smallFileResponse.data.url + ";target: " + smallFileResponse.data.target_id);
                hideLoadingView();
                if (smallFileResponse.isSuccess()) {
                    vb.cover = smallFileResponse.data.url;
                }
                if (type == TYPE_LIVE) {
                    vb.state = "live";
                }
                startShare(vb);
            }

            @Override
            public void loadDataError(Throwable t) {
                hideLoadingView();
                if (type == TYPE_LIVE) {
                    vb.state = "live";
                }
                startShare(vb);
            }
        });

    }

    /**
     * A file: uri yields its path directly. Any other uri is queried through the content resolver,
     * and the MediaStore DATA column of the first row is read. The result stays "" when the query
     * returns no cursor.
     */
    private String getFilePath(Uri uri) {

        String filePath = "";
        if (uri.toString().startsWith("file")) {
            filePath = uri.getPath();
        } else {
            ContentResolver resolver = that.getContentResolver();
            Cursor cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    cursor.moveToFirst();
                    filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                } finally {
                    cursor.close();
                }
            }

        }
        return filePath;
    }

    /**
     * In edit mode it shows a toast and finishes, and a forecast edit also returns the updated
     * MediaBean under "video" to the caller. A new record goes on to startVideo instead.
     */
    @Override
    protected void onFinishShare(final MediaBean video) {
        if (editMode) {
            showToast(getString(R.string._new_live_request_success, getActionString()));
            if (type == TYPE_FORECAST) {
                Intent data = new Intent();
                data.putExtra("video", video);
                setResult(RESULT_OK, data);
            }
            finish();
        } else {
            startVideo(video);
        }
    }

    /**
     * The live case has no break, so it starts the recorder service with the capture grant and the
     * user token and then falls into the forecast case's finish. A live session also moves the
     * task to the back. The video type finishes nothing and only shows the toast.
     */
    private void startVideo(MediaBean data) {
        switch (type) {
            case TYPE_LIVE:
                LiveStudioService.startLiveRecorderService(that, screenCaptureResultCode, screenCaptureIntent, data, UserCenter.user().ut);
            case TYPE_FORECAST:
                finish();
                break;
        }
        if (type == TYPE_LIVE) {
            VelnerixApp.moveTaskToBack(that);
        }

        showToast(getString(R.string._new_live_request_success, getActionString()));
    }

    /**
     * Same parameters and callbacks as createVideo, but it posts to /videos/{video_id}; video must
     * be non-null here, because its id builds the URL.
     */
    private void editVideo() {
        tv_start_live.setEnabled(false);
        OkParams params = new OkParams();
        params.put("title", et_livename.getText().toString());
        params.put("orientation", rb_vertical.isChecked() ? "vertical" : "horizontal");
        params.put("category_id", categoryId);
        if (type == TYPE_FORECAST) {
            String expected = String.valueOf(getSecond(tv_select_time.getText().toString()));
            params.put("expected", expected);
        }
        String url = String.format(Locale.getDefault(), "/videos/%s", video.video_id);
        HttpManager.loadData("post_json", url, params, new OnRequestListener<VideoBeanResponse>() {
            @Override
            public void loadDataSuccess(VideoBeanResponse r) {
                if (r != null) {
                    if (r.isSuccess()) {
                        if (!TextUtils.isEmpty(coverPath)) {
                            uploadCover(r.data);
                        } else {
                            hideLoadingView();
                            if (type == TYPE_LIVE) {
                                r.data.state = "live";
                            }
                            startShare(r.data);
                        }
                    } else {
                        hideLoadingView();
                        showToast(r.errmsg);
                    }
                } else {
                    loadDataError(null);
                }

            }

            @Override
            public void loadDataError(Throwable t) {
                hideLoadingView();
                showToast(getString(R.string._new_live_request_fail, getActionString()));
                tv_start_live.setEnabled(true);
            }
        }, VideoBeanResponse.class);
    }

    /**
     * Joins the verb for edit or create with the noun for the type, for example edit plus
     * forecast; an unknown type gets only the verb.
     */
    private String getActionString() {
        StringBuilder sb = new StringBuilder();
        if (editMode) {
            sb.append(getString(R.string._text_edit));
        } else {
            sb.append(getString(R.string._text_create));
        }
        switch (type) {
            case TYPE_VIDEO:
                sb.append(getString(R.string._text_video));
                break;
            case TYPE_LIVE:
                sb.append(getString(R.string._text_live));
                break;
            case TYPE_FORECAST:
                sb.append(getString(R.string._text_forecast));
                break;
        }
        return sb.toString();
    }

    /**
     * Parses the label in the default time zone and returns epoch seconds. Any parse failure falls
     * back to the current time plus DEF_SELECT_HOUR hours, also in seconds.
     */
    private long getSecond(String dateStr) {
        long second;
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        try {
            Date date = format.parse(dateStr);
            second = date.getTime() / 1000;
        } catch (Throwable e) {
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            calendar.add(Calendar.HOUR_OF_DAY, DEF_SELECT_HOUR);
            second = calendar.getTimeInMillis() / 1000;
        }
        return second;
    }

    /**
     * Inverse of getSecond: seconds are scaled to milliseconds, truncating any fraction, and
     * formatted with the same pattern.
     */
    private String getDateStr(double second) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        long millis = (long) (second * 1000);
        return format.format(new Date(millis));
    }

    @Override
    protected boolean hasFragment() {
        return false;
    }

    /**
     * A marker annotation with no members and no value constraint, so it labels the type
     * parameters of newInstance without restricting the values passed.
     */
    public @interface Type {
    }
}
