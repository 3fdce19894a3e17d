/*
 * Lets the user search songs and artists and returns the choice to the calling screen through the
 * activity result. Each change of query text clears customFields and fills it at once with matches
 * from local songs, which onCreate loads as database rows followed by device songs. It then starts
 * a GetDataTask, whose onPostExecute appends remote results and redraws the list through the
 * shared FieldsAdapter. The "action" extra picks the mode: "search" returns on the first song
 * tapped, while "addlist" collects taps into selectedSongs until the screen closes. Searching only
 * begins once onCreateOptionsMenu has set progressBar, and rows survive recreation by being saved
 * to and restored from the database.
 */
package com.eldarex.alofokeplay.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.MenuItemCompat.OnActionExpandListener;

import com.eldarex.alofokeplay.R;
import com.eldarex.alofokeplay.managers.InstanceStateManager;
import com.eldarex.alofokeplay.utilities.AlofokePlayApplication;
import com.eldarex.alofokeplay.utilities.ArtistObject;
import com.eldarex.alofokeplay.utilities.CollectionObject;
import com.eldarex.alofokeplay.utilities.FieldsAdapter;
import com.eldarex.alofokeplay.utilities.RootObject;
import com.eldarex.alofokeplay.utilities.EldaRexInstanceEventListener;
import com.eldarex.alofokeplay.utilities.SongObject;
import com.eldarex.alofokeplay.utilities.Utility;

import java.util.ArrayList;

public class ActivitySearch extends ActivityBaseEldaRex implements EldaRexInstanceEventListener{

	/**
	 * Songs picked in "addlist" mode; seeded from the caller's extra and handed back on every
	 * close.
	 */
	private ArrayList<SongObject> selectedSongs = new ArrayList<SongObject>();
	private Context context;
	private SearchView searchView;
	private ListView listView;
	/**
	 * Mode from the intent extra, "search" or "addlist"; it stays empty when no extra is given,
	 * and then no mode branch matches.
	 */
	private String action = "";
	/**
	 * Rows shown by the list, mixing headers, songs, artists and info rows; each entry is read as
	 * a RootObject and told apart by celltype.
	 */
	private ArrayList<Object> customFields;
	private String lastSearch = "";
	private FieldsAdapter fieldsAdapter;
	private InstanceStateManager instanceStateManager;
	/**
	 * True from a task's onPreExecute until its onPostExecute; while it is set, a restore from the
	 * database is skipped.
	 */
	private boolean busy;
	/**
	 * The latest search; it is replaced on every query change, and the previous one is flagged
	 * cancelled.
	 */
	private GetDataTask searchTask;
	private Menu menu;
	private ProgressBar progressBar;
	/**
	 * Cache of local songs that searchLocalMusic filters; database songs come first, then device
	 * songs.
	 */
	private ArrayList<SongObject> allLocalMusic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		context = this;
		listView = (ListView)findViewById(R.id.listView);
		// The manager reports restored rows back through OnRestoreComplete on this listener.
		instanceStateManager = new InstanceStateManager(context,getClass().getSimpleName(),this);

		try{
			if (getSupportActionBar() != null) {
				getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}catch(Exception e){}

		// Reads action and the earlier selection before any search or click can use them.
		loadFromIntent(getIntent());
		initializeListener();

		// Both a fresh start and a recreated screen load local songs; a recreated screen also gets
		// its rows back from the database.
		if(savedInstanceState == null){
			loadLocalMusic();
		}else{
			loadLocalMusic();
			restoreFromSavedInstanceState(savedInstanceState);
		}
	}

	/**
	 * Asks the manager to reload saved rows only when the list is empty and no search is running;
	 * the rows then arrive in OnRestoreComplete. It is reached from both onCreate and
	 * onRestoreInstanceState, and the check for an empty list returns early if rows are already
	 * present.
	 */
	private void restoreFromSavedInstanceState(Bundle savedInstanceState) {
		try{
			if(customFields == null)
				customFields = new ArrayList<Object>();

			if(customFields.size() > 0){
				Utility.EldaRexLog("d", "restoreFromSavedInstanceState", "Fields already loaded");
				return;
			}
			
			if(!busy)
				instanceStateManager.restoreInstanceStateFromDataBase();
		}catch(Exception e){
			Utility.LogException("restoreFromSavedInstanceState",e);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Utility.EldaRexLog("d", "onSaveInstanceState", "Called");
		// Stores the current rows in the database rather than in the Bundle;
		// restoreFromSavedInstanceState reads them back.
		if(customFields != null)
			instanceStateManager.saveInstanceStateIntoDataBase(customFields);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void OnRestoreComplete(ArrayList<Object> instanceData) {
		// Restored rows are used only if nothing has filled the list meanwhile, so rows from a
		// finished search are not doubled.
		if(customFields.size() == 0){
			customFields.addAll(instanceData);
			loadDataInsideListView();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Utility.EldaRexLog("d", "onViewStateRestored", "Called");
		restoreFromSavedInstanceState(savedInstanceState);
	}

	/**
	 * Rebuilds the cache from scratch: songs from database rows that load successfully, then every
	 * song Utility reports on the device. Clearing first keeps repeated calls from adding
	 * duplicates.
	 */
	private void loadLocalMusic() {		
		if(allLocalMusic == null)
			allLocalMusic = new ArrayList<SongObject>();

		allLocalMusic.clear();

		Cursor cursor = Utility.getDataBaseInstance(context).songsFromDataBase();
		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				SongObject songObject = new SongObject();
				if(songObject.loadFromDataBase(cursor)){
					allLocalMusic.add(songObject);
				}
			}
		}

		cursor.close();

		allLocalMusic.addAll(Utility.getAllDeviceSongs(getApplicationContext()));
	}

	private void initializeListener() {
		registerForContextMenu(listView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, final int location, long id) {
				// Ignores positions beyond the current rows.
				if(location >= customFields.size())return;

				ImageView imageViewEditAction = null;

				// A song tap ends the screen in "search" mode. In "addlist" mode the song is
				// marked selected, added to selectedSongs and its row's edit icon is hidden, so
				// tapping the same song twice adds it twice.
				if(((RootObject)customFields.get(location)).celltype.equals(Utility.CELLTYPE_SONGOBJECT)){
					if(action.equals("search")){
						Utility.sendStats(context,Utility.STATS_SEARCHSONG,String.valueOf(((SongObject)customFields.get(location)).identity),null);
						closeWithObjects((SongObject)customFields.get(location));
					}else if(action.equals("addlist")){
						if(selectedSongs == null)selectedSongs = new ArrayList<SongObject>();
						SongObject song = (SongObject)customFields.get(location);

						song.reference = "selected";
						selectedSongs.add(song);
						Utility.sendStats(context,Utility.STATS_ADDLIST,String.valueOf(song.identity),null);

						imageViewEditAction = (ImageView)v.findViewById(R.id.imageViewEditAction);
						if(imageViewEditAction != null)
							imageViewEditAction.setVisibility(View.GONE);
					}
				}

				// Artist rows close the screen with the artist in any mode.
				if(((RootObject)customFields.get(location)).celltype.equals(Utility.CELLTYPE_ARTISTOBJECT)){
					Utility.sendStats(context,Utility.STATS_SEARCHARTIST,String.valueOf(((ArtistObject)customFields.get(location)).identity),null);
					closeWithArtist((ArtistObject)customFields.get(location));
				}
			}
		});

		listView.setOnTouchListener(new AdapterView.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch to the list, so scrolling and item clicks still
				// work after the keyboard is hidden.
				Utility.requestHideKeyboard((Activity)context);
				return false;
			}
		});
	}

	private void loadFromIntent(Intent intent) {
		try{
			if(intent != null && intent.getExtras() != null){
				if(intent.getExtras().containsKey("action"))
					action = intent.getExtras().getString("action");

				// selectedSongs arrives as a key into the application data store, the same form
				// that closeWithObjects writes.
				if(intent.getExtras().containsKey("selectedSongs"))
					selectedSongs = AlofokePlayApplication.getInstance().getData(intent.getExtras().getString("selectedSongs"));
			}
		}catch(Exception e){Utility.LogException("loadSavedInstance", e);}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_activity_search, menu);
		this.menu = menu;

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchView = (SearchView) menu.findItem(R.id.action_search_text).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setIconifiedByDefault(false);

		// Every keystroke starts a new search; submit does nothing more because the results
		// already follow the text.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			public boolean onQueryTextChange(String text) {
				lastSearch = text;
				requestData(text);
				return true;
			}
			public boolean onQueryTextSubmit(String text) {
				return true;
			}
		});

		progressBar = (ProgressBar) menu.findItem(R.id.action_search_progress).getActionView().findViewById(R.id.progressBarLoading);

		// Hides the spinner after one second even if no result has come back yet.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				hideProgress();
			}
		}, 1000);

		final MenuItem menuItem = menu.findItem(R.id.action_search_text);
		// Opens the search field at once so the user can type without tapping it.
		menuItem.expandActionView();

		MenuItemCompat.setOnActionExpandListener(menuItem, new OnActionExpandListener(){
			// Collapsing the search field closes the screen with the current selection; returning
			// false keeps the field from collapsing.
			public boolean onMenuItemActionCollapse(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.action_search_text:
						closeWithObjects();
						return false;
				}
				return false; // Return true to collapse action view
			}

			public boolean onMenuItemActionExpand(MenuItem item) {
				return true; // Return true to expand action view
			}
		});

		// The first search uses empty text, so there is no local filtering and the list holds only
		// what GetDataTask returns for an empty query.
		requestData("");
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		try{
			if (getSupportActionBar() != null) {
				getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}catch(Exception e){}
		return super.onPrepareOptionsMenu(menu);
	}

	private void requestData(String text) {
		// progressBar is set in onCreateOptionsMenu, so searches asked for before the menu exists
		// are dropped.
		if(progressBar == null)
			return;

		if(listView != null)listView.setVisibility(View.VISIBLE);

		if(customFields == null) customFields=new ArrayList<Object>();

		// cancel() only sets a flag. The old task may still be in doInBackground, and its
		// onPostExecute checks the flag before adding its data.
		if(searchTask != null)
			searchTask.cancel();

		if(text==null)text = "";

		// Local matches are added right away; the background task's onPostExecute appends its
		// results to the same list later.
		customFields.clear();

		// Empty text skips local matching.
		if(text.length()>0)searchLocalMusic(text);
		
		searchTask = new GetDataTask(text);

		// On later versions execute() runs tasks one after another, so the thread pool lets a new
		// search start while an old one is still working.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1)
			searchTask.execute();
		else
			searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Copies every cached local song into customFields, removes those that fail the query, then
	 * inserts section headers. Text is upper-cased and stripped of accents. With two or more
	 * space-separated terms, every non-empty term must appear in the song title: "LOVE YOU" keeps
	 * only titles holding both "LOVE" and "YOU".
	 */
	private void searchLocalMusic(String text) {
		if(allLocalMusic == null)
			allLocalMusic = new ArrayList<SongObject>();

		customFields.addAll(allLocalMusic);

		String searchTextMaster = Utility.replaceAccentsOfString(text.toUpperCase());
		String[] searchTerms = searchTextMaster.split(" ");

		if (searchTerms.length > 1){
			for (int k = 0; k < customFields.size(); k++) {
				SongObject item = ((SongObject) customFields.get(k));
				for(int i = 0 ; i < searchTerms.length ; i++){
					if(searchTerms[i].length()==0)continue;
					if (Utility.replaceAccentsOfString(item.title.toUpperCase()).indexOf(searchTerms[i]) < 0){
						customFields.remove(item);
						// Stepping back after a removal makes the next pass read the element that
						// shifted into this index.
						k--;
						break;
					}
				}
			}
		}else{
			// A single term with a trailing space, e.g. "LOVE ", splits to one term, so this
			// branch is taken and the last two characters are cut, leaving "LOV". The song's
			// subtext, not its title, is then matched, and the song side is not stripped of
			// accents.
			if(searchTextMaster.indexOf(" ") >= 0 && searchTextMaster.length() >= 2)
				searchTextMaster = searchTextMaster.substring(0,searchTextMaster.length()-2);//Eliminamos los ultimos dos caracteres (espacio y ultima letra)
			
			for (int k = 0; k < customFields.size(); k++) {
				if(!(customFields.get(k) instanceof SongObject))continue;
				SongObject item = ((SongObject) customFields.get(k));
				if(item.subtext.toUpperCase().indexOf(searchTextMaster) < 0){
					customFields.remove(item);
					k--;
				}
			}
		}

		// If the first match is not a device song (status MEDIA_SOURCE_ANDROID), a downloads
		// header goes on top, and a device header goes before the first device song. Because
		// device songs follow database songs, [D1, D2, A1] becomes [downloads, D1, D2, device,
		// A1].
		if(customFields.size()>0){
			if(customFields.get(0) instanceof SongObject && !((SongObject)customFields.get(0)).status.equals(Utility.MEDIA_SOURCE_ANDROID)){
				RootObject header = new RootObject();
				header.celltype = Utility.CELLTYPE_HEADERSIMPLE;
				header.identity = 1;
				header.title = getApplicationContext().getResources().getString(R.string.header_downloads);
				customFields.add(0,header);
			}
				
			for (int i = 0; i < customFields.size(); i++) {
				if(customFields.get(i) instanceof SongObject && ((RootObject)customFields.get(i)).celltype.equals(Utility.CELLTYPE_SONGOBJECT) && ((SongObject)customFields.get(i)).status.equals(Utility.MEDIA_SOURCE_ANDROID)){
					RootObject header = new RootObject();
					header.celltype = Utility.CELLTYPE_HEADERSIMPLE;
					header.identity = 1;
					header.title = getApplicationContext().getResources().getString(R.string.header_device);
					customFields.add(i,header);
					break;
				}
			}
		}
	}

	private void loadDataInsideListView() {
		try{
			if(listView != null)listView.setVisibility(View.VISIBLE);

			// In "addlist" mode the marks are rebuilt from selectedSongs by identity, because each
			// search brings new row objects; clearing them first drops marks on songs no longer
			// selected.
			if(action.equals("addlist") && selectedSongs != null && selectedSongs.size()>0){//Limpiar Referencias
				for(int i=0;i<customFields.size();i++){
					if(((RootObject)customFields.get(i)).celltype.equals(Utility.CELLTYPE_SONGOBJECT))
						((SongObject) customFields.get(i)).reference = "";
				}

				for(int i=0;i<customFields.size();i++){
					if(((RootObject)customFields.get(i)).celltype.equals(Utility.CELLTYPE_SONGOBJECT)){
						SongObject item = (SongObject)customFields.get(i);
						for(int j = 0 ; j < selectedSongs.size();j++){
							if(item.identity == selectedSongs.get(j).identity)
								item.reference = "selected";
						}
					}
				}
			}

			// The adapter is created once, with a constructor chosen by action, and attached;
			// later calls refill it with the same list.
			if(fieldsAdapter == null){
				if(action.equals("search"))
					fieldsAdapter = new FieldsAdapter(this, customFields);
				else if(action.equals("addlist"))
					fieldsAdapter = new FieldsAdapter(this, customFields, Utility.FIELDDATA_TYPE_SEARCH);

				listView.setAdapter(fieldsAdapter);
			}else{
				fieldsAdapter.refill(customFields);
			}
		}catch(Exception e){Utility.LogException("loadDataInsideListView",e);}
	}

	private void showProgress(){
		progressBar.setVisibility(View.VISIBLE);
	}

	private void hideProgress(){
		progressBar.setVisibility(View.INVISIBLE);
	}


	// function for asigning artist
	private void closeWithArtist(ArtistObject artist) {
		Utility.requestHideKeyboard(this);
		Intent returnIntent = new Intent();
		returnIntent.putExtra("artistObject", artist);
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * Returns the tapped song, or an empty SongObject when there is none, together with the
	 * selection. selectedSongs is stored in the application data, and the value setData returns
	 * travels as the extra, the same form loadFromIntent reads.
	 */
	private void closeWithObjects(SongObject object) {
		Utility.requestHideKeyboard(this);
		Intent returnIntent = new Intent();
		if (object == null)
			object = new SongObject();

		returnIntent.putExtra("songObject", object);
		if(selectedSongs == null)
			selectedSongs = new ArrayList<SongObject>();
		returnIntent.putExtra("selectedSongs",AlofokePlayApplication.getInstance().setData("selectedSongs", selectedSongs));
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}

	private void closeWithObjects() {
		closeWithObjects(null);
	}

	//Async class
	private class GetDataTask extends AsyncTask<Void, Void, String>
	{
		private String searchText="";
		/**
		 * Set by cancel() from the UI thread and checked in doInBackground and onPostExecute; the
		 * search already in progress keeps running.
		 */
		private boolean cancel = false;
		private ArrayList<Object> data;
		public GetDataTask(String text){
			searchText = text;
			cancel = false;
		}

		public void cancel(){
			cancel = true;
		}

		@Override
		protected void onPreExecute()
		{
			busy = true;
			showProgress();
		}

		/**
		 * Runs the remote search off the UI thread. It reports "success", "interrupt" when flagged
		 * cancelled, or "error" when no data came back. Songs are searched only outside "addlist"
		 * mode.
		 */
		@Override
		protected String doInBackground(Void... params)
		{
			if(cancel)
				return "interrupt";

			Boolean toSearchSongs = action.equals("addlist")?false:true;

			data = Utility.DataFromSearch(context,searchText,action,toSearchSongs);

			if (data != null && !cancel){		
				// The results are added to customFields in onPostExecute, on the UI thread that
				// the adapter and the list read from.
				return "success";
			}else{
				if(cancel)
					return "interrupt";
				else
					return "error";
			}
		}

		@Override
		protected void onPostExecute(String result)
		{
			busy = false;

			// A task cancelled after its search keeps its results out of the newer list.
			if(result.equals("success") && !cancel){
				customFields.addAll(data);
				// An empty list after appending means neither the local nor the remote search
				// found anything, so an info row carrying the search text is shown.
				if(customFields.size() == 0){
					RootObject noResultFound = new RootObject();
					noResultFound.celltype = Utility.CELLTYPE_INFO;
					noResultFound.identity = 1;
					noResultFound.title = getApplicationContext().getResources().getString(R.string.alert_notfound,searchText);
					customFields.add(noResultFound);
				}
			}

			try{
				// Redraws even on error or cancel, so the local matches already in customFields
				// are shown.
				loadDataInsideListView();
			}catch(Exception e){
				
			}

			// A cancelled task leaves the spinner alone, since the newer task that is still
			// running owns it.
			if(!cancel)hideProgress();
		}
	}//End Class Async

	//Menu Options

	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Back closes with the selection instead of leaving without a result; repeats from a held
		// key are ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			closeWithObjects(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				closeWithObjects(null);
				return true;
			// Home and save both return the current selection.
			case R.id.action_save:
				closeWithObjects(null);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {	
		super.onCreateContextMenu(menu, v, menuInfo);

		// Only song rows get a context menu, and the song builds it itself.
		if (v.equals(listView)) {
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
			if(((RootObject)listView.getItemAtPosition(info.position)).celltype.equals(Utility.CELLTYPE_SONGOBJECT))
				((SongObject) listView.getItemAtPosition(info.position)).showSongOptions(context,menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {//cancion
		Utility.EldaRexLog("w","onContextItemSelected","CALL");
		try{
			// A menu item with neither menu info nor an action view is treated as coming from a
			// collection row. The last collection row in the list is searched for the song whose
			// identity was stored in shared preferences, and the lookup is skipped when that value
			// is empty or "0".
			if(item.getMenuInfo() == null && item.getActionView() == null){
				CollectionObject collectionObject = null;

				for(int i=0;i<customFields.size();i++){
					if(((RootObject)customFields.get(i)).celltype.equals(Utility.CELLTYPE_COLLECTIONOBJECT)){
						collectionObject = (CollectionObject)customFields.get(i);
					}
				}

				for(int i=0;i<collectionObject.objects.size();i++){
					SongObject song = collectionObject.objects.get(i);			
					String songIdentity = Utility.getSharedPreference(context, Utility.CONTEXT_MENU_SONGIDENTITY);
					if(songIdentity.equals("") || songIdentity.equals("0"))continue;
					if(song.identity == Integer.valueOf(songIdentity)){
						song.optionSelected(this,item);
						return true;
					}
				}
			}
			// Otherwise the item carries the adapter position of the long-pressed row.
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
			if(((RootObject)listView.getItemAtPosition(info.position)).celltype.equals(Utility.CELLTYPE_SONGOBJECT))
				((SongObject)listView.getItemAtPosition(info.position)).optionSelected(this,item);
		}catch(Exception e){
			Utility.LogException("onContextItemSelected", e);
		}
		// Always reports the event as handled, even after a logged exception.
		return true;
	}
}
