package com.daldarel.music2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
		this.service = service;
	}

	final AudioCacheService service;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.daldarel.music2018.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			// Only the result for the file currently being saved counts.
			String file = intent.getStringExtra("com.daldarel.music2018.extra.FILENAME");
			if (file == null || !file.equals(service.savingFile))
				return;
			service.broadcastSaved(file);
			service.saving = false;
			service.savingFile = "";
			// Saved, cancelled or failed, a pending file is loaded after every save result, so
			// playOrLoad is never left waiting on the save.
			if (service.pendingFile != null && service.pendingFile.length() > 0) {
				service.loadCache(service.pendingFile);
				service.pendingFile = "";
			}
		}
		else if ("com.daldarel.music2018.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String file = intent.getStringExtra("com.daldarel.music2018.extra.FILENAME");
			if (file == null || !file.equals(service.savingFile))
				return;
			service.broadcastCancelled(file);
			service.saving = false;
			service.savingFile = "";
			if (service.pendingFile != null && service.pendingFile.length() > 0) {
				service.loadCache(service.pendingFile);
				service.pendingFile = "";
			}
		}
		else if ("com.daldarel.music2018.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String file = intent.getStringExtra("com.daldarel.music2018.extra.FILENAME");
			if (file == null || !file.equals(service.savingFile))
				return;
			service.broadcastError();
			service.saving = false;
			service.savingFile = "";
			if (service.pendingFile != null && service.pendingFile.length() > 0) {
				service.loadCache(service.pendingFile);
				service.pendingFile = "";
			}
		}
	}//onReceive
}//AudioCacheSaverReceiver
