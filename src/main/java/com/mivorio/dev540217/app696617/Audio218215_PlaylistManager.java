/*
 * Loads, expands and saves a playlist on the IntentService worker thread, choosing the job by the
 * intent action (LOAD, EXPAND or SAVE), while CANCEL is acted on at once in onStartCommand on the
 * main thread. Each step is recorded by setStatus in both the volatile field and
 * SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read it from any
 * component without this instance. The loaded or expanded playlist is stored in a static field
 * that EXPAND and SAVE later read, so EXPAND needs a prior LOAD or setCurrentPlaylist. Each
 * outcome is reported by a broadcast carrying the filename, the playlist id or the status name.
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

public class Audio218215_PlaylistManager extends IntentService {

	/**
	 * Static so the playlist outlives this service instance; a successful LOAD or EXPAND replaces
	 * it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL on the main thread and checked by the worker after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * The running loader and expander are kept in fields so CANCEL and onDestroy can reach the
	 * work in progress.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio218215_PlaylistManager() {
		super("Audio218215_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper component) {
		return getStatus(component) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper component) {
		PlaylistStatus status = getStatus(component);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, so all three checks report true during an
	 * expansion.
	 */
	static boolean isSaving(ContextWrapper component) {
		PlaylistStatus status = getStatus(component);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns a playlist only when the load is neither cancelled nor failed and is fresh enough;
	 * otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with status
	 * unchanged when the loader was cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist playlist = null;
		try {
			fileLoader = new Playlist.PlaylistLoader();
			if (fileLoader != null) {
				// Taken before the load, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				fileLoader.load(this, filename);
				if (!fileLoader.isCancelled()) {
					if (!fileLoader.hasFailed()) {
						long age = now - fileLoader.timestamp;
						// A max age of zero or less turns the check off, and a negative age
						// (timestamp after now) counts as stale; with the 86400000 default, a file
						// stamped 90000000 ms earlier gives STALE and null.
						if (maxAgeInMillis <= 0l
								|| (age >= 0l && age <= maxAgeInMillis)) {
							playlist = fileLoader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			}
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;

	}
	
	/**
	 * A null playlist, a null or empty filename or an IOException all fall through to ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader != null) {
				try {
					fileLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev540217.app696617.Audio218215.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
					// Leaves before the error path below, which runs for every other outcome.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sends the current status name so receivers can tell which step failed; filename and playlist
	 * id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev540217.app696617.Audio218215.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * Answers UNKNOWN when the key has never been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper component) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = component.getSharedPreferences("com.mivorio.dev540217.app696617.Audio218215.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				retVal = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return retVal;
	}

	/**
	 * commit writes synchronously, so getStatus sees the new value before the caller sends its
	 * broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.Audio218215.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Handled here because queued intents wait behind the one now running in
			// onHandleIntent; flagging the loader and expander lets the running job see the
			// cancel.
			if ("com.mivorio.dev540217.app696617.Audio218215.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues the intent, so CANCEL later reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		
		// A pending or running loader is marked cancelled unless a save is in progress.
		if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
			fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if ("com.mivorio.dev540217.app696617.Audio218215.PlaylistManager.action.LOAD".equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
			// Defaults to 86400000 ms, which is 24 hours.
			long maxAgeInMillis = intent.getLongExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMillis);
				// Cancellation from any source wins, even if loadPlaylist returned a playlist.
				if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev540217.app696617.Audio218215.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio218215_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
							broadcast.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
						// apart, or see LOADING when the loader failed without throwing.
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev540217.app696617.Audio218215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
			}
		} else if ("com.mivorio.dev540217.app696617.Audio218215.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {

				// Captured before expanding so error broadcasts name the playlist that was being
				// expanded.
				String playlistId = playlist.id;
				
				Playlist expandedPlaylist = null;

				int filesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID", 0); 
				int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID", 0); 
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); 
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); 
				String filename = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
				// A null filename still reads the flag, because "".equals(null) is false; only an
				// empty filename forces false, and savePlaylist rejects the null later.
				boolean saveAfterExpanding = !"".equals(filename)
						? intent.getBooleanExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
						: false;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else if (playlist != null) {
					Resources res = this.getResources();
					if (res != null) {
						// The expander takes the id, title and other metadata of the current
						// playlist, and build yields a new playlist from the four string arrays.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] mediaUrls = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.author = playlist.author;
							expander.link = playlist.link;
							
							expandedPlaylist = expander.expand(mediaUrls, titles, descriptions, trackTypes).build();
						}
					}
				}

				if (status == PlaylistStatus.CANCELLED_EXPANDING) {
					// already reported when the request was found cancelled
				} else if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					// Set before the optional save, which then replaces it with SAVED or
					// ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev540217.app696617.Audio218215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						broadcast.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
			}
		} else if ("com.mivorio.dev540217.app696617.Audio218215.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist sets SAVING again only when its inputs pass; otherwise status goes
			// straight to ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME"));
		} else if ("com.mivorio.dev540217.app696617.Audio218215.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
}
