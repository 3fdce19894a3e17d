/*
 * List entry that holds an ordered list of SongObject in objects on top of the shared RootObject
 * fields. It can be copied, sent through a Parcel and saved as rows of saved state. writeToParcel
 * and the Parcel constructor use the same field order, ending with the song list. Saving writes
 * each song first, with a fractional order after the list's own index, and then the list's own
 * row.
 */
package com.eldarex.alofokeplay.utilities;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CollectionObject extends RootObject {
    /**
     * Starts as an empty list, so loops over it work before any song is added.
     */
    public ArrayList<SongObject> objects = new ArrayList<>();

    public CollectionObject() {
    }

    /**
     * objects is assigned, not copied, so both objects share one song list and changes through
     * either show in both. A null argument is swallowed and leaves the defaults; stableId is not
     * copied.
     */
    public CollectionObject(CollectionObject object) {
        super();
        try {
            this.identity = object.identity;
            this.title = object.title;
            this.subtext = object.subtext;
            this.reference = object.reference;
            this.count = object.count;
            this.section = object.section;
            this.celltype = object.celltype;
            this.objects = object.objects;
        } catch (Exception ex) {

        }
    }


    /**
     * Copies only the RootObject fields; objects stays a new empty list.
     */
    public CollectionObject(RootObject object) {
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




    public CollectionObject(String celltype, String title) {
        super();
        this.celltype = celltype;
        this.title = title;
    }

    private CollectionObject(Parcel in) {
        this.identity = in.readInt();
        this.title = in.readString();
        this.subtext = in.readString();
        this.reference = in.readString();
        this.count = in.readInt();
        this.section = in.readInt();
        this.celltype = in.readString();
        this.stableId = in.readLong();

        // The field initializer has already created objects before this body runs, so readList
        // fills that list.
        in.readList(objects, getClass().getClassLoader());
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

        // Must stay last so it matches the read order in the Parcel constructor.
        dest.writeList(objects);
    }

    public static final Parcelable.Creator<CollectionObject> CREATOR = new Parcelable.Creator<CollectionObject>() {
        public CollectionObject createFromParcel(Parcel in) {
            return new CollectionObject(in);
        }

        public CollectionObject[] newArray(int size) {
            return new CollectionObject[size];
        }
    };

    @Override
    public void saveInstanceStateIntoDataBase(String descriptor,float index, DataBaseManager dbManager) {

        ContentValues objectDictionary = new ContentValues();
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

        if (objects!=null) {
            for (int i = 0; i < objects.size(); i++) {
                // Song i is saved with order index + (i + 1) / 1000, e.g. index 2 gives 2.001,
                // 2.002 and so on; up to 999 songs stay below index + 1.
                objects.get(i).saveInstanceStateIntoDataBase(descriptor, (index+(i + 1) / 1000f), dbManager);
            }
        }
        // The list's own row is inserted after all of its songs.
        dbManager.insertSavedState(objectDictionary);
    }
}
