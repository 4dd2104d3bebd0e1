// Stand-in for the android-cropimage library's crop screen: crops the centre of the source image to the asked aspect, scales it to the asked size and saves it (JPEG) to the output Uri or returns it as "data".
package com.android.camera;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

public class CropImage extends Activity {
    static final String ASPECT_X = "aspectX", ASPECT_Y = "aspectY", OUTPUT_X = "outputX", OUTPUT_Y = "outputY";
    static final String RETURN_DATA = "return-data";

    /**
     * Saves or returns the crop and finishes at once, with no crop screen shown, unlike the
     * library's activity, where the user moves and resizes the highlighted box and confirms with
     * Save before anything is written.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try {
            Bitmap source = read(intent.getData());
            if (source == null) {
                throw new IOException("not an image: " + intent.getData());
            }
            Bitmap cropped = crop(source, intent.getIntExtra(ASPECT_X, 0), intent.getIntExtra(ASPECT_Y, 0),
                    intent.getIntExtra(OUTPUT_X, 0), intent.getIntExtra(OUTPUT_Y, 0));
            Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            Intent result = new Intent();
            if (output != null) {
                OutputStream out = "file".equals(output.getScheme()) ? new FileOutputStream(output.getPath())
                        : getContentResolver().openOutputStream(output);
                try {
                    cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } finally {
                    out.close();
                }
                result.setData(output);
            } else {
                result.putExtra("data", cropped);
            }
            setResult(RESULT_OK, result);
        } catch (IOException | RuntimeException e) {
            Log.e("CropImage", "crop failed", e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private Bitmap read(Uri uri) throws IOException {
        InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
                : getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    /** The largest centred part of the given aspect (the whole image without one), scaled to the output size when one is given. */
    static Bitmap crop(Bitmap source, int aspectX, int aspectY, int outputX, int outputY) {
        int width = source.getWidth(), height = source.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            if ((long) width * aspectY > (long) height * aspectX) {
                width = Math.max(1, height * aspectX / aspectY);
            } else {
                height = Math.max(1, width * aspectY / aspectX);
            }
        }
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2,
                width, height);
        return outputX > 0 && outputY > 0 ? Bitmap.createScaledBitmap(cropped, outputX, outputY, true) : cropped;
    }
}
