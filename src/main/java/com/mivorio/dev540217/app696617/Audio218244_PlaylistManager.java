/*
 * Runs playlist load, expand, save and cancel requests sent as intents, one at a time on the
 * IntentService worker thread, and reports each outcome as a broadcast. A load reads a file and
 * keeps it only if its timestamp is within a maximum age. An expand builds a new playlist from the
 * current one plus string-array resources, and a save writes the current playlist to a file. The
 * static current playlist links these steps: load and expand replace it, and expand and save read
 * it. Each step's status is kept in a field and also persisted to shared preferences, so static
 * helpers can query it with only a context.
 */
package com.mivorio.dev540217.app696617;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio218244_PlaylistManager
	extends
	IntentService {

    /**
     * Holds the loader of the latest load or save, since savePlaylist replaces it; a cancel or
     * destroy during a save therefore targets the save's loader. These fields are volatile because
     * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker
     * thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset, so for the rest of this service instance every
     * later LOAD reports cancelled and every later EXPAND is skipped.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value given to setStatus; broadcasts read this copy, while other components
     * read the persisted one through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio218244_PlaylistManager() {
		super("Audio218244_PlaylistManager"); //$NON-NLS-1$
	}
	
	@Override
	protected void onHandleIntent(Intent inIntent) {
		if (inIntent != null) {
			String action = inIntent.getAction();
			if ("com.mivorio.dev540217.app696617.Audio218244.PlaylistManager.action.LOAD".equals(action)) { //$NON-NLS-1$
                this.setStatus(PlaylistStatus.LOADING);
				String playlistFilename = inIntent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME"); //$NON-NLS-1$
				// A missing max-age extra defaults to one day (86,400,000 ms); a value of zero or
				// less turns the age check off in loadPlaylist.
				long maxStaleDuration = inIntent.getLongExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); //$NON-NLS-1$
				if (playlistFilename != null && !"".equals(playlistFilename)) { //$NON-NLS-1$
					// Load the given playlist file
                    Playlist thePlaylist = this.loadPlaylist(playlistFilename, maxStaleDuration);

                    // Cancellation is checked only after loading returns, from the CANCEL flag or
                    // from either worker's own cancelled state; a cancelled load reports an error
                    // even if a playlist was read, and currentPlaylist is left unchanged.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(playlistFilename, null);
                    } else {
                        if (thePlaylist != null) {
                            // Broadcast that play list was loaded
                            if (thePlaylist != null) {
                                Intent outIntent = new Intent();
                                outIntent.setAction("com.mivorio.dev540217.app696617.Audio218244.PlaylistManager.broadcast.PLAYLIST_LOADED"); //$NON-NLS-1$
                                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before sending, so a receiver calling
                                // getCurrentPlaylist already sees the new playlist; the status
                                // stays FRESH as loadPlaylist set it.
                                Audio218244_PlaylistManager.currentPlaylist = thePlaylist;
                                outIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME",
                                        playlistFilename); //$NON-NLS-1$
                                sendBroadcast(outIntent);
                            }
                        } else {
                            // Tell the listener that the loading was not performed
                            final Intent outIntent = new Intent();
                            // A null playlist without cancellation means the load did not pass;
                            // the status extra gives the reason, such as STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the loader reported failure without
                            // throwing.
                            outIntent.setAction("com.mivorio.dev540217.app696617.Audio218244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); //$NON-NLS-1$
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            outIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS", this.status.name()); //$NON-NLS-1$
                            outIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME",
                                    playlistFilename); //$NON-NLS-1$
                            sendBroadcast(outIntent);
                        }
                    }
				} else {
                    // A null or empty filename fails at once; broadcastError leaves out the
                    // filename extra when it is null.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(playlistFilename, null);
                }

			} else if ("com.mivorio.dev540217.app696617.Audio218244.PlaylistManager.action.EXPAND".equals(action)) { //$NON-NLS-1$
                this.setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever the last load or expand left in currentPlaylist;
                // with none, the ERROR_EXPANDING broadcast carries neither filename nor playlist
                // id.
                final Playlist sourcePlaylist = Audio218244_PlaylistManager.currentPlaylist;
                final String sourcePlaylistId;
                if (sourcePlaylist != null) {
                    sourcePlaylistId = sourcePlaylist.id;

                    // Resource ids default to 0 when the extras are absent; the four arrays are
                    // read from this service's resources and passed to the expander in this order.
                    final int filesId = inIntent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID", 0); //$NON-NLS-1$
                    final int titlesId = inIntent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID", 0); //$NON-NLS-1$
                    final int descriptionsId = inIntent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); //$NON-NLS-1$
                    final int trackTypesId = inIntent.getIntExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); //$NON-NLS-1$
                    final boolean saveAfterExpanding = inIntent.getBooleanExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); //$NON-NLS-1$
                    final String saveFilename = inIntent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME"); //$NON-NLS-1$
                    // Saving after expansion needs the flag and a filename that is not empty;
                    // savePlaylist applies its own null and empty checks as well.
                    final boolean shouldSave = !"".equals(saveFilename) && saveAfterExpanding; //$NON-NLS-1$

                    // Expand the playlist
                    Playlist thePlaylist = null;
                    boolean cancelledBeforeExpanding = false;
                    // A CANCEL received earlier skips expansion entirely, and
                    // cancelledBeforeExpanding lets the result branch below skip its own
                    // reporting.
                    if (this.cancelled) {
                        cancelledBeforeExpanding = true;
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError((String) null, sourcePlaylist.id);
                    } else {
                        if (sourcePlaylist != null) {
                            final Resources theResources = this.getResources();
                            if (theResources != null) {
                                // The expander starts from the source playlist's id and title and
                                // is given its author, link, image URL and description before the
                                // resource tracks are added.
                                this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                                if (this.expander != null) {
                                    final String[] files = theResources.getStringArray(filesId);
                                    final String[] titles = theResources.getStringArray(titlesId);
                                    final String[] descriptions = theResources.getStringArray(descriptionsId);
                                    final String[] trackTypes = theResources.getStringArray(trackTypesId);
                                    this.expander.author = sourcePlaylist.author;
                                    this.expander.link = sourcePlaylist.link;
                                    this.expander.imageUrl = sourcePlaylist.imageUrl;
                                    this.expander.description = sourcePlaylist.description;
                                    thePlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // We may have been cancelled while actually expanding the playlist...
                    if (cancelledBeforeExpanding) {
                        // Already reported as CANCELLED_EXPANDING above.
                    } else if (this.expander != null && this.expander.isCancelled()) {
                        // A cancel arriving during expand() comes from onStartCommand or
                        // onDestroy; the built result is not stored as current, and the error
                        // carries the source playlist's id.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError((String) null, sourcePlaylistId);
                    } else {
                        if (thePlaylist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);

                            // Broadcast that the play list was expanded
                            if (thePlaylist != null) {
                                Intent outIntent = new Intent();
                                outIntent.setAction("com.mivorio.dev540217.app696617.Audio218244.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); //$NON-NLS-1$
                                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing currentPlaylist before the broadcast means a following
                                // SAVE or EXPAND works on the expanded playlist rather than the
                                // source.
                                Audio218244_PlaylistManager.currentPlaylist = thePlaylist;
                                outIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID", thePlaylist.id); //$NON-NLS-1$
                                sendBroadcast(outIntent);
                            }

                            // Save the playlist
                            if (shouldSave) {
                                // The status then moves from EXPANDED to SAVING and on to SAVED or
                                // ERROR_SAVING, each with its own broadcast after
                                // PLAYLIST_EXPANDED.
                                this.savePlaylist(thePlaylist, saveFilename);
                            }

                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError((String) null, sourcePlaylistId);
                        }
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError((String) null, (String) null);
                }

			} else if ("com.mivorio.dev540217.app696617.Audio218244.PlaylistManager.action.SAVE".equals(action)) { //$NON-NLS-1$
                this.setStatus(PlaylistStatus.SAVING);
                final String saveFilename = inIntent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME"); //$NON-NLS-1$
                // Saves whatever currentPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                this.savePlaylist(Audio218244_PlaylistManager.currentPlaylist, saveFilename);
            } else if ("com.mivorio.dev540217.app696617.Audio218244.PlaylistManager.action.CANCEL".equals(action)) { //$NON-NLS-1$
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Destroying the service marks a pending or running load as cancelled, but not while the
        // status is SAVING, so a save in progress is left to finish; a pending or running
        // expansion is cancelled either way.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes effect
     * at once even while onHandleIntent is busy; the CANCEL intent is still passed to super and
     * later reaches onHandleIntent, which does nothing for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540217.app696617.Audio218244.PlaylistManager.action.CANCEL".equals(action)) { //$NON-NLS-1$
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Wraps the playlist in a new loader and writes it to the named file, catching only
     * IOException. A null playlist, a null or empty filename, or an IOException all end at
     * ERROR_SAVING with an error broadcast, and success returns early after PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist inPlaylist, final String inFilename) {
        if (inPlaylist != null && inFilename != null && !"".equals(inFilename)) { //$NON-NLS-1$
            this.setStatus(PlaylistStatus.SAVING);

            this.loader = new Playlist.PlaylistLoader(inPlaylist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, inFilename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent outIntent = new Intent();
                outIntent.setAction("com.mivorio.dev540217.app696617.Audio218244.PlaylistManager.broadcast.PLAYLIST_SAVED"); //$NON-NLS-1$
                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                outIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME",
                        inFilename); //$NON-NLS-1$
                sendBroadcast(outIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(inFilename, (String) null);
    }

    /**
     * Returns the playlist only when loading succeeded and its age is within the limit; every
     * other path returns null and leaves the reason in status. Example: with a limit of 86,400,000
     * ms, a file timestamp two hours before now gives staleDuration 7,200,000, so FRESH; a
     * timestamp three days old or one later than now gives STALE.
     */
    private Playlist loadPlaylist(final String inFilename, final long inMaxStaleDuration) {
        Playlist thePlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // now is taken before load, so the time spent reading the file is not added to the
                // measured age.
                final long now = System.currentTimeMillis();
                this.loader.load(this, inFilename);
                // A cancelled or failed load sets no status here, leaving LOADING as
                // onHandleIntent set it.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long staleDuration = now - this.loader.timestamp;
                    if (inMaxStaleDuration <= 0 || (staleDuration >= 0 && staleDuration <= inMaxStaleDuration)) {
                        // Get the playlist...
                        thePlaylist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return thePlaylist;
    }

    /**
     * These helpers read the persisted status through getStatus, so any component with a context
     * can ask without reaching the running service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper inContext) {
        final PlaylistStatus theStatus = getStatus(inContext);
        return theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper inContext) {
        final PlaylistStatus theStatus = getStatus(inContext);
        return theStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper inContext) {
        final PlaylistStatus theStatus = getStatus(inContext);
        return theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * commit() writes synchronously on the calling thread, so the status is stored before any
     * following broadcast is sent and a receiver calling getStatus sees it.
     */
    private void setStatus(final PlaylistStatus inStatus) {
        this.status = inStatus;
        final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev540217.app696617.Audio218244.PlaylistManager", Context.MODE_PRIVATE); //$NON-NLS-1$
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", inStatus.name()); //$NON-NLS-1$
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from this.status, so callers must call setStatus first, as each call
     * site does.
     */
    private void broadcastError(String inFilename, String inPlaylistId) {
        final Intent outIntent = new Intent();
        outIntent.setAction("com.mivorio.dev540217.app696617.Audio218244.PlaylistManager.broadcast.ERROR"); //$NON-NLS-1$
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS", this.status.name()); //$NON-NLS-1$
        if (inFilename != null) {
            outIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME",
                    inFilename); //$NON-NLS-1$
        }
        if (inPlaylistId != null) {
            outIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID",
                    inPlaylistId); //$NON-NLS-1$
        }
        sendBroadcast(outIntent);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise the stored string is turned back
     * into the enum, which works because setStatus stores name().
     */
    static PlaylistStatus getStatus(final ContextWrapper inContext) {
        PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = inContext.getSharedPreferences("com.mivorio.dev540217.app696617.Audio218244.PlaylistManager", Context.MODE_PRIVATE); //$NON-NLS-1$
        if (prefs != null && prefs.contains("STATUS")) { //$NON-NLS-1$
            theStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); //$NON-NLS-1$
        }
        return theStatus;
    }

    /**
     * This is the current play list, or null.
     */
    private static Playlist currentPlaylist;

    /**
     * Gives package code access to the shared playlist, which the service itself sets after a
     * successful load or expand.
     */
    static Playlist getCurrentPlaylist() {
        return  currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist inPlaylist) {
        currentPlaylist = inPlaylist;
    }

}
