/*
 * Runs playlist work on the IntentService's single worker thread: LOAD reads a playlist file,
 * EXPAND builds a larger playlist from string-array resources, and SAVE writes the current
 * playlist to a file. Results go out as broadcasts carrying CATEGORY_DEFAULT. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll it
 * through readStatus and the is* helpers without binding. The loaded or expanded playlist is kept
 * in a static field, so EXPAND and SAVE act on whatever an earlier LOAD or EXPAND left there.
 * CANCEL is caught in onStartCommand on the main thread and sets flags that the worker checks.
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

public class Audio218211_PlaylistManager extends IntentService {

	/**
	 * The preferences file and the key under which setStatus stores the status enum's name.
	 */
	static final String SHARED_PREFS_NAME = "com.mivorio.dev540217.app696617.Audio218211.PlaylistManager";
	static final String PREF_STATUS = "STATUS";

	/**
	 * The intent actions handled by onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
	 */
	static final String ACTION_LOAD = "com.mivorio.dev540217.app696617.Audio218211.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev540217.app696617.Audio218211.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev540217.app696617.Audio218211.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev540217.app696617.Audio218211.PlaylistManager.action.CANCEL";

	/**
	 * The broadcast actions. ERROR and NOT_LOADED carry the status name in EXTRA_STATUS so
	 * receivers can tell the causes apart.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app696617.Audio218211.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app696617.Audio218211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app696617.Audio218211.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app696617.Audio218211.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev540217.app696617.Audio218211.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// One day.
	private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;

	/**
	 * Static, so it outlives this service instance. It is replaced only after a successful load or
	 * expand, and just before that broadcast goes out, so receivers can read it straight away.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(final Playlist pCurrentPlaylist) {
		currentPlaylist = pCurrentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf accepts the stored string
	 * because setStatus only ever writes enum names.
	 */
	static PlaylistStatus readStatus(final ContextWrapper pContext) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = pContext.getSharedPreferences(SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}	

	static boolean isExpanding(final ContextWrapper pContext) {
		return readStatus(pContext) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(final ContextWrapper pContext) {
		final PlaylistStatus status = readStatus(pContext);
		// EXPANDING also counts as loading here and as saving below, because an expand can end
		// with a save.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(final ContextWrapper pContext) {
		final PlaylistStatus status = readStatus(pContext);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public Audio218211_PlaylistManager() {
		// The name passed to super is used for the IntentService worker thread.
		super("Audio218211_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent pIntent, int pFlags, int pStartId) {
		// onStartCommand runs on the main thread while onHandleIntent may be busy, so a cancel
		// reaches the running loader or expander at once instead of waiting in the queue. super
		// still queues the CANCEL intent, and onHandleIntent ignores it.
		if ((pIntent != null) && ACTION_CANCEL.equals(pIntent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(pIntent, pFlags, pStartId);
	}
	
	@Override
	protected void onHandleIntent(Intent pIntent) {
		if (pIntent != null) {
			final String intentAction = pIntent.getAction();
			String[] playlistItems;
			String[] playlistTitles;
			String[] playlistDescriptions;
			String[] playlistTrackTypes;
			
			if (ACTION_LOAD.equals(intentAction)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = pIntent.getStringExtra(EXTRA_FILENAME);
				// When no max age is given, it defaults to one day; a value of 0 or less turns off
				// the staleness check in loadPlaylist.
				final long maxAgeInMillis = pIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
				if((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
					// Cancellation is checked before the result, so a playlist that finished
					// loading after a cancel is dropped and reported as CANCELLED_LOADING.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
						((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent notify = new Intent();
							notify.setAction(BROADCAST_PLAYLIST_LOADED);
							notify.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							notify.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(notify);
						}
					} else {
						// loadPlaylist has already set the status, for example STALE, NOT_FOUND or
						// ERROR_LOADING, and it goes out in EXTRA_STATUS.
						final Intent notify = new Intent();
						notify.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notify.addCategory(Intent.CATEGORY_DEFAULT);
						notify.putExtra(EXTRA_STATUS, status.name());
						notify.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(notify);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(intentAction)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
					// All four resource IDs default to 0, which Resources.getStringArray rejects,
					// so callers must supply each one.
					int resIds = pIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int resIdsTrackTypes = pIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					int resIdsTitles = pIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int resIdsDescriptions = pIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					String filename = pIntent.getStringExtra(EXTRA_FILENAME);
					Playlist expandedPlaylist = null;
					boolean saveAfterExpanding = false;
					if("".equals(filename) == false) {
						saveAfterExpanding = pIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// This catches a cancel that arrived before expansion started. The
					// CANCELLED_EXPANDING status it sets is what the check after expansion uses to
					// avoid reporting twice.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						final Resources r = getResources();
						if(r != null) {
							// The expander is kept in a field so that onStartCommand or onDestroy
							// can cancel it while expand is running.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(playlistExpander != null) {
								playlistItems = r.getStringArray(resIds);
								playlistTitles = r.getStringArray(resIdsTitles);
								playlistDescriptions = r.getStringArray(resIdsDescriptions);
								playlistTrackTypes = r.getStringArray(resIdsTrackTypes);
								// The author, image, description and link are copied from the
								// source playlist, so the built playlist keeps its metadata.
								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.description = playlist.description;
								playlistExpander.link = playlist.link;
								expandedPlaylist = playlistExpander.expand(
										playlistItems, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
							}
						}
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported above.
					} else if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent notify = new Intent();
							notify.setAction(BROADCAST_PLAYLIST_EXPANDED);
							notify.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							notify.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(notify);
						}
						// The save runs after the EXPANDED broadcast, so receivers hear of the
						// expansion first and then get SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(intentAction)) {
				// Saves whatever getCurrentPlaylist holds; savePlaylist reports ERROR_SAVING when
				// none has been loaded.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = pIntent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(intentAction)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saver that savePlaylist created, so it is not
		// cancelled here.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	private Playlist loadPlaylist(final String pFilename, final long pMaxAgeInMillis) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// now is taken before the load. This matters only when the file's timestamp is
				// later than this moment, which gives a negative age and counts as stale.
				final long now = System.currentTimeMillis();
				playlistLoader.load(Audio218211_PlaylistManager.this, pFilename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					return result;
				}
				// Example: with a max age of 86400000 and an age of 90000000, the playlist is
				// STALE and null is returned, so the caller sends NOT_LOADED. With an age of
				// 3600000 it is FRESH and the playlist is returned.
				final long age = now - playlistLoader.timestamp;
				if ((pMaxAgeInMillis > 0L) && ((age < 0L) || (age > pMaxAgeInMillis))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = playlistLoader.getPlaylist(Audio218211_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException, its superclass, to
				// report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(final Playlist pPlaylist, final String pFilename) {
		// A null or empty filename, or no playlist, fails at once with ERROR_SAVING, and the error
		// broadcast is sent before any file is touched.
		if ((pPlaylist == null) || (pFilename == null) || "".equals(pFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(pFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so a later CANCEL or onDestroy acts on this saver.
		playlistLoader = new Playlist.PlaylistLoader(pPlaylist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(Audio218211_PlaylistManager.this, pFilename);
				setStatus(PlaylistStatus.SAVED);
				final Intent notify = new Intent();
				notify.setAction(BROADCAST_PLAYLIST_SAVED);
				notify.addCategory(Intent.CATEGORY_DEFAULT);
				notify.putExtra(EXTRA_FILENAME, pFilename);
				sendBroadcast(notify);
			} catch (IOException e) {
				e.printStackTrace();
				// Broadcast error.
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(pFilename, null);
			}
		}
	}
	
	private void setStatus(final PlaylistStatus pStatus) {
		status = pStatus;
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so a readStatus call from elsewhere right after
				// this sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String pFilename, final String pPlaylistId) {
		final Intent notify = new Intent();
		notify.setAction(BROADCAST_ERROR);
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is read after the caller's setStatus, so it gives the reason for this
		// error.
		notify.putExtra(com.mivorio.dev540217.app696617.Audio218211_PlaylistManager.EXTRA_STATUS, status.name());
		if (pFilename != null) {
			notify.putExtra(EXTRA_FILENAME, pFilename);
		}
		if (pPlaylistId != null) {
			notify.putExtra(EXTRA_PLAYLIST_ID, pPlaylistId);
		}
		sendBroadcast(notify);
	}
}
