/*
 * Loads the saved playlists from the local database into a list, mixes ad entries into it, and
 * shows an empty-state message when the database returns no playlists. onCreate builds the sync
 * manager and registers a local broadcast receiver. onCreateView binds the list and its listeners.
 * onStart, the editor's result and song-deletion broadcasts all call initialize, which rebuilds
 * the shared customFields list and hands it to one long-lived adapter. Tapping a playlist opens
 * the editor for a result, and the long-press menu sends its songs to PlayerService or deletes it
 * after confirmation and asks for a server sync.
 */
package com.eldarex.alofokeplay.fragments;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.eldarex.alofokeplay.R;
import com.eldarex.alofokeplay.activities.ActivityMain;
import com.eldarex.alofokeplay.activities.ActivityPlaylistEditor;
import com.eldarex.alofokeplay.managers.SyncManager;
import com.eldarex.alofokeplay.services.PlayerService;
import com.eldarex.alofokeplay.utilities.AlofokePlayApplication;
import com.eldarex.alofokeplay.utilities.CollectionObject;
import com.eldarex.alofokeplay.utilities.FieldsAdapter;
import com.eldarex.alofokeplay.utilities.RootObject;
import com.eldarex.alofokeplay.utilities.SongObject;
import com.eldarex.alofokeplay.utilities.Utility;

import java.util.ArrayList;

//Shows the saved playlists and lets them be edited, played, queued or deleted.
public class FragmentPlaylist extends Fragment {

    //Controls message labels
    private  View message;
    /**
     * Container that receives the empty-state message view; it is set in onCreateView and must
     * exist before showMessage adds the message to it.
     */
    private RelativeLayout layout;

    //Extra variables
    private Context context;
    /**
     * Created on the first load and then kept, so a recreated view reattaches this same instance
     * and later loads refill it instead of replacing it.
     */
    private FieldsAdapter fieldsAdapter;
    /**
     * The one list shared with the adapter, holding playlist entries plus inserted ads; the click
     * and menu handlers index into it by list position.
     */
    private ArrayList<Object> customFields;
    private ListView listView;
    private SyncManager syncManager;

    /////////////////////////////////////
    // Fragment
    /////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept in a field because the database, ads, services and dialogs all use it after
        // onCreate; onDestroy sets it back to null.
        context=getContext();
        syncManager =new SyncManager(context);
        // Registered once per fragment, as onDestroy unregisters it.
        initializeBroadcastReceivers();

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view=inflater.inflate(R.layout.fragment_playlist,container,false);

        listView=view.findViewById(R.id.listView);
        // A view made again for a fragment that kept its adapter gets that adapter back.
        if(fieldsAdapter!=null){listView.setAdapter(fieldsAdapter);}
        layout=view.findViewById(R.id.relativeLayoutContainerMessage);

        // Runs after listView is assigned, since registering the context menu and click listener
        // needs the view.
        initializeListViewListeners();

        return view;


    }

    //Executed as soon as view enters screen. This is reloaded with views that might have been added.
    @Override
    public void onStart() {
        super.onStart();

        // Reloads from the database every time the fragment starts, so playlists changed on other
        // screens appear on return.
        initialize();
    }

    //Executes when loading objects into listView
    private void loadDataInsideListView()
    {
        try{

            // Falls back to looking the list up in the current view; any exception in this method
            // is only logged.
            if(listView==null)
            {
                listView=getView().findViewById(R.id.listView);
            }

            // The first call creates the adapter and attaches it; every later call refills the
            // same adapter, so the ListView keeps a single adapter instance.
            if(fieldsAdapter==null) {

                //Initialize adapter
                fieldsAdapter=new FieldsAdapter(this,customFields);
                listView.setAdapter(fieldsAdapter);

            }
            else{

                //sends a refresh signal with refreshed arraylist
                fieldsAdapter.refill(customFields);
            }

        }
        catch (Exception ex)
        {
            Utility.LogException("loadDataInsideListView",ex);
        }

    }

    private void initialize() {

        //Create the list if needed (to avoid NullPointerExceptions)
        if(customFields ==null)
        {
            customFields =new ArrayList<>();
        }

        // Cleared on each call so entries from the previous load, including its ads, are not added
        // twice.
        customFields.clear();


        //Initialize arrayList with playlist saved from database
        ArrayList<CollectionObject> lists= Utility.getDataBaseInstance(context).listsFromDataBase(context);

        // Only a null result counts as empty; a non-null list, even one with zero entries, closes
        // the message and shows the list.
        if(lists==null)
        {
            if(listView!=null) {listView.setVisibility(View.INVISIBLE);}
            showMessage();
        }
        else{

            closeMessage();
            if(listView!=null){listView.setVisibility(View.VISIBLE);}
            customFields.addAll(lists);

        }

        //Insert ads
        Utility.getAdsManagerInstance(context).insertAdsInsideList(customFields, Utility.ADS_FREQUENCY);

        //Loads arraylist into listView.
        loadDataInsideListView();

    }

    /////////////////////////////////////
    // Receiving results from activities
    /////////////////////////////////////

    @Override
    public void onActivityResult(int requestCode, int resultCode,@Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //If called from playlist editor we reload table playlists.
        if(requestCode==Utility.ACTIVITY_RESULT_IDENTITY_PLAYLISTEDITOR)
        {
            // Any result from the editor, whatever its resultCode, triggers a full reload from the
            // database.
            initialize();
        }
    }

    /////////////////////////////////////
    // Destroy
    /////////////////////////////////////

    @Override
    public void onDestroy() {

        //Destroy references
        context=null;
        // Dropping these references keeps the destroyed fragment from holding views and the
        // context.
        message =null;
        layout=null;
        syncManager =null;

        // listView is null if no view was ever created, so the listener cleanup is skipped then.
        if(listView!=null)
        {
            listView.setOnItemClickListener(null);
            unregisterForContextMenu(listView);
        }

        listView=null;

        if(fieldsAdapter!=null)
        {
            // The adapter is destroyed before its reference is dropped so it can release what it
            // holds.
            fieldsAdapter.destroy();
        }


        fieldsAdapter=null;

        // Uses getContext() because the context field was already cleared above; this pairs with
        // the registration made in onCreate.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(songObjectDeleteReceiver);


        super.onDestroy();
    }

    /////////////////////////////////////
    // Listeners
    /////////////////////////////////////

    private void initializeListViewListeners() {

        // Long presses on list rows now call onCreateContextMenu and onContextItemSelected.
        registerForContextMenu(listView);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions at or past the end of customFields are ignored.
                if(position>=customFields.size()){return;}

                //Only playlist cells open the editor
                if(((RootObject) customFields.get(position)).celltype.equals(Utility.CELLTYPE_PLAYLIST)){

                // The cast relies on playlist cells being CollectionObject instances.
                CollectionObject object = (CollectionObject) customFields.get(position);


                //Copy of the playlist without its song list; the songs are sent separately.
                RootObject rootObject = new RootObject();
                // Only these four fields are copied; the song list goes in its own extra below.
                rootObject.identity =object.identity;
                rootObject.title =object.title;
                rootObject.celltype = object.celltype;
                rootObject.reference = object.reference;

                Intent goToEditor=new Intent(getActivity(), ActivityPlaylistEditor.class);
                goToEditor.putExtra("selectList", rootObject);

                //Songs of the playlist
                goToEditor.putExtra("songObjects", object.objects);

                //request to edit table
                startActivityForResult(goToEditor, Utility.ACTIVITY_RESULT_IDENTITY_PLAYLISTEDITOR);

                }
            }
        });
    }

    private void initializeBroadcastReceivers() {

        // The action string must match the one the sender broadcasts for song deletions.
        LocalBroadcastManager.getInstance(context).registerReceiver(songObjectDeleteReceiver, new IntentFilter("songObjectDeleteReceiver"));
    }


    /////////////////////////////////////
    // Custom functions
    /////////////////////////////////////

    private void requestSync(){

        syncManager.syncWithServer();

    }

    /**
     * Looks for the row showing the given song, checking only positions currently on screen: with
     * first visible position 4, six child views and eight items, i runs from 4 to 7. Non-song
     * cells are skipped, and null is returned when nothing matches or no adapter exists.
     */
    private View getSelectView(SongObject songObject) {

        if(fieldsAdapter!=null)
        {
            for (int i=listView.getFirstVisiblePosition(); i<fieldsAdapter.getCustomFields().size() && i<listView.getFirstVisiblePosition()+listView.getChildCount(); i++)
            {
                RootObject object=(RootObject) fieldsAdapter.getCustomFields().get(i);

                if(object.celltype.equals(Utility.CELLTYPE_SONGOBJECT))
                {
                    // Identities are compared with ==, so they are matched by value.
                    if(object.identity==songObject.identity)
                    {

                        View selectedItem=listView.getChildAt(i);
                        if(selectedItem!=null) {
                            return selectedItem;
                        }
                    }
                }

            }
        }

        return null;
    }

    /////////////////////////////////////
    // Message
    /////////////////////////////////////

    private void showMessage()
    {
        //Don't insert a new message. There is one.
        if(message!=null && message.getParent()!=null){return;}

        try
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the layout params are set by hand below.
            message= inflater.inflate(R.layout.view_message, null);

            ImageView imageViewControl=(ImageView)message.findViewById(R.id.imageViewControl);
            TextView mainTitle=(TextView)message.findViewById(R.id.textViewTitle);
            TextView subTitle=(TextView)message.findViewById(R.id.textViewSubTitle);

            // The font is loaded from assets each time a message is built.
            Typeface tf = Typeface.createFromAsset(context.getAssets(),"fonts/centurygothic.ttf");

            mainTitle.setTypeface(tf);
            subTitle.setTypeface(tf);

            mainTitle.setText("No tienes ninguna lista de reproducción creada");
            subTitle.setText("Crea y organiza tus listas de reproducción. Es una herramienta excelente a la hora de querer escuchar un grupo de canciones seguidas");
            imageViewControl.setImageResource(R.drawable.listasgrande);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            message.setLayoutParams(params);
            RelativeLayout r=message.findViewById(R.id.relativeLayoutContainer);

            // Hides the inner container and, below, the action button, so only the image, title
            // and subtitle show.
            r.setVisibility(View.GONE);

            final ImageButton butonInMessage= (ImageButton)message.findViewById(R.id.buttonAction);
            TextView textView=(TextView)message.findViewById(R.id.textViewMessage);

            textView.setTypeface(tf);

            butonInMessage.setVisibility(View.GONE);

            butonInMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //Reload again.Probably new data has been added
                    initialize();

                    //Close message box if has parameters data
                    closeMessage();

                }
            });

            // Any failure while building the message, including a null layout, is only logged.
            layout.addView(message);

        }catch(Exception ex)
        {
            Utility.LogException("ShowMessage",ex);
        }


    }

    /**
     * Removes the message from its parent and clears the field, so the next showMessage inflates a
     * fresh one.
     */
    private void closeMessage() {

        if(message !=null && message.getParent()!=null)
        {
            ((ViewGroup)message.getParent()).removeView(message);
            message =null;
        }

    }

    private boolean isMessageShowing() {

        return message !=null && message.getParent() != null;
    }

    /////////////////////////////////////
    // Visibility
    /////////////////////////////////////

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Becoming visible only redraws from the current list; it does not reload from the
        // database.
        if (isVisibleToUser) {
            refreshData();
        }

    }

    //Refresh its data.Call this method when a change on its container has caused a data change and need to display a refresh
    public void refreshData()
    {
        if(fieldsAdapter!=null){fieldsAdapter.notifyDataSetChanged();}
    }

    /////////////////////////////////////
    // Menu
    /////////////////////////////////////

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Menus are built only for the playlist list, and only for playlist cells, not ads.
        if (v.equals(listView)) {

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            RootObject item = (RootObject) listView.getItemAtPosition(info.position);

            if (item.celltype.equals(Utility.CELLTYPE_PLAYLIST)) {

                CollectionObject object = (CollectionObject) listView.getItemAtPosition(info.position);

                // The header shows the title and song count, using the singular word only for
                // exactly one song, for example "Rock - 1 song" versus "Rock - 3 songs".
                menu.setHeaderTitle(String.format("%s - %d %s", item.title, object.objects.size(), getContext().getResources().getString(object.objects.size() == 1 ? R.string.word_song : R.string.word_songs)));

                // Item ids 1, 2 and 3 are the values tested in onContextItemSelected.
                menu.add(Menu.NONE, 1, 1, R.string.list_menu_play);
                menu.add(Menu.NONE, 2, 2, R.string.list_menu_addtocontinue);

                menu.add(Menu.NONE, 3, 3, R.string.list_menu_delete);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {

        // Returning false leaves the menu choice for other fragments, since Android offers a
        // context item to each fragment until one returns true.
        if (!getUserVisibleHint()) {
            return false;
        }
        // Also declines when the hosting ActivityMain reports a fragment shown above this one; the
        // cast assumes that activity hosts this fragment.
        if(((ActivityMain) context).isPresentingFragmentAbove()){return false;}

            Utility.EldaRexLog("w","onContextItemSelected","CALL");
        try {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            final RootObject rootObject = (RootObject) listView.getItemAtPosition(info.position);

            if (rootObject.celltype.equals(Utility.CELLTYPE_PLAYLIST)) {

                CollectionObject object = (CollectionObject) listView.getItemAtPosition(info.position);

                if (item.getItemId() == 1) {

                    Intent play = new Intent(context, PlayerService.class);
                    play.putExtra("action", PlayerService.ACTION_PLAY_LIST);
                    // The songs are stored in the application object under the key "playlist", and
                    // the value setData returns is what travels in the intent.
                    play.putExtra("playlist", AlofokePlayApplication.getInstance().setData("playlist", object.objects));
                    play.putExtra("title", object.title);
                    context.startService(play);
                }

                if (item.getItemId() == 2) {

                    Intent play = new Intent(context, PlayerService.class);
                    // Same extras as item 1, but with the insert action, so the songs are added to
                    // what is already playing.
                    play.putExtra("action", PlayerService.ACTION_INSERT_LIST);
                    play.putExtra("playlist", AlofokePlayApplication.getInstance().setData("playlist", object.objects));
                    play.putExtra("title", object.title);
                    context.startService(play);

                }

                if (item.getItemId() == 3) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.alert_warning);
                    builder.setMessage(getContext().getResources().getString(R.string.alert_deleteplaylist, rootObject.title));
                    // A final copy of the context for use inside the click listener.
                    final Context finalContext = context;
                    builder.setPositiveButton(R.string.alert_delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // The playlist is deleted by its reference, not its identity.
                            Utility.getDataBaseInstance(context).deleteListWithIdentity(finalContext, rootObject.reference);
                            // The list is reloaded locally before the toast and the server sync,
                            // so the deleted playlist leaves the screen first.
                            initialize();

                            Toast.makeText(context, getContext().getResources().getString(R.string.list_delete_confirmation, rootObject.title), Toast.LENGTH_LONG).show();

                            requestSync();

                        }
                    });

                    builder.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    builder.create();
                    builder.show();

                }

            }

        } catch (Exception e) {
            Utility.LogException("onContextItemSelected", e);
        }
        // Returns true once the fragment is visible with nothing above it, even if a non-playlist
        // row was chosen or an exception was logged.
        return true;
    }

    /////////////////////////////////////
    // Broadcast receivers
    /////////////////////////////////////

    private BroadcastReceiver songObjectDeleteReceiver=new BroadcastReceiver() {
        // Reloads only when the broadcast carries a non-null songObject; the song itself is not
        // used further.
        @Override
        public void onReceive(Context ct, Intent intent) {

            Utility.EldaRexLog("d", "onReceive", "songObjectDeleteReceiver");

            //A song was deleted, so the playlists are reloaded
            if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("songObject")){

                SongObject songObject = intent.getExtras().getParcelable("songObject");
                if (songObject == null) { return; }

                initialize();

            }

        }
    };

}
