/*
 * Turns NetResponse.Account search results into rows with a name, a thumbnail and a status icon,
 * and opens ProfileActivity for a tapped account. The image loader comes from the hosting
 * ListingsActivity, so the context passed in must be one. Thumbnails are cached in memory and on
 * disc and fade in. Each bind attaches a fresh click listener that stores the row's position. The
 * listener reads the account at that position again when tapped and passes it on as a parcelable.
 */
package com.MIVEVEX.chatapp.activities.listingsActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.activities.ListingsActivity;
import com.MIVEVEX.chatapp.activities.ProfileActivity;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetResponse;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.List;

public class SearchByNameArrayAdapter extends
    ArrayAdapter<NetResponse.Account> {

    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;
    @SuppressWarnings("unused")
    private Filter filter;

    /**
     * The context is cast to ListingsActivity here and to Activity on click, so it must be the
     * listings activity, not an application context.
     */
    public SearchByNameArrayAdapter(final Context context, final int resourceId, final List<NetResponse.Account> accounts) {
        super(context, resourceId, accounts);

        imageLoader = ((ListingsActivity) context).imageLoader;
        // The default user icon is shown while a thumbnail loads and when the URL is empty, and
        // the fade-in lasts 1000 ms.
        displayImageOptions = new DisplayImageOptions.Builder()
            .cacheOnDisc(true)
            .cacheInMemory(true)
            .displayer(new FadeInBitmapDisplayer(1000, true, false, false))
            .showImageOnLoading(Utils.loadDefaultUserIcon())
            .showImageForEmptyUri(Utils.loadDefaultUserIcon())
            .build();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder viewHolder;

        // The row layout is inflated only when there is no recycled view. The three child views
        // are cached in a ViewHolder tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.search_by_name_item, null);

            final TextView nameTextView = (TextView) convertView.findViewById(R.id.name);
            final ImageView pictureView = (ImageView) convertView.findViewById(R.id.picture);
            final ImageView statusIcon = (ImageView) convertView.findViewById(R.id.status);

            viewHolder = new ViewHolder();
            viewHolder.picture = pictureView;
            viewHolder.name = nameTextView;
            viewHolder.status = statusIcon;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final NetResponse.Account result = getItem(position);

        // For a null entry, the recycled row keeps its previous name, picture, icon and click
        // listener.
        if (result != null) {
            viewHolder.name.setText(result.getProfile_name());

            final String displayUrl = result.getProfileThumbURL();
            // If the activity had no image loader, the picture view is left as it was.
            if (imageLoader != null) {
                imageLoader.displayImage(displayUrl, viewHolder.picture, displayImageOptions);
            }

            // 0 shows online, 1 away and 2 offline. Any other value shows online, unless the
            // account is an AppGuys one, which shows no icon.
            final int statusValue = result.getStatusInt();
            if (statusValue == NetResponse.Account.ONLINE) {
                viewHolder.status.setImageResource(R.drawable.icon_status_online);
            } else if (statusValue == NetResponse.Account.AWAY) {
                viewHolder.status.setImageResource(R.drawable.icon_status_away);
            } else if (statusValue == NetResponse.Account.OFFLINE) {
                viewHolder.status.setImageResource(R.drawable.icon_status_offline);
            } else {
                // Leave status off for AppGuys.
                if (!result.isAppGuys()) {
                    viewHolder.status.setImageResource(R.drawable.icon_status_online);
                } else {
                    viewHolder.status.setImageDrawable(null);
                }
            }
            // The listener is replaced on every bind, so a recycled row opens the account now
            // shown in it, not the one it showed before.
            convertView.setOnClickListener(new ItemOnClickListener(getContext(), position));
        }
        return convertView;
    }

    /**
     * ViewHolder class that holds the picture, name and status views of a row.
     */
    private static class ViewHolder {
        public ImageView picture;
        public TextView name;
        public ImageView status;
    }

    /**
     * On Click Listener that opens the profile of the clicked row's account.
     */
    private class ItemOnClickListener implements View.OnClickListener {
        private final Context context;
        private final int position;

        public ItemOnClickListener(final Context context, final int position) {
            this.context = context;
            this.position = position;
        }

        @Override
        public void onClick(final View view) {

            // The account is looked up from the adapter by position at click time, not captured at
            // bind time.
            final NetResponse.Account account = SearchByNameArrayAdapter.this.getItem(position);

            final Intent intent = new Intent(context, ProfileActivity.class);
            // The profile gets the account with its position and is told to use the search
            // results. Swiping to the next profile is turned off for accounts where isAppGuys() is
            // true.
            intent.putExtra("accountParcelable", Utils.createAccountParcelable(account, position));
            intent.putExtra("useSearchResults", true);
            if (account.isAppGuys()) {
                intent.putExtra("swipeToNextProfile", false);
            } else {
                intent.putExtra("swipeToNextProfile", true);
            }
            // The context is cast to Activity for the slide-in transition, which must follow
            // startActivity.
            context.startActivity(intent);
            ((Activity)context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }
}
