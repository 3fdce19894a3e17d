/*
 * Shows mix rows in a pull-to-refresh ListView, filled by a background load of category data, with
 * a no-connection view shown when that load fails. customFields is the shared list behind the
 * adapter. initialize seeds it with one loading row and starts GetDataTask, whose onPostExecute
 * replaces the rows, adds ad rows and refills the adapter. On save, the rows go to
 * InstanceStateManager's database and only the message state goes in the Bundle; on restore, an
 * empty list asks the manager to reload, and OnRestoreComplete refills it. Tapping a song row
 * sends a queue to PlayerService, and long presses route song options through context menus.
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
 * Receives OnRestoreComplete from the InstanceStateManager made in onCreate, which is given this
 * fragment as its listener.
 */
public class FragmentMix extends Fragment implements EldaRexInstanceEventListener{


	/**
	 * The inflated no-connection view; it has a parent only while shown, and is set back to null
	 * when closed.
	 */
	private View message;
	private Context context;
	private ListView listView;
	private boolean busy;	
	private SwipeRefreshLayout swipeRefreshLayout;
	private InstanceStateManager instanceStateManager;
	/**
	 * Rows behind the adapter; code here casts every element it reads to RootObject to check
	 * celltype.
	 */
	private ArrayList<Object> customFields;
	/**
	 * Made on the first load and only refilled after that; it lives longer than the view, which is
	 * why onCreateView sets it on a new ListView.
	 */
	private FieldsAdapter fieldsAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context=getContext();
		this.instanceStateManager =new InstanceStateManager(context, this.getClass().getSimpleName(), this);
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {					
		View myInflatedView = inflater.inflate(R.layout.fragment_mix, container, false);
		swipeRefreshLayout = (SwipeRefreshLayout)myInflatedView.findViewById(R.id.swipeRefreshLayout);
		listView = (ListView) myInflatedView.findViewById(R.id.listView);		
		// A view made again for a fragment that kept its adapter gets that adapter back.
		if(fieldsAdapter!=null) listView.setAdapter(fieldsAdapter);
		initializeListViewListeners();

		// After initialize, onViewStateRestored still runs restore, but the loading row already in
		// customFields makes that call only log.
		if(savedInstanceState==null){
			initialize();
		}else{
			Utility.EldaRexLog("d","onCreateView","savedInstanceState success");
			restoreFromSavedInstanceState(savedInstanceState);
		}
		
		return myInflatedView;
	}

	@Override
	public void onDestroy() {		
		// Drops every listener and reference set up earlier, and lets the adapter release its own
		// resources through destroy, before calling the superclass.
		this.context = null;
		this.message = null;
		if(instanceStateManager!=null){
			this.instanceStateManager.setEldaRexInstanceEventListener(null);
		}
		this.instanceStateManager =null;
		if(listView!=null){
			listView.setOnItemClickListener(null);
			this.unregisterForContextMenu(listView);
		}	
		this.listView = null;	
		if(this.swipeRefreshLayout!=null){
			this.swipeRefreshLayout.setOnRefreshListener(null);
		}
		this.swipeRefreshLayout =null;
		
		if(this.fieldsAdapter!=null){
			this.fieldsAdapter.destroy();
		}
		this.fieldsAdapter = null;
			
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {	
		Utility.EldaRexLog("d","onSaveInstanceState", "Called");		
		// Rows are stored through the manager rather than in the Bundle; the Bundle gets only
		// "show" or "hide" for the message.
		if(this.customFields!=null){
			instanceStateManager.saveInstanceStateIntoDataBase(customFields);
			outState.putString("message", this.isMessageShowing() ? "show" : "hide");
		}			
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewStateRestored(Bundle bundle) {
		Utility.EldaRexLog("d","onViewStateRestored", "Called");	
		super.onViewStateRestored(bundle);
		this.restoreFromSavedInstanceState(bundle);
	}

	private void restoreFromSavedInstanceState(Bundle savedInstanceState) {
		try {
				if(customFields==null){
					customFields = new ArrayList<Object>();					
				}

				// Non-empty rows mean this instance kept its data, so nothing is reloaded.
				if(customFields.size()>0){
					Utility.EldaRexLog("d","restoreFromSavedInstanceState","Fields already loaded");
				}else{			
					if(savedInstanceState.getString("message").equals("show")){
						this.showMessage();  
					}else{
						this.closeMessage();  
					}		
					// While a load runs, its onPostExecute fills the rows, so the database restore
					// is skipped.
					if(!busy){
						instanceStateManager.restoreInstanceStateFromDataBase();						
					}
				}				
			
		} catch (Exception e) {
			Utility.LogException("restoreFromSavedInstanceState",e);
		}	

	}

	@Override
	public void OnRestoreComplete(ArrayList<Object> widgetList) {		
		// Restored rows are dropped if anything filled the list first, such as a GetDataTask that
		// already finished.
		if(customFields.size()==0){			
			customFields.addAll(widgetList);
			this.loadDataInsideListView();
			// Rows saved while the first load was still running are only its loading row, so
			// that load is made again.
			if(customFields.size()==1 && ((RootObject)customFields.get(0)).celltype.equals(Utility.CELLTYPE_LOADING)){
				requestData();
			}
		}		
	}	

	/**
	 * Resets the list to a single loading row (identity 1) so progress shows at once, then
	 * fetches; used on first creation and by the retry button.
	 */
	private void initialize(){

		if(customFields==null){
			customFields = new ArrayList<Object>();					
		}
		this.customFields.clear();

		RootObject rootObject = new RootObject();
		rootObject.celltype = Utility.CELLTYPE_LOADING;
		rootObject.identity = 1;
		customFields.add(rootObject);

		this.loadDataInsideListView();

		// Clearing busy makes sure the requestData call below is not skipped.
		this.busy =false;


		requestData();
	}


	private void initializeListViewListeners(){		

		this.registerForContextMenu(listView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				
				// Positions at or past the row count have no backing row and are ignored.
				if(position>=customFields.size()){
					return;
				}
				
				if(((RootObject)customFields.get(position)).celltype.equals(Utility.CELLTYPE_SONGOBJECT)){
								
					// The playlist is put in the application's shared data through setData, and
					// only what setData returns goes in the Intent, with the index from
					// getNormalizeIndex for the tapped position.
					Intent intent = new Intent(context, PlayerService.class);					
					intent.putExtra("action", PlayerService.ACTION_PLAY_QUEUE);	
					intent.putExtra("playlist",AlofokePlayApplication.getInstance().setData("playlist", Utility.getNormalizePlaylist(position,customFields)));		
					intent.putExtra("index", Utility.getNormalizeIndex(position,customFields));
					intent.putExtra("title", context.getString(R.string.word_mix));
					context.startService(intent);	
				}
				
				if(((RootObject)customFields.get(position)).celltype.equals(Utility.CELLTYPE_HEADERPLAY)){
					((ActivityMain)getActivity()).openFragmentSelectMix((RootObject)customFields.get(position));
				}
			}
		});

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			@Override
			public void onRefresh() {
				// Goes through requestData, so a pull made while a load runs is dropped and the
				// spinner is stopped by the running task's onPostExecute.
				requestData();
			}
		});

	}

	private void loadDataInsideListView(){		
		try {
				// An earlier failed load may have left the list INVISIBLE.
				listView.setVisibility(View.VISIBLE);
				if(this.fieldsAdapter ==null){
					this.fieldsAdapter =new FieldsAdapter(this, this.customFields); 
					listView.setAdapter(fieldsAdapter);
				}else{
					fieldsAdapter.refill(customFields);
				}	
			
		} catch (Exception e) {
			Utility.LogException("loadDataInsideListView",e);			
		}		
	}

	private void requestData(){
		if(this.busy){
			return;
		}
		if(listView!=null){
			listView.setVisibility(View.VISIBLE);
		}
		// Set here, before the task starts, and cleared in onPostExecute; while true, requestData
		// and restore do not start another load.
		busy = true;
		// The older path uses plain execute; newer versions run the task on the thread pool
		// executor instead of the default serial one.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
			new GetDataTask().execute();
		}else{
			new GetDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}			
	}

	private void showMessage(){

		// Already attached, so a second message view is not stacked on it.
		if(message!=null && message.getParent()!=null){
			return;
		}		

		try {

			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so MATCH_PARENT layout params for the RelativeLayout
			// container are set by hand below.
			message = inflater.inflate(R.layout.view_message, null);

			ImageView imageViewControl= (ImageView)this.message.findViewById(R.id.imageViewControl);
			TextView textViewTitle = (TextView)this.message.findViewById(R.id.textViewTitle);
			TextView textViewSubTitle = (TextView)this.message.findViewById(R.id.textViewSubTitle);
			Typeface font = Typeface.createFromAsset(this.context.getAssets(), "fonts/centurygothic.ttf"); 
			textViewTitle.setTypeface(font);
			textViewSubTitle.setTypeface(font);
			textViewTitle.setText(R.string.message_noconnection_title);
			textViewSubTitle.setText(R.string.message_noconnection_text);
			imageViewControl.setImageResource(R.drawable.sinred);

			RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);		
			this.message.setLayoutParams(lps);

			ImageButton buttonAction = (ImageButton)this.message.findViewById(R.id.buttonAction);		

			TextView textViewMessage = (TextView)this.message.findViewById(R.id.textViewMessage);	
			textViewMessage.setTypeface(font);

			// Retry puts back the loading row and starts a fetch, then removes the message.
			buttonAction.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					initialize();				
					closeMessage();

				}

			});

			// The message is laid over the list inside the fragment's own container.
			RelativeLayout relativeLayoutContainerMessage = (RelativeLayout)this.getView().findViewById(R.id.relativeLayoutContainerMessage);
			relativeLayoutContainerMessage.addView(message);	

		} catch (Exception e) {
			Utility.LogException("ShowMessage",e);
		}

	}	


	private void closeMessage(){
		// Removing and nulling the view makes showMessage inflate a fresh one next time.
		if(message!=null && message.getParent()!=null)
		{
			ViewGroup messageContainer = (ViewGroup) message.getParent();
			messageContainer.removeView(message);
			message =null;
		}        			
	}

	/**
	 * Counts as shown only when attached to a parent, not merely inflated.
	 */
	private boolean isMessageShowing(){
		boolean isShowing =false;
		if(message!=null && message.getParent()!=null)
		{
			isShowing = true;			
		}

		return isShowing;			
	}	

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);		
		
		// Each time the page becomes visible the adapter redraws from the current rows; no new
		// load starts.
		if(isVisibleToUser){
			this.refreshData();
		}
	}	
	
	public void refreshData(){
		if(fieldsAdapter!=null){
			fieldsAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only song rows get options, and SongObject adds its own menu entries.
		if(v.equals(listView)){
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			if(((RootObject)listView.getItemAtPosition(info.position)).celltype.equals(Utility.CELLTYPE_SONGOBJECT)){
				((SongObject)listView.getItemAtPosition(info.position)).showSongOptions(context,menu);
			}		

		}		
	}	

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Context item selections are offered to fragments in turn, so this one declines unless it
		// is visible and nothing is presented above it.
		if(!this.getUserVisibleHint() || ((ActivityMain)context).isPresentingFragmentAbove()){
			return false;
		}	

		Utility.EldaRexLog("w","onContextItemSelected","CALL");		
		try {

			// An item with neither menu info nor an action view is matched by the song identity
			// stored in shared preferences, where "" or "0" means none; the songs searched are
			// those of the last collection row, so with collection rows at 2 and 5, row 5 is used.
			if(item.getMenuInfo()==null && item.getActionView()==null){

				CollectionObject collectionObject = null;

				for(int i=0;i<customFields.size();i++){
					if(((RootObject)customFields.get(i)).celltype.equals(Utility.CELLTYPE_COLLECTIONOBJECT)){					
						collectionObject = (CollectionObject)customFields.get(i);
					}
				}
				for(int i=0;i<collectionObject.objects.size();i++){
					SongObject songObject = collectionObject.objects.get(i);
					String songIdentity = Utility.getSharedPreference(context,Utility.CONTEXT_MENU_SONGIDENTITY);

					if(!songIdentity.equals("") && !songIdentity.equals("0")){
						if(songObject.identity==Integer.valueOf(songIdentity)){				
							songObject.optionSelected(context, item);						
							return true;
						}				
					}
				}

			}

			// Otherwise the long-pressed list position names the song.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();			

			if(((RootObject)listView.getItemAtPosition(info.position)).celltype.equals(Utility.CELLTYPE_SONGOBJECT)){

				((SongObject)listView.getItemAtPosition(info.position)).optionSelected(context, item);
			}

		} catch (Exception e) {
			Utility.LogException("onContextItemSelected",e);
		}

		// Returns true even when no song matched, so the selection is consumed.
		return true;

	}
	
	


	//Loads the category data on a background thread and then uses the result to update the UI.
	private class GetDataTask extends AsyncTask<Void, Void, String> {		

		/**
		 * Written on the background thread and read in onPostExecute on the main thread.
		 */
		private ArrayList<Object> fieldList;

		@Override
		protected String doInBackground(Void... params) {

			String result;
			
			// A null list is the only failure signal; an empty list still counts as success.
			fieldList = Utility.DataFromCategories(context);
			
			if(fieldList!=null){
				result ="success";
			}else{
				result ="error";
			}
				

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			
			if(result.equals("success")){
				// The loading row and any old rows are replaced wholesale, then ad rows are
				// inserted with ADS_FREQUENCY+10 before the adapter is refilled.
				customFields.clear();
				customFields.addAll(fieldList);	

				Utility.getAdsManagerInstance(context).insertAdsInsideList(customFields, Utility.ADS_FREQUENCY+10);
				closeMessage();
				loadDataInsideListView();
			}else{								
				
				// After 800 ms the list is hidden and the message shown; listView is checked again
				// because the view may be gone by then.
				Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                	if(listView!=null){
                		listView.setVisibility(View.INVISIBLE);
                	}
                	showMessage();	                	
                }
            }, 800);
								
				
			}

			// The spinner stops on both success and failure.
			if(swipeRefreshLayout!=null){
				swipeRefreshLayout.setRefreshing(false);
			}				

			// Cleared last, once the rows are updated or the failure view is scheduled, so the
			// next refresh or restore may start a load.
			busy = false;
		}
	}


}
