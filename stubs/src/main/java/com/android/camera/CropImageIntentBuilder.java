// Stand-in for the android-cropimage library's intent builder: builds the intent that starts the CropImage activity.
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class CropImageIntentBuilder {
    private final int aspectX, aspectY, outputX, outputY;
    private final Uri saveUri;
    private Uri sourceImage;

    /** Crops to the aspect aspectX:aspectY, scales to outputX x outputY and saves to saveUri (null returns the bitmap as "data"). */
    public CropImageIntentBuilder(int aspectX, int aspectY, int outputX, int outputY, Uri saveUri) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        this.outputX = outputX;
        this.outputY = outputY;
        this.saveUri = saveUri;
    }

    public CropImageIntentBuilder setSourceImage(Uri sourceImage) {
        this.sourceImage = sourceImage;
        return this;
    }

    public Intent getIntent(Context context) {
        Intent intent = new Intent(context, CropImage.class);
        intent.setData(sourceImage);
        intent.putExtra(CropImage.ASPECT_X, aspectX);
        intent.putExtra(CropImage.ASPECT_Y, aspectY);
        intent.putExtra(CropImage.OUTPUT_X, outputX);
        intent.putExtra(CropImage.OUTPUT_Y, outputY);
        if (saveUri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
        } else {
            intent.putExtra(CropImage.RETURN_DATA, true);
        }
        return intent;
    }
}
