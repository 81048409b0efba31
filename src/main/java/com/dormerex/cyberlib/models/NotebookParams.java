/*
 * Bundles the connection and the target of notebook requests. The five final fields are set once,
 * by the public constructor or from a Parcel, and they are the only fields writeToParcel writes. A
 * copy rebuilt from a Parcel therefore has type, editNotebook and encodedImgStr set to null until
 * their setters run again. Those three change from request to request on the same object.
 */
package com.dormerex.cyberlib.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dormerex.cyberlib.async.TaskActionTypes;

/**
 * What a notebook request needs: the server (address, account, auth token), the person and the
 * item the notes are on. The action type, the draft note and a pending photo (Base64 JPEG) are
 * set per request and do not travel in the parcel.
 */
public class NotebookParams implements Parcelable {

    /**
     * These are fixed for the object's lifetime, so a different server, person or item needs a new
     * NotebookParams.
     */
    private final String address;
    private final String account;
    private final String authToken;
    private final int personId;
    private final int itemId;
    private TaskActionTypes type;
    private Notebook editNotebook;
    private String encodedImgStr;

    public NotebookParams(String address, String account, String authToken, int personId, int itemId) {
        this.address = address;
        this.account = account;
        this.authToken = authToken;
        this.personId = personId;
        this.itemId = itemId;
    }

    /**
     * Reads the five values in writeToParcel's order; the per-request fields keep Java's default
     * of null.
     */
    protected NotebookParams(Parcel in) {
        address = in.readString();
        account = in.readString();
        authToken = in.readString();
        personId = in.readInt();
        itemId = in.readInt();
    }

    public static final Creator<NotebookParams> CREATOR = new Creator<NotebookParams>() {
        @Override
        public NotebookParams createFromParcel(Parcel in) {
            return new NotebookParams(in);
        }

        @Override
        public NotebookParams[] newArray(int size) {
            return new NotebookParams[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeString(account);
        dest.writeString(authToken);
        dest.writeInt(personId);
        dest.writeInt(itemId);
    }

    public String getAddress() {
        return address;
    }

    public String getAccount() {
        return account;
    }

    public String getAuthToken() {
        return authToken;
    }

    public int getPersonId() {
        return personId;
    }

    public int getItemId() {
        return itemId;
    }

    /**
     * Stays null until setType is called. NotebookActivity does not call setType; it passes
     * GetNotes to execute instead.
     */
    public TaskActionTypes getType() {
        return type;
    }

    public void setType(TaskActionTypes type) {
        this.type = type;
    }

    public Notebook getEditNotebook() {
        return editNotebook;
    }

    /**
     * Stores the reference, not a copy, so later changes to the Notebook show through
     * getEditNotebook.
     */
    public void setEditNotebook(Notebook editNotebook) {
        this.editNotebook = editNotebook;
    }

    /**
     * Null when no photo is pending.
     */
    public String getEncodedImgStr() {
        return encodedImgStr;
    }

    public void setEncodedImgStr(String encodedImgStr) {
        this.encodedImgStr = encodedImgStr;
    }

}
