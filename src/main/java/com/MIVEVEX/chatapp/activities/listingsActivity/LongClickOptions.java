/*
 * Full-screen list dialog offering long-press actions in one of four modes set before it is
 * created: inbox, location update, hot list, or the default listings mode. The mode flags choose
 * the string array and title, and in the build the inbox flag is checked before location update,
 * which is checked before hot list. Each tapped row is routed to the listener the caller
 * registered for that row and mode, and an unset listener is simply skipped. The cancel button
 * dismisses the dialog, and also finishes the host activity when it was launched from the user's
 * own profile.
 */
package com.MIVEVEX.chatapp.activities.listingsActivity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.activities.ChatScreenActivity;
import com.MIVEVEX.chatapp.activities.ChatScreenActivity.ChatScreenExtraAdapter;

@SuppressLint("NewApi")
public class LongClickOptions extends DialogFragment implements View.OnClickListener {
    /**
     * Kept in a field so both the row handler and the cancel handler can dismiss it.
     */
    private Dialog dialog;
    private ListView mDialogListView;
    private Button mCancelButton;
    private TextView mTitleView;
    private ChatScreenActivity.ChatScreenExtraAdapter mItemsAdapter;
    public static final String EMAIL = "email";
    private SharedPreferences emailPreferences;
    private OpenChatListener openChatListener;
    private OpenProfileListener openProfileListener;
    private DeleteConversationListener deleteConservationListener;
    private UpdateByCityListener updateByCityListener;
    private UpdateListener updateListener;
    private UnHotListListener unHotListener;
    private BlockListener blockListener;
    private String accountName;
    /**
     * These flags are read only in onCreateDialog and its row handler, so they must be set before
     * the dialog is created.
     */
    private boolean launchFromInbox;
    private boolean locationUpdate;
    private boolean hotlist;
    private boolean myProfile;

    public LongClickOptions() {
        super();
    }
    
    public void setAccountName(String accountName) {
    	this.accountName = accountName; 
    }
    
    public void setLocationUpdate(boolean locationUpdate) {
    	this.locationUpdate = locationUpdate;
    }
    
    public void setLaunchFromInbox(boolean launchFromInbox) {
    	this.launchFromInbox = launchFromInbox;
    }
    
    public void setHotList(boolean hotlist) {
    	this.hotlist = hotlist;
    }
    
    public void setLauncedFromMyProfile(boolean myProfile) {
    	this.myProfile = myProfile;
    }

    @SuppressLint("NewApi")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_with_listview);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        dialog.setCanceledOnTouchOutside(true);
        mCancelButton = (Button) dialog.findViewById(R.id.dialog_media_cancel);
        mDialogListView = (ListView) dialog.findViewById(R.id.dialog_media_listview);
        mTitleView = (TextView) dialog.findViewById(R.id.dialog_media_title);
        if (launchFromInbox) {       	
        	String[] items = getResources().getStringArray(R.array.inbox_activity_long_click);
        	mItemsAdapter = new ChatScreenExtraAdapter(getActivity(), items);
        	if (accountName != null) {
        		// The title is the conversation_with string, a space and the account name. Without
        		// a name, the layout's own title stays.
        		String with = getResources().getString(R.string.conversation_with);
        		mTitleView.setText(with + " " + accountName);
        	}
        } else if (locationUpdate) {
        	emailPreferences = getActivity().getSharedPreferences(EMAIL, Context.MODE_PRIVATE);
        	mTitleView.setText("Update Location");
        	String[] items = getResources().getStringArray(R.array.location_update_choices);
        	// Appends the city saved by LocationCity, stored as " (Name)", to the second row. For
        	// example, " (Berlin)" follows that row's label. When nothing is saved, the empty
        	// default leaves the label unchanged.
        	if (emailPreferences.getString("city", "") != null)
        		items[1] += emailPreferences.getString("city", "");
        	mItemsAdapter = new ChatScreenExtraAdapter(getActivity(), items);
        } else if (hotlist) {
        	String[] items = getResources().getStringArray(R.array.hotlist_long_click);
        	mItemsAdapter = new ChatScreenExtraAdapter(getActivity(), items);
        	if (accountName != null)
        		mTitleView.setText(accountName);
        } else {
        	String[] items = getResources().getStringArray(R.array.listings_activity_long_click);
        	mItemsAdapter = new ChatScreenExtraAdapter(getActivity(), items);
        	if (accountName != null)
        		mTitleView.setText(accountName);
        }
        // One adapter serves every mode; only the items passed to it differ.
        mDialogListView.setAdapter(mItemsAdapter);

        mDialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long ed) {
				// Row 0 triggers the plain location update in location update mode and opens the
				// chat in every other mode.
				if (position == 0) {
					dialog.dismiss();
					if (locationUpdate) {
						if (updateListener != null)
							updateListener.onClick();
					} else if (openChatListener != null)
						openChatListener.onClick();
				} else if (position == 1) {
					// Row 1 depends on the mode: delete conversation, update by city, remove from
					// hot list, or open profile. The branch order matches the build above, so the
					// listener called matches the label shown.
					dialog.dismiss();
					if (launchFromInbox) {
						if (deleteConservationListener != null)
							deleteConservationListener.onClick();
					} else if (locationUpdate) {
						if (updateByCityListener != null) {
							updateByCityListener.onClick();
						}
					} else if (hotlist) {
						if (unHotListener != null)
							unHotListener.onClick();
					} else if (openProfileListener != null) {			
						openProfileListener.onClick();
					}
				} else if (position == 2) {
					// Row 2 calls the block listener in whatever mode shows a third row.
					if (blockListener != null)
						blockListener.onClick();
				}
			}
        });
        mCancelButton.setOnClickListener(this);
        return dialog;
    }
    
    /*
     * Called when the first choice is selected outside of the location update mode.
     */
	public void setOpenChatListener(OpenChatListener openChatListener) {
		this.openChatListener = openChatListener;
	}

	/**
	 * Each action has its own single-method interface, so callers register only the actions their
	 * mode's rows need.
	 */
	public interface OpenChatListener {
		public void onClick();
	}

	/*
	 * Called when the second choice is selected in the listings mode.
	 */
	public void setOpenProfileListener(OpenProfileListener openProfileListener) {
		this.openProfileListener = openProfileListener;
	}

	public interface OpenProfileListener {
		public void onClick();
	}
	
	/*
	 * Called when the second choice is selected in the inbox mode.
	 */
	public void setDeleteConversationListener(DeleteConversationListener deleteConservationListener) {
		this.deleteConservationListener = deleteConservationListener;
	}

	public interface DeleteConversationListener {
		public void onClick();
	}
	
	/*
	 * Called when the second choice is selected in the location update mode.
	 */
	public void setUpdateByCityListener(UpdateByCityListener updateByCityListener) {
		this.updateByCityListener = updateByCityListener;
	}

	public interface UpdateByCityListener {
		public void onClick();
	}
	
	/*
	 * Called when the first choice is selected in the location update mode.
	 */
	public void setUpdateListener(UpdateListener updateListener) {
		this.updateListener = updateListener;
	}

	public interface UpdateListener {
		public void onClick();
	}
	
	/*
	 * Called when the third choice is selected.
	 */
	public void setBlockListener(BlockListener blockListener) {
		this.blockListener = blockListener;
	}

	public interface BlockListener {
		public void onClick();
	}
	
	/*
	 * Called when the second choice is selected in the hot list mode.
	 */
	public void setUnHotListListener(UnHotListListener unHotListener) {
		this.unHotListener = unHotListener;
	}

	public interface UnHotListListener {
		public void onClick();
	}

    @Override
    public void onClick(View view) {
        // Cancel always closes the dialog. Finishing the activity happens only in my-profile mode,
        // and only while the fragment is still attached, since getActivity() returns null
        // otherwise.
        dialog.dismiss();
        if (myProfile && getActivity() != null) {
        	getActivity().finish();
        }
    }
}
