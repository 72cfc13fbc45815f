/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a broadcast. The last loaded or expanded playlist lives in
 * one static field. EXPAND and SAVE read that field, so a LOAD or a setPlaylist call must have
 * filled it first. Each step's status is kept in a field and also written to shared preferences,
 * so other components can read it through the static helpers. CANCEL is acted on from
 * onStartCommand on the main thread and sets flags that the worker thread checks after loading or
 * expanding.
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

public class Audio218205_PlaylistManager extends IntentService {
	/**
	 * Static, so getPlaylist and setPlaylist reach it without a service instance. A successful
	 * LOAD or EXPAND replaces it, and EXPAND and SAVE read it.
	 */
	static private Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it and the main thread reads it in onStartCommand
	 * and onDestroy to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and checked by the worker after loading and before expanding.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * In-memory copy of the last status, which broadcastError and the not-loaded broadcast read
	 * instead of going back to the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	static final String SHARED_PREFS_NAME = "com.mivorio.dev540217.app696617.Audio218205.PlaylistManager";
	static private final String SHARED_PREFS_STATUS_KEY = "STATUS";
	/**
	 * Gives UNKNOWN when no status has been stored yet. A stored string is turned back into the
	 * enum by its name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFS_STATUS_KEY)) {
			currentStatus = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return currentStatus;
	}
	/**
	 * commit writes synchronously, so a getStatus call made right after this returns already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFS_STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}
	
	public Audio218205_PlaylistManager() {
		super("Audio218205_PlaylistManager");
	}
	
	@Override
    public void onCreate() {
    	super.onCreate();
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is caught here because onHandleIntent handles queued intents one at a time, so a
		// CANCEL sent during a LOAD would otherwise wait until the load had finished.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app696617.Audio218205.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		
		// Every intent, CANCEL included, is still passed on and queued. The CANCEL branch in
		// onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A running loader is left alone while a save is in progress. The expander is cancelled in
		// any status.
		if (this.status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app696617.Audio218205.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
				// The max age falls back to 86400000 ms when the caller does not supply it.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist loadedPlaylist = null;
				
				if (filename != null && !"".equals(filename)) {
					// readPlaylist returns a playlist only in the FRESH case. Otherwise it leaves
					// the status at STALE, NOT_FOUND, ERROR_LOADING or still LOADING.
					loadedPlaylist = readPlaylist(filename, maxAgeMillisecs);
					
					// The playlist may still be loaded just before it was cancelled, so we double check 
					if (this.cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev540217.app696617.Audio218205.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast, so receivers
							// calling getPlaylist get the new one. The status stays FRESH.
							Audio218205_PlaylistManager.currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// The status extra tells receivers why nothing loaded, for example STALE
						// when the file was older than the max age.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev540217.app696617.Audio218205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS", this.status.name());
						broadcastIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// No filename given.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev540217.app696617.Audio218205.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the current static playlist. If it is null, the outer else
				// reports ERROR_EXPANDING with no id.
				Playlist basePlaylist = Audio218205_PlaylistManager.currentPlaylist;
				Playlist expandedPlaylist = null;
				
				String originalPlaylistId;
				String originalPlaylistFileName;
				if (basePlaylist != null) {
					originalPlaylistId = basePlaylist.id;
					
					int filesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					originalPlaylistFileName = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
					// Saving needs the flag to be true and the filename to be non-empty. A missing
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ! "".equals(originalPlaylistFileName) && intent.getBooleanExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelRequested) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is kept in the field so a CANCEL or onDestroy on the
							// main thread can stop it during expand.
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = basePlaylist.description;
								expander.title = basePlaylist.title;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked first, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, originalPlaylistId);
					} else if (expandedPlaylist != null) {
						// After EXPANDED and the broadcast, an optional save moves the status on
						// to SAVING, then SAVED or ERROR_SAVING.
						this.setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev540217.app696617.Audio218205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio218205_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, originalPlaylistFileName);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, originalPlaylistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if ("com.mivorio.dev540217.app696617.Audio218205.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current. savePlaylist turns a null playlist or an
				// empty filename into ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
				Playlist playlistToSave = Audio218205_PlaylistManager.currentPlaylist;
				savePlaylist(playlistToSave, filename);
			} else if ("com.mivorio.dev540217.app696617.Audio218205.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Loads the file and checks its age against the loader's timestamp. For example, with a max
	 * age of 86400000 and a timestamp 1000000 ms before the start time, the age is 1000000, so the
	 * result is FRESH. A timestamp later than the start time gives a negative age, which counts as
	 * STALE. A max age of zero or less skips the age check. If the load is cancelled or fails
	 * without an exception, null is returned and the status stays LOADING.
	 */
	private Playlist readPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		// Stored in the field so onStartCommand can mark it CANCELLED while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long time = System.currentTimeMillis();
				loader.load(this, filename);
				if (! loader.isCancelled() && ! loader.hasFailed()) {
					long age = time - loader.timestamp;
					if ((maxAgeMillisecs <= 0) || (age >= 0 && age <= maxAgeMillisecs)) {
						loadedPlaylist = loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// This catch comes before the IOException one because FileNotFoundException is a
				// subclass of IOException.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave != null && filename != null && ! "".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field. While the status is SAVING, onDestroy leaves this loader
			// running.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is set only after save returns without an IOException, and the
					// broadcast carries the filename that was written.
					this.setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev540217.app696617.Audio218205.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		} else {
			// No or improper filename or playlist passed in!
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets other code supply the playlist that a later EXPAND or SAVE works on.
	 */
	static void setPlaylist(Playlist newPlaylist) {
		Audio218205_PlaylistManager.currentPlaylist = newPlaylist;
	}
	
	/**
	 * Every error broadcast carries the current status. The filename and playlist id are added
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev540217.app696617.Audio218205.PlaylistManager.broadcast.ERROR");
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
	 * These helpers read the persisted status, not the field, so they work from any component
	 * holding a context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
}
