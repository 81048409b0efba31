/*
 * Drives the notebook list screen. onCreate wires the views, the list adapter and the back stack
 * listener, then calls loadNotes. loadNotes runs a GetNotes NotebookAsyncTask, and its onComplete
 * refills the shared notes list and stores the item name, the categories and the edit, delete and
 * GPS flags. Tapped rows and the add button pass those stored values to NoteFragment, so until the
 * first load completes they still hold their defaults: an empty name, no categories and all flags
 * false.
 */
package com.dormerex.cyberlib.notebook;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dormerex.cyberlib.R;
import com.dormerex.cyberlib.activities.BaseFragmentActivity;
import com.dormerex.cyberlib.async.IASyncTaskCallback;
import com.dormerex.cyberlib.async.NotebookAsyncTask;
import com.dormerex.cyberlib.async.NotebookResult;
import com.dormerex.cyberlib.async.NotebookTaskResult;
import com.dormerex.cyberlib.async.TaskActionTypes;
import com.dormerex.cyberlib.models.Notebook;
import com.dormerex.cyberlib.models.NotebookCat;
import com.dormerex.cyberlib.models.NotebookParams;

import java.util.ArrayList;

/**
 * The notes on one item for one person. It takes its NotebookParams from the bundle that
 * ActivityStarter passes ("activity_bundle", key PARAMS), loads the notes and categories, lists
 * them, and opens a NoteFragment on top for a tapped note or for a new one. The list is loaded
 * again each time a NoteFragment goes back.
 */
public class NotebookActivity extends BaseFragmentActivity {

    /**
     * The key under which the NotebookParams parcel sits inside the "activity_bundle" extra.
     */
    public static final String PARAMS = "PARAMS";
    private static final String NOTE_TAG = "NOTE";

    private NotebookParams params;
    private String itemName = "";
    /**
     * Each successful load replaces this list outright instead of merging into it.
     */
    private ArrayList<NotebookCat> categories = new ArrayList<>();
    private boolean allowEdit;
    private boolean allowDelete;
    private boolean viewGPS;
    /**
     * Final and handed to the ArrayAdapter, which displays this same list. It is cleared and
     * refilled in place, and each change must be followed by notifyDataSetChanged.
     */
    private final ArrayList<Notebook> notes = new ArrayList<>();
    private ArrayAdapter<Notebook> notesAdapter;

    private View layoutList;
    private TextView textTitle;
    private TextView textMessage;
    private ImageButton buttonAdd;
    private ProgressBar progressNotes;

    public NotebookActivity() {
        super(R.id.notebook_container);
    }

    /**
     * Category 0: "None", white background, black text.
     */
    public static NotebookCat getNoneCategory() {
        NotebookCat none = new NotebookCat();
        none.setId(0);
        none.setName("None");
        none.setBgColor("#FFFFFF");
        none.setTextColor("#000000");
        return none;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notebook);
        // The starting intent must carry the "activity_bundle" extra with a NotebookParams stored
        // under PARAMS.
        params = getIntent().getBundleExtra("activity_bundle").getParcelable(PARAMS);

        layoutList = findViewById(R.id.layout_notebook_list);
        textTitle = findViewById(R.id.text_notebook_title);
        textMessage = findViewById(R.id.text_notebook_message);
        buttonAdd = findViewById(R.id.button_add_note);
        progressNotes = findViewById(R.id.progress_notes);
        ListView listNotes = findViewById(R.id.list_notes);

        notesAdapter = new ArrayAdapter<Notebook>(this, android.R.layout.simple_list_item_2, notes) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // Reuses a recycled row when one is given; otherwise it inflates the platform
                // two-line layout whose text1 and text2 are filled below.
                View row = convertView != null ? convertView : LayoutInflater.from(getContext())
                        .inflate(android.R.layout.simple_list_item_2, parent, false);
                Notebook note = notes.get(position);
                TextView text1 = row.findViewById(android.R.id.text1);
                TextView text2 = row.findViewById(android.R.id.text2);
                text1.setText(note.getNote());
                // Example: category "Work", person "P" and modified "M" give the line "Work - P -
                // M".
                text2.setText(note.getCategoryName() + " - " + note.getPersonName() + " - " + note.getModified());
                String color = note.getCategoryBgColor();
                // An empty background colour gives a transparent row. Any other value must be a
                // form Color.parseColor accepts; the setters help by adding '#' to bare hex.
                row.setBackgroundColor(color.equals("") ? Color.TRANSPARENT : Color.parseColor(color));
                color = note.getCategoryTextColor();
                // An empty text colour leaves the colour of both TextViews unchanged.
                if (!color.equals("")) {
                    text1.setTextColor(Color.parseColor(color));
                    text2.setTextColor(Color.parseColor(color));
                }
                return row;
            }
        };
        listNotes.setAdapter(notesAdapter);
        // The fragment gets the values from the last load, so editing and deleting follow the
        // server's allowEdit and allowDelete.
        listNotes.setOnItemClickListener((parent, view, position, id) ->
                addFragmentToStack(NoteFragment.newInstance(params, notes.get(position), itemName,
                        categories, allowEdit, allowDelete, viewGPS), NOTE_TAG));
        // A new note takes no Notebook; onComplete keeps this button shown only when the server
        // allows editing.
        buttonAdd.setOnClickListener(view ->
                addFragmentToStack(NoteFragment.newAddNoteInstance(params, itemName, categories, viewGPS), NOTE_TAG));
        // The list stays hidden while a NoteFragment is on top of it, and is loaded again when the
        // NoteFragment leaves, through popBackStack or the Back key.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            // Zero entries means no NoteFragment remains, so the list is the only thing on screen.
            boolean listShown = getSupportFragmentManager().getBackStackEntryCount() == 0;
            layoutList.setVisibility(listShown ? View.VISIBLE : View.GONE);
            if (listShown) loadNotes();
        });

        // The first load; later loads come from the back stack listener.
        loadNotes();
    }

    /**
     * Leaves the NoteFragment; the back stack listener loads the list again, so an added, edited
     * or deleted note shows.
     */
    public void popBackStack() {
        getSupportFragmentManager().popBackStack();
    }

    private void loadNotes() {
        // Stays shown until onComplete hides it.
        progressNotes.setVisibility(View.VISIBLE);
        new NotebookAsyncTask(params, new IASyncTaskCallback<NotebookTaskResult>() {
            @Override
            public void progressUpdate(String... progress) { }

            @Override
            public void progressUpdate(int currentValue, int totalValue) { }

            @Override
            public void onComplete(NotebookTaskResult taskResult) {
                progressNotes.setVisibility(View.GONE);
                NotebookResult result = taskResult.getResult();
                // Cleared before either branch, so an error or a refusal leaves an empty list
                // instead of the previous notes.
                notes.clear();
                if (result.hasError() || !result.allowNotebook()) {
                    // An error takes priority over a refusal. With an error, code 500 and message
                    // "X" show as "500" and "X" on two lines; without one, the
                    // notebook_not_allowed text shows.
                    textMessage.setText(result.hasError()
                            ? result.getErrorCode() + "\n" + result.getErrorMessage()
                            : getString(R.string.notebook_not_allowed));
                    textMessage.setVisibility(View.VISIBLE);
                    buttonAdd.setVisibility(View.GONE);
                    // Needed because notes was just cleared; without it, the list would keep
                    // drawing the old rows.
                    notesAdapter.notifyDataSetChanged();
                    return;
                }
                itemName = result.getName();
                categories = result.getCategories();
                allowEdit = result.allowEdit();
                allowDelete = result.allowDelete();
                viewGPS = result.getViewGPS();
                notes.addAll(result.getNotebooks());
                notesAdapter.notifyDataSetChanged();
                textTitle.setText(itemName);
                textMessage.setVisibility(View.GONE);
                // Adding a note follows the same allowEdit flag as editing one.
                buttonAdd.setVisibility(allowEdit ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onException(Exception err) { }

            @Override
            public void onCancelled() { }
        }).execute(TaskActionTypes.GetNotes);
    }

}
