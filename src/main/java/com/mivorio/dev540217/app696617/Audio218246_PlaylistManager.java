/*
 * Runs playlist loading, expansion and saving as queued background work and reports each outcome
 * by broadcast. LOAD reads a stored playlist and rejects it if it is older than a maximum age.
 * EXPAND builds a fuller playlist from the current one plus string-array resources, and can go on
 * to save it. SAVE writes the current playlist. The resulting playlist is kept in a static field
 * shared with callers, and every phase change is written to private SharedPreferences so other
 * code can poll the status without binding. A CANCEL intent is caught before it is queued and
 * flags the loader or expander that is in flight.
 */
package com.mivorio.dev540217.app696617;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio218246_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by callers through the static accessors; this class replaces it
     * only after a successful load or expansion.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
     * thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set on the main thread by a CANCEL intent and read by the worker; nothing in this class
     * clears it, so later LOAD and EXPAND intents on this instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * The loader for the current load or save, kept so onStartCommand and onDestroy can mark it
     * cancelled from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader storage;

    /**
     * The expander for the current EXPAND, kept so a CANCEL or onDestroy can stop it from the main
     * thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    public Audio218246_PlaylistManager() {
        super("Audio218246_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return Audio218246_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio218246_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Reads the status that setStatus persisted, so it works from any component with a context
     * even when no service instance exists. Returns UNKNOWN when nothing has been stored yet;
     * valueOf would throw on a stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences storage = context.getSharedPreferences(
                "com.mivorio.dev540217.app696617.Audio218246.PlaylistManager",
                MODE_PRIVATE);
        if (storage != null && storage.contains("STATUS")) {
            String statusText = storage.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusText);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here because an expansion may go on to save its result.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so a save in progress is not flagged
        // cancelled; a pending or running load is flagged by setting its state directly.
        if (this.status != PlaylistStatus.SAVING && storage != null) {
            if (storage.isPending() || storage.isRunning()) {
                storage.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread because onHandleIntent takes intents one at a
        // time on the worker, so a queued CANCEL would only run after the work it should stop. The
        // intent still goes to super and is queued, and onHandleIntent then ignores it. stopSelf
        // leads to onDestroy, which cancels anything still pending.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app696617.Audio218246.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev540217.app696617.Audio218246.PlaylistManager.action.LOAD".equals(action)) {
                String filename;
                long maxAge;
                // Status starts at LOADING. loadPlaylist replaces it with FRESH, STALE, NOT_FOUND
                // or ERROR_LOADING, or leaves it at LOADING when the loader is cancelled or fails.
                setStatus(PlaylistStatus.LOADING);
                filename = intent
                        .getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
                // defaults to one day
                maxAge = intent
                        .getLongExtra(
                                "com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist;
                    playlist = loadPlaylist(filename, maxAge);
                    // Checked after the load returns, because a load flagged mid-way may still
                    // return; a cancelled load is reported as an error even if a playlist came
                    // back.
                    if(cancelled || (storage!=null && storage.isCancelled()) || (expander!=null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent
                                        .setAction("com.mivorio.dev540217.app696617.Audio218246.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast so
                                // receivers can read it through getCurrentPlaylist.
                                currentPlaylist = playlist;
                                broadcastIntent
                                        .putExtra(
                                                "com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME",
                                                filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // With no playlist, the broadcast carries the status that loadPlaylist
                            // left, so receivers can tell a stale file from a missing or
                            // unreadable one.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction("com.mivorio.dev540217.app696617.Audio218246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS",
                                    status.name());
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(broadcastIntent);
                        }                        
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.mivorio.dev540217.app696617.Audio218246.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                boolean ok = true;
                Playlist playlist = null;
                Resources resources = null;

                // Read once into a local so the whole expansion works from one playlist even if
                // setCurrentPlaylist is called meanwhile.
                Playlist source = Audio218246_PlaylistManager.currentPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    // Each resource id names a string array; 0 is what arrives when the extra is
                    // absent.
                    int filesResourceId = intent
                            .getIntExtra(
                                    "com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    int titlesResourceId = intent
                            .getIntExtra(
                                    "com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    int descriptionsResourceId = intent
                            .getIntExtra(
                                    "com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    int trackTypesResourceId = intent
                            .getIntExtra(
                                    "com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    String sourceFilename = intent
                            .getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpand = false;
                    // Saving after expansion needs a filename. A null filename passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(sourceFilename)) {
                        saveAfterExpand = intent
                                .getBooleanExtra(
                                        "com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false);
                    }
                    
                    // A CANCEL that arrived before this point skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        playlist = null;
                        ok = false;
                    } else if (source != null) {
                        resources = getResources();
                        if (resources != null) {
                            // Kept in the field so a CANCEL can stop it while expand runs; the
                            // source's metadata is copied onto it so the built playlist keeps it.
                            expander = new Playlist.PlaylistExpander(source.id,
                                    source.title);
                            if (expander != null) {
                                String[] files = resources
                                        .getStringArray(filesResourceId);
                                String[] titles = resources
                                        .getStringArray(titlesResourceId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResourceId);
                                expander.description = source.description;
                                expander.imageUrl = source.imageUrl;
                                expander.author = source.author;
                                expander.copyright = source.copyright;
                                playlist = expander.expand(files,
                                        titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Only the early-cancel branch above sets this status, so reaching here with
                    // it means the error was already broadcast.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancellation has already been reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        ok = false;
                    } else {                    
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent
                                        .setAction("com.mivorio.dev540217.app696617.Audio218246.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(
                                        "com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            ok = false;
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    
                    // ok is false after any cancel or failure, so a save only follows a successful
                    // expansion; savePlaylist then moves status from EXPANDED to SAVING and SAVED.
                    if(ok) {
                        if (saveAfterExpand) {
                            savePlaylist(playlist, sourceFilename);                        
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev540217.app696617.Audio218246.PlaylistManager.action.SAVE".equals(action)) {
                // Set before the extras are read so pollers see it at once; savePlaylist sets it
                // again and reports ERROR_SAVING if there is no current playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent
                        .getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev540217.app696617.Audio218246.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Loads filename and keeps the result only when its stored timestamp is within maxAge of the
     * time taken just before loading. For example, with maxAge 86400000 a file stamped 7200000 ms
     * earlier is in range and becomes FRESH. A file stamped 90000000 ms earlier, or one stamped in
     * the future (negative age), becomes STALE and null is returned. A maxAge of zero or less
     * accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // Taken before load so the time spent reading does not count toward the age.
                long timeNow = System.currentTimeMillis();
                storage.load(this, filename);
                // A cancelled or failed load returns null and leaves the status unchanged.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long ageMillis = timeNow - storage.timestamp;
                    boolean ok;
                    if(maxAge<=0 || (ageMillis >= 0 && ageMillis <= maxAge)) {
                        ok = true;
                    } else {
                        ok = false;
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    if (ok) {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                   }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status so callers can tell it from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes playlist to filename through a new loader and broadcasts PLAYLIST_SAVED on success. A
     * null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING plus an
     * error broadcast carrying filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing storage with the saving loader means a CANCEL now sets this loader's
            // state, while onDestroy skips it as long as status is SAVING.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    ok = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent
                            .setAction("com.mivorio.dev540217.app696617.Audio218246.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                            "com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    ok = false;
                    e.printStackTrace();
                }
            }
        } else {
            ok = false;
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The current status name is included so receivers can tell which phase ended the work;
     * filename and playlist id are added only when given.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev540217.app696617.Audio218246.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Updates the field and persists the name under STATUS. commit() writes synchronously, so the
     * worker blocks until the value is stored and a later getStatus from any component sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences storage = getSharedPreferences(
                "com.mivorio.dev540217.app696617.Audio218246.PlaylistManager",
                MODE_PRIVATE);
        if (storage != null) {
            SharedPreferences.Editor editor = storage.edit();
            if (editor != null) {
                editor.putString("STATUS",
                        status.name());
                editor.commit();
            }
        }
    }

}
