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
 * Background service that loads, expands and saves the current playlist.
 * 
 * It reports its progress through broadcasts and keeps its current status
 * in the shared preferences, so other components can read it at any time.
 */
public class  Audio218242_PlaylistManager extends IntentService {
	// this is the current active playlist
	private static Playlist currentPlaylist;

	// tracks current state of this service
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// loader, if it is running
	private volatile Playlist.PlaylistLoader loader;
	// expander, if it is running
	private volatile Playlist.PlaylistExpander expander;
	// set true when a cancel is seen
	private volatile boolean cancelled;

	// constants for actions that can be sent to this service
	static final String ACTION_LOAD =
			"com.mivorio.dev540217.app696617.Audio218242.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE =
			"com.mivorio.dev540217.app696617.Audio218242.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND =
			"com.mivorio.dev540217.app696617.Audio218242.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL =
			"com.mivorio.dev540217.app696617.Audio218242.PlaylistManager.action.CANCEL";

	// constants for broadcasts that can be sent by this service
	static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev540217.app696617.Audio218242.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev540217.app696617.Audio218242.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev540217.app696617.Audio218242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev540217.app696617.Audio218242.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR =
			"com.mivorio.dev540217.app696617.Audio218242.PlaylistManager.broadcast.ERROR";

	// constants for extras that can be passed with intents sent to this service
	static final String EXTRA_FILENAME =
			"com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS =
			"com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID";

	/** Constructor */
	public Audio218242_PlaylistManager() {
		// The name is given to the IntentService worker thread, which handles queued intents one
		// at a time.
		super("Audio218242_PlaylistManager");
	}

	// Methods to provide ways outside code can check activity of this class

	/**
	 * Static method available to other components to find out the 
	 * current playlist loaded or expanded by this class.
	 */
	static Playlist getCurrentPlaylist() {
		// The playlist is kept in a static field, so it outlives a stopped service while the
		// process lives. Receivers of the loaded and expanded broadcasts read it here.
		return currentPlaylist;
	}

	/** 
	 * Static method to set the current playlist. 
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Static method available to other components to find out 
	 *   this Playlist Manager's current status. 
	 *   This reads the current status
	 * from the shared preferences so it will be correct even if
	 * the service isn't in memory.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// initial value before searching preferences
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// get current status from the shared preferences
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev540217.app696617.Audio218242.PlaylistManager", Context.MODE_PRIVATE);

		// The contains check leaves UNKNOWN when nothing was saved yet. valueOf throws
		// IllegalArgumentException for a stored name that matches no PlaylistStatus constant.
		if ((prefs != null) && prefs.contains("STATUS")) {
			// get the current saved status
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

			// now get the enumerated PlaylistState value that corresponds to the saved status
			result = PlaylistStatus.valueOf(statusName);
		}

		// return whatever result we have 
		return result;
	}

	/**
	 * Static method available to other components to find out 
	 *   if this playlist manager is currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		// The status comes from the shared preferences, not the instance field, so this also works
		// when the service is not running.
		PlaylistStatus status = getStatus(context);

		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}

		return result;
	}

	/** 
	 * Static method available to other components to find out 
	 *   if this playlist manager is currently loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);

		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			result = true;
		}

		return result;
	}

	/** 
	 * Static method available to other components to find out 
	 *   if this playlist manager is currently saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);

		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			result = true;
		}

		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/** Cleanup in our own way when the service truly stops */
	@Override
	public void onDestroy() {
		// stop any loader or expander that is in use,
		//   but leave the loader alone while a save is running
		if (status != PlaylistStatus.SAVING) { 
			// The loader is cancelled by writing its state directly; the running load sees it
			// through isCancelled.
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * When we get an intent, decide its type and deal with it
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// if we were actually sent an intent
		if (intent != null) {
			// get the intent's action and start a related task
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) { // load playlist
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 86400000 ms, that is 24 h (24 × 60 × 60 × 1000).
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// a missing filename can't be loaded
				if ((filename == null) || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					// With a null filename the error broadcast carries no filename extra, only the
					// status.
					this.broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);

					// The cancelled flag and both cancel checks are written by onStartCommand on
					// the main thread while this runs on the worker thread, so the fields are
					// volatile.
					if ((cancelled) || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
						// if the result is not null
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								// send broadcast that the playlist has been loaded
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast goes out, so a
								// receiver calling getCurrentPlaylist sees the new one.
								setCurrentPlaylist(loadedPlaylist);
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(loadedIntent);
							}
						} else { // if the playlist is null (not loaded)
							// send broadcast that the playlist has NOT been loaded
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status sent here is the one loadPlaylist left (STALE, NOT_FOUND
							// or ERROR_LOADING), which tells receivers why nothing was loaded.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(notLoadedIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) { // expand playlist (playlist previously loaded)
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = getCurrentPlaylist();

				if (playlistToExpand != null) {
					Playlist expandedPlaylist = null;
					boolean saveAfterExpansion = false;
					// The id is taken before expanding so that every error broadcast below can
					// name the playlist.
					String notificationPlaylistId = playlistToExpand.id;
					// All four resource ids default to 0, which is not a valid resource, so
					// getStringArray throws unless the caller passes them.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. The save is then attempted and
					// savePlaylist reports ERROR_SAVING.
					if (!"".equals(savedPlaylistFilename)) {
						saveAfterExpansion = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// if we are cancelled
					if (cancelled) { 
						expandedPlaylist = null;
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						// expand the playlist
						if (resources != null) {
							// The expander is kept in a field so onStartCommand and onDestroy can
							// cancel it while expand() blocks this thread.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								String[] filesArray = resources.getStringArray(filesResId);
								String[] titlesArray = resources.getStringArray(titlesResId);
								String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								String[] trackTypesArray = resources.getStringArray(trackTypesResId);

								expander.author = playlistToExpand.author;
								expander.link = playlistToExpand.link;
								expander.imageUrl = playlistToExpand.imageUrl;
								expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}

					// a cancelled expander means the expansion was cancelled
					if ((expander != null) && expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, notificationPlaylistId);
					} else { // we weren't cancelled, so process any results we got
						// if we got a result
						if (expandedPlaylist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one before the
								// broadcast, as in the load path.
								setCurrentPlaylist(expandedPlaylist);
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(expandedIntent);
							}

							// save the expanded playlist if asked to
							if (saveAfterExpansion) {
								// Saving moves the status on to SAVING and then to SAVED or
								// ERROR_SAVING, so EXPANDED does not remain the stored status.
								savePlaylist(expandedPlaylist, savedPlaylistFilename);
							}

							// if we got a null result
						} else { // the expansion failed
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, notificationPlaylistId);
						}
					}
				} else { // there is no playlist to expand
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) { // save current playlist 
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) { 
				// cancelling is handled in onStartCommand
			}
		}
	} // end onHandleIntent method

	/** 
	 * Overridden so a cancel intent is seen at once,
	 * instead of waiting in the queue of IntentService
	 */
	@Override 
	public int onStartCommand(Intent intent, int flags, int startID) {
		// if we can confirm it is an intent to cancel loading/expanding
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// set the cancelled status to true. that will be read in the associated thread
			cancelled = true; 
			// cancel the loader if present
			if (loader != null) {
				// This runs on the main thread, so the worker thread learns of the cancel only
				// through these fields. The cancel intent still goes to the queue through super,
				// where onHandleIntent ignores it.
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			// cancel the expander if present
			if (expander != null) {
				expander.cancel();
			}

			// destroy this service
			stopSelf();
		}

		// handle the intent as normal
		return super.onStartCommand(intent, flags, startID);
	} // end onStartCommand method

	/**
	 * Asks the loader to load the existing playlist.
	 * 
	 * @param loadFilename
	 * @param playlistMaxAgeMilliseconds If this is positive and the playlist file 
	 * is older than this, no playlist is returned.
	 * 
	 * Returns the loaded playlist, or null; the status tells why.
	 */
	private Playlist loadPlaylist(String loadFilename, long playlistMaxAgeMilliseconds) {
		Playlist loadedPlaylist = null;

		// establish the new loader
		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {
			// FileNotFoundException must be caught before IOException, since it is a subclass of
			// it.
			try {
				// The time is taken before opening, so the time spent opening the file does not
				// count toward the playlist's age.
				long nowTime = System.currentTimeMillis();
				// open the playlist file in the loader
				this.loader.load(this, loadFilename);
				// continue only if the loader wasn't cancelled and didn't fail
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// age of the saved playlist in milliseconds
					long playlistAge = nowTime - this.loader.timestamp;

					// skip loading a stale playlist when we are told to
					if ((playlistMaxAgeMilliseconds > 0) && ((playlistAge < 0) || playlistAge > playlistMaxAgeMilliseconds)) {
						// A negative age means the saved time lies in the future, and it counts as
						// stale too. Example: with a maximum of 86400000 and a file saved 90000000
						// ms ago, the age exceeds the limit and nothing is loaded. A maximum of 0
						// or less turns the age check off.
						this.setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) { 
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	} // end loadPlaylist method

	/** save the given playlist with the saveFilename */
	private void savePlaylist(Playlist savePlaylist, String saveFilename) {
		// if the save playlist or filename isn't valid, send error notice
		if ((savePlaylist == null) ||
				(saveFilename == null) || 
				"".equals(saveFilename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(saveFilename, null);
		} else {
			// indicate in preferences that we are saving
			this.setStatus(PlaylistStatus.SAVING);
			// create a loader holding the playlist
			this.loader = new Playlist.PlaylistLoader(savePlaylist);
			if (this.loader == null) {
				// this should never occur!!
				// do NOTHING if we don't have a loader.
				return;
			} else { // we do have a loader
				// The loader field now holds this saving loader. onDestroy leaves it alone while
				// the status is SAVING, so the write can finish.
				try {
					// the loader saves the playlist that it already holds
					this.loader.save(this, saveFilename);
					this.setStatus(PlaylistStatus.SAVED);
					// send broadcast that the playlist has been saved
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedIntent.putExtra(EXTRA_FILENAME, saveFilename);
					sendBroadcast(loadedIntent);
				} catch (IOException e) { // playlist not saved correctly
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(saveFilename, null);
				}
			}
		}
	} // end savePlaylist method

	/* Private method for changing and saving the playlist manager's current state. */
	private void setStatus(PlaylistStatus value) {
		// set this playlist manager's current status
		this.status = value;
		// save the status in the shared preferences
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev540217.app696617.Audio218242.PlaylistManager", Context.MODE_PRIVATE);

		// commit writes at once, so getStatus in other components sees the new value as soon as
		// this returns.
		if (prefs != null) {
			// get the shared preferences editor
			SharedPreferences.Editor prefsEditor = prefs.edit();

			// if this was a valid editor
			if (prefsEditor != null) {
				// put the status in the preferences file
				prefsEditor.putString("STATUS", value.name());

				// commit the preferences changes
				prefsEditor.commit();
			}
		}
	}

	/** Private method for broadcasting the various error conditions */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the current status, so callers must call setStatus before
		// broadcastError.
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}

}
