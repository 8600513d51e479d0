/*
 * Answers a WatchPositionResult call from the Cordova thread pool with the tracker's best location
 * as a JSON object of coordinates, accuracy, bearing, speed and debug log. With no location,
 * nothing is sent back.
 */
package com.nordenor.driver.plugin.pgplugins;

import android.location.Location;

import com.nordenor.driver.LocationTracker;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

final class PositionResultTask implements Runnable{
	
	// The callback of the call that made this task; a later call replaces the plugin's field.
	final CallbackContext callbackContext;
	
	PositionResultTask(PhonegapPlugins plugin){
		this.callbackContext=plugin.callbackContext;
	}
	
	@Override
	public final void run(){
		
		Location location = LocationTracker.getBestLocation();
		JSONObject result = new JSONObject();
		
		if(location!=null){
			try{
				result.put("debug", LocationTracker.log)
						.put("lat", location.getLatitude())
						.put("lng", location.getLongitude())
						.put("acc", location.getAccuracy())
						.put("ber", location.getBearing())
						.put("speed", location.getSpeed());
				// The log is cleared only after it was put into the reply, so each piece of log
				// text is sent once.
				LocationTracker.log = "";
				callbackContext.success(result);
			}
			catch(JSONException|NullPointerException e){
				
			}
		}
	}
}
