/*
 * Adapts a list of network accounts into rows of a listing screen, drawn either as grid tiles
 * (photo, status dot, name) or as list rows (photo, name, age and distance, status text and
 * several indicator icons). getView picks the layout by the Type given at construction, reuses
 * inflated rows through a ViewHolder kept in the row tag, and fetches photos with the shared
 * ImageLoader using options built once in the constructor. Every bind attaches fresh click and
 * long-click listeners that capture the row's position. The long-click dialogs can remove an
 * account from the shared items list and then call notifyDataSetChanged so the view redraws.
 */
package com.MIVEVEX.chatapp.lists;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.activities.ChatScreenActivity;
import com.MIVEVEX.chatapp.activities.ListingsActivity;
import com.MIVEVEX.chatapp.activities.ProfileActivity;
import com.MIVEVEX.chatapp.activities.listingsActivity.LongClickOptions;
import com.MIVEVEX.chatapp.activities.profileActivity.MyPrivatePhotos;
import com.MIVEVEX.chatapp.helpers.HomeScreenListItem;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.serverUtilities.BaseTask;
import com.MIVEVEX.chatapp.serverUtilities.DeleteListTask;
import com.MIVEVEX.chatapp.utils.ButtonHighlighterOnTouchListener;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetConnection;
import com.MIVEVEX.nl.services.NetResponse;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ListingsArrayAdapter extends ArrayAdapter<NetResponse.Account> {
	private static final boolean DEBUG = false;
	/**
	 * Chooses the row layout in getView: GRID inflates the tile layout and anything else takes the
	 * list-row path. Each constant's string value is the same text as its name.
	 */
	public enum Type {
		LIST("LIST"), GRID("GRID");
		private final String value;
		Type(String value) {
			this.value = value;
		}
		public String getValue(){ return value; }
	};
	private static final String TAG = "ListingsArrayAdapter";
	private final Context context;
	private final Type type;
	/**
	 * Shared loader passed in by the caller; clearImageCache empties its caches, so this affects
	 * every user of the same instance.
	 */
	private ImageLoader imageLoader;
	/**
	 * The same list object handed to the ArrayAdapter super constructor, so removing from it here
	 * also changes what getItem and getCount see; each removal is followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<NetResponse.Account> items;
	/**
	 * When true, list rows get the Block/Unblock long-click menu ahead of every other long-click
	 * choice, and profile screens opened from a row receive the launchedFromBlockedUsers extra.
	 */
	private boolean longClickToOpenBlockMenu = false;
	/**
	 * Read once from the AppData singleton when the adapter is built; getView uses it for the
	 * distance unit text.
	 */
	private UserProfile userProfile = AppData.getInstance().userProfile;
	/**
	 * Built once in the constructor and reused for every photo load, so the header map and caching
	 * choices are fixed for the adapter's lifetime.
	 */
	private DisplayImageOptions displayImageOptions;
	private ListingsActivity activity;	

	public ListingsArrayAdapter(Context mContext, int layoutResourceId,
			ArrayList<NetResponse.Account> pBlobs, Type pType,
			ImageLoader pImageLoader, ListingsActivity activity) {
		super(mContext, layoutResourceId, pBlobs);
		context = mContext;
		type = pType;
		imageLoader = pImageLoader;
		items = pBlobs;
		this.activity = activity;
		
		// Image requests carry an X-Access-Token header whose value comes from
		// userProfile.password(); the map reaches the downloader through extraForDownloader.
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-Access-Token", AppData.getInstance().userProfile.password());
		DisplayImageOptions.Builder displayImageOptionsBuilder = new DisplayImageOptions.Builder();
		displayImageOptionsBuilder.extraForDownloader(headers);
		displayImageOptionsBuilder.cacheOnDisc(true);
		displayImageOptionsBuilder.cacheInMemory(true);
		// Fades in over 1000 ms, and only for bitmaps fetched from the network; images coming from
		// the disc or memory cache appear at once.
		displayImageOptionsBuilder.displayer(new FadeInBitmapDisplayer(1000, true, false, false));
		// The same default icon is shown while a photo is loading and when the account has an
		// empty thumbnail URL.
		displayImageOptionsBuilder.showImageOnLoading(Utils.loadDefaultUserIconReverse());
		displayImageOptionsBuilder.showImageForEmptyUri(Utils.loadDefaultUserIconReverse());
		this.displayImageOptions = displayImageOptionsBuilder.build();

	}

	/**
	 * Gives the layout a touch listener that returns true for every event, so it consumes all
	 * touches and views beneath it receive none.
	 */
	public void setFilterMask(LinearLayout pLL) {
		pLL.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) { return true; }
		});
	}

	public void setLongClickToOpenBlockMenu(boolean pLongClickToOpenBlockMenu) {
		longClickToOpenBlockMenu = pLongClickToOpenBlockMenu;
	}

	public void clearImageCache() {
		imageLoader.clearDiscCache();
		imageLoader.clearMemoryCache();
	}

	/**
	 * Linear search that parses each account's string id with Integer.valueOf and compares it with
	 * the wanted int. It returns the first match, or null when nothing matches or the list is
	 * empty. An id that is not a decimal integer throws NumberFormatException out of the loop.
	 */
	public NetResponse.Account findAccountById(int accountId) { 
		NetResponse.Account a = null;
		for (NetResponse.Account account: items) {
			int id = Integer.valueOf(account.getAccount_id());
			if (id == accountId) {
				a = account;
				break;
			}
		}
		return a;
	}


	/**
	 * Binds one row. An inflated row is reused when the framework passes one in, and only a new
	 * row pays for findViewById through the holder. Listeners are replaced on every bind so that a
	 * recycled row acts on its current position and account rather than the one it showed before.
	 * List rows then run through every indicator and reset each one both ways, so nothing carries
	 * over from the previous account.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {

		View row = view;
		ViewHolder holder = null;
		NetResponse.Account currentProfile = null;
		// getItem throws IndexOutOfBoundsException when position lies beyond the current list
		// size. That case is logged, and the method hands back the view it was given without
		// binding anything.
		try { 
			currentProfile = getItem(position);
		} catch (IndexOutOfBoundsException e) {
			Log.d(TAG, "IndexOutOfBoundsException", e);
		}

		if (currentProfile == null) {
			return view;
		}

		if (type == Type.GRID) {
			if (row == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				// Inflated against the parent but not attached, so the grid's layout params apply
				// to the tile.
				row = inflater.inflate(R.layout .main_list_item_grid, parent, false);
				// A new row gets its click, highlight and long-click listeners here; the else
				// branch below installs replacements on a recycled row.
				ListingsOnClickListener ocl = new ListingsOnClickListener(context, position, this);
				ImageButton ib = (ImageButton)row.findViewById(R.id.main_list_item_photo);
				ImageView availabilityImage = (ImageView) row.findViewById(R.id.main_list_item_availability);
				TextView profileNameText = (TextView) row.findViewById(R.id.main_list_item_name);
				OpenDialogOnLongClickListener odocl = new OpenDialogOnLongClickListener(context, position, currentProfile, activity);
				holder = new ViewHolder();
				holder.gridPhoto = ib;
				holder.gridAvailabilityIcon = availabilityImage;
				holder.gridProfileName = profileNameText;
				row.setTag(holder);
				ib.setOnClickListener(ocl);
				ib.setOnTouchListener(new ButtonHighlighterOnTouchListener(ib));
				ib.setOnLongClickListener(odocl);
			} else {
				holder = (ViewHolder) row.getTag();
				ListingsOnClickListener ocl = new ListingsOnClickListener(context, position, this);
				OpenDialogOnLongClickListener odocl = new OpenDialogOnLongClickListener(context, position, currentProfile, activity);
				ImageButton iv = (ImageButton)row.findViewById(R.id.main_list_item_photo);
				iv.setOnClickListener(ocl);
				iv.setOnTouchListener(new ButtonHighlighterOnTouchListener(iv));
				iv.setOnLongClickListener(odocl);
			}
			String imageURL = currentProfile.getProfileThumbURL();
			holder.gridPhoto.setTag(imageURL);		
			imageLoader.displayImage(imageURL, holder.gridPhoto, displayImageOptions);
			// Status codes 0, 1 and 2 select the online, away and offline icons. For any other
			// code, non-app accounts get the online icon and app accounts leave the icon as it is.
			if (currentProfile.getStatusInt() == 0) {
				holder.gridAvailabilityIcon.setImageResource(R.drawable.icon_status_online);
			}else if(currentProfile.getStatusInt() == 1) {
				holder.gridAvailabilityIcon.setImageResource(R.drawable.icon_status_away);
			}else if(currentProfile.getStatusInt() == 2) {
				holder.gridAvailabilityIcon.setImageResource(R.drawable.icon_status_offline);
			} else {
				if(currentProfile.isAppGuys()) {
				}
				else {
					holder.gridAvailabilityIcon.setImageResource(R.drawable.icon_status_online);
				}
			}
			// A null or empty name clears the label, so a recycled tile does not keep the previous
			// account's name.
			if (currentProfile.getProfile_name() != null && !currentProfile.getProfile_name().equals("")) {
				holder.gridProfileName.setText(currentProfile.getProfile_name());
			} else {
				holder.gridProfileName.setText("");
			}
		} else {
			if (row == null) {
				Log.d("Loading", "List");
				LayoutInflater inflater = LayoutInflater.from(getContext());
				row = inflater.inflate(R.layout.list_listings, null);
				ListingsOnClickListener ocl = new ListingsOnClickListener(context, position, this);
				OpenDialogOnLongClickListener odocl = new OpenDialogOnLongClickListener(context, position, currentProfile, activity);
				// The whole row and the photo button both open the profile on click and the
				// long-click dialog on long press. Later in this method the row's long-click can
				// be swapped for a more specific menu.
				LinearLayout iv = (LinearLayout)row.findViewById(R.id.listRowView);
				iv.setOnClickListener(ocl);
				iv.setOnLongClickListener(odocl);				
				ImageButton ivProfileImage = (ImageButton) row.findViewById(R.id.profileImageButton);
				ImageView availabilityImage = (ImageView) row.findViewById(R.id.imageAvailability);
				ImageView iconBuddy = (ImageView) row.findViewById(R.id.iconBuddy);
				ImageView iconBuddyMe = (ImageView) row.findViewById(R.id.iconBuddyMe);
				ImageView ivrIcon = (ImageView) row.findViewById(R.id.iconVoiceGreeting);
				ImageView videoIcon = (ImageView) row.findViewById(R.id.iconVideo);
				ImageView blockedIcon = (ImageView) row.findViewById(R.id.iconBlocked);
				ImageView moreInfoIcon = (ImageView) row.findViewById(R.id.iconMoreInfo);
				TextView profileNameText = (TextView) row.findViewById(R.id.profileNameView);
				TextView ageAndDistanceText = (TextView) row.findViewById(R.id.ageAndDistance);
				TextView profileStatusText = (TextView) row.findViewById(R.id.profileStatusView);
				TextView ageAndDistance = (TextView) row.findViewById(R.id.ageAndDistance);
				holder = new ViewHolder();
				holder.profileIcon = ivProfileImage;
				holder.availabilityIcon = availabilityImage;
				holder.iconBuddy = iconBuddy;
				holder.iconBuddyMe = iconBuddyMe;
				holder.voiceGreeting = ivrIcon;
				holder.video = videoIcon;
				holder.profileNameText = profileNameText;
				holder.profileStatusText = profileStatusText;
				holder.ageAndDistanceText = ageAndDistanceText;
				holder.iconBlocked = blockedIcon;
				holder.iconMoreInfo = moreInfoIcon;
				holder.profileIcon.setOnClickListener(ocl);
				holder.profileIcon.setOnLongClickListener(odocl);
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
				ListingsOnClickListener ocl = new ListingsOnClickListener(context, position, this);
				OpenDialogOnLongClickListener odocl = new OpenDialogOnLongClickListener(context, position, currentProfile, activity);
				LinearLayout llv = (LinearLayout)row.findViewById(R.id.listRowView);
				llv.setOnClickListener(ocl);
				llv.setOnLongClickListener(odocl);					
				ImageButton iv = (ImageButton) row.findViewById(R.id.profileImageButton);
				iv.setOnTouchListener(new ButtonHighlighterOnTouchListener(iv));
				iv.setOnClickListener(ocl);
				iv.setOnLongClickListener(odocl);
			}
			String metricString = userProfile.metricString();
			if (currentProfile == null) {
				Log.i(TAG, "What?????");
			}

			// A null or empty name shows "(no name)" instead.
			if (currentProfile.getProfile_name() != null && !currentProfile.getProfile_name().equals("") && holder.profileNameText != null) {
				holder.profileNameText.setText(currentProfile.getProfile_name());
			} else {
				holder.profileNameText.setText("(no name)");
			}
			// Example: a 25-year-old app account at distance 3 reads "25 yrs - 3 " plus the unit.
			// At age 18 or under the prefix is empty, and non-app accounts show only the distance
			// and unit.
			String ageAndDistance = "";
			try {
				int age = currentProfile.getAge();
				ageAndDistance = age > 18 ? (Integer.toString(age) + " yrs - ") : "";
				// only app users get the age prefix
				ageAndDistance = currentProfile.isAppGuys() ? ageAndDistance + currentProfile.getDistance() + " " + metricString : currentProfile.getDistance() + " " + metricString;
			} catch (NumberFormatException e) {
				// Reached when the age or distance lookup throws NumberFormatException. Distance
				// and unit are appended to whatever text was built before the throw, and both arms
				// of the conditional give the same text. The finally block writes the label on
				// every path.
				ageAndDistance += currentProfile.isAppGuys() ? currentProfile.getDistance() + " " + metricString : currentProfile.getDistance() + " " + metricString;
			}
			finally {
				holder.ageAndDistanceText.setText(ageAndDistance);
			} 

			// A null or empty status message clears the text so a recycled row shows no stale
			// status.
			if (currentProfile.getStatus_message() != null && !currentProfile.getStatus_message().equals("")) {
				holder.profileStatusText.setText(currentProfile.getStatus_message());
			} else {
				holder.profileStatusText.setText("");
			}

			// Only app accounts have a thumbnail to load. Every other account shows the built-in
			// silhouette, and a recycled row drops the load of the picture it showed before.
			if(currentProfile.isAppGuys()) {
				String imageURL = currentProfile.getProfileThumbURL();
				holder.profileIcon.setTag(imageURL);
				imageLoader.displayImage(imageURL, holder.profileIcon, displayImageOptions);	
			}
			else {
				int rand = position % 3;
				// Cancelling the pending load keeps an earlier, slower download from landing on
				// this view after the silhouette has been set.
				imageLoader.cancelDisplayTask(holder.profileIcon);
				holder.profileIcon.setImageResource(Utils.loadChatlineSilhouetteReverse());
			}
			if (currentProfile.getStatusInt() == 0) {
				holder.availabilityIcon.setImageResource(R.drawable.icon_status_online);
			}else if(currentProfile.getStatusInt() == 1) {
				holder.availabilityIcon.setImageResource(R.drawable.icon_status_away);
			}else if(currentProfile.getStatusInt() == 2) {
				holder.availabilityIcon.setImageResource(R.drawable.icon_status_offline);
			} else {
				if(currentProfile.isAppGuys()) {
				}
				else {
					holder.availabilityIcon.setImageResource(R.drawable.icon_status_online);
				}
			}

			if (currentProfile.getHasIVRGreetBoolean()) {
				holder.voiceGreeting.setVisibility(View.VISIBLE);
			} else {
				holder.voiceGreeting.setVisibility(View.GONE);
			}
			
			if (currentProfile.getHasVideo()) {
				holder.video.setVisibility(View.VISIBLE);
			} else {
				holder.video.setVisibility(View.GONE);
			}

			// Only the exact string "1" counts as hotlisted; null or any other value shows the
			// not-hotlisted icon. The check below for the account having hotlisted the user
			// follows the same rule.
			if (currentProfile.getHotlist() != null) {
				if (currentProfile.getHotlist().equals("1")) {
					holder.iconBuddy.setImageResource(R.drawable.icon_buddy);
				} else {
					holder.iconBuddy.setImageResource(R.drawable.icon_buddy_not);
				}
			} else {
				holder.iconBuddy.setImageResource(R.drawable.icon_buddy_not);
			}

			if (currentProfile.getHotlist_me() != null) {
				if (currentProfile.getHotlist_me().equals("1")) {
					holder.iconBuddyMe.setImageResource(R.drawable.icon_buddy_me);
				} else {
					holder.iconBuddyMe.setImageResource(R.drawable.icon_buddy_me_not);
				}
			} else {
				holder.iconBuddyMe.setImageResource(R.drawable.icon_buddy_me_not);
			}


			// The blocked icon is visible only for the string "1"; null or any other value hides
			// it.
			if (currentProfile.getBlocked() != null) {
				if (currentProfile.getBlocked().equals("1")) {
					holder.iconBlocked.setVisibility(View.VISIBLE);
				} else {
					holder.iconBlocked.setVisibility(View.GONE);
				}
			} else {
				holder.iconBlocked.setVisibility(View.GONE);
			}

			if (currentProfile.getHasMoreInfo()) {
				holder.iconMoreInfo.setVisibility(View.VISIBLE);
			} else {
				holder.iconMoreInfo.setVisibility(View.GONE);
			}
			LinearLayout ll = (LinearLayout) row.findViewById(R.id.listRowView);	
			// Only one long-click menu is installed per row, checked in this order: block menu,
			// deletable (unlock requests), un-hotlistable, lockable. If none apply, the
			// OpenDialogOnLongClickListener installed above stays in place.
			if(longClickToOpenBlockMenu) {
				ll.setOnLongClickListener(new BlockOnLongClickListener(context, position));
			}
			else if(currentProfile.isDeletable()) {
				ll.setOnLongClickListener(new UnlockRequestOnLongClickListener(context, position, currentProfile, this));
			}
			else if(currentProfile.isUnHotlistable()) {
				ll.setOnLongClickListener(new UnHotlistableOnLongClickListener(context, position, currentProfile, this, activity));
			}
			else if(currentProfile.isLockable()) {
				ll.setOnLongClickListener(new LockableOnLongClickListener(context, position, currentProfile, this));
			}
		}
		return row;
	}

	/**
	 * An inner class, so it reads the adapter's getItem and longClickToOpenBlockMenu when the
	 * click happens rather than at bind time.
	 */
	private class ListingsOnClickListener implements View.OnClickListener {
		private final Context context;
		private final int position;
		private final ListingsArrayAdapter adapter;

		public ListingsOnClickListener(Context pContext, int position, ListingsArrayAdapter pAdapter) {
			this.context = pContext;
			this.position = position;
			this.adapter = pAdapter;

		}

		@Override
		public void onClick(View v) {
			Log.d("Clicked", "ClickedFirst");

			// The item is looked up by the captured position at click time, so the position must
			// still be valid in the list.
			NetResponse.Account item = getItem(position);
			Intent intent = new Intent(context, ProfileActivity.class);
			intent.putExtra("accountParcelable", Utils.createAccountParcelable(item, position));
			// App accounts open their profile without swipe-to-next; all other accounts open with
			// it enabled.
			if(item.isAppGuys()) {
				intent.putExtra("swipeToNextProfile", false);
			}
			else {
				intent.putExtra("swipeToNextProfile", true);
			}
			// Accounts that carry any of the unlock-request, lock or un-hotlist actions also get
			// noSwipe and isLaunchedFromUnlockRequests.
			if(item.isDeletable() || item.isLockable() || item.isUnHotlistable()) {
				intent.putExtra("noSwipe", true);
				intent.putExtra("isLaunchedFromUnlockRequests", true);
			}
			if (longClickToOpenBlockMenu) {
				Log.i("ListingsArrayAdapter","launchedFromBlockedUsers");

				intent.putExtra("launchedFromBlockedUsers", true); 
			}
			((Activity) context).startActivityForResult(intent, 3);
			((Activity) context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}

	/**
	 * Indices in each menu array must match the which values tested in the matching dialog
	 * handler: for example, 0 always means Open. Reordering an entry changes which action runs.
	 */
	private final static CharSequence[] ContextMenuUnlockRequests = { "Open", "Delete", "Unlock" };
	private final static CharSequence[] ContextMenu = { "Open", "Unblock" };
	private final static CharSequence[] ContextMenuUnHotlistable = { "Open", "Un-Hotlist" };
	private final static CharSequence[] ContextMenuLockable = { "Open", "Lock" };
	/**
	 * Long-click menu for accounts marked deletable: Open, Delete (which sends an IGNORE_REQUEST
	 * action) or Unlock. Position and account are captured when the row is bound.
	 */
	public static class UnlockRequestOnLongClickListener implements View.OnLongClickListener {
		private final Context context;
		private final int position;
		private final NetResponse.Account currentProfile;
		private final AccountParcelable ap;
		private ListingsArrayAdapter adapter;
		public UnlockRequestOnLongClickListener(Context pContext, int position, NetResponse.Account currentProfile, ListingsArrayAdapter adapter) {
			this.context = pContext;
			this.position = position;
			this.currentProfile = currentProfile;
			// Built with position -1 and used for the dialog title and the network actions; Open
			// builds a separate parcelable that carries the real position.
			this.ap =  (Utils.createAccountParcelable(currentProfile, -1));
			this.adapter = adapter;
		}
		public boolean onLongClick(View view) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setCancelable(true);
			builder.setNegativeButton("Cancel", null);
			builder.setTitle(ap.getProfileName());
			builder.setItems(ContextMenuUnlockRequests, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						Intent intent = new Intent(context, ProfileActivity.class);
						intent.putExtra("accountParcelable", Utils.createAccountParcelable(currentProfile, position));
						intent.putExtra("swipeToNextProfile", false);
						intent.putExtra("noSwipe", true);
						intent.putExtra("isLaunchedFromUnlockRequests", true);
						((Activity) context).startActivityForResult(intent, 3);
						((Activity) context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);	
					} 
					else if(which == 1) {
						// The row is removed from the list right after the task starts, without
						// waiting for its outcome, and the captured position decides which entry
						// goes.
						MyPrivatePhotos myPrivatePhotos = new MyPrivatePhotos((Activity) context, MyPrivatePhotos.ActionType.IGNORE_REQUEST, ap);
						myPrivatePhotos.showToast(false);
						myPrivatePhotos.execute();
						adapter.items.remove(position);
						adapter.notifyDataSetChanged();
					}
					else if(which == 2) {
						MyPrivatePhotos myPrivatePhotos = new MyPrivatePhotos((Activity) context, MyPrivatePhotos.ActionType.UNLOCK, ap);
						myPrivatePhotos.showToast(false);
						myPrivatePhotos.execute();
						adapter.items.remove(position);
						adapter.notifyDataSetChanged();
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			return true;
		}
	}

	/**
	 * Long-press dialog shown for every row by default, built from the LongClickOptions fragment.
	 * Fragments come from the supplied ListingsActivity's support fragment manager, not from this
	 * object.
	 */
	public static class OpenDialogOnLongClickListener extends FragmentActivity implements View.OnLongClickListener {

		private final Context context;
		private final int position;
		private final NetResponse.Account currentProfile;
		private final AccountParcelable ap;
		private ListingsActivity activity;
		public OpenDialogOnLongClickListener(Context pContext, int position, NetResponse.Account currentProfile, ListingsActivity activity) {
			this.context = pContext;
			this.position = position;
			this.currentProfile = currentProfile;
			this.ap = (Utils.createAccountParcelable(currentProfile, position));
			this.activity = activity;
		}

		@Override
		public boolean onLongClick(View v) {
			FragmentManager fm = activity.getSupportFragmentManager();
			LongClickOptions dialog = new LongClickOptions();
			dialog.setAccountName(ap.getProfileName());
			dialog.setOpenChatListener(new LongClickOptions.OpenChatListener() {
				@Override
				public void onClick() {
					// Opens the chat screen with a HomeScreenListItem built from the parcelable.
					// The thumbnail is copied only when getProfilePicture(1) returns a picture,
					// and the launch uses request code 4.
					Intent intent = new Intent(activity, ChatScreenActivity.class);
					HomeScreenListItem hsli = new HomeScreenListItem();
					hsli.acct = ap.getAccountID();
					hsli.profileName = ap.getProfileName();
					hsli.type = ap.getType();
					NetResponse.Account.Profile_pic pp = ap.getProfilePicture(1);
					if (pp != null) {
						hsli.profilePic = pp.getThumb();
					}
					intent.putExtra("data", hsli);
					intent.putExtra("launchedFromInbox", true);
					intent.putExtra("accountParcelable", ap);
					activity.startActivityForResult(intent, 4);
					activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

				} 
			});
			dialog.setOpenProfileListener(new LongClickOptions.OpenProfileListener() { 
				@Override 
				public void onClick() { 
					// Opens the profile with swiping turned off and the same unlock-request extras
					// used by the other long-click menus.
					Intent intent = new Intent(context, ProfileActivity.class);
					intent.putExtra("accountParcelable", ap);
					intent.putExtra("swipeToNextProfile", false);
					intent.putExtra("noSwipe", true);
					intent.putExtra("isLaunchedFromUnlockRequests", true);
					((Activity) context).startActivityForResult(intent, 3);
					((Activity) context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				} 
			});
			dialog.show(fm, "long_click");
			return true;
		}
	};	

	/**
	 * Long-click menu for accounts marked un-hotlistable: the same LongClickOptions fragment with
	 * setHotList(true), offering profile open and removal from the hotlist.
	 */
	public static class UnHotlistableOnLongClickListener implements View.OnLongClickListener {

		private final Context context;
		private final int position;
		private final NetResponse.Account currentProfile;
		private final AccountParcelable ap;
		private ListingsArrayAdapter adapter;
		private ListingsActivity activity;
		public UnHotlistableOnLongClickListener(Context pContext, int position, NetResponse.Account currentProfile, ListingsArrayAdapter adapter, ListingsActivity activity) {
			this.context = pContext;
			this.position = position;
			this.currentProfile = currentProfile;
			this.ap =  (Utils.createAccountParcelable(currentProfile, position));
			this.adapter = adapter;
			this.activity = activity;
		}
		public boolean onLongClick(View view) {
			FragmentManager fm = activity.getSupportFragmentManager();
			LongClickOptions dialog = new LongClickOptions();
			dialog.setAccountName(ap.getProfileName());
			dialog.setHotList(true);
			dialog.setOpenChatListener(new LongClickOptions.OpenChatListener() {
				@Override
				public void onClick() {
					// Although registered as the open-chat callback, this launches ProfileActivity
					// with the same extras as the Open actions of the other menus.
					Intent intent = new Intent(context, ProfileActivity.class);
					intent.putExtra("accountParcelable", ap);
					intent.putExtra("swipeToNextProfile", false);
					intent.putExtra("noSwipe", true);
					intent.putExtra("isLaunchedFromUnlockRequests", true);
					((Activity) context).startActivityForResult(intent, 3);
					((Activity) context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			});
			dialog.setUnHotListListener(new LongClickOptions.UnHotListListener() {

				@Override
				public void onClick() {

					// Sends the hotlist delete in the background and shows an error popup only
					// when the response is not OK. The row is removed locally right away, whatever
					// the server later answers.
					DeleteListTask deleteListTask = new DeleteListTask((Activity) context, NetResponse.GetUserDataType.HOTLIST);
					deleteListTask.setOnPostExecuteListener(new BaseTask.OnPostExecuteListener() {
						@Override
						public void onFinish(Response resp) {
							if (!resp.isOK()) {
								Response.errorPopup(resp, (Activity) context);
							}
						}
					});
					// Integer.parseInt throws NumberFormatException on the UI thread if the
					// account id is not numeric.
					deleteListTask.execute(Integer.parseInt(ap.getAccountID()));
					adapter.items.remove(position);
					adapter.notifyDataSetChanged();
				}
			});
			dialog.show(fm, "long_click");
			return true;
		}
	};	

	/**
	 * Long-click menu for accounts marked lockable: Open, or Lock, which starts a MyPrivatePhotos
	 * LOCK action and removes the row at the captured position.
	 */
	public static class LockableOnLongClickListener implements View.OnLongClickListener {
		private final Context context;
		private final int position;
		private final NetResponse.Account currentProfile;
		private final AccountParcelable ap;
		private ListingsArrayAdapter adapter;
		public LockableOnLongClickListener(Context pContext, int position, NetResponse.Account currentProfile, ListingsArrayAdapter adapter) {
			this.context = pContext;
			this.position = position;
			this.currentProfile = currentProfile;
			this.ap =  (Utils.createAccountParcelable(currentProfile, position));
			this.adapter = adapter;
		}
		public boolean onLongClick(View view) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setCancelable(true);
			builder.setNegativeButton("Cancel", null);
			builder.setTitle(ap.getProfileName());
			builder.setItems(ContextMenuLockable, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						Intent intent = new Intent(context, ProfileActivity.class);
						intent.putExtra("accountParcelable", ap);
						intent.putExtra("swipeToNextProfile", false);
						intent.putExtra("noSwipe", true);
						intent.putExtra("isLaunchedFromUnlockRequests", true);
						((Activity) context).startActivityForResult(intent, 3);
						((Activity) context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);	
					} 
					else if(which == 1) {
						MyPrivatePhotos myPrivatePhotos = new MyPrivatePhotos((Activity) context, MyPrivatePhotos.ActionType.LOCK, ap);
						myPrivatePhotos.showToast(false);
						myPrivatePhotos.execute();
						adapter.items.remove(position);
						adapter.notifyDataSetChanged();
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			return true;
		}
	}

	/**
	 * Block menu used when longClickToOpenBlockMenu is set. As an inner class it reads the account
	 * through getItem at the moment an option is chosen, not when the row was bound.
	 */
	private class BlockOnLongClickListener implements View.OnLongClickListener {

		private final Context context;
		private final int position;

		public BlockOnLongClickListener(Context pContext, int position) {
			this.context = pContext;
			this.position = position;
		}

		public boolean onLongClick(View view) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setCancelable(true);
			builder.setNegativeButton("Cancel", null);
			builder.setTitle("Action");
			builder.setItems(ContextMenu, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					final NetResponse.Account a = getItem(position);
					final AccountParcelable ap = Utils.createAccountParcelable(a, position);
					if (which == 0) {
						Intent intent = new Intent(context, ProfileActivity.class);
						if (longClickToOpenBlockMenu) {
							Log.i("ListingsArrayAdapter","launchedFromBlockedUsers");

							intent.putExtra("launchedFromBlockedUsers", true); 
						}
						intent.putExtra("accountParcelable", ap);
						intent.putExtra("swipeToNextProfile", false);
						// Started with plain startActivity, so unlike the other Open actions no
						// result returns to the calling activity.
						context.startActivity(intent);
						((Activity) context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

					} 
					else if(which == 1) {
						// Unblocks in the background and drops the row from the shared list
						// straight away; the task's result is never read.
						new UnBlock(ap).execute();
						items.remove(position);
						notifyDataSetChanged();
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			return true;
		}
	};

	/**
	 * Grid tiles fill only the three grid fields; list rows fill the other fields. A holder is
	 * only valid for the layout type it was created with.
	 */
	private static class ViewHolder {
		public ImageButton gridPhoto;
		public ImageView gridAvailabilityIcon;
		public TextView gridProfileName;

		public ImageView profileIcon;
		public ImageView availabilityIcon;
		public ImageView iconBuddy;
		public ImageView iconBuddyMe;
		public ImageView voiceGreeting;
		public ImageView ivrVoiceInboxMessage;
		public ImageView video;
		public TextView profileNameText;
		public TextView profileStatusText;
		public TextView ageAndDistanceText;
		public ImageView iconBlocked;
		public ImageView iconMoreInfo;
	}

	/**
	 * Background request that removes one account from the blocked list. It returns null and has
	 * no onPostExecute, so callers get no success or failure signal.
	 */
	private static class UnBlock extends AsyncTask<Void, Void, String> {
		private NetConnection netConnection;
		private AccountParcelable ap;

		public UnBlock(AccountParcelable ap) {
			this.ap = ap;
			this.netConnection = NetConnection.getInstance();
		}

		@Override
		protected String doInBackground(Void... nothing) {
			// Parsing and re-formatting turns the id into a plain decimal string, so "0042" is
			// sent as "42". A non-numeric id throws inside the background thread.
			int account_id = Integer.parseInt(ap.getAccountID());
			String url = "/list/" + NetResponse.GetUserDataType.BLOCKED.getValue();
			String accountIdParam = "user_id";
			String accountId = Integer.toString(account_id);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair(accountIdParam, accountId));

			// Sent as a delete request to the blocked-list path with the account id under the
			// user_id parameter; the call's outcome is discarded.
			netConnection.deleteX(url, nameValuePairs);
			return null;


		}
	}
}
