/*
 * Displays the notifications held in the local database as a list, with a pull-to-refresh gesture
 * and an overlay message for the empty and no-connection cases. On a fresh start, initialize shows
 * a single loading row and runs GetNotificationsTask. That task takes the list from
 * Utility.DataFromUserNewNotifications, stores the items not yet saved, and chains
 * ProcessDataTask. ProcessDataTask rereads every stored notification and replaces customFields,
 * the list shared with FieldsAdapter. The busy flag spans both tasks so only one load runs at a
 * time, and a local "notificationReceived" broadcast triggers a reread. On recreation, the rows
 * come back from the database through InstanceStateManager, and the message visibility comes back
 * from the Bundle.
 */
package com.eldarex.alofokeplay.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import com.eldarex.alofokeplay.utilities.DataBaseManager;
import com.eldarex.alofokeplay.utilities.FieldsAdapter;
import com.eldarex.alofokeplay.utilities.NotificationObject;
import com.eldarex.alofokeplay.utilities.RootObject;
import com.eldarex.alofokeplay.utilities.EldaRexAdapterEventListener;
import com.eldarex.alofokeplay.utilities.EldaRexInstanceEventListener;
import com.eldarex.alofokeplay.utilities.SongObject;
import com.eldarex.alofokeplay.utilities.Utility;

import java.util.ArrayList;

public class FragmentNotifications extends Fragment implements EldaRexAdapterEventListener, EldaRexInstanceEventListener{

    //region GLOBAL FIELDS

    private Context context;
    /**
     * Keyed by this class's simple name, with this fragment as listener, so saved rows come back
     * through OnRestoreComplete.
     */
    private InstanceStateManager instanceStateManager;

    private ListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FieldsAdapter fieldsAdapter;
    /**
     * Row list handed to FieldsAdapter and refilled in place; every row is read as a RootObject to
     * get its celltype, so anything added must be one.
     */
    private ArrayList<Object> customFields;
    /**
     * Set to true in onPreExecute of both tasks and set back to false only at the end of
     * ProcessDataTask.onPostExecute, so it covers a whole fetch-then-read cycle.
     */
    private boolean busy;
    /**
     * Overlay view for the empty or no-connection message; it counts as showing only while
     * attached to a parent.
     */
    private View message;

    //endregion

    //region LIFECYCLE

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        context = getContext();
        instanceStateManager = new InstanceStateManager(context, getClass().getSimpleName(), this);
        // Registered here and unregistered in onDestroy, so the receiver outlives any recreation
        // of the view in between.
        initializeBroadcastReceivers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.fragment_notifications, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipeRefreshLayout);
        listView = (ListView)rootView.findViewById(R.id.listView);
        initializeListViewListeners();
        // A first creation starts a fetch, while a recreation rebuilds rows from the database and
        // the message from the Bundle instead of fetching.
        if(savedInstanceState == null){
            initialize();
        }else{
            Utility.EldaRexLog("d", "onCreateView", "savedInstanceState success");
            restoreFromSavedInstanceState(savedInstanceState);
        }
        return rootView;
    }

    @Override
    public void onStart(){
        super.onStart();
        // Runs each time the fragment starts. Right after a fresh onCreateView, busy is already
        // true because executeOnExecutor runs onPreExecute synchronously on the UI thread, so this
        // call returns at once.
        initialize();
    }

    @Override
    public void onDestroy(){
        this.context = null;
        this.message = null;
        if(this.instanceStateManager != null){this.instanceStateManager.setEldaRexInstanceEventListener(null);}
        this.instanceStateManager = null;
        if (this.listView != null) {this.listView.setOnItemClickListener(null);}
        this.listView = null;
        if (this.swipeRefreshLayout != null) {this.swipeRefreshLayout.setOnRefreshListener(null);}
        this.swipeRefreshLayout = null;
        if(this.fieldsAdapter != null){this.fieldsAdapter.destroy();}
        this.fieldsAdapter = null;
        // Uses getContext() because the context field was set to null above.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.notificationReceived);
        super.onDestroy();
    }

    private void initialize(){
        if(busy){return;}
        // Reuses the same list object because the adapter may already hold it, then replaces the
        // content with one loading row whose identity is 1.
        if (this.customFields == null) { this.customFields = new ArrayList<>();}
        this.customFields.clear();
        RootObject root = new RootObject();
        root.identity = 1;
        root.celltype = Utility.CELLTYPE_LOADING;
        this.customFields.add(root);
        loadDataInsideListView();
        new GetNotificationsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //endregion

    //region LISTVIEW

    private void initializeListViewListeners(){
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                // Ignores clicks past the end of the list, which can happen while the list is
                // being swapped.
                if (position >= customFields.size()) {return;}
                // Only follow-song rows react to a click; they start PlayerService with the row's
                // song and mark the notification as clicked. Other row types do nothing.
                if(((RootObject)customFields.get(position)).celltype.equals(Utility.CELLTYPE_NOTIFICATION_SONG)){
                    final NotificationObject notification = (NotificationObject)customFields.get(position);
                    Intent playerIntent = new Intent(context, PlayerService.class);
                    playerIntent.putExtra("action", PlayerService.ACTION_PLAY_SONG);
                    playerIntent.putExtra("songObject", notification.songObject);
                    context.startService(playerIntent);
                    notification.updateNotificationStatus("clicked");
                }
            }
        });
        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Starts a full fetch, unless a load is running. The refresh spinner is stopped by
                // ProcessDataTask when it finishes.
                if(busy){return;}
                new GetNotificationsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    private void loadDataInsideListView(){
        try{
            this.listView.setVisibility(View.VISIBLE);
            // The adapter is created and attached once; later calls reuse it and pass it the
            // current list through refill.
            if(this.fieldsAdapter == null){
                this.fieldsAdapter = new FieldsAdapter(this, this.customFields);
                this.listView.setAdapter(this.fieldsAdapter);
                this.fieldsAdapter.setEldaRexAdapterEventListener(this);
            }else{
                this.fieldsAdapter.refill(this.customFields);
            }
        }catch(Exception e){
            Utility.LogException("loadDataInsideListView", e);
        }
    }

    //endregion

    //region SAVE/RESTOREINSTANCESTATE

    private void restoreFromSavedInstanceState(Bundle savedInstanceState){
        try{
            if(this.customFields == null){this.customFields = new ArrayList<>();}
            // A non-empty list means this instance kept its rows, so neither the message nor the
            // database restore is applied.
            if(this.customFields.size() > 0){
                Utility.EldaRexLog("d", "restoreFromSavedInstanceState", "Fields already loaded");
            }else{
                String message = savedInstanceState.getString("message");
                if(message.equals("show")){showMessage();}else{closeMessage();}
                // Skips the restore while a load is running, since ProcessDataTask will replace
                // the list when it ends.
                if(!this.busy){
                    this.instanceStateManager.restoreInstanceStateFromDataBase();
                }
            }
        }catch (Exception ex){
            Utility.LogException("restoreFromSavedInstanceState", ex);
        }
    }

    @Override
    public void OnRestoreComplete(ArrayList<Object> customFields) {
        // Applies restored rows only if the list is still empty, so rows that a finished load
        // already put in place are not doubled.
        if (this.customFields.size() == 0) {
            this.customFields.addAll(customFields);
            loadDataInsideListView();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utility.EldaRexLog("d", "onSaveInstanceState", "Called");
        if (customFields != null) {
            // The rows go to the database through InstanceStateManager; the Bundle only gets
            // "show" or "hide" for the message overlay.
            this.instanceStateManager.saveInstanceStateIntoDataBase(this.customFields);
            String message = "";
            if(isMessageShowing()){message = "show";}else{message = "hide";}
            outState.putString("message", message);
        }
        super.onSaveInstanceState(outState);
    }

    //endregion

    //region MESSAGES

    private void showMessage(){
        showMessage(false);
    }

    private void showMessage(boolean isEmptyList){
        // Returns early if a message is already attached, so at most one overlay is in the
        // container.
        if (this.message != null && this.message.getParent() != null) {return;}
        try {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.message = li.inflate(R.layout.view_message, null);
            ImageView image = (ImageView) this.message.findViewById(R.id.imageViewControl);
            TextView title = (TextView) this.message.findViewById(R.id.textViewTitle);
            TextView subtitle = (TextView) this.message.findViewById(R.id.textViewSubTitle);
            Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/centurygothic.ttf");
            title.setTypeface(typeFace);
            subtitle.setTypeface(typeFace);
            RelativeLayout relativeLayoutContainer = (RelativeLayout)this.message.findViewById(R.id.relativeLayoutContainer);
            ImageButton action = (ImageButton)this.message.findViewById(R.id.buttonAction);
            // The no-connection variant shows the retry container and the action button. The
            // empty-list variant hides both.
            if(isEmptyList == false){
                title.setText(R.string.message_noconnection_title);
                subtitle.setText(R.string.message_noconnection_text);
                image.setImageResource(R.drawable.sinred);
                relativeLayoutContainer.setVisibility(View.VISIBLE);
                action.setVisibility(View.VISIBLE);
            }else{
                title.setText(R.string.message_nonotifications_title);
                subtitle.setText(R.string.message_nonotifications_text);
                image.setImageResource(R.drawable.notificaciongrande);
                relativeLayoutContainer.setVisibility(View.GONE);
                action.setVisibility(View.GONE);
            }
            // The overlay fills the whole message container.
            RelativeLayout.LayoutParams parameter = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            this.message.setLayoutParams(parameter);
            // Needs the fragment's view to exist; if it does not, the exception is caught and
            // logged and no message is shown.
            RelativeLayout container = (RelativeLayout)getView().findViewById(R.id.relativeLayoutContainerMessage);
            container.addView(this.message);
        } catch (Exception e) {
            Utility.LogException("ShowMessage", e);
        }
    }

    private void closeMessage(){
        if(this.message != null && this.message.getParent() != null){
            ((ViewGroup)this.message.getParent()).removeView(this.message);
            // Cleared so the next showMessage inflates a new view and isMessageShowing reports
            // false.
            this.message = null;
        }
    }

    private boolean isMessageShowing(){
        if(this.message != null && this.message.getParent() != null){
            return true;
        }else{
            return false;
        }
    }

    //endregion

    //region BROADCAST RECEIVER

    private BroadcastReceiver notificationReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utility.EldaRexLog("d", "onReceive", "notificationReceived");
            // Only rereads the stored rows; nothing new is fetched here.
            new ProcessDataTask(getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    private void initializeBroadcastReceivers(){
        LocalBroadcastManager.getInstance(context).registerReceiver((notificationReceived), new IntentFilter("notificationReceived"));
    }

    //endregion

    //region STRING MANIPULATION

    private String generateMessage(String reference, SongObject songObject){
        // The reference holds artist identities split by ';'. For "3;0;7", identity 0 is skipped,
        // and 3 and 7 are matched against the song's artists. A part that does not parse is
        // skipped by the empty catch.
        String[] identities = reference.split(";");
        ArrayList<String> users = new ArrayList<String>();
        for (int i = 0; i < identities.length; i++) {
            try {
                int identity = Integer.parseInt(identities[i]);
                if (identity == 0) { continue;}
                if (songObject.artists != null) {
                    for (int a = 0; a < songObject.artists.size(); a++) {
                        if (songObject.artists.get(a).identity == identity) {
                            // Each matched artist is marked "follow" on the song object, and the
                            // first match per identity ends the inner loop.
                            songObject.artists.get(a).reference = "follow";
                            users.add(songObject.artists.get(a).title);
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
        // Default text, kept when no artist matched or the song has no artist list.
        String text = getContext().getResources().getString(R.string.notification_followsong_none);
        if (songObject.artists != null) {
            // Joins the names with commas and puts "&" before the last one: ["A","B","C"] gives
            // "A, B & C", ["A","B"] gives "A & B" and ["A"] gives "A".
            for (int i = 0; i < users.size(); i++) {
                if (i == 0) {
                    text = users.get(i);
                } else if (i == (users.size() - 1)) {
                    text = String.format("%s & %s", text, users.get(i));
                } else {
                    text = String.format("%s, %s", text, users.get(i));
                }
            }
        }
        // One name uses the singular string; zero or several use the plural string. With zero
        // names, the plural string receives the default text.
        if (users.size() == 1) {
            return getContext().getResources().getString(R.string.notification_followsong_text_single, text);
        } else {
            return getContext().getResources().getString(R.string.notification_followsong_text_more, text);
        }
    }

    //endregion

    //region LISTENERS

    @Override
    public void OnTriggerAction(String component, String action, int position) {
        if(Utility.MEMBER_NOTIFICATION.equals(component)){
            if(action.equals("remove")){
                // Removing a row marks it deleted, deletes the stored row matched by type, title
                // and date, and removes the same object from the list before refilling the
                // adapter.
                NotificationObject object = (NotificationObject)customFields.get(position);
                object.updateNotificationStatus("deleted");
                Utility.getDataBaseInstance(getContext()).deleteNotification(object.type, object.title, object.notificationdate);
                customFields.remove(object);
                fieldsAdapter.refill(customFields);
                // Removing the last row shows the empty-list message rather than the no-connection
                // one.
                if(customFields.size() == 0){
                    showMessage(true);
                }
            }
        }
    }

    //endregion

    //region ASYNCTASKS

    private class ProcessDataTask extends AsyncTask<Void, Void, String> {

        /**
         * Captured when the task is created; it is null if the fragment had no context then, and
         * the task then reports "empty".
         */
        Context context;
        // The rows are read into this list off the UI thread and put in place in onPostExecute.
        private ArrayList<Object> fields = new ArrayList<>();

        public ProcessDataTask(Context context){this.context = context;}

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the read, holding off other loads and hiding any
            // overlay so the new result decides which message shows.
            busy = true;
            closeMessage();
        }

        @Override
        protected String doInBackground(Void... params) {

            if(this.context == null){return "empty";}

            try{
                Cursor cursor = Utility.getDataBaseInstance(this.context).getAllNotifications();
                // Reads columns by position: 0 identity, 1 date, 2 type, 3 title, 4 read flag, 5
                // object id.
                if(cursor.getCount() > 0){
                    while(cursor.moveToNext()){
                        NotificationObject notification = new NotificationObject();
                        notification.identity = cursor.getInt(0);
                        notification.notificationdate = cursor.getString(1);
                        notification.type = cursor.getString(2);
                        notification.title = cursor.getString(3);
                        notification.read = cursor.getInt(4);
                        notification.objectid = cursor.getInt(5);
                        // Follow-song rows load their song from the database by object id and get
                        // the song cell type; every other type is shown as a broadcast cell.
                        if(notification.type.equals(Utility.NOTIFICATION_TYPE_FOLLOWSONG)){
                            notification.celltype = Utility.CELLTYPE_NOTIFICATION_SONG;
                            notification.songObject = new SongObject();
                            notification.songObject.loadFromDataBase(context, notification.objectid);
                        }else{
                            notification.celltype = Utility.CELLTYPE_NOTIFICATION_BROADCAST;
                        }
                        fields.add(notification);
                    }
                }
                cursor.close();
            }catch(Exception e){
                return "error";
            }
            // Any exception while reading gives "error", which shows the no-connection message;
            // zero rows gives "empty".
            return fields.size() > 0 ? "success" : "empty";
        }

        @Override
        protected void onPostExecute(final String result) {
            try{
                // The shared list is replaced on the UI thread, since the adapter reads it there.
                if (customFields == null) { customFields = new ArrayList<Object>(); }
                customFields.clear();
                customFields.addAll(fields);
                if(result.equals("success")){
                    // The adapter update is posted to the list view's queue and runs on a later
                    // turn of the UI thread.
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            loadDataInsideListView();
                        }
                    });
                }else if(result.equals("empty")){
                    // For "empty" or "error", the list is emptied before the message, so the
                    // loading row does not stay behind the overlay.
                    customFields.clear();
                    fieldsAdapter.refill(customFields);
                    showMessage(true);
                }else{
                    customFields.clear();
                    fieldsAdapter.refill(customFields);
                    showMessage();
                }
                // Ends the load, then resets the new-notification flag and the count to "0", since
                // every stored notification has now been loaded.
                busy = false;
                Utility.setSharedPreference(context, Utility.PREFERENCES_DATA_NEWNOTIFICATIONS, Utility.BOOLEAN_FALSE);
                Utility.setSharedPreference(context, Utility.PREFERENCES_DATA_NEWNOTIFICATIONSCOUNT, "0");
                // Stops the pull-to-refresh spinner that onRefresh left running.
                if(swipeRefreshLayout != null){swipeRefreshLayout.setRefreshing(false);}
            }catch(Exception e){
                Utility.LogException("ProccessData", e);
            }
        }
    }

    /**
     * Adds new notifications to the local database in the background, then hands off to
     * ProcessDataTask to display them.
     */
    private class GetNotificationsTask extends AsyncTask<Void, Void, String>{
        public GetNotificationsTask() {
        }

        @Override
        protected void onPreExecute() {
            busy = true;
            if (customFields == null) { customFields = new ArrayList<Object>(); }
            // A single loading row at index 0 is kept so it stays visible while fetching. Any
            // other content is cleared, here on the UI thread as the fetch starts.
            if(customFields.size() > 0 && !((RootObject)customFields.get(0)).celltype.equals(Utility.CELLTYPE_LOADING)){
                // Clears the list only when its first row is not a loading row.
                customFields.clear();
            }
        }

        @Override
        protected String doInBackground(Void... params) {

            DataBaseManager dataBaseManager = Utility.getDataBaseInstance(getContext());

            try {

                ArrayList<NotificationObject> dataList = Utility.DataFromUserNewNotifications(getContext());

                // Remove already saved elements
                for (int i = 0; i < dataList.size(); i++) {
                    // Drops items already stored by identity. The i-- makes the loop check again
                    // the element that moved into slot i: for [5,6,7] with 5 and 6 stored, both
                    // are removed and 7 stays.
                    if (dataBaseManager.existNotification(dataList.get(i).identity)) {
                        dataList.remove(i);
                        i--;
                    }
                }

                // Collect the unique song identities of follow-song notifications
                String identities = ",";
                for (int i = 0; i < dataList.size(); i++) {
                    if (dataList.get(i).type.equals(Utility.NOTIFICATION_TYPE_FOLLOWSONG) && identities.indexOf(String.format(",%d,", dataList.get(i).songObject.identity)) < 0) {
                        identities = String.format("%s%d,", identities, dataList.get(i).songObject.identity);
                    }
                }

                // A length greater than 1 means at least one id was collected after the starting
                // comma.
                if (identities.length() > 1) {
                    ArrayList<SongObject> songsList = Utility.DataFromSongsList(identities);
                    for (int s = 0; s < songsList.size(); s++) {
                        SongObject song = songsList.get(s);
                        // Each song is saved first, and then every follow-song notification with
                        // that song id gets its generated title and the song, and is inserted with
                        // read 0 and the song's id. A follow-song item whose song is not in
                        // songsList is not inserted.
                        song.saveSongToDataBaseWithoutDate(getContext());
                        for (int d = 0; d < dataList.size(); d++) {
                            if (dataList.get(d).type.equals(Utility.NOTIFICATION_TYPE_FOLLOWSONG)) {
                                if (dataList.get(d).songObject.identity == song.identity) {
                                    dataList.get(d).title = generateMessage(dataList.get(d).reference, song);
                                    dataList.get(d).songObject = song;
                                    dataBaseManager.insertNotification(dataList.get(d).identity, dataList.get(d).notificationdate, dataList.get(d).type, dataList.get(d).title, 0, dataList.get(d).songObject.identity);
                                }
                            }
                        }
                    }
                }
                // Notifications of any other type are inserted with read 0 and object id 0.
                for (int d = 0; d < dataList.size(); d++) {
                    if (!dataList.get(d).type.equals(Utility.NOTIFICATION_TYPE_FOLLOWSONG)) {
                        dataBaseManager.insertNotification(dataList.get(d).identity, dataList.get(d).notificationdate, dataList.get(d).type, dataList.get(d).title, 0, 0);
                    }
                }
                return "success";
            }catch (Exception ex){
                return "success";
            }
        }

        @Override
        protected void onPostExecute(final String result) {
            // Chains the database reread, which also clears busy and stops the refresh spinner.
            if(result.equals("success")){
                new ProcessDataTask(getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    //endregion

}
