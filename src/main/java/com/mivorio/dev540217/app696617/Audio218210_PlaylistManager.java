/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast with the DEFAULT category. Each step writes a PlaylistStatus
 * both to a field and to private shared preferences, so other components can poll progress through
 * the static readStatus helpers without binding to the service. A loaded or expanded playlist is
 * kept in a static field that expand and save read, so a load or setCurrentPlaylist must come
 * before them. Cancel requests skip the queue through onStartCommand and set flags that the worker
 * checks after loading or expanding.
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
 * Loads and expands Playlists in the background.
 */
public class Audio218210_PlaylistManager extends IntentService {
	protected static final String PREFERENCE_NAME = "com.mivorio.dev540217.app696617.Audio218210.PlaylistManager";
	public static final String ACTION_LOAD = "com.mivorio.dev540217.app696617.Audio218210.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev540217.app696617.Audio218210.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev540217.app696617.Audio218210.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev540217.app696617.Audio218210.PlaylistManager.action.CANCEL";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS";
	public static final String BROADCAST_ERROR = "com.mivorio.dev540217.app696617.Audio218210.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app696617.Audio218210.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app696617.Audio218210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app696617.Audio218210.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app696617.Audio218210.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Key under PREFERENCE_NAME holding the status as an enum name string.
	 */
	protected static final String FIELD_STATUS = "STATUS";

	// Default maximum playlist age, in milliseconds
	private static final long ONE_DAY = 86400000L;

	/**
	 * Replaced on each request on the worker thread and read by onStartCommand and onDestroy on
	 * the main thread; volatile makes the current object visible there so a cancel reaches it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Once set by a cancel request it is not cleared, so later queued load and expand requests in
	 * the same service instance report cancellation; saves do not check it.
	 */
	private volatile boolean cancelled;

	/**
	 * Last status set by this instance; setStatus mirrors it into preferences, and broadcasts send
	 * it as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a destroyed service instance while the process lives and a later
	 * instance can expand or save what an earlier one loaded.
	 */
	private static Playlist currentPlaylist;

	public Audio218210_PlaylistManager() {
		super("Audio218210_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads a Playlist from the given file. Returns null if it is stale, missing or could not be read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so the age is measured from when this request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load leaves the status unchanged (LOADING when called from
				// onHandleIntent) and returns null; the caller reports it.
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						long age = now - loader.timestamp;
						// A maxAgeMillis of zero or less disables the age check. With the default
						// ONE_DAY and a timestamp 90,000,000 ms old, age exceeds 86,400,000 and
						// the result is STALE; a negative age, meaning a timestamp in the future,
						// is also STALE.
						if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					}
				}

			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it is caught first to
				// give a missing file its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * On success sets SAVED and broadcasts the filename; a null playlist, a null or empty
	 * filename, or an IOException sets ERROR_SAVING and broadcasts an error carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean errorSaving = false;

		if (playlist == null || filename == null || "".equals(filename)) {
			errorSaving = true;

		} else {
			setStatus(PlaylistStatus.SAVING);
			// Storing the loader in the field lets onStartCommand cancel it, while onDestroy
			// leaves it alone as long as the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent playlistSaved = new Intent();
					playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
					playlistSaved.addCategory("android.intent.category.DEFAULT");
					playlistSaved.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(playlistSaved);

				} catch (IOException e) {
					e.printStackTrace();
					errorSaving = true;
				}
			}
		}

		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns UNKNOWN when nothing was stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(FIELD_STATUS)) {
			String status = prefs.getString(FIELD_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}

		return result;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = this.getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(FIELD_STATUS, status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				edit.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must allow for either
	 * extra being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent playlistLoaded = new Intent();
		playlistLoaded.setAction(BROADCAST_ERROR);
		playlistLoaded.addCategory("android.intent.category.DEFAULT");
		playlistLoaded.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			playlistLoaded.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(playlistLoaded);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These helpers read the persisted status, so a value written before the service stopped stays
	 * until the next setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Don't stop a save in progress
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		// The expander is cancelled whatever the status.
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so isLoadingOrExpanding reports true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel during the load wins over its result: even a loaded playlist is
					// discarded and CANCELLED_LOADING is broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else {

						if (playlist != null) {
							if (playlist != null) {
								Intent playlistLoaded = new Intent();
								playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistLoaded.addCategory("android.intent.category.DEFAULT");
								// Stored before broadcasting, so a receiver that calls
								// getCurrentPlaylist gets this playlist.
								currentPlaylist = playlist;

								playlistLoaded.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(playlistLoaded);
							}

						} else {
							// EXTRA_STATUS here carries STALE, NOT_FOUND, ERROR_LOADING, or
							// LOADING when the loader failed without an exception or was
							// cancelled.
							Intent playlistNotLoaded = new Intent();
							playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoaded.addCategory("android.intent.category.DEFAULT");
							playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(playlistNotLoaded);
						}
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist unexpandedPlaylist = getCurrentPlaylist();
				Playlist playlist = null;

				String playlistId = null;
				if (unexpandedPlaylist != null) {
					playlistId = unexpandedPlaylist.id;
				}

				// Without a current playlist the error broadcast carries neither a filename nor an
				// id.
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				} else {
					// Missing resource extras default to 0, and Resources.getStringArray throws
					// NotFoundException for id 0.
					int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, so saving then depends only on the
					// boolean extra and savePlaylist rejects the null name with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;

					} else {
						if (unexpandedPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander takes the source playlist's id and title; assigning
								// the field before expand lets a cancel request reach it mid-run.
								expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
								if (expander != null) {
									String[] fileList = resources.getStringArray(fileListResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									playlist = expander.expand(fileList, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							Intent playlistExpanded = new Intent();
							playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpanded.addCategory("android.intent.category.DEFAULT");
							// Replaced before the broadcast so receivers reading
							// getCurrentPlaylist see the expanded playlist.
							currentPlaylist = playlist;

							playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(playlistExpanded);
						}

						// Saving follows the expanded broadcast, so receivers get EXPANDED first
						// and then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist reports ERROR_SAVING when no playlist is current or the filename is
				// null or empty.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Handles cancel requests right away, before the intent is queued for the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so the flags change while the worker may still be inside load
		// or expand. The cancel intent is still passed on below and queued, where onHandleIntent
		// ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
