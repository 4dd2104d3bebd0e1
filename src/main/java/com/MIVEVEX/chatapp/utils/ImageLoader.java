package com.MIVEVEX.chatapp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small lazy image loader: memory cache, then the FileCache, then a download. Pictures are
 * decoded down to the required size. A view shows the default icon until its picture arrives,
 * and a recycled view only gets the picture of the url it was last given.
 */
public class ImageLoader {

	private static final String TAG = "ImageLoader";
	private static final int MEMORY_CACHE_ENTRIES = 40;

	private static final ExecutorService executor = Executors.newFixedThreadPool(3);

	private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(MEMORY_CACHE_ENTRIES);
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final FileCache fileCache;
	private final FileLoader fileLoader;
	private final int requiredSize;

	public ImageLoader(Context context, int requiredSize) {
		this.fileCache = new FileCache(context);
		this.fileLoader = new FileLoader(context);
		this.requiredSize = requiredSize;
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		imageViews.put(imageView, url == null ? "" : url);
		Bitmap cached = url == null ? null : memoryCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageResource(Utils.loadDefaultUserIconReverse());
		if (url == null)
			return;

		executor.execute(new Runnable() {
			public void run() {
				File file = fileCache.getFile(url);
				try {
					if (!file.exists()) {
						fileLoader.download(url);
					}
				} catch (Throwable t) {
					Log.e(TAG, "download failed: " + url, t);
					return;
				}
				final Bitmap bitmap = Utils.decodeSampledFile(file, requiredSize);
				if (bitmap == null)
					return;
				memoryCache.put(url, bitmap);
				handler.post(new Runnable() {
					public void run() {
						if (url.equals(imageViews.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}
}
