/*
 * Shows the user's listening history in a list and keeps each song row's download status in step
 * with the music downloader and the local song database. On first creation it shows a loading row
 * and runs GetDataTask, which fetches history off the UI thread, replaces the rows, inserts ads,
 * and then starts GetLocalSongStatus; that task marks rows as downloading or offline and appends a
 * "downloading" header when the queue is not empty. A shared busy flag lets only one load chain
 * run at a time: requestData and GetLocalSongStatus raise it, and the last onPostExecute of each
 * chain clears it. Local broadcasts and downloader callbacks either rerun the status pass or patch
 * matching rows, and the rows plus the message state are saved and restored across recreation.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.eldarex.alofokeplay.R;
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

import java.util.ArrayList;

/**
 * Implements EldaRexInstanceEventListener so that the InstanceStateManager built in onCreate can
 * hand restored rows back through OnRestoreComplete.
 */
public class FragmentHistory extends Fragment implements EldaRexInstanceEventListener{

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The inflated message view counts as showing only while it has a parent, and closeMessage
     * sets it to null after removing it.
     */
    private View message;
    private Context context;
    /**
     * The rows shown in the list, each cast to RootObject and told apart by celltype. The adapter
     * is filled from this same list, and both tasks and the download callbacks edit it in place.
     */
    private ArrayList<Object> customFields;
    private FieldsAdapter fieldsAdapter;
    private ListView listView;
    /**
     * True while a history fetch or a status pass runs; requestData returns at once while it is
     * set.
     */
    private boolean busy;
    /**
     * Built in onCreate with the class's simple name. It saves the rows in onSaveInstanceState and
     * restores them after recreation.
     */
    private InstanceStateManager instanceStateManager;
    private EldaRexDownloadListener downloadListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context is cached because view callbacks, receivers and tasks below read this field;
        // onDestroy sets it to null.
        context = getContext();
        // Passing this makes the fragment the listener that receives OnRestoreComplete.
        instanceStateManager = new InstanceStateManager(context,this.getClass().getSimpleName(),this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        listView = (ListView) rootView.findViewById(R.id.listView);

        // Listeners, the receiver and the download listener are all set up before any data is
        // loaded, so results from the first fetch or status pass can already reach the list.
        initializeListViewListeners();
        initializeBroadcastReceivers();
        initializeDownloadListener();

        // A fresh start shows the loading row and fetches. A recreation instead takes the saved
        // message state and the stored rows, without fetching again.
        if(savedInstanceState == null){
            initialize();
        }else{
            Utility.EldaRexLog("d","onCreateView","savedInstanceState success");
            restoreFromSavedInstanceState(savedInstanceState);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Each listener is detached before its view reference is dropped, so the destroyed
        // fragment keeps no views or context.
        context = null;
        message = null;
        if(instanceStateManager != null){
            instanceStateManager.setEldaRexInstanceEventListener(null);
        }
        instanceStateManager = null;
        if(listView != null){
            listView.setOnItemClickListener(null);
            unregisterForContextMenu(listView);
        }
        listView = null;
        if(swipeRefreshLayout != null){
            swipeRefreshLayout.setOnRefreshListener(null);
        }
        swipeRefreshLayout = null;
        // The adapter gets its own destroy call before the field is dropped.
        if(fieldsAdapter != null){
            fieldsAdapter.destroy();
        }
        fieldsAdapter = null;
        // Removes the receiver and the download listener added during view creation, so broadcasts
        // and downloader callbacks stop reaching this fragment.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(songObjectDeleteReceiver);
        Utility.getMusicDownloaderInstance(getContext()).removeEldaRexDownloadListener(downloadListener);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utility.EldaRexLog("d","onSaveInstanceState","Called");
        // Nothing is saved before the row list exists. The bundle records only whether the message
        // is shown, as "show" or "hide", while the rows themselves go to the instance state
        // manager.
        if(customFields != null){
            instanceStateManager.saveInstanceStateIntoDataBase(customFields);
            outState.putString("message", (isMessageShowing()) ? "show" : "hide");
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        Utility.EldaRexLog("d","onViewStateRestored","Called");
        super.onViewStateRestored(savedInstanceState);
        // Runs the same restore as onCreateView. The size check inside stops a second call from
        // reloading rows that are already present.
        restoreFromSavedInstanceState(savedInstanceState);
    }

    /**
     * Rebuilds the screen after recreation. If rows are already in memory, nothing changes;
     * otherwise the message view is shown or closed as saved, and a row restore is started. Any
     * exception, for example from a null bundle or a missing "message" key, is logged and the
     * method returns.
     */
    private void restoreFromSavedInstanceState(Bundle savedInstanceState){
        try{
            if(customFields == null) customFields = new ArrayList<>();
            if(customFields.size() > 0){
                Utility.EldaRexLog("d","restoreFromSavedInstanceState","Fields already loaded");
                //Fields already loaded
            }else{
                if(savedInstanceState.getString("message").equals("show")){
                    showMessage();
                }else{
                    closeMessage();
                }
                // While busy, no restore is started, and the running load fills the list instead.
                if(!busy) instanceStateManager.restoreInstanceStateFromDataBase();
            }
        }catch (Exception e){
            Utility.LogException("restoreFromSavedInstanceState",e);
        }
    }

    @Override
    public void OnRestoreComplete(ArrayList<Object> objects) {
        // Restored rows are added only into an empty list, so rows loaded in the meantime are not
        // doubled; a restore that arrives after rows exist is dropped.
        if(customFields.size() == 0){
            customFields.addAll(objects);
            loadDataInsideListView();
        }
    }

    /**
     * Resets the list to a single loading row with identity 1, shows it, clears busy and starts a
     * fetch. Because busy is cleared first, requestData always starts the fetch from here, even if
     * an earlier load left the flag set.
     */
    private void initialize(){
        if(customFields == null) customFields = new ArrayList<>();
        customFields.clear();

        RootObject rootObject = new RootObject();
        rootObject.celltype = Utility.CELLTYPE_LOADING;
        rootObject.identity = 1;
        customFields.add(rootObject);
        loadDataInsideListView();

        busy = false;
        requestData();
    }

    private void initializeListViewListeners(){
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                // Clicks at positions beyond the row list are ignored.
                if (position >= customFields.size()) {
                    return;
                }
                // Only song rows start playback. The helpers receive the clicked position and the
                // whole row list, and from them build the playlist and the index within it.
                if (((RootObject) customFields.get(position)).celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {
                    Intent intent = new Intent(context, PlayerService.class);
                    intent.putExtra("action",PlayerService.ACTION_PLAY_QUEUE);
                    // The playlist goes through the application's setData under the key
                    // "playlist", and the intent carries setData's return value rather than the
                    // list itself.
                    intent.putExtra("playlist",AlofokePlayApplication.getInstance().setData("playlist",Utility.getNormalizePlaylist(position,customFields)));
                    intent.putExtra("index",Utility.getNormalizeIndex(position,customFields));
                    intent.putExtra("title", getContext().getResources().getString(R.string.word_history));
                    context.startService(intent);
                }
            }
        });
        // Pull to refresh refetches history, and requestData drops the request while a load is
        // running.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestData();
            }
        });
    }

    /**
     * Creates the adapter over the shared row list on first use and only refills it after that.
     * The list view is made visible on each call because the empty and error paths hide it.
     */
    private void loadDataInsideListView() {
        try {
            listView.setVisibility(View.VISIBLE);
            if (fieldsAdapter == null) {
                fieldsAdapter = new FieldsAdapter(this,customFields);
                listView.setAdapter(fieldsAdapter);
            } else {
                fieldsAdapter.refill(customFields);
            }
        } catch (Exception e) {
            Utility.LogException("loadDataInsideListView",e);
        }
    }

    private void initializeBroadcastReceivers(){
        LocalBroadcastManager.getInstance(context).registerReceiver(songObjectDeleteReceiver, new IntentFilter("songObjectDeleteReceiver"));
    }

    private View getSelectView(SongObject songObject){
        View view = null;
        if(fieldsAdapter != null){
            for(int i = listView.getFirstVisiblePosition(); i < fieldsAdapter.getCustomFields().size() && i < (listView.getFirstVisiblePosition() + listView.getChildCount()); i++){
                RootObject rootObject = (RootObject) fieldsAdapter.getCustomFields().get(i);
                if(rootObject.celltype.equals(Utility.CELLTYPE_SONGOBJECT)){
                    if(rootObject.identity == songObject.identity){
                        view = listView.getChildAt(i);
                        if(view != null) break;
                    }
                }
            }
        }
        return view;
    }

    /**
     * Reacts to local broadcasts with the action "songObjectDeleteReceiver". When a song extra is
     * present and not null it reruns the whole status pass, so the song's own fields are not read
     * here.
     */
    private BroadcastReceiver songObjectDeleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utility.EldaRexLog("d","onReceive","songObjectDeleteReceiver");
            if(intent != null && intent.getExtras() != null && intent.getExtras().containsKey("songObject")){
                SongObject songObject = intent.getExtras().getParcelable("songObject");
                if(songObject != null){
                    new GetLocalSongStatus().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    };

    private void initializeDownloadListener(){
        // Complete and error rerun the full status pass, while add and cancel update the matching
        // rows in place.
        // Kept so onDestroy can remove it.
        Utility.getMusicDownloaderInstance(context).addEldaRexDownloadListener(downloadListener = new EldaRexDownloadListener() {
            @Override
            public void OnDownloadComplete(Object object) {
                new GetLocalSongStatus().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void OnDownloadError(Object object) {
                new GetLocalSongStatus().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void OnDownloadCancel(Object object) {
                if(object != null){
                    RootObject rootObject = (RootObject) object;
                    if(rootObject.celltype.equals(Utility.CELLTYPE_SONGOBJECT)){
                        boolean changeDetected = false;
                        // Every song row with this identity is updated, not just the first, and the
                        // list is redrawn only when at least one row matched.
                        for(int i = 0; i < customFields.size(); i++) {
                            if (((RootObject) customFields.get(i)).celltype.equals(Utility.CELLTYPE_SONGOBJECT) && ((RootObject) customFields.get(i)).identity == rootObject.identity) {
                                SongObject songObject = (SongObject) customFields.get(i);
                                // A cancelled download returns the row to online, the same status
                                // the status pass gives a song with no queue entry and no local
                                // copy.
                                songObject.status = Utility.SONG_STATUS_ONLINE;
                                changeDetected = true;
                            }
                        }
                        if(changeDetected){
                            loadDataInsideListView();
                        }
                    }
                }
            }

            @Override
            public void OnDownloadProgressChange(Object object, int progress) {

            }

            @Override
            public void OnDownloadAdd(Object object) {
                // Mirrors the cancel case but marks the matching rows as downloading. Every
                // matching row is updated, then the list is redrawn once.
                if(object != null){
                    RootObject rootObject = (RootObject) object;
                    if(rootObject.celltype.equals(Utility.CELLTYPE_SONGOBJECT)){
                        boolean changeDetected = false;
                        for(int i = 0; i < customFields.size(); i++) {
                            if (((RootObject) customFields.get(i)).celltype.equals(Utility.CELLTYPE_SONGOBJECT) && ((RootObject) customFields.get(i)).identity == rootObject.identity) {
                                SongObject songObject = (SongObject) customFields.get(i);
                                songObject.status = Utility.SONG_STATUS_DOWNLOADING;
                                changeDetected = true;
                            }
                        }
                        if(changeDetected){
                            loadDataInsideListView();
                        }
                    }
                }
            }
        });
    }

    /**
     * Starts a history fetch unless a fetch or a status pass is already running.
     */
    private void requestData() {
        if(busy){
            return;
        }
        if(listView != null) listView.setVisibility(View.VISIBLE);
        // Raised here, before the load starts, so a refresh right after it starts nothing new.
        busy = true;
        // On API 11 and below, plain execute is used. Newer versions run the task on the thread
        // pool explicitly, so it does not wait behind other tasks on the default serial executor.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
            new GetDataTask().execute();
        } else {
            new GetDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void showMessage(){
        showMessage(null);
    }

    /**
     * Inflates and adds the message view unless one is already attached. A null message gives the
     * no-connection text with the action container shown, and "empty" gives the no-downloads text
     * with that container hidden. Any other string keeps the layout's own texts.
     */
    private void showMessage(String msg){
        if(message != null && message.getParent() != null){
            return;
        }
        try{
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            message = inflater.inflate(R.layout.view_message, null);
            ImageView imageViewIcon = (ImageView) message.findViewById(R.id.imageViewControl);
            TextView textViewTitle = (TextView) message.findViewById(R.id.textViewTitle);
            TextView textViewSubTitle = (TextView) message.findViewById(R.id.textViewSubTitle);

            Typeface font = Typeface.createFromAsset(context.getAssets(),"fonts/centurygothic.ttf");
            textViewTitle.setTypeface(font);
            textViewSubTitle.setTypeface(font);

            ImageButton imageButtonAction = (ImageButton) message.findViewById(R.id.buttonAction);
            RelativeLayout relativeLayoutContainer = (RelativeLayout) message.findViewById(R.id.relativeLayoutContainer);

            if(msg == null){
                //No connection
                textViewTitle.setText(R.string.message_noconnection_title);
                textViewSubTitle.setText(R.string.message_noconnection_text);
                relativeLayoutContainer.setVisibility(View.VISIBLE);
            }else if(msg.equals("empty")){
                //Empty downloads
                textViewTitle.setText(R.string.message_nodownloads_title);
                textViewSubTitle.setText(R.string.message_nodownloads_text);
                relativeLayoutContainer.setVisibility(View.GONE);
            }

            imageViewIcon.setImageResource(R.drawable.sinred);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            message.setLayoutParams(params);

            TextView text = (TextView) message.findViewById(R.id.textViewMessage);
            text.setTypeface(font);

            // The action button restarts loading from the loading row and removes the message.
            imageButtonAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    initialize();
                    closeMessage();
                }
            });
            // The message is added to a container inside the fragment's own view. If that view is
            // gone, the exception is logged and nothing is shown.
            RelativeLayout relativeLayoutContainerMessage = (RelativeLayout) getView().findViewById(R.id.relativeLayoutContainerMessage);
            relativeLayoutContainerMessage.addView(message);
        }catch (Exception e){
            Utility.LogException("ShowMessage",e);
        }
    }

    private void closeMessage(){
        // The message is detached only while it is attached. Setting it to null afterwards makes
        // isMessageShowing report false and lets showMessage inflate a new one.
        if(message != null && message.getParent() != null){
            ((ViewGroup) message.getParent()).removeView(message);
            message = null;
        }
    }

    private boolean isMessageShowing(){
        return message != null && message.getParent() != null;
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only song rows get a menu, and the song fills it through showSongOptions.
        if (v.equals(listView)) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            RootObject rootObject = (RootObject) listView.getItemAtPosition(info.position);
            if (rootObject.celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {
                ((SongObject) listView.getItemAtPosition(info.position)).showSongOptions(context,menu);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A fragment that is not visible to the user returns false, so the same selection can go
        // on to another fragment's handler.
        if(!this.getUserVisibleHint()){
            return false;
        }
        Utility.EldaRexLog("w","onContextItemSelected","CALL");
        try{
            // An item with neither menu info nor an action view is treated as coming from inside a
            // collection row. The last collection row in the list is used, and the song in it
            // whose identity equals the one stored in shared preferences handles the choice. A
            // stored value of "" or "0" matches no song.
            if(item.getMenuInfo() == null && item.getActionView() == null){
                CollectionObject collectionObject = null;
                for(int i=0;i<customFields.size();i++){
                    if(((RootObject) customFields.get(i)).celltype.equals(Utility.CELLTYPE_COLLECTIONOBJECT)){
                        collectionObject = (CollectionObject) customFields.get(i);
                    }
                }
                for(int i=0;i<collectionObject.objects.size();i++){
                    SongObject songObject = collectionObject.objects.get(i);
                    String contextMenuIdentity = Utility.getSharedPreference(context, Utility.CONTEXT_MENU_SONGIDENTITY);
                    if (!contextMenuIdentity.equals("") && !contextMenuIdentity.equals("0") && songObject.identity == Integer.valueOf(contextMenuIdentity)) {
                        songObject.optionSelected(context,item);
                        return true;
                    }
                }
            }
            // Otherwise the adapter position from the menu info picks the row, and only song rows
            // act on the item.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            RootObject rootObject = (RootObject) listView.getItemAtPosition(info.position);
            if (rootObject.celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {
                ((SongObject) listView.getItemAtPosition(info.position)).optionSelected(context,item);
            }
        }catch (Exception e){
            Utility.LogException("onContextItemSelected",e);
        }
        // Returns true even when no row handled the item or an exception was logged.
        return true;
    }

    /**
     * Recomputes song statuses off the UI thread, from two sources in order: queued downloads mark
     * rows as downloading, then the local song database marks them offline, so a song found in
     * both ends up offline. For example, with queue [7] and database rows [7, 9], row 7 becomes
     * downloading and then offline, row 9 becomes offline, and every other song stays online.
     */
    private class GetLocalSongStatus extends AsyncTask<Void, Void, String> {
        /**
         * Set only when the download queue is non-empty, so onPostExecute adds a header only in
         * that case.
         */
        private RootObject header;

        @Override
        protected void onPreExecute() {
            // Set as the pass starts, so requestData ignores refreshes until onPostExecute clears it.
            busy = true;
        }

        protected String doInBackground(Void... args) {
            try{
                MusicDownloader musicDown = Utility.getMusicDownloaderInstance(context);
                // Rows an earlier pass marked go back to online first, so a deleted song or a
                // failed download does not keep its old status.
                for(int a=0;a<customFields.size();a++) {
                    if (((RootObject) customFields.get(a)).celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {
                        SongObject rowSong = (SongObject) customFields.get(a);
                        if (Utility.SONG_STATUS_DOWNLOADING.equals(rowSong.status) || Utility.SONG_STATUS_OFFLINE.equals(rowSong.status)) {
                            rowSong.status = Utility.SONG_STATUS_ONLINE;
                        }
                    }
                }
                if(musicDown.getDownloadQueue() != null && musicDown.getDownloadQueue().size() > 0){
                    RootObject rootObject = new RootObject();
                    rootObject.celltype = Utility.CELLTYPE_HEADERSIMPLE;
                    rootObject.identity = 1;
                    rootObject.title = getContext().getResources().getString(R.string.header_downloading);
                    header = rootObject;
                    // For each queued song, only the first row with its identity is marked,
                    // because of the break.
                    for(int i=0;i<musicDown.getDownloadQueue().size();i++) {
                        SongObject songObject = musicDown.getDownloadQueue().get(i);
                        for(int a=0;a<customFields.size();a++) {
                            if (((RootObject) customFields.get(a)).celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {
                                SongObject rowSong = (SongObject) customFields.get(a);
                                if (rowSong.identity == songObject.identity) {
                                    rowSong.status = Utility.SONG_STATUS_DOWNLOADING;
                                    break;
                                }
                            }
                        }
                    }
                }
            }catch (Exception e){
                Utility.LogException("GetLocalSongStatus - musicDownloader",e);
            }

            try{
                Cursor cursor = Utility.getDataBaseInstance(context).songsFromDataBase();
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // The identity is read from column index 4 of each database row, and again
                        // only the first matching row is marked offline.
                        int identity = cursor.getInt(4);
                        for(int a=0;a<customFields.size();a++) {
                            if (((RootObject) customFields.get(a)).celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {
                                SongObject rowSong = (SongObject) customFields.get(a);
                                if (rowSong.identity == identity) {
                                    rowSong.status = Utility.SONG_STATUS_OFFLINE;
                                    break;
                                }
                            }
                        }
                    }
                }
                cursor.close();
            }catch (Exception e){
                Utility.LogException("GetLocalSongStatus - songsFromDataBase",e);
            }
            // The result is always "success", so onPostExecute always closes the message and
            // redraws; failures in either step are only logged.
            return "success";
        }

        protected void onPostExecute(String result) {
            // The "downloading" header goes at the end of the list here, on the UI thread that
            // draws it, in place of the one an earlier pass added.
            if(customFields.size() > 0 && ((RootObject) customFields.get(customFields.size() - 1)).celltype.equals(Utility.CELLTYPE_HEADERSIMPLE)){
                customFields.remove(customFields.size() - 1);
            }
            if(header != null) customFields.add(header);
            if (result.equals("success")) {
                closeMessage();
                loadDataInsideListView();
            }
            if(swipeRefreshLayout != null){
                swipeRefreshLayout.setRefreshing(false);
            }
            // Clearing busy here also ends the chain that requestData started when GetDataTask
            // succeeded.
            busy = false;
        }
    }

    private class GetDataTask extends AsyncTask<Void, Void, String> {
        /**
         * Rows fetched in the background; null means the fetch failed.
         */
        private ArrayList<Object> data;

        protected String doInBackground(Void... args) {
            String id = Utility.getUserId(getContext());
            data = Utility.DataFromHistory(Integer.valueOf(id), 2);
            // The result string selects the follow-up step in onPostExecute: null data gives
            // "error", zero rows give "empty", and anything else gives "success".
            if (data != null) {
                if(data.size() == 0){
                    return "empty";
                }
                return "success";
            } else {
                return "error";
            }
        }

        protected void onPostExecute(String result) {
            // The list is changed here, on the UI thread that draws it, and cleared only when data
            // arrived. On "error" the previous rows, such as the loading row, stay in place.
            if (data != null) {
                customFields.clear();
                customFields.addAll(data);
                // Ads are inserted only into a non-empty list, at a frequency of
                // Utility.ADS_FREQUENCY plus 3.
                if (data.size() > 0) Utility.getAdsManagerInstance(context).insertAdsInsideList(customFields,Utility.ADS_FREQUENCY + 3);
            }

            // On success, busy stays set because GetLocalSongStatus runs next and clears it when
            // it finishes.
            if (result.equals("success")) {
                new GetLocalSongStatus().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }else if(result.equals("empty")){
                // Both non-success results wait 800 ms, then hide the list and show a message:
                // "empty" shows the no-downloads text, and "error" shows the no-connection text
                // with the action button that calls initialize.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(listView != null) {
                            listView.setVisibility(View.INVISIBLE);
                        }
                        showMessage("empty");
                    }
                }, 800);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(listView != null) {
                            listView.setVisibility(View.INVISIBLE);
                        }
                        showMessage();
                    }
                }, 800);
            }

            // Without a status pass to follow, this task ends the chain itself by stopping the
            // refresh spinner and clearing busy.
            if(!result.equals("success")){
                if(swipeRefreshLayout != null){
                    swipeRefreshLayout.setRefreshing(false);
                }
                busy = false;
            }
        }
    }
}
