/*
 * Runs as an IntentService that handles load, expand and save requests one at a time on a worker
 * thread and reports each outcome with a broadcast. Progress is kept in the volatile status field
 * and mirrored into shared preferences under "STATUS", so readStatus and the isLoading,
 * isExpanding and isSaving helpers can check it from any component, even after a broadcast was
 * missed. The loaded or expanded playlist lives in a static field read through getCurrentPlaylist,
 * and expand and save work on whatever that field holds, so a load or setCurrentPlaylist must come
 * first. Cancel intents are caught in onStartCommand on the main thread, which sets flags on the
 * active loader and expander that the worker checks.
 */
package com.mivorio.dev540217.app696617;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading, expanding and saving of playlists.
 */
public class Audio218234_PlaylistManager extends IntentService {

	// Broadcast intent actions
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev540217.app696617.Audio218234.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app696617.Audio218234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app696617.Audio218234.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev540217.app696617.Audio218234.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev540217.app696617.Audio218234.PlaylistManager.broadcast.ERROR";

	// Intent extras
	static final String EXTRA_FILENAME = "com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Intent actions
	static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev540217.app696617.Audio218234.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev540217.app696617.Audio218234.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev540217.app696617.Audio218234.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev540217.app696617.Audio218234.PlaylistManager.action.CANCEL";

	/**
	 * Preferences file holding the single "STATUS" key written by setStatus and read by
	 * readStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev540217.app696617.Audio218234.PlaylistManager";

	// Current status of the service; it is also stored in the shared preferences
	// so that an activity that subscribes after a broadcast has been issued can
	// still be updated on the status of the service
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Holds the current loaded, expanded or saved playlist
	private static Playlist currentPlaylist;
	// Objects used to manage loading and saving, and expanding
	private volatile Playlist.PlaylistLoader fileIo;
	/**
	 * Kept in fields, with the cancelled flag below, so onStartCommand and onDestroy on the main
	 * thread can reach the objects the worker is using; volatile makes those writes visible across
	 * the two threads.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared in this class, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * The name passed to the superclass names the worker thread that runs onHandleIntent.
	 */
	public Audio218234_PlaylistManager() {
		super("Audio218234_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {

				// Update status
				setStatus(PlaylistStatus.LOADING);

				// Get arguments
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day; a value of
				// 0 or less turns off the staleness check in loadPlaylist.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if(filename != null && !"".equals(filename)) {
				    // Load playlist
				    Playlist playlist = loadPlaylist(filename, maxAge);

				    // If cancelled, notify the activity; if the playlist could not be loaded, report it as not loaded, otherwise broadcast the loaded playlist
				    if(cancelled || 
						(fileIo != null && fileIo.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					    // Cancellation is checked before the null check because a cancelled load
					    // also returns null. The error broadcast carries the filename and the
					    // CANCELLED_LOADING status.
					    setStatus(PlaylistStatus.CANCELLED_LOADING);
					    broadcastError(filename, null);
				    } else if(playlist == null) {
                        // loadPlaylist has already set the status to STALE, NOT_FOUND or
                        // ERROR_LOADING, or left it at LOADING when the loader failed without
                        // throwing. Putting the status in the broadcast lets receivers tell these
                        // cases apart.
                        Intent bIntent = new Intent();
                        bIntent
                                .setAction(ACTION_PLAYLIST_NOT_LOADED);
                        bIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        bIntent.putExtra(EXTRA_STATUS, status.name());
                        bIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(bIntent);
				    } else if(playlist != null){
	                    Intent bIntent = new Intent();
	                    bIntent
	                            .setAction(ACTION_PLAYLIST_LOADED);
                        bIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
	                    // The loaded broadcast carries only the filename, and receivers fetch the
	                    // playlist through getCurrentPlaylist, so the static field must be set
	                    // before the broadcast is sent.
	                    currentPlaylist = playlist;
	                    bIntent.putExtra(EXTRA_FILENAME, filename);
	                    sendBroadcast(bIntent);
				    }
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

				// Update status
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy stops a concurrent setCurrentPlaylist from swapping the playlist
				// partway through expansion.
				final Playlist current = currentPlaylist;
				if (current != null) {
					// Get arguments
					final String playlistId = current.id;
					// Each resource id defaults to 0 when its extra is missing, and getStringArray
					// throws for an id that does not exist, so callers must supply all four ids.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, and savePlaylist then reports
					// ERROR_SAVING for it.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Expand playlist
					Playlist playlist = null;
					// On this early exit playlist stays null and the status becomes
					// CANCELLED_EXPANDING, which the status guard further down uses to avoid
					// sending a second error broadcast.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
					} else {
						Resources res = getResources();
						if (res != null) {
						    // The expander is stored in the field before expand runs so that a
						    // cancel arriving during expansion can stop it.
						    expander = new Playlist.PlaylistExpander(current.id, current.title);
						    if (expander != null) {							
							    String[] files = res.getStringArray(filesId);
							    String[] titles = res.getStringArray(titlesId);
							    String[] descriptions = res.getStringArray(descriptionsId);
							    String[] trackTypes = res.getStringArray(trackTypesId);
                                // Carries playback state over, so the expanded playlist keeps the
                                // repeat mode and shuffle mode of the current one.
                                expander.repeatMode = current.repeatMode;
                                expander.shuffleMode = current.shuffleMode;
							    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						    }
						}
					}
					// If there was an error expanding the playlist or if cancelled,
					// notify the activity, otherwise broadcast the expanded playlist
					// and save it to the filesystem if requested
					if(cancelled || (expander != null && expander.isCancelled())) {
						// This guard skips the broadcast when the early cancel path above has
						// already sent one.
						if (status != PlaylistStatus.CANCELLED_EXPANDING) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else if(playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
	                    if (playlist != null) {
	                        Intent bIntent = new Intent();
	                        bIntent
	                                .setAction(ACTION_PLAYLIST_EXPANDED);
                            bIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
	                        // The expanded broadcast carries only the playlist id, so the static
	                        // field is updated first for receivers to read.
	                        currentPlaylist = playlist;
	                        bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        sendBroadcast(bIntent);
	                    }
	                    // Saving happens after the EXPANDED broadcast, so the status then moves to
	                    // SAVING and then to SAVED or ERROR_SAVING, and a separate saved or error
	                    // broadcast follows.
	                    if(save) {
	                	    savePlaylist(playlist, filename);
	                    }
					}
				} else {
					// There is no current playlist, so the error broadcast carries neither a
					// filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {

				// Update status
				setStatus(PlaylistStatus.SAVING);

				// Get arguments
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Save current playlist to filesystem
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect even
		// while the worker is still busy with an earlier intent. The cancel intent still goes to
		// the superclass and reaches onHandleIntent, which does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(fileIo != null) {
				fileIo.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels any loader or expander that
			// is still active.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left alone, so destroying the service does not
		// abandon the save. Otherwise a loader that is running or pending is marked CANCELLED.
		if(status != PlaylistStatus.SAVING) {
		    if(fileIo != null) {
			    if(fileIo.isRunning() || fileIo.isPending()) {
			        fileIo.state = Playlist.PlaylistLoader.State.CANCELLED;
		        }
		    }
		}
		if(expander != null) {
		    if(expander.isPending() || expander.isRunning()) {			    	
		        expander.cancel();
		    }
		}

		super.onDestroy();
	}

	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving both return true
	 * during an expansion.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		return s == PlaylistStatus.LOADING
		    || s == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		return s == PlaylistStatus.SAVING
			|| s == PlaylistStatus.EXPANDING;
	}

    /**
     * Reads the persisted status rather than the instance field, so it works when the service is
     * not running. It returns UNKNOWN when nothing has been written yet. Only setStatus writes the
     * key, and it always stores an enum name that valueOf accepts.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, 0);
	    
	    if(prefs != null && prefs.contains("STATUS")) {
		    status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
	    return status;
    }

	/**
	 * The field is static, so the service and callers in the same process share one playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * Load the playlist for the specified filename
     * 
     * @param filename The name of the file to load the playlist from
     * @param maxAge The maximum age for the playlist before it become stale. 
     * @return The playlist object or null if it is stale or could not be loaded
     */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns null when the load is cancelled, fails, is stale or throws; only a fresh load
		// returns a playlist.
		Playlist playlist = null;
		Context ctx = this;
        fileIo = new Playlist.PlaylistLoader();
        if(fileIo != null) {
            try {
                // now is taken before the load, so age is measured from when the request started.
                // For example, with a maxAge of 86,400,000 and a timestamp 90,000,000 ms before
                // now, age is greater than maxAge and the result is STALE. A timestamp later than
                // now gives a negative age, which also counts as stale.
                long now = System.currentTimeMillis();
                fileIo.load(ctx, filename);
                // A cancelled or failed load leaves the status unchanged and returns null.
                if(!fileIo.isCancelled() && !fileIo.hasFailed()) {
                    long age = now - fileIo.timestamp;
                    if(maxAge > 0 
                    && (age < 0 || age > maxAge)) {
                    	setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileIo.getPlaylist(ctx);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
            	// FileNotFoundException is a subclass of IOException, so it has to be caught first
            	// to be reported as NOT_FOUND.
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
		return playlist;
	}

	/**
	 * A null playlist or an empty filename falls straight through to ERROR_SAVING. A successful
	 * save returns early, while an IOException falls through to the same error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Context ctx = this;
		if (playlist != null 
			&& (filename != null && !"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// A new loader wraps the playlist and replaces the fileIo field, so any earlier loader
			// can no longer be reached by a cancel.
			fileIo = new Playlist.PlaylistLoader(playlist);
			if (fileIo == null) {
				return;
			}
			try {
				fileIo.save(ctx, filename);
				setStatus(PlaylistStatus.SAVED);
		        // Broadcast event to let other components know the playlist has been saved
		        Intent bIntent = new Intent();
		        bIntent
		                .setAction(ACTION_PLAYLIST_SAVED);
                bIntent
                        .addCategory(Intent.CATEGORY_DEFAULT);
		        bIntent.putExtra(EXTRA_FILENAME, filename);
	            sendBroadcast(bIntent);
	            return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows,
	 * and a receiver that calls readStatus sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
	    
	    if(prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
		    
		    if(editor != null) {
		    	editor.putString("STATUS", status.name());
		    	editor.commit();
		    }
	    }
	}

	/**
	 * The error broadcast always carries the current status, and adds the filename or playlist id
	 * only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent bIntent = new Intent();
        bIntent
                .setAction(ACTION_PLAYLIST_ERROR);
        bIntent
                .addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            bIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(bIntent);
	}
}
