package com.mivorio.dev540217.app696617;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev540217.app696617.Playlist.PlaylistExpander;
import com.mivorio.dev540217.app696617.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand on the main thread, which is why the loader, expander, flag and status fields
 * are volatile.
 */
public class Audio218231_PlaylistManager extends IntentService {
	//---------------------------------------------------------------------------
	/** Extra for LOAD, EXPAND, SAVE. The name of the playlist file */
	public static final String EXTRA_FILENAME = "com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME";
	/** Extra for LOAD. If playlist is older than this, don't load. */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	/** Extra for EXPAND. Id of the string array resource that has the files */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID";	
	/** Extra for EXPAND. Id of the string array resource that has the Titles*/
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID";	
	/** Extra for EXPAND. Id of the string array resource that has the Descriptions*/
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
	/** Extra for EXPAND. Id of the string array resource that has the trackTypes*/
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	/** Extra for EXPAND. Save playlist to file after expansion*/
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	/** Extra for PLAYLIST_NOT_LOADED and ERROR. String representation of a {@link PlaylistStatus} enum*/
	public static final String EXTRA_STATUS = "com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS";	
	/** Extra for ERROR and PLAYLIST_EXPANDED: The id of the playlist. */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID";	
	
	//---------------------------------------------------------------------------
	public static final String ACTION_PREFIX = "com.mivorio.dev540217.app696617.Audio218231.PlaylistManager.action.";
	/** Load a playlist to the singleton {@link #currentPlaylist}. Takes {@link #EXTRA_FILENAME} and {@link #EXTRA_MAX_AGE_MILLISECS}*/
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	/** Expand a playlist  to the singleton {@link #currentPlaylist}. Takes {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID}, and {@link #EXTRA_TRACK_TYPES_RES_ID}*/
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";	
	/** Save a playlist from the singleton {@link #currentPlaylist} to a file. Takes {@link #EXTRA_FILENAME}*/
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";	
	/** Cancel current load, save, or expansion operation */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";		
	
	//---------------------------------------------------------------------------
	public static final String BROADCAST_PREFIX = "com.mivorio.dev540217.app696617.Audio218231.PlaylistManager.broadcast.";
	/** Broadcast received when playlist is succesfully loaded. The playlist will be in  {@link #currentPlaylist}. */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";		
	/** Broadcast received when the playlist file could not be loaded, e.g. missing or too old. Carries {@link #EXTRA_STATUS}. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";		
	/** Broadcast received when playlist is succesfully expanded. The playlist will be in  {@link #currentPlaylist}. */
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";			
	/** Broadcast received when playlist is succesfully saved. */
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";		
	/** Broadcast received when an error occurs */
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	//---------------------------------------------------------------------------	
	/** 
	 * The playlist that has been loaded or expanded and should be treated as the "current" one
	 * All users should check this for null prior to use and not assume that it isn't null. The service starts asynchronously so it's possible
	 * that a load or expand action was requested but isn't complete.
	 */
	private static Playlist currentPlaylist = null;    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Allow client to check for expansion copying
	 */
	static boolean isExpanding(ContextWrapper context) {
		return  getStatus(context) == PlaylistStatus.EXPANDING;
	}
   
	/**
	 * Quick check of loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return  status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Quick check of saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return  status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}
		
	/**
	 * Check the status of startup processing. Static so the other classes can use it.
	 * @param context	Activity or Service in order to use getSharedPreferences.
	 * @return the stored status, or UNKNOWN if none was stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences name and the "STATUS" key must match those in setStatus, or readers only
		// ever see UNKNOWN.
		SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev540217.app696617.Audio218231.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				// valueOf needs the stored string to be an exact PlaylistStatus name, as setStatus
				// writes it.
				status = PlaylistStatus.valueOf( sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	//---------------------------------------------------------------------------
	/**
	 * Load the saved playlist file
	 * @param playlistFileName	Name of the file
	 * @param maxAgeMillis		Maximum age. Older than this, don't use. 
	 * @return	The playlist. Null means either file didn't exist, was busted, or was too old
	 */
	private Playlist loadPlaylistFile(String playlistFileName, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the field rather than a local so onStartCommand and onDestroy can cancel it
		// while load() runs.
		playlistLoader = new PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// The time is taken before load(), so age is measured from when the load began.
				// E.g. a timestamp of 1,000 and a now of 86,401,001 give a diff of 86,400,000,
				// which is not over a one-day limit.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, playlistFileName);
				
				// did it load and is it not too old?
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long diff = now - playlistLoader.timestamp;
					// A maxAgeMillis of zero or less turns the age check off. A negative diff
					// means the saved timestamp is in the future, and that is treated as stale
					// too.
					if ((maxAgeMillis > 0) && ((diff < 0) || (diff > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} 
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Set the status
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds this instance's broadcasts; the preferences copy feeds the static
		// getStatus checks.
		this.status = status;

		// save it in shared preferences
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev540217.app696617.Audio218231.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null){
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so the stored status is in place before any
				// broadcast that follows.
				editor.commit();
			}
		}	
	}
	
   /**
	* Broadcast a message that there was an error. Keep it simple. Pass the playlist filename that had the error.
	* @param playlistFilename	Name of the file with playlist data. NULL for not filename action
	* @param playlistId			Id of the playlist. NULL for not expanding.
	*/
	private void broadcastError(String playlistFilename, String playlistId) {
	   Intent newintent = new Intent();   
	   newintent.setAction(BROADCAST_ERROR);
	   newintent.addCategory(Intent.CATEGORY_DEFAULT);
	   
	   // Reads the status field, so callers set the status first and the receiver gets the reason
	   // for the error.
	   newintent.putExtra(EXTRA_STATUS, status.name() );
	   if (playlistFilename != null) newintent.putExtra(EXTRA_FILENAME, playlistFilename);
	   if (playlistId != null) 	 newintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	      
	   this.sendBroadcast(newintent);		
	}
	
	/**
	 * Loader used for the current load or save of the playlist file.
	 */
	volatile private PlaylistLoader playlistLoader = null;
	
	/**
	 * Expander used for the current expansion.
	 */
	volatile private PlaylistExpander playlistExpander = null;
	

	/** 
	 * Flag for someone in the outside world to cancel the service
	 *  */
	volatile private boolean cancelled;
	
	/**
	 * The current status of the Service.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	//---------------------------------------------------------------------------
	// Service Overrides
	public Audio218231_PlaylistManager() {
		// The name is used for the worker thread.
		super("Audio218231_PlaylistManager");
	}

	@Override
	public void onCreate() {
	 super.onCreate();
	}

	
	/**
	 * Called by the arch when the service is no longer used and is being destroyed.
	 */
	@Override
	public void onDestroy(){
		// Unless saving, stop a running loader
        if (status != PlaylistStatus.SAVING &&
        	playlistLoader != null)	{        	       	
        	// Only a pending or running loader is marked cancelled, and a SAVING status skips this
        	// so a save can finish.
        	if (playlistLoader.isRunning() ||	
        		playlistLoader.isPending()) {
               	// we can cancel it
              	playlistLoader.state = PlaylistLoader.State.CANCELLED;      		
        	} 
        }
        
        // Cancel the expanders thread!
		if (playlistExpander != null) {
        	if (playlistExpander.isRunning()|| playlistExpander.isPending()) {
        		playlistExpander.cancel();
        	}
		}
      
        // Chain to parent class
		super.onDestroy();
	} 

	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);			
		      	String playlistFileName =  intent.getStringExtra(EXTRA_FILENAME);	
		      	// The default of 1000 * 60 * 60 * 24 is 86,400,000 ms, one day.
		      	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24 );
		      	
				// A missing or empty filename fails at once with ERROR_LOADING, without touching
				// the file system.
				if (playlistFileName == null || "".equals(playlistFileName)) {			
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				} else {
					Playlist p = loadPlaylistFile(playlistFileName, maxAgeMillis);
					// Cancellation is checked before the result, so a cancel wins even when a
					// playlist was loaded, and currentPlaylist is then left unchanged.
					if (cancelled || 
						(playlistLoader != null && playlistLoader.isCancelled()) || 
						(playlistExpander != null && playlistExpander.isCancelled()) ) {
						// I guess we cancelled. what's the point of putting up a bunch of warnings. The user who turned us on is responding
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);						
					} else if (p != null) {
						// broadcast the loaded notice to anyone interested
						if (p != null) {
						   Intent newintent = new Intent();   
						   newintent.setAction(BROADCAST_PLAYLIST_LOADED);
						   newintent.addCategory(Intent.CATEGORY_DEFAULT);
						   // Set before sendBroadcast so receivers already find the new playlist
						   // in currentPlaylist.
						   currentPlaylist = p;
						   newintent.putExtra(EXTRA_FILENAME, playlistFileName);						   
						   this.sendBroadcast(newintent);			
						}
					} else {
						// not good at all. File wasn't found, was too old, or failed to load.
						Intent newintent = new Intent();   
						newintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						newintent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is NOT_FOUND, STALE or ERROR_LOADING from loadPlaylistFile,
						// or still LOADING if the loader failed without throwing.
						newintent.putExtra(EXTRA_STATUS, status.name() );
						newintent.putExtra(EXTRA_FILENAME, playlistFileName);
						this.sendBroadcast(newintent);					
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This is the expander action.
				Playlist playlist = null;
				// Expansion works from whatever LOAD left in currentPlaylist. With none, it ends
				// in ERROR_EXPANDING and an error broadcast with no id.
				Playlist rootPlaylist = currentPlaylist;
								
		      	if (rootPlaylist != null) {
		      		// Captured before expansion so the error broadcasts name the root playlist.
		      		final String playlistId = rootPlaylist.id;
		      		// All four ids must be supplied, because the 0 default is not a valid resource
		      		// id and getStringArray throws for it.
		      		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		      		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		      		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
		      		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);		      	  		   		      	
		      		final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
		      		// An empty filename turns saving off. A null filename does not, and the later
		      		// save then fails with ERROR_SAVING.
		      		final boolean save = !("".equals(playlistFileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		      		
		        	// cancelled is set by CANCEL in onStartCommand, possibly before this intent
		        	// reached the worker thread.
		        	if (cancelled) {
						// we cancelled while setting up to expand. No point putting up a bunch of warnings 
		        		// The user who turned us on is responding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rootPlaylist.id);
		        		
		        	} else if (rootPlaylist != null) {
			        	Resources  r = getResources();
			        	if (r != null) {   		
							// Start expanding
							playlistExpander = new PlaylistExpander(rootPlaylist.id, rootPlaylist.title);
			        	
							if (playlistExpander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);

								// expand this baby
								playlist = playlistExpander.expand( files, titles, descriptions, trackTypes).build();
			        		}
			        	}
		        	}

					// A cancelled expander wins over any result, so a cancelled expansion never
					// replaces currentPlaylist or saves.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported when the cancel was seen before expanding
					} else if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						// we cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// broadcast the expanded notice to anyone interested
						if (playlist != null) {
						   Intent newintent = new Intent();   
						   newintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						   newintent.addCategory(Intent.CATEGORY_DEFAULT);
						   // As with LOAD, currentPlaylist is replaced before the broadcast goes
						   // out.
						   currentPlaylist = playlist;
						   newintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);						   
						   this.sendBroadcast(newintent);			
						}

						// Saving runs after the EXPANDED broadcast, so receivers can see EXPANDED
						// before the file is written.
						if (save) {
							savePlaylist(playlist, playlistFileName);
						}

					} else {
						// some error occurred. Perhaps resource file is wrong?
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);	
					}

		      	} else {
		      		// no playlist to expand
		      		setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);		
		      	}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);				
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist( currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		
		if (intent!= null) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent only gets this intent after
			// the work in progress finishes.
			if (ACTION_CANCEL.equals(action)) {
				// Cancel previous load or expand processes.
				cancelled = true;
				
	        	if (playlistLoader != null) 	{        	        
	              	playlistLoader.state = PlaylistLoader.State.CANCELLED;      		
	        	}	
		        
		        // Cancel the expanders thread!
				if (playlistExpander != null) {
	        		playlistExpander.cancel();
				}

				// stopSelf() with no start id stops the service even with intents still queued.
				stopSelf();
			} 
		}

		// go to onHandled because this is the last thing we do on a cancel
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * Save the playlist to the specified filename
	 * @param playlist	The playlist to save
	 * @param filename	The filename for the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {        
    	// actually save the resulting file. May be bad
		boolean error = true;
		
		// error starts true, so a null playlist, a null or empty filename and an IOException all
		// end in ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so onDestroy sees this loader and the SAVING status keeps it
			// from being cancelled.
			playlistLoader = new PlaylistLoader(playlist);
	        if (playlistLoader != null) {
	        	try {
					playlistLoader.save(this, filename);
					error = false;
					setStatus(PlaylistStatus.SAVED);					
					
					// broadcast the save of the playlist to anyone interested
					   Intent newintent = new Intent();   
					   newintent.setAction(BROADCAST_PLAYLIST_SAVED);
					   newintent.addCategory(Intent.CATEGORY_DEFAULT);
					   
					   newintent.putExtra(EXTRA_FILENAME, filename);	
					   
					   this.sendBroadcast(newintent);					
					   
				} catch (IOException e) {
					error = true;
					e.printStackTrace();
				}
	        }
		}
		
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
