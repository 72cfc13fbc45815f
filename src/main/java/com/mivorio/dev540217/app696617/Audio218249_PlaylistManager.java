/*
 * A background service that takes LOAD, EXPAND and SAVE requests one at a time on its worker
 * thread and reports each outcome as a broadcast. Every step is mirrored into a private
 * SharedPreferences "STATUS" key, so the static helpers can answer status queries without binding
 * to the service. LOAD reads a file into the static current playlist. EXPAND builds a fuller
 * playlist from that one using string-array resources and may then save it. SAVE writes the
 * current playlist. CANCEL is handled on the main thread: it sets a flag and cancels the active
 * loader or expander, and the worker checks these after its work.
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
 * An {@link IntentService} that loads, expands and saves playlists on a separate
 * handler thread and reports the results through broadcasts.
 */
public class Audio218249_PlaylistManager extends IntentService {
    /**
     * Last status set on the worker thread. It is volatile because onDestroy reads it on the main
     * thread. broadcastError and the NOT_LOADED broadcast copy it, so setStatus must run before
     * them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by CANCEL and never cleared in this instance, so any later LOAD or EXPAND handled
     * by the same instance also reports a cancelled outcome.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives any single service instance and is shared with every caller
     * of the static accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Reads the persisted value rather than the field, so it works while the service is not
     * running. Returns UNKNOWN when the key is absent. valueOf would throw on a string that is not
     * a constant name, but setStatus only stores name() values.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.mivorio.dev540217.app696617.Audio218249.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;

    }

    /**
     * Because the status is read from storage, a run that ended without reaching a later state
     * leaves its LOADING or EXPANDING value in place.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Replaced by each load and each save. It is volatile so that onStartCommand and onDestroy on
     * the main thread see the worker's current loader when cancelling.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Assigned just before an expansion starts, so a CANCEL on the main thread can reach the
     * running expansion.
     */
    private volatile Playlist.PlaylistExpander expander;

    public Audio218249_PlaylistManager() {
        super("Audio218249_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540217.app696617.Audio218249.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // no point continuing, the thread is about to be killed, so stop the service which will kill the thread
                stopSelf();
            }
        }

        // Every intent, including CANCEL, is still queued here for onHandleIntent; CANCEL does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540217.app696617.Audio218249.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the read, so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");

                // The default max age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms. A value of
                // zero or less turns the age check in loadPlaylist off.
                final long maxAgeMS = intent.getLongExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000);

                // A null or empty name is rejected without any file access. The error broadcast
                // then carries no filename extra when the name is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Sets the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING. It returns a
                    // playlist only in the FRESH case.
                    Playlist playlist = loadPlaylist(filename, maxAgeMS);

                    // did something go wrong...
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Cancellation is tested before the result, so a load that finished just
                        // as CANCEL arrived is still reported as CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // broadcast message indicating loaded file
                        if (playlist != null) {
                            // No status is set on this path, so the stored value stays FRESH from
                            // loadPlaylist.
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev540217.app696617.Audio218249.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // important to set it here, before we broadcast, so we can be sure its set before anyone responds
                            // to the broadcast message
                            setCurrentPlaylist(playlist);

                            loadedIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {// not loaded and not cancelled, the status tells why
                        // The receiver learns the reason from the STATUS extra. If the loader
                        // reports failure without throwing, no new status is set and LOADING is
                        // sent.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev540217.app696617.Audio218249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        loadedIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS", status.name());
                        loadedIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loadedIntent);
                    }
                }
            } else if ("com.mivorio.dev540217.app696617.Audio218249.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion works on whatever playlist is current, normally one set by an earlier
                // LOAD. Its id is captured up front so error broadcasts name the playlist they
                // concern.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getCurrentPlaylist();

                // set playlist id so that we make sure that expand callback is only for this playlist
                String playlistID = null;
                if (playlist != null)
                    playlistID = playlist.id;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {
                    // All four ids must name string-array resources. The arrays they yield are
                    // handed to the expander side by side.
                    int filesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFilename = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // Saving after expansion is only considered when the filename is not empty. A
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(playlistFilename))
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before expansion begins skips the work. The return
                    // also bypasses the result checks below.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistID);
                        return;
                    } else {
                        Resources resources = null;
                        if (playlist != null)
                            resources = getResources();

                        if (playlist == null ||
                                resources == null) {
                            playlist = null;
                        } else {
                            // The field is set before expand runs so that onStartCommand or
                            // onDestroy can call cancel on this same expander.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander == null) {
                                playlist = null;
                            } else {
                                String[] playlistFiles = resources.getStringArray(filesResId);
                                String[] playlistTitles = resources.getStringArray(titlesResId);
                                String[] playlistDescriptions = resources.getStringArray(descsResId);
                                String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);

                                // The expander constructor takes only the id and title, so the
                                // remaining metadata is copied here for the expanded playlist to
                                // keep.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.copyright = playlist.copyright;
                                expander.imageUrl = playlist.imageUrl;

                                // This blocks the worker thread until expansion ends. The built
                                // playlist replaces the local source playlist.
                                playlist = expander.expand(playlistFiles,
                                        playlistTitles,
                                        playlistDescriptions,
                                        playlistTrackTypes
                                ).build();
                            }
                        }
                    }

                    // did something go wrong...
                    if (expander != null && expander.isCancelled()) {
                        // A cancelled expansion is reported before the result is examined,
                        // whatever expand returned.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistID);
                    } else if (playlist != null) {
                        // EXPANDED is stored and the current playlist is replaced before the
                        // broadcast goes out. If a save follows, the status then moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // broadcast message indicating expanded playlist
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev540217.app696617.Audio218249.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // important to set it here, before we broadcast, so we can be sure its set before anyone responds
                            // to the broadcast message
                            setCurrentPlaylist(playlist);

                            // The success broadcast identifies the result by playlist id, not by
                            // filename.
                            expandedIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(expandedIntent);
                        }

                        // if it has filename set and we got to here that means we are to save it
                        // to the filename in the extra, so save it
                        if (saveAfterExpanding)
                            savePlaylist(playlist, playlistFilename);
                    } else {
                        // Reached when no expanded playlist was produced, for instance when
                        // resources were unavailable.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, playlistID);
                    }
                }
            } else if ("com.mivorio.dev540217.app696617.Audio218249.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the current playlist. A missing playlist or an empty filename ends in
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev540217.app696617.Audio218249.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Wraps the playlist in a fresh loader that becomes the loader field. The SAVING status stops
     * onDestroy from cancelling that loader mid-write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
                filename == null ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            this.loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    // On success the status becomes SAVED and PLAYLIST_SAVED is sent. An
                    // IOException instead yields ERROR_SAVING and an error broadcast carrying the
                    // filename.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev540217.app696617.Audio218249.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field and then persists it with commit(). commit writes synchronously, so the
     * stored value is already in place when the next broadcast's receivers call getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev540217.app696617.Audio218249.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers must set the status first. The filename
     * and id extras are added only when non-null, so receivers must cope with either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev540217.app696617.Audio218249.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            errorIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            errorIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(errorIntent);
    }

    /**
     * Loads the file first, then checks its age against loader.timestamp. For example, with
     * maxAgeMS at 86,400,000 and a file timestamp 90,000,000 ms before now, age is 90,000,000,
     * which exceeds the limit, so the status is STALE and null is returned. With maxAgeMS at 0,
     * any age counts as FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist filePlaylist = null;

        // A new loader replaces the field so that a CANCEL affects this load and not an earlier
        // one.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // add to the computed age.
                long currentDateTime = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() &&
                        !loader.hasFailed()) {
                    // a timestamp in the future also counts as stale
                    long age = currentDateTime - loader.timestamp;
                    if (maxAgeMS > 0 &&
                            (age < 0 || age > maxAgeMS)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        filePlaylist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return filePlaylist;
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() ||
                        loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }

        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }
}
