/*
 * Keeps a local record of followed artists and sends follow or unfollow requests for one artist at
 * a time in the background. addAllFollowsFromJsonArray replaces the stored follows.
 * requestFollowToArtistObject marks the artist's identity as pending, broadcasts "loading", then
 * chooses delete or insert from whether a follow is stored. The background task calls the server:
 * on success it clears the pending mark and broadcasts the action after one second, and on failure
 * it retries the same identity five seconds later. actionForFollowStateWithArtistObject combines
 * the pending list and the database to tell a view which state to show.
 */
package com.eldarex.alofokeplay.managers;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.eldarex.alofokeplay.utilities.ArtistObject;
import com.eldarex.alofokeplay.utilities.DataBaseManager;
import com.eldarex.alofokeplay.utilities.Utility;

import java.util.ArrayList;

import org.json.JSONArray;

public class FollowsManager {

// Declarar un contexto del objeto principal	
Context context;
	
/**
 * Identities with a request in flight, created on the first request. The same artist requested
 * twice before an answer is listed twice, and each completion removes one copy.
 */
private ArrayList<Integer> requestedIdentities;	

public  FollowsManager(Context mContext){
		context = mContext;
}

/**
 * Existing follows are cleared first, so the array becomes the whole stored set. If an entry is
 * not an int, the loop stops there and keeps only the entries inserted before it.
 */
public void addAllFollowsFromJsonArray(JSONArray array){
	DataBaseManager dataBase = Utility.getDataBaseInstance(context);
	dataBase.clearFollows();
	try{
		for(int k = 0; k < array.length();k++){
			dataBase.InsertFollow(array.getInt(k));
		}
	} catch (Exception e){
		Utility.LogException("addAllFollowsFromJsonArray", e);
	}
	
	
}


public int getFollowsCount(){
	int res = 0;
	DataBaseManager dataBase = Utility.getDataBaseInstance(context);
	// The cursor is used only for its row count and is closed at once.
	Cursor cursor = dataBase.AllFollows();
	res = cursor.getCount();
	cursor.close();
	return res;
}

public boolean followExistForArtistObject(ArtistObject artist){
	DataBaseManager dataBase = Utility.getDataBaseInstance(context);
	return dataBase.ExistFollow(artist.identity);
}

/**
 * A pending identity gives "loading" even when a follow is stored. Otherwise the result is "exist"
 * or "false".
 */
public String actionForFollowStateWithArtistObject(ArtistObject artistObject){
	String res = "false";
	if(requestedIdentities == null ){
	}else{
		for(int k = 0; k < requestedIdentities.size(); k++){
			if(requestedIdentities.get(k) == artistObject.identity){
				return "loading";
			}
		}
	}
	
	
	
	if(followExistForArtistObject(artistObject)){
		res = "exist";
	}
	return res;
}

/**
 * "loading" and "exist" are broadcast at once. Any other action, such as "insert" or "delete"
 * after a finished request, is broadcast 1000 ms later through a Handler.
 */
private void reloadFollowCoverArtistWithAction(final String action){
	Intent intent;
	if(action.equals("loading") || action.equals("exist")){
	  intent = new Intent("followChangeActionReceiver");
      intent.putExtra("action", action);
      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);	
	
	}else{
		final Handler handler = new Handler();
	    handler.postDelayed(new Runnable() {
	        @Override
	        public void run() {
	        	Intent intent = new Intent("followChangeActionReceiver");
	  	      	intent.putExtra("action", action);
	  	      	LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	   
	        }
	    }, 1000);
   
	}  
}

/**
 * Only the first matching entry is removed, so one completion clears exactly one pending request.
 */
private void removeFromAllRequestedIdentity(int identity){
	if(requestedIdentities == null ){
		return;
	}
	for(int k = 0; k < requestedIdentities.size(); k++){
		if(requestedIdentities.get(k) == identity){
			requestedIdentities.remove(k);
			break;
		}
	}
}

/**
 * The pending mark is added before the state check, so views asking for state during the request
 * see "loading". Example: if artist 7 is stored as followed, a "delete" request is sent.
 */
public void requestFollowToArtistObject(ArtistObject artistObject){
	if(requestedIdentities == null ){
		requestedIdentities = new ArrayList<Integer>();
	}
	requestedIdentities.add(artistObject.identity);
	
	reloadFollowCoverArtistWithAction("loading");
	
	if(followExistForArtistObject(artistObject)){
		requestFollow(artistObject.identity, "delete");
	}else{
		requestFollow(artistObject.identity, "insert");
	}
}

private void retryFollowWithIdentity(int identity){
	// Only the identity is read downstream, so a bare object is enough; the action is chosen again
	// from the current stored state. The failed request's pending entry is dropped, as the new
	// request adds its own.
	ArtistObject artistObject = new ArtistObject();

     artistObject.celltype = Utility.CELLTYPE_ARTISTOBJECT;
     artistObject.identity = identity;
	
	removeFromAllRequestedIdentity(identity);
	requestFollowToArtistObject(artistObject);
}


private void requestFollow(int identity, String action){


	 // On newer platforms the task goes to the thread pool executor, so it runs beside other tasks
	 // instead of waiting on the default serial executor.
	 if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
         new GetDataTask(identity, action).execute();
     } else {
         new GetDataTask(identity, action).executeOnExecutor(
                 AsyncTask.THREAD_POOL_EXECUTOR);
     }    
}

/**
 * Returns "error" when no user id is available or the server call returns -1, and "success"
 * otherwise.
 */
private class GetDataTask extends AsyncTask<Void, Void, String> {
	
	int identity;
	String action;
    public GetDataTask(int identity, String inAction) {
        this.identity = identity;
        this.action = inAction;
    }

    @Override
    protected String doInBackground(Void... params) {
    	String userId= Utility.getUserId(context);
    	if(userId == null){
    		return "error";
    	}else{
    		int resultID = Utility.DataFromFollow(context, userId, identity, action);
    		if(resultID == -1){
    			return "error";
    		}else{
    			return "success";
    		}
    	}      
    }

    @Override
    protected void onPostExecute(String result) {    
        if(result.equals("success")){
        	removeFromAllRequestedIdentity(identity);
        	reloadFollowCoverArtistWithAction(action);
			
        }else{

    		// Attempts have no limit. Each failure schedules another try after 5000 ms through
    		// retryFollowWithIdentity, which reads the stored follow state again to choose the
    		// action.
    		final Handler handler = new Handler();
    	    handler.postDelayed(new Runnable() {
    	        @Override
    	        public void run() {
    	        	retryFollowWithIdentity(identity);
    	        }
    	    }, 5000);
        	
        }
    }
  }
}
