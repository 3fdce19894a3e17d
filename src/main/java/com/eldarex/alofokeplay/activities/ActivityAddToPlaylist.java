/*
 * Lets the user choose a saved playlist for the song passed in the launching intent under
 * "selectSong". onCreate finds the views, attaches the listeners and the local broadcast receiver,
 * and reads the intent. Several paths call initialize: onStart, the playlist editor's result, a
 * "songObjectDeleteReceiver" broadcast, a confirmed playlist delete and the message button. It
 * reloads playlists from the database into customFields and refills the shared FieldsAdapter.
 * Tapping a playlist checks whether the song is already in it, asks before adding a duplicate,
 * then saves and finishes. A long press offers play, queue or delete through PlayerService or the
 * database.
 */
package com.eldarex.alofokeplay.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.eldarex.alofokeplay.R;
import com.eldarex.alofokeplay.services.PlayerService;
import com.eldarex.alofokeplay.utilities.AlofokePlayApplication;
import com.eldarex.alofokeplay.utilities.CollectionObject;
import com.eldarex.alofokeplay.utilities.FieldsAdapter;
import com.eldarex.alofokeplay.utilities.RootObject;
import com.eldarex.alofokeplay.utilities.SongObject;
import com.eldarex.alofokeplay.utilities.Utility;

import java.util.ArrayList;

public class ActivityAddToPlaylist extends ActivityBaseEldaRex {
    /**
     * Set to this activity in onCreate and set back to null in onDestroy; dialogs, toasts, the
     * inflater and PlayerService intents use it.
     */
    private Context context;
    /**
     * initialize clears and refills this one list instead of replacing it. The click listener
     * indexes it by the clicked position, so its order must match the adapter's rows.
     */
    private ArrayList<Object> customFields;
    private FieldsAdapter fieldsAdapter;
    private RelativeLayout layout;
    private ListView listView;
    /**
     * The inflated no-playlists view. It counts as shown only while it has a parent; null or
     * detached means no message is on screen.
     */
    private View message;
    /**
     * The song being added, read from the "selectSong" extra; it stays null if the extra is
     * absent.
     */
    private SongObject selectSong;

    /**
     * Reloads the playlists only when the broadcast carries a non-null "songObject" parcelable. It
     * is registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver songObjectDeleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utility.EldaRexLog("d", "onReceive", "songObjectDeleteReceiver");
            if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("songObject") && intent.getExtras().getParcelable("songObject") != null) {
                ActivityAddToPlaylist.this.initialize();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addtoplaylist);
        // Must be set before initializeBroadcastReceivers, which passes it to
        // LocalBroadcastManager.
        this.context = this;
        // Any failure while setting up the action bar is ignored, and the screen still loads.
        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setIcon(null);
                getSupportActionBar().setLogo(null);
                getSupportActionBar().setTitle(R.string.list_addtolist);
            }
        } catch (Exception exception) {
        }
        this.listView = (ListView) findViewById(R.id.listView);
        this.layout = (RelativeLayout) findViewById(R.id.relativeLayoutContainerMessage);
        // listView must be found first, because the listeners and the context-menu registration
        // attach to it.
        initializeListViewListeners();
        initializeBroadcastReceivers();
        // Only the song is read here; the playlist rows are loaded later, in onStart.
        loadFromIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_addtoplaylist, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow finishes the activity. action_add opens the playlist editor with the song
        // under "addToPlaylistSong", and its result triggers a reload in onActivityResult. Any
        // other item goes to the superclass.
        if (id != android.R.id.home) {
            if (id != R.id.action_add) {
                return super.onOptionsItemSelected(item);
            }
            Intent intent = new Intent(getApplicationContext(), ActivityPlaylistEditor.class);
            intent.putExtra("addToPlaylistSong", this.selectSong);
            startActivityForResult(intent, Utility.ACTIVITY_RESULT_IDENTITY_PLAYLISTEDITOR);
        } else {
            finish();
        }
        return true;
    }

    private void loadFromIntent(Intent intent) {
        try {
            // A missing extra leaves selectSong unchanged; an exception while unparcelling is
            // logged and swallowed.
            if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("selectSong")) {
                this.selectSong = intent.getExtras().getParcelable("selectSong");
            }
        } catch (Exception exception) {
            Utility.LogException("loadSavedInstance", exception);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading on every start picks up playlists created or deleted while this screen was
        // hidden.
        initialize();
    }

    /**
     * The first call creates the adapter over customFields and attaches it, then returns early.
     * Later calls pass the same list to refill, so the adapter and the listView stay attached.
     */
    private void loadDataInsideListView() {
        try {
            if (this.listView == null) {
                this.listView = (ListView) findViewById(R.id.listView);
            }
            if (this.fieldsAdapter == null) {
                this.fieldsAdapter = new FieldsAdapter(this, this.customFields);
                this.listView.setAdapter(this.fieldsAdapter);
                return;
            }
            this.fieldsAdapter.refill(this.customFields);
        } catch (Exception exception) {
            Utility.LogException("loadDataInsideListView", exception);
        }
    }

    /**
     * Rebuilds customFields from the database. A null result hides the list as INVISIBLE and
     * shows the no-list message. Otherwise the list is made VISIBLE. The adapter is refreshed
     * either way, so a null result leaves it empty.
     */
    private void initialize() {
        if (this.customFields == null) {
            this.customFields = new ArrayList<>();
        }
        this.customFields.clear();
        ArrayList<CollectionObject> playlistFromDB = Utility.getDataBaseInstance(getApplicationContext()).listsFromDataBase(getApplicationContext());
        if (playlistFromDB == null) {
            if (this.listView != null) {
                this.listView.setVisibility(View.INVISIBLE);
            }
            showMessage();
        } else {
            // The message is removed before the list is made visible again, so the two never show
            // together.
            closeMessage();
            if (this.listView != null) {
                this.listView.setVisibility(View.VISIBLE);
            }
            this.customFields.addAll(playlistFromDB);
        }
        loadDataInsideListView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from the editor reloads the list, whatever resultCode it carries, so a
        // cancelled edit also refreshes.
        if (requestCode == Utility.ACTIVITY_RESULT_IDENTITY_PLAYLISTEDITOR) {
            initialize();
        }
    }

    private void initializeListViewListeners() {
        registerForContextMenu(this.listView);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Only rows whose celltype is CELLTYPE_PLAYLIST respond to a tap; those rows are
                // cast to CollectionObject.
                if (((RootObject) ActivityAddToPlaylist.this.customFields.get(position)).celltype.equals(Utility.CELLTYPE_PLAYLIST)) {
                    final CollectionObject selectPlaylist = (CollectionObject) ActivityAddToPlaylist.this.customFields.get(position);
                    boolean exists = false;
                    // Linear scan of the playlist's songs for one whose identity equals
                    // selectSong's. For songs 5, 9 and 12 and a selected song 9, the scan stops at
                    // i = 1 with exists = true.
                    int i = 0;
                    while (true) {
                        if (i >= selectPlaylist.objects.size()) {
                            break;
                        } else if (selectPlaylist.objects.get(i).identity == ActivityAddToPlaylist.this.selectSong.identity) {
                            exists = true;
                            break;
                        } else {
                            i++;
                        }
                    }
                    // For a duplicate, a dialog names the song and the playlist. Its positive
                    // button saves anyway, so a song can appear twice, while cancel just closes
                    // the dialog and keeps this screen open.
                    if (exists) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityAddToPlaylist.this);
                        alertDialog.setTitle(R.string.alert_warning);
                        alertDialog.setMessage(ActivityAddToPlaylist.this.getApplicationContext().getResources().getString(R.string.alert_duplicatemessage, new Object[]{ActivityAddToPlaylist.this.selectSong.title, selectPlaylist.title}));
                        alertDialog.setPositiveButton(R.string.alert_duplicateok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityAddToPlaylist.this.saveSongInsidePlaylist(selectPlaylist);
                            }
                        });
                        alertDialog.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertDialog.create();
                        alertDialog.show();
                        return;
                    }
                    // When the song is not yet in the playlist, it is saved without asking.
                    ActivityAddToPlaylist.this.saveSongInsidePlaylist(selectPlaylist);
                }
            }
        });
    }

    /**
     * The third argument is the playlist's current song count, e.g. 3 when it already holds three
     * songs. The song is then saved, a stat is sent, a long toast is shown, and the
     * activity finishes.
     */
    private void saveSongInsidePlaylist(CollectionObject selectPlaylist) {
        Utility.getDataBaseInstance(getApplicationContext()).insertListSongRelated(selectPlaylist.reference, this.selectSong.identity, selectPlaylist.objects.size());
        this.selectSong.saveSongToDataBaseWithoutDate(getApplicationContext());
        Utility.sendStats(this.context, Utility.STATS_ADDLIST, String.valueOf(this.selectSong.identity), null);
        Toast.makeText(this.context, getApplicationContext().getResources().getString(R.string.list_save_confirmation, new Object[]{this.selectSong.title, selectPlaylist.title}), Toast.LENGTH_LONG).show();
        // Finishing returns to the caller without setting a result.
        finish();
    }

    @Override
    public void onDestroy() {
        // References are dropped in onDestroy, the click listener and context menu are detached,
        // and the adapter is told to destroy itself.
        this.context = null;
        this.message = null;
        this.layout = null;
        if (this.listView != null) {
            this.listView.setOnItemClickListener(null);
            unregisterForContextMenu(this.listView);
        }
        this.listView = null;
        if (this.fieldsAdapter != null) {
            this.fieldsAdapter.destroy();
        }
        this.fieldsAdapter = null;
        // Pairs with the registration in initializeBroadcastReceivers.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.songObjectDeleteReceiver);
        super.onDestroy();
    }

    private void initializeBroadcastReceivers() {
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this.songObjectDeleteReceiver, new IntentFilter("songObjectDeleteReceiver"));
    }

    private void showMessage() {
        // Inflates only when no message is attached. A message that was inflated but later
        // detached is replaced by a fresh one.
        if (this.message == null || this.message.getParent() == null) {
            try {
                this.message = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_message, null);
                ImageView imageViewControl = (ImageView) this.message.findViewById(R.id.imageViewControl);
                TextView textViewTitle = (TextView) this.message.findViewById(R.id.textViewTitle);
                TextView textViewSubTitle = (TextView) this.message.findViewById(R.id.textViewSubTitle);
                // The font is loaded from assets on every inflation and applied to the title,
                // subtitle and message texts.
                Typeface font = Typeface.createFromAsset(this.context.getAssets(), "fonts/centurygothic.ttf");
                textViewTitle.setTypeface(font);
                textViewSubTitle.setTypeface(font);
                textViewTitle.setText(R.string.message_nolist_title);
                textViewSubTitle.setText(R.string.message_nolist_text);
                imageViewControl.setImageResource(R.drawable.listasgrande);
                // The message fills the container.
                this.message.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                ((RelativeLayout) this.message.findViewById(R.id.relativeLayoutContainer)).setVisibility(View.GONE);
                ImageButton buttonAction = (ImageButton) this.message.findViewById(R.id.buttonAction);
                ((TextView) this.message.findViewById(R.id.textViewMessage)).setTypeface(font);
                // The button is hidden here. Its listener reloads the playlists and then removes
                // the message.
                buttonAction.setVisibility(View.GONE);
                buttonAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityAddToPlaylist.this.initialize();
                        ActivityAddToPlaylist.this.closeMessage();
                    }
                });
                // The message goes into relativeLayoutContainerMessage; any failure is logged and
                // leaves no message shown.
                this.layout.addView(this.message);
            } catch (Exception exception) {
                Utility.LogException("ShowMessage", exception);
            }
        }
    }

    /**
     * Detaches the message from whatever parent holds it and clears the field, so the next
     * showMessage inflates a new one.
     */
    private void closeMessage() {
        if (this.message != null && this.message.getParent() != null) {
            ((ViewGroup) this.message.getParent()).removeView(this.message);
            this.message = null;
        }
    }

    private boolean isMessageShowing() {
        // Same test as the guard in showMessage and closeMessage: a message counts as showing only
        // while it has a parent.
        return this.message != null && this.message.getParent() != null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only playlist rows in listView get a menu. The header reads, for example, "Title - 1
        // song" or "Title - 3 songs". Item ids 1 to 3 are the ones onContextItemSelected checks.
        if (v.equals(this.listView)) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            RootObject object = (RootObject) this.listView.getItemAtPosition(info.position);
            if (object.celltype.equals(Utility.CELLTYPE_PLAYLIST)) {
                CollectionObject playlist = (CollectionObject) this.listView.getItemAtPosition(info.position);
                menu.setHeaderTitle(String.format("%s - %d %s", new Object[]{object.title, Integer.valueOf(playlist.objects.size()), getApplicationContext().getResources().getString(playlist.objects.size() == 1 ? R.string.word_song : R.string.word_songs)}));
                menu.add(0, 1, 1, R.string.list_menu_play);
                menu.add(0, 2, 2, R.string.list_menu_addtocontinue);
                menu.add(0, 3, 3, R.string.list_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Utility.EldaRexLog("w", "onContextItemSelected", "CALL");
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // The row is looked up again by the position in the menu info.
            final RootObject object = (RootObject) this.listView.getItemAtPosition(info.position);
            if (object.celltype.equals(Utility.CELLTYPE_PLAYLIST)) {
                CollectionObject playlist = (CollectionObject) this.listView.getItemAtPosition(info.position);
                // Items 1 and 2 both start PlayerService with the playlist's songs, stored through
                // AlofokePlayApplication.setData under "playlist", and its title. They differ only
                // in the action, ACTION_PLAY_LIST or ACTION_INSERT_LIST.
                if (item.getItemId() == 1) {
                    Intent intent = new Intent(this.context, PlayerService.class);
                    intent.putExtra("action", PlayerService.ACTION_PLAY_LIST);
                    intent.putExtra("playlist", AlofokePlayApplication.getInstance().setData("playlist", playlist.objects));
                    intent.putExtra("title", playlist.title);
                    this.context.startService(intent);
                }
                if (item.getItemId() == 2) {
                    Intent insertIntent = new Intent(this.context, PlayerService.class);
                    insertIntent.putExtra("action", PlayerService.ACTION_INSERT_LIST);
                    insertIntent.putExtra("playlist", AlofokePlayApplication.getInstance().setData("playlist", playlist.objects));
                    insertIntent.putExtra("title", playlist.title);
                    this.context.startService(insertIntent);
                }
                // A delete needs confirmation. The positive button deletes by reference, reloads
                // the list and shows a long toast naming the playlist.
                if (item.getItemId() == 3) {
                    final Context finalContext = this.context;
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle(R.string.alert_warning);
                    alertDialog.setMessage(getApplicationContext().getResources().getString(R.string.alert_deleteplaylist, new Object[]{object.title}));
                    alertDialog.setPositiveButton(R.string.alert_delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Utility.getDataBaseInstance(ActivityAddToPlaylist.this.context).deleteListWithIdentity(finalContext, object.reference);
                            ActivityAddToPlaylist.this.initialize();
                            Toast.makeText(ActivityAddToPlaylist.this.context, ActivityAddToPlaylist.this.getApplicationContext().getResources().getString(R.string.list_delete_confirmation, new Object[]{object.title}), Toast.LENGTH_LONG).show();
                        }
                    });
                    alertDialog.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.create();
                    alertDialog.show();
                }
            }
        } catch (Exception exception) {
            Utility.LogException("onContextItemSelected", exception);
        }
        // Exceptions are logged, and true is returned for every item, handled or not, so the
        // selection is always consumed here.
        return true;
    }
}
