/*
 * Entry point for downloads: a single shared instance from Default owns a static cached thread
 * pool, a map from download id to in-memory DownloadTask, and a storage path, while persisted
 * records go through DAOHelper. The first Default call builds the instance and a Validator, and
 * every call then submits that Validator to the pool. start checks storage, the request and the
 * map before running a new DownloadTask on the pool. stop and cancel act on the map entry, and
 * cancel also deletes the stored rows.
 */
package com.velnerix.youplay.download;

import android.content.Context;
import android.util.Log;

import com.velnerix.youplay.download.bean.DownloadTaskInfo;
import com.velnerix.youplay.download.bean.DownloadThreadInfo;
import com.velnerix.youplay.download.database.DAOHelper;
import com.velnerix.youplay.download.network.DownloadTask;
import com.velnerix.youplay.download.network.MyDownloadListener;
import com.velnerix.youplay.download.network.MyDownloadingCountChanagedListener;
import com.velnerix.youplay.download.util.FileUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @desc 下载中心,所有下载任务的入口和下载数据的维护者
 */
public final class DownloadManager {
    public static final String TAG = "DownloadManager";

    private Context mContext;

    /**
     * Static and created once, so every instance and call shares the same pool.
     */
    private static ExecutorService mExecutor;

    /**
     * Set on the first Default call; later calls return it and ignore their Context.
     */
    private static DownloadManager mInstance;

    private static Validator mValidator;

    /**
     * 下载目录
     */
    private String mDownloadDestination;

    /**
     * 当前正下载任务状态
     */
    private HashMap<String, DownloadTask> mTasks;

    /**
     * The Validator must exist, and init must create the pool, before Default submits the
     * Validator right after construction.
     */
    private DownloadManager(Context context) {
        mContext = context;

        if (mValidator == null) {
            mValidator = new Validator(context);
        }

        init();
    }

    /**
     * 设置下载文件保存的位置
     *
     * @param path
     */
    public void setStoragePath(String path) {
        mDownloadDestination = path;
    }

    /**
     * 获取当前文件下载保存的位置 </br>
     *
     * @return 目录路径
     */
    public String getStoragePath() {
        return mDownloadDestination;
    }

    /**
     * 获取当前所有正在下载的任务
     *
     * @return
     */
    public Map<String, DownloadTask> getTasks() {
        // Returns the live map, not a copy, so changes by callers change the manager's state.
        return mTasks;
    }

    /**
     * 注册下载回调
     *
     * @param downloadId
     * @param idl
     */
    public void addListener(String downloadId, MyDownloadListener idl) {
        // A listener can only attach to a task already in the map; for an unknown id it is dropped
        // with an info log.
        DownloadTask runTask = mTasks.get(downloadId);
        if (runTask != null) {
            runTask.addListener(idl);
        } else {
            Log.i(TAG, "addListener # not task to register listener.");
        }
    }

    /**
     * 移除下载回调接口
     *
     * @param downloadId
     * @param idl
     */
    public void removeListener(String downloadId, MyDownloadListener idl) {
        DownloadTask runTask = mTasks.get(downloadId);
        if (runTask != null) {
            runTask.removeListener(idl);
        } else {
            Log.i(TAG, "addListener # not task to register listener.");
        }
    }

    /**
     * set downloading count change listener
     *
     * @param listener DownloadingCountChanagedListener
     */
    public void addDownloadingCountChangedListener(MyDownloadingCountChanagedListener listener) {
        // Registered statically on DownloadTask, so it is not tied to any one download id.
        DownloadTask.addDownloadCountChangedListener(listener);
    }

    private void init() {
        if (mExecutor == null) {
            mExecutor = getThreadPool();
        }
        mTasks = new HashMap<String, DownloadTask>();
    }

    /**
     * Lazily creates an unbounded cached pool that reuses idle threads and starts new ones when
     * all are busy.
     */
    public ExecutorService getThreadPool() {
        if (mExecutor == null) {
            mExecutor = Executors.newCachedThreadPool();
        }
        return mExecutor;
    }

    public static DownloadManager Default(Context context) {
        if (mInstance == null) {
            mInstance = new DownloadManager(context);
        }

        // Runs on every call, not only the first, so each fetch of the manager starts another pass
        // over the stored records.
        mExecutor.execute(mValidator);

        return mInstance;
    }

    /**
     * 开始下载
     *
     * @param req 下载请求
     * @param idl 回调
     */
    public void start(Request req, final MyDownloadListener idl) {
        // Each guard only logs and returns; the listener is never called when a request is
        // refused.
        if (FileUtils.getStoragePath(mContext) == null) {
            Log.e(TAG, "no storage path exits,download obort!");
            return;
        }
        if (!req.isValid()) {
            Log.e(TAG, "download request not valid!");
            return;
        }
        String downloadId = req.rqDownloadId;
        // A repeated start for an id already in the map is ignored instead of replacing that task.
        if (mTasks.containsKey(downloadId)) {
            Log.w(TAG, "task has not finished!");
            return;
        }
        DownloadTask task = new DownloadTask(mContext, req);
        task.addListener(idl);

        mExecutor.execute(task);
    }

    /**
     * 停止下载并没有删除
     *
     * @param reqId 资源的唯一标识
     */
    public void stop(String reqId) {
        // Only flags the in-memory task; the stored record is untouched, and an id missing from
        // the map is ignored.
        if (mTasks.containsKey(reqId)) {
            mTasks.get(reqId).setStoped(true);
        }
    }

    /**
     * 取消下载, 并删除已下载内容
     *
     * @param downloadId 资源的唯一标识
     */
    public void cancel(String downloadId) {
        // With a stored record, its task and thread rows are deleted. The in-memory task is then
        // removed from the map if the record was not running, or flagged canceled if it was. With
        // no record, the call falls back to stop.
        DownloadTaskInfo task = DAOHelper.Default(mContext).queryDownloadTaskByDownloadId(downloadId);
        if (task != null) {
            int count = DAOHelper.Default(mContext).deleteDownloadTaskByDownloadIds(downloadId);
            Log.i(TAG, "has cancel " + count + " download records");
            DAOHelper.Default(mContext).deleteThreadInfosByDownloadId(downloadId);
            if (!task.isRunning()) mTasks.remove(task.dlDownloadId);
            else {
                // 如果找不到,有可能是被强制取消了
                if (mTasks.containsKey(downloadId)) {
                    mTasks.get(downloadId).setCanceled(true);
                }
            }
        } else {
            this.stop(downloadId);
        }
    }

    /**
     * 根据DownloadId删除下载记录</br> <br>
     * 注意:此方法只用于直接删除数据库记录</br> <br>
     * 如需取消下载,请使用{@link #cancel(String)}
     *
     * @param downloadId 单个下载资源id
     * @return 被影响的条数
     */
    @Deprecated
    public int removeDownloadTaskByDownloadId(String downloadId) {
        return DAOHelper.Default(mContext).deleteDownloadTaskByDownloadId(downloadId);
    }

    /**
     * 根据DownloadIds删除下载记录<br>
     * 注意:此方法只用于直接删除数据库记录<br>
     * 如需取消下载,请使用{@link #cancel(String)}
     *
     * @param downloadIds 下载资源Id
     * @return 被影响的条数
     */
    public int removeDownloadTaskByDownloadIds(String... downloadIds) {
        // Unlike cancel, this leaves thread range rows and in-memory tasks in place.
        return DAOHelper.Default(mContext).deleteDownloadTaskByDownloadIds(downloadIds);
    }

    /**
     * 查询所有下载记录
     *
     * @return
     */
    public List<DownloadTaskInfo> queryAllDownloadTasks() {
        return DAOHelper.Default(mContext).queryAllDownloadTasks();
    }

    /**
     * 根据DownloadId查询下载记录
     *
     * @return
     */
    public DownloadTaskInfo queryDownloadTaskByDownloadId(String downloadId) {
        return DAOHelper.Default(mContext).queryDownloadTaskByDownloadId(downloadId);
    }

    /**
     * 根据DownloadIds查询下载记录
     *
     * @return
     */
    public List<DownloadTaskInfo> queryDownloadTaskByDownloadIds(String... downloadIds) {
        return DAOHelper.Default(mContext).queryDownloadTasksByDownloadIds(downloadIds);
    }

    /**
     * 更新下载资源的状态
     *
     * @param dtk
     * @return
     */
    public int updateDownloadTaskByDownloadId(DownloadTaskInfo dtk) {
        return DAOHelper.Default(mContext).updateTaskInfo(dtk);
    }

    /**
     * 根据threadId删除下载线程记录
     */
    public void deleteThreadInfos(Context context, List<DownloadThreadInfo> threadInfos) {
        // A null list does nothing; each entry is deleted by threadId through the Context passed
        // in, not mContext.
        if (threadInfos != null) {
            for (DownloadThreadInfo threadInfo : threadInfos) {
                DAOHelper.Default(context).deleteThreadInfoByThreadId(threadInfo.threadId);
            }
        }
    }

    /**
     * Plain category labels, not real MIME type strings; nothing in this class reads them.
     */
    public static final String MIME_TYPE_APK = "mime_type_apk";
    public static final String MIME_TYPE_VIDEO = "mime_type_video";
    public static final String MIME_TYPE_AUDIO = "mime_type_audio";
    public static final String MIME_TYPE_CARTOON = "mime_type_cartoon";
    public static final String MIME_TYPE_BOOK = "mime_type_book";
    public static final String MIME_TYPE_OTHER = "mime_type_other";

    /**
     * get downloading task count in database
     *
     * @return
     */
    public synchronized int getDownloadingCount() {
        // Counts stored records, not map entries: running, paused and pending records count, and
        // other statuses do not. Records that are running, paused and successful give 2.
        int count = 0;
        List<DownloadTaskInfo> tasks = DAOHelper.Default(mContext).queryAllDownloadTasks();
        for (DownloadTaskInfo info : tasks) {
            if (info.isRunning() || info.isPause() || info.isPending()) {
                count++;
            }
        }
        return count;
    }
}
