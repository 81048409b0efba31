/*
 * Holds one note as the server describes it and carries it between screens as a Parcelable. The
 * Parcel constructor and writeToParcel must list the same fields in the same order and types,
 * because a Parcel is read back by position. The constructor assigns fields directly, so
 * hasLocation and the colours come back exactly as they were written. The setters keep two rules:
 * setting a latitude or longitude sets hasLocation, and category colours pass through
 * NotebookCat.toParseableColor.
 */
package com.dormerex.cyberlib.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One note on an item, written by a person, with its category, place and whether the server
 * holds a picture of it.
 */
public class Notebook implements Parcelable {

    private int id;
    private int itemId;
    private int personId;
    private String personName = "";
    private String note = "";
    private boolean hasPicture;
    private boolean hasLocation;
    private double latitude;
    private double longitude;
    private String created = "";
    private String modified = "";
    private int categoryId;
    private String categoryName = "";
    /**
     * The colours start as "", and their setters turn null into "", so NotebookActivity's
     * color.equals("") checks never meet null for values that come from the defaults or the
     * setters.
     */
    private String categoryBgColor = "";
    private String categoryTextColor = "";

    public Notebook() {}

    /**
     * Reads in exactly writeToParcel's order; a new field has to be added at the same position in
     * both methods, or every later value is read into the wrong field.
     */
    protected Notebook(Parcel in) {
        id = in.readInt();
        itemId = in.readInt();
        personId = in.readInt();
        personName = in.readString();
        note = in.readString();
        // Each boolean travels as a single byte, written as 1 or 0; any non-zero byte reads back
        // as true.
        hasPicture = in.readByte() != 0;
        hasLocation = in.readByte() != 0;
        latitude = in.readDouble();
        longitude = in.readDouble();
        created = in.readString();
        modified = in.readString();
        categoryId = in.readInt();
        categoryName = in.readString();
        categoryBgColor = in.readString();
        categoryTextColor = in.readString();
    }

    /**
     * Parcelable requires this public static CREATOR field to rebuild a Notebook, or an array of
     * them, from a Parcel.
     */
    public static final Creator<Notebook> CREATOR = new Creator<Notebook>() {
        @Override
        public Notebook createFromParcel(Parcel in) {
            return new Notebook(in);
        }

        @Override
        public Notebook[] newArray(int size) {
            return new Notebook[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(itemId);
        dest.writeInt(personId);
        dest.writeString(personName);
        dest.writeString(note);
        dest.writeByte((byte) (hasPicture ? 1 : 0));
        dest.writeByte((byte) (hasLocation ? 1 : 0));
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(created);
        dest.writeString(modified);
        dest.writeInt(categoryId);
        dest.writeString(categoryName);
        dest.writeString(categoryBgColor);
        dest.writeString(categoryTextColor);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The same id as setId; NoteFragment's draft sets it under this name.
     */
    public void setNotebookId(int id) {
        this.id = id;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getPersonId() {
        return personId;
    }

    public void setPersonId(int personId) {
        this.personId = personId;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean hasPicture() {
        return hasPicture;
    }

    public void setHasPicture(boolean hasPicture) {
        this.hasPicture = hasPicture;
    }

    /**
     * True once a latitude or longitude has been set.
     */
    public boolean hasLocation() {
        return hasLocation;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
        // Setting either coordinate marks a location, even for 0.0. The other coordinate keeps its
        // old value, which is 0.0 if it was never set.
        hasLocation = true;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
        hasLocation = true;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCategoryBgColor() {
        return categoryBgColor;
    }

    public void setCategoryBgColor(String categoryBgColor) {
        // For example, "FFFFFF" is stored as "#FFFFFF", null is stored as "", and "#00FF00" is
        // kept as it is.
        this.categoryBgColor = NotebookCat.toParseableColor(categoryBgColor);
    }

    public String getCategoryTextColor() {
        return categoryTextColor;
    }

    public void setCategoryTextColor(String categoryTextColor) {
        this.categoryTextColor = NotebookCat.toParseableColor(categoryTextColor);
    }

}
