/*
 * Runnable that applies HopIN's window flags when run; the plugin posts it onto the UI thread.
 */
package com.nordenor.driver.plugin.pgplugins;

import com.nordenor.driver.HopIN;

final class KeepScreenUnlockTask implements Runnable{
	final PhonegapPlugins plugin;
	
	KeepScreenUnlockTask(PhonegapPlugins plugin){
		this.plugin = plugin;
	}
	
	@Override
	public final void run() {
		HopIN.setWindowFlags();
	}
}
