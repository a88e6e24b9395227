package com.velnerix.youplay.download;

import android.text.TextUtils;

/**
 * @desc 抽象的下载请求
 */
public class Request {
    /**
     * 下载文件的地址
     */
    public String rqUrl;

    /**
     * 下载任务的唯一标识
     */
    public String rqDownloadId;

    /**
     * 下载文件的类型ext/mp4
     */
    public String rqMiniType;

    /**
     * 下载文件名称
     */
    public String rqFileName;

    /**
     * 下载资源标题
     */
    public String rqTitle;

    /**
     * 下载资源描述
     */
    public String rqDescription;

    /**
     * 版本号
     */
    public String rqVersion;

    /**
     * 拓展字段1
     */
    public String rqExtralValue1;
    /**
     * 拓展字段2
     */
    public String rqExtralValue2;
    /**
     * 拓展字段3
     */
    public String rqExtralValue3;
    /**
     * 拓展字段4
     */
    public String rqExtralValue4;
    /**
     * 拓展字段5
     */
    public String rqExtralValue5;

    /**
     * 请求是否有效
     *
     * @return true 有效 false 无效
     */
    public boolean isValid() {
        // Only the id and the URL are required; if either is null or empty, the request is
        // invalid. Every other field may stay null.
        return !TextUtils.isEmpty(rqDownloadId) && !TextUtils.isEmpty(rqUrl);
    }

}
