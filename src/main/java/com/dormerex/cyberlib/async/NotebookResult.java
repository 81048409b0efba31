/*
 * Holds a notebook server response: permission flags, a display name, lists of notes and
 * categories, and an image kept as Base64 text. parseResult reads a JSON object whose "notes" and
 * "categories" entries are themselves JSON strings holding arrays, and it fills these fields. A
 * server error object or a parse failure is recorded through setError instead. The flags start
 * false and the name starts as "" until a response sets them, and the lists stay null until
 * parseResult runs.
 */
package com.dormerex.cyberlib.async;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dormerex.cyberlib.models.Notebook;
import com.dormerex.cyberlib.models.NotebookCat;
import com.dormerex.cyberlib.models.NotebookParams;
import com.dormerex.cyberlib.notebook.NotebookActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class NotebookResult extends WebResult {

    /**
     * The action this result belongs to, given at construction.
     */
    private TaskActionTypes type;
    private String name = "";
    private String encodedImgStr;
    private boolean allowNotebook;
    private boolean isLoginRequired;
    private boolean allowEdit;
    private boolean allowDelete;
    private boolean viewGPS;
    private ArrayList<Notebook> notebooks;
    private ArrayList<NotebookCat> categories;

    public NotebookResult(TaskActionTypes type) {
        this.type = type;
        encodedImgStr = "";
        allowNotebook = false;
        isLoginRequired = false;
        allowEdit = false;
        allowDelete = false;
        viewGPS = false;
    }

    /**
     * Takes only the action type from the params; every other field gets the same defaults as in
     * the other constructor.
     */
    public NotebookResult(NotebookParams params) {
        this.type = params.getType();
        encodedImgStr = "";
        allowNotebook = false;
        isLoginRequired = false;
        allowEdit = false;
        allowDelete = false;
        viewGPS = false;
    }

    /**
     * Parses the server response into the permission flags, notes and categories.
     * @param bytes specify the web response in bytes
     */
    @Override
    public void parseResult(byte[] bytes) {
        try {
            // The lists are recreated at the start, so an error response leaves them empty rather
            // than holding an earlier response.
            notebooks = new ArrayList<>();
            categories = new ArrayList<>();
            String resultString = new String(bytes, StandardCharsets.UTF_8);
            JsonObject root = new Gson().fromJson(resultString, JsonObject.class);
            // A response with both "error" and "code" stops parsing at once; a code of "403" gives
            // the text "Action Failed (403)".
            if (root.has("error") && root.has("code")) {
                setError(new Error("Action Failed (" + root.get("code").getAsString() + ")", root.get("error").getAsString()));
                return;
            }
            // Each flag changes only when its key is present, so an absent key keeps the value
            // already held.
            if (root.has("allowNotebook")) {
                allowNotebook = root.get("allowNotebook").getAsBoolean();
            }
            if (root.has("isLoginRequired")) {
                isLoginRequired = root.get("isLoginRequired").getAsBoolean();
            }
            if (root.has("allowEdit")) {
                allowEdit = root.get("allowEdit").getAsBoolean();
            }
            if (root.has("allowDelete")) {
                allowDelete = root.get("allowDelete").getAsBoolean();
            }
            if (root.has("viewGPS")) {
                viewGPS = root.get("viewGPS").getAsBoolean();
            }
            if (root.has("name")) {
                setName(root.get("name").getAsString());
            }
            if (root.has("notes")) {
                // The "notes" value is JSON text rather than an array, so it is read as a string
                // and parsed a second time.
                JsonArray array = new Gson().fromJson(root.get("notes").getAsString(), JsonArray.class);
                for (int i = 0; i < array.size(); i++) {
                    JsonObject jObj = array.get(i).getAsJsonObject();
                    Notebook nb = new Notebook();
                    // Fields without a has() check are required; for a missing one, Gson's get()
                    // returns null, and the resulting NullPointerException is caught below as a
                    // parse failure.
                    nb.setId(jObj.get("id").getAsInt());
                    nb.setItemId(jObj.get("itemId").getAsInt());
                    nb.setPersonId(jObj.get("personId").getAsInt());
                    nb.setPersonName(jObj.get("personName").getAsString());
                    nb.setNote(jObj.get("note").getAsString());
                    nb.setHasPicture(jObj.get("hasPicture").getAsBoolean());
                    // Latitude and longitude are optional; a note without them keeps whatever
                    // Notebook holds by default.
                    if (jObj.has("latitude")) {
                        nb.setLatitude(jObj.get("latitude").getAsDouble());
                    }
                    if (jObj.has("longitude")) {
                        nb.setLongitude(jObj.get("longitude").getAsDouble());
                    }
                    nb.setCreated(jObj.get("created").getAsString());
                    nb.setModified(jObj.get("modified").getAsString());
                    int catID = jObj.get("categoryId").getAsInt();
                    // Category id 0 means no category: the note gets the name "None" with fixed
                    // colours, and its category name and colour keys are not read.
                    if (catID == 0) {
                        nb.setCategoryId(catID);
                        nb.setCategoryName("None");
                        nb.setCategoryBgColor("FFFFFF");
                        nb.setCategoryTextColor("000000");
                    } else {
                        nb.setCategoryId(catID);
                        nb.setCategoryName(jObj.get("categoryName").getAsString());
                        nb.setCategoryBgColor(jObj.get("categoryBgColor").getAsString());
                        nb.setCategoryTextColor(jObj.get("categoryTextColor").getAsString());
                    }
                    notebooks.add(nb);
                }
            }
            if (root.has("categories")) {
                // The categories arrive in the same string-wrapped form as the notes and are
                // parsed a second time.
                JsonArray array = new Gson().fromJson(root.get("categories").getAsString(), JsonArray.class);
                for (int i = 0; i < array.size(); i++) {
                    JsonObject jObj = array.get(i).getAsJsonObject();
                    int id = jObj.get("id").getAsInt();
                    // Id 0 uses the shared "None" entry from NotebookActivity instead of reading a
                    // name and colours.
                    if (id == 0) {
                        categories.add(NotebookActivity.getNoneCategory());
                    } else {
                        NotebookCat cat = new NotebookCat();
                        cat.setId(id);
                        cat.setName(jObj.get("name").getAsString());
                        cat.setBgColor(jObj.get("bgColor").getAsString());
                        cat.setTextColor(jObj.get("textColor").getAsString());
                        categories.add(cat);
                    }
                }
            }
        } catch (JsonParseException | NullPointerException e) {
            // Reports malformed JSON or a missing required field as a parse error; items parsed
            // before the failure stay in the lists.
            setError(new Error("Failed to Parse Server Response", e.getMessage()));
        }
    }

    public ArrayList<Notebook> getNotebooks() {
        return notebooks;
    }

    public void setNotebooks(ArrayList<Notebook> notebooks) {
        this.notebooks = notebooks;
    }

    public ArrayList<NotebookCat> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<NotebookCat> categories) {
        this.categories = categories;
    }

    public boolean allowNotebook() {
        return allowNotebook;
    }

    public void setAllowNotebook(boolean allowNotebook) {
        this.allowNotebook = allowNotebook;
    }

    public boolean isLoginRequired() {
        return isLoginRequired;
    }

    public void setIsLoginRequired(boolean loginRequired) {
        isLoginRequired = loginRequired;
    }

    public boolean allowEdit() {
        return allowEdit;
    }

    public void setAllowEdit(boolean allowEdit) {
        this.allowEdit = allowEdit;
    }

    public boolean allowDelete() {
        return allowDelete;
    }

    public void setAllowDelete(boolean allowDelete) {
        this.allowDelete = allowDelete;
    }

    public boolean getViewGPS() {
        return viewGPS;
    }

    public void setViewGPS(boolean viewGPS) {
        this.viewGPS = viewGPS;
    }

    public TaskActionTypes getType() {
        return type;
    }

    public void setType(TaskActionTypes type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Bitmap getImage() {
        // The image is held as a Base64 string and decoded on demand.
        byte[] decodedBytes = Base64.decode(encodedImgStr, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    /**
     * Stores the bytes as Base64 text, which getImage decodes back into a Bitmap each time it is
     * called.
     */
    public void setImage(byte[] imgAsBytes) {
        encodedImgStr = Base64.encodeToString(imgAsBytes, Base64.DEFAULT);
    }

}
