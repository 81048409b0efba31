package com.dormerex.cyberlib.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.dormerex.common.data_classes.ServerData;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The library's saved servers and which one is selected, in its own shared preferences. The
 * selection is a ServerData.id, "" when none.
 */
public class ServerPrefs {

    private static final String SERVER_DATA = "SERVER_DATA";
    private static final String SERVER_SELECTION = "SERVER_SELECTION";

    private final SharedPreferences sp;

    public ServerPrefs(Context context) {
        sp = context.getSharedPreferences(this.getClass().getName() + ".defaultPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Never null; empty when nothing is saved.
     */
    public ArrayList<ServerData> getServerData(Context context) {
        ServerData[] servers = new Gson().fromJson(sp.getString(SERVER_DATA, "[]"), ServerData[].class);
        return new ArrayList<>(Arrays.asList(servers));
    }

    /**
     * Replaces the saved list; the host app fills it with its servers.
     */
    public void setServerData(ArrayList<ServerData> data, Context context) {
        sp.edit().putString(SERVER_DATA, new Gson().toJson(data)).apply();
    }

    public String getServerSelection() {
        return sp.getString(SERVER_SELECTION, "");
    }

    public void setServerSelection(String id) {
        sp.edit().putString(SERVER_SELECTION, id).apply();
    }

    /**
     * Removes every saved server with this id; the selection is left to the caller.
     */
    public void removeServer(String id, Context context) {
        ArrayList<ServerData> servers = getServerData(context);
        servers.removeIf(server -> server.id.equals(id));
        setServerData(servers, context);
    }

}
