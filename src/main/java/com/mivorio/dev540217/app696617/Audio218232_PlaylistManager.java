/*
 * Runs playlist work (load, expand, save) on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a broadcast with CATEGORY_DEFAULT. The result of a successful
 * load or expand goes into a static field, so other components and later SAVE or EXPAND intents in
 * the same process read the same playlist. Each stage is recorded as a PlaylistStatus, both in a
 * volatile field and in a private SharedPreferences file, so the static helpers can query progress
 * from any context. A CANCEL intent is caught in onStartCommand on the main thread before it is
 * queued. There it raises the cancelled flag, marks the current loader and expander cancelled, and
 * stops the service. onDestroy also cancels a loader or expander that is still pending or running,
 * unless a save is under way.
 */
package com.mivorio.dev540217.app696617;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio218232_PlaylistManager extends IntentService
{
    /**
     * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set when LOAD or EXPAND succeeds and read by SAVE and EXPAND. Being static, it outlives a
     * single service instance within the process.
     */
    private static Playlist currentPlaylist = null;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(final Playlist currentPlaylist)
    {
        Audio218232_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Actions dispatched in onHandleIntent. Intents with any other action are ignored.
     */
    static final String ACTION_LOAD   = "com.mivorio.dev540217.app696617.Audio218232.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE   = "com.mivorio.dev540217.app696617.Audio218232.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.mivorio.dev540217.app696617.Audio218232.PlaylistManager.action.EXPAND";

    // This action can be called directly to cancel IntentService actions that have not yet started
    // or are still running (e.g.: LOAD, SAVE or EXPAND).
    static final String ACTION_CANCEL = "com.mivorio.dev540217.app696617.Audio218232.PlaylistManager.action.CANCEL";

    /**
     * Broadcasts sent for each outcome. LOADED and SAVED carry EXTRA_FILENAME, EXPANDED carries
     * EXTRA_PLAYLIST_ID, and NOT_LOADED carries both EXTRA_STATUS and EXTRA_FILENAME.
     */
    static final String BROADCAST_PLAYLIST_LOADED     = "com.mivorio.dev540217.app696617.Audio218232.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED      = "com.mivorio.dev540217.app696617.Audio218232.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app696617.Audio218232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED   = "com.mivorio.dev540217.app696617.Audio218232.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Carries the status name in EXTRA_STATUS, so receivers can tell which stage failed or was
     * cancelled, plus the filename or playlist id when known.
     */
    static final String BROADCAST_ERROR               = "com.mivorio.dev540217.app696617.Audio218232.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_FILENAME                = "com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID             = "com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID            = "com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID           = "com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID      = "com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A zero or negative value disables the age check in loadPlaylist. When the extra is absent,
     * DEFAULT_MAX_AGE_MILLISECS applies.
     */
    static final String EXTRA_MAX_AGE_MILLISECS       = "com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS                  = "com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS";

    // This extra in the ACTION_EXPAND intent specifies that the playlist should be saved
    // immediately after it is expaned.
    static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Private preferences file holding only the status name under SHARED_PREF_STATUS.
     */
    static final String SHARED_PREFS_FILE             = "com.mivorio.dev540217.app696617.Audio218232.PlaylistManager";
    static final String SHARED_PREF_STATUS            = "STATUS";

    private static final String TAG = "Audio218232_PlaylistManager";
    /**
     * 24 * 60 * 60 * 1000 = 86400000 ms, one day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Set to true only, by onStartCommand on the main thread, and read on the worker thread. Once
     * set, a LOAD or EXPAND handled later by this instance reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * References to the operation in progress, kept so the main thread can mark them cancelled
     * from onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Reads the persisted status rather than the field, so it works from any ContextWrapper
     * without a reference to the service.
     */
    static boolean isExpanding(final android.content.ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final android.content.ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final android.content.ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are missing. valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(final android.content.ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
        	Audio218232_PlaylistManager.SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        if(    sharedPreferences != null
            && sharedPreferences.contains(Audio218232_PlaylistManager.SHARED_PREF_STATUS))
        {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(
            	Audio218232_PlaylistManager.SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * status.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences(
            Audio218232_PlaylistManager.SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
                editor.putString(Audio218232_PlaylistManager.SHARED_PREF_STATUS,
                                 status.name());
                editor.commit();
            }
        }
    }

    /**
     * Uses the current status field, so callers set the failure status first and then call this.
     * Null filename or id extras are simply omitted.
     */
    private void broadcastError(final String filename, final String id)
    {
        final Intent intent = new Intent();
        intent.setAction(Audio218232_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio218232_PlaylistManager.EXTRA_STATUS, status.name());
        if(filename != null)
        {
            intent.putExtra(Audio218232_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if(id != null)
        {
            intent.putExtra(Audio218232_PlaylistManager.EXTRA_PLAYLIST_ID, id);
        }
        this.sendBroadcast(intent);
    }

    /**
     * Returns the playlist only when the load finished without cancellation or failure and the
     * data is fresh enough; otherwise it returns null and sets the reason as the status. After a
     * cancel or a loader failure, the status is left as set by the caller (LOADING during
     * ACTION_LOAD).
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if(this.loader != null)
        {
            try
            {
                // Captured before loading, so time spent reading the file does not count toward
                // the age.
                final long currentTimeMillisecs = System.currentTimeMillis();
                this.loader.load(this, filename);
                if(!this.loader.isCancelled() && !this.loader.hasFailed())
                {
                    // Example: with the default 86400000 and a timestamp 1000 ms before now, the
                    // age is 1000, so the result is FRESH. An age of 90000000 gives STALE. A
                    // timestamp later than now gives a negative age, which counts as STALE unless
                    // the limit is zero or less.
                    final long ageMillisecs = currentTimeMillisecs - this.loader.timestamp;
                    if(    maxAgeMillisecs <= 0
                        || (    ageMillisecs >= 0
                             && ageMillisecs <= maxAgeMillisecs))
                    {
                        playlist = loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                    else { this.setStatus(PlaylistStatus.STALE); }
                }
            }
            catch(final FileNotFoundException fnfex)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be told apart as NOT_FOUND.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(final IOException ioex)
            {
                ioex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. On success it sets SAVED and broadcasts
     * PLAYLIST_SAVED. Bad input or an IOException falls through to ERROR_SAVING and an error
     * broadcast. this.loader is replaced by the saving loader, so a CANCEL during the save targets
     * it.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if(this.loader == null)
            {
                return;
            }
            try
            {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(Audio218232_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Audio218232_PlaylistManager.EXTRA_FILENAME, filename);
                this.sendBroadcast(intent);
                // Skips the error tail below, which is shared by invalid input and a failed write.
                return;
            }
            catch(final IOException ioex)
            {
                ioex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    public Audio218232_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(Audio218232_PlaylistManager.TAG);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
    	if(intent != null)
        {
            final String action = intent.getAction();
            if(Audio218232_PlaylistManager.ACTION_LOAD.equals(action))
            {
                // Set before validating the filename, so readStatus reports LOADING for the whole
                // handling of the intent.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                    Audio218232_PlaylistManager.EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(
                    Audio218232_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                    Audio218232_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
                if(filename != null && !"".equals(filename))
                {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist that did load is
                    // discarded if a cancel arrived. An expander left over from an earlier EXPAND
                    // in this instance also counts.
                    if(    this.cancelled
                        || (this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled()))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                Audio218232_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so receivers can fetch it with
                            // getCurrentPlaylist.
                            Audio218232_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(Audio218232_PlaylistManager.EXTRA_FILENAME,
                                                     filename);
                            this.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Reached for a stale, missing or unreadable file, or when the loader
                        // failed without cancellation. EXTRA_STATUS then holds STALE, NOT_FOUND,
                        // ERROR_LOADING or LOADING.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                            Audio218232_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Audio218232_PlaylistManager.EXTRA_STATUS,
                                                 status.name());
                        broadcastIntent.putExtra(Audio218232_PlaylistManager.EXTRA_FILENAME,
                                                 filename);
                        this.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // A missing or empty filename fails without touching the loader.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if(Audio218232_PlaylistManager.ACTION_EXPAND.equals(action))
            {
                // Expands the playlist held in currentPlaylist using four string-array resources
                // named by the intent, then optionally saves the result.
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist sourcePlaylist = Audio218232_PlaylistManager.currentPlaylist;
                if(sourcePlaylist != null)
                {
                    // save before expansione:
                    final String sourcePlaylistId = sourcePlaylist.id;

                    // prepare for expansion:
                    final int filesResId = intent.getIntExtra(
                        Audio218232_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                        Audio218232_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                        Audio218232_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                        Audio218232_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(
                        Audio218232_PlaylistManager.EXTRA_FILENAME);
                    // A missing filename is not excluded here. If the save flag is set,
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (    !"".equals(filename)
                                                         && intent.getBooleanExtra(
                                                            Audio218232_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                                                            false));

                    // perform expansion:
                    final Playlist playlist;
                    // A cancel that arrived before this point skips expansion entirely.
                    if(this.cancelled)
                    {
                        playlist = null;
                    }
                    else if(sourcePlaylist != null)
                    {
                        final Resources res = this.getResources();
                        if(res != null)
                        {
                            // The expander takes the source id and title. The remaining metadata
                            // is copied onto it before expand runs.
                            this.expander = new Playlist.PlaylistExpander(
                                sourcePlaylist.id, sourcePlaylist.title);
                            if(this.expander != null)
                            {
                                // The resource ids default to 0, which is not a valid resource id,
                                // so getStringArray throws Resources.NotFoundException when an
                                // extra is absent.
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                this.expander.description = sourcePlaylist.description;
                                this.expander.imageUrl = sourcePlaylist.imageUrl;
                                this.expander.author = sourcePlaylist.author;
                                this.expander.link = sourcePlaylist.link;
                                playlist = expander.expand(
                                    files, titles, descriptions, trackTypes).build();
                            }
                            else
                            {
                                playlist = null;
                            }
                        }
                        else
                        {
                            playlist = null;
                        }
                    }
                    else
                    {
                        playlist = null;
                    }

                    // process result of expansion:
                    if(this.cancelled || (this.expander != null && this.expander.isCancelled()))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sourcePlaylistId);
                    }
                    else if(playlist != null)
                    {
                        // Status changes to SAVING, and then SAVED or ERROR_SAVING, if a save
                        // follows, so EXPANDED is not the final persisted status in that case.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if(playlist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                Audio218232_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source as the shared current
                            // playlist before the broadcast.
                            Audio218232_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(Audio218232_PlaylistManager.EXTRA_PLAYLIST_ID,
                                                     playlist.id);
                            this.sendBroadcast(broadcastIntent);
                        }
                        // when requested, the playlist is saved immediately after expansion:
                        if(saveAfterExpanding)
                        {
                            // Runs after the EXPANDED broadcast, so receivers learn of the
                            // expansion before the save finishes.
                            this.savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        // The source id is still reported, so receivers know which playlist failed
                        // to expand.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, sourcePlaylistId);
                    }
                }
                else // the current playlist does not exist:
                {
                    // Neither a filename nor an id is known here, so the error broadcast carries
                    // only the status.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if(Audio218232_PlaylistManager.ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is currently shared. A null playlist or filename ends in
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                    Audio218232_PlaylistManager.EXTRA_FILENAME);
                this.savePlaylist(Audio218232_PlaylistManager.currentPlaylist, filename);
            }
            else if(Audio218232_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                // nothing to do here
            }
        }
    }

    @Override
    public void onCreate()
    {
    	super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
    	if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;
                // The loader is cancelled by setting its state directly, while the expander uses
                // its cancel method.
                if(this.loader != null) { this.loader.state = Playlist.PlaylistLoader.State.CANCELLED; }
                if(this.expander != null) { this.expander.cancel(); }
                this.stopSelf();
            }
        }
    	// The CANCEL intent is still queued by the superclass and later reaches the no-op branch
    	// in onHandleIntent.
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is left alone, so an in-progress write is not marked cancelled
        // on shutdown.
        if(    status != PlaylistStatus.SAVING
            && this.loader != null
            && (this.loader.isPending() || this.loader.isRunning()))
        {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if(   this.expander != null
           && (this.expander.isPending() || this.expander.isRunning()))
        {
            this.expander.cancel();
        }
        super.onDestroy();
    }
}
