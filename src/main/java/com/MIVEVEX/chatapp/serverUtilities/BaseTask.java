/*
 * Generic AsyncTask base holding optional pre- and post-execute listeners for subclasses to call,
 * plus a helper that runs tasks concurrently. Subclasses decide when, and whether, each listener
 * fires.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.MIVEVEX.chatapp.netResponse.Response;

@SuppressWarnings("deprecation")
public abstract class BaseTask<P, R, E> extends AsyncTask<P, R, E> {

	protected OnPreExecuteListener onPreExecuteListener;
	protected OnPostExecuteListener onPostExecuteListener;

	public interface OnPreExecuteListener {
		void onFinish();
	}

	public interface OnPostExecuteListener {
		void onFinish(Response response);
	}
	
	public void setOnPreExecuteListener(OnPreExecuteListener onPreExecuteListener) {
		this.onPreExecuteListener = onPreExecuteListener;
	}
	
	public void setOnPostExecuteListener(OnPostExecuteListener onPostExecuteListener) {
		this.onPostExecuteListener = onPostExecuteListener;
	}

	/**
	 * On API 11 and later, plain execute runs tasks one after another. executeOnExecutor with the
	 * thread pool lets several tasks run at once. Older versions fall back to execute.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void executeParallel(P... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			execute(params);
		}
	}
}
