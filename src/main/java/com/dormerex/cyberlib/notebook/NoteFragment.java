/*
 * Shows one notebook note and lets the user view, add, edit or delete it from a single layout,
 * switching between four bodies (View, Edit, Delete, Response) by visibility. The factory methods
 * pack the note, its params, the item name, the category list and the add, edit, delete and GPS
 * flags into the fragment arguments. onCreate unpacks them and copies the note's id, text and
 * category into a separate draft, editNotebook, which the note field, the category spinner and the
 * location fields then write into. Save and delete hand the draft to params and run a
 * NotebookAsyncTask, whose callback re-enables the buttons, clears any pending encoded photo and
 * reports the outcome in the Response body. onCreateView must find the views before loadPage wires
 * them, and loadPage runs only when all four required arguments are present.
 */
package com.dormerex.cyberlib.notebook;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.textfield.TextInputEditText;
import com.dormerex.cyberlib.R;
import com.dormerex.cyberlib.async.IASyncTaskCallback;
import com.dormerex.cyberlib.async.NotebookAsyncTask;
import com.dormerex.cyberlib.async.NotebookResult;
import com.dormerex.cyberlib.async.NotebookTaskResult;
import com.dormerex.cyberlib.async.TaskActionTypes;
import com.dormerex.common.SupportLog;
import com.dormerex.cyberlib.models.Notebook;
import com.dormerex.cyberlib.models.NotebookCat;
import com.dormerex.cyberlib.models.NotebookParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NoteFragment extends Fragment {
    /**
     * Keys under which getNotebookBundle stores the arguments and onCreate reads them back;
     * onSaveInstanceState writes the same keys, so renaming one means changing it in all three
     * places.
     */
    private static final String PARAMS = "PARAMS";
    private static final String NOTE = "NOTE";
    private static final String ITEM_NAME = "ITEM_NAME";
    private static final String CATEGORIES = "CATEGORIES";
    private static final String ALLOW_EDIT = "ALLOW_EDIT";
    private static final String ALLOW_DELETE = "ALLOW_DELETE";
    private static final String VIEW_GPS = "VIEW_GPS";
    private static final String ADDING = "ADDING";

    /**
     * CAMERA_REQUEST is used both as the permission request code and as the activity request code;
     * onRequestPermissionsResult and onActivityResult each match it against their own kind of
     * result. Code 1 is used only for the location permission request and code 2 only for the
     * location settings screen.
     */
    private static final int CAMERA_REQUEST = 1888;
    private static final int MY_PERMISSIONS_REQUEST_FOR_LOCATION = 1;
    private static final int MY_PERMISSIONS_REQUEST_FOR_LOCATION_MODE = 2;

    public ImageButton buttonBack;
    public RelativeLayout layoutViewBody;
    public RelativeLayout layoutEditBody;
    public RelativeLayout layoutDeleteBody;
    public TextView textDeleteTitle;
    private RelativeLayout layoutButtons;
    public RelativeLayout layoutViewButtons;
    public RelativeLayout layoutEditButtons;
    public RelativeLayout layoutDeleteButtons;
    public RelativeLayout layoutResponse;
    public TextView textTitle;
    public TextView textPersonName;
    public LinearLayout layoutCategory;
    public TextView textCategory;
    public ImageView imageHasPhoto;
    public TextView textNote;
    public TextView textModified;
    public ImageButton buttonEdit;
    public ImageButton buttonDelete;
    public ImageView imageView;
    public ProgressBar progressImage;
    public EditText textInputNote;
    public AppCompatSpinner spinnerCategory;
    public ImageButton buttonSave;
    public ImageButton buttonEditReturn;
    public ImageView imageEditView;
    public ImageButton buttonCamera;
    public ImageButton buttonLocation;
    private TextView mLocationDetailsView;
    private TextInputEditText mLatitudeEditText;
    private TextInputEditText mLongitudeEditText;
    private TextView mLatitudeTextView;
    private TextView mLongitudeTextView;
    public ImageButton buttonDeleteReturn;
    public ImageButton buttonDeleteConfirm;
    public TextView textResponseTitle;
    public TextView textResponseDetails;
    public ImageButton buttonRefresh;
    public ImageButton buttonSuccess;

    /**
     * allowEdit and allowDelete only decide whether the edit and delete buttons are shown. viewGPS
     * shows the location controls. adding starts the fragment in the Edit body, hides its return
     * button and makes save run AddNote instead of EditNote.
     */
    private boolean allowEdit = false;
    private boolean allowDelete = false;
    private boolean viewGPS = false;
    private boolean adding;
    /**
     * Position in categories whose id matches the note's category; returnListener uses it to put
     * the spinner and the draft back to their starting category.
     */
    private int originalIdxOfSelectedCat;

    /**
     * notebook is the note as loaded and later as returned by a task, while editNotebook is the
     * draft that save and delete send through params. The draft is created with the fragment so
     * that setEditNotebookData can fill it before onCreate runs.
     */
    private NotebookParams params;
    private ArrayList<NotebookCat> categories;
    private Notebook notebook;
    private Notebook editNotebook = new Notebook();
    private String itemName;
    private View mainView;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Kept so that a new location request, and onDestroyView, can remove the previous callback and
     * leave at most one active.
     */
    private LocationCallback locationCallback;

    // Default constructor required by fragment
    public NoteFragment() { }

    /**
     * Builds an add-mode fragment around a blank Notebook with editing and deleting off; the draft
     * is filled from that blank note in onCreate.
     */
    public static NoteFragment newAddNoteInstance(NotebookParams params,
                                                  String itemName,
                                                  ArrayList<NotebookCat> categories,
                                                  boolean viewGPS) {
        NoteFragment fragment = new NoteFragment();
        Bundle bundle = getNotebookBundle(params, itemName, new Notebook(), categories, true, false, false, viewGPS);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Packs every constructor choice into one Bundle so the fragment can be rebuilt from its
     * arguments alone after the system recreates it.
     */
    private static Bundle getNotebookBundle(NotebookParams params,
                                            String itemName,
                                            Notebook notebook,
                                            ArrayList<NotebookCat> categories,
                                            boolean adding,
                                            boolean allowEdit,
                                            boolean allowDelete,
                                            boolean viewGPS) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(PARAMS, params);
        bundle.putParcelable(NOTE, notebook);
        bundle.putString(ITEM_NAME, itemName);
        bundle.putParcelableArrayList(CATEGORIES, categories);
        bundle.putBoolean(ADDING, adding);
        bundle.putBoolean(ALLOW_EDIT, allowEdit);
        bundle.putBoolean(ALLOW_DELETE, allowDelete);
        bundle.putBoolean(VIEW_GPS, viewGPS);
        return bundle;
    }

    /**
     * Use this factory method to create a new instance of
     * the fragment using the provided parameters.
     *
     * @param params      App and person note is related to
     * @param notebook    Note to view or edit
     * @param itemName    Type of item the notes are related to
     * @param categories  List of categories that can be chosen from
     * @param allowEdit   Boolean for allowing user to edit the note
     * @param allowDelete Boolean for allowing user to delete the note
     * @param viewGPS     Boolean for showing the location fields
     * @return A new instance of fragment NoteFragment.
     */
    public static NoteFragment newInstance(NotebookParams params,
                                           Notebook notebook,
                                           String itemName,
                                           ArrayList<NotebookCat> categories,
                                           boolean allowEdit,
                                           boolean allowDelete,
                                           boolean viewGPS) {
        NoteFragment fragment = new NoteFragment();
        // Fills the draft right away; onCreate copies the same fields again from the argument
        // note, so the draft ends with the same values on both paths.
        setEditNotebookData(fragment, notebook);
        Bundle bundle = getNotebookBundle(params, itemName, notebook, categories, false, allowEdit, allowDelete, viewGPS);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Copies only id, note text and category into the draft; latitude, longitude and the picture
     * flag are set later by the location fields, the location callback and setupImage.
     */
    private static void setEditNotebookData(NoteFragment fragment, Notebook notebook) {
        fragment.editNotebook.setNotebookId(notebook.getId());
        fragment.editNotebook.setNote(notebook.getNote());
        fragment.editNotebook.setCategoryId(notebook.getCategoryId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When there are no arguments, every field keeps its default and onCreateView falls
        // through to the Response body.
        Bundle args = getArguments();
        if (args != null) {
            this.params = args.getParcelable(PARAMS);
            this.notebook = args.getParcelable(NOTE);
            this.itemName = args.getString(ITEM_NAME);
            this.categories = args.getParcelableArrayList(CATEGORIES);
            this.allowEdit = args.getBoolean(ALLOW_EDIT);
            this.allowDelete = args.getBoolean(ALLOW_DELETE);
            this.viewGPS = args.getBoolean(VIEW_GPS);
            this.adding = args.getBoolean(ADDING);
            // A fragment the system recreates through the default constructor gets its draft here.
            setEditNotebookData(this, notebook);
        }

        // The client is created even when viewGPS is false; the location button handler and
        // requestLocationUpdate both check it for null before use.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mainView = inflater.inflate(R.layout.fragment_note, container, false);

        // These views are looked up before the argument check because
        // toggleBodyView(Body.Response) touches all of them, including when the arguments are
        // incomplete.
        layoutViewBody = mainView.findViewById(R.id.layout_view_body);
        layoutEditBody = mainView.findViewById(R.id.layout_edit_body);
        layoutDeleteBody = mainView.findViewById(R.id.layout_delete_body);
        textDeleteTitle = mainView.findViewById(R.id.text_delete_title);
        layoutButtons = mainView.findViewById(R.id.layout_buttons);
        layoutViewButtons = mainView.findViewById(R.id.layout_view_buttons);
        layoutEditButtons = mainView.findViewById(R.id.layout_edit_buttons);
        layoutDeleteButtons = mainView.findViewById(R.id.layout_delete_buttons);
        layoutResponse = mainView.findViewById(R.id.layout_response);
        textResponseTitle = mainView.findViewById(R.id.text_response_title);
        textResponseDetails = mainView.findViewById(R.id.text_response_details);
        buttonRefresh = mainView.findViewById(R.id.button_refresh);
        buttonSuccess = mainView.findViewById(R.id.button_success);

        // Returns before loadPage, so none of the views found below are assigned and no listeners
        // are attached; the Response body shows whatever texts the layout declares.
        if (params == null || notebook == null || itemName == null || categories == null) {
            toggleBodyView(Body.Response);
            return mainView;
        }

        // When viewing an existing note, no body is chosen here, so the first visible body comes
        // from the layout itself.
        if (adding) {
            toggleBodyView(Body.Edit);
        }

        textTitle = mainView.findViewById(R.id.text_title);
        textPersonName = mainView.findViewById(R.id.text_person_name);
        layoutCategory = mainView.findViewById(R.id.layout_category);
        textCategory = mainView.findViewById(R.id.text_category);
        imageHasPhoto = mainView.findViewById(R.id.image_has_photo);
        textNote = mainView.findViewById(R.id.text_note);
        textModified = mainView.findViewById(R.id.text_modified);
        buttonEdit = mainView.findViewById(R.id.button_edit);
        buttonDelete = mainView.findViewById(R.id.button_delete);
        imageView = mainView.findViewById(R.id.image_view);
        progressImage = mainView.findViewById(R.id.progress_image);
        textInputNote = mainView.findViewById(R.id.text_input_note);
        spinnerCategory = mainView.findViewById(R.id.spinner_category);
        buttonSave = mainView.findViewById(R.id.button_save);
        buttonEditReturn = mainView.findViewById(R.id.button_edit_return);
        imageEditView = mainView.findViewById(R.id.image_edit_view);
        buttonCamera = mainView.findViewById(R.id.button_camera);
        buttonLocation = mainView.findViewById(R.id.button_location);
        mLocationDetailsView = mainView.findViewById(R.id.text_location_details);
        mLatitudeEditText = mainView.findViewById(R.id.text_latitude);
        mLongitudeEditText = mainView.findViewById(R.id.text_longitude);
        mLatitudeTextView = mainView.findViewById(R.id.text_latitude_view);
        mLongitudeTextView = mainView.findViewById(R.id.text_longitude_view);
        buttonDeleteReturn = mainView.findViewById(R.id.button_delete_return);
        buttonDeleteConfirm = mainView.findViewById(R.id.button_delete_confirm);
        // Must come after every findViewById above, because loadPage dereferences these fields
        // without null checks.
        loadPage();

        return mainView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle) {
        // Saves the current notebook, which may already be the one a finished task returned rather
        // than the original argument.
        super.onSaveInstanceState(bundle);
        bundle.putParcelable(PARAMS, params);
        bundle.putParcelable(NOTE, notebook);
        bundle.putString(ITEM_NAME, itemName);
        bundle.putParcelableArrayList(CATEGORIES, categories);
        bundle.putBoolean(ALLOW_EDIT, allowEdit);
        bundle.putBoolean(ALLOW_DELETE, allowDelete);
        bundle.putBoolean(VIEW_GPS, viewGPS);
        bundle.putBoolean(ADDING, adding);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The location callback writes into this view's fields, so its updates end with the view.
        if (locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Fills the View body from notebook, attaches every listener, fills the Edit controls and the
     * category spinner, then calls setupImage last so the progress bar hidden just before it can
     * be shown again.
     */
    private void loadPage() {
        textTitle.setText(itemName);
        textCategory.setText(notebook.getCategoryName());
        String color = notebook.getCategoryBgColor();
        // An empty colour string keeps the layout's colour; any other value goes through
        // Color.parseColor, which throws IllegalArgumentException for a format it cannot read.
        if (!color.equals("")) {
            layoutCategory.setBackgroundColor(Color.parseColor(color));
        }
        color = notebook.getCategoryTextColor();
        if (!color.equals("")) {
            textCategory.setTextColor(Color.parseColor(color));
        }
        imageHasPhoto.setVisibility(notebook.hasPicture() ? View.VISIBLE : View.GONE);
        textNote.setText(notebook.getNote());
        textModified.setText(notebook.getModified());
        textPersonName.setText(notebook.getPersonName());

        buttonBack = mainView.findViewById(R.id.button_back);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryToGoBack();
            }
        });

        // Shared by the Edit and Delete return buttons. It resets only the draft's note text and
        // category to the original note's values, then resets the controls and shows the View
        // body. With categories of ids 4, 7 and 9 and an original category of 7,
        // originalIdxOfSelectedCat is 1 and the draft gets 7 back. Latitude, longitude and any
        // captured photo stay as the draft and params hold them.
        View.OnClickListener returnListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editNotebook.setNote(notebook.getNote());
                // With an empty category list the loop does nothing, and the draft keeps whatever
                // category it already had.
                for (int i = 0; i < categories.size(); i++) {
                    NotebookCat category = categories.get(i);
                    if (originalIdxOfSelectedCat == i) {
                        editNotebook.setCategoryId(category.getId());
                    }
                }

                spinnerCategory.setSelection(originalIdxOfSelectedCat);
                // This setText fires the note watcher, which writes the same original text into
                // the draft again.
                textInputNote.setText(notebook.getNote());
                toggleBodyView(Body.View);
            }
        };

        buttonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleBodyView(Body.Edit);
            }
        });
        buttonEdit.setVisibility(allowEdit ? View.VISIBLE : View.GONE);

        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleBodyView(Body.Delete);
            }
        });
        buttonDelete.setVisibility(allowDelete ? View.VISIBLE : View.GONE);

        // Without camera permission it asks for it and stops; onRequestPermissionsResult starts
        // the camera later if the first result is a grant.
        buttonCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isCameraEnabled()) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
                    return;
                }

                startCameraActivity();
            }
        });

        // The read-only coordinate labels are filled only when the note has a location and GPS
        // viewing is on; otherwise they keep the layout's text.
        if (notebook.hasLocation() && viewGPS) {
            mLatitudeTextView.setText(getString(R.string.latitude_prefix, notebook.getLatitude().toString()));
            mLongitudeTextView.setText(getString(R.string.longitude_prefix, notebook.getLongitude().toString()));
        }

        if (viewGPS) {
            buttonLocation.setVisibility(View.VISIBLE);
            mLatitudeEditText.setVisibility(View.VISIBLE);
            mLongitudeEditText.setVisibility(View.VISIBLE);

            // Checks run in order: location mode off opens the settings dialog, missing
            // permissions trigger a request, and a null client is logged. Only when all three
            // checks pass does it start location updates.
            buttonLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isLocationModeEnabled()) {
                        showLocationModeDialog();
                        return;
                    }

                    if (!areCoarseFineLocationPermissionsGranted()) {
                        requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION },
                                MY_PERMISSIONS_REQUEST_FOR_LOCATION);
                        return;
                    }

                    if (fusedLocationClient == null) {
                        SupportLog.log("Failed to retrieve fused location client...");
                        return;
                    }

                    requestLocationUpdate();
                }
            });
            mLatitudeEditText.setText(String.valueOf(notebook.getLatitude()));
            // An empty field is stored as 0.0. Text that does not parse, such as a lone "-" while
            // typing a negative value, throws NumberFormatException, which is logged, and the
            // draft keeps its previous latitude.
            mLatitudeEditText.addTextChangedListener(getTextWatcher(new EditTextInterface() {
                @Override
                public void onTextChanged(String text) {
                    try {
                        double d = 0.0;
                        if (!text.equals("")) {
                            d = Double.parseDouble(text);
                        }

                        editNotebook.setLatitude(d);
                    } catch (NumberFormatException e) {
                        SupportLog.log(e);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) { }
            }));
            mLongitudeEditText.setText(String.valueOf(notebook.getLongitude()));
            // Same parsing rule as the latitude field: empty becomes 0.0, and unparsable text is
            // logged and leaves the draft's longitude unchanged.
            mLongitudeEditText.addTextChangedListener(getTextWatcher(new EditTextInterface() {
                @Override
                public void onTextChanged(String text) {
                    try {
                        double d = 0.0;
                        if (!text.equals("")) {
                            d = Double.parseDouble(text);
                        }

                        editNotebook.setLongitude(d);
                    } catch (NumberFormatException e) {
                        SupportLog.log(e);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) { }
            }));
        } else {
            buttonLocation.setVisibility(View.GONE);
            mLatitudeEditText.setVisibility(View.GONE);
            mLongitudeEditText.setVisibility(View.GONE);
        }

        // Set before the watcher is added, so it does not fire it; the draft already holds this
        // text from setEditNotebookData.
        textInputNote.setText(notebook.getNote());
        // Copies the whole current text into the draft on every change, so the draft always
        // matches the field.
        textInputNote.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                editNotebook.setNote(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Add categories to dropdown
        originalIdxOfSelectedCat = 0;
        ArrayList<String> stringCategories = new ArrayList<String>();
        for (int i = 0; i < categories.size(); i++) {
            NotebookCat category = categories.get(i);
            if (category.getId() == notebook.getCategoryId()) {
                originalIdxOfSelectedCat = i;
            }

            stringCategories.add(category.getName());
        }
        ArrayAdapter<String> categoryAdapter = createSpinnerAdapter(stringCategories);
        spinnerCategory.setAdapter(categoryAdapter);

        spinnerCategory.setSelection(originalIdxOfSelectedCat);
        // Colours the closed spinner with the chosen category and stores its id in the draft.
        // getChildAt(0) is the view showing the selection and can be null before the spinner is
        // laid out, so the text styling is skipped in that case.
        spinnerCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                NotebookCat category = categories.get(position);
                String color = category.getBgColor();
                if (!color.equals("")) {
                    parent.setBackgroundColor(Color.parseColor(color));
                }

                TextView spinnerText = (TextView) parent.getChildAt(0);
                if (spinnerText != null) {
                    color = category.getTextColor();
                    if (!color.equals("")) {
                        spinnerText.setTextColor(Color.parseColor(color));
                    }
                    spinnerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                }
                editNotebook.setCategoryId(category.getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // The draft must be placed in params before the task starts, because the task receives
        // params and not the fragment's fields.
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                params.setEditNotebook(editNotebook);
                runTask(adding ? TaskActionTypes.AddNote : TaskActionTypes.EditNote);
            }
        });

        buttonEditReturn.setOnClickListener(returnListener);
        // In add mode the Edit body has no return button; leaving goes through the back button
        // instead.
        if (adding) {
            buttonEditReturn.setVisibility(View.GONE);
        }

        buttonDeleteReturn.setOnClickListener(returnListener);

        // Deleting also sends the draft, whose id came from the note through setEditNotebookData.
        buttonDeleteConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                params.setEditNotebook(editNotebook);
                runTask(TaskActionTypes.DeleteNote);
            }
        });

        // Hidden by default; setupImage shows the progress bar again only when it starts fetching
        // a stored picture.
        progressImage.setVisibility(View.GONE);
        setupImage();
    }

    /**
     * A note that already has a picture starts a GetNoteImg task and returns, so a pending encoded
     * photo in params is not shown in that case. Otherwise, when params holds a non-empty Base64
     * photo, it marks the draft as having a picture and decodes the photo into the Edit image
     * view. Both image views start hidden.
     */
    private void setupImage() {
        imageView.setVisibility(View.GONE);
        imageEditView.setVisibility(View.GONE);

        String encodedImgStr = params.getEncodedImgStr();
        boolean hasImage = (encodedImgStr != null && !encodedImgStr.equals(""));
        if (notebook.hasPicture()) {
            imageView.setVisibility(View.VISIBLE);
            progressImage.setVisibility(View.VISIBLE);

            params.setEditNotebook(editNotebook);
            runTask(TaskActionTypes.GetNoteImg);
            return;
        }

        if (!hasImage) {
            return;
        }

        editNotebook.setHasPicture(true);
        // BitmapFactory returns null for bytes it cannot decode, so the Edit image view stays
        // hidden in that case.
        byte[] decodedBytes = Base64.decode(encodedImgStr, Base64.DEFAULT);
        Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        if (decodedBitmap != null) {
            imageEditView.setVisibility(View.VISIBLE);
            imageEditView.setImageBitmap(decodedBitmap);
        }
    }

    /**
     * Makes exactly one of the four bodies visible. The button row is shown for View, Edit and
     * Delete and hidden for Response. Those three cases clear the response texts, but Response
     * does not, so callers must set the texts before switching to it.
     */
    private void toggleBodyView(Body body) {
        switch (body) {
            case View:
                layoutViewBody.setVisibility(View.VISIBLE);
                layoutEditBody.setVisibility(View.GONE);
                layoutDeleteBody.setVisibility(View.GONE);
                layoutResponse.setVisibility(View.GONE);

                layoutButtons.setVisibility(View.VISIBLE);
                layoutViewButtons.setVisibility(View.VISIBLE);
                layoutEditButtons.setVisibility(View.GONE);
                layoutDeleteButtons.setVisibility(View.GONE);

                textDeleteTitle.setVisibility(View.GONE);

                textResponseTitle.setText("");
                textResponseDetails.setText("");
                break;
            case Edit:
                layoutViewBody.setVisibility(View.GONE);
                layoutEditBody.setVisibility(View.VISIBLE);
                layoutDeleteBody.setVisibility(View.GONE);
                layoutResponse.setVisibility(View.GONE);

                layoutButtons.setVisibility(View.VISIBLE);
                layoutViewButtons.setVisibility(View.GONE);
                layoutEditButtons.setVisibility(View.VISIBLE);
                layoutDeleteButtons.setVisibility(View.GONE);

                textDeleteTitle.setVisibility(View.GONE);

                textResponseTitle.setText("");
                textResponseDetails.setText("");
                break;
            case Delete:
                layoutViewBody.setVisibility(View.GONE);
                layoutEditBody.setVisibility(View.GONE);
                layoutDeleteBody.setVisibility(View.VISIBLE);
                layoutResponse.setVisibility(View.GONE);

                layoutButtons.setVisibility(View.VISIBLE);
                layoutViewButtons.setVisibility(View.GONE);
                layoutEditButtons.setVisibility(View.GONE);
                layoutDeleteButtons.setVisibility(View.VISIBLE);

                textDeleteTitle.setVisibility(View.VISIBLE);

                textResponseTitle.setText("");
                textResponseDetails.setText("");
                break;
            case Response:
                layoutViewBody.setVisibility(View.GONE);
                layoutEditBody.setVisibility(View.GONE);
                layoutDeleteBody.setVisibility(View.GONE);
                layoutResponse.setVisibility(View.VISIBLE);

                layoutButtons.setVisibility(View.GONE);
                layoutViewButtons.setVisibility(View.GONE);
                layoutEditButtons.setVisibility(View.GONE);
                layoutDeleteButtons.setVisibility(View.GONE);

                textDeleteTitle.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Disables save and delete until the task completes so the same action cannot be sent twice.
     * Both the task and its result work on params, which must already hold the draft for save,
     * delete and image fetch.
     */
    private void runTask(TaskActionTypes taskType) {
        toggleTaskButtons(false);
        new NotebookAsyncTask(params, new IASyncTaskCallback<NotebookTaskResult>() {
            @Override
            public void progressUpdate(String... values) { }

            @Override
            public void progressUpdate(int current, int total) { }

            @Override
            public void onComplete(NotebookTaskResult taskResult) {
                // Buttons come back before the isAdded check, while the view's fields are still
                // assigned.
                toggleTaskButtons(true);
                NotebookResult result = taskResult.getResult();

                // Clear encodedImgStr once the task has completed
                if (params.getEncodedImgStr() != null) {
                    params.setEncodedImgStr(null);
                }
                // The user may have left the note while the task ran; there is nothing left to show.
                if (!isAdded()) {
                    return;
                }

                // On error, the code and message go into the Response texts and the refresh button
                // is shown; its handler, like the success button's, pops the back stack.
                if (result.hasError()) {
                    SupportLog.log(result.getErrorCode() + ": " + result.getErrorMessage());
                    textResponseTitle.setText(result.getErrorCode());
                    textResponseDetails.setText(result.getErrorMessage());
                    buttonRefresh.setVisibility(View.VISIBLE);
                    buttonSuccess.setVisibility(View.GONE);
                    buttonRefresh.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            tryToGoBack();
                        }
                    });

                    toggleBodyView(Body.Response);
                    return;
                }

                buttonRefresh.setVisibility(View.GONE);
                buttonSuccess.setVisibility(View.VISIBLE);
                buttonSuccess.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tryToGoBack();
                    }
                });

                // Only add, edit and delete set a success title; an image fetch sets none and does
                // not switch bodies.
                if (taskType.equals(TaskActionTypes.AddNote)) {
                    textResponseTitle.setText(getString(R.string.add_note_success, itemName));
                } else if (taskType.equals(TaskActionTypes.EditNote)) {
                    textResponseTitle.setText(getString(R.string.edit_note_success, itemName));
                } else if (taskType.equals(TaskActionTypes.DeleteNote)) {
                    textResponseTitle.setText(getString(R.string.delete_note_success, itemName));
                }

                List<Notebook> notebooks = result.getNotebooks();
                // The first returned note replaces the loaded one, so later state saving and
                // picture flags refer to it; an empty or null list keeps the current note.
                if (notebooks != null && notebooks.size() > 0) {
                    notebook = notebooks.get(0);
                }

                // An image fetch stays on the current body and only swaps the progress bar for the
                // returned bitmap.
                if (taskType.equals(TaskActionTypes.GetNoteImg)) {
                    notebook.setHasPicture(true);
                    progressImage.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(result.getImage());
                    return;
                }

                toggleBodyView(Body.Response);
            }

            @Override
            public void onException(Exception ex) { }

            @Override
            public void onCancelled() { }
        }).execute(taskType);
    }

    /**
     * Depends on buttonSave and buttonDeleteConfirm having been found, which happens only on the
     * full loadPage path.
     */
    public void toggleTaskButtons(boolean enabled) {
        this.buttonSave.setEnabled(enabled);
        this.buttonDeleteConfirm.setEnabled(enabled);
    }

    /**
     * Returns false when the fragment has no context, which leads the camera button to request the
     * permission.
     */
    private boolean isCameraEnabled() {
        Context context = getContext();
        return context != null && context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Any failure to start the capture activity, such as ActivityNotFoundException when no camera
     * app is installed, is logged and nothing else happens.
     */
    private void startCameraActivity() {
        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(cameraIntent, CAMERA_REQUEST);
        } catch (Exception e) {
            SupportLog.log(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Only the first grant result is checked. For location that is coarse location, the first
        // permission requested, so grantResults of granted then denied still starts updates.
        boolean isRequestForCamera = requestCode == CAMERA_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        boolean isRequestForLocation = requestCode == MY_PERMISSIONS_REQUEST_FOR_LOCATION
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        if (isRequestForCamera) {
            startCameraActivity();
        } else if (isRequestForLocation) {
            requestLocationUpdate();
        }
    }

    /**
     * Shows the loading text, then asks for high-accuracy updates every 60 seconds and no faster
     * than every 5 seconds. Any earlier callback is removed first, so only one stream runs; it
     * keeps running until the next request or onDestroyView. The permission is checked by the
     * callers, and a SecurityException is caught and logged.
     */
    @SuppressLint("MissingPermission")
    private void requestLocationUpdate() {
        try {
            mLocationDetailsView.setText(R.string.loading_location);
            if (fusedLocationClient == null) {
                SupportLog.log("FusedLocationClient is null in requestLocationUpdate...");
                return;
            }

            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setInterval(60_000); // 60 seconds
            locationRequest.setFastestInterval(5_000); // 5 seconds
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            if (locationCallback != null) {
                fusedLocationClient.removeLocationUpdates(locationCallback);
            }
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null) {
                        SupportLog.log("Location result was null...");
                        return;
                    }

                    List<Location> locations = locationResult.getLocations();
                    // One result may hold several locations; each passes through
                    // handleLocationResult in order, so the last one decides the final field
                    // values.
                    for (Location location : locations) {
                        handleLocationResult(location);
                    }
                }
            };
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
        } catch (SecurityException ex) {
            SupportLog.log(ex);
        }
    }

    /**
     * Requires an attached activity; LocationManager.isLocationEnabled exists only from API level
     * 28.
     */
    private boolean isLocationModeEnabled() {
        LocationManager lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        return lm.isLocationEnabled();
    }

    /**
     * Both permissions must be granted; if either is missing, the caller requests both again.
     */
    private boolean areCoarseFineLocationPermissionsGranted() {
        return getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs the Geocoder lookup on the thread that delivered the location, asking for at most one
     * address and showing its first address line.
     */
    private void handleLocationResult(Location location) {
        if (location == null) {
            SupportLog.log("Geolocation: location was null. FusedLocationClient failed to connect to a client...");
            return;
        }

        // An IOException from getFromLocation skips only the address line; the field and draft
        // updates after the try still run.
        try {
            // This return leaves the method entirely, so with no context the coordinate fields and
            // the draft are not updated either.
            if (getContext() == null) {
                SupportLog.log("Tried to retrieve the location, but context was null...");
                return;
            }

            Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(),
                    location.getLongitude(), 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                mLocationDetailsView.setText(address.getAddressLine(0));
            }
        }
        catch (IOException ex) {
            SupportLog.log(ex);
        }

        // These setText calls fire the coordinate watchers, which parse the text back into the
        // draft; the direct setters below then store the exact doubles, for example 51.5 becomes
        // "51.5" and then 51.5.
        mLatitudeEditText.setText(String.valueOf(location.getLatitude()));
        mLongitudeEditText.setText(String.valueOf(location.getLongitude()));
        editNotebook.setLatitude(location.getLatitude());
        editNotebook.setLongitude(location.getLongitude());
    }

    /**
     * Not cancelable by tapping outside, so the user must choose. OK opens the system location
     * settings under request code 2; onActivityResult has no branch for that code, so the user
     * taps the location button again after returning.
     */
    private void showLocationModeDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle("Location Mode Disabled")
                .setMessage("Please turn on location mode in order to use the geolocation feature.")
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, MY_PERMISSIONS_REQUEST_FOR_LOCATION_MODE);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled captures are ignored.
        if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
            if (data.getExtras() == null) {
                SupportLog.log("Failed to retrieve camera data...");
                return;
            }

            // With ACTION_IMAGE_CAPTURE and no output URI, the camera app returns a small bitmap
            // under the "data" extra.
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            if (photo == null) {
                SupportLog.log("Failed to retrieve photo bitmap...");
                return;
            }

            // Rotate landscape photos by 90 degrees
            if (photo.getWidth() > photo.getHeight()) {
                // A wider-than-tall bitmap is turned a quarter turn clockwise, for example 160x120
                // becomes 120x160; portrait and square bitmaps pass unchanged.
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(),
                        matrix, true);
            }

            // Store the photo as encodedImgStr and display it
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // JPEG at quality 100, then Base64 with DEFAULT flags, which inserts line breaks;
            // setupImage decodes with the same flags.
            photo.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
            // The photo waits in params until the next task sends it, and runTask's completion
            // clears it afterwards.
            params.setEncodedImgStr(encodedImage);

            imageEditView.setVisibility(View.VISIBLE);
            imageEditView.setImageBitmap(photo);
        }
    }

    /**
     * The closed spinner uses the platform simple_spinner_item layout. Dropdown rows come from the
     * getDropDownView override, which inflates fragment_spinner_item and colours each row by its
     * category. position indexes categories and items in parallel, so both lists must keep the
     * same order.
     */
    private ArrayAdapter<String> createSpinnerAdapter(ArrayList<String> items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, items) {
            @Override
            public View getDropDownView(int position,
                                        View convertView,
                                        @NonNull ViewGroup parent) {
                final NotebookCat category = categories.get(position);

                View mView = convertView;
                // A recycled row is reused without inflating; only the colour, text and size are
                // reapplied to it.
                if (mView == null) {
                    LayoutInflater inflater = (LayoutInflater)
                            this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    mView = inflater.inflate(R.layout.fragment_spinner_item, null);
                }

                String color = category.getBgColor();
                if (!color.equals("")) {
                    mView.setBackgroundColor(Color.parseColor(color));
                }

                TextView spinnerText = mView.findViewById(R.id.spinner_item_text);
                if (spinnerText != null) {
                    spinnerText.setText(items.get(position));

                    color = category.getTextColor();
                    if (!color.equals("")) {
                        spinnerText.setTextColor(Color.parseColor(color));
                    }
                    spinnerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                }

                return mView;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Assumes the host activity is a NotebookActivity; any other host would throw
     * ClassCastException. A detached fragment does nothing.
     */
    public void tryToGoBack() {
        NotebookActivity activity = (NotebookActivity)getActivity();
        if (activity != null) {
            activity.popBackStack();
        }
    }

    /**
     * Lets each coordinate field supply a callback that receives the text as a plain String;
     * getTextWatcher adapts it to TextWatcher.
     */
    interface EditTextInterface {
        void onTextChanged(final String text);
        void afterTextChanged(final Editable s);
    }

    /**
     * Forwards onTextChanged and afterTextChanged to the given callback and ignores
     * beforeTextChanged.
     */
    private TextWatcher getTextWatcher(final EditTextInterface editTextInterface) {
        return new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                editTextInterface.onTextChanged(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                editTextInterface.afterTextChanged(s);
            }
        };
    }

    /**
     * Values for toggleBodyView; each names the one layout body left visible.
     */
    private enum Body {
        View,
        Edit,
        Delete,
        Response
    }
}
