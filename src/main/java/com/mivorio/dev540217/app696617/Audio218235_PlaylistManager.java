/*
 * A background service that loads a playlist from a file, expands the in-memory playlist from
 * string-array resources, and saves it. It handles one intent at a time on the IntentService
 * worker thread. Each step records its status in a volatile field and in private shared
 * preferences, so other components can read it through the static getters without a reference to
 * the service. Results go out as broadcasts carrying a filename, a playlist id or a status. A
 * loaded or expanded playlist is kept in a static field shared with callers, and a cancel intent
 * is acted on in onStartCommand so it can stop the running job.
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

/**
 * Manages loading, expanding and saving a playlist.
 */
public class Audio218235_PlaylistManager extends IntentService {
	
	// Status
	private volatile PlaylistStatus  status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from onStartCommand when a cancel intent arrives and read on the worker thread, hence
	 * volatile.
	 */
	private volatile boolean         cancelled;
	
	/**
	 * Hold the job in progress so that onStartCommand and onDestroy, which run off the worker
	 * thread, can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader   loader;
	private volatile Playlist.PlaylistExpander expander;
	
	// The currently loaded/built playlist.
	private static Playlist currentPlaylist = null;
	
	/**
	 * commit() writes synchronously, so a getStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus theStatus) {
		status = theStatus;
		
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev540217.app696617.Audio218235.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", theStatus.name());
				spe.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not an enum
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper p) {		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = p.getSharedPreferences("com.mivorio.dev540217.app696617.Audio218235.PlaylistManager", Context.MODE_PRIVATE);	
		if (sp != null) {
			if (sp.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	static boolean isExpanding(ContextWrapper p) {
		return getStatus(p) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper p) {
		PlaylistStatus status = getStatus(p);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper p) {
		PlaylistStatus status = getStatus(p);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * The current status name is always attached so receivers can tell which phase failed;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent result = new Intent();
		result.setAction("com.mivorio.dev540217.app696617.Audio218235.PlaylistManager.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			result.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			result.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(result);
	}
	
	/**
	 * Returns the playlist only when the loader finishes without cancelling or failing and the
	 * file is fresh enough; otherwise it returns null, with status STALE, NOT_FOUND or
	 * ERROR_LOADING, or still LOADING after a cancel or failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the age is measured from when the request
				// started.
				long time_now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long file_age_millisecs = time_now - loader.timestamp;
					// A maxAge of zero or less turns the check off. With the one-day default of
					// 86,400,000 ms, a file stamped two days earlier has an age of 172,800,000,
					// which is larger, so it is STALE. A timestamp in the future gives a negative
					// age and is also STALE.
					if ((maxAgeMillisecs > 0) && ((file_age_millisecs < 0) || (file_age_millisecs > maxAgeMillisecs))) {
						// Saved playlist is too old, treat as if the file does not exist.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast; otherwise the playlist is wrapped in a fresh loader that writes it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent result = new Intent();
				result.setAction("com.mivorio.dev540217.app696617.Audio218235.PlaylistManager.broadcast.PLAYLIST_SAVED");	
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(result);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);			
			}
		}	
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader busy saving is left alone, so destroying the service does not cancel a save.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	public Audio218235_PlaylistManager() {
		// IntentService uses this string to name its worker thread.
		super("Audio218235_PlaylistManager");
	}

	/**
	 * Dispatches on the intent action: LOAD, EXPAND and SAVE do their work here, and CANCEL is a
	 * no-op because onStartCommand has already handled it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app696617.Audio218235.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String playlist_filename = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
				// The default is 1*24*60*60*1000 = 86,400,000 ms, one day, which still fits in int
				// arithmetic.
				long   max_age_millisecs = intent.getLongExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", 1 * 24 * 60 * 60 * 1000);
				if ((playlist_filename == null) || "".equals(playlist_filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);					
					broadcastError(playlist_filename, null);
				} else {
					Playlist playlist = loadPlaylist(playlist_filename, max_age_millisecs);
					// A cancel can land after loadPlaylist returns, so the service flag, the
					// loader and any expander are all checked; any one of them being cancelled
					// leads to CANCELLED_LOADING.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent result = new Intent();
								result.setAction("com.mivorio.dev540217.app696617.Audio218235.PlaylistManager.broadcast.PLAYLIST_LOADED");			
								result.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast is sent, so
								// a receiver calling getCurrentPlaylist sees the new one.
								currentPlaylist = playlist;
								result.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", playlist_filename);
								sendBroadcast(result);
							}
						} else {
							// The status extra lets receivers tell STALE, NOT_FOUND and
							// ERROR_LOADING apart.
							Intent result = new Intent();
							result.setAction("com.mivorio.dev540217.app696617.Audio218235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");			
							result.addCategory(Intent.CATEGORY_DEFAULT);
							result.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS", status.name());
							result.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", playlist_filename);
							sendBroadcast(result);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlist_filename, null);						
					}
				}
			} else if ("com.mivorio.dev540217.app696617.Audio218235.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the shared current playlist; when there is none, the else
				// branch reports ERROR_EXPANDING with no id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlist_id = playlist.id;
					
					// Missing extras default to 0, which is not a valid resource id, so
					// getStringArray below would throw Resources.NotFoundException.
					int files_string_array_res_id        = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles_string_array_res_id       = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions_string_array_res_id = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int track_types_string_array_res_id  = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
					boolean save_after_expanding = false;
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						save_after_expanding = intent.getBooleanExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
															
					Playlist result = null;
					Resources resources;
					
					// A cancel that arrived before expansion starts ends the request here, without
					// building anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if ((playlist != null) && ((resources = getResources()) != null)) {

						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {							
							String[] files        = resources.getStringArray(files_string_array_res_id);
							String[] titles       = resources.getStringArray(titles_string_array_res_id);
							String[] descriptions = resources.getStringArray(descriptions_string_array_res_id);
							String[] track_types  = resources.getStringArray(track_types_string_array_res_id);
							
							// expand returns an object whose build() produces the new playlist,
							// which replaces the shared one below.
							result = expander
										.expand(files, titles, descriptions, track_types)
										.build();
						}
					}
					
					// Cancellation is tested first, so a cancelled expansion reports
					// CANCELLED_EXPANDING even when build returned a playlist.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (result != null) {
							Intent intent_result = new Intent();
							intent_result.setAction("com.mivorio.dev540217.app696617.Audio218235.PlaylistManager.broadcast.PLAYLIST_EXPANDED");			
							intent_result.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							intent_result.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID", result.id);
							sendBroadcast(intent_result);
						}
						
						// Saving runs on the same worker thread after the expanded broadcast, so
						// the status moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (save_after_expanding) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if ("com.mivorio.dev540217.app696617.Audio218235.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is currently shared; if there is none, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
				
			} else if ("com.mivorio.dev540217.app696617.Audio218235.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do, but this action is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * This runs for each startService call before the intent is queued, so a cancel takes effect
	 * while a long job still occupies the worker thread. The cancel intent is still passed to
	 * super, which queues it, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
				
		if (intent != null) {
			final String action = intent.getAction();		
			if ("com.mivorio.dev540217.app696617.Audio218235.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any job that is still
				// pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
