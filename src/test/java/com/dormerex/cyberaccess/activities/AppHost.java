package com.dormerex.cyberaccess.activities;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dormerex.cyberaccess.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.AndroidKeyStoreStandIn;
import standin.StandInServer;
import standin.StandInTrust;

/**
 * The host's part of starting the app under Robolectric, shared by StartApp and the tests: starts
 * the stand-in server, launches MainActivity through the manifest's LAUNCHER intent, hands it a
 * link through the manifest's VIEW filter, runs the main looper while the WorkerThread works, and
 * reads the main screen.
 */
final class AppHost {
    final StandInServer server;
    final List<String> toasts = new ArrayList<>();
    ActivityController<MainActivity> controller;

    AppHost(int port) throws Exception {
        AndroidKeyStoreStandIn.install();
        StandInTrust.install();
        server = StandInServer.start(port);
    }

    /** Starts MainActivity as the launcher does, through the manifest's LAUNCHER filter. */
    MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        return launch(intent.setClassName(info.activityInfo.packageName, info.activityInfo.name));
    }

    MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return controller.get();
    }

    /** The VIEW intent for a link, resolved through the manifest's filters like the system does. */
    static Intent link(String url) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
        if (found.isEmpty()) {
            throw new IllegalArgumentException("no activity of the manifest takes " + url);
        }
        return intent.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
    }

    /** A registration link for a person of the stand-in's data. */
    String registrationLink(String account, String personId, String secret) {
        return "https://localhost/register?s=" + server.address() + "&a=" + account + "&pID=" + personId + "&id=" + secret;
    }

    void open(String url) {
        controller.newIntent(link(url));
        settle();
    }

    /** Runs the main looper until the WorkerThread waits for its next event and nothing is left to do. */
    void settle() {
        long end = System.currentTimeMillis() + 30000;
        int idleRounds = 0;
        while (idleRounds < 3 && System.currentTimeMillis() < end) {
            boolean ran = false;
            collectToast();
            while (!ShadowLooper.shadowMainLooper().isIdle()) {
                ShadowLooper.runMainLooperOneTask();
                ran = true;
                collectToast();
            }
            idleRounds = !ran && workerWaiting() ? idleRounds + 1 : 0;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void collectToast() {
        if (ShadowToast.shownToastCount() > toasts.size()) {
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
    }

    private boolean workerWaiting() {
        Thread worker = controller.get().thread;
        if (worker.getState() != Thread.State.WAITING) {
            return false;
        }
        for (StackTraceElement frame : worker.getStackTrace()) {
            if (frame.getMethodName().equals("take")) {
                return true;
            }
        }
        return false;
    }

    /** The text of each row of a door list, as the row shows it (scrolling the list to each). */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100));
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            StringBuilder row = new StringBuilder();
            for (int id : new int[]{R.id.lblTitle, R.id.server_account_info, R.id.lblRssi, R.id.door_open_button}) {
                TextView text = item.findViewById(id);
                if (text.getVisibility() == View.VISIBLE && text.getText().length() > 0) {
                    row.append(row.length() == 0 ? "" : " | ").append(text.getText());
                }
            }
            rows.add(row.toString());
        }
        return rows;
    }

    List<String> visibleRows() {
        return rows(controller.get().findViewById(R.id.visible_doors_list));
    }

    List<String> otherRows() {
        return rows(controller.get().findViewById(R.id.other_doors_list));
    }

    /** What the main screen shows. */
    String screen() {
        MainActivity activity = controller.get();
        StringBuilder out = new StringBuilder("== Main screen ==\n");
        out.append(((TextView) activity.findViewById(R.id.last_sync_lbl)).getText()).append('\n');
        out.append(activity.getString(R.string.doors_in_range)).append(":\n");
        for (String row : visibleRows()) {
            out.append("  ").append(row).append('\n');
        }
        out.append(activity.getString(R.string.other_doors)).append(":\n");
        for (String row : otherRows()) {
            out.append("  ").append(row).append('\n');
        }
        for (String toast : toasts) {
            out.append("Toast: ").append(toast).append('\n');
        }
        return out.toString();
    }

    void close() {
        server.close();
    }
}
