/*
 * Shows the recently played list in a ListView inside a pull-to-refresh layout. GetDataTask loads
 * the rows off the main thread through Utility.DataFromRecents, inserts ads into them and hands
 * the result to FieldsAdapter; if loading fails, an offline message view is shown instead. All of
 * these steps share the customFields list, and the busy flag stops a second fetch from starting
 * while one is running. Across recreation, the message state goes into the Bundle and the rows go
 * into a database through InstanceStateManager. The restored rows come back through
 * OnRestoreComplete, so the manager must be built in onCreate, before onCreateView uses it.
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
import com.eldarex.alofokeplay.activities.ActivityMain;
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

public class FragmentRecents extends Fragment implements EldaRexInstanceEventListener {

    /**
     * Set in onCreate and cleared in onDestroy; the background task, the delayed failure runnable
     * and the menu handlers all read it.
     */
    private Context context;
    /**
     * Built with this fragment as its listener, so rows restored from the database arrive through
     * OnRestoreComplete.
     */
    private InstanceStateManager instanceStateManager;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private FieldsAdapter fieldsAdapter;
    /**
     * The rows on screen, told apart by RootObject.celltype. The adapter, the task and the restore
     * all work on this same instance and change it in place.
     */
    private ArrayList<Object> customFields;
    /**
     * The inflated offline view while it is attached; when it is null or detached, the message
     * counts as hidden.
     */
    private View message;
    /**
     * True while a GetDataTask runs. It makes requestData return early and stops
     * restoreFromSavedInstanceState from loading from the database.
     */
    private boolean busy;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        instanceStateManager = new InstanceStateManager(context, this.getClass().getSimpleName(),this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_recents, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout)root.findViewById(R.id.swipeRefreshLayout);
        listView = (ListView)root.findViewById(R.id.listView);
        // A view made again for a fragment that kept its adapter gets that adapter back.
        if(fieldsAdapter!=null) listView.setAdapter(fieldsAdapter);
        initializeListViewListeners();
        // A fresh start shows a loading row and fetches; a recreated one takes the message state
        // from the bundle and the rows from the database.
        if(savedInstanceState==null)
        {
            initialize();
        }
        else
        {
            Utility.EldaRexLog("d","onCreateView","savedInstanceState success");
            restoreFromSavedInstanceState(savedInstanceState);
        }
        return root;
    }

    @Override
    public void onDestroy() {
        // Unhooks this fragment from the manager, the list view and the refresh layout, then drops
        // each reference, and destroys the adapter.
        context = null;
        message = null;
        if(instanceStateManager!=null)
        {
            instanceStateManager.setEldaRexInstanceEventListener(null);
        }
        instanceStateManager = null;
        if(listView!=null)
        {
            listView.setOnItemClickListener(null);
            unregisterForContextMenu(listView);
        }
        listView = null;
        if(swipeRefreshLayout!=null)
        {
            swipeRefreshLayout.setOnRefreshListener(null);;
        }
        swipeRefreshLayout = null;
        if(fieldsAdapter!=null)
        {
            fieldsAdapter.destroy();;
        }
        fieldsAdapter = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utility.EldaRexLog("d","onSaveInstanceState","Called");
        // Nothing is saved while customFields is still null, so the bundle then has no "message"
        // key.
        if (customFields != null)
        {
            String msg = "hide";
            if(isMessageShowing())
            {
                msg = "show";
            }
            // Only "show" or "hide" is stored; restoreFromSavedInstanceState compares the value
            // against "show".
            outState.putString("message", msg);
            // The rows go into the database through the manager, not into the bundle.
            instanceStateManager.saveInstanceStateIntoDataBase(customFields);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        Utility.EldaRexLog("d","onViewStateRestored","Called");
        super.onViewStateRestored(savedInstanceState);
        // Restore can run from both onCreateView and here; the size check in
        // restoreFromSavedInstanceState stops a second load once rows are in place.
        restoreFromSavedInstanceState(savedInstanceState);
    }

    private void restoreFromSavedInstanceState(Bundle savedInstanceState)
    {
        try {
            if (customFields == null) {
                customFields = new ArrayList<>();
            }
            // If rows are already present, the fragment kept its list, so the message and database
            // steps are skipped.
            if (customFields.size() > 0) {
                Utility.EldaRexLog("d", "restoreFromSavedInstanceState", "Fields already loaded");
                return;
            }
            // With a null bundle or a missing "message" key, this line throws. The catch below
            // logs it, and the database restore is skipped.
            if (savedInstanceState.getString("message").equals("show"))
            {
                showMessage();
            }
            else
            {
                closeMessage();
            }

            // A running fetch will fill the list itself, so the database is only read when no
            // fetch is running.
            if (!busy) {
                instanceStateManager.restoreInstanceStateFromDataBase();
            }
        }
        catch (Exception ex)
        {
            Utility.LogException("restoreFromSavedInstanceState",ex);
        }
    }


    @Override
    public void OnRestoreComplete(ArrayList<Object> restoredFields)
    {
        // Only an empty list takes the restored rows, so they never pile up on rows that were
        // already fetched or restored.
        if(customFields.size()==0)
        {
            customFields.addAll(restoredFields);
            loadDataInsideListView();
            // Rows saved while the first fetch was still running are only its loading row, so
            // that fetch is made again.
            if(customFields.size()==1 && ((RootObject)customFields.get(0)).celltype.equals(Utility.CELLTYPE_LOADING))
            {
                requestData();
            }
        }
    }

    /**
     * Resets the list to a single loading row with identity 1 and draws it before the fetch
     * starts. The retry button on the offline message also calls this.
     */
    private void initialize()
    {
        if (customFields == null)
        {
            customFields = new ArrayList<>();
        }
        customFields.clear();
        RootObject ro = new RootObject();
        ro.celltype = Utility.CELLTYPE_LOADING;
        ro.identity = 1;
        customFields.add(ro);
        loadDataInsideListView();
        // Clearing busy lets the requestData call just below go ahead.
        busy = false;
        requestData();
    }

    private void initializeListViewListeners()
    {
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks at positions past the end of customFields are ignored.
                if(position>=customFields.size())
                {
                    return;
                }
                RootObject ro = (RootObject) customFields.get(position);
                if(ro.celltype.equals(Utility.CELLTYPE_SONGOBJECT))
                {
                    // A song row starts PlayerService with the whole list as a queue. The list and
                    // index are normalized by Utility, and the list travels as the value returned
                    // by setData on the application.
                    Intent intent = new Intent(context, PlayerService.class);
                    intent.putExtra("action", PlayerService.ACTION_PLAY_QUEUE);
                    intent.putExtra("playlist", AlofokePlayApplication.getInstance().setData("playlist", Utility.getNormalizePlaylist(position,customFields)));
                    intent.putExtra("index", Utility.getNormalizeIndex(position,customFields));
                    intent.putExtra("title",getContext().getResources().getString(R.string.word_recents));
                    context.startService(intent);
                }

                if(ro.celltype.equals(Utility.CELLTYPE_HEADERPLAY))
                {
                    // Collect the songs after the header, stopping at the first collection
                    ArrayList<SongObject> songs = new ArrayList<>();
                    // Example: a header at 3, songs at 4 and 5, and a collection of two songs at 6
                    // give four songs; the loop ends at 6. Rows of other cell types are passed
                    // over.
                    for(int i=position+1;i<customFields.size();i++)
                    {
                        RootObject r = (RootObject) customFields.get(i);
                        if(r.celltype.equals(Utility.CELLTYPE_SONGOBJECT))
                        {
                            songs.add((SongObject)customFields.get(i));
                        }
                        if(r.celltype.equals(Utility.CELLTYPE_COLLECTIONOBJECT))
                        {
                            CollectionObject co = (CollectionObject) customFields.get(i);
                            songs.addAll(co.objects);
                            break;
                        }
                    }
                    // The gathered songs are normalized before PlayerService receives them as a
                    // plain list.
                    Utility.normalizeListWithoutAds(songs);
                    Intent intent = new Intent(context, PlayerService.class);
                    intent.putExtra("action", PlayerService.ACTION_PLAY_LIST);
                    intent.putExtra("playlist", AlofokePlayApplication.getInstance().setData("playlist", songs));
                    intent.putExtra("title",getContext().getResources().getString(R.string.word_recents));
                    context.startService(intent);
                }
            }
        });
        // Pull-to-refresh fetches again. If a fetch is already running, requestData returns, and
        // the spinner stops when that fetch's onPostExecute runs.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Utility.EldaRexLog("d","FragmentRecents","onRefresh");
                requestData();
            }
        });
    }

    /**
     * The first call creates the adapter on customFields; later calls pass the list to refill.
     * Used after initialize and after a database restore.
     */
    private void loadDataInsideListView()
    {
        try
        {
            listView.setVisibility(View.VISIBLE);
            if (fieldsAdapter == null) {
                fieldsAdapter = new FieldsAdapter(this, customFields);
                listView.setAdapter(fieldsAdapter);
            } else {
                fieldsAdapter.refill(customFields);
            }
        }
        catch(Exception ex)
        {
            Utility.LogException("loadDataInsideListViewHardRefill",ex);
        }
    }

    /**
     * Same as loadDataInsideListView but uses refillComplete; called after a fetch has replaced
     * the whole list.
     */
    private void loadDataInsideListViewHardRefill()
    {
        try {
            listView.setVisibility(View.VISIBLE);
            if (fieldsAdapter == null) {
                fieldsAdapter = new FieldsAdapter(this, customFields);
                listView.setAdapter(fieldsAdapter);
            } else {
                fieldsAdapter.refillComplete(customFields);
            }
        }
        catch(Exception ex)
        {
            Utility.LogException("loadDataInsideListViewHardRefill",ex);
        }
    }

    private void requestData() {
        Utility.EldaRexLog("d","FragmentRecents","requestData");
        if(busy)
        {
            return;
        }
        if(listView!=null) {
            listView.setVisibility(View.VISIBLE);
        }
        // Any offline message from a failed fetch is removed before retrying.
        closeMessage();

        // busy turns true here, before the task starts, and turns false in onPostExecute on both
        // outcomes.
        busy = true;
        // From Honeycomb on, execute runs tasks one at a time on a shared serial executor, so the
        // thread pool keeps this fetch from waiting behind other AsyncTasks.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1)
        {
            new GetDataTask().execute();
        }
        else
        {
            new GetDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Swipe-to-refresh is switched on again each time the fragment starts.
        setSwipeRefreshLayoutEnable(true);
    }

    public void setSwipeRefreshLayoutEnable(boolean enable)
    {
        // Needs the view to exist: swipeRefreshLayout is null before onCreateView and after
        // onDestroy.
        swipeRefreshLayout.setEnabled(enable);
    }

    /**
     * doInBackground fills fields off the main thread; onPostExecute reads them on the main thread
     * after it finishes.
     */
    private class GetDataTask extends AsyncTask<Void, Void, String> {
        private ArrayList<Object> fields;
        @Override
        protected String doInBackground(Void... params) {
            // A null list marks failure; an empty list still counts as success.
            fields = Utility.DataFromRecents(context);
            if (fields!=null)
            {
                return "success";
            }
            else
            {
                return "error";
            }
        }
        @Override
        protected void onPostExecute(String result) {
            // doInBackground returns only "success" or "error".
            if(result.equals("success"))
            {
                // The list is replaced wholesale and ads are inserted every Utility.ADS_FREQUENCY
                // rows. That is why a hard refill follows.
                customFields.clear();
                customFields.addAll(fields);
                Utility.getAdsManagerInstance(context).insertAdsInsideList(customFields,Utility.ADS_FREQUENCY);
                closeMessage();
                loadDataInsideListViewHardRefill();
            }
            else
            {
                // On failure, the list is hidden and the message shown after 800 ms. The runnable
                // checks listView because the fragment may be gone by then; showMessage catches
                // its own exceptions.
                Handler someDelay = new Handler();
                someDelay.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(listView!=null) {
                            listView.setVisibility(View.INVISIBLE);
                        }
                        showMessage();
                    }
                },800);
            }
            // The refresh spinner is stopped, and busy cleared, on both outcomes.
            if(swipeRefreshLayout!=null)
            {
                swipeRefreshLayout.setRefreshing(false);
            }
            busy = false;
        }
    }

    private void showMessage()
    {
        try{
            // A message that is already attached is not inflated a second time.
            if(message!=null && message.getParent()!=null)
            {
                return;
            }
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            message = layoutInflater.inflate(R.layout.view_message,null);
            ImageView imageViewControl = (ImageView)message.findViewById(R.id.imageViewControl);
            TextView textViewTitle = (TextView)message.findViewById(R.id.textViewTitle);
            TextView textViewSubTitle = (TextView)message.findViewById(R.id.textViewSubTitle);
            Typeface fontMedium = Typeface.createFromAsset(context.getAssets(), "fonts/centurygothic.ttf");
            textViewTitle.setTypeface(fontMedium);
            textViewSubTitle.setTypeface(fontMedium);
            textViewTitle.setText(R.string.message_noconnection_title);
            textViewSubTitle.setText(R.string.message_noconnection_text);
            imageViewControl.setImageResource(R.drawable.sinred);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            message.setLayoutParams(params);
            ImageButton imageButton = (ImageButton) message.findViewById(R.id.buttonAction);
            TextView textViewMessage = (TextView) message.findViewById(R.id.textViewMessage);
            textViewMessage.setTypeface(fontMedium);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry starts again from the loading row and a new fetch.
                    initialize();
                }
            });
            // Added into the message container of this fragment's layout; if getView is null, the
            // exception is caught and logged.
            final RelativeLayout containerMessage = ((RelativeLayout)(getView().findViewById(R.id.relativeLayoutContainerMessage)));
            containerMessage.addView(message);
        }catch(Exception ex){
            Utility.LogException("ShowMessage",ex);
        }
    }

    private void closeMessage() {
        // Detaching also nulls message, so isMessageShowing and showMessage see it as hidden; a
        // detached or null message is left alone.
        if (message!=null && message.getParent()!=null)
        {
            ViewGroup vg = (ViewGroup) message.getParent();
            vg.removeView(message);
            message = null;
        }
    }

    private boolean isMessageShowing()
    {
        return (message!=null && message.getParent()!=null);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Utility.EldaRexLog("d","RefreshAds","setUserVisibleHint - Recents");
        // When the page becomes visible to the user, the adapter is told its data changed, so the
        // rows are drawn again.
        if(isVisibleToUser)
        {
            refreshData();
        }
    }
    public void refreshData()
    {
        Utility.EldaRexLog("d","RefreshAds","RefreshData - Recents");
        if(fieldsAdapter!=null)
        {
            Utility.EldaRexLog("d","RefreshAds","RefreshData - Notify");
            fieldsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // A song row shows its own options. A collection row shows options only for the song whose
        // identity matches the CONTEXT_MENU_SONGIDENTITY preference; an empty or "0" preference
        // matches none.
        if(v.equals(listView)){
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            if(((RootObject)listView.getItemAtPosition(info.position)).celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {
                ((SongObject)listView.getItemAtPosition(info.position)).showSongOptions(context,menu);
            }
            if(((RootObject)listView.getItemAtPosition(info.position)).celltype.equals(Utility.CELLTYPE_COLLECTIONOBJECT)) {
                CollectionObject collection = (CollectionObject)customFields.get(info.position);
                for(int i=0;i<collection.objects.size();i++)
                {
                    SongObject song = collection.objects.get(i);
                    String songidentity = Utility.getSharedPreference(context,Utility.CONTEXT_MENU_SONGIDENTITY);
                    if(!songidentity.equals("") && !songidentity.equals("0")) {
                        if(song.identity==Integer.valueOf(songidentity))
                        {
                            song.showSongOptions(context,menu);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handles the item only while this fragment is visible and ActivityMain presents nothing
        // above it; returning false lets the event go on to other handlers.
        if(getUserVisibleHint() && !((ActivityMain) context).isPresentingFragmentAbove())
        {
            Utility.EldaRexLog("w", "onContextItemSelected", "CALL");
            try {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                if(((RootObject)listView.getItemAtPosition(info.position)).celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {
                    ((SongObject) listView.getItemAtPosition(info.position)).optionSelected(context, item);
                    return true;
                }
                else
                {
                    // Any row that is not a song is cast to CollectionObject. If the cast or the
                    // lookup throws, it is logged and the item is still reported as handled.
                    CollectionObject collection = (CollectionObject)customFields.get(info.position);
                    for(int i=0;i<collection.objects.size();i++)
                    {
                        SongObject song = collection.objects.get(i);
                        String songidentity = Utility.getSharedPreference(context,Utility.CONTEXT_MENU_SONGIDENTITY);
                        if(!songidentity.equals("") && !songidentity.equals("0")) {
                            if(song.identity==Integer.valueOf(songidentity))
                            {
                                song.optionSelected(context,item);
                                return true;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Utility.LogException("onContextItemSelected", ex);
            }
            // Returns true even when no song in the collection matched the stored identity.
            return true;
        }
        return false;
    }
}
