/*
 * Feeds a ListView with speaker entries, newest first. appendData and addDatas insert at the front
 * of one list, and every change to the list calls notifyDataSetChanged. getView rebinds a row
 * through initializeViews, whose listeners pass button taps to the callback set by
 * setLiveViewManagerCallback with an action code of 1, 2 or 3. The shield and delete taps remove
 * the entry from the list before the callback runs.
 */
package com.velnerix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnerix.bean.LiveAudioBean;
import com.velnerix.huangfeng.R;
import com.velnerix.widget.live.LiveStudioLayerManager;
import com.velnerix.widget.live.LiveStudioView_SpeakerOpt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LiveStudioSpeakerAdapter extends BaseAdapter {

    private Context ctx;
    private LayoutInflater layoutInflater;
    private List<LiveAudioBean> list;
    private LiveStudioLayerManager.LiveViewManagerCallback mLiveViewManagerCallback;

    public LiveStudioSpeakerAdapter(Context ctx) {
        this.ctx = ctx;
        list = new ArrayList<LiveAudioBean>();
        layoutInflater = LayoutInflater.from(ctx);
    }

    /**
     * Index 20 is dropped only when more than 20 entries are held, then the new entry takes index
     * 0. With 21 entries, one goes and one comes, leaving 21; with 20 or fewer, nothing is
     * dropped.
     */
    public void appendData(LiveAudioBean data) {
        if (list.size() > 20) {
            list.remove(20);
        }
        list.add(0, data);
        notifyDataSetChanged();
    }

    public List<LiveAudioBean> getDatas() {
        return list;
    }

    /**
     * Each element is inserted at index 0 in turn, which reverses the batch: adding [a, b, c] puts
     * c, b, a ahead of the existing entries. Unlike appendData, nothing is dropped.
     */
    public void addDatas(List<LiveAudioBean> datas) {
        for (LiveAudioBean audioBean : datas) {
            list.add(0, audioBean);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes the first element that LiveAudioBean's equals matches.
     */
    public void remove(LiveAudioBean data) {
        list.remove(data);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list == null || list.isEmpty() ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list == null || list.isEmpty() ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_livestudio_speaker, null);
            convertView.setTag(new ViewHolder(convertView));
        }
        initializeViews((LiveAudioBean) getItem(position), (ViewHolder) convertView.getTag());
        return convertView;
    }

    private void initializeViews(final LiveAudioBean object, ViewHolder holder) {
        if (object.author != null) {
            holder.containerOpt.updateUserInfo(object.author.nickname, object.author.photo);
        }

        // Each listener captures the bean bound by this call, so a recycled row's buttons act on
        // the entry it currently shows.
        holder.containerOpt.setOptMoreBtn(R.drawable.ic_livestudio_speaker_shield, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a callback the tap does nothing, not even the removal. The entry is
                // removed before the callback runs, so the list no longer holds it at that point.
                if (mLiveViewManagerCallback != null) {
                    remove(object);
                    mLiveViewManagerCallback.onClick(v, 3, object);
                }
            }
        });
        holder.containerOpt.setDeleteBtnOnclickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mLiveViewManagerCallback != null) {
                    remove(object);
                    mLiveViewManagerCallback.onClick(v, 2, object);
                }
            }
        });
        holder.containerOpt.setPlayStateBtnOnclickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mLiveViewManagerCallback != null) {
                    mLiveViewManagerCallback.onClick(v, 1, object);
                }
            }
        });
        // Reset on every bind so a recycled row does not keep the play-button state of its
        // previous entry.
        holder.containerOpt.setPlayStateBtnSelecteState(false);
        // create_at is multiplied by 1000 to get milliseconds, so 90 becomes 90000 ms, which shows
        // as 00:01 in UTC. The formatter uses the default time zone.
        holder.tvCreatetime.setText(new SimpleDateFormat("HH:mm").format(new Date((long) (object.create_at * 1000))));
    }

    public void setLiveViewManagerCallback(LiveStudioLayerManager.LiveViewManagerCallback mLiveViewManagerCallback) {
        this.mLiveViewManagerCallback = mLiveViewManagerCallback;
    }

    protected class ViewHolder {
        private LiveStudioView_SpeakerOpt containerOpt;
        private TextView tvCreatetime;

        public ViewHolder(View view) {
            containerOpt = (LiveStudioView_SpeakerOpt) view.findViewById(R.id.container_opt);
            tvCreatetime = (TextView) view.findViewById(R.id.tv_createtime);
        }
    }
}
