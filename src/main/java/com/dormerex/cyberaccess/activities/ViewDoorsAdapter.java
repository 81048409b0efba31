/*
 * Lists doors from ItemData in a RecyclerView, kept sorted by ItemListUIHelper.compareByName, and
 * delegates row drawing to ItemListUIHelper. Tapping a row checks that Bluetooth and location are
 * on. Unless ItemListScanHelper reports a scan already running, it then converts the door id with
 * convertName and starts a BLE scan through ItemListScanHelper. Tapping the icon opens the door's
 * settings. The search text is stored in a static field of NonAccessibleDoorsAdapter, so
 * updateDoorList reapplies the last filter to fresh data, and the static BluetoothAdapter set on
 * each row tap is what beginScanning later reads.
 */
package com.dormerex.cyberaccess.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.location.LocationManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.dormerex.common.SupportLog;
import com.dormerex.common.data_classes.ItemData;
import com.dormerex.common.should_not_need_edit.I18N;
import com.dormerex.cyberaccess.R;
import com.dormerex.cyberaccess.activities.helper_classes.ItemListScanHelper;
import com.dormerex.cyberaccess.activities.helper_classes.ItemListUIHelper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class ViewDoorsAdapter extends RecyclerView.Adapter<ItemListUIHelper.ViewHolder> {

    /**
     * Shared across instances; it is assigned in the row click handler before beginScanning, which
     * dereferences it.
     */
    public static BluetoothAdapter adapter;

    /**
     * May be the caller's own list, because the constructor and updateDoorList sort the passed
     * list in place rather than copying it.
     */
    private List<ItemData> localDataSet;

    public ViewDoorsAdapter(List<ItemData> dataSet) {
        localDataSet = dataSet;
        localDataSet.sort(ItemListUIHelper.compareByName);
    }

    @Override
    public ItemListUIHelper.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.door_list_row, viewGroup, false);

        return new ItemListUIHelper.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemListUIHelper.ViewHolder holder, final int position) {
        try {
            int index = holder.getAdapterPosition();
            ItemData item = localDataSet.get(index);

            int rssi = localDataSet.get(position).rssi;
            String alias = localDataSet.get(position).alias;
            String name = localDataSet.get(position).publicName;

            ItemListUIHelper.setRssiDisplay(rssi, holder.getRssiView(), item);
            ItemListUIHelper.setTitleAndAlias(alias, name, holder.getTitleView(), holder.getServerAccountView());

            // Set item row background color
            ItemListUIHelper.setBackgroundColor(item, holder.getFullView());

            ItemListUIHelper.setItemIcon(item, holder.getIconView());
            ItemListUIHelper.setCacheExpiredIcon(item, holder.getCacheView(), holder.itemView.getContext(), true);
            ItemListUIHelper.setOpenDoorButton(item, holder.getDoorOpenView(), true);

            // The position is read again at click time because the list may have been replaced
            // since binding; NO_POSITION then means the row no longer belongs to the data.
            holder.itemView.setOnClickListener((view) -> {
                //Server may of been switched with user still in activity.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    ItemListUIHelper.showInfoPopup(I18N._T(R.string.server_switch_title), I18N._T(R.string.server_switch_description));
                } else {
                    adapter = BluetoothAdapter.getDefaultAdapter();
                    if (adapter != null) {
                        LocationManager lm = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
                        // Bluetooth and the location service must both be on; if either is off, a
                        // toast is shown and logged instead of a scan.
                        if (!adapter.isEnabled() || !lm.isLocationEnabled()) {
                            Toast.makeText(view.getContext(), I18N._T(R.string.bluetooth_location_permission_missing), Toast.LENGTH_SHORT).show();
                            SupportLog.log("Bluetooth or location permissions not set.");
                        } else {
                            int clickIndex = holder.getAdapterPosition();
                            try {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                String bleId = localDataSet.get(clickIndex).id;

                                // The static running flag allows one scan at a time; a tap during
                                // a scan is only logged.
                                if (!ItemListScanHelper.running) {
                                    String itemPublicName = localDataSet.get(clickIndex).publicName;
                                    Toast.makeText(view.getContext(), I18N._T(R.string.attempt_open, itemPublicName), Toast.LENGTH_SHORT).show();
                                    beginScanning(holder.itemView.getContext(), false, itemPublicName, bleId);
                                } else {
                                    SupportLog.log("Already trying to open: " + bleId);
                                }
                            } catch (ArrayIndexOutOfBoundsException e) {
                                SupportLog.log("Could not open, moved out of range: " + e.getMessage());
                            }
                        }
                    } else {
                        Toast.makeText(view.getContext(), I18N._T(R.string.no_bluetooth_support), Toast.LENGTH_SHORT).show();
                        SupportLog.log("Device does not support bluetooth");
                    }
                }
            });

            holder.getIconView().setOnClickListener((view) -> {
                try {
                    if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                        ItemListUIHelper.showInfoPopup(I18N._T(R.string.server_switch_title), I18N._T(R.string.server_switch_description));
                    } else {
                        String bleId = localDataSet.get(holder.getAdapterPosition()).id;
                        ItemListUIHelper.openDoorSettings(bleId, view);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    SupportLog.log("Could not open settings");
                }
            });
        } catch (ArrayIndexOutOfBoundsException e) {
            SupportLog.log("Index out of range");
        }
    }

    @Override
    public int getItemCount() {
        return localDataSet.size();
    }

    public void filter(String filterString, List<ItemData> itemData)
    {
        List<ItemData> filteredDoors = new ArrayList<>();
        // Stored in NonAccessibleDoorsAdapter's static field so updateDoorList can reapply it; an
        // empty string turns filtering off there.
        NonAccessibleDoorsAdapter.filterString = filterString;
        for (ItemData data:itemData) {
            // Case-insensitive substring match on publicName, so an empty filter keeps every item;
            // for example "lab" keeps "Main Lab" and "LAB 2".
            if (data.publicName.toLowerCase().contains(filterString.toLowerCase())) {
                filteredDoors.add(data);
            }
        }
        // Always a new list, so the caller's itemData is neither reordered nor trimmed.
        localDataSet = filteredDoors;
        localDataSet.sort(ItemListUIHelper.compareByName);
        notifyDataSetChanged();
    }

    public void updateDoorList(List<ItemData> newData)
    {
        // A null or empty stored filter means every item is shown.
        if (NonAccessibleDoorsAdapter.filterString != null && !NonAccessibleDoorsAdapter.filterString.equals("")) {
            filter(NonAccessibleDoorsAdapter.filterString, newData);
        } else {
            localDataSet = newData;
            newData.sort(ItemListUIHelper.compareByName);
        }
        notifyDataSetChanged();
    }

    /**
     * Maps a door id to the name searched for during the scan. Null or empty gives "". An id
     * starting with L has that letter replaced by "CybLock". Any other id keeps its first
     * character plus "=" and encodes the remaining hex as four bytes of Base64. Hex that cannot be
     * parsed makes BigInteger throw NumberFormatException, which is not caught here.
     */
    public static String convertName(String name) {
        SupportLog.log("Converting name: " + name + " for door search");
        if (name == null || name.isEmpty()) {
            return "";
        }
        if (!name.startsWith("L")) {
            String prefix = name.charAt(0) + "=";
            String realName = name.substring(1);
            // Parsed as hex, so "0000BEEF" becomes 48879.
            BigInteger bi = new BigInteger(realName, 16);
            byte[] in = bi.toByteArray();
            byte[] out = new byte[4];
            // toByteArray puts a leading sign byte first when the top bit is set, as in "A0000000"
            // giving 00 A0 00 00 00, so copying starts after it. Any bytes past the fifth are
            // dropped. A value under four bytes is right-aligned, as in "W0000BEEF" giving 00 00 BE EF.
            if (in.length > 4) {
                System.arraycopy(in, 1, out, 0, 4);
            } else {
                System.arraycopy(in, 0, out, 4 - in.length, in.length);
            }
            // Four bytes always give eight Base64 characters ending in "==", so six remain; the
            // example W0000BEEF yields "W=AAC+7w".
            String encoded = Base64.getEncoder().encodeToString(out).replace("=", "");
            return prefix + encoded;
        } else {
            // For example "L12" becomes "CybLock12".
            return "CybLock" + name.substring(1);
        }
    }

    public void beginScanning(Context context, boolean retry, String publicName, String bleId) {
        SupportLog.log("Beginning scan for: " + publicName);
        String id = bleId;
        // Ids starting with L74 are scanned for unchanged, while every other id, including other L
        // ids, goes through convertName; scanForItem receives both the converted name and the
        // original id.
        if (!bleId.startsWith("L74")) {
            id = ViewDoorsAdapter.convertName(bleId);
            SupportLog.log("Converted name: " + id);
        }
        // Relies on the static adapter set by the row tap; calling this before it is set throws
        // NullPointerException.
        BluetoothLeScanner bleScanner = adapter.getBluetoothLeScanner();
        ItemListScanHelper scanHelper = new ItemListScanHelper(bleScanner, context, publicName, retry);
        scanHelper.scanForItem(id, bleId);
    }
}
