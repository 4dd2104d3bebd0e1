/*
 * Loads one page of accounts of a given list type, optionally filtered by search text, and merges
 * the page into a list owned by the caller. Callers configure the task through setters before
 * execute. onPreExecute runs the pre runnable and then its listener. doInBackground requests and
 * parses the page and hands the result to the background listener on the worker thread.
 * onPostExecute clears the shared list unless clearing is disabled, appends the page, and then
 * runs the post runnable followed by its listener.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.MIVEVEX.nl.services.NetConnection;
import com.MIVEVEX.nl.services.NetResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetUserDataTask extends AsyncTask<Integer, Void, List<NetResponse.Account>> {

	private final static String TAG = GetUserDataTask.class.getSimpleName();
	private NetConnection netConnection;
	private OnPreExecuteListener onPreExecuteListener;
	private OnPostExecuteListener onPostExecuteListener;
	private String paramsSearchString;
	private final static int DEFAULT_LIMIT = 20;
	/**
	 * Its value forms the first path segment after "/list/".
	 */
	private final NetResponse.GetUserDataType type;
	/**
	 * When true (the default), the shared list is emptied before results are appended, replacing
	 * its contents; set it to false to append further pages.
	 */
	private boolean clearListItem = true;
	/**
	 * Owned by the caller and changed only in onPostExecute, on the UI thread.
	 */
	private ArrayList<NetResponse.Account> listItems;
	private boolean cityRefresh;
	/**
	 * Called from doInBackground on the worker thread, so it must not touch views.
	 */
	private DoInBackgroundListener doInBackgroundListener;

	public interface DoInBackgroundListener {
		public void onFinish(List<NetResponse.Account> t);
	}

	public interface OnPreExecuteListener {
		public void onFinish();
	}

	public interface OnPostExecuteListener {
		public void onFinish(List<NetResponse.Account> t);
	}

	private Runnable postExecuteRunnable;
	private Runnable preExecuteRunnable;

	public GetUserDataTask(NetResponse.GetUserDataType type, ArrayList<NetResponse.Account> listItems) {
		this.type = type;
		netConnection = NetConnection.getInstance();
		this.listItems = listItems;
	}

	public void setOnPostExecuteListener(OnPostExecuteListener listener) {
		this.onPostExecuteListener = listener;
	}

	public void setOnPreExecuteListener(OnPreExecuteListener listener) {
		this.onPreExecuteListener = listener;
	}

	public void setParamsSearchString(String searchString) {
		this.paramsSearchString = searchString;
	}

	protected void onPreExecute() {
		if (preExecuteRunnable != null) {
			preExecuteRunnable.run();
		}

		if (onPreExecuteListener != null) {
			onPreExecuteListener.onFinish();
		}
	}

	@Override
	protected List<NetResponse.Account> doInBackground(final Integer... params) {
		List<NetResponse.Account> listModel = null;
		try {
			int offset = params[0];
			int limit;
			if (params.length == 2) {
				limit = params[1];
			} else {
				limit = DEFAULT_LIMIT;
			}
			final String path = "/list/" + TextUtils.join("/", new String[] { type.getValue(), Integer.toString(offset), Integer.toString(limit) });
			// The search text, when set, goes in the query string.
			List<NameValuePair> query = paramsSearchString == null ? null
					: Arrays.<NameValuePair>asList(new BasicNameValuePair("search_string", paramsSearchString));
			String jsonData = netConnection.get(path, query, "https://api.example");
			Gson gson = new Gson();
			// This local named type hides the field, so the log line below reaches the field
			// through this.type.
			Type type = new TypeToken<List<NetResponse.Account>>() {
			}.getType();
			listModel = gson.fromJson(jsonData, type);
			Log.i(TAG, "[search] toServer: " + path + " type:" + this.type.getValue() + " start:" + Integer.toString(offset) + " limit:" + Integer.toString(limit));
			Log.i(TAG, "[search] fromServer: " + listModel.size());
			if (doInBackgroundListener != null) {
				doInBackgroundListener.onFinish(listModel);
			}
		} catch (Exception ex) {
			Log.i(TAG, "[search] EXCEPTION: " + ex.toString());
		}

		return listModel;
	}

	public void setClearListItem(boolean clearListItem) {
		this.clearListItem = clearListItem;
	}

	@Override
	protected void onPostExecute(List<NetResponse.Account> listModel) {
		// Clearing happens even when listModel is null, so a failed request with clearing on
		// leaves the shared list empty.
		if (clearListItem) {
			listItems.clear();
		}
		if (listModel != null && !listModel.isEmpty()) {
			listItems.addAll(listModel);
		}
		// The runnable runs before the listener, so both see the list already updated.
		if (postExecuteRunnable != null) {
			postExecuteRunnable.run();
		}
		if (onPostExecuteListener != null) {
			onPostExecuteListener.onFinish(listModel);
		}
	}

	public void setPostExecuteRunnable(Runnable postExecuteRunnable) {
		this.postExecuteRunnable = postExecuteRunnable;
	}

	public void setPreExecuteRunnable(Runnable preExecuteRunnable) {
		this.preExecuteRunnable = preExecuteRunnable;
	}

	public void setDoInBackgroundListener(DoInBackgroundListener doInBackgroundListener) {
		this.doInBackgroundListener = doInBackgroundListener;
	}
}
