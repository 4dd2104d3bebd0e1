/*
 * Shows a single profile page inside a host activity, picking the account from fragment arguments:
 * a position into one of three shared account lists, a ready AccountParcelable, or an account id
 * and type. It then starts a GetProfileTaskBloated and reports the parcelable to the host through
 * OnDataPass. Two MediaPlayers, one for the profile's voice greeting and one for a voice inbox
 * message, each drive a CustomWidgetProgressBar, and while one plays the other's widget is
 * disabled. The bottom and right control panels slide in and out with loaded animations, and
 * bottom panel changes are reported to the host through OnConfigPass. The host must implement both
 * callback interfaces, since onAttach casts it before onCreateView uses them; players are paused
 * on pause and released on destroy.
 */
package com.MIVEVEX.chatapp.activities.profileActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.activities.BlockedUsersActivity;
import com.MIVEVEX.chatapp.activities.LiveConnectionActivity;
import com.MIVEVEX.chatapp.activities.ProfileActivity;
import com.MIVEVEX.chatapp.activities.VoiceGreetingActivity;
import com.MIVEVEX.chatapp.activities.profilePicture.ProfilePictureFragmentAdapter;
import com.MIVEVEX.chatapp.activities.profilePicture.ProfilePictureGestureListener;
import com.MIVEVEX.chatapp.helpers.CirclePageIndicator;
import com.MIVEVEX.chatapp.helpers.CustomWidgetProgressBar;
import com.MIVEVEX.chatapp.helpers.pager.PagerAdapter;
import com.MIVEVEX.chatapp.helpers.pager.VerticalViewPager;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.repository.PreferencesSettings;
import com.MIVEVEX.chatapp.utils.ButtonHighlighterOnTouchListener;
import com.MIVEVEX.chatapp.utils.FileCache;
import com.MIVEVEX.chatapp.utils.FileLoader;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetResponse;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Fragment class to create profile View List and also has the parcelable object.
 *
 */

public class ProfileViewFragment extends Fragment implements UpdateableFragment, View.OnClickListener{
    private static final String TAG = "ProfileViewFragment";
  private static final boolean DEBUG = false;
	/**
	 * Bundle key for the index into the chosen account list; onCreateView reads it and passes it
	 * along when it builds a parcelable from a list entry.
	 */
	private static final String POSITION = "position";
    /**
     * Handed to the picture pager's setOffscreenPageLimit in onCreateView.
     */
    private static final int OFFSCREEN_PAGE_LIMIT = 10;
    public static final String USE_SEARCH_RESULTS = "userSearchResults";
    public static final String ACCOUNT_ID = "accountID";
    public static final String ACCOUNT_TYPE = "accountType";
    public static final String ACCOUNT_PARCELABLE = "accountParcelable";

	public ViewGroup profileBottomPanel;
	public RelativeLayout root;
	/**
	 * Read from the arguments in onCreateView and may be null there; the video button,
	 * setupPictures, the menu actions and the inbox message replay all dereference it.
	 */
	public AccountParcelable accountParcelable;
	
	public Display display;

	public TextView profileStatusMessage;
	public TextView profileNewMessages;
	public ImageButton profileChat;
	public ImageButton profileMore;
	public ImageButton profileIVRVoiceMessage;
	public ImageButton profileIVRLiveConnect;
	public ImageButton video;
	public CustomWidgetProgressBar voiceGreeting;
	private CustomWidgetProgressBar ivrVoiceMessage;
	public int status;
	
	public LinearLayout profileRightPanel;
	public LinearLayout profilePictureMask;
	public RelativeLayout profilePictureLinearLayout;
	public ImageView profilePicture;
	public TextView profileName;
	/**
	 * Chooses between UNLOCK and LOCK when the first option of a three-entry menu is picked.
	 */
	public boolean isMyPrivatePhotosLocked;
	public boolean showControlPanel;
	/**
	 * Cleared when the bottom panel opens and set again when it closes, unless
	 * noSwipeForInboxMessages is set.
	 */
	public boolean swipeToNextProfile;
	/**
	 * Besides keeping swiping off after the bottom panel closes, this flag together with
	 * isLaunchedFromNewMessages makes loadVoiceMessage skip preparing the player.
	 */
	public boolean noSwipeForInboxMessages;
	
	public boolean insertIntoPreviousChat;
	public boolean isBackFromChatScreen;
	public int missingGuyIndex = -1;
	
	/**
	 * Picks the Block or Unblock menu label and decides which flag the block dialogs pass to
	 * DoProfileBlock.
	 */
	public boolean thisProfileIsBlocked;
	public boolean thisProfileIsHotlisted;

	/**
	 * Refreshed from the autoPlayGreeting preference each time the greeting player finishes
	 * preparing; it keeps its last value when no preferences object exists.
	 */
	public boolean autoPlayGreeting;
    public boolean isMyProfile;
	
    public int profileBottomPanelMinHeight;
    protected int resultForActivity;

	private GetProfileTaskBloated getProfileTask;
	  private ImageLoader imageLoader;

	/**
	 * Copied from a ProfileActivity host in onCreate and stays false for other hosts; when true,
	 * the greeting never starts by itself in onPrepared.
	 */
	public boolean isLaunchedFromNewMessages;
	/**
	 * Holds a reference to a list owned by the application object or by BlockedUsersActivity's
	 * static field, not a copy, so changes made there are visible here.
	 */
	ArrayList<NetResponse.Account> listItems;
	/**
	 * Set only when no id, type or parcelable was passed and the position lies inside listItems.
	 */
	private NetResponse.Account currentProfile = null;

	/**
	 * Greeting player; created by loadVoiceGreeting, paused and rewound in onPause, released and
	 * nulled in onDestroy.
	 */
	public MediaPlayer mediaPlayer = null;
    /**
     * Voice message player; loadVoiceMessage releases any previous instance before creating a new
     * one, so the fragment holds at most one.
     */
    public MediaPlayer ivrMessagePlayer = null;
    private String noInternet;

	public VerticalViewPager picturesVerticalViewPager;
      public CirclePageIndicator multiPictureIndicator;
    
    public float x1, x2;
    public float y1, y2;
    public float dx, dy;

    /**
     * Raw display height in pixels, read once in onCreateView.
     */
    private int xheight;
    /**
     * Fractions of xheight; height70 is 20 percent of the height inside LiveConnectionActivity and
     * 50 percent elsewhere. For a 1920 pixel display, height10 is 192, height80 is 1536, and
     * height70 is 384 or 960.
     */
    public double height10;
    public double height70;
    public double height80;

    public Point p1, p2;

    /**
     * Loaded in onCreateView; topToBottom and leftToRight play when the bottom and right panels
     * close, bottomToTop and rightToLeft when they open.
     */
    private Animation topToBottom;
    public Animation bottomToTop;
    public Animation rightToLeft;
    public Animation leftToRight;
    public Animation fadeIn;
    public Animation fadeOut;
    
    /**
     * Both are set in onAttach by casting the host activity, which throws ClassCastException if
     * the host does not implement the interface.
     */
    OnDataPass dataPasser;
    OnConfigPass configPasser;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment; the
     * inbox message onPrepared posts its widget updates here.
     */
    private Handler handlerVoiceMessage = new Handler();

    private Runnable runnableOK;

    /**
     * Create a new instance of ProfileViewFragment, passing the list position,
     * account id/type, search results flag and parcelable as arguments.
     */
    public static Fragment newInstance(FragmentActivity activity, int position, String account_id, String account_type, boolean  useSearchResults, AccountParcelable accountParcelable) {

        Bundle args = new Bundle();
        args.putInt(POSITION, position);

        // Null values are left out of the bundle, so they read back as null; onCreateView treats a
        // missing id, type and parcelable as the list-position case.
        if (account_id != null)
            args.putString(ACCOUNT_ID, account_id);
        if (account_type != null)
            args.putString(ACCOUNT_TYPE, account_type);
        if (accountParcelable != null)
            args.putParcelable(ACCOUNT_PARCELABLE, accountParcelable);

        args.putBoolean(USE_SEARCH_RESULTS, useSearchResults);

        // Fragment.instantiate creates the fragment through its no-argument constructor and
        // attaches args, so the system can recreate it later from the same bundle.
        return Fragment.instantiate(activity, ProfileViewFragment.class.getName(), args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the host activity's isLaunchedFromNewMessages
        if(getActivity() instanceof ProfileActivity){
            // Copied here because onCreateView's loaders and the greeting onPrepared read it; for
            // hosts other than ProfileActivity it stays false.
            isLaunchedFromNewMessages = ((ProfileActivity)getActivity()).isLaunchedFromNewMessages;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container nothing is inflated and no field is set up, so the view fields
        // stay null; mediaPlayerStop and ivrMessagePlayerStop check for that.
        if (container == null) {return null;}

        // inflate the profile layout
        root = (RelativeLayout) inflater.inflate(R.layout.profile_view_fragment, container, false);

        // get extra info given to the fragment arguments
        int position     = getArguments().getInt(POSITION);
        String account_id = getArguments().getString(ACCOUNT_ID);
        String account_type = getArguments().getString(ACCOUNT_TYPE);
        boolean useSearchResults = getArguments().getBoolean(USE_SEARCH_RESULTS);
        boolean isLaunchedFromBlockedUsers = false;
        // Only a ProfileActivity host can mark the launch as coming from the blocked users list.
        if(getActivity() instanceof ProfileActivity){
            isLaunchedFromBlockedUsers = ((ProfileActivity)getActivity()).isLaunchedFromBlockedUsers;
        }
        accountParcelable = (AccountParcelable) getArguments().getParcelable(ACCOUNT_PARCELABLE);

        // Source priority: search results first, then the blocked users list, then the general
        // list on the application object.
        if( useSearchResults ){ // search results
            listItems = ((MyApplication)getActivity().getApplication()).searchResults;
        }else if(isLaunchedFromBlockedUsers){ // blocked users list
            listItems = BlockedUsersActivity.listItems;
        }else{ // otherwise use generic results
            listItems = ((MyApplication)getActivity().getApplication()).listItems;
        }

        // The position is used only when nothing else identifies the account. Example: position 5
        // with a three-entry list throws IndexOutOfBoundsException, which is logged;
        // currentProfile stays null and, with no parcelable either, the id branch below runs with
        // a null id and type.
        if ((account_id==null && account_type==null) && accountParcelable==null ){
            try{
                if (listItems != null) {
                    currentProfile = listItems.get(position);
                }
            }catch (IndexOutOfBoundsException e){
                Log.d(TAG, "IndexOutOfBoundsException", e); // show empty
            }
        }

        // When external storage is not writable, both image caches are cleared; imageLoader is
        // only assigned on this path.
        if (!Utils.isExternalStorageWritable() ){
        	  imageLoader = ((MyApplication)getActivity().getApplication()).getImageLoader();
        	  imageLoader.clearDiscCache();
    		  imageLoader.clearMemoryCache();
        }
        
        display = getActivity().getWindowManager().getDefaultDisplay();
        
        profileBottomPanel =(ViewGroup) root.findViewById(R.id.profile_bottom_panel);
        profileStatusMessage=(TextView) root.findViewById(R.id.profile_status_message);
        profileChat = (ImageButton) root.findViewById(R.id.profile_chat);
		profileNewMessages = (TextView) root.findViewById(R.id.new_messages_badge);

        profileIVRVoiceMessage = (ImageButton) root.findViewById(R.id.profile_ivr_voice_message);
        profileIVRLiveConnect = (ImageButton) root.findViewById(R.id.profile_ivr_live_connect);
        voiceGreeting = (CustomWidgetProgressBar) root.findViewById(R.id.profile_voice_greeting);
        ivrVoiceMessage = (CustomWidgetProgressBar) root.findViewById(R.id.profile_ivr_voice_inbox_message);
        video = (ImageButton) root.findViewById(R.id.profile_video);

		picturesVerticalViewPager = (VerticalViewPager) root.findViewById(R.id.profile_picture_pager);
		picturesVerticalViewPager.setOffscreenPageLimit(OFFSCREEN_PAGE_LIMIT);

        multiPictureIndicator = (CirclePageIndicator) root.findViewById(R.id.titles);

        noInternet = getResources().getString(R.string.no_internet);

        profileChat.setOnTouchListener(new ButtonHighlighterOnTouchListener(profileChat));
        profileIVRVoiceMessage.setOnTouchListener(new ButtonHighlighterOnTouchListener(profileIVRVoiceMessage));
        profileIVRLiveConnect.setOnTouchListener(new ButtonHighlighterOnTouchListener(profileIVRLiveConnect));
        video.setOnTouchListener(new ButtonHighlighterOnTouchListener(video));
        
        profilePicture = (ImageView) root.findViewById(R.id.profile_picture);
        profilePictureLinearLayout = (RelativeLayout) root.findViewById(R.id.profile_picture_linear_layout);
        
        topToBottom =  AnimationUtils.loadAnimation(getActivity(), R.anim.layout_top_to_bottom_slide);
        bottomToTop =  AnimationUtils.loadAnimation(getActivity(), R.anim.layout_bottom_to_top_slide);
        rightToLeft =  AnimationUtils.loadAnimation(getActivity(), R.anim.layout_right_to_left_slide);
        leftToRight =  AnimationUtils.loadAnimation(getActivity(), R.anim.layout_left_to_right_slide);
        
        fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
       
        // get the screen width and height
        display.getWidth();
        xheight = display.getHeight();
        
        height10 = xheight * 0.10;
        height80 = xheight * 0.80;

        if (getActivity() instanceof LiveConnectionActivity) {
            height70 = xheight * 0.20;
        } else {
            height70 = xheight * 0.50;
        }

        // Both panels play their opening slide as soon as the view is built.
        profileBottomPanel.startAnimation(bottomToTop);
        profileRightPanel = (LinearLayout) root.findViewById(R.id.profile_right_panel);
        profileRightPanel.startAnimation(rightToLeft);
        
        // disable touch event for profileRightPanel
        profileRightPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true marks every touch on the right panel as handled, so the panel's
                // own touch handling never runs.
                return true;
            }
        });

        profilePictureMask = (LinearLayout) root.findViewById(R.id.profile_picture_mask);
        // Setting a null click listener still makes the mask clickable, so it takes clicks without
        // doing anything.
        profilePictureMask.setOnClickListener(null);
        voiceGreeting.setOnClickListener(new VoiceGreetingOnClickListener());
        ivrVoiceMessage.setOnClickListener(new IvrMessageOnClickListener());
        
        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {    
                Log.i(TAG, "video: " + accountParcelable);
                // The click assumes accountParcelable is non-null and its video value parses as a
                // URI; startActivity throws ActivityNotFoundException when no app handles
                // video/mp4 for that URI.
                Intent videoByID = new Intent(Intent.ACTION_VIEW);
                videoByID.setDataAndType(Uri.parse(accountParcelable.getVideo()),"video/mp4");
                getActivity().overridePendingTransition(R.anim.slide_bottom_in, R.anim.slide_bottom_out);
                startActivity(videoByID);
            }
        });
        
        // Three load paths: a list entry is turned into a parcelable carrying its position, a
        // passed parcelable is used as is, and otherwise the task gets the id and type. Only the
        // first two report a parcelable to the host at once.
        if (currentProfile != null) {
        	  AccountParcelable parcelable = Utils.createAccountParcelable(currentProfile, position);
            getProfileTask = new GetProfileTaskBloated(ProfileViewFragment.this, parcelable); //use bloatedapi
            getProfileTask.executeParallel("");
            passData(parcelable);
        }else if (accountParcelable != null ){ // already received parcelable
              getProfileTask = new GetProfileTaskBloated(ProfileViewFragment.this, accountParcelable); // use bloatedapi
            getProfileTask.executeParallel("");
            passData(accountParcelable);
        }else { //otherwise retrieve from the api
           // accountParcelable is null in this branch, so the id given to setAccountID and
           // executeParallel is the only account reference the task receives.
           getProfileTask = new GetProfileTaskBloated(ProfileViewFragment.this, accountParcelable);
           getProfileTask.setAccountID(account_id);
           getProfileTask.executeParallel(account_id, account_type);
        }

        return root;
    }

  /**
   * Pausing only stops and rewinds the players. Both players are released in onDestroy.
   */
  @Override
  public void onPause(){
    super.onPause();
    mediaPlayerStop();
    ivrMessagePlayerStop();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    mediaPlayerDestroy();
    // Releasing frees the native player; nulling the field lets later checks see that no message
    // player exists.
    if (ivrMessagePlayer != null) {
        ivrMessagePlayer.release();
        ivrMessagePlayer = null;
    }
  }

    /**
     * Required by UpdateableFragment; does nothing here.
     */
    @Override
    public void update() {

    }
    
    public void onClick(View view) {
    // No view id is handled, so every click routed here only logs a warning.
    switch (view.getId()) {
        default:
          Log.w(TAG, "No action defined for onClick!");
          break;
    }
  }
    
  /**
   * Stops the greeting by pausing and seeking to the start rather than calling stop(), which
   * leaves the player prepared so a later start() can play it without preparing again; the message
   * widget is re-enabled if shown. Any exception from the player is swallowed.
   */
  private void mediaPlayerStop(){

      if (voiceGreeting == null) {
          return;
      }

      if ((mediaPlayer != null && mediaPlayer.isPlaying())) {
          try {
              voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_COMPLETE);
              mediaPlayer.pause();
              mediaPlayer.seekTo(0);
              voiceGreeting.resetBarPosition(0);

              if(ivrVoiceMessage.getVisibility() == View.VISIBLE) {
                  ivrVoiceMessage.setEnabled(true);
              }
          }catch (Exception e){

          }
      }
  }

  private void mediaPlayerDestroy(){

      if (voiceGreeting == null) {
          return;
      }

      // detach the player from the progress widget before releasing it
      voiceGreeting.setmCurrentMP(null);
      if (mediaPlayer != null) {
          mediaPlayer.release();
          mediaPlayer = null;
      }
  }

  /**
   * Mirror of mediaPlayerStop for the message player, re-enabling the greeting widget when it is
   * visible.
   */
  private void ivrMessagePlayerStop(){

      if(ivrVoiceMessage == null){
          return;
      }

      if ((ivrMessagePlayer != null && ivrMessagePlayer.isPlaying())){
          try {
              ivrVoiceMessage.setIState(CustomWidgetProgressBar.CWPB_COMPLETE);
              ivrMessagePlayer.pause();
              ivrMessagePlayer.seekTo(0);
              ivrVoiceMessage.resetBarPosition(0);

              if(voiceGreeting.getVisibility() == View.VISIBLE) {
                  voiceGreeting.setEnabled(true);
              }
          }catch (Exception e){

          }
      }
  }

  /**
   * True only when both panels are VISIBLE; GONE or INVISIBLE on either gives false.
   */
  public boolean isShowingControlPanel(){
    return profileBottomPanel.getVisibility() == View.VISIBLE && profileRightPanel.getVisibility() == View.VISIBLE;
  }

  /**
   * Runs okRunnable only when the profile held in AppData already has a greeting, judged by
   * Utils.isEmptyResult on ivrGreet(). Otherwise a dialog offers to open VoiceGreetingActivity in
   * RECORD mode, and okRunnable is not run on either button.
   */
  public void checkIfOKToRecord(String alertTitle, String alertMessage, final Runnable okRunnable, final int action){

	if (Utils.isEmptyResult(AppData.getInstance().userProfile.ivrGreet())) {
		  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	      // set dialog message
	      builder.setTitle(alertTitle)
			.setMessage(alertMessage)
			.setCancelable(true)
			.setNegativeButton("No, Thanks", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			}).setPositiveButton("Yes, Please", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// just go to the greeting screen
					Intent intent = new Intent (getActivity(), VoiceGreetingActivity.class);
					intent.putExtra("voiceGreetingMode", VoiceGreetingActivity.VoiceGreeting.RECORD);
					ProfileViewFragment.this.startActivity(intent);
				}
			});

	      AlertDialog dialog = builder.create();
	      // show it
	      dialog.show();
	}else{
		if (okRunnable != null){
			okRunnable.run();
		}
	}
  }

    /**
     * Builds the picture pager's adapter from accountParcelable, so it must run after that field
     * holds the loaded account.
     */
    public void setupPictures(){
    	PagerAdapter pagerAdapter;

        	pagerAdapter =  new ProfilePictureFragmentAdapter(getActivity(), getChildFragmentManager(), accountParcelable);
        	picturesVerticalViewPager.setAdapter(pagerAdapter);

    	// Each pager touch goes to a GestureDetector with ProfilePictureGestureListener; returning
    	// false lets the pager still handle the swipe itself.
    	final GestureDetector tapGestureDetector = new GestureDetector(getActivity(), new ProfilePictureGestureListener(this));
    	picturesVerticalViewPager.setOnTouchListener(new View.OnTouchListener() {  
    	    public boolean onTouch(View view, MotionEvent motionEvent) {
    	        tapGestureDetector.onTouchEvent(motionEvent);
    	        return false;
    	    }
    	});
    	    	
    	picturesVerticalViewPager.getCurrentItem();
    	pagerAdapter.notifyDataSetChanged();
    }
  
 
  
  /**
   * Opening the bottom panel turns swiping between profiles off and sends the host a config with
   * showControlPanel true.
   */
  public void showBottomPanel(){
      profileBottomPanel.startAnimation(bottomToTop);
      profileBottomPanel.setVisibility(View.VISIBLE);

      swipeToNextProfile = false;

      showControlPanel = true;
      ProfileActivity.ProfileActivityConfig config = new ProfileActivity.ProfileActivityConfig();
      config.setShowControlPanel(true);

      passConfig(config);
  }

  /**
   * Closing restores swiping unless noSwipeForInboxMessages is set, re-enables the picture
   * indicator, and tells the host the control panel is hidden.
   */
  public void closeBottomPanel(){
      profileBottomPanel.startAnimation(topToBottom);
      profileBottomPanel.setVisibility(View.GONE);
          if( noSwipeForInboxMessages ){ // disable swiping
              swipeToNextProfile = false;
          } else { // let swiping be enabled by default
              swipeToNextProfile = true;
          }
          multiPictureIndicator.setEnabled(true);

      showControlPanel = false;
      ProfileActivity.ProfileActivityConfig config = new ProfileActivity.ProfileActivityConfig();
      config.setShowControlPanel(false);

      passConfig(config);
  }

  public void showRightPanel(){
    profileRightPanel.startAnimation(rightToLeft);
    profileRightPanel.setVisibility(View.VISIBLE);
  }

  public void closeRightPanel(){
    profileRightPanel.startAnimation(leftToRight);
    profileRightPanel.setVisibility(View.GONE);
  }

  /**
   * Resets the unread badge text to zero and hides it.
   */
  public void resetNewMessages(){
      profileNewMessages.setText("0");
      profileNewMessages.setVisibility(View.GONE);
  }

  public boolean getThisProfileIsBlocked(){
	  return thisProfileIsBlocked;
  }
  
  public void setThisProfileIsBlocked(boolean status){
	  thisProfileIsBlocked = status;
  }
  
  /**
   * The dialog lists whatever getMediaMenuOptions returns and hands the chosen index to
   * mediaMenuOptionPressed, which interprets it by the menu's length.
   */
  public void openMoreOption(final AccountParcelable aParcelable){
	  final CharSequence[] menuOptions = getMediaMenuOptions(aParcelable.hasPrivatePicture());
	  AlertDialog.Builder builder = new AlertDialog.Builder(ProfileViewFragment.this.getActivity());
	  
	  // set dialog message
	  builder.setCancelable(true);
	  builder.setNegativeButton("Cancel", null);
	  builder.setTitle(String.format("What would you like to do with %s ?", aParcelable.getProfileName()));
	  builder.setItems(menuOptions, new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface interface1, int selectedOption) {
			  mediaMenuOptionPressed(menuOptions, selectedOption);
		  }					
	  });
	  
	  AlertDialog blockDialog = builder.create();
	  // show it
	  blockDialog.show();
  }
  
  /**
   * Both branches return the same one-entry array, Block or Unblock depending on
   * thisProfileIsBlocked, so the menu shown by openMoreOption has a single item.
   */
  private CharSequence[] getMediaMenuOptions(boolean hasPrivatePicture){
	  String blockTitle = ((this.thisProfileIsBlocked) ? "Unblock" : "Block");
	  boolean unlockFoldersTitle = this.isMyPrivatePhotosLocked;

	  if (hasPrivatePicture && accountParcelable != null && !accountParcelable.getUnlockedMeBoolean()){
		  return new CharSequence[] {blockTitle};
	  }else{
		  return new CharSequence[] {blockTitle};
	  }

  }
  
  /**
   * With one entry, index 0 on a blocked profile starts DoProfileBlock with false straight away,
   * while an unblocked profile first goes through openBlockOption to pick a reason. With three
   * entries, 0 runs MyPrivatePhotos with UNLOCK or LOCK per isMyPrivatePhotosLocked and asks the
   * ProfileActivity host to reload that list index, 1 runs UNLOCKME and 2 starts DoProfileBlock.
   */
  private void mediaMenuOptionPressed(CharSequence menuOptions[], int option){
	  if (menuOptions.length == 3){	
		    switch (option) {
				case 0: 
					if (this.isMyPrivatePhotosLocked){
						new MyPrivatePhotos(this, MyPrivatePhotos.ActionType.UNLOCK, accountParcelable).execute();
						((ProfileActivity)getActivity()).setResultToReloadList(accountParcelable.getCurrentListItemsIndex());
					}else{
						new MyPrivatePhotos(this, MyPrivatePhotos.ActionType.LOCK, accountParcelable).execute();
						((ProfileActivity)getActivity()).setResultToReloadList(accountParcelable.getCurrentListItemsIndex());
					}
					break;
				case 1: new MyPrivatePhotos(this, MyPrivatePhotos.ActionType.UNLOCKME, accountParcelable).execute(); break;
				case 2: if (this.thisProfileIsBlocked) {
								new DoProfileBlock(this, accountParcelable, false).execute();
					}else{
								new DoProfileBlock(this, accountParcelable, false).execute();
					}
				break;
			}	
	  }else if (menuOptions.length == 1){
			if ((option == 0)){ 
				if (this.thisProfileIsBlocked){
					new DoProfileBlock(this, accountParcelable, false).execute();
				}else{
					openBlockOption(accountParcelable);
				}
			}
	  }
  }
  
  /**
   * The reason list starts with its first entry checked. The Block button passes true to
   * DoProfileBlock for an unblocked profile and false when it is already blocked; the parameter
   * shadows the accountParcelable field.
   */
  public void openBlockOption(final AccountParcelable accountParcelable){
	  final CharSequence blockOptions[] = new CharSequence[] {"Not interested", "Spam", "Abusive user"};
	final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    // set dialog message
	  builder.setCancelable(true);
	  builder.setTitle(String.format("Select A Reason To Block %s", accountParcelable.getProfileName()));
	  builder.setSingleChoiceItems(blockOptions, 0, new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int which) {
		  }					
	  });
	  builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int which) {
			  dialog.cancel();
		  }					
	  });
	
	  builder.setPositiveButton("Block", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int which) {
			  if (thisProfileIsBlocked){
			      new DoProfileBlock(ProfileViewFragment.this, accountParcelable, false).execute();
			  }else{
			      new DoProfileBlock(ProfileViewFragment.this, accountParcelable, true).execute();
			      }
		  }					
	  });
	
	  AlertDialog blockDialog = builder.create();
	  // show it
	  blockDialog.show();
  }

	/**
	 * Creates the greeting player and sets its source, but nothing in this method prepares it; the
	 * greeting click listener calls prepareAsync while the widget reports not prepared.
	 */
	public void loadVoiceGreeting(final AccountParcelable accountParcelable){
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		String voiceGreetingUri = accountParcelable.getGreeting();

		// no greeting to play
		if(voiceGreetingUri == null) {
            return;
        }

        // A cached local copy of the greeting is preferred over streaming the URI.
        FileCache fileCache = new FileCache(getActivity().getApplication());
        File file = fileCache.getFile(voiceGreetingUri);
		try {
			if (file != null && file.exists()){
				Log.d(TAG, "[greeting] found voice greeting in local cache: " + file.getAbsolutePath());
                mediaPlayer.setDataSource(file.getAbsolutePath());
			}else{
				Log.d(TAG, "[greeting] found no voice greeting in local cache, getting from the server");
				mediaPlayer.setDataSource(voiceGreetingUri);
			}
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		voiceGreeting.setmCurrentMP(mediaPlayer);
		mediaPlayer.setOnBufferingUpdateListener(voiceGreeting);
		mediaPlayer.setOnInfoListener(voiceGreeting);

		// Auto-play is decided with the static ProfileActivity.notFirstTime, shared by every
		// profile fragment. Whichever of the first three branches runs sets that flag, and only
		// the first branch can start playback, so at most one preparation per cleared flag plays
		// on its own.
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				PreferencesSettings preferencesSettings = AppData.getInstance().preferencesSettings;
				
				if (preferencesSettings != null){
					autoPlayGreeting = preferencesSettings.getBoolForKey("autoPlayGreeting");
					Log.i(TAG, "autoPlayGreeting: " + autoPlayGreeting);
				}
				
				voiceGreeting.setmCurrentMP(mp);
				voiceGreeting.setMax(mp.getDuration());

                Log.d(TAG, "[mediaplayer] notFirstTime: " + ProfileActivity.notFirstTime);
				ViewPager  pager = null;
				if (getActivity() instanceof ProfileActivity){
					pager = ((ProfileActivity)getActivity()).profileViewPager;
				}
				// Example: flag false, not an app profile, not from new messages, list index 2
				// equal to the pager's current item 2 and autoPlayGreeting true gives mp.start();
				// a neighbouring fragment prepared afterwards finds the flag true and ends in
				// CWPB_DEFAULT.
				if ((ProfileActivity.notFirstTime == false) && !accountParcelable.isAppGuys() && !isLaunchedFromNewMessages){
					voiceGreeting.setEnabled(true);
					voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_PLAYING);
					if (pager != null && accountParcelable.getCurrentListItemsIndex() == pager.getCurrentItem() && ProfileActivity.notFirstTime == false){
						Log.i(TAG, "3. mediaPlayer.start()");
						if (autoPlayGreeting){
							mp.start();
						}else{
							voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_DEFAULT);
						}
					}else{
						voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_DEFAULT);
					}
					ProfileActivity.notFirstTime = true;
				}else if ((isLaunchedFromNewMessages == false) && (ProfileActivity.notFirstTime == false)){
					voiceGreeting.setEnabled(true);
					voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_DEFAULT);
					Log.i(TAG, "2. mediaPlayer.start()");
					ProfileActivity.notFirstTime = true;
				}else if (isLaunchedFromNewMessages == false && accountParcelable.isAppGuys()){
						voiceGreeting.setEnabled(true);
						voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_PLAYING);
						if (pager != null && accountParcelable.getCurrentListItemsIndex() == pager.getCurrentItem() && ProfileActivity.notFirstTime == false){
							Log.i(TAG, "1. mediaPlayer.start()");
							if (autoPlayGreeting){
								mediaPlayer.start();
							}else{
								voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_DEFAULT);
							}
						}else{
							voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_DEFAULT);
						}
						ProfileActivity.notFirstTime = true;
				}else{	
					voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_DEFAULT);
				}
				// Marks the widget prepared so the next click starts playback directly instead of
				// preparing again.
				voiceGreeting.setPrepared(true);
			}
		});

		// When the greeting ends, the message widget, disabled while the greeting played, is
		// enabled again.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {	
			public void onCompletion(MediaPlayer mp) {
				voiceGreeting.onCompletion(mp);
				ivrVoiceMessage.setEnabled(true);
			}
		});

		// reset() returns the player to the idle state, so it needs a new data source before it
		// can play; returning false makes MediaPlayer also call the completion listener, which
		// re-enables the message widget.
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
		      public boolean onError(MediaPlayer mp, int what, int extra) {
		    	  Log.e(TAG, "mediaPlayer.onErrorListener -> " + what);
		          Log.e("CustomWidgetProgressBar", "mediaPlayer.onErrorListener -> " + what + ":" + extra);
		    	  mp.reset();
		    	  voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_DEFAULT);
		          return false;
		       }
		});
	}
	
	/**
	 * Replaces any existing message player with a fresh one for voiceMessageURI and keeps the
	 * widget disabled until onPrepared enables it. The player is prepared asynchronously and plays
	 * as soon as it is ready, except when the profile was opened from new messages with swiping
	 * disabled, where the widget is only shown enabled in its default state.
	 */
	public void loadVoiceMessage(final String voiceMessageURI){
    	if (ivrMessagePlayer != null) {
    		ivrMessagePlayer.release();
    	}
    	ivrMessagePlayer = new MediaPlayer();
    	ivrVoiceMessage.setmCurrentMP(ivrMessagePlayer);
        ivrVoiceMessage.setEnabled(false);
        ivrVoiceMessage.setVisibility(View.VISIBLE);

        ivrMessagePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        FileCache fileCache = new FileCache(getActivity().getApplication());
        File file = fileCache.getFile(voiceMessageURI);
        try {
    		if (file != null && file.exists()){
    			Log.d(TAG, "[voiceMessage] found voiceMessage in local cache: " + file.getAbsolutePath());
                ivrMessagePlayer.setDataSource(file.getAbsolutePath());
    		}else{
    			Log.d(TAG, "[voiceMessage] found no voiceMessage in local cache, getting from the server");
        		ivrMessagePlayer.setDataSource(voiceMessageURI);
    		}
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
        ivrMessagePlayer.setOnBufferingUpdateListener(ivrVoiceMessage);
        ivrMessagePlayer.setOnInfoListener(ivrVoiceMessage);

        // Completion re-enables the greeting widget, which onPrepared disabled while the message
        // played.
        ivrMessagePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                ivrVoiceMessage.onCompletion(mp);
                voiceGreeting.setEnabled(true);
            }
        });

        // Same reset and completion hand-off as the greeting player, plus an offline popup;
        // getActivity() is dereferenced, so the fragment must still be attached.
        ivrMessagePlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "mediaPlayer.onErrorListener -> " + what);
                Log.e("CustomWidgetProgressBar", "ivrMessagePlayer.onErrorListener -> " + what + ":" + extra);
                mp.reset();
                ivrVoiceMessage.setIState(CustomWidgetProgressBar.CWPB_DEFAULT);
                ivrVoiceMessage.setEnabled(true);
                Utils.errorPopup(getActivity().getResources().getString(R.string.message_offline), getActivity());
                return false;
            }
        });

        // Playback starts at once; the enable and disable calls are posted to handlerVoiceMessage,
        // so they run in a later message on that handler's looper. After starting, the URI is
        // handed to FileLoader.put.
        ivrMessagePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(final MediaPlayer mp) {
                ivrVoiceMessage.setMax(mp.getDuration());
                ivrVoiceMessage.resetBarPosition(0, 0);
                mp.start();
                handlerVoiceMessage.post(new Runnable() {
                    public void run() {
                        voiceGreeting.setEnabled(false);
                        ivrVoiceMessage.setEnabled(true);
                        ivrVoiceMessage.setPrepared(true);
                    }
                });
                ivrVoiceMessage.setIState(CustomWidgetProgressBar.CWPB_PLAYING);
                FileLoader fl = new FileLoader(getActivity().getApplication());
                fl.put(voiceMessageURI);
            }
        });

        if ((isLaunchedFromNewMessages && noSwipeForInboxMessages)){
            voiceGreeting.setEnabled(true);
            ivrVoiceMessage.setEnabled(true);
            ivrVoiceMessage.setIState(CustomWidgetProgressBar.CWPB_DEFAULT);
        }else{
            ivrMessagePlayer.prepareAsync();
        }
    }  
	
  /**
   * Implemented by the host activity to receive the profile parcelable from passData.
   */
  public static interface OnDataPass{
    void onDataPass(AccountParcelable accountParcelable);
  }

  /**
   * Implemented by the host activity to receive panel state from showBottomPanel and
   * closeBottomPanel.
   */
  public static interface OnConfigPass{
    void onConfigPass(ProfileActivity.ProfileActivityConfig activityConfig);
  }
  
  /**
   * onAttach runs before onCreateView in the fragment lifecycle, so both callbacks are set by the
   * time onCreateView calls passData.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    dataPasser = (OnDataPass)activity;
    configPasser = (OnConfigPass)activity;
  }
  
  public void passData(AccountParcelable accountParcelable){
    // Calls straight into the host; throws NullPointerException if used before onAttach.
    dataPasser.onDataPass(accountParcelable);
  }

  public void passConfig(ProfileActivity.ProfileActivityConfig activityConfig){
    configPasser.onConfigPass(activityConfig);
  }


    /*
     * Handles the play/pause state of the voice greeting
     */
    private class VoiceGreetingOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            // Toggles the greeting. While playing, a click pauses and rewinds it and re-enables
            // the message widget. Otherwise an unprepared player is prepared asynchronously with
            // the widget showing buffering and onPrepared decides whether to start; if it does
            // not, the widget is still marked prepared, so the next click starts playback and
            // disables the message widget.
            if(mediaPlayer!=null) {
                Log.i("CustomWidgetProgressBar", "VoiceGreetingOnClickListener: Media Player State=" + mediaPlayer.toString());


                if (mediaPlayer.isPlaying()) {
                    try {
                        voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_COMPLETE);
                        mediaPlayer.pause();
                        mediaPlayer.seekTo(0);
                        voiceGreeting.resetBarPosition(0);

                        if(ivrVoiceMessage.getVisibility() == View.VISIBLE) {
                            ivrVoiceMessage.setEnabled(true);
                        }
                    }catch (Exception e){

                    }

                } else {
                    try {
                        voiceGreeting.resetBarPosition(0);

                        if(ivrVoiceMessage.getVisibility() == View.VISIBLE) {
                            ivrVoiceMessage.setEnabled(false);
                        }

                        if (!voiceGreeting.isPrepared()) {
                            voiceGreeting.setEnabled(false);
                            voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_LOADING_BUFFERING);
                            mediaPlayer.prepareAsync();
                        } else {
                            voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_PLAYING);
                            mediaPlayer.start();
                        }

                        if(ivrVoiceMessage.getVisibility() == View.VISIBLE) {
                            ivrVoiceMessage.setEnabled(false);
                        }
                    }catch (Exception e){
                        // Any exception here, such as prepareAsync on a player that never got a
                        // data source, shows a short centred toast and returns the widget to its
                        // enabled default state.
                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Cannot Play Greeting at this time", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_DEFAULT);
                        voiceGreeting.setEnabled(true);
                        return;
                    }


                }
            }else{
                Log.e(TAG,"VoiceGreetingOnClickListener: MediaPlayer is Null");
            }

        }
    }

    /*
     * Handles the play/pause state of the ivr voice message
     */
    private class IvrMessageOnClickListener implements View.OnClickListener {
        /**
         * Shadows the outer TAG, so log lines from this listener use their own tag.
         */
        private static final String TAG = "IvrMessageOnClickListener";
        @Override
        public void onClick(View view) {

            // Nothing happens until loadVoiceMessage has created a player. When not prepared, the
            // click rebuilds the player through loadVoiceMessage with accountParcelable's message
            // URI; when prepared it restarts the existing player. The greeting widget is
            // re-enabled here, and the message onPrepared later disables it while the message
            // plays.
            if(ivrMessagePlayer != null){
                if (ivrMessagePlayer.isPlaying()) {
                    ivrVoiceMessage.setIState(CustomWidgetProgressBar.CWPB_COMPLETE);
                    ivrMessagePlayer.pause();
                    ivrMessagePlayer.seekTo(0);
                    ivrVoiceMessage.resetBarPosition(0);
                    voiceGreeting.setEnabled(true);
                }else {

                    ivrVoiceMessage.resetBarPosition(0);

                    try {

                        if (!ivrVoiceMessage.isPrepared()) {
                            Log.d(TAG, "! ivrVoiceMessage.isPrepared()");
                            ivrVoiceMessage.setEnabled(false);
                            ivrVoiceMessage.setIState(CustomWidgetProgressBar.CWPB_LOADING_BUFFERING);
                            loadVoiceMessage(accountParcelable.getMessage());

                        } else {
                            Log.d(TAG, "ivrVoiceMessage.isPrepared()");
                            ivrVoiceMessage.setIState(CustomWidgetProgressBar.CWPB_PLAYING);
                            ivrMessagePlayer.start();
                        }
                        voiceGreeting.setEnabled(true);
                    } catch (Exception e) {

                    }
                }

            }else{
                Log.e(TAG, "ivrVoiceMessageOnClickListener: MediaPlayer is Null");
            }
        }
    }


}
