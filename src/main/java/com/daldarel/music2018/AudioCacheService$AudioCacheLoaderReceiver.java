package com.daldarel.music2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
		this.service = service;
	}

	final AudioCacheService service;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.daldarel.music2018.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String file = intent.getStringExtra("com.daldarel.music2018.extra.FILENAME");
			// Drops any result for a file other than the one loading, such as a late broadcast
			// from an earlier load.
			if (file == null || !file.equals(service.loadingFile))
				return;
			service.cacheFile = file;
			// The loaded map replaces the current cache outright. Changes made to the old map
			// while loading are not carried over.
			service.cache = (AudioCacheMap) intent.getParcelableExtra(
					"com.daldarel.music2018.extra.AUDIO_CACHE");
			if (file.equals(service.pendingFile)) {
				service.pendingFile = "";
			}
			service.cache.setCallback(new CacheChangeListener(this));
			service.broadcastLoaded(file);
			service.loading = false;
			service.loadingFile = "";
		}
		else if ("com.daldarel.music2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String file = intent.getStringExtra("com.daldarel.music2018.extra.FILENAME");
			if (file == null || !file.equals(service.loadingFile))
				return;
			service.broadcastCancelled(file);
			service.loading = false;
			service.loadingFile = "";
		}
		else if ("com.daldarel.music2018.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String file = intent.getStringExtra("com.daldarel.music2018.extra.FILENAME");
			if (file == null || !file.equals(service.loadingFile))
				return;
			service.broadcastError();
			service.loading = false;
			service.loadingFile = "";
		}
	}//onReceive
}// AudioCacheLoaderReceiver
