/*
 * Loads one conversation's messages on a background thread, merging stored history with messages
 * just fetched from the server. doInBackground checks a per-partner flag in shared preferences to
 * decide whether a first full fetch is needed, and stores that fetch in the database. It then
 * gathers history if asked, always fetches from the server once more, appends those messages, and
 * saves them for non-IVR chats. hitNetworkForMessages builds the request and parses the JSON
 * reply. onPostExecute passes the combined Response to onPostExecuteListener when one is set.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.MIVEVEX.chatapp.helpers.SignOutMultiple;
import com.MIVEVEX.chatapp.netResponse.Message;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.MessagesDatabaseHelper;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetConnection;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetMessageTask extends BaseTask<Void, Void, Response> {

	private static final String TAG = GetMessageTask.class.getSimpleName();
	/**
	 * Name of the preferences file whose keys are chat partner ids; a true value means that
	 * partner's first fetch has already been stored.
	 */
	public static final String SHARED_PREF_OPENED_CONVOS = "sharedPreferencesConvoesInitiated";

	/**
	 * Held weakly so a running task does not keep the caller's context alive; each use calls get()
	 * again.
	 */
	private WeakReference<Context> mContext;
	private NetConnection mNetConnection;
	private String mChatPartnerId;
	private boolean mReturnOldMessages = false;
	private boolean mIsIvr = false;

	public GetMessageTask(Context context, String chatPartnerId, boolean isIvr, boolean returnOldMessages) {
		this.mContext = new WeakReference<>(context);
		mNetConnection = NetConnection.getInstance();
		this.mChatPartnerId = chatPartnerId;
		this.mIsIvr = isIvr;
		this.mReturnOldMessages = returnOldMessages;
	}

	@Override
	protected Response doInBackground(Void... params) {
		Log.d(TAG, "doInBackground mIsIvr: " + mIsIvr);
		final SharedPreferences preferences = mContext.get().getSharedPreferences(SHARED_PREF_OPENED_CONVOS, Context.MODE_PRIVATE);
		final MessagesDatabaseHelper messagesDatabaseHelper = new MessagesDatabaseHelper(mContext.get());
		final List<Message> mNetworkMessages = new ArrayList<>();
		final List<Message> mCachedMessages = new ArrayList<>();

		// The first fetch runs only for non-IVR chats that lack the flag, and only while online.
		// commit() writes synchronously, which is acceptable on this worker thread, and later runs
		// then skip this step.
		if (!mIsIvr && !preferences.getBoolean(mChatPartnerId, false) && Utils.isOnline(mContext.get())) {
			mNetworkMessages.addAll(hitNetworkForMessages(true));
			messagesDatabaseHelper.addBatchOfMessages(mNetworkMessages);
			preferences.edit().putBoolean(mChatPartnerId, true).commit();
		}

		// History comes from the first fetch when one just happened, otherwise from the database;
		// clearing the fetched list keeps those messages from being stored a second time below.
		if (!mIsIvr && mReturnOldMessages) {
			if (mNetworkMessages.size() > 0) {
				mCachedMessages.addAll(mNetworkMessages);
				mNetworkMessages.clear();
			} else {
				mCachedMessages.addAll(messagesDatabaseHelper.getMessageHistoryWithUser(mChatPartnerId));
			}

		}

		// IVR chats pass true, giving the "40" path segment; other chats pass false, giving "0".
		if (mIsIvr) {
			mNetworkMessages.addAll(hitNetworkForMessages(true));
		} else {
			mNetworkMessages.addAll(hitNetworkForMessages(false));
		}

		// The result holds history first, then the messages just fetched.
		mCachedMessages.addAll(mNetworkMessages);

		// IVR messages are returned but never written to the database.
		if (!mIsIvr) {
			messagesDatabaseHelper.addBatchOfMessages(mNetworkMessages);
		}

		Response response = new Response(null);
		response.setMessages(mCachedMessages);
		return response;
	}

	/**
	 * Builds "/message/{40 or 0}/{partner id}", so isLatest true with partner "17" gives
	 * "/message/40/17", and IVR requests add a query parameter set to "1". Any exception is
	 * logged, and the method returns what was parsed before it, which is otherwise the initial
	 * empty list.
	 */
	public List<Message> hitNetworkForMessages(boolean isLatest) {
		String jsonData;
		List<Message> listModel = new ArrayList<>();
		try {
			final Gson gson = new GsonBuilder().create();
			final String mApiPath = TextUtils.join("/", new String[] { "/message", isLatest ? "40" : "0", mChatPartnerId });
			if (mIsIvr) {
				final List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair(Message.MessageType.IVR.getValue(), "1"));
				jsonData = mNetConnection.get(mApiPath, params, "https://api.example");
			} else {
				jsonData = mNetConnection.get(mApiPath, "https://api.example");
			}

			// A reply containing "Invalid Credentials" forces a sign-out, but parsing still
			// continues afterwards.
			if (jsonData.contains("Invalid Credentials")) {
				new SignOutMultiple(mContext.get()).forceSignOut(true);
			}

			Type type = new TypeToken<Collection<Message>>() {
			}.getType();
			listModel = gson.fromJson(jsonData, type);
			if (listModel != null) {
				Log.d("jdoe", "[json size:" + listModel.size() + "]: " + jsonData);
			}
		} catch (Exception e) {
			Log.e(TAG, "exception:" + e);
		}
		// an empty reply parses to null, which counts as no messages
		return listModel != null ? listModel : new ArrayList<Message>();
	}

	@Override
	protected void onPostExecute(Response result) {
		if (onPostExecuteListener != null) {
			onPostExecuteListener.onFinish(result);
		}
		super.onPostExecute(result);
	}
}
