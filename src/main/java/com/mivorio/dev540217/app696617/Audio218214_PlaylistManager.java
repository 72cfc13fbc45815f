/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * intent at a time, and reports each outcome as a broadcast with CATEGORY_DEFAULT that carries the
 * filename, the playlist id or the status name. The current phase is held in the status field and
 * also committed to a private preferences file, so other components can poll it through the static
 * readStatus helpers. A loaded or expanded playlist is published in a static field that later
 * EXPAND and SAVE requests read, so those requests depend on an earlier successful load, expand or
 * setCurrentPlaylist call. Cancellation arrives through onStartCommand on the main thread and
 * marks the current loader and expander cancelled while the worker thread may still be using them.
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
 * Audio218214_PlaylistManager is an {@link IntentService} subclass for handling playlist operations in a
 * background service.
 */
public class Audio218214_PlaylistManager extends IntentService {
    /**
     * Preferences file in which updateStatus writes the status name under PREF_STATUS; the static
     * readers read that same key.
     */
    private static final String PREFS_NAME = "com.mivorio.dev540217.app696617.Audio218214.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * LOAD, EXPAND and SAVE are handled in onHandleIntent; CANCEL is acted on in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev540217.app696617.Audio218214.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev540217.app696617.Audio218214.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev540217.app696617.Audio218214.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev540217.app696617.Audio218214.PlaylistManager.action.CANCEL";
    /**
     * Result broadcasts; each is sent with CATEGORY_DEFAULT, so a receiver's intent filter must
     * list that category to match.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app696617.Audio218214.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app696617.Audio218214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app696617.Audio218214.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app696617.Audio218214.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev540217.app696617.Audio218214.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a different prefix from the action strings, so senders and receivers must
     * build them from these constants.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.mivorio.dev540217.app696617.PlaylistManager";
    private static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.STATUS";
    /**
     * ms in a day
     */
    private static final long MILLISECS_IN_A_DAY = 24 * 60 * 60 * 1000;
    /**
     * Optional LOAD extra: when absent it defaults to one day (86,400,000 ms), and a value of zero
     * or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced at the start of each load, save or expand and left set afterwards, so cancel
     * handling and onDestroy may see an object whose work has already ended.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives service instances; set after a successful load or expand or through
     * setCurrentPlaylist, and read as the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;


    public Audio218214_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio218214_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; a stored string that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((settings != null)
            && (settings.contains(PREF_STATUS))) {
            ret = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
                PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    /**
     * Answers from the persisted status, so it reports the last phase written even when asked from
     * another component or after the service has stopped.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean ret = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING) {
            ret = true;
        }
        return ret;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean ret = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING) {
            ret = true;
        }
        return ret;
    }

    /**
     * The field is set first and commit writes synchronously, so a broadcastError that follows
     * sends the same status that readStatus would return.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean ret = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            ret = true;
        }
        return ret;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING so a save in progress is not marked cancelled; a
        // running or pending expander is cancelled in every state.
        if (status != PlaylistStatus.SAVING
            && loader != null
            && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null
            && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and is young
     * enough, setting FRESH; otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or still LOADING when the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist ret = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is taken before loading, so the load's own duration does not count toward
                // the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long loadAgeMillis = now - loader.timestamp;
                    // A negative age means the stored timestamp lies in the future and also counts
                    // as stale. Example: maxAge 86,400,000 with a timestamp 90,000,000 ms before
                    // now gives STALE; with maxAge 0 any age is accepted.
                    if (maxAgeMillisecs > 0 &&
                        (loadAgeMillis < 0 || loadAgeMillis > maxAgeMillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        ret = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * Saves only a non-null playlist to a non-empty filename; on success it sets SAVED and
     * broadcasts PLAYLIST_SAVED, while bad arguments or an IOException fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null
            && filename != null
            && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so a CANCEL during the save reaches this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(savedIntent);
                // Returning here keeps the success path from reaching the error status below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the extras are checked, so a missing filename still
                // goes from LOADING to ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_A_DAY);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist loaded before a
                    // cancel is dropped and not published; the expander check also sees an
                    // expander cancelled during an earlier request, because the field persists.
                    if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        Playlist playlist;
                        if ((playlist = loadedPlaylist) != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast goes out, so
                            // receivers can read it through getCurrentPlaylist.
                            setCurrentPlaylist(playlist);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed without throwing.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(notLoadedIntent);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                final Playlist curPlaylist = getCurrentPlaylist();
                if (curPlaylist != null) {
                    final String playlistId = curPlaylist.id;
                    // Missing ids default to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so the sender must supply all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false; the
                    // later savePlaylist call then ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel received before this point ends the request before any resources
                    // are read.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, curPlaylist.id);
                        return;
                    } else if (curPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Id, title, description and image url come from the current playlist;
                            // only the track data comes from the four resource arrays.
                            expander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.title);
                            if (expander != null) {
                                final String[] urls = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descs = res.getStringArray(descsResId);
                                final String[] types = res.getStringArray(typesResId);

                                expander.description = curPlaylist.description;
                                expander.imageUrl = curPlaylist.imageUrl;

                                expandedPlaylist = expander.expand(urls, titles, descs, types).build();
                            }
                        }
                    }
                    // A cancel during expansion takes priority over any result that was built.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, curPlaylist.id);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is broadcast before the optional save, so receivers learn of
                        // the expansion even if saving then fails and moves the status to
                        // ERROR_SAVING.
                        updateStatus(PlaylistStatus.EXPANDED);
                        Playlist playlist;
                        if ((playlist = expandedPlaylist) != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        // The id was captured before expanding, so the error names the source
                        // playlist.
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is written here as well, so even a null current playlist passes through
                // SAVING before ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here - job of onStartCommand()
            }
        }
    }

    /**
     * Sends the status field as it is at call time, so callers set the status first; filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a CANCEL can
            // reach a load or expand that onHandleIntent is still running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any loader or expander still running
                // or pending.
                stopSelf();
            }
        }
        // The CANCEL intent is still handed on to IntentService, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
