/*
 * A notification record that adds type, date, related object id, read value and an attached song
 * to the RootObject fields. It travels inside intents as a Parcelable: the reading constructor
 * expects the base fields first, then its own, in write order. In saved state, its song is stored
 * beside it at a slightly higher order.
 */
package com.eldarex.alofokeplay.utilities;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

public class NotificationObject extends RootObject {

    public String type = "";
    public String notificationdate = "";
    public int objectid = 0;
    public int read = 0;
    /**
     * Defaults to an empty song, so broadcast notifications still carry and parcel a SongObject.
     */
    public SongObject songObject = new SongObject();

    public NotificationObject() {

    }

    public NotificationObject(String celltype, String title) {
        super(celltype, title);
    }

    public NotificationObject(RootObject source) {
        super(source);
    }

    public static final Parcelable.Creator<NotificationObject> CREATOR = new Parcelable.Creator<NotificationObject>() {
        public NotificationObject createFromParcel(Parcel in) {
            return new NotificationObject(in);
        }

        public NotificationObject[] newArray(int size) {
            return new NotificationObject[size];
        }
    };

    /**
     * Read order must match writing. The first eight reads mirror RootObject.writeToParcel, and
     * the last five mirror the fields written below.
     */
    private NotificationObject(Parcel in) {
        this.identity = in.readInt();
        this.title = in.readString();
        this.subtext = in.readString();
        this.reference = in.readString();
        this.count = in.readInt();
        this.section = in.readInt();
        this.celltype = in.readString();
        this.stableId = in.readLong();
        this.type = in.readString();
        this.notificationdate = in.readString();
        this.objectid = in.readInt();
        this.read = in.readInt();
        // The SongObject class loader is needed to create the nested parcelable.
        this.songObject = in.readParcelable(SongObject.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields go first to line up with the reading constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(type);
        dest.writeString(notificationdate);
        dest.writeInt(objectid);
        dest.writeInt(read);
        dest.writeParcelable(songObject, flags);
    }

    /**
     * Reports the status on a new thread, so this returns at once and the caller gets no result.
     */
    public void updateNotificationStatus(final String status){
        new Thread(new Runnable(){
            @Override
            public void run() {
                Utility.DataFromSendNotificationAction(identity,status);
            }
        }).start();
    }

    @Override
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
        cv.put("type",type);
        cv.put("notificationdate",notificationdate);
        cv.put("objectid",objectid);
        cv.put("read",read);
        // The song is saved under the same descriptor with order plus 0.001 (3.0 becomes 3.001),
        // just above this row's order; this row is inserted afterwards.
        if (songObject != null){
            songObject.saveInstanceStateIntoDataBase(contextDescriptor, order + 0.001f, dbm);
        }
        dbm.insertSavedState(cv);
    }
}
