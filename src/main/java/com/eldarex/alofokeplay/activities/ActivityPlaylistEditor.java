package com.eldarex.alofokeplay.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.eldarex.alofokeplay.R;
import com.eldarex.alofokeplay.utilities.AlofokePlayApplication;
import com.eldarex.alofokeplay.utilities.DynamicListView;
import com.eldarex.alofokeplay.utilities.EldaRexAdapterEventListener;
import com.eldarex.alofokeplay.utilities.FieldsAdapter;
import com.eldarex.alofokeplay.utilities.RootObject;
import com.eldarex.alofokeplay.utilities.SongObject;
import com.eldarex.alofokeplay.utilities.Utility;

import java.util.ArrayList;

/**
 * Creates a playlist (opened with "addToPlaylistSong", which may be null) or edits one (opened
 * with "selectList" and its "songObjects"). Songs are added through ActivitySearch in "addlist"
 * mode, and removed or dragged into a new order here. Save writes the list to the database, marked
 * for upload, and finishes; Back and Up leave without saving.
 */
public class ActivityPlaylistEditor extends ActivityBaseEldaRex implements EldaRexAdapterEventListener {
    private Context context;
    private DynamicListView listView;
    private EditText editTextTitle;
    private ArrayList<Object> customFields;
    private FieldsAdapter fieldsAdapter;
    // The list being edited; null while creating a new one.
    private RootObject selectList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlisteditor);

        context = this;
        listView = (DynamicListView) findViewById(R.id.listView);
        editTextTitle = (EditText) findViewById(R.id.editTextTitle);
        customFields = new ArrayList<Object>();

        // The intent is read again after a recreation, so edits not saved yet are lost then.
        loadFromIntent(getIntent());

        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
                getSupportActionBar().setTitle(selectList == null ? R.string.menu_add : R.string.editor_title_edit);
            }
        }
        catch (Exception Ex) {}

        loadDataInsideListView();
    }

    private void loadFromIntent(Intent intent) {
        try {
            if (intent != null && intent.getExtras() != null) {
                if (intent.getExtras().containsKey("selectList")) {
                    selectList = intent.getExtras().getParcelable("selectList");
                }
                if (selectList != null) {
                    editTextTitle.setText(selectList.title);
                    ArrayList<SongObject> songs = intent.getExtras().getParcelableArrayList("songObjects");
                    if (songs != null) {
                        customFields.addAll(songs);
                    }
                }
                // A new list starts with the song it was created for, when there is one.
                if (intent.getExtras().containsKey("addToPlaylistSong")) {
                    SongObject song = intent.getExtras().getParcelable("addToPlaylistSong");
                    if (song != null) {
                        customFields.add(song);
                    }
                }
            }
        } catch (Exception ex) {
            Utility.LogException("loadFromIntent", ex);
        }
        normalizeFields();
    }

    /**
     * Clears the references FieldsAdapter reads in REORDER mode ("selected" and "previous" rows can
     * be neither removed nor moved; ActivitySearch marks its picks "selected") and gives every row
     * a stable id of its own, as the same song may be in the list twice.
     */
    private void normalizeFields() {
        for (int i = 0; i < customFields.size(); i++) {
            RootObject _Object = (RootObject) customFields.get(i);
            _Object.reference = "";
            _Object.stableId = Utility.getUniqueIdentity(_Object.identity, i);
        }
    }

    private void loadDataInsideListView() {
        try {
            if (fieldsAdapter == null) {
                fieldsAdapter = new FieldsAdapter<Object>(this, customFields, Utility.FIELDDATA_TYPE_REORDER);
                fieldsAdapter.setCanRefreshOnPlayerBroadcast(false);
                fieldsAdapter.setEldaRexAdapterEventListener(this);
                listView.setCustomFields(customFields);
                listView.setAdapter(fieldsAdapter);
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            } else {
                fieldsAdapter.refill(customFields);
            }
        } catch (Exception e) {
            Utility.LogException("loadDataInsideListView", e);
        }
    }

    /**
     * The songs in the order shown; DynamicListView reorders customFields along with the adapter's
     * copy.
     */
    private ArrayList<SongObject> songsFromFields() {
        ArrayList<SongObject> songs = new ArrayList<SongObject>();
        for (int i = 0; i < customFields.size(); i++) {
            songs.add((SongObject) customFields.get(i));
        }
        return songs;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_playlisteditor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_add:
                // The search gets the current songs and hands them back with the picked ones
                // appended.
                Intent _Intent = new Intent(context, ActivitySearch.class);
                _Intent.putExtra("action", "addlist");
                _Intent.putExtra("selectedSongs", AlofokePlayApplication.getInstance().setData("selectedSongs", songsFromFields()));
                startActivityForResult(_Intent, Utility.ACTIVITY_RESULT_IDENTITY_SEARCH);
                return true;
            case R.id.action_save:
                saveList();
                return true;
            case android.R.id.home:
                closeWithoutSaving();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Utility.ACTIVITY_RESULT_IDENTITY_SEARCH && resultCode == RESULT_OK) {
            if (data == null || data.getExtras() == null || !data.getExtras().containsKey("selectedSongs")) {
                return;
            }
            ArrayList<SongObject> selectedSongs = AlofokePlayApplication.getInstance().getData(data.getExtras().getString("selectedSongs"));
            if (selectedSongs == null) {
                return;
            }
            customFields.clear();
            customFields.addAll(selectedSongs);
            normalizeFields();
            loadDataInsideListView();
        }
    }

    /**
     * A list needs a name. The songs keep the order shown, and the list is marked so the next sync
     * uploads it. A new list gets a new reference.
     */
    private void saveList() {
        String title = editTextTitle.getText().toString().trim();
        if (title.length() == 0) {
            Toast.makeText(context, R.string.editor_alert_notitle, Toast.LENGTH_LONG).show();
            return;
        }
        String reference = selectList != null ? selectList.reference : Utility.listIdentityGenerator();
        Utility.getDataBaseInstance(getApplicationContext()).saveList(getApplicationContext(), reference, title, songsFromFields());
        Toast.makeText(context, getApplicationContext().getResources().getString(R.string.editor_save_confirmation, title), Toast.LENGTH_LONG).show();

        setResult(RESULT_OK);
        finish();
    }

    private void closeWithoutSaving() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            closeWithoutSaving();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        context = null;

        listView = null;

        if (fieldsAdapter != null) {
            fieldsAdapter.destroy();
        }
        fieldsAdapter = null;

        super.onDestroy();
    }

    @Override
    public void OnTriggerAction(String key, String action, int position) {
        if (Utility.MEMBER_CURRENTPLAYLIST.equals(key)) {
            switch (action) {
                case "remove":
                    // position indexes customFields directly; DynamicListView keeps it in the
                    // order shown.
                    customFields.remove(position);
                    loadDataInsideListView();
                    break;
            }
        }
    }
}
