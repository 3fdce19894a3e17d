/*
 * Shows the downloads screen as one list of rows kept in customFields. The rows are songs being
 * downloaded (section 1), history songs returned by Utility.DataFromHistory (section 2) and songs
 * stored in the local database (section 3), each group under a play header. A refresh runs
 * requestData, then GetDataTask fetches the history, GetLocalSongStatus reads stored songs and
 * marks rows as downloading or offline, and ProcessDataTask rebuilds the grouped rows and hands
 * them to the FieldsAdapter. The busy flag is raised by requestData and the tasks and lowered when
 * ProcessDataTask publishes or a message is shown, so a second refresh cannot start meanwhile.
 * Downloader callbacks and two local broadcasts patch row status and rerun the status pass. When
 * the history is empty or fails, stored songs are shown alone or a full-screen message replaces
 * the list.
 */
package com.eldarex.alofokeplay.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.eldarex.alofokeplay.R;
import com.eldarex.alofokeplay.activities.ActivityMain;
import com.eldarex.alofokeplay.managers.InstanceStateManager;
import com.eldarex.alofokeplay.services.PlayerService;
import com.eldarex.alofokeplay.utilities.AlofokePlayApplication;
import com.eldarex.alofokeplay.utilities.CollectionObject;
import com.eldarex.alofokeplay.utilities.FieldsAdapter;
import com.eldarex.alofokeplay.utilities.MusicDownloader;
import com.eldarex.alofokeplay.utilities.RootObject;
import com.eldarex.alofokeplay.utilities.EldaRexDownloadListener;
import com.eldarex.alofokeplay.utilities.EldaRexInstanceEventListener;
import com.eldarex.alofokeplay.utilities.SongObject;
import com.eldarex.alofokeplay.utilities.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

/**
 * Registered with the shared MusicDownloader as a download listener and with InstanceStateManager
 * as the restore callback; onDestroy removes both registrations.
 */
public class FragmentDownloads extends Fragment implements EldaRexDownloadListener, EldaRexInstanceEventListener
{
    /**
     * Captured once in onCreate and used by the tasks, receivers and message view; onDestroy
     * clears it.
     */
    private Context context;
    /**
     * Saves customFields into the database on save and hands restored rows back through
     * OnRestoreComplete.
     */
    private InstanceStateManager instanceStateManager;
    //VIEWS
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Container that holds the message view; showMessage looks it up again from the fragment view
     * rather than using this field.
     */
    RelativeLayout layout;
    private ListView listView;
    /**
     * Inflated message view. It counts as showing only while it has a parent, and closeMessage
     * drops the reference once it is detached.
     */
    private View message;
    //ADAPTERS
    private FieldsAdapter fieldsAdapter;
    //CUSTOM
    private ArrayList<Object> customFields;
    /**
     * Stored songs, sorted, each with section 3. Each loadLocalMusic pass replaces the whole list,
     * and ProcessDataTask and showOfflineMusic append it under the section 3 header.
     */
    private ArrayList<SongObject> allLocalMusic;
    /**
     * Picks the text in showMessage: true gives the no-downloads text and false the no-connection
     * text. showMessage resets it to false after use.
     */
    private boolean empty;
    /**
     * Either Utility.ORDER_DATE or Utility.ORDER_LETTER. onResume reads it from the shared
     * preference and orderChange flips it; it decides how history songs are grouped.
     */
    private String order;
    /**
     * True while a data pass is running. requestData returns at once while it is set, and
     * restoreFromSavedInstanceState skips the database restore.
     */
    private boolean busy;

    /**
     * The manager is keyed by the class's simple name, with this fragment as its listener, so
     * saved rows are stored per fragment class.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){ super.onCreate(savedInstanceState); context = getContext();   instanceStateManager = new InstanceStateManager(context, getClass().getSimpleName(), this);  }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle savedInstanceState)
    {
        // Inflated without attaching, because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_downloads, vg, false);
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
        listView = (ListView)v.findViewById(R.id.listView);
        layout = (RelativeLayout)v.findViewById(R.id.relativeLayoutContainerMessage);

        //GET PERSISTED VALARIABLES, OR INITIALIZES THEM
        if(savedInstanceState==null)
        {
            // Fresh start: a single loading row is shown until the requestData call in onResume
            // fills the list.
            initialize();
        }
        else
        {
            Utility.EldaRexLog("d", "onCreateView", "savedInstanceState success");
            // Recreated view: the message state and the rows come back from the bundle and the
            // database instead of from a loading row.
            restoreFromSavedInstanceState(savedInstanceState);
        }

        //VIEWS LISTENERS
        initializeListViewListeners();
        // The receivers and the download listener are added on each view creation and are removed
        // only in onDestroy.
        initializeBroadcastReceivers();
        initializeDownloadListener();

        return v;
    }

    @Override
    public void onDestroy()
    {
        // The views and the restore listener are released so the destroyed fragment keeps no
        // references to them.
        context = null;
        message=null;
        layout = null;

        // Detaches the restore callback before the manager reference is dropped.
        if(instanceStateManager != null) { instanceStateManager.setEldaRexInstanceEventListener(null); }
        instanceStateManager = null;

        if(listView != null)
        {
            listView.setOnItemClickListener(null);
            unregisterForContextMenu(listView);
        }
        listView = null;

        if(swipeRefreshLayout != null)
        {
            swipeRefreshLayout.setOnRefreshListener(null);
        }
        swipeRefreshLayout = null;

        if(fieldsAdapter != null) { fieldsAdapter.destroy(); }
        fieldsAdapter = null;

        // Unregisters the two receivers added in initializeBroadcastReceivers, so later broadcasts
        // no longer touch customFields.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(songObjectDeleteReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(songObjectCloudReceiver);

        Utility.getMusicDownloaderInstance(context).removeEldaRexDownloadListener(this);

        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // First resume after creation: an empty stored preference falls back to ORDER_DATE, which
        // is also written back so later reads find it.
        if(order==null)
        {
            order = Utility.getSharedPreference(getContext(), Utility.PREFERENCES_OPTIONS_DOWNLOADORDER);
            if(order.equals(""))
            {
                order = Utility.ORDER_DATE;
                Utility.setSharedPreference(getContext(), Utility.PREFERENCES_OPTIONS_DOWNLOADORDER, order);
            }
        }
        else
        {
            // Later resumes reread the preference, which picks up an order changed while the
            // fragment was paused.
            order = Utility.getSharedPreference(getContext(), Utility.PREFERENCES_OPTIONS_DOWNLOADORDER);
        }
        // The icon is updated before requestData, so it matches the order that the coming
        // ProcessDataTask uses.
        refreshOrder();

        requestData();
    }

    //ORDER
    private void refreshOrder()
    {
        // Updates the order icon only when the host is ActivityMain; any exception here is
        // swallowed.
        try
        {
            if(getActivity() != null)
            {
                if(getActivity() instanceof ActivityMain)
                {
                    ((ActivityMain) getActivity()).setOrderIcon(order);
                }
            }
        }
        catch (Exception e){}
    }

    //LOAD OFFLINE MUSIC
    private void loadLocalMusic()
    {
        // A new list is filled and then put in place, so passes running at once each read into
        // their own list, and readers see a whole list. A failed read leaves no stale songs.
        ArrayList<SongObject> localMusic = new ArrayList<>();
        try
        {
            // Each cursor row that loadFromDataBase accepts becomes a section 3 song; rows it
            // rejects are skipped.
            Cursor songsCursor = Utility.getDataBaseInstance(context).songsFromDataBase();
            if(songsCursor.getCount()>0)
            {
                while(songsCursor.moveToNext())
                {
                    SongObject object = new SongObject();
                    if(object.loadFromDataBase(songsCursor))
                    {
                        object.section = 3;
                        localMusic.add(object);
                    }
                }

                // Sorted by SongObject's natural ordering.
                Collections.sort(localMusic);
            }
            songsCursor.close();
        }
        catch(Exception e){ Utility.LogException("LoadLocalMusic", e); }
        allLocalMusic = localMusic;
    }

    //PERSIST FIELDS
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        Utility.EldaRexLog("d", "onSaveInstanceState", "Called");
        // Nothing is saved before initialize or a restore has created the row list, and in that
        // case the bundle also lacks the message key.
        if(customFields != null)
        {
            instanceStateManager.saveInstanceStateIntoDataBase(customFields);
            // Stored as "show" or "hide" and read back in restoreFromSavedInstanceState.
            savedInstanceState.putString("message", isMessageShowing()?"show":"hide");
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onViewStateRestored (Bundle savedInstanceState)
    {
        Utility.EldaRexLog("d", "onViewStateRestored", "Called");
        super.onViewStateRestored(savedInstanceState);
        // Also runs after the restore in onCreateView; once rows exist, the size check in
        // restoreFromSavedInstanceState makes this second call return early.
        restoreFromSavedInstanceState(savedInstanceState);
    }

    private void restoreFromSavedInstanceState(Bundle savedInstanceState)
    {
        try
        {
            if(customFields==null) { customFields = new ArrayList<>(); }

            // Rows already present mean the fragment instance kept its state, so neither the
            // message nor the database restore is redone.
            if(customFields.size()>0)
            {
                Utility.EldaRexLog("d", "restoreFromSavedInstanceState", "Fields already loaded");
                return;
            }

            // Restores the message as it was saved, before the rows come back.
            if(savedInstanceState.getString("message").equals("show")){  showMessage();  }
            else{ closeMessage(); }

            if(!busy)
            {
                // The rows arrive through OnRestoreComplete, the callback registered in onCreate.
                instanceStateManager.restoreInstanceStateFromDataBase();
            }
        }
        catch (Exception e)
        {
            Utility.LogException("restoreFromSavedInstanceState", e);
        }
    }

    @Override
    public void OnRestoreComplete(ArrayList<Object> fields)
    {
        // Only a restore that finds the list empty fills it. If both restore calls deliver, or a
        // refresh has already filled the rows, later results are dropped.
        if(customFields.size()==0)
        {
            customFields.addAll(fields);
            loadDataInsideListView();
        }
    }

    private void loadDataInsideListView()
    {
        try
        {
            if(listView == null){ listView = (ListView)getView().findViewById(R.id.listView); }

            // The adapter is created and attached once; later passes refill it from the same
            // customFields list.
            if(fieldsAdapter == null){  fieldsAdapter = new FieldsAdapter(this, customFields);  listView.setAdapter(fieldsAdapter);  }
            else{ fieldsAdapter.refill(customFields); }
        }
        catch (Exception e)
        {
            Utility.LogException("loadDataInsideListView", e);
        }
    }

    /**
     * Puts the list into its loading state: one loading row with identity 1 is shown at once, and
     * busy is cleared so the next requestData runs.
     */
    private void initialize()
    {
        if(customFields==null) { customFields = new ArrayList<>();   }

        //LOAD DATA LIST
        customFields.clear();
        RootObject header = new RootObject();
        header.celltype =  Utility.CELLTYPE_LOADING;
        header.identity = 1;
        customFields.add(header);
        loadDataInsideListView();
        busy = false;
    }

    private void loadDownloadingSongs()
    {
        try
        {
            //REMOVE DOWNLOADS SONGS
            for(int i=0; i<customFields.size(); i++)
            {
                // Section 1 rows from the previous pass, header included, are dropped so the
                // downloading group is rebuilt from the current queue.
                if(((RootObject)customFields.get(i)).section==1)
                {
                    customFields.remove(i);
                    i--;
                }
            }

            //UPLOAD CURRENT DOWNLOADING SONGS
            ArrayList<SongObject> downloadingSongs = new ArrayList<>();
            MusicDownloader musicDownloader = Utility.getMusicDownloaderInstance(context);

            //GET FROM DOWNLOADER
            if((musicDownloader.getDownloadQueue()!=null)&&(musicDownloader.getDownloadQueue().size()>0))
            {
                ArrayList<Object> partialDownload = new ArrayList<>();
                // Iterates over a copy of the queue, so changes the downloader makes to it
                // meanwhile do not disturb this loop.
                partialDownload.addAll(musicDownloader.getDownloadQueue());
                for(int j=0; j<partialDownload.size(); j++)
                {
                    SongObject downloadingSong = (SongObject)partialDownload.get(j);
                    boolean saved = false;
                    for(int i=0; i<customFields.size(); i++)
                    {
                        if(((RootObject)customFields.get(i)).celltype.equals(Utility.CELLTYPE_SONGOBJECT))
                        {
                            SongObject activeSong = (SongObject)customFields.get(i);
                            // A queued song that already has a song row, in any section, is only
                            // marked downloading in place instead of getting a second row.
                            if(activeSong.identity==downloadingSong.identity)
                            {
                                activeSong.status = Utility.SONG_STATUS_DOWNLOADING;
                                saved=true;
                                break;
                            }
                        }
                    }

                    if(!saved)
                    {
                        //ENCONTRÓ CANCIÓN EN DESCARGAS
                        SongObject object = new SongObject(downloadingSong);
                        object.status = Utility.SONG_STATUS_DOWNLOADING;
                        object.section = 1;

                        // Inserting at index 0 reverses the queue order: queue a, b, c with no
                        // existing rows becomes c, b, a.
                        downloadingSongs.add(0, object);
                    }
                }

                if(downloadingSongs.size()>0)
                {
                    // The group goes to the top of the list. Its header is added afterwards at
                    // index 0, so the rows read header, c, b, a, then the rest.
                    customFields.addAll(0, downloadingSongs);
                    //HEADER
                    RootObject songsHeader = new RootObject();
                    songsHeader.celltype = Utility.CELLTYPE_HEADERPLAY;
                    songsHeader.identity = 1;
                    songsHeader.section = 1;
                    songsHeader.title = getContext().getResources().getString(R.string.header_newdownloads);
                    songsHeader.subtext = getContext().getResources().getString(R.string.header_play);
                    customFields.add(0, songsHeader);
                }
            }
        }

        catch (Exception e)
        {
            Utility.LogException("GetLocalSongStatus - loadDownloadingSongs", e);
        }
    }

    private void initializeListViewListeners()
    {
        // Long presses on list rows open onCreateContextMenu.
        registerForContextMenu(listView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
            {
                // Ignores positions outside the row list.
                if(position >= customFields.size()) { return; }

                //PLAY SONG
                if(((RootObject)customFields.get(position)).celltype.equals(Utility.CELLTYPE_SONGOBJECT))
                {
                    // A song row plays the whole list as a queue starting at this song. The intent
                    // carries the value returned by the application's setData, not the list
                    // itself.
                    Intent intent = new Intent(context, PlayerService.class);
                    intent.putExtra("action", PlayerService.ACTION_PLAY_QUEUE);
                    intent.putExtra("playlist", AlofokePlayApplication.getInstance().setData("playlist", Utility.getNormalizePlaylist(position, customFields)));
                    intent.putExtra("index", Utility.getNormalizeIndex(position, customFields));
                    intent.putExtra("title", getContext().getResources().getString(R.string.word_downloadeds));
                    context.startService(intent);
                }

                //PLAY LIST
                if(((RootObject)customFields.get(position)).celltype.equals(Utility.CELLTYPE_HEADERPLAY))
                {
                    // A header row plays every song row after it, across later sections too, up to
                    // the first collection row. That row's songs are added last and the loop stops
                    // there.
                    ArrayList<SongObject> songs = new ArrayList<>();
                    for(int i=position+1; i<customFields.size(); i++)
                    {
                        if(((RootObject)customFields.get(i)).celltype.equals(Utility.CELLTYPE_SONGOBJECT))
                        {
                            songs.add((SongObject)customFields.get(i));
                        }

                        if(((RootObject)customFields.get(i)).celltype.equals(Utility.CELLTYPE_COLLECTIONOBJECT))
                        {
                            songs.addAll(((CollectionObject)customFields.get(i)).objects);
                            break;
                        }
                    }

                    Intent intent = new Intent(context, PlayerService.class);
                    // ACTION_PLAY_LIST starts the collected songs without a start index.
                    intent.putExtra("action", PlayerService.ACTION_PLAY_LIST);
                    intent.putExtra("playlist", AlofokePlayApplication.getInstance().setData("playlist", songs));
                    intent.putExtra("title", getContext().getResources().getString(R.string.word_downloadeds));
                    context.startService(intent);
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Pull-to-refresh reruns the whole pass. While busy the call is dropped, and the
                // spinner stays until the running pass publishes.
                requestData();
            }
        });
    }

    private void initializeBroadcastReceivers()
    {
        // Both actions go through LocalBroadcastManager, so only senders in this app's process
        // reach these receivers; the action strings match the receivers' field names.
        LocalBroadcastManager.getInstance(context).registerReceiver(songObjectDeleteReceiver, new IntentFilter("songObjectDeleteReceiver"));
        LocalBroadcastManager.getInstance(context).registerReceiver(songObjectCloudReceiver, new IntentFilter("songObjectCloudReceiver"));
    }

    //BROADCAST
    //EVENTS RECEIVER

    private BroadcastReceiver songObjectDeleteReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Utility.EldaRexLog("d", "onReceive", "songObjectDeleteReceiver");
            // Acts only on a broadcast that carries a parcelable song under "songObject".
            if((intent != null) && (intent.getExtras()!=null) && (intent.getExtras().containsKey("songObject")))
            {
                SongObject song = intent.getExtras().getParcelable("songObject");
                // The deleted song's rows go back to online, since the status refresh only marks
                // stored songs offline.
                if(song!=null)
                {
                    for(int i=0; i<customFields.size(); i++)
                    {
                        // Every matching song row is reset, not only the first one.
                        if(((RootObject)customFields.get(i)).celltype.equals(Utility.CELLTYPE_SONGOBJECT) && ((RootObject)customFields.get(i)).identity==song.identity){ ((SongObject)customFields.get(i)).status = Utility.SONG_STATUS_ONLINE; }
                    }
                    // The status pass then marks rows that still have a stored copy as offline and
                    // rebuilds the list.
                    new GetLocalSongStatus().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    };

    private BroadcastReceiver songObjectCloudReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Utility.EldaRexLog("d", "onReceive", "songObjectCloudReceiver");
            if((intent != null) && (intent.getExtras()!=null) && (intent.getExtras().containsKey("songObject")))
            {
                SongObject object = intent.getExtras().getParcelable("songObject");
                if(object!=null)
                {
                    //REMOVE THE SONG AND SHIFT THE ORDER OF THE FOLLOWING ONES
                    boolean remove = false;
                    // Only the first song row with the broadcast identity is removed. Each song
                    // row after it, in any section, has its order lowered by one, which keeps
                    // orders contiguous for the date sort in ProcessDataTask. Example: orders 0,
                    // 1, 2 with the song at 1 removed leave orders 0, 1.
                    for(int i = 0; i < customFields.size(); i++)
                    {
                        if(((RootObject)customFields.get(i)).celltype.equals(Utility.CELLTYPE_SONGOBJECT))
                        {
                            SongObject comparingSong = (SongObject)customFields.get(i);
                            if((comparingSong.identity==object.identity)&&(!remove))
                            {
                                customFields.remove(i);
                                // Steps back so the row that moved into index i is checked next.
                                i--;
                                remove=true;
                                continue;
                            }
                            if(remove)
                            {
                                comparingSong.order--;
                            }
                        }
                    }

                    new GetLocalSongStatus().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    };

    /**
     * Second stage of a refresh. It loads stored songs in the background, then on the UI thread
     * adds the downloading group and marks stored songs offline before handing off to
     * ProcessDataTask, whose publish clears busy.
     */
    private class GetLocalSongStatus extends AsyncTask<Void, Void, String>
    {
        public GetLocalSongStatus(){}
        @Override
        protected void onPreExecute()
        {
            // Raised for the whole chain up to ProcessDataTask, including passes started by
            // broadcasts and download events.
            busy = true;
        }

        @Override
        protected String doInBackground(Void... voids)
        {
            //GET OFFLINE SONGS
            loadLocalMusic();

            Context context = getContext();
            // A detached fragment returns "error", and onPostExecute then skips the update.
            if(context==null){ return "error"; }

            return "success";
        }

        @Override
        protected void onPostExecute(String result)
        {
            if(result.equals("success"))
            {
                // The rows are changed here, on the UI thread that draws them.
                try
                {
                    //GET DOWNLOAGING SONGS
                    loadDownloadingSongs();
                }
                catch (Exception e)
                {
                    Utility.LogException("GetLocalSongStatus - loadDownloadingSongs", e);
                }

                //SEARCH FOR LOCALMUSIC AND UPDATE STATUS
                try
                {
                    // Runs after loadDownloadingSongs, so a song that is both queued and stored
                    // ends up offline. For each stored song, only the first song row with the same
                    // identity is marked.
                    for(int i = 0; i < allLocalMusic.size(); i++)
                    {
                        int identity = allLocalMusic.get(i).identity;
                        for(int j=0; j<customFields.size(); j++)
                        {
                            if(((RootObject)customFields.get(j)).celltype.equals(Utility.CELLTYPE_SONGOBJECT))
                            {
                                SongObject comparingSong = (SongObject)customFields.get(j);
                                if(comparingSong.identity==identity)
                                {
                                    comparingSong.status = Utility.SONG_STATUS_OFFLINE;
                                    break;
                                }
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    Utility.LogException("GetLocalSongStatus - songsFromDataBase", e);
                }

                // Removes any message before the rebuilt rows arrive; ProcessDataTask shows one
                // again if the rows end up empty.
                closeMessage();
                new ProcessDataTask(order).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    //DOWNLOAD LISTENER
    private void initializeDownloadListener()
    {
        // Registers with the downloader instance obtained through Utility; onDestroy removes the
        // registration.
        Utility.getMusicDownloaderInstance(context).addEldaRexDownloadListener(this);
    }

    /**
     * Updates the progress bar of one visible downloading row directly, without refilling the
     * adapter.
     */
    private void setValuesToSelectView(SongObject object, int progress)
    {
        if(fieldsAdapter != null)
        {
            // Checks positions from the first visible one up to first visible plus child count,
            // and the loop ends at the first position past them. Example: first visible 10 with 6
            // children checks positions 10 to 15.
            int indexInicial = listView.getFirstVisiblePosition();
            for(int indexSong =indexInicial; indexSong<fieldsAdapter.getCustomFields().size(); indexSong++)
            {
                if(indexSong<listView.getFirstVisiblePosition()+listView.getChildCount())
                {
                    RootObject item = (RootObject)fieldsAdapter.getCustomFields().get(indexSong);
                    if(item.celltype.equals(Utility.CELLTYPE_SONGOBJECT))
                    {
                        if(item.identity==object.identity)
                        {
                            SongObject itemSong = (SongObject)fieldsAdapter.getCustomFields().get(indexSong);
                            if(itemSong.status.equals(Utility.SONG_STATUS_DOWNLOADING))
                            {
                                //CHILD VIEWS ARE INDEXED FROM THE FIRST VISIBLE POSITION
                                View v = listView.getChildAt(indexSong - listView.getFirstVisiblePosition());
                                // Example: a song at position 12 with first visible 10 uses child
                                // 2. A missing child skips to the next position.
                                if(v==null){ continue; }

                                ProgressBar progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
                                if(progressBar==null){ return; }

                                // The bar is updated only when its tag holds this song's identity;
                                // a reused row whose tag names another song has its bar hidden
                                // instead. The progress is also written to the row object so a
                                // later redraw shows it.
                                if(progressBar.getTag()!=null)
                                {
                                    if(((int)progressBar.getTag())==object.identity)
                                    {
                                        ((SongObject)fieldsAdapter.getCustomFields().get(indexSong)).progress = progress;
                                        progressBar.setProgress(progress);
                                        if(progressBar.getVisibility()!=View.VISIBLE){ progressBar.setVisibility(View.VISIBLE); }
                                    }
                                    else
                                    {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }
                                // Stops after the first downloading row for this song, whether or
                                // not its bar was updated.
                                return;
                            }
                        }
                    }
                }
                else
                {
                    break;
                }
            }
        }
    }

    @Override
    public void OnDownloadProgressChange(Object object, int progress)
    {
        if(object != null)
        {
            // Any exception while touching the list views is swallowed here.
            try{ setValuesToSelectView((SongObject)object, progress); } catch (Exception e){}
        }
    }

    @Override
    public void OnDownloadComplete(Object object)
    {
        if(customFields==null){ return; }
        SongObject localSong = null;
        for(int i=0; i<customFields.size(); i++)
        {
            if(((RootObject)customFields.get(i)).celltype.equals(Utility.CELLTYPE_SONGOBJECT))
            {
                SongObject comparingSong = (SongObject)customFields.get(i);
                if(comparingSong.identity==((SongObject)object).identity)
                {
                    localSong = comparingSong;
                    break;
                }
            }
        }

        // A finished song with no row, or whose row sits in the downloading group (section 1),
        // needs a full reload to move into the lists. A song already shown elsewhere only needs
        // its status refreshed. requestData is dropped while busy.
        boolean fromHistory = (localSong==null)?true:localSong.section==1;

        if(fromHistory)
        {
            requestData();
        }
        else
        {
            new GetLocalSongStatus().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void OnDownloadError(Object object)
    {
        // Errors, cancels and additions all rerun the status pass, which rebuilds the downloading
        // group from the current queue.
        new GetLocalSongStatus().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void OnDownloadCancel(Object object)
    {
        // Every matching song row goes back to online with zero progress, and the status pass then
        // marks stored copies offline again.
        for(int i=0; i<customFields.size(); i++)
        {
            if(((RootObject)customFields.get(i)).celltype.equals(Utility.CELLTYPE_SONGOBJECT))
            {
                SongObject comparingSong = (SongObject)customFields.get(i);
                if(comparingSong.identity==((RootObject)object).identity)
                {
                    comparingSong.status = Utility.SONG_STATUS_ONLINE;
                    comparingSong.progress = 0;
                }
            }
        }

        new GetLocalSongStatus().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void OnDownloadAdd(Object object)
    {
        new GetLocalSongStatus().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //MESSAGE
    private void showMessage()
    {
        //IF ALREADY SHOWING DON'T CREATE A NEW ONE
        if(message != null)  { if(message.getParent()!=null) {  return; } }

        // Past the early-return guard, a new message view is inflated each time. After the try,
        // busy and empty are cleared even if building the view throws, but not when the guard
        // returned early.
        try
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            message = inflater.inflate(R.layout.view_message, null);

            ImageView image =(ImageView)message.findViewById(R.id.imageViewControl);
            TextView title = (TextView) message.findViewById(R.id.textViewTitle);
            TextView subtitle = (TextView) message.findViewById(R.id.textViewSubTitle);
            Typeface tbold = Typeface.createFromAsset(context.getAssets(), "fonts/centurygothic.ttf");
            title.setTypeface(tbold);;
            subtitle.setTypeface(tbold);

            ImageButton button = (ImageButton) message.findViewById(R.id.buttonAction);
            RelativeLayout layoutTop = (RelativeLayout)message.findViewById(R.id.relativeLayoutContainer);

            // The failure path of GetDataTask calls showMessage without setting empty, so it lands
            // here with the no-connection text.
            if(!empty) //IF EMPTY TRUE, THEN IS SUCCESS RESPONSE
            {
                title.setText(R.string.message_noconnection_title);
                subtitle.setText(R.string.message_noconnection_text);
                layoutTop.setVisibility(View.VISIBLE);
                image.setImageResource(R.drawable.sinred);
            }
            else
            {
                title.setText(R.string.message_nodownloads_title);
                subtitle.setText(R.string.message_nodownloads_text);
                layoutTop.setVisibility(View.GONE);
                image.setImageResource(R.drawable.descargagrande);
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            message.setLayoutParams(params);

            TextView textViewMessage =(TextView)message.findViewById(R.id.textViewMessage);
            textViewMessage.setTypeface(tbold);


            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Retry shows the loading row, starts a new pass (initialize has just cleared
                    // busy) and removes the message.
                    initialize();
                    requestData();
                    closeMessage();
                }
            });

            // Looked up from the current fragment view; if there is no view this throws, and the
            // catch logs it.
            RelativeLayout layout = (RelativeLayout)getView().findViewById(R.id.relativeLayoutContainerMessage);
            layout.addView(message);
        }
        catch (Exception e)
        {
            Utility.LogException("ShowMessage", e);
        }

        busy=false;
        empty=false;
    }

    private void closeMessage()
    {
        // A detached message is left as it is. An attached one is removed and dropped, so the next
        // showMessage inflates a fresh one.
        if(message != null)
        {
            if(message.getParent()!=null)
            {
                ((ViewGroup)message.getParent()).removeView(message);
                message=null;
            }
        }
    }

    private boolean isMessageShowing()
    {
        if(message != null)
        {
            return message.getParent()!=null;
        }
        return false;
    }

    //REQUEST DATA
    private void requestData()
    {
        // Drops the call while a pass is running; ProcessDataTask, showMessage or initialize clear
        // busy.
        if(busy){ return; }

        if(listView!=null)
        {
            // Undoes the INVISIBLE that GetDataTask's fallback sets when no rows could be shown.
            listView.setVisibility(View.VISIBLE);
        }
        // Raised here, before the task starts, so a refresh right after it is dropped.
        busy = true;
        //PROCESS DATA
        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.HONEYCOMB_MR1) { new GetDataTask().execute();  }
        else { new GetDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); }
    }

    private void showOfflineMusic(Context context)
    {
        // Fallback list when the history is empty or failed: a section 3 header plus every stored
        // song, then ProcessDataTask. That task removes section 3 rows and appends the header and
        // songs again, so the list ends with a single section 3 group.
        customFields.clear();
        //ADD HEADER TO NEW COLLECTION
        RootObject header = new RootObject();
        header.celltype = Utility.CELLTYPE_HEADERPLAY;
        header.identity = 3;
        header.section = 3;
        header.title = context.getResources().getString(R.string.header_downloads);
        header.subtext = context.getResources().getString(R.string.header_play);
        customFields.add(header);
        customFields.addAll(allLocalMusic);

        new ProcessDataTask(order).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Shows the alert_offline_history toast with the offline list.
        Toast.makeText(getContext(),R.string.alert_offline_history, Toast.LENGTH_LONG).show();
    }

    public void orderChange()
    {
        // Flips between the two orders, updates the icon, stores the choice and regroups the
        // current rows without reloading them; it runs even while busy.
        if(order.equals(Utility.ORDER_LETTER))
        {
            order = Utility.ORDER_DATE;
        }
        else
        {
            order = Utility.ORDER_LETTER;
        }
        refreshOrder();
        Utility.setSharedPreference(getContext(), Utility.PREFERENCES_OPTIONS_DOWNLOADORDER, order);
        new ProcessDataTask(order).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.equals(listView))
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            // Only song rows offer options; headers and letter rows get no menu items from here.
            if(((RootObject)listView.getItemAtPosition(info.position)).celltype.equals(Utility.CELLTYPE_SONGOBJECT))
            {
                ((SongObject)listView.getItemAtPosition(info.position)).showSongOptions(this, menu);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Context menu selections are offered to fragments in turn until one returns true, so only
        // the fragment the user sees handles them.
        if(!getUserVisibleHint()){ return false; }
        try
        {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if(fm!=null)
            {
                if(fm.getFragments().size()>0)
                {
                    // Returning false when the top fragment is a FragmentHistory leaves the item
                    // for that fragment.
                    boolean fragmentWasReplaced = fm.getFragments().get(fm.getFragments().size() - 1) instanceof FragmentHistory;
                    if(fragmentWasReplaced){ return false; }
                }
            }
        }
        catch (Exception e){}

        Utility.EldaRexLog("w", "onContextItemSelected", "CALL");

        try
        {
            //NO MENU INFO: FIND THE SONG STORED FOR THE CONTEXT MENU IN THE COLLECTION
            if((menuItem.getMenuInfo()==null)&&(menuItem.getActionView()==null))
            {
                // Uses the last collection row in the list. The identity to match comes from the
                // CONTEXT_MENU_SONGIDENTITY preference, and an empty or "0" value matches nothing.
                CollectionObject collectionObject = null;
                for(int i=0; i<customFields.size(); i++)
                {
                    if(((RootObject)customFields.get(i)).celltype.equals(Utility.CELLTYPE_COLLECTIONOBJECT))
                    {
                        collectionObject = (CollectionObject)customFields.get(i);
                    }
                }

                for(int i=0; i<collectionObject.objects.size(); i++)
                {
                    SongObject object = collectionObject.objects.get(i);
                    String identity = Utility.getSharedPreference(context, Utility.CONTEXT_MENU_SONGIDENTITY);
                    if(!identity.equals(""))
                    {
                        if(!identity.equals("0"))
                        {
                            if(object.identity==Integer.valueOf(identity))
                            {
                                object.optionSelected(context, menuItem);
                                // Returns once the matching song handles the item; otherwise
                                // execution falls through to the adapter menu info below.
                                return true;
                            }
                        }
                    }
                }
            }

            //APPLY FOR MENU CONTEXT SONG, PLAYLIST, OR COLLECTION
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();

            if(((RootObject)listView.getItemAtPosition(info.position)).celltype.equals(Utility.CELLTYPE_SONGOBJECT))
            {
                ((SongObject)listView.getItemAtPosition(info.position)).optionSelected(context, menuItem);
            }
        }
        catch (Exception e)
        {
            Utility.LogException("onContextItemSelected", e);
        }
        // Returns true even when handling threw, so the item is not offered to other fragments
        // after this.
        return true;
    }

    /**
     * Final stage: rebuilds the rows in a copy. It drops history and stored-song rows, then
     * appends the stored-song group followed by the history group ordered by letter or date. On
     * the UI thread the copy replaces customFields, and busy and the refresh spinner are cleared.
     */
    private class ProcessDataTask extends AsyncTask<Void, Void, String>
    {
        private String order;
        // The rows are rebuilt in this copy, off the UI thread, and put in place in onPostExecute.
        private ArrayList<Object> fields;
        public ProcessDataTask(String order)
        {
            this.order=order;
        }

        @Override
        protected void onPreExecute()
        {
            busy = true;
            // Copied here on the UI thread before doInBackground edits it; if customFields is
            // null, fields stays null and nothing is replaced.
            if(customFields!=null){ fields = new ArrayList<>(customFields); }
        }

        @Override
        protected String doInBackground(Void... params)
        {
            Context context = getContext();
            // Each early exit still returns "success", so onPostExecute publishes and clears busy.
            if(context == null) { return "success"; }
            if(fields==null){ return "success"; }
            if(fields.size()==0) { return "success"; }

            try
            {
                ArrayList<SongObject> songs = new ArrayList<>();

                //DELETE HISTORY SONGS
                for(int i=0; i<fields.size(); i++)
                {
                    // History rows (section 2) are pulled out: their songs are kept in songs for
                    // regrouping, and their headers and letter rows are discarded. Stored-song
                    // rows (section 3) are dropped and re-added below. Downloading rows (section
                    // 1) stay at the top.
                    if(((RootObject)fields.get(i)).section == 2)
                    {
                        if(((RootObject)fields.get(i)).celltype.equals(Utility.CELLTYPE_SONGOBJECT))
                        {
                            songs.add((SongObject)fields.get(i));
                        }
                        fields.remove(i);
                        i--;
                    }
                    else if(((RootObject)fields.get(i)).section == 3)
                    {
                        fields.remove(i);
                        i--;
                    }
                }

                // The stored-song group comes before the history group.
                if(allLocalMusic.size()>0)
                {
                    RootObject root = new RootObject();
                    root.celltype = Utility.CELLTYPE_HEADERPLAY;
                    root.identity = 3;
                    root.section = 3;
                    root.title = getContext().getResources().getString(R.string.header_downloads);
                    root.subtext = getContext().getResources().getString(R.string.header_play);
                    fields.add(root);
                    fields.addAll(allLocalMusic);
                }

                //COLLECTION HISTORY EXISTS
                if(songs.size()>0)
                {
                    //HEADER
                    RootObject root = new RootObject();
                    root.celltype = Utility.CELLTYPE_HEADERPLAY;
                    root.identity = 2;
                    root.section = 2;
                    root.title = context.getResources().getString(R.string.header_history);
                    root.subtext = context.getResources().getString(R.string.header_play);
                    fields.add(root);

                    if(order.equals(Utility.ORDER_LETTER))
                    {
                        //LETTERS
                        String[] alphabet = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
                        // Letters are visited in order. Each song goes under the first entry that
                        // equals its uppercased, accent-replaced first title character, and a
                        // letter row is added only before that letter's first song. Example:
                        // titles Beta, Alfa, Azul give A, Alfa, Azul, B, Beta.
                        for(int i=0; i<alphabet.length; i++)
                        {
                            String letter = alphabet[i];
                            boolean saved = false;

                            //CYCLE FOR SEARCHING THE TITTLE LETTER
                            for(int j=0; j<songs.size(); j++)
                            {
                                SongObject object = songs.get(j);
                                if(letter.equals(Utility.replaceAccentsOfString(object.title.substring(0, 1).toUpperCase())))
                                {
                                    if(!saved)
                                    {
                                        //ADD NEW LETTER
                                        RootObject title = new RootObject();
                                        title.celltype = Utility.CELLTYPE_LETTER;
                                        title.identity = i;
                                        title.title = letter;
                                        title.section = root.section;
                                        fields.add(title);
                                        saved=true;
                                    }

                                    //ADD NEW SONG
                                    fields.add(object);
                                    // Removing the matched song and stepping j back keeps the scan
                                    // on the next song and leaves only unmatched songs for the
                                    // trailing group.
                                    songs.remove(object);
                                    j--;
                                }
                            }
                        }

                        //IF LEFT ANY SONG INSIDE, IS A NUMBER
                        if(songs.size()>0)
                        {
                            // Songs that matched no entry, such as titles starting with a digit,
                            // all go under one final "#" row in their remaining order.
                            RootObject title = new RootObject();
                            title.celltype = Utility.CELLTYPE_LETTER;
                            title.identity = 27;
                            title.title = "#";
                            title.section = root.section;
                            fields.add(title);
                            fields.addAll(songs);
                        }
                    }

                    else if(order.equals(Utility.ORDER_DATE))
                    {
                        //DATE
                        SongObject[] songsArray = new SongObject[songs.size()];

                        // Each song is placed at the index given by its order field, so orders
                        // must run from 0 to the number of history songs minus one with no
                        // repeats; the cloud receiver keeps them contiguous.
                        for(int i=0; i<songs.size(); i++)
                        {
                            SongObject object = songs.get(i);
                            songsArray[object.order]=object;
                        }

                        String sinceLastString = "";
                        for(int i=0; i<songsArray.length; i++)
                        {
                            SongObject object = songsArray[i];

                            String dateLastPlayed = object.date;

                            //CONVERT DATE FOR MOBILE
                            if(dateLastPlayed.length()>10)
                            {
                                // A date longer than ten characters keeps only its yyyy-MM-dd part
                                // and is set to midnight at offset +0000, which matches the format
                                // below.
                                dateLastPlayed= dateLastPlayed.substring(0, 10)+" 00:00:00 +0000";
                            }

                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
                            Date timeDateLastPlayed=null;
                            try { timeDateLastPlayed = format.parse(dateLastPlayed); }
                            catch (ParseException e) { e.printStackTrace(); }

                            Calendar c = Calendar.getInstance();
                            SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd");
                            // Today is built the same way, so both values are compared at midnight
                            // with offset +0000.
                            String todayDateString = dfDate.format(c.getTime())+" 00:00:00 +0000";
                            SimpleDateFormat SDFDateToday = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
                            Date today = null;
                            try { today = SDFDateToday.parse(todayDateString); }
                            catch (ParseException e)  { e.printStackTrace(); }

                            String sinceLast = Utility.SinceDifference(context, timeDateLastPlayed, today);

                            // A new group row is added only when the label differs from the
                            // previous song's, so consecutive songs with the same label share one
                            // row. Example: labels X, X, Y give X, song, song, Y, song.
                            if(!sinceLast.equals(sinceLastString))
                            {
                                RootObject title = new RootObject();
                                title.identity = i;
                                title.celltype = Utility.CELLTYPE_LETTER;
                                title.title = sinceLast;
                                title.section = root.section;
                                fields.add(title);
                                sinceLastString = sinceLast;
                            }

                            // Songs are tagged section 2 so the next pass recognises them as
                            // history again.
                            object.section = root.section;
                            fields.add(object);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Utility.LogException("ProccessData", e);
            }
            return "success";
        }

        @Override
        protected void onPostExecute(String result)
        {
            if(result.equals("success"))
            {
                try
                {
                    // onPostExecute already runs on the UI thread, so runOnUiThread runs the block
                    // at once. With no activity the call throws and the update is skipped.
                    getActivity().runOnUiThread(new Runnable(){@Override public void run()
                    {
                        if(fields!=null){ customFields.clear(); customFields.addAll(fields); }
                        loadDataInsideListView();
                        // An empty result sets empty, so showMessage picks the no-downloads text.
                        if(customFields.size() == 0) { empty=true;   showMessage();  }
                        else{ closeMessage(); }
                        if(swipeRefreshLayout!=null){  swipeRefreshLayout.setRefreshing(false); }
                        busy = false;
                    }});
                }
                catch (Exception e){}
            }
        }
    }

    /**
     * First stage: asks Utility.DataFromHistory for the user's history in the background and maps
     * the outcome to "success", "empty" or "error".
     */
    private class GetDataTask extends AsyncTask<Void, Void, String>
    {
        private ArrayList<Object> response;

        public GetDataTask(){}

        @Override
        protected String doInBackground(Void... voids)
        {
            Context context = getContext();
            if(context==null) { return "error"; }

            Integer userId = Integer.valueOf(Utility.getUserId(context));
            response = Utility.DataFromHistory(userId, 2);

            // A null response gives "error" and a list with no rows gives "empty"; a detached
            // fragment also gives "error" and leaves response null.
            if(response!=null)
            {
                if(response.size()==0)
                {
                    return "empty";
                }
                else
                {
                    return "success";

                }
            }
            else
            {
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result)
        {
            // customFields is changed here, on the UI thread that draws it, and cleared only when
            // the history request returned a list, so on error the current rows stay until the
            // fallback below replaces them.
            if(response!=null)
            {
                customFields.clear();
                customFields.addAll(response);
            }
            try
            {
                if(result.equals("success"))
                {
                    // History rows go through the status pass next.
                    new GetLocalSongStatus().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else if(result.equals("empty"))
                {
                    // After an 800 ms delay on the main thread, stored songs are read. If any
                    // exist they are shown alone; otherwise the list is hidden and the
                    // no-downloads message is shown.
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            loadLocalMusic();
                            Context context = getContext();
                            if((allLocalMusic.size()>0)&&(context!=null))
                            {
                                showOfflineMusic(context);
                            }
                            else
                            {
                                if(listView != null) { listView.setVisibility(View.INVISIBLE); }
                                empty=true;
                                showMessage();
                            }
                        }
                    }, 800);
                }
                else
                {
                    // Failure path: the same fallback as the empty case, but empty stays false, so
                    // the message shows the no-connection text.
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            loadLocalMusic();
                            Context context = getContext();
                            if((allLocalMusic.size()>0)&&(context!=null))
                            {
                                showOfflineMusic(context);
                            }
                            else
                            {
                                if(listView != null) { listView.setVisibility(View.INVISIBLE); }
                                showMessage();
                            }
                        }
                    }, 800);
                }
            }
            catch (Exception e){}
        }
    }
}
