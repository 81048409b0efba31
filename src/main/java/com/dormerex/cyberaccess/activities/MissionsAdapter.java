/*
 * Shows a list of VaultOptions as single-choice rows. Tapping a row records its position as
 * selected and paints it white. It also asks RecyclerView to rebind the previously selected row,
 * which brings back that row's default background. Finally, it writes the option's id, as a
 * string, into the shared WorkerThread's chosenOption. The constructor keeps the caller's list
 * itself, so any later change to it needs the matching notify calls.
 */
package com.dormerex.cyberaccess.activities;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dormerex.common.SupportLog;
import com.dormerex.common.data_classes.VaultOptions;
import com.dormerex.cyberaccess.R;
import com.dormerex.cyberaccess.WorkerThread;
import com.dormerex.cyberaccess.activities.helper_classes.ItemListUIHelper;

import java.util.List;

public class MissionsAdapter extends RecyclerView.Adapter<ItemListUIHelper.ViewHolder> {
    private final List<VaultOptions> localDataSet;
    private final WorkerThread currentWorkerThread;
    /**
     * Adapter position of the tapped row, or NO_POSITION before any tap. It survives rebinds, so
     * recycled views get the right colour.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    public MissionsAdapter(List<VaultOptions> localDataSet, WorkerThread currentWorkerThread) {
        this.localDataSet = localDataSet;
        this.currentWorkerThread = currentWorkerThread;
    }

    // Create new views (invoked by the layout manager)
    @NonNull
    @Override
    public ItemListUIHelper.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.mission_list_row, viewGroup, false);

        return new ItemListUIHelper.ViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ItemListUIHelper.ViewHolder viewHolder, final int position) {
        try {
            int currentPosition = viewHolder.getAdapterPosition();
            VaultOptions currentVault = localDataSet.get(currentPosition);
            viewHolder.getTitleView().setText(currentVault.optionName);
            // Only the tapped row is white; the others keep the layout's background.
            if (currentPosition == selectedPosition) {
                viewHolder.getFullView().setBackgroundColor(Color.WHITE);
            } else {
                viewHolder.getFullView().setBackgroundResource(R.color.validikey2_vault20_background);
            }
            // Cleared first, because a recycled view may still hold the icon of the row it showed
            // before.
            viewHolder.getIconView().setImageDrawable(null);
            if (currentVault.showIcon) {
                // Types 1 to 4 each pick an icon. Any other type, or showIcon false, shows none.
                if (currentVault.type == 1) {
                    viewHolder.getIconView().setImageResource(R.drawable.selection_cyberkey);
                }
                else if (currentVault.type == 2) {
                    viewHolder.getIconView().setImageResource(R.drawable.selection_keyring);
                }
                else if (currentVault.type == 3) {
                    viewHolder.getIconView().setImageResource(R.drawable.selection_vkr);
                }
                else if (currentVault.type == 4) {
                    viewHolder.getIconView().setImageResource(R.drawable.button_gear);
                }

            }
            // Example: tapping row 2 while row 0 is selected sets previous to 0 and
            // selectedPosition to 2. Row 0 is rebound with the default background, and row 2 turns
            // white at once without a rebind.
            viewHolder.itemView.setOnClickListener(v -> {
                int previous = selectedPosition;
                selectedPosition = viewHolder.getAdapterPosition();
                if (previous != RecyclerView.NO_POSITION) {
                    notifyItemChanged(previous);
                }
                viewHolder.getFullView().setBackgroundColor(Color.WHITE);
                // The option id is stored in its String.valueOf form.
                currentWorkerThread.chosenOption = String.valueOf(localDataSet.get(viewHolder.getAdapterPosition()).id);
            });
        } catch (ArrayIndexOutOfBoundsException aiooo) {
            // The row is left showing whatever it held before.
            SupportLog.log("Index out of range");
        }

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return localDataSet.size();
    }
}
