/*
 * Lets the user manage a grid of profile pictures: replace one by camera or library pick, save one
 * to the media library, or mark one for removal, then upload and delete the changes on leaving.
 * onCreate refreshes the local profile through UpdateLocalUserProfile and only then attaches the
 * pager, whose fragment shows an ImageAdapter over the shared thumb lists. A grid click records
 * the chosen slot in the static currentImagePosition and launches the camera or picker.
 * onActivityResult then routes the image through downscaling and cropping before flagging the
 * thumb as updated. onBackPressed collects updated and deleted thumbs and, on save, runs
 * PostPicture, which rewrites the profile's picture-order list and starts DeletePicture, whose
 * completion finishes the activity.
 */
package com.MIVEVEX.chatapp.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.helpers.UpdateLocalUserProfile;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.utils.ButtonHighlighterOnTouchListener;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetConnection;
import com.android.camera.CropImageIntentBuilder;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

public class PhotoManagerActivity extends FragmentActivity {
	
    public final static boolean DEBUG	  							                                  = true;
	public final static String	TAG			= PhotoManagerActivity.class.getSimpleName();
		
	public NetConnection imageLoader;
	
	// Demo
	DemoCollectionPagerAdapter mDemoCollectionPagerAdapter;
	ViewPager mViewPager;
	
    /**
     * Request codes that tell camera and crop results apart in onActivityResult; the library
     * picker uses the literal 103 instead.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE    	                = 100;
    private static final int CROP_IMAGE_REQUEST_CODE  					                = 300;    
    
    /**
     * Slot code of the picture being edited: 101 + grid position for public thumbs, 106 + position
     * for private ones. The grid click listener writes it, and onActivityResult reads it back both
     * as a media-file index and, minus 101, as an index into allThumbs. Because it is static,
     * every instance shares it.
     */
    public static volatile int currentImagePosition;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there;
     * used to show dialogs and reset the adapter from callbacks.
     */
    public Handler handler = new Handler();
	public Uri myProfileImageUri;

	/**
	 * Public thumbs followed by private thumbs. Indices into it are derived from
	 * currentImagePosition - 101, so the public-first order matters.
	 */
	private static List<PhotoManagerThumb> allThumbs;
	/**
	 * These refer to the same list objects MyApplication holds when this class loads, so flags set
	 * on their entries are seen through the application-wide lists too.
	 */
	public static List<PhotoManagerThumb> publicThumbs  								= MyApplication.publicThumbs;
	public static List<PhotoManagerThumb> privateThumbs   							= MyApplication.privateThumbs;
	private UserProfile userProfile;
	
	private UpdateLocalUserProfile ulup;
	/**
	 * Builds the remote media URL for a picture order from the profile and its account id. It
	 * serves both for display and as the key for evicting image-loader cache entries.
	 */
	public static String getPictureMediaURL(UserProfile userProfile, int order){
		return Utils.getPictureMediaURL(userProfile, userProfile.accountID(), order);
	}
	

	/**
	 * Loading dialog shown by openPhotoCamera before the camera starts; onPause dismisses and
	 * clears it.
	 */
	public ProgressDialog progressDialog;
	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_collection_demo);     
        
        userProfile														 = AppData.getInstance().userProfile;


        // ViewPager and its adapters use support library
        // fragments, so use getSupportFragmentManager.
        
        mDemoCollectionPagerAdapter 									 = new DemoCollectionPagerAdapter(
                getSupportFragmentManager());
        
        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);
                
	    mViewPager 														 = (ViewPager) this.findViewById(R.id.pager);
	    
        // Rebuilt on each onCreate, but it holds the same thumb objects as the public and private
        // lists, so flag changes made through either path are shared.
        allThumbs														 = new ArrayList<PhotoManagerThumb>();
        allThumbs.addAll(publicThumbs);
        allThumbs.addAll(privateThumbs); 

	    String accountID 												 = userProfile!=null ? userProfile.accountID() : null;	        
        
	    // Without a profile there is no account to load or upload pictures for, so the activity
	    // shows a message and closes before touching the pager.
	    if(userProfile==null){
	    	String res = getResources().getString(R.string.photo_manager_problem);
	    	Utils.toast(res, this);
	    	finish();
	    	return;
	    }

		// The pager adapter is attached only inside this callback, after the profile refresh
		// completes; with an empty account id the pager is left without an adapter.
		if(!Utils.isEmptyResult(accountID)){
	        ulup = new UpdateLocalUserProfile(this);
			ulup.onPostExecuteRunnable(new Runnable() {
				public void run() {

					String[] pics										     = null;
					// pictures() is a comma-separated list of picture orders, and each thumb is
					// marked as existing when its order appears in it. For example, "1,3" marks
					// orders 1 and 3 as existing and clears the rest.
					if(!Utils.isEmptyResult(userProfile.pictures())){
						pics = TextUtils.split(userProfile.pictures(), ",");						
					}

					for(PhotoManagerThumb pt : allThumbs){
						
						Log.d(TAG, "pt: " + pt.toString());
						
						boolean picExists													 = false;						
						if(pics!=null){
							Log.d(TAG, "pictureOrders: " + pics.toString());
							// The comparison is by string, so stored orders must be written
							// exactly as Integer.toString produces them, without spaces or
							// padding.
							picExists 														 = Arrays.asList(pics).contains(Integer.toString(pt.getPictureOrder()));
						}
		                
		                if(pics!=null && picExists){
		            		pt.setExists(true);
		                    pt.setPictureURL(userProfile.getPicture(pt.getPictureOrder()));
		                    pt.setThumbURL(userProfile.getThumb(pt.getPictureOrder()));
		            		
		                } else {
		                	pt.setExists(false);
		                }
		                
		            }

			        // Attaching the adapter here makes the fragments and their grids read the
			        // exists flags and URLs set just above.
			        mViewPager.setAdapter(mDemoCollectionPagerAdapter);			        

				}
			});	        
	        ulup.execute(accountID);
		}	
    }


	@Override
    protected void onPause() {
    	super.onPause();
    	// must run on UI thread.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }    
    
    @Override
    protected void onResume() {
    	super.onResume();
    	overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
    
    @Override
    protected void onDestroy() {    	
    	super.onDestroy();
    	// Cancels the profile refresh started in onCreate if the activity is destroyed before it
    	// ends.
    	if(ulup!=null)
    		ulup.cancel(true);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	   
		switch (item.getItemId()) {
	        // Respond to the action bar's Up/Home button
	        case android.R.id.home:
	            // Up always targets MyProfileActivity. When this activity runs in another task, a
	            // new task with that parent is built; otherwise onBackPressed runs, so the
	            // save/discard prompt still applies.
	            Intent upIntent = new Intent(this, MyProfileActivity.class);
	            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
	                // This activity is NOT part of this app's task, so create a new task
	                // when navigating up, with a synthesized back stack.
	                TaskStackBuilder.from(this)
	                        // Add all of this activity's parents to the back stack
	                        .addNextIntent(upIntent)
	                        // Navigate up to the closest parent
	                        .startActivities();
	                finish();
	            } else {
	                // This activity is part of this app's task, so simply
	                // navigate up to the logical parent activity.
	                onBackPressed();
	            }
	            return true;
	    }
	        return super.onOptionsItemSelected(item);
	}

    // When result is received....
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
	
        // if this is response from camera snapshot
    	switch(requestCode) {
	        case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:        
	
	        	Log.d(TAG, "back from CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE");
	            // The camera wrote the full image to the slot file for currentImagePosition; it is
	            // downscaled in place before cropping.
	            if (resultCode == Activity.RESULT_OK) {
	                                
	                // scale bitmap down
	                File thumbFile = Utils.getOutputMediaFile(currentImagePosition);
	    			byte[] scaledData;
	    			try {
	    				// scaledData is fully computed before the output stream is opened. Opening
	    				// a FileOutputStream truncates the file, so this order is what lets the
	    				// original be read first.
	    				scaledData			 		 								 = Utils.downscaledJpeg(Utils.getOutputMediaFile(currentImagePosition));
	    				FileOutputStream snapshotStream=new FileOutputStream(thumbFile);
	    				BufferedOutputStream scaledBOS=new BufferedOutputStream(snapshotStream);
	    				scaledBOS.write(scaledData);
	    				scaledBOS.flush();
	    				scaledBOS.close();
	    			} catch (IOException e) { e.printStackTrace(); }  
	    			
	                Uri mImageCaptureUri 									 = Utils.getOutputMediaFileUri(currentImagePosition, this);
	                // Crops to a 9:15 aspect ratio at 320 by 480 pixels, written back to the same
	                // slot file the camera used.
	                CropImageIntentBuilder cropImage 						 = new CropImageIntentBuilder(9, 15, 320, 480, mImageCaptureUri);
	                cropImage.setSourceImage(mImageCaptureUri);
	                startActivityForResult(cropImage.getIntent(this), CROP_IMAGE_REQUEST_CODE);	                
	                                                                
	            } else if (resultCode != Activity.RESULT_CANCELED) {
	            	String res												 = getResources().getString(R.string.picture_upload_problem);
	        		Utils.errorPopup(res, this);

	            }
		    break;
	        case CROP_IMAGE_REQUEST_CODE:

	            if (resultCode == RESULT_OK) {     
	            	Log.d(TAG, "back from CROP_IMAGE_REQUEST_CODE");
	            	Log.d(TAG, "currentImagePosition: "+currentImagePosition);

	            	// The slot code maps back to allThumbs by subtracting 101. For example, public
	            	// position 2 gives 103 and index 2, while private position 0 gives 106 and
	            	// index 5.
	            	final PhotoManagerThumb publicThumb = allThumbs.get(currentImagePosition-101);
	            	// setUpdated(true) also clears the deleted flag, so a slot that was removed
	            	// and then replaced is uploaded rather than deleted.
	            	publicThumb.setUpdated(true);

		        	// Downscales the cropped file, then re-sets the pager adapter and selects the
		        	// page matching the thumb's album.
		        	handler.post(new Runnable() {
			       		 public void run() {

	    						// scale bitmap down
				                File thumbFile = Utils.getOutputMediaFile(currentImagePosition);
				    			byte[] scaledData;
				    			try {
				    				scaledData			 		 								 = Utils.downscaledJpeg(Utils.getOutputMediaFile(currentImagePosition));
				    				FileOutputStream snapshotStream=new FileOutputStream(thumbFile);
				    				BufferedOutputStream scaledBOS=new BufferedOutputStream(snapshotStream);
				    				scaledBOS.write(scaledData);
				    				scaledBOS.flush();
				    				scaledBOS.close();
				    			} catch (IOException e) { e.printStackTrace(); }    
				    			
			            		Log.d(TAG, "[userProfile] CROP_IMAGE_REQUEST_CODE: "+allThumbs.toString());
			            		
		        		        // Re-setting the same adapter makes the pager rebuild its
		        		        // fragments, so getView sees the updated flag and shows the local
		        		        // cropped file.
		        		        mViewPager.setAdapter(mDemoCollectionPagerAdapter);

			            		if(publicThumb.isPublic)
			            			mViewPager.setCurrentItem(0);
			            		else
			            			mViewPager.setCurrentItem(1);
			            		
	        		}});
	        					
	            } 
	
	        break;
	        // Request 103 comes from openMediaBrowser. The picked image is cropped with the same
	        // 9:15, 320 by 480 settings into the slot file for currentImagePosition, and the crop
	        // result then follows the CROP_IMAGE_REQUEST_CODE path.
	        case 103: {
	        	if (resultCode == RESULT_OK) {
					Uri uri 												 = data.getData();
					BitmapFactory.Options dbo 								 = new BitmapFactory.Options();
					dbo.inJustDecodeBounds 									 = false;   	

					// scale bitmap down
					myProfileImageUri  										 = Utils.getOutputMediaFileUri(currentImagePosition, this);
					CropImageIntentBuilder cropImage 						 = new CropImageIntentBuilder(9, 15, 320, 480, myProfileImageUri);
		            cropImage.setSourceImage(uri);
		            startActivityForResult(cropImage.getIntent(this), CROP_IMAGE_REQUEST_CODE);
					
	        	} 
	        }
    		break;
    	}
    }
    
    
    @Override
    public void onBackPressed() {

    	// The updated and deleted flags set by crops and removals decide whether there is anything
    	// to save.
    	final ArrayList<PhotoManagerThumb> picturesToBeUploaded					 = new ArrayList<PhotoManagerThumb>();
    	for(PhotoManagerThumb pt: allThumbs){
    		if(pt.updated()) {
    			picturesToBeUploaded.add(pt);
    		}
    	}
    	
    	final ArrayList<PhotoManagerThumb> picturesToBeDeleted					 = new ArrayList<PhotoManagerThumb>();
    	for(PhotoManagerThumb pt: allThumbs){
    		if(pt.deleted()) {
    			picturesToBeDeleted.add(pt);
    		}
    	}
    	
    	// DIALOG    	
		final AlertDialog.Builder b 											 = new AlertDialog.Builder(this);
		b.setTitle(getResources().getString(R.string.menu_question));
		// The indices 0 to 2 in the switch below follow this array's order.
		final CharSequence[] options 	 								         = {"Exit And Save", "Exit Without Saving", "Cancel"};
								    	  									  					
		b.setItems(options, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	switch(which) {
		    	case 0:
		    		// Save action here
		            new PostPicture(PhotoManagerActivity.this, picturesToBeUploaded).executeParallel();
		            dialog.cancel();
		    		break;
		    	case 1:	
		    		// Leaves first, then clears the flags. The thumb objects live on in the
		    		// application lists, and without the reset their pending changes would carry
		    		// into the next visit.
		    		PhotoManagerActivity.super.onBackPressed();
		    		resetThumbStates();
		    		break;
		    	case 2:
		            dialog.cancel();
		    		break;
		    	}
		    	
		    }
		});
		final AlertDialog d 											 		 = b.create();
		// With no pending changes the prompt is skipped and the exit animation is applied
		// directly.
		if(picturesToBeUploaded.isEmpty() && picturesToBeDeleted.isEmpty()){
			super.onBackPressed();
	        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		} else {
			d.show();
		}
    }
    
    /**
     * Clears only the pending-change flags; exists, URLs and main status are kept.
     */
    private void resetThumbStates() {
        // reset states                		    		
		for(PhotoManagerThumb pt : allThumbs){
			pt.deleted															 = false;
			pt.updated															 = false;				    
		}
	}

	/**
	 * A single pager page: a grid over either the public or the private thumb list.
	 */
	public static class DemoObjectFragment extends Fragment {

        public static final String ARG_OBJECT = "object";
        public ImageAdapter imageAdapter;
        public GridView gridView;

        public  boolean isPublic											 = false;
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // The last two arguments ensure LayoutParams are inflated
            // properly.
            View rootView = inflater.inflate(
                    R.layout.photo_manager_grid, container, false);
            
    	    gridView									     			     = (GridView) rootView.findViewById(R.id.photo_manager_grid_view);
    	    
            // The album comes from the arguments rather than from the field set in getItem, so a
            // fragment recreated by the state adapter keeps its album; argument 1 means public.
            isPublic												 = getArguments().getInt(ARG_OBJECT)==1;
            Log.d(TAG, "[DemoObjectFragment] isPublic: "+isPublic);
            
            // The adapter gets the shared list itself, so flag changes made elsewhere appear on
            // the next redraw.
            List<PhotoManagerThumb> adapterData 	 					 = isPublic==true?publicThumbs:privateThumbs;
    	    imageAdapter 						 					     = new ImageAdapter(rootView.getContext(), R.id.photo_manager_grid_item, adapterData);
    	    gridView.setAdapter(imageAdapter);

            return rootView;
        }
        
    }

    // Since this is an object collection, use a FragmentStatePagerAdapter,
    // and NOT a FragmentPagerAdapter.
    public static class DemoCollectionPagerAdapter extends FragmentStatePagerAdapter {
    	
    	public DemoObjectFragment fragment;
		public DemoCollectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
        	// Page 0 becomes the public album and page 1 the private album, passed as argument i +
        	// 1.
        	fragment 	 					 							 = new DemoObjectFragment();        	
        	// public / private
        	fragment.isPublic 										 = i==0?true:false;

            Bundle args 											 = new Bundle();
            args.putInt(DemoObjectFragment.ARG_OBJECT, i + 1); // Our object is just an integer :-P
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Only one page is reported, so only page 0, the public album, is ever created.
            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
        	String title = position==0?"Public Album":position==1?"Private Album":"";
            return title;
        }
    }
    
    

     /**
      * Uploads the updated thumbs one at a time in the background. Back on the UI thread it evicts
      * stale cache entries, rewrites the profile's picture-order string to include uploads and
      * exclude deletions, and starts DeletePicture.
      */
     public class PostPicture extends AsyncTask<Void, Void, Response> {
   	
    	/**
    	 * Captured at construction; the new URLs and the order string are written into this same
    	 * profile object.
    	 */
    	private UserProfile userProfile											 = AppData.getInstance().userProfile;

        /**
         * Held weakly so the task does not keep the activity alive while the upload runs.
         */
        private WeakReference<Activity> weakActivity ;
    	private ProgressDialog refreshDialog;
    	private final ArrayList<PhotoManagerThumb> picturesToBeUploaded;
    	private ImageLoader imageLoader;
    	
    	public PostPicture(Activity activity, ArrayList<PhotoManagerThumb> picturesToBeUploaded) {
            this.weakActivity 												 = new WeakReference<Activity>(activity);
            this.refreshDialog = new ProgressDialog(weakActivity.get());
            this.picturesToBeUploaded										 = picturesToBeUploaded;
            
            MyApplication app 												 = (MyApplication) activity.getApplicationContext();
			// imageLoader stays null when the application has none; onPostExecute uses it only
			// after a successful upload.
			if (app.getImageLoader() != null) {
	        	imageLoader 												 = app.getImageLoader();
	        }
        }

        @Override
        protected void onPreExecute() {
        	this.refreshDialog.setMessage("Uploading pictures, please wait..");
        	this.refreshDialog.setCancelable(true);
            this.refreshDialog.setTitle("");  
            // No dialog is shown for an empty list, which is the case when only deletions are
            // being saved.
            if(picturesToBeUploaded!=null && picturesToBeUploaded.size()>0)
            	this.refreshDialog.show();
        }
    	@Override
    	protected Response doInBackground(Void... arg0) {
    		
			Response response 												 = null;
			
			// Returning null with nothing to upload lets onPostExecute skip both upload branches
			// and go straight to rebuilding the order list and deleting.
			if(picturesToBeUploaded==null ||  picturesToBeUploaded.size()==0)
				return response;
			
	    	final NetConnection nc											 = NetConnection.getInstance();
	    	
    		for (PhotoManagerThumb publicThumb : picturesToBeUploaded) {
		    	final MultipartEntity reqEntity 	 							 = new MultipartEntity();  

			    // The slot file is chosen as 100 + picture order; for example, order 2 reads file
			    // 102.
			    final File tmpFile 								         = Utils.getOutputMediaFile(publicThumb.getMediaTypeImage());

				Log.d(TAG, "[PostPicture] preparing to send publicThumb order: "+publicThumb.getPictureOrder());
				
				try { 
					// Each upload carries the slot file as part "profile_picture" and its order as
					// part "order".
					if(publicThumb.updated()){
						FileBody 		  fb  										 = new FileBody(tmpFile, "image/jpeg");
						reqEntity.addPart("profile_picture", fb);
						reqEntity.addPart("order", new StringBody(Integer.toString(publicThumb.getPictureOrder())));
					}
					
					String photosURL												 = "/media";
					Log.i(TAG, "PostPicture url:" + photosURL);
					// One request is sent per picture, and the first response that is null or not
					// OK stops the loop. onPostExecute sees only the last response, so a later
					// failure is reported even if earlier pictures were stored.
					response		 												 = nc.postX("/media", reqEntity, "http://api.app.example");										
					if(response==null || !response.isOK())
						break;
					
					// The picture and thumb URLs returned by the server are stored in the profile
					// under the picture's order.
					userProfile.setPicture(publicThumb.getPictureOrder(), response.getMedia().getPicture());			
					userProfile.setThumb(publicThumb.getPictureOrder(), response.getMedia().getThumb());
					
					Log.i(TAG, "PostPicture response: " + response);
				} catch(Exception ex ) {
					response												 = null;
					break;
				}
			}
						
			return response;
    	}
    	    	
    	  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    	  public void executeParallel(Void... params) {
    	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    	      executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    	    else 
    	      execute(params);
    	  }
    	  
		@Override
		protected void onPostExecute(Response response) {

			// The current order list is parsed first. Each entry must be a plain integer, because
			// parseInt throws on anything else.
			final ArrayList<Integer> pictureOrders							 = new ArrayList<Integer>();  

			final String pictures											 = userProfile.pictures(); 
			String newPictureOrders[]										 = TextUtils.split(pictures, ",");

			for(String s : newPictureOrders)
				pictureOrders.add(Integer.parseInt(s));
    	  	
            final Activity myActivity 										 = weakActivity.get();

            // must run on UI thread.
            if (myActivity != null) {
                if (refreshDialog != null && refreshDialog.isShowing()) {
                    try {
                    	refreshDialog.dismiss();
                    	refreshDialog 											 = null;
                    } catch (Exception e) {
                		Log.e(TAG, "Exception", e);
                    }
                }
            }
            
			// On success, each uploaded order is added to the list if missing, and its cached
			// image is evicted.
			if(response!=null && response.isOK()){
				
				Log.i(TAG, "PostPicture success");
				
                // loop through the list only when success
                for (PhotoManagerThumb publicThumb : picturesToBeUploaded) {
            		Log.d(TAG, "[PostPicture] delete cache from imageLoader getPictureMediaURL: "+getPictureMediaURL(userProfile, publicThumb.getPictureOrder()));

            		String cacheURL = getPictureMediaURL(userProfile, publicThumb.getPictureOrder());
            		if(!TextUtils.isEmpty(cacheURL)) {
	            		// Both the memory and disc caches are cleared for this URL, so later
	            		// displays fetch the new upload instead of the old image stored at the
	            		// same URL.
	            		imageLoader.getMemoryCache().remove(cacheURL);                
	            		DiscCacheUtil.removeFromCache(cacheURL, imageLoader.getDiscCache());
            		}
                		
					if(!pictureOrders.contains(publicThumb.getPictureOrder()))
						pictureOrders.add(publicThumb.getPictureOrder());
					
	                if(publicThumb.isMain()){                                        	
	                    Log.d(TAG, "[myprofile] photo uploaded is main so setResult");
	                    // Result code 7 is set when a main picture was among the uploads.
	                    myActivity.setResult(7);
	                }
                }
				
			} else if(picturesToBeUploaded!=null && picturesToBeUploaded.size()>0) {
				Utils.toast(getResources().getString(R.string.picture_upload_problem), myActivity);
			}
			
			
            // Deletions are read from the shared thumb flags at this point, whether or not the
            // upload succeeded.
            final ArrayList<PhotoManagerThumb> picturesToBeDeleted			 = new ArrayList<PhotoManagerThumb>();
	    	for(PhotoManagerThumb pt: allThumbs){
	    		if(pt.deleted()) {
	    			picturesToBeDeleted.add(pt);
	    		}
	    	}	    						
	    	
	    	for (PhotoManagerThumb publicThumb : picturesToBeDeleted) {
	    		// Removal is by Integer value, not by index, because remove(int) on a list of
	    		// Integers would remove a position.
	    		if(pictureOrders.contains(publicThumb.getPictureOrder()))
	    			pictureOrders.remove(Integer.valueOf(publicThumb.pictureOrder));
    		}

		
	        	// make sure to sort order the array
		    Integer arr[] 													 = new Integer[pictureOrders.size()]; 
		    pictureOrders.toArray(arr);
			// Sorts in ascending order. For example, a stored "1,3" with 2 uploaded and 3 deleted
			// gives [1,3,2], then [1,2], saved as "1,2".
			Arrays.sort(arr, new Comparator<Integer>() {
				public int compare(Integer object1, Integer object2) {
					int res = object1-object2;
					return res;
				} 
			});	    				    		
			
        	// The new order string is saved locally before DeletePicture runs. DeletePicture is
        	// started even after a failed upload or with an empty deletion list, since it is what
        	// finishes the activity.
        	Log.d(TAG, "[my profile] pictureOrders: " + Arrays.toString(arr));
        	
    		// join the picture orders back into a string
	    	String newOrders = TextUtils.join(",", arr);    		
	        // save locally
	        userProfile.setStringForKey("pictures", newOrders);
	    	
            // PROCESS DELETE 	    						
			new DeletePicture(myActivity, picturesToBeDeleted).executeParallel();
	    	
		}        	
   }
   
     
     
	/**
	 * Sends one DELETE request per removed thumb. On success it clears that picture's
	 * memory-cached image, local slot file and profile URLs. It then resets all thumb flags and
	 * finishes the activity.
	 */
	public class DeletePicture extends AsyncTask<Void, Void, Response> {
    	
    	UserProfile userProfile											 		 = AppData.getInstance().userProfile;

        private WeakReference<Activity> weakActivity;
    	private ProgressDialog refreshDialog;
    	private final ArrayList<PhotoManagerThumb> picturesToBeDeleted;
    	private ImageLoader imageLoader;
    	
    	public DeletePicture(Activity activity, ArrayList<PhotoManagerThumb> picturesToBeDeleted) {
            this.weakActivity 												 = new WeakReference<Activity>(activity);
            this.refreshDialog = new ProgressDialog(weakActivity.get());
            this.picturesToBeDeleted										 = picturesToBeDeleted;

            // Unlike in PostPicture, the image loader is taken here without a null check.
            this.imageLoader          								     = ((MyApplication)activity.getApplicationContext()).getImageLoader();
        }

        @Override
        protected void onPreExecute() {
        	this.refreshDialog.setMessage(getResources().getString(R.string.deleting_pictures));
        	this.refreshDialog.setCancelable(true);
            this.refreshDialog.setTitle("");  
            // The dialog is shown only when there is something to delete.
            if(picturesToBeDeleted!=null && picturesToBeDeleted.size()>0)
            	this.refreshDialog.show();
        }
		
    	@Override
    	protected Response doInBackground(Void... arg0) {
    		Response response 												 = null;

    		// A null list returns null, and an empty list also ends with a null response because
    		// the loop never runs.
    		if(picturesToBeDeleted==null){
    			return null;
    		}
    		
    		final ArrayList<Integer> pictureOrders							 = new ArrayList<Integer>();    		
    		final NetConnection nc											 = NetConnection.getInstance();
    		for (PhotoManagerThumb publicThumb : picturesToBeDeleted) {
    			
				Log.d(TAG, "[DeletePicture] publicThumb: "+publicThumb.toString());
				
    			pictureOrders.add(publicThumb.getPictureOrder());	    				    		
				final String serviceURL			 							 = "/media";
				final List<NameValuePair> nvps   							 = new ArrayList<NameValuePair>(2);
				nvps.add(new BasicNameValuePair("type", "profile_picture"));
				nvps.add(new BasicNameValuePair("order", Integer.toString(publicThumb.getPictureOrder())));	    				
				// Unlike the upload loop, a failed delete does not stop this loop: the remaining
				// pictures are still tried, and only the last response is returned.
				response		 											 = nc.deleteX(serviceURL, nvps);    				

	            if(response!=null && response.isOK()){								
	    	    		
	    	    		Log.d(TAG, "[DeletePicture] delete from imageLoader getPictureMediaURL: "+getPictureMediaURL(userProfile, publicThumb.getPictureOrder()));

	            		String cacheURL = getPictureMediaURL(userProfile, publicThumb.getPictureOrder());
	            		// Only the memory cache is cleared here; the disc cache entry is left in
	            		// place.
	            		if(!TextUtils.isEmpty(cacheURL)) {
		            		imageLoader.getMemoryCache().remove(cacheURL);	    			            		
	            		}
	    	    		    	    		
    	    	    	// remove the local file
    	    			File tmpFile 									 = Utils.getOutputMediaFile(publicThumb.getPictureOrder()+100);
    	    			if(tmpFile!=null) {
    	    	    		Log.d(TAG, "[photomanager] delete file locally: " + tmpFile.delete());
    	    			}	    	    	        
	    	    	        // Clearing the picture and thumb URLs under this order removes the
	    	    	        // deleted slot from the local profile.
	    	    	        userProfile.setPicture(publicThumb.getPictureOrder(), null);
	    	    	        userProfile.setThumb(publicThumb.getPictureOrder(), null);
	    				
	    				}
    		}
			return response;
    	}
    	
      @Override
      protected void onPostExecute(Response response) {
        	
          final Activity myActivity 									 = weakActivity.get();

          if (myActivity != null) {
              if (refreshDialog != null && refreshDialog.isShowing()) {
                      refreshDialog.dismiss();
              }
          }
          
          // Result code 6 is set only when the last response is OK and one of the removed thumbs
          // is the main picture.
          if(response!=null) {
        	  Log.d(TAG, "response: "+response.toString());
	    		if (response.isOK()) {
	    			
	    			for (PhotoManagerThumb publicThumb : picturesToBeDeleted) {
		                if(publicThumb.isMain()){                                        	
		                    Log.d(TAG, "[myprofile] photo deleted is main so setResult");
		                    myActivity.setResult(6);
		                }
	    			}
	    		
	    		}
         }
          
          // reset states
          resetThumbStates();

          
          // The flags are reset and the activity finished whatever the outcome; this is the last
          // step of the save path started in onBackPressed.
          myActivity.finish();
	
  		}
      
    	  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    	  public void executeParallel(Void... params) {
    	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    	      executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    	    else 
    	      execute(params);
    	  }    	

      
	}
	
	/**
	 * One picture slot: a fixed order, a drawable resource, main and album flags, and the
	 * pending-change flags read by the adapter and by the upload and delete tasks.
	 */
	public static class PhotoManagerThumb {

		private boolean isMain = false;
		private boolean isPublic = true;
		private boolean updated = false;
		private final int pictureOrder;
		private boolean deleted = false;
		private boolean exists = false;
		
		private String pictureURL;
		private String thumbURL;
		private int res;
		
		public PhotoManagerThumb(int pictureOrder, int res, boolean isMain) {
			super();
			this.pictureOrder = pictureOrder;
			this.res = res;
			this.isMain = isMain;
			this.isPublic = true;
		}

		public PhotoManagerThumb(int pictureOrder, int res, boolean isMain, boolean isPublic) {
			super();
			this.pictureOrder = pictureOrder;
			this.res = res;
			this.isMain = isMain;
			this.isPublic = isPublic;
		}

		public void setExists(boolean value) {
			this.exists	= value;
		}
		
		public boolean exists() {
			return exists;
		}
		
		public void setIsMain(boolean value) {
			this.isMain = value;
		}
		
		public boolean isMain() {
			return this.isMain;
		}
		
		
		public int getPictureOrder() {
			return pictureOrder;
		}

		
		public int getRes() {
			return res;
		}
		
		/**
		 * Couples both flags: true marks a replacement and clears deletion, while false marks the
		 * slot as deleted. That is why resetThumbStates writes the fields directly instead of
		 * calling this.
		 */
		public void setUpdated(boolean value) {
			this.updated = value;
			if(updated)
				deleted = false;
			else	
				deleted = true;
		}

		public boolean updated() {
			return updated;
		}


		public void setDeleted(boolean value) {
			this.deleted = value;
		}
		
		public String getPictureURL() {
			return pictureURL;
		}

		public void setPictureURL(String pictureURL) {
			this.pictureURL = pictureURL;
		}

		public String getThumbURL() {
			return thumbURL;
		}

		public void setThumbURL(String thumbURL) {
			this.thumbURL = thumbURL;
		}
		
		public boolean deleted() {
			return deleted;
		}

		/**
		 * Pads the order to two digits; for example, order 3 gives "image-03".
		 */
		public String getFieldName() {
			String padding = "image-";
			return padding+String.format("%02d", this.pictureOrder);
		}		

        /**
         * For example, order 2 gives 102, the same numbering that PostPicture and DeletePicture
         * use for the local slot file.
         */
        public int getMediaTypeImage() {
        	return 100+this.pictureOrder;
        }
        
		@Override
		public String toString() {
			return "PhotoManagerThumb [res=" + res + ", isMain=" + isMain + ", isPublic=" + isPublic + ", updated="
					+ updated + ", pictureOrder=" + pictureOrder + ", deleted=" + deleted + ", exists=" + exists
					+ ", pictureURL=" + pictureURL + ", thumbURL=" + thumbURL + "]";
		}
		
	}
	
	
	/**
	 * Grid adapter that draws each slot from its remote URL, its local slot file or a default
	 * icon, depending on the thumb's flags. It also attaches the click listener used for editing.
	 */
	public static class ImageAdapter extends ArrayAdapter<PhotoManagerThumb> {
		
		private static final int IMAGE_LOADER_REQUIRED_SIZE = 480;
	     
	    private ImageLoader imageLoader;
	
	    private List<PhotoManagerThumb> items;
	    
	    private UserProfile userProfile;
	    
	    public ImageAdapter(Context context, int resourceId, List<PhotoManagerThumb> photographs) {
	        super(context, resourceId, photographs);
	        items = photographs;
	              
	        MyApplication app 												 = (MyApplication) context.getApplicationContext();
	        if (app.getImageLoader() != null) {
	        	this.imageLoader		 										 = app.getImageLoader();
	        }
	        userProfile = AppData.getInstance().userProfile;
	    }


	    public int getCount() {
            return items.size();
	    }

	    /**
	     * getView and the click listener read the list directly rather than through getItem.
	     */
	    public PhotoManagerThumb getItem(int position) {
	        return null;
	    }

	    public long getItemId(int position) {
	        return 0;
	    }
	
	
	    public View getView(int position, View convertView, ViewGroup parent) {
	
	      View v = convertView;
	      
	      // Inflates only when there is no recycled view to reuse.
	      if (v == null) {
	        LayoutInflater vi =
	                (LayoutInflater) this.getContext()
	                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        v = vi.inflate(R.layout.photo_manager_grid_item, parent, false);
	        
	      }
	   
	      final ImageButton thumb = (ImageButton) v.findViewById(R.id.photo_manager_grid_image);
	      if(thumb==null)		Log.d(TAG, "Argggg");
	      
		  // Uses the same slot code as the click listener: public position 0 gives 101 and private
		  // position 2 gives 108. The local file shown is therefore the one the camera or crop
		  // wrote for this slot.
		  int mediaType = items.get(position).isPublic==true?(100+1):(100+1+5);    
		  mediaType = mediaType+position;
	      File thumbFile = Utils.getOutputMediaFile(mediaType);
	      
	      	String url = PhotoManagerActivity.getPictureMediaURL(userProfile, items.get(position).pictureOrder);
	      	
	      	PhotoManagerThumb publicThumb = items.get(position); 
	      	
	        // The remote image is shown only for a slot that exists on the server with no pending
	        // change. An updated, not deleted slot shows the local cropped file, and anything
	        // else, including a removed slot, shows the default icon.
	        if(!Utils.isEmptyResult(url) && publicThumb.exists() && !publicThumb.deleted() && !publicThumb.updated()) {
	        	Log.d(TAG, "[ImageAdapter] url: "+url);            	
	        	if(imageLoader!=null) 
	        		imageLoader.displayImage(url, thumb);
	        	
	        } else if(!publicThumb.deleted() && publicThumb.updated()){ 
        		thumb.setImageURI( Utils.getOutputMediaFileUri(mediaType, getContext()) );	        	
	        } else {
	        	thumb.setImageResource(Utils.loadDefaultUserIcon());
	        }
	        // The listener captures this position, and recycled views get a fresh listener on each
	        // bind.
	        thumb.setOnClickListener(new GridItemOnClickListener(getContext(), position));
			//force image button to be highlighted when being pressed
			thumb.setOnTouchListener(new ButtonHighlighterOnTouchListener(thumb));
	
		  final TextView mainLabel						 						 = (TextView) v.findViewById(R.id.photo_manager_grid_item_main);
	      // The label is made visible only for the main picture.
	      if(items.get(position).isMain)
	    	  mainLabel.setVisibility(View.VISIBLE);
	      
	      return v;
	
	    }

		/**
		 * Shows the edit menu for one grid slot and records that slot in currentImagePosition
		 * before the camera or picker is launched.
		 */
		private class GridItemOnClickListener implements View.OnClickListener {
        	private final Context context;
        	private final int position;
        	private Uri myProfileImageUri;
        	private String myPicUrl;
        
        	private UserProfile userProfile;
        	
        	public GridItemOnClickListener(Context context, int position) {
            	this.context = context;
            	this.position = position;
            	userProfile = AppData.getInstance().userProfile;
            	// The URL used for saving to the library is fixed when the view is bound, not when
            	// it is clicked.
            	myPicUrl = PhotoManagerActivity.getPictureMediaURL(userProfile, items.get(position).pictureOrder);
        	}
        
        @Override
        public void onClick(View v) {    
        	
       	 	  int mediaType = items.get(position).isPublic==true?(100+1):(100+1+5);    
    		  myProfileImageUri = Utils.getOutputMediaFileUri(mediaType+position, context);    		  
    		  // Stored in the static field so that onActivityResult, which receives no slot, knows
    		  // which file and thumb a result belongs to.
    		  currentImagePosition = mediaType+position;
	          // show the menu ...
    		  final AlertDialog.Builder b 								 = new AlertDialog.Builder(context);
    		  b.setTitle("Please Select");
    		  
    		  Log.d(TAG, "onClick: "+(currentImagePosition-101));
    		  
    		  final PhotoManagerThumb publicThumb = allThumbs.get(currentImagePosition-101);
 		                            		 
    		  // Save and remove are offered only when the slot has a server picture or a pending
    		  // replacement. The shorter menu keeps indices 0 and 1 the same.
    		  final boolean hasPictureToDelete									= (publicThumb.exists || publicThumb.updated)?true:false;    		
    		  CharSequence[] options 									  	    = null;    
    		  if(hasPictureToDelete)
    		  {
                  options 								       	   	 		= new CharSequence[] { 
                		  "Take Photo", 
                		  "From Media Library", 
                		  "Save To Media Library", 
                		  "Remove My Picture", 
                		  };
    		  } else {
                  options 								       	   	  		= new CharSequence[] { 
                		  "Take Photo", 
                		  "From Media Library" 
                		  };
    		  }
    		   
    		  final CharSequence[] cs 										 = options;    		  
    		  b.setItems(cs, new DialogInterface.OnClickListener() {
    		      public void onClick(final DialogInterface dialog, int which) {
    		    	  
    		    	  switch(which) {
    		    	  case 0:
    		    		  
    		    		  	FlurryAgent.logEvent("Take profile picture");
		    		    	openPhotoCamera(position);    		  
	    		    	break;
	    		    case 1:	    		    	
    		    			FlurryAgent.logEvent("Choose picture from Media library");
    		    			openMediaBrowser();
	    		    	break;
	    		    case 2:	  
	    		        // save to photo library
	    		        try	{   
	    		        	// Copies the image cached for myPicUrl into the media library; any
	    		        	// failure is shown as an error popup.
	    		        	Utils.saveCachedPictureToLibrary(myPicUrl, context);
	    		    		String res					= getContext().getResources().getString(R.string.media_picture_saved);
	    		    		Utils.toast(res, context);
	    		        } catch(Exception ex ) {
	    		    		String res					= getContext().getResources().getString(R.string.picture_upload_problem);
	    		    		Utils.errorPopup(res, (Activity) context);
	    		        }	    	    	
	    		    	break;
	    		    // Removal only sets the flag and evicts the memory-cached image; the server
	    		    // delete happens in DeletePicture when the user saves on leaving.
	    		    // notifyDataSetChanged then redraws the slot with the default icon.
	    		    case 3:	    		    	
	    		    	// delete the picture
		                    FlurryAgent.logEvent("Remove profile picture");

		                    // Set flag
		                	publicThumb.setDeleted(true);
		                	
		                	// Delete the image in memory
	    		      		String url = PhotoManagerActivity.getPictureMediaURL(userProfile, publicThumb.pictureOrder);
	    		      		if(!TextUtils.isEmpty(url))
		                		imageLoader.getMemoryCache().remove(url);

	    		    		notifyDataSetChanged();
	    		            
	    		    	break;
	    		    	}
    		      }
    		    });
    		  
    		  final AlertDialog d 										 = b.create();
    		  d.show();
    	  
        }
        
        /**
         * The loading dialog is posted first and the camera is started 500 ms later, so the dialog
         * appears before the camera covers this activity. EXTRA_OUTPUT makes the camera write the
         * full image to the slot file.
         */
        private void openPhotoCamera(int position) {
        	
	      	 ((PhotoManagerActivity) context).handler.post(new Runnable() {
	       		 public void run() {
	 	        	((PhotoManagerActivity) context).progressDialog = android.app.ProgressDialog.show((PhotoManagerActivity) context, "", "Loading, please wait...", true);
	      		}});

			((PhotoManagerActivity) context).handler.postDelayed(new Runnable() {
				public void run() {
		  	        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, myProfileImageUri);
			        
			        ((Activity) context).startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);    	        
				}
			}, 500);

        }
        
        /**
         * Request 103 is handled in onActivityResult, which crops the picked image into the slot
         * file.
         */
        private void openMediaBrowser() {
		  	Intent intent = new Intent(Intent.ACTION_PICK, null);		  	
		  	intent.setType("image/*");
		  	((Activity) context).startActivityForResult(intent, 103);    	        
        }
        
    }
     
	
     
	}
}
