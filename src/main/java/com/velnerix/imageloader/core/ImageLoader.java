/*
 * Wraps the Universal Image Loader singleton behind this package's own types, so callers see this
 * package's configuration, FailReason and listener types rather than the library's. init must hand
 * over a configuration before images are displayed. Each display call then goes to the one library
 * loader, using shared options that cache in both memory and on disk.
 */
package com.velnerix.imageloader.core;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.velnerix.imageloader.core.assist.FailReason;
import com.velnerix.imageloader.core.listener.ImageLoadingListener;

/** Loads images from URIs into views, cached in memory and on disk, through Universal Image Loader. */
public class ImageLoader {

	/**
	 * volatile lets the double-checked creation in getInstance publish a fully built object to
	 * other threads.
	 */
	private static volatile ImageLoader instance;

	private final com.nostra13.universalimageloader.core.ImageLoader loader =
			com.nostra13.universalimageloader.core.ImageLoader.getInstance();

	/**
	 * Shared by the display calls; the per-call variant clones it into new options rather than
	 * altering it.
	 */
	private final DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true).build();

	public static ImageLoader getInstance() {
		if (instance == null) {
			synchronized (ImageLoader.class) {
				if (instance == null) {
					instance = new ImageLoader();
				}
			}
		}
		return instance;
	}

	public synchronized void init(ImageLoaderConfiguration configuration) {
		loader.init(configuration.config);
	}

	public void displayImage(String uri, ImageView imageView) {
		loader.displayImage(uri, imageView, options);
	}

	/**
	 * One resource is shown while loading, for a null or empty URI, and on failure.
	 */
	public void displayImage(String uri, ImageView imageView, int defaultRes) {
		loader.displayImage(uri, imageView, new DisplayImageOptions.Builder().cloneFrom(options)
				.showImageOnLoading(defaultRes).showImageForEmptyUri(defaultRes).showImageOnFail(defaultRes).build());
	}

	public void displayImage(String uri, ImageView imageView, final ImageLoadingListener listener) {
		loader.displayImage(uri, imageView, options, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				listener.onLoadingStarted(imageUri, view);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					com.nostra13.universalimageloader.core.assist.FailReason failReason) {
				// The library's reason is rewrapped, keeping only its cause; its failure type is
				// dropped.
				listener.onLoadingFailed(imageUri, view, new FailReason(failReason.getCause()));
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				listener.onLoadingComplete(imageUri, view, loadedImage);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				listener.onLoadingCancelled(imageUri, view);
			}
		});
	}

	public void clearCache() {
		loader.clearMemoryCache();
		loader.clearDiskCache();
	}

	public void destroy() {
		loader.destroy();
	}
}
