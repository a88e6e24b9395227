/*
 * Download listener matched by its class-name string in each task's listener set.
 */
package com.velnerix.youplay.download.network;

import com.velnerix.youplay.download.Iinterface.IDownloadListener;

public abstract class MyDownloadListener extends MutipleListener implements IDownloadListener{
	
	public MyDownloadListener(String cfn) {
		super(cfn);
	}

}
