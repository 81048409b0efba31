/*
 * Shows the current server's company photo as the main screen background, or hides that background
 * when no photo is stored. setPhoto looks up the server chosen in the preferences, then its stored
 * record. It posts the view change to the main Looper, so it can be called from any thread.
 */
package com.dormerex.cyberaccess.activities.helper_classes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.core.os.HandlerCompat;

import com.dormerex.common.data_classes.CawData;
import com.dormerex.common.data_classes.ServerData;
import com.dormerex.cyberaccess.R;
import com.dormerex.cyberaccess.activities.MainActivity;
import com.dormerex.cyberaccess.data_classes.KeyValuePrefs;
import com.dormerex.cyberaccess.data_classes.SQLServer;

import java.util.Base64;

public class MainActivityUIHelper {

    private final KeyValuePrefs prefs;
    private final Context context;

    public MainActivityUIHelper(KeyValuePrefs prefs, Context context) {
        this.prefs = prefs;
        this.context = context;
    }

    /**
     * NewApi is suppressed because java.util.Base64 needs API level 26.
     */
    @SuppressLint("NewApi")
    public void setPhoto() {
        ServerData sData = prefs.getCurrentServer(context);
        if (sData != null) {
            SQLServer db = new SQLServer(context);
            CawData srvrData = db.getServer(sData.address, sData.accountName, sData.issuedName, context);
            if (srvrData != null) {
                // companyPhoto is a Base64 string. BitmapFactory returns null for bytes it cannot
                // decode, which leaves the view with no image.
                if (srvrData.companyPhoto != null && !srvrData.companyPhoto.isEmpty()){
                    HandlerCompat.createAsync(Looper.getMainLooper()).post(() -> {
                        ImageView background = MainActivity.mainActivity.findViewById(R.id.background_img_main);
                        background.setVisibility(View.VISIBLE);
                        String b64 = srvrData.companyPhoto;
                        byte[] bytes = Base64.getDecoder().decode(b64);
                        Bitmap bitmap =  BitmapFactory.decodeByteArray(bytes,0, bytes.length);
                        background.setImageBitmap(bitmap);
                    });
                }
                else {
                    setDefaultPhoto();
                }
            }
            else {
                setDefaultPhoto();
            }
        }
        else {
            setDefaultPhoto();
        }
    }

    /**
     * Hides the background view rather than showing a stock image. It is used when the server, its
     * record or its photo is missing.
     */
    private void setDefaultPhoto() {
        HandlerCompat.createAsync(Looper.getMainLooper()).post(() -> {
            ImageView background = MainActivity.mainActivity.findViewById(R.id.background_img_main);
            background.setVisibility(View.GONE);
        });
    }
}
