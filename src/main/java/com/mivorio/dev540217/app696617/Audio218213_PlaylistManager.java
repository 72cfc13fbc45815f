/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file
 * and accepts it only if it is young enough. EXPAND builds a new playlist from the current one
 * plus four string-array resources. SAVE writes the current playlist to a file. Each outcome goes
 * out as a broadcast carrying the filename or playlist id, and each status change is stored both
 * in a volatile field and in shared preferences so other components can read it through
 * readStatus. A CANCEL intent is acted on in onStartCommand, so it can mark a running loader or
 * expander as cancelled.
 */
package com.mivorio.dev540217.app696617;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio218213_PlaylistManager extends IntentService
{
	/**
	 * Written by the worker thread in loadPlaylist and savePlaylist, and read on the main thread
	 * by onStartCommand and onDestroy, so volatile lets a cancel reach the loader that is running.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Last status passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast report
	 * this value, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent in onStartCommand and never reset in this class, so it stays
	 * true for the rest of this service instance's life.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Static, so it outlives each intent: LOAD and EXPAND replace it on success, and EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio218213_PlaylistManager() {
		super("Audio218213_PlaylistManager");
	}
	
	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and its age passes
	 * the check; otherwise it returns null. In that case status is STALE, NOT_FOUND or
	 * ERROR_LOADING, or stays LOADING if the loader failed or was cancelled without throwing.
	 */
	private Playlist loadPlaylist(final String playlistFilename, long maxPlaylistAge) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// Time is taken before the load, so age is measured from the start of the read.
				// Example: with the one-day default of 86400000 and a timestamp 90000000 ms before
				// now, the age is over the limit and the result is STALE. A timestamp later than
				// now gives a negative age, which is also STALE.
				long now = System.currentTimeMillis();
				
				playlistLoader.load(this, playlistFilename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long playlistAge = now - playlistLoader.timestamp;
					// A maxPlaylistAge of zero or less turns the age check off.
					if(maxPlaylistAge <= 0 || (playlistAge >= 0 && playlistAge <= maxPlaylistAge)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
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
		
		return playlist;
	}
	
	/**
	 * Reads the value setStatus stores, under the same preferences name and key, so any Context
	 * can check it without a live service. Returns UNKNOWN when nothing is stored, and valueOf
	 * throws if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		final String preferencesName = "com.mivorio.dev540217.app696617.Audio218213.PlaylistManager";
		final String statusKey = "STATUS";
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences settings = contextWrapper.getSharedPreferences(preferencesName, 0);
		if(settings != null && settings.contains(statusKey)) {
			status = PlaylistStatus.valueOf(settings.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	static void setPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * The field is set first and then written with commit(), which is synchronous, so the stored
	 * status is in place before the worker goes on. The preferences name and key must match
	 * readStatus.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		
		final String preferencesName = "com.mivorio.dev540217.app696617.Audio218213.PlaylistManager";
		final String statusKey = "STATUS";
		
		final SharedPreferences settings = getSharedPreferences(preferencesName, 0);
		if(settings != null) {
			final SharedPreferences.Editor prefsEditor = settings.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(statusKey, newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast
	 * before any loader is made.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replacing playlistLoader makes the save loader the one that CANCEL and onDestroy act on;
		// onDestroy leaves it alone while status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if(playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// Broadcast PLAYLIST_SAVED event
			final Intent playlistSaved = new Intent();
			playlistSaved.setAction("com.mivorio.dev540217.app696617.Audio218213.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSaved.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
				
			sendBroadcast(playlistSaved);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
	}

	/**
	 * Sends the current status field as the reason. The filename and id extras are added only when
	 * non-null, and callers pass null for whichever does not apply.
	 */
	private void broadcastError(String playlistFilename, String playlistId)
	{
		final Intent errorBroadcast = new Intent();
		
		errorBroadcast.setAction("com.mivorio.dev540217.app696617.Audio218213.PlaylistManager.broadcast.ERROR");
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS", status.name());
		
		if(playlistFilename != null) {
			errorBroadcast.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		
		if(playlistId != null) {
			errorBroadcast.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(errorBroadcast);
	}
	
	/**
	 * This and the next two helpers read the stored status, not the field, so they reflect the
	 * last committed value.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A pending or running loader is marked cancelled unless a save is in progress, which lets an
	 * in-flight save finish. A pending or running expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if(status != PlaylistStatus.SAVING) {
			if(playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		String playlistFilename = null;
		boolean saveAfterExpanding = false;
		
		if(workIntent != null) {
			final String dataString = workIntent.getAction();

			// LOAD
			if ("com.mivorio.dev540217.app696617.Audio218213.PlaylistManager.action.LOAD".equals(dataString)) {
				setStatus(PlaylistStatus.LOADING);
			
				playlistFilename = workIntent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the maximum age defaults to 86400000 ms, which is one
				// day.
				long maxPlaylistAge = workIntent.getLongExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if(playlistFilename != null && !"".equals(playlistFilename)) {
					Playlist playlist = loadPlaylist(playlistFilename, maxPlaylistAge);

					// Cancellation is checked before the result, so it wins even if a playlist
					// came back. playlistExpander may still hold an expander from an earlier
					// EXPAND in this instance, and if that one was cancelled, this load is
					// reported as cancelled too.
					if(cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else if(playlist != null) {
						if(playlist != null) {
							// Broadcast PLAYLIST_LOADED event
							final Intent playlistFresh = new Intent();
							playlistFresh.setAction("com.mivorio.dev540217.app696617.Audio218213.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistFresh.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// calling getPlaylist see the new one. A failed or stale load keeps
							// the previous playlist.
							currentPlaylist = playlist;
							playlistFresh.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", playlistFilename);
					
							sendBroadcast(playlistFresh);
						}
					} else {
						// Broadcast PLAYLIST_NOT_LOADED event
						final Intent playlistNotLoaded = new Intent();
						playlistNotLoaded.setAction("com.mivorio.dev540217.app696617.Audio218213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra tells receivers why nothing loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader failed without throwing.
						playlistNotLoaded.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS", status.name());
						playlistNotLoaded.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", playlistFilename);
					
						sendBroadcast(playlistNotLoaded);
					}
				} else {
					// A null or empty filename skips loading altogether.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			// EXPAND
			} else if ("com.mivorio.dev540217.app696617.Audio218213.PlaylistManager.action.EXPAND".equals(dataString)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expandedPlaylist = null;
				// Read once into a local so a setPlaylist call during expansion does not change
				// the source.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				
				if(playlist != null) {
					playlistId = playlist.id;
					
					// Each id names a string array that supplies one argument of expand; a missing
					// extra gives 0.
					int filesResId = workIntent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = workIntent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = workIntent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = workIntent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			
					playlistFilename = workIntent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
					saveAfterExpanding = false;
					// A null filename also passes this check, so SAVE_AFTER_EXPANDING is honoured
					// and savePlaylist then rejects the null name with ERROR_SAVING.
					if(!"".equals(playlistFilename)) {
						saveAfterExpanding = workIntent.getBooleanExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					if(cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if(playlist != null) {
						final Resources resources = getResources();
						if(resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	
							if(playlistExpander != null) {
								String[] globs = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								final Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = playlist.description;
								expander.link = playlist.link;
								expander.imageUrl = playlist.imageUrl;
								expander.copyright = playlist.copyright;
								expandedPlaylist = expander
										.expand(globs, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// The status test stops a cancel already reported in the cancelRequested
					// branch from being broadcast a second time.
					if (status != PlaylistStatus.CANCELLED_EXPANDING && (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if(expandedPlaylist != null) {
							// Broadcast PLAYLIST_EXPANDED event
							final Intent playlistExpanded = new Intent();
							playlistExpanded.setAction("com.mivorio.dev540217.app696617.Audio218213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes the shared one before the broadcast
							// goes out.
							currentPlaylist = expandedPlaylist;
							playlistExpanded.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
				
							sendBroadcast(playlistExpanded);
						}
						
						// The save runs right away on the same thread, taking status from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so no id is sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			// SAVE
			} else if ("com.mivorio.dev540217.app696617.Audio218213.PlaylistManager.action.SAVE".equals(dataString)) {
				setStatus(PlaylistStatus.SAVING);
				
				playlistFilename = workIntent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds at this moment.
				savePlaylist(currentPlaylist, playlistFilename);
			} else if ("com.mivorio.dev540217.app696617.Audio218213.PlaylistManager.action.CANCEL".equals(dataString)) {
				// If the cancel action was initiated via onStartCommand, cancelRequested will already be true
			}
		}
	}

	/**
	 * Called as each intent arrives, before it is queued, so CANCEL can flag the loader or
	 * expander that onHandleIntent is busy with. The CANCEL intent is still passed to super and
	 * queued, and onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null) {
			final String action = intent.getAction();

			if("com.mivorio.dev540217.app696617.Audio218213.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelRequested = true;
				
				if(playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
