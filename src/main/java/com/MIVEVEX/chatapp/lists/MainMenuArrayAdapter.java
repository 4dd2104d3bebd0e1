/*
 * Builds the side menu list: each row is either a section header or an icon row, chosen by the
 * item's icon id. The item set is one of two static arrays picked by Credit.INSTANCE.isMale() at
 * call time; the male set has 9 entries including CREDITS_BALANCE, and the female set has 8
 * without it. Because those arrays are static, every MainMenuItem is shared. A badge, alert or
 * message set on an item returned by findByMenuPosition is seen by any adapter using that array
 * the next time getView runs. getView also reads AppData's userProfile, so that profile must be
 * set before rows are drawn.
 */
package com.MIVEVEX.chatapp.lists;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.Credit;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.helpers.DatePreference;
import com.MIVEVEX.chatapp.lists.MainMenuItem.Position;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetResponse;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static com.MIVEVEX.chatapp.lists.MainMenuItem.Position.*;

public class MainMenuArrayAdapter extends ArrayAdapter<MainMenuItem> {

    private static final String TAG = "MenuArrayAdapter";
    private static final String clickToRefresh = "Click to refresh";
    /**
     * Built only by the one-argument constructor, and used only when the PROFILE row loads a
     * thumbnail from a URL.
     */
    private DisplayImageOptions displayImageOptions;
    private UserProfile userProfile;

    static final MainMenuItem menuItemsMale[] = {
            new MainMenuItem(MAIN, "Main Menu", -1),
            new MainMenuItem(CHAT, "Live Chat", R.drawable.icon_app_girl),
            new MainMenuItem(ME, "Profile", -1),
            new MainMenuItem(PROFILE, "My Profile", R.drawable.icon_menu_person),
            new MainMenuItem(LOCATION, "Update Location", R.drawable.icon_menu_location),
            new MainMenuItem(CREDITS_BALANCE, "Credits Available:", R.drawable.icon_chat_credits_available),
            new MainMenuItem(OPTIONS, "Options", -1, null),
            new MainMenuItem(SETTINGS, "Settings", R.drawable.icon_menu_settings, null),
            new MainMenuItem(SIGNOUT, "Sign Out", R.drawable.icon_back, null)
    };

    static final MainMenuItem menuItemsFemale[] = {
            new MainMenuItem(MainMenuItem.Position.MAIN, "Main Menu", -1),
            new MainMenuItem(MainMenuItem.Position.CHAT, "Live Chat", R.drawable.icon_app_guy),
            new MainMenuItem(ME, "Profile", -1),
            new MainMenuItem(PROFILE, "My Profile", R.drawable.icon_menu_person),
            new MainMenuItem(MainMenuItem.Position.LOCATION, "Update Location", R.drawable.icon_menu_location),
            new MainMenuItem(MainMenuItem.Position.OPTIONS, "Options", -1, null),
            new MainMenuItem(MainMenuItem.Position.SETTINGS, "Settings", R.drawable.icon_menu_settings, null),
            new MainMenuItem(MainMenuItem.Position.SIGNOUT, "Sign Out", R.drawable.icon_back, null)
    };

    private final Context context;
    private final MainMenuItem[] values;

    /**
     * Scans the current gender's array and returns the first item with a matching position, or
     * null if there is none. For example, CREDITS_BALANCE returns null for the female array
     * because that array has no such entry.
     */
    public static MainMenuItem findByMenuPosition(Position position) {
        for (MainMenuItem mainMenuItem : Arrays.asList(getMenuItems())) {
            if (mainMenuItem.getPosition() == position) {
                return mainMenuItem;
            }
        }
        return null;
    }

    /**
     * Uses the caller's array as it is and does not build displayImageOptions.
     */
    public MainMenuArrayAdapter(Context context, MainMenuItem[] values) {
        super(context, R.layout.main_menu_item, values);
        this.context = context;
        this.values = values;
    }

    /**
     * Reads the access token from AppData's userProfile, so the profile must already be loaded
     * when this runs.
     */
    public MainMenuArrayAdapter(Context context) {
        super(context, R.layout.main_menu_item, getMenuItems());
        this.context = context;
        // Calls getMenuItems() again, so values matches the array handed to super only if Credit's
        // gender does not change between the two calls.
        this.values = getMenuItems();

        // Thumbnail downloads send the user's password() value as the X-Access-Token header, and
        // images are cached in memory and on disc with a one-second fade-in.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Access-Token", AppData.getInstance().userProfile.password());
        displayImageOptions = new DisplayImageOptions.Builder().extraForDownloader(headers).cacheOnDisc(true)
                .cacheInMemory(true).displayer(new FadeInBitmapDisplayer(1000, true, false, false))
                .showImageOnLoading(Utils.loadDefaultUserIconReverse())
                .showImageForEmptyUri(Utils.loadDefaultUserIconReverse())
                .build();
    }

    private static MainMenuItem[] getMenuItems() {
        return Credit.INSTANCE.isMale() ? menuItemsMale : menuItemsFemale;
    }


    public static class ViewHolder {
        public ImageView menuItem;
    }

    /**
     * Indexes this adapter's own array, which is the same array passed to the superclass.
     */
    @Override
    public MainMenuItem getItem(int position) {
        return values[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Refreshed on every row so the LOCATION timestamp reflects the current profile.
        this.userProfile = AppData.getInstance().userProfile;
        View menuItemView;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        MainMenuItem mainMenuItem = values[position];
        Position menuPosition = mainMenuItem.getPosition();

        // Items without an icon are section headers
        if (values[position].getResourceID() == -1) {
            menuItemView = inflater.inflate(R.layout.main_menu_seperator, parent, false);
            TextView textView = (TextView) menuItemView.findViewById(R.id.main_menu_seperator_title);
            textView.setText(values[position].getName());

        } else {
            menuItemView = inflater.inflate(R.layout.main_menu_item, parent, false);

            TextView textView = (TextView) menuItemView.findViewById(R.id.label);
            textView.setText(values[position].getName());

            ImageView imageView = (ImageView) menuItemView.findViewById(R.id.main_menu_icon);
            imageView.setImageResource(values[position].getResourceID());

            ImageLoader imageLoader;
            TextView extraMessage;

            // The profile row replaces its static icon with the account thumbnail. A null
            // thumbnail URL falls back to the default user icon, and any other URL goes to
            // ImageLoader with the auth header options.
            if (menuPosition == Position.PROFILE) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageLoader = ImageLoader.getInstance();
                NetResponse.Account account = AppData.getInstance().userProfile.toAccount();

                if (account.getProfileThumbURL() == null) {
                    imageView.setImageResource(Utils.loadDefaultUserIcon());
                } else {
                    imageLoader.displayImage(account.getProfileThumbURL(), imageView, displayImageOptions);
                }
            } else if (menuPosition == Position.LOCATION) {
                extraMessage = ((TextView)menuItemView.findViewById(R.id.main_menu_extra_message));
                String date = MyApplication.getResString(R.string.last_updated_timestamp) +
                        DatePreference.deviceTimeAndDateStamp(userProfile.lastLocationUpdate(), false);
                extraMessage.setText(date);
                extraMessage.setVisibility(View.VISIBLE);
            } else if (mainMenuItem.getExtraMessage() != null) {
                extraMessage = ((TextView)menuItemView.findViewById(R.id.main_menu_extra_message));
                extraMessage.setText(mainMenuItem.getExtraMessage());
                extraMessage.setVisibility(View.VISIBLE);
            }

            // The chat row always shows a badge, using "..." when the badge is null or empty. Its
            // name is treated as a format pattern filled with the gender description, and its
            // extra line always reads "Click to refresh".
            if (menuPosition == Position.CHAT) {
                TextView badgeView = (TextView) menuItemView.findViewById(R.id.main_menu_item_badge);
                String badge = values[position].getBadge();

                if (badge != null && badge.length() > 0) {
                    badgeView.setText(badge);
                } else {
                    badgeView.setText("...");
                }
                badgeView.setVisibility(View.VISIBLE);

                String genderDescription = Utils.loadGenderDescription();
                textView.setText(String.format(values[position].getName(), genderDescription));

                extraMessage = ((TextView)menuItemView.findViewById(R.id.main_menu_extra_message));
                extraMessage.setText(clickToRefresh);
                extraMessage.setVisibility(View.VISIBLE);
            }

            // The badge must be numeric text for parseInt, which throws NumberFormatException
            // otherwise. For example, "-1" shows the press_to_refresh string and "25" shows "25".
            // A null or empty badge ends up showing Credit.INSTANCE.balance(), because the second
            // setText replaces the "...".
            if (menuPosition == MainMenuItem.Position.CREDITS_BALANCE) {
                TextView badgeView = (TextView) menuItemView.findViewById(R.id.main_menu_item_badge);
                String badge = values[position].getBadge();

                if (badge != null && badge.length() > 0) {
                    if (Integer.parseInt(badge) < 0) {
                        badgeView.setText(R.string.press_to_refresh);
                    } else {
                        badgeView.setText(badge);
                    }
                } else {
                    badgeView.setText("...");
                    badgeView.setText(Integer.toString(Credit.INSTANCE.balance()));
                }
                badgeView.setVisibility(View.VISIBLE);
            }

            // Any alert count above zero shows the alert icon with bold text at text_size_2. Zero
            // or negative hides the icon and uses normal text at text_size_1.
            int alert = values[position].getAlert();
            ImageView alertImage = (ImageView) menuItemView.findViewById(R.id.main_menu_alert);
            if (alert > 0) {
                alertImage.setVisibility(View.VISIBLE);
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_2));
            } else {
                alertImage.setVisibility(View.GONE);
                textView.setTypeface(textView.getTypeface(), Typeface.NORMAL);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_1));
            }
        }
        return menuItemView;
    }
}
