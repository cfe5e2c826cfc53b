/*
 * Keeps a map of audio URIs to cache entries and hands the slow work to other services:
 * FileDownloader fetches files, AudioCacheSaver writes the map to a file and AudioCacheLoader
 * reads one back. Three receivers, registered in onCreate, take the broadcasts those services send
 * back. They update the map and the loading and saving state, then send matching AudioCache
 * broadcasts to the rest of the app. Switching caches takes two steps: switchCache stores the
 * target in pendingFile and starts a save, and the saver receiver starts the load once that save
 * ends. The map's status callback is sent out as a STATUS_CHANGE broadcast and also passed to one
 * optional listener, while the CacheSession methods hand their calls to whichever map is current.
 */
package com.draletro.dosendev;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.draletro.dosendev.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheSession {

	/**
	 * Name of the file whose contents are in cache; empty until a LOADED reply arrives. onDestroy
	 * saves back to it, and switchCache treats empty as nothing to save first.
	 */
	private String loadedFile = "";
	/**
	 * Name of the file with a load request still waiting for a reply; loader broadcasts for any
	 * other name are ignored. It starts as null, and equals(null) is false, so the checks that
	 * compare against it still work before onCreate resets it.
	 */
	private String loadingFile;
	/**
	 * Name of the file with a save request still waiting for a reply, matched the same way against
	 * saver broadcasts.
	 */
	private String savingFile;
	/**
	 * Target of switchCache that waits for the current save to finish; empty when no switch is
	 * waiting.
	 */
	private String pendingFile = "";
	private boolean loading;
	private boolean saving;
	/**
	 * Replaced whole by the map from each LOADED reply and set to null in onDestroy, which is why
	 * every method below checks it for null.
	 */
	private CacheSession cache = new AudioCacheMap();
	private StatusListener listener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private final Handler handler = new Handler();
	
	/**
	 * Maps downloader broadcasts onto map entries; a URI that is empty or not already in the map
	 * is ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.draletro.dosendev.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.draletro.dosendev.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					String path = intent.getStringExtra("com.draletro.dosendev.extra.TO_PATH");
					// The entry is updated before the rebroadcast, so a receiver of DOWNLOADING
					// that queries the service already sees the new status.
					cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
					broadcastDownloading(uri, path);
				}
			}
			if ("com.draletro.dosendev.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.draletro.dosendev.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					String path = intent.getStringExtra("com.draletro.dosendev.extra.TO_PATH");
					cache.setDownloaded(uri, true);
					cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
					// The autoplay flag is passed through unchanged from the downloader's
					// broadcast, which echoes the value download() put in its request.
					boolean autoplay = intent.getBooleanExtra("com.draletro.dosendev.extra.AUTOPLAY", false);
					broadcastDownloaded(uri, path, autoplay);
				}
			} else if ("com.draletro.dosendev.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.draletro.dosendev.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
				}
			} else if ("com.draletro.dosendev.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.draletro.dosendev.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && cache.contains(uri)) {
					cache.setStatus(uri, CacheItem.CacheState.ERROR);
					String message = intent.getStringExtra("com.draletro.dosendev.extra.ERROR_MESSAGE");
					// A non-empty message is sent in the FILE extra of the error broadcast;
					// otherwise broadcastError sends an empty FILE.
					if (message != null && message.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.draletro.dosendev.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.draletro.dosendev.extra.FILE", message);
						AudioCacheService.this.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}
				}
			}			
		}
	}
	
	/**
	 * SAVED, CANCELLED and ERROR all end the save the same way. Each clears the save state and, if
	 * a switch is waiting, starts its load. A save that fails still goes on to the pending load,
	 * whose reply then replaces the unsaved map.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.draletro.dosendev.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.draletro.dosendev.extra.FILENAME");
				// Only the reply for the current save is handled. Example: a save to a.dat
				// followed by one to b.dat leaves savingFile at b.dat, so the reply for a.dat is
				// ignored.
				if (filename != null && filename.equals(savingFile)) {
					broadcastSaved(filename);
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				} 
			} else if ("com.draletro.dosendev.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.draletro.dosendev.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				} 
			} else if ("com.draletro.dosendev.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.draletro.dosendev.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				} 
			}
		}
	}	
	
	/**
	 * A LOADED reply swaps in the parcelled map. CANCELLED and ERROR only end the load, leaving
	 * the previous map and loadedFile as they were.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.draletro.dosendev.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.draletro.dosendev.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					loadedFile = filename;
					cache = (AudioCacheMap) intent.getParcelableExtra("com.draletro.dosendev.extra.AUDIO_CACHE");					
					// The pending name is cleared here too, so a finished load is not started
					// again by a later save reply.
					if (filename.equals(pendingFile)) {
						pendingFile = "";
					}
					// The loaded map is a new object read from the intent, so the status listener
					// has to be attached again. Without it, status changes in the new map would
					// produce no broadcasts.
					cache.setListener(new CacheSession.StatusListener() {
						
						@Override
						public void onStatusChanged(String uri, CacheState status) {
							AudioCacheService.this.broadcastStatus(uri, status);
							if (listener != null) {
								listener.onStatusChanged(uri, status);
							}
						}
					});
					// The broadcast goes out after the new map and its listener are in place, so
					// receivers of LOADED already query the loaded data.
					broadcastLoaded(filename);
					loading = false;
					loadingFile = "";
				} 
			} else if ("com.draletro.dosendev.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.draletro.dosendev.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loading = false;
					loadingFile = "";
				} 
			} else if ("com.draletro.dosendev.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.draletro.dosendev.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loading = false;
					loadingFile = "";
				} 
			}
		}
	}	
		
	/**
	 * Every broadcast sent by this class carries CATEGORY_DEFAULT.
	 */
	void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.draletro.dosendev.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.draletro.dosendev.extra.FROM_URI", fromUri);
		intent.putExtra("com.draletro.dosendev.extra.TO_PATH", toPath);
		sendBroadcast(intent);
		
	}

	void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.draletro.dosendev.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.draletro.dosendev.extra.FROM_URI", fromUri);
		intent.putExtra("com.draletro.dosendev.extra.TO_PATH", toPath);
		intent.putExtra("com.draletro.dosendev.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	/**
	 * Sent instead of DOWNLOADED when download() finds the file already on disk, with the same
	 * extras.
	 */
	void broadcastAlreadyInCache(String fromUri, String toPath, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.draletro.dosendev.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.draletro.dosendev.extra.FROM_URI", fromUri);
		intent.putExtra("com.draletro.dosendev.extra.TO_PATH", toPath);
		intent.putExtra("com.draletro.dosendev.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.draletro.dosendev.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.draletro.dosendev.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * Error without a specific file: FILE is present but empty.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.draletro.dosendev.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.draletro.dosendev.extra.FILE", "");
		sendBroadcast(intent);
	}

	/**
	 * Error tied to a URI, with a readable message in ERROR_MESSAGE.
	 */
	void broadcastError(String uri, String message) {
		Intent intent = new Intent();
		intent.setAction("com.draletro.dosendev.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.draletro.dosendev.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.draletro.dosendev.extra.FILE", uri);
		sendBroadcast(intent);
	}
	
	void broadcastStatus(String uri, CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.draletro.dosendev.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum name, so a receiver can turn it back with
		// CacheState.valueOf.
		intent.putExtra("com.draletro.dosendev.extra.STATUS", status.name());
		intent.putExtra("com.draletro.dosendev.extra.FILE", uri);
		sendBroadcast(intent);
	}
	
	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.draletro.dosendev.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.draletro.dosendev.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.draletro.dosendev.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.draletro.dosendev.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder wrapping this same service.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		// A new map is made when there is none or the shared EMPTY instance is held, so the
		// listener set below goes on a map this service owns.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new CacheSession.StatusListener() {
			
			@Override
			public void onStatusChanged(String uri, CacheState status) {
				AudioCacheService.this.broadcastStatus(uri, status);
				if (listener != null) {
					listener.onStatusChanged(uri, status);
				}
			}
		});
		// Each receiver is registered only while its field is null. onDestroy nulls the field
		// after unregistering, which keeps registration and unregistration paired.
		if (downloaderReceiver == null) {
			IntentFilter f = new IntentFilter("com.draletro.dosendev.FileDownloader.broadcast.DOWNLOADED");
			f.addAction("com.draletro.dosendev.FileDownloader.broadcast.DOWNLOADING");
			f.addAction("com.draletro.dosendev.FileDownloader.broadcast.CANCELLED");
			f.addAction("com.draletro.dosendev.FileDownloader.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, f);
			}
		}
		if (saverReceiver == null) {
			IntentFilter f = new IntentFilter("com.draletro.dosendev.AudioCacheSaver.broadcast.SAVED");
			f.addAction("com.draletro.dosendev.AudioCacheSaver.broadcast.CANCELLED");
			f.addAction("com.draletro.dosendev.AudioCacheSaver.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, f);
				// The save state is reset together with registering its receiver, so no reply can
				// match a stale name.
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter f = new IntentFilter("com.draletro.dosendev.AudioCacheLoader.broadcast.LOADED");
			f.addAction("com.draletro.dosendev.AudioCacheLoader.broadcast.CANCELLED");
			f.addAction("com.draletro.dosendev.AudioCacheLoader.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, f);
				loading = false;
				loadingFile = "";
			}
		}
		
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 (TIRAMISU) the receivers are registered as not exported, so broadcasts from
		// other apps do not reach them; older versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START and SET_ITEM do nothing beyond making sure the service is running.
		if (action.equals("com.draletro.dosendev.AudioCache.action.START")) {
		} else if (action.equals("com.draletro.dosendev.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.draletro.dosendev.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				// SAVE_CACHE and LOAD_CACHE fall back to the same default file name when the extra
				// is missing or empty.
				filename = "com.draletro.dosendev_cache.dat";
			}
			saveCache(filename);
		} else if (action.equals("com.draletro.dosendev.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.draletro.dosendev.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.draletro.dosendev_cache.dat";
			}
			loadCache(filename);
		} else if (action.equals("com.draletro.dosendev.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.draletro.dosendev.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.draletro.dosendev.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.draletro.dosendev.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.draletro.dosendev.extra.AUTOPLAY", false);
			download(fromUri, overwrite, autoplay);
		} else if (action.equals("com.draletro.dosendev.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.draletro.dosendev.extra.FROM_URI");
			deleteCached(fromUri);
		}
		// START_NOT_STICKY: the system does not recreate the service after killing it.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The receivers go first, so no reply to the final save below is handled by this instance.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			// savingFile is cleared before the final save so the equals check in saveCache cannot
			// skip it.
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// This save must come before cache is set to null, because saveCache does nothing without
		// a map. When no file was ever loaded, loadedFile is empty and nothing is saved.
		saveCache(loadedFile);
		if (cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}
	
	/**
	 * A request for the name already being saved is skipped, while a different name replaces
	 * savingFile. The map is parcelled into the intent and written by AudioCacheSaver, whose reply
	 * reaches AudioCacheSaverReceiver.
	 */
	private void saveCache(String filename) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.draletro.dosendev.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			intent.putExtra("com.draletro.dosendev.extra.FILENAME", filename);
			saving = true;
			savingFile = filename;
			this.startService(intent);
		}
	}
	
	/**
	 * Guarded the same way on loadingFile. The map is left alone until the LOADED reply arrives,
	 * and after onDestroy the null map blocks any load.
	 */
	void loadCache(String filename) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.draletro.dosendev.extra.FILENAME", filename);
			loading = true;
			loadingFile = filename;
			this.startService(intent);
			if (filename.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all have
		// unbound.
		return true;
	}
	
	@Override
	public CacheItem getItem(String uri) {
		if (cache != null) {
			return cache.getItem(uri);
		}
		return CacheItem.empty();
	}

	@Override
	public String getCacheFolder() {
		if (cache != null) {
			return cache.getCacheFolder();
		}
		return "";
	}

	@Override
	public void setListener(StatusListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void setProgress(String uri, int progress) {
		if (cache != null) {
			cache.setProgress(uri, progress);
		}
	}
	
	@Override
	public void setItem(String uri, int progress, CacheState status) {
		if (cache != null) {
			cache.setItem(uri, progress, status);
		}
	}

	@Override
	public void setStatus(String uri, CacheState status) {
		if (cache != null) {
			cache.setStatus(uri, status);
		}
	}
	
	@Override
	public void setPath(String uri, String path) {
		if (cache != null) {
			cache.setPath(uri, path);
		}
	}
	
	@Override
	public void setDownloaded(String uri, boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(uri, downloaded);
		}
	}

	// Saves the currently loaded cache first; the requested one is loaded once saving has finished.
	public void switchCache(String filename) {
		// filename must not be null. Example: with a.dat loaded, switchCache("b.dat") sets
		// pendingFile to b.dat and saves a.dat. The SAVED reply for a.dat then loads b.dat, and
		// its LOADED reply sets loadedFile to b.dat.
		if (filename.length() > 0) {
			if (loadedFile == null || loadedFile.length() == 0) {
				loadCache(filename);
			} else {
				if (!filename.equals(loadedFile)) {
					pendingFile = filename;
					saveCache(loadedFile);
				} else {
					pendingFile = "";
				}
			}
		}
	}
	
	/**
	 * Returns false when no request could start: no map, an empty URI or storage not ready. True
	 * means the request was handed to FileDownloader or the file was already present, not that a
	 * download finished.
	 */
	public boolean download(final String fromUri, boolean overwrite, boolean autoplay) {
		if (cache == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}
		// A cached entry whose file is still on disk is marked READY and reported without
		// downloading. If the file has gone missing, a new download starts.
		if (!overwrite && cache.isCached(fromUri)) {
			String path = cache.getPath(fromUri);
			File file = new File(path);
			if (file.exists()) {
				cache.setStatus(fromUri, CacheItem.CacheState.READY);
				broadcastAlreadyInCache(fromUri, path, autoplay);
				return true;
			}
		}
		if (CacheSettings.isStorageReady()) {
			// The entry is marked QUEUED and given a fresh path in the cache folder before the
			// request starts, so the downloader's later broadcasts find it in the map.
			cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
			File dir = new File(cache.getCacheFolder());
			dir.mkdirs();
			String path = cache.createPath(fromUri);
			cache.setPath(fromUri, path);
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.draletro.dosendev.extra.FROM_URI", fromUri);
			intent.putExtra("com.draletro.dosendev.extra.TO_PATH", cache.getPath(fromUri));
			// Asks for audio content and lists text/html as a type the downloader is not to
			// accept.
			intent.putExtra("com.draletro.dosendev.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.draletro.dosendev.extra.AUTOPLAY", autoplay);
			intent.putExtra("com.draletro.dosendev.extra.OVERWRITE", overwrite);
			ArrayList<String> types = new ArrayList<String>();
			types.add("text/html");
			intent.putStringArrayListExtra("com.draletro.dosendev.extra.UNACCEPTABLE_MIME_TYPES", types);
			this.startService(intent);
			return true;
		} 
		return false;
	}

	@Override
	public boolean contains(String uri) {
		if (cache != null) {
			return cache.contains(uri);
		}
		return false;
	}

	@Override
	public boolean isCached(String uri) {
		if (cache != null) {
			return cache.isCached(uri);
		}
		return false;
	}
	
	@Override
	public CacheState getStatus(String uri) {
		if (cache != null) {
			return cache.getStatus(uri);
		}
		return CacheState.NONE;
	}

	@Override
	public String getPath(String uri) {
		if (cache != null) {
			return cache.getPath(uri);
		}
		return "";
	}
	
	@Override
	public String getTempPath(String uri) {
		if (cache != null) {
			return cache.getTempPath(uri);
		}
		return "";
	}

	@Override
	public String createPath(String uri) {
		if (cache != null) {
			return cache.createPath(uri);
		}
		return "";
	}

	public void cancelDownload(String fromUri) {
		if (cache == null || fromUri == null || fromUri.length() <= 0) {
			return;
		}
		// Only a download already marked DOWNLOADING gets a cancel request. FileDownloader's
		// CANCELLED broadcast then sets the status, and any other status is left alone.
		CacheState status = cache.getStatus(fromUri);
		if (status == CacheState.QUEUED) {
			// queued downloads are not cancelled here
		} else if (status == CacheState.DOWNLOADING) {
			Intent intent = new Intent(FileDownloader.ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.draletro.dosendev.extra.FROM_URI", fromUri);
			this.startService(intent);
		}
	}

	/**
	 * Returns false when nothing was done: no map, an empty URI, storage not ready or an entry not
	 * cached. True covers an empty path, a file already gone and a deletion started in the
	 * background.
	 */
	public boolean deleteCached(final String uri) {
		if (cache == null || uri == null || uri.length() <= 0) {
			return false;
		}
		if (!CacheSettings.isStorageReady()) {
			return false;
		}
		if (!cache.isCached(uri)) {
			return false;
		}
		final String path = cache.getPath(uri);
		if (path == null || path.length() <= 0) {
			return true;
		}
		// A file already gone needs no deletion task; the entry is reset to not downloaded and
		// READY right away.
		if (!new File(path).exists()) {
			cache.setDownloaded(uri, false);
			cache.setStatus(uri, CacheItem.CacheState.READY);
			return true;
		}

		// The file is deleted by DeleteTask off the calling thread, and the result comes back as a
		// DELETED broadcast or an error naming the path.
		new DeleteTask(new DeleteTask.DeleteCallback() {
			@Override
			public void onResult(boolean result) {
				if (result) {
					// The map is gone once the service is destroyed; the file is deleted all the same.
					if (cache != null) {
						cache.setDownloaded(uri, false);
						cache.setStatus(uri, CacheItem.CacheState.READY);
					}
					broadcastDeleted(uri, path);
				} else {
					broadcastError(uri, getString(R.string.unable_to_delete_file, path));
				}
			}
		}).execute(path);

		return true;
	}

	/**
	 * Carries the same URI and path extras as DOWNLOADED, without autoplay.
	 */
	void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.draletro.dosendev.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.draletro.dosendev.extra.FROM_URI", fromUri);
		intent.putExtra("com.draletro.dosendev.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

}
