/*
 * Fetches server files into FileCache paths. put checks the cache and a static pending set shared
 * by every instance, then queues download on a static two-thread pool. download itself runs on the
 * caller's thread and sends the profile's access token when there is one. It writes to a .part
 * file that is renamed into place. Failures inside put are only logged.
 */
package com.MIVEVEX.chatapp.utils;

import android.content.Context;
import android.util.Log;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.nl.services.NetConnection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads media files (voice greetings, voice messages) into the FileCache, so the players
 * can use the local copy.
 */
public class FileLoader {

	private static final String TAG = "FileLoader";
	private static final int TIMEOUT = 20 * 1000;

	private static final ExecutorService executor = Executors.newFixedThreadPool(2);
	private static final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());

	private final FileCache fileCache;

	public FileLoader(Context context) {
		fileCache = new FileCache(context);
	}

	/**
	 * Caches the url in the background, unless it is cached or on its way already.
	 */
	public void put(final String url) {
		if (Utils.isEmptyResult(url))
			return;
		File file = fileCache.getFile(url);
		// pending.add returns false when the url is already queued, so a second put before the
		// file lands starts no second download.
		if (file.exists() || !pending.add(url))
			return;
		executor.execute(new Runnable() {
			public void run() {
				try {
					download(url);
				} catch (Throwable t) {
					Log.e(TAG, "download failed: " + url, t);
				} finally {
					// Removed in finally, so a failed url can be queued again by a later put.
					pending.remove(url);
				}
			}
		});
	}

	/**
	 * Downloads the url into its cache file on the calling thread.
	 */
	public void download(String url) throws Throwable {
		File file = fileCache.getFile(url);
		// Writing to a side file keeps a half-downloaded file from passing the exists checks in
		// put and ImageLoader.
		File part = new File(file.getPath() + ".part");
		HttpURLConnection connection = (HttpURLConnection) new URL(NetConnection.serverUrl(url)).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		UserProfile userProfile = AppData.getInstance().userProfile;
		if (userProfile != null) {
			connection.setRequestProperty(NetConnection.X_ACCESS_TOKEN, userProfile.password());
		}
		try {
			int status = connection.getResponseCode();
			// Any status but 200 fails the download.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + status + " for " + url);
			}
			InputStream in = connection.getInputStream();
			try {
				Utils.copyStream(in, part);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
		if (!part.renameTo(file)) {
			part.delete();
			throw new IOException("Cannot store " + url);
		}
	}

	public void deleteAll() {
		fileCache.clear();
	}
}
