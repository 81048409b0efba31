/*
 * Lists the saved server accounts so the user can pick one or delete one. The constructor loads
 * the accounts once from KeyValuePrefs. Each row shows a formatted label. A tap stores that label
 * as the current selection and closes the hosting DisplayAccountListActivity. A long press asks
 * for confirmation, then removes the account and recreates the host activity so a fresh adapter
 * reloads the list. If the deleted account was the selected one, the first remaining account is
 * selected instead, or the selection is cleared when none remain.
 */
package com.dormerex.cyberaccess.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dormerex.common.data_classes.ServerData;
import com.dormerex.common.should_not_need_edit.I18N;
import com.dormerex.cyberaccess.R;
import com.dormerex.cyberaccess.data_classes.KeyValuePrefs;

import java.util.ArrayList;

public class AccountListViewAdapter extends RecyclerView.Adapter<AccountListViewAdapter.ViewHolder>  {

    /**
     * A snapshot taken at construction. Deletions change the stored data but not this list, which
     * is why the activity is recreated afterwards.
     */
    final ArrayList<ServerData> serverUrlAccountList;
    private final KeyValuePrefs savedSettings;

    public AccountListViewAdapter(Context passedContext) {
        savedSettings = new KeyValuePrefs(passedContext);
        serverUrlAccountList = savedSettings.getServerData(passedContext);
    }

    @NonNull
    @Override
    public AccountListViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_text_view, parent, false);
        TextView textView = view.findViewById(R.id.text);
        // The row layout is shared with cyberlib's server list; here a tap picks and a long press deletes.
        view.findViewById(R.id.button_delete).setVisibility(View.GONE);
        view.findViewById(R.id.button_apply).setVisibility(View.GONE);
        // Set once per created view. It reads the label from the TextView at click time, so it
        // follows whatever row the holder is currently bound to.
        view.setOnClickListener(v -> {
            setSelectedServer((String) textView.getText());
            // The row's context must be a DisplayAccountListActivity, or this cast throws.
            DisplayAccountListActivity currentActivity = (DisplayAccountListActivity) view.getContext();
            currentActivity.finish();
        });

        return new ViewHolder(view);
    }

    private void setSelectedServer(String fullText) {
        // Stored selection is the label with " : " separators turned into commas
        String serializedLabel = fullText.replace(" : ",",");
        savedSettings.setServerSelection(serializedLabel);
    }

    @Override
    public void onBindViewHolder(@NonNull AccountListViewAdapter.ViewHolder holder, int position) {
        ServerData currentServer = serverUrlAccountList.get(position);
        holder.serverUrlAccountView.setText(I18N._T(R.string.server_list, currentServer.address, currentServer.accountName, currentServer.issuedName));
        // Set on every bind, replacing the listener left from this reused holder's previous
        // position.
        holder.itemView.setOnLongClickListener(v -> {
            // Ask for confirmation before deleting the account
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(),R.style.Theme_MaterialComponents_Light_Dialog_Alert);
            builder.setCancelable(true);
            builder.setMessage(v.getContext().getString(R.string.confirm_delete));
            builder.setPositiveButton(
                    v.getContext().getString(R.string.confirm_title),
                    (dialog, which) -> {
                        // The position is read when the user confirms, not captured at bind time,
                        // so it reflects the row's current place in the list.
                        int currentPosition = holder.getAdapterPosition();
                        ServerData sData = serverUrlAccountList.get(currentPosition);
                        removeServer(sData, v.getContext());
                        DisplayAccountListActivity hostAct = ((DisplayAccountListActivity)v.getContext());
                        // Recreating builds a new adapter, which reloads the accounts from
                        // storage.
                        hostAct.recreate();
                    });
            builder.setNegativeButton( android.R.string.cancel,
                    (dialog, which) -> {
                        //do nothing
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
            return true;
        });
    }

    private void removeServer(ServerData sData, Context context) {
        String addressToDelete = sData.address;
        String accountNameToDelete = sData.accountName;
        String issuedToDelete = sData.issuedName;
        // Built in the same comma form that setServerSelection stores, for example "srv,acct,org".
        // An exact match means the deleted account was the selected one.
        String rawDeletedServerData = addressToDelete + "," + accountNameToDelete + "," + issuedToDelete;

        savedSettings.removeServer(addressToDelete, accountNameToDelete, issuedToDelete, context);

        String deletedServerSelection = savedSettings.getServerSelection();
        if (deletedServerSelection.equals(rawDeletedServerData)) {
            assignNewServer(context);
        }
    }

    private void assignNewServer(Context context) {
        // The accounts are read again after the removal, so the first remaining account becomes
        // the new selection.
        if (!savedSettings.getServerData(context).isEmpty()) {
            ServerData newServerToSelect = savedSettings.getServerData(context).get(0);
            String newServerSelection = newServerToSelect.address + "," + newServerToSelect.accountName + "," + newServerToSelect.issuedName;
            savedSettings.setServerSelection(newServerSelection);
        } else {
            // No accounts are left, so the selection is cleared to an empty string.
            savedSettings.setServerSelection("");
        }
    }

    @Override
    public int getItemCount() {
        return serverUrlAccountList.size();
    }

    /**
     * Keeps the row's text view so onBindViewHolder can set the label without looking it up on
     * each bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        private final TextView serverUrlAccountView;

        public ViewHolder(View view) {
            super(view);
            serverUrlAccountView = view.findViewById(R.id.text);
        }
    }
}
