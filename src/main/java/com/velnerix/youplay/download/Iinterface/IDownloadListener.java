/*
 * Callbacks for one download's lifecycle: byte progress against a total, finish with a path, error
 * codes, and stop, cancel, pending and running states.
 */
package com.velnerix.youplay.download.Iinterface;

public interface IDownloadListener {

	public abstract void onError(int errorCode);

	public abstract void onFinish(String Path);

	public abstract void onProgress(long byteread, long max);

	/**
	 * 停止下载的回调
	 */
	public abstract void onStop();

	public abstract void onCancel(String downloadId);

	/** 正在等待下载 */
	public void onPending();

	/** 开始下载 */
	public void onRunning();
}
