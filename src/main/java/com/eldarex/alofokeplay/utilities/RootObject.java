/*
 * Base model for list items: identity, title, subtext, reference, cell type, count, section and a
 * stable id. An item can be copied from another instance, sent through a Parcel, sorted by title,
 * or written as one saved-state row keyed by a context descriptor and an order. Subclasses such as
 * NotificationObject extend the parcel format and the saved-state row with their own fields.
 */
package com.eldarex.alofokeplay.utilities;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

public class RootObject implements Parcelable, Comparable<RootObject> {

    public int identity = 0;
    public String title = "";
    public String subtext = "";
    public String reference = "";
    public String celltype = "";
    public int count = 0;
    public int section = 0;
    public long stableId = 0;

    public RootObject() {

    }

    public RootObject(int identity) {
        this.identity = identity;
    }

    public RootObject(String celltype, String title) {
        this.celltype = celltype;
        this.title = title;
    }

    /**
     * Copies each field; a null source throws inside the try, which leaves every field at its
     * default.
     */
    public RootObject(RootObject source) {
        try {
            this.identity = source.identity;
            this.title = source.title;
            this.subtext = source.subtext;
            this.reference = source.reference;
            this.celltype = source.celltype;
            this.count = source.count;
            this.section = source.section;
            this.stableId = source.stableId;
        } catch (Exception ex){

        }
    }

    public static final Parcelable.Creator<RootObject> CREATOR = new Parcelable.Creator<RootObject>() {
        public RootObject createFromParcel(Parcel in) {
            return new RootObject(in);
        }

        public RootObject[] newArray(int size) {
            return new RootObject[size];
        }
    };

    /**
     * Reads in the exact order writeToParcel writes; NotificationObject's reading constructor
     * repeats these eight reads first, so both must change together.
     */
    private RootObject(Parcel in) {
        identity = in.readInt();
        title = in.readString();
        subtext = in.readString();
        reference = in.readString();
        count = in.readInt();
        section = in.readInt();
        celltype = in.readString();
        stableId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(identity);
        dest.writeString(title);
        dest.writeString(subtext);
        dest.writeString(reference);
        dest.writeInt(count);
        dest.writeInt(section);
        dest.writeString(celltype);
        dest.writeLong(stableId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Orders by title with String.compareTo, which is case-sensitive; a null title on either side
     * throws.
     */
    @Override
    public int compareTo(RootObject other) {
        return this.title.compareTo(other.title);
    }

    /**
     * Writes these fields as one saved-state row; NotificationObject overrides this to add its
     * columns and its song.
     */
    public void saveInstanceStateIntoDataBase(String contextDescriptor, float order, DataBaseManager dbm){
        ContentValues cv = new ContentValues();
        cv.put("contextDescriptor", contextDescriptor);
        cv.put("contextOrder",order);
        cv.put("identity",identity);
        cv.put("title",title);
        cv.put("subtext",subtext);
        cv.put("reference",reference);
        cv.put("count",count);
        cv.put("section",section);
        cv.put("celltype",celltype);
        cv.put("stableId",stableId);
        dbm.insertSavedState(cv);
    }
}
