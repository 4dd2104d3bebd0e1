package com.MIVEVEX.chatapp.helpers;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
* Class to detect swipes.
* 
*/
public class SwipeDetectorOnTouchListener implements View.OnTouchListener{

	private static final String TAG = "SwipeDetectorOnTouchListener";
	private float downX;
	private float upX;
	private float downY;
	private float upY;
	/**
	 * Minimum travel along one axis, in raw screen pixels, to count as a swipe.
	 */
	static final int MIN_DISTANCE = 100;
	private Activity activity;
	
	/**
	 * Only constructor overload
	 * @param activity Parent activity
	 */
	public SwipeDetectorOnTouchListener(Activity activity){
		this.activity = activity;
	}

	/**
	 * Override method for detect horizontal right to left swipe.
	 */
	public void onRightToLeftSwipe(){
		
		Log.i(TAG, "RightToLeftSwipe!");
	}
	
	/**
	 * Override method for detect horizontal left to right swipe.
	 */
	public void onLeftToRightSwipe(){
		
		Log.i(TAG, "LeftToRightSwipe!");
	}

	/**
	 * Override method for detect vertical top to bottom swipe.
	 */
	public void onTopToBottomSwipe(){
		
		Log.i(TAG, "onTopToBottomSwipe!");
	}

	/**
	 * Override method  for detect vertical bottom to top.
	 */
	public void onBottomToTopSwipe(){
		Log.i(TAG, "onBottomToTopSwipe!");
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// Raw screen coordinates keep the measurement independent of where the view sits
				// or scrolls.
				downX = event.getRawX();
				downY = event.getRawY();
				Log.i(TAG, "MotionEvent.ACTION_DOWN " + "downX: " + downX + " downY: " + downY);
				return true; // takes the gesture, so that its up arrives
			}
			case MotionEvent.ACTION_UP: {
				upX = event.getRawX();
				upY = event.getRawY();
				
				Log.i(TAG, "MotionEvent.ACTION_UP " + "upX: " + upX + " upY: " + upY);

				// Positive deltaX means the finger moved left. For example, down at 300 and up at
				// 150 gives 150, which exceeds 100 and is a right-to-left swipe. Horizontal is
				// checked first, so a diagonal past both thresholds reports only the horizontal
				// swipe.
				float deltaX = downX - upX;
				float deltaY = downY - upY;

				// swipe horizontal?
				if(Math.abs(deltaX) > MIN_DISTANCE){
					// left or right
					if(deltaX < 0) {
						this.onLeftToRightSwipe();
						return true;
					}
					if(deltaX > 0) {
						this.onRightToLeftSwipe();
						return true;
					}
				}
				else {
					Log.i(TAG, "horizontal Swipe was only " + Math.abs(deltaX) + " long, need at least " + MIN_DISTANCE);
				}
				// swipe vertical?
				if(Math.abs(deltaY) > MIN_DISTANCE){
					// top or down
					if(deltaY < 0) {
						this.onTopToBottomSwipe();
						return true;
					}
					if(deltaY > 0) {
						this.onBottomToTopSwipe();
						return true;
					}
				}
				else {
					Log.i(TAG, "vertical Swipe was only " + Math.abs(deltaY) + " long, need at least " + MIN_DISTANCE);
				}
				return false; // not a swipe
			}
		}
		// Other actions, such as moves, are not consumed.
		return false;
	}

}
