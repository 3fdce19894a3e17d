/*
 * Shows the player's current playlist as one reorderable list with four sections: previously
 * played, now playing, queue ("follow") and next. The playlist arrives as intent extras, both at
 * launch and through the local "playerPlaylistChangeReceiver" broadcast. The playlist extras are
 * keys that are looked up in the application's data store. initialize flattens the three lists and
 * the selected song into customFields, adding a header row per section and tagging every row's
 * reference with its section name. User edits (drag reorder, remove, clear) change the rows, and
 * updatePlayerPlaylist then splits them back into lists by header and sends them to PlayerService.
 * Tapping a song sends its section and its index within that section so the service can switch to
 * it.
 */
package com.eldarex.alofokeplay.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.eldarex.alofokeplay.R;
import com.eldarex.alofokeplay.services.PlayerService;
import com.eldarex.alofokeplay.utilities.AlofokePlayApplication;
import com.eldarex.alofokeplay.utilities.DynamicListView;
import com.eldarex.alofokeplay.utilities.FieldsAdapter;
import com.eldarex.alofokeplay.utilities.RootObject;
import com.eldarex.alofokeplay.utilities.EldaRexAdapterEventListener;
import com.eldarex.alofokeplay.utilities.SongObject;
import com.eldarex.alofokeplay.utilities.Utility;

import java.util.ArrayList;

/**
 * Implements the adapter event listener so row actions raised by FieldsAdapter, such as remove,
 * arrive in OnTriggerAction with the row's index in customFields.
 */
public class ActivityCurrentPlaylist extends ActivityBaseEldaRex implements EldaRexAdapterEventListener {
    private Context context;
    private DynamicListView listView;
    /**
     * Mixed rows shown by the list: header RootObjects, SongObjects and at most one trailing
     * footer. An index here is the same position the list view and adapter callbacks report.
     */
    private ArrayList<Object> customFields;
    private FieldsAdapter fieldsAdapter;
    private String title;
    /**
     * True while a broadcast's playlist is being applied; a broadcast arriving meanwhile is
     * dropped, not queued.
     */
    private boolean busy;
    /**
     * Index of the playing song row, one past its header. For example, with two previous songs the
     * rows are header 0, songs 1 and 2, playing header 3, so this becomes 4.
     */
    private int position;

    public ActivityCurrentPlaylist() {
        title = "";
        busy = false;
        position = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_currentplaylist);

        try {
            if (getSupportActionBar() != null) {
                // Show the Up button in the ActionBar action bar
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
            }
        }
        catch (Exception Ex) {}

        // Kept in a field because the anonymous listeners use it to start PlayerService; it is
        // cleared in onDestroy.
        context = this;
        listView = (DynamicListView) findViewById(R.id.listView);

        // Listeners need listView assigned first, and the receiver is registered before any
        // refresh request so a reply broadcast is not missed.
        initializeListeners();
        initializeBroadcastReceivers();
        loadFromIntent(getIntent());
        if(customFields == null) {
            customFields = new ArrayList<Object>();
        }
        // An empty list means the launch intent held no usable playlist. In that case the service
        // is asked to resend it, and the reply fills the list later through the receiver.
        if(customFields.size() == 0) {
            restoreFromSavedInstanceState(savedInstanceState);
        }
    }

    private BroadcastReceiver playerPlaylistChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utility.EldaRexLog("d", "onReceive", "playerPlaylistChangeReceiver");
            // Skips this broadcast entirely if one is already being processed.
            if(busy) { return; }
            busy = true;
            try{
                loadFromIntent(intent);
                // busy is reset on both the success and the failure path so later broadcasts are
                // not blocked.
                busy = false;
            }catch (Exception ex) {
                Utility.LogException("Current Playlist - Broadcast onReceive", ex);
                busy = false;
            }
        }
    };

    private void loadFromIntent(Intent intent){
        try {
            // A missing extras bundle throws here; the exception is logged and the current rows
            // are left as they were.
            title = intent.getExtras().getString("title");
            ArrayList<SongObject> previous = AlofokePlayApplication.getInstance().getData(intent.getExtras().getString("previousPlaylist"));
            ArrayList<SongObject> next = AlofokePlayApplication.getInstance().getData(intent.getExtras().getString("nextPlaylist"));
            ArrayList<SongObject> follow = AlofokePlayApplication.getInstance().getData(intent.getExtras().getString("followPlaylist"));
            SongObject selected = intent.getExtras().getParcelable("songObject");
            initialize(title, previous, next, follow, selected);
        }catch (Exception ex) {
            Utility.LogException("loadSavedInstance", ex);
        }
    }

    private void initialize(
            String title,
            ArrayList<SongObject> previous,
            ArrayList<SongObject> next,
            ArrayList<SongObject> follow,
            SongObject selected
    ) {
        // Nothing is shown only when previous, next and selected are all null. A non-null follow
        // list alone still lands in this branch and is logged instead of displayed.
        if(previous == null && next == null && selected == null) {
            Utility.LogException("initialize",  new Exception("Not playlist found"));
        } else {
            if(previous == null) {
                previous = new ArrayList<SongObject>();
            }
            if(next == null) {
                next = new ArrayList<SongObject>();
            }
            if(follow == null) {
                follow = new ArrayList<SongObject>();
            }
            if(customFields == null) {
                customFields = new ArrayList<Object>();
            }
            // Both null and empty titles fall back to the generic word, which is formatted into
            // the "next" header and kept in the field for the headers rebuilt later.
            if(title == null) {
                title = this.getApplicationContext().getResources().getString(R.string.word_songs_cap);
            }else if(title.length() == 0) {
                title = this.getApplicationContext().getResources().getString(R.string.word_songs_cap);
            }
            this.title = title;

            // The rows are rebuilt from scratch in section order: previous, playing, queue, next.
            // Each section appears only when it has content.
            customFields.clear();
            if(previous.size() > 0) {
                RootObject objectHeader = new RootObject(Utility.CELLTYPE_HEADERSIMPLE, this.getApplicationContext().getResources().getString(R.string.current_previous));
                objectHeader.reference = "previous";

                for(int i = 0; i < previous.size(); i ++) {
                    // Songs take their section's reference. Click handling, canInteractWithCell
                    // and the header rebuild all decide a row's section from this field.
                    previous.get(i).reference = objectHeader.reference;
                }

                customFields.add(objectHeader);
                customFields.addAll(previous);
            }
            if(selected != null) {
                RootObject objectHeader = new RootObject(Utility.CELLTYPE_HEADERSIMPLE, this.getApplicationContext().getResources().getString(R.string.current_playing));
                objectHeader.reference = "selected";

                customFields.add(objectHeader);
                // Read before the add, so this is the index the selected song is about to occupy.
                position = customFields.size();

                selected.reference = objectHeader.reference;
                customFields.add(selected);
            }
            if(follow.size() > 0) {
                RootObject objectHeader = new RootObject(Utility.CELLTYPE_HEADERSIMPLE, this.getApplicationContext().getResources().getString(R.string.current_queue));
                objectHeader.reference = "follow";

                for(int i = 0; i < follow.size(); i ++) {
                    follow.get(i).reference = objectHeader.reference;
                }

                customFields.add(objectHeader);
                customFields.addAll(follow);
            }
            if(next.size() > 0) {
                // Only the next header carries the title, formatted into the string resource.
                // normalizeFields rebuilds it later from the title field.
                RootObject objectHeader = new RootObject(Utility.CELLTYPE_HEADERSIMPLE, this.getApplicationContext().getResources().getString(R.string.current_next, title));
                objectHeader.reference = "next";

                for(int i = 0; i < next.size(); i ++) {
                    next.get(i).reference = objectHeader.reference;
                }

                customFields.add(objectHeader);
                customFields.addAll(next);
            }
            for (int i = 0; i < customFields.size(); i++) {
                // Assign an stableId that respect list
                ((RootObject) customFields.get(i)).stableId = Utility.getUniqueIdentity(((RootObject) customFields.get(i)).identity, i);
                Utility.EldaRexLog("d", "setStableIDs", String.valueOf(((RootObject) customFields.get(i)).stableId));
            }

            loadDataInsideListView();
        }
    }

    private void restoreFromSavedInstanceState(Bundle savedInstanceState) {
        // Ask the player service to send the current playlist to refill this Activity.
        Intent _Intent = new Intent(context, PlayerService.class);
        _Intent.putExtra("action", PlayerService.ACTION_REFRESH_CURRENTPLAYLIST);
        // The result does not come back from this call. The service answers asynchronously, and
        // the reply is handled by playerPlaylistChangeReceiver.
        context.startService(_Intent);
    }

    @Override
    public void onDestroy(){
        // Listeners and the adapter are released so the destroyed activity's callbacks are no
        // longer reachable from the view.
        context = null;

        if(listView != null) {
            listView.setOnItemClickListener(null);
            listView.setDynamicListViewListener(null);
            unregisterForContextMenu(listView);
        }
        listView = null;

        if(fieldsAdapter != null){
            fieldsAdapter.destroy();
        }
        fieldsAdapter = null;

        // Pairs with the registration in initializeBroadcastReceivers; without it, broadcasts
        // would keep reaching this destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerPlaylistChangeReceiver);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Utility.EldaRexLog("d", "onSaveInstanceState", "Called");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Utility.EldaRexLog("d", "onViewStateRestored", "Called");
        // The bundle is not read. A refresh is requested again and repopulates the list through
        // the receiver.
        restoreFromSavedInstanceState(savedInstanceState);
    }

    private void loadDataInsideListView() {
        try {
            if(listView != null) { listView.setVisibility(View.VISIBLE); }
            // The footer row is recalculated before the adapter sees the list, so the padding is
            // included in the first fill and in every refill.
            calculateFooter();
            if (fieldsAdapter == null) {
                // Initialize the fieldsAdapter for this ListView
                fieldsAdapter = new FieldsAdapter<Object>(this, customFields, Utility.FIELDDATA_TYPE_REORDER);
                fieldsAdapter.setCanRefreshOnPlayerBroadcast(false);
                fieldsAdapter.setEldaRexAdapterEventListener(this);
                listView.setCustomFields(customFields);
                listView.setAdapter(fieldsAdapter);
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // Posted to the view's queue so the selection runs after the current work, once
                // the adapter has been attached.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollToPlayingItem();
                    }
                });
            } else {
                fieldsAdapter.refill(customFields);
            }
        } catch (Exception e) {
            // Error filling the view
            Utility.LogException("loadDataInsideListView", e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_currentplaylist, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_clear:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.alert_playlist);
                builder.setMessage(R.string.alert_playlistclear);
                builder.setPositiveButton(R.string.alert_clean, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes every row except the playing song, including the playing header,
                        // the footer and all other sections. When a row is removed, i is stepped
                        // back so the row that moved into that index is checked next.
                        int i = 0;
                        while(i < customFields.size()) {
                            RootObject _Object = (RootObject) customFields.get(i);
                            if(!_Object.reference.equals("selected") || !_Object.celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {
                                customFields.remove(i);
                                i = i - 1;
                            }
                            i = i + 1;
                        }
                        // The playing header is restored, the footer is recomputed, and the
                        // service receives empty previous, queue and next lists.
                        normalizeFields();
                        loadDataInsideListView();
                        updatePlayerPlaylist();
                    }
                });
                builder.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                return true;
            case android.R.id.home:
                closeWithObjects();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void initializeListeners() {
        listView.setDynamicListViewListener(new DynamicListView.DynamicListViewListener() {
            @Override
            public void OnReorderFields(RootObject object) {
                if (object != null) {
                    // Moves involving the playing song, previous songs, headers, actions or the
                    // footer are not reported to the service.
                    if (!canInteractWithCell(object)) { return; }
                    // Callback called right after the reorder operation has been finished from user
                    updatePlayerPlaylist();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is checked against customFields because the view can report a row
                // outside the current list.
                if (position < customFields.size()) {
                    RootObject _Object = (RootObject) customFields.get(position);
                    if (!_Object.celltype.equals(Utility.CELLTYPE_SONGOBJECT)) { return; }
                    if (_Object.reference.equals("selected")) { return; }
                    String section = _Object.reference;
                    // Headers carry their section's reference, so the header itself is counted.
                    // Starting at -1 makes the first song of a section index 0. Example: next
                    // header at 5 and songs at 6, 7 and 8; tapping 8 matches rows 5, 6 and 7,
                    // giving 2.
                    int c = -1;
                    for (int i = 0; i < position; i++) {
                        if (((RootObject) customFields.get(i)).reference.equals(section)) {
                            c++;
                        }
                    }
                    // No earlier row shares the reference, so no index within a section can be
                    // derived.
                    if (c < 0) {
                        return;
                    }
                    //Activate player
                    Intent _Intent = new Intent(context, PlayerService.class);
                    _Intent.putExtra("action", PlayerService.ACTION_REPLACE_SONG);
                    _Intent.putExtra("section", section);
                    _Intent.putExtra("index", c);
                    _Intent.putExtra("songObject", (SongObject) customFields.get(position));
                    context.startService(_Intent);
                }
            }
        });
    }

    /**
     * Rebuilds the service's lists from the adapter's rows, which reflect drag order. Each song
     * goes to the section of the most recent header above it, not to its own reference.
     */
    private void updatePlayerPlaylist() {
        ArrayList<SongObject> previous = new ArrayList<SongObject>();
        ArrayList<SongObject> next = new ArrayList<SongObject>();
        ArrayList<SongObject> follow = new ArrayList<SongObject>();
        ArrayList<Object> lCustomFields = fieldsAdapter.getCustomFields();
        // Songs before any header count as previous. Songs under the playing header are skipped,
        // because the playing song is not part of these lists.
        int section = 0;
        for (int i = 0; i < lCustomFields.size(); i++) {
            RootObject _Object = (RootObject) lCustomFields.get(i);
            if(_Object.celltype.equals(Utility.CELLTYPE_HEADERSIMPLE)) {
                if(_Object.reference.equals("previous")) { section = 0; }
                if(_Object.reference.equals("selected")) { section = 1; }
                if(_Object.reference.equals("follow")) { section = 2; }
                if(_Object.reference.equals("next")) { section = 3; }
                continue;
            }
            if(_Object.celltype.equals(Utility.CELLTYPE_FOOTER)) {
                continue;
            }
            SongObject _SongObject = (SongObject) lCustomFields.get(i);
            if(section == 0) { previous.add(_SongObject); }
            if(section == 2) { follow.add(_SongObject); }
            if(section == 3) { next.add(_SongObject); }
        }
        Intent _Intent = new Intent(context, PlayerService.class);
        _Intent.putExtra("action", PlayerService.ACTION_UPDATE_PLAYLIST);
        // Each list is stored in the application's data store, and the key returned by setData
        // travels in the intent instead of the list.
        _Intent.putExtra("previousPlaylist", AlofokePlayApplication.getInstance().setData("previousPlaylist", previous));
        _Intent.putExtra("nextPlaylist", AlofokePlayApplication.getInstance().setData("nextPlaylist", next));
        _Intent.putExtra("followPlaylist", AlofokePlayApplication.getInstance().setData("followPlaylist", follow));
        context.startService(_Intent);
    }

    /**
     * Only queue and next songs can be moved or removed. Anything tagged previous or selected, and
     * any header, action or footer row, is refused.
     */
    private boolean canInteractWithCell(RootObject object) {
        if (object.reference.equals("selected")) {
            return false;
        }
        if (object.reference.equals("previous")) {
            return false;
        }
        if (object.celltype.equals(Utility.CELLTYPE_HEADERSIMPLE)) {
            return false;
        }
        if (object.celltype.equals(Utility.CELLTYPE_ACTION)) {
            return false;
        }
        if (object.celltype.equals(Utility.CELLTYPE_FOOTER)) {
            return false;
        }

        return true;
    }

    private void closeWithObjects () {
        // Returns RESULT_OK without result data; the playlist itself was already sent to the
        // service by each edit.
        setResult(RESULT_OK);

        finish();
    }

    private void initializeBroadcastReceivers () {
        LocalBroadcastManager.getInstance(context).registerReceiver(playerPlaylistChangeReceiver, new IntentFilter("playerPlaylistChangeReceiver"));
    }

    /**
     * Strips every non-song row, such as headers and the footer, so normalizeFields can re-add
     * headers only for sections that still have songs.
     */
    private void removeMetaFields() {
        int i = 0;
        while (i < customFields.size()) {
            if (!((RootObject) customFields.get(i)).celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {
                customFields.remove(i);
                // The index is stepped back so the row that shifted into this slot is examined on
                // the next pass.
                i--;
            }
            i++;
        }
    }

    private void normalizeFields () {
        RootObject objectPrevious = new RootObject(Utility.CELLTYPE_HEADERSIMPLE, this.getApplicationContext().getResources().getString(R.string.current_previous));
        objectPrevious.reference = "previous";

        RootObject objectSelected = new RootObject(Utility.CELLTYPE_HEADERSIMPLE, this.getApplicationContext().getResources().getString(R.string.current_playing));
        objectSelected.reference = "selected";

        RootObject objectFollow = new RootObject(Utility.CELLTYPE_HEADERSIMPLE, this.getApplicationContext().getResources().getString(R.string.current_queue));
        objectFollow.reference = "follow";


        // The next header is formatted with the current title field, so it keeps the text chosen
        // in initialize.
        RootObject objectNext = new RootObject(Utility.CELLTYPE_HEADERSIMPLE, this.getApplicationContext().getResources().getString(R.string.current_next, title));
        objectNext.reference = "next";
        ArrayList<RootObject> headers = new ArrayList<>();
        headers.add(objectPrevious);
        headers.add(objectSelected);
        headers.add(objectFollow);
        headers.add(objectNext);
        // Insert each header before the first item of its section
        for (int j = 0; j < this.customFields.size(); j++) {
            RootObject objectReference = (RootObject) this.customFields.get(j);
            int index = 0;
            while (index < headers.size()) {
                RootObject _Object = headers.get(index);
                // Each header is inserted before the first row with the same reference and then
                // dropped from the candidates, so it is added at most once. Example: rows f1, f2,
                // n1 become Hf, f1, f2, n1, and then the next header is inserted at index 3 before
                // n1.
                if (objectReference.reference.equals(_Object.reference)) {
                    customFields.add(j, _Object);
                    headers.remove(index);
                    break;
                }
                index++;
            }
        }
    }

    private void calculateFooter () {
        // Rows are estimated at 68dp per song and 55dp for any other row; 80dp is subtracted from
        // the screen height.
        int heightSong = Utility.GetDIP(this, 68);
        int heightOther = Utility.GetDIP(this, 55);
        int heightTotal = 0;
        int heightScreen = Utility.GetDisplayMetrics(this).heightPixels - Utility.GetDIP(this, 80);
        boolean start = false;
        for (int i = 0; i < customFields.size(); i++) {
            RootObject object = (RootObject) customFields.get(i);
            // Only rows from the playing header onward are counted. Without a selected row the
            // total stays 0, and the footer takes the whole usable height.
            if (object.reference.equals("selected")) { start = true; }
            if (!start) { continue; }
            heightTotal += (object.celltype.equals(Utility.CELLTYPE_SONGOBJECT) ? heightSong : heightOther);
        }

        // A footer left by an earlier pass is removed only if it is the last row; it is replaced
        // below when padding is still needed.
        if (!customFields.isEmpty()) {
            RootObject obj = (RootObject) customFields.get(customFields.size() - 1);
            if(obj.celltype.equals(Utility.CELLTYPE_FOOTER)){
                customFields.remove(obj);
            }
        }
        // The footer's count holds the pixel gap, so the rows from the playing header down plus
        // the footer span the usable height. Example at density 2: 2000px screen gives 1840; two
        // headers and four songs give 764, so count = 1076.
        if (heightTotal < heightScreen) {
            RootObject footer = new RootObject();
            footer.celltype = Utility.CELLTYPE_FOOTER;
            footer.count = heightScreen - heightTotal;
            customFields.add(footer);
        }
    }

    private void scrollToPlayingItem () {
        for(int i = 0; i < customFields.size(); i++) {
            RootObject obj = (RootObject) customFields.get(i);
            // The first row tagged selected is the playing header, so the header rather than the
            // song ends up at the selection.
            if(obj.reference.equals("selected")) {
                listView.setSelection(i);
                break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event ) {
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            // The first press closes the screen like the Up button; repeated key events from a
            // held key go to the default handling.
            if ( event.getRepeatCount() == 0 ) {
                closeWithObjects();
                return true;
            } else {
                return super.onKeyDown(keyCode,event);
            }
        }

        return super.onKeyDown(keyCode,event);
    }

    @Override
    public void OnTriggerAction(String key, String action, int position) {
        if(Utility.MEMBER_CURRENTPLAYLIST.equals(key)) {
            switch(action) {
                case "remove":
                    // The position indexes customFields directly. Rows refused by
                    // canInteractWithCell are left untouched.
                    if(!canInteractWithCell((RootObject) customFields.get(position))) { break; }
                    customFields.remove(position);
                    // Headers are rebuilt after the removal, so a section emptied by this removal
                    // loses its header. Then the footer and adapter are refreshed, and the new
                    // lists are sent to the service.
                    removeMetaFields();
                    normalizeFields();
                    loadDataInsideListView();
                    updatePlayerPlaylist();
                    break;
            }
        }
    }
}
