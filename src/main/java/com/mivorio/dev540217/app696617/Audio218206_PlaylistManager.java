/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. Every step records a PlaylistStatus, both in a field
 * and in shared preferences, so other components can query progress through the static helpers
 * without holding the service. The static currentPlaylist is the hand-off between steps: a
 * successful load or expand replaces it, while expand and save read it, so a load has to finish
 * first. Cancel requests are acted on in onStartCommand on the main thread, which marks the live
 * loader and expander as cancelled while onHandleIntent is still running.
 */
package com.mivorio.dev540217.app696617;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists in the background
 * and broadcasts the results.
 */
public class Audio218206_PlaylistManager extends IntentService {
	/**
	 * Request actions handled in onHandleIntent; CANCEL is acted on at once in onStartCommand
	 * instead.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev540217.app696617.Audio218206.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev540217.app696617.Audio218206.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev540217.app696617.Audio218206.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev540217.app696617.Audio218206.PlaylistManager.action.CANCEL";
	/**
	 * Result broadcast actions; they are private, so receivers have to match these literal
	 * strings.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev540217.app696617.Audio218206.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app696617.Audio218206.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev540217.app696617.Audio218206.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app696617.Audio218206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_ERROR = "com.mivorio.dev540217.app696617.Audio218206.PlaylistManager.broadcast.ERROR";

	/**
	 * Used both as a request extra and to tag result broadcasts with the file they concern.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME";

	/**
	 * String-array resource ids read during expand; an absent extra reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read only when the filename extra is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Zero or negative disables the age check in loadPlaylist; an absent extra means one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Carries the status name in error and not-loaded broadcasts so receivers can tell why.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS";

	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and never cleared, so later load or expand intents queued in this
	 * same service instance also report as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * One preference file shared by setStatus and the static getStatus, so the status outlives the
	 * service instance.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev540217.app696617.Audio218206.PlaylistManager";
	private static final String PLAYLIST_STATUS = "STATUS";

	/**
	 * Holds the loader and expander of the latest job so main-thread cancellation can reach them.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;

	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the persisted status, or UNKNOWN if none has been stored yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Restore status from shared preferences
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so they work from
	 * any context.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The name is used for the worker thread that runs onHandleIntent.
	 */
	public Audio218206_PlaylistManager() {
		super("Audio218206_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel loading or expanding if any are in progress
		//  (but not if we're in the middle of saving so it can complete)
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
			// The loader is cancelled by assigning its state directly; a SAVING status skips this
			// so the write completes.
			storage.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onHandleIntent processes intents in order and would only see
			// the cancel after the running job finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The intent still goes to super below and is queued, but onHandleIntent does
				// nothing for it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisec);
					// Cancellation is checked before the result, so a cancelled load reports an
					// error even if a playlist came back.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader failed without throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// Reached for a missing or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist published by an earlier load or expand.
				Playlist playlist = currentPlaylist;
				String errorPlaylist = null;
				if (playlist != null) {
					// Kept so the error broadcasts below can name the playlist.
					errorPlaylist = playlist.id;
					final int filesArrayRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename also passes this test; the later save then rejects it with
					// ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// Stored in the field so a cancel or onDestroy can reach this expander
							// while expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesArrayRes);
								final String[] titles = resources.getStringArray(titlesArrayRes);
								final String[] descriptions = resources.getStringArray(descriptionsArrayRes);
								final String[] trackTypes = resources.getStringArray(trackTypesArrayRes);

								// Metadata is copied from the source so the expanded playlist
								// keeps it.
								expander.title = playlist.title;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is tested before success so a cancelled expand is never
					// reported as expanded or as a plain error.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported as cancelled above
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, errorPlaylist);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast, as on load.
							currentPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(broadcastIntent);
						}
						// Status then moves from EXPANDED to SAVING and on to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, errorPlaylist);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, errorPlaylist);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Success sets SAVED and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty filename
	 * or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field while status is SAVING, which stops onDestroy from cancelling the
			// write.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Returns the playlist only when loading was neither cancelled nor failed and the file is
	 * fresh enough; otherwise returns null with the status recording why.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisec) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// Taken before loading so load time does not count toward the age. With the
				// one-day default, a timestamp 1000 ms before now gives age 1000 and is accepted,
				// while a timestamp after now gives a negative age and is STALE.
				long now = System.currentTimeMillis();
				storage.load(this, fileName);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					final long fileAge = now - storage.timestamp;
					if (maxAgeMillisec <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisec)) {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// Didn't load because file was too old
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * commit writes synchronously, so a getStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Also store the status in shared preferences
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PLAYLIST_STATUS, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Sends the current status, so callers set the status before calling this.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
}
