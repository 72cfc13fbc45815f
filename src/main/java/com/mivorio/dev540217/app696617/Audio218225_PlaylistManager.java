/*
 * Runs playlist jobs on an IntentService worker thread: LOAD reads a playlist file and keeps it
 * only if it is fresh enough, EXPAND builds a new playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Results pass through the
 * static currentPlaylist, so EXPAND and SAVE need an earlier successful LOAD, EXPAND or
 * setCurrentPlaylist call. Each status is stored in SharedPreferences so the static query methods
 * can read it from any context, and results go out as broadcasts. A CANCEL intent is handled in
 * onStartCommand on the main thread, which marks the loader and expander that the worker checks.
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
 * <p>A service that will load, expand and save playlists in a background thread.</p>
 */
public class Audio218225_PlaylistManager extends IntentService {
  /**
   * PREFS_NAME and PREF_STATUS locate the stored status, ACTION_PLAYLIST_* and ACTION_ERROR are
   * actions of outgoing broadcasts, ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE and ACTION_CANCEL are
   * incoming intent actions, and the EXTRA_* keys are used in both directions.
   */
  static final String
      PREFS_NAME = "com.mivorio.dev540217.app696617.Audio218225.PlaylistManager",
      PREF_STATUS = "STATUS",

      ACTION_PLAYLIST_LOADED = "com.mivorio.dev540217.app696617.Audio218225.PlaylistManager.broadcast.PLAYLIST_LOADED",
      ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app696617.Audio218225.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
      ACTION_PLAYLIST_SAVED = "com.mivorio.dev540217.app696617.Audio218225.PlaylistManager.broadcast.PLAYLIST_SAVED",
      ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app696617.Audio218225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
      ACTION_ERROR = "com.mivorio.dev540217.app696617.Audio218225.PlaylistManager.broadcast.ERROR",

      ACTION_LOAD = "com.mivorio.dev540217.app696617.Audio218225.PlaylistManager.action.LOAD",
      ACTION_EXPAND = "com.mivorio.dev540217.app696617.Audio218225.PlaylistManager.action.EXPAND",
      ACTION_SAVE = "com.mivorio.dev540217.app696617.Audio218225.PlaylistManager.action.SAVE",
      ACTION_CANCEL = "com.mivorio.dev540217.app696617.Audio218225.PlaylistManager.action.CANCEL",

      EXTRA_STATUS = "com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS",
      EXTRA_FILENAME = "com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME",
      EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID",
      EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID",
      EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS",
      EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app696617.PlaylistManager.extra.PLAYLIST_ID",
      EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING"           ;

  /**
   * Static so a loaded or expanded playlist outlives this service instance, which stops once its
   * queue is empty; other code reads and replaces it through getCurrentPlaylist and
   * setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
   * cancel them on the main thread; each job replaces the previous object.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a CANCEL intent and never cleared here, so every later LOAD, and every later EXPAND
   * that has a current playlist, handled by this instance ends as cancelled.
   */
  private volatile boolean cancelled;

  public Audio218225_PlaylistManager() {
    super("Audio218225_PlaylistManager");
  }

  static Playlist getCurrentPlaylist () {
    return currentPlaylist;
  }

  /**
   * Creates a new loader on each call and stores it in the field so a CANCEL can reach it during
   * the load. Returns null when the load is cancelled, failed, stale, missing or unreadable; only
   * the last three set a status here, so after a cancel or failure the caller's LOADING status
   * remains.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before load so the time spent reading the file does not count toward the
        // playlist's age.
        long reqTime = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.hasFailed()) {
          return playlist;
        }
        // Example: maxAgeMillis 86400000 and timestamp 1000 ms before reqTime gives age 1000,
        // which is FRESH. A negative age counts as STALE, and maxAgeMillis <= 0 turns the age
        // check off.
        long age = reqTime - loader.timestamp;
        if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        } else {
          // Playlist is out of date.
          setStatus(PlaylistStatus.STALE);
        }
      } catch (FileNotFoundException e) {
        // This catch must come before the IOException catch, because IOException is its superclass
        // and Java would reject it as already caught.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the stored status, so any context can query it without a reference to the service;
   * returns UNKNOWN when no status was ever stored, and valueOf throws IllegalArgumentException if
   * the stored text names no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = null;
    prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(PREF_STATUS)) {
        status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
   * broadcast; on success the early return skips that error path, and PLAYLIST_SAVED carries the
   * filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) { return; }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Uses commit, which writes synchronously, so getStatus already returns the new value by the
   * time the following broadcast goes out.
   */
  private void setStatus(PlaylistStatus s) {
    status = s;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, s.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status with the error, so callers set the error status first, as every call
   * site here does.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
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

  /**
   * These checks read the stored status, so they reflect the last status written even after the
   * service has stopped.
   */
  static boolean isExpanding (ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding (ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding (ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  /**
   * A loader that is in the middle of a save is left alone so the write is not marked cancelled;
   * the expander is cancelled whatever the status.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isRunning() || loader.isPending())) {
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Called on the worker thread for one queued intent at a time; each branch sets a status before
   * doing its work so getStatus shows the work in progress.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Default used when the intent carries no max age.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation takes priority over any result; the expander checked here may be one left
          // over from an earlier EXPAND intent.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (loadedPlaylist != null) {
            if (loadedPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist changes only after a successful load, and before the broadcast, so
              // receivers can read it at once.
              currentPlaylist = loadedPlaylist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcastIntent);
            }
          } else {
            // Reached for stale, missing and unreadable files; EXTRA_STATUS tells receivers which
            // one, for example STALE.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist loadedPlaylist = null;
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null) {
          String playlistId = sourcePlaylist.id;
          // All four resource ids are required: a missing extra gives 0, and getStringArray throws
          // Resources.NotFoundException for an id that does not exist.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Example: with no filename extra the filename is null and "".equals(null) is false, so
          // with the flag set saveAfterLoading is true and savePlaylist later reports
          // ERROR_SAVING.
          boolean saveAfterLoading = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          } else if (sourcePlaylist != null) {
            Resources res = getResources();
            if (res != null) {
              // The expanded playlist keeps the source's id and title, and its source is copied
              // across before expand runs.
              expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypeResId);
                expander.source = sourcePlaylist.source;
                loadedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A CANCEL during expand marks the expander, and this reports the cancel even if a
          // playlist was built.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (loadedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (loadedPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = loadedPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
              sendBroadcast(broadcastIntent);
            }
            if (saveAfterLoading) {
              // Saving comes after the EXPANDED broadcast, so receivers see the expansion before
              // any save result.
              savePlaylist(loadedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so CANCEL takes effect while a job is
   * still running instead of waiting behind it; super still queues the CANCEL intent, and
   * onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      if (ACTION_CANCEL.equals(intent.getAction())) {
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
    return super.onStartCommand(intent, flags, startId);
  }

}
