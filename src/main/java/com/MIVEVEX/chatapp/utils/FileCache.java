package com.MIVEVEX.chatapp.utils;

import android.content.Context;

import java.io.File;

/**
 * A folder of downloaded files (voice greetings, voice messages, pictures), one file per url.
 */
public class FileCache {

	private final File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(context.getCacheDir(), "FileCache");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	/**
	 * The cache file for the url, which may not exist yet. Null for a null url.
	 */
	public File getFile(String url) {
		if (url == null)
			return null;
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

	public void clear() {
		File[] files = cacheDir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			f.delete();
		}
	}

	/**
	 * Total size in bytes of the files under dir.
	 */
	public static long dirSize(File dir) {
		long size = 0;
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null)
			return 0;
		for (File f : files) {
			size += f.isDirectory() ? dirSize(f) : f.length();
		}
		return size;
	}
}
