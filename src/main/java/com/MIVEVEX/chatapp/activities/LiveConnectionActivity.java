package com.MIVEVEX.chatapp.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.Phone;
import com.MIVEVEX.chatapp.activities.profileActivity.ProfileViewFragment;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.netResponse.LiveConnectionResponse;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.serverUtilities.LiveConnection;
import com.MIVEVEX.nl.services.AnnouncementReceiver;
import com.MIVEVEX.nl.services.StatusServiceReceiver;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * A live connection with one profile, shown above the controls. The requestor sends ADD and waits
 * out the server's countdown; the one asked (opened from /info, already ACKed) accepts or rejects.
 * While a connection is open its state is polled (StatusService) and followed here; once it is
 * made, both sides dial it through the Phone.
 */
public class LiveConnectionActivity extends FragmentActivity implements ProfileViewFragment.OnDataPass, ProfileViewFragment.OnConfigPass {

	private static final String TAG = "LiveConnectionActivity";
	private static final String ACTION_STATE = "com.MIVEVEX.chatapp.intent.action.LIVE_CONNECT_PROCESSED";
	private static final long STATUS_INTERVAL = 3000;
	private static final int DEFAULT_TIMEOUT_SECONDS = 60;

	/**
	 * True from the server's answer to ADD until the connection is made.
	 */
	public boolean isSendingRequest;

	private AccountParcelable accountParcelable;
	private String connId;
	private String connAuth;
	private boolean connected;
	private boolean ended;

	private TextView message;
	private TextView countdown;
	private Button accept;
	private Button reject;
	private Button cancel;
	private Button disconnect;
	private ToggleButton speaker;
	private ToggleButton mute;
	private Phone phone;

	private CountDownTimer countDownTimer;
	private final Handler statusHandler = new Handler();
	private final Runnable statusRunnable = new Runnable() {
		@Override
		public void run() {
			UserProfile userProfile = AppData.getInstance().userProfile;
			Intent intent = new Intent(LiveConnectionActivity.this, StatusServiceReceiver.class);
			intent.putExtra("accountID", userProfile.accountID());
			intent.putExtra("password", userProfile.password());
			intent.putExtra("connID", connId);
			intent.putExtra("connAuth", connAuth);
			sendBroadcast(intent);
			statusHandler.postDelayed(this, STATUS_INTERVAL);
		}
	};

	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String stateResponse = intent.getStringExtra("stateResponse");
			LiveConnectionResponse response = null;
			try {
				response = new Gson().fromJson(stateResponse, LiveConnectionResponse.class);
			} catch (RuntimeException e) {
				Log.e(TAG, "state: " + stateResponse, e);
			}
			if (response != null) {
				onState(LiveConnection.State.findByInt(response.getState()));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.live_connection);

		if (AppData.getInstance().userProfile == null) {
			AppData.setup(this);
		}

		Bundle extras = getIntent().getExtras();
		accountParcelable = extras.getParcelable("accountParcelable");
		boolean requestor = extras.getBoolean("requestor", false);
		connId = accountParcelable.getConnId();
		connAuth = accountParcelable.getConnAuth();

		message = (TextView) findViewById(R.id.live_connection_message);
		countdown = (TextView) findViewById(R.id.live_connection_countdown);
		accept = (Button) findViewById(R.id.live_connection_accept);
		reject = (Button) findViewById(R.id.live_connection_reject);
		cancel = (Button) findViewById(R.id.live_connection_cancel);
		disconnect = (Button) findViewById(R.id.live_connection_disconnect);
		speaker = (ToggleButton) findViewById(R.id.live_connection_speaker);
		mute = (ToggleButton) findViewById(R.id.live_connection_mute);

		if (savedInstanceState == null) {
			Fragment fragment = ProfileViewFragment.newInstance(this, -1, null, null, false, accountParcelable);
			((ProfileViewFragment) fragment).noSwipeForInboxMessages = extras.getBoolean("noSwipeForInboxMessages", false);
			getSupportFragmentManager().beginTransaction().add(R.id.live_connection_recipient_container, fragment).commit();
		}

		IntentFilter stateFilter = new IntentFilter(ACTION_STATE);
		stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(stateReceiver, stateFilter);

		accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accept.setVisibility(View.GONE);
				// accepted, the request can no longer be rejected, only the connection ended
				reject.setVisibility(View.GONE);
				disconnect.setVisibility(View.VISIBLE);
				showReceivedMessage(getString(R.string.live_connection_connecting));
				send(LiveConnection.Action.ACCEPT);
			}
		});
		reject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				end(LiveConnection.Action.REJECT);
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				end(LiveConnection.Action.CANCEL);
			}
		});
		disconnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				end(LiveConnection.Action.DISCONNECT);
			}
		});
		speaker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				if (phone != null) {
					phone.setSpeakerPhone(isChecked);
				}
			}
		});
		mute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				if (phone != null) {
					phone.setMuted(isChecked);
				}
			}
		});

		if (requestor) {
			cancel.setVisibility(View.VISIBLE);
			showReceivedMessage(getString(R.string.dialog_sending_request));
			LiveConnection liveConnection = new LiveConnection(this, accountParcelable);
			liveConnection.setAccountID(accountParcelable.getAccountID());
			liveConnection.setAccountType(accountParcelable.getType());
			liveConnection.showProgressBar(true);
			liveConnection.execute(LiveConnection.Action.ADD);
		} else {
			accept.setVisibility(View.VISIBLE);
			reject.setVisibility(View.VISIBLE);
			showReceivedMessage(getString(R.string.live_connection_incoming, accountParcelable.getProfileName()));
			// a request withdrawn or expired meanwhile closes the screen
			statusServiceStart();
		}
	}

	@Override
	protected void onDestroy() {
		hangUp();
		statusServiceStop();
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		unregisterReceiver(stateReceiver);
		if (getIntent().getBooleanExtra("receivingLiveConnection", false)) {
			// the request this screen answered is over: /info may bring the next one
			UserProfile userProfile = AppData.getInstance().userProfile;
			Intent intent = new Intent(this, AnnouncementReceiver.class);
			intent.putExtra("accountID", userProfile.accountID());
			intent.putExtra("password", userProfile.password());
			intent.putExtra("receivingLiveConnection", false);
			sendBroadcast(intent);
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// leaving ends the connection in whatever step it is
		for (Button button : new Button[] { disconnect, cancel, reject }) {
			if (button.getVisibility() == View.VISIBLE) {
				button.performClick();
				return;
			}
		}
		super.onBackPressed();
	}

	private void send(LiveConnection.Action action) {
		LiveConnection liveConnection = new LiveConnection(this, accountParcelable);
		liveConnection.setAccountID(accountParcelable.getAccountID());
		liveConnection.setAccountType(accountParcelable.getType());
		liveConnection.execute(action);
	}

	/**
	 * Stops following the connection and sends the action that ends it; the answer finishes this
	 * screen. Without a connection yet there is nothing to tell the server.
	 */
	private void end(LiveConnection.Action action) {
		ended = true;
		hangUp();
		statusServiceStop();
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		if (TextUtils.isEmpty(connId) || TextUtils.isEmpty(connAuth)) {
			finish();
			return;
		}
		send(action);
	}

	/**
	 * Follows the connection's state while its status is polled.
	 */
	private void onState(LiveConnection.State state) {
		if (state == null || ended) {
			return;
		}
		switch (state) {
		case RECEIVED:
			if (isSendingRequest) {
				showReceivedMessage(getString(R.string.live_connection_received));
			}
			break;
		case ACCEPTED:
			if (isSendingRequest) {
				// the one asked said yes: the requestor connects
				isSendingRequest = false;
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
				send(LiveConnection.Action.CONNECT);
			}
			break;
		case CONNECTED:
			if (!connected) {
				showLiveConnectionContainer();
			}
			break;
		case REJECTED:
			confirmState(getString(R.string.live_connection_declined), true);
			break;
		case CANCELLED:
		case DISCONNECTED:
			confirmState(getString(R.string.live_connection_ended), true);
			break;
		case UNSUPPORTED:
		case BUSY:
			confirmState(getString(R.string.live_connection_unavailable), true);
			break;
		case EXPIRED:
			confirmState(getString(R.string.live_connection_no_answer), true);
			break;
		default:
			break;
		}
	}

	/**
	 * Polls the state of the connection named by the profile (as /info hands it to the one asked).
	 */
	public void statusServiceStart() {
		statusHandler.removeCallbacks(statusRunnable);
		statusHandler.post(statusRunnable);
	}

	/**
	 * Keeps the connection the server made for the request, then polls its state.
	 */
	public void statusServiceStart(int connId, String connAuth) {
		this.connId = Integer.toString(connId);
		this.connAuth = connAuth;
		// later actions name the connection through the profile
		Gson gson = new Gson();
		JsonObject json = gson.toJsonTree(accountParcelable).getAsJsonObject();
		json.addProperty("conn_id", this.connId);
		json.addProperty("conn_auth", connAuth);
		accountParcelable = gson.fromJson(json, AccountParcelable.class);
		statusServiceStart();
	}

	public void statusServiceStop() {
		statusHandler.removeCallbacks(statusRunnable);
	}

	public void showReceivedMessage(String text) {
		message.setText(text);
	}

	/**
	 * Counts down the seconds the server gives the request; an unanswered request is cancelled.
	 */
	public void startCountdownTimer(String timeout) {
		int seconds = DEFAULT_TIMEOUT_SECONDS;
		try {
			seconds = Integer.parseInt(timeout);
		} catch (NumberFormatException e) {
			Log.e(TAG, "timeout: " + timeout);
		}
		countdown.setVisibility(View.VISIBLE);
		countDownTimer = new CountDownTimer(seconds * 1000L, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				countdown.setText(String.valueOf(millisUntilFinished / 1000));
			}

			@Override
			public void onFinish() {
				countdown.setText("0");
				if (isSendingRequest) {
					showReceivedMessage(getString(R.string.live_connection_no_answer));
					end(LiveConnection.Action.CANCEL);
				}
			}
		};
		countDownTimer.start();
	}

	/**
	 * The connection is made: it is dialled, and only the call's controls stay.
	 */
	public void showLiveConnectionContainer() {
		if (connected) {
			return;
		}
		connected = true;
		countdown.setVisibility(View.GONE);
		accept.setVisibility(View.GONE);
		reject.setVisibility(View.GONE);
		cancel.setVisibility(View.GONE);
		disconnect.setVisibility(View.VISIBLE);
		speaker.setVisibility(View.VISIBLE);
		mute.setVisibility(View.VISIBLE);
		showReceivedMessage(getString(R.string.live_connection_connecting));
		UserProfile userProfile = AppData.getInstance().userProfile;
		phone = new LivePhone(userProfile.profileName(), userProfile.accountID());
		// both sides dial the connection the server made; its auth admits them
		phone.dial(connId, connAuth);
	}

	private void hangUp() {
		if (phone != null) {
			Phone call = phone;
			phone = null;
			call.stop();
		}
	}

	/**
	 * Tells why the connection can't go on; with finish set, confirming closes this screen.
	 */
	public void confirmState(String error, boolean finish) {
		ended = true;
		hangUp();
		statusServiceStop();
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		final boolean finishOnConfirm = finish;
		new AlertDialog.Builder(this)
				.setMessage(TextUtils.isEmpty(error) ? getString(R.string.unexpected_error) : error)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (finishOnConfirm) {
							finish();
						}
					}
				})
				.show();
	}

	/**
	 * The call of this connection: it tells when the other side is on the line and when the call
	 * ends without this screen hanging up.
	 */
	private class LivePhone extends Phone {
		LivePhone(String name, String callerId) {
			super(LiveConnectionActivity.this, name, callerId);
		}

		@Override
		public void onReady() {
		}

		@Override
		public void onConnect() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showReceivedMessage(getString(R.string.live_connection_connected, accountParcelable.getProfileName()));
				}
			});
		}

		@Override
		public void onDisconnect() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!ended) {
						end(LiveConnection.Action.DISCONNECT);
					}
				}
			});
		}
	}

	@Override
	public void onDataPass(AccountParcelable accountParcelable) {
		// the profile shown is the one this screen was opened with
	}

	@Override
	public void onConfigPass(ProfileActivity.ProfileActivityConfig activityConfig) {
		// the controls of this screen stay in place whatever the profile panel shows
	}
}
