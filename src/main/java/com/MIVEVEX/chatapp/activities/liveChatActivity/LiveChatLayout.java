/*
 * Draws its content scaled evenly about its own centre by a factor that setScaleBoth sets and
 * redraws at once.
 */
package com.MIVEVEX.chatapp.activities.liveChatActivity;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LiveChatLayout extends LinearLayout {

    private final static String TAG = LiveChatLayout.class.getSimpleName();
    private float scale = 1.0f;

    public LiveChatLayout(Context context) {
        super(context);
        // ViewGroups skip onDraw by default; turning that off lets the canvas scale run.
        setWillNotDraw(false);
    }

    public LiveChatLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);

    }
    public void setScaleBoth(float scale) {
        this.scale = scale;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Scale 0.8 on a 400×600 layout pivots at (200,300), showing the content at 320×480,
        // centred.
        canvas.scale(this.scale, this.scale, width / 2, height / 2);
        super.onDraw(canvas);
    }


}
