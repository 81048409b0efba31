/*
 * End-to-end Robolectric tests of NotebookActivity. Each test starts a StandInServer before it and
 * closes it after, registers person 1001 over HTTPS to get a token, and opens the notebook of item
 * 101 with that token through the ActivityStarter path a host uses. Replies arrive off the main
 * thread, so each check waits with await, which idles the main looper and sleeps in turns until
 * its condition holds. Notes are opened with openRow, their NoteFragment is found under the tag
 * NOTE and read through shown, and the server's note store is then checked directly through
 * server.notebook.
 */
package com.dormerex.cyberlib.notebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormerex.cyberlib.R;
import com.dormerex.cyberlib.activities.ActivityStarter;
import com.dormerex.cyberlib.async.WebResult;
import com.dormerex.cyberlib.models.NotebookParams;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import standin.LocationStandIn;
import standin.NotebookHandler;
import standin.StandInServer;
import standin.StandInTrust;

/** The notebook screens through the library's own classes against the stand-in web server. */
@RunWith(RobolectricTestRunner.class)
public class NotebookActivityTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        StandInTrust.install();
        server = StandInServer.start(0);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Registers person 1001 as the app does and returns the auth token the server minted. */
    private String register() throws Exception {
        // Posts the same form fields the app sends to issueCyberAccess.do; setDoOutput(true) turns
        // the request into a POST with a body.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://" + server.address()
                + "/CyberAuditWeb/services/cellnode/issueCyberAccess.do").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write("catalog=DEMO&pID=1001&secret=K7QX2M9P&deviceSerial=T1".getBytes(StandardCharsets.UTF_8));
        }
        // Reading the input stream sends the request; a status of 400 or more makes getInputStream
        // throw, so a refused registration fails the test here rather than later.
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject().get("auth-token").getAsString();
    }

    /**
     * For tests that only need the activity; tests that recreate it call start and keep the
     * controller.
     */
    private NotebookActivity open(String token, int itemId) {
        return start(token, itemId).get();
    }

    /** A host starts the notebook of item itemId through ActivityStarter. */
    private ActivityController<NotebookActivity> start(String token, int itemId) {
        // A plain Activity acts as the host, so the intent ActivityStarter builds can be taken
        // from its shadow and replayed.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle bundle = new Bundle();
        // The catalog DEMO and person 1001 match those sent in register, and the token is the one
        // it returned.
        bundle.putParcelable(NotebookActivity.PARAMS, new NotebookParams(server.address(), "DEMO", token, 1001, itemId));
        ActivityStarter.builder().useContext(host).newActivity(NotebookActivity.class).withBundle(bundle).start(false);
        // Under Robolectric the started intent is only recorded on the host's shadow; building the
        // activity from it below means the extras travel the real ActivityStarter path.
        Intent started = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(NotebookActivity.class, started).setup();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 400 turns of 25 ms, about 10 seconds, before the final assert fails; the
        // condition is checked before each idle, so one that is already true costs no sleep.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One more idle after the loop runs callbacks queued during the last sleep, so a result
        // that arrived just then still counts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    private static String rowText(ListView list, int position) {
        // Asks the adapter for a new row view (convertView null) instead of reading the ListView's
        // children, so rows need not be laid out on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
    }

    private static View shown(NotebookActivity a, int id) {
        // Throws a NullPointerException while no NOTE fragment is shown, which is why callers
        // first await the fragment.
        return ((NoteFragment) a.getSupportFragmentManager().findFragmentByTag("NOTE")).getView().findViewById(id);
    }

    private static void openRow(NotebookActivity a, ListView list, String text) throws InterruptedException {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (rowText(list, i).equals(text)) {
                // performItemClick with a null view still reaches the list's OnItemClickListener,
                // with position and id both i.
                list.performItemClick(null, i, i);
                await(() -> a.getSupportFragmentManager().findFragmentByTag("NOTE") != null);
                return;
            }
        }
        // Failing here names the missing text instead of letting a later lookup fail on a null
        // fragment.
        throw new AssertionError("no row " + text);
    }

    @Test
    public void listShowsTheItemsNotes() throws Exception {
        NotebookActivity a = open(register(), 101);
        ListView list = a.findViewById(R.id.list_notes);
        // The title and rows come from the server, so both asserts below follow the wait for the
        // two seeded notes of item 101.
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("Front entrance", ((TextView) a.findViewById(R.id.text_notebook_title)).getText().toString());
        assertEquals("Door closer squeaks", rowText(list, 0));
        assertEquals("Scratch on the frame", rowText(list, 1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.button_add_note).getVisibility());
    }

    @Test
    public void aNoteIsAddedEditedAndDeletedOnTheServer() throws Exception {
        NotebookActivity a = open(register(), 101);
        ListView list = a.findViewById(R.id.list_notes);
        await(() -> list.getAdapter().getCount() == 2);

        a.findViewById(R.id.button_add_note).performClick();
        await(() -> a.getSupportFragmentManager().findFragmentByTag("NOTE") != null);
        ((TextView) shown(a, R.id.text_input_note)).setText("Hinge oiled");
        ((android.widget.Spinner) shown(a, R.id.spinner_category)).setSelection(1);
        // Spinner selection callbacks are posted to the looper, so this idle lets the category
        // choice land before save reads it.
        shadowOf(Looper.getMainLooper()).idle();
        shown(a, R.id.button_save).performClick();
        // layout_response turning visible is the sign that the server's reply to the save has been
        // handled.
        await(() -> shown(a, R.id.layout_response).getVisibility() == View.VISIBLE);
        // Read straight from the server's store, so this checks what was sent, not what the screen
        // shows.
        List<NotebookHandler.Note> kept = server.notebook.notes(101, 1001);
        assertEquals(3, kept.size());
        // Expected at index 2, after the two seeded notes; added is the server's own object, so
        // the asserts on it after the edit see the server's later changes.
        NotebookHandler.Note added = kept.get(2);
        assertEquals("Hinge oiled", added.note);
        assertEquals(1, added.categoryId);

        shown(a, R.id.button_success).performClick();
        // Waits for both the third row and an empty back stack, so the note screen has closed
        // before a row is opened again.
        await(() -> list.getAdapter().getCount() == 3 && a.getSupportFragmentManager().getBackStackEntryCount() == 0);
        openRow(a, list, "Hinge oiled");
        shown(a, R.id.button_edit).performClick();
        ((TextView) shown(a, R.id.text_input_note)).setText("Hinge oiled twice");
        // A 6 by 4 bitmap under the data extra, handed to the fragment with request code 1888 and
        // RESULT_OK as if a camera returned it.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888));
        a.getSupportFragmentManager().findFragmentByTag("NOTE").onActivityResult(1888, Activity.RESULT_OK, photo);
        shown(a, R.id.button_save).performClick();
        await(() -> shown(a, R.id.layout_response).getVisibility() == View.VISIBLE);
        assertEquals("Hinge oiled twice", added.note);
        // Only checks that a picture reached the server, not its bytes.
        assertNotNull(added.picture);

        // The phone's Back key leaves the note screen too, and the list shows the saved text.
        a.getOnBackPressedDispatcher().onBackPressed();
        // Row 2 must show the edited text, so the list was reloaded after Back, not just
        // uncovered.
        await(() -> a.getSupportFragmentManager().getBackStackEntryCount() == 0 && rowText(list, 2).equals("Hinge oiled twice"));
        openRow(a, list, "Hinge oiled twice");
        // The picture loads first; until then the task buttons are off.
        await(() -> shown(a, R.id.button_delete_confirm).isEnabled());
        shown(a, R.id.button_delete).performClick();
        shown(a, R.id.button_delete_confirm).performClick();
        await(() -> shown(a, R.id.layout_response).getVisibility() == View.VISIBLE);
        // Back to the two seeded notes, and none of them has the deleted note's id.
        assertEquals(2, server.notebook.notes(101, 1001).size());
        assertTrue(server.notebook.notes(101, 1001).stream().noneMatch(n -> n.id == added.id));
    }

    @Test
    public void aNoteEditedAfterTheScreenIsRecreatedIsSavedUnderItsId() throws Exception {
        // The controller is kept so the activity can be recreated while the note is open.
        ActivityController<NotebookActivity> c = start(register(), 101);
        ListView list = c.get().findViewById(R.id.list_notes);
        await(() -> list.getAdapter().getCount() == 2);
        openRow(c.get(), list, "Door closer squeaks");
        // recreate() destroys and rebuilds the activity as a configuration change does; the NOTE
        // fragment must come back holding its note for the edit below to save under the same id.
        NotebookActivity a = c.recreate().get();
        shown(a, R.id.button_edit).performClick();
        ((TextView) shown(a, R.id.text_input_note)).setText("Door closer adjusted");
        shown(a, R.id.button_save).performClick();
        await(() -> shown(a, R.id.layout_response).getVisibility() == View.VISIBLE);
        // Index 0 is the note that was opened, so its text changed rather than a new note being
        // added.
        assertEquals("Door closer adjusted", server.notebook.notes(101, 1001).get(0).note);
    }

    @Test
    @Config(shadows = LocationStandIn.class)
    public void leavingANoteEndsItsLocationUpdates() throws Exception {
        // Both location permissions are granted up front, so the location button does not have to
        // ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        NotebookActivity a = open(register(), 101);
        ListView list = a.findViewById(R.id.list_notes);
        await(() -> list.getAdapter().getCount() == 2);
        openRow(a, list, "Door closer squeaks");
        shown(a, R.id.button_location).performClick();
        shown(a, R.id.button_location).performClick();
        // Feeding a position and waiting for its latitude proves updates are running before Back,
        // so the zero requests checked below show that leaving the note removed them.
        LocationStandIn.moveTo(52.5, 13.4);
        await(() -> ((TextView) shown(a, R.id.text_latitude)).getText().toString().equals("52.5"));
        a.getOnBackPressedDispatcher().onBackPressed();
        await(() -> a.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertEquals(0, LocationStandIn.requests());
    }

    @Test
    public void leavingANoteWhileItSavesKeepsTheAppRunning() throws Exception {
        NotebookActivity a = open(register(), 101);
        ListView list = a.findViewById(R.id.list_notes);
        await(() -> list.getAdapter().getCount() == 2);
        openRow(a, list, "Door closer squeaks");
        // Captured while the note is open, because shown looks the fragment up by tag and could
        // not find it after Back.
        View save = shown(a, R.id.button_save);
        shown(a, R.id.button_edit).performClick();
        save.performClick();
        a.getOnBackPressedDispatcher().onBackPressed();
        // Waiting on save's enabled state runs the looper until the late reply is handled after
        // the note screen closed, so a crash in that handling fails the test.
        await(save::isEnabled);
    }

    @Test
    public void aNoteWithAPictureShowsIt() throws Exception {
        NotebookActivity a = open(register(), 101);
        ListView list = a.findViewById(R.id.list_notes);
        await(() -> list.getAdapter().getCount() == 2);
        openRow(a, list, "Scratch on the frame");
        ImageView image = (ImageView) shown(a, R.id.image_view);
        await(() -> image.getDrawable() != null);
        // The picture the server keeps for this note is 4 pixels wide, so the drawable shows the
        // server's bitmap.
        assertEquals(4, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(View.VISIBLE, shown(a, R.id.image_has_photo).getVisibility());
    }

    @Test
    public void aRefusedDeviceSeesTheServersErrorAndNoNotes() throws Exception {
        // A token the server never minted; register is not called in this test.
        NotebookActivity a = open("not-a-token", 101);
        TextView message = a.findViewById(R.id.text_notebook_message);
        // The refusal arrives asynchronously, so the message view is awaited before its text is
        // read.
        await(() -> message.getVisibility() == View.VISIBLE);
        assertTrue(message.getText().toString().startsWith("Action Failed (403)"));
        assertEquals(0, ((ListView) a.findViewById(R.id.list_notes)).getAdapter().getCount());
        // No note screen is opened when the notes fail to load.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("NOTE"));
    }

    @Test
    public void anErrorBodyWithANullCodeGivesTheFallbackError() {
        WebResult result = new WebResult();
        // The code key is present but JSON null; getErrorCode must still give the fallback string
        // instead of null or an exception.
        result.setError("{\"code\":null,\"message\":\"gone\"}");
        assertEquals("flashlock_json_error", result.getErrorCode());
    }
}
