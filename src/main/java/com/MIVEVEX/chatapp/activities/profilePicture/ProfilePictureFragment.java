/*
 * Shows one profile picture of an account as a pager page. newInstance packs the picture order,
 * account id and AccountParcelable into the arguments, and onCreate reads them back. onCreateView
 * inflates the layout, sets a placeholder background, builds the display options and takes the
 * app-wide ImageLoader. update(), which the adapter calls through UpdateableFragment, then loads
 * the picture URL into the ImageView. update() needs onCreateView to have run first, because
 * image, progressBar, imageLoader and defaultOptions are assigned only there.
 * ProfilePictureImageLoadingListener shows the progress bar while a load runs.
 */
package com.MIVEVEX.chatapp.activities.profilePicture;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetResponse;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

public final class ProfilePictureFragment extends Fragment implements ProfilePictureFragmentAdapter.UpdateableFragment {
	
	private static final String ACCOUNT_ID = "account_id";
	private static final String AP = "ap";
	private static final String CONTENT = "content";
    private static final String KEY_CONTENT = "TestFragment:Content";
    
    private static final String TAG = "ProfilePictureFragment";
    private static final boolean DEBUG = false;
    
    private AccountParcelable accountParcelable;
    
    private String mContent = "???";
    private Integer content;
    private String userID;
    
    private ImageLoader imageLoader;
    private DisplayImageOptions defaultOptions;
    private ImageView image;
    private ProgressBar progressBar;
    
    public static Fragment newInstance(Context context, 
    		Integer content, AccountParcelable ap) {
        // content and ap must be non-null: content is unboxed by putInt and ap is dereferenced for
        // its account id.
        final Bundle args = new Bundle();
		args.putInt(CONTENT, content);
		args.putString(ACCOUNT_ID, ap.getAccountID());
		args.putParcelable(AP, ap);
        // Fragment.instantiate creates the fragment by class name and attaches args as its
        // arguments, which onCreate reads.
        return instantiate(context, ProfilePictureFragment.class.getName(), args);
    }

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
		
		//bundle
		content = this.getArguments().getInt(CONTENT);
		// The account id travels separately from the parcelable; update() loads nothing while it
		// is null.
		userID = this.getArguments().getString(ACCOUNT_ID);
		accountParcelable = this.getArguments().getParcelable(AP);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
    	
    	//layout
        RelativeLayout layout = (RelativeLayout) inflater.inflate(
        		R.layout.profile_picture_fragment, container, false);
        
        // The placeholder shows while a load is in progress. Images are cached on disk only, not
        // in memory. RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888.
        defaultOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(Utils.loadDefaultProfilePhotoReverse())
		.cacheInMemory(false)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new SimpleBitmapDisplayer())
		.build();
        
        // mContent round-trips through the bundle with onSaveInstanceState, keeping "???" when
        // nothing was saved.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getString(KEY_CONTENT);
        }
        
        //image
        image = (ImageView) layout.findViewById(
        		R.id.profile_picture_fragment_picture);
        //progress bar
        progressBar = (ProgressBar) layout.findViewById(
        		R.id.profile_picture_fragment_progress_bar);
        
		// Decoding the placeholder drawable can exhaust memory; the error is logged and the view
		// is still returned, just without that background.
		try {
	        image.setBackgroundResource(Utils
					.loadDefaultProfilePhotoReverse());
		} catch (OutOfMemoryError e) {
			Log.d(TAG, "OutOfMemoryError", e);
		}
        
        // Assumes the Application subclass is MyApplication, so every page shares one loader.
        imageLoader = ((MyApplication) getActivity().getApplication())
        		.getImageLoader();
        
        
        return layout;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CONTENT, mContent);
    }
    
    @Override
    public void update() {
    	// profile
		UserProfile myAccount = AppData.getInstance().userProfile;
		// A fresh listener per call, bound to this page's progress bar.
		ProfilePictureImageLoadingListener imageLoadingListener =
				new ProfilePictureImageLoadingListener(progressBar);

		// With no signed-in profile in AppData, or no account id, nothing loads and the
		// placeholder stays.
		if (myAccount != null && userID != null) {
			if (content != null) {
				String url = null;
				// If no picture matches this order, url stays null.
				NetResponse.Account.Profile_pic pp =
						accountParcelable.getProfilePicture(content);

				if (pp != null) {
					url = pp.getPicture();
				}
				
				// Order -1 marks a picture whose order could not be parsed. Private pictures load
				// only through the branch below.
				if (content != -1 && !accountParcelable.isPicturePrivate(content)) {
					// Public pictures with a parsed order load here.
					imageLoader.displayImage(url, image, defaultOptions,
							imageLoadingListener);
				}
				
				// private pictures are shown only once unlocked for me
				if (accountParcelable.isPicturePrivate(content)) {
					// Private pictures load only when unlocked; otherwise the placeholder remains.
					// Order 7, private and unlocked, loads here. Order -1 still loads here if it
					// is private and unlocked, because this check does not test for -1.
					if (accountParcelable.getUnlockedMeBoolean()) {
						imageLoader.displayImage(url, image, defaultOptions,
								imageLoadingListener);
					}
				}
			}
		}
    }

    /**
     * Static, so it holds only the progress bar and not the fragment. Every outcome other than
     * start (fail, complete, cancel) hides the bar again.
     */
    public static class ProfilePictureImageLoadingListener implements
			ImageLoadingListener {

		private View progressBar;

		ProfilePictureImageLoadingListener(View progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) { 
			progressBar.setVisibility(View.GONE);
		}
	}
}
