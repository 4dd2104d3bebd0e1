/*
 * Fetches one page of inbox accounts on a background thread, sets each one's inbox type to 1,
 * sorts them newest first, and returns them in a SparseArray under key 0. Listeners set before
 * execution run on the UI thread from onPreExecute and onPostExecute. On any exception or a null
 * parse, the returned array is empty. executeParallel uses the shared thread pool where the
 * platform allows it.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.MIVEVEX.chatapp.helpers.SignOutMultiple;
import com.MIVEVEX.nl.services.NetConnection;
import com.MIVEVEX.nl.services.NetResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GetNewMessagesTask extends AsyncTask<Integer, Void, SparseArray<List<NetResponse.Account>>> {

	private static final String TAG = "GetNewMessagesTask";
	private static final boolean DEBUG = false;
	/**
	 * Page size, sent as the last path segment.
	 */
	private static final int NEW_MESSAGES_LIMIT = 40;

	private NetConnection netConnection;
	private OnPreExecuteListener onPreExecuteListener;
	private OnPostExecuteListener onPostExecuteListener;
	private Context context;

	public interface OnPreExecuteListener {
		void onFinish();
	}

	public interface OnPostExecuteListener {
		void onFinish(SparseArray<List<NetResponse.Account>> listModel);
	}

	public GetNewMessagesTask(Context context) {
		netConnection = NetConnection.getInstance();
		this.context = context;
	}

	protected void onPreExecute() {
		if (onPreExecuteListener != null) {
			onPreExecuteListener.onFinish();
		}
	}

	@Override
	protected SparseArray<List<NetResponse.Account>> doInBackground(Integer... params) {
		SparseArray<List<NetResponse.Account>> userDataArray = new SparseArray<List<NetResponse.Account>>();
		List<NetResponse.Account> listModel = null;
		try {
			// params[0] is the offset; with 0 the path is "/list/{INBOX value}/0/40".
			int offset = params[0];
			final String path = "/list/" + TextUtils.join("/",
					new String[] { NetResponse.GetUserDataType.INBOX.getValue(), Integer.toString(offset), Integer.toString(NEW_MESSAGES_LIMIT) });
			String jsonData = netConnection.get(path, "https://api.example");
			// A reply containing "Invalid Credentials" forces a sign-out, but parsing still goes
			// on.
			if (jsonData.contains("Invalid Credentials")) {
				new SignOutMultiple(context).forceSignOut(true);
			}
			Gson gson = new Gson();
			Type type = new TypeToken<List<NetResponse.Account>>() {
			}.getType();
			listModel = gson.fromJson(jsonData, type);

			// If the reply parses to null, this loop throws, and the catch then returns the empty
			// array.
			for (NetResponse.Account listItem : listModel) {
				listItem.setInboxType(1);
			}
		} catch (Exception e) {
			Log.e(TAG, "EXCEPTION: " + e.toString());
			return userDataArray;
		} finally {
			// collects the non-IVR accounts; the result is not used
			List<NetResponse.Account> filterList = new ArrayList<NetResponse.Account>();
			// The finally block runs on both paths; when listModel is null, its return decides the
			// result and gives the empty array.
			if (listModel == null) {
				return userDataArray;
			} else {
				for (NetResponse.Account item : listModel) {
					if (item.getType() != null && !item.getType().equals(NetResponse.GetUserDataType.IVR.getValue())) {
						filterList.add(item);
					}
				}
				// Sorts in place, so the account with the newest message ends up at index 0.
				Collections.sort(listModel, Comparators.LAST_MESSAGE_TIMESTAMP);
			}
		}
		// Callers read the list only from key 0.
		userDataArray.put(0, listModel);
		return userDataArray;
	}

	public static class Comparators {
		/**
		 * Orders by descending numeric timestamp. A missing or non-numeric timestamp counts as -1:
		 * ("5","abc") gives -1, ("abc","5") gives 1.
		 */
		public static Comparator<NetResponse.Account> LAST_MESSAGE_TIMESTAMP = new Comparator<NetResponse.Account>() {
			@Override
			public int compare(NetResponse.Account o1, NetResponse.Account o2) {
				// The -1 defaults remain when parsing fails, so such accounts sort after every
				// account with a non-negative timestamp.
				long time1 = -1;
				long time2 = -1;
				try {
					time1 = Long.parseLong(o1.getLast_message_timestamp());
				} catch (Exception e) {
				}
				try {
					time2 = Long.parseLong(o2.getLast_message_timestamp());
				} catch (Exception e) {
				}
				// A larger time sorts first: with time1=10 and time2=20 the method returns 1,
				// which puts o2 ahead.
				if (time1 < time2) {
					return 1;
				} else if (time1 > time2) {
					return -1;
				}
				return 0;
			}
		};
	}

	public void setOnPreExecuteListener(OnPreExecuteListener listener) {
		this.onPreExecuteListener = listener;
	}

	public void setOnPostExecuteListener(OnPostExecuteListener listener) {
		this.onPostExecuteListener = listener;
	}

	@Override
	protected void onPostExecute(SparseArray<List<NetResponse.Account>> userDataArray) {
		if (onPostExecuteListener != null) {
			onPostExecuteListener.onFinish(userDataArray);
		}
	}

	/**
	 * From API 11 on, the task runs on the shared pool so it can overlap other tasks; older
	 * versions use plain execute.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void executeParallel(Integer... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			execute(params);
		}
	}
}
