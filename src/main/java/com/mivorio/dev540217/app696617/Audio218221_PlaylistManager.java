/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a saved playlist file and
 * checks its age, EXPAND builds a larger playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. The static currentPlaylist links
 * these steps: LOAD sets it, EXPAND reads it and replaces it with the expanded result, and SAVE
 * writes it out. Every state change goes through setStatus, which also saves the status in shared
 * preferences, so the static is… helpers can read it from any context without a service instance.
 * Each result is announced by broadcast. CANCEL is caught early in onStartCommand on the main
 * thread, while the worker may still be busy with an earlier intent.
 */
package com.mivorio.dev540217.app696617;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *
 * PlaylistManager
 * An IntentService subclass for handling the loading, expanding and saving of playlists
 * asynchronously in background threads.
 *
 */
public class Audio218221_PlaylistManager extends IntentService
{

    /**
     * Static, so it outlives each short-lived service instance and is shared by all intents
     * handled in the process; it stays null until a LOAD or EXPAND succeeds or setCurrentPlaylist
     * is called.
     */
    private static Playlist currentPlaylist; /* The current playlist object, if one exists. */
    /**
     * Volatile because onHandleIntent writes it on the worker thread, while onStartCommand and
     * onDestroy read it on the main thread to cancel a running load.
     */
    private volatile Playlist.PlaylistLoader playlistLoader; /* The PlaylistLoader in charge */
    /**
     * Written on the worker thread during EXPAND and read on the main thread by the CANCEL
     * handling and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistExpander playlistExpander; /* The PlaylistExpander in charge */

    /**
     * In-memory copy of the status that setStatus also persists; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast report this value, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; /* Current status */
    /**
     * Set by a CANCEL intent in onStartCommand and checked by LOAD after loading and by EXPAND
     * before expanding.
     */
    private volatile boolean cancelled; /* Is a cancel operation in progress? */

    /**
     * PlaylistManager constructor so that Android can instantiate this object.
     */
    public Audio218221_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio218221_PlaylistManager");
    }

    /**
     * Gets the current playlist if one exists.
     *
     * @return A Playlist if the current one exists, otherwise null.
     */
    static Playlist getCurrentPlaylist()
    {
        // Returns null until a playlist has been loaded, expanded or set.
        return Audio218221_PlaylistManager.currentPlaylist;
    }

    /**
     * Loads a serialized playlist file from internal storage.
     *
     * @param filename
     *         filename of the playlist to be loaded from internal storage
     * @param maxAgeInMillis
     *         maximum age in milliseconds of loaded playlist.
     *
     * @return the playlist that was just loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis)
    {
        // Stays null for a stale, missing, unreadable, failed or cancelled load, so the caller
        // tells these cases apart by status and the cancel flags.
        Playlist newPlaylist = null;
        // Kept in a field so a CANCEL arriving during load() can mark it cancelled from the main
        // thread.
        this.playlistLoader = new Playlist.PlaylistLoader();

        if (this.playlistLoader != null)
        {
            try
            {
                // The time is taken before load() starts, so a slow read does not count toward the
                // file's age.
                long now = System.currentTimeMillis();

                this.playlistLoader.load(this, filename);

                // A cancelled or failed load sets no status here, so the status keeps the LOADING
                // value that the caller set.
                if((!this.playlistLoader.isCancelled()) &&
                   (!this.playlistLoader.hasFailed()))
                {
                    // The timestamp is read from the file by load().
                    long ageInMillis = now - this.playlistLoader.timestamp;

                    // A maxAgeInMillis of zero or less turns off the age check. With the default
                    // of 86,400,000 ms, a file saved 25 hours ago has an age of 90,000,000 ms and
                    // is STALE. A timestamp in the future gives a negative age, which is also
                    // treated as STALE.
                    if((maxAgeInMillis > 0) &&
                     ((ageInMillis < 0) || (ageInMillis > maxAgeInMillis)))
                    {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        newPlaylist = this.playlistLoader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * Loads the last saved PlaylistStatus.
     *
     * @return the last saved PlaylistStatus.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper)
    {
        // UNKNOWN is returned when nothing has been saved yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Uses the same preferences name and "STATUS" key as setStatus, which is what lets static
        // callers see the status the service wrote.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev540217.app696617.Audio218221.PlaylistManager", MODE_PRIVATE);

        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS"))
        {
            // Enum.valueOf throws if the stored text is not a constant name; setStatus only ever
            // stores status.name().
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Sets the current playlist.
     *
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio218221_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves a serialized playlist file to internal storage.
     *
     * @param playlist to be saved to internal storage.
     * @param filename
     *         filename of the playlist to be saved to internal storage
     *
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, skips writing the file and falls through
        // to ERROR_SAVING.
        boolean success = ((playlist != null) && (filename != null) && (!"".equals(filename)));

        if (success)
        {
            // SAVING is set before the write starts so that onDestroy leaves this loader running.
            this.setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist being saved and replaces any loader left from an
            // earlier load.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (this.playlistLoader != null)
            {
                try
                {
                    this.playlistLoader.save(this, filename);
                    // SAVED is set, and then a PLAYLIST_SAVED broadcast carries the filename, only
                    // if save() returned without an exception.
                    this.setStatus(PlaylistStatus.SAVED);

                    Intent playlistSaved = new Intent();
                    playlistSaved.setAction("com.mivorio.dev540217.app696617.Audio218221.PlaylistManager" + ".broadcast.PLAYLIST_SAVED");
                    playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSaved.putExtra("com.mivorio.dev540217.app696617" + ".PlaylistManager" + ".extra.FILENAME", filename);
                    this.sendBroadcast(playlistSaved);
                }
                catch (IOException e)
                { e.printStackTrace(); success = false; }
            }
        }

        // The filename in the error broadcast may be null when validation failed.
        if(!success)
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Sets the current status and persists it in the shared preferences.
     *
     */
    private void setStatus(PlaylistStatus status)
    {
        // The in-memory value is updated first, then persisted.
        this.status = status;

        SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev540217.app696617.Audio218221.PlaylistManager", MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

            if (sharedPreferencesEditor != null)
            {
                sharedPreferencesEditor.putString("STATUS", status.name());
                // commit() writes synchronously, so the new status is on disk before the worker
                // goes on and a static reader can see it.
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error and status.
     *
     * @param filename
     *         filename of the playlist that caused the error, may be set to null.
     * @param playlistId
     *         id of the playlist that caused the error, may be set to null.
     *
     */
    private void broadcastError(String filename, String playlistId)
    {
        // The broadcast carries this.status, so callers set the error status before calling this
        // method.
        Intent error = new Intent();
        error.setAction("com.mivorio.dev540217.app696617.Audio218221.PlaylistManager" + ".broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.mivorio.dev540217.app696617" + ".PlaylistManager" + ".extra.STATUS", this.status.name());
        if(filename != null) error.putExtra("com.mivorio.dev540217.app696617" + ".PlaylistManager" + ".extra.FILENAME", filename);
        if(playlistId != null) error.putExtra("com.mivorio.dev540217.app696617" + ".PlaylistManager" + ".extra.PLAYLIST_ID", playlistId);
        this.sendBroadcast(error);
    }

    /**
     * These helpers read the persisted status, so they work from any ContextWrapper whether or not
     * the service is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (loadStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        // LOADING or EXPANDING counts as busy; the other states do not.
        PlaylistStatus status = loadStatus(contextWrapper);

        boolean isLoading = status == PlaylistStatus.LOADING;
        boolean isExpanding = status == PlaylistStatus.EXPANDING;

        return (isLoading || isExpanding);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = loadStatus(contextWrapper);
        // True only for SAVING or EXPANDING.
        return (status == PlaylistStatus.SAVING || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // While a save is in progress the loader is left alone, so destroying the service does not
        // mark a save as cancelled.
        if(this.status != PlaylistStatus.SAVING)
        {
            if((this.playlistLoader != null) &&
                ((this.playlistLoader.isRunning()) ||
                    (this.playlistLoader.isPending())))
            {
                this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        // A running or pending expander is cancelled whatever the status is.
        if ((this.playlistExpander != null) &&
                ((this.playlistExpander.isRunning()) ||
                        (this.playlistExpander.isPending())))
        {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (("com.mivorio.dev540217.app696617.Audio218221.PlaylistManager" + ".action.LOAD").equals(action))
            {
                // LOADING is persisted before the filename is checked, so a bad request briefly
                // shows LOADING and then ERROR_LOADING.
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev540217.app696617" + ".PlaylistManager" + ".extra.FILENAME");
                // The default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                final long maxAgeInMillis = intent.getLongExtra("com.mivorio.dev540217.app696617" + ".PlaylistManager" + ".extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                if ((filename != null) && !("".equals(filename)))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);

                    // Any of the three cancel signals turns the result into CANCELLED_LOADING,
                    // even if a playlist was loaded.
                    if((this.cancelled) ||
                        (this.playlistLoader != null) && (this.playlistLoader.isCancelled()) ||
                        (this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else
                    {
                        // A null playlist leads to PLAYLIST_NOT_LOADED with the current status,
                        // for example STALE or NOT_FOUND.
                        if(playlist != null)
                        {
                            if (playlist != null)
                            {
                                /*
                                   Broadcast that we're done loading if there is playlist.
                                */
                                Intent playlistLoaded = new Intent();
                                playlistLoaded.setAction("com.mivorio.dev540217.app696617.Audio218221.PlaylistManager" + ".broadcast.PLAYLIST_LOADED");
                                playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static is set before sendBroadcast, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                Audio218221_PlaylistManager.currentPlaylist = playlist;
                                playlistLoaded.putExtra("com.mivorio.dev540217.app696617" + ".PlaylistManager" + ".extra.FILENAME", filename);
                                this.sendBroadcast(playlistLoaded);
                            }
                        }
                        else
                        {
                            Intent playlistNotLoaded = new Intent();
                            playlistNotLoaded.setAction("com.mivorio.dev540217.app696617.Audio218221.PlaylistManager" + ".broadcast.PLAYLIST_NOT_LOADED");
                            playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoaded.putExtra("com.mivorio.dev540217.app696617" + ".PlaylistManager" + ".extra.STATUS", this.status.name());
                            playlistNotLoaded.putExtra("com.mivorio.dev540217.app696617" + ".PlaylistManager" + ".extra.FILENAME", filename);
                            this.sendBroadcast(playlistNotLoaded);
                        }
                    }
                }
                else
                {
                    // A missing or empty filename is reported as ERROR_LOADING.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else
            {
                if(("com.mivorio.dev540217.app696617.Audio218221.PlaylistManager" + ".action.EXPAND").equals(action))
                {
                    // EXPAND works on whatever currentPlaylist holds, so a LOAD or
                    // setCurrentPlaylist must come first.
                    this.setStatus(PlaylistStatus.EXPANDING);
                    Playlist playlist = Audio218221_PlaylistManager.currentPlaylist;

                    String playlistId = null;
                    Playlist expandedPlaylist = null;
                    boolean saveAfterExpanding = false;

                    if (playlist != null)
                    {
                        playlistId = playlist.id;

                        // All four array resource ids default to 0, so callers must supply each
                        // one for getStringArray to find an array.
                        final int filesResId = intent.getIntExtra("com.mivorio.dev540217.app696617" + ".PlaylistManager" + ".extra.FILES_RES_ID", 0);
                        final int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app696617" + ".PlaylistManager" + ".extra.TITLES_RES_ID", 0);
                        final int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app696617" + ".PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID", 0);
                        final int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app696617" + ".PlaylistManager" + ".extra.TRACK_TYPES_RES_ID", 0);
                        final String filename = intent.getStringExtra("com.mivorio.dev540217.app696617" + ".PlaylistManager" + ".extra.FILENAME");
                        // Saving needs the flag set to true and a filename that is not empty; a
                        // null filename passes this check, and savePlaylist then reports
                        // ERROR_SAVING.
                        saveAfterExpanding = (!("".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev540217.app696617" + ".PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING", false)));

                        // This check runs before any work starts; a CANCEL that arrives later is
                        // seen through the expander's own flag instead.
                        if(this.cancelled)
                        {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, playlistId);
                            return;
                        }
                        else
                        {
                            if (playlist != null)
                            {
                                Resources resources = this.getResources();

                                if (resources != null)
                                {
                                    // Stored in the field so a CANCEL received during expand() can
                                    // reach it.
                                    this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                                    if (this.playlistExpander != null)
                                    {
                                        String[] files = resources.getStringArray(filesResId);
                                        String[] titles = resources.getStringArray(titlesResId);
                                        String[] descriptions = resources.getStringArray(descriptionsResId);
                                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                                        // Metadata is copied onto the expander so the expanded
                                        // playlist keeps the source's description, image and
                                        // author.
                                        this.playlistExpander.description = playlist.description;
                                        this.playlistExpander.imageUrl = playlist.imageUrl;
                                        this.playlistExpander.author = playlist.author;

                                        // build() turns the expander's collected state into the
                                        // new Playlist.
                                        expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes)
                                                .build();
                                    }
                                }
                            }
                        }

                        // A cancel during expansion takes priority over any result that was built.
                        if ((this.playlistExpander != null) && this.playlistExpander.isCancelled())
                        {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                        else if(expandedPlaylist != null)
                        {
                            // The order is EXPANDED, then the static is replaced, then the
                            // broadcast with the new id, and only after that an optional save that
                            // moves the status on to SAVING and SAVED.
                            this.setStatus(PlaylistStatus.EXPANDED);

                            if(expandedPlaylist != null)
                            {
                                Intent playlistExpanded = new Intent();
                                playlistExpanded.setAction("com.mivorio.dev540217.app696617.Audio218221.PlaylistManager" + ".broadcast.PLAYLIST_EXPANDED");
                                playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio218221_PlaylistManager.currentPlaylist = expandedPlaylist;
                                playlistExpanded.putExtra("com.mivorio.dev540217.app696617" + ".PlaylistManager" + ".extra.PLAYLIST_ID", expandedPlaylist.id);
                                this.sendBroadcast(playlistExpanded);
                            }

                            if(saveAfterExpanding)
                            {
                                // The filename is read from the intent again, not from the local
                                // variable inside the earlier block.
                                this.savePlaylist(expandedPlaylist, intent.getStringExtra("com.mivorio.dev540217.app696617" + ".PlaylistManager" + ".extra.FILENAME"));
                            }
                        }
                        else
                        {
                            // If no expanded playlist was produced, for example because resources
                            // were null, the result is ERROR_EXPANDING with the source id.
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    }
                    else
                    {
                        // With no current playlist there is no id to report, so both extras are
                        // left out.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, null);
                    }
                }
                else
                {
                    if(("com.mivorio.dev540217.app696617.Audio218221.PlaylistManager" + ".action.SAVE").equals(action))
                    {
                        // SAVE writes the static current playlist; savePlaylist sets SAVING again
                        // and then SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.SAVING);
                        final String filename = intent.getStringExtra("com.mivorio.dev540217.app696617" + ".PlaylistManager" + ".extra.FILENAME");
                        this.savePlaylist(Audio218221_PlaylistManager.currentPlaylist, filename);
                    }
                    else
                    {
                        // A CANCEL intent also reaches here after onStartCommand has already
                        // handled it, and nothing more is done.
                        if (("com.mivorio.dev540217.app696617.Audio218221.PlaylistManager" + ".action.CANCEL").equals(action))
                        {
                            /* Cancellation is handled in onStartCommand. */
                        }
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect while the worker is still busy with an earlier job.
            if (("com.mivorio.dev540217.app696617.Audio218221.PlaylistManager" + ".action.CANCEL").equals(action))
            {
                this.cancelled = true;

                if(this.playlistLoader != null)
                {
                    // The loader's state is assigned directly, while the expander is stopped
                    // through its cancel method.
                    this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if(this.playlistExpander != null)
                {
                    this.playlistExpander.cancel();
                }

                // Asks the service to stop once the current work has ended; onDestroy then cancels
                // again anything still running.
                this.stopSelf();
            }
        }

        // super queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
