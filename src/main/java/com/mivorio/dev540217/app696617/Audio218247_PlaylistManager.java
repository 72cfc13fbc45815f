/*
 * Runs playlist work one intent at a time on the IntentService worker thread: LOAD reads a
 * playlist file and checks its age, EXPAND builds a fuller playlist from four string-array
 * resources, SAVE writes the current playlist, and CANCEL stops whatever loader or expander is
 * running. Results are shared through the static current playlist and announced by broadcasts
 * carrying the file name, playlist id or status. Each status change is also written to private
 * shared preferences, so the static helpers can report progress from any context, even after the
 * service is gone. EXPAND and SAVE work on whatever the last LOAD or EXPAND left as current.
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

public class Audio218247_PlaylistManager extends IntentService {

	// last playlist loaded or expanded by the service
	private static Playlist currentPlaylist;

	/**
	 * Mirror of the last status written to preferences; broadcastError and the NOT_LOADED
	 * broadcast read it, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader, expander and cancelled flag are volatile because onStartCommand and onDestroy
	 * touch them on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL and never cleared here, so every LOAD or EXPAND this instance handles
	 * afterwards ends as cancelled.
	 */
	private volatile boolean cancelled;


	public Audio218247_PlaylistManager() {
		super("Audio218247_PlaylistManager");
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status rather than the instance field, so callers need no reference to
	 * the service; with nothing stored yet it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev540217.app696617.Audio218247.PlaylistManager",Context.MODE_PRIVATE);
		if (prefs!=null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reports SAVED plus a PLAYLIST_SAVED broadcast with the file name, or ERROR_SAVING plus an
	 * ERROR broadcast when the playlist is null, the name is null or empty, or the write throws.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		boolean saved = false;
		if (playlist!=null && playlistFileName!=null && !"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy and CANCEL can reach it; onDestroy leaves it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader!=null) {
				try {
					loader.save(this,playlistFileName);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev540217.app696617.Audio218247.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", playlistFileName);
					sendBroadcast(intent);
				} catch (IOException ex) {
					ex.printStackTrace();
					saved = false;
				}
			} else {
				return;
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName,null);
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh; otherwise it returns null and the
	 * status says why (STALE, NOT_FOUND or ERROR_LOADING). A cancelled or failed load sets no
	 * status, leaving what the caller set.
	 */
	private Playlist loadPlaylistFile(String playlistFileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the load's own duration does not count toward the
				// file's age.
				long currentTime = System.currentTimeMillis();
				loader.load(this,playlistFileName);
				if (loader.isCancelled()) {
					// nothing to do - ie don't treat as an error
				} else {
					if (loader.hasFailed()) {
						// do nothing - ie don't load any playlist file
					} else {
						long fileAge = (currentTime - loader.timestamp);
						// A maxAgeMillis of zero or less turns the age check off, and a timestamp
						// in the future (negative age) counts as stale. Example: with the default
						// of 86,400,000 ms, a file written 30 hours ago is 108,000,000 ms old, so
						// it is STALE and nothing is returned.
						if (maxAgeMillis>0 && (fileAge<0 || fileAge>maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Updates the field first, then commits synchronously, so the worker thread does not move on
	 * until getStatus would see the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.Audio218247.PlaylistManager",Context.MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field as the reason, so callers set the status first; file name and
	 * playlist id extras are added only when not null.
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev540217.app696617.Audio218247.PlaylistManager.broadcast.ERROR");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS", status.name());
			if (playlistFileName!=null) {
				intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", playlistFileName);
			}
			if (playlistId!=null) {
				intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			}
			sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not marked cancelled; other running or pending loads and
		// expansions are stopped as the service goes away.
		if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander!=null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app696617.Audio218247.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFileName = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS",24*3600*1000); // 1 day
				// A missing or empty file name ends as ERROR_LOADING without creating a loader.
				if (playlistFileName!=null && !"".equals(playlistFileName)) {
					Playlist playlist = loadPlaylistFile(playlistFileName,maxAgeMillis);
					// Cancellation wins over any result, including a playlist that did load.
					if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName,null);
					} else {
						if (playlist!=null) {
							if (playlist!=null) {
								// only broadcast success if returning a playlist
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev540217.app696617.Audio218247.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast, so
								// receivers calling getCurrentPlaylist see the new one.
								currentPlaylist = playlist;
								broadcast.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", playlistFileName);
								sendBroadcast(broadcast);
							}
						} else {
							// broadcast not-loaded if there's no playlist returned
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev540217.app696617.Audio218247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylistFile, or
							// still LOADING when the loader failed without throwing.
							broadcast.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", playlistFileName);
							sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName,null);
				}
			} else if ("com.mivorio.dev540217.app696617.Audio218247.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Needs a current playlist from an earlier LOAD, EXPAND or setCurrentPlaylist;
				// without one it ends as ERROR_EXPANDING with neither file name nor id.
				Playlist playlist = currentPlaylist;
				if (playlist!=null) {
					// Kept so error broadcasts can still name the playlist if expansion fails.
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// All four resource-id extras must be supplied, since their default 0 is not a
					// valid resource id for getStringArray.
					int filesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID",0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID",0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
					String playlistFileName = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
					boolean doSave = false;
					// An empty file name turns saving off; a missing one still reads the flag, and
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(playlistFileName)) {
						doSave = intent.getBooleanExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlist.id);
						return;
					} else {
						if (playlist!=null) {
							Resources res = getResources();
							if (res!=null) {
								// Stored in the field before the long expand so a CANCEL arriving
								// meanwhile can reach it.
								expander = new Playlist.PlaylistExpander(playlist.id,playlist.title);
								if (expander!=null) {
									final String[] playlistFiles = res.getStringArray(filesResId);
									final String[] playlistTitles = res.getStringArray(titlesResId);
									final String[] playlistDescriptions = res.getStringArray(descriptionsResId);
									final String[] playlistTrackTypes = res.getStringArray(trackTypesResId);
									expander.description = playlist.description;
									expander.title = playlist.title;
									expandedPlaylist = expander.expand(playlistFiles,playlistTitles,playlistDescriptions,playlistTrackTypes).build();
								}
							}
						}
					}
					// Checked before the result, so anything returned by a cancelled expander is
					// dropped.
					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					} else {
						if (expandedPlaylist!=null) {
							setStatus(PlaylistStatus.EXPANDED);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null,playlistId);
						}
						if (expandedPlaylist!=null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev540217.app696617.Audio218247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						// Saving after expanding moves the status from EXPANDED through SAVING to
						// SAVED or ERROR_SAVING.
						if (expandedPlaylist!=null && doSave) {
							savePlaylist(expandedPlaylist,playlistFileName);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if ("com.mivorio.dev540217.app696617.Audio218247.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev540217.app696617.Audio218247.PlaylistManager.action.CANCEL".equals(action)) {
					// NOP all cancellation is done in onStartCommand
			} else {
				// Unknown action
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancellation is handled here, ahead of the intent queue, so it takes effect immediately
		if (intent!=null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app696617.Audio218247.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader!=null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander!=null) {
					expander.cancel();
				}
				// Stops the service, and onDestroy then cancels any loader or expander still
				// running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super and later ignored by onHandleIntent; other
		// actions are queued for the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

}
