package com.velnerix.imageloader.cache.disc.impl;

import java.io.File;

/** A disk cache with no size limit, in the given folder. */
public class UnlimitedDiskCache extends com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache {

	public UnlimitedDiskCache(File cacheDir) {
		super(cacheDir);
	}
}
