package com.MIVEVEX.chatapp.activities.liveChatActivity;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.activities.LiveChatActivity;
import com.MIVEVEX.chatapp.helpers.CustomWidgetProgressBar;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.utils.FileCache;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetResponse;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * One page of the Live Chat carousel: picture, name and status of a profile. Its voice greeting
 * plays through the greeting controls of the hosting LiveChatActivity, which this page takes over
 * while it is the selected one.
 */
public class ProfileViewFragment extends Fragment {

	private static final String TAG = "LiveChatProfileView";

	private static final String POSITION = "position";
	private static final String SCALE = "scale";
	private static final String IS_BLURRED = "isBlurred";
	private static final String ACCOUNT_PARCELABLE = "accountParcelable";

	/**
	 * The greeting player of this page; a new one is made each time the page is selected.
	 */
	public MediaPlayer mediaPlayer;

	private CustomWidgetProgressBar voiceGreeting;
	private boolean startWhenPrepared;

	public static Fragment newInstance(FragmentActivity activity, int position, float scale, boolean isBlurred, AccountParcelable accountParcelable) {
		Bundle args = new Bundle();
		args.putInt(POSITION, position);
		args.putFloat(SCALE, scale);
		args.putBoolean(IS_BLURRED, isBlurred);
		args.putParcelable(ACCOUNT_PARCELABLE, accountParcelable);
		return Fragment.instantiate(activity, ProfileViewFragment.class.getName(), args);
	}

	public AccountParcelable getAccountParcelable() {
		return (getArguments() == null) ? null : (AccountParcelable) getArguments().getParcelable(ACCOUNT_PARCELABLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		LiveChatLayout root = (LiveChatLayout) inflater.inflate(R.layout.live_chat_profile, container, false);
		ImageView picture = (ImageView) root.findViewById(R.id.live_chat_profile_picture);
		TextView name = (TextView) root.findViewById(R.id.live_chat_profile_name);
		TextView status = (TextView) root.findViewById(R.id.live_chat_profile_status);

		// pages beside the selected one start small and dimmed, as the carousel draws them
		root.setScaleBoth(getArguments().getFloat(SCALE, LiveChatActivity.BIG_SCALE));
		if (getArguments().getBoolean(IS_BLURRED)) {
			ViewHelper.setAlpha(root, ProfileViewAdapter.getMinAlpha());
		}

		AccountParcelable accountParcelable = getAccountParcelable();
		if (accountParcelable != null) {
			name.setText(accountParcelable.getProfileName());
			status.setText(Utils.isEmptyResult(accountParcelable.getStatusMessage(), ""));

			if (accountParcelable.isAppGuys()) {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-Access-Token", AppData.getInstance().userProfile.password());
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.extraForDownloader(headers)
						.cacheInMemory(true)
						.cacheOnDisc(true)
						.showImageOnLoading(Utils.loadDefaultUserIconReverse())
						.showImageForEmptyUri(Utils.loadDefaultUserIconReverse())
						.showImageOnFail(Utils.loadDefaultUserIconReverse())
						.build();
				NetResponse.Account.Profile_pic main = accountParcelable.getProfilePicture(NetResponse.Account.Profile_pic.MAIN);
				((MyApplication) getActivity().getApplication()).getImageLoader().displayImage(main == null ? null : main.getPicture(), picture, options);
			} else {
				picture.setImageResource(Utils.loadChatlineSilhouetteReverse());
			}
		}
		return root;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * The greeting control of the host, which plays this page's greeting once it is loaded.
	 */
	public CustomWidgetProgressBar getVoiceGreeting() {
		if (voiceGreeting == null && getActivity() instanceof LiveChatActivity) {
			voiceGreeting = ((LiveChatActivity) getActivity()).voiceGreeting;
		}
		return voiceGreeting;
	}

	/**
	 * Stops whatever greeting the host's control plays, then gives it a new player with this
	 * page's greeting (the cached file when there is one, else its URL), not yet prepared.
	 * Returns false when there is no greeting to play.
	 */
	public boolean loadVoiceGreeting() {
		final LiveChatActivity host = (LiveChatActivity) getActivity();
		AccountParcelable accountParcelable = getAccountParcelable();
		if (host == null || accountParcelable == null) {
			return false;
		}
		final CustomWidgetProgressBar widget = getVoiceGreeting();

		MediaPlayer current = widget.getMediaPlayer();
		if (current != null) {
			try {
				if (current.isPlaying()) {
					current.pause();
				}
			} catch (IllegalStateException e) {
				// a released player of a destroyed page
			}
		}
		host.voiceGreetingProgressStop();

		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		widget.setmCurrentMP(mediaPlayer);
		widget.setPrepared(false);
		widget.resetBarPosition(0);
		widget.setOnClickListener(new VoiceGreetingOnClickListener());
		host.audioRecorderProgressBar.setOnSeekBarChangeListener(new GreetingSeekBarChangeListener());

		String greeting = accountParcelable.getGreeting();
		if (!accountParcelable.getHasIVRGreetBoolean()) {
			return false;
		}
		try {
			File file = new FileCache(host.getApplication()).getFile(greeting);
			if (file != null && file.exists()) {
				mediaPlayer.setDataSource(file.getAbsolutePath());
			} else {
				mediaPlayer.setDataSource(greeting);
			}
		} catch (Exception e) {
			Log.e(TAG, "greeting source", e);
			return false;
		}

		startWhenPrepared = host.autoPlay;
		widget.setIState(CustomWidgetProgressBar.CWPB_LOADING_BUFFERING);
		mediaPlayer.setOnBufferingUpdateListener(widget);
		mediaPlayer.setOnInfoListener(widget);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				widget.setPrepared(true);
				widget.setMax(mp.getDuration());
				host.audioRecorderProgressBar.setMax(mp.getDuration());
				if (startWhenPrepared) {
					start(0);
				} else {
					widget.setIState(CustomWidgetProgressBar.CWPB_DEFAULT);
				}
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				widget.onCompletion(mp);
				mp.seekTo(0);
				host.voiceGreetingProgressStop();
				host.audioRecorderCountUp.onFinish();
				// on to the next profile's greeting when the setting asks for it
				if (host.playNextGreeting && host.pager.getAdapter() != null
						&& host.pager.getCurrentItem() + 1 < host.pager.getAdapter().getCount()) {
					host.pager.setCurrentItem(host.pager.getCurrentItem() + 1, true);
				}
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(TAG, "greeting error " + what + ":" + extra);
				widget.setPrepared(false);
				host.voiceGreetingProgressStop();
				onErrorLoading();
				return true;
			}
		});
		return true;
	}

	/**
	 * Shows that this profile's greeting can't be played.
	 */
	public void onErrorLoading() {
		LiveChatActivity host = (LiveChatActivity) getActivity();
		if (host == null) {
			return;
		}
		host.voiceGreeting.setVisibility(View.GONE);
		host.audioRecorderProgressBar.setVisibility(View.INVISIBLE);
		host.voiceGreetingTimerText.setVisibility(View.INVISIBLE);
		host.playDisabled.setVisibility(View.VISIBLE);
		host.greetingUnavailable.setVisibility(View.VISIBLE);
	}

	/**
	 * Pauses the greeting where it is; the next play goes on from there.
	 */
	public void pauseMediaPlayer() {
		LiveChatActivity host = (LiveChatActivity) getActivity();
		try {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, "pause", e);
		}
		if (host != null) {
			host.voiceGreetingProgressStop();
		}
		if (voiceGreeting != null) {
			voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_DEFAULT);
		}
	}

	/**
	 * Plays from the given position (ms) and runs the host's timer from there.
	 */
	private void start(int fromMillis) {
		LiveChatActivity host = (LiveChatActivity) getActivity();
		if (host == null || mediaPlayer == null) {
			return;
		}
		mediaPlayer.start();
		voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_PLAYING);
		host.voiceGreetingProgressStop();
		host.seekTime = 0;
		host.timeIn = fromMillis;
		host.audioRecorderCountUp.start();
	}

	/**
	 * Plays or pauses the greeting; one that is not prepared yet is prepared and then played.
	 */
	private class VoiceGreetingOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (mediaPlayer == null) {
				return;
			}
			try {
				if (mediaPlayer.isPlaying()) {
					pauseMediaPlayer();
				} else if (voiceGreeting.isPrepared()) {
					start(mediaPlayer.getCurrentPosition());
				} else {
					startWhenPrepared = true;
					voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_LOADING_BUFFERING);
					mediaPlayer.prepareAsync();
				}
			} catch (IllegalStateException e) {
				Log.e(TAG, "greeting", e);
			}
		}
	}

	/**
	 * Moving the host's seek bar moves the greeting and the timer with it.
	 */
	private class GreetingSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			LiveChatActivity host = (LiveChatActivity) getActivity();
			if (host == null || mediaPlayer == null || !voiceGreeting.isPrepared()) {
				return;
			}
			mediaPlayer.seekTo(seekBar.getProgress());
			if (mediaPlayer.isPlaying()) {
				host.voiceGreetingProgressStop();
				host.timeIn = 0;
				host.seekTime = seekBar.getProgress();
				host.audioRecorderCountUp.start();
			}
		}
	}
}
