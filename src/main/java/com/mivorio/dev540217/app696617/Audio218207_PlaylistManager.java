/*
 * Runs playlist work on the IntentService worker thread. ACTION_LOAD reads a cached playlist file
 * and checks its age. ACTION_EXPAND builds a full playlist from the current one plus four
 * string-array resources. ACTION_SAVE writes the current playlist to a file. Every outcome is sent
 * as a broadcast with category DEFAULT, and progress is kept as a PlaylistStatus that writeStatus
 * stores both in a field and in shared preferences, so the static helpers can read it without a
 * service instance. The loaded or expanded playlist lives in a static field, so EXPAND and SAVE
 * need an earlier successful LOAD, EXPAND or setCurrentPlaylist call. ACTION_CANCEL is acted on at
 * once in onStartCommand, which flags the store and expander and stops the service.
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
 * IntentService queues the intents it receives and hands them one at a time to onHandleIntent on a
 * single worker thread, so load, expand and save never overlap within one instance.
 */
public class Audio218207_PlaylistManager extends IntentService {

    /**
     * Result broadcasts. Receivers read EXTRA_FILENAME, EXTRA_PLAYLIST_ID, or EXTRA_STATUS, which
     * holds a PlaylistStatus name() string.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app696617.Audio218207.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app696617.Audio218207.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app696617.Audio218207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app696617.Audio218207.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev540217.app696617.Audio218207.PlaylistManager.broadcast.ERROR";
    /**
     * Actions accepted by onHandleIntent. CANCEL is the exception: onStartCommand handles it
     * before the intent is queued.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev540217.app696617.Audio218207.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev540217.app696617.Audio218207.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev540217.app696617.Audio218207.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev540217.app696617.Audio218207.PlaylistManager.action.CANCEL";
    /**
     * The four *_RES_ID extras carry resource ids of string arrays. MAX_AGE is in milliseconds.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Preference file that holds the persisted status under the PREF_STATUS key.
     */
    protected static final String PREFS = "com.mivorio.dev540217.app696617.Audio218207.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance. LOAD and EXPAND write it, while EXPAND, SAVE
     * and getCurrentPlaylist read it. No lock guards it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The string passed to super names the worker thread.
     */
    public Audio218207_PlaylistManager() {
        super("Audio218207_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when loading succeeds and the file is young enough. Otherwise it
     * returns null, having written STALE, NOT_FOUND or ERROR_LOADING. If the store reports
     * cancelled or failed without throwing, no status is written and LOADING stays in place.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMl) {
        Playlist playlist = null;
        long now;
        long age;

        // encapsulate file access
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The clock is read before load, so the age is measured from the start of the
                // read. Example with maxAgeMl 86400000: a timestamp 1000 ms older than now gives
                // age 1000, so the playlist is FRESH; a timestamp later than now gives a negative
                // age, so it is STALE. When maxAgeMl is zero or less, the age is not checked.
                now = System.currentTimeMillis();
                // read the cached playlist
                store.load(this, filename);
                // cancelled or error loading?
                if (!(store.isCancelled() || store.hasFailed())) {
                    // loading OK
                    age = now - store.timestamp;
                    // get the age and compare to max as necessary
                    if (maxAgeMl <= 0 || age >= 0 && age <= maxAgeMl) {
                        // get the playlist
                        playlist = store.getPlaylist(this);
                        // done
                        writeStatus(PlaylistStatus.FRESH);
                    } else {
                        // cached playlist is stale
                        writeStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // No cached file exists, so the method returns null and the caller broadcasts
                // NOT_LOADED with status NOT_FOUND.
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // writeStatus stores name(), and valueOf maps that back to the same constant. With no
            // stored key, the result is UNKNOWN.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Replaces the shared playlist that EXPAND and SAVE will use next.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, is rejected with ERROR_SAVING and an error
     * broadcast before any file access. On success the status goes SAVING, then SAVED, then a
     * SAVED broadcast is sent.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            // send error broadcast
            broadcastError(filename, null);
        } else {
            // set the status
            writeStatus(PlaylistStatus.SAVING);
            // encapsulate file access
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    // saving playlist
                    store.save(this, filename);
                    // done
                    writeStatus(PlaylistStatus.SAVED);
                    // broadcast the result
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // send result to intent
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    writeStatus(PlaylistStatus.ERROR_SAVING);
                    // send error broadcast
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * EXTRA_STATUS is read from the status field, so callers must call writeStatus before this
     * method for the broadcast to carry the new status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // send error status
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * The field is set first so that broadcastError in the same thread sees it. commit() writes
     * synchronously, so readStatus sees the value as soon as this method returns.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Because the status persists in preferences, these checks report the last status written,
     * even after the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the store is left running. In any other status, a pending or
        // running load is marked CANCELLED before the service goes away.
        if (status != PlaylistStatus.SAVING
                && store != null && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch writes an in-progress status first, and then exactly one terminal status
        // with its broadcast. Expand with save-after is the exception: it also runs the save
        // branch.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // set the status
                writeStatus(PlaylistStatus.LOADING);

                // get parameters
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 86400000 ms, which is 24 hours.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    // load the playlist
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // check whether loading was cancelled
                    if (cancelled || store != null && store.isCancelled() || expander != null && expander.isCancelled()) {
                        // Cancellation takes priority over any playlist that was loaded, so that
                        // result is dropped.
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        // send error broadcast
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // remember the loaded playlist
                        if (playlist != null) {
                            // broadcast the result
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // remember the loaded playlist
                            currentPlaylist = playlist;
                            // send result to intent
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else /* playlist == null */ {
                        // EXTRA_STATUS here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the store failed without throwing.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // send error status
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        // send filename to intent
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // no filename given
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    // send error broadcast
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // set the status
                writeStatus(PlaylistStatus.EXPANDING);

                // Expansion works from the shared currentPlaylist, so a LOAD must have succeeded
                // first.
                Playlist playlist = null;
                // what to expand?
                final Playlist toBeExpanded = currentPlaylist;
                // if loaded playlist was found
                if (toBeExpanded != null) {
                    // get playlist ID for error reporting
                    final String playlistId = toBeExpanded.id;
                    // get track lists
                    final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // get target filename for save if any
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // save after expansion?
                    boolean saveAfterExpanding = !("".equals(filename));
                    // Saving needs both a filename that is not empty and the extra set to true.
                    // For example, an extra of true with filename "" gives false.
                    saveAfterExpanding = saveAfterExpanding
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // This flag is set on the main thread by ACTION_CANCEL, so it can already be
                    // true when this intent starts.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // send error broadcast
                        broadcastError(null, toBeExpanded.id);
                    } else if (toBeExpanded != null) {
                        // open the resources
                        Resources resources = getResources();
                        if (resources != null) {
                            // initialize the expander
                            expander = new Playlist.PlaylistExpander(toBeExpanded.id,
                                    toBeExpanded.title);
                            // getStringArray throws Resources.NotFoundException for any id that is
                            // not a string array, such as the default 0 used when an extra is
                            // missing. Callers must therefore supply all four ids.
                            if (expander != null) {
                                // get arrays from resources
                                String[] files = resources.getStringArray(filesArrayId);
                                String[] titles = resources.getStringArray(titlesArrayId);
                                String[] descrs = resources.getStringArray(descrsArrayId);
                                String[] types = resources.getStringArray(typesArrayId);
                                // add playlist information
                                expander.author = toBeExpanded.author;
                                expander.link = toBeExpanded.link;
                                expander.description = toBeExpanded.description;
                                expander.imageUrl = toBeExpanded.imageUrl;
                                // expand the playlist
                                playlist = expander.expand(files,
                                        titles,
                                        descrs,
                                        types).build();
                            }
                        }
                    }
                    // check whether playlist expansion was cancelled
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // cancellation before expansion was already reported above
                    } else if (expander != null && expander.isCancelled()) {
                        // Checked after building, so a cancel during expand discards the result
                        // even when build returned a playlist.
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // send error broadcast
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED is written and the new playlist replaces currentPlaylist before
                        // any save. A later save then moves the status on to SAVING, and then
                        // SAVED or ERROR_SAVING.
                        writeStatus(PlaylistStatus.EXPANDED);
                        // remember the expanded playlist
                        if (playlist != null) {
                            // broadcast the result
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // remember the expanded playlist
                            currentPlaylist = playlist;
                            // send result to intent
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save sends its own SAVED or ERROR broadcast, after the EXPANDED one.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        // send error broadcast
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist had been loaded, so the error broadcast carries neither a
                    // filename nor a playlist id.
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    // send error broadcast
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // set the status
                writeStatus(PlaylistStatus.SAVING);
                // get target filename
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // save the playlist
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel reaches a load or
     * expand that is already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to super below, which queues it.
                // onHandleIntent then ignores it.
                stopSelf();
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }

}
