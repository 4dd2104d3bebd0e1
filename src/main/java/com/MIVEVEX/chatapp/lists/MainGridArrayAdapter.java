package com.MIVEVEX.chatapp.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.utils.ImageLoader;
import com.MIVEVEX.nl.services.NetResponse;

import java.util.LinkedList;

/**
 * This is the list adapter that displays accounts as grid items
 *
 */
public class MainGridArrayAdapter extends ArrayAdapter<NetResponse.Account> {
	
	private final static String TAG = "MainGridArrayAdapter";
	
	/**
	 * Read from the AppData singleton once, when the adapter is constructed.
	 */
	private UserProfile userProfile = AppData.getInstance().userProfile;
	
	private final Context context;
	public ImageLoader imageLoader;
	private static final int IMAGE_LOADER_REQUIRED_SIZE = 70;

	public MainGridArrayAdapter(Context context, int textViewResourceId, LinkedList<NetResponse.Account> list) {
		super(context, textViewResourceId, list);
		this.context = context;

		// Each adapter creates its own loader, which takes IMAGE_LOADER_REQUIRED_SIZE as its
		// required size.
		imageLoader = new ImageLoader(context, IMAGE_LOADER_REQUIRED_SIZE);

	}

	/**
	 * This method creates grid item views
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;

		// get the data we are about to show
		NetResponse.Account model = getItem(position);

		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(getContext());
			v = vi.inflate(R.layout.main_list_item_grid, null);

			// initialize views
			ImageView profileIcon = 	(ImageView)v.findViewById(R.id.main_list_item_photo);

			holder = new ViewHolder();
			holder.profileIcon = profileIcon;

			v.setTag(holder);

		} else {
			holder = (ViewHolder)v.getTag();
		}

		// Profile Icon
		String url = model.getProfilePictureURL();
		holder.profileIcon.setTag(url); // for Image Loader
		imageLoader.DisplayImage(url, holder.profileIcon);

		return v;
	}

	/**
	 * This class pre-inflate all row views
	 */
	private static class ViewHolder {
		public ImageView profileIcon;
		public ImageView availabilityIcon;
	}
}
