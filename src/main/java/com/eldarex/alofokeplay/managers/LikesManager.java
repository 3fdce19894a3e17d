/*
 * Keeps a local record of liked songs and sends like or unlike requests for one song at a time in
 * the background. addAllLikesFromJsonArray replaces the stored likes. requestLikeToSongObject
 * marks the song's identity as pending, broadcasts "loading", and picks delete or insert from
 * whether a like is stored. The background task calls the server: on success it clears the pending
 * mark and broadcasts the action one second later, and on failure it tries again after five
 * seconds. actionForLikeStateWithSongObject gives views "loading", "exist" or "false" from the
 * pending list and the database.
 */
package com.eldarex.alofokeplay.managers;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.eldarex.alofokeplay.utilities.DataBaseManager;
import com.eldarex.alofokeplay.utilities.SongObject;
import com.eldarex.alofokeplay.utilities.Utility;

import java.util.ArrayList;

import org.json.JSONArray;

public class LikesManager {

// Declarar un contexto del objeto principal	
Context context;
	
/**
 * Identities of songs whose request has not finished, created lazily on the first request. A song
 * requested twice before an answer appears twice, and each completion removes one entry.
 */
private ArrayList<Integer> requestedIdentities;	

public  LikesManager(Context mContext){
		context = mContext;
}

/**
 * Stored likes are cleared first, so the array becomes the full set. An entry that is not an int
 * ends the loop, keeping only the likes inserted before it.
 */
public void addAllLikesFromJsonArray(JSONArray array){
	DataBaseManager dataBase = Utility.getDataBaseInstance(context);
	dataBase.clearLikes();
	try{
		for(int k = 0; k < array.length();k++){
			dataBase.InsertLike(array.getInt(k));
		}
	} catch (Exception e){
		Utility.LogException("addAllLikesFromJsonArray", e);
	}
	
	
}


public int getLikesCount(){
	int res = 0;
	DataBaseManager dataBase = Utility.getDataBaseInstance(context);
	// Only the row count is read before the cursor is closed.
	Cursor cursor = dataBase.AllLikes();
	res = cursor.getCount();
	cursor.close();
	return res;
}

public boolean likeExistForSongObject(SongObject song){
	DataBaseManager dataBase = Utility.getDataBaseInstance(context);
	return dataBase.ExistLike(song.identity);
}

/**
 * A pending identity is reported as "loading" whatever the database holds. Only otherwise does a
 * stored like give "exist", else "false".
 */
public String actionForLikeStateWithSongObject(SongObject songObject){
	String res = "false";
	if(requestedIdentities == null ){
	}else{
		for(int k = 0; k < requestedIdentities.size(); k++){
			if(requestedIdentities.get(k) == songObject.identity){
				return "loading";
			}
		}
	}
	
	
	
	if(likeExistForSongObject(songObject)){
		res = "exist";
	}
	return res;
}

/**
 * "loading" and "exist" are broadcast immediately. "insert" or "delete" from a finished request is
 * broadcast after a 1000 ms delay.
 */
private void reloadLikeCoverSongWithAction(final String action){
	Intent intent;
	if(action.equals("loading") || action.equals("exist")){
	  intent = new Intent("likeChangeActionReceiver");
      intent.putExtra("action", action);
      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);	
	
	}else{
		final Handler handler = new Handler();
	    handler.postDelayed(new Runnable() {
	        @Override
	        public void run() {
	        	Intent intent = new Intent("likeChangeActionReceiver");
	  	      	intent.putExtra("action", action);
	  	      	LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	   
	        }
	    }, 1000);
   
	}  
}

/**
 * Stops after the first match, so each call clears one pending entry even if the identity is
 * listed several times.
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
 * The identity is marked pending before the like check, so state queries during the request answer
 * "loading". Example: song 12 with no stored like gets an "insert" request.
 */
public void requestLikeToSongObject(SongObject songObject){
	if(requestedIdentities == null ){
		requestedIdentities = new ArrayList<Integer>();
	}
	requestedIdentities.add(songObject.identity);
	
	reloadLikeCoverSongWithAction("loading");
	
	if(likeExistForSongObject(songObject)){
		requestLike(songObject.identity, "delete");
	}else{
		requestLike(songObject.identity, "insert");
	}
}
private void retryLikeWithIdentity(int identity){
	// Only the identity is used downstream; the action is decided again from the current stored
	// state. The failed request's pending entry is dropped, as the new request adds its own.
	SongObject songObject = new SongObject();

	songObject.celltype = Utility.CELLTYPE_SONGOBJECT;
    songObject.identity = identity;
	
	removeFromAllRequestedIdentity(identity);
	requestLikeToSongObject(songObject);
}

private void requestLike(int identity, String action){


	 // Newer platforms use the thread pool executor, so several like requests run in parallel
	 // instead of one after another.
	 if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
         new GetDataTask(identity, action).execute();
     } else {
         new GetDataTask(identity, action).executeOnExecutor(
                 AsyncTask.THREAD_POOL_EXECUTOR);
     }    
}

/**
 * doInBackground gives "error" when there is no user id or the server call returns -1, and
 * "success" otherwise.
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
    		int resultID = Utility.DataFromLike(context, userId, identity, action);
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
        	reloadLikeCoverSongWithAction(action);
			
        }else{

    		// Failures are retried every 5000 ms with no limit, and each retry chooses insert or
    		// delete again from the stored like state.
    		final Handler handler = new Handler();
    	    handler.postDelayed(new Runnable() {
    	        @Override
    	        public void run() {
    	        	retryLikeWithIdentity(identity);
    	        }
    	    }, 5000);
        	
        }
    }
  }
}
