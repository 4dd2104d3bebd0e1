/*
 * Decodes a drawable resource into a bitmap on a background thread and puts it into an ImageView
 * once decoding is done. The activity and the image view are held only through weak references, so
 * the task does not keep them alive. If either is gone before decoding, or the decode yields null,
 * the view is left unchanged. The requested size passed to Utils.decodeSampledBitmapFromResource
 * is fixed at 100 by 100.
 */
package com.MIVEVEX.chatapp.activities.profileActivity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.MIVEVEX.chatapp.utils.Utils;

import java.lang.ref.WeakReference;

public class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
    private final WeakReference<ImageView> imageViewReference;
    private final WeakReference<Activity> activityReference;
    protected int data = 0;
    public BitmapWorkerTask(Activity activity, ImageView imageView) {
        imageViewReference = new WeakReference<>(imageView);
        activityReference = new WeakReference<>(activity);
    }

    protected Bitmap doInBackground(Integer... params) {
        // The first execute argument is the resource id, kept in data; calling execute with no
        // arguments would throw here.
        data = params[0];
        Activity activity = activityReference.get();
        if (activity == null) return null;
        ImageView view = imageViewReference.get();
        if (view == null) return null;
        view.getLayoutParams();
        return Utils.decodeSampledBitmapFromResource(activity.getResources(), data, 100, 100);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (imageViewReference != null && result != null) {
            final ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                imageView.setImageBitmap(result);
            }
        }
    }
}
