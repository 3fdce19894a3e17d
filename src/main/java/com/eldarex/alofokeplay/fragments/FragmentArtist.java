/*
 * Shows one artist's profile as a scrolling list of rows: a cover row, a "play" header row, then
 * the songs and collections fetched in the background for that artist, with ad rows mixed in.
 * onCreate reads the artist from the arguments and registers a local broadcast receiver.
 * onCreateView then either starts a fresh load (a single loading row, then a GetDataTask) or
 * restores rows that InstanceStateManager saved to a database, which it hands back through
 * OnRestoreComplete. customFields is the one list shared by the adapter, the task and every click
 * handler, and the busy flag keeps two fetches from running at once. A failed fetch swaps the list
 * for a no-connection message whose button starts the load again, and tapping a song or header row
 * starts PlayerService.
 */
package com.eldarex.alofokeplay.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.eldarex.alofokeplay.utilities.ArtistObject;
import com.eldarex.alofokeplay.utilities.CollectionObject;
import com.eldarex.alofokeplay.utilities.FieldsAdapter;
import com.eldarex.alofokeplay.utilities.RootObject;
import com.eldarex.alofokeplay.utilities.EldaRexInstanceEventListener;
import com.eldarex.alofokeplay.utilities.SongObject;
import com.eldarex.alofokeplay.utilities.Utility;

import java.util.ArrayList;

/**
 * Implements the listener so InstanceStateManager can call OnRestoreComplete with the rows it read
 * back.
 */
public class FragmentArtist extends Fragment implements EldaRexInstanceEventListener {

    private ListView listView;
    /**
     * Rows of mixed RootObject subclasses, told apart by celltype; the same list instance is
     * handed to FieldsAdapter and later cleared and refilled in place rather than replaced.
     */
    private ArrayList<Object> customFields;
    /**
     * True from requestData until GetDataTask.onPostExecute ends; it blocks a second fetch and the
     * database restore while a fetch runs.
     */
    private boolean busy;
    private FieldsAdapter fieldsAdapter;
    /**
     * The no-connection view, inflated on demand; it counts as shown only while it has a parent.
     */
    private View message;
    private Context context;
    private InstanceStateManager instanceStateManager;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Comes from the "selectArtist" argument or saved state; its identity drives the fetch and
     * stats, and its title names the song queue.
     */
    private ArtistObject selectArtist;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for the task, listeners and the message view, and cleared in onDestroy.
        context = getContext();

        // Given the class's simple name and this fragment as the listener that receives
        // OnRestoreComplete.
        instanceStateManager = new InstanceStateManager(context, getClass().getSimpleName(), this);
        // Registered once per fragment, as onDestroy unregisters it.
        initializeBroadcastReceivers();

        if (getArguments()!=null){
            selectArtist = getArguments().getParcelable("selectArtist");
            Utility.sendStats(context, Utility.STATS_ARTISTPROFILE, String.valueOf(selectArtist.identity), null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_artist,container,false);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        listView = view.findViewById(R.id.listView);
        // A view made again for a fragment that kept its adapter gets that adapter back.
        if (fieldsAdapter != null)
            listView.setAdapter(fieldsAdapter);

        initializeListViewListeners();

        // restoreFromSavedInstanceState also runs from onViewStateRestored, so after recreation it
        // can be reached twice; its early return on a non-empty list keeps the later pass from
        // loading again.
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

        // The context field is cleared before the receiver is unregistered, which is why that call
        // uses getContext() instead.
        context = null;
        message = null;
        if (instanceStateManager != null)
            instanceStateManager.setEldaRexInstanceEventListener(null);
        instanceStateManager = null;
        if (listView != null) {
            listView.setOnItemClickListener(null);
            unregisterForContextMenu(listView);
        }
        listView = null;
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setOnRefreshListener(null);
        swipeRefreshLayout = null;
        if (fieldsAdapter != null) {
            fieldsAdapter.destroy();
        }
        fieldsAdapter = null;
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(followChangeActionReceiver);
        super.onDestroy();
    }

    /*
    Persistencia de fragmento
    */

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utility.EldaRexLog("d", "onSaveInstanceState", "Called");
        // Only the artist and the message flag go into the Bundle; the rows themselves are written
        // to the database through instanceStateManager.
        outState.putParcelable("selectArtist", selectArtist);

        if (customFields != null) {
            instanceStateManager.saveInstanceStateIntoDataBase(customFields);
            // The message flag is written only when rows exist, alongside the database save.
            outState.putString("message", isMessageShowing() ? "show" : "hide");
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        Utility.EldaRexLog("d", "onViewStateRestored", "Called");
        super.onViewStateRestored(savedInstanceState);
        restoreFromSavedInstanceState(savedInstanceState);
    }

    private void restoreFromSavedInstanceState(Bundle savedInstanceState) {
        try {
            selectArtist = savedInstanceState.getParcelable("selectArtist");

            if (customFields == null) {
                customFields = new ArrayList<>();
            }

            // A non-empty list means this fragment instance still holds its rows, so nothing is
            // read back from the database.
            if (customFields.size() > 0) {
                Utility.EldaRexLog("d", "restoreFromSavedInstanceState", "Fields already loaded");
                return;
            }

            if (savedInstanceState.getString("message").equals("show"))
                showMessage();
            else
                closeMessage();

            // While a fetch is running its own result will fill the list, so the saved rows are
            // not read.
            if (!busy)
                instanceStateManager.restoreInstanceStateFromDataBase();
        } catch (Exception ex) {
            Utility.LogException("restoreFromSavedInstanceState", ex);
        }
    }

    @Override
    public void OnRestoreComplete(ArrayList<Object> cols) {
        // Saved rows are only used on an empty list, so if a fetch has already filled it the
        // restored rows are dropped.
        if (customFields.size() == 0) {
            customFields.addAll(cols);
            loadDataInsideListView();
            // Rows saved while the first fetch was still running are only its loading row, so
            // that fetch is made again.
            if (customFields.size() == 1 && ((RootObject) customFields.get(0)).celltype.equals(Utility.CELLTYPE_LOADING))
                requestData();
        }
    }

    /*
    Inicializar Componentes
     */

    private void initialize() {
        if (customFields == null)
            customFields = new ArrayList<>();

        // Starts over with a single loading row whose identity is 1, shown until the fetch
        // replaces it.
        customFields.clear();
        RootObject rootObject = new RootObject();
        rootObject.celltype = Utility.CELLTYPE_LOADING;
        rootObject.identity = 1;
        customFields.add(rootObject);
        loadDataInsideListView();

        // busy is cleared first so requestData always starts a new fetch here, also when called
        // from the message's retry button.
        busy = false;
        requestData();
    }

    private void initializeListViewListeners() {
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Taps at positions past the end of customFields are ignored.
                if (i >= customFields.size())
                    return;

                // For a song row, Utility turns the row position and the list into a playlist and
                // an index; the intent carries the value returned by the application's setData for
                // that playlist, not the list itself.
                if (((RootObject) customFields.get(i)).celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {
                    Intent intent = new Intent(context, PlayerService.class);
                    intent.putExtra("action", PlayerService.ACTION_PLAY_QUEUE);
                    intent.putExtra("playlist", AlofokePlayApplication.getInstance().setData("playlist", Utility.getNormalizePlaylist(i, customFields)));
                    intent.putExtra("index", Utility.getNormalizeIndex(i, customFields));
                    intent.putExtra("title", selectArtist.title);
                    context.startService(intent);
                }

                // A header row queues the song rows after it up to the first collection row, adds
                // that collection's songs and stops; for example header at 1, songs at 2 and 3, a
                // five-song collection at 4 gives seven songs, and rows after 4 are not read. Ad
                // rows match neither celltype and are skipped.
                if (((RootObject) customFields.get(i)).celltype.equals(Utility.CELLTYPE_HEADERPLAY)) {
                    ArrayList<SongObject> list = new ArrayList<>();
                    for (int j = i + 1; j < customFields.size(); j++) {
                        if (((RootObject) customFields.get(j)).celltype.equals(Utility.CELLTYPE_SONGOBJECT))
                            list.add((SongObject) customFields.get(j));
                        if (((RootObject) customFields.get(j)).celltype.equals(Utility.CELLTYPE_COLLECTIONOBJECT)) {
                            CollectionObject collectionObject = (CollectionObject) customFields.get(j);
                            list.addAll(collectionObject.objects);
                            break;
                        }
                    }
                    Intent intent = new Intent(context, PlayerService.class);
                    intent.putExtra("action", PlayerService.ACTION_PLAY_LIST);
                    intent.putExtra("playlist", AlofokePlayApplication.getInstance().setData("playlist", list));
                    intent.putExtra("title", ((RootObject) customFields.get(i)).title);
                    context.startService(intent);
                }
            }
        });

        // A pull does nothing while a fetch is running, because requestData returns when busy; the
        // spinner is stopped in onPostExecute.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestData();
            }
        });
    }

    private void loadDataInsideListView() {
        try {
            listView.setVisibility(ListView.VISIBLE);
            // The first call creates the adapter over customFields; later calls refill it.
            if (fieldsAdapter == null) {
                fieldsAdapter = new FieldsAdapter(this, customFields);
                listView.setAdapter(fieldsAdapter);
            } else
                fieldsAdapter.refill(customFields);
        } catch (Exception ex) {
            Utility.LogException("loadDataInsideListView", ex);
        }
    }

    /*
    Solicitud de datos
     */

    private void requestData() {

        if (busy)
            return;

        if (listView != null)
            listView.setVisibility(ListView.VISIBLE);

        busy = true;
        // From Honeycomb MR2 on, execute() runs AsyncTasks one at a time, so the thread pool
        // executor is named to keep this fetch from waiting behind other tasks.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1)
            new GetDataTask().execute();
        else
            new GetDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class GetDataTask extends AsyncTask<Void, Void, String> {

        /**
         * Rows are built here off the UI thread and copied into customFields only in
         * onPostExecute, so the adapter's list is not changed in the background.
         */
        private ArrayList<Object> fields = new ArrayList<>();

        @Override
        protected String doInBackground(Void... params) {
            Context context = getContext();
            // getContext() is null once the fragment is detached, and that is reported as an
            // error.
            if (context == null)
                return "error";
            ArrayList<Object> list = Utility.DataFromArtist(FragmentArtist.this.context, selectArtist.identity);
            // A null list means the fetch failed; otherwise rows are ordered as the cover (a copy
            // of the artist marked as cover), the play header with identity 1, then the fetched
            // rows.
            if (list != null) {
                ArtistObject cover = new ArtistObject(selectArtist);
                cover.celltype = Utility.CELLTYPE_ARTISTCOVER;
                fields.add(cover);
                RootObject rootObject = new RootObject();
                rootObject.identity = 1;
                rootObject.celltype = Utility.CELLTYPE_HEADERPLAY;
                rootObject.title = context.getResources().getString(R.string.header_recents);
                rootObject.subtext = context.getResources().getString(R.string.header_play);
                fields.add(rootObject);
                fields.addAll(list);
                return "success";
            } else
                return "error";
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (result.equals("success")) {
                    customFields.clear();
                    customFields.addAll(fields);
                    // Ad rows are inserted into the filled list at a frequency of
                    // Utility.ADS_FREQUENCY plus three.
                    Utility.getAdsManagerInstance(FragmentArtist.this.context).insertAdsInsideList(customFields, Utility.ADS_FREQUENCY + 3);
                    closeMessage();
                    loadDataInsideListView();
                } else {
                    // On failure, after 800 ms the list is hidden and the message is shown; the
                    // runnable checks listView because the fragment may be destroyed by then.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (listView != null)
                                listView.setVisibility(ListView.INVISIBLE);
                            showMessage();
                        }
                    }, 800);
                }
                if (swipeRefreshLayout != null)
                    swipeRefreshLayout.setRefreshing(false);
            } catch (Exception ex) {
                Utility.LogException("GetDataTask", ex);
            }
            // Cleared at the end in every case, also after a caught exception, so a later refresh
            // or retry can fetch again.
            busy = false;
        }
    }

    /*
    Suscripcion a eventos (broadcasts)
     */

    private void initializeBroadcastReceivers() {
        // Listens for the local "followChangeActionReceiver" action; the receiver only redraws the
        // rows already loaded.
        LocalBroadcastManager.getInstance(context).registerReceiver(followChangeActionReceiver,
                new IntentFilter("followChangeActionReceiver"));
    }

    private BroadcastReceiver followChangeActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utility.EldaRexLog("d", "onReceive", "songObjectDeleteReceiver");
            if (fieldsAdapter != null)
                fieldsAdapter.notifyDataSetChanged();
        }
    };

    /*
    Mostrar o cerrar vista de mensaje
     */

    private void showMessage() {
        // An attached message is left as it is, so at most one is added to the container.
        if (message != null && message.getParent() != null)
            return;
        try {
            // Obtener servicio de inflacion de layout
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated with no parent, so it gets no layout params from the container; they are
            // set by hand below before it is added.
            message = layoutInflater.inflate(R.layout.view_message, null);

            ImageView image = message.findViewById(R.id.imageViewControl);
            TextView textViewTitle = message.findViewById(R.id.textViewTitle);
            TextView textViewSubTitle = message.findViewById(R.id.textViewSubTitle);

            Typeface typefaceMedium = Typeface.createFromAsset(context.getAssets(), "fonts/centurygothic.ttf");
            textViewTitle.setTypeface(typefaceMedium);
            textViewSubTitle.setTypeface(typefaceMedium);

            textViewTitle.setText(R.string.message_noconnection_title);
            textViewSubTitle.setText(R.string.message_noconnection_text);
            image.setImageResource(R.drawable.sinred);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            message.setLayoutParams(params);

            ImageButton button = message.findViewById(R.id.buttonAction);

            TextView textViewMessage = message.findViewById(R.id.textViewMessage);
            textViewMessage.setTypeface(typefaceMedium);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The retry button resets the list to the loading row and fetches again, then
                    // removes this message.
                    initialize();
                    closeMessage();
                }
            });
            RelativeLayout relativeLayoutContainerMessage = getView().findViewById(R.id.relativeLayoutContainerMessage);
            relativeLayoutContainerMessage.addView(message);
        } catch (Exception ex) {
            Utility.LogException("ShowMessage", ex);
        }
    }

    private void closeMessage() {
        if (message != null && message.getParent() != null) {
            ((ViewGroup) message.getParent()).removeView(message);
            // Clearing the field makes the next showMessage inflate a new view.
            message = null;
        }
    }

    private boolean isMessageShowing() {
        if (message == null || message.getParent() == null)
            return false;
        else
            return true;
    }

    /*
    Propiedades para el menu contextual
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // A context menu is built only for song rows, with options supplied by the SongObject
        // itself.
        if (v.equals(listView)) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            if (((RootObject)listView.getItemAtPosition(info.position)).celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {
                ((SongObject) listView.getItemAtPosition(info.position)).showSongOptions(context, menu);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the fragment becomes visible to the user its rows are redrawn.
        if (isVisibleToUser)
            refreshData();
    }

    public void refreshData() {
        if (fieldsAdapter != null)
            fieldsAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returning false when not visible lets the menu selection pass on to other fragments
        // instead of being taken here.
        if (!getUserVisibleHint())
            return false;

        Utility.EldaRexLog("w", "onContextItemSelected", "CALL");
        try {
            // An item with neither menu info nor an action view is handled as a choice for a song
            // inside a collection row; the last collection row in the list is used, and the song
            // is matched by the identity stored under Utility.CONTEXT_MENU_SONGIDENTITY. For
            // example a stored "42" picks the song with identity 42, while an empty or "0" value
            // matches no song.
            if (item.getMenuInfo() == null && item.getActionView() == null) {
                CollectionObject collectionObject = null;
                for (int i = 0; i < customFields.size(); i++)
                    if (((RootObject) customFields.get(i)).celltype.equals(Utility.CELLTYPE_COLLECTIONOBJECT))
                        collectionObject = (CollectionObject) customFields.get(i);

                for (int i = 0; i < collectionObject.objects.size(); i++) {
                    SongObject object = collectionObject.objects.get(i);
                    String identity = Utility.getSharedPreference(context, Utility.CONTEXT_MENU_SONGIDENTITY);
                    if (!identity.equals("") && !identity.equals("0") && object.identity == Integer.valueOf(identity)) {
                        object.optionSelected(context, item);
                        return true;
                    }
                }
            }
            // Otherwise the choice came from a list row's menu, and only song rows act on it.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if (((RootObject)listView.getItemAtPosition(info.position)).celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {
                ((SongObject) listView.getItemAtPosition(info.position)).optionSelected(context, item);
            }
        } catch (Exception ex) {
            Utility.LogException("onContextItemSelected", ex);
        }
        // The selection is reported as handled even when no row acted on it.
        return true;
    }
}
