/*
 * Shows a paged list of songs for one category handed in through the "selectCategory" argument,
 * and starts PlayerService when a song or the play-all row is tapped. A fresh view calls
 * initialize, which shows a single loading row and starts GetDataTask at offset 0. Further pages
 * load when scrolling nears the end, and a swipe refresh reloads from offset 0. All of these paths
 * fill the shared customFields list, which the adapter renders. The busy flag keeps two tasks from
 * running at once. On rotation the list goes to InstanceStateManager and comes back through
 * OnRestoreComplete, so no new request is made.
 */
package com.eldarex.alofokeplay.fragments;

import android.content.Context;
import android.content.Intent;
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

public class FragmentSelectMix extends Fragment implements EldaRexInstanceEventListener {

    private Context context;
    private InstanceStateManager instanceStateManager;
    private ArrayList<Object> customFields;
    /**
     * Holds the adapter between loads so later loads call refill instead of creating a new
     * adapter.
     */
    private ListView listView; private FieldsAdapter fieldsAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RootObject selectCategory;
    private View message;
    /**
     * Set true when requestData starts a GetDataTask and false in its onPostExecute. requestData, the
     * scroll listener and restore all check it so only one load runs at a time.
     */
    private boolean busy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        // Passes this fragment as the listener, so restored rows arrive through OnRestoreComplete.
        instanceStateManager = new InstanceStateManager(context, getClass().getSimpleName(), this);
        if (getArguments() != null) {selectCategory = getArguments().getParcelable("selectCategory");}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_selectmix, container, false);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        listView = view.findViewById(R.id.listView);
        // A view made again for a fragment that kept its adapter gets that adapter back.
        if(fieldsAdapter != null){listView.setAdapter(fieldsAdapter);}
        initializeListViewListeners();

        // A null bundle means a first creation, which starts a network load. Otherwise the rows
        // are rebuilt from saved state.
        if (savedInstanceState == null) {
            initialize();
        }
        else {
            Utility.EldaRexLog("d", "onCreateView", "savedInstanceState success");
            restoreFromSavedInstanceState(savedInstanceState);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // Drops the context, views, listeners and the adapter, so nothing set up here keeps a
        // reference to the fragment after it is destroyed.
        context = null;
        message = null;
        if(instanceStateManager != null){instanceStateManager.setEldaRexInstanceEventListener(null);}
        instanceStateManager = null;
        if(listView != null){
            listView.setOnItemClickListener(null);
            listView.setOnScrollListener(null);
            unregisterForContextMenu(listView);
        }
        listView = null;
        if(swipeRefreshLayout != null){swipeRefreshLayout.setOnRefreshListener(null);}
        swipeRefreshLayout = null;
        if(fieldsAdapter != null){fieldsAdapter.destroy();}
        fieldsAdapter = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utility.EldaRexLog("d", "onSaveInstanceState", "Called");
        outState.putParcelable("selectCategory", selectCategory);
        // Only the message's visibility is saved, as "show" or "hide". The message view itself is
        // inflated again on restore.
        outState.putString("message", isMessageShowing()?"show":"hide");
        // The rows go to instanceStateManager, not into the bundle. customFields is null only
        // before the first initialize or restore.
        if(customFields != null){
            instanceStateManager.saveInstanceStateIntoDataBase(customFields);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        Utility.EldaRexLog("d", "onViewStateRestored", "Called");
        super.onViewStateRestored(savedInstanceState);
        // Restore runs both from onCreateView and here. The early return on a non-empty list keeps
        // the second call from loading the rows twice.
        restoreFromSavedInstanceState(savedInstanceState);
    }

    private void restoreFromSavedInstanceState(Bundle savedInstanceState){
        try {
            // The category comes from the bundle, which replaces any value read from the arguments
            // in onCreate.
            selectCategory = savedInstanceState.getParcelable("selectCategory");

            if (customFields == null){customFields = new ArrayList<>();}
            if(customFields.size() > 0){
                Utility.EldaRexLog("d", "restoreFromSavedInstanceState", "Fields already loaded");
                return;
            }

            if(savedInstanceState.getString("message").equals("show")){showMessage();}
            else{closeMessage();}

            // While a task is running, its own result will fill the list, so the database restore
            // is skipped.
            if(!busy){instanceStateManager.restoreInstanceStateFromDataBase();}
        }//try
        catch (Exception e){Utility.LogException("restoreFromSavedInstanceState", e);}
    }

    @Override
    public void OnRestoreComplete(ArrayList<Object> fields) {
        // Restored rows are used only if no other load has already filled the list.
        if(customFields.size() == 0){
            customFields.addAll(fields);
            loadDataInsideListView();
        }
    }

    private void initialize(){
        if(customFields == null){customFields = new ArrayList<>();}
        // Clearing first lets the retry button on the message reuse this method for a full reload.
        customFields.clear();
        RootObject row = new RootObject();
        row.celltype = Utility.CELLTYPE_LOADING;
        row.identity = 1;
        customFields.add(row);
        loadDataInsideListView();
        // busy is cleared before requestData, which returns at once while it is set.
        busy = false;
        requestData(0);
    }

    private void initializeListViewListeners(){
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks past the end of customFields are ignored. The adapter and the list can
                // differ briefly while a load is rewriting the list.
                if(position >= customFields.size()){return;}
                if (((RootObject)customFields.get(position)).celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {
                    Intent intent = new Intent(context, PlayerService.class);
                    intent.putExtra("action", PlayerService.ACTION_PLAY_QUEUE);
                    // The playlist and index are produced by Utility's normalize helpers from the
                    // click position and the full row list, which also holds non-song rows such as
                    // ads and the action row. The playlist is passed through the application's
                    // setData under "playlist".
                    intent.putExtra("playlist", AlofokePlayApplication.getInstance().setData("playlist", Utility.getNormalizePlaylist(position, customFields)));
                    intent.putExtra("index", Utility.getNormalizeIndex(position, customFields));
                    intent.putExtra("title", selectCategory.title);
                    context.startService(intent);
                }//if
                // The action row is the "play" row that GetDataTask puts at index 0.
                if (((RootObject)customFields.get(position)).celltype.equals(Utility.CELLTYPE_ACTION)) {
                    ArrayList<SongObject> songs = new ArrayList<>();

                    // Collects the song rows that follow the tapped row. On reaching the first
                    // collection row, it adds all of that collection's songs and stops, so any
                    // rows after that collection are left out.
                    for(int i = position + 1; i< customFields.size(); i++){
                        if(((RootObject)customFields.get(i)).celltype.equals(Utility.CELLTYPE_SONGOBJECT)){songs.add((SongObject)customFields.get(i));}
                        if(((RootObject)customFields.get(i)).celltype.equals(Utility.CELLTYPE_COLLECTIONOBJECT)){songs.addAll(((CollectionObject)customFields.get(i)).objects); break;}
                    }//for

                    Intent intent = new Intent(context, PlayerService.class);
                    intent.putExtra("action", PlayerService.ACTION_PLAY_LIST);
                    intent.putExtra("playlist", AlofokePlayApplication.getInstance().setData("playlist", songs));
                    intent.putExtra("title", selectCategory.title);
                    context.startService(intent);
                }//if
            }//onItemClick
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView absListView, int scrollState) {}
            @Override public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Paging continues only while fewer songs are loaded than the category's count.
                // The offset is that song count, so ad, action and loading rows do not move the
                // offset.
                if(customFields != null && songsLoadedCount() < selectCategory.count){
                    if(busy){return;}
                    // Fires once the visible range reaches the row before the last, and also when
                    // every row already fits on screen.
                    if(firstVisibleItem + visibleItemCount >= totalItemCount - 1){requestData(songsLoadedCount());}
                }//if
            }//onScroll
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                // A refresh at offset 0 makes GetDataTask clear the list and rebuild it from the
                // first page.
                requestData(0);
            }//onRefresh
        });
    }

    private void loadDataInsideListView(){
        try{
            listView.setVisibility(View.VISIBLE);
            // The adapter is created once, on the first load, and attached to the list. Later
            // loads hand the same list to refill.
            if(fieldsAdapter == null){fieldsAdapter = new FieldsAdapter<>(this, customFields);listView.setAdapter(fieldsAdapter);}
            else{fieldsAdapter.refill(customFields);}
        }//try
        catch (Exception e){Utility.LogException("loadDataInsideListView", e);}
    }

    /**
     * Counts only song rows. It is used both as the paging offset and to compare against
     * selectCategory.count.
     */
    private int songsLoadedCount(){
        int count = 0;
        for(int i = 0; i<customFields.size(); i++){
            if(((RootObject)customFields.get(i)).celltype.equals(Utility.CELLTYPE_SONGOBJECT)){count++;}
        }//for
        return count;
    }

    private void addLoading(){
        RootObject row = new RootObject();
        // Uses the same identity and cell type as the placeholder in initialize, so GetDataTask
        // can find it as the last row and remove it.
        row.identity = 1;
        row.celltype = Utility.CELLTYPE_LOADING;
        customFields.add(row);
    }

    private void requestData(int offset) {
        if(busy){return;}
        if(listView != null){listView.setVisibility(View.VISIBLE);}
        // busy is set here, before the task starts, so a second request is refused at once.
        busy = true;
        // On API 12 and below execute() is used. On newer versions THREAD_POOL_EXECUTOR runs the
        // task in parallel instead of on AsyncTask's default serial executor.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {new GetDataTask(offset).execute();}
        else{new GetDataTask(offset).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);}
    }//requestData

    private void showMessage(){
        // Returns early if the message is already attached, so it is never added twice.
        if(message != null && message.getParent() != null){return;}
        try{
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The view is inflated without a parent and given MATCH_PARENT params before it is
            // added to the container in the fragment's view.
            message = inflater.inflate(R.layout.view_message, null);
            ImageView imagenoconnection = message.findViewById(R.id.imageViewControl);
            TextView textviewtitle = message.findViewById(R.id.textViewTitle);
            TextView textviewsubtitle = message.findViewById(R.id.textViewSubTitle);
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/centurygothic.ttf");
            textviewtitle.setTypeface(font); textviewsubtitle.setTypeface(font);
            textviewtitle.setText(R.string.message_noconnection_title);
            textviewsubtitle.setText(R.string.message_noconnection_text);
            imagenoconnection.setImageResource(R.drawable.sinred);
            RelativeLayout.LayoutParams relativeparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            message.setLayoutParams(relativeparams);

            ImageButton buttonAction = message.findViewById(R.id.buttonAction);
            TextView textViewMessage = message.findViewById(R.id.textViewMessage);
            textViewMessage.setTypeface(font);
            buttonAction.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Retry starts a fresh load from offset 0 and removes the message at once.
                    initialize();
                    closeMessage();
                }
            });

            RelativeLayout relativelayoutcontainer = getView().findViewById(R.id.relativeLayoutContainerMessage);
            relativelayoutcontainer.addView(message);
        }//try
        catch (Exception e){Utility.LogException("ShowMessage", e);}
    }//show Message

    private void closeMessage(){
        if(message != null && message.getParent() != null){
            ((ViewGroup)message.getParent()).removeView(message);
            // Setting message to null makes isMessageShowing false and lets showMessage inflate a
            // new view next time.
            message = null;
        }
    }//closeMessage

    private boolean isMessageShowing(){
        return message != null && message.getParent() != null;
    }

    @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if(v.equals(listView)){
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The context menu is built only for song rows. Other row types get no entries.
            if((((RootObject)listView.getItemAtPosition(info.position)).celltype.equals(Utility.CELLTYPE_SONGOBJECT))){
                SongObject song = (SongObject)listView.getItemAtPosition(info.position);
                song.showSongOptions(context, menu);
            }
        }
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        // Context item events go to every fragment until one returns true. Returning false when
        // this fragment is not visible lets another fragment handle the item.
        if(!getUserVisibleHint()){return false;}
        Utility.EldaRexLog("w", "onContextItemSelected", "CALL");
        try{
            if (item.getMenuInfo() == null && item.getActionView() == null) {
                // Without menu info, find the song in the last collection by the identity kept in preferences.
                CollectionObject collection = null;
                for(int i = 0; i<customFields.size(); i++){
                    if((((RootObject)customFields.get(i)).celltype.equals(Utility.CELLTYPE_COLLECTIONOBJECT))){collection = (CollectionObject) customFields.get(i);}
                }
                for(int j = 0; j<collection.objects.size(); j++){
                    SongObject song = collection.objects.get(j);
                    String songidentity = Utility.getSharedPreference(context, Utility.CONTEXT_MENU_SONGIDENTITY);
                    // An empty stored identity or "0" is skipped for every song, so the search
                    // falls through to the menu-info path.
                    if(songidentity.equals("") || songidentity.equals("0")){continue;}
                    // The match compares the song's identity with the stored identity parsed as an
                    // integer. The first match handles the item and returns true.
                    if(song.identity == Integer.valueOf(songidentity)){song.optionSelected(context, item); return true;}
                }//for
            }//if

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if((((RootObject)listView.getItemAtPosition(info.position)).celltype.equals(Utility.CELLTYPE_SONGOBJECT))){
                SongObject song = (SongObject)listView.getItemAtPosition(info.position);
                song.optionSelected(context, item);
            }//if
        }//try
        catch (Exception e){Utility.LogException("onContextItemSelected", e);}
        return true;
    }

    private class GetDataTask extends AsyncTask<Void, Void, String> {
        /**
         * The song count to request from. Zero means a first page or a refresh.
         */
        private int offset;
        private ArrayList<Object> fields;
        private Context localcontext;

        public GetDataTask(int offset) {
            this.offset = offset;
        }

        @Override protected String doInBackground(Void... params) {
            localcontext = getContext();
            // A detached fragment has no context, so the task reports an error without requesting
            // any data.
            if(localcontext == null){return "error";}

            fields = Utility.DataFromSelectCategory(localcontext, selectCategory.identity, offset);
            if(fields != null){
                return "success";
            }//fields
            return "error";
        }

        @Override protected void onPostExecute(String result) {
            // On success, any no-connection message is removed and the adapter is refilled from
            // customFields.
            if(result.equals("success")){
                // Offset 0 replaces everything, including the placeholder loading row from
                // initialize. A later page keeps the old rows and drops only the trailing loading
                // row before appending.
                if(offset == 0){customFields.clear();}
                if(customFields.size() > 0 && ((RootObject)customFields.get(customFields.size() - 1)).celltype.equals(Utility.CELLTYPE_LOADING)){customFields.remove(customFields.size() - 1);}
                customFields.addAll(fields);
                // The first page gets ads inserted across the whole list. Later pages use the
                // paginated variant so that rows already laid out are treated differently. Both
                // use a frequency of ADS_FREQUENCY plus 3.
                if(offset == 0){Utility.getAdsManagerInstance(localcontext).insertAdsInsideList(customFields, Utility.ADS_FREQUENCY + 3);}
                else{Utility.getAdsManagerInstance(localcontext).insertAdsInsideListPaginated(customFields, Utility.ADS_FREQUENCY + 3);}

                // The play-all action row is added at index 0 only if it is not already there, so
                // paging never adds a second one.
                if(customFields.size() > 0 && !((RootObject)customFields.get(0)).celltype.equals(Utility.CELLTYPE_ACTION)){
                    RootObject row = new RootObject();
                    row.celltype = Utility.CELLTYPE_ACTION;
                    row.reference = "play";
                    row.title = localcontext.getResources().getString(R.string.list_playlist);
                    row.identity = 2;
                    customFields.add(0, row);
                }//if
                // A new loading row is added at the end only while more songs remain. With a count
                // of 50 and 20 songs loaded, it is added. With 50 of 50 loaded, it is not, and
                // paging stops.
                if(songsLoadedCount() < selectCategory.count){addLoading();}
                closeMessage();loadDataInsideListView();
            }
            else{
                // On error, after an 800 ms delay the list is hidden and the no-connection message
                // is shown. The null check covers a fragment destroyed during the delay.
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        if(listView != null){listView.setVisibility(View.INVISIBLE);}
                        showMessage();
                    }
                }, 800);
            }
            // Stops the swipe spinner in both cases. busy is cleared last, which allows the next
            // request.
            if(swipeRefreshLayout != null){swipeRefreshLayout.setRefreshing(false);}
            busy = false;
        }//onPostExecute
    }//GetDataTask
}
