/*
 * Runs playlist work on a background worker thread. LOAD reads a playlist file and keeps it only
 * if it is recent enough. EXPAND rebuilds the current playlist from four string-array resources,
 * SAVE writes the current playlist to a file, and CANCEL stops loading or expanding. Results go
 * out as broadcasts, and a loaded or expanded playlist is put into a static field that callers
 * read through getCurrentPlaylist. Each status change is also written to shared preferences, so
 * the static query methods can tell other components what the service is doing without reaching
 * the instance.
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
 * IntentService handles queued intents one at a time on a single worker thread, so load, expand
 * and save never overlap within an instance.
 */
public class Audio218236_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by callers in the package; it is set only after a successful
     * load or expand, and it is the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent in onStartCommand and checked after loading and before expanding;
     * nothing here resets it.
     */
    private volatile boolean cancelled = false;

    /**
     * In-memory copy of the status; setStatus keeps it equal to the value saved in preferences,
     * and broadcasts report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio218236_PlaylistManager() {
        super("Audio218236_PlaylistManager");
    }

    private void broadcastError(String filename, String playlistId) {
        // Broadcast the error.
        Intent broadcastIntent = new Intent();
        // Receivers learn what failed from the STATUS extra, which holds the status set just
        // before this call; the filename and playlist id are added only when known.
        broadcastIntent.setAction("com.mivorio.dev540217.app696617.Audio218236.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the playlist only when the file loads and is recent enough, and otherwise returns
     * null with the reason left in status. A cancelled or failed loader returns null without
     * changing status, so status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;
        try {
            long started = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed())
                return null;
            // Age runs from the loader's timestamp to the moment loading began. With the default
            // maximum of 86,400,000 ms and a timestamp one hour earlier, age is 3,600,000, so the
            // playlist is FRESH; a timestamp after the start gives a negative age and STALE.
            long age = started - loader.timestamp;
            // A maximum of zero or less turns the age check off, so any saved playlist is
            // accepted.
            if (maxAgeInMillisecs <= 0 || (age >= 0 && age <= maxAgeInMillisecs)) {
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
            else {
                setStatus(PlaylistStatus.STALE);
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Save the playlist to file.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast that the playlist was saved successfully.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev540217.app696617.Audio218236.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                // Returning here skips the shared error path below, which every other exit
                // reaches.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Stores the status both in the field and in private preferences (mode 0); commit writes
     * synchronously, so a getStatus call made right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.Audio218236.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last value any instance wrote,
     * even after that instance has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Falls back to UNKNOWN when no status was ever written; setStatus stores the enum name, which
     * valueOf turns back into the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev540217.app696617.Audio218236.PlaylistManager", 0);
        if (prefs != null) {
            if (prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel work still in progress; a running save is left to finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        // Unlike the loader, the expander is cancelled whatever the status is.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if ("com.mivorio.dev540217.app696617.Audio218236.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
            // When the extra is absent, the maximum age defaults to 24 * 60 * 60 * 1000 =
            // 86,400,000 ms, one day.
            final long maxAgeInMillisecs = intent.getLongExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
            Playlist playlist = null;
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAgeInMillisecs);
            // A CANCEL that arrived on the main thread during loading overrides any result, so a
            // playlist loaded meanwhile is discarded and not made current.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Status here gives the reason: NOT_FOUND, STALE, ERROR_LOADING, or still LOADING when
            // the loader failed without an exception.
            if (playlist == null) {
                // Broadcast that the playlist was not loaded.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev540217.app696617.Audio218236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                return;
            }
            if (playlist != null) {
                // Broadcast that the playlist loaded successfully.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev540217.app696617.Audio218236.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist is made current before the broadcast, so a receiver can fetch it at
                // once with getCurrentPlaylist.
                Audio218236_PlaylistManager.setCurrentPlaylist(playlist);
                broadcastIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
            }
            return;
        }
        else if ("com.mivorio.dev540217.app696617.Audio218236.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // A local snapshot keeps a concurrent setCurrentPlaylist from swapping the playlist
            // partway through the expansion.
            final Playlist playlistCopy = currentPlaylist;
            if (playlistCopy == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlistCopy.id;
            // Each ID must name a string-array resource; the default 0 names none, and
            // Resources.getStringArray throws NotFoundException for an ID that names no resource.
            final int filesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
            // Saving needs the SAVE_AFTER_EXPANDING extra and a filename that is not empty; a null
            // filename passes this test and is then rejected by savePlaylist with ERROR_SAVING.
            final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistCopy.id);
                return;
            }
            else if (playlistCopy != null) {
                Resources res = getResources();
                if (res != null) {
                    // The expander starts from the current playlist's id and title and copies its
                    // author, link, description and image URL, so only the track list comes from
                    // the resources.
                    expander = new Playlist.PlaylistExpander(playlistCopy.id, playlistCopy.title);
                    if (expander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.author = playlistCopy.author;
                        expander.link = playlistCopy.link;
                        expander.description = playlistCopy.description;
                        expander.imageUrl = playlistCopy.imageUrl;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after expand returns, so a cancel from onStartCommand or onDestroy during
            // expansion discards the result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                // Broadcast that the playlist expanded successfully.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev540217.app696617.Audio218236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaces the current playlist before broadcasting, as the load path does.
                Audio218236_PlaylistManager.setCurrentPlaylist(playlist);
                broadcastIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                sendBroadcast(broadcastIntent);
            }
            // The save runs after the EXPANDED broadcast, moving status on to SAVING and then to
            // SAVED or ERROR_SAVING.
            if (save)
                savePlaylist(playlist, filename);
            return;
        } else if ("com.mivorio.dev540217.app696617.Audio218236.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // SAVE writes whatever playlist is current; if none has been loaded or expanded,
            // savePlaylist reports ERROR_SAVING.
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
            return;
        } else if ("com.mivorio.dev540217.app696617.Audio218236.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand.
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, before it is queued,
            // so CANCEL takes effect while the worker is still busy with an earlier intent.
            if ("com.mivorio.dev540217.app696617.Audio218236.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel any current processing of the playlist.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The super call still queues CANCEL for onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
