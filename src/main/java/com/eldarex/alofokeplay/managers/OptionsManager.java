/*
 * Writes server-supplied user options into shared preferences, and sends single option changes to
 * the server on a background task whose outcome is only logged.
 */
package com.eldarex.alofokeplay.managers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.eldarex.alofokeplay.utilities.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

public class OptionsManager {

// Declarar un contexto del objeto principal	
	Context context;
	
	public  OptionsManager(Context mContext){
		context = mContext;
	}

	/**
	 * Only the six keys checked below are stored, and any other optionkey is skipped. An entry
	 * missing optionkey or optionvalue throws, which ends the loop and keeps the options stored
	 * before it.
	 */
	public void addAllOptionsFromArray(JSONArray array){
		try{
			for(int k = 0; k < array.length();k++){
				JSONObject object = array.getJSONObject(k);
				String optionkey = object.getString("optionkey");
				String optionvalue = object.getString("optionvalue");
				if(optionkey.equals(Utility.PREFERENCES_OPTIONS_NOTIFICATIONS)){
					Utility.setSharedPreference(context, optionkey, optionvalue);
				}
				if(optionkey.equals(Utility.PREFERENCES_OPTIONS_FIRSTSCREEN)){
					Utility.setSharedPreference(context, optionkey, optionvalue);					
				}
				if(optionkey.equals(Utility.PREFERENCES_OPTIONS_PREFERREDSEARCH)){
					Utility.setSharedPreference(context, optionkey, optionvalue);
				}
				if(optionkey.equals(Utility.PREFERENCES_OPTIONS_LOCALMUSIC)){
					Utility.setSharedPreference(context, optionkey, optionvalue);
				}
				if(optionkey.equals(Utility.PREFERENCES_OPTIONS_EXTERNAL)){
					Utility.setSharedPreference(context, optionkey, optionvalue);
				}
				if(optionkey.equals(Utility.PREFERENCES_OPTIONS_PREFERREDQUALITY)){
					Utility.setSharedPreference(context, optionkey, optionvalue);
				}
			}
		} catch (Exception e){
			Utility.LogException("addAllOptionsFromArray", e);
		}
	}
	
		
	public void uploadOptionOnline(String key, String value){
		// On newer platforms the upload goes to the thread pool executor rather than the default
		// serial one, so it does not wait behind other tasks.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
	         new GetDataTask(key, value).execute();
	     } else {
	         new GetDataTask(key, value).executeOnExecutor(
	                 AsyncTask.THREAD_POOL_EXECUTOR);
	     }  
		 
	 }

	 private class GetDataTask extends AsyncTask<Void, Void, String> {
			
			String key;
			String value;
	    public GetDataTask(String mkey, String mvalue) {
	        this.key = mkey;
	        this.value = mvalue;
	    }

	    @Override
	    protected String doInBackground(Void... params) {
	    	String userId= Utility.getUserId(context);
	    	// The request is sent only when getUserId does not return the very object
	    	// Utility.INVALID_USER. A null reply from DataFromOption counts as an error.
	    	if(userId != Utility.INVALID_USER){
	    		Utility.EldaRexLog("d", "userId", userId);
	    		String reply = Utility.DataFromOption(context, userId, key, value);
	    		if(reply != null){
	    			return "success";
	    		}
	    	}
			return "error";
	    }

	    @Override
	    protected void onPostExecute(String result) {    
	        // Only success is logged. A failed upload is neither retried nor reported to the
	        // caller.
	        if(result.equals("success")){
	        	Utility.EldaRexLog("d", "OptionManager", "OptionChanded - Success");
	        }
	        
	    }
	  }

}
