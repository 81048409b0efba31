package com.dormerex.cyberlib.activities;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dormerex.common.SupportLog;
import com.dormerex.common.data_classes.ServerData;
import com.dormerex.cyberlib.R;

/**
 * Lists the servers saved in ServerPrefs; each row applies (selects) or deletes its server, and
 * the row then recreates this screen. The host reads the choice from
 * ServerPrefs.getServerSelection().
 */
public class ServerSettingsActivity extends BaseActivity implements AccountListViewAdapter.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_settings);
        RecyclerView list = findViewById(R.id.recycler_view_servers);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new AccountListViewAdapter(this, this));
    }

    @Override
    public void applyServer(ServerData item) {
        SupportLog.log("Server selected: " + item.id);
    }

}
