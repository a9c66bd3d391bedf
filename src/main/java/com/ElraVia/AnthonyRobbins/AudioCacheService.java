/*
 * Runs an Android service that holds an in-memory audio cache keyed by URI, answers CacheStore
 * calls by delegating to it, and coordinates downloads, saves, loads and deletions that other
 * services carry out. Requests arrive as intents through onStartCommand or as direct calls from
 * clients bound through onBind. The work goes to FileDownloader, AudioCacheSaver and
 * AudioCacheLoader, and their results come back through three broadcast receivers registered in
 * onCreate, which update the cache and re-send the results as AudioCache broadcasts. The in-flight
 * save and load names and pendingFileName are shared by these paths, so switching caches becomes a
 * save of the current file followed by a load of the pending one.
 */
package com.ElraVia.AnthonyRobbins;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.ElraVia.AnthonyRobbins.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {

	/**
	 * The three receivers are non-null only while registered: onCreate creates and registers them,
	 * and onDestroy unregisters them and sets them back to null.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Holds the name of the cache file whose map is currently held. It is set only when the loader
	 * reports LOADED, so it stays empty until the first load finishes. switchCache reads that
	 * empty state as the first load, and saveCache skips the save in onDestroy while the name is
	 * still empty.
	 */
	private String cacheFileName="";
	private boolean loading;
	private boolean saving;
	/**
	 * Holds the file to load once the current save ends. switchCache sets it, and it is cleared
	 * when that load starts.
	 */
	private String pendingFileName="";
	/**
	 * Holds the name of the load or save now in flight. A second request for the same name is
	 * ignored, and result broadcasts that carry any other name are dropped. Both are null until
	 * onCreate sets them to an empty string.
	 */
	private String loadingFileName;
	private String savingFileName;
	/**
	 * The map may be replaced by one delivered from the loader and is set to null in onDestroy,
	 * which is why every delegating method checks it for null first.
	 */
	private CacheStore cache=new AudioCacheMap(); 
	private CacheListener listener;
	private final Handler handler=new Handler();
	
	public AudioCacheService() {
		super();
	}

	/*
	 * implement CacheStore interface
	 */
	/**
	 * get an item from the cache
	 * @param uri the unique identifier of the item to retrieve
	 * @return the CacheItem
	 */
	@Override
	public final CacheItem getItem(String uri) {
		// Once onDestroy has set the cache to null, the delegates fall back to neutral values: an
		// empty item, an empty string, false, -1 or NONE.
		if (cache!=null) 
			return cache.getItem(uri);
		else return CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory() {
		return (cache!=null ? cache.getCacheDirectory() : "");
	}

	@Override
	public final void setListener(CacheListener listener) {
		this.listener=listener;
	}

	@Override
	public final void setItemValue(String uri, int itemValue) {
		if (cache!=null) cache.setItemValue(uri, itemValue);
	}

	@Override
	public final void setItemStatus(String uri, int itemValue, CacheStatus s) {
		if (cache!=null) cache.setItemStatus(uri, itemValue, s);
	}

	@Override
	public final void setItemStatus(String uri, CacheStatus s) {
		if (cache!=null) cache.setItemStatus(uri, s);
	}

	@Override
	public final void setItemPath(String uri, String path) {
		if (cache!=null) cache.setItemPath(uri, path);
	}

	@Override
	public final void setItemComplete(String uri, boolean isComplete) {
		if (cache!=null) cache.setItemComplete(uri, isComplete);
	}

	@Override
	public final boolean hasItem(String uri) {
		return (cache!=null ? cache.hasItem(uri) : false);
	}

	@Override
	public final boolean isCached(String uri) {
		return (cache!=null ? cache.isCached(uri) : false);
	}

	@Override
	public final int getItemValue(String uri) {
		return (cache!=null ? cache.getItemValue(uri) : -1);
	}

	@Override
	public final CacheStatus getItemStatus(String uri) {
		return (cache!=null ? cache.getItemStatus(uri) : CacheStatus.NONE);
	}

	@Override
	public final String getFilePath(String uri) {
		return (cache!=null ? cache.getFilePath(uri) : "");
	}

	@Override
	public final String getItemTitle(String uri) {
		return (cache!=null ? cache.getItemTitle(uri) : "");
	}

	@Override
	public final String createFileName(String uri) {
		return (cache!=null ? cache.createFileName(uri) : "");
	}

	/**
	 * Puts the status on the intent by its enum name, and puts the item URI under the FILE extra.
	 */
	final void broadcastStatusChange(String uri, CacheStatus status) {
		Intent bCastIntent = new Intent();
		bCastIntent
				.setAction("com.ElraVia.AnthonyRobbins.AudioCache.broadcast.STATUS_CHANGE");
		bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bCastIntent.putExtra("com.ElraVia.AnthonyRobbins.extra.STATUS",status.name());
		bCastIntent.putExtra("com.ElraVia.AnthonyRobbins.extra.FILE", uri);

		this.sendBroadcast(bCastIntent);
	}

	/**
	 * Sends a generic error with an empty FILE extra, for failures that come with no message of
	 * their own.
	 */
	final void broadcastError() {
		Intent bCastIntent = new Intent();
		bCastIntent
				.setAction("com.ElraVia.AnthonyRobbins.AudioCache.broadcast.ERROR");
		bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bCastIntent.putExtra("com.ElraVia.AnthonyRobbins.extra.FILE", "");

		this.sendBroadcast(bCastIntent);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get this instance through the binder and call its public methods directly.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		// Swaps the EMPTY_CACHE placeholder for a real, writable map.
		if (cache==null || cache==AudioCacheMap.EMPTY_CACHE) 
			cache=new AudioCacheMap();
		
		// Every status change in the map is re-broadcast and then passed on to the optional
		// external listener. This listener belongs to the map itself, so it must be attached again
		// whenever the map is replaced, as the loader receiver does.
		cache.setListener(new CacheListener() {

			@Override
			public void onStatusChanged(String uri, CacheStatus status) {
				broadcastStatusChange(uri, status);
				if (listener!=null) listener.onStatusChanged(uri, status);
			}
		});
		// The null checks keep a receiver from being registered twice if onCreate finds it already
		// set.
		if (downloaderReceiver==null) {
			IntentFilter intentFilter=new IntentFilter();
			intentFilter.addAction("com.ElraVia.AnthonyRobbins.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ElraVia.AnthonyRobbins.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.ElraVia.AnthonyRobbins.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.ElraVia.AnthonyRobbins.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver=new FileDownloaderReceiver();
			if (downloaderReceiver!=null) {
				registerAppReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver==null) {
			IntentFilter intentFilter=new IntentFilter();
			intentFilter.addAction("com.ElraVia.AnthonyRobbins.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.ElraVia.AnthonyRobbins.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.ElraVia.AnthonyRobbins.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver=new AudioCacheSaverReceiver();
			if (saverReceiver!=null) {
				registerAppReceiver(saverReceiver, intentFilter);
				saving=false;
				savingFileName="";
			}
		}
		if (loaderReceiver==null) {
			IntentFilter intentFilter=new IntentFilter();
			intentFilter.addAction("com.ElraVia.AnthonyRobbins.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.ElraVia.AnthonyRobbins.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.ElraVia.AnthonyRobbins.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver=new AudioCacheLoaderReceiver();
			if (loaderReceiver!=null) {
				registerAppReceiver(loaderReceiver, intentFilter);
				loading=false;
				loadingFileName="";
			}
		}
	}

	/**
	 * From Tiramisu on, the receivers are registered with RECEIVER_NOT_EXPORTED, so broadcasts
	 * from other apps do not reach them. That flag does not exist on older releases, so those use
	 * the plain overload.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no late result can change the state being torn
		// down.
		if (downloaderReceiver!=null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver=null;
		}
		if (saverReceiver!=null) {
			unregisterReceiver(saverReceiver);
			saverReceiver=null;
			saving=false;
			savingFileName="";
		}
		if (loaderReceiver!=null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver=null;

			loading=false;
			loadingFileName="";
		}
		// Hands the current map to the saver under the loaded file name. Because the saver
		// receiver is already gone, the SAVED result is never seen here.
		saveCache(cacheFileName);
		// Detaches the listener so the map no longer calls back into a destroyed service.
		if (cache!=null) cache.setListener(null);
		cache=null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again later.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Because the service returns START_NOT_STICKY, the system does not restart it with a null
		// intent.
		String action = intent.getAction();
		//Common filename String used for the save and load actions.
		//If the name of the cache file is not set, the default name is used.
		String cacheName=intent
                .getStringExtra("com.ElraVia.AnthonyRobbins.extra.FILENAME");
		if (cacheName==null || cacheName.length()==0) cacheName="com.ElraVia.AnthonyRobbins_cache.dat";
		// START and SET_ITEM do nothing here; starting the service is enough to run onCreate.
		if (action.equals("com.ElraVia.AnthonyRobbins.AudioCache.action.START")) {
		} else if (action.equals("com.ElraVia.AnthonyRobbins.AudioCache.action.SAVE_CACHE")) {
			saveCache(cacheName);
		} else if (action.equals("com.ElraVia.AnthonyRobbins.AudioCache.action.LOAD_CACHE")) {
			loadCache(cacheName);
		} else if (action.equals("com.ElraVia.AnthonyRobbins.AudioCache.action.SET_ITEM")) {
			
		} else if (action.equals("com.ElraVia.AnthonyRobbins.AudioCache.action.DOWNLOAD")) {
			// The OVERWRITE extra becomes the force flag of download.
			boolean forceDownload=intent.getBooleanExtra("com.ElraVia.AnthonyRobbins.extra.OVERWRITE", false);
			boolean playAfterDownload=intent.getBooleanExtra("com.ElraVia.AnthonyRobbins.extra.AUTOPLAY", false);
			String url=intent
	                .getStringExtra("com.ElraVia.AnthonyRobbins.extra.FROM_URI");
			download(url,forceDownload,playAfterDownload);
		} else if (action.equals("com.ElraVia.AnthonyRobbins.AudioCache.action.DELETE")) {
			//delete the item named by the FROM_URI extra from the cache
			String cacheItemUri=intent
	                .getStringExtra("com.ElraVia.AnthonyRobbins.extra.FROM_URI");
			deleteItem(cacheItemUri);
		}
		return Service.START_NOT_STICKY;
	}


	/*
	 * downloader broadcast receiver
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Every branch ignores URIs the current map does not hold. Downloads for deleted items, or
		 * for items from a cache that was replaced in the meantime, therefore change nothing.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ElraVia.AnthonyRobbins.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri=intent.getStringExtra("com.ElraVia.AnthonyRobbins.extra.FROM_URI");
				if (fromUri!=null && fromUri.length()>0 && cache.hasItem(fromUri)) {
					String toPath=intent.getStringExtra("com.ElraVia.AnthonyRobbins.extra.TO_PATH");
					// Marks the item as downloading and re-broadcasts the event with its target
					// path.
					cache.setItemStatus(fromUri, CacheStatus.DOWNLOADING);
					Intent bCastIntent = new Intent();
					bCastIntent
							.setAction("com.ElraVia.AnthonyRobbins.AudioCache.broadcast.DOWNLOADING");
					bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bCastIntent.putExtra(
							"com.ElraVia.AnthonyRobbins.extra.FROM_URI",
							fromUri);
					bCastIntent.putExtra(
							"com.ElraVia.AnthonyRobbins.extra.TO_PATH",
							toPath);
					sendBroadcast(bCastIntent);
				}
			} 
			if( "com.ElraVia.AnthonyRobbins.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				//download has completed, mark item isComplete in cache
				String fromUri=intent.getStringExtra("com.ElraVia.AnthonyRobbins.extra.FROM_URI");
				if (fromUri!=null && fromUri.length()>0 && cache.hasItem(fromUri)) {
					String toPath=intent.getStringExtra("com.ElraVia.AnthonyRobbins.extra.TO_PATH");
					// Completion is set before the status. If the status change notifies
					// listeners, they then see an item that is already complete.
					cache.setItemComplete(fromUri, true);
					cache.setItemStatus(fromUri, CacheStatus.DOWNLOADED);
					//announce that the download is complete;
					//the autoplay flag tells whether playback should start
					boolean autoPlay=intent.getBooleanExtra("com.ElraVia.AnthonyRobbins.extra.AUTOPLAY", false);
					Intent bCastIntent = new Intent();
					bCastIntent
							.setAction("com.ElraVia.AnthonyRobbins.AudioCache.broadcast.DOWNLOADED");
					bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bCastIntent.putExtra(
							"com.ElraVia.AnthonyRobbins.extra.FROM_URI",
							fromUri);
					bCastIntent.putExtra(
							"com.ElraVia.AnthonyRobbins.extra.TO_PATH",
							toPath);
					bCastIntent.putExtra("com.ElraVia.AnthonyRobbins.extra.AUTOPLAY", autoPlay);
					sendBroadcast(bCastIntent);
				}
			} else if ("com.ElraVia.AnthonyRobbins.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri=intent.getStringExtra("com.ElraVia.AnthonyRobbins.extra.FROM_URI");
				if (fromUri!=null && fromUri.length()>0 && cache.hasItem(fromUri)) {
					cache.setItemStatus(fromUri, CacheStatus.CANCELLED);
				}
			} else if ("com.ElraVia.AnthonyRobbins.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri=intent.getStringExtra("com.ElraVia.AnthonyRobbins.extra.FROM_URI");
				if (fromUri!=null && fromUri.length()>0 && cache.hasItem(fromUri)) {
					cache.setItemStatus(fromUri, CacheStatus.ERROR);
					String errorMessage = intent
							.getStringExtra("com.ElraVia.AnthonyRobbins.extra.ERROR_MESSAGE");
					// A message from the downloader is forwarded in the FILE extra; without one,
					// the generic error is sent.
					if (errorMessage != null && errorMessage.length() > 0) {
						// broadcast the error message
						Intent bCastIntent = new Intent();
						bCastIntent
								.setAction("com.ElraVia.AnthonyRobbins.AudioCache.broadcast.ERROR");
						bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bCastIntent.putExtra("com.ElraVia.AnthonyRobbins.extra.FILE", errorMessage);
						sendBroadcast(bCastIntent);
					} else {
						broadcastError();
					}
				}
			}
		}
	}
	/**
	 * download file to cache
	 * @param fromUri URI string
	 * @param force overwrite
	 * @param autoPlay play after download has completed.
	 * @return true if download can be attempted
	 */
	final public boolean download(String fromUri, boolean force,boolean autoPlay) {
		// Returns false for a null cache, a null or empty URI, or unavailable storage, and true
		// when the item is reported as already cached or a download has been queued.
		if (cache!=null && fromUri!=null && fromUri.length()>0) {
			// Without force, a cached item whose file still exists is only reported. If the file
			// was removed from storage, for example, isCached is still true but exists() is false,
			// so the code falls through and downloads it again.
			if (!force && cache.isCached(fromUri)==true) {
				//Only if item is NOT yet in cache will download be tried
				//Otherwise, if an item is in cache, a broadcast
				//indicating this, is all that's necessary.
				//If the user wishes to force an overwrite, then 
				//to proceed with the download, this service must know
				//that fact!

				String cachePath=cache.getFilePath(fromUri);
				File cacheFile=new File(cachePath);
				if (cacheFile.exists()) {
					//mark ready
					cache.setItemStatus(fromUri, CacheStatus.READY);
					Intent bCastIntent = new Intent();
					bCastIntent
							.setAction("com.ElraVia.AnthonyRobbins.AudioCache.broadcast.ALREADY_IN_CACHE");
					bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bCastIntent.putExtra(
							"com.ElraVia.AnthonyRobbins.extra.FROM_URI",
							fromUri);
					bCastIntent.putExtra(
							"com.ElraVia.AnthonyRobbins.extra.TO_PATH",
							cachePath);
					bCastIntent.putExtra("com.ElraVia.AnthonyRobbins.extra.AUTOPLAY", autoPlay);
					sendBroadcast(bCastIntent);
					return true;
				}
			}
			if (StorageUtils.isStorageAvailable()) {
				//mark queued
				cache.setItemStatus(fromUri, CacheStatus.QUEUED); 
				// Create cache directory if it doesn't exist
				File cacheDir = new File(cache.getCacheDirectory());
				// mkdirs does nothing when the directory already exists, and its result is not
				// checked.
				cacheDir.mkdirs();
				//Create file name from from URI
				String newPath = cache.createFileName(fromUri);
				cache.setItemPath(fromUri, newPath);
				Intent downloadIntent = new Intent(this, FileDownloader.class);

				// Origin URI and target file path
				downloadIntent.putExtra("com.ElraVia.AnthonyRobbins.extra.FROM_URI",
						fromUri);
				downloadIntent.putExtra("com.ElraVia.AnthonyRobbins.extra.TO_PATH",
						cache.getFilePath(fromUri));

				// Accept header for the download request
				downloadIntent.putExtra("com.ElraVia.AnthonyRobbins.extra.ACCEPT_HEADER",
						"audio/*");
				downloadIntent.putExtra("com.ElraVia.AnthonyRobbins.extra.AUTOPLAY",
						autoPlay);
				// The force decision was already made above, so the downloader is never asked to
				// overwrite.
				downloadIntent.putExtra("com.ElraVia.AnthonyRobbins.extra.OVERWRITE",false); //don't force download here. Have prior test
				//List of unacceptable MIME types
 	    		ArrayList<String> unacceptableMimes=new ArrayList<String>();
				// Rejects HTML responses so that an error page is not stored as audio.
				unacceptableMimes.add("text/html");
				downloadIntent.putStringArrayListExtra(
						"com.ElraVia.AnthonyRobbins.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptableMimes);
				startService(downloadIntent);
				// The result is reported back through the FileDownloaderReceiver
				return true;
			}
		}
		return false;
	}

	/**
	 * Does nothing for an empty name or a null cache, or when a save of the same name is already
	 * in flight.
	 */
	final void saveCache(String cacheFileName) {
		if (cacheFileName==null || cacheFileName.length()==0) return;
		if (cache==null) return;
		if (cacheFileName.equals(savingFileName)) return;
		Intent saveIntent=new Intent(this,AudioCacheSaver.class);
		// Sends the map itself as a parcelable extra, which needs the cache to be an
		// AudioCacheMap.
		saveIntent.putExtra("com.ElraVia.AnthonyRobbins.extra.AUDIO_CACHE", (AudioCacheMap) cache);
		saveIntent.putExtra("com.ElraVia.AnthonyRobbins.extra.FILENAME", cacheFileName);
		saving=true;
		savingFileName=cacheFileName;
		startService(saveIntent);
	}

	/**
	 * Does nothing for an empty name or a null cache, or when a load of the same name is already
	 * running. The result arrives through AudioCacheLoaderReceiver.
	 */
	final void loadCache(String cacheFileName) {
		if (cacheFileName==null || cacheFileName.length()==0) return;
		if (cache==null) return;
		if (cacheFileName.equals(loadingFileName)) return;
		Intent loadIntent=new Intent(this,AudioCacheLoader.class);
		loadIntent.putExtra("com.ElraVia.AnthonyRobbins.extra.FILENAME", cacheFileName);
		loading=true;
		loadingFileName=cacheFileName;
		startService(loadIntent);
		// A pending switch to this same file is fulfilled by this load, so it is cleared.
		if (cacheFileName.equals(pendingFileName)) pendingFileName="";
	}
	/**
	 * public switchCache method 
	 * @param cacheFileName - name of the cache you wish to switch to.
	 */
	public final void switchCache(String cacheFileName) {
		// For example, with "a" loaded, switchCache("b") sets pending to "b" and saves "a". When
		// the saver reports SAVED, CANCELLED or ERROR for "a", "b" is loaded. If a save of "a" is
		// already running, saveCache returns early, but "b" still loads when that save ends.
		if (cacheFileName.length()>0) {
			if (this.cacheFileName==null || this.cacheFileName.length()==0) {
				loadCache(cacheFileName); //first load
			} else {
				if (!cacheFileName.equals(this.cacheFileName)) {
					//save the previous cache first. 
					//once the save has finished, the pending cache is loaded
					pendingFileName=cacheFileName;
					saveCache(this.cacheFileName);
				} else {
					// Switching to the cache that is already loaded only drops any earlier pending
					// switch.
					pendingFileName="";
				}
			}
		}
	}
	/**
	 * cancel - stop downloading this item
	 * @param fromUri - item to cancel downloading
	 */
	public final void cancelDownload(String fromUri) {
		// Only an item in DOWNLOADING status gets a cancel request; items that are QUEUED or in
		// any other status are left alone. The status changes later, when the downloader's
		// CANCELLED broadcast arrives.
		if (cache!=null && fromUri!=null && fromUri.length()>0) {
			CacheStatus status=cache.getItemStatus(fromUri);
			if (status!=CacheStatus.QUEUED) {
				if (status==CacheStatus.DOWNLOADING) {
					/*
					 * Ask the FileDownloader service to cancel the download;
					 * the from uri identifies the download to cancel.
					 */
					Intent intent=new Intent("com.ElraVia.AnthonyRobbins.FileDownloader.action.CANCEL",null,getApplicationContext(),FileDownloader.class);
					intent.putExtra("com.ElraVia.AnthonyRobbins.extra.FROM_URI", fromUri);
					startService(intent);
				}
			}
		}
	}
	
	/**
	 * @param cacheItemUri : from uri
	 * This method deletes an item from the cache.
	 */
	public final boolean deleteItem(String cacheItemUri) {
		// Returns false when there is no cache, the URI is empty, storage is unavailable, or the
		// item is not cached. Otherwise it returns true before the file is deleted, because the
		// outcome arrives later as a DELETED or ERROR broadcast.
		if (cache!=null && cacheItemUri!=null && cacheItemUri.length()>0) {
			//delete file if possible
			//mark as no file in cache
			if (StorageUtils.isStorageAvailable() && cache.isCached(cacheItemUri)) {
				// Final copies, so the callback below can use them.
				final String fromUri=cacheItemUri;
				final String filePath=cache.getFilePath(cacheItemUri);
				if (filePath!=null && filePath.length()>0) {
					File file = new File(filePath);
					if (file.exists()) {
						FileDeleteTask task = new FileDeleteTask(
								new FileDeleteTask.DeleteCallback() {

									@Override
									public void onResult(boolean result) {
										if (result==true) {
											//could delete; 
											//broadcast message to indicate this
											cache.setItemComplete(fromUri, false);
											cache.setItemStatus(fromUri, CacheStatus.READY);
											Intent bCastIntent = new Intent();
											bCastIntent
													.setAction("com.ElraVia.AnthonyRobbins.AudioCache.broadcast.DELETED");
											bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
											bCastIntent.putExtra(
													"com.ElraVia.AnthonyRobbins.extra.FROM_URI",
													fromUri);
											bCastIntent.putExtra(
													"com.ElraVia.AnthonyRobbins.extra.TO_PATH",
													filePath);
											sendBroadcast(bCastIntent);
										} else {
											//could not delete; 
											//broadcast message to indicate this
											String errorMessage=getString(R.string.unable_to_delete_file,filePath);
											Intent bCastIntent = new Intent();
											bCastIntent
													.setAction("com.ElraVia.AnthonyRobbins.AudioCache.broadcast.ERROR");
											bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
											bCastIntent.putExtra(
													"com.ElraVia.AnthonyRobbins.extra.ERROR_MESSAGE", 
													errorMessage);
											bCastIntent.putExtra("com.ElraVia.AnthonyRobbins.extra.FILE",
													fromUri);
											sendBroadcast(bCastIntent);
										}
									}
					            });
						task.execute(new String[] {filePath});
					} else {
						//file and item exist in cache but not in storage
						//mark as no file in cache
						cache.setItemComplete(fromUri, false);
						cache.setItemStatus(fromUri, CacheStatus.READY);
						return true;
					}
				}
				// Also reached when the stored path is empty, in which case nothing is changed.
				return true;
			} else return false;
		} else return false;
	}
	
	/**
	 * Used by the save and load receivers alike, with the name of the cache file.
	 */
	final void broadcastCancelled(String fileName) {
		Intent bCastIntent = new Intent();
		bCastIntent
				.setAction("com.ElraVia.AnthonyRobbins.AudioCache.broadcast.CANCELLED");
		bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bCastIntent.putExtra(
				"com.ElraVia.AnthonyRobbins.extra.FILENAME",
				fileName);
		sendBroadcast(bCastIntent);
	}

	/**
	 * All three outcomes end the save in the same way, and each then starts any pending load, so a
	 * failed or cancelled save still completes a switch. Results for a file name other than the
	 * save in flight are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			if ("com.ElraVia.AnthonyRobbins.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename=intent.getStringExtra("com.ElraVia.AnthonyRobbins.extra.FILENAME");
				if (filename!=null && filename.equals(savingFileName)) {
					//UI can properly respond
					Intent bCastIntent = new Intent();
					bCastIntent
							.setAction("com.ElraVia.AnthonyRobbins.AudioCache.broadcast.SAVED");
					bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bCastIntent.putExtra(
							"com.ElraVia.AnthonyRobbins.extra.FILENAME",
							filename);
					sendBroadcast(bCastIntent);

					saving=false;
					savingFileName="";
					if (pendingFileName!=null && pendingFileName.length()>0) {
						loadCache(pendingFileName);
						pendingFileName="";
					}
				}
			} else if ("com.ElraVia.AnthonyRobbins.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename=intent.getStringExtra("com.ElraVia.AnthonyRobbins.extra.FILENAME");
				if (filename!=null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					saving=false;
					savingFileName="";
					if (pendingFileName!=null && pendingFileName.length()>0) {
						loadCache(pendingFileName);
						pendingFileName="";
					}
				}
			} else if ("com.ElraVia.AnthonyRobbins.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename=intent.getStringExtra("com.ElraVia.AnthonyRobbins.extra.FILENAME");
				if (filename!=null && filename.equals(savingFileName)) {
					broadcastError();
					saving=false;
					savingFileName="";
					if (pendingFileName!=null && pendingFileName.length()>0) {
						loadCache(pendingFileName);
						pendingFileName="";
					}
				}
			}
		}
	}
	
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			if ("com.ElraVia.AnthonyRobbins.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename=intent.getStringExtra("com.ElraVia.AnthonyRobbins.extra.FILENAME");
				if (filename!=null && filename.equals(loadingFileName)) {
					// The loaded map replaces the current one, and cacheFileName is set only here,
					// on success.
					cacheFileName=filename;
					cache=(AudioCacheMap) intent.getParcelableExtra("com.ElraVia.AnthonyRobbins.extra.AUDIO_CACHE");
					
					if (filename.equals(pendingFileName)) pendingFileName="";
					// The new map is a different object, so the listener set on the old one does
					// not carry over and must be attached again.
					cache.setListener(new CacheListener() {

						@Override
						public void onStatusChanged(String uri,
								CacheStatus status) {
							broadcastStatusChange(uri,status);
							if (listener!=null) listener.onStatusChanged(uri, status);
						}
					});
					//UI can properly respond
					Intent bCastIntent = new Intent();
					bCastIntent.setAction("com.ElraVia.AnthonyRobbins.AudioCache.broadcast.LOADED");
					bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bCastIntent.putExtra(
							"com.ElraVia.AnthonyRobbins.extra.FILENAME",
							filename);
					sendBroadcast(bCastIntent);

					loading=false;
					loadingFileName="";
				}
			} else if ("com.ElraVia.AnthonyRobbins.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename=intent.getStringExtra("com.ElraVia.AnthonyRobbins.extra.FILENAME");
				if (filename!=null && filename.equals(loadingFileName)) {

					broadcastCancelled(filename);
					loading=false;
					loadingFileName="";
				}
			} else if ("com.ElraVia.AnthonyRobbins.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename=intent.getStringExtra("com.ElraVia.AnthonyRobbins.extra.FILENAME");
				if (filename!=null && filename.equals(loadingFileName)) {

					broadcastError();
					loading=false;
					loadingFileName="";
				}
			}
		}
	}
	
	
}
