/*
 * Shows the user's liked songs as a paged list. The liked ids are read from the local database and
 * sent ten at a time to a background fetch. The songs that come back are merged into customFields,
 * which a FieldsAdapter draws. GetDataTask rebuilds that list with an action cell on top, ads, and
 * a trailing loading cell while ids remain; the scroll listener asks for the next page as that
 * cell nears view. The busy flag makes new page requests wait while one is loading. Saved rows go
 * through InstanceStateManager, and an empty or failed load replaces the list with an inflated
 * message view.
 */
package com.eldarex.alofokeplay.fragments;

import android.content.Context;
import android.content.Intent;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.eldarex.alofokeplay.R;
import com.eldarex.alofokeplay.managers.InstanceStateManager;
import com.eldarex.alofokeplay.services.PlayerService;
import com.eldarex.alofokeplay.utilities.AlofokePlayApplication;
import com.eldarex.alofokeplay.utilities.CollectionObject;
import com.eldarex.alofokeplay.utilities.FieldsAdapter;
import com.eldarex.alofokeplay.utilities.RootObject;
import com.eldarex.alofokeplay.utilities.EldaRexInstanceEventListener;
import com.eldarex.alofokeplay.utilities.SongObject;
import com.eldarex.alofokeplay.utilities.Utility;

import java.util.ArrayList;

public class FragmentLikes extends Fragment implements EldaRexInstanceEventListener {
    /**
     * Rows shown in the list, each a RootObject told apart by celltype (song, action, loading,
     * collection or ad). It is passed to FieldsAdapter when the adapter is created and on each
     * refill, so edits show only after loadDataInsideListView or refill.
     */
    private ArrayList<Object> customFields;

    private Context context;
    private ListView listView;
    /**
     * True from the moment requestData starts a page task until that task's onPostExecute
     * finishes.
     */
    private boolean busy;
    private FieldsAdapter fieldsAdapter;
    /**
     * Every liked song id, one RootObject per cursor row with only identity set, in cursor order.
     * It is refilled only when requestData gets offset 0 or finds it null.
     */
    private ArrayList<RootObject> allSongLikes;
    // The index in allSongLikes of the first liked id not yet asked for.
    private int nextOffset;
    /**
     * Inflated message view while it is attached; closeMessage sets it back to null, and
     * attachment means having a parent.
     */
    private View message;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Stores customFields in the database on save and hands the rows back through
     * OnRestoreComplete.
     */
    private InstanceStateManager instanceStateManager;


    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();

        // The fragment registers itself as the listener, so restored rows arrive in
        // OnRestoreComplete; onDestroy detaches it again.
        instanceStateManager = new InstanceStateManager(context, this.getClass().getSimpleName(), this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_likes, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        listView = (ListView) view.findViewById(R.id.listView);
        initializeListViewListeners();

        // A first start builds the list and loads page one. A recreated view restores rows and the
        // message state instead; onViewStateRestored calls the restore again, and the size check
        // there makes that second call return early once rows exist.
        if(savedInstanceState== null){
            initialize();
        }else{
            Utility.EldaRexLog("d", "onCreateView", "savedInstanceState success");
            restoreFromSavedInstanceState(savedInstanceState);
        }
        return view;
    }


    @Override
    public void onDestroy() {
        // Each listener pointing back at this fragment is cleared before the references are
        // dropped. Callbacks that can still arrive later, such as a running page task or a delayed
        // runnable, check these fields for null.
        context = null;
        message = null;

        if(instanceStateManager != null){
            instanceStateManager.setEldaRexInstanceEventListener(null);
        }
        instanceStateManager = null;

        if(listView != null){
            listView.setOnItemClickListener(null);
            listView.setOnScrollListener(null);
            unregisterForContextMenu(listView);
        }
        listView = null;

        if(swipeRefreshLayout != null){
            swipeRefreshLayout.setOnRefreshListener(null);
        }
        swipeRefreshLayout = null;

        if(fieldsAdapter != null){
            fieldsAdapter.destroy();
        }
        fieldsAdapter = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        Utility.EldaRexLog("d", "onSaveInstanceState", "Called");

        // The rows go to the database rather than the Bundle, and only the message flag goes in
        // the Bundle. When customFields is null, neither is saved.
        if(customFields != null){
            instanceStateManager.saveInstanceStateIntoDataBase(customFields);
            outState.putString("message", isMessageShowing() ? "show" : "hide");
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        Utility.EldaRexLog("d", "onViewStateRestored", "Called");

        super.onViewStateRestored(savedInstanceState);
        restoreFromSavedInstanceState(savedInstanceState);
    }

    private void restoreFromSavedInstanceState(Bundle savedInstanceState){
        try{
            // Leaves existing rows alone, so the calls from onCreateView and onViewStateRestored
            // load the list at most once between them.
            if(customFields == null){
                customFields = new ArrayList<>();
            }
            if(customFields.size() > 0){
                Utility.EldaRexLog("d", "restoreFromSavedInstanceState", "Fields already loaded");
                return;
            }
            // The saved flag decides whether the no-connection message is rebuilt or any shown
            // message is removed.
            if(savedInstanceState.getString("message").equals("show")){
                showMessage();
            }else{
                closeMessage();
            }
            // While a page task is running, its onPostExecute rebuilds customFields, so no
            // database restore is started.
            if(busy == false){
                instanceStateManager.restoreInstanceStateFromDataBase();
            }
        } catch (final Exception e) {
            Utility.LogException("restoreFromSavedInstanceState", e);
        }
    }

    @Override
    public void OnRestoreComplete(ArrayList<Object> fields) {
        // Rows are only added into an empty list, so a restore that lands after a fresh page has
        // loaded does not duplicate them.
        if(customFields.size() == 0){
            customFields.addAll(fields);
            loadDataInsideListView();
            // A restored loading cell asks for the page after the restored songs. That request
            // also reads the liked ids again, which a new instance does not have.
            if(fields.size() > 0 && ((RootObject) fields.get(fields.size() - 1)).celltype.equals(Utility.CELLTYPE_LOADING)){
                // Only song cells are counted for the offset, because it indexes allSongLikes and
                // not customFields. For example, restored rows of action, 10 songs, ad and loading
                // give requestData(10), which reads the ids again and asks for ids 10 to 19.
                requestData(songsLoadedCount());
            }
        }
    }

    /**
     * Shows a single loading cell while page one loads. busy is cleared first so that
     * requestData(0) is not refused.
     */
    private void initialize() {
        if(customFields == null){
            customFields = new ArrayList<>();
        }
        customFields.clear();

        RootObject mark = new RootObject();
        mark.celltype = Utility.CELLTYPE_LOADING;
        mark.identity = 1;
        customFields.add(mark);

        loadDataInsideListView();
        busy = false;

        requestData(0);
    }

    private void initializeListViewListeners() {
        // add ListView Longclick Menu...
        registerForContextMenu(listView);

        //Instancie the Listener to any item click in the list
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions past the end of the model list do nothing.
                if (position >= customFields.size()) {
                    return;
                }

                // A song tap plays the queue built by getNormalizePlaylist, starting at the
                // matching normalized index. The list is stored in the application object, and the
                // intent carries what setData returns.
                if (((RootObject) customFields.get(position)).celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {
                    Intent intent = new Intent(context, PlayerService.class);
                    intent.putExtra("action", PlayerService.ACTION_PLAY_QUEUE);
                    intent.putExtra("playlist", AlofokePlayApplication.getInstance().setData("playlist", Utility.getNormalizePlaylist(position, customFields)));
                    intent.putExtra("index", Utility.getNormalizeIndex(position, customFields));
                    intent.putExtra("title", getContext().getResources().getString(R.string.word_likes));
                    context.startService(intent);
                } else if (((RootObject) customFields.get(position)).celltype.equals(Utility.CELLTYPE_ACTION)) {
                    ArrayList<SongObject> objects = new ArrayList<>();
                    for (int i = position + 1; i < customFields.size(); i++) {
                        if (((RootObject) customFields.get(i)).celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {
                            objects.add((SongObject) customFields.get(i));
                        }
                        if (((RootObject) customFields.get(i)).celltype.equals(Utility.CELLTYPE_COLLECTIONOBJECT)) {
                            objects.addAll(((CollectionObject) customFields.get(i)).objects);
                            break;
                        }
                    }
                    Intent intent = new Intent(context, PlayerService.class);
                    intent.putExtra("action", PlayerService.ACTION_PLAY_LIST);
                    intent.putExtra("playlist", AlofokePlayApplication.getInstance().setData("playlist", objects));
                    intent.putExtra("title", context.getResources().getString(R.string.word_likes) );
                    context.startService(intent);
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(customFields != null && allSongLikes != null){
                    // Paging stops once every liked id has been asked for.
                    if (nextOffset < allSongLikes.size()) {
                        if (busy) {
                            return;
                        }

                        // This fires once the last visible row reaches the one just before the
                        // final cell, which is normally the loading placeholder.
                        if ((firstVisibleItem + visibleItemCount) >= (totalItemCount - 1)) {
                            requestData(nextOffset);
                        }
                    }
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull to refresh reloads from offset 0, reading the ids again and clearing the
                // list in onPostExecute. If a page is already loading, the call returns and that
                // task's onPostExecute stops the spinner.
                requestData(0);
            }
        });
    }

    private void loadDataInsideListView() {
        try{
            //show the list view
            listView.setVisibility(View.VISIBLE);

            // The adapter is created once; later loads refill the same adapter. Any failure is
            // only logged.
            if (fieldsAdapter == null) {
                fieldsAdapter = new FieldsAdapter(this, customFields);
                listView.setAdapter(fieldsAdapter);
            } else {
                fieldsAdapter.refill(customFields);
            }
        }catch (final Exception e){
            Utility.LogException("loadDataInsideListView", e);
        }
    }

    /**
     * Counts song cells only, ignoring action, ad, loading and collection cells; OnRestoreComplete
     * uses the count as the resume offset.
     */
    private int songsLoadedCount() {
        int k = 0;
        for (int i = 0; i < customFields.size(); i++) {
            if (((RootObject) customFields.get(i)).celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {
                k++;
            }
        }
        return k;
    }

    private void addLoading() {
        RootObject object = new RootObject();
        object.identity = 1;
        object.celltype = Utility.CELLTYPE_LOADING;
        customFields.add(object);
    }

    /**
     * Returns at once while a page task is running. Offset is the index in allSongLikes of the
     * first id to ask for.
     */
    private void requestData(int offset) {
        if (busy) {
            return;
        }

        // The liked ids are re-read from the database on a full reload, or when a restored
        // instance has none yet. Later pages slice the cached allSongLikes.
        if (offset == 0 || allSongLikes == null) { //query all liked ids from the database
            // The existing list is reused and emptied so ids are not duplicated on a reload.
            if (allSongLikes == null) {
                allSongLikes = new ArrayList<>();
            }
            allSongLikes.clear();

            // Column 0 of each row is read as the song id. The finally block closes the cursor
            // even when reading fails.
            Cursor cursor = Utility.getDataBaseInstance(context).AllLikes();
            try {
                while (cursor.moveToNext()) {
                    int identity = cursor.getInt(0);
                    RootObject object = new RootObject();
                    object.identity = identity;
                    allSongLikes.add(object);
                }
            } finally {
                cursor.close();
            }
        }

        // comma separated ids of the next page of up to 10 likes
        String range = ",";
        // With 25 ids and offset 10, this builds ",id10,...,id19,", with a leading and a trailing
        // comma. An offset at or past the end leaves just ",".
        for (int i = offset; i < allSongLikes.size(); i++) {
            if (i < offset + 10) {
                range = range + String.format("%d,", allSongLikes.get(i).identity);
            }
            else {
                break;
            }
        }

        if (listView != null) {
            listView.setVisibility(View.VISIBLE);
        }
        // busy is raised here, before the task starts, and is lowered in onPostExecute. Between
        // those points requestData and the scroll listener refuse to start another page.
        busy = true;
        // Newer platforms run the task on the thread pool; older ones use plain execute.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
            new GetDataTask(range, offset).execute();
        } else {
            new GetDataTask(range, offset).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Loads one page of liked songs off the main thread and rebuilds customFields on the UI thread
     * in onPostExecute. The page holds
     * only song, action, loading and ad cells, with the action cell first and the loading cell
     * last.
     */
    private class GetDataTask extends AsyncTask<Void, Void, String> {
        private String ids;
        private int offset;
        /**
         * Stays null when the fetch throws or returns null.
         */
        private ArrayList<SongObject> list;

        public GetDataTask(String ids, int offset) {
            this.ids =ids;
            this.offset = offset;
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // An exception yields "error" for any offset, and then onPostExecute clears the
                // whole list.
                list = Utility.DataFromUserLikes(this.ids);
            }catch (Exception ex){
                return "error";
            }
            // A failed fetch of the first page is an error. A failed later page leaves
            // customFields as it was, with its loading cell, so scrolling asks for it again.
            return list == null && offset == 0 ? "error" : "success";
        }

        @Override
        protected void onPostExecute(String result) {
            // customFields is changed here, on the UI thread that draws it.
            try {
                //add the songs if any were returned
                if (list != null) {
                    // Page one replaces every row, which is how a refresh drops stale entries.
                    if(offset == 0){
                        customFields.clear();
                    }

                    // The trailing loading cell is removed before the new songs are appended, so
                    // at most one loading cell stays at the end.
                    if(customFields.size() > 0){
                        if(((RootObject) customFields.get(customFields.size() - 1)).celltype.equals(Utility.CELLTYPE_LOADING)){
                            customFields.remove(customFields.size() - 1);
                        }
                    }

                    //add it to the original items container
                    customFields.addAll(list);

                    // Adds the action cell at index 0 only when the first row is not one already,
                    // so later pages don't stack them.
                    if (customFields.size() > 0 && !((RootObject) customFields.get(0)).celltype.equals(Utility.CELLTYPE_ACTION)) {
                        RootObject object = new RootObject();
                        object.celltype = Utility.CELLTYPE_ACTION;
                        object.reference = "play";
                        object.title = getContext().getResources().getString(R.string.list_playlist);
                        object.identity = 1;
                        customFields.add(0, object);
                    }

                    // Page one gets ads across the whole list; later pages use the paginated
                    // insert on the extended list.
                    if(offset == 0){
                        Utility.getAdsManagerInstance(context).insertAdsInsideList(customFields, Utility.ADS_FREQUENCY + 3);
                    }else{
                        Utility.getAdsManagerInstance(context).insertAdsInsideListPaginated(customFields, Utility.ADS_FREQUENCY + 3);
                    }

                    //verify if ids of allSongLikes are left to ask for; an id the server returns
                    //no song for still counts as asked for
                    nextOffset = offset + 10;
                    if (nextOffset < allSongLikes.size()) {
                        addLoading();
                    }
                }
                // A success that leaves no rows turns into "empty". A later page whose list is
                // null keeps the earlier rows and stays "success".
                if (result.equals("success")) {
                    result = customFields.size() > 0 ? "success" : "empty";
                }
            }catch (Exception ex){
                result = "error";
            }

            // Success closes the message and redraws. Empty shows the no-likes message. Anything
            // else shows the no-connection message with its retry button. Both failure views hide
            // the list after 800 ms.
            switch (result){
                case "success":
                    closeMessage();
                    loadDataInsideListView();
                    break;
                case "empty":
                    customFields.clear();
                    // The adapter is gone once the fragment is destroyed.
                    if (fieldsAdapter != null) {
                        fieldsAdapter.refill(customFields);
                    }
                    (new Handler()).postDelayed(new Runnable(){
                        public void run() {
                            if(listView != null){
                                listView.setVisibility(ListView.INVISIBLE);
                            }
                            showMessage(true);
                        }
                    }, 800);
                    break;
                default:
                    customFields.clear();
                    if (fieldsAdapter != null) {
                        fieldsAdapter.refill(customFields);
                    }
                    (new Handler()).postDelayed(new Runnable(){
                        public void run() {
                            if(listView != null){
                                listView.setVisibility(ListView.INVISIBLE);
                            }
                            showMessage();
                        }
                    }, 800);
                    break;
            }

            if(swipeRefreshLayout != null){
                swipeRefreshLayout.setRefreshing(false);
            }
            // busy is lowered after every branch, including the catch path, so scrolling and
            // refresh can start pages again.
            busy = false;

        }
    }

    /**
     * With no argument, the no-connection variant with a retry button is shown.
     */
    private void showMessage(){
        showMessage(false);
    }
    private void showMessage(boolean noLikes) {
        // At most one message is attached at a time, and calls made while one is shown do nothing.
        if(message != null && message.getParent() != null){
            return;
        }

        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            message = inflater.inflate(R.layout.view_message, null);

            ImageView imageViewControl = (ImageView) message.findViewById(R.id.imageViewControl);
            TextView textViewTitle = (TextView) message.findViewById(R.id.textViewTitle);
            TextView textViewSubTitle = (TextView) message.findViewById(R.id.textViewSubTitle);

            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/centurygothic.ttf");
            textViewTitle.setTypeface(typeface);
            textViewSubTitle.setTypeface(typeface);

            RelativeLayout relativeLayoutContainer = (RelativeLayout) message.findViewById(R.id.relativeLayoutContainer);
            ImageButton buttonAction = (ImageButton) message.findViewById(R.id.buttonAction);
            // The no-connection variant shows the container and the retry button; the no-likes
            // variant hides both.
            if(!noLikes) {
                textViewTitle.setText(R.string.message_noconnection_title);
                textViewSubTitle.setText(R.string.message_noconnection_text);

                imageViewControl.setImageResource(R.drawable.sinred);
                relativeLayoutContainer.setVisibility(RelativeLayout.VISIBLE);
                buttonAction.setVisibility(ImageButton.VISIBLE);
            }else {
                textViewTitle.setText(R.string.message_nolikes_title);
                textViewSubTitle.setText(R.string.message_nolikes_text);

                imageViewControl.setImageResource(R.drawable.corazongrande);
                relativeLayoutContainer.setVisibility(RelativeLayout.GONE);
                buttonAction.setVisibility(ImageButton.GONE);
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            message.setLayoutParams(params);

            TextView textViewMessage = (TextView) message.findViewById(R.id.textViewMessage);
            textViewMessage.setTypeface(typeface);

            // Retry rebuilds the list with a loading cell, starts page one and removes this
            // message.
            buttonAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    initialize();
                    closeMessage();
                }
            });

            ((RelativeLayout) getView().findViewById(R.id.relativeLayoutContainerMessage)).addView(message);
        } catch (Exception e) {
            Utility.LogException("ShowMessage", e);
        }
    }

    //close the message if is not already close...
    private void closeMessage() {
        // A detached or null message is left as it is; removing it also clears the field, so
        // isMessageShowing reports false.
        if(message != null && message.getParent() != null){
            ((ViewGroup)message.getParent()).removeView(message);
            message = null;
        }
    }

    private boolean isMessageShowing(){
        return message != null && message.getParent() != null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The menu is offered only for song cells, read through the adapter at the pressed
        // position.
        if (v.equals(listView)) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            if (((RootObject) listView.getItemAtPosition(info.position)).celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {
                ((SongObject) listView.getItemAtPosition(info.position)).showSongOptions(this.context, menu);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item callbacks reach every fragment, so only the one visible to the user handles
        // them.
        if(!getUserVisibleHint()){
            return false;
        }
        Utility.EldaRexLog("w", "onContextItemSelected", "CALL");

        try {
            // A menu item with no menu info and no action view is handled through the last
            // collection cell in the list. The song is matched by the identity stored in shared
            // preferences, and "" or "0" counts as no identity.
            if(item.getMenuInfo() == null && item.getActionView() == null) {
                CollectionObject collection = null;
                for(int i = 0; i < customFields.size(); i ++){
                    if(((RootObject) customFields.get(i)).celltype.equals(Utility.CELLTYPE_COLLECTIONOBJECT)){
                        collection = (CollectionObject) customFields.get(i);
                    }
                }

                for(int j = 0; j < collection.objects.size(); j++){
                    SongObject song = collection.objects.get(j);
                    //Collect the song identity that is stored in shared preference
                    String identity = Utility.getSharedPreference(context, Utility.CONTEXT_MENU_SONGIDENTITY);
                    if (!identity.equals("") && !identity.equals("0") && song.identity == Integer.valueOf(identity)) {
                        song.optionSelected(context, item);
                        return true;
                    }
                }
            }
            // When no collection song matches, the item is handled through the list position in
            // its menu info, and only song cells act on it.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if (((RootObject) listView.getItemAtPosition(info.position)).celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {
                ((SongObject) listView.getItemAtPosition(info.position)).optionSelected(this.context, item);
            }
        } catch (Exception ex) {
            Utility.LogException("onContextItemSelected", ex);
        }

        // Returns true once past the visibility check, whether or not a song handled the item.
        return true;
    }
}
