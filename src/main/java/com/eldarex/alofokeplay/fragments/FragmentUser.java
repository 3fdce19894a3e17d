/*
 * Builds and shows a scrollable list of the user's songs. It holds a cover row, up to five recent
 * plays, the downloaded songs and the device songs, each under a play header and letter rows, with
 * ad rows inserted. ProcessDataTask reads the database and device library into its own list in the
 * background, then on the UI thread copies it into the shared customFields list and fills or
 * refills the adapter. A rebuild is started by onResume, swipe-to-refresh, a finished download or
 * two of the local broadcasts, while a third broadcast only redraws rows. Taps and long presses on
 * rows hand songs to PlayerService or to the song's own menu handling.
 */
package com.eldarex.alofokeplay.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.eldarex.alofokeplay.R;
import com.eldarex.alofokeplay.activities.ActivityMain;
import com.eldarex.alofokeplay.services.PlayerService;
import com.eldarex.alofokeplay.utilities.AlofokePlayApplication;
import com.eldarex.alofokeplay.utilities.CollectionObject;
import com.eldarex.alofokeplay.utilities.DataBaseManager;
import com.eldarex.alofokeplay.utilities.FieldsAdapter;
import com.eldarex.alofokeplay.utilities.RootObject;
import com.eldarex.alofokeplay.utilities.EldaRexDownloadListener;
import com.eldarex.alofokeplay.utilities.SongObject;
import com.eldarex.alofokeplay.utilities.Utility;

import java.util.ArrayList;

/**
 * Fragment for the user's song list, registered as a download listener so that a finished download
 * rebuilds the list.
 */
public class FragmentUser extends Fragment implements EldaRexDownloadListener {

    /**
     * Set true in onPreExecute and false at the end of onPostExecute; while it is true,
     * initialize() starts no new task.
     */
    private boolean  busy = false;
    /**
     * Rows shown by the list, a mix of RootObject rows told apart by celltype; null until the
     * first task finishes, and indexed directly with adapter positions by the click handler.
     */
    private ArrayList<Object> customFields;

    private ListView                listView;
    private SwipeRefreshLayout      swipeRefreshLayout;
    private FieldsAdapter           fieldsAdapter;

    /**
     * Cached in onCreate for receiver and listener registration and for starting PlayerService;
     * set to null in onDestroy.
     */
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken before the two registration calls below, which read this field.
        this.context = this.getContext();
        // Registered once per fragment, as onDestroy removes them.
        initializeDownloadListener();
        initializeBroadcastReceivers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView =  inflater.inflate(R.layout.fragment_users, container, false);
        this.swipeRefreshLayout = (SwipeRefreshLayout) myView.findViewById(R.id.swipeRefreshLayout);
        this.listView = (ListView) myView.findViewById(R.id.listView);
        // A view made again for a fragment that kept its adapter gets that adapter back.
        if (this.fieldsAdapter != null) {
            this.listView.setAdapter(this.fieldsAdapter);
        }

        // Needs listView and swipeRefreshLayout, which are assigned just above.
        initializeListViewListeners();

        return myView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume asks for a rebuild, so returning to the fragment shows the current database
        // and device songs unless a rebuild is already running.
        initialize();
    }

    @Override
    public void onDestroy() {

        this.context = null;

        // Listeners and the context menu registration are detached so the dropped views no longer
        // reach this fragment through the anonymous listeners.
        if (this.listView != null) {
            this.listView.setOnItemClickListener(null);
            this.unregisterForContextMenu(this.listView);
        }
        this.listView = null;

        if (this.swipeRefreshLayout != null) {
            this.swipeRefreshLayout.setOnRefreshListener(null);
        }
        this.swipeRefreshLayout = null;

        if (this.fieldsAdapter != null) {
            this.fieldsAdapter.destroy();
        }
        this.fieldsAdapter = null;

        // Removes the same three receiver instances that initializeBroadcastReceivers registered
        // in onCreate.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.songObjectDeleteReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.notificationReceived);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.musicNeedRefesh);

        Utility.getMusicDownloaderInstance(this.context).removeEldaRexDownloadListener(this);

        super.onDestroy();
    }

    /**
     * The first call creates the adapter over customFields and attaches it, and later calls refill
     * the existing adapter; any exception, such as getView() returning null, is logged and not
     * thrown.
     */
    private void loadDataInsideListView() {
        try {

            if (this.listView == null) {
                this.listView = (ListView) getView().findViewById(R.id.listView);
            }

            if (this.fieldsAdapter == null) {
                // The adapter receives the customFields list object itself, which onPostExecute
                // clears and refills in place.
                this.fieldsAdapter = new FieldsAdapter(this, this.customFields);
                this.listView.setAdapter(this.fieldsAdapter);
            } else {
                this.fieldsAdapter.refill(this.customFields);
            }

        } catch (Exception exception) {
            Utility.LogException("loadDataInsideListView", exception);
        }
    }

    private void initialize() {
        // Only one rebuild runs at a time; its rows replace the shared customFields list on the
        // UI thread.
        if (this.busy) {
            return;
        } else {
            // THREAD_POOL_EXECUTOR lets the task run beside other AsyncTasks instead of waiting in
            // the default serial queue.
            new ProcessDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void initializeListViewListeners() {

        this.registerForContextMenu(this.listView);

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Positions past the end of customFields are ignored.
                if (position >= customFields.size()) {
                    return;     //WARING, NEED TO SEE THIS, THERE IS A POSSIBILITY TO HAVE POSITIONED ADS IN THE INTERNAL LIST WHICH WE CAN NOT CONSIDER
                }

                if (((RootObject) customFields.get(position)).celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {

                    //WE SEND THE QUEUE TO THE PLAYER SERVICE

                    Intent intent = new Intent(context, PlayerService.class);
                    intent.putExtra("action", PlayerService.ACTION_PLAY_QUEUE);
                    // The playlist is stored in the application object through setData under the
                    // key "playlist", and the intent carries the value setData returns.
                    intent.putExtra("playlist", AlofokePlayApplication.getInstance().setData("playlist", Utility.getNormalizePlaylist(position, customFields)));
                    intent.putExtra("index", Utility.getNormalizeIndex(position, customFields));
                    // Section 1 gives the recents title and any other section gives the downloads
                    // title; a device song (section 3) is therefore sent with the downloads title.
                    intent.putExtra("title", getContext().getResources().getString((((RootObject) customFields.get(position)).section == 1)? R.string.word_recents : R.string.word_downloadeds));
                    context.startService(intent);
                }

                // A header tap collects the song rows below it until the next header; a collection
                // row adds all its songs and also ends the scan. Example: header at 1, songs at 2
                // to 6, letter rows between them and the next header at 7 give the five songs from
                // 2 to 6.
                if (((RootObject) customFields.get(position)).celltype.equals(Utility.CELLTYPE_HEADERPLAY)) {

                    ArrayList<SongObject> finalArray = new ArrayList<SongObject>();

                    for (int index = position + 1; index < customFields.size(); index++) {
                        if (((RootObject) customFields.get(index)).celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {
                            finalArray.add((SongObject) customFields.get(index));
                        }
                        if (((RootObject) customFields.get(index)).celltype.equals(Utility.CELLTYPE_COLLECTIONOBJECT)) {
                            finalArray.addAll(((CollectionObject) customFields.get(index)).objects);
                            break;
                        }
                        if (((RootObject) customFields.get(index)).celltype.equals(Utility.CELLTYPE_HEADERPLAY)) {
                            break;
                        }
                    }

                    Intent intent = new Intent(context, PlayerService.class);
                    intent.putExtra("action", PlayerService.ACTION_PLAY_LIST);
                    intent.putExtra("playlist", AlofokePlayApplication.getInstance().setData("playlist", finalArray));
                    intent.putExtra("title", ((RootObject) customFields.get(position)).title);

                    context.startService(intent);
                }
            }
        });

        // A pull starts a rebuild, which is skipped if one is already running.
        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                initialize();

                // The refresh spinner is hidden after 1000 ms, whether or not the rebuild has
                // finished. The fragment may be destroyed by then, so the layout is checked for
                // null.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }, 1000);

            }
        });
    }

    private void initializeDownloadListener() {
        // Uses the context cached in onCreate; onDestroy removes this listener again.
        Utility.getMusicDownloaderInstance(context).addEldaRexDownloadListener(this);
    }

    /**
     * Only OnDownloadComplete acts; the other callbacks are left empty.
     */
    @Override
    public void OnDownloadAdd(Object object) {

    }

    @Override
    public void OnDownloadProgressChange(Object object, int progress) {

    }

    @Override
    public void OnDownloadComplete(Object object) {
        // Rebuilds so that the downloaded song appears in the downloads section.
        this.initialize();
    }

    @Override
    public void OnDownloadCancel(Object object) {

    }

    @Override
    public void OnDownloadError(Object object) {

    }

    /**
     * Rebuilds only when the intent carries a non-null "songObject" parcelable; other intents on
     * this action are ignored.
     */
    private BroadcastReceiver songObjectDeleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Utility.EldaRexLog("d", "onReceive", "songObjectDeleteReceiver");

            if (intent != null && intent.getExtras() != null) {
                if (intent.getExtras().containsKey("songObject")) {
                    if (intent.getExtras().getParcelable("songObject") != null) {

                        initialize();

                    }
                }
            }
        }
    };

    /**
     * Redraws the current rows without requerying, so the adapter can reflect changed state.
     */
    private BroadcastReceiver notificationReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Utility.EldaRexLog("d", "onReceive", "notificationReceived");

            if (fieldsAdapter != null) {
                fieldsAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Rebuilds on every broadcast, with no check of the intent.
     */
    private BroadcastReceiver musicNeedRefesh = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Utility.EldaRexLog("d", "onReceive", "musicNeedRefesh");

            initialize();
        }
    };

    /**
     * The action strings match the receiver field names; senders must use these exact strings to
     * reach them.
     */
    private void initializeBroadcastReceivers() {
        LocalBroadcastManager.getInstance(context).registerReceiver(this.songObjectDeleteReceiver, new IntentFilter("songObjectDeleteReceiver"));
        LocalBroadcastManager.getInstance(context).registerReceiver(this.notificationReceived, new IntentFilter("notificationReceived"));
        LocalBroadcastManager.getInstance(context).registerReceiver(this.musicNeedRefesh, new IntentFilter("musicNeedRefesh"));
    }

    /**
     * When the fragment becomes visible to the user, its current rows are redrawn without a
     * rebuild.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            refreshData();
        }
    }

    /**
     * Redraws the rows already in the adapter; does nothing before the adapter exists.
     */
    public void refreshData() {
        if (this.fieldsAdapter != null) {
            this.fieldsAdapter.notifyDataSetChanged();
        }
    }

    //CONTEXT MENU
    @Override
    public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Only song rows in this list get a menu, which the SongObject fills itself.
        if (view.equals(this.listView)) {
            AdapterView.AdapterContextMenuInfo selectedMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            if (((RootObject) this.listView.getItemAtPosition(selectedMenuInfo.position)).celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {
                (((SongObject) this.listView.getItemAtPosition(selectedMenuInfo.position))).showSongOptions(this.context, menu);
            }
        }
    }

    /**
     * Context menu selections reach every fragment, so this one returns false when it is hidden or
     * another fragment is shown above it, which leaves the item to others.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        //CHECK IF FRAGMENT IS ON SCREEN AND IN FRONT
        if (!this.getUserVisibleHint() || ((ActivityMain)this.context).isPresentingFragmentAbove())
            return false;

        Utility.EldaRexLog("w", "onContextItemSelected", "CALL");

        //ITEM
        try {

            // For an item with neither menu info nor action view, the song is found by the
            // identity saved in shared preferences, looked up inside the collection row. Example:
            // a saved value of "42" sends the item to the song with identity 42; the empty string
            // and "0" match nothing.
            if (item.getMenuInfo() == null && item.getActionView() == null) {
                //WE DETECT WHAT KIND OF ACTION WE WANT TO APPLY ITEM SELECTED

                CollectionObject collectionSelected = null;
                // Keeps the last collection row in the list if there are several.
                for (int index = 0; index < this.customFields.size(); index++) {
                    if (((RootObject) this.customFields.get(index)).celltype.equals(Utility.CELLTYPE_COLLECTIONOBJECT)) {
                        collectionSelected = (CollectionObject)this.customFields.get(index);
                    }
                }
                for (int index = 0; index < collectionSelected.objects.size(); index++) {
                    SongObject localSongObject = collectionSelected.objects.get(index);
                    String savedIdentity = Utility.getSharedPreference(context, Utility.CONTEXT_MENU_SONGIDENTITY);
                    if (!savedIdentity.equals("") && !savedIdentity.equals("0") && (localSongObject.identity == Integer.valueOf(savedIdentity))) {
                        localSongObject.optionSelected(this.context, item);
                        return true;
                    }
                }
            }

            // Need Index
            AdapterView.AdapterContextMenuInfo menuSelected = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // Otherwise the adapter position in the menu info picks the row, and only a song row
            // handles the item.
            if (((RootObject) this.listView.getItemAtPosition(menuSelected.position)).celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {
                ((SongObject) this.listView.getItemAtPosition(menuSelected.position)).optionSelected(this.context, item);
            }

        } catch (Exception exception) {
            Utility.LogException("onContextItemSelected", exception);
        }

        // Returns true even after a logged exception, so the selection counts as handled.
        return true;
    }

    /**
     * Builds a fresh row list off the UI thread and hands it over to customFields in
     * onPostExecute.
     */
    private class ProcessDataTask extends AsyncTask<Void, Void, String> {

        private Context context;
        /**
         * Private to the task, so the adapter never sees a half-built list.
         */
        private ArrayList<Object> fields = new ArrayList<>();

        public  ProcessDataTask () {
            // The context is captured on the UI thread when the task is constructed, before it
            // runs.
            this.context = getContext();
        }

        @Override
        protected void onPreExecute() {
            busy = true;
        }

        @Override
        protected String doInBackground(Void... param) {

            Context associatedContext = this.context;

            //WE CREATE THE STRUCTURE FOR THE LIST VIEW

            RootObject rootObject = new RootObject();
            // The cover row always comes first, so fields holds at least one row, which is why the
            // empty check below tests for at most one.
            rootObject.celltype = Utility.CELLTYPE_USERCOVER;
            rootObject.identity = 1;

            fields.add(rootObject);

            // With no context, the result holds only the cover row.
            if(associatedContext != null) {

                //GET ACCESS TO THE DATABASE

                DataBaseManager dataBaseManagerInstance = Utility.getDataBaseInstance(this.context);

                //WE NEED TO ADD RECENT PLAYS

                Cursor cursor = dataBaseManagerInstance.getRecentsSongs(); //GET ALL RECENTPLAYS FROM THE DATABASE

                // The recents header is added only when the query returns rows.
                if(cursor.getCount() > 0) {

                    //Make a Header
                    RootObject rootObjectHeader = new RootObject();
                    rootObjectHeader.celltype = Utility.CELLTYPE_HEADERPLAY;
                    rootObjectHeader.identity = 1;
                    rootObjectHeader.section = 1;
                    rootObjectHeader.title = associatedContext.getResources().getString(R.string.header_recentplays);
                    rootObjectHeader.subtext = associatedContext.getResources().getString(R.string.header_play);
                    fields.add(rootObjectHeader);

                    //FILL WITH THE ELEMENTS, AT MOST 5 LOADED SONGS
                    int index = 0;
                    // Only rows that load successfully count toward the limit of five. Example:
                    // with seven rows where the second fails, rows 1, 3, 4, 5 and 6 are added.
                    while (cursor.moveToNext() && index < 5) {
                        SongObject mySong = new SongObject();               //CREATE AN EMPTY ENVELOPE
                        if (mySong.loadFromDataBase(cursor)) {              //FILL WITH INFORMATION FROM DATABASE
                            (mySong).section = rootObjectHeader.section;
                            fields.add(mySong);                      //ADD INTO ARRAYLIST
                            index++;
                        }
                    }

                }
                // Closed whether or not any rows were read.
                cursor.close();

                //WE NEED TO ADD OUR SONGS DOWNLOADS

                ArrayList downloadedSongs = new ArrayList<>();

                Cursor songsCursor = dataBaseManagerInstance.songsFromDataBase();

                if (songsCursor.getCount() > 0) {
                    while (songsCursor.moveToNext()) {
                        SongObject mySong = new SongObject();
                        if (mySong.loadFromDataBase(songsCursor)) {
                            downloadedSongs.add(mySong);
                        }
                    }
                }
                songsCursor.close();

                // A to Z then "#"; a letter's array index, 0 to 26, becomes the identity of its
                // letter row.
                String letters[] = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};//<<<WE SORT THE ELEMENTS HERE

                // The downloads header and its letter rows are added only when at least one
                // downloaded song loaded.
                if (downloadedSongs.size() > 0) {

                    //Make a Header
                    RootObject rootObjectHeader = new RootObject();
                    rootObjectHeader.celltype = Utility.CELLTYPE_HEADERPLAY;
                    rootObjectHeader.identity = 2;
                    rootObjectHeader.section = 2;
                    rootObjectHeader.title = associatedContext.getResources().getString(R.string.header_downloads);
                    rootObjectHeader.subtext = associatedContext.getResources().getString(R.string.header_play);
                    fields.add(rootObjectHeader);

                    //FILL WITH THE ELEMENTS

                    for (int index = 0; index < letters.length; index++) {

                        String currentLetter = letters[index];
                        boolean headerAdded = false;

                        // Each song whose title starts with the current letter moves from
                        // downloadedSongs into fields. index2 is then stepped back so the song
                        // shifted into the freed slot is not skipped. Example: "Beat", "amor",
                        // "Baile" give A: amor, then B: Beat, Baile, keeping the cursor order
                        // within a letter.
                        for (int index2 = 0; index2 < downloadedSongs.size(); index2++) {

                            SongObject song = (SongObject) downloadedSongs.get(index2);
                            // Every song examined gets the section, whether or not it matches this
                            // letter.
                            song.section = rootObjectHeader.section;
                            // Only the first character is compared, uppercased and with accents
                            // replaced, so lowercase titles still fall under their letter.
                            String firstLetter = song.title.substring(0, 1).toUpperCase();

                            if (currentLetter.equals(Utility.replaceAccentsOfString(firstLetter))) {

                                if (!headerAdded) {
                                    RootObject letterObject = new RootObject();
                                    letterObject.celltype = Utility.CELLTYPE_LETTER;
                                    letterObject.identity = index;
                                    letterObject.title = currentLetter;
                                    fields.add(letterObject);
                                    // headerAdded turns true once this letter's row has been added,
                                    // so each letter gets at most one letter row, and only if some
                                    // title matches it.
                                    headerAdded = !headerAdded;
                                }

                                fields.add(song);
                                downloadedSongs.remove(song);
                                index2--;
                            }

                        }
                    }

                    // Songs whose first character matched no entry in letters, such as digits, go
                    // together under one "#" row with identity 27, in their remaining order.
                    if (downloadedSongs.size()>0) {
                        RootObject letterObject = new RootObject();
                        letterObject.celltype = Utility.CELLTYPE_LETTER;
                        letterObject.identity = 27;
                        letterObject.title = "#";
                        fields.add(letterObject);
                        fields.addAll(downloadedSongs);
                    }
                }

                //WE NEED TO ADD DEVICE SONGS

                ArrayList deviceSongs = new ArrayList<>();

                //LOAD ALL DEVICE SONGS HERE
                deviceSongs.addAll(Utility.getAllDeviceSongs(context));

                // Device songs are grouped the same way as downloads, under section 3 with header
                // identity 3.
                if (deviceSongs.size() > 0) {

                    //Make a Header
                    RootObject rootObjectHeader = new RootObject();
                    rootObjectHeader.celltype = Utility.CELLTYPE_HEADERPLAY;
                    rootObjectHeader.identity = 3;
                    rootObjectHeader.section = 3;
                    rootObjectHeader.title = associatedContext.getResources().getString(R.string.header_device);
                    rootObjectHeader.subtext = associatedContext.getResources().getString(R.string.header_play);
                    fields.add(rootObjectHeader);

                    for (int index = 0; index < letters.length; index++) {

                        String currentLetter = letters[index];

                        boolean headerAdded = false;

                        for (int index2 = 0; index2 < deviceSongs.size(); index2++) {

                            SongObject song = (SongObject) deviceSongs.get(index2);
                            song.section = rootObjectHeader.section;
                            String firstLetter = song.title.substring(0, 1).toUpperCase();

                            if (currentLetter.equals(Utility.replaceAccentsOfString(firstLetter))) {

                                if (!headerAdded) {
                                    RootObject letterObject = new RootObject();
                                    letterObject.celltype = Utility.CELLTYPE_LETTER;
                                    letterObject.identity = index;
                                    letterObject.title = currentLetter;
                                    fields.add(letterObject);
                                    headerAdded = !headerAdded;
                                }

                                fields.add(song);
                                deviceSongs.remove(song);
                                index2--;
                            }

                        }
                    }
                    if (deviceSongs.size()>0) {
                        RootObject letterObject = new RootObject();
                        letterObject.celltype = Utility.CELLTYPE_LETTER;
                        letterObject.identity = 27;
                        letterObject.title = "#";
                        fields.add(letterObject);
                        fields.addAll(deviceSongs);
                    }
                }

                // Nothing but the cover row means no songs were found, so a message row is added
                // instead.
                if (fields.size() <= 1) {
                    RootObject messageRow = new RootObject();
                    messageRow.celltype = Utility.CELLTYPE_MESSAGEIMAGE;
                    messageRow.identity = 1;
                    messageRow.title = associatedContext.getResources().getString(R.string.message_nosongs_title);
                    messageRow.subtext = associatedContext.getResources().getString(R.string.message_nosongs_text);
                    fields.add(messageRow);
                }

                //WE NEED TO ADD ADVERTISING ELEMENTS
                Utility.getAdsManagerInstance(this.context).insertAdsInsideList(fields, Utility.ADS_FREQUENCY);
            }

            // Every run reports "success", and onPostExecute relies on that value to publish the
            // rows.
            return "success";
        }

        @Override
        protected void onPostExecute(String result) {

            if(result.equals("success")) {
                try {

                    // The copy is posted to the list view's queue and runs after onPostExecute
                    // returns, so busy is already false when customFields changes.
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (customFields == null) {
                                customFields = new ArrayList<>();
                            }
                            // Clearing and refilling keeps the same list object that the adapter
                            // holds, so a refill sees the new rows.
                            customFields.clear();
                            customFields.addAll(fields);
                            loadDataInsideListView();
                        }
                    });

                } catch (Exception exception) {
                    Utility.LogException("ProccessData", exception);
                }
            }

            // Cleared whatever the result, so a later initialize() can start a new task.
            busy = false;
        }
    }

}
