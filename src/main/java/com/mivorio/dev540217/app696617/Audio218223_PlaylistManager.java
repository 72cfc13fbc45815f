/*
 * Runs playlist work on an IntentService worker thread: it loads a saved playlist, expands the
 * current one from string-array resources, or saves it, chosen by the intent's action string, and
 * reports each outcome by broadcast. Each step goes through setStatus, which keeps a volatile
 * field and a SharedPreferences entry in step, so other components can poll the static readStatus
 * and isLoading/isSaving/isExpanding without binding. The static currentPlaylist is the shared
 * state: a successful LOAD or EXPAND replaces it, while EXPAND and SAVE read it. CANCEL is caught
 * in onStartCommand on the main thread, which sets the cancelled flag and cancels the active
 * loader or expander; onHandleIntent checks these after the work returns.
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

public class Audio218223_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the main thread reads and cancels it in onStartCommand and onDestroy while
	 * the worker thread assigns it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by CANCEL in onStartCommand, and never cleared in this class, so it lasts for the
	 * life of this instance.
	 */
	volatile private boolean cancelled;
	
	/**
	 * In-memory copy of the status; setStatus updates it together with the persisted value, and
	 * error broadcasts report its name.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives each service instance and can be read through currentPlaylist() by
	 * other components.
	 */
	private static Playlist currentPlaylist;
	
	public Audio218223_PlaylistManager() 
	{
		super("Audio218223_PlaylistManager");
	}

    static Playlist currentPlaylist() 
    {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) 
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoading(ContextWrapper context) 
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper context) 
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * Returns UNKNOWN when no status has been written yet; a stored value is turned back into the
     * enum with valueOf, so it must be a name that setStatus wrote.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
 		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev540217.app696617.Audio218223.PlaylistManager", Context.MODE_PRIVATE);
 		if (prefs != null && prefs.contains("STATUS")) {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString); 			
 		}
 		
 		return status;
    }
    static void setCurrentPlaylist(Playlist currentPlaylist) 
    {
        Audio218223_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
	public void onCreate()
	{
		super.onCreate();
	}

    @Override
	public void onDestroy()
	{
        // A loader that is saving is left to finish; only a pending or running load is marked
        // cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;

        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
            this.expander.cancel();

        super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent!= null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app696617.Audio218223.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
				// The default limit of 86400000 ms is 24 hours; load treats a zero or negative
				// limit as no limit.
				final long oldestAcceptableFileAge = intent.getLongExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); 
				if (fileName != null && !"".equals(fileName)) 
 				{
					Playlist playlist = load(fileName, oldestAcceptableFileAge);
					
					// The cancel check runs before the result is used, so a playlist read after
					// CANCEL is dropped instead of published.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev540217.app696617.Audio218223.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast goes out, so
							// receivers that call currentPlaylist() get the new one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Reached when load returned null without a cancel; the STATUS extra
						// carries the reason load set, such as STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev540217.app696617.Audio218223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS", this.status.name());
						broadcastIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcastIntent);
					}
				}
 				else
				{
					// A missing or empty file name fails at once, and the error broadcast carries
					// no FILENAME extra.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
 				}
			}
			else if ("com.mivorio.dev540217.app696617.Audio218223.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist currentPlaylist = Audio218223_PlaylistManager.currentPlaylist();
				
				if (currentPlaylist != null)
				{
					// Id of the playlist being expanded, named in the error broadcasts below.
					final String tempCurrentPlaylistId = currentPlaylist.id;
					Playlist playlist = null;

					// All four resource ids are needed: a missing extra gives 0, which
					// getStringArray rejects with Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String fileName = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
					// An empty file name turns off saving whatever the extra says; a null one
					// leaves the extra in charge, and savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpand = "".equals(fileName) ? false : intent.getBooleanExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
					else
					{
						Resources res = getResources();
						if (res != null)
						{
							this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							
							if (this.expander != null)
							{
								String[] folders = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
	 
	 							playlist = this.expander.expand(folders, titles, descriptions, trackTypes).build();
							}
						}
					}
				
					// Checked in order: an early cancel was already reported, then a cancel during
					// expansion, then a null result, and only then success.
					if (this.status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// cancelled before expanding, already broadcast above
					}
					else if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tempCurrentPlaylistId);
					}
					else if (playlist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, tempCurrentPlaylistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev540217.app696617.Audio218223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before receivers are
							// told its id.
							Audio218223_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						
						// Saving follows the EXPANDED broadcast, so status moves on to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpand)
						{
							savePlaylist(playlist, fileName);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev540217.app696617.Audio218223.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or a missing or empty file
				// name ends in ERROR_SAVING.
				savePlaylist(Audio218223_PlaylistManager.currentPlaylist(), intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev540217.app696617.Audio218223.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Success sets SAVED, sends PLAYLIST_SAVED and returns early; a rejected argument or an
	 * IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Kept in the field so onStartCommand and onDestroy can reach it; onDestroy does not
			// cancel it while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null)
			{
				return;
			}
			else
			{
				try
				{
					this.loader.save(this, fileName);
		        	setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev540217.app696617.Audio218223.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcastIntent);

					return;
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is busy; the CANCEL intent still reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app696617.Audio218223.PlaylistManager.action.CANCEL".equals(action))
			{
				this.cancelled = true;
	            if (this.loader != null)
	            	this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;

	            if (this.expander != null)
	            	this.expander.cancel();
				
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the file is read and fresh (status FRESH); otherwise it returns
	 * null, and a cancelled or failed read leaves the status the caller set.
	 */
	private Playlist load(String fileName, long maxAcceptableFileAgeMs)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before reading, so time spent loading does not count toward
				// the file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
	            
				if (loader.isCancelled())
				{
					// cancelled, nothing to return
				}
				else if (loader.hasFailed())
				{
					// interrupted, nothing to return
				}
 				else
				{
					// For example, with now=100000 and timestamp=40000 the age is 60000. That
					// is fresh under the 86400000 default, while a negative age is always stale.
					final long fileAgeMs = now - loader.timestamp;

					// a saved playlist older than the limit, or with a future timestamp, is stale
					if (maxAcceptableFileAgeMs > 0 && (fileAgeMs < 0 || fileAgeMs > maxAcceptableFileAgeMs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
		            	// Also reached for any age when the limit is zero or negative, because
		            	// that turns off the staleness test.
		            	playlist = loader.getPlaylist(this);		            	
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException ex) 
			{
        		// FileNotFoundException is a subclass of IOException, so it has to be caught first
        		// to give NOT_FOUND rather than ERROR_LOADING.
        		setStatus(PlaylistStatus.NOT_FOUND);
            } 
			catch (IOException ex) 
			{
				ex.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		
		return playlist;
	}

	/**
	 * commit writes the value synchronously before returning, so a readStatus call that follows
	 * sees the new name under the STATUS key.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.Audio218223.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Receivers tell failures apart by the STATUS extra; FILENAME and PLAYLIST_ID are added only
	 * when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev540217.app696617.Audio218223.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS", this.status.name()); 
		if (fileName != null)
			broadcastIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", fileName);
		
		if (playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(broadcastIntent);
	}
	
}
