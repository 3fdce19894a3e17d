package com.eldarex.alofokeplay.utilities;

import android.app.Application;

import com.eldarex.alofokeplay.managers.SyncManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the app-wide instance and a one-shot handoff map of song lists, keyed by generated keys.
 */
public final class AlofokePlayApplication extends Application {
    private HashMap<String,ArrayList<SongObject>> data;

    /**
     * Retrieve data for a given key and remove associated query data.
     * @param key the identity associated with the collection of songs to be retrieved
     * @return ArrayList Collection of SongObject retrieved.
     */
    public ArrayList<SongObject> getData(String key)
    { ArrayList<SongObject> returnReference = null;
        // Reading is one-shot: the entry is removed, and the map is dropped to null once empty. A
        // second read of the same key returns null.
        if (this.data!=null)
        { returnReference = this.data.get(key);
            if (returnReference!=null)
            {
                this.data.remove(key);
                if (this.data.size()==0)
                {
                    this.data=null;
                }
            }
        }

        return returnReference;
    }

    /**
     * Save collection ArrayList(SongObject) in data and return key for later retrieval.
     * @param filter A string filter indicating records source
     * @param songs collection ArrayList(SongObject) to be saved.
     * @return String key associated with the collection saved.
     */
    public String setData(String filter,ArrayList<SongObject> songs)
    { String key = "";

        if (this.data==null)
        {
            this.data = new HashMap<String,ArrayList<SongObject>>();
        }

        // A null list is stored as an empty list, so a fresh key always reads back non-null once.
        if (songs==null)
        { songs = new ArrayList<SongObject>();
        }

        // The key is the filter, a hyphen, then a generated identity, e.g. "search-" followed by
        // the identity.
        key = String.format("%s-%s",filter,Utility.listIdentityGenerator());
        this.data.put(key, songs);
        return key;
    }

    /** The one and only AlofokePlayApplication object. */
    private static AlofokePlayApplication instance;

    /**
     * Returns a reference to AlofokePlayApplication's unique instance.
     */
    public static AlofokePlayApplication getInstance() {
        return instance;
    }

    /**
     * Stores the AlofokePlayApplication singleton, starts syncing and cleans up stored data.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Set before the sync and cleanups start, so getInstance returns this object from then on.
        instance=this;

        //Initialize service
        Utility.InitializeOptions(getApplicationContext());

        //Start Sync task
        new SyncManager(getApplicationContext()).syncWithServer();

        //Data Clean Cleanups
        DataBaseManager dbManager = Utility.getDataBaseInstance(getApplicationContext());
        // These cleanups run on the main thread while the sync tasks started above may already be
        // running in the background.
        dbManager.clearExpiredImage();
        dbManager.clearErrorSongs();
        dbManager.clearSavedState();
    }

}
