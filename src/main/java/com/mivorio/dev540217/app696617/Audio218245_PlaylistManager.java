/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, and announces each outcome with a broadcast. Progress is kept twice: in the status field
 * and as an enum name in private SharedPreferences, which the static helpers read so other
 * components can poll without binding. The last loaded or expanded playlist sits in a static field
 * shared with the rest of the process. LOAD fills it from a file, EXPAND builds a new playlist
 * from it plus four string-array resources and can then save it, and SAVE writes it out. CANCEL is
 * acted on in onStartCommand so it can reach a job that is already running.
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

public class Audio218245_PlaylistManager extends IntentService {

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; LOAD and EXPAND set it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }


    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and onDestroy read it.
     */
    private volatile PlaylistStatus status;

    /**
     * Set only by a CANCEL request and not reset in this class, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;


    /**
     * Returns UNKNOWN until a status has been stored; in this class the key is written only by
     * setStatus as an enum name, so valueOf can parse it back.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev540217.app696617.Audio218245.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return s;
    }

    /**
     * Each of these helpers re-reads preferences on every call, so it reflects the latest
     * committed status, not the service's field.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        boolean expanding;
        PlaylistStatus s = readStatus(ctx);
        expanding = s == PlaylistStatus.EXPANDING;
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        boolean loadingOrExpanding;
        PlaylistStatus s = readStatus(ctx);
        loadingOrExpanding = s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        boolean savingOrExpanding;
        PlaylistStatus s = readStatus(ctx);
        savingOrExpanding = s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
        return savingOrExpanding;
    }

    /**
     * Field and preference are updated together; commit() blocks the calling thread until the
     * write finishes, so a readStatus right after sees the new value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.Audio218245.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", s.name());
                ed.commit();
            }
        }
    }

    /**
     * Reports the current status field, so every caller runs setStatus before calling this.
     */
    private void broadcastError(String name, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540217.app696617.Audio218245.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS", status.name());
        if (name != null) {
            intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", name);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }


    /**
     * Creates an Audio218245_PlaylistManager.
     */
    public Audio218245_PlaylistManager() {
        super("Audio218245_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; the stored preference keeps its last value
        // until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is the one created by savePlaylist, so it is left alone; a
        // loader that is still loading is cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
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
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540217.app696617.Audio218245.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Requests the service stop, which leads to onDestroy repeating the cancellation
                // checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the load is neither cancelled nor failed and is fresh enough;
     * otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, and a cancelled or
     * quietly failed load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from when loading started.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        long loaderAge = currentTime - loader.timestamp;
                        // A maxAge of zero or less turns the check off; a timestamp in the future
                        // counts as stale. Example: maxAge 86400000 and a timestamp 90000000 ms
                        // before currentTime give an age over the limit, so the result is STALE.
                        if (maxAge > 0 && (loaderAge < 0 || loaderAge > maxAge)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            pl = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iox) {
                iox.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540217.app696617.Audio218245.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 hours.
                long maxAge = intent.getLongExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist pl = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancelled load never
                    // replaces currentPlaylist; an expander cancelled by an earlier EXPAND also
                    // counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pl != null) {
                        if (pl != null) {
                            final Intent intent2 = new Intent();
                            intent2.setAction("com.mivorio.dev540217.app696617.Audio218245.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers calling getCurrentPlaylist
                            // get the new playlist.
                            currentPlaylist = pl;
                            intent2.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(intent2);
                        }
                    } else {
                        final Intent intent2 = new Intent();
                        intent2.setAction("com.mivorio.dev540217.app696617.Audio218245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader
                        // failed without throwing.
                        intent2.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(intent2);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev540217.app696617.Audio218245.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = currentPlaylist;
                if (pl != null) {
                    // Kept for the error broadcasts sent after expansion.
                    final String origPlaylistId = pl.id;
                    // A missing extra yields resource id 0; callers are expected to supply all
                    // four array ids.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String savePlaylistName = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a missing name does not clear this flag;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(savePlaylistName) && intent.getBooleanExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // A CANCEL that came in earlier stops the work before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                    } else if (pl != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                            if (expander != null) {
                                // The four arrays are handed to expand as they are, and how
                                // entries are matched up is decided there.
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Matches only when the cancelled branch above has already set the status and
                    // broadcast the error.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancellation has already been reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent intent2 = new Intent();
                            intent2.setAction("com.mivorio.dev540217.app696617.Audio218245.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist before receivers are told its id.
                            currentPlaylist = expandedPlaylist;
                            intent2.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(intent2);
                        }
                        // The save comes after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, savePlaylistName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                } else {
                    // No current playlist to expand, so no id can be reported.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev540217.app696617.Audio218245.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
                // If no playlist is loaded yet, savePlaylist gets null and reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev540217.app696617.Audio218245.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Success broadcasts PLAYLIST_SAVED and returns early; a null playlist, a null or empty
     * filename, or an IOException falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist expandedPlaylist, final String filename) {
        if (expandedPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy sees a saving loader and, with status SAVING,
            // leaves it running.
            loader = new Playlist.PlaylistLoader(expandedPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent2 = new Intent();
                intent2.setAction("com.mivorio.dev540217.app696617.Audio218245.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                intent2.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent2);
                return;
            } catch (IOException iox) {
                // Falls through to the error status and broadcast below.
                iox.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

}
