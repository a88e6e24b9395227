/*
 * Mirrors the Universal Image Loader configuration builder. Each Builder setter passes its value
 * straight to the library builder and returns this for chaining. build wraps the finished library
 * configuration so ImageLoader.init can hand it on.
 */
package com.velnerix.imageloader.core;

import android.content.Context;
import android.content.res.Resources;

import com.velnerix.imageloader.cache.disc.impl.UnlimitedDiskCache;
import com.velnerix.imageloader.cache.disc.naming.Md5FileNameGenerator;

/** The image loader's settings; the loading itself is done by Universal Image Loader. */
public final class ImageLoaderConfiguration {

	/**
	 * Package-private so that ImageLoader.init, in this package, can read the library
	 * configuration directly.
	 */
	final com.nostra13.universalimageloader.core.ImageLoaderConfiguration config;

	private ImageLoaderConfiguration(com.nostra13.universalimageloader.core.ImageLoaderConfiguration config) {
		this.config = config;
	}

	public static class Builder {
		private final com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder builder;

		public Builder(Context context) {
			builder = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(context);
		}

		public Builder threadPriority(int priority) {
			builder.threadPriority(priority);
			return this;
		}

		public Builder denyCacheImageMultipleSizesInMemory() {
			builder.denyCacheImageMultipleSizesInMemory();
			return this;
		}

		/**
		 * Typed to this package's subclass of the library's MD5 name generator.
		 */
		public Builder diskCacheFileNameGenerator(Md5FileNameGenerator generator) {
			builder.diskCacheFileNameGenerator(generator);
			return this;
		}

		public Builder threadPoolSize(int size) {
			builder.threadPoolSize(size);
			return this;
		}

		public Builder writeDebugLogs() {
			builder.writeDebugLogs();
			return this;
		}

		public Builder diskCacheSize(int bytes) {
			builder.diskCacheSize(bytes);
			return this;
		}

		/**
		 * Accepts only this package's UnlimitedDiskCache type or a subclass of it.
		 */
		public Builder diskCache(UnlimitedDiskCache cache) {
			builder.diskCache(cache);
			return this;
		}

		public ImageLoaderConfiguration build(Resources res) {
			return new ImageLoaderConfiguration(builder.build());
		}
	}
}
