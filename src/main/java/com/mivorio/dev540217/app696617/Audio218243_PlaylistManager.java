/*
 * Background worker that loads, expands and saves the app's single current playlist, one request
 * intent at a time on the IntentService worker thread. LOAD reads a stored file and rejects it
 * when older than a maximum age, EXPAND builds a new playlist from four string-array resources on
 * top of the current one, and SAVE writes the current playlist to a file. Every step records a
 * PlaylistStatus both in a field and in SharedPreferences, so other components can poll it through
 * the static helpers. Results go out as broadcasts in the default category, and CANCEL is
 * intercepted in onStartCommand on the main thread before it is queued.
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

public class Audio218243_PlaylistManager extends IntentService {

	/**
	 * Request actions; all but CANCEL are processed in onHandleIntent, in arrival order.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev540217.app696617.Audio218243.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev540217.app696617.Audio218243.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev540217.app696617.Audio218243.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev540217.app696617.Audio218243.PlaylistManager.action.CANCEL";

	/**
	 * Result broadcasts; BROADCAST_ERROR carries the failing status name in EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app696617.Audio218243.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app696617.Audio218243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app696617.Audio218243.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app696617.Audio218243.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev540217.app696617.Audio218243.PlaylistManager.broadcast.ERROR";
			
	public static final String EXTRA_FILENAME = "com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The status is stored under PREF_STATUS as the enum name, written by setStatus and read back
	 * by getStoredStatus.
	 */
	public static final String PREFS_NAME = "com.mivorio.dev540217.app696617.Audio218243.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";					// String

	/**
	 * Static, so it outlives each service instance and is shared with other components; LOAD and a
	 * successful EXPAND replace it, and SAVE writes it.
	 */
	private static Playlist m_currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader m_loader;
	private volatile Playlist.PlaylistExpander m_expander;
	/**
	 * Set by a CANCEL intent and checked in the LOAD and EXPAND paths; nothing shown here clears
	 * it.
	 */
	private volatile boolean m_cancelled;
	
	static Playlist getCurrentPlaylist () { return m_currentPlaylist; }
	static void setCurrentPlaylist(Playlist pl) { m_currentPlaylist = pl; }
	
	
    public Audio218243_PlaylistManager() {
        super("Audio218243_PlaylistManager");
    }

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the data is
	 * fresh enough; otherwise returns null and leaves the reason in m_status (NOT_FOUND,
	 * ERROR_LOADING, STALE, or still LOADING after a silent failure or cancel).
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;
		m_loader = new Playlist.PlaylistLoader();
		if(m_loader != null) {
			try {
				long loadTime = System.currentTimeMillis();
				m_loader.load(this, fileName);
				if(!m_loader.hasFailed() && !m_loader.isCancelled()) {
					long ageMillis = loadTime - m_loader.timestamp;
					// A maxAgeMillis of zero or less disables the check; a negative age (timestamp
					// later than now) counts as stale. Example: maxAge 86400000, age 90000000
					// gives STALE and a null result.
					if(maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = m_loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfEx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Falls back to UNKNOWN when the key has never been written; otherwise converts the stored
	 * enum name back to its constant.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper ctxWrap) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxWrap.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper ctxWrap) {
		return getStoredStatus(ctxWrap) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the persisted status, so it reflects the last setStatus call of any instance of this
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrap) {
		PlaylistStatus status = getStoredStatus(ctxWrap);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxWrap) {
		PlaylistStatus status = getStoredStatus(ctxWrap);
		return status== PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate () {
		super.onCreate();
	}
	
	@Override
	public void onDestroy () {
		if(m_status != PlaylistStatus.SAVING) { // Cannot be interrupted
			// The loader is cancelled by writing its state field directly, while the expander
			// below is always cancelled, even during a save.
			if(m_loader != null && (m_loader.isRunning() || m_loader.isPending())) {
				m_loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if(m_expander != null &&(m_expander.isRunning() || m_expander.isPending())) {
			m_expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * A null playlist, an empty or null file name, or an IOException all end as ERROR_SAVING with
	 * an error broadcast carrying the given file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if(playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			m_loader = new Playlist.PlaylistLoader(playlist);
			if(m_loader != null) {
				try {
					m_loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio218243_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audio218243_PlaylistManager.EXTRA_FILENAME, fileName);
					sendBroadcast(broadcastIntent);
					// Returning here skips the shared error path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day of maximum age.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);	// 1 day
				if(fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// A cancel that arrived during loading drops the result and reports
					// CANCELLED_LOADING.
					if(!m_cancelled && (m_loader == null || !m_loader.isCancelled()) && (m_expander == null || !m_expander.isCancelled())) {
						// A null playlist here means loadPlaylist failed or found stale data.
						if(playlist != null) {
							if(playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before broadcasting so receivers reading
								// getCurrentPlaylist see the new one.
								m_currentPlaylist = playlist;									
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);								
								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers learn why from the status name, for example STALE or
							// NOT_FOUND.
							broadcastIntent.putExtra(EXTRA_STATUS, m_status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Any cancel flag drops the loaded playlist, even one that loaded
						// successfully.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}						
				} else {
					// An empty or missing file name fails without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static playlist, so a replacement during expansion does not
				// change the base used here.
				Playlist base = m_currentPlaylist;
				if(base != null) {
					final String playlistId = base.id;
					final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean storeResult = false;
					// Saving after expansion is only requested when a non-empty file name was
					// supplied.
					if(!"".equals(fileName)) {
						storeResult = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);						
					}
	
					Playlist newList = null;
					if(!m_cancelled) {
						if(base != null) {
							Resources res = getResources();
							if(res != null) {
								m_expander = new Playlist.PlaylistExpander(base.id, base.title);
								if(m_expander != null) {
									String[] fileNames = res.getStringArray(fileNamesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									// Each resource id defaults to 0 when its extra is absent.
									newList = m_expander.expand(fileNames, titles, descriptions, trackTypes).build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
					}
					// Catches a cancel that came in while expand or build ran. The current
					// playlist is then left unchanged.
					if(m_status == PlaylistStatus.CANCELLED_EXPANDING) {
						// A cancel flagged before expanding was already reported above.
					} else if(m_expander != null && m_expander.isCancelled()) {
						// The expander was cancelled while expand or build ran, so newList is
						// ignored.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(newList != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if(newList != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, as in LOAD, so receivers see the
							// expanded list.
							m_currentPlaylist = newList;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newList.id);								
							sendBroadcast(broadcastIntent);
						}
						if(storeResult) {
							// The status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING,
							// each with its own broadcast.
							savePlaylist(newList, fileName);
						}
					} else {
						// Reached when no resources or expander were available and no cancel was
						// seen.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// EXPAND needs a playlist already loaded; without one there is no id to
					// report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets SAVING again itself, so this only matters if it returns before
				// reaching that line.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(m_currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in @Override onStartCommand
			}
		}
	}
	
	/**
	 * Updates the field first, so a broadcastError right after reports this status.
	 */
	private void setStatus(PlaylistStatus status) {
		m_status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so the persisted status is current before the
				// following broadcast is sent.
				editor.commit();
			}
		}
	}
	
	/**
	 * Includes the file name and playlist id only when they are non-null; EXTRA_STATUS comes from
	 * m_status at send time.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio218243_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio218243_PlaylistManager.EXTRA_STATUS, m_status.name());
		if(fileName != null) {
			broadcastIntent.putExtra(Audio218243_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(Audio218243_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);		
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				m_cancelled = true;
				if(m_loader != null) {
					m_loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if(m_expander != null) {
					m_expander.cancel();
				}
				// The CANCEL intent is still passed to super and queued, but onHandleIntent does
				// nothing for it.
				stopSelf();
			}			
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
