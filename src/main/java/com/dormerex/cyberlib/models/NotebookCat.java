/*
 * A note category: its name and its colours. It is parcelled field by field and read back in the
 * same order. Every colour given to a setter is normalised by toParseableColor, which Notebook's
 * colour setters also call.
 */
package com.dormerex.cyberlib.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A note category: id (0 is "None"), name and colours. The colour getters give "" or a form
 * Color.parseColor takes.
 */
public class NotebookCat implements Parcelable {

    private int id;
    private String name = "";
    private String bgColor = "";
    private String textColor = "";

    public NotebookCat() {}

    /**
     * Same order as writeToParcel. The fields are assigned directly, so the colours are not
     * normalised a second time.
     */
    protected NotebookCat(Parcel in) {
        id = in.readInt();
        name = in.readString();
        bgColor = in.readString();
        textColor = in.readString();
    }

    public static final Creator<NotebookCat> CREATOR = new Creator<NotebookCat>() {
        @Override
        public NotebookCat createFromParcel(Parcel in) {
            return new NotebookCat(in);
        }

        @Override
        public NotebookCat[] newArray(int size) {
            return new NotebookCat[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(bgColor);
        dest.writeString(textColor);
    }

    /**
     * Colours may come as bare hex ("FFFFFF"); those get the '#' that Color.parseColor needs. A
     * null becomes "", which keeps the layout's own colour.
     */
    static String toParseableColor(String color) {
        if (color == null) {
            return "";
        }
        // String.matches tests the whole string: "FFFFFF" and "80FFFFFF" gain a '#', while
        // "#FFFFFF", "FFF" or "red" come back unchanged.
        if (color.matches("[0-9A-Fa-f]{6}|[0-9A-Fa-f]{8}")) {
            return "#" + color;
        }
        return color;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        // An empty string is not hex, so "" stays "", which the list reads as no colour.
        this.bgColor = toParseableColor(bgColor);
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = toParseableColor(textColor);
    }

}
