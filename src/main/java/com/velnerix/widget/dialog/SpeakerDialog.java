/*
 * Runs a press-and-hold voice recording dialog. A caller first sets it up with prepareRecord. The
 * user then holds the option text to record an Ogg Vorbis file, and afterwards sends it or records
 * again. currentState decides which screen init and the to...State methods draw, and the touch
 * listener, the timer handler and the upload callbacks move it from one screen to the next.
 * mTimerHandler feeds both the recording tick and the upload percentages to the same circular
 * progress bar, whose maximum switches between maxDuration seconds and 100. When speakerNum is
 * zero or less, sending shows a buy screen instead of uploading.
 */
package com.velnerix.widget.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnerix.base.UserCenter;
import com.velnerix.bean.SmallFileResponse;
import com.velnerix.constant.HFConstant;
import com.velnerix.engine.VideoEngine;
import com.velnerix.huangfeng.R;
import com.velnerix.network.OkParams;
import com.velnerix.network.OnRequestListener;
import com.velnerix.util.LogTools;
import com.velnerix.widget.CircleProgressBar;

import java.io.File;

import org.xiph.vorbis.recorder.VorbisRecorder;

public class SpeakerDialog extends BaseCommonDialogFragment implements View.OnClickListener {
    private static final String TAG = "SpeakerDialog";

    /**
     * Screens the dialog moves between. currentState holds one of them and decides what onResume,
     * onClick and finishRecord do.
     */
    public enum SpeakerStatus {
        Status_RecordPrepare,
        Status_Recording,
        Status_RecordFinish,
        Status_SendSuccess,
        Status_SendFailed,
        Status_Buy,
        Status_Buy_Success,
        Status_Buy_Failed
    }

    private static final int MSG_Recording = 0;
    private static final int MSG_UPDATE_UPLOAD_PROGRESS = 1;
    /**
     * Delay in milliseconds between recording ticks. The bar shows whole seconds, so it advances
     * at most once every ten ticks.
     */
    private static final int Interval_Update_Progress = 100;

    /**
     * Created on the first startRecording and reused after that, always writing to the same
     * _speaker.ogg file with the handler it was built with.
     */
    private VorbisRecorder vorbisRecorder;
    /**
     * Receives status codes from the recorder. setLoggingHandlers builds it during assignView, so
     * it exists before the first startRecording hands it to the recorder.
     */
    private Handler recordingHandler;
    private CircleProgressBar circleProgressBar;
    private TextView tvRecordProgress, tvSpeakerTitle, tvSpeakerIntroduce, tvSpeakerOpt, tvNum, tvAmount;
    private EditText ev_num;
    private ImageView ivSpeakerColour, ivSpeakerSoundwave;
    private RelativeLayout rlSpeakerIcon, rlSpeakerBuy;

    private View mContentView;

    private String mVideoId;
    private int speakerNum;
    private boolean isLong;
    /**
     * Wall-clock milliseconds when recording began; both the tick and finishRecord measure elapsed
     * seconds from it.
     */
    private long startPressTime;
    private SpeakerStatus currentState;
    /**
     * maxDuration caps a recording in seconds, and circleProgressBar uses it as its maximum while
     * recording; recordDuration is the clamped length of the last finished recording, shown on the
     * finish screen.
     */
    private int maxDuration, recordDuration;

    /**
     * Turns byte counts into a whole percentage and posts it through mTimerHandler, so the bar is
     * updated by the handler rather than inside the upload callback.
     */
    private OkParams.UploadProgressListener mSpeakerUploadProgressListener = new OkParams.UploadProgressListener() {
        @Override
        public void onProgress(long totalBytes, long remainingBytes, boolean done) {
            Message msg = Message.obtain();
            msg.what = MSG_UPDATE_UPLOAD_PROGRESS;
            // Example: totalBytes 2000 and remainingBytes 500 give 1500 * 100 / 2000 = 75;
            // multiplying before dividing keeps the integer result from collapsing to 0.
            int progress = (int) ((totalBytes - remainingBytes) * 100 / totalBytes);
            msg.arg1 = progress;
            mTimerHandler.sendMessage(msg);
        }
    };

    /**
     * Ends the send step. A response whose isSuccess is true leads to the success screen; any
     * other response, or a request error, leads to the failed screen where the user can resend.
     */
    private OnRequestListener mUploadSpeakerRequestListener = new OnRequestListener() {
        @Override
        public void loadDataSuccess(Object object) {
            SmallFileResponse response = (SmallFileResponse) object;
            if (response.isSuccess()) {
                toSendSuccessState();
            } else {
                toSendFailedState();
            }
        }

        @Override
        public void loadDataError(Throwable tr) {
            toSendFailedState();
        }
    };

    /**
     * Installed only by init on the prepare screen. A press starts recording, a release finishes
     * it, and sliding off the control throws it away.
     */
    private View.OnTouchListener mOptOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            boolean result = true;
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    toRecordingState();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // getX and getY are relative to the touched view, so they are compared with
                    // its width and height. Example: on a 200 px wide view, x 230 means the finger
                    // is 30 px past the right edge, which cancels.
                    float x = motionEvent.getX();
                    float y = motionEvent.getY();
                    int left = view.getLeft();
                    int right = view.getRight();
                    int top = view.getTop();
                    int bottom = view.getBottom();
                    if (x < 0 || x > right - left || y < 0 || y > bottom - top) {
                        // Stops the tick first so it cannot finish a recording that is being
                        // discarded. The state returns to Prepare, so a later ACTION_UP reaching
                        // finishRecord does nothing.
                        mTimerHandler.removeMessages(MSG_Recording);
                        stopRecording();
                        toPrepareRecordState();
                        result = false;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Releasing the finger or losing the gesture keeps what was recorded;
                    // finishRecord ignores the call if the timer already finished it.
                    finishRecord();
                    result = false;
                    break;
                // Any other action resets to the prepare screen and stops taking the gesture.
                default:
                    toPrepareRecordState();
                    result = false;
                    break;
            }
            return result;
        }
    };

    /**
     * Handles the recording tick and upload progress. Both write to circleProgressBar, whose
     * maximum is maxDuration while recording and 100 while sending.
     */
    private Handler mTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_Recording:
                    // Elapsed whole seconds since the press. Example: with maxDuration 10, a tick
                    // 10,050 ms after the press gives 10, which finishes the recording instead of
                    // rescheduling.
                    int cur = (int) ((System.currentTimeMillis() - startPressTime) / 1000);
                    if (cur >= maxDuration) {
                        finishRecord();
                    } else {
                        circleProgressBar.setProgress(cur);
                        // The tick reschedules itself until finishRecord, a slide-off or onDestroy
                        // removes it.
                        mTimerHandler.sendEmptyMessageDelayed(MSG_Recording, Interval_Update_Progress);
                    }
                    break;
                case MSG_UPDATE_UPLOAD_PROGRESS:
                    circleProgressBar.setProgress(msg.arg1);
                    break;
                default:
                    break;
            }
        }
    };

    private View.OnClickListener mNegativeOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };

    /**
     * With speakerNum above zero it switches the bar to a 0 to 100 percent scale and disables the
     * buttons until one of the upload outcomes enables them again; otherwise it shows the buy
     * screen.
     */
    private View.OnClickListener mSendSpeakerOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (speakerNum > 0) {
                circleProgressBar.setMax(100);
                circleProgressBar.setProgress(0.0F);
                changeButtonClickable(false);
                // When UserCenter.user() is null, an empty string is sent in place of its ut
                // value.
                VideoEngine.uploadSpeaker(mVideoId, UserCenter.user() != null ? UserCenter.user().ut : "", mUploadSpeakerRequestListener, mSpeakerUploadProgressListener);
            } else {
                toBuyStatus();
            }
        }
    };

    /**
     * Inflates and binds the content only while mContentView is null, so later calls reuse it. The
     * prepare screen is drawn in onResume, not here.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        if (mContentView == null) {
            mContentView = inflater.inflate(R.layout.fragment_dialog_speaker_content, null);
            setTitleVisibility(View.GONE);

            LinearLayout.LayoutParams contentLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            setContentView(mContentView, null, contentLayoutParam);

            assignView(mContentView);
        }
        return root;
    }

    /**
     * Removing the pending tick and stopping the recorder keeps a recording from continuing, or a
     * tick from firing, once the dialog is destroyed.
     */
    @Override
    public void onDestroy() {
        mTimerHandler.removeMessages(MSG_Recording);
        stopRecording();
        super.onDestroy();
    }

    /**
     * Redraws the prepare screen on every resume while in that state. If prepareRecord was never
     * called, currentState is null and nothing is drawn.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (currentState == SpeakerStatus.Status_RecordPrepare) {
            init();
        }
    }

    /**
     * Caches the child views and builds the recorder's logging handler. Runs once per inflated
     * content view, before any state method touches these fields.
     */
    private void assignView(View view) {
        tvRecordProgress = (TextView) view.findViewById(R.id.tv_record_progress);
        rlSpeakerIcon = (RelativeLayout) view.findViewById(R.id.rl_speaker_icon);
        ivSpeakerColour = (ImageView) view.findViewById(R.id.iv_speaker_colour);
        ivSpeakerSoundwave = (ImageView) view.findViewById(R.id.iv_speaker_soundwave);
        tvSpeakerTitle = (TextView) view.findViewById(R.id.tv_speaker_title);
        tvSpeakerIntroduce = (TextView) view.findViewById(R.id.tv_speaker_introduce);
        rlSpeakerBuy = (RelativeLayout) view.findViewById(R.id.rl_speaker_buy);
        tvNum = (TextView) view.findViewById(R.id.tv_num);
        tvAmount = (TextView) view.findViewById(R.id.tv_amount);
        tvSpeakerOpt = (TextView) view.findViewById(R.id.tv_speaker_opt);
        ev_num = (EditText) view.findViewById(R.id.ev_num);
        circleProgressBar = (CircleProgressBar) view.findViewById(R.id.circleProgressBar);

        // Clicks go to onClick, which acts only on the finish screen; init later replaces this
        // with the touch listener.
        tvSpeakerOpt.setOnClickListener(this);

        setLoggingHandlers();
    }

    /**
     * Call this before the dialog is shown: it sets the video, the remaining count and the mode,
     * and starts in the prepare state. Returns this so calls can be chained.
     */
    public SpeakerDialog prepareRecord(String videoId, int speakerNum, boolean isLong) {
        this.mVideoId = videoId;
        this.speakerNum = speakerNum;
        this.isLong = isLong;
        currentState = SpeakerStatus.Status_RecordPrepare;
        // Maximum recording length in seconds
        if (isLong) {
            maxDuration = 20;
        } else {
            maxDuration = 10;
        }
        return this;
    }

    private void toPrepareRecordState() {
        currentState = SpeakerStatus.Status_RecordPrepare;
        init();
    }

    /**
     * Shows the buy panel for the current mode. currentState is set to RecordPrepare, so a later
     * onResume redraws the prepare screen rather than this one.
     */
    private void toBuyStatus() {
        currentState = SpeakerStatus.Status_RecordPrepare;
        tvSpeakerOpt.setOnClickListener(this);
        tvSpeakerOpt.setOnTouchListener(null);

        if (isLong) {
            tvSpeakerTitle.setText(getString(R.string._speaker_status_buy_title_long));
        } else {
            tvSpeakerTitle.setText(getString(R.string._speaker_status_buy_title_short));
        }
        tvSpeakerTitle.setEnabled(true);

        rlSpeakerIcon.setVisibility(View.VISIBLE);
        ivSpeakerColour.setVisibility(View.VISIBLE);
        ivSpeakerSoundwave.setVisibility(View.GONE);
        tvRecordProgress.setVisibility(View.GONE);
        circleProgressBar.setProgress(0.0F);

        rlSpeakerBuy.setVisibility(View.VISIBLE);
        tvSpeakerIntroduce.setVisibility(View.GONE);
        tvSpeakerOpt.setText(R.string._text_buy);

        setPositiveButton(null, null);
        setNegativeButton(R.string._text_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentState = SpeakerStatus.Status_RecordFinish;
                toRecordFinishState();
            }
        });
    }

    /**
     * Switches to the recording screen, then starts the recorder, stamps the start time and
     * schedules the first tick. The timestamp is taken after startRecording, so timing begins once
     * the recorder has been started.
     */
    private void toRecordingState() {
        currentState = SpeakerStatus.Status_Recording;
        rlSpeakerBuy.setVisibility(View.GONE);
        tvSpeakerIntroduce.setVisibility(View.VISIBLE);
        if (isLong) {
            tvSpeakerTitle.setText(getString(R.string._speaker_status_recording_title_long));
            tvSpeakerIntroduce.setText(getString(R.string._speaker_introduce_prepare_long, "" + maxDuration));
        } else {
            tvSpeakerTitle.setText(getString(R.string._speaker_status_recording_title_short));
            tvSpeakerIntroduce.setText(getString(R.string._speaker_introduce_prepare_short, "" + maxDuration));
        }

        tvSpeakerTitle.setEnabled(true);
        tvSpeakerOpt.setText(getString(R.string._speaker_opt_recording));

        ivSpeakerColour.setImageDrawable(getResources().getDrawable(R.drawable.ic_speaker_colour_big));
        ivSpeakerSoundwave.setVisibility(View.VISIBLE);

        rlSpeakerIcon.setVisibility(View.VISIBLE);
        tvRecordProgress.setVisibility(View.GONE);
        circleProgressBar.setProgress(0.0F);

        startRecording();
        startPressTime = System.currentTimeMillis();
        mTimerHandler.sendEmptyMessageDelayed(MSG_Recording, Interval_Update_Progress);
    }

    /**
     * currentState is not changed here. finishRecord() sets it to RecordFinish before calling
     * this, and the buy screen's back button also sets it to RecordFinish.
     */
    private void toRecordFinishState() {
        rlSpeakerBuy.setVisibility(View.GONE);
        tvSpeakerIntroduce.setVisibility(View.VISIBLE);

        tvRecordProgress.setVisibility(View.VISIBLE);
        rlSpeakerIcon.setVisibility(View.GONE);
        tvRecordProgress.setText(recordDuration + "s");
        circleProgressBar.setProgress(0.0F);

        tvSpeakerTitle.setEnabled(true);
        tvSpeakerTitle.setText(getString(R.string._speaker_status_record_finish_title));
        tvSpeakerOpt.setText(getString(R.string._speaker_opt_rerecord));
        tvSpeakerOpt.setOnClickListener(this);
        tvSpeakerOpt.setOnTouchListener(null);
        showLineV();
        setPositiveButton(getString(R.string._text_send), mSendSpeakerOnclickListener);
        setNegativeButton(getString(R.string._text_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSpeakerQuitConfirmDialog(isLong);
            }
        });
    }

    /**
     * Shown after a successful upload. It re-enables the buttons disabled by the send click, hides
     * the option text and leaves only an OK button that dismisses the dialog.
     */
    private void toSendSuccessState() {
        currentState = SpeakerStatus.Status_SendSuccess;
        changeButtonClickable(true);
        if (isLong) {
            tvSpeakerTitle.setText(getString(R.string._speaker_status_send_success_title_long));
        } else {
            tvSpeakerTitle.setText(getString(R.string._speaker_status_send_success_title_short));
        }

        rlSpeakerBuy.setVisibility(View.GONE);
        tvSpeakerIntroduce.setVisibility(View.VISIBLE);

        tvSpeakerTitle.setEnabled(true);

        tvSpeakerOpt.setVisibility(View.INVISIBLE);

        ivSpeakerSoundwave.setVisibility(View.GONE);
        rlSpeakerIcon.setVisibility(View.VISIBLE);
        ivSpeakerColour.setImageDrawable(getResources().getDrawable(R.drawable.ic_speaker_tick));

        tvRecordProgress.setVisibility(View.GONE);
        circleProgressBar.setProgress(0.0F);

        tvSpeakerIntroduce.setText(getString(R.string._speaker_introduce_send_success));

        setPositiveButton("", null);
        setNegativeButton(R.string._text_ok, mNegativeOnclickListener);
    }

    /**
     * Like the success screen, but with a resend button that runs mSendSpeakerOnclickListener
     * again on the same recording.
     */
    private void toSendFailedState() {
        currentState = SpeakerStatus.Status_SendFailed;
        changeButtonClickable(true);
        if (isLong) {
            tvSpeakerTitle.setText(getString(R.string._speaker_status_send_failed_title_long));
        } else {
            tvSpeakerTitle.setText(getString(R.string._speaker_status_send_failed_title_short));
        }

        rlSpeakerBuy.setVisibility(View.GONE);
        tvSpeakerIntroduce.setVisibility(View.VISIBLE);

        tvSpeakerTitle.setEnabled(true);

        tvSpeakerOpt.setVisibility(View.INVISIBLE);

        ivSpeakerSoundwave.setVisibility(View.GONE);
        rlSpeakerIcon.setVisibility(View.VISIBLE);
        ivSpeakerColour.setImageDrawable(getResources().getDrawable(R.drawable.ic_speaker_x));

        tvRecordProgress.setVisibility(View.GONE);
        circleProgressBar.setProgress(0.0F);

        tvSpeakerIntroduce.setText(getString(R.string._speaker_introduce_send_failed));

        setPositiveButton(R.string._text_resend, mSendSpeakerOnclickListener);
        setNegativeButton(R.string._text_cancel, mNegativeOnclickListener);
    }

    /**
     * Draws the prepare screen only when currentState is RecordPrepare. It sets the bar's maximum
     * to maxDuration so second-based ticks fill it.
     */
    private void init() {
        if (currentState == SpeakerStatus.Status_RecordPrepare) {
            ivSpeakerSoundwave.setVisibility(View.GONE);
            ivSpeakerColour.setImageDrawable(getResources().getDrawable(R.drawable.ic_speaker_colour_big));
            if (isLong) {
                tvSpeakerTitle.setText(getString(R.string._speaker_long_amount_remainder, "" + speakerNum));
                tvSpeakerIntroduce.setText(getString(R.string._speaker_introduce_prepare_long, "" + maxDuration));
            } else {
                tvSpeakerTitle.setText(getString(R.string._speaker_short_amount_remainder, "" + speakerNum));
                tvSpeakerIntroduce.setText(getString(R.string._speaker_introduce_prepare_short, "" + maxDuration));
            }
            rlSpeakerBuy.setVisibility(View.GONE);
            tvSpeakerIntroduce.setVisibility(View.VISIBLE);

            tvSpeakerTitle.setEnabled(false);
            tvSpeakerOpt.setText(getString(R.string._speaker_opt_prepare));
            rlSpeakerIcon.setVisibility(View.VISIBLE);
            tvRecordProgress.setVisibility(View.GONE);
            circleProgressBar.setProgress(0.0F);
            circleProgressBar.setMax(maxDuration);

            setPositiveButton(null, null);
            tvSpeakerOpt.setVisibility(View.VISIBLE);
            // Touch listener on and click listener off, so while preparing the option text
            // responds to pressing and holding, not to taps.
            tvSpeakerOpt.setOnTouchListener(mOptOnTouchListener);
            tvSpeakerOpt.setOnClickListener(null);
            setDismissOnButtonClick(false);

            setNegativeButton(R.string._text_cancel, mNegativeOnclickListener);
        }
    }

    /**
     * Reached from the tick, from ACTION_UP and from ACTION_CANCEL. Only the first call while
     * Recording acts, because the state changes before anything else happens.
     */
    private void finishRecord() {
        mTimerHandler.removeMessages(MSG_Recording);
        if (currentState == SpeakerStatus.Status_Recording) {
            currentState = SpeakerStatus.Status_RecordFinish;
            stopRecording();
            // Example: a release 7,800 ms after the press gives 7 seconds. The clamp stops a late
            // tick from showing more than maxDuration, such as 21 with a 20-second limit.
            recordDuration = (int) ((System.currentTimeMillis() - startPressTime) / 1000);
            if (recordDuration > maxDuration) {
                recordDuration = maxDuration;
            }
            toRecordFinishState();
        }
    }

    /**
     * Blocks or restores the option text and both dialog buttons together. The send click disables
     * them and both upload outcomes enable them again.
     */
    private void changeButtonClickable(boolean clickable) {
        tvSpeakerOpt.setClickable(clickable);
        getTv_negative().setClickable(clickable);
        getTv_positive().setClickable(clickable);
    }

    /**
     * Handles only the re-record tap on the finish screen. It returns to the prepare screen, and
     * the next press deletes the earlier file and records again.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_speaker_opt:
                switch (currentState) {
                    case Status_RecordFinish:
                        currentState = SpeakerStatus.Status_RecordPrepare;
                        init();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts only when no recorder exists or the previous one has stopped, so a second press
     * during recording does not restart it. Any earlier _speaker.ogg is deleted first.
     */
    public void startRecording() {
        if (vorbisRecorder == null || vorbisRecorder.isStopped()) {
            File fileToSaveTo = new File(HFConstant.getPublicDataPath("_speaker.ogg"));
            if (fileToSaveTo.exists())
                fileToSaveTo.delete();

            if (vorbisRecorder == null) {
                vorbisRecorder = new VorbisRecorder(fileToSaveTo, recordingHandler);
            }

            vorbisRecorder.start(44100, 2, 320000);
        }
    }

    /**
     * Stops only a recorder that is recording, so the call does nothing when there is no recorder
     * or it has already stopped.
     */
    public void stopRecording() {
        if (vorbisRecorder != null) {
            if (vorbisRecorder.isRecording()) {
                vorbisRecorder.stop();
            }
        }
    }

    /**
     * Maps the recorder's status codes to log lines; codes not listed are ignored.
     */
    private void setLoggingHandlers() {
        recordingHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case -1:
                        logMessage("There was an error initializing.  Try changing the recording configuration");
                        break;
                    case -2:
                        logMessage("The encoder failed for an unknown reason!");
                        break;
                    case -3:
                        logMessage("You're device does not support this configuration");
                        break;
                    case 0:
                        logMessage("The encoder has finished successfully");
                        break;
                    case 1:
                        logMessage("Starting to encode");
                        break;
                    case 2:
                        logMessage("Stopping the encoder");
                        break;
                }

            }
        };
    }

    private void logMessage(String msg) {
        LogTools.v(TAG, "msg:" + msg);
    }

    /**
     * Asks before throwing away a finished recording. No closes only the confirmation; Yes closes
     * it and this dialog too.
     */
    private void showSpeakerQuitConfirmDialog(boolean isLong) {
        final ConfirmDialog confirmDialog = new ConfirmDialog();
        confirmDialog.setMessage(isLong ? R.string._speaker_cancel_send_msg_long : R.string._speaker_cancel_send_msg_short).setTitle(R.string._speaker_cancel_send_title).setNegativeButton(R.string._text_no, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
            }
        }).setPositiveButton(R.string._text_yes, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
                dismiss();
            }
        }).show(getContext());
    }
}
