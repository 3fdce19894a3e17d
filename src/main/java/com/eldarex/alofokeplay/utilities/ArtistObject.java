/*
 * Artist entry that adds small and medium thumbnail strings to the shared RootObject fields. It
 * can be copied, sent through a Parcel and saved as a row of saved state. The Parcel constructor
 * must read exactly the order writeToParcel writes: identity, title, subtext, reference, count,
 * section, celltype, stableId, then the two thumbnails. Changing one side alone shifts every field
 * after it. saveInstanceStateIntoDataBase stores the same fields under a descriptor and order
 * through DataBaseManager.insertSavedState.
 */
package com.eldarex.alofokeplay.utilities;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

public class ArtistObject extends RootObject {
    /**
     * The empty-string defaults make hasThumbSmall and hasThumbMedium return false until a
     * thumbnail is set.
     */
    public String thumbSmall="";
    public String thumbMedium="";

    public ArtistObject() {
    }

    /**
     * Copies every field except stableId. If object is null, the exception is swallowed and the
     * new object keeps its defaults.
     */
    public ArtistObject(ArtistObject object) {
        super();
        try {
            this.identity = object.identity;
            this.title = object.title;
            this.subtext = object.subtext;
            this.reference = object.reference;
            this.count = object.count;
            this.section = object.section;
            this.celltype = object.celltype;

            this.thumbSmall = object.thumbSmall;
            this.thumbMedium = object.thumbMedium;

        } catch (Exception ex) {

        }
    }


    /**
     * A plain RootObject has no thumbnails, so both stay "" and stableId is not copied.
     */
    public ArtistObject(RootObject object) {
        super();
        try {
            this.identity = object.identity;
            this.title = object.title;
            this.subtext = object.subtext;
            this.reference = object.reference;
            this.count = object.count;
            this.section = object.section;
            this.celltype = object.celltype;
        } catch (Exception ex) {

        }
    }




    public ArtistObject(String celltype, String title) {
        super();
        this.celltype = celltype;
        this.title = title;
    }

    /**
     * Reads in exactly the order writeToParcel writes.
     */
    private ArtistObject(Parcel in) {
        this.identity = in.readInt();
        this.title = in.readString();
        this.subtext = in.readString();
        this.reference = in.readString();
        this.count = in.readInt();
        this.section = in.readInt();
        this.celltype = in.readString();
        this.stableId = in.readLong();

        this.thumbSmall = in.readString();
        this.thumbMedium = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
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

        dest.writeString(thumbSmall);
        dest.writeString(thumbMedium);
    }

    public boolean hasThumbSmall() {
        if (thumbSmall != null) {
            // Whitespace-only values count as absent, e.g. "  " gives false.
            return (thumbSmall.trim().length() > 0);
        }
        return false;
    }

    public boolean hasThumbMedium() {
        if (thumbMedium != null) {
            return (thumbMedium.trim().length() > 0);
        }
        return false;
    }

    /**
     * Android uses this creator to rebuild ArtistObject instances, and arrays of them, from a
     * Parcel.
     */
    public static final Parcelable.Creator<ArtistObject> CREATOR = new Parcelable.Creator<ArtistObject>() {
        public ArtistObject createFromParcel(Parcel in) {
            return new ArtistObject(in);
        }

        public ArtistObject[] newArray(int size) {
            return new ArtistObject[size];
        }
    };

    @Override
    public void saveInstanceStateIntoDataBase(String descriptor,float index,DataBaseManager dbManager) {

        ContentValues objectDictionary = new ContentValues();
        // contextDescriptor groups the saved rows and contextOrder places this row within that
        // group.
        objectDictionary.put("contextDescriptor",descriptor);
        objectDictionary.put("contextOrder",index);

        objectDictionary.put("identity",this.identity);
        objectDictionary.put("title",this.title);
        objectDictionary.put("subtext",this.subtext);
        objectDictionary.put("reference",this.reference);
        objectDictionary.put("count",this.count);
        objectDictionary.put("section",this.section);
        objectDictionary.put("celltype",this.celltype);
        objectDictionary.put("stableId",this.stableId);

        objectDictionary.put("thumbSmall",this.thumbSmall);
        objectDictionary.put("thumbMedium",this.thumbMedium);
        dbManager.insertSavedState(objectDictionary);
    }
}
