/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a saved
 * playlist and rejects it when it is older than a maximum age. EXPAND builds a new playlist from
 * four string-array resources, using the current playlist's id and title. SAVE writes the current
 * playlist to a file. Successful results replace the static current playlist and are announced by
 * broadcast, and failures send an ERROR broadcast that carries the status. Every status change is
 * also written to private shared preferences, so other components can read it through the static
 * query methods, while a CANCEL intent is acted on in onStartCommand on the main thread.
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
 * Playlist controller
 *
 */
public class Audio218237_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance and read elsewhere through getCurrentPlaylist. It is replaced only
     * after a fresh load, a successful expansion or a call to setCurrentPlaylist, and is left as
     * it is on any failure.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent runs on the worker thread; each new operation overwrites the previous
     * reference.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Holds the loader of the latest load or save, since savePlaylist reassigns it too.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * In-memory copy of the status, kept in step with the preference entry by setStatus.
     * broadcastError reads it, so the failing status must be set before any error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent and never cleared in this class, so once it is set every later LOAD
     * or EXPAND handled by this instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    public Audio218237_PlaylistManager()
    {
        super("Audio218237_PlaylistManager");
    }

    /**
     * Returns null until a load, an expansion or setCurrentPlaylist has stored a playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Load a playlist
     *
     * Loads from file, does not touch current playlist.
     *
     * @param filename Name of file to load playlist from
     * @param maxAgeMillisecs Maximum age of cache in milliseconds
     * @return Loaded playlist, null on error
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist loadedPlaylist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if(null != playlistLoader)
        {
            try
            {
                // The time is taken before loading, so the age compares the saved timestamp with
                // the moment the load began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A failed or cancelled load returns null without changing the status, so the
                // caller still sees LOADING unless it detects the cancellation afterwards.
                if(!playlistLoader.hasFailed() && !playlistLoader.isCancelled())
                {
                    long age = now - playlistLoader.timestamp;
                    // A maximum of zero or less accepts any age. Otherwise a timestamp in the
                    // future (negative age) or one older than the maximum is stale: with a maximum
                    // of 1000 and a timestamp 1500 ms before now, age is 1500, the status becomes
                    // STALE and null is returned.
                    if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // This is the only path that returns a playlist, and it marks the status
                        // FRESH.
                        loadedPlaylist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch(FileNotFoundException ex)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any context and still reports the
     * last status after the service has stopped. With no stored entry it returns UNKNOWN, and a
     * stored name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus myStatus = PlaylistStatus.UNKNOWN;

        // The preference file name and the key must match those used in setStatus.
        SharedPreferences pManStatusSettings = contextWrapper.getSharedPreferences("com.mivorio.dev540217.app696617.Audio218237.PlaylistManager", Context.MODE_PRIVATE);
        if(null != pManStatusSettings)
        {
            if(pManStatusSettings.contains("STATUS"))
            {
                String s = pManStatusSettings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                myStatus = PlaylistStatus.valueOf(s);
            }
        }
        return myStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Same as isLoadingOrExpanding but for SAVING, which both the SAVE action and savePlaylist set
     * before writing.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces the shared playlist that SAVE writes out and EXPAND builds from.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Audio218237_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Save a playlist to a file
     *
     * @param playlistToSave Playlist to save
     * @param filename Name of file to save to
     */
    private void savePlaylist(Playlist playlistToSave, String filename)
    {
        // A null playlist or a null or empty filename ends in ERROR_SAVING and an ERROR broadcast
        // before any loader is made; a null filename is then left out of that broadcast.
        if(null == playlistToSave || null == filename || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The loader wrapping the playlist replaces the field, so a CANCEL during saving flags
        // this loader, while onDestroy leaves it alone as long as the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
        if(null != playlistLoader)
        {
            try
            {
                playlistLoader.save(this, filename);
                // SAVED is stored before the PLAYLIST_SAVED broadcast, so a receiver that calls
                // getStatus sees the finished state.
                setStatus(PlaylistStatus.SAVED);

                //
                // Broadcast playlist saved
                //
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev540217.app696617.Audio218237.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
            }
            catch(IOException ex)
            {
                // Any write failure gives ERROR_SAVING plus an ERROR broadcast that carries the
                // filename.
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Save status to preferences
     * @param newStatus New status
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is updated first, so a following broadcastError on this thread reports the new
        // value.
        status = newStatus;

        //
        // Save state to preferences
        //
        SharedPreferences pManStatusSettings = getSharedPreferences("com.mivorio.dev540217.app696617.Audio218237.PlaylistManager", Context.MODE_PRIVATE);
        if(null != pManStatusSettings)
        {
            SharedPreferences.Editor pManStatusEditor = pManStatusSettings.edit();
            if(null != pManStatusEditor)
            {
                pManStatusEditor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the new status is stored before the caller's
                // next step, such as a broadcast whose receiver calls getStatus.
                pManStatusEditor.commit();
            }
        }
    }

    /**
     * Broadcast error
     *
     * Current status is included in the broadcast.
     *
     * @param filename Filename to include in broadcast, null if none
     * @param playlistId PlaylistId for current playlist, null if unknown
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev540217.app696617.Audio218237.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS", status.name());

        // The filename and playlist id extras are added only when non-null, so receivers must
        // allow for either being absent.
        if(null != filename)
        {
            broadcast.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
        }

        if(null != playlistId)
        {
            broadcast.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(broadcast);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        //
        // If still loading, cancel
        //
        if(status != PlaylistStatus.SAVING)
        {
            // A pending or running loader is flagged as cancelled unless a save is in progress, so
            // a save under way is left to finish while a load is stopped.
            if(null != playlistLoader)
            {
                if(playlistLoader.isPending() || playlistLoader.isRunning())
                {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }

        //
        // If still expanding, cancel
        //
        if(null != playlistExpander)
        {
            // A pending or running expander is cancelled whatever the status.
            if(playlistExpander.isRunning() || playlistExpander.isPending())
            {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Start given action
     *
     * @param intent Intent with one of the following actions:
     * LOAD, EXPAND, SAVE, CANCEL
     *
     * For LOAD, FILENAME extra gives name of file to load,
     *  MAX_AGE_MILLISECS the maximum age of the saved playlist
     * For EXPAND, following extras are used:
     *  FILES_RES_ID - Resource id of file paths
     *  TITLES_RES_ID - Resource id of titles
     *  DESCRIPTIONS_RES_ID - Resource id of descriptions
     *  TRACK_TYPES_RES_ID - Resource id of track types
     *  FILENAME - Name of file to save playlist to after expanding
     *  SAVE_AFTER_EXPANDING - Whether to save after expanding
     * For SAVE, FILENAME extra gives name of file to save to
     * For CANCEL, the work is done in onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist playListToPublish, theNewPlaylist, theCurrentPlaylist;
        // A null intent does nothing.
        if(null != intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev540217.app696617.Audio218237.PlaylistManager.action.LOAD".equals(action))
            {
                //
                // Load a saved playlist
                //
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
                // A missing maximum-age extra falls back to this default; a value of zero or less
                // turns off the age check in loadPlaylist.
                long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);

                if(null == filename || "".equals(filename))
                {
                    //
                    // Filename not given
                    //
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    //
                    // Load the playlist
                    //
                    theNewPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation is checked before the result, so a playlist read just before a
                    // CANCEL is discarded. The flag, the loader state and the expander state set
                    // by onStartCommand all count.
                    if(cancelled
                            || (null != playlistLoader && playlistLoader.isCancelled())
                            || (null != playlistExpander && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(null != theNewPlaylist)
                    {
                        //
                        // Tell listeners new playlist is available
                        //
                        playListToPublish = theNewPlaylist;
                        if(null != playListToPublish)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev540217.app696617.Audio218237.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before broadcasting, so receivers
                            // that call getCurrentPlaylist get the new one; the status stays
                            // FRESH, as set by loadPlaylist.
                            currentPlaylist = playListToPublish;
                            broadcast.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        //
                        // No playlist loaded
                        // Let listeners know new one is not available
                        //
                        String status = this.status.name();
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev540217.app696617.Audio218237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS", status);
                        broadcast.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                }
            }
            else if("com.mivorio.dev540217.app696617.Audio218237.PlaylistManager.action.EXPAND".equals(action))
            {
                //
                // Create a new playlist from given resid's
                //
                setStatus(PlaylistStatus.EXPANDING);
                theNewPlaylist = null;
                // The shared playlist is read once, so the whole expansion uses one snapshot even
                // if setCurrentPlaylist replaces it meanwhile.
                theCurrentPlaylist = currentPlaylist;

                int filesResId, titlesResId, trackTypesResId;
                int descriptionsResId = 0;

                String playlistId = null;
                String filename;
                Boolean saveAfterExpanding;

                // Expansion needs an existing playlist for its id and title; without one the
                // request ends in ERROR_EXPANDING with no playlist id.
                if(null != theCurrentPlaylist)
                {
                    playlistId = theCurrentPlaylist.id;
                    // Any missing resource-id extra defaults to 0.
                    filesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    filename = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
                    // Saving requires the extra to be true and a filename other than the empty
                    // string; savePlaylist checks for a null filename itself.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before the work began skips expansion and reports
                    // CANCELLED_EXPANDING.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(null != theCurrentPlaylist)
                    {
                        Resources playlistResources = getResources();
                        if(null != playlistResources)
                        {
                            // Stored in the field before expanding, so a CANCEL arriving during
                            // expand can reach it.
                            playlistExpander = new Playlist.PlaylistExpander(theCurrentPlaylist.id, theCurrentPlaylist.title);
                            if(null != playlistExpander)
                            {
                                String[] files = playlistResources.getStringArray(filesResId);
                                String[] titles = playlistResources.getStringArray(titlesResId);
                                String[] descriptions = playlistResources.getStringArray(descriptionsResId);
                                String[] trackTypes = playlistResources.getStringArray(trackTypesResId);

                                theNewPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander overrides any built result, so a playlist finished
                    // after a CANCEL is discarded.
                    if(null != playlistExpander && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(null != theNewPlaylist)
                    {
                        // EXPANDED is set before the broadcast, and the optional save after it
                        // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        //
                        // Tell listeners if new playlist is available
                        //
                        playListToPublish = theNewPlaylist;
                        if(null != playListToPublish)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev540217.app696617.Audio218237.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, which carries
                            // the new playlist's id.
                            currentPlaylist = playListToPublish;
                            broadcast.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID", theNewPlaylist.id);
                            sendBroadcast(broadcast);
                        }

                        if(saveAfterExpanding)
                        {
                            //
                            // Save the newly expanded playlist to the given filename
                            savePlaylist(theNewPlaylist, filename);
                        }
                    }
                    else if(!cancelled)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // Current playlist not set
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if("com.mivorio.dev540217.app696617.Audio218237.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVING is set here and again in savePlaylist; a null current playlist or a
                // missing filename becomes ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME"));
            }
            else if("com.mivorio.dev540217.app696617.Audio218237.PlaylistManager.action.CANCEL".equals(action))
            {
                //
                //    Handled by onStartCommand
                //
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(null != intent)
        {
            String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so a CANCEL
            // takes effect while onHandleIntent is still busy with earlier work.
            if("com.mivorio.dev540217.app696617.Audio218237.PlaylistManager.action.CANCEL".equals(action))
            {
                //
                // Mark as cancelled and stop running work
                //
                cancelled = true;

                if(null != playlistLoader)
                {
                    // The loader is flagged by setting its state field directly.
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if(null != playlistExpander)
                {
                    playlistExpander.cancel();
                }

                // stopSelf leads to onDestroy, which repeats the loader and expander checks.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
