package com.mivorio.dev540217.app696617;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. Status is
 * mirrored into shared preferences so other components can read it through the static getters
 * without binding.
 */
public class Audio218240_PlaylistManager extends IntentService {

	/**
	 * Static so the playlist outlives the service instance. LOAD and EXPAND replace it, and SAVE
	 * writes whatever it holds at that moment.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private volatile Playlist.PlaylistLoader playlistFile = null;
	/**
	 * Set only by a CANCEL intent and never reset here, so it holds for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	/** 
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public Audio218240_PlaylistManager() {
		super("Audio218240_PlaylistManager");
	}

	// static accessor methods for the playlist created when loaded
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}

	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs) {
		Playlist loadedPlaylist = null;
		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null) {
			try {
				// Captured before load(), so the age is measured from when reading started.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled or failed load that throws nothing leaves status at LOADING and
				// returns null.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.timestamp;
					// A max age of zero or less accepts any age. A negative age (timestamp after
					// now) counts as stale. Example: max 86,400,000 and timestamp 90,000,000 ms
					// before now gives STALE and null.
					if (maxPlaylistAgeMillisecs <= 0 || (age >= 0 && age <= maxPlaylistAgeMillisecs)) {
						loadedPlaylist = playlistFile.getPlaylist(this);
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

		return loadedPlaylist;
	}

	private void savePlaylist(Playlist p, String filename) {
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING with an error broadcast.
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile  = new Playlist.PlaylistLoader(p);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intentSaved = new Intent();
				intentSaved.setAction("com.mivorio.dev540217.app696617.Audio218240.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
				intentSaved.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intentSaved);
				// Returning here skips the error status below, which only the precondition failure
				// and the IOException reach.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes before returning, so getStatus in another component sees the new value once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus statusIn) {
		status = statusIn;
		// save the status in the application's preferences
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app696617.Audio218240.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", statusIn.name());
				editor.commit();
			}
		}
	}

	/**
	 * STATUS carries the current field, so setStatus must come first. Filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev540217.app696617.Audio218240.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}

	// static methods to get the status from the preferences
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev540217.app696617.Audio218240.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// The stored name must match a PlaylistStatus constant, or valueOf throws
			// IllegalArgumentException.
			playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
    public void onDestroy() {
		// A save in SAVING status is left to finish, while reads and other writes are cancelled.
		// Expansion is cancelled regardless of status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) { 
				playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) { 
			playlistExpander.cancel();
		}
		super.onDestroy();
    }


	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if ("com.mivorio.dev540217.app696617.Audio218240.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
			// Defaults to one day (86,400,000 ms) when absent. Pass 0 or less to accept any age.
			final long maxPlaylistAgeMillisecs = intent.getLongExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

			Playlist p = null;
			// only load the playlist if a filename was specified
			if (filename != null && !"".equals(filename)) {
				p = loadPlaylist(filename, maxPlaylistAgeMillisecs);

				// Any of the three cancellation signals gives CANCELLED_LOADING, even when a
				// playlist was read.
				if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
					if (p != null) {
						// if loaded and not cancelled, set the static playlist and broadcast its loaded event
						if (p != null) {
							Intent intentLoaded = new Intent();
							intentLoaded.setAction("com.mivorio.dev540217.app696617.Audio218240.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = p;
							intentLoaded.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(intentLoaded);
						}
					} else {
						// failed to load a playlist, send not loaded broadcast
						Intent intentNotLoaded = new Intent();
						intentNotLoaded.setAction("com.mivorio.dev540217.app696617.Audio218240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING when the loader stopped without an exception.
						intentNotLoaded.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS", status.name());
						intentNotLoaded.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(intentNotLoaded);
					}
				} else {
					// cancelled while loading
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}

		} else if ("com.mivorio.dev540217.app696617.Audio218240.PlaylistManager.action.EXPAND".equals(action)) {

			// set the status to ensure it is always correct
			setStatus(PlaylistStatus.EXPANDING);

			Playlist p = null;
			// expand the currently loaded playlist
			final Playlist loadedPlaylist = Audio218240_PlaylistManager.loadedPlaylist;
			// check the playlist has actually been loaded
			if (loadedPlaylist != null) {

				// Kept so error broadcasts after expansion report the id of the source playlist.
				final String loadedPlaylistId = loadedPlaylist.id;
				// get the intent extras with details of how to expand the playlist
				final int filesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				// optional way to save a playlist after expanding it
				final String filename = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
				// A null filename passes this check. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean shouldSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else {
					if (loadedPlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							// create a playlist expander object and hold a reference while expanding, in case the status is checked or it is cancelled
							playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							if (playlistExpander != null) {
								// get the arrays from the string resources
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);

								// expand the playlist
								Playlist.PlaylistExpander expander = playlistExpander;
								// Copied onto the expander so the result keeps the source's description.
								expander.description = loadedPlaylist.description;
								p = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}

				// A cancelled expander reports CANCELLED_EXPANDING even if expand returned a
				// playlist, and the static playlist is not replaced.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				} else {
					if (p != null) {
						// if loaded and not cancelled, set the static playlist and broadcast its expanded event 
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							Intent intentExpanded = new Intent();
							intentExpanded.setAction("com.mivorio.dev540217.app696617.Audio218240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before sending, so PLAYLIST_EXPANDED receivers get the new
							// playlist from getLoadedPlaylist.
							Audio218240_PlaylistManager.loadedPlaylist = p;
							intentExpanded.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID", p.id);
							sendBroadcast(intentExpanded);
						}
						// Runs after the expanded broadcast, so status moves EXPANDED, SAVING,
						// then SAVED or ERROR_SAVING.
						if (shouldSaveAfterExpanding) {
							// save the expanded playlist
							savePlaylist(p, filename);
						}
					} else {
						// failed to expand the playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				}
			} else {
				// failed to expand the playlist
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}

		} else if ("com.mivorio.dev540217.app696617.Audio218240.PlaylistManager.action.SAVE".equals(action)) {

			// Set before the extra is read. savePlaylist sets it again, then replaces it with
			// SAVED or ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
			// save the currently loaded playlist
			savePlaylist(loadedPlaylist, filename);

		} else if ("com.mivorio.dev540217.app696617.Audio218240.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here on the main thread because queued intents run one at a time. A CANCEL
		// waiting behind a running load would only arrive after that load finished.
		if (intent != null && "com.mivorio.dev540217.app696617.Audio218240.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// set the cancelled flag
			cancelled = true;

			// cancel a load in progress
			if (playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;

			// cancel an expand in progress
			if (playlistExpander != null) playlistExpander.cancel();

			// stop this service
			stopSelf();
		}
		// CANCEL is still queued through super, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

}
