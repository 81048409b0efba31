/*
 * Stand-in part (stubs/): the notebook services of the stand-in web server, under
 * /CyberAuditWeb/services/notebook/ (getNotes, addNote, editNote, deleteNote, getNoteImg) as
 * cyberlib's NotebookAsyncTask calls them, with its data in notebook-data.json.
 *
 * Rules it keeps:
 * - Every call carries a registered device's x-auth-token and x-account, and the form's personId
 *   is that device's person; otherwise 403 {"error", "code"}.
 * - A person has a notebook on an item when notebook-data.json gives the person rights and the
 *   item is one of the person's doors or locks (by itemId) in the server's data. getNotes then
 *   answers the rights (allowNotebook, allowEdit, allowDelete, viewGPS), the item's name, the
 *   person's notes on the item and the categories, the two lists as JSON text in a string like
 *   the app reads them; without a notebook it answers allowNotebook false.
 * - addNote / editNote need allowEdit, deleteNote allowDelete. They keep the change (text,
 *   category, place when sent, a sent Base64 picture) and answer the note as "notes"; an unknown
 *   note or category gets 404 / 400.
 * - getNoteImg answers the note's picture bytes, or 404 when it has none.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class NotebookHandler implements StandInServer.Handler {
    public static final String PATH = "/CyberAuditWeb/services/notebook/";
    public static final Path DATA = StandInTrust.DIR.resolve("notebook-data.json");

    /** One note as the server keeps it; latitude/longitude are null when it has no place. */
    public static final class Note {
        public int id, itemId, personId, categoryId;
        public String note, created, modified;
        public Double latitude, longitude;
        public byte[] picture;
    }

    private final StandInServer server;
    private final JsonObject data;
    private final List<Note> notes = new ArrayList<>();
    private int lastId;

    /** Loads notebook-data.json and registers itself with the server under PATH. */
    public NotebookHandler(StandInServer server) throws IOException {
        this.server = server;
        try (Reader in = Files.newBufferedReader(DATA)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        for (var account : data.getAsJsonObject("accounts").entrySet()) {
            for (JsonElement e : account.getValue().getAsJsonObject().getAsJsonArray("notes")) {
                JsonObject o = e.getAsJsonObject();
                Note n = new Note();
                n.id = ++lastId;
                n.itemId = o.get("itemId").getAsInt();
                n.personId = o.get("personId").getAsInt();
                n.categoryId = o.get("categoryId").getAsInt();
                n.note = o.get("note").getAsString();
                n.created = o.get("created").getAsString();
                n.modified = o.get("modified").getAsString();
                if (o.has("latitude")) {
                    n.latitude = o.get("latitude").getAsDouble();
                    n.longitude = o.get("longitude").getAsDouble();
                }
                if (o.has("picture")) n.picture = Base64.getDecoder().decode(o.get("picture").getAsString());
                notes.add(n);
            }
        }
        server.addHandler(PATH, this);
    }

    /** The notes kept now for one item and person, oldest first. */
    public synchronized List<Note> notes(int itemId, int personId) {
        List<Note> list = new ArrayList<>();
        for (Note n : notes) if (n.itemId == itemId && n.personId == personId) list.add(n);
        return list;
    }

    @Override
    public synchronized StandInServer.Reply handle(StandInServer.Request r) {
        StandInServer.Device d = server.devices.get(String.valueOf(r.header("x-auth-token")));
        if (d == null || !d.account.equals(r.header("x-account")) || !d.personId.equals(r.form.get("personId")))
            return error(403, "This device may not use this notebook.");
        JsonObject account = data.getAsJsonObject("accounts").getAsJsonObject(d.account);
        JsonObject rights = account == null ? null : account.getAsJsonObject("persons").getAsJsonObject(d.personId);
        int itemId = Integer.parseInt(r.form.getOrDefault("itemId", "0"));
        String itemName = itemName(d, itemId);
        String action = r.path.substring(PATH.length());
        if (rights == null || itemName == null) {
            if (!action.equals("getNotes")) return error(403, "There is no notebook for this item.");
            JsonObject o = new JsonObject();
            o.addProperty("allowNotebook", false);
            return StandInServer.Reply.json(200, o);
        }
        int personId = Integer.parseInt(d.personId);
        switch (action) {
            case "getNotes": {
                JsonObject o = new JsonObject();
                o.addProperty("allowNotebook", true);
                for (String k : new String[] {"allowEdit", "allowDelete", "viewGPS"}) o.add(k, rights.get(k));
                o.addProperty("name", itemName);
                JsonArray list = new JsonArray();
                for (Note n : notes(itemId, personId)) list.add(toJson(n, account, d));
                o.addProperty("notes", list.toString());
                JsonArray cats = new JsonArray();
                JsonObject none = new JsonObject();
                none.addProperty("id", 0);
                cats.add(none);
                for (JsonElement c : account.getAsJsonArray("categories")) cats.add(c);
                o.addProperty("categories", cats.toString());
                return StandInServer.Reply.json(200, o);
            }
            case "addNote":
            case "editNote": {
                if (!rights.get("allowEdit").getAsBoolean()) return error(403, "Notes on this item may not be changed.");
                int categoryId = Integer.parseInt(r.form.getOrDefault("categoryId", "0"));
                if (categoryId != 0 && category(account, categoryId) == null) return error(400, "Unknown category " + categoryId + ".");
                Note n;
                String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
                if (action.equals("addNote")) {
                    n = new Note();
                    n.id = ++lastId;
                    n.itemId = itemId;
                    n.personId = personId;
                    n.created = now;
                    notes.add(n);
                } else {
                    n = find(r, itemId, personId);
                    if (n == null) return error(404, "The note does not exist.");
                }
                n.note = r.form.getOrDefault("note", "");
                n.categoryId = categoryId;
                n.modified = now;
                if (r.form.containsKey("latitude")) {
                    n.latitude = Double.parseDouble(r.form.get("latitude"));
                    n.longitude = Double.parseDouble(r.form.get("longitude"));
                }
                if (r.form.containsKey("image")) n.picture = Base64.getMimeDecoder().decode(r.form.get("image"));
                JsonArray list = new JsonArray();
                list.add(toJson(n, account, d));
                JsonObject o = new JsonObject();
                o.addProperty("notes", list.toString());
                return StandInServer.Reply.json(200, o);
            }
            case "deleteNote": {
                if (!rights.get("allowDelete").getAsBoolean()) return error(403, "Notes on this item may not be deleted.");
                Note n = find(r, itemId, personId);
                if (n == null) return error(404, "The note does not exist.");
                notes.remove(n);
                return StandInServer.Reply.json(200, new JsonObject());
            }
            case "getNoteImg": {
                Note n = find(r, itemId, personId);
                if (n == null || n.picture == null) return error(404, "The note has no picture.");
                return new StandInServer.Reply(200, "image/png", n.picture);
            }
            default:
                return StandInServer.Reply.text(404, "Not found: " + r.path);
        }
    }

    private Note find(StandInServer.Request r, int itemId, int personId) {
        String id = r.form.getOrDefault("noteId", "0");
        for (Note n : notes(itemId, personId)) if (String.valueOf(n.id).equals(id)) return n;
        return null;
    }

    /** The name of the person's door or lock with this itemId, or null. */
    private String itemName(StandInServer.Device d, int itemId) {
        JsonObject acc = server.account(d.account), p = server.person(d.account, d.personId);
        for (String kind : new String[] {"doors", "locks"})
            for (JsonElement serial : p.getAsJsonArray(kind)) {
                JsonObject item = acc.getAsJsonObject(kind).getAsJsonObject(serial.getAsString());
                if (item != null && item.get("itemId").getAsInt() == itemId) return item.get("name").getAsString();
            }
        return null;
    }

    private static JsonObject category(JsonObject account, int id) {
        for (JsonElement c : account.getAsJsonArray("categories"))
            if (c.getAsJsonObject().get("id").getAsInt() == id) return c.getAsJsonObject();
        return null;
    }

    /** A note in the app's form: no key is ever null, category fields only for a category. */
    private JsonObject toJson(Note n, JsonObject account, StandInServer.Device d) {
        JsonObject o = new JsonObject();
        o.addProperty("id", n.id);
        o.addProperty("itemId", n.itemId);
        o.addProperty("personId", n.personId);
        o.addProperty("personName", server.person(d.account, String.valueOf(n.personId)).get("user").getAsString());
        o.addProperty("note", n.note);
        o.addProperty("hasPicture", n.picture != null);
        if (n.latitude != null) {
            o.addProperty("latitude", n.latitude);
            o.addProperty("longitude", n.longitude);
        }
        o.addProperty("created", n.created);
        o.addProperty("modified", n.modified);
        o.addProperty("categoryId", n.categoryId);
        JsonObject c = category(account, n.categoryId);
        if (c != null) {
            o.add("categoryName", c.get("name"));
            o.add("categoryBgColor", c.get("bgColor"));
            o.add("categoryTextColor", c.get("textColor"));
        }
        return o;
    }

    private static StandInServer.Reply error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        o.addProperty("code", code);
        return StandInServer.Reply.json(code, o);
    }
}
