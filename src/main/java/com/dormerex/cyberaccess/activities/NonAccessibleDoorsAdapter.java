/*
 * Shows a name-sorted, filterable list of doors and routes taps on each row. A row tap sends
 * flash-access items to the flash-access handler. Items whose id starts with "e21" go to a
 * Bluetooth LE scan for the device, and every other item opens the door settings screen. A tap on
 * the icon does the same, but without the flash-access branch. filter narrows the list by public
 * name and keeps the text in a static field, so updateDoorList reapplies it to each new door list.
 * The Bluetooth adapter and the filter text are static and shared by every instance.
 */
package com.dormerex.cyberaccess.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dormerex.common.SupportLog;
import com.dormerex.common.data_classes.ItemData;
import com.dormerex.common.should_not_need_edit.I18N;
import com.dormerex.cyberaccess.R;
import com.dormerex.cyberaccess.activities.helper_classes.ItemListScanHelper;
import com.dormerex.cyberaccess.activities.helper_classes.ItemListUIHelper;

import java.util.ArrayList;
import java.util.List;

public class NonAccessibleDoorsAdapter extends RecyclerView.Adapter<ItemListUIHelper.ViewHolder> {

    /**
     * Assigned from the system default adapter on each scan tap. beginScanning reads it, so it
     * must be set and enabled before that call.
     */
    public static BluetoothAdapter adapter;
    /**
     * The last filter text, shared across instances. Null or empty means no filtering.
     */
    public static String filterString;
    private List<ItemData> localDataSet;

    /**
     * Initialize the dataset of the Adapter
     *
     * @param localDataset containing the data to populate views to be used by RecyclerView
     */

    public NonAccessibleDoorsAdapter(List<ItemData> localDataset) {
        localDataSet = localDataset;
        // Sorts in place, so the caller's list is reordered too.
        localDataSet.sort(ItemListUIHelper.compareByName);
    }

    // Create new views (invoked by the layout manager)
    @NonNull
    @Override
    public ItemListUIHelper.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.door_list_row, viewGroup, false);

        return new ItemListUIHelper.ViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ItemListUIHelper.ViewHolder viewHolder, final int position) {

        int currentPosition = viewHolder.getAdapterPosition();
        ItemData currentItem = localDataSet.get(currentPosition);
        int rssi = localDataSet.get(position).rssi;
        String itemAlias = localDataSet.get(position).alias;
        String itemName = localDataSet.get(position).publicName;
        // ItemListUIHelper fills the signal display, title and alias, background, icon,
        // cache-expiry icon and open button from this item.
        ItemListUIHelper.setRssiDisplay(rssi, viewHolder.getRssiView(), currentItem);
        ItemListUIHelper.setTitleAndAlias(itemAlias, itemName, viewHolder.getTitleView(), viewHolder.getServerAccountView());
        ItemListUIHelper.setBackgroundColor(currentItem, viewHolder.getFullView());
        ItemListUIHelper.setItemIcon(currentItem, viewHolder.getIconView());
        ItemListUIHelper.setCacheExpiredIcon(currentItem, viewHolder.getCacheView(), viewHolder.itemView.getContext(), false);
        ItemListUIHelper.setOpenDoorButton(currentItem, viewHolder.getDoorOpenView(), false);

        viewHolder.itemView.setOnClickListener(v -> {
            try {
                // Check if the position has changed since clicked
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    ItemListUIHelper.showInfoPopup(I18N._T(R.string.server_switch_title),I18N._T(R.string.server_switch_description));
                    return;
                }

                // The id, the flash-access flag and the FlashBox check all read the holder's
                // adapter position at tap time.
                String itemId = getItemId(viewHolder);

                if (isFlashAccessItem(viewHolder)) {
                    ItemListUIHelper.handleFlashAccessAction(itemId, v);
                } else {
                    if (isFlashBoxItem(viewHolder)) {
                        // While this static flag is set, a further tap only logs and starts no
                        // scan.
                        if (!ItemListScanHelper.running) {
                            String itemToOpen = localDataSet.get(currentPosition).publicName;
                            Toast.makeText(v.getContext(), I18N._T(R.string.attempt_open,itemToOpen), Toast.LENGTH_SHORT).show();
                            adapter = BluetoothAdapter.getDefaultAdapter();
                            // A missing or disabled Bluetooth adapter shows the permission message
                            // and starts no scan.
                            if (adapter == null || !adapter.isEnabled()) {
                                Toast.makeText(v.getContext(), I18N._T(R.string.bluetooth_location_permission_missing), Toast.LENGTH_SHORT).show();
                            } else {
                                beginScanning(viewHolder.itemView.getContext(), itemToOpen, itemId);
                            }
                        } else {
                            SupportLog.log("Already trying to open: " + itemId);
                        }
                    } else {
                        ItemListUIHelper.openDoorSettings(itemId, v);
                    }
                }
            } catch (ArrayIndexOutOfBoundsException aiooo) {
                // An out-of-range position is logged and the tap is ignored.
                SupportLog.log("Could not open settings");
            }
        });

        // Icon taps skip the flash-access check. A flash-access item without the "e21" prefix
        // therefore opens its settings here.
        viewHolder.getIconView().setOnClickListener(v -> {
            try {
                // Check if the position has changed since clicked
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    ItemListUIHelper.showInfoPopup(I18N._T(R.string.server_switch_title),I18N._T(R.string.server_switch_description));
                    return;
                }

                String itemId = getItemId(viewHolder);

                if (isFlashBoxItem(viewHolder)) {
                    if (!ItemListScanHelper.running) {
                        String itemToOpen = localDataSet.get(currentPosition).publicName;
                        Toast.makeText(v.getContext(), I18N._T(R.string.attempt_open,itemToOpen), Toast.LENGTH_SHORT).show();
                        adapter = BluetoothAdapter.getDefaultAdapter();
                        if (adapter == null || !adapter.isEnabled()) {
                            Toast.makeText(v.getContext(), I18N._T(R.string.bluetooth_location_permission_missing), Toast.LENGTH_SHORT).show();
                        } else {
                            beginScanning(viewHolder.itemView.getContext(), itemToOpen, itemId);
                        }
                    } else {
                        SupportLog.log("Already trying to open: " + itemId);
                    }
                } else {
                    ItemListUIHelper.openDoorSettings(itemId, v);
                }
            } catch (ArrayIndexOutOfBoundsException aiooo) {
                SupportLog.log("Index out of range");
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return localDataSet.size();
    }

    /**
     * Keeps items whose publicName contains the text, ignoring case. For example, "lab" matches
     * "Main LAB door", and an empty text keeps every item. The result goes into a new list, so
     * fullList is neither changed nor reordered.
     */
    public void filter(final String textToMatch, List<ItemData> fullList) {
        List<ItemData> cachedDoorList;
        cachedDoorList = new ArrayList<>();
        filterString = textToMatch;
        //new array list that will hold the filtered data
        for (ItemData s : fullList) {
            if (s.publicName.toLowerCase().contains(textToMatch.toLowerCase())) {
                cachedDoorList.add(s);
            }
        }
        localDataSet = cachedDoorList;
        localDataSet.sort(ItemListUIHelper.compareByName);
        // The whole backing list was replaced, so every row is rebound.
        notifyDataSetChanged();
    }

    public void updateDoorList(List<ItemData> doorList) {
        // With a saved filter, the new list is filtered into a fresh list. Otherwise the list is
        // used as is and sorted in place.
        if (filterString != null && !filterString.equals("")) {
            filter(filterString, doorList);
        } else {
            localDataSet = doorList;
            localDataSet.sort(ItemListUIHelper.compareByName);
        }
        notifyDataSetChanged();
    }

    public void beginScanning(Context context, String name, String id) {
        SupportLog.log("Beginning scan for: " + name);
        // The scan name is "FBX_" plus the id without its first character. For example, id "e21A7"
        // gives "FBX_21A7". The id must be non-empty, and the callers only pass ids starting with
        // "e21".
        String convertedName = "FBX_" + id.substring(1);
        SupportLog.log("Converted name: " + convertedName);
        // Uses the static adapter set by the tap handler just before this call.
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        new ItemListScanHelper(scanner, context, name, false).scanForItem(convertedName, id);
    }

    private boolean isFlashAccessItem(ItemListUIHelper.ViewHolder viewHolder) {
        return localDataSet.get(viewHolder.getAdapterPosition()).flashAccess;
    }

    private boolean isFlashBoxItem(ItemListUIHelper.ViewHolder viewHolder) {
        // The "e21" id prefix is what marks an item for the Bluetooth scan path.
        return getItemId(viewHolder).startsWith("e21");
    }

    private String getItemId(ItemListUIHelper.ViewHolder viewHolder) {
        return localDataSet.get(viewHolder.getAdapterPosition()).id;
    }
}
