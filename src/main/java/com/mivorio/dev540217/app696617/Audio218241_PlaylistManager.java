package com.mivorio.dev540217.app696617;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on a single worker thread. The status is stored in shared
 * preferences so the static getters can report it without a service instance.
 */
public class Audio218241_PlaylistManager extends IntentService {
    
    private static final String TAG = "PlaylistManager";
    private static final String PACKAGE_NAME = "com.mivorio.dev540217.app696617";
    
    // Intent actions
    public static final String ACTION_LOAD = PACKAGE_NAME +".Audio218241."+ TAG +".action.LOAD";
    public static final String ACTION_SAVE = PACKAGE_NAME +".Audio218241."+ TAG +".action.SAVE";
    public static final String ACTION_EXPAND = PACKAGE_NAME +".Audio218241."+ TAG +".action.EXPAND";
    public static final String ACTION_CANCEL = PACKAGE_NAME +".Audio218241."+ TAG +".action.CANCEL";
    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME +".Audio218241."+ TAG +".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME +".Audio218241."+ TAG +".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME +".Audio218241."+ TAG +".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME +".Audio218241."+ TAG +".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = PACKAGE_NAME +".Audio218241."+ TAG +".broadcast.ERROR";
    // App extras
    public static final String EXTRA_FILENAME = PACKAGE_NAME + "."+ TAG +".extra.FILENAME";
    public static final String EXTRA_MAX_AGE = PACKAGE_NAME + "."+ TAG +".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + "."+ TAG +".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + "."+ TAG +".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + "."+ TAG +".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + "."+ TAG +".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + "."+ TAG +".extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = PACKAGE_NAME + "."+ TAG +".extra.STATUS";
    public static final String EXTRA_SAVE = PACKAGE_NAME + "."+ TAG +".extra.SAVE_AFTER_EXPANDING";
    
    private static final String PREFS_NAME = PACKAGE_NAME +".Audio218241."+ TAG;
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * This is shared by all activities through getPlaylist/setPlaylist. The worker thread replaces
     * it after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader storage = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Audio218241_PlaylistManager() {
    	
        // The name is given to the IntentService worker thread.
        super("Audio218241_PlaylistManager");
    }

    /**
     * Get the current playlist object. Note: This playlist is shared among all activities.
     * 
     * @return Playlist object.
     */
    static Playlist getPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Get the current playlist status.
     * 
     * @return PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	// If no status was ever stored, this returns UNKNOWN. A stored name must match a
    	// PlaylistStatus constant, or valueOf throws, so renaming a constant breaks statuses that
    	// were already saved.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, 0);
    	if ((preferences != null) && preferences.contains(PREF_STATUS)) {
    		String statusName = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusName);
    	}
    	return status;
    }

    /**
     * Set the playlist object. Note: This playlist is shared among all activities.
     * 
     * @param playlist Playlist object.
     */
    static void setPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Is the PlaylistManager currently expanding a playlist?
     * 
     * @return True if it is currently acting on a request to expand a playlist,
     * otherwise false.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Is the PlaylistManager currently loading a playlist?
     * 
     * @return True if it is currently acting on a request to load a playlist,
     * otherwise false. Note expanding a playlist overrules loading.
     */
    static boolean isLoading(ContextWrapper context) {
    	// A playlist that is being expanded also counts as loading.
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING)
    			|| (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Is the PlaylistManager currently saving a playlist?
     * 
     * @return True if it is currently acting on a request to save a playlist,
     * otherwise false. Note expanding a playlist overrules saving.
     */
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING)
    			|| (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Load a previously saved playlist from a private internal storage file.
     * 
     * @param fileName Filename of the internal storage file from which to load the playlist.
     * @param maxAge The maximum age, measured in milliseconds, of a playlist that can be considered
     * valid. If a playlist is older than this value, it will be treated as if it does not exist.
     * @return Playlist Playlist object as loaded from the given filename, otherwise null on error.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
    	Playlist playlist = null;
    	storage = new Playlist.PlaylistLoader();
    	if (storage != null) {
			try {
				long now = System.currentTimeMillis();
				// Only the header is read first, so the age check can reject a stale file before
				// the whole playlist is read.
				storage.load(this, fileName);
				boolean stopped = storage.isCancelled();
				boolean failed = storage.hasFailed();
				// A cancelled or failed header read returns null without a new status, so the
				// status stays whatever the caller set (LOADING).
				if (!stopped && !failed) {
					long age = now - storage.timestamp;
					// A maxAge of zero or less disables the age check. A negative age means the
					// timestamp is in the future, and that counts as stale. For example, with
					// maxAge 86400000 (24 h), a file written 25 h ago is STALE and null is
					// returned.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
    }
    
    /**
     * Save a Playlist to a private internal storage file.
     * 
     * @param playlist Playlist to save to storage.
     * @param fileName Filename of the internal storage file to which to save the playlist.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	// Sanity checks
    	if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		// A null file name leaves EXTRA_FILENAME off the error broadcast.
    		broadcastError(fileName, null);
    		return;
    	}
    	// SAVING must be set before writing, so that onDestroy does not mark the loader cancelled
    	// during the write.
    	setStatus(PlaylistStatus.SAVING);
    	storage = new Playlist.PlaylistLoader(playlist);
    	if (storage != null) {
			try {
				storage.save(this, fileName);
				// The saved broadcast is sent only after write returns without an exception.
				setStatus(PlaylistStatus.SAVED);
				
		        Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		        sendBroadcast(broadcastIntent);

			} catch (IOException e) {
				e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_SAVING);
	    		broadcastError(fileName, null);
			}
    	}
    }
    
    /**
     * The field is updated first because broadcastError reads it. commit() writes synchronously,
     * so getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(PREF_STATUS, newStatus.name());
    			editor.commit();
    		}
    	}
    }
    
    private void broadcastError(String fileName, String playlistId) {
        Intent brcastIntent = new Intent();
        brcastIntent.setAction(BROADCAST_ERROR);
        brcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The reported status is the current field, so callers set the status before calling this.
        brcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) brcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) brcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(brcastIntent);
    }
    
    @Override
    public void onCreate() {
    	
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
		// A save that is in progress is left to finish. A load or an expand is cancelled.
		if ((status != PlaylistStatus.SAVING) && (storage != null)
				&& (storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	
            	// Every action sets its status before doing any work, so isLoading and the other
            	// getters reflect the request straight away.
            	setStatus(PlaylistStatus.LOADING);
            	
            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// The default maximum age is 86400000 ms, which is 24 hours.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

            	if ((fileName == null) || "".equals(fileName)) {
    	    		setStatus(PlaylistStatus.ERROR_LOADING);
    	    		broadcastError(fileName, null);
            	} else {
            		// Create a playlist from the stored file...
            		Playlist playlist = loadPlaylist(fileName, maxAge);
            	
                	// Cancellation is checked before the null result, because a cancelled load
                	// also returns null. It is reported as BROADCAST_ERROR, not NOT_LOADED.
                	if (cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(fileName, null);
                	} else if (playlist == null) {
            			Intent brcastIntent = new Intent();
            			brcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            			brcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        brcastIntent.putExtra(EXTRA_STATUS, status.name());
                        brcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(brcastIntent);
                	} else if (playlist != null) {
	            		Intent brcastIntent = new Intent();
	                	brcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                	brcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		// The shared playlist is replaced before the broadcast, so receivers
	            		// calling getPlaylist get the new one.
	            		currentPlaylist = playlist;
 		                brcastIntent.putExtra(EXTRA_FILENAME, fileName);
	                    sendBroadcast(brcastIntent);
            		}
            	} 
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = currentPlaylist;
            	// Expanding always works on the shared playlist. If there is none, ERROR_EXPANDING
            	// is sent with no extras.
            	if (playlist != null) {
            		String playlistId = playlist.id;
	            	// The caller must supply all four ids. The default 0 is not a valid resource
	            	// id, and getStringArray throws Resources.NotFoundException for it.
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsRedId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	
	            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
	            	// An empty file name turns saving off. A missing name still passes here, and
	            	// savePlaylist then reports ERROR_SAVING.
	            	boolean saveAfter = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE, false);
	            	
	            	
	            	Playlist expandedPlaylist = null;
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlist.id);
                	} else if (playlist != null) {
	    				Resources res = getResources();
	    				if (res != null) {
	    					// Create a new PlaylistExpander...
	    					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	        		        if (expander != null) {
	        		        	final String[] files = res.getStringArray(filesResId);
	        					final String[] titles = res.getStringArray(titlesResId);
	        					final String[] descriptions = res.getStringArray(descriptionsRedId);
	        					final String[] trackTypes = res.getStringArray(trackTypesResId);
	        		        	
	        		        	Playlist.PlaylistExpander activeExpander = expander;
	        		        	activeExpander.description = playlist.description;
	        		        	activeExpander.imageUrl = playlist.imageUrl;
	        		        	activeExpander.author = playlist.author;
	        		        	activeExpander.copyright = playlist.copyright;
	        		        	expandedPlaylist = activeExpander.expand(files, titles, descriptions, trackTypes)
	    		        				.build();
		        		    }
		            	}
                	}
                	
	            	// Cancellation takes precedence over any expanded result.
	            	if (status == PlaylistStatus.CANCELLED_EXPANDING) {
	            		// The cancellation has already been reported.
	            	} else if ((expander != null) && expander.isCancelled()) {
	            		// Broadcast cancellation if necessary.
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
		            } else if (expandedPlaylist != null) {
		            	setStatus(PlaylistStatus.EXPANDED);
			            // Broadcast success if necessary.
	            		if (expandedPlaylist != null) {
		            		Intent brcastIntent = new Intent();
		                	brcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                	brcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                	// The shared playlist is replaced before the broadcast, so receivers
		                	// calling getPlaylist see the expanded one.
		                	currentPlaylist = expandedPlaylist;
		                	brcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		                    sendBroadcast(brcastIntent);
	            		}
			            // Save a copy if necessary.
			            if (saveAfter) {
			            	// The status then moves from EXPANDED to SAVING and then to SAVED or
			            	// ERROR_SAVING.
			            	savePlaylist(expandedPlaylist, fileName);
			            }
		            } else {
		            	// Broadcast failure if necessary.
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
		            }
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Save the playlist to a file in the application's private area. 
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// No processing required.
            }
        }
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	
	    String action = null;
	    if (intent != null) {
	    	action = intent.getAction();
	    }
        // CANCEL is handled here on the main thread, because onHandleIntent would queue it behind
        // the request that is running. By the time it reaches onHandleIntent, there is nothing
        // left to do.
        if (ACTION_CANCEL.equals(action)) {
            // Stop loading
            cancelled = true;
	    	if (storage != null) storage.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();  // Stop the service
        }
		return super.onStartCommand(intent, flags, startId);
	}

}
