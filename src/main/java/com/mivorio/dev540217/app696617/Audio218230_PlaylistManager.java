/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file
 * and checks its age, EXPAND builds a fuller playlist from four string-array resources, and SAVE
 * writes the current playlist to a file. The loaded or expanded result is kept in a static field
 * that package code reads through getPlaylist(). Each job's progress is written to a private
 * SharedPreferences entry, so the static status queries work without a service instance. Results
 * go out as broadcasts carrying the file name, playlist id or status name, and a CANCEL intent is
 * acted on at once in onStartCommand() instead of waiting in the queue.
 */
package com.mivorio.dev540217.app696617;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio218230_PlaylistManager extends IntentService {
    
    private static final String SHARED_PREF_FILENAME = "com.mivorio.dev540217.app696617.Audio218230.PlaylistManager";
    private static final String SHARED_PREF_KEY_STATUS = "STATUS";

    /**
     * Shared by every service instance and by package callers. LOAD and EXPAND replace it only on
     * success, and SAVE writes whatever it holds when the SAVE intent is handled.
     */
    private static Playlist playlist = null;

    /**
     * Mirrors the last value given to setStatus(). broadcastError() and the not-loaded broadcast
     * read it, so it must be set before those are sent. It is volatile because onDestroy() reads
     * it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Holds the current load or save helper. savePlaylist() replaces it, so after a save, CANCEL
     * and onDestroy() act on the saving loader. It is written on the worker thread and read on the
     * main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set by a CANCEL intent and checked between the steps of LOAD and EXPAND. It is never
     * cleared, so later jobs on the same instance also end as cancelled.
     */
    private volatile boolean cancelled;

    public Audio218230_PlaylistManager() {
        super("Audio218230_PlaylistManager");
    }

    /* package */ static Playlist getPlaylist() {
        return playlist;
    }
    
    /* package */ static PlaylistStatus getStatus(final ContextWrapper context) {
        // Returns UNKNOWN when the key was never written. Otherwise valueOf() rebuilds the enum
        // from the name setStatus() stored, so the stored text must match a constant name.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SHARED_PREF_KEY_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /* package */ static boolean isExpanding(final ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /* package */ static boolean isLoading(final ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as loading. During an expand, isLoading(), isSaving() and
        // isExpanding() all return true.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /* package */ static boolean isSaving(final ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        // A save that follows an expand sets SAVING and then SAVED or ERROR_SAVING, after which
        // this returns false.
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /* package */ static void setPlaylist(final Playlist playlist) {
        Audio218230_PlaylistManager.playlist = playlist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // While status is SAVING the loader is not flagged as cancelled, so a save in progress is
        // left alone. The expander is cancelled whenever it is running or pending, whatever the
        // status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand() runs on the main thread before the intent is queued, so CANCEL
            // reaches a LOAD or EXPAND that is still running on the worker thread. The intent is
            // still passed to super and later reaches onHandleIntent(), which ignores it.
            if ("com.mivorio.dev540217.app696617.Audio218230.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Ends the service, and onDestroy() then cancels any expander that is still
                // running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent!= null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540217.app696617.Audio218230.PlaylistManager.action.LOAD".equals(action)) {
                // loadPlaylist() later replaces LOADING with FRESH, STALE, NOT_FOUND or
                // ERROR_LOADING. If the loader was cancelled or failed, the status stays LOADING.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String filename = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
                // The default limit is 24 hours. A value of 0 or less turns the age check off in
                // loadPlaylist().
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    // Invalid playlist filename - nothing to do
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after the load returns, so a CANCEL received during loading wins even
                // when a playlist was read, and the static playlist is left unchanged.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // Broadcast playlist loaded
                    if (playlist != null) {
                        final Intent loaded = new Intent();
                        loaded.setAction("com.mivorio.dev540217.app696617.Audio218230.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast is sent, so
                        // receivers that call getPlaylist() see the new one.
                        setPlaylist(playlist);
                        loaded.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loaded);
                    }
                } else {
                    // Reached with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                    // the loader failed. For example, a file older than the limit arrives here
                    // with status STALE.
                    final Intent notLoaded = new Intent();
                    notLoaded.setAction("com.mivorio.dev540217.app696617.Audio218230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoaded.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS", status.name());
                    notLoaded.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(notLoaded);
                }
            } else if ("com.mivorio.dev540217.app696617.Audio218230.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                Playlist playlist = getPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each id must name a string-array resource, and an absent extra gives 0. The
                    // four arrays are passed to expand() in the order files, titles, descriptions,
                    // types.
                    int filesId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this test, and savePlaylist() then reports
                    // ERROR_SAVING with an error broadcast.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand() runs, so CANCEL and onDestroy()
                            // can reach it in the middle of an expand.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] types = resources.getStringArray(trackTypesId);
                                expander.description = playlist.description;
                                result = expander.expand(
                                    files, 
                                    titles, 
                                    descriptions, 
                                    types).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expand reports
                    // CANCELLED_EXPANDING even if build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Broadcast playlist expanded
                        if (result != null) {
                            final Intent expanded = new Intent();
                            expanded.setAction("com.mivorio.dev540217.app696617.Audio218230.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            setPlaylist(result);
                            expanded.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            sendBroadcast(expanded);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Attempt to expand null playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev540217.app696617.Audio218230.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever getPlaylist() holds at this moment. A null playlist or an empty
                // filename ends with ERROR_SAVING.
                savePlaylist(getPlaylist(), intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev540217.app696617.Audio218230.PlaylistManager.action.CANCEL".equals(action)) {
                // Already handled by onStartCommand()
            }
        }
    }

    private Playlist loadPlaylist(String filepath, long maxAgeMillis) {
        Playlist result = null;
        long timestamp;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load(). For example, 1,000 ms before maxAge on a
                // default 24 h limit still counts as fresh.
                timestamp = System.currentTimeMillis();
                loader.load(this, filepath);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A cancelled or failed load returns null and leaves the caller's LOADING
                    // status in place.
                    return result;
                }
                // Example with the 24 h default: an age of 90,000,000 ms exceeds 86,400,000, so
                // the status becomes STALE and null is returned. A negative age also counts as
                // stale.
                long age = (timestamp - loader.timestamp);
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    // Playlist too old
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Read playlist file
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filepath) {
        if (playlist == null || filepath == null || "".equals(filepath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filepath, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field, so from here on CANCEL and onDestroy() see the saving loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            // Write playlist file
            loader.save(this, filepath);
            setStatus(PlaylistStatus.SAVED);
            
            // Broadcast playlist saved
            final Intent saved = new Intent();
            saved.setAction("com.mivorio.dev540217.app696617.Audio218230.PlaylistManager.broadcast.PLAYLIST_SAVED");
            saved.addCategory(Intent.CATEGORY_DEFAULT);
            saved.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filepath);
            sendBroadcast(saved);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filepath, null);
        }
    }

    /**
     * Sends the status name current at call time, so every caller sets the failure status first.
     * The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filepath, String playlistId) {
        final Intent error = new Intent();
        error.setAction("com.mivorio.dev540217.app696617.Audio218230.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS", status.name());
        if (filepath != null) {
            error.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filepath);
        }
        if (playlistId != null) {
            error.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(error);
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // The field is updated before the preference, so this instance's broadcasts use the new
        // value even if no preferences are returned.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_KEY_STATUS, status.name());
                // commit() writes synchronously, so getStatus() from any component reads the new
                // value once this method returns.
                editor.commit();
            }
        }
    }

}
