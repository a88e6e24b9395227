/*
 * Callback contract for one image load: its start, its failure with a reason, its success with the
 * decoded Bitmap, or its cancellation, each tagged with the URI and target view.
 */
package com.velnerix.imageloader.core.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.velnerix.imageloader.core.assist.FailReason;

public interface ImageLoadingListener {

	void onLoadingStarted(String imageUri, View view);
	
	void onLoadingFailed(String imageUri, View view, FailReason failReason);
	
	void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);
	
	void onLoadingCancelled(String imageUri, View view);
}
