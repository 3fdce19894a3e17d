/*
 * Sends locally queued changes to a server and pulls server state back, with each job as its own
 * AsyncTask on AsyncTask.THREAD_POOL_EXECUTOR. syncWithServer starts a delete-queue task, then one
 * upload task per stored list marked offline, then configuration, likes and follows tasks.
 * syncWithServerConfigOptions starts only the configuration task. All the tasks share the
 * manager's Context and reach the user id, shared preferences and database through Utility.
 * Because they run on a thread pool, their start order does not fix their finish order, and every
 * doInBackground returns "success" whatever the server replies.
 */
package com.eldarex.alofokeplay.managers;

import android.content.Context;
import android.os.AsyncTask;

import com.eldarex.alofokeplay.utilities.CollectionObject;
import com.eldarex.alofokeplay.utilities.SongObject;
import com.eldarex.alofokeplay.utilities.Utility;

import java.util.ArrayList;

public class SyncManager {

    /**
     * Every task reads preferences and the database through this Context, so it must outlive the
     * started tasks.
     */
    private Context context;

    public SyncManager(Context ctx) {
        context = ctx;
    }

    public void syncWithServer() {
        new SyncDeletedListWithServer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // A null result means there are no stored lists, so no upload tasks are started.
        ArrayList<CollectionObject> list = Utility.getDataBaseInstance(context).listsFromDataBase(context);
        if (list != null) {
            for (int i=0;i<list.size();i++) {
                CollectionObject collectionObject = list.get(i);
                // Only lists whose subtext equals Utility.SONG_STATUS_OFFLINE are uploaded, each
                // by its own task that holds that CollectionObject.
                if (collectionObject != null && collectionObject.subtext.equals(Utility.SONG_STATUS_OFFLINE)) {
                    new SyncListWithServer(collectionObject).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }

        new SyncConfigurations().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new SyncLikesFromServer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new SyncFollowsFromServer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void syncWithServerConfigOptions() {
        new SyncConfigurations().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class SyncDeletedListWithServer extends AsyncTask<Void, Void, String> {

        public SyncDeletedListWithServer() {
            super();
        }

        protected String doInBackground(Void... params) {
            String userId = Utility.getUserId(context);
            // Nothing is sent while the stored user id is Utility.INVALID_USER.
            if (userId != Utility.INVALID_USER) {
                String syncListQueue = Utility.getSharedPreference(context,Utility.SYNC_PLAYLIST_DELETEQUEUE);
                // A null queue or the single "-" marker means nothing is waiting to be deleted.
                if (syncListQueue != null && !syncListQueue.equals("-")) {
                    if (syncListQueue.length()>1) {

                        // Wraps the queue in commas, e.g. "12,34" becomes ",12,34,", before it is
                        // sent.
                        syncListQueue = String.format(",%s,",syncListQueue);
                        String result = Utility.DataFromSyncListExist(userId,syncListQueue);
                        if (result != null) {
                            // The queue is emptied only when the server call returns non-null, so
                            // a failed call leaves it for the next sync.
                            Utility.setSharedPreference(context,Utility.SYNC_PLAYLIST_DELETEQUEUE,"");
                        }
                    }
                }
            }

            return "success";
        }

        protected void onPostExecute(String result) {

        }

    }


    private class SyncListWithServer extends AsyncTask<Void, Void, String> {

        CollectionObject list;

        public SyncListWithServer(CollectionObject list) {
            super();
            this.list = list;
        }

        protected String doInBackground(Void... params) {
            String userId = Utility.getUserId(context);
            if (userId != Utility.INVALID_USER) {
                String playlistTitle = list.reference;
                String playlistName = list.title;
                // Joins the song identities with commas, e.g. songs 5, 9 and 12 give "5,9,12"; an
                // empty list sends "".
                String syncTracks = "";
                for (int i = 0; i < list.objects.size(); i++) {
                    SongObject object = list.objects.get(i);

                    if (syncTracks.equals("")) {
                        syncTracks = String.valueOf(object.identity);
                    } else {
                        syncTracks += "," + String.valueOf(object.identity);
                    }

                }
                // The list's reference is passed as the playlist title and its title as the
                // playlist name.
                String result = Utility.DataFromSyncList(userId, playlistTitle, playlistName, syncTracks);
                if (result != null) {
                    // A non-null reply is handed to the database so the stored list can be updated
                    // from it.
                    Utility.getDataBaseInstance(context).updateListWithIdentity(result);

                }
            }

            return "success";
        }

        protected void onPostExecute(String result) {

        }

    }

    private class SyncConfigurations extends AsyncTask<Void, Void, String> {


        protected String doInBackground(Void... params) {
            // Runs even with no valid user, since no user id is checked here.
            Utility.DataFromSyncConfig(context);
            return "success";
        }

        protected void onPostExecute(String result) {
            ;

        }

    }

    private class SyncLikesFromServer extends AsyncTask<Void, Void, String> {


        protected String doInBackground(Void... params) {
            String userId = Utility.getUserId(context);
            if (userId != Utility.INVALID_USER) {
                String syncLikesQueue = Utility.getSharedPreference(context, Utility.SYNC_LIKE);
                // A missing likes queue is sent as "", so DataForSyncLikes always receives a
                // string.
                if (syncLikesQueue == null) {
                    syncLikesQueue = "";
                }
                Utility.DataForSyncLikes(context,userId,syncLikesQueue);
            }
            return "success";
        }

        protected void onPostExecute(String result) {
            ;

        }

    }


    private class SyncFollowsFromServer extends AsyncTask<Void, Void, String> {


        protected String doInBackground(Void... params) {
            String userId = Utility.getUserId(context);
            if (userId != Utility.INVALID_USER) {
                // A missing follows queue is sent as "", as with likes.
                String syncFollowsQueue = Utility.getSharedPreference(context, Utility.SYNC_FOLLOW);
                if (syncFollowsQueue == null) {
                    syncFollowsQueue = "";
                }
                Utility.DataForSyncFollows(context,userId,syncFollowsQueue);
            }
            return "success";
        }

        protected void onPostExecute(String result) {
            ;

        }

    }


}
