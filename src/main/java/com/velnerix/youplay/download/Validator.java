/*
 * Removes stored records marked successful whose destination is not an existing regular file, so
 * finished downloads deleted from disk no longer have a record. It extends Thread, but
 * DownloadManager passes it to a pool, which calls run on a pool thread.
 */
package com.velnerix.youplay.download;

import android.content.Context;
import android.util.Log;

import com.velnerix.youplay.download.bean.DownloadTaskInfo;
import com.velnerix.youplay.download.database.DAOHelper;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * 用于核对文件和数据库内容
 */
public class Validator extends Thread {

    private DAOHelper dao;

    public Validator(Context context) {
        this.dao = DAOHelper.Default(context);
    }

    @Override
    public void run() {
        // Does nothing, since the constructor passes no Runnable to Thread.
        super.run();
        List<DownloadTaskInfo> tasks = dao.queryAllDownloadTasks();
        // 开始校验
        if (tasks != null && !tasks.isEmpty()) {
            Iterator<DownloadTaskInfo> ite = tasks.iterator();
            while (ite.hasNext()) {
                DownloadTaskInfo task = ite.next();
                if (!fileExits(task.dlDestination) && task.isSuccess()) {
                    dao.deleteDownloadTaskByDownloadIds(task.dlDownloadId);
                }
            }
        } else {
            Log.d(this.getName(), "run task is empty");
        }
    }

    private boolean fileExits(String filePath) {
        File f = new File(filePath);
        // isFile already implies existence, so a directory at the path counts as missing.
        return f.isFile() && f.exists();
    }
}
