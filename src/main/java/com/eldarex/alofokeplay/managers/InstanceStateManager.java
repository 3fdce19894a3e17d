/*
 * Saves a list of display objects to the database under a context descriptor and rebuilds that
 * list from it later, each on a background thread. Saving first deletes the descriptor's earlier
 * rows, then writes every object inside one bulk transaction, with its position as the order.
 * Restoring reads the rows back in pages and builds each object from its celltype. Song and ads
 * rows that share an order value with a preceding collection or notification are folded into it,
 * and the list is handed to the listener. busySaving and busyRestoring cause a call to be ignored
 * while the same kind of task is still running.
 */
package com.eldarex.alofokeplay.managers;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.eldarex.alofokeplay.utilities.ArtistObject;
import com.eldarex.alofokeplay.utilities.CollectionObject;
import com.eldarex.alofokeplay.utilities.DataBaseManager;
import com.eldarex.alofokeplay.utilities.NotificationObject;
import com.eldarex.alofokeplay.utilities.RootObject;
import com.eldarex.alofokeplay.utilities.EldaRexInstanceEventListener;
import com.eldarex.alofokeplay.utilities.SongObject;
import com.eldarex.alofokeplay.utilities.Utility;

import java.util.ArrayList;

public class InstanceStateManager {
	private Context context;
	/**
	 * Passed as the key to every save, delete and read this class makes.
	 */
	private String contextDescriptor;
	/**
	 * Set on the calling thread when a save starts and cleared in onPostExecute. A save requested
	 * in between is dropped, not queued.
	 */
	private boolean busySaving = false;
	private boolean busyRestoring = false;
	private EldaRexInstanceEventListener eldaRexInstanceEventListener;
	
	public InstanceStateManager(Context mcontext, String mdescriptor, EldaRexInstanceEventListener listener){
		context = mcontext;
		contextDescriptor = mdescriptor;
		eldaRexInstanceEventListener = listener;
		
	}
	
	private void destroyInstanceState(){
		Utility.getDataBaseInstance(context).deleteSavedState(contextDescriptor);
		
	}
	
	public void setEldaRexInstanceEventListener(EldaRexInstanceEventListener listener){
		eldaRexInstanceEventListener = listener;
		
	}

	
	/**
	 * The list is copied so that later changes the caller makes to objectsArray do not alter the
	 * list being written. The objects inside are shared, not copied.
	 */
	public void saveInstanceStateIntoDataBase(ArrayList<Object> objectsArray){
		if(busySaving){
		
		}else{
	        busySaving = true;
	        ArrayList<Object> cloneObjectsArray = new ArrayList<>();
	        cloneObjectsArray.addAll(objectsArray);
			new SaveStateTask(cloneObjectsArray).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	
	private class SaveStateTask extends AsyncTask<Void, Void, String> {
		
		ArrayList<Object> customFields;
		
		
	    public SaveStateTask(ArrayList<Object> mcustomFields) {
	    	customFields = mcustomFields;
	    }

	    @Override
	    protected void onPreExecute (){
	    	// Runs on the calling thread before doInBackground, so the old rows for this
	    	// descriptor are deleted before the new ones are written.
	    	destroyInstanceState();
	    }
	    @Override
	    protected String doInBackground(Void... params) {
	    	DataBaseManager databaseInstance = Utility.getDataBaseInstance(context);
	    	 try {
	    		 // successBulkTransaction is reached only if every object was written without
	    		 // throwing. endBulkTransaction runs from finally either way. The task still
	    		 // returns "success" after an exception, which is only logged.
	    		 databaseInstance.beginBulkTransaction();
	    		 
	    	
		     	for(int k = 0; k < customFields.size(); k++){
		     		// The order is the 1-based position: the third object (k = 2) is saved as 3.0.
		     		// Restore truncates it back to an int to group rows.
		     		float order = k + 1.0F;
		     		// Each celltype is cast to its class so that class's
		     		// saveInstanceStateIntoDataBase runs. Both artist types use ArtistObject, both
		     		// notification types use NotificationObject, and any other type falls back to
		     		// RootObject. An element whose class does not match its celltype throws
		     		// ClassCastException, which ends the loop.
		     		if(((RootObject)customFields.get(k)).celltype.equals(Utility.CELLTYPE_SONGOBJECT)){
		    			((SongObject) customFields.get(k)).saveInstanceStateIntoDataBase(contextDescriptor,order,databaseInstance);
		    		}else   if(((RootObject)customFields.get(k)).celltype.equals(Utility.CELLTYPE_COLLECTIONOBJECT)){
		    			((CollectionObject) customFields.get(k)).saveInstanceStateIntoDataBase(contextDescriptor,order,databaseInstance);
		    		}else   if(((RootObject)customFields.get(k)).celltype.equals(Utility.CELLTYPE_ARTISTOBJECT) || ((RootObject)customFields.get(k)).celltype.equals(Utility.CELLTYPE_ARTISTCOVER)){
		    			((ArtistObject) customFields.get(k)).saveInstanceStateIntoDataBase(contextDescriptor,order,databaseInstance);
		    		}else   if(((RootObject)customFields.get(k)).celltype.equals(Utility.CELLTYPE_NOTIFICATION_SONG)){
		    			((NotificationObject) customFields.get(k)).saveInstanceStateIntoDataBase(contextDescriptor,order,databaseInstance);
		    		}else   if(((RootObject)customFields.get(k)).celltype.equals(Utility.CELLTYPE_NOTIFICATION_BROADCAST)){
		    			((NotificationObject) customFields.get(k)).saveInstanceStateIntoDataBase(contextDescriptor,order,databaseInstance);
		    				    		}else{
		    			((RootObject) customFields.get(k)).saveInstanceStateIntoDataBase(contextDescriptor,order,databaseInstance);
		    		}
		     	}
		     	databaseInstance.successBulkTransaction();
	    	 }catch(Exception e){
	    		 Utility.LogException("SaveStateTask", e);
	    	 }finally{
	    		 databaseInstance.endBulkTransaction(); 
	    	 }
	    	
	    	
	        return "success";
	        
	    }

	    @Override
	    protected void onPostExecute(String result) {    
	        // Cleared on the main thread once the save ends. Any save requested meanwhile was
	        // dropped, so newer data needs another call.
	        busySaving = false;
	        
	    }
	  }
	
	/**
	 * Same guard as saving: a restore requested while one is running is ignored, and its caller
	 * gets no callback of its own.
	 */
	public void restoreInstanceStateFromDataBase(){
		if(busyRestoring){
		
		}else{
			busyRestoring = true;
			new RestoreStateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	
	private class RestoreStateTask extends AsyncTask<Void, Void, String> {
		/**
		 * Filled on the background thread and handed to the listener only in onPostExecute.
		 */
		ArrayList<Object> customFields;
		
	    public RestoreStateTask() {
	    	customFields = new ArrayList<Object>();
	    }

	    @Override
	    protected String doInBackground(Void... params) {
	    	
	    	DataBaseManager databaseInstance = Utility.getDataBaseInstance(context);
	    	
	    	int offset = 0;
	    	// offset grows by limit each page, whatever the row count.
	    	int limit = 25;
	    	try{
		    	boolean finish = false;
		    	
		    	int lastContextOrder = 0;
		    	// The latest collection or notification in the current order group. Song and ads
		    	// rows with the same contextOrder attach to it instead of going to the top level.
		    	// It starts null, so the first row always lands at the top level.
		    	RootObject groupParent = null;
		    	// Rows are read page by page until the database returns no cursor
		    	do{
		    		Cursor cursor = databaseInstance.getSavedStateList(contextDescriptor, offset, limit);
		    		if(cursor != null){
			    		while(cursor.moveToNext()) {
			    			// The order is stored as a float and truncated here: 3.0 becomes 3.
			    			int contextOrder = (int) cursor.getFloat(cursor.getColumnIndex("contextOrder"));
			    			// A new order value ends any group, so a row can never attach to a
			    			// parent from an earlier position.
			    			if(contextOrder != lastContextOrder){
				    			groupParent = null;
			    				
			    			}
			    			RootObject rootObject = new RootObject();
			    			rootObject.identity  = cursor.getInt(cursor.getColumnIndex("identity"));
			    			rootObject.title  = cursor.getString(cursor.getColumnIndex("title"));
			    			rootObject.subtext  = cursor.getString(cursor.getColumnIndex("subtext")); 					 					    							    				
			    			rootObject.reference  = cursor.getString(cursor.getColumnIndex("reference"));
			    			rootObject.count  = cursor.getInt(cursor.getColumnIndex("count"));
			    			rootObject.section  = cursor.getInt(cursor.getColumnIndex("section")); 		
			    			rootObject.celltype= cursor.getString(cursor.getColumnIndex("celltype")); 		
			    			rootObject.stableId= cursor.getInt(cursor.getColumnIndex("stableId")); 		
			    						    			
			    			if(rootObject.celltype.equals(Utility.CELLTYPE_SONGOBJECT)){
			    				SongObject songObject = new SongObject(rootObject);
			    				songObject.artistsText = cursor.getString(cursor.getColumnIndex("artistsText")); 					 					    							    				
			    				songObject.categoriesText = cursor.getString(cursor.getColumnIndex("categoriesText")); 					 					    							    				
			    				songObject.album = cursor.getString(cursor.getColumnIndex("album")); 					 					    							    				
			    				songObject.thumbSmall = cursor.getString(cursor.getColumnIndex("thumbSmall")); 					 					    							    				
			    				songObject.thumbMedium = cursor.getString(cursor.getColumnIndex("thumbMedium")); 					 					    							    				
			    				songObject.mediaUrl = cursor.getString(cursor.getColumnIndex("mediaUrl")); 					 					    							    				
			    				songObject.artistsData = cursor.getBlob(cursor.getColumnIndex("artistsData"));
			    				songObject.categoriesData = cursor.getBlob(cursor.getColumnIndex("categoriesData")); 					 					    							    				
			    				songObject.progress = cursor.getInt(cursor.getColumnIndex("progress")); 					 					    							    				
			    				songObject.status = cursor.getString(cursor.getColumnIndex("status")); 					 					    							    				
			    				songObject.listened = cursor.getInt(cursor.getColumnIndex("listened")); 					 					    							    				
			    				songObject.downloaded = cursor.getInt(cursor.getColumnIndex("downloaded")); 					 					    							    				
			    				songObject.likes = cursor.getInt(cursor.getColumnIndex("likes")); 					 					    							    				
			    				songObject.addlists = cursor.getInt(cursor.getColumnIndex("addlists")); 					 					    							    				
			    				songObject.shares = cursor.getInt(cursor.getColumnIndex("shares")); 					 					    							    				
			    				songObject.downloading = cursor.getInt(cursor.getColumnIndex("downloading")) == 1; 					 					    							    				
			    				songObject.hlsauto = cursor.getString(cursor.getColumnIndex("hlsauto")); 					 					    							    				
			    				songObject.hlslow = cursor.getString(cursor.getColumnIndex("hlslow")); 					 					    							    				
			    				songObject.hlsmedium = cursor.getString(cursor.getColumnIndex("hlsmedium")); 					 					    							    				
			    				songObject.hlshigh = cursor.getString(cursor.getColumnIndex("hlshigh")); 	
			    				songObject.order = cursor.getInt(cursor.getColumnIndex("orderValue")); 					 					    							    				
			    				songObject.date = cursor.getString(cursor.getColumnIndex("date")); 					 					    							    				
			    				// Example: rows with orders 1 (song), 2 (collection), 2 (song), 2
			    				// (song), 3 (artist) give three top-level entries. These are the
			    				// first song, the collection holding both order-2 songs, and the
			    				// artist.
			    				if(lastContextOrder != contextOrder || groupParent == null){
			    					customFields.add(songObject);			    							    					
			    				}else{
			    					// Under a song notification, the song is stored as a copy in
			    					// songObject, and a later song in the same group replaces it.
			    					// Under a broadcast notification, the song row is dropped.
			    					if(groupParent.celltype.equals(Utility.CELLTYPE_COLLECTIONOBJECT)){
			    						((CollectionObject)groupParent).objects.add(songObject);
			    					}else if(groupParent.celltype.equals(Utility.CELLTYPE_NOTIFICATION_SONG)){
			    						((NotificationObject)groupParent).songObject = new SongObject(songObject);	
			    					}
			    				}
			    			}else   if(rootObject.celltype.equals(Utility.CELLTYPE_COLLECTIONOBJECT)){
			    				// Added at the top level and made the group parent, so the song
			    				// and ads rows that follow with the same order fill its objects
			    				// list.
			    				CollectionObject collectionObject = new CollectionObject(rootObject);
			    				groupParent = collectionObject;
			    				customFields.add(collectionObject);
			    							    				
			    			}else   if(rootObject.celltype.equals(Utility.CELLTYPE_ARTISTOBJECT) || rootObject.celltype.equals(Utility.CELLTYPE_ARTISTCOVER)){
			    				// Artist rows read only the two thumbnail columns beyond the
			    				// common fields and leave groupParent unchanged.
			    				ArtistObject artistObject = new ArtistObject(rootObject);
			    				artistObject.thumbSmall = cursor.getString(cursor.getColumnIndex("thumbSmall")); 					 					    							    				
			    				artistObject.thumbMedium = cursor.getString(cursor.getColumnIndex("thumbMedium")); 					 					    							    				
			    				customFields.add(artistObject);
			    							    				
			    			}else   if(rootObject.celltype.equals(Utility.CELLTYPE_NOTIFICATION_SONG) || rootObject.celltype.equals(Utility.CELLTYPE_NOTIFICATION_BROADCAST)){
			    				// Both notification types become group parents. Only a song
			    				// notification keeps a following same-order song.
			    				NotificationObject notificationObject = new NotificationObject(rootObject);
			    				groupParent = notificationObject;
			    				notificationObject.type = cursor.getString(cursor.getColumnIndex("type"));			    				
			    				notificationObject.notificationdate = cursor.getString(cursor.getColumnIndex("notificationdate"));			    				
			    				notificationObject.objectid = cursor.getInt(cursor.getColumnIndex("objectid"));			    				
			    				notificationObject.read = cursor.getInt(cursor.getColumnIndex("read"));			    				
			    									    				
			    				customFields.add(notificationObject);
			    							    				
			    			}else   if(rootObject.celltype.equals(Utility.CELLTYPE_ADS)){
			    				// In a collection's group, an ads row is stored inside the
			    				// collection as a SongObject built from the row. In a
			    				// notification's group, it is dropped.
			    				if(lastContextOrder != contextOrder || groupParent == null){
			    					customFields.add(rootObject);				    							    					
			    				}else{
			    					if(groupParent.celltype.equals(Utility.CELLTYPE_COLLECTIONOBJECT)){
			    						SongObject songObject = new SongObject(rootObject);
			    						((CollectionObject)groupParent).objects.add(songObject);
			    					}   					
			    				}
			    			}else{
			    				// Rows with any other celltype are kept as plain RootObjects
			    				// carrying only the common columns.
			    				customFields.add(rootObject);
			    			}
			    			lastContextOrder = contextOrder;
			    		}
			    		cursor.close();
		    		}else{
		    			finish = true;
		    		}
		    		offset += limit;
		    	}while(!finish);
	    	} catch(Exception e){
	    		// The exception is only logged. Objects built before it are still delivered to the
	    		// listener.
	    		Utility.LogException("RestoreStateTask", e);
	    		
	    	}
	        return "success";
	    }

	    @Override
	    protected void onPostExecute(String result) {    
	        
	    	busyRestoring = false;
	    	// With no listener the restored list is discarded, but busyRestoring is still cleared
	    	// so a later restore can run.
	    	if(eldaRexInstanceEventListener != null){
	    		eldaRexInstanceEventListener.OnRestoreComplete(customFields);
	    	}
	    }
	  }

}
