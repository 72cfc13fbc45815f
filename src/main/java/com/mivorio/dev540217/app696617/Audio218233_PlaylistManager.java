/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread, and reports each outcome as a broadcast in the default category. Every status change is
 * kept in a volatile field and also written to private SharedPreferences, so the static helpers
 * can check progress from other components. The static current playlist is shared between
 * requests: expanding works on whatever the last load or expansion left there, and saving writes
 * it to a file. A cancel request is caught in onStartCommand on the main thread, which flags and
 * stops any loader or expander still in flight while a queued request is running.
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

public class Audio218233_PlaylistManager extends IntentService
{	
	public static final String BROADCAST_PLAYLIST_LOADED = 
		"com.mivorio.dev540217.app696617.Audio218233.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.mivorio.dev540217.app696617.Audio218233.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
		"com.mivorio.dev540217.app696617.Audio218233.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.mivorio.dev540217.app696617.Audio218233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = 
		"com.mivorio.dev540217.app696617.Audio218233.PlaylistManager.broadcast.ERROR";
	
	public static final String ACTION_LOAD = 
		"com.mivorio.dev540217.app696617.Audio218233.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = 
		"com.mivorio.dev540217.app696617.Audio218233.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = 
		"com.mivorio.dev540217.app696617.Audio218233.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = 
		"com.mivorio.dev540217.app696617.Audio218233.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME = 
		"com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = 
		"com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
		"com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = 
		"com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_STATUS = 
		"com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS";
	
	private static final String SHARED_PREFS_ID = 
		"com.mivorio.dev540217.app696617.Audio218233.PlaylistManager";
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Used when a load intent has no max-age extra; 1 × 86,400 × 1,000 = 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = (1L * 86400L * 1000L); // 1 day
	
	/**
	 * Static, so it outlives a single service instance within the process and is how expand and
	 * save requests find the playlist that an earlier load produced.
	 */
	private static Playlist currentPlaylist;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread to cancel work
	 * that the worker thread is running.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	public Audio218233_PlaylistManager() 
	{
		super("Audio218233_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the loaded file is fresh; otherwise it returns null with status
	 * STALE, NOT_FOUND or ERROR_LOADING, or leaves the caller's status unchanged if the loader was
	 * cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before reading so the time spent loading is not counted in the age.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Test staleness of the playlist
					long ageMillisecs = now - loader.timestamp;
					// A maxAge of 0 or less turns the check off. With 86,400,000 and a timestamp
					// 90,000,000 ms old the file is stale, as is one whose timestamp lies in the
					// future.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
	 * stored text is not an enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_ID, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFS_KEY_STATUS))
		{
			// Read status from SharedPreferences
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips writing and goes straight to ERROR_SAVING.
	 * A successful write broadcasts SAVED and returns early, while an IOException falls through to
	 * the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null &&
				filename != null && !"".equals(filename))
		{
			// Try to save the built playlist.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// We either bailed early, or encountered an exception writing to file: 
		// so set status and broadcast a failure.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so readStatus called from elsewhere sees the new status as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) 
	{
		status = newStatus;
		// Save status also to shared preferences.
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_ID, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(SHARED_PREFS_KEY_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The current status name lets receivers tell cancellation from failure; the filename and id
	 * extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These read the persisted status rather than the field, so they answer with the last recorded
	 * status even when no service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader is left running so the file write can finish; an active
		// expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent == null)
		{
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) 
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					DEFAULT_MAX_AGE_MILLISECS);
			if (filename != null && !"".equals(filename))
			{
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after loading, so a cancel that arrived meanwhile replaces whatever
				// status loadPlaylist set and is reported as an error.
				if (cancelled || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						// The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING,
						// or still LOADING if the loader failed without throwing.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action)) 
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Works on a snapshot of the shared playlist; with none loaded it ends in
			// ERROR_EXPANDING with no id.
			Playlist basePlaylist = currentPlaylist;
			Playlist newPlaylist = null;
			if (basePlaylist != null)
			{
				String basePlaylistId = basePlaylist.id;
				
				int res = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int files_res_id = res;
				res = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int titles_res_id = res;
				res = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int desc_res_id = res;
				res = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				int track_types_res_id = res;
				
				String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
				
				boolean returnSavedPlaylist = false;
				
				// Only an empty-string filename turns off saving after expansion; any other value,
				// including an absent one, leaves it to the boolean extra, and savePlaylist then
				// rejects a null name.
				if (!"".equals(saveAsFilename))
				{
					returnSavedPlaylist = 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
				}
				else if (basePlaylist != null)
			 	{
			 		Resources res_r = getResources();
			 		if (res_r != null)
			 		{
			 			// The expander is seeded with the base id and title and given the base
			 			// link, image, description and author, so the built playlist keeps that
			 			// metadata and adds tracks from the four parallel resource arrays.
			 			expander = 
			 				new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
						if (expander != null)
						{
							String[] items = res_r.getStringArray(files_res_id);
							String[] titles = res_r.getStringArray(titles_res_id);
							String[] descriptions = res_r.getStringArray(desc_res_id);
							String[] types = res_r.getStringArray(track_types_res_id);


		        			expander.link = basePlaylist.link;
		        			expander.imageUrl = basePlaylist.imageUrl;
		        			expander.description = basePlaylist.description;
		        			expander.author = basePlaylist.author;

		        			newPlaylist = expander
								.expand(items, titles, descriptions, types)
								.build();
							}
			 		}
			 	}
				// Prevents reporting the same cancellation a second time.
				if (cancelled && status == PlaylistStatus.CANCELLED_EXPANDING)
				{
					// Cancellation was already reported above.
				}
				else if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
				else if (newPlaylist != null)
			 	{
					setStatus(PlaylistStatus.EXPANDED);
					
					if (newPlaylist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast, so receivers that
						// call getCurrentPlaylist see the expanded one.
						setCurrentPlaylist(newPlaylist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						sendBroadcast(broadcast);
					}
					
					if (returnSavedPlaylist)
					{
						// Runs after the EXPANDED broadcast, so receivers get EXPANDED first and
						// then SAVED or an ERROR_SAVING error.
						savePlaylist(newPlaylist, saveAsFilename);
					}
			 	}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) 
		{
			// Saves whatever the shared playlist currently holds; with none, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) 
		{
			// Handled in onStartCommand.
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work already in
	 * progress on the worker thread. The intent is still passed to super, where onHandleIntent
	 * ignores it, and stopSelf leads to onDestroy cancelling again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
		
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
