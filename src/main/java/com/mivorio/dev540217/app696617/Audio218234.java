/*
 * Lists an audio playlist in a RecyclerView and controls a bound AudioService through play, pause,
 * stop, previous and next intents. The service's broadcasts drive a seek bar, the time labels, a
 * blinking current-time label and the play/pause buttons. Binding, broadcast receivers and
 * playlist saving follow onStart and onStop. The playlist is either built from resource arrays or
 * loaded, expanded and saved by a playlist manager service, whose broadcasts replace the shared
 * playlist field. Shuffle and repeat modes are stored in shared preferences and pushed to both the
 * local and the service playlist, and context-menu groups route to ringtone setting, sharing,
 * cache actions and a two-stage track info dialog.
 */
package com.mivorio.dev540217.app696617;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row click and
 * context-menu listener for the PlaylistAdapter built in refreshPlaylistView, so row taps and
 * context menus come back to onTrackClick, onCreateTrackContextMenu and onContextItemSelected
 * here.
 */
public class Audio218234 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Sentinel passed to applyToolbarTheme meaning no colour was supplied and one must be resolved
     * from the toolbar_theme attribute; onToolbarSwatchReady treats the same -1 as no background
     * colour.
     */
    private static final int UNKNOWN_COLOR = -1;

    /**
     * Last text handed to setTrackTitle, kept even when no title view is found. It is saved as
     * "StatusText" and restored in onCreate, and the Stopped and now-playing branches compare it
     * with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Assigned in onCreate; playTrack, the receivers and onClick call getAdapter on it without a
     * null check, so nothing that reaches them may run before onCreate sets it.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used by savePosition and refreshPlaylistView, which save and restore the first fully
     * visible row under "listIndex".
     */
    protected LinearLayoutManager layoutManager;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the audio service's state, position, text, track and error broadcasts; onStart
     * registers one instance and onStop unregisters it, so updates arrive only while the activity
     * is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is dropped unless the service is on this screen's playlist, so a
            // service busy with another list never changes this screen's seek bar, buttons or
            // title.
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
                    // valueOf needs the STATE extra to hold the exact name of a PlayerState
                    // constant; a missing extra or any other name throws instead of reaching the
                    // switch.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
                    switch (playerState) {
                        // Playing reloads the seek bar (which also schedules progressUpdater while
                        // playing), shows the pause button and starts the current-time blink.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null) {
                                // currentTimeView is only looked up lazily by setCurrentTime, so
                                // before the first time update there is no label to blink and the
                                // timer is not started; the label is made visible as the blink
                                // begins.
                                if (currentTimeView != null) {
                                    blinkTask.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            break;
                        // Paused stops the blink and forces the label visible so the frozen
                        // position stays readable instead of being left hidden halfway through a
                        // blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.stop();
                            }
                            if (currentTimeView != null) {
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Preparing resets progress to 0 and the time to "0:00" for the incoming
                        // track, shows the pause button and, when the service is known, shows its
                        // now-playing text.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTask != null) {
                                if (currentTimeView != null) {
                                    blinkTask.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (progressSeekBar != null) {
                                progressSeekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // onStop nulls progressSeekBar, so Stopped looks the bar up again before
                        // resetting it to 0.
                        case Stopped:
                            if (progressSeekBar == null) {
                                progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (progressSeekBar != null) {
                                progressSeekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTask != null) {
                                if (currentTimeView != null) {
                                    blinkTask.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // The title is kept only when it is null or already the no_track text;
                            // any other title, such as a song name, becomes an empty string once
                            // playback stops.
                            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            } else {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // we may have changed the state of one of the tracks
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Redraws every row, since a state change can alter the status shown on any
                    // track.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED".equals(action)) {
                    if (progressSeekBar != null) {
                        // SEEK_POSITION drives both the bar and the label, in the same scale as
                        // the getDuration value that updateSeekBar sets as the bar's maximum.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app696617.extra.SEEK_POSITION", 0);
                        progressSeekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // show "Now playing" description
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text becomes the no_track string. A non-empty text that
                    // arrives while the service is Stopped is blanked unless the current title is
                    // null or no_track, matching the Stopped branch so a stopped player shows no
                    // stale song name.
                    if (nowPlaying == null || nowPlaying.length() == 0 ) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            } else {
                                nowPlaying = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev540217.app696617.broadcast.ERROR".equals(action)) {
                    // Only a non-null ERROR_MESSAGE replaces the title; without one the previous
                    // title stays.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop; playTrack
     * uses it to choose between binding and refreshing the seek bar directly.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and cleared in onStop, so onStart issues no second bind
     * while the first connection is pending, and onStop unbinds even if the connection never
     * arrived.
     */
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;
    /**
     * Taken from the binder in onServiceConnected and kept until onDestroy, so it can still be
     * non-null after onServiceDisconnected.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; every cache action checks it for null, and the download and delete
     * actions fall back to sending an intent to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PendingCacheTask pendingCacheTask;

    /**
     * Reconciles the cache service's per-track flags with the player off the UI thread and returns
     * a Boolean telling onPostExecute whether the list needs a redraw. The constructor leaves the
     * activity field unset, so it must be assigned before execute; onStop cancels the instance
     * held in cacheStatusTask.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio218234 activity;
        public CacheStatusTask() {
            super();
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true whenever any cache entry's complete flag or status is changed, and
            // stays false when nothing was touched, for example with an empty playlist.
            boolean updateList = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean autoDelete = CacheSettings.isCachingEnabled();
                boolean jitDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service holds another playlist, currentItem is AudioItem.empty(),
                    // and because isSame is false the playing-status updates further down are
                    // skipped for every item.
                    boolean isSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isSame) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    final int playlistSize = activity.playlist.size();
                    // The loop checks isCancelled before each item, so cancel(true) from onStop
                    // stops the scan between items; null entries are skipped.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        final String audioUrl = item.uri;

                        boolean currentIsSame = item.matches(currentItem);

                        // Only entries the cache service already knows about get their complete
                        // flag and status reconciled; unknown URLs can still receive the
                        // playing-status update below.
                        if (activity.audioCacheService.hasItem(audioUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
                            if (cacheItem.complete) {
                                // A complete entry stays complete only when autoDelete is true and
                                // hasCachedFile finds the file. For example, with autoDelete false
                                // every complete entry is unmarked; with autoDelete true and the
                                // file gone from disk it is unmarked too.
                                boolean autoDeleted = autoDelete && hasCachedFile(activity, audioUrl);
                                if (!autoDeleted) {
                                    // turn off cacheDone flag
                                    activity.audioCacheService.setComplete(audioUrl, false);
                                    updateList = true;
                                }
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A QUEUED entry is downloaded again only when jitDownload is on and
                            // the item is downloadable and not a live stream, with the same
                            // false/false arguments the plain download menu action uses.
                            if (jitDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                // start or continue download
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri, false, false);
                                }
                            } else {
                                // check if we need to clear a status related to currently playing/streaming items
                                if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING status survives only on the service's
                                    // current item of this playlist; on every other entry it is
                                    // reset to STOPPED, so the marker does not linger after the
                                    // service moves on.
                                    if (!isSame || !currentIsSame) {
                                        // clear "playing" status
                                        activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                        updateList = true;
                                    }
                                }
                            }
                        }
                        // make sure to update "playing" status on the current item
                        if (isSame && currentIsSame) {
                            // The current item's status follows the service: playing and streaming
                            // gives STREAMING, playing otherwise gives PLAYING, paused gives
                            // PAUSED, and any other state leaves the status as it was. This runs
                            // even when the cache service has no entry for the URL.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STREAMING);
                                    updateList = true;
                                } else {
                                    activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PLAYING);
                                    updateList = true;
                                }
                            } else {
                                if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service there is no current item, so only the complete
                    // flag is reconciled and no status is rewritten.
                    final int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        final String audioUrl = item.uri;

                        if (activity.audioCacheService.hasItem(audioUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
                            if (cacheItem.complete) {
                                boolean autoDeleted = autoDelete && hasCachedFile(activity, audioUrl);
                                if (!autoDeleted) {
                                    // turn off cacheDone flag
                                    activity.audioCacheService.setComplete(audioUrl, false);
                                    updateList = true;
                                }
                            }
                        }
                    }
                }
            }
            // The raw AsyncTask type returns Object, so the result is boxed here and cast back in
            // onPostExecute.
            return new Boolean(updateList);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread after doInBackground; a cancelled task or an unchanged list causes
         * no redraw, and a null recycler view is tolerated.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateList = (Boolean) result;
            if (!isCancelled() && updateList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Non-null only while the options menu holds a refresh item, which onCreateOptionsMenu keeps
     * only when needRefreshAction is true.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh that started before the menu existed; onCreateOptionsMenu starts the
     * progress when it sees the flag, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Set for expandable playlists in onCreate; decides whether the refresh menu item is kept.
     */
    private boolean needRefreshAction;

    private Playlist playlist;
    /**
     * True when the track resources describe a playlist handled by the playlist manager (load,
     * expand, save) rather than one built directly in onCreate; onStop and onRestart act only when
     * it is set.
     */
    private boolean playlistExpandable;
    /**
     * onCreate sets it to false; when true, the next service connection or refreshPlaylistView
     * starts track 0 and clears it.
     */
    private boolean refreshOnResume;
    private boolean retainingInstance;
    private CacheStatusTask cacheStatusTask;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private TextView trackTitleView;
    private SeekBar progressSeekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private static boolean autoStart = true;

    /**
     * Returns "audio_event": the lowercased "Audio" followed by the "_event" suffix.
     */
    private static String getAnalyticsEvent() {
        String analyticsEvent = "Audio".toLowerCase() + "_event";
        return analyticsEvent;
    }

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

    /**
     * Static so CacheStatusTask can call it with its own activity reference. Returns true only
     * when a cache service is bound, the URL is non-empty and a file exists at the path the cache
     * service gives for it; every other case, including a null URL, returns false.
     */
    private static boolean hasCachedFile(Audio218234 activity, final String audioUrl) {
        if (activity.audioCacheService != null && audioUrl != null && audioUrl.length() > 0) {
            final String filePath = activity.audioCacheService.getFilePath(audioUrl);
            File file = new File(filePath);
            return file.exists();
        }
        return false;
    }

    /**
     * Background colour from the last onToolbarSwatchReady call that supplied one; applied to the
     * music_controls layout there.
     */
    private int toolbarColor;
    /**
     * Passed unchanged to ResourceUtils.getAppName when share text falls back to the app name.
     */
    int colorAttrResId = UNKNOWN_COLOR;

    /**
     * Applies a shuffle mode to both the local and the service playlist, recolours the indicator,
     * persists the mode and optionally shows a toast. getPlaylistMode reads the stored preference
     * first, so the on/off toggle in onClick flips correctly only because this method writes it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled only when there is no local playlist or
                // hasSameOrder reports that its order differs from the local one, so a service
                // playlist already matching the freshly shuffled local order is left as it is.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Same preferences file and key that getPlaylistMode reads; commit writes synchronously,
        // so the mode is stored before the toast appears.
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                final String name = shuffleMode.name();
                editor.putString(PLAYLIST_MODE_PREF, name);
                editor.commit();
            }
        }
        // Menu selections pass null and get no toast; the indicator click passes a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffle on keeps the current drawable and tints it with themeColor; sequential and any other
     * mode reset the shuffle icon and tint it with accentColor, so the two tints tell on from off.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    Drawable bitmap = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(bitmap);
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    bitmap = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(bitmap);
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service is told through setRepeatMode rather than
     * through its playlist, and nothing is reordered.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Stored under REPEAT_MODE_PREF in the file getRepeatMode reads first, so the OFF,
        // ONE_TRACK, ALL_TRACKS cycle in onClick depends on this write.
        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                final String name = repeatMode.name();
                editor.putString(REPEAT_MODE_PREF, name);
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon and the other modes the plain repeat icon; the two active
     * modes end up tinted with themeColor and OFF with accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Gives the service a newly loaded playlist while keeping its place. If the service holds a
     * different list that isSamePlaylist does not match, it returns without touching the service.
     * Otherwise it carries the current index over, copies the player state and hands the playlist
     * to the service. Callers assign activity.playlist first, so the equals test compares the
     * service's list with the new one.
     */
    private static void restorePlaylist(Audio218234 activity, final Playlist playlist) {
        if (activity.audioService != null && playlist != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.equals(activity.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // save the currently playing index or URL
                    int savedIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it still points at the
                    // service's current item. If not, the item is looked up in the new list, first
                    // as an item and then by URI; for example, if the service is at index 4 but
                    // that URI now sits at 2, index 2 is used. With no current item the index is
                    // -1.
                    if (savedIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(savedIndex), activity.audioService.getCurrentItem())) {
                        // try to find the track by URL
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        if (currentItem != null) {
                            savedIndex = playlist.indexOf(currentItem);
                            if (savedIndex == -1) {
                                savedIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            savedIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // as it was.
                    if (playlist.isValidIndex(savedIndex)) {
                        playlist.setCurrentIndex(savedIndex);
                    }
                }
                // The player state is copied even when the two playlists are equal and the index
                // step was skipped.
                playlist.playerState = activity.audioService.getPlayerState();
            }

            // Reached whenever a service and a playlist exist, including when the service had no
            // playlist yet.
            activity.audioService.setPlaylist(playlist);
            activity.audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the shown text instead of
     * queuing another toast.
     */
    private Toast toast = null;
    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(
                        this,
                        "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Both colours keep this starting value only until applyToolbarTheme runs at the end of
     * onCreate.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Chooses the foreground colours and applies them to the controls. With UNKNOWN_COLOR the
     * primary text colour of the toolbar_theme context is used, or themeColor keeps its previous
     * value when the attribute does not resolve; any other argument is used as is. accentColor is
     * that theme's secondary text colour, with themeColor as fallback, or simply themeColor when
     * the attribute is missing.
     */
    private void applyToolbarTheme(int toolbarThemeColor) {
        if (toolbarThemeColor == UNKNOWN_COLOR) {
            int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (res != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, res));
            }
        } else {
            themeColor = toolbarThemeColor;
        }
        accentColor = themeColor;
        int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (res != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, res), themeColor);
        }
        // change interface colors based on theme
        ImageView lced_show = (ImageView) findViewById(R.id.play);
        // themeColor goes on the play, pause, previous and next buttons, the title and both time
        // labels; accentColor goes on both indicators, which puts them back to the off tint until
        // updateShuffleIndicator and updateRepeatIndicator run again.
        if (lced_show != null) {
            lced_show.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        lced_show = (ImageView) findViewById(R.id.pause);
        if (lced_show != null) {
            lced_show.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView lced_text = (TextView) findViewById(R.id.track_title);
        if (lced_text != null) {
            lced_text.setTextColor(themeColor);
        }
        lced_text = (TextView) findViewById(R.id.time_current);
        if (lced_text != null) {
            lced_text.setTextColor(themeColor);
        }
        lced_show = (ImageView) findViewById(R.id.prev);
        if (lced_show != null) {
            lced_show.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        lced_show = (ImageView) findViewById(R.id.next);
        if (lced_show != null) {
            lced_show.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        lced_show = (ImageView) findViewById(R.id.indicator_shuffle);
        if (lced_show != null) {
            lced_show.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        lced_show = (ImageView) findViewById(R.id.indicator_repeat);
        if (lced_show != null) {
            lced_show.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        lced_text = (TextView) findViewById(R.id.time_total);
        if (lced_text != null) {
            lced_text.setTextColor(themeColor);
        }
    }

    /**
     * True for a non-null URL that differs from the last stream whose info fetch failed; a null
     * URL gives false. onPrepareDialog uses it to skip refetching a stream that just failed and to
     * show the bare item instead.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    // context menu group ids
    private static final int ringtone_group = 1;
    /**
     * Each menu entry's item id carries the list position, so onContextItemSelected reads the
     * track from getItemId and the action from getGroupId; the ringtone, notification and alarm
     * values 1, 2 and 3 are also the request codes passed to requestStoragePermission.
     */
    private static final int notification_sound_group = 2;
    private static final int alarm_sound_group = 3;
    private static final int share_group = 4;
    private static final int get_track_info_group = 6;
    private static final int group_play_after_download = 11;
    private static final int group_download = 12;
    private static final int group_cancel_download = 13;
    private static final int group_start = 14;
    private static final int group_play = 15;
    private static final int group_play_pause = 16;
    private static final int group_stop = 17;
    private static final int group_set_start_time_zero = 18;
    private static final int group_delete = 19;

    /**
     * A negative index, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public void onTrackClick(int index) {
        if (index >= 0) {
            playTrack(index);
            String analyticsEvent = getAnalyticsEvent();
            String analyticsLabel = getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the menu only for a valid position. The header is the track title with a track-info
     * entry, or a generic title when the item is null; the ringtone entry also needs a telephony
     * radio.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                int group_id = get_track_info_group;
                int item_id = position;
                int order = Menu.NONE;
                int title_id = R.string.audio_context_menu_track_info;
                menu.add(group_id, item_id, order, title_id);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                int group_id = ringtone_group;
                int item_id = position;
                int order = Menu.NONE;
                int title_id = R.string.audio_context_menu_ringtone;
                menu.add(group_id, item_id, order, title_id);
            }
            if (notificationMenuEnabled) {
                int group_id = notification_sound_group;
                int item_id = position;
                int order = Menu.NONE;
                int title_id = R.string.audio_context_menu_notification_sound;
                menu.add(group_id, item_id, order, title_id);
            }
            if (alarmMenuEnabled) {
                int group_id = alarm_sound_group;
                int item_id = position;
                int order = Menu.NONE;
                int title_id = R.string.audio_context_menu_alarm_sound;
                menu.add(group_id, item_id, order, title_id);
            }
            if (shareMenuEnabled) {
                int group_id = share_group;
                int item_id = position;
                int order = Menu.NONE;
                int title_id = R.string.audio_context_menu_share;
                menu.add(group_id, item_id, order, title_id);
            }
        }
    }

    /**
     * These flags are only read, so with the values set here the context menu offers only track
     * info and share, and the ringtone, notification and alarm branches of onContextItemSelected
     * do nothing.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Called once the AudioService bind completes; takes the service, syncs the seek bar and
     * indicators, and makes the local and service playlists agree before anything plays.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder, and serviceRef.get() gives the AudioService
            // that all later calls go through.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // A paused service should show a steady time, so the blink is stopped and the label
            // shown.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkTask != null) {
                    blinkTask.stop();
                }
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one receives the local list, with
                // startIndex 0 and auto start turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When both describe the same playlist, the local field and the adapter switch
                    // to the service's object, so index and state changes made by the service show
                    // up in the list without copying.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Plays track 0 once after a connection when a start was requested, then clears
                // the request.
                if (refreshOnResume) {
                    playTrack(0);
                    refreshOnResume = false;
                }
            }
            // Indicators follow the persisted modes, not the service playlist's fields.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service for the cache menu actions and for CacheStatusTask; on disconnect
     * both the flag and any pendingCacheTask are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;

            // tell cache service which cache file we're using
            audioCacheService.requestCache("Audio218234_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Each run flips currentTimeView between VISIBLE and INVISIBLE; because on starts false, the
     * first run hides the label. Runs while no label is cached do nothing and leave the flag as it
     * is.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        private boolean on = false;

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (on) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                on = !on;
            }
        }
    });

    /**
     * False when either the service or the playlist is missing; otherwise whether isSamePlaylist
     * matches the local playlist with the service's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * One of play and pause is shown when both exist: pause only when playback is running and the
     * service is on this playlist, play in every other case. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is recorded before the view lookup, so the text is saved even when no title view
     * exists; playTrack and onStop null trackTitleView, which updateSeekBar treats as a signal to
     * reload the title.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the label up once and caches it; the blink and state handlers only act on the label
     * once this cached field is non-null.
     */
    private void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Refreshes the bar and time label from the service and posts itself again after 1000 ms while
     * the service reports playing, so the loop ends by itself when playback stops, when there is
     * no service or when the seek bar was cleared. A position of -1 sets progress -1 and shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (progressSeekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    progressSeekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    progressSeekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    progressSeekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    /**
     * Makes the row the local current track and, when a service exists, hands it the playlist and
     * starts playback at that index through a play intent. Without a service only the local index
     * moves; a null item from the adapter returns before the service is touched.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", index);
            startService(i);
            // Clearing the cached title view makes the next updateSeekBar reload the now-playing
            // text for the new track.
            trackTitleView = null;
            // If not bound yet, the same play intent is also used to bind; otherwise the seek bar
            // is refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the current playlist, then
     * restores the saved scroll row and handles a pending start request.
     */
    void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218234));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // restore the saved list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // "listIndex" lives in this activity's own getPreferences file written by
            // savePosition, separate from the shared file that holds the modes; 0 is used when
            // nothing was saved.
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            if (refreshOnResume && playlist != null && audioService != null) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so track 0 starts when the service is stopped, or when
                // it is paused on another playlist; paused on this same playlist leaves playback
                // alone. The request is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
                refreshOnResume = false;
            }
        }
    }

    /**
     * Always looks the seek bar up again because onStop nulls it. The bar is enabled only when the
     * service is on this playlist; its maximum is the track duration and its progress and labels
     * come from the service, with -1 values shown as 0 and "0:00".
     */
    private void updateSeekBar() {
        progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressSeekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                progressSeekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    progressSeekBar.setMax(audioService.getDuration());
                    // Only after trackTitleView was cleared does this reload the title;
                    // setTrackTitle caches the view again, so later calls leave the title alone.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        progressSeekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        progressSeekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second progress loop only while playing; a paused track
                    // shows a fixed position.
                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressSeekBar.setProgress(0);
                }
                // A new listener is installed on each call. Only user drags seek, and only while
                // this playlist is playing; otherwise the label still follows the thumb but
                // playback is unchanged.
                progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                // The play/pause buttons follow the service only on this branch; the disabled
                // branch leaves them as they were.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressSeekBar.setEnabled(false);
            }
        }
    }

    /**
     * -1 means nothing pending. pendingPermissionRequest holds request code 1, 2 or 3 (ringtone,
     * notification, alarm) and pendingRingtoneType holds the list position, not a ringtone type;
     * both are saved across recreation so an answer after a restart still knows what to act on.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;

    /**
     * Stores the request, then acts at once if storage write permission is already granted;
     * otherwise it shows a rationale dialog or asks directly, and the answer arrives in
     * onRequestPermissionsResult under the same request code.
     */
    private void requestStoragePermission(int requestCode, int position) {
        // save context, if any
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = position;

        // check that we have permission to write ringtones
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
               != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously*
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK asks for the permission with the stored code; Cancel, or any
                                // other button, drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio218234.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode); // the result is sent to onRequestPermissionsResult
            }
        } else {
            // we already have permission, so act on the request
            switch (requestCode) {
                // Request code 1 maps to a ringtone, 2 to a notification sound and 3 to an alarm
                // sound; any other code sets nothing but still clears the pending state.
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the which argument;
     * dismissing the dialog any other way goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Handles the storage permission answer for codes 1 to 3, using the stored list position; a
     * denied or empty answer sets nothing. The pending state is cleared afterwards for every code,
     * including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Below API 23 there is no separate write-settings permission, so true is returned.
     */
    private boolean canWriteSettings() {
        int sdkVer = Build.VERSION.SDK_INT;
        if (sdkVer >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Distinct from the storage codes 1 to 3 so onActivityResult can pick out the return from the
     * settings page.
     */
    private final static int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * First step for ringtone-type actions on API 23 and later when writing system settings is not
     * yet allowed: a confirm dialog leads to the system settings page for this package, and
     * onActivityResult continues with the storage permission once the user comes back.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // save context, if any
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // take user to the "Can Modify System Settings" page
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:com.mivorio.dev540217.app696617"));
                                startActivityForResult(i, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored; canWriteSettings decides. If writing is allowed and both
        // pending values are set, the chain moves on to the storage step; otherwise the pending
        // request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist and a valid item exist,
     * that the item is not a live stream and that a ringtone is only set on a device with
     * telephony; each failure shows a long toast and returns. On success SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int ringtoneType) {
        // we need external storage for ringtones/notifications
        if (!Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, typeName),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Intent i = new Intent(this, SetRingtoneService.class);
        i.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_ITEM", item);
        i.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        i.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(i);
    }

    /**
     * Only called here with the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * True unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager counts
     * as having a phone.
     */
    private boolean hasTelephony() {
        boolean result = false;
        TelephonyManager telephonyManager =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                // has phone
                result = true;
            }
        } else {
            // don't have info; assume we have phone
            result = true;
        }
        return result;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared static parentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio218234_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private View trackInfoView;

    /**
     * Routes the control buttons by view id. Prev and next go to the service only when it is on
     * this playlist; otherwise they move the local current index and redraw, so the selection
     * moves without playback. Shuffle toggles between sequential and shuffle, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play always hands this playlist to the service before the play intent, so pressing play
        // switches the service to this list even if it held another.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist the index sent is 0 and setPlaylist receives null.
                i.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
                startService(i);
                String analyticsEvent = getAnalyticsEvent();
                String analyticsLabel = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The current mode comes from preferences; SHUFFLE and any other mode switch to
            // sequential.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            switch (shuffleMode) {
                case SEQUENTIAL:
                    // switch to "shuffle"
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;
                case SHUFFLE:
                default:
                    // switch to "sequential"
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
            }
        } else if (id == R.id.indicator_repeat) {
            // No default branch: a repeat mode outside the three listed leaves the mode unchanged.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    // switch to "repeat one"
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // switch to "repeat all"
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // switch to "repeat off"
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id is the list position and the group id the action. Every handled group returns
     * true even when its flag is off or nothing happens, so the superclass sees only unknown
     * groups and items with id -1.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case ringtone_group:
                    // Ringtone-type actions go through the write-settings step first when needed,
                    // then storage permission, then setRingtone; notification and alarm below
                    // follow the same chain with codes 2 and 3.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    result = true;
                    break;
                case notification_sound_group:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    result = true;
                    break;
                case alarm_sound_group:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    result = true;
                    break;
                // Shares plain text built by describeItem; when that gives nothing, such as an
                // item with no title and no URI, the listening_to string is filled with the app
                // name instead.
                case share_group:
                    if (shareMenuEnabled) {
                        String promptString = "";
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                promptString = describeItem(audioItem);
                                if (promptString.length() == 0) {
                                    String appName = ResourceUtils.getAppName(this, colorAttrResId);
                                    promptString = getString(R.string.listening_to, appName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, promptString);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    result = true;
                    break;
                // Stores the item and opens the progress dialog; the fetch itself starts in
                // onPrepareDialog for GET_TRACK_INFO_DIALOG.
                case get_track_info_group:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            boolean isLiveStream = item2.type.isLiveStream();
                            pendingTrackInfoItem = item2;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    result = true;
                    break;
                case group_play_after_download:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Live streams and non-downloadable items are skipped. With a bound cache
                        // service the third download argument true asks for playback when done;
                        // otherwise the same request goes out as a DOWNLOAD intent with AUTOPLAY
                        // true.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                // blind request -- may not actually result in a download
                                Intent i = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", true);
                                startService(i);
                            }
                            String analyticsEvent = getAnalyticsEvent();
                            String analyticsLabel = getActivityTitleForAnalytics();
                        }
                    }
                    result = true;
                    break;
                // Same as the branch above but with autoplay false in both paths.
                case group_download:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                // blind request -- may not actually result in a download
                                Intent i = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    result = true;
                    break;
                // Cancelling needs a bound cache service; without one nothing is sent.
                case group_cancel_download:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    result = true;
                    break;
                // Start and play both call playTrack with the row position.
                case group_start:
                    playTrack(position);
                    String analyticsEvent = getAnalyticsEvent();
                    String analyticsLabel = getActivityTitleForAnalytics();
                    result = true;
                    break;
                case group_play:
                    playTrack(position);
                    analyticsEvent = getAnalyticsEvent();
                    analyticsLabel = getActivityTitleForAnalytics();
                    result = true;
                    break;
                // Sends the pause action only when the row is the service's current track of this
                // same playlist; other rows are ignored.
                case group_play_pause:
                    if (audioService != null && playlist != null) {
                        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSame && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    result = true;
                    break;
                case group_stop:
                    if (audioService != null && playlist != null) {
                        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSame && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    result = true;
                    break;
                // Rewinds a track's saved start point. For the service's current track it also
                // seeks playback to 0; for other rows only the cache progress is reset, and only
                // when a cache service is bound. The list is redrawn only when something changed.
                case group_set_start_time_zero:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSame && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                // Deletes the cached copy through the bound service, or by a DELETE intent to
                // AudioCacheService when none is bound.
                case group_delete:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                // blind request -- may not actually result in a delete
                                Intent i = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", audioItem.uri);
                                startService(i);
                            }
                        }
                    }
                    result = true;
                    break;
            }
        }
        if (result == false) {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * GET_TRACK_INFO_DIALOG is the spinner shown while metadata loads; TRACK_INFO_DIALOG shows the
     * result.
     */
    final static int GET_TRACK_INFO_DIALOG = 3;
    final static int TRACK_INFO_DIALOG = 2;

    /**
     * Content of the result dialog, filled by the fetch callbacks or setTrackInfoText and saved in
     * onSaveInstanceState so the dialog can be rebuilt after recreation; an empty or null field
     * hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the description; saved from the live scroll view and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * True while the result dialog is up; cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; when non-null it drives the fetch in onPrepareDialog, and
     * it is saved as "GettingTrackInfo" so a restart can resume the fetch.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * URL of the last stream whose info fetch failed with code -3 or -1, saved as "LastBad7Html";
     * volatile makes a write on one thread visible to reads on others.
     */
    volatile String lastBadHtml;

    /**
     * TRACK_INFO_DIALOG inflates the info layout and keeps it in trackInfoView for onPrepareDialog
     * and onSaveInstanceState; GET_TRACK_INFO_DIALOG is an indeterminate spinner whose cancel
     * stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch(id) {
            case TRACK_INFO_DIALOG:
                int layoutID = R.layout.audio_track_info;
                trackInfoView = LayoutInflater.from(this).inflate(layoutID, null);
                result = new android.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case GET_TRACK_INFO_DIALOG:
                ProgressDialog prDialog = new ProgressDialog(this);
                result = prDialog;
                prDialog.setMessage(getString(R.string.getting_track_info));
                prDialog.setIndeterminate(true);
                prDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and removes the dialog so the next showDialog
                        // creates it fresh and runs onPrepareDialog again; when no task is running
                        // this listener does nothing further.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;

            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    TrackInfoTask metadataTask;

    /**
     * Fills the info fields for a stream. Null, or the TrackInfo2.empty() instance compared by
     * identity, gives just the item title. Otherwise the song title is added after a blank line,
     * and the stream block lists online status, current and unique listeners, peak, maximum and
     * bitrate on five lines. Artist, album and year are cleared so their sections hide.
     */
    private static void setTrackInfoText(Audio218234 activity, AudioItem item, TrackInfo2 trackInfo) {
        if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
            activity.trackInfoTitle = item.title;
            activity.trackInfoShoutcast = "";
        } else {
            String eol = System.getProperty("line.separator");
            // For example, item "Radio" with song "Tune" gives "Radio", a blank line, then "Tune";
            // an empty song title leaves just "Radio".
            if (trackInfo.getSongTitle().length() > 0) {
                activity.trackInfoTitle = item.title + eol
                        + eol + trackInfo.getSongTitle();
            } else {
                activity.trackInfoTitle = item.title;
            }
            activity.trackInfoShoutcast =
                    (trackInfo.online != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)) + eol +
                            activity.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + eol +
                            activity.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol +
                            activity.getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + eol +
                            activity.getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
    }

    /**
     * Runs on every showDialog. For the result dialog it fills the title and shows or hides each
     * section; for the spinner it starts the matching metadata fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Skipped when the result dialog is not meant to be shown or its view was never
                // inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoHeading = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoHeading != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            trackInfoHeading.setText(getString(R.string.track_has_no_title));
                        } else {
                            trackInfoHeading.setText(trackInfoTitle);
                        }
                    }
                    View trackInfoField;
                    View trackInfoLine;
                    TextView trackInfoText;
                    trackInfoField = trackInfoView.findViewById(R.id.artist_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, shoutcast and description follow the same rule: an
                    // empty or null value hides heading, divider and text, otherwise all three
                    // show with the value.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (trackInfoField != null) {
                            trackInfoField.setVisibility(View.GONE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }

                    } else {

                        if (trackInfoField != null) {
                            trackInfoField.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoArtist);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    }
                    trackInfoField = trackInfoView.findViewById(R.id.album_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.album_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (trackInfoField != null) {
                            trackInfoField.setVisibility(View.GONE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }

                    } else {

                        if (trackInfoField != null) {
                            trackInfoField.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoAlbum);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    }
                    trackInfoField = trackInfoView.findViewById(R.id.year_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.year_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (trackInfoField != null) {
                            trackInfoField.setVisibility(View.GONE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }

                    } else {

                        if (trackInfoField != null) {
                            trackInfoField.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoYear);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    }
                    trackInfoField = trackInfoView.findViewById(R.id.shoutcast_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (trackInfoField != null) {
                            trackInfoField.setVisibility(View.GONE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }

                    } else {

                        if (trackInfoField != null) {
                            trackInfoField.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoShoutcast);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    }
                    trackInfoField = trackInfoView.findViewById(R.id.description_heading);
                    trackInfoLine = trackInfoView.findViewById(R.id.description_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (trackInfoField != null) {
                            trackInfoField.setVisibility(View.GONE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }

                    } else {

                        if (trackInfoField != null) {
                            trackInfoField.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoDescription);
                            trackInfoText.setVisibility(View.VISIBLE);

                            // Scroll restore sits only in the description branch, so
                            // trackInfoScrollY is reapplied only when there is a description; it
                            // is posted so it runs after the dialog lays out the text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            // Three sources: live streams use ShoutcastInfoTask, assets use AssetInfoTask on an
            // AssetFileDescriptor, and other items use FileMetadataTask on the URI. With no
            // pending item the spinner is removed.
            case GET_TRACK_INFO_DIALOG:
                if (pendingTrackInfoItem != null) {
                    final AudioItem key = pendingTrackInfoItem;

                    if (key.type.isLiveStream()) {
                        // A stream whose fetch failed last time goes straight to the result dialog
                        // with empty info instead of being fetched again.
                        if (isDifferentFromLastHtml(key.uri)) {
                            pendingTrackInfoItem = key;
                            ItemCallbacks.LoadListener callbackInterface = new ItemCallbacks.LoadListener() {
                                @Override
                                public void onLoaded(TrackInfo2 trackInfo) {
                                    showTrackInfo(key, trackInfo);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only codes -3 and -1 mark the URL as bad; other errors leave
                                    // lastBadHtml unchanged.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callbackInterface);
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{key.uri});
                        } else {
                            showTrackInfo(key, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackInfoItem = key;
                        // On success the spinner is removed and the result dialog is filled from
                        // the metadata, with empty artist, album and year when metadata is null.
                        TrackInfoCallback callbackInterface = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo metadata) {
                                metadataTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(GET_TRACK_INFO_DIALOG);
                                trackInfoTitle = key.title;
                                trackInfoArtist = metadata != null ? metadata.artist : "";
                                trackInfoAlbum = metadata != null ? metadata.album : "";
                                trackInfoYear = metadata != null ? metadata.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = key.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_DIALOG);
                            }
                        };
                        if (key.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callbackInterface);
                            metadataTask = assetTask;
                            try {
                                String url = key.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // For example, folder "music" and uri "a.mp3" open "music/a.mp3";
                                // a null or empty folder opens the uri as is.
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            } catch (IOException ioe) {
                                // If the asset cannot be opened, the spinner is replaced by a
                                // result dialog built only from the playlist's own title and
                                // description.
                                ioe.printStackTrace();
                                metadataTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    // show what the playlist itself knows about the track
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GET_TRACK_INFO_DIALOG);
                                            trackInfoTitle = key.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = key.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(callbackInterface);
                            metadataTask = fileTask;
                            fileTask.execute(new String[]{key.uri});
                        }
                    }
                } else {
                    // The removal is posted so it runs after onPrepareDialog has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Clears the fetch state at once and posts the dialog work to the handler created with the
     * activity, so the callback may arrive on any thread.
     */
    void showTrackInfo(final AudioItem key, final TrackInfo2 trackInfo) {
        metadataTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            Runnable showInfo = new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    setTrackInfoText(Audio218234.this, key, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastHtml(key.uri);
                }
            };
            handler.post(showInfo);
        }
    }

    /**
     * Builds the share text. For example, title "Song", artist "A" and year "2001" give "Song (A,
     * 2001)". Streams append their URL. With no title the URL alone is used. The result is
     * wrapped in the listening_to string, or empty when there is no text.
     */
    private String describeItem(final AudioItem item) {
        // Beyond the cases above, showsUri adds the URI after a space; for example title "Song"
        // with only album "B" gives "Song (B)".
        String nowPlaying = "";
        if (item != null) {
            nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    // append detail in the order "Artist Album Year"
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (item.showsUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                } else {
                    nowPlaying = "";
                }
            }
        }
        // An empty description stays empty rather than becoming a bare listening_to text, so
        // callers can test its length and pick their own fallback.
        nowPlaying = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
        return nowPlaying;
    }

    /**
     * Wires the controls, sets up the list, restores saved state and then picks the playlist
     * source; theme colours are applied last, once the control views exist.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setToolbarTitle(R.string.Audio218234_activity_title);

        final ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id its layout gives it instead of taking a
            // replacement.
            musicControlsView.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsView.inflate();
            if (inflatedView == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that content changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // set when track info was showing or being fetched before the restart
        boolean trackInfoPending;

        // These keys must match the ones written in onSaveInstanceState.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackInfoItem != null || showingTrackInfo;

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            // A restored title is shown again at once, before any service broadcast arrives.
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
            pendingPermissionRequest = state.getInt("PendingPermissionRequest", -1);
            pendingRingtoneType = state.getInt("PendingPermissionArg", -1);
        } else {
            trackInfoPending = false;
        }
        // A recreated activity never starts playback through refreshOnResume.
        refreshOnResume = false;

        long maxAgeMillis = 1000L * 60 * 60 * 24; // 24 hours
        // While the playlist manager is already loading, the playlist arrives through
        // PlaylistManagerReceiver and nothing is loaded here.
        if (!Audio218234_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio218234_track_types, R.array.Audio218234_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally accepts a saved playlist up to maxAgeMillis (86,400,000 ms) old; when
                // track info was up or being fetched before recreation, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? maxAgeMillis : 0L);
            } else {
                // load and set up the playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist sets the same id, source and class name, so playlists from both
                // paths carry matching identity fields.
                expander.id = "Audio218234/playlist_696617_540217_218234";
                expander = expander.fromResources(this, R.array.Audio218234_track_files, R.array.Audio218234_track_titles, R.array.Audio218234_track_descriptions, R.array.Audio218234_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from preferences, so a rebuilt list keeps the user's choice.
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // While a load is running, only a fresh start recomputes the flags; after recreation
            // the bundle values stay.
            if (state == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio218234_track_types, R.array.Audio218234_track_files);
            }
            // Shows refresh progress if an expansion is already running.
            if (Audio218234_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // allow hardware keys to control the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // show a banner at bottom of content
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyToolbarTheme(UNKNOWN_COLOR);
    }

    private int lastRotation = -1;

    private final Handler handler = new Handler();

    /**
     * Called with the toolbar palette colour; -1 keeps the controls' background. textColor goes to
     * applyToolbarTheme, where -1 again means resolve from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Marks that this instance is handing over to a configuration-change replacement; onPause
     * resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Saves the list position each time the activity pauses, so refreshPlaylistView can scroll
     * back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // save audio list position
        savePosition();
        retainingInstance = false;
    }

    /**
     * Saves the first fully visible row, or 0 when none is, plus the playlist's player state name
     * and current index, in this activity's own preferences; nothing is saved before the layout
     * manager exists.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState (Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Saves what onCreate reads back. The description scroll offset is captured from the live view
     * only while the result dialog is showing; otherwise the key is omitted and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionRequest", pendingPermissionRequest);
        outState.putInt("PendingPermissionArg", pendingRingtoneType);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting a copy no older
     * than maxAgeMillis; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent i = new Intent("com.mivorio.dev540217.app696617.Audio218234.PlaylistManager.action.LOAD", null, this, Audio218234_PlaylistManager.class);
        i.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218234_playlist.json");
        i.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Rebuilds the playlist from resource arrays through the manager service: a skeleton with id,
     * source, modes and class name becomes the manager's current playlist, and the intent carries
     * the array resource ids. Refresh progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev540217.app696617.Audio218234.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio218234_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio218234/playlist_696617_540217_218234";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist expandPlaylist = expander.build();
        Audio218234_PlaylistManager.setCurrentPlaylist(expandPlaylist);
        i.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218234_track_files);
        i.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218234_track_titles);
        i.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218234_track_descriptions);
        i.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218234_track_types);
        i.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218234_playlist.json");
        // Asks for a save after expanding; the PLAYLIST_EXPANDED handler does not call
        // savePlaylist itself.
        i.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshing();
    }

    /**
     * The playlist goes to the manager through its static setter before the SAVE intent, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev540217.app696617.Audio218234.PlaylistManager.action.SAVE", null, this, Audio218234_PlaylistManager.class);
        i.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218234_playlist.json");
        Audio218234_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Acts only for expandable playlists: an EXPANDED status triggers a new expansion and SAVED a
     * reload; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio218234_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 1000 * 60 * 60 * 24 is 86,400,000 ms, which fits in an int.
                loadPlaylist(1000 * 60 * 60 * 24); // accept any saved version less than 24 hours old
            }
        }
    }

    /**
     * Binds once per start, registers the three receivers only if not already registered, and
     * refreshes the seek bar from whatever service is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // The bind intent carries the START action and player type 0; the connection arrives later
        // in serviceConnection.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev540217.app696617.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696617.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app696617.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696617.Audio218234.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218234.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218234.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218234.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is already saving.
        if (playlistExpandable && !Audio218234_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancelling lets the background scan stop between playlist items.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinds even when the bind was only requested, and clears both flags so the next onStart
        // binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped so the next updates look them up again;
        // the null title view also makes updateSeekBar reload the now-playing text.
        trackTitleView = null;
        progressSeekBar = null;

        stopRefreshing();
    }

    /**
     * Stops any metadata fetch and the blink and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        if (blinkTask != null) {
            blinkTask.stop();
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev540217.app696617.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED both adopt the manager's current
     * playlist with the persisted modes, carry the service's position over through restorePlaylist
     * and redraw; LOADED also saves and refreshes the seek bar, and EXPANDED ends the refresh
     * progress. NOT_LOADED falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app696617.Audio218234.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: true when the service has no
                // playlist or holds the old one; a service playing another list gives false and
                // keeps its list.
                boolean wasRestarting = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist localLoadedPlaylist = Audio218234_PlaylistManager.getCurrentPlaylist();
                if (localLoadedPlaylist != null) {
                    // A null result leaves the current playlist and views unchanged.
                    playlist = localLoadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // save the currently playing index or URL
                    restorePlaylist(Audio218234.this, playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // When wasRestarting, the service is pointed at the new list again, even if
                    // restorePlaylist already did so.
                    if (wasRestarting) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // A paused service keeps the time label steady.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.stop();
                            }
                        }

                    }
                }
            } else if ("com.mivorio.dev540217.app696617.Audio218234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app696617.Audio218234.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasRestarting = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist localExpandedPlaylist = Audio218234_PlaylistManager.getCurrentPlaylist();
                if (localExpandedPlaylist != null) {
                    playlist = localExpandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // save the currently playing index or URL
                    restorePlaylist(Audio218234.this, playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasRestarting) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshing();
            } else if ("com.mivorio.dev540217.app696617.Audio218234.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540217.app696617.Audio218234.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on; valueOf throws if the STATUS extra is not a
                // PlaylistStatus name, and other statuses are ignored.
                String status = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // stop refreshing: nothing else we can do
                            stopRefreshing();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise records the request,
     * which onCreateOptionsMenu acts on when it builds the menu.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the pending request whether or not the menu exists.
     */
    void stopRefreshing() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * The track-info helpers show new info from its start, as showTrackInfo does.
     */
    void resetTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * The share item is pinned to the action bar with a share icon when enabled, else removed. The
     * refresh item is kept only with needRefreshAction, and a refresh recorded before the menu
     * existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
    	        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean handled = super.onCreateOptionsMenu(inflater, menu, false);

        return handled;
    }

    /**
     * Share text prefers the service's current track, falls back to the local current item and
     * finally to the app name. Stop sends the stop action, refresh saves the position and
     * re-expands, and goto_current_track only shows a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int id = item.getItemId();
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
            consumed = true;
        } else if (id == R.id.share) {
            String promptString = "";
            if (audioService != null && audioService.hasTrack()) {
                String currentTitle = audioService.getNowPlayingText();
                // The no_track placeholder is never shared as a title; the item's URI is then
                // appended after a space when the item shows its URI.
                if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                    promptString = getString(R.string.listening_to, currentTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.showsUri()) {
                        if (promptString.length() > 0) {
                            promptString += " ";
                        }
                        promptString += audioItem.uri;
                    }
                }
            } else {
                // Without a service track, the local current item is described; an index of -1
                // leaves the text empty.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    promptString = describeItem(playlist.getCurrentItem());
                }
            }
            if (promptString.length() == 0) {
                String appName = ResourceUtils.getAppName(this, colorAttrResId);
                promptString = getString(R.string.listening_to, appName);
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, promptString);
            startActivity(shareIntent);
            consumed = true;
        } else if (id == R.id.refresh) {
            savePosition();
            expandPlaylist();
            String analyticsEvent = getAnalyticsEvent();
            String analyticsLabel = getActivityTitleForAnalytics();
            consumed = true;
        } else if (id == R.id.shuffle_mode_on) {
            // The two shuffle items do not set consumed, so the superclass also sees them.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat items change the mode only when a playlist exists; without one they are
            // passed to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
        }
        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Checks the radio entries matching the stored shuffle and repeat modes each time the menu is
     * about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleMenuSub = shuffleMenu.getSubMenu();
            if (shuffleMenuSub != null) {
                int shuffleModeItemId;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        shuffleModeItemId = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                    default:
                        shuffleModeItemId = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem shuffleModeItem = shuffleMenuSub.findItem(shuffleModeItemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatMenuSub = repeatMenu.getSubMenu();
            if (repeatMenuSub != null) {
                int repeatModeItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = repeatMenuSub.findItem(repeatModeItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keys in the shared "AudioActivity" preferences file, written by setShuffleMode and
     * setRepeatMode and read by the two getters.
     */
    private final static String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private final static String REPEAT_MODE_PREF = "REPEAT_MODE";

    /**
     * Reads the stored mode first, with OFF when nothing is stored; valueOf throws if the stored
     * text is not a RepeatMode name. The playlist, service and OFF fallbacks are reached only when
     * getSharedPreferences gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // the persisted mode is read first
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeName = prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // the persisted mode is read first
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeName = prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }
}
