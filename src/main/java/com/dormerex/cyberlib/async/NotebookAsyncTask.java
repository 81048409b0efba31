/*
 * Posts one notebook request and turns the reply into a NotebookTaskResult. doInBackground stamps
 * the action on the shared params, looks up its path, and builds the form fields from the params
 * and their draft note. request then fills the NotebookResult with the URL, status, status
 * message, raw body and, for JSON, the decoded text. Back in doInBackground, the body is kept as
 * an image or parsed.
 */
package com.dormerex.cyberlib.async;

import com.dormerex.common.SupportLog;
import com.dormerex.common.should_not_need_edit.HttpUtil;
import com.dormerex.cyberlib.models.Notebook;
import com.dormerex.cyberlib.models.NotebookParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Runs one notebook action against the server named in the params, at
 * https://address/CyberAuditWeb/services/notebook/..., beside the server's other services. It
 * always hands back a NotebookTaskResult with a NotebookResult; failures go into the result's
 * error.
 */
public class NotebookAsyncTask extends AbstractAsyncTask<TaskActionTypes, NotebookTaskResult> {

    /**
     * Maps the five notebook actions this task serves to paths below /CyberAuditWeb/.
     */
    private static final Map<TaskActionTypes, String> PATHS = new HashMap<>();
    static {
        PATHS.put(TaskActionTypes.GetNotes, "services/notebook/getNotes");
        PATHS.put(TaskActionTypes.AddNote, "services/notebook/addNote");
        PATHS.put(TaskActionTypes.EditNote, "services/notebook/editNote");
        PATHS.put(TaskActionTypes.DeleteNote, "services/notebook/deleteNote");
        PATHS.put(TaskActionTypes.GetNoteImg, "services/notebook/getNoteImg");
    }

    private final NotebookParams params;

    public NotebookAsyncTask(NotebookParams params, IASyncTaskCallback<NotebookTaskResult> callback) {
        super(callback);
        this.params = params;
    }

    @Override
    protected NotebookTaskResult doInBackground(TaskActionTypes... in) {
        // Only the first action passed in is run.
        TaskActionTypes type = in[0];
        // The action is set on params before the result is built from them.
        params.setType(type);
        NotebookResult result = new NotebookResult(params);
        try {
            request(PATHS.get(type), formData(type), result);
            // Only a successful image request keeps the raw bytes unparsed. A failed image request
            // falls through to parseResult, so its error body is read like any other.
            if (result.getStatus() == 200 && type == TaskActionTypes.GetNoteImg) {
                result.setImage(result.getBytes());
            } else {
                result.parseResult(result.getBytes());
                // A failing status whose body named no error still counts as failed. For example,
                // a 404 with no error in its body gets code "HTTP 404" and the connection's status
                // message.
                if (result.getStatus() != 200 && !result.hasError()) {
                    result.setError(new Error("HTTP " + result.getStatus(), result.getMessage()));
                }
            }
        } catch (IOException | RuntimeException e) {
            // parseResult lets IllegalStateException and UnsupportedOperationException out.
            SupportLog.log(e);
            // Both network failures and parse exceptions end here, so the caller gets a result
            // instead of an exception.
            result.setError(new Error("Failed to Reach Server", e.getMessage()));
        }
        // Success means only that no error was recorded. The error type is Unknown in every case.
        return new NotebookTaskResult(type, !result.hasError(), SyncErrors.Unknown,
                result.getErrorCode(), result.getErrorMessage(), result);
    }

    /**
     * Every action names the item and person. Note actions add the draft's id; add and edit also
     * send its text, category, place (when set) and a pending photo.
     */
    private Map<String, Object> formData(TaskActionTypes type) {
        Map<String, Object> data = new HashMap<>();
        data.put("itemId", String.valueOf(params.getItemId()));
        data.put("personId", String.valueOf(params.getPersonId()));
        Notebook draft = params.getEditNotebook();
        // GetNotes, or any action without a draft note, sends only the item and person ids.
        if (type == TaskActionTypes.GetNotes || draft == null) {
            return data;
        }
        // Delete and image fetches send just the note id on top of the ids.
        data.put("noteId", String.valueOf(draft.getId()));
        if (type == TaskActionTypes.AddNote || type == TaskActionTypes.EditNote) {
            data.put("note", draft.getNote());
            data.put("categoryId", String.valueOf(draft.getCategoryId()));
            // Coordinates are left out entirely when the draft has no location.
            if (draft.hasLocation()) {
                data.put("latitude", String.valueOf(draft.getLatitude()));
                data.put("longitude", String.valueOf(draft.getLongitude()));
            }
            String image = params.getEncodedImgStr();
            // A null or empty photo string adds no image field.
            if (image != null && !image.isEmpty()) {
                data.put("image", image);
            }
        }
        return data;
    }

    private void request(String path, Map<String, Object> data, NotebookResult result) throws IOException {
        String url = "https://" + params.getAddress() + "/CyberAuditWeb/" + path;
        result.setRequestURL(url);
        SupportLog.log(url + " " + params.getAccount());
        byte[] body = HttpUtil.buildFormDataBody(data);

        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        // Connecting and reading may each take up to 10 seconds before an IOException.
        connection.setReadTimeout(10000 /* milliseconds */);
        connection.setConnectTimeout(10000 /* milliseconds */);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("x-account", params.getAccount());
        if (params.getAuthToken() != null) {
            connection.setRequestProperty("x-auth-token", params.getAuthToken());
        }
        // The body is fully built already, so its exact length is declared and the request is not
        // chunked.
        connection.setFixedLengthStreamingMode(body.length);
        connection.setUseCaches(false);
        // A 3xx reply is not followed; it comes back as its own status and is then reported as an
        // HTTP error.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.connect();
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }

        result.setStatus(connection.getResponseCode());
        result.setMessage(connection.getResponseMessage());
        // Status 400 and above carries its body on the error stream.
        InputStream is = result.getStatus() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
        // The error stream can be null, leaving the body empty.
        if (is != null) {
            try {
                byte[] buffer = new byte[4096];
                int n;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((n = is.read(buffer)) > 0) {
                    baos.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
        }
        result.setBytes(baos.toByteArray());
        String ct = connection.getContentType();
        // The body is decoded to text as UTF-8 only when the content type names JSON.
        result.setIsJson(ct != null && ct.contains("application/json"));
        if (result.isJson()) {
            result.setText(new String(result.getBytes(), StandardCharsets.UTF_8));
        }
    }

}
