/*
 * Hosts a Google map and hands the ready GoogleMap to the activity it is attached to. onAttach
 * requires that activity to implement OnGoogleMapFragmentListener and keeps it as the callback.
 * onCreateView builds the map view through SupportMapFragment and requests the map asynchronously,
 * forwarding it when it arrives. The factory that takes GoogleMapOptions stores them in the
 * fragment arguments.
 */
package com.MIVEVEX.chatapp.helpers;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

public class GooglySupportMapFragment extends SupportMapFragment {

	  private static final String SUPPORT_MAP_BUNDLE_KEY = "MapOptions";		

	 public static GooglySupportMapFragment newInstance(){
		 Log.i(TAG, "newInstance()");
		return new GooglySupportMapFragment();
		
	}
	  
	   public static GooglySupportMapFragment newInstance(GoogleMapOptions options){
	    Bundle bundle = new Bundle();
	    // Options go into the arguments Bundle, which the framework keeps when it recreates the
	    // fragment.
	    bundle.putParcelable(SUPPORT_MAP_BUNDLE_KEY, options);
	    GooglySupportMapFragment mf = new GooglySupportMapFragment();
	    mf.setArguments(bundle);
	    return mf;
	  }
	   private OnGoogleMapFragmentListener mCallback;
	   /* The container Activity must implement this interface so the frag can deliver messages */
	    public interface OnGoogleMapFragmentListener {
	         public void onMapReady(GoogleMap map);
	    }
	     
	        @Override  
	       public void onAttach(Activity activity) {
	      	 
	   	    super.onAttach(activity);
	        Log.i(TAG, "onAttach()");
	   	    try {
	   	    	mCallback = (OnGoogleMapFragmentListener) activity;
	   	        
	   	       
	   	    } catch (ClassCastException e) {
	   	        // Rethrown with the activity's class name, so a host without the interface fails
	   	        // at attach time with a readable message.
	   	        throw new ClassCastException(activity.getClass().getName() + " must implement OnGoogleMapFragmentListener");
	   	    }
	  catch(Exception e) { 	 
		  Log.e(TAG, "GooglySupportMapFragment e:",e); e.printStackTrace();
	  }
	    }
	      
	        @Override
	        public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
	            View root = null;
	            try {
	            root = super.onCreateView(inflater, container, savedInstanceState);
	            getMapAsync(new OnMapReadyCallback() {
					
					@Override
					public void onMapReady(GoogleMap googleMap) {
						// The null check covers attach failures other than a bad cast, which are
						// only logged and leave mCallback unset.
						if(mCallback!=null)
						mCallback.onMapReady(googleMap);
						
					}
				});
	            }catch(Exception e) { e.printStackTrace(); root = null; }

	            // If super.onCreateView or getMapAsync throws, root is null and the fragment shows
	            // no view.
	            return root;
	        }
	        
	        private static final String TAG = "GooglySupportMapFragment";
	        
	}
