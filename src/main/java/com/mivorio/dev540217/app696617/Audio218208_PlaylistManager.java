/*
 * Runs playlist jobs as an IntentService. LOAD, EXPAND and SAVE intents are handled one at a time
 * on a worker thread in onHandleIntent. CANCEL is caught in onStartCommand on the main thread, so
 * it can reach a job that is already running. Each job moves a PlaylistStatus through setStatus,
 * which keeps it in a field and in shared preferences so the static status checks can read it from
 * any component. A loaded or expanded playlist becomes the process-wide currentPlaylist, which
 * EXPAND and SAVE take as their input. Results go out as broadcasts carrying the filename,
 * playlist id or status name.
 */
package com.mivorio.dev540217.app696617;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev540217.app696617.Playlist.PlaylistExpander;
import com.mivorio.dev540217.app696617.Playlist.PlaylistLoader;
import com.mivorio.dev540217.app696617.Playlist.PlaylistLoader.State;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio218208_PlaylistManager extends IntentService {
    /**
     * Replaced by each load or save, and read by onStartCommand and onDestroy on the main thread
     * while the worker uses it, hence volatile; setting its state to CANCELLED is how a load is
     * stopped.
     */
    private volatile PlaylistLoader loader;
    /**
     * Created for each expansion; calling cancel() on it is how onStartCommand and onDestroy stop
     * an expansion in progress.
     */
    private volatile PlaylistExpander expander;
    /**
     * In-memory copy of the last status passed to setStatus; the error and not-loaded broadcasts
     * send its name, and onDestroy reads it to spare a running save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by a CANCEL intent; the worker checks it after a load and before an
     * expansion.
     */
    private volatile boolean cancelled;

    /**
     * Shared by the whole process: written by this service after a successful load or expansion
     * and by setCurrentPlaylist, and read as the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Static access to the current playlist.
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    public Audio218208_PlaylistManager() {
        super("Audio218208_PlaylistManager");
    }
    
    /**
     * Returns the playlist only if the load completed and is fresh, otherwise null. It records
     * FRESH, STALE, NOT_FOUND or ERROR_LOADING on the way, while a cancelled or failed load
     * records nothing here and leaves the outcome to the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Take now as reference time for staleness
                long now = System.currentTimeMillis();
                // Load the playlist
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // Age is measured from the time taken before loading, so the time the load
                    // itself takes does not count.
                    long age = now - loader.timestamp;
                    // If stale then don't use it
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = loader.getPlaylist(this);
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
     * Reads the status persisted by setStatus, so callers outside the service can see it, and
     * returns UNKNOWN when nothing has been stored yet. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must use the same preference file name and key as setStatus, or this only ever reads
        // UNKNOWN.
        SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev540217.app696617.Audio218208.PlaylistManager", Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains("STATUS")) {
            String s = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Saves only a non-null playlist to a non-empty filename. Success ends in SAVED and a
     * PLAYLIST_SAVED broadcast with the filename, while bad arguments or an IOException fall
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev540217.app696617.Audio218208.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                // Returning here keeps the success path from reaching the error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Writes both the volatile field and the preference; commit is synchronous, so a readStatus
     * call made right after this returns already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app696617.Audio218208.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends the current status name, so callers must set the error status first; filename and
     * playlist id are attached only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540217.app696617.Audio218208.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }
    
    /**
     * Static access to status to decide if expanding lists is in progress.
     *
     * @param context The app context wrapper
     * @return true if expanding lists is in progress
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Static access to status to tell whether lists are being loaded or
     * expanded.
     *
     * @param context The app context wrapper
     * @return true if lists are being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Static access to status to tell whether lists are being saved or
     * expanded.
     *
     * @param context The app context wrapper
     * @return true if lists are being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // Cancel a pending or running load, but never an ongoing save
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = State.CANCELLED;
        }
        // An expansion is cancelled whatever the status is.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            String action = intent.getAction();
            // LOAD: a missing or empty filename fails at once with ERROR_LOADING. Otherwise the
            // result is reported as cancelled, loaded or not loaded, in that order of priority.
            if ("com.mivorio.dev540217.app696617.Audio218208.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, which is 24 hours; a value of zero or less accepts a
                // file of any age.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename != null) && !("".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first, so a cancel that arrives during the load is
                    // reported as CANCELLED_LOADING even if a playlist came back. Because && binds
                    // tighter than ||, this means: the flag is set, or the loader is cancelled, or
                    // the expander is cancelled.
                    if (cancelled || (loader != null) && loader.isCancelled() || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev540217.app696617.Audio218208.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers that call
                            // getCurrentPlaylist see the new playlist; the status stays FRESH, as
                            // set by loadPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // The status extra tells why the load gave no playlist, for example STALE
                        // or NOT_FOUND as set by loadPlaylist.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev540217.app696617.Audio218208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev540217.app696617.Audio218208.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on currentPlaylist; if there is none, it fails with ERROR_EXPANDING
                // and an error broadcast that carries no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist inputPlaylist = currentPlaylist;
                boolean saveAfterExpanding = false;
                if (inputPlaylist != null) {
                    playlist = null;

                    String inputPlaylistId = inputPlaylist.id;
                    // All four resource ids must be supplied, because a missing extra defaults to
                    // 0, which names no resource.
                    int filesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag, and an empty filename turns it off. A missing
                    // filename still passes this check and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    if (!("".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    // Taken once, so the early-cancel report is made a single time and the result
                    // branch below knows to skip it.
                    boolean cancelledEarly = cancelled;
                    if (cancelledEarly) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        playlist = null;
                    } else if (inputPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                playlist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // An expander cancelled while running is reported as CANCELLED_EXPANDING
                    // whatever expand returned; a null result without a cancel gives
                    // ERROR_EXPANDING.
                    if (cancelledEarly) {
                        // Already reported above
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev540217.app696617.Audio218208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the input playlist, so a later SAVE or EXPAND works on the
                            // expanded one; it is set before the broadcast so receivers see it.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // The save then moves the status on from EXPANDED to SAVING, and then to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev540217.app696617.Audio218208.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev540217.app696617.Audio218208.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches the job the
        // worker is running now instead of waiting behind it.
        if ((intent != null) && "com.mivorio.dev540217.app696617.Audio218208.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // The flags are set before stopSelf so the worker sees them; stopping the service
            // makes the system call onDestroy, which cancels again under its own checks.
            cancelled = true;
            if (loader != null) {
                loader.state = State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
