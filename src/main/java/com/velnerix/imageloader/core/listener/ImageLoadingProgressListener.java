/*
 * Callback contract that receives current and total progress counts for an image load.
 */
package com.velnerix.imageloader.core.listener;

import android.view.View;

public interface ImageLoadingProgressListener {

	void onProgressUpdate(String imageUri, View view, int current, int total);
}
