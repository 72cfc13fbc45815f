/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist file and
 * rejects it when it is older than a maximum age. EXPAND builds a new playlist from the current
 * one plus four string-array resources, and SAVE writes the current playlist to a file. Each step
 * records a PlaylistStatus in private SharedPreferences so other components can poll it through
 * the static helpers, and each outcome is broadcast. The loaded or expanded playlist is kept in a
 * static field shared by the whole process, and CANCEL arrives through onStartCommand on the main
 * thread and reaches the worker through volatile fields.
 */
package com.mivorio.dev540217.app696617;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio218212_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; SAVE and EXPAND both start from it, and it is
     * replaced only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and not cleared within this instance, so a later LOAD, or an EXPAND with a
     * current playlist, handled by the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    public Audio218212_PlaylistManager() {
        super("Audio218212_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While status is SAVING a running loader is left alone so the write in progress is not
        // marked cancelled; a live expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The preference file name must match the one in getStatus; commit writes synchronously,
        // so the write has finished when setStatus returns.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.Audio218212.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev540217.app696617.Audio218212.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // Enum.valueOf throws IllegalArgumentException for text that is not a constant
                // name, so this key is expected to hold only names written by setStatus.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev540217.app696617.Audio218212.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error uses the same action, so the status name is how receivers tell
        // CANCELLED_LOADING, ERROR_LOADING, CANCELLED_EXPANDING, ERROR_EXPANDING and ERROR_SAVING
        // apart.
        broadcastIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcastIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
        if (id != null) broadcastIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID", id);
        sendBroadcast(broadcastIntent);
    }

    // request to start:
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL can reach a LOAD or
        // EXPAND that is already running in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540217.app696617.Audio218212.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // actual handling of the intent
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540217.app696617.Audio218212.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
                // 24 * 60 * 60 * 1000 is 86,400,000 ms; a caller passing 0 turns off the age check
                // in loadPlaylist.
                final long maxAge = intent.getLongExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // default 24 hours
                Playlist newPlaylist = null;
                if (filename != null && !"".equals(filename)) {
                    newPlaylist = loadPlaylist(filename, maxAge);
                    // A cancel flagged while loadPlaylist ran takes precedence over its result,
                    // even when a playlist was read, and the current playlist is then left
                    // unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev540217.app696617.Audio218212.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(newPlaylist);
                                broadcastIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Reached when nothing was returned; the status extra tells why, e.g.
                            // STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader reported
                            // failure without an exception.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev540217.app696617.Audio218212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev540217.app696617.Audio218212.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                Playlist current = getCurrentPlaylist();
                String id = null;
                if (current != null) {
                    id = current.id;
                    // Each array id defaults to 0, which names no resource, so getStringArray
                    // below throws Resources.NotFoundException unless the caller supplies all four
                    // ids.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this test, so the save flag is still read;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    } else {
                        if (current != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Stored in the field so CANCEL and onDestroy can reach it; it
                                // starts from the current playlist's id, title, description,
                                // image, link and author.
                                expander = new Playlist.PlaylistExpander(current.id, current.title);
                                if (expander != null) {
                                    String[] fileNames = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.description = current.description;
                                    expander.imageUrl = current.imageUrl;
                                    expander.link = current.link;
                                    expander.author = current.author;
                                    newPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported when the cancel flag was found set.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev540217.app696617.Audio218212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Runs after the PLAYLIST_EXPANDED broadcast and after the new playlist is
                        // made current, so receivers see EXPANDED first and then SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) savePlaylist(newPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // There is no current playlist, e.g. before any successful LOAD in this
                    // process, so neither a filename nor an id goes into the error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev540217.app696617.Audio218212.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none, or with a null or empty filename,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev540217.app696617.Audio218212.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }

        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist newPlaylist = null;
        // Held in the field rather than a local so CANCEL and onDestroy on the main thread can
        // mark it cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the time spent reading is not counted in the file's age.
                long loadedTime = System.currentTimeMillis();
                loader.load(Audio218212_PlaylistManager.this, filename);
                // On cancel or failure without an exception no status is set here, so it stays
                // LOADING and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = loadedTime - loader.timestamp;
                    // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before loadedTime
                    // gives fileAge 90,000,000 > maxAge, so STALE with null; a timestamp after
                    // loadedTime gives a negative age, also stale.
                    if (maxAge > 0 /* 0 disables age checking */ && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = loader.getPlaylist(Audio218212_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a CANCEL during the save marks this loader, while
            // onDestroy leaves it alone because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev540217.app696617.Audio218212.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            // Covers a null playlist or a null or empty filename; broadcastError adds the filename
            // extra only when it is non-null.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Package-visible and static, so any class in the package can replace the playlist that SAVE
     * and EXPAND use; LOAD and EXPAND call it on success.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
