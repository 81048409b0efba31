/*
 * Provides static helpers that fill the rows of the item list and drive the popups shown over the
 * main screen. The row setters read one ItemData and set the views held by ViewHolder. Several of
 * them first call nfcCheckRequired and nfcDoesNotExistOrIsDisabled, so an NFC-gated item looks
 * blocked when the device cannot read NFC. The flash-access popups form a chain: warning, optional
 * instructions video, flash code panel, completion question, then trouble tips. Each step is
 * inflated by getPopupView, stored in the shared MainActivity.mainActivity.popupWindow through
 * createNewPopupWindowAndReplaceExisting, and shown by showPopup. User choices become AppEvents
 * built by createFlashAccessAppEvent and handed to MainActivity.mainActivity.thread.
 */
package com.dormerex.cyberaccess.activities.helper_classes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.nfc.NfcAdapter;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dormerex.common.AppEvent;
import com.dormerex.common.AppEventType;
import com.dormerex.common.SupportLog;
import com.dormerex.common.data_classes.CawData;
import com.dormerex.common.data_classes.ItemData;
import com.dormerex.common.data_classes.SQLItems;
import com.dormerex.common.flash_access.classes.FlashAccessSettings;
import com.dormerex.common.flash_access.classes.FlashPanel;
import com.dormerex.common.flash_access.classes.LockAccess;
import com.dormerex.common.flash_access.enums.LockType;
import com.dormerex.common.flash_access.utils.NetworkUtil;
import com.dormerex.common.should_not_need_edit.I18N;
import com.dormerex.cyberaccess.R;
import com.dormerex.cyberaccess.activities.HelpMenuActivity;
import com.dormerex.cyberaccess.activities.MainActivity;
import com.dormerex.cyberaccess.data_classes.KeyValuePrefs;
import com.dormerex.cyberaccess.data_classes.SQLServer;

import java.util.Comparator;

public class ItemListUIHelper {

    /**
     * Orders items by publicName in natural String order. An item whose publicName is null makes
     * the comparison throw a NullPointerException, because Comparator.comparing calls compareTo on
     * the extracted keys.
     */
    public static Comparator<ItemData> compareByName = Comparator.comparing(o -> o.publicName);

    /**
     * Looks up the row's child views once, when the holder is built, so binding code reuses them
     * without repeated findViewById calls. Any id missing from the row layout leaves its getter
     * returning null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final ConstraintLayout fullView;
        private final TextView titleView;
        private final TextView rssiView;
        private final ImageView iconView;
        private final TextView doorOpenView;
        private final TextView serverAccountView;
        private final ImageView cacheView;

        public ViewHolder(View itemView) {
            super(itemView);
            fullView = itemView.findViewById(R.id.row_card_view);
            titleView = itemView.findViewById(R.id.lblTitle);
            rssiView = itemView.findViewById(R.id.lblRssi);
            iconView = itemView.findViewById(R.id.main_icon);
            doorOpenView = itemView.findViewById(R.id.door_open_button);
            serverAccountView = itemView.findViewById(R.id.server_account_info);
            cacheView = itemView.findViewById(R.id.cache_timer);
        }

        public TextView getTitleView() {
            return titleView;
        }

        public TextView getRssiView() {
            return rssiView;
        }

        public ImageView getIconView() {
            return iconView;
        }

        public TextView getDoorOpenView() {
            return doorOpenView;
        }

        public TextView getServerAccountView() {
            return serverAccountView;
        }

        public ConstraintLayout getFullView() {
            return fullView;
        }

        public ImageView getCacheView() {
            return cacheView;
        }
    }

    /**
     * Finds the server record for the item's server, account and user. It reports whether more
     * whole hours have passed since that server's last sync than its cacheExpiration allows. When
     * no record is found, the item counts as not expired. The database helper is closed by
     * try-with-resources.
     */
    public static boolean serverSyncExpired(Context context, ItemData itemData) {
        try (SQLServer sd = new SQLServer(context)) {
            CawData serverData = sd.getServer(itemData.server, itemData.account, itemData.user, context);
            if (serverData == null)
                return false;

            int cacheExpire = serverData.cacheExpiration;
            long lastSyncTime = serverData.last_sync_mono;
            // last_sync_mono is subtracted from elapsedRealtimeNanos, so it has to be a nanosecond
            // reading of the same boot-relative clock.
            long nanoSinceSync = SystemClock.elapsedRealtimeNanos() - lastSyncTime;
            // Worked example: 7,500 seconds since the sync is 7.5e12 ns, which gives 125 minutes
            // and then 2 hours after truncation. With cacheExpiration 2 the check at the next step
            // is 2 <= 2, so the item is not expired. Expiry is first reported at 3 full hours.
            long minutesSinceSync = (nanoSinceSync / 1000000000L) / 60;
            int hoursSinceSync = (int) minutesSinceSync / 60;

            if (hoursSinceSync <= cacheExpire)
                return false;
            else {
                SupportLog.log("It has been " + hoursSinceSync + " hours since a server sync");
                return true;
            }
        }
    }

    /**
     * The label reads "Rssi: ---" for a zero reading and the number otherwise, and it is empty for
     * flash-access items. It is hidden for items matched by isFlashBox, isNfcOnly or isNfcLock,
     * whatever the reading.
     */
    public static void setRssiDisplay(int rssi, TextView rssiView, ItemData item) {
        rssiView.setText(item.flashAccess ? "" : rssi == 0 ? "Rssi: ---" : "Rssi: " + rssi);
        rssiView.setVisibility(isFlashBox(item) || isNfcOnly(item) || isNfcLock(item) ? View.GONE : View.VISIBLE);
    }

    /**
     * isVault and isFlashBox classify by id prefix but return false whenever type is null, even if
     * the id matches. isNfcLock and isNfcOnly ignore type. All four need a non-null id.
     */
    private static boolean isVault(ItemData item) {
        return item.type != null && item.id.startsWith("Y08");
    }

    private static boolean isFlashBox(ItemData item) {
        return item.type != null && item.id.startsWith("e21");
    }

    private static boolean isNfcLock(ItemData item) {
        return item.id.startsWith("L72") || item.id.startsWith("L73");
    }

    /**
     * An item is NFC-only when its id has one of the two L7x prefixes, or when its credTypes is
     * non-empty and lacks "B". For example, "NH" gives true and "BN" gives false. Null or empty
     * credTypes with any other id gives false.
     */
    private static boolean isNfcOnly(ItemData item) {
        if (item.id.startsWith("L72") || item.id.startsWith("L73"))
            return true;

        if (item.credTypes == null)
            return false;

        return !item.credTypes.equals("") && !item.credTypes.contains("B");
    }

    /**
     * A non-empty alias becomes the title and publicName moves to the second line. Without an
     * alias that line is hidden, so the name is not shown twice.
     */
    public static void setTitleAndAlias(String alias, String publicName, TextView titleView, TextView serverAccountView) {
        if (alias == null || alias.equals("")) {
            titleView.setText(publicName);
            serverAccountView.setVisibility(View.GONE);
        } else {
            titleView.setText(alias);
            serverAccountView.setText(publicName);
            serverAccountView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The NFC check runs first, so an NFC-gated item on a device without usable NFC gets the
     * disabled colour whatever its type. After that, lock-type items choose by an "e" id prefix,
     * and all others by a "Y08" prefix.
     */
    public static void setBackgroundColor(ItemData item, ConstraintLayout fullView) {
        if (nfcCheckRequired(item) && nfcDoesNotExistOrIsDisabled(fullView.getContext())) {
            fullView.setBackgroundResource(R.color.disabled_nfc);
            return;
        }

        if (item.type != null && item.type.equals("lock")) {
            if (item.id.startsWith("e"))
                fullView.setBackgroundResource(R.color.flashBox_background);
            else
                fullView.setBackgroundResource(R.color.lock_background);
        } else {
            if (item.id.startsWith("Y08"))
                fullView.setBackgroundResource(R.color.validikey2_vault20_background);
            else
                fullView.setBackgroundResource(R.color.door_background);
        }
    }

    /**
     * The specific "e20" and "e21" tests must stay ahead of the generic "e" test, or those items
     * would fall into the generic flashlock icon. Items that are not locks only separate vaults by
     * prefix from everything else.
     */
    public static void setItemIcon(ItemData item, ImageView iconView) {
        if (item.type != null && item.type.equals("lock")) {
            if (item.id.startsWith("e20"))
                iconView.setImageResource(R.drawable.flash_padlock);
            else if (item.id.startsWith("e21"))
                iconView.setImageResource(R.drawable.flashbox);
            else if (item.id.startsWith("L70"))
                iconView.setImageResource(R.drawable.cl_blue);
            else if (item.id.startsWith("L74"))
                iconView.setImageResource(R.drawable.cyberbox);
            else if (item.id.startsWith("e"))
                iconView.setImageResource(R.drawable.flashlock);
            else
                iconView.setImageResource(R.drawable.lock_icon);
        } else {
            if (item.id.startsWith("Y08"))
                iconView.setImageResource(R.drawable.vault_20);
            else
                iconView.setImageResource(R.drawable.door);
        }
    }

    /**
     * The NFC block icon takes precedence and is always made visible, even for items the last step
     * would hide. Flash-access items not yet cached get the flash icon. All other items show the
     * sync state from serverSyncExpired, which opens the server database on every call.
     */
    public static void setCacheExpiredIcon(ItemData item, ImageView cacheView, Context context, boolean flashAccessCached) {
        if (nfcCheckRequired(item) && nfcDoesNotExistOrIsDisabled(context)) {
            cacheView.setImageResource(R.drawable.baseline_block_24);
            cacheView.setVisibility(View.VISIBLE);
            return;
        }

        if (item.flashAccess && !flashAccessCached) {
            cacheView.setImageResource(R.drawable.flash_access_icon);
        } else {
            if (serverSyncExpired(context, item))
                cacheView.setImageResource(R.drawable.ic_baseline_error_outline_24);
            else
                cacheView.setImageResource(R.drawable.ic_baseline_query_builder_24);
        }

        // Only items passing isLock or flagged flashAccess keep the icon visible; a non-lock
        // item's expiry icon is set but hidden.
        cacheView.setVisibility(isLock(item) || item.flashAccess ? View.VISIBLE : View.GONE);
    }

    /**
     * Any id starting with "L" counts once type is set, including the NFC lock prefixes. That lets
     * setOpenDoorButton label those items as locks before it tries isFlashBox.
     */
    private static boolean isLock(ItemData item) {
        return item.type != null && item.id.startsWith("L");
    }

    /**
     * The label is chosen in the order lock, flashbox, vault, door, and the first match wins.
     */
    public static void setOpenDoorButton(ItemData item, TextView doorOpenView, boolean clickable) {
        if (isLock(item))
            doorOpenView.setText(R.string.open_lock);
        else if (isFlashBox(item))
            doorOpenView.setText(R.string.open_flashBox);
        else if (isVault(item))
            doorOpenView.setText(R.string.open_vault);
        else
            doorOpenView.setText(R.string.open_door);

        // The button shows when the row is clickable, or always for flashbox items. The
        // flashAccess check that follows overrides both and hides it.
        doorOpenView.setVisibility(clickable || isFlashBox(item) ? View.VISIBLE : View.GONE);
        if (item.flashAccess)
            doorOpenView.setVisibility(View.GONE);
    }

    /**
     * Builds a settings popup for one item, held in a local variable rather than the shared
     * main-activity popup. It loads the item by cardId and fills the fields. Save writes the name,
     * proximity, alias and auto-open choice back through updateDoor.
     */
    public static void openDoorSettings(String cardId, View view) {
        PopupWindow popupWindow;
        Context context = view.getContext();

        try (SQLItems ds = new SQLItems(context)) {
            LayoutInflater inflater = (LayoutInflater) view.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            //Inflate the view from a predefined XML layout
            @SuppressLint("InflateParams") View popupView = inflater.inflate(R.layout.door_popup, view.findViewById(R.id.main_page_view), false);
            // Passing true makes the popup focusable, so it receives key events and the back key
            // dismisses it.
            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    true);

            // consume touches that start outside the popup
            popupWindow.setTouchInterceptor((v, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Touch coordinates are relative to the popup view, so a negative value or
                        // one beyond its width or height means the press began outside it. Presses
                        // inside return false and reach the child views.
                        return event.getX() < 0 || event.getX() > v.getWidth() || event.getY() < 0 || event.getY() > v.getHeight();

                    case MotionEvent.ACTION_UP:
                        // Every release triggers performClick on the popup view. Returning false
                        // still lets normal dispatch run.
                        v.performClick();
                        return false; // No need to propagate

                    default:
                        return false;
                }
            });

            View rootView = popupView.getRootView();

            // setting design
            TextView doorId = popupView.findViewById(R.id.doorNameLbl);
            TextView doorName = popupView.findViewById(R.id.door_name);
            TextView doorAlias = popupView.findViewById(R.id.door_alias);
            TextView serverName = popupView.findViewById(R.id.door_server_addr);
            TextView accountName = popupView.findViewById(R.id.door_account_name);
            TextView doorUser = popupView.findViewById(R.id.door_issued_user);
            SwitchCompat autoSwitch = popupView.findViewById(R.id.auto_switch);

            TextView label = popupView.findViewById(R.id.proximity_lbl);
            SeekBar proximitySeek = popupView.findViewById(R.id.seekBar);
            proximitySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // SeekBar progress starts at zero while the shown strength starts at one, so
                    // progress 0 reads as strength 1. The same +1 offset is used when the stored
                    // proximity is loaded.
                    label.setText(I18N._T(R.string.signal_strength, i + 1));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            LinearLayout nfcWarningLayout = popupView.findViewById(R.id.nfc_warning_layout);

            Button btnHelp = popupView.findViewById(R.id.helpBtn);
            btnHelp.setOnClickListener(v -> {
                Intent actionIntent = new Intent(v.getContext(), HelpMenuActivity.class);
                v.getContext().startActivity(actionIntent);
            });

            //load data
            @SuppressLint("Range") ItemData item = ds.getItem(cardId, view.getContext());
            // When no item matches cardId, the fields stay blank and Save gets no listener; Cancel
            // still closes the popup.
            if (item != null) {
                label.setVisibility(isNfcOnly(item) ? View.GONE : View.VISIBLE);
                proximitySeek.setVisibility(isNfcOnly(item) ? View.GONE : View.VISIBLE);
                // NFC-only items hide the proximity label and slider. The NFC warning appears only
                // for such items on a device without NFC or with NFC turned off.
                nfcWarningLayout.setVisibility(isNfcOnly(item) && nfcDoesNotExistOrIsDisabled(view.getContext()) ? View.VISIBLE : View.GONE);

                doorId.setText(item.id);
                doorName.setText(item.publicName);
                doorAlias.setText(item.alias);
                serverName.setText(item.server);
                accountName.setText(item.account);
                doorUser.setText(item.user);

                boolean isDoor = "door".equals(item.type);
                // The auto-open switch is offered only for items of type "door" that allow
                // auto-open. INVISIBLE keeps its layout space so the rest of the popup does not
                // shift.
                if (item.auto_open && isDoor) {
                    autoSwitch.setVisibility(View.VISIBLE);
                    autoSwitch.setChecked(item.auto_prefs);
                } else
                    autoSwitch.setVisibility(View.INVISIBLE);

                proximitySeek.setProgress(item.proximity);
                // The label is set here explicitly because setProgress notifies the listener only
                // when the value changes. A stored proximity of 0 on a fresh bar would otherwise
                // leave the label unset.
                label.setText(I18N._T(R.string.signal_strength, item.proximity + 1));

                //set save button
                Button btnSave = popupView.findViewById(R.id.btnSave);
                btnSave.setOnClickListener(v -> {
                    // An empty name skips the save, but the popup is still dismissed. auto_prefs
                    // is written only for auto-open items. An empty alias is saved as is, which
                    // makes rows fall back to publicName in setTitleAndAlias.
                    if (doorName.getText() != null && !doorName.getText().toString().equals("")) {
                        item.publicName = doorName.getText().toString();
                        item.proximity = proximitySeek.getProgress();
                        if (item.auto_open)
                            item.auto_prefs = autoSwitch.isChecked();

                        item.alias = doorAlias.getText().toString();

                        ds.updateDoor(item, view.getContext());
                    }
                    popupWindow.dismiss();
                });
            }

            //set cancel button
            Button btnCancel = popupView.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(v -> {
                //dismiss the popup window
                popupWindow.dismiss();
            });

            // show the popup in the center
            popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * && binds tighter than ||, so this reads as (credTypes set, no "B", and either "N" or "H") or
     * an L72/L73 id. Examples: "N" gives true, "BN" gives false, and null credTypes with an L72 id
     * gives true.
     */
    public static boolean nfcCheckRequired(ItemData item) {
        return item.credTypes != null && !item.credTypes.contains("B") && (item.credTypes.contains("N") || item.credTypes.contains("H")) || item.id.startsWith("L72") || item.id.startsWith("L73");
    }

    public static boolean nfcDoesNotExistOrIsDisabled(Context context) {
        // getDefaultAdapter returns null on devices without NFC hardware, so a missing adapter and
        // a disabled one both yield true.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        return (adapter == null) || (!adapter.isEnabled());
    }

    /**
     * Kept as the entry point for the flash-access action; it only forwards to
     * getFlashAccessSettings.
     */
    public static void handleFlashAccessAction(String cardId, View view) {
        getFlashAccessSettings(cardId, view);
    }

    /**
     * Loads the item and hands a settings-request event to the main activity's thread. It picks
     * the offline event type when NetworkUtil reports no connection. An unknown cardId posts
     * nothing.
     */
    public static void getFlashAccessSettings(String cardId, View view) {
        Context context = view.getContext();

        try (SQLItems ds = new SQLItems(context)) {
            ItemData item = ds.getItem(cardId, context);
            if (item != null) {
                AppEvent event = createFlashAccessAppEvent(NetworkUtil.isOnline(context) ? AppEventType.FLASH_ACCESS_GET_SETTINGS : AppEventType.FLASH_ACCESS_GET_SETTINGS_OFFLINE, item, context);
                MainActivity.mainActivity.thread.postAppEvent(event);
            }
        }
    }

    /**
     * Replaces any shared popup with a title and description; OK dismisses it and Help opens the
     * help screen.
     */
    public static void showInfoPopup(String title, String description) {
        View popupView = getPopupView(R.layout.info_popup, MainActivity.mainActivity.mainPageView);
        MainActivity.mainActivity.popupWindow = createNewPopupWindowAndReplaceExisting(popupView);

        Button btnHelp = popupView.findViewById(R.id.helpBtn);
        btnHelp.setOnClickListener(view -> {
            Intent helpIntent = new Intent(view.getContext(), HelpMenuActivity.class);
            view.getContext().startActivity(helpIntent);
        });

        Button btnOk = popupView.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(view -> {
            MainActivity.mainActivity.popupWindow.dismiss();
        });

        TextView titleTextView = popupView.findViewById(R.id.titleLabel);
        TextView descriptionTextView = popupView.findViewById(R.id.descriptionLabel);

        titleTextView.setText(title);
        descriptionTextView.setText(description);

        showPopup(popupView);
    }

    /**
     * First step of the flash-access chain. Each checkbox click stores the current checked state,
     * so unticking reverses the choice. OK then goes to the instructions when the prefs still ask
     * for them, and straight to the flash code otherwise.
     */
    public static void showWarningPopup(String itemId, LockAccess lockAccess, KeyValuePrefs keyValuePrefs) {
        View popupView = getPopupView(R.layout.flash_access_warning_popup, MainActivity.mainActivity.mainPageView);
        MainActivity.mainActivity.popupWindow = createNewPopupWindowAndReplaceExisting(popupView);

        Button btnHelp = popupView.findViewById(R.id.helpBtn);
        btnHelp.setOnClickListener(view -> {
            Intent helpIntent = new Intent(view.getContext(), HelpMenuActivity.class);
            view.getContext().startActivity(helpIntent);
        });

        CheckBox checkBox = popupView.findViewById(R.id.do_not_display_again_checkbox);
        checkBox.setOnClickListener(view -> {
            keyValuePrefs.setFlashAccessDoNotDisplayWarning(checkBox.isChecked());
        });

        Button btnOk = popupView.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(view -> {
            // Dismiss comes first because the next step overwrites
            // MainActivity.mainActivity.popupWindow, after which this popup would no longer be
            // referenced.
            MainActivity.mainActivity.popupWindow.dismiss();
            if (keyValuePrefs.shouldDisplayFlashAccessInstructions()) {
                showInstructionsPopup(itemId, lockAccess, keyValuePrefs);
            } else {
                showFlashCodePopup(itemId, lockAccess, keyValuePrefs);
            }
        });

        showPopup(popupView);
    }

    /**
     * Plays a looping help video chosen by flashLockType, then OK moves on to the flash code
     * popup. When the item is not found, there is no video and OK has no listener, so the chain
     * does not advance from here.
     */
    public static void showInstructionsPopup(String itemId, LockAccess lockAccess, KeyValuePrefs keyValuePrefs) {
        Context context = MainActivity.mainActivity.mainPageView.getContext();

        try (SQLItems ds = new SQLItems(context)) {
            View popupView = getPopupView(R.layout.flash_access_instructions_popup, MainActivity.mainActivity.mainPageView);
            MainActivity.mainActivity.popupWindow = createNewPopupWindowAndReplaceExisting((popupView));

            Button btnHelp = popupView.findViewById(R.id.helpBtn);
            btnHelp.setOnClickListener(view -> {
                Intent helpIntent = new Intent(view.getContext(), HelpMenuActivity.class);
                view.getContext().startActivity(helpIntent);
            });

            ItemData item = ds.getItem(itemId, context);
            if (item != null) {
                VideoView videoView = popupView.findViewById(R.id.video_view);
                String videoPath = getFlashAccessInstructionsVideoPath(item, context);
                setupVideoView(videoView, videoPath);

                Button btnOk = popupView.findViewById(R.id.btn_ok);
                btnOk.setOnClickListener(view -> {
                    MainActivity.mainActivity.popupWindow.dismiss();
                    showFlashCodePopup(itemId, lockAccess, keyValuePrefs);
                });
            }

            CheckBox checkBox = popupView.findViewById(R.id.do_not_display_again_checkbox);
            checkBox.setOnClickListener(view -> {
                keyValuePrefs.setFlashAccessDoNotDisplayInstructions(checkBox.isChecked());
            });

            showPopup(popupView);
        }
    }

    /**
     * Puts a FlashPanel, built from lockAccess and the compatibility mode in prefs, into the
     * popup's container. The fullscreen button toggles the panel and then shows the icon for its
     * new state. Done stops the panel and moves on to the completion question.
     */
    public static void showFlashCodePopup(String itemId, LockAccess lockAccess, KeyValuePrefs keyValuePrefs) {
        View popupView = getPopupView(R.layout.flash_access_flash_code_popup, MainActivity.mainActivity.mainPageView);
        MainActivity.mainActivity.popupWindow = createNewPopupWindowAndReplaceExisting((popupView));

        FrameLayout frameLayout = popupView.findViewById(R.id.content_container);
        FlashPanel panel = new FlashPanel(MainActivity.mainActivity.mainPageView.getContext(), lockAccess, keyValuePrefs.getFlashAccessCompatibilityMode());
        frameLayout.addView(panel);

        // Set up fullscreen button
        ImageView fullScreenBtn = popupView.findViewById(R.id.fullscreenBtn);
        fullScreenBtn.setOnClickListener(view -> {
            panel.toggleFullScreen();

            fullScreenBtn.setImageResource(panel.isFullScreen() ? R.drawable.fullscreen_exit : R.drawable.fullscreen);
        });

        // Set up done button
        Button btnDone = popupView.findViewById(R.id.doneBtn);
        btnDone.setOnClickListener(view -> {
            panel.stop();
            MainActivity.mainActivity.popupWindow.dismiss();
            showCompletePopup(itemId, lockAccess, keyValuePrefs);
        });

        showPopup(popupView);
    }

    /**
     * Asks whether the flash worked. No leads to the trouble tips; Yes posts a notify-owner
     * success event. The rest of the layout depends on flashLockType: Door hides the description,
     * FlashBox swaps in a close reminder and hides the second line, and PadLock or FlashLock play
     * the relock video.
     */
    public static void showCompletePopup(String itemId, LockAccess lockAccess, KeyValuePrefs keyValuePrefs) {
        Context context = MainActivity.mainActivity.mainPageView.getContext();

        try (SQLItems ds = new SQLItems(context)) {
            View popupView = getPopupView(R.layout.flash_access_complete_popup, MainActivity.mainActivity.mainPageView);
            MainActivity.mainActivity.popupWindow = createNewPopupWindowAndReplaceExisting(popupView);

            Button btnNo = popupView.findViewById(R.id.btn_no);
            btnNo.setOnClickListener(view -> {
                MainActivity.mainActivity.popupWindow.dismiss();
                showHavingTroublePopup(itemId, lockAccess, keyValuePrefs);
            });

            Button btnYes = popupView.findViewById(R.id.btn_yes);

            // setup the video/desc
            ItemData item = ds.getItem(itemId, context);
            // When the item is not found, Yes gets no listener and the layout is shown unchanged.
            if (item != null) {


                btnYes.setOnClickListener(view -> {
                    MainActivity.mainActivity.popupWindow.dismiss();
                    AppEvent event = createFlashAccessNotifyOwnerAppEvent(true, item, context);
                    MainActivity.mainActivity.thread.postAppEvent(event);
                });

                switch (flashLockType(item)) {
                    case Door:
                        LinearLayout descLayout = popupView.findViewById(R.id.desc_layout);
                        descLayout.setVisibility(View.GONE);
                        break;
                    case FlashBox:
                        TextView desc1 = popupView.findViewById(R.id.instructionsDesc1);
                        desc1.setText(R.string.be_sure_to_close_the_flashbox);

                        TextView desc2 = popupView.findViewById(R.id.instructionsDesc2);
                        desc2.setVisibility(View.GONE);
                        break;
                    case PadLock:
                    case FlashLock:
                        VideoView videoView = popupView.findViewById(R.id.video_view);
                        setupVideoView(videoView, getFlashAccessRelockVideoPath(context));
                        break;
                    default:
                        break;
                }
            }

            showPopup(popupView);
        }
    }

    /**
     * Replay returns to the flash code popup with the same lockAccess, so the user can loop
     * through the chain. Door items get door-specific tips, and every other type gets the general
     * set. Notify posts a notify-owner failure event.
     */
    public static void showHavingTroublePopup(String itemId, LockAccess lockAccess, KeyValuePrefs keyValuePrefs) {
        Context context = MainActivity.mainActivity.mainPageView.getContext();

        try (SQLItems ds = new SQLItems(context)) {
            View popupView = getPopupView(R.layout.flash_access_having_trouble_popup, MainActivity.mainActivity.mainPageView);
            MainActivity.mainActivity.popupWindow = createNewPopupWindowAndReplaceExisting(popupView);

            Button btnReplay = popupView.findViewById(R.id.btn_replay_link);
            btnReplay.setOnClickListener(view -> {
                MainActivity.mainActivity.popupWindow.dismiss();
                showFlashCodePopup(itemId, lockAccess, keyValuePrefs);
            });

            ItemData item = ds.getItem(itemId, context);
            if (item != null) {
                LockType lockType = flashLockType(item);
                TextView tips1 = popupView.findViewById(R.id.instructionsTip1);
                TextView tips2 = popupView.findViewById(R.id.instructionsTip2);
                TextView tips3 = popupView.findViewById(R.id.instructionsTip3);

                tips1.setText(lockType == LockType.Door ? R.string.try_the_following_door_tips_one : R.string.try_the_following_tips_one);
                tips2.setText(lockType == LockType.Door ? R.string.try_the_following_door_tips_two : R.string.try_the_following_tips_two);
                tips3.setText(lockType == LockType.Door ? R.string.try_the_following_door_tips_three : R.string.try_the_following_tips_three);

                Button btnNotify = popupView.findViewById(R.id.btn_notify_owner);
                btnNotify.setOnClickListener(view -> {
                    MainActivity.mainActivity.popupWindow.dismiss();
                    AppEvent event = createFlashAccessNotifyOwnerAppEvent(false, item, context);
                    MainActivity.mainActivity.thread.postAppEvent(event);
                });

                // Close and Notify get listeners only when the item is found. Replay, set above,
                // works regardless.
                Button btnClose = popupView.findViewById(R.id.btn_close);
                btnClose.setOnClickListener(view -> {
                    MainActivity.mainActivity.popupWindow.dismiss();
                });
            }

            showPopup(popupView);
        }
    }

    /**
     * Shows the username from the settings and lets the user accept or deny, each posting the
     * matching cookie event for the item. Without a matching item, neither button gets a listener.
     */
    public static void showAcceptDenyPopup(String itemId, FlashAccessSettings settings) {
        Context context = MainActivity.mainActivity.mainPageView.getContext();

        try (SQLItems ds = new SQLItems(context)) {
            View popupView = getPopupView(R.layout.flash_access_accept_deny_popup, MainActivity.mainActivity.mainPageView);
            MainActivity.mainActivity.popupWindow = createNewPopupWindowAndReplaceExisting(popupView);

            TextView registerLbl = popupView.findViewById(R.id.register_device_for_lbl);
            registerLbl.setText(context.getString(R.string.register_device_for, settings.getUsername()));

            ItemData item = ds.getItem(itemId, context);
            if (item != null) {
                Button btnDeny = popupView.findViewById(R.id.btn_deny);
                btnDeny.setOnClickListener(view -> {
                    MainActivity.mainActivity.popupWindow.dismiss();

                    AppEvent event = createFlashAccessAppEvent(AppEventType.FLASH_ACCESS_DENY_COOKIE, item, context);
                    MainActivity.mainActivity.thread.postAppEvent(event);
                });

                Button btnAccept = popupView.findViewById(R.id.btn_accept);
                btnAccept.setOnClickListener(view -> {
                    MainActivity.mainActivity.popupWindow.dismiss();

                    AppEvent event = createFlashAccessAppEvent(AppEventType.FLASH_ACCESS_ACCEPT_COOKIE, item, context);
                    MainActivity.mainActivity.thread.postAppEvent(event);
                });
            }

            showPopup(popupView);
        }
    }

    /**
     * findViewById on the passed view returns it or a descendant with that id, or null, which
     * inflate accepts. Because attachToRoot is false, the parent only supplies layout parameters
     * and the view is not added to it.
     */
    public static View getPopupView(int resource, View view) {
        LayoutInflater inflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //Inflate the view from a predefined XML layout
        @SuppressLint("InflateParams") View popupView = inflater.inflate(resource, view.findViewById(R.id.main_page_view), false);
        return popupView;
    }

    /**
     * Dismisses the shared popup if it is showing, then builds a focusable, full-width one.
     * Callers assign the result to MainActivity.mainActivity.popupWindow before calling showPopup,
     * which reads that field rather than taking the window as an argument.
     */
    public static PopupWindow createNewPopupWindowAndReplaceExisting(View popupView) {
        // dismiss the current popup if one is up
        if (MainActivity.mainActivity.popupWindow != null && MainActivity.mainActivity.popupWindow.isShowing()) {
            MainActivity.mainActivity.popupWindow.dismiss();
        }

        PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                true);

        // consume touches that start outside the popup
        popupWindow.setTouchInterceptor((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    return event.getX() < 0 || event.getX() > v.getWidth() || event.getY() < 0 || event.getY() > v.getHeight();

                case MotionEvent.ACTION_UP:
                    v.performClick();
                    return false; // No need to propagate

                default:
                    return false;
            }
        });

        return popupWindow;
    }

    /**
     * popupView only supplies the root view that anchors the shared window. BadTokenException
     * arises when that window's token is no longer valid; it is logged and not rethrown, so the
     * popup simply does not appear.
     */
    public static void showPopup(View popupView) {
        try {
            MainActivity.mainActivity.popupWindow.showAtLocation(popupView.getRootView(), Gravity.CENTER, 0, 0);
        } catch (WindowManager.BadTokenException bte) {
            SupportLog.log("Could not display popup: " + bte.getMessage());
        }
    }

    /**
     * Looping is set in the prepared callback because the MediaPlayer exists only from then on.
     * start can be called at once, since VideoView holds the request until preparation completes.
     */
    public static void setupVideoView(VideoView view, String videoPath) {
        view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });

        view.setVideoPath(videoPath);
        view.setVisibility(View.VISIBLE);
        view.start();
    }

    /** The type the flash popups go by: an item the door sync stored as a door is a Door, others go by their id. */
    private static LockType flashLockType(ItemData item) {
        return LockType.parse("door".equals(item.type) ? item.type : item.id);
    }

    @NonNull
    private static String getFlashAccessRelockVideoPath(Context context) {
        // The android.resource URI addresses the raw resource by its numeric id within this
        // package.
        return "android.resource://" + context.getPackageName() + "/" + R.raw.flash_access_relock_help_video;
    }

    @NonNull
    private static String getFlashAccessInstructionsVideoPath(ItemData item, Context context) {
        int path;

        LockType lockType = flashLockType(item);
        String packageName = context.getPackageName();
        switch (lockType) {
            case Door:
                path = R.raw.flash_access_door_help_video;
                break;
            case FlashBox:
                path = R.raw.flash_access_flashbox_help_video;
                break;
            case PadLock:
                path = R.raw.flash_access_padlock_help_video;
                break;
            default:
                path = R.raw.flash_access_flashlock_help_video;
                break;
        }

        return "android.resource://" + packageName + "/" + path;
    }

    /**
     * Maps the outcome flag to the success or failure notify-owner type; everything else comes
     * from createFlashAccessAppEvent.
     */
    public static AppEvent createFlashAccessNotifyOwnerAppEvent(boolean flashingAudioSuccess, ItemData item, Context context) {
        AppEventType notifyOwnerType = flashingAudioSuccess ? AppEventType.FLASH_ACCESS_NOTIFY_OWNER_SUCCESS : AppEventType.FLASH_ACCESS_NOTIFY_OWNER_FAILURE;
        return createFlashAccessAppEvent(notifyOwnerType, item, context);
    }

    /**
     * Copies the item's identifying fields into a new event, with the item's schedule stored as
     * schedules. The event also keeps a reference to the given context.
     */
    public static AppEvent createFlashAccessAppEvent(AppEventType type, ItemData item, Context context) {
        AppEvent event = new AppEvent();
        event.type = type;
        event.packageContext = context;
        event.account = item.account;
        event.server = item.server;
        event.user = item.user;
        event.auto_open = item.auto_open;
        event.publicName = item.publicName;
        event.id = item.id;
        event.itemId = item.itemId;
        event.schedules = item.schedule;

        return event;
    }
}
