package com.MIVEVEX.chatapp.lists;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * This Class override RelativeLayout Methods changing
 * modifying the View Height Measure. The View Width dimension
 * is equal to it's Height dimension
 * 
 */
public class MainGridRelativeLayout extends RelativeLayout{

	public MainGridRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public MainGridRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MainGridRelativeLayout(Context context) {
		super(context);
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}

}
