package com.ElraVia.AnthonyRobbins;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

//An IntentService handles its queued requests one at a time on a worker thread.
public class Podcast27947_PlaylistManager extends IntentService {
	//Broadcasts
	public static final String LOCAL_BROADCAST_ERROR_STRING = "com.ElraVia.AnthonyRobbins.Podcast27947.PlaylistManager.broadcast.ERROR";
	public static final String LOCAL_BROADCAST_PLAYLIST_LOADED_STRING = "com.ElraVia.AnthonyRobbins.Podcast27947.PlaylistManager.broadcast.PLAYLIST_LOADED";	
	public static final String LOCAL_BROADCAST_PLAYLIST_NOT_LOADED_STRING = "com.ElraVia.AnthonyRobbins.Podcast27947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";	
	public static final String LOCAL_BROADCAST_PLAYLIST_EXPANDED_STRING = "com.ElraVia.AnthonyRobbins.Podcast27947.PlaylistManager.broadcast.PLAYLIST_EXPANDED";	
	public static final String LOCAL_BROADCAST_PLAYLIST_SAVED_STRING = "com.ElraVia.AnthonyRobbins.Podcast27947.PlaylistManager.broadcast.PLAYLIST_SAVED";	

	/**
	 * Separate preferences file holding only the last status, so other components can read it
	 * through getStatus without a reference to the running service.
	 */
	private static final String SHARED_PREF_FILE_STRING = "com.ElraVia.AnthonyRobbins.Podcast27947.PlaylistManager";
	private static final String SHARED_PREF_STATUS_STRING = "STATUS";	
	
	public static final String ACTION_LOAD = "com.ElraVia.AnthonyRobbins.Podcast27947.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.ElraVia.AnthonyRobbins.Podcast27947.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.ElraVia.AnthonyRobbins.Podcast27947.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.ElraVia.AnthonyRobbins.Podcast27947.PlaylistManager.action.CANCEL";

	public static final String EXTRA_STATUS = "com.ElraVia.AnthonyRobbins.PlaylistManager.extra.STATUS";	
	public static final String EXTRA_FILENAME = "com.ElraVia.AnthonyRobbins.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.ElraVia.AnthonyRobbins.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.ElraVia.AnthonyRobbins.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ElraVia.AnthonyRobbins.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ElraVia.AnthonyRobbins.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ElraVia.AnthonyRobbins.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ElraVia.AnthonyRobbins.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ElraVia.AnthonyRobbins.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;
	
	/**
	 * setStatus keeps this field and the persisted preference in step, and broadcastError reports
	 * this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand on the main thread and read by the worker thread.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so the loaded or expanded playlist outlives this service instance, which stops itself
	 * once its queue is empty. ACTION_EXPAND and ACTION_SAVE both read it.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
/**
 * Creates the service; the name is given to its worker thread.
 */
	public Podcast27947_PlaylistManager() {
		super("Podcast27947_PlaylistManager");
	} //end of ..() constructor

///////////////////////////////////////////////////////////////////////////////
/**
 * loadPlaylist(String, long) loads the specified playlist, waits until the load
 * completes, and returns the playlist loaded if the load was successful, and
 * null if it was not.  A load is no longer successful if it has been cancelled,
 * if there has been an error loading the playlist, or if the saved playlist is
 * older than max_age_millisecs (when that is positive).
 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist result = null;
		loader = new Playlist.Loader();
		if (loader != null) {
			try {
				// Age is measured from the moment the load starts. With the one-day default of
				// 86,400,000 ms, a playlist saved 25 hours earlier is STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if ((loader.isCancelled() == false) && (loader.state != Playlist.Loader.State.FAILED)) {
					// A negative age means the saved timestamp is later than now, and it counts as
					// stale unless the age check is off.
					long ageMillisecs = now - loader.timestampMillis; 
					// A max_age_millisecs of zero or less turns the age check off.
					if ((max_age_millisecs <= 0) || 
						((ageMillisecs >= 0) && (ageMillisecs <= max_age_millisecs))) {
						result = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				} //if loading was successful
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		} //if loader instantiated
		
		return result;
	} // End of loadPlaylist() method //////////////////////////////////////////
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
	    PlaylistStatus result = PlaylistStatus.UNKNOWN;
	    
	    SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_FILE_STRING, 
	    													Context.MODE_PRIVATE);
	    if ((sp != null) && 
	    	(sp.contains(SHARED_PREF_STATUS_STRING))) {
	        result = PlaylistStatus.valueOf (sp.getString(
	        						SHARED_PREF_STATUS_STRING, PlaylistStatus.UNKNOWN.name()));
	    }
	    
	    return result;
	} // End of getStatus(ContexWrapper) method ////////////////////////////
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

/**
 * savePlaylist(Playlist, String) saves the specified playlist to the named file,
 * waits until the save completes, and broadcasts either that the playlist was
 * saved or that there was an error saving it.
 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or a null or empty filename skips the write and ends in ERROR_SAVING.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.Loader(playlist);
			try {
				if (loader != null) {
					loader.state = Playlist.Loader.State.SAVING;
					DataOutputStream dos = null;
					try { //XXX TODO Stop saving if cancelled.
						dos = new DataOutputStream(
								new BufferedOutputStream(
									openFileOutput(
											filename, MODE_PRIVATE)));
						loader.write(dos);
						loader.state = (dos != null) ? 
								   Playlist.Loader.State.SAVED : 
								   Playlist.Loader.State.FAILED;
					}
					catch (IOException ioe) {
						loader.state = Playlist.Loader.State.FAILED;
						throw ioe;
					}
					finally {
						if (dos != null) {
							try {
								dos.flush();
							}
							finally {
								dos.close();
							}
						}
					}
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(LOCAL_BROADCAST_PLAYLIST_SAVED_STRING);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				} //if loader instantiated
				// Returning here skips the error status and error broadcast below. It is reached
				// only when no IOException was thrown.
				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		// Reached on invalid arguments or on any IOException while opening, writing, flushing or
		// closing.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	} // End of savePlaylist() method //////////////////////////////////////////
	
	/**
	 * commit() writes synchronously, so the stored status is current before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sp = getSharedPreferences(SHARED_PREF_FILE_STRING, 
													Context.MODE_PRIVATE);
        if (sp != null) {
	         SharedPreferences.Editor spEditor = sp.edit();
	         if (spEditor != null) {
	        	 spEditor.putString(SHARED_PREF_STATUS_STRING, status.name());
	
	        	 spEditor.commit();
	         }
        }
	} // End of setStatus(PlaylistStatus) method ////////////////////////////////////////

	private void broadcastError(String filename,
								String playlist_id) {
		Intent broadcast = new Intent();
		broadcast.setAction(LOCAL_BROADCAST_ERROR_STRING);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers must call setStatus before
		// broadcastError.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) 
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null) 
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);		
		sendBroadcast(broadcast);
	} // End of broadcastError(String, String) method //////////////////
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	} // End of isExpanding(ContextWrapper) method ///////////////////////////////
	
	/**
	 * Both checks read the persisted status, so they work from any component holding a
	 * ContextWrapper.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || 
			   (status == PlaylistStatus.EXPANDING);
	} // End of isLoadingOrExpanding(ContexWrapper) method ////////////////////////
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || 
			   (status == PlaylistStatus.EXPANDING);
	} // End of isSavingOrExpanding(ContexWrapper) method ////////////////////////
	
	@Override
	public void onCreate() {
		super.onCreate();
	} // End of onCreate() method ///////////////////////////////////////////
	
	@Override
	public void onDestroy() {
		// A loader is marked cancelled only when it is loading or saving, and not while the
		// service status is SAVING.
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) &&
			((loader.state == Playlist.Loader.State.LOADING) ||
			 (loader.state == Playlist.Loader.State.SAVING))) 
			loader.state = Playlist.Loader.State.CANCELLED;
		if ((expander != null) &&
			((expander.state == Playlist.Expander.State.CREATED) ||
			 (expander.state == Playlist.Expander.State.EXPANDING))) 
			expander.cancel();
		super.onDestroy();
	} // End of onDestroy() method /////////////////////////////////////////////

	/**
	 * onHandleIntent(Intent) is called on a worker thread to deliver each  
	 * newly queued intent that was delivered to onStartCommand(Intent, int, int).  
	 * Upon returning from this method, the IntentService will stop itself when 
	 * there are no more queued requests pending. 
	 *  
	 *       @param workIntent The new intent to be processed.
	 */
		@Override
		protected void onHandleIntent(Intent workIntent) {
			Playlist playlistResult = null;
			if (workIntent != null) {
				final String action = workIntent.getAction();
				
				if (ACTION_LOAD.equals(action)) {
					// Persisted before the load begins so isLoadingOrExpanding reports true for
					// the whole load.
					setStatus(PlaylistStatus.LOADING);
					
					String filename = 
							workIntent.getStringExtra(
									EXTRA_FILENAME);
					
					// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. This is used when the intent
					// has no max-age extra, and it fits in an int before widening.
					long default_max_age_millisecs = 24 * 60 * 60 * 1000;
					long max_age_millisecs = 
							workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
													default_max_age_millisecs);
					if ((filename != null) && 
						(!"".equals(filename))) {
						playlistResult = loadPlaylist(filename, max_age_millisecs);
						// Cancellation is checked first, so a cancelled request reports
						// CANCELLED_LOADING whatever loadPlaylist returned.
						if (cancelled || ((loader != null) && loader.isCancelled()) ||
								         ((expander != null) && expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						} 
						else if (playlistResult != null) {
							if (playlistResult != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(LOCAL_BROADCAST_PLAYLIST_LOADED_STRING);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast so
								// receivers calling getCurrentPlaylist see the new one.
								currentPlaylist = playlistResult;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						}
						else {
							// The status extra holds whatever loadPlaylist left: STALE, NOT_FOUND
							// or ERROR_LOADING.
							Intent broadcast = new Intent();
							broadcast.setAction(LOCAL_BROADCAST_PLAYLIST_NOT_LOADED_STRING);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} //if filename is non-null and non-empty
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					}
				}
				else if (ACTION_EXPAND.equals(action)) {
					// Persisted first so isExpanding and isLoadingOrExpanding report true during
					// the expansion.
					setStatus(PlaylistStatus.EXPANDING);
					
					Playlist playlist = currentPlaylist;
					if (playlist != null) {
						String playlist_id = playlist.id;
						// Each resource-id extra defaults to 0 when it is absent.
						int playlist_files_res_id =
								workIntent.getIntExtra(EXTRA_FILES_RES_ID, 
										 	   		   0);
						int playlist_titles_res_id =
								workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 
										 	   		   0);
						int playlist_descriptions_res_id =
								workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 
                                					   0);
						int playlist_track_types_res_id =
								workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                					   0);
						String filename = 
								workIntent.getStringExtra(EXTRA_FILENAME);
						// A save needs both the flag and a non-empty filename. A null filename
						// passes this test, and savePlaylist then ends in ERROR_SAVING.
						boolean shouldSaveAfterExpanding = 
								!"".equals(filename) &&
								workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
														   false);
						
						// A cancel that arrived before this request ran skips building entirely.
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlist.id);
						}
						else if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.Expander(playlist.id, 
														  playlist.title);
								if (expander != null) {
									String[] files = 
											resources.getStringArray(
													playlist_files_res_id);
									String[] titles = 
											resources.getStringArray(
													playlist_titles_res_id);
									String[] descriptions = 
											resources.getStringArray(
													playlist_descriptions_res_id);
									String[] track_types =
											resources.getStringArray(
	                                                playlist_track_types_res_id);
									// Header fields are copied from the loaded playlist so the
									// built playlist keeps them.
									expander.baseUrl = playlist.baseUrl;
									expander.imageUrl = playlist.imageUrl;
									expander.author = playlist.author;
									expander.category = playlist.category;
									playlistResult = 
											expander
													.addTracks(files, 
													   titles, 
													   descriptions,
													   track_types)
													.build();
								} 
							} //if resources != null
						}//if end: playlist != null
						
						if ((expander != null) && expander.isCancelled()) { //If the expansion was cancelled
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlist_id);
						}
						else if (playlistResult != null) { //If the playlist exists
							setStatus(PlaylistStatus.EXPANDED);
							if (playlistResult != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(LOCAL_BROADCAST_PLAYLIST_EXPANDED_STRING);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before broadcasting so receivers see the expanded
								// playlist.
								currentPlaylist = playlistResult;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, 
												   playlistResult.id);
								sendBroadcast(broadcast);
							}
							
							// Runs after the EXPANDED broadcast, so the status moves on to SAVING
							// and then SAVED or ERROR_SAVING.
							if (shouldSaveAfterExpanding) {
								savePlaylist(playlistResult, filename);		   			
							}
						} //else playlistResult is not null
						else if (!cancelled) { //playlistResult is null; a cancel was reported above
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlist_id);
						}
					} //if playlist not null
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} //end if expanding 
				else if (ACTION_SAVE.equals(action)) {
					// Set here as well because savePlaylist sets SAVING only when its arguments
					// are valid.
					setStatus(PlaylistStatus.SAVING);
					String filename = 
							workIntent.getStringExtra(
									EXTRA_FILENAME);
					savePlaylist(currentPlaylist, filename);
				} //end if saving
				else if (ACTION_CANCEL.equals(action)) {
					//regular flow through to return implements processing a
					//cancellation.
				}
			} // end if intent
		} // End of onHandleIntent() method ///////////////////////////////////////

/**
 * Runs on the main thread for every start request, before the intent is queued
 * for onHandleIntent(), so a cancellation takes effect at once.
 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each start request arrives, before any earlier request
		// finishes, so a cancel reaches a load or expansion that is already running.
		if ((intent != null) &&
			(ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.Loader.State.CANCELLED;
			if (expander != null) expander.cancel();
			// Stopping leads to onDestroy, which cancels any loader or expander still active.
			stopSelf();
		}
		
		// Every intent, cancel included, is still queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	} // End of onStartCommand() method //////////////////////////////////////
} //End of Podcast27947_PlaylistManager class ////////////////////////////////////////////////////
