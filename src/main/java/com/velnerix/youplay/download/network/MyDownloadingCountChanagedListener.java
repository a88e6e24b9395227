/*
 * Receives the manager's downloading count and is matched by name in the shared static set.
 */
package com.velnerix.youplay.download.network;

public abstract class MyDownloadingCountChanagedListener extends MutipleListener{

	public MyDownloadingCountChanagedListener(String cfn) {
		super(cfn);
	}
	public abstract void onDownloadingCountChanged(int count);
}
