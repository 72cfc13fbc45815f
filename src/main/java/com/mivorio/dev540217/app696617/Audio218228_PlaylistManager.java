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
 * This service manages acquiring and storing the current playlist data. It is
 * controlled entirely through actions initiated by sending Intents to the
 * service.
 * <p>
 * Communication back from the service is done using broadcast messages.
 * <p>
 * The LOAD action checks if the stored copy is not stale (based on a MAX_AGE_MILLISECS
 * value passed with the LOAD action); a stale copy is not returned.
 * <p>
 * The service also supports expanding the current playlist with track information taken
 * from string array resources.
 * <p>
 * The 'expanded' playlist can be immediately saved in the background after it's been expanded using
 * the 'save after' flag set for an EXPAND action.
 * <p>
 * Communication from the using Activity to service is done using Intents and can be:
 * <ul>
 *     <li>LOAD: Load a playlist from the file named in the FILENAME extra.
 *     <li>SAVE: Saves the current playlist to the file named in the FILENAME extra.
 *     <li>CANCEL: Cancels a long running operation.
 *     <li>EXPAND: Expands the current playlist with more information for each track such as track
 *     title, description, file and track type.
 * </ul>
 * After the service responds to an Intent a broadcast event is sent:
 * <ul>
 *     <li>PLAYLIST_LOADED or PLAYLIST_NOT_LOADED: The result of the most recent LOAD Intent.
 *         Intent extras include the name of the file and, if it was not loaded, a status code.
 *     <li>PLAYLIST_SAVED: An event with this action is sent when the
 *         service completes saving the playlist data.
 *     <li>PLAYLIST_EXPANDED: An event with this action is sent when the
 *         service completes expanding the playlist with additional items.
 *     <li>ERROR: An event with this action is sent when the
 *         service reports an error or a cancellation. Intent extras
 *         also include the file or playlist Id that was being processed and a status code.
 * </ul>
 *
 */
public class Audio218228_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives this service instance and is read through getPlaylist().
     * Only a successful LOAD or EXPAND replaces it.
     */
    private static Playlist sharedPlaylist;
    /**
     * These fields are volatile because onStartCommand runs on the main thread and writes them
     * during a CANCEL, while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelRequested = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    static Playlist getPlaylist() { return sharedPlaylist; }
    static void setPlaylist(Playlist list) { sharedPlaylist = list; }

    public Audio218228_PlaylistManager() {
        // Intent service name
        super("Audio218228_PlaylistManager");
    }

    /**
     * Returns null when the stored copy is stale, missing, unreadable, cancelled or failed. Status
     * names the reason, except that a cancelled or failed open leaves it at LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist theList = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long diff = now - loader.timestamp;
                    // A maxAge of 0 or less skips the age check. With maxAge 86400000 and a file
                    // stamped 2 days ago, diff is 172800000, which is more than maxAge, so the
                    // copy is STALE. A timestamp in the future (diff < 0) also counts as stale.
                    if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        theList = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }

                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return theList;
    }

    /**
     * Reads the last persisted status, so callers with any context can check progress. Returns
     * UNKNOWN if nothing was ever written. A stored name that matches no PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences("com.mivorio.dev540217.app696617.Audio218228.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            stat = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return stat;
    }

    /**
     * A null playlist, or a null or empty file name, goes straight to ERROR_SAVING and an ERROR
     * broadcast.
     */
    private void savePlaylist(Playlist myList, String fileName) {
        Playlist theList = myList;
        if (theList != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field matters because status is SAVING here, and onDestroy
            // leaves a loader alone during SAVING.
            loader = new Playlist.PlaylistLoader(theList);
            if (loader == null) {
                return;
            }
            // Save the playlist items.
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // Let the sender know the playlist was successfully saved to a file.
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.mivorio.dev540217.app696617.Audio218228.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(savedIntent);
                // Without this return, control falls through to the ERROR_SAVING path below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Status is kept in the field, which feeds the broadcast extras, and in shared preferences,
     * which the static is* checks read. commit() writes synchronously, so the value is stored
     * before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app696617.Audio218228.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor= settings.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current status, so setStatus must run before this call.
     */
    private void broadcastError(String filename, String playListId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev540217.app696617.Audio218228.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
        }
        if (playListId != null) {
            errorIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID", playListId);
        }
        sendBroadcast(errorIntent);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus stat = readStatus(ctx);
        return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus stat = readStatus(ctx);
        return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel any loading or expansions
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // Loading is cancelled on destroy, but a save in progress is left to run.
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Executes the IntentService's tasks: either load, save or expand a playlist according to
     * the specified action in the passed Intent.
     *
     * @param intent Describes the work to be done
     *
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.mivorio.dev540217.app696617.Audio218228.PlaylistManager.action.LOAD".equals(action)) {
            // Load a playlist from the file name specified in the FILENAME extra.
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
            // Passing 0 or a negative value disables the staleness check in loadPlaylist.
            long maxAge = intent.getLongExtra(
                    "com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // 1 day default
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            // Cancellation is checked only after loadPlaylist returns, because CANCEL only sets
            // flags from onStartCommand.
            final Playlist theList = loadPlaylist(fileName, maxAge);
            // Was the request to load the playlist stopped?
            if (cancelRequested ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())
            ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
            } else if (theList != null) {
                // Playlist loaded - store it locally
                if (theList != null) {
                    // Let the sender know the playlist was successfully loaded from a file and is ready.
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mivorio.dev540217.app696617.Audio218228.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is assigned before broadcasting, so receivers calling
                    // getPlaylist() already see the new list.
                    sharedPlaylist = theList;
                    loadedIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(loadedIntent);
                }
            } else {
                // Notify sender that the playlist was not loaded.
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.mivorio.dev540217.app696617.Audio218228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // STATUS tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
                notLoadedIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(notLoadedIntent);
            }
        } else if ("com.mivorio.dev540217.app696617.Audio218228.PlaylistManager.action.EXPAND".equals(action)) {
            // Expand current playlist with additional information about each track taken from
            // string array resources. Can be combined with save request after expanding.
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on the playlist already held in sharedPlaylist, so a LOAD must have
            // succeeded first.
            final Playlist initialList = sharedPlaylist;
            if (initialList == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playListId = initialList.id;
            Playlist expandedPlaylist = null;
            // All four resource ids are needed. 0 is never a valid resource id, and getStringArray
            // throws Resources.NotFoundException for it.
            int filesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME");
            // Only an empty file name turns off save-after. A null name keeps the flag, and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = "".equals(fileName) ? false :
                    intent.getBooleanExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            // Once set, cancelRequested is never cleared for the rest of this service instance.
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playListId);
                return;
            } else if (initialList != null) {
                final Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(initialList.id, initialList.title);
                    if (expander != null) {
                        String files[] = res.getStringArray(filesResId);
                        String titles[] = res.getStringArray(titlesResId);
                        String descriptions[] = res.getStringArray(descriptionsResId);
                        String trackTypes[] = res.getStringArray(trackTypesResId);
                        // The metadata is copied so the expanded playlist keeps the original
                        // title, artwork, author and description.
                        expander.title = initialList.title;
                        expander.imageUrl = initialList.imageUrl;
                        expander.author = initialList.author;
                        expander.description = initialList.description;
                        expandedPlaylist =
                                expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                    }
                }
            }
            // This is checked after expand because a CANCEL may call expander.cancel() while
            // expand is running.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playListId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Broadcast the updated the playlist.
                if (expandedPlaylist != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mivorio.dev540217.app696617.Audio218228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // As with LOAD, the shared playlist is set before the broadcast so receivers
                    // read the expanded list.
                    sharedPlaylist = expandedPlaylist;
                    loadedIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    sendBroadcast(loadedIntent);
                }
                // Should we save after expanding?
                if (saveAfterExpanding) {
                    // The save runs after the EXPANDED broadcast, so status moves EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    savePlaylist(expandedPlaylist, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playListId);
            }
        } else if ("com.mivorio.dev540217.app696617.Audio218228.PlaylistManager.action.SAVE".equals(action)) {
            // Save current playlist to specified file name in extras.
            setStatus(PlaylistStatus.SAVING);
            // When no playlist is held, this ends in ERROR_SAVING.
            savePlaylist(sharedPlaylist, intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME"));
        } else if ("com.mivorio.dev540217.app696617.Audio218228.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check if the Intent is a request to cancel long operations like loading, expanding
        // or saving a playlist
        if (intent != null && "com.mivorio.dev540217.app696617.Audio218228.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // This runs before the intent is queued, so cancelling takes effect while
            // onHandleIntent is still busy with earlier work. The CANCEL intent still reaches
            // onHandleIntent, which ignores it.
            cancelRequested = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // After stopSelf(), onDestroy also cancels any loader or expander that is still
            // pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
