package com.nordenor.driver.plugin.pgplugins;

import com.nordenor.driver.LocationTracker;

import org.apache.cordova.CallbackContext;

/**
 * Answers the mock-location query on API 18 and later from the provider of the GPS fix.
 */
final class MockLocationCheckTask implements Runnable{
	
	// The callback of the call that made this task; a later call replaces the plugin's field.
	final CallbackContext callbackContext;
	
	MockLocationCheckTask(PhonegapPlugins plugin){
		this.callbackContext=plugin.callbackContext;
	}

	@Override
	public final void run(){
				
		// Wait until a location fix is available
		while(LocationTracker.getGpsLocation() == null){
			try{
				Thread.sleep(1000);
			}
			catch(InterruptedException e){}
		}
		
		// Replies with the string "true" or "false". No reply is sent until a GPS fix exists.
		callbackContext.success(Boolean.toString(LocationTracker.getGpsLocation().isFromMockProvider()));
	}
}
