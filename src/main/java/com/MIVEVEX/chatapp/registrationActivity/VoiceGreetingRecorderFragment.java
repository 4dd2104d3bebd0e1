/*
 * Runs the last registration page, where a voice greeting is recorded with a
 * VoiceGreetingActivity.VoiceGreeting helper wired to this page's buttons. Save starts a chain of
 * callbacks. First SignUp runs with the static values gathered on the earlier pages. When it
 * finishes, a send listener is installed on the helper. When that listener sends, the recorded
 * file is uploaded with PostMediaTask. A successful upload stores the greeting in the user profile
 * and opens LiveChatActivity as a fresh task.
 */
package com.MIVEVEX.chatapp.registrationActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.activities.LiveChatActivity;
import com.MIVEVEX.chatapp.activities.RegistrationActivity;
import com.MIVEVEX.chatapp.activities.VoiceGreetingActivity;
import com.MIVEVEX.chatapp.activities.liveChatActivity.AudioPlayer;
import com.MIVEVEX.chatapp.activities.liveChatActivity.AudioRecorder;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.serverUtilities.BaseTask;
import com.MIVEVEX.chatapp.serverUtilities.PostMediaTask;
import com.MIVEVEX.chatapp.serverUtilities.SignUp;
import com.MIVEVEX.chatapp.utils.ButtonHighlighterOnTouchListener;
import com.MIVEVEX.chatapp.utils.Utils;

import java.io.File;

/**
 * Fragment used in registration activity to set a voice greeting. User is provided with record, play and delete options along with the ability to re-record a voice greeting
 * 
 * @see Fragment, VoiceGreeting, OnGreetingListener
 *
 */

public class VoiceGreetingRecorderFragment extends Fragment {
	private Button back;
	private Button save;
	private Button cancel;
	private Button gotoRecord;
	private ImageButton record;
	private ImageButton play;
	private ImageButton delete;
	private VoiceGreetingActivity.VoiceGreeting voiceMessage;
	private SignUp signUp;
	private AccountParcelable accountParcelable;
	private int mode;
	private TextView timerText;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
		    return null;
		}
		
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.registration_greeting, container, false);
		back = (Button) layout.findViewById(R.id.button_back);
		save = (Button) layout.findViewById(R.id.button_save);
		gotoRecord = (Button) layout.findViewById(R.id.button_goto_record);		
		record = (ImageButton) layout.findViewById(R.id.button_record_or_stop);
		play = (ImageButton) layout.findViewById(R.id.button_play);
		delete = (ImageButton) layout.findViewById(R.id.button_delete);
		timerText = (TextView) layout.findViewById(R.id.audio_recorder_timer);
		//Disable buttons upon initialization until a voice greeting has been created
		save.setEnabled(false);
		play.setEnabled(false);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((RegistrationActivity) getActivity()).mPager.setCurrentItem(1, true);
			}
		});
		
		record.setOnTouchListener(new ButtonHighlighterOnTouchListener(record));
        play.setOnTouchListener(new ButtonHighlighterOnTouchListener(play));
        delete.setOnTouchListener(new ButtonHighlighterOnTouchListener(delete));
        
		// A new helper is built on every onCreateView, using the AudioRecorder and AudioPlayer
		// instances returned by getInstance.
		voiceMessage = new VoiceGreetingActivity.VoiceGreeting(mode, getActivity(),AudioRecorder.getInstance(), AudioPlayer.getInstance(), record, play, save, cancel, delete, gotoRecord);
		voiceMessage.setTimerText(timerText);
			
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A new SignUp is built on each tap. It uses whatever email, password, profile
				// name and gender the earlier pages last stored.
				signUp = new SignUp(RegistrationActivity.email,RegistrationActivity.password,RegistrationActivity.profileName,RegistrationActivity.gender, getActivity());
				signUp.setOnGreetingListener(new SignUp.OnGreetingListener(){

					@Override
					public void onFinish() {
						// The send listener is registered only inside SignUp's finish callback.
						// setSendGreeting is called right after it, so the greeting upload is set
						// up only once sign-up has finished.
						voiceMessage.setOnSendListener(new VoiceGreetingActivity.VoiceGreeting.OnSendListener(){
							@Override
							public void onSend(AudioPlayer player, AudioRecorder recorder) {
								PostMediaTask greetingUploadTask = new PostMediaTask(getActivity(), "voice_greeting", "audio/mpeg");
								greetingUploadTask.setOnPostExecuteListener(new BaseTask.OnPostExecuteListener() {

									@Override
									public void onFinish(Response response) {
										Activity activity = getActivity();
										// Success needs both an OK response and a non-empty
										// greeting value. Any other outcome shows the generic
										// error popup and stays on this page.
										if(response.isOK() && !TextUtils.isEmpty(response.getMedia().getGreeting())) {
											AppData.getInstance().userProfile.setVoiceGreeting(response.getMedia().getGreeting()); //Set the voice greeting
											Utils.toast(activity.getResources().getString(R.string.media_successful), activity);
											Intent intent = new Intent(getActivity(), LiveChatActivity.class);
											// NEW_TASK together with CLEAR_TASK removes the
											// registration screens from the back stack, so
											// pressing Back in the chat screen cannot return here.
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);	
											startActivity(intent);
											getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
										}
										else {
											Utils.errorPopup(activity.getResources().getString(R.string.unexpected_error), activity);
										}
									}
								});
								// Uploads a single file, the recorder's audio file. The task was
								// built with the "voice_greeting" name and the "audio/mpeg" type.
								greetingUploadTask.executeParallel(new File[]{recorder.getAudioFile()});
							}
						});
						voiceMessage.setSendGreeting();
					}
				});
				// Only this call starts the work. Everything after it runs in the nested callbacks
				// above.
				signUp.execute();
			}
		});
		return layout;

	}
}
