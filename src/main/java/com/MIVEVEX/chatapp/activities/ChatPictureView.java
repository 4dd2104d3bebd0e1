/*
 * Displays one chat picture full screen and offers a menu option that saves it to the device
 * library. The picture comes from bytes passed in the launching intent or, failing that, from a
 * URL loaded through the application's shared ImageLoader. onCreate wires the view and picks up
 * the loader. onStart reads the extras, and the menu and save handlers then reuse the fields it
 * set. Tapping the picture leaves the screen like the back key.
 */
package com.MIVEVEX.chatapp.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ChatPictureView extends Activity implements View.OnClickListener {
    private static final String TAG = "ChatPictureView";
    /**
     * Taken from the application object in onCreate. It stays null if the application has no
     * loader, and then a picture passed only by URL is not loaded.
     */
    public ImageLoader imageLoader;
    private ImageView image;
    private String imageUrl = null;
    /**
     * The save item is enabled by imageData, but saving uses imageBitmap when that holds the
     * decoded picture.
     */
    private byte[] imageData = null;
    private Bitmap imageBitmap = null;

    private static final int IMAGE_LOADER_REQUIRED_SIZE = 240;

    private static final int OPT_SAVE_PIC = Menu.FIRST;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_picture_view);
        image = (ImageView) findViewById(R.id.chat_picture);
        image.setOnClickListener(this);

        MyApplication application = (MyApplication) getApplicationContext();
        if (application.getImageLoader() != null) {
            imageLoader = application.getImageLoader();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each extra is read in its own try. A null extras bundle then throws into the empty catch
        // and only leaves that field null, instead of aborting onStart.
        try {
            Bundle b = this.getIntent().getExtras();
            if (b.containsKey("imageUrl")) {
                imageUrl = b.getString("imageUrl");
            }
        } catch (Exception e) {
        }


        try {
            Bundle b = this.getIntent().getExtras();
            if (b.containsKey("imageData")) {
                // retrieve the original image as a byte array, copy into a bitmap, display
                imageData = b.getByteArray("imageData");
                // If the bytes cannot be decoded, decodeByteArray returns null and the URL branch
                // below is used instead.
                imageBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            }
        } catch (Exception e) {
        }


        // Bytes win over the URL when both are passed. With neither, the view stays empty and the
        // loading text keeps its layout visibility.
        if (imageBitmap != null) {
            image.setImageBitmap(imageBitmap);
            ((TextView) findViewById(R.id.chat_pictureLoadingText)).setVisibility(View.INVISIBLE);
        }
        else if (imageUrl != null) {
            // no image data passed, load the image from its url
            image.setTag(imageUrl);
            if (imageLoader != null)
                imageLoader.displayImage(imageUrl, image);

            ((TextView) findViewById(R.id.chat_pictureLoadingText)).setVisibility(View.GONE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {

        // The single save item, added at index 0 in onCreateOptionsMenu, is enabled only when
        // there is image data or a URL to save from.
        if (imageData != null)
            menu.getItem(0).setEnabled(true);
        else if (imageUrl != null)
            menu.getItem(0).setEnabled(true);
        else
            menu.getItem(0).setEnabled(false);

        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        menu.add(0, OPT_SAVE_PIC, 0, "Save Picture");
        menu.getItem(0).setIcon(R.drawable.ic_menu_save);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == OPT_SAVE_PIC) {
            // Any exception from either save path skips the success toast and shows the save error
            // toast instead.
            try {
                // if we have the downloaded bitmap use it! otherwise fetch it
                // from the cache
                if (imageBitmap != null)
                    Utils.saveBitmapToLibrary(imageBitmap, this);
                else
                    Utils.saveCachedPictureToLibrary(imageUrl, this);

                Utils.toast(getResources().getString(R.string.picture_saved), this);
            } catch (Exception e) {
                Utils.toast(getResources().getString(R.string.save_error), this);
            }

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Only taps on the picture itself are handled, and they close the screen the same way as
        // the back key.
        if (v == image)
            onBackPressed();
    }

}
