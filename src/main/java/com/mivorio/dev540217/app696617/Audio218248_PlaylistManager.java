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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results by broadcast.
 */
public class Audio218248_PlaylistManager extends IntentService {

	/**
	 * Volatile because the CANCEL path in onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent uses this on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only by a CANCEL request and never cleared here, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so it outlives a single service instance and can be read through getLoadedPlaylist;
	 * only the latest load or expansion is kept.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Mirrors the value written to shared preferences by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

		Playlist result = null;

		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null) {

			// Load playlist entries from local file.
			try {

				// Taken before load(), so the time spent opening does not count toward the file's
				// age.
				long now = System.currentTimeMillis();

				// Open the local file.
				playlistFile.load(this, filename);

				// Only return local file if it hasn't expired.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					final long age = now - playlistFile.timestamp;
					// A maxAgeMillis of zero or less disables expiry. A timestamp in the future
					// gives a negative age and counts as stale. Example: with a max age of
					// 86400000 ms, a file 90000000 ms old is STALE and nothing is read.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						// File is still fresh.
						result = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// File is too old.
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
		// Null when the file is missing, stale, unreadable, cancelled or failed. In the last two
		// cases no status is set, so it stays LOADING.
		return result;
	}

	/**
	 * Reads the persisted copy so other components can query the state without this instance.
	 * Gives UNKNOWN if nothing was stored. A stored name that is not a PlaylistStatus constant
	 * makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev540217.app696617.Audio218248.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}

	/**
	 * A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// Set up playlist file for writing.
			playlistFile = new Playlist.PlaylistLoader(p);

			if (playlistFile == null) {
				return;
			}

			try {

				// Write playlist to local file.
				playlistFile.save(this, filename);

				// Set before the broadcast so receivers that call readStatus see SAVED.
				setStatus(PlaylistStatus.SAVED);

				// Broadcast that playlist has been saved.
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev540217.app696617.Audio218248.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				// Returning here keeps a successful save out of the error path below.
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		// Save status locally.
		status = s;
		// Put it in shared prefs too.
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev540217.app696617.Audio218248.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("STATUS", s.name());
				ed.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers must call setStatus first for receivers to tell
	 * which failure happened.
	 */
	private void broadcastError(String filename, final String id) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev540217.app696617.Audio218248.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}


	public Audio218248_PlaylistManager() {
		super(Audio218248_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// Don't cancel saving files, only loading or expanding.
			if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
				// File is loading or saving. Cancel.
				playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		// The expander is cancelled whatever the status, including during a save.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app696617.Audio218248.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms (24 hours) when the extra is absent.
				final long maxAge = intent.getLongExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if (filename == null || "".equals(filename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {

					// Load playlist data from local file.
					Playlist result = loadPlaylist(filename, maxAge);

					// Check status in case loading was cancelled.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null
							&& playlistExpander.isCancelled())) {

						// Cancellation is checked before the result, so a playlist read by a
						// cancelled load is discarded.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (result != null) {

						// Parsed file ok.
						if (result != null) {

							// Broadcast that playlist has been loaded.
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev540217.app696617.Audio218248.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Store playlist for UI to display.
							loadedPlaylist = result;
							broadcast.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
							// Sent after loadedPlaylist is assigned, so receivers calling
							// getLoadedPlaylist get the new playlist.
							sendBroadcast(broadcast);
						}

					} else {

						// Broadcast that playlist has not been loaded.
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev540217.app696617.Audio218248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is STALE or NOT_FOUND, or LOADING when the file reported
						// cancelled or failed without throwing.
						broadcast.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}

			} else if ("com.mivorio.dev540217.app696617.Audio218248.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist result = null;

				// Local copy, so a concurrent setLoadedPlaylist cannot swap the playlist in the
				// middle of an expansion.
				final Playlist currentPlaylist = loadedPlaylist;

				if (currentPlaylist != null) {

					// Kept for the error broadcasts below.
					final String currentId = currentPlaylist.id;

					// Get ids from intent.
					final int filesId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID", 0);
					// Each resource id defaults to 0 when its extra is absent, so the caller must
					// supply all four arrays.
					final int titlesId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					// Get filename to save to, if any.
					final String filename = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check. With the flag set, savePlaylist then
					// rejects it and reports ERROR_SAVING after EXPANDED.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(
							"com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// Check status in case the service was cancelled.
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;

					} else if (currentPlaylist != null) {

						// Parse resources to add items to playlist.
						Resources res = getResources();
						if (res != null) {
							// Expand the given playlist according to the resources.
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null) {
								// Read the entries from the resource arrays.
								final String[] fs = res.getStringArray(filesId);
								final String[] ts = res.getStringArray(titlesId);
								final String[] ds = res.getStringArray(descriptionsId);
								final String[] tt = res.getStringArray(trackTypesId);
								// Metadata is copied from the current playlist so the expanded
								// result keeps it.
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.author = currentPlaylist.author;
								expander.link = currentPlaylist.link;
								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;
								// Expand the playlist.
								result = expander.expand(fs, ts, ds, tt).build();
							}
						}
					}

					// Check status in case expander was cancelled.
					if (playlistExpander != null && playlistExpander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentId);

					} else if (result != null) {

						// Expanded ok.
						setStatus(PlaylistStatus.EXPANDED);

						if (result != null) {
							// Broadcast that playlist has been expanded.
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev540217.app696617.Audio218248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers see the expanded
							// playlist.
							loadedPlaylist = result;
							broadcast.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID", result.id);
							sendBroadcast(broadcast);
						}

						// Optionally save the expanded playlist.
						if (save) {
							// Save this playlist to local file.
							savePlaylist(result, filename);
						}

					} else {

						// Expanding failed.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentId);
					}

				} else {

					// Current playlist is null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.mivorio.dev540217.app696617.Audio218248.PlaylistManager.action.SAVE".equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");

				// Saves whatever playlist is currently stored. If it is null, this ends in
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);

			} else if ("com.mivorio.dev540217.app696617.Audio218248.PlaylistManager.action.CANCEL".equals(action)) {

				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			// Stop loading/expanding playlists when a cancel request arrives.
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app696617.Audio218248.PlaylistManager.action.CANCEL".equals(action)) {
				// This runs on the main thread, so it reaches a load or expansion already running
				// on the worker instead of waiting in the queue.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stop this service.
				stopSelf();
			}
		}

		// CANCEL is still handed to super and queued, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
