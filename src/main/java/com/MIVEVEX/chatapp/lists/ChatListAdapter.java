/*
 * Binds a chat's messages to list rows, inflating an inbound or outbound bubble layout by message
 * direction and reusing rows through a ViewHolder kept in the view tag. The add and clear methods
 * change the backing list and refresh the list, while the remove methods only change the list, so
 * their callers must call notifyDataSetChanged. In getView, each row gets its default avatar, its
 * text or attachment, a timestamp when the time gap from the row above is large enough, and an
 * optional credit hint. Tapping an attachment goes through MessageClickListener, which checks the
 * connection and then opens the screen for that message type.
 */
package com.MIVEVEX.chatapp.lists;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.activities.ChatPictureView;
import com.MIVEVEX.chatapp.activities.ChatScreenActivity;
import com.MIVEVEX.chatapp.activities.MapScreen;
import com.MIVEVEX.chatapp.activities.ProfileActivity;
import com.MIVEVEX.chatapp.activities.ProfileVideoViewActivity;
import com.MIVEVEX.chatapp.fontedViews.TextViews;
import com.MIVEVEX.chatapp.helpers.DatePreference;
import com.MIVEVEX.chatapp.helpers.RoundedImageView;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.netResponse.Message;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.utils.AudioPlayer;
import com.MIVEVEX.chatapp.utils.ButtonHighlighterOnTouchListener;
import com.MIVEVEX.chatapp.utils.Utils;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChatListAdapter extends BaseAdapter {

	private static final String	 TAG	   = "ChatListAdapter";
	private LayoutInflater		 mInflater = null;
	/**
	 * Held weakly so that the adapter, which can outlive a screen, does not keep the activity
	 * alive; every use reads it again through get().
	 */
	private WeakReference<Activity> mActivity;
	private AccountParcelable	   mChatPartner;
	private UserProfile			 mUserProfile;
	/**
	 * Backing list in display order; row positions index straight into it, and getItems hands out
	 * this same list.
	 */
	private ArrayList<Message>	  mMessages;
	private ImageLoader			 mImageLoader;
	 private DisplayImageOptions mImageLoaderOptions;
	private Context mContext;

	public ChatListAdapter(Activity activity, AccountParcelable chatPartner, Context context) {

		mActivity = new WeakReference<Activity>(activity);
		mMessages = new ArrayList<Message>();
		mInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		mImageLoader = ((MyApplication) activity.getApplication()).getImageLoader();

		mChatPartner = chatPartner;
		mUserProfile = AppData.getInstance().userProfile;
		mContext = context;
	}

	public boolean remove(Message m) {

		// Does not call notifyDataSetChanged, so the caller must refresh the list after a removal.
		boolean success = mMessages.remove(m);
		return success;
	}

	@Override
	public int getCount() {

		return mMessages.size();
	}

	@Override
	public Message getItem(int pos) {

		// Out-of-range positions return null instead of throwing, and getItemId and
		// getItemViewType rely on that.
		Message message = null;
		
		try {
			message = mMessages.get(pos);
		} catch (IndexOutOfBoundsException e) {

		}

		return message;
	}

	@Override
	public long getItemId(int position) {

		Message message = getItem(position);
		if (message != null) {
			// Row ids come from the message's own id, so they stay tied to a message even when
			// rows shift.
			return message.getMessageID();
		}

		return -1;
	}

	@Override
	public int getViewTypeCount() {

		// One view type per direction; the values from getItemViewType (0 and 1) must stay below
		// this count, or the list rejects them.
		return Message.Direction.values().length;
	}

	@Override
	public int getItemViewType(int position) {

		if (getItem(position) != null) {
			// Incoming rows get type 0 and all other directions type 1, so a recycled view always
			// carries the bubble layout of its own direction.
			return getItem(position).getDirection().equals(Message.Direction.INCOMING) ? 0 : 1;
		}

		// Out-of-range rows are never recycled.
		return AdapterView.ITEM_VIEW_TYPE_IGNORE;
	}

	public boolean addMessage(Message message) {

		boolean success = mMessages.add(message);
		notifyDataSetChanged();
		return success;
	}

	// Works kind of like addMessage but is more efficient for adding lots of
	// items
	public void addBatchOfMessages(List<Message> messages) {

		// Appends in the given order and refreshes once for the whole batch, rather than once per
		// message.
		mMessages.addAll(messages);
		notifyDataSetChanged();
	}

	public void clear() {

		mMessages.clear();
		notifyDataSetChanged();
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {

		final Message message = getItem(pos);
		final Message.MessageType messageType = message.getType();
		boolean isText = messageType.equals(Message.MessageType.TEXT);

		ViewHolder holder;

		// attempt to reuse any view passed to us
		if (view == null) {

			// create a new ViewHolder
			holder = new ViewHolder();

			// pick the layout for the message direction
			switch (message.getDirection()) {

				case INCOMING:

					// Inflated without a parent, so the list sets the row's layout params when it
					// adds the row.
					view = mInflater.inflate(R.layout.chat_item_inbound, null);

					break;

				case OUTGOING:

					view = mInflater.inflate(R.layout.chat_item_outbound, null);

					break;

				default:
					break;
			}

			holder.attachmentBackground = (FrameLayout) view.findViewById(R.id.chat_item_attachment_background);
			holder.profilePicture = (RoundedImageView) view.findViewById(R.id.chat_item_profile_image);
			holder.attachmentImage = (ImageView) view.findViewById(R.id.chat_item_attachment);
			holder.timeStamp = (TextViews.RobotoCondensedLight) view.findViewById(R.id.chat_item_timestamp);
			holder.textMessage = (TextView) view.findViewById(R.id.chat_item_text_message);
			holder.creditUsed = (TextView) view.findViewById(R.id.credit_used);

			// setTextIsSelectable needs API level 11, so older devices keep text that cannot be
			// selected.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				holder.textMessage.setTextIsSelectable(true);
			}

			view.setTag(holder);

			// The touch highlighter is attached once, when the row is built; click listeners
			// change per message and are set on every bind.
			holder.attachmentImage.setOnTouchListener(new ButtonHighlighterOnTouchListener(holder.attachmentImage));

		} else {

			// recycle existing view
			holder = (ViewHolder) view.getTag();
		}

		String profilePictureUrl = null;

		switch (message.getDirection()) {

			case INCOMING:

				profilePictureUrl = (mChatPartner != null) ? mChatPartner.getProfilePicThumb(1) : null;

				break;

			case OUTGOING:

				profilePictureUrl = mUserProfile.toAccount().getProfilePictureURL();
				break;

			default:
				break;
		}

		if (mImageLoader != null) {
			Utils.isEmptyResult(profilePictureUrl);
		}
		Log.d(TAG, "profilePictureUrl == null profilePictureUrl: " + profilePictureUrl);
		if (message.getDirection() == Message.Direction.INCOMING) {
			// Avatars always show the bundled default icon, mirrored for incoming rows, whatever
			// URL was found above.
			holder.profilePicture.setImageResource(Utils.loadDefaultUserIconReverse());
		} else {
			holder.profilePicture.setImageResource(Utils.loadDefaultUserIcon());
		}

		// Toggle attachment and text bubble visibilities
		holder.attachmentBackground.setVisibility(isText ? View.GONE : View.VISIBLE);
		holder.attachmentImage.setVisibility(isText ? View.GONE : View.VISIBLE);
		holder.textMessage.setVisibility(isText ? View.VISIBLE : View.GONE);

		// A recycled row drops the load of the picture it showed before
		if (mImageLoader != null) {
			mImageLoader.cancelDisplayTask(holder.attachmentImage);
		}

		// Display text or image
		switch (message.getType()) {

			case IVR:
			case AUDIO:

				// Audio, IVR, location and video rows show a fixed icon, and a tap opens the
				// matching player or map.
				holder.attachmentImage.setImageDrawable(mActivity.get().getResources()
						.getDrawable(R.drawable.ic_chat_audio));

				holder.attachmentImage.setOnClickListener(new MessageClickListener(message));
				break;

			case LOCATION:

				holder.attachmentImage.setImageDrawable(mActivity.get().getResources()
						.getDrawable(R.drawable.ic_chat_location));

				holder.attachmentImage.setOnClickListener(new MessageClickListener(message));
				break;

			case PICTURE:

				holder.attachmentImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.attachmentImage.setOnClickListener(new MessageClickListener(message));

				if (mImageLoader != null) {
				 // The picture URL is taken from the message data itself and loaded straight into
				 // the attachment image.
				 mImageLoader.displayImage(message.getData(), holder.attachmentImage, mImageLoaderOptions);
				}
				break;

			case TEXT:

				holder.textMessage.setText(message.getData());

				break;

			case VIDEO:

				holder.attachmentImage.setImageDrawable(mActivity.get().getResources()
						.getDrawable(R.drawable.ic_chat_video));

				holder.attachmentImage.setOnClickListener(new MessageClickListener(message));
				break;

			default:

				holder.textMessage.setText(message.getData());

				break;
		}

		// The first row always shows its time; there is no earlier row to compare with.
		if (pos == 0) {

			showTimeStamp(holder.timeStamp, message.getSecondsAgo());

		} else {

			// A timestamp appears only when more than 15 minutes (900 seconds) passed since the
			// row above; for example, 3600 seconds ago above and 2000 seconds ago here gives a gap
			// of 1600, so the time is shown.
			if (pos > 0 && getItem(pos - 1).getSecondsAgo() - message.getSecondsAgo() > 60 * 15) {

				showTimeStamp(holder.timeStamp, getItem(pos).getSecondsAgo());

			} else {

				holder.timeStamp.setVisibility(View.GONE);
			}
		}


		if (ChatScreenActivity.SHOW_CREDIT_HELPER) {
			if (message.getDirection() == Message.Direction.OUTGOING && holder.creditUsed != null) {
				// A new outgoing message shows the credit hint once, fading in and out over 3000
				// ms; clearing isNew stops the fade from replaying when the row is bound again.
				if (message.isNew()) {

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(20, 0, 0, 0);
					holder.textMessage.setLayoutParams(params);
					message.setIsNew(false);

					holder.creditUsed.setVisibility(View.VISIBLE);
					ObjectAnimator fadeOut = ObjectAnimator.ofFloat(holder.creditUsed, "alpha", 0f, 1f, 1f, 0f).setDuration(3000);
					fadeOut.start();

				} else {

					holder.creditUsed.setVisibility(View.GONE);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					// Without the hint, the text is indented by the profile image size, in pixels,
					// in place of the 20-pixel margin used while the hint shows.
					params.setMargins(mActivity.get().getResources().getDimensionPixelSize(R.dimen.chat_item_profile_image), 0, 0, 0);
					holder.textMessage.setLayoutParams(params);
				}
			}
		}

		return view;
	}


	/**
	 * Turns the seconds-ago count back into a point in time and formats it for display.
	 */
	private void showTimeStamp(TextView timeStamp, int secondsAgo) {

		timeStamp.setVisibility(View.VISIBLE);
		timeStamp.setText(DatePreference.multiCaseDateFormat(DatePreference.secondsAgoToEpoch(secondsAgo)));
	}

	/**
	 * Caches the child views of a row so a recycled row skips findViewById; creditUsed can be null
	 * in a layout that lacks it.
	 */
	public static class ViewHolder {

		public FrameLayout attachmentBackground;
		public RoundedImageView   profilePicture;
		public ImageView attachmentImage;
		public TextView timeStamp;
		public TextView textMessage;
		public TextView creditUsed;
	}

	/**
	 * Holds the message of the row that was bound, so a tap acts on that message even after the
	 * row is recycled for another one.
	 */
	private class MessageClickListener implements View.OnClickListener {

		Message message;

		public MessageClickListener(Message m) {

			message = m;
		}

		@Override
		public void onClick(View v) {

			// Check if we have an Internet connection
			if (!Utils.isOnline(mActivity.get())) {
				// With no connection, only a toast is shown and no screen opens.
				Utils.toast(MyApplication.getResString(R.string.no_internet), mActivity.get());
				return;
			}

			// Respond accordingly
			switch (message.getType()) {

				case IVR:
				case AUDIO:

					Intent audioIntent = new Intent(mActivity.get(), AudioPlayer.class);
					audioIntent.putExtra("dataSource", message.getData());
					// Started for a result with request code 6, so the activity can tell the
					// player's result apart in onActivityResult.
					mActivity.get().startActivityForResult(audioIntent, 6);

					break;

				case PICTURE:

					Intent pictureIntent = new Intent(mActivity.get(), ChatPictureView.class);
					pictureIntent.putExtra("imageUrl", message.getData());
					mActivity.get().startActivity(pictureIntent);

					break;

				case VIDEO:

					Intent videoIntent = new Intent(mActivity.get(), ProfileVideoViewActivity.class);
					videoIntent.putExtra("videoUrl", message.getData());
					mActivity.get().startActivity(videoIntent);

					break;

				case LOCATION:

					// determine whose location
					String mapTitle;
					switch (message.getDirection()) {

						case INCOMING:

							// Needs a non-null chat partner, since the partner's name goes into
							// the map title.
							mapTitle = String.format(MyApplication.getResString(R.string.map_title_other),
									mChatPartner.getProfileName());

							break;

						case OUTGOING:

							mapTitle = MyApplication.getResString(R.string.map_title_me);

							break;

						default:

							mapTitle = MyApplication.getResString(R.string.map_title_generic);
							break;
					}

					// get location
					double latitude = 0, longitude = 0;

					try {

						// Expects "latitude,longitude"; for example "12.5,-3.25" gives 12.5 and
						// -3.25, and any parse failure leaves both at 0.
						String[] location = message.getData().split(",");
						latitude = Double.parseDouble(location[0]);
						longitude = Double.parseDouble(location[1]);

					} catch (Exception e) {

						// We'll just use default values above upon error
					}

					Intent mapIntent = new Intent(mActivity.get(), MapScreen.class);
					mapIntent.putExtra("latitude", latitude);
					mapIntent.putExtra("longitude", longitude);
					mapIntent.putExtra("mapTitle", mapTitle);
					mActivity.get().startActivity(mapIntent);

					break;

				default:

					break;
			}
		}
	}

	public List<Message> getItems() {

		// Returns the live backing list; changes made through it skip notifyDataSetChanged.
		return mMessages;
	}

	public boolean removeById(int id) {

		Message message = Message.findById(mMessages, id);
		return mMessages.remove(message);
	}

	/**
	 * Removes every message with a matching id, not just the first, and returns how many went; the
	 * list is not refreshed here.
	 */
	public int removeAllById(int id) {

		int removedCount = 0;
		Iterator<Message> iterator = mMessages.iterator();
		while (iterator.hasNext()) {

			if (iterator.next().getId() == id) {

				iterator.remove();
				removedCount++;
			}
		}

		return removedCount;
	}

	// Opens the profile screen for the given account
	public static void launchProfileForPhoneGuys(Context context, AccountParcelable account) {

		// The context must be an Activity, because it is cast below to override the transition.
		Intent nextActivityIntent = new Intent(context, ProfileActivity.class);
		nextActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		nextActivityIntent.putExtra("Bundle", new Bundle());
		nextActivityIntent.putExtra("accountParcelable", account);
		nextActivityIntent.putExtra("launchedFromNewMessages", true);
		nextActivityIntent.putExtra("launchedFromInbox", true);

		// overridePendingTransition must follow startActivity to apply the slide-in animation to
		// this launch.
		context.startActivity(nextActivityIntent);

		((Activity) context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
}
