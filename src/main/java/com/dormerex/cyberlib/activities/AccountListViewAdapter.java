/*
 * Shows the saved server accounts in a RecyclerView and lets the user delete one, or make it the
 * selected server, after a confirmation dialog. The list is read from ServerPrefs once, when the
 * adapter is built, and is not reloaded here. After a delete or an apply, the hosting
 * ServerSettingsActivity is recreated so that a fresh adapter reads the new state. ServerPrefs
 * holds both the server list and the selected id, and applying also hands the chosen server to the
 * listener.
 */
package com.dormerex.cyberlib.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dormerex.cyberlib.R;
import com.dormerex.cyberlib.common.ServerPrefs;
import com.dormerex.common.data_classes.ServerData;

import java.util.ArrayList;

public class AccountListViewAdapter extends RecyclerView.Adapter<AccountListViewAdapter.ViewHolder> {

    /**
     * Background for the row whose id matches the saved selection, read once from resources.
     */
    private final int selectedServerColor;
    private final OnItemClickListener listener;
    private final ServerPrefs savedSettings;
    /**
     * Snapshot of the saved servers; adapter positions index straight into it.
     */
    final ArrayList<ServerData> serverUrlAccountList;

    public AccountListViewAdapter(Context context, OnItemClickListener listener) {
        savedSettings = new ServerPrefs(context);
        serverUrlAccountList = savedSettings.getServerData(context);
        this.listener = listener;
        selectedServerColor = ContextCompat.getColor(context, R.color.lightGreen);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_text_view, parent, false);
        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView serverUrlAccountView;
        private final Button buttonDelete;
        private final Button buttonApply;
        /**
         * The row's own background, kept so that a recycled row that was highlighted can be put
         * back to its normal look.
         */
        private final Drawable background;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            background = itemView.getBackground();
            serverUrlAccountView = itemView.findViewById(R.id.text);
            buttonDelete = itemView.findViewById(R.id.button_delete);
            buttonApply = itemView.findViewById(R.id.button_apply);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        ServerData s = serverUrlAccountList.get(position);
        // An empty id is never highlighted, so when the selection has been cleared to "" a row
        // with an empty id stays plain.
        if (s.id.equals(savedSettings.getServerSelection()) && !s.id.equals("")) {
            holder.itemView.setBackgroundColor(selectedServerColor);
        } else {
            holder.itemView.setBackground(holder.background);
        }
        // Builds one line per field, each ending in a newline: the id always, the address only if
        // it is non-empty and differs from the id, then the account and issued names if they are
        // non-empty. For id "srv1", address "srv1", account "acct" and issued "", the text is
        // "srv1\nacct\n".
        StringBuilder b = new StringBuilder();
        b.append(s.id).append("\n");
        if (!s.address.equals("") && !s.address.equals(s.id)) {
            b.append(s.address).append("\n");
        }
        if (!s.accountName.equals("")) {
            b.append(s.accountName).append("\n");
        }
        if (!s.issuedName.equals("")) {
            b.append(s.issuedName).append("\n");
        }
        holder.serverUrlAccountView.setText(b.toString());
        holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        view.getContext(), R.style.Theme_MaterialComponents_Light_Dialog_Alert);
                builder.setCancelable(true);
                builder.setMessage(view.getContext().getString(R.string.confirm_delete));
                builder.setPositiveButton(view.getContext().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The position is read when the user confirms, not at bind time, so it
                        // reflects the holder's current place in the list.
                        int position = holder.getAdapterPosition();
                        ServerData s = serverUrlAccountList.get(position);
                        removeServer(s, view.getContext());
                        // Assumes the row lives in a ServerSettingsActivity; recreating it
                        // rebuilds the adapter from the updated prefs, because
                        // serverUrlAccountList itself is not changed by the removal.
                        ServerSettingsActivity activity = (ServerSettingsActivity) view.getContext();
                        activity.recreate();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
        holder.buttonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(), R.style.Theme_MaterialComponents_Light_Dialog_Alert);
                builder.setCancelable(true);
                builder.setMessage(view.getContext().getString(R.string.confirm_apply));
                builder.setPositiveButton(view.getContext().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Uses the same confirm-time lookup as the delete path; the activity is
                        // recreated so that the highlight moves to the newly selected row.
                        int position = holder.getAdapterPosition();
                        applyServer(serverUrlAccountList.get(position));
                        ServerSettingsActivity activity = (ServerSettingsActivity) view.getContext();
                        activity.recreate();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Saves the selection first, then notifies the listener with the full server record.
     */
    private void applyServer(ServerData server) {
        savedSettings.setServerSelection(server.id);
        listener.applyServer(server);
    }

    /**
     * If the removed id was the selected one, a replacement is picked so that the selection does
     * not keep pointing at the deleted server.
     */
    private void removeServer(ServerData server, Context context) {
        savedSettings.removeServer(server.id, context);
        if (savedSettings.getServerSelection().equals(server.id)) {
            assignNewServer(context);
        }
    }

    /**
     * Picks the first server still saved, or clears the selection to "" when none remain; for
     * example, deleting the selected "a" from [a, b] leaves [b], so "b" becomes selected.
     */
    private void assignNewServer(Context context) {
        if (savedSettings.getServerData(context).size() > 0) {
            ServerData newServer = savedSettings.getServerData(context).get(0);
            savedSettings.setServerSelection(newServer.id);
        } else {
            savedSettings.setServerSelection("");
        }
    }

    @Override
    public int getItemCount() {
        return serverUrlAccountList.size();
    }

    /**
     * Receives the server the user confirmed with Apply, after its id has been stored as the
     * selection.
     */
    public interface OnItemClickListener {
        void applyServer(ServerData item);
    }
}
