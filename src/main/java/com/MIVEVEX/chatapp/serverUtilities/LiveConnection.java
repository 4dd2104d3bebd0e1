/*
 * Sends one live-connection action to the "/live_conn" endpoint as a multipart form and then
 * drives the LiveConnectionActivity from the result. Callers set the account id and type (used by
 * ADD), an optional follow-up action for DISCONNECT, the progress flag and the disconnect
 * listener, then call execute with a single Action. On the UI thread, onPostExecute dismisses the
 * dialog, broadcasts to AnnouncementReceiver, and branches on an OK reply, status 403, or status
 * 426, 423 or 444. The activity is held weakly and is cast to LiveConnectionActivity in every
 * branch that changes the screen.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.activities.LiveConnectionActivity;
import com.MIVEVEX.chatapp.helpers.SignOutMultiple;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.model.DialogParams;
import com.MIVEVEX.chatapp.netResponse.LiveConnectionResponse;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.AnnouncementReceiver;
import com.MIVEVEX.nl.services.NetConnection;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class LiveConnection extends AsyncTask<LiveConnection.Action, Void, LiveConnectionResponse> {
	private final static String TAG = LiveConnection.class.getSimpleName();
	private static final String API_END_POINT = "/live_conn";
	/**
	 * Static, so every instance shares it; each constructor sets it again from
	 * NetConnection.getInstance().
	 */
	private static NetConnection netConnection;
	private UserProfile userProfile;
	private final AccountParcelable accountParcelable;
	private boolean showProgressBar = false;
	private String accountID;
	private String accountType;
	private Action action;
	/**
	 * Follow-up action run after a successful DISCONNECT, in a new LiveConnection for the same
	 * account.
	 */
	private Action after;
	private final WeakReference<Activity> weakActivity;
	private DialogParams dialogParams;
	private Dialog progressDialog;

	/**
	 * Numeric codes for connection states; findByInt returns null for a code not listed, such as
	 * 10.
	 */
	public enum State {
		NEW(0), RECEIVED(1), ACCEPTED(2), REJECTED(3), CANCELLED(4), CONNECTED(5), DISCONNECTED(6), UNSUPPORTED(7), BUSY(8), EXPIRED(9);

		private final int value;

		State(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static State findByInt(int v) {
			for (State e : values()) {
				if (e.getValue() == v)
					return e;
			}
			return null;
		}
	}

	/**
	 * Each value's string is sent as the "action" form part.
	 */
	public enum Action {
		ADD("ADD"), ACK("ACK"), ACCEPT("ACCEPT"), REJECT("REJECT"), CONNECT("CONNECT"), DISCONNECT("DISCONNECT"), CANCEL("CANCEL");

		private final String value;

		Action(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	public interface OnPostDisconnect {
		void onFinish();
	}

	private OnPostDisconnect onPostDisconnect;

	public LiveConnection(Activity activity, AccountParcelable accountParcelable) {
		this.weakActivity = new WeakReference<Activity>(activity);
		userProfile = AppData.getInstance().userProfile;
		netConnection = NetConnection.getInstance();
		this.accountParcelable = accountParcelable;
	}

	public void setAccountID(String accountID) {
		this.accountID = accountID;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public void after(Action action) {
		this.after = action;
	}

	public void showProgressBar(boolean showProgressBar) {
		this.showProgressBar = showProgressBar;
	}

	@Override
	protected void onPreExecute() {
		// The dialog is always built while the activity is alive but shown only when
		// showProgressBar is set; onPostExecute dismisses it only if it is showing.
		Activity activity = this.weakActivity.get();
		if (activity != null) {
			this.dialogParams = new DialogParams(activity.getString(R.string.dialog_sending_request));
			this.progressDialog = Utils.customDialog(this.dialogParams, activity);
			if (showProgressBar) {
				this.progressDialog.show();
			}
		}
	}

	@Override
	protected LiveConnectionResponse doInBackground(Action... params) {
		// Returning null here means onPostExecute only dismisses the dialog and sends the
		// broadcast.
		if (netConnection == null) {
			return null;
		}

		MultipartEntity entity = new MultipartEntity();
		try {
			// With zero or several params, no parts are added and action keeps its earlier value,
			// but the request is still sent.
			if (params.length == 1) {
				action = params[0];
				entity.addPart("action", new StringBody(action.getValue()));

				// Non-ADD actions send conn_id and conn_auth from the parcel when both are set,
				// and ADD sends user_id and type from the setters when both are set; otherwise
				// only the action part goes out.
				if (action != Action.ADD && accountParcelable.getConnId() != null && accountParcelable.getConnAuth() != null) {
					entity.addPart("conn_id", new StringBody(accountParcelable.getConnId()));
					entity.addPart("conn_auth", new StringBody(accountParcelable.getConnAuth()));
				} else if (action == Action.ADD && accountID != null && accountType != null) {
					entity.addPart("user_id", new StringBody(accountID));
					entity.addPart("type", new StringBody(accountType));
				}
			}

			LiveConnectionResponse netResponse = netConnection.postXLiveConnection(API_END_POINT, entity, "https://api.example");

			if (netResponse != null) {
				// Credentials are checked against the response's toString text; a match forces a
				// sign-out, but the response is still returned.
				if (netResponse.toString().contains("Invalid Credentials")) {
					new SignOutMultiple(this.weakActivity.get()).forceSignOut(true);
				}
			}
			Log.i(TAG, "[LIVE CONNECTION] Action." + action);
			return netResponse;
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(LiveConnectionResponse netResponse) {
		final Activity activity = this.weakActivity.get();
		if (activity != null) {
			if (this.progressDialog != null && this.progressDialog.isShowing()) {
				this.progressDialog.dismiss();
			}
		}

		// tell the announcement receiver that no live connection is being received
		if (activity != null) {
			// The extras carry the signed-in profile's account id and password along with the
			// flag.
			Intent intent = new Intent(activity, AnnouncementReceiver.class);
			intent.putExtra("accountID", userProfile.accountID());
			intent.putExtra("password", userProfile.password());
			intent.putExtra("receivingLiveConnection", false);
			activity.sendBroadcast(intent);
		}

		// An OK reply is handled according to the action sent; ACK has no branch here, so nothing
		// further happens for it.
		if (netResponse != null && netResponse.isOK()) {
			if (activity != null && action == LiveConnection.Action.ACCEPT) {
				Log.d(TAG, "Action.ACCEPT");
				((LiveConnectionActivity) activity).statusServiceStart();
			} else if (activity != null && action == Action.DISCONNECT) {
				if (after != null) {
					// The chained task copies the account id and type but not the progress flag,
					// so no dialog is shown for it.
					LiveConnection liveConnection = new LiveConnection(activity, accountParcelable);
					liveConnection.setAccountID(accountID);
					liveConnection.setAccountType(accountType);
					liveConnection.execute(after);
				} else {
					Log.d(TAG, "Action.DISCONNECT");
					// With no follow-up action, a set listener replaces the default of stopping
					// the status service and closing the screen.
					if (onPostDisconnect != null) {
						onPostDisconnect.onFinish();
					} else {
						((LiveConnectionActivity) activity).statusServiceStop();
						((LiveConnectionActivity) activity).finish();
					}
				}
			} else if (activity != null && action == Action.ADD) {
				// ADD starts the status service with the connection id and auth from the reply,
				// shows a waiting message, starts a countdown from conn_timeout, and marks the
				// request as being sent.
				Log.d(TAG, "Action.ADD");
				((LiveConnectionActivity) activity).statusServiceStart(netResponse.getConn_id(), netResponse.getConn_auth());
				((LiveConnectionActivity) activity).showReceivedMessage("Sending request. Please wait..");
				((LiveConnectionActivity) activity).startCountdownTimer(netResponse.getConn_timeout());
				((LiveConnectionActivity) activity).isSendingRequest = true;
			} else if (activity != null && action == Action.CANCEL) {
				Log.d(TAG, "Action.CANCEL");
				((LiveConnectionActivity) activity).finish();
			} else if (activity != null && action == Action.CONNECT) {
				Log.d(TAG, "Action.CONNECT");
				((LiveConnectionActivity) activity).showLiveConnectionContainer();
				((LiveConnectionActivity) activity).isSendingRequest = false;
			} else if (activity != null && action == Action.REJECT) {
				Log.d(TAG, "Action.REJECT");
				((LiveConnectionActivity) activity).finish();
			}
		} else if (netResponse != null && netResponse.isStatusCode(403)) {
			// A 403 reply is acted on only for CANCEL, where the screen closes as it would on
			// success.
			if (activity != null && action == Action.CANCEL) {
				Log.d(TAG, "netResponse == 403 && Action.CANCEL");
				((LiveConnectionActivity) activity).finish();
			}
		} else if (netResponse != null && (netResponse.isStatusCode(426) || netResponse.isStatusCode(423) || netResponse.isStatusCode(444))) {
			// These three statuses pass the error to confirmState with true; a null reply or any
			// other status does nothing further.
			if (activity != null) {
				((LiveConnectionActivity) activity).confirmState(netResponse.getError(), true);
			}
		}
	}

	public void setOnPostDisconnect(OnPostDisconnect listener) {
		this.onPostDisconnect = listener;
	}
}
