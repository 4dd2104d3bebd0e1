package com.MIVEVEX.chatapp.lists;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.activities.ProfileActivity;
import com.MIVEVEX.chatapp.activities.ProfileActivity.ProfileChatOnClickListener;
import com.MIVEVEX.chatapp.activities.listingsActivity.LongClickOptions;
import com.MIVEVEX.chatapp.activities.profileActivity.DoProfileBlock;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.serverUtilities.BaseTask.OnPostExecuteListener;
import com.MIVEVEX.chatapp.serverUtilities.DeleteListTask;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetResponse;
import com.MIVEVEX.nl.services.NetResponse.Account;
import com.MIVEVEX.nl.services.NetResponse.GetUserDataType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

/**
 * This is the list adapter that displays current inbox items
 */
public class InboxArrayAdapter extends ArrayAdapter<Account> {
	
	/**
	 * Unused in the code shown; log output here is off while this is false.
	 */
	private static final boolean DEBUG = false;
	private static final String TAG = "InboxArrayAdapter";

	/**
	 * Held weakly so the adapter does not keep the context alive; getView and the delete listener
	 * read it back through get().
	 */
	private final WeakReference<Context> weakContext;
	private static final CharSequence[] ContextMenu= {"Open", "Delete"};

	private boolean showInboxPicture = false;
	public com.nostra13.universalimageloader.core.ImageLoader imageLoader;
	private DisplayImageOptions displayImageOptions;
	NetResponse netResponse;
	private Activity activity;

	/**
	 * This constructor takes the activity from the context and the loader from MyApplication, so
	 * the context must be one of that application's activities.
	 */
	public InboxArrayAdapter(Context context, int textViewResourceId, LinkedList<Account> list) {
		super(context, textViewResourceId, list);

		weakContext = new WeakReference<Context>(context);
		this.activity = (Activity) context;
		MyApplication app = (MyApplication)context.getApplicationContext();
		imageLoader = app.getImageLoader();
		
		// Only the empty-URL placeholder is set here, without the caching and fade-in that the
		// other constructor adds.
		displayImageOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(Utils.loadDefaultUserIconReverse())
			.build();
	}

	public InboxArrayAdapter(Context context, int textViewResourceId, LinkedList<Account> list, com.nostra13.universalimageloader.core.ImageLoader imageLoader, Activity activity) {
		super(context, textViewResourceId, list);

		weakContext = new WeakReference<Context>(context);
		this.imageLoader = imageLoader;
		this.activity = activity;
		
		// Caches in memory and on disc and fades images in over 1000 ms, with the default reversed
		// user icon shown while loading and for an empty URL.
		displayImageOptions = new DisplayImageOptions.Builder()
			.cacheOnDisc(true)
			.cacheInMemory(true)
			.displayer(new FadeInBitmapDisplayer(1000, true, false, false))
			.showImageOnLoading(Utils.loadDefaultUserIconReverse())
			.showImageForEmptyUri(Utils.loadDefaultUserIconReverse())
			.build();
			
	}

	/**
	 * This method create InboxListItem rows
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		InboxViewHolder holder;
		Context context;

		// Rows are inflated once and then recycled, so every branch below sets each view's
		// visibility and text again to clear the previous row's values.
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(getContext());
			v = vi.inflate(R.layout.inbox_list_item, null);

			// initialize views
			RelativeLayout inboxItem = 			(RelativeLayout)v.findViewById(R.id.inbox_item);
			RelativeLayout inboxSeparator =		(RelativeLayout)v.findViewById(R.id.inbox_separator);
			TextView inboxlistSeparator = 		(TextView)v.findViewById(R.id.InboxlistSeparatorTitle);
			ImageButton profileIcon = 			(ImageButton)v.findViewById(R.id.inboxListItemImage);
			TextView profileNameText = 			(TextView)v.findViewById(R.id.profileNameView);
			TextView inboxItemNewMessage = 		(TextView)v.findViewById(R.id.inboxItemNewMessage);
			LinearLayout inboxItemChatButton = 	(LinearLayout)v.findViewById(R.id.inboxItemChatButton);
			Button inboxItemDelete = 			(Button)v.findViewById(R.id.inbox_item_delete);
			TextView lastMessageText = 			(TextView)v.findViewById(R.id.profileLastMessage);
			TextView lastMessageTimeStampText = (TextView)v.findViewById(R.id.profileLastMessageTimeStamp);

			holder = new InboxViewHolder();
			holder.inboxItem = inboxItem;
			holder.inboxSeparator = inboxSeparator;
			holder.inboxlistSeparator = inboxlistSeparator;
			holder.profileIcon = profileIcon;
			holder.profileNameText = profileNameText;
			holder.inboxItemNewMessage = inboxItemNewMessage;
			holder.inboxItemChatButton = inboxItemChatButton;
			holder.inboxItemDelete = inboxItemDelete;
			holder.lastMessage = lastMessageText;
			holder.lastMessageTimeStamp = lastMessageTimeStampText;
			
			v.setTag(holder);
		} else {
			holder = (InboxViewHolder)v.getTag();
		}

		Account account = getItem(position);

		// May be null once the context is collected, and the listener casts below assume it is an
		// Activity.
		context = weakContext.get();

		if (account != null) {
			
			// inbox types 3 and 4 are separator titles
			if (account.getInboxType() == 3 ||
					account.getInboxType() == 4) {
				holder.inboxlistSeparator.setText(account.getTitle());
				holder.inboxSeparator.setVisibility(View.VISIBLE);
				holder.inboxItem.setVisibility(View.GONE);
			} else { // in the inbox item area now
				holder.inboxSeparator.setVisibility(View.GONE);
				holder.inboxItem.setVisibility(View.VISIBLE);
				
				// Built with index -1 for the row's chat and long-click listeners, while the block
				// flow builds its own with the real position.
				AccountParcelable ap = Utils.createAccountParcelable(account, -1);
				
			// Profile icon
			String imageURL = account.getProfileThumbURL();
			// The thumbnail is used only while showInboxPicture is true; otherwise the full
			// picture URL for the account id is loaded.
			if (ap.isAppGuys()) {
				if (imageURL != null && showInboxPicture) {
					holder.profileIcon.setTag(imageURL);
					imageLoader.displayImage(imageURL, holder.profileIcon, displayImageOptions);
				} else {
					String url = account.getProfilePictureURL(account.getAccount_id(), true);
					holder.profileIcon.setTag(url);
					imageLoader.displayImage(url, holder.profileIcon, displayImageOptions);
				}
			} else if (ap.isPhoneGuys()) {
				// Phone accounts always get the fixed silhouette, and a recycled row drops the load
				// of the picture it showed before.
				imageLoader.cancelDisplayTask(holder.profileIcon);
				holder.profileIcon.setImageResource(Utils.loadChatlineSilhouetteReverse());
			} else {
				String url = account.getProfilePictureURL(account.getAccount_id(), true);
				holder.profileIcon.setTag(url);
				imageLoader.displayImage(url, holder.profileIcon, displayImageOptions);
			}
			
			// clear the icon background
			holder.profileIcon.setBackgroundDrawable(null);
			// a tap on the picture opens the profile
			final Account profileAccount = account;
			final AccountParcelable profileParcelable = ap;
			final int profilePosition = position;
			holder.profileIcon.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					launchProfileForPhoneGuys(view.getContext(), profileParcelable, profileAccount, profilePosition);
				}
			});

			// Profile name
			if(account.getProfile_name() == null || account.getProfile_name().equals("")) {
				holder.profileNameText.setTypeface(null, Typeface.ITALIC);
				holder.profileNameText.setText("(no name)");
			} else {
				holder.profileNameText.setText(account.getProfile_name());
			}
			
			// The count arrives as text, and the literal string "null" is treated like a missing
			// value, meaning zero.
			int new_msg_count = 0;
			if (account.getNew_msg_count() != null && !account.getNew_msg_count().equals("null")) {
				// Any other non-numeric text makes parseInt throw NumberFormatException and fails
				// the whole row.
				new_msg_count = Integer.parseInt(account.getNew_msg_count());
			}
			if (new_msg_count > 0) {
				holder.inboxItemNewMessage.setVisibility(View.VISIBLE);
				// Shows the original string rather than the parsed number.
				holder.inboxItemNewMessage.setText(account.getNew_msg_count());
			} else {
				holder.inboxItemNewMessage.setVisibility(View.GONE);
			}
				
			// chat button listener
			OnClickListener chatListener = new ProfileChatOnClickListener((Activity)context, ap, true, position);
			((ProfileChatOnClickListener)chatListener).setIsLaunchedFromInbox(true);
			holder.inboxItemChatButton.setOnClickListener(chatListener);

			// delete button visibility
			if (account.isDeletable()) {
				holder.inboxItemDelete.setVisibility(View.VISIBLE);
				holder.inboxItemDelete.setOnClickListener(new InboxItemDeleteListener(this, position));
			} else {
				holder.inboxItemDelete.setVisibility(View.GONE);
			}
			
			// Last message date
			if(!TextUtils.isEmpty(account.getLastMessageTimeStamp())) {
				holder.lastMessageTimeStamp.setText(account.getLastMessageTimeStamp());
			} else {
				// Cleared explicitly so a recycled row does not keep the previous timestamp.
				holder.lastMessageTimeStamp.setText("");
			}
			
			// Last message
			if(!TextUtils.isEmpty(account.getLastMessage())) {
				// Attachment messages are shown in italics, and other text is shown unchanged.
				boolean isAttachment = ChatListItem.isAttachment(account.getLastMessage());
				if (isAttachment) {
					holder.lastMessage.setText(Utils.setTextStyleItalic(account.getLastMessage()));
				} else {
					holder.lastMessage.setText(account.getLastMessage());
				}
			} else {
				holder.lastMessage.setText("");
			}
			
			// Listener for opening a chat
			OnClickListener chatRowListener = new ProfileChatOnClickListener((Activity)context, ap, true, position);
			((ProfileChatOnClickListener)chatRowListener).setIsLaunchedFromInbox(true);
			holder.inboxItem.setOnClickListener(chatRowListener);
			
			// long click for additional options
			holder.inboxItem.setOnLongClickListener(new InboxOnLongClickListener(context, this, ap, account, position, activity));
			
			}
		}

		return v;
	}

	/**
	 * Opens the profile screen for an inbox entry
	 */
	public static void launchProfileForPhoneGuys(Context context, AccountParcelable ap, Account account, int position) {
		// Despite the method name, nothing here checks the account type, and the context must be
		// an Activity for the cast below.
		Intent intent = new Intent(context, ProfileActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("accountParcelable", ap);
		intent.putExtra("accountType", account.getType());
		intent.putExtra("launchedFromNewMessages", true);
		intent.putExtra("launchedFromInbox", true);
		intent.putExtra("missingGuyIndex", position);
		intent.putExtra("fixedTimestamp", account.getLastMessageTimeStamp());
		// Every inbox type except 1 turns off swiping in the profile screen.
		if (account.getInboxType() != 1) {
			intent.putExtra("noSwipeForInboxMessages", true);
		}
		context.startActivity(intent);
		((Activity)context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	/**
	 * This is the helper for Inbox long press
	 *
	 */
	public static class InboxOnLongClickListener implements OnLongClickListener {
		private WeakReference<Context> weakContext;
		private final InboxArrayAdapter inboxArrayAdapter;
		private final AccountParcelable ap;
		private Account inboxItem;
		/**
		 * Captured when the row was bound, and the delete and block actions look the item up again
		 * by this index when clicked.
		 */
		private int position;
		private Activity activity;
		
		public InboxOnLongClickListener(Context context, InboxArrayAdapter inboxArrayAdapter,
				final AccountParcelable ap, Account inboxItem, int position, Activity activity) {
			this.weakContext = new WeakReference<Context>(context);
			this.inboxArrayAdapter = inboxArrayAdapter;
			this.ap = ap;
			this.inboxItem = inboxItem;
			this.position = position;
			this.activity = activity;
		}
		
		@Override
		public boolean onLongClick(final View v) {
			final Context context = weakContext.get();
			// The activity must be a FragmentActivity or this cast throws.
			final FragmentManager fragManager = ((FragmentActivity)activity).getSupportFragmentManager();;
			
			final LongClickOptions mExtrasDialog = new LongClickOptions();
			mExtrasDialog.setAccountName(ap.getProfileName());
			mExtrasDialog.setLaunchFromInbox(true);
			
			mExtrasDialog.setOpenChatListener(new LongClickOptions.OpenChatListener() {
				public void onClick() {
					// Re-fires the row's own click listener, which opens the chat.
					v.performClick();
				}
			});
			
			/**
			 *  Removes the conversation from the inbox on the server and locally
			 */
			mExtrasDialog.setDeleteConversationListener(new LongClickOptions.DeleteConversationListener() {
				public void onClick() {
					
					// Whatever item sits at the stored position now is the one deleted.
					Account inboxItem = inboxArrayAdapter.getItem(position);
					final String profile_id = inboxItem.getAccount_id();
					
					DeleteListTask deleteTask = new DeleteListTask((Activity)context, GetUserDataType.INBOX);
					deleteTask.setOnPostExecuteListener(new OnPostExecuteListener() {
						
						@Override
						public void onFinish(Response response) {
							if (response.isOK()) {
								Utils.toast("Message removed from Inbox", (Activity)context);
							} else {
								Response.errorPopup(response, (Activity)context);
							}
						}
					});
					
					// The id must be numeric text or parseInt throws before anything is removed.
					deleteTask.execute(Integer.parseInt(profile_id));
					
					// Deletes list item from the Global list
					LinkedList<Account> inbox = ((MyApplication)context.getApplicationContext()).inboxItems;
					// This shows in the adapter only if the adapter was built on this same list,
					// because ArrayAdapter keeps the list it was given.
					inbox.remove(inboxItem);
					
					// Notify the adapter that the data has changed
					inboxArrayAdapter.notifyDataSetChanged();
					
				}
			});
			
			mExtrasDialog.setBlockListener(new LongClickOptions.BlockListener() {
				public void onClick() {
					// The options dialog is closed first, so only the confirmation stays on
					// screen.
					mExtrasDialog.dismiss();
					final Account inboxItem = inboxArrayAdapter.getItem(position);
					String name = inboxItem.getProfile_name();
					final AccountParcelable inboxAccount = Utils.createAccountParcelable(inboxItem, position);
					
					// verify with pop up here
					final Dialog confirmDialog = new Dialog(context);
					confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					confirmDialog.setContentView(R.layout.dialog_question);
					confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					// The window is full screen with a transparent background, so the layout
					// supplies the whole visible frame.
					confirmDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					confirmDialog.setCanceledOnTouchOutside(true);

					final TextView dialogMessage = (TextView)confirmDialog.findViewById(R.id.dialog_media_question);
					final Button cancel_button = (Button)confirmDialog.findViewById(R.id.dialog_media_cancel);
					final Button ok_button = (Button)confirmDialog.findViewById(R.id.dialog_media_ok);

					String msg = context.getResources().getString(R.string.block_sure) + " " + name + "?";
					dialogMessage.setText(msg);
					
					cancel_button.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							confirmDialog.dismiss();
						}
					});
					ok_button.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// The block request runs asynchronously, and the row is removed
							// without waiting for its result.
							DoProfileBlock block = new DoProfileBlock(context, inboxAccount, true);
		                    block.execute();

							inboxArrayAdapter.notifyDataSetChanged();
							// ArrayAdapter.remove notifies again on its own by default.
							inboxArrayAdapter.remove(inboxItem);
		                    
							confirmDialog.dismiss();
						}
					});
					confirmDialog.show();
					
				}
			});
			
			mExtrasDialog.show(fragManager, "inbox_long_click");
			
			// Consumes the long press so no ordinary click follows it.
			return true;
		}
		
	}
	
	/**
	 * This is the helper for Inbox deletion
	 *
	 */
	public static class InboxItemDeleteListener implements OnClickListener {

		private InboxArrayAdapter adapter;
		private int position;

		public InboxItemDeleteListener(InboxArrayAdapter adapter, int position) {
			this.adapter = adapter;
			this.position = position;
		}

		/**
		 * onClick method, removes the item from the global inbox list
		 */
		@Override
		public void onClick(View v) {
			LinkedList<Account> inboxItems = ((MyApplication)adapter.weakContext.get().getApplicationContext()).inboxItems;
			Account item = adapter.getItem(position);
			// Nothing happens unless the global list and the item both exist, but a collected
			// context throws a NullPointerException on the line above.
			if (inboxItems != null && item != null) {
				inboxItems.remove(item);
				adapter.notifyDataSetChanged();
			}
		}

	}
	
	/**
	 * Caches the row's child views so findViewById runs only once for each inflated row.
	 */
	private static class InboxViewHolder {
		public RelativeLayout inboxItem;
		public RelativeLayout inboxSeparator;
		public TextView inboxlistSeparator;
		public ImageView profileIcon;
		public TextView profileNameText;
		public ImageView inboxNewMessageIndicator;
		public TextView inboxItemNewMessage;
		public LinearLayout inboxItemChatButton;
		public Button inboxItemDelete;
		public TextView lastMessage;
		public TextView lastMessageTimeStamp;
	}
}
