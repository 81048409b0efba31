/*
 * Shows the list of saved accounts through AccountListViewAdapter, with the current account's
 * company photo as the background. The theme is set before super.onCreate, then the list is wired
 * up. Next, the current server's record is looked up in SQLServer, and its Base64 companyPhoto is
 * decoded into a bitmap and shown. In every other case (no current server, no record, or an empty
 * photo) the background image is hidden.
 */
package com.dormerex.cyberaccess.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dormerex.common.data_classes.CawData;
import com.dormerex.common.data_classes.ServerData;
import com.dormerex.cyberaccess.R;
import com.dormerex.cyberaccess.data_classes.KeyValuePrefs;
import com.dormerex.cyberaccess.data_classes.SQLServer;

import java.util.Base64;

public class DisplayAccountListActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        EdgeToEdge.enable(this);
        // The theme must be applied before super.onCreate and setContentView to affect the
        // inflated views.
        MainActivity.setLightDarkTheme( this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_message);
        MainActivity.setBackgroundColors(getWindow(), this);
        RecyclerView listView = findViewById(R.id.recycler_view_user_accounts);
        // A fixed size lets RecyclerView skip re-measuring itself when the adapter's items change.
        listView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        listView.setLayoutManager(llm);
        AccountListViewAdapter adapter = new AccountListViewAdapter(this);
        listView.setAdapter(adapter);

        KeyValuePrefs prefs = new KeyValuePrefs(this);
        ServerData currentServerData = prefs.getCurrentServer(this);
        if (currentServerData != null) {
            SQLServer database = new SQLServer(this);
            CawData server = database.getServer(currentServerData.address, currentServerData.accountName, currentServerData.issuedName, this);
            if (server != null) {
                if (server.companyPhoto != null && !server.companyPhoto.equals("")) {
                    ImageView background = findViewById(R.id.background_img_server_list);
                    background.setVisibility(View.VISIBLE);
                    String data = server.companyPhoto;
                    // The basic java.util.Base64 decoder throws IllegalArgumentException on any
                    // character outside the Base64 alphabet, including line breaks.
                    byte[] bdata = Base64.getDecoder().decode(data);
                    // decodeByteArray returns null when the bytes are not a decodable image, and
                    // the ImageView then shows nothing.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bdata, 0, bdata.length);
                    background.setImageBitmap(bitmap);
                } else {
                    setDefaultPhoto();
                }
            } else {
                setDefaultPhoto();
            }
        } else {
            setDefaultPhoto();
        }
    }

    /**
     * Hides the background image. Used for every case without a usable photo.
     */
    private void setDefaultPhoto() {
        ImageView background = findViewById(R.id.background_img_server_list);
        background.setVisibility(View.GONE);
    }
}
