/*
 * Static factories of Universal Image Loader display options built on two placeholders.
 * getDisplayOptions and getDeviceOptions return getOptions, and getUrlOptions returns
 * getAvatarOptions. Each call builds a new options object.
 */
package net.alnetro.lexy.view.image;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import net.alnetro.lexy.R;

/**
 * Image loader options. Disk caching stays on: BLE avatars are written to the disk cache and read
 * back by their URL.
 */
public class AvatarOptions {

	private static DisplayImageOptions build(int placeholder) {
		// The one placeholder covers loading, an empty URI and a failed load; images are cached
		// both in memory and on disk.
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(placeholder)
				.showImageForEmptyUri(placeholder)
				.showImageOnFail(placeholder)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}

	/** Device type and skin icons. */
	public static DisplayImageOptions getOptions() {
		return build(R.drawable.btn_default_normal);
	}

	public static DisplayImageOptions getDisplayOptions() {
		return getOptions();
	}

	public static DisplayImageOptions getDeviceOptions() {
		return getOptions();
	}

	/** User and BLE avatars. */
	public static DisplayImageOptions getAvatarOptions() {
		return build(R.drawable.ic_portrait);
	}

	public static DisplayImageOptions getUrlOptions() {
		return getAvatarOptions();
	}
}
