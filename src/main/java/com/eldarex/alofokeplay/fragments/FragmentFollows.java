package com.eldarex.alofokeplay.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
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
import com.eldarex.alofokeplay.activities.ActivityMain;
import com.eldarex.alofokeplay.managers.InstanceStateManager;
import com.eldarex.alofokeplay.utilities.ArtistObject;
import com.eldarex.alofokeplay.utilities.FieldsAdapter;
import com.eldarex.alofokeplay.utilities.RootObject;
import com.eldarex.alofokeplay.utilities.EldaRexInstanceEventListener;
import com.eldarex.alofokeplay.utilities.Utility;

import java.util.ArrayList;

public class FragmentFollows extends Fragment implements EldaRexInstanceEventListener

{
	
	private SwipeRefreshLayout swipeRefreshLayout;
	private ListView listView;
	private FieldsAdapter fieldsAdapter;
	private InstanceStateManager instanceStateManager;
	
	private ArrayList<Object> customFields;
	
	private ArrayList<RootObject> allFollows;
	
	// The index in allFollows of the first follow id not yet asked for.
	private int nextOffset;
	
	private View message;
	
	private boolean busy;
	
	private Context context;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = getContext();
		
		// The saved list is keyed by this class's simple name.
		instanceStateManager = new InstanceStateManager(context, this.getClass().getSimpleName(), this);
		
	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_follows, container, false);
		
		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
		listView = (ListView) view.findViewById(R.id.listView);
		
		initializeListViewListeners();
		
		
		
		// With no saved state the data is loaded from scratch; otherwise it is restored from the
		// saved list.
		if (savedInstanceState == null)
		{
			//Por primera vez
			initialize();
		}
		else
		{
			Utility.EldaRexLog("d", "onCreateView", "savedInstanceState success");
			
			restoreFromSavedInstanceState(savedInstanceState);
		}
		
		return view;
	}
	
	
	
	@Override
	public void onDestroy()
	{
		// Listeners and the adapter are released here so they no longer point back to this
		// fragment.
		this.context = null;
		this.message = null;
		
		if (instanceStateManager != null)
		{
			instanceStateManager.setEldaRexInstanceEventListener(null);
		}
		this.instanceStateManager = null;
		
		
		
		if (listView != null)
		{
			listView.setOnItemClickListener(null);
			listView.setOnScrollListener(null);
		}
		listView = null;
		
		
		
		if (swipeRefreshLayout != null)
		{
			swipeRefreshLayout.setOnRefreshListener(null);
		}
		swipeRefreshLayout = null;
		
		
		
		if (fieldsAdapter != null)
		{
			fieldsAdapter.destroy();
		}
		fieldsAdapter = null;
		
		
		super.onDestroy();
	}
	
	
	
	@Override
	public void onSaveInstanceState(Bundle outState)			// Call on orientation change
	{
		Utility.EldaRexLog("d", "onSaveInstanceState", "Called");
		
		if (customFields != null)
		{
			// The list is stored through InstanceStateManager rather than in the Bundle. Only the
			// message flag goes into outState.
			instanceStateManager.saveInstanceStateIntoDataBase(customFields);
			outState.putString("message", isMessageShowing() ? "show" : "hide");
		}
		
		super.onSaveInstanceState(outState);
	}
	
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState)			// Call on orientation change
	{
		Utility.EldaRexLog("d", "onViewStateRestored", "Called");
		
		super.onViewStateRestored(savedInstanceState);
		
		restoreFromSavedInstanceState(savedInstanceState);
	}
	
	
	private void restoreFromSavedInstanceState(Bundle savedInstanceState)
	{
		try
		{
			if (customFields == null)
			{
				customFields = new ArrayList<>();
			}
			
			
			
			// A list that is already filled is kept as is, and neither the message nor the
			// database restore is repeated.
			if (customFields.size() > 0)						//Evita recargar lo ya cargado
			{
				Utility.EldaRexLog("d", "restoreFromSavedInstanceState", "Fields already loaded");
				
				return;
			}
			
			
			
			// Expects the "show" or "hide" flag written by onSaveInstanceState. Any exception here
			// is logged and the restore is skipped.
			if (savedInstanceState.getString("message").equals("show"))
			{
				showMessage();
			}
			else
			{
				closeMessage();
			}
			
			
			
			if (!busy)
			{
				instanceStateManager.restoreInstanceStateFromDataBase();			//El resto de las cosas se cargaran en el metodo OnRestoreComplete
			}
			
		}
		catch (Exception e)
		{
			Utility.LogException("restoreFromSavedInstanceState", e);
		}
	}
	
	
	@Override
	public void OnRestoreComplete(ArrayList<Object> objectArrayList)
	{
		//Recuerden que la lista restaurada se va a agregar sobre la lista actual
		
		if (customFields.size() == 0)																//IF necesario, DE LO CONTRARIO, SE AGREGARA MAS DE UNA VEZ
		{
			customFields.addAll(objectArrayList);
			
			loadDataInsideListView();
			
			// A restored loading cell asks for the page after the restored artists. That request
			// also reads the follow ids again, which a new instance does not have.
			if (objectArrayList.size() > 0 && ((RootObject) objectArrayList.get(objectArrayList.size() - 1)).celltype.equals(Utility.CELLTYPE_LOADING))
			{
				requestData(followsLoadedCount());
			}
		}
	}
	
	
	
	private void initialize()
	{
		if (customFields == null)
		{
			customFields = new ArrayList<>();
		}
		customFields.clear();
		
		
		
		//Si el servidor requiere de paginado, recuerden llenar el objeto de tipo "Loading", luego, al final del paginado, eliminar de la lista el ultimo elemento si el tipo es Loading
		RootObject rootObject = new RootObject();
		// A loading cell is shown until the first page arrives.
		rootObject.celltype = Utility.CELLTYPE_LOADING;
		rootObject.identity = 1;
		
		customFields.add(rootObject);
		
		
		
		loadDataInsideListView();
		
		
		
		// Cleared first so that requestData(0) is not rejected as a repeated request.
		busy = false;
		
		requestData(0);			//Datos del servidor
	}
	
	
	private void initializeListViewListeners()
	{
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long identity)
			{
				// Taps past the end of the list are ignored, and only artist cells open a screen.
				if (position >= customFields.size())
					return;
				
				if (((RootObject) customFields.get(position)).celltype.equals(Utility.CELLTYPE_ARTISTOBJECT))
				{
					ActivityMain activityMain = (ActivityMain) context;
					activityMain.openFragmentArtist((ArtistObject) fieldsAdapter.getCustomFields().get(position));
				}
			}
		});
		
		
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				//Eliminar si el paginado es infinito desde abajo hasta arriba solamente
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				//Todas las variables deben de tener datos y no estar null
				if (customFields == null || allFollows == null)
					return;
				
				// Every follow id has been asked for; an id the server returns no artist for counts too.
				if (nextOffset >= allFollows.size())				//Todo la informacion del usuario ya esta en la lista
					return;
				
				if (busy)
					return;
				
				
				// Fires once at most one row sits below the visible ones. For example, 12
				// rows with 6 visible from row 5 gives 5 + 6 = 11 = 12 - 1.
				if (firstVisibleItem + visibleItemCount >= totalItemCount - 1)
				{
					// The next page starts after the ids already asked for, so ads, loading rows and
					// ids without an artist do not shift the offset.
					requestData(nextOffset);
				}
				
			}
		});
		
		
		
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// A pull to refresh reloads from the first page. It does nothing while a request
				// is running.
				requestData(0);
			}
		});
	}
	
	
	private void loadDataInsideListView()
	{
		try
		{
			if (listView != null)
			{
				listView.setVisibility(View.VISIBLE);
			}
			
			
			if (fieldsAdapter == null)
			{
				fieldsAdapter = new FieldsAdapter(FragmentFollows.this, customFields);
				listView.setAdapter(fieldsAdapter);
			}
			else
			{
				fieldsAdapter.refill(customFields);
			}
			
			
		}
		catch (Exception e)
		{
			Utility.LogException("loadDataInsideListView", e);
		}
	}
	
	
	
	private int followsLoadedCount()
	{
		// Counts artist cells only, because ads and the loading cell are also in customFields.
		int count = 0;
		
		for (int i = 0; i < customFields.size(); i++)
		{
			if (((RootObject) customFields.get(i)).celltype.equals(Utility.CELLTYPE_ARTISTOBJECT))
			{
				count++;
			}
		}
		
		return count;
	}
	
	
	private void addLoading()
	{
		RootObject rootObject = new RootObject();							//Needed if the server requires pagination, Recuerden, si el usuario ya no tiene seguidos no agregar el addloading al final de la lista, delete of the last element.......
		rootObject.identity = 1;
		rootObject.celltype = Utility.CELLTYPE_LOADING;
		customFields.add(rootObject);
	}
	
	
	
	
	private void requestData(int skip)
	{
		// Only one page request may run at a time. The flag is set below, before the task starts,
		// and cleared at the end of onPostExecute.
		if (busy)																			//Evita paginado repetido
			return;
		
		// Offset 0 rereads the stored follow ids from the database, so a refresh sees follows
		// added or removed since the last load. A restored instance has none yet and reads them too.
		if (skip == 0 || allFollows == null)
		{
			if (allFollows == null)
			{
				allFollows = new ArrayList<>();
			}
			allFollows.clear();
			
			
			Cursor cursor = Utility.getDataBaseInstance(context).AllFollows();
			try
			{
				while (cursor.moveToNext())
				{
					int artistId = cursor.getInt(0);
					
					RootObject rootObject = new RootObject();
					rootObject.identity = artistId;
					
					allFollows.add(rootObject);
				}
			}
			finally
			{
				cursor.close();
			}
		}
		
		
		
		// Comma-separated ids of the next page of up to 10 follows
		String inIds = ",";
		int index = skip;
		while (index < allFollows.size() && index < skip + 10)
		{
			inIds = String.format("%s%d,", inIds, allFollows.get(index).identity);
			index++;
		}
		
		
		
		if (listView != null)
		{
			listView.setVisibility(View.VISIBLE);
		}
		
		
		
		busy = true;
		
		//---------------------------------------Request de informacion......
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1)
		{
			new GetDataTask(inIds, skip).execute();
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			new GetDataTask(inIds, skip).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	
	
	private void showMessage()
	{
		showMessage(false);
	}
	
	
	private void showMessage(boolean follows)
	{
		// If the message is already attached, it is not added a second time.
		if (message != null && message.getParent() != null)
		{
			return;
		}
		
		
		try
		{
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			message = layoutInflater.inflate(R.layout.view_message, null);
			
			
			ImageView imageViewControl = (ImageView) message.findViewById(R.id.imageViewControl);
			TextView textViewTitle = (TextView) message.findViewById(R.id.textViewTitle);
			TextView textViewMessage = (TextView) message.findViewById(R.id.textViewSubTitle);
			Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/centurygothic.ttf");
			textViewTitle.setTypeface(typeface);
			textViewMessage.setTypeface(typeface);
			
			
			RelativeLayout relativeLayoutContainer = (RelativeLayout) message.findViewById(R.id.relativeLayoutContainer);
			ImageButton buttonAction = (ImageButton) message.findViewById(R.id.buttonAction);
			if (!follows)
			{
				textViewTitle.setText(R.string.message_noconnection_title);
				textViewMessage.setText(R.string.message_noconnection_text);
				
				
				imageViewControl.setImageResource(R.drawable.sinred);
				
				relativeLayoutContainer.setVisibility(View.VISIBLE);
				buttonAction.setVisibility(View.VISIBLE);
			}
			else
			{
				textViewTitle.setText(R.string.message_nofollows_title);
				textViewMessage.setText(R.string.message_nofollows_text);
				
				
				imageViewControl.setImageResource(R.drawable.corazongrande);
				
				relativeLayoutContainer.setVisibility(View.GONE);
				buttonAction.setVisibility(View.GONE);
			}
			
			
			
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			message.setLayoutParams(layoutParams);
			
			TextView textMessage = (TextView) message.findViewById(R.id.textViewMessage);
			textMessage.setTypeface(typeface);
			
			
			
			buttonAction.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Retrying starts over from a single loading cell and removes the message.
					initialize();
					
					closeMessage();
				}
			});
			
			
			RelativeLayout relativeLayoutContainerMessage = (RelativeLayout) this.getView().findViewById(R.id.relativeLayoutContainerMessage);
			
			relativeLayoutContainerMessage.addView(message);
			
			
		}
		catch (Exception e)
		{
			Utility.LogException("ShowMessage", e);
		}
	}
	
	
	
	private void closeMessage()
	{
		if (message != null && message.getParent() != null)
		{
			ViewGroup viewGroup = (ViewGroup) message.getParent();
			viewGroup.removeView(message);
			
			// Nulled so that isMessageShowing reports false until the next message is inflated.
			message = null;
		}
	}
	
	
	private boolean isMessageShowing()
	{
		return message != null && message.getParent() != null;
	}
	
	
	
	
	private class GetDataTask extends AsyncTask<Void, Void, String>
	{
		private String ids;
		private int offset;
		private ArrayList<ArtistObject> artistObjectArrayList;
		
		
		public GetDataTask(String ids, int offset)
		{
			this.ids = ids;
			this.offset = offset;
		}
		
		
		
		@Override
		protected String doInBackground(Void... voids)
		{
			try
			{
				artistObjectArrayList = Utility.DataFromUserFollows(ids);
			}
			catch (Exception e)
			{
				return "error";
			}
			
			// A failed first page is an error. A failed later page leaves the list as it was,
			// with its loading cell, so scrolling asks for it again.
			return artistObjectArrayList == null && offset == 0 ? "error" : "success";
		}
		
		
		@Override
		protected void onPostExecute(String result)
		{
			// customFields is changed here, on the UI thread that draws it.
			try
			{
				if (artistObjectArrayList != null)
				{
					if (offset == 0)
						customFields.clear();
					
					
					// Drops the trailing loading cell before appending, so at most one loading
					// cell stays at the end of the list.
					if (customFields.size() > 0 && ((RootObject) customFields.get(customFields.size() - 1)).celltype.equals(Utility.CELLTYPE_LOADING))
					{
						customFields.remove(customFields.size() - 1);
					}
					
					
					customFields.addAll(artistObjectArrayList);
					
					
					if (offset == 0)
						Utility.getAdsManagerInstance(context).insertAdsInsideList(customFields, Utility.ADS_FREQUENCY + 3);
					else
						Utility.getAdsManagerInstance(context).insertAdsInsideListPaginated(customFields, Utility.ADS_FREQUENCY + 3);
					
					
					
					// The loading cell is re-added only while follow ids are left to ask for, and it
					// is the row that the scroll check expects at the bottom.
					nextOffset = offset + 10;
					if (nextOffset < allFollows.size())
						addLoading();
				}
				
				// An empty list after loading means the user follows no one, unless the call failed.
				if (result.equals("success"))
					result = customFields.size() > 0 ? "success" : "empty";
			}
			catch (Exception e)
			{
				// An exception ends up in the no-connection message, which has a retry button.
				result = "error";
			}
			
			try
			{
				if (result.equals("success"))
				{
					closeMessage();
					
					
					loadDataInsideListView();																//Load data inside ListView
				}
				else if (result.equals("empty"))
				{
					customFields.clear();
					fieldsAdapter.refill(customFields);
					
					Handler handler = new Handler();
					// After 800 ms the list is hidden and the no-follows message is shown. This
					// variant hides the retry button.
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							if (listView != null)
							{
								listView.setVisibility(View.INVISIBLE);
							}
							
							showMessage(true);
						}
					}, 800);
				}
				else
				{
					customFields.clear();
					fieldsAdapter.refill(customFields);
					
					Handler handler = new Handler();
					// After 800 ms the list is hidden and the no-connection message with a retry
					// button is shown.
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							if (listView != null)
							{
								listView.setVisibility(View.INVISIBLE);
							}
							
							showMessage();
						}
					}, 800);
				}
				
				
				
				if (swipeRefreshLayout != null)
				{
					swipeRefreshLayout.setRefreshing(false);												//Animation loading
				}
				
			}
			catch (Exception e)
			{
				Utility.LogException("GetDataTask - Follow", e);
			}
			
			
			// Cleared on every outcome so that scrolling and refreshing can request again.
			busy = false;
		}
	}
	
	
}
