package com.daldarel.music2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
		this.service = service;
	}

	final AudioCacheService service;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.daldarel.music2018.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String fromUri = intent.getStringExtra(
					"com.daldarel.music2018.extra.FROM_URI");
			// Ignores uris not in the current cache, for example after a load replaced the map.
			// service.cache is never null here, because onDestroy unregisters this receiver before
			// it clears the cache.
			if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
				String toPath = intent.getStringExtra("com.daldarel.music2018.extra.TO_PATH");
				service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
				service.broadcastDownloading(fromUri, toPath);
			}
		}
		if ("com.daldarel.music2018.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			String fromUri = intent.getStringExtra(
					"com.daldarel.music2018.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
				String toPath = intent.getStringExtra("com.daldarel.music2018.extra.TO_PATH");
				// Both the downloaded flag and the status are set. AUTOPLAY is passed on from the
				// download request.
				service.cache.setDownloaded(fromUri, true);
				service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
				boolean autoPlay = intent.getBooleanExtra("com.daldarel.music2018.extra.AUTOPLAY", false);
				service.broadcastDownloaded(fromUri, toPath, autoPlay);
			}
		}
		else if ("com.daldarel.music2018.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra(
					"com.daldarel.music2018.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
				service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
			}
		}
		else if ("com.daldarel.music2018.FileDownloader.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.daldarel.music2018.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
				service.cache.setStatus(fromUri, CacheStatus.ERROR);
				String errorMessage = intent.getStringExtra("com.daldarel.music2018.extra.ERROR_MESSAGE");
				// A message from the downloader is sent as the FILE extra of broadcastFileError.
				// Without one, a plain error goes out.
				if (errorMessage != null && errorMessage.length() > 0)
					service.broadcastFileError(errorMessage);
				else
					service.broadcastError();
			}
		}
	}//onReceive
}//FileDownloaderReceiver
