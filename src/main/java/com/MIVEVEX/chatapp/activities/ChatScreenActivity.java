/*
 * Shows one conversation with a chat partner taken from the launching intent, loads its messages
 * through GetMessageTask, and lets the user send text, voice, video, photo and location messages.
 * onResume registers a broadcast receiver and, on the first resume, downloads a pending IVR file
 * for isPhoneGuys partners before fetching the conversation. A changed unread count in a broadcast
 * runs GetNewMessagesTask, and NewMessagesListener fetches again when the partner has new
 * messages. Each paid action first checks Credit: an empty balance opens CreditEmptyDialog, an
 * active warning opens CreditUseWarning, and otherwise the action runs at once. Extras-menu
 * positions map to cases in DialogItemClick, and media results return through onActivityResult to
 * PostMediaTask and OnMediaMenuFinished.
 */
package com.MIVEVEX.chatapp.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.Credit;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.activities.profileActivity.DoProfileBlock;
import com.MIVEVEX.chatapp.billing.ui.CreditEmptyDialog;
import com.MIVEVEX.chatapp.billing.ui.CreditUseWarning;
import com.MIVEVEX.chatapp.fontedViews.TextViews;
import com.MIVEVEX.chatapp.helpers.DatePreference;
import com.MIVEVEX.chatapp.helpers.UpdateLocationTask;
import com.MIVEVEX.chatapp.lists.ChatListAdapter;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.netResponse.Info;
import com.MIVEVEX.chatapp.netResponse.Message;
import com.MIVEVEX.chatapp.netResponse.Message.MessageType;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.MessagesDatabaseHelper;
import com.MIVEVEX.chatapp.repository.PreferencesSettings;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.serverUtilities.BaseTask;
import com.MIVEVEX.chatapp.serverUtilities.GetMessageTask;
import com.MIVEVEX.chatapp.serverUtilities.GetNewMessagesTask;
import com.MIVEVEX.chatapp.serverUtilities.PostMediaTask;
import com.MIVEVEX.chatapp.serverUtilities.PostMessageTask;
import com.MIVEVEX.chatapp.utils.FileLoader;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetResponse;
import com.flurry.android.FlurryAgent;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own click listener, its own TextWatcher (which enables the send button) and
 * the item-click listener for the extras menu list, which ChatScreenExtrasDialog gets by casting
 * its host activity in onAttach.
 */
public class ChatScreenActivity extends HardlineChatBaseActivity implements View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener {

    private static final String TAG = ChatScreenActivity.class.getSimpleName();

    /**
     * Every dialog fragment in this screen is shown under this one tag, so onItemClick can find
     * and dismiss the menu that is open by looking up this tag.
     */
    private static final String TAG_EXTRAS_DIALOG = "tagExtrasDialog";

    /**
     * Duration in milliseconds of the fade from the loading view to the list, used once after the
     * first load.
     */
    private static final long CROSSFADE_SPINNER_DURATION = 400;
    /**
     * Duration in milliseconds of the fade that empties the list after the chat history is
     * cleared.
     */
    private static final long CROSSFADE_DELETION = 150;

    /**
     * These values are list positions in the extras menu, so they must match the order of
     * chat_screen_media_menu_options_ivr. DialogItemClick throws IndexOutOfBoundsException for
     * any position it does not handle.
     */
    private static final int POSITION_SEND_AUDIO = 0;
    private static final int POSITION_LIVE_CONNECTION = 1;
    private static final int POSITION_BLOCK_USER = 2;
    private static final int POSITION_SEND_VIDEO = 3;
    private static final int POSITION_CHOOSE_FROM_LIBRARY = 4;
    private static final int POSITION_CLEAR_CHAT_HISTORY = 5;
    private static final int POSITION_SEND_LOCATION = 6;
    private static final int POSITION_TAKE_PHOTO = 7;

    private FragmentManager mFragmentManager;

    /**
     * Read from the "accountParcelable" intent extra in onCreate and sent back under the same key
     * in the result intents, together with position.
     */
    private AccountParcelable mChatPartner;
    private ListView mListView;
    private TextView mActionBarTitle, mEmptyListViewMessage;
    private EditText mEditTextMessageInput;
    private Button mButtonSend;
    private ImageButton mButtonBack;
    private ImageButton mButtonMessages;
    private ImageButton mButtonAddMore;
    private TextViews.RobotoLight mNewMessagesBadge;
    private RelativeLayout mLoadingContentView;

    private ChatListAdapter mListAdapter;
    private UserProfile mUserProfile;
    /**
     * Holds the dialog fragment that was assigned last. The cancel buttons in DialogItemClick show
     * again whatever this field holds when they are tapped.
     */
    private DialogFragment mExtrasDialog;
    /**
     * Editor for savedMessagePreferences. onPause stores the unsent draft under the partner's
     * account id, so each partner keeps a separate draft.
     */
    private SharedPreferences.Editor editor;

    /**
     * Set to true once the first GetMessageTask has started. onResume then skips its initial
     * download and fetch, while broadcast-driven fetches still run.
     */
    private boolean messageTaskQueued;
    /**
     * True until the first GetMessageTask result arrives. It is passed to the task, and on that
     * first result it is cleared and the loading spinner is faded out.
     */
    private boolean mLoadOldMessages;
    /**
     * Registered in onResume and unregistered in onPause, so broadcasts reach the screen only
     * while it is in the foreground.
     */
    private InfoReceiverInChatScreen mNewOtherMessagesReceiver;
    private IntentFilter mIntentFilter;
    public static boolean SHOW_CREDIT_HELPER;
    private TextView creditView;

    private LinearLayout creditContainerView;

    /**
     * Last unread count seen in a broadcast. It starts at 0, so the first broadcast with a nonzero
     * count triggers a fetch.
     */
    public int newMessageCount;
    /**
     * List position passed in the "POSITION" extra. It is only sent back in result intents so the
     * caller can match the partner.
     */
    private int position;
    /**
     * Texts sent before the first load has finished. They are posted in the order they were typed
     * once GetMessageTask returns.
     */
    private LinkedList<String> waitingMessage;
    private SharedPreferences savedMessagePreferences;
    /**
     * Becomes true after the first GetMessageTask result. Until then, onPositiveClick queues text
     * in waitingMessage instead of posting it.
     */
    private boolean conversationLoaded;
    /**
     * Coordinates parsed from the user profile when a location is sent. If both stay 0.0, the
     * location is treated as unknown. Because these are fields, a failed parse leaves the previous
     * values in place.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;

    /**
     * Requires intent extras with "accountParcelable" and "POSITION". mChatPartner must be set
     * before initChatUi, because the adapter and the title both read it.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_screen);
        waitingMessage = new LinkedList<>();
        // Private preferences file that holds one draft string per partner account id.
        savedMessagePreferences = getSharedPreferences("chatScreenMessages", MODE_PRIVATE);
        editor = savedMessagePreferences.edit();
        mNewOtherMessagesReceiver = new InfoReceiverInChatScreen();
        // The receiver matches only this action with the default category. Its broadcasts carry
        // the Info read in InfoReceiverInChatScreen.
        mIntentFilter = new IntentFilter("com.MIVEVEX.nl.intent.action.ANNOUNCEMENT_PROCESSED");
        mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        mFragmentManager = getSupportFragmentManager();
        // The first fetch asks GetMessageTask for older history as well, and later fetches do not.
        mLoadOldMessages = true;
        mUserProfile = AppData.getInstance().userProfile;
        mChatPartner = getIntent().getExtras().getParcelable("accountParcelable");
        position = getIntent().getExtras().getInt("POSITION");
        initChatUi();
    }

    /**
     * Binds the views, wires every listener to this activity and sets the starting state: the send
     * button is disabled and the input does not open a keyboard.
     */
    private void initChatUi() {
        mActionBarTitle = (TextView) findViewById(R.id.chat_profile_name);
        mEmptyListViewMessage = (TextView) findViewById(R.id.chat_list_view_empty_view);
        mNewMessagesBadge = (TextViews.RobotoLight) findViewById(R.id.chat_all_new_messages_badge);
        mEditTextMessageInput = (EditText) findViewById(R.id.chat_edit_text_message_input);
        mLoadingContentView = (RelativeLayout) findViewById(R.id.chat_progress_container);
        mButtonBack = (ImageButton) findViewById(R.id.chat_button_back);
        mButtonMessages = (ImageButton) findViewById(R.id.chat_button_messages);
        mButtonAddMore = (ImageButton) findViewById(R.id.chat_button_more);
        mButtonSend = (Button) findViewById(R.id.chat_button_send);
        mListView = (ListView) findViewById(R.id.chat_list_view);
        creditView = (TextView) findViewById(R.id.credits);
        creditContainerView = (LinearLayout) findViewById(R.id.credit_container);
        mListAdapter = new ChatListAdapter(this, mChatPartner, this);
        mActionBarTitle.setText(mChatPartner.getProfileName());
        mEditTextMessageInput.addTextChangedListener(this);
        mEditTextMessageInput.setOnClickListener(this);
        mButtonBack.setOnClickListener(this);
        mButtonMessages.setOnClickListener(this);
        mButtonAddMore.setOnClickListener(this);
        mButtonSend.setOnClickListener(this);
        // Starts disabled. From here on afterTextChanged enables it whenever the input holds at
        // least one character.
        mButtonSend.setEnabled(false);
        // TYPE_NULL keeps the soft keyboard from opening, so tapping the field reaches onClick,
        // which starts the voice recorder. Text can still be set from code, as when a draft is
        // restored.
        mEditTextMessageInput.setInputType(InputType.TYPE_NULL);
        mEditTextMessageInput.setHint(getResources().getString(R.string.record_voice_message));
        // Shows the app-wide unread count known at creation time. InfoReceiverInChatScreen updates
        // or hides the badge later.
        if (MyApplication.appMsgsInt > 0) {
            mNewMessagesBadge.setVisibility(View.VISIBLE);
            mNewMessagesBadge.setText(String.valueOf(MyApplication.appMsgsInt));
        }

        // Puts the partner's profile name into the empty-list text. crossFadeSpinner attaches that
        // text as the list's empty view after the first load.
        mEmptyListViewMessage.setText(String.format(getResources().getString(R.string.chat_empty_listview), mChatPartner.getProfileName()));
        mListView.setAdapter(mListAdapter);
    }

    @Override
    protected void onPause() {
        // Saves the current input with commit, which writes at once, so the draft is stored before
        // the activity can be stopped. An empty input stores an empty string, which clears an
        // older draft.
        if (mEditTextMessageInput.getText() != null) {
            editor.putString(mChatPartner.getAccountID(), mEditTextMessageInput.getText().toString());
            editor.commit();
        }
        // Balances the registerReceiver call in onResume; unregistering a receiver that was never
        // registered would throw.
        unregisterReceiver(mNewOtherMessagesReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Registered before the first fetch starts, so a broadcast that arrives during loading is
        // not missed.
        registerReceiver(mNewOtherMessagesReceiver, mIntentFilter);
        if (!messageTaskQueued) {
            // The download runs off the UI thread, and the fetch starts in onPostExecute on the UI
            // thread. Errors from the download are printed and swallowed, so the fetch runs
            // whether or not the file arrived.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    if (mChatPartner.isPhoneGuys()) {
                        if (mChatPartner.getNewMsgCountInt() > 0) {
                            // the pending IVR message needs to be downloaded first
                            FileLoader fileLoader = new FileLoader(getApplication());
                            try {
                                fileLoader.download(mChatPartner.getMessage());
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    retrieveNewChatMessages();
                }
            }.execute();
        }
        // Restores this partner's draft; with no draft the default "" leaves the input empty. The
        // send button is enabled only for a nonempty draft.
        if (savedMessagePreferences.getString(mChatPartner.getAccountID(), "") != null) {
            mEditTextMessageInput.setText(savedMessagePreferences.getString(mChatPartner.getAccountID(), ""));
            if (savedMessagePreferences.getString(mChatPartner.getAccountID(), "").length() > 0) {
                mButtonSend.setEnabled(true);
            }
        }
        super.onResume();
        // The low-credit banner is hidden unless the balance is already low. The listeners for
        // sent messages show it again when a response leaves the balance low.
        if (!Credit.INSTANCE.isCreditLow())
            creditContainerView.setVisibility(View.GONE);

    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first, then the keyboard is hidden and the slide-right
        // transition replaces the default one.
        super.onBackPressed();
        Utils.hideSoftKeyboard(this);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "[IVR] requestCode: " + requestCode + " resultCode: " + resultCode);
        // A cancelled result still sets RESULT_OK with the partner and position. The early return
        // that follows skips posting and the call to super.
        if (resultCode == RESULT_CANCELED) {
            // even when cancelled, hand the chat partner back to the caller
            Intent responseIntent = new Intent();
            responseIntent.putExtra("accountParcelable", mChatPartner);
            responseIntent.putExtra("POSITION", position);
            setResult(RESULT_OK, responseIntent);
        }
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        File dataFile = null;
        MessageType messageType = null;
        String mediaFieldName = null;
        String mimeType = null;
        String phoneNumber = null;
        // Each request code sets the file, message type, form field name and MIME type. A code not
        // listed here leaves them null, and nothing is posted.
        switch (requestCode) {
            // 103 comes from the ACTION_PICK image picker in DialogItemClick. The returned content
            // URI is turned into a file path.
            case 103: // picture from gallery
                dataFile = new File(Utils.getRealPathFromURI(data.getData(), this));
                messageType = MessageType.PICTURE;
                mediaFieldName = "picture_message";
                mimeType = "image/jpeg";
                break;
            case 101: // voice message
                // 101 comes from VoiceMessageActivity, which returns the recorded file path in the
                // "audioFilePath" extra.
                dataFile = new File(data.getStringExtra("audioFilePath"));
                messageType = MessageType.AUDIO;
                // audio messages are posted differently for IVR partners
                if (mChatPartner.isPhoneGuys()) {
                    mediaFieldName = "ivr_audio_message";
                } else {
                    mediaFieldName = "audio_message";
                }

                // Only isPhoneGuys partners get a phone number, from getHCL. For other partners
                // PostMediaTask receives null.
                if (mChatPartner.isPhoneGuys())
                    phoneNumber = mChatPartner.getHCL();
                mimeType = "audio/mpeg";
                break;
            case 102: // video
                // The video is read back from Utils.getOutputMediaFile with the same value that
                // was passed to VideoRecorderActivity as "type_video". The two values must stay
                // equal or the wrong file is posted.
                dataFile = Utils.getOutputMediaFile(204);
                messageType = MessageType.VIDEO;
                mediaFieldName = "video_message";
                mimeType = "video/mpeg";
                break;
            case 100: // picture from camera
                // The camera wrote its photo to the URI from Utils.getOutputMediaFileUri(101). The
                // same value finds the file here, and it is downscaled in place before it is
                // posted.
                try {
                    dataFile = Utils.getOutputMediaFile(101);
                    messageType = MessageType.PICTURE;
                    mediaFieldName = "picture_message";
                    mimeType = "image/jpeg";
                    Utils.downscaleJpegFile(dataFile);
                } catch (NullPointerException ex) {
                    Utils.toast(MyApplication.getResString(R.string.error_photo_no_sd_card), this);
                    ex.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
        }

        // All four values must be set. This blocks unknown request codes and a camera result whose
        // file could not be found.
        if (dataFile != null && messageType != null && mediaFieldName != null && mimeType != null) {
            // The account id is parsed as an int, so a non-numeric id throws NumberFormatException
            // here. The listener receives the type and the request code so it can read the media
            // URL from the response.
            PostMediaTask mediaTask = new PostMediaTask(this, mediaFieldName, mimeType,
                    Integer.parseInt(mChatPartner.getAccountID()), phoneNumber);
            mediaTask.setOnPostExecuteListener(new OnMediaMenuFinished(messageType, requestCode));
            mediaTask.executeParallel(dataFile);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the server response for posted media. On success it builds the outgoing message,
     * stores it, shows it and updates the credit banner; on failure it shows the server error.
     */
    private class OnMediaMenuFinished implements BaseTask.OnPostExecuteListener {

        private final MessageType type;
        private final int requestCode;

        public OnMediaMenuFinished(MessageType type, int requestCode) {
            this.type = type;
            this.requestCode = requestCode;
        }

        @Override public void onFinish(Response response) {
            if (response.isOK()) {
                final MessagesDatabaseHelper dbHelper = new MessagesDatabaseHelper(ChatScreenActivity.this);
                String mediaUrl = null;
                // The URL field depends on the media kind. Requests 100 and 103 (pictures) use
                // response.getMedia().getPicture(), and 101 and 102 (audio and video) use
                // response.getUrl().
                switch (requestCode) {
                    case 100:
                    case 103:
                        mediaUrl = response.getMedia().getPicture();
                        break;
                    case 101:
                    case 102:
                        mediaUrl = response.getUrl();
                        break;
                }
                final Message message = createOutgoingMessage(type, mediaUrl);
                // The database insert runs on its own thread so the UI thread does not block, and
                // the message is added to the list without waiting for the insert.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        dbHelper.addSingleMessage(message);
                    }
                }).start();
                message.setIsNew(true);
                mListAdapter.addMessage(message);
                // Only when Credit reports isMale is the balance replaced with the one in the
                // response. The banner then shows and fades in if that balance is low.
                if (Credit.INSTANCE.isMale()) {
                    Credit.INSTANCE.setBalance(response.getBalanceCredit());
                    if (Credit.INSTANCE.isCreditLow()) {
                        creditView.setText(Integer.toString(Credit.INSTANCE.balance()));
                        creditContainerView.setVisibility(View.VISIBLE);
                        ObjectAnimator.ofFloat(creditView, "alpha", 0f, 1f).setDuration(1000).start();
                    }
                }

            } else {
                Utils.errorPopup(response.getError(), ChatScreenActivity.this);
            }
        }
    }

    /**
     * Runs once, after the first fetch. The list and the empty-view text fade in together while
     * the loading view fades out and shrinks to 80 percent. The loading view is hidden when the
     * animation ends.
     */
    private void crossFadeSpinner() {
        AnimatorSet cfAnimatorSet = new AnimatorSet();
        try {
            // The empty view is attached only now, so the "no messages" text stays hidden while
            // the spinner is shown. An IllegalStateException is logged and the fade goes on.
            mListView.setEmptyView(mEmptyListViewMessage);
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException", e);
        }

        // Both views start fully transparent so the fade starts from nothing. The list is then
        // made visible for the animation.
        ViewHelper.setAlpha(mListView, 0.0f);
        ViewHelper.setAlpha(mEmptyListViewMessage, 0.0f);
        mListView.setVisibility(View.VISIBLE);
        cfAnimatorSet.playTogether(
                // Fade, scale and then remove the loadingContentView
                ObjectAnimator.ofFloat(mListView, "alpha", 0.0f, 1.0f),
                ObjectAnimator.ofFloat(mEmptyListViewMessage, "alpha", 0.0f, 1.0f),
                ObjectAnimator.ofFloat(mLoadingContentView, "alpha", 1.0f, 0.0f),
                ObjectAnimator.ofFloat(mLoadingContentView, "scaleX", 1.0f, 0.8f),
                ObjectAnimator.ofFloat(mLoadingContentView, "scaleY", 1.0f, 0.8f)
        );
        cfAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mLoadingContentView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        cfAnimatorSet.setDuration(CROSSFADE_SPINNER_DURATION);
        cfAnimatorSet.start();
    }

    /**
     * Runs after the history is deleted. The list fades out and shrinks to 80 percent while the
     * empty-view text fades in and grows to full size.
     */
    private void crossFadeDeleteMessages() {
        AnimatorSet cfAnimatorSet = new AnimatorSet();
        ViewHelper.setAlpha(mListView, 1.0f);
        ViewHelper.setAlpha(mEmptyListViewMessage, 0.0f);
        mEmptyListViewMessage.setVisibility(View.VISIBLE);
        cfAnimatorSet.playTogether(
                // LISTVIEW
                ObjectAnimator.ofFloat(mListView, "alpha", 1.0f, 0.0f),
                ObjectAnimator.ofFloat(mListView, "scaleX", 1.0f, 0.8f),
                ObjectAnimator.ofFloat(mListView, "scaleY", 1.0f, 0.8f),
                // EMPTY VIEW
                ObjectAnimator.ofFloat(mEmptyListViewMessage, "alpha", 0.0f, 1.0f),
                ObjectAnimator.ofFloat(mEmptyListViewMessage, "scaleX", 0.8f, 1.0f),
                ObjectAnimator.ofFloat(mEmptyListViewMessage, "scaleY", 0.8f, 1.0f)
        );
        cfAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The adapter is cleared only at the end of the animation, so the old rows stay
                // visible while they fade.
                mListAdapter.clear();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        cfAnimatorSet.setDuration(CROSSFADE_DELETION);
        cfAnimatorSet.start();
    }

    /**
     * Shared by every PostMessageTask. On success it updates the balance and the low-credit
     * banner. A failed response does nothing, and the message already added to the list stays
     * there.
     */
    private final BaseTask.OnPostExecuteListener mTextMessageListener = new BaseTask.OnPostExecuteListener() {
        @Override public void onFinish(Response response) {
            if (response.isOK()){
                if(Credit.INSTANCE.isMale()) {
                    Credit.INSTANCE.setBalance(response.getBalanceCredit());
                    if(Credit.INSTANCE.isCreditLow()) {
                        creditView.setText(Integer.toString(Credit.INSTANCE.balance()));
                        creditContainerView.setVisibility(View.VISIBLE);
                        ObjectAnimator.ofFloat(creditView, "alpha", 0f, 1f).setDuration(1000).start();
                    }
                }
            }
        }
    };

    /**
     * Adds the message to the list before the server replies, so it shows at once. Clearing the
     * input also disables the send button through afterTextChanged.
     */
    private void postTextMessage(Message message) {
        message.setIsNew(true);
        mListAdapter.addMessage(message);
        mEditTextMessageInput.setText("");
        PostMessageTask task = new PostMessageTask(this, message);
        task.setOnPostExecuteListener(mTextMessageListener);
        task.execute();
    }

    /**
     * warning is true when the recorder is opened by tapping the input. It is false from the
     * extras menu, because onItemClick has already offered CreditUseWarning for that path.
     */
    private void startVoiceMessageRecorder(boolean warning) {
        if (warning && Credit.INSTANCE.isMale() &&
                AppData.INSTANCE.userProfile.showCreditUseWarning()) {
            mExtrasDialog = new CreditUseWarning();
            ((CreditUseWarning) mExtrasDialog).setContentText(R.string.credit_use_warning);
            ((CreditUseWarning) mExtrasDialog).setOnPositiveClick(onStartRecorder);
            mExtrasDialog.show(mFragmentManager, TAG_EXTRAS_DIALOG);
        } else {
            onStartRecorder.onClick();
        }
    }

    /**
     * Starts VoiceMessageActivity with request code 101. onActivityResult handles its result by
     * reading "audioFilePath".
     */
    private CreditUseWarning.OnPositiveClick onStartRecorder = new CreditUseWarning.OnPositiveClick() {
        @Override
        public void onClick() {
            Intent intent = new Intent(ChatScreenActivity.this, VoiceMessageActivity.class);
            intent.putExtra("accountParcelable", mChatPartner);
            startActivityForResult(intent, 101);
        }
    };
	
    /**
     * Fetch with no IVR account; this overload is used on resume and for partners that are not
     * isPhoneGuys.
     */
    private void retrieveNewChatMessages() {
        retrieveNewChatMessages(null);
    }

    /**
     * Builds a GetMessageTask for the partner's account id, its isPhoneGuys flag and
     * mLoadOldMessages. The listener merges the result into the list and finishes the first-load
     * steps.
     */
    private void retrieveNewChatMessages(final NetResponse.Account newIvrMessage) {
        GetMessageTask getMessageTask = new GetMessageTask(ChatScreenActivity.this,
                mChatPartner.getAccountID(), mChatPartner.isPhoneGuys(), mLoadOldMessages);
        getMessageTask.setOnPostExecuteListener(new BaseTask.OnPostExecuteListener() {
                    @Override
                    public void onFinish(Response response) {
                        List<Message> messages = response.getMessages();
                        // An empty result leaves the list as it is but still runs the steps below,
                        // including the flush of queued texts.
                        if (messages.size() > 0) {
                            if (mChatPartner.isPhoneGuys()) {
                                // drop messages already in the list so the fresh copies replace them
                                for (Message message : messages) {
                                    List<Message> messageList = Message.findAllById(mListAdapter.getItems(), message.getId());
                                    if (!messageList.isEmpty()) {
                                        mListAdapter.removeAllById(message.getId());
                                    }
                                }
                            }
                            // For isPhoneGuys partners, duplicates were already removed above, so
                            // each id appears once after this batch is added.
                            mListAdapter.addBatchOfMessages(messages);
                        }
                        // For isAppGuys partners the partner and position are handed back as
                        // RESULT_OK, so the caller gets them even when the user leaves with the
                        // back button.
                        if (mChatPartner.isAppGuys()) {
                            // hand the chat partner back to the caller
                            Intent responseIntent = new Intent();
                            responseIntent.putExtra("accountParcelable", mChatPartner);
                            responseIntent.putExtra("POSITION", position);
                            setResult(RESULT_OK, responseIntent);
                        }
                        // For IVR partners the pending count is only logged here; no message is
                        // added.
                        if (mChatPartner.isPhoneGuys()) {
                            if (mChatPartner.getNewMsgCountInt() > 0) {
                                Log.d(TAG, "[IVR FLOW:retrieveNewChatMessages()] adding dummy message if getNewMsgCountInt() > 0: " + mChatPartner.getNewMsgCountInt());
                            }
                        }
                        // Only the first result ends the loading phase. Later fetches skip this,
                        // and older history is not requested again.
                        if(mLoadOldMessages) {
                            mLoadOldMessages = false;
                            crossFadeSpinner();
                        }
                        // Texts queued before loading finished are posted now, one PostMessageTask
                        // each, in the order they were typed. For example, "hi" and "there" typed
                        // early become two TEXT messages sent in that order, and the queue is then
                        // emptied.
                        if(waitingMessage.size()>0){
                            for(String message : waitingMessage){
                                postTextMessage(createOutgoingMessage(MessageType.TEXT,message));
                            }
                            waitingMessage.clear();
                        }
                        // Any result, even an empty one, counts as loaded, so later sends are
                        // posted directly.
                        conversationLoaded = true;
                    }
        });
        // Runs in parallel with other tasks. Setting the flag right after means a later onResume
        // does not start another initial fetch.
        getMessageTask.executeParallel();
        messageTaskQueued = true;
    }

    public AccountParcelable getChatPartner() {
        return mChatPartner;
    }

    /**
     * Puts a placeholder IVR message with id -99 into the list, after removing one that is already
     * there. A null or empty source adds nothing, and non-numeric account ids are printed and also
     * add nothing.
     */
    private void addDummyVoiceMessage(String voiceFileSrc) {
        if (!TextUtils.isEmpty(voiceFileSrc)) {
            try {
                boolean deleted;
                if (Message.findFirstById(mListAdapter.getItems(), -99) != null) {
                    deleted = mListAdapter.removeById(-99);
                    Log.d(TAG, "[IVR FLOW:addDummyVoiceMessage ] deleted: " + deleted);
                }
                // The -99 id marks the placeholder so it can be found and removed later. It is
                // INCOMING, with the voice file source as its content and an empty timestamp.
                Message dummyIvrMessage = new Message(-99,
                        Integer.parseInt(mUserProfile.accountID()),
                        Integer.parseInt(mChatPartner.getAccountID()),
                        MessageType.IVR, voiceFileSrc, 0,
                        "", 0, Message.Direction.INCOMING
                );
                boolean added = mListAdapter.addMessage(dummyIvrMessage);
                Log.d(TAG, "[IVR FLOW:addDummyVoiceMessage] added: " + added);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "[IVR FLOW:addDummyVoiceMessage] post add, mListAdapter.getItems(): " + mListAdapter.getItems());
        }
    }
	
    /**
     * Removes every message with the placeholder id -99, and does nothing if there is none.
     */
    private void removeDummyVoiceMessage() {
        List<Message> dummyMessages = Message.findAllById(mListAdapter.getItems(), -99);
        if (!dummyMessages.isEmpty()) {
            Log.d(TAG, "[IVR FLOW:removeDummyVoiceMessage()] removing dummyMessage: " + dummyMessages.size());
            int removed = mListAdapter.removeAllById(-99);
            Log.d(TAG, "[IVR FLOW:removeDummyVoiceMessage()] dummyMessage removed: " + removed);
        }
    }

    /**
     * Handles the inbox fetch from GetNewMessagesTask. It finds the current partner's entry and,
     * if that entry reports new messages, fetches the conversation again. For isPhoneGuys partners
     * the IVR file is downloaded first.
     */
    public class NewMessagesListener implements GetNewMessagesTask.OnPostExecuteListener {
        @Override
        public void onFinish(SparseArray<List<NetResponse.Account>> result) {
            // A null result or an empty partner id ends the check with no change to the list.
            if (result == null || TextUtils.isEmpty(mChatPartner.getAccountID())) {
                // either the GetNewMessagesTask could fail or the mChatPartner could not be initialized correctly
                return;
            }
            // Reads the list stored under key 0, which matches the 0 that InfoReceiverInChatScreen
            // passes to executeParallel. The partner id is parsed as an int and must be numeric.
            NetResponse.Account account = NetResponse.Account.findByUserId(result.get(0),
                    Integer.parseInt(mChatPartner.getAccountID()));
            if (account != null) {
                Log.d(TAG, "Found account in inbox, checking if it's new, account: " + account.getMessage());
                // The count arrives as a string. A non-numeric value throws NumberFormatException
                // on the UI thread.
                final int newMsgCount = Integer.parseInt(account.getNew_msg_count());
                // the account belongs to the chat partner, so the new messages are from this partner
                if (newMsgCount > 0) {
                    if (mChatPartner != null && mChatPartner.isPhoneGuys()) {
                        final NetResponse.Account ivrAccount = account;
                        // the IVR message needs to be downloaded in order to display it
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                Log.d(TAG, "[IVR FLOW:NewMessagesListener] Account is new since newMsgCount > 0, newMsgCount: " + newMsgCount);
                                FileLoader fileLoader = new FileLoader(getApplication());
                                try {
                                    fileLoader.download(ivrAccount.getMessage());
                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                                return null;
                            }
                            @Override
                            protected void onPostExecute(Void aVoid) {
                                retrieveNewChatMessages(ivrAccount);
                            }
                        }.execute();
                    } else {
                        retrieveNewChatMessages();
                    }
                }
            }
        }
    }

    /**
     * Receives each processed announcement while the screen is resumed. It updates the unread
     * badge and runs an inbox check only when the unread count differs from the last one seen.
     */
    public class InfoReceiverInChatScreen extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Info mInfo = intent.getParcelableExtra("responseParcelable");
            // A broadcast without the "responseParcelable" extra is ignored and newMessageCount
            // keeps its value.
            if (null == mInfo) {
                return;
            }
            Log.d(TAG, "info: " + mInfo);
            if (mInfo.getNewMsgCount() > 0) {
                mNewMessagesBadge.setVisibility(View.VISIBLE);
                mNewMessagesBadge.setText(String.valueOf(mInfo.getNewMsgCount()));
            } else {
                mNewMessagesBadge.setVisibility(View.GONE);
            }
            // For example, a last count of 2 and a new count of 3 start GetNewMessagesTask. A
            // second broadcast with 3 does nothing. A drop to 0 hides the badge and also starts a
            // check, because the count changed.
            if (newMessageCount != mInfo.getNewMsgCount()) {
                GetNewMessagesTask task = new GetNewMessagesTask(ChatScreenActivity.this);
                task.setOnPostExecuteListener(new NewMessagesListener());
                task.executeParallel(0);
            }
            newMessageCount = mInfo.getNewMsgCount();
        }
    }

    @Override
    public void onClick(View view) {
        // Handles clicks on the input field and on the four buttons. All paid actions check for an
        // empty balance before anything else.
        switch (view.getId()) {
            // Tapping the input starts voice recording, because TYPE_NULL keeps the keyboard
            // closed. With an empty balance, CreditEmptyDialog is shown and the recorder does not
            // start.
            case R.id.chat_edit_text_message_input:
                if (Credit.INSTANCE.isMale()
                        && Credit.INSTANCE.isCreditEmpty()) {
                    mExtrasDialog = new CreditEmptyDialog();
                    mExtrasDialog.show(mFragmentManager, TAG_EXTRAS_DIALOG);
                    break;
                }
                startVoiceMessageRecorder(true);
                break;
            case R.id.chat_button_back:
                onBackPressed();
                break;
            case R.id.chat_button_messages:
                // Returns result code 401 instead of the partner result, then finishes with the
                // same slide animation as the back button.
                setResult(401);
                Utils.hideSoftKeyboard(this);
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                break;
            case R.id.chat_button_more:
                // With an empty balance the menu is not opened at all. Otherwise a new
                // ChatScreenExtrasDialog is created for each click.
                if (Credit.INSTANCE.isMale() && Credit.INSTANCE.isCreditEmpty()) {
                    mExtrasDialog = new CreditEmptyDialog();
                    mExtrasDialog.show(mFragmentManager, TAG_EXTRAS_DIALOG);
                } else {
                    mExtrasDialog = new ChatScreenExtrasDialog();
                    mExtrasDialog.show(mFragmentManager, TAG_EXTRAS_DIALOG);
                }
                break;
            case R.id.chat_button_send:
                // Checks run in order: no connection shows a toast, an empty balance shows
                // CreditEmptyDialog, an active warning shows CreditUseWarning with onPositiveClick
                // as its confirm action, and otherwise the text is sent at once.
                if (!Utils.isOnline(this)) {
                    Utils.toast(getResources().getString(R.string.no_internet), this);
                } else if (Credit.INSTANCE.isMale() && Credit.INSTANCE.isCreditEmpty()) {
                    mExtrasDialog = new CreditEmptyDialog();
                    mExtrasDialog.show(mFragmentManager, TAG_EXTRAS_DIALOG);
                } else if (Credit.INSTANCE.isMale() &&
                        AppData.INSTANCE.userProfile.showCreditUseWarning()) {
                    mExtrasDialog = new CreditUseWarning();
                    ((CreditUseWarning) mExtrasDialog).setContentText(R.string.credit_use_warning);
                    ((CreditUseWarning) mExtrasDialog).setOnPositiveClick(onPositiveClick);
                    mExtrasDialog.show(mFragmentManager, TAG_EXTRAS_DIALOG);
                } else {
                    onPositiveClick.onClick();
                }
                break;
        }
    }

    /**
     * Reads the input when the user confirms. Before the first load finishes, the text is queued
     * in waitingMessage and the input is cleared; after it, the text is posted directly.
     */
    private CreditUseWarning.OnPositiveClick onPositiveClick = new CreditUseWarning.OnPositiveClick() {
        @Override
        public void onClick() {
            if(conversationLoaded) {
                postTextMessage(createOutgoingMessage(MessageType.TEXT,
                        mEditTextMessageInput.getText().toString()));
            } else {
                waitingMessage.add(mEditTextMessageInput.getText().toString());
                mEditTextMessageInput.setText("");
            }
        }
    };

    /**
     * Builds an outgoing message with id 0 from the logged-in user to the partner, with a
     * timestamp formatted by DatePreference in the server's style. Both account ids must be
     * numeric, or parseInt throws.
     */
    private Message createOutgoingMessage(MessageType type,String content) {
        return new Message(0, Integer.parseInt(mUserProfile.accountID()), Integer.parseInt(mChatPartner.getAccountID()),
                type, content, 0, DatePreference.timeInsertedServerSideStyling(), 0, Message.Direction.OUTGOING);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Enables send for any nonempty text, so text made only of spaces can be sent too.
        mButtonSend.setEnabled(editable.length() > 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // A fresh menu is assigned first, so the cancel buttons in DialogItemClick show the menu
        // again. On the warning path this field is replaced by the CreditUseWarning instead.
        mExtrasDialog = new ChatScreenExtrasDialog();
        // Dismisses the extras menu that is open, found by the shared tag, before the chosen
        // action shows its own dialog.
        Fragment prev = mFragmentManager.findFragmentByTag(TAG_EXTRAS_DIALOG);
        if (prev != null) {
            DialogFragment df = (DialogFragment) prev;
            df.dismiss();
        }
        if (Utils.isOnline(this)) {
            if(Credit.INSTANCE.isMale() &&
                    AppData.INSTANCE.userProfile.showCreditUseWarning()) {
                // Clearing the history and blocking the user skip the credit-use warning. Every
                // other item runs only after the warning is confirmed.
                if (position == POSITION_CLEAR_CHAT_HISTORY
                        || position == POSITION_BLOCK_USER) {
                    new DialogItemClick(position).onClick();
                } else {
                    mExtrasDialog = new CreditUseWarning();
                    ((CreditUseWarning) mExtrasDialog).setContentText(R.string.credit_use_warning);
                    ((CreditUseWarning) mExtrasDialog).setOnPositiveClick
                            (new DialogItemClick(position));
                    mExtrasDialog.show(mFragmentManager, TAG_EXTRAS_DIALOG);
                }
            } else {
                new DialogItemClick(position).onClick();
            }
        } else {
            Utils.toast(MyApplication.getResString(R.string.no_internet), this);
        }
    }

    /**
     * Runs the action for one extras-menu position. Each click builds a confirmation dialog, but
     * only block, clear history and send location fill it in and show it. The other positions
     * start an activity or a check and leave it unused.
     */
    private class DialogItemClick implements CreditUseWarning.OnPositiveClick {

        private Button cancelButton;
        private Button okButton;
        private TextView textView;

        private int position;

        public DialogItemClick(int position) {
            this.position = position;
        }

        @Override
        public void onClick() {
            final Dialog dialog = new Dialog(ChatScreenActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_question);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.setCanceledOnTouchOutside(true);

            textView = (TextView) dialog.findViewById(R.id.dialog_media_question);
            cancelButton = (Button) dialog.findViewById(R.id.dialog_media_cancel);
            okButton = (Button) dialog.findViewById(R.id.dialog_media_ok);
            switch (position) {
                case POSITION_SEND_AUDIO:
                    startVoiceMessageRecorder(false);
                    break;
                case POSITION_LIVE_CONNECTION:
                    AccountParcelable connectionInfo = mChatPartner;
                    // A null partner ends the click with no dialog and no connection request.
                    if (connectionInfo == null) {
                        return;
                    }

                    final String sendLiveTitle = getResources().getString(R.string.send_live_request);
                    final String liveWarning = getResources().getString(R.string.live_request_warning);
                    final String incompatibleMessage = getResources().getString(R.string.incompatible_device);

                    // Both partner kinds go through Utils.checkIfOKToRecord with the same title
                    // and warning before LiveConnectionActivity starts as requestor. Only the
                    // isPhoneGuys branch also turns off the transition animation. A partner that
                    // is neither kind gets no action.
                    if (connectionInfo.isPhoneGuys()) {
                        final AccountParcelable accountParcelable = connectionInfo;
                        Utils.checkIfOKToRecord(ChatScreenActivity.this, sendLiveTitle, liveWarning, new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(ChatScreenActivity.this, LiveConnectionActivity.class);
                                intent.putExtra("accountParcelable", accountParcelable);
                                intent.putExtra("requestor", true);
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                            }
                        }, 51);
                    } else if (connectionInfo.isAppGuys()) {
                        if (connectionInfo.canConnectLive()) {
                            final AccountParcelable accountParcelable = connectionInfo;
                            Utils.checkIfOKToRecord(ChatScreenActivity.this, sendLiveTitle, liveWarning, new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("Sending", "LiveRequest");
                                    Intent intent = new Intent(ChatScreenActivity.this, LiveConnectionActivity.class);
                                    intent.putExtra("accountParcelable", accountParcelable);
                                    intent.putExtra("requestor", true);
                                    startActivity(intent);
                                }
                            }, 51);
                        } else {
                            // An isAppGuys partner whose canConnectLive is false gets an error
                            // popup about an incompatible device instead.
                            Utils.errorPopup(incompatibleMessage, ChatScreenActivity.this);
                        }
                    }

                    break;
                case POSITION_BLOCK_USER:
                    textView.setText(getResources().getString(R.string.block_sure) + " " + mChatPartner.getProfileName() + "?");
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Cancel closes the confirmation and shows mExtrasDialog again, so the
                            // user goes back to the menu.
                            mExtrasDialog.show(mFragmentManager, TAG_EXTRAS_DIALOG);
                        }
                    });
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Starts the block request and finishes the chat screen right away,
                            // without waiting for the request to finish.
                            new DoProfileBlock(ChatScreenActivity.this, mChatPartner, true).execute();
                            finish();
                        }
                    });
                    dialog.show();

                    break;
                case POSITION_SEND_VIDEO:
                    Intent videoRecorderIntent = new Intent(ChatScreenActivity.this, VideoRecorderActivity.class);
                    // Request code 102 and the "type_video" value must match case 102 of
                    // onActivityResult, which finds the video file with the same value.
                    videoRecorderIntent.putExtra("type_video", 204);
                    startActivityForResult(videoRecorderIntent, 102);
                    break;
                case POSITION_CHOOSE_FROM_LIBRARY:
                    // System picker limited to images. The URI returned with request code 103 is
                    // turned into a file path in onActivityResult.
                    Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK);
                    pickPhotoIntent.setType("image/*");
                    startActivityForResult(pickPhotoIntent, 103);
                    break;
                case POSITION_CLEAR_CHAT_HISTORY:
                    textView.setText(getResources().getString(R.string.delete_chat_history));
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            mExtrasDialog.show(mFragmentManager, TAG_EXTRAS_DIALOG);
                        }
                    });
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Deletes this partner's rows from the database on the UI thread, then
                            // runs the animation that clears the adapter when it ends.
                            dialog.dismiss();
                            MessagesDatabaseHelper dbHelper = new MessagesDatabaseHelper(ChatScreenActivity.this);
                            dbHelper.deleteHistoryWithUser(mChatPartner.getAccountID());
                            crossFadeDeleteMessages();
                        }
                    });
                    dialog.show();
                    break;
                case POSITION_SEND_LOCATION:
                    textView.setText(getResources().getString(R.string.location_show));
                    final String locationTitle = getResources().getString(R.string.location_update);
                    final String locationSummary = getResources().getString(R.string.location_summary);
                    final String noThanks = getResources().getString(R.string.no_thanks);
                    final String yesPlease = getResources().getString(R.string.yes_please);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            mExtrasDialog.show(mFragmentManager, TAG_EXTRAS_DIALOG);
                        }
                    });
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // A stored "0" means location updates are off, and an error screen is
                            // opened. The coordinate send below still runs in every branch when the
                            // coordinates are known.
                            if ("0".equals(AppData.getInstance()
                                    .preferencesSettings
                                    .getStringForKey(PreferencesSettings.UPDATE_MY_LOCATION))) {
                                Utils.openInAppLocationDisabledError(ChatScreenActivity.this);
                            } else if (mUserProfile.isLocationUpdateRequired(true)) {
                                new AlertDialog.Builder(ChatScreenActivity.this)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setTitle(locationTitle)
                                        .setMessage(locationSummary)
                                        .setNegativeButton(noThanks, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) { }
                                        })
                                        .setPositiveButton(yesPlease, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                new UpdateLocationTask(ChatScreenActivity.this,
                                                        AppData.getInstance().userProfile)
                                                        .execute();
                                            }
                                        })
                                        .show();
                            }
                            try {
                                // A parse error is swallowed, so latitude and longitude keep their
                                // earlier values, which start at 0.0.
                                latitude = Double.parseDouble(mUserProfile.latitude());
                                longitude = Double.parseDouble(mUserProfile.longitude());
                            } catch (Exception e) { }

                            // With both coordinates at 0.0, an alert is shown and nothing is sent.
                            if ((latitude == 0.0) && (longitude == 0.0)) {
                                Utils.alert(ChatScreenActivity.this, MyApplication
                                                .getResString(R.string.oops),
                                        MyApplication.getResString(R.string.location_could_not_be_found));
                                return;
                            }
                            // Formats with Locale.US so the decimal separator is always a dot. For
                            // example, latitude 48.1234567 and longitude 11.5 become
                            // "48.12346,11.50000", sent as a LOCATION message through the same
                            // path as text.
                            Message message = createOutgoingMessage(MessageType.LOCATION, String.format(Locale.US, "%.5f,%.5f", latitude, longitude));
                            postTextMessage(message);
                        }
                    });
                    dialog.show();
                    break;
                case POSITION_TAKE_PHOTO:
                    // take a photo
                    Uri pickImageIntentUri = Utils.getOutputMediaFileUri(101, ChatScreenActivity.this);
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, pickImageIntentUri);
                    startActivityForResult(takePictureIntent, 100);
                    break;
                default:
                    // Any position not listed throws, so the menu array must have no more entries
                    // than the handled positions.
                    throw new IndexOutOfBoundsException("this item position is not handled");
            }
        }
    }

    /**
     * Menu adapter that inflates a new row for every call and ignores convertView. The resource id
     * 0 passed to super is never used, because getView is overridden.
     */
    public static class ChatScreenExtraAdapter extends ArrayAdapter<String> {

        public ChatScreenExtraAdapter(Context context, String[] objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater mInflater = LayoutInflater.from(getContext());
            convertView = mInflater.inflate(R.layout.dialog_listview_item, null);
            TextView  title = (TextView) convertView.findViewById(R.id.item);
            title.setText(getItem(position));
            return convertView;
        }
    }

    /**
     * Full-screen menu of extra actions. Item clicks go to the host activity's onItemClick, and
     * tapping the backdrop or the cancel button dismisses it.
     */
    public static class ChatScreenExtrasDialog extends DialogFragment implements View.OnClickListener {

        private FrameLayout mParentView;
        private Button mCancelButton;

        private ArrayAdapter<String> mItemsAdapter;
        private ListView mDialogListView;
        private String[] mItems;
        private AdapterView.OnItemClickListener mListener;

        @Override
        public void onAttach(Activity activity) {
            // The host activity is cast to ChatScreenActivity, so attaching this dialog to any
            // other activity throws ClassCastException.
            mListener = (ChatScreenActivity) activity;
            super.onAttach(activity);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // The list order follows this string array, and the POSITION_ constants depend on that
            // order.
            mItems = getActivity().getResources().getStringArray(R.array.chat_screen_media_menu_options_ivr);
            mItemsAdapter = new ChatScreenExtraAdapter(getActivity(), mItems);
            super.onCreate(savedInstanceState);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = new Dialog(getActivity());

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_with_listview);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT);

            dialog.setCanceledOnTouchOutside(true);

            mParentView = (FrameLayout) dialog.findViewById(R.id.dialog_with_listview_parent_view);
            mCancelButton = (Button) dialog.findViewById(R.id.dialog_media_cancel);
            mDialogListView = (ListView) dialog.findViewById(R.id.dialog_media_listview);
            mDialogListView.setAdapter(mItemsAdapter);
            // Positions from this list go straight to ChatScreenActivity.onItemClick, which maps
            // them to DialogItemClick.
            mDialogListView.setOnItemClickListener(mListener);
            mParentView.setOnClickListener(this);
            mCancelButton.setOnClickListener(this);
            return dialog;
        }

        /**
         * Clicks on both the backdrop and the cancel button close the menu.
         */
        @Override
        public void onClick(View view) {
            dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Begins a FlurryAgent session when the screen becomes visible. onStop ends it, so each
        // visible period is one session.
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

}
