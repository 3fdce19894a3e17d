/*
 * Shows a refreshable list of highlight rows that a background task fetches, with a no-connection
 * panel when the fetch fails. customFields is the one row list: initialize seeds it with a loading
 * row, GetDataTask replaces its contents, the database restore fills it only when empty, and
 * FieldsAdapter displays it. The busy flag lets only one fetch run at a time. Rows are saved to a
 * database through InstanceStateManager, and the panel's visibility is saved in the Bundle.
 * Tapping a header-play row sends the songs below it to PlayerService, and song rows offer
 * context-menu options.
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

/**
 * Implements the listener so the InstanceStateManager built in onCreate can hand restored rows
 * back through OnRestoreComplete.
 */
public class FragmentHighlights extends Fragment implements EldaRexInstanceEventListener {
    private Context context;
    private ListView listView;
    /**
     * Elements are RootObject subtypes told apart by celltype and cast by it, so every element
     * must be a RootObject. The adapter is built over this same list object, which is why it is
     * cleared and refilled rather than replaced.
     */
    private ArrayList<Object> customFields;
    private InstanceStateManager instanceStateManager;
    private FieldsAdapter fieldsAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The inflated no-connection panel; it counts as shown only while it is non-null and has a
     * parent.
     */
    private View message;
    /**
     * True from requestData, which sets it before GetDataTask starts, until the end of
     * onPostExecute. While true, requestData does nothing and a restore from the database is
     * skipped.
     */
    private boolean busy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        // The manager gets the class's simple name and this fragment as its listener, so restored
        // rows come back into OnRestoreComplete.
        instanceStateManager = new InstanceStateManager(context, getClass().getSimpleName(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_highlights, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        listView = (ListView) view.findViewById(R.id.listView);
        // A view made again for a fragment that kept its adapter gets that adapter back.
        if (fieldsAdapter != null) {
            listView.setAdapter(fieldsAdapter);
        }

        initializeListViewListeners();
        // A fresh start shows the loading row and fetches; a recreated view tries the saved state
        // instead of fetching.
        if (savedInstanceState == null) {
            initialize();
        } else {
            Utility.EldaRexLog("d", "onCreateView", "savedInstanceState success");
            restoreFromSavedInstanceState(savedInstanceState);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // References and listeners are dropped before super.onDestroy so nothing keeps calling
        // back into, or holding, this destroyed fragment.
        context = null;
        message = null;

        if (instanceStateManager != null) {
            instanceStateManager.setEldaRexInstanceEventListener(null);
        }
        instanceStateManager = null;

        if (listView != null) {
            listView.setOnItemClickListener(null);
            FragmentHighlights.this.unregisterForContextMenu(listView);
        }
        listView = null;

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(null);
        }
        swipeRefreshLayout = null;

        if (fieldsAdapter != null) {
            fieldsAdapter.destroy();
        }
        fieldsAdapter = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utility.EldaRexLog("d", "onSaveInstanceState", "Called");

        // Nothing is saved while customFields is null, so no "message" key is written either.
        if (customFields != null) {
            instanceStateManager.saveInstanceStateIntoDataBase(customFields);
            outState.putString("message", isMessageShowing() ? "show" : "hide");
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        Utility.EldaRexLog("d", "onViewStateRestored", "Called");

        super.onViewStateRestored(savedInstanceState);
        // This can run right after the call in onCreateView; the size check in
        // restoreFromSavedInstanceState turns the second call into a no-op once rows exist.
        restoreFromSavedInstanceState(savedInstanceState);
    }

    private void restoreFromSavedInstanceState(Bundle savedInstanceState) {
        try {
            if (customFields == null) {
                customFields = new ArrayList<>();
            }
            // Rows already in memory win over the database: the loading row from initialize, or a
            // list already restored, stops the restore here. This also stops a fresh start's null
            // Bundle from being read.
            if (customFields.size() > 0) {
                Utility.EldaRexLog("d", "restoreFromSavedInstanceState", "Fields already loaded");
                return;
            }

            // The panel's visibility is put back before the database restore so a failed earlier
            // fetch still shows its message.
            if (savedInstanceState.getString("message").equals("show")) {
                showMessage();
            } else {
                closeMessage();
            }

            if (busy) {
                // It is busy, ignore restoring from the db
                return;
            }
            // Restored rows are taken in by OnRestoreComplete, the listener method given to the
            // manager in onCreate.
            instanceStateManager.restoreInstanceStateFromDataBase();
        } catch (Exception e) {
            Utility.LogException("restoreFromSavedInstanceState", e);
        }
    }

    @Override
    public void OnRestoreComplete(ArrayList<Object> object) {
        // Only an empty list is filled, so restored rows that arrive after a fetch or an earlier
        // restore has filled the list are dropped rather than added twice.
        if (customFields.size() == 0) {
            customFields.addAll(object);
            loadDataInsideListView();
            // Rows saved while the first fetch was still running are only its loading row, so
            // that fetch is made again.
            if (customFields.size() == 1 && ((RootObject) customFields.get(0)).celltype.equals(Utility.CELLTYPE_LOADING)) {
                requestData();
            }
        }
    }

    /**
     * Resets the list to a single loading row with identity 1, shows it, then starts a fetch.
     * Clearing busy first lets requestData start a new task even while an earlier one is still
     * running.
     */
    private void initialize() {
        if (customFields == null) {
            customFields = new ArrayList<>();
        }

        // Clearing keeps the same list object the adapter was created with.
        customFields.clear();

        RootObject root = new RootObject();
        root.celltype = Utility.CELLTYPE_LOADING;
        root.identity = 1;
        customFields.add(root);

        loadDataInsideListView();

        busy = false;
        requestData();
    }

    private void initializeListViewListeners() {
        registerForContextMenu(listView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= customFields.size()) { //check if click position is out of our List
                    return;
                }
                // Each song row after the header is collected until the first collection row,
                // whose songs are all added before the scan stops. Rows of other types do not stop
                // the scan. For example, a header at 2 with songs at 3 and 4 and a six-song
                // collection at 5 gives eight songs; rows after 5 are not read. With no collection
                // below, songs under later headers are included too.
                if (((RootObject) customFields.get(position)).celltype.equals(Utility.CELLTYPE_HEADERPLAY)) {
                    ArrayList<SongObject> tempList = new ArrayList<>();
                    for (int i = position + 1; i < customFields.size(); i++) {
                        if (((RootObject) customFields.get(i)).celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {
                            tempList.add((SongObject) customFields.get(i));
                        }
                        if (((RootObject) customFields.get(i)).celltype.equals(Utility.CELLTYPE_COLLECTIONOBJECT)) {
                            CollectionObject oCollection = (CollectionObject) customFields.get(i);
                            tempList.addAll(oCollection.objects);
                            break;
                        }
                    }
                    Utility.normalizeListWithoutAds(tempList);

                    //Start service player
                    Intent playerIntent = new Intent(context, PlayerService.class);
                    playerIntent.putExtra("action", PlayerService.ACTION_PLAY_LIST);
                    //The list is stored in the application and only its key is passed to the service.
                    String indexKey = AlofokePlayApplication.getInstance().setData("playlist", tempList);
                    playerIntent.putExtra("playlist", indexKey);
                    // The playlist title is the tapped header row's title.
                    playerIntent.putExtra("title", ((RootObject) customFields.get(position)).title);
                    context.startService(playerIntent);
                }
            }
        });

        // If a fetch is already running, requestData returns at once and that fetch's
        // onPostExecute stops the spinner.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestData();
            }
        });
    }

    /**
     * Used for the loading row and for restored rows; the first call creates the adapter over
     * customFields and later calls refill it. Errors are only logged, so the list keeps its
     * previous state.
     */
    private void loadDataInsideListView() {
        try {
            listView.setVisibility(View.VISIBLE);

            if (fieldsAdapter == null) {
                fieldsAdapter = new FieldsAdapter<>(FragmentHighlights.this, customFields);
                listView.setAdapter(fieldsAdapter);
            } else {
                fieldsAdapter.refill(customFields);
            }
        } catch (Exception e) {
            Utility.LogException("loadDataInsideListView", e);
        }
    }

    /**
     * Same as loadDataInsideListView, but an existing adapter gets refillComplete; it is called
     * only after a successful fetch.
     */
    private void loadDataInsideListViewHardRefill() {
        try {
            listView.setVisibility(View.VISIBLE);

            if (fieldsAdapter == null) {
                fieldsAdapter = new FieldsAdapter<>(FragmentHighlights.this, customFields);
                listView.setAdapter(fieldsAdapter);
            } else {
                fieldsAdapter.refillComplete(customFields);
            }
        } catch (Exception e) {
            Utility.LogException("loadDataInsideListView", e);
        }
    }

    public void setSwipeRefreshLayoutEnable(boolean enable) {
        swipeRefreshLayout.setEnabled(enable);
    }

    private void requestData() {
        if (busy) {
            //It is busy
            return;
        }
        // The list is made visible again because a failed fetch hides it.
        if (listView != null) {
            listView.setVisibility(View.VISIBLE);
        }
        // Set here, before the task starts, so a second request is refused until onPostExecute.
        busy = true;
        // Get the data asynchronously in background
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
            // Older versions use plain execute; newer ones run on the thread-pool executor so this
            // task is not queued behind other AsyncTasks on the default serial executor.
            new GetDataTask().execute();
        } else {
            new GetDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Builds the no-connection panel with fixed texts and font and adds it to the message
     * container. Its button puts back the loading row, starts a fetch and removes the panel.
     */
    private void showMessage() {
        if ((message != null) && (message.getParent() != null)) {
            //It is already showed
            return;
        }

        // Without a view there is no container to add the panel to, for example when the delayed
        // failure runnable fires after the view is gone.
        if (getView() == null) {
            //Fragment is already closing
            return;
        }

        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The view is inflated without a parent, so its root loses any layout params; the
            // explicit MATCH_PARENT params make it fill the RelativeLayout container.
            message = inflater.inflate(R.layout.view_message, null);
            ImageView imageViewControl = (ImageView) message.findViewById(R.id.imageViewControl);
            TextView textViewTitle = (TextView) message.findViewById(R.id.textViewTitle);
            TextView textViewSubTitle = (TextView) message.findViewById(R.id.textViewSubTitle);
            Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/centurygothic.ttf");
            textViewTitle.setTypeface(typeFace);
            textViewSubTitle.setTypeface(typeFace);
            textViewTitle.setText(R.string.message_noconnection_title);
            textViewSubTitle.setText(R.string.message_noconnection_text);
            imageViewControl.setImageResource(R.drawable.sinred);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            message.setLayoutParams(layoutParams);

            ImageButton buttonAction = (ImageButton) message.findViewById(R.id.buttonAction);
            TextView textViewMessage = (TextView) message.findViewById(R.id.textViewMessage);
            textViewMessage.setTypeface(typeFace);

            buttonAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // initialize seeds the loading row and starts a fetch; requestData makes the
                    // list visible again.
                    initialize();
                    closeMessage();
                }
            });
            RelativeLayout relativeLayout = (RelativeLayout) getView().findViewById(R.id.relativeLayoutContainerMessage);
            relativeLayout.addView(message);
        } catch (Exception e) {
            Utility.LogException("ShowMessage", e);
        }
    }

    /**
     * Only an attached panel is detached and released; a detached one is left untouched.
     */
    private void closeMessage() {
        if (message != null) {
            if (message.getParent() != null) {
                ((ViewGroup) message.getParent()).removeView(message);
                message = null;
            }
        }
    }

    private boolean isMessageShowing() {
        return ((message != null) && (message.getParent() != null));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pull-to-refresh is enabled each time the fragment starts.
        setSwipeRefreshLayoutEnable(true);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Redraws the rows when this page becomes visible to the user.
        if (isVisibleToUser) {
            if (fieldsAdapter != null) {
                fieldsAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the list's menu is filled; song rows add their own options.
        if (v.equals(listView)) {
            AdapterView.AdapterContextMenuInfo menuCompatInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

            if (((RootObject) listView.getItemAtPosition(menuCompatInfo.position)).celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {
                ((SongObject) listView.getItemAtPosition(menuCompatInfo.position)).showSongOptions(context, menu);
            }

            // For a collection row, the shared preference CONTEXT_MENU_SONGIDENTITY is read as a
            // song identity. Only the song in the collection with that identity adds options, and
            // an empty or "0" value adds none.
            if (((RootObject) listView.getItemAtPosition(menuCompatInfo.position)).celltype.equals(Utility.CELLTYPE_COLLECTIONOBJECT)) {
                CollectionObject collectionObject = (CollectionObject) customFields.get(menuCompatInfo.position);
                for (int i = 0; i < collectionObject.objects.size(); i++) {
                    SongObject oSong = collectionObject.objects.get(i);
                    String menuOptionSongIdentity = Utility.getSharedPreference(context, Utility.CONTEXT_MENU_SONGIDENTITY);
                    if (!menuOptionSongIdentity.equals("") && !menuOptionSongIdentity.equals("0")) {
                        if (oSong.identity == Integer.valueOf(menuOptionSongIdentity)) {
                            oSong.showSongOptions(context, menu);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item selection is offered to each fragment in turn, so returning false when this
        // page is hidden or covered lets another fragment handle the item.
        if (!getUserVisibleHint() || ((ActivityMain) context).isPresentingFragmentAbove()) {
            return false;
        }
        Utility.EldaRexLog("w", "onContextItemSelected", "CALL");
        try {
            AdapterView.AdapterContextMenuInfo menuCompatInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int listPosition = menuCompatInfo.position;
            if (((RootObject) listView.getItemAtPosition(listPosition)).celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {
                SongObject oSong = (SongObject) listView.getItemAtPosition(menuCompatInfo.position);
                oSong.optionSelected(context, item);
                return true;
            } else {
                CollectionObject collectionObject = (CollectionObject) customFields.get(listPosition);
                for (int i = 0; i < collectionObject.objects.size(); i++) {
                    SongObject oSong = collectionObject.objects.get(i);
                    String menuOptionSongIdentity = Utility.getSharedPreference(context, Utility.CONTEXT_MENU_SONGIDENTITY);

                    if (!menuOptionSongIdentity.equals("") && !menuOptionSongIdentity.equals("0")) {
                        if (oSong.identity == Integer.valueOf(menuOptionSongIdentity)) {
                            oSong.optionSelected(context, item);
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Utility.LogException("onContextItemSelected", e);
        }
        // Reached when no song matched or an exception was logged; the item still counts as
        // handled.
        return true;
    }

    private class GetDataTask extends AsyncTask<Void, Void, String> {
        private ArrayList<Object> objects;

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the main thread with the fragment's context; a null result counts as
            // failure.
            objects = Utility.DataFromHighlights(context);
            if (objects != null) {
                return "success";
            } else {
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The fetched rows replace the whole list, the ads manager inserts ads into it with
            // the argument 3, and then the panel is removed and the adapter fully refilled.
            if (result.equals("success")) {
                customFields.clear();
                customFields.addAll(objects);
                Utility.getAdsManagerInstance(context).insertAdsInsideList(customFields, 3);
                closeMessage();
                loadDataInsideListViewHardRefill();
            } else {
                // onPostExecute runs on the main thread, so this Handler runs the runnable there
                // after 800 ms. The list null check guards against the fragment being destroyed
                // during the delay.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (listView != null) {
                            listView.setVisibility(View.INVISIBLE);
                        }
                        showMessage();
                    }
                }, 800);
            }

            // The refresh spinner is stopped after both success and failure.
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
            // Cleared last, so a new requestData is refused until this result has been applied.
            busy = false;
        }
    }
}
