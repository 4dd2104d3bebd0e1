/*
 * Turns a ProgressBar into a round audio play control whose look is picked in onDraw from an
 * integer state that MediaPlayer callbacks or callers set: the src image, a spinner, or the pause
 * image with a circular progress arc. While the state is playing and the player reports it is
 * playing, each draw advances an estimated position by a fixed step and resyncs it with the player
 * now and then. It then calls invalidate to schedule the next frame. The player and a prepared
 * flag are held here for callers, and onDraw shares the object's monitor with the state and
 * position setters.
 */
package com.MIVEVEX.chatapp.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.ProgressBar;

import com.MIVEVEX.NightlineApp.R;

import java.util.HashMap;

public class CustomWidgetProgressBar extends ProgressBar implements MediaPlayer.OnCompletionListener , MediaPlayer.OnInfoListener,MediaPlayer.OnBufferingUpdateListener {

	public final static String TAG = "CustomWidgetProgressBar";
	
	private Bitmap mImage;
	private Bitmap mImageStop;
	
	private BitmapDrawable bmStopDrawable;
	private BitmapDrawable bitmapDrawable;
	/**
	 * Keyed by the state number as a string; onDraw takes the indeterminate drawable for the
	 * current state from here, so states 0 and 3 show the src image, 1 the spinner the bar had at
	 * construction, and 2 the layered progress drawable.
	 */
	private HashMap drawableHMap = new HashMap();
	private ClipDrawable progressClipDrawable;
	private LayerDrawable progressLayerDrawable;
	private GradientDrawable progressGradientDrawable;
	private MediaPlayer mCurrentMP;
	
	private Paint mPaint;
	
	/**
	 * Starts in the loading state, so the bar shows its spinner until onReady, a listener callback
	 * or setIState changes it.
	 */
	private int iState = CWPB_LOADING_BUFFERING;
	private boolean prepared = false;
	private boolean showProgress = true;

	public CustomWidgetProgressBar(Context context) {
		super(context);
		InitDefault(context,null);	
	
		
		Log.i(TAG, "constructor:(1) ");
	
	}

	public CustomWidgetProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		InitDefault(context, attrs);	
		Log.i(TAG, "constructor:(2) ");

	}

	public CustomWidgetProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		InitDefault(context, attrs);	
		Log.i(TAG, "constructor:(3) ");

	}
	
	public MediaPlayer getmCurrentMP() {
		return mCurrentMP;
	}

	public MediaPlayer getMediaPlayer(){
		return this.getmCurrentMP();
	}

	public void setmCurrentMP(MediaPlayer mCurrentMP) {
		this.mCurrentMP = mCurrentMP;
	}

	public void setPrepared(boolean prepared) {
		this.prepared = prepared;
	}
	
	public boolean isPrepared() {
		return this.prepared;
	}
	
	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}

	/**
	 * Decodes the raw resource stream into a Bitmap; if the resource is not a decodable image,
	 * BitmapFactory gives null.
	 */
	public static Bitmap getDrawable(Resources myResources, int id){
	    return BitmapFactory.decodeStream(myResources.openRawResource(id));
	}
	
	 private void InitDefault(Context context, AttributeSet attrs){
			
			// without attributes there is no "src" image to load
			int id = attrs != null ? attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0) : 0;
			// The id is read from the android namespace, so the play image must come from
			// android:src; with none the bitmap stays null and the log line below is the only
			// trace of it.
			this.mImage = id != 0 ? getDrawable(getResources(), id) : null;
		this.mImageStop	= getDrawable(getResources(), R.drawable.but_audioplayer_pause);
			
			if(this.mImage == null)
			Log.i(TAG, "Image is null ");
			
			
			bitmapDrawable =  new BitmapDrawable (this.mImage);
			bmStopDrawable = new BitmapDrawable(this.mImageStop);
			mPaint = new Paint();
			mPaint.setColor(0xFF90FF1E);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(4.f);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setAntiAlias(true);
			mPaint.setShader(new LinearGradient(0, 0, 0, getHeight(), new int[] { 0xFF90FF1E, 0xFF6AB600, 0xFF7BA836 },
	                null, Shader.TileMode.MIRROR));
			
			progressGradientDrawable = new GradientDrawable(
					GradientDrawable.Orientation.LEFT_RIGHT,new int[] { 0xFF90FF1E, 0xFF6AB600, 0xFF7BA836 });
			progressGradientDrawable.setAlpha(128);
			progressClipDrawable = new ClipDrawable(progressGradientDrawable,Gravity.CENTER_HORIZONTAL, ClipDrawable.HORIZONTAL);
			
			
			// The same clip drawable fills both the secondaryProgress and progress slots, while
			// the src and pause bitmaps both carry the background id.
			Drawable[] layers = new Drawable[4];
			layers[0] = bitmapDrawable;
			layers[1] = this.bmStopDrawable;
			layers[2] = progressClipDrawable;
			layers[3] = progressClipDrawable; 
			
			progressLayerDrawable = new LayerDrawable(layers);
			progressLayerDrawable.setId(0, android.R.id.background); //<item android:id="@android:id/background">
			progressLayerDrawable.setId(1, android.R.id.background); //<item android:id="@android:id/background">
			progressLayerDrawable.setId(2, android.R.id.secondaryProgress); //    <item android:id="@android:id/secondaryProgress">
			progressLayerDrawable.setId(3, android.R.id.progress); //<item android:id="@android:id/progress">
			

			drawableHMap.put("0",bitmapDrawable);
			// Taken before any state swap, so this is the spinner the bar got from its theme or
			// attributes; onDraw falls back to it whenever the playing state has no running
			// player.
			drawableHMap.put("1", getIndeterminateDrawable());
			drawableHMap.put("2",progressLayerDrawable);
			drawableHMap.put("3",bitmapDrawable);
			
			this.setProgressDrawable(progressLayerDrawable);
			
		    // barPosition is still 0 here, so this zeroes both the estimate and the last real
		    // position.
		    this.resetBarPosition(barPosition) ;
		}
		
	   @Override
	protected synchronized void onDraw(Canvas canvas) {


		   // Reapplied on every draw, so a state change made between frames takes effect at the
		   // next frame.
		   this.setIndeterminateDrawable((Drawable)drawableHMap.get(String.valueOf(iState)));
	   
	   // isPlaying can throw if the player is in an unusable state, for example after reset; any
	   // exception is treated as not playing.
	   boolean isPlaying = false;
		if(this.mCurrentMP != null) {
			try {
				isPlaying = this.mCurrentMP.isPlaying();
			} catch(Exception e) {
				isPlaying = false;
			}
		}

	    if(this.iState==CWPB_PLAYING) {
	   
			if(isPlaying) {
			 	int offset = 2;
				// The pause image fills the view less a 2 px margin; the arc's oval below uses a 3
				// px margin.
				bmStopDrawable.setBounds(offset, offset, getMeasuredWidth()-offset, getMeasuredHeight()-offset);
				bmStopDrawable.draw(canvas);	
				this.setIndeterminate(false);
				
			 	float rx = 3;
			 	float ry = 3;
				RectF oval = new RectF(rx, ry, getMeasuredWidth()-rx, getMeasuredHeight()-ry);
				int progr = this.getProgress();
				int pmax =this.getMax() ;
				
				if(this.mCurrentMP != null && showProgress) {
					this.updateBarPosition(this.mCurrentMP);
					// The arc starts at the top (-90 degrees) and sweeps barPosition as a share of
					// getMax(), e.g. max 60000 and barPosition 15000 sweep 90 degrees; invalidate
					// right after keeps frames coming, which is what moves the estimate forward.
					canvas.drawArc(oval, -90, 360f * this.barPosition / pmax, false, mPaint);
					this.invalidate();
				}
				
			} else {
				// Playing state but the player is not playing, e.g. not started yet: show the
				// spinner instead of the arc.
				this.setIndeterminateDrawable((Drawable)drawableHMap.get("1"));
				super.onDraw(canvas);	
				
			}
	    	
	   } else if (this.iState==5) {
			 
		      progressGradientDrawable.draw(canvas);
				RectF oval = new RectF(10, 10, 50, 50);
					canvas.drawArc(oval, 0, 30, false, mPaint);
	    } else {
	    		
	    	   super.onDraw(canvas);
	        }
		
		}
	   
	    protected  synchronized void setBarPosition(int pos) {
	    	this.barPosition = pos;
	    }
	    
	    private int lastRealPosition = 0;
	    private int barPosition = 0;

	    public void resetBarPosition(int pos) {
	    	this.resetBarPosition(pos,0);
	    }
	    
	    public void resetBarPosition(int pos, int realpos) {
	    	this.setBarPosition(pos);
	    	this.lastRealPosition = realpos;
	    }
	    
	    /**
	     * Each call adds 20 to the estimate; once it passes the last real position by more than
	     * 100 it reads getCurrentPosition and pulls the estimate back if ahead, never forward.
	     * E.g. from 0 it goes 20, 40 … 120, a real 80 then sets both to 80, and the next check
	     * comes at 200.
	     */
	    protected void updateBarPosition(MediaPlayer currentMP) {
	    	int inc = 20;
	    	this.setBarPosition(this.barPosition+inc);
	    	if(this.barPosition > this.lastRealPosition+100 ) {
	    		// every so often, compare with the real position
	    		this.lastRealPosition = currentMP.getCurrentPosition();
				if(this.barPosition > this.lastRealPosition ) {
					this.setBarPosition(this.lastRealPosition);
				}
		
	    	}
	    	
	    }
	    
	    
	    @Override
	    public boolean onInfo(MediaPlayer mp, int what, int extra) {
	    	Log.i(TAG, "OnInfo: what="+what+"  extra="+extra);
	    	// Only this what/extra pair is acted on: the player is reset and marked unprepared, so
	    	// callers must prepare it again; returning false reports the info as not handled.
	    	if (what == 100 && extra == -38) {
	    	//media player error
	    		this.setIState(CWPB_COMPLETE);
	    		mp.reset();
	    		this.setPrepared(false);
	    			
	    	}
	    	return false;
	    }

	    /**
	     * Returns the bar to the idle src image with an empty arc; it is not a MediaPlayer
	     * callback, so callers invoke it themselves.
	     */
	    public void onReady() {
	    	this.setIState(CWPB_DEFAULT);
	    	this.resetBarPosition(0);
	    	Log.i(TAG, "onReady: iState = "+this.iState);
	    }
	    
		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.i(TAG, "onCompletion: done");
			// State 3 maps back to the src image, and zeroing both positions makes the next play
			// start its arc from the top.
			this.setIState(CWPB_COMPLETE);
			this.resetBarPosition(0,0);
		}
		
		/**
		 * Values for iState; they double as the string keys of drawableHMap.
		 */
		public final static int CWPB_DEFAULT = 0;
		public final static int CWPB_LOADING_BUFFERING = 1;
		public final static int CWPB_PLAYING = 2;
		public final static int CWPB_COMPLETE = 3;
		
	    /**
	     * Synchronized like onDraw, so a state change from another thread cannot land in the
	     * middle of a frame.
	     */
	    public synchronized void setIState (int state) {
	    	this.iState = state;
	    }

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			
			
		}
}
