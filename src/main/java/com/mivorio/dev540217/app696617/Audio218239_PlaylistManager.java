/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action, and reports each outcome as a broadcast in the default
 * category. A loaded or expanded playlist is kept in a static field, where later expand and save
 * requests and other components read it. Each status change is committed to private shared
 * preferences, so the static isLoading, isExpanding and isSaving checks can read progress from any
 * context. A cancel request is caught in onStartCommand on the main thread, where it sets the
 * shared flag and marks the current loader and expander so the running request can stop.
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

public class Audio218239_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev540217.app696617.Audio218239.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev540217.app696617.Audio218239.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev540217.app696617.Audio218239.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev540217.app696617.Audio218239.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app696617.Audio218239.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app696617.Audio218239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app696617.Audio218239.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app696617.Audio218239.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev540217.app696617.Audio218239.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Holds the value last passed to setStatus; volatile because onHandleIntent writes it on the
     * worker thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and save and read on the main thread by the cancel and destroy paths,
     * so a running load can be marked cancelled from outside the worker.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only after a successful load or expand, and read as the source for the expand and save
     * actions.
     */
    private static Playlist currentPlaylist;
    /**
     * Only ever set to true, by a cancel request; no code in this class resets it for later
     * requests on the same instance.
     */
    private volatile boolean cancelled;

    public Audio218239_PlaylistManager() {
        super("Audio218239_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the loader ends without cancel or failure and its stored
     * timestamp is within maxAgeMillis. Otherwise it returns null and records the reason, except
     * that a cancel or failure sets no status. Example: with maxAgeMillis 86400000, a file saved
     * 90000000 ms ago gives STALE and null. A maxAgeMillis of zero or less accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent reading the file does not add to its
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // nothing loaded
                } else {
                    long age = now - loader.timestamp;
                    // A negative age means the stored timestamp is later than now; it is treated
                    // as stale too.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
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
     * Reads the status that setStatus commits to the same preferences file, so it needs no running
     * service. It returns UNKNOWN when nothing is stored. valueOf throws if the stored text is not
     * a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev540217.app696617.Audio218239.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success it broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or empty
     * filename, or an IOException instead ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio218239_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Audio218239_PlaylistManager.EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                // Returning here keeps the success path from falling through to the error status
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first because broadcastError reads it. commit writes synchronously, so
     * the static checks see the new status as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.Audio218239.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Receivers tell a failure from a cancellation by the status name, for example
     * CANCELLED_LOADING versus ERROR_LOADING. The filename and playlist id extras are added only
     * when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio218239_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio218239_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Audio218239_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(Audio218239_PlaylistManager.EXTRA_PLAYLIST_ID, id);
        }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean isExpanding = false;
        if (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }
        return isExpanding;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        boolean isLoading = false;
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts here and also in isSaving, so while an expand runs both isLoading and
        // isSaving return true.
        if ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) ) {
            isLoading = true;
        }
        return isLoading;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        boolean isSaving = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) ) {
            isSaving = true;
        }
        return isSaving;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to run. A load that is running or pending is marked
        // cancelled, and so is an expand.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Set only by the expand action; when true, the expanded playlist is written to the
        // intent's filename afterwards.
        boolean saved = false;

        if (intent != null) {
            final String action = intent.getAction();
            if (Audio218239_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a request without a
                // filename passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Audio218239_PlaylistManager.EXTRA_FILENAME);
                // The default age limit is 86400000 ms, one day. A caller's value of zero or less
                // turns the age check off.
                long maxAgeMillis = intent.getLongExtra(Audio218239_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel flag on the service, the loader or the expander makes the load
                    // report CANCELLED_LOADING, and any playlist that came back is dropped.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Audio218239_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast is sent, so
                                // receivers can read it through getCurrentPlaylist.
                                Audio218239_PlaylistManager.setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(Audio218239_PlaylistManager.EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // A null result without a cancel is sent with the status loadPlaylist
                            // left. That is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                            // when the loader itself reported failure.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio218239_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(Audio218239_PlaylistManager.EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(Audio218239_PlaylistManager.EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Audio218239_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // Builds a new playlist from the current one's id, title and metadata plus four
                // string-array resources whose ids come in the intent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist source = Audio218239_PlaylistManager.getCurrentPlaylist();
                String sourceId = source != null ? source.id : null;
                if (source != null) {
                    // Each of the four ids must name a string-array resource; getStringArray
                    // throws Resources.NotFoundException for an id that does not.
                    int filesResId = intent.getIntExtra(Audio218239_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audio218239_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audio218239_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audio218239_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Audio218239_PlaylistManager.EXTRA_FILENAME);
                    // An empty filename turns off saving after expanding, even when the extra asks
                    // for it.
                    if (!"".equals(filename)) {
                        saved = intent.getBooleanExtra(Audio218239_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    } else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the source's id and title; description,
                            // image URL, author and link are then copied from the source before
                            // expanding.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = source.description;
                                expander.imageUrl = source.imageUrl;
                                expander.author = source.author;
                                expander.link = source.link;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander takes priority over a playlist that was built anyway;
                    // sourceId is reported as the playlist id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio218239_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio218239_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(Audio218239_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, so receivers see
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                        if (saved) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                } else {
                    // Reached when there is no current playlist to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audio218239_PlaylistManager.ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist, which treats a null current
                // playlist or filename as a save error.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio218239_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(Audio218239_PlaylistManager.EXTRA_FILENAME));
            } else if (Audio218239_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio218239_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id asks the system to stop the service, which leads to
                // onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
