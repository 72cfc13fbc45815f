/*
 * Shows a playlist of audio tracks with player controls and keeps it in step with a bound
 * AudioService that does the playback. The playlist is built at once from resource arrays when it
 * is not expandable. Otherwise Audio218248_PlaylistManager loads, expands or saves it, passing the
 * list through a static slot and announcing each result by broadcast. onStart binds the service
 * and registers the receivers, and onStop saves, unbinds and unregisters them. Between those
 * calls, broadcasts and user actions update the seek bar, the title and the play/pause buttons.
 * Shuffle and repeat choices are stored in shared preferences and copied to both the activity's
 * list and the service's list. A track's context menu sets sounds after a two-step permission
 * flow, shares text, or opens a track-info dialog that a background task fills in.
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
import android.media.AudioManager;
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
 * Main audio list activity.
 */
public class Audio218248 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Static, so one value is shared by every instance of this activity for as long as the process
     * lives.
     */
    private static boolean showStatusHint = true;

    /** Helper deciding whether the parent screen is reachable. */
    private static NavigationHelper parentReachability = new NavigationHelper();

    /** Swatch color applied to the music controls background. */
    private int toolbarSwatchColor;

    /** Text last shown as the track title. */
    private String statusText;

    /** Service used to play back audio tracks. */
    private AudioService audioService;

    /** Broadcast Receiver for AudioService events. */
    private AudioServiceReceiver audioServiceReceiver;

    /** Service used to cache audio tracks. */
    private AudioCacheService cacheService;

    /** True if connected to cacheService, false if not. */
    private boolean cacheServiceBound;

    /** Broadcast Receiver for result of setting Ringtone. */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Broadcast Receiver for PlaylistManager events. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Task run to check the cache state of the tracks and refresh the list. */
    private CacheStatusTask cacheStatusTask;
 
    /** When showing Track Info dialog, this is the View containing the widgets. */
    private View trackInfoView;

    /** When showing Track Info dialog, this is the current scroll position. */
    int trackInfoScrollY;

    /** When showing Track Info dialog, this is the Track Title. */
    String trackInfoTitle;

    /** When showing Track Info dialog, this is the Album value. */
    String trackInfoAlbum;

    /** When showing Track Info dialog, this is the Artist value. */
    String trackInfoArtist;

    /** When showing Track Info dialog, this is the Year value. */
    String trackInfoYear;

    /** When showing Track Info dialog, this is the Shoutcast info. */
    String trackInfoShoutcast;

    /** When showing Track Info dialog, this is the description. */
    String trackInfoDescription;

    /** When showing Track Info dialog, this is the requesting item. */
    AudioItem pendingTrackInfoItem;

    /** When showing Track Info dialog, this is the metadata request. */
    TrackInfoTask trackInfoTask;

    /** Stream URL for which Shoutcast info is not requested again. */
    volatile String lastBadHtml;

    /** True if the playlist can be expanded, false if not. */
    private boolean playlistExpandable;

    /** True if the first track should be started once the playlist is ready. */
    private boolean needsInitialExpand;

    /** True while a retained instance exists, false otherwise. */
    private boolean retainingInstance;

    /** RecyclerView used to display lists. */
    protected RecyclerView recyclerView;

    /** LinearLayoutManger used by the RecyclerView for layout. */
    protected LinearLayoutManager layoutManager;

    /** Refresh button that shows progress while playlist is expanding. */
    private MenuItem refreshMenuItem;

    /** True if the refresh progress has been requested but we aren't showing it yet. */
    private boolean refreshPending;

    /** True if the refresh action menu item is available, false otherwise. */
    private boolean refreshAvailable;

    /** True while the Track Info dialog is shown. */
    boolean showingTrackInfo;

    /** Playlist used for Audio Player. */
    private Playlist playlist;

    /** Cache load task, cleared when the cache service disconnects. */
    private PendingCacheTask cacheCallback;

    /** Displays progress position and duration. */
    private SeekBar seekBar;

    /** TextView showing display time.  This is used frequently so we have to cache it. */
    private TextView currentTimeView;

    /** TextView showing total time.  This is used frequently so we have to cache it. */
    private TextView totalTimeView;

    /** TextView showing the track title.  This is used frequently so we have to cache it. */
    private TextView trackTitleView;

    /** Button to start playback only. */
    private ImageButton playButton;

    /** Button to pause playback. */
    private ImageButton pauseButton;

    /** Argument for the fallback share text lookup. */
    int fallbackColorRes = -1;

    /** Request code of the pending permission request, or -1 if none. */
    private int pendingPermissionRequest = -1;

    /** Value associated with pending permission request, or -1 if none. */
    private int pendingPermissionArg = -1;

    /** Type of player indicated by preferences. */
    private PlayerType playerType = PlayerType.STREAM;

    /** Toast reused to display status messages. */
    private Toast toast = null;

    /** Default icon tinting. */
    private int defaultIconTint = 0xDFFFFFFF;

    /** Tint for the shuffle and repeat indicators. */
    private int accentTint = 0xDFFFFFFF;

    /** True if service is bound, false if not. */
    private boolean serviceBound = false;

    /** True if service is starting, false if not. */
    private boolean serviceStarting = false;

    /** True if this track can be set as a ringtone. */
    private boolean ringtoneAllowed = false;

    /** True if this track can be set for notifications. */
    private boolean notificationAllowed = false;

    /** True if this track can be set for alarms. */
    private boolean alarmAllowed = false;

    /** True if this track can be shared. */
    private boolean shareAllowed = true;

    /** True if share is available in menu. */
    private boolean shareMenuShown = true;

    /** True if blinking indicator is visible, false if not. */
    private boolean blinkVisible = false;

    /** Handler used post events to the GUI thread. */
    private final Handler mainHandler = new Handler();

    /** Rotation of display when first created. */
    private int displayRotation = -1;

    /** Callbacks for the AudioService binding. */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        /** Called when connection to the service is complete. We have a Binder here. */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be the app's ServiceBinder, or this cast throws ClassCastException.
            // Its serviceRef yields the running service, which is cast to AudioService and kept
            // until onDestroy clears it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Run before the playlist is reconciled, so the controls show the service's current
            // track and position as soon as the binding completes.
            updateSeekBar();
            // A paused service gets a steady time display; stopBlink also makes the time text
            // visible in case a blink tick had hidden it.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                stopBlink();
            }
            // Reconciliation needs a list on this side, which may not exist yet if the
            // PlaylistManager broadcast has not arrived.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, takes ours with autostart off, so
                // binding alone never starts playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When both lists are the same playlist, the activity adopts the service's
                    // instance, so its current index and player state come from the service. The
                    // adapter is pointed at that object too. A service that holds a different
                    // playlist is left untouched.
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
                // A pending first-track start runs now that a service exists. The flag is cleared
                // so that a later rebind does not start the track again.
                if (needsInitialExpand) {
                    playTrack(0);
                    needsInitialExpand = false;
                }
            }
            // Indicators are redrawn from the stored modes, which getPlaylistMode and
            // getRepeatMode read from preferences before any list or service value.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        /** Called when the connection to the service is terminated unexpectedly. */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes here; the audioService reference itself is cleared in
            // onDestroy.
            serviceBound = false;
        }
    };

    /** Callbacks for the AudioCacheService binding. */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        /** Called when connection to the service is complete. We have a Binder here. */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // Hands the cache service this screen's data file name as soon as the binding
            // completes.
            cacheService.requestCache("Audio218248_cache.dat");
        }

        /** Called when the connection to the service is terminated unexpectedly. */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The pending cache task is dropped together with the binding.
            cacheCallback = null;
        }
    };

    /** Used to blink the position indicator. */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time text. blinkVisible holds what this tick shows and is then
            // inverted: with blinkVisible false the text is hidden and the flag becomes true, so
            // the next tick shows it. Ticks do nothing until setCurrentTimeText has cached the
            // view.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Runnable to periodically update progress. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Updates the bar and the time text from the service and reposts itself one second
            // later only while the service reports playing, so the chain ends on its own once
            // playback stops.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String display = TimeFormatter.format(position);
                        setCurrentTimeText(display);
                    } else {
                        // Special case for initial position
                        seekBar.setProgress(position);
                        // getPosition returns -1 before a position is known, and 0:00 is shown
                        // instead of a formatted negative time.
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through the SeekBar queues the next update on the main thread;
                        // updateSeekBar starts the same chain when playback is found running.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /** Broadcast Receiver for AudioService events. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered with registerReceiver and no handler, so onReceive runs on the main
            // thread and can update views directly.
            String action = intent.getAction();
            // If the current service playlist doesn't match ours, ignore broadcast
            if (isPlayingCurrentPlaylist()) {
                // STATE_CHANGED maps the service's PlayerState name onto the controls: button
                // visibility, blinking, seek position and title.
                if ("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
                    // valueOf throws NullPointerException when the STATE extra is missing, and
                    // IllegalArgumentException for a name that is not a PlayerState.
                    switch (AudioService.PlayerState.valueOf(state)) {
                        // While a track prepares, the title is taken from the service, and the
                        // position resets to 0:00 and blinks until playback begins.
                        case Preparing: {
                            if (audioService != null) {
                                String trackTitle = audioService.getNowPlayingText();
                                setTrackTitleText(trackTitle);
                            }
                            updatePlayPauseButtons(true);
                            startBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            // updateSeekBar reads the duration and position and starts the
                            // one-second progress updates.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            startBlink();
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            stopBlink();
                            break;
                        }
                        case Stopped: {
                            // A stopped player shows 0:00 with a blinking time, and the play
                            // button.
                            resetProgress();
                            updatePlayPauseButtons(false);
                            startBlink();
                            // The title is blanked unless it already reads the no-track string, so
                            // a stopped player does not keep showing the last track's name.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // The whole list is redrawn after any state change, so rows bound to the
                    // playlist show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.mivorio.dev540217.app696617.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String display = TimeFormatter.format(position);
                        setCurrentTimeText(display);
                    }
                } else if ("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text shows the no-track string. While the service is
                    // stopped, a real text is blanked unless the title already reads no-track, as
                    // in the Stopped case above.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitleText(text);
                } else if ("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev540217.app696617.broadcast.ERROR".equals(action)) {
                    // The error text replaces the title; a missing message leaves the title as it
                    // was.
                    String message = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitleText(message);
                    }
                }
            }
        }
    }

    /** Broadcast Receiver for AudioCacheService events. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Broadcast Receiver for result of setting Ringtone. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev540217.app696617.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** Broadcast Receiver for PlaylistManager events. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app696617.Audio218248.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // syncRequired is computed before the playlist field is replaced, so isSamePlaylist()
                // compares the service list with the list shown until now, not with the list just
                // loaded. It is true only when a service is bound and it either holds no list or
                // plays the current one.
                boolean syncRequired = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved modes are read before the loaded list replaces the field and then
                // written onto it, so a loaded copy never overrides the user's current shuffle and
                // repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playOrder = getPlaylistMode();
                // The manager passes the list through its static slot, not through the intent. A
                // null result means nothing usable was loaded, and the broadcast changes nothing.
                Playlist loadedPlaylist = Audio218248_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    // Pushes the new list to the service and, when the service plays the same
                    // playlist, carries its current track over by index, object or uri.
                    syncPlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Also puts the list back into the manager's static slot before the SAVE
                    // action starts.
                    savePlaylist();
                    // The list is pushed again, with startIndex 0, only when the service was free
                    // or playing the old list, as computed above.
                    if (syncRequired) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The seek bar and blinking are refreshed last, after the service holds the
                    // new list, so isPlayingCurrentPlaylist sees the updated state.
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                                stopBlink();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app696617.Audio218248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing loaded?  Try to expand from scratch.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app696617.Audio218248.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that the list is not saved here, because
                // expandPlaylist already asks for saving in its intent, and the seek bar is left
                // as it is.
                boolean syncRequired = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playOrder = getPlaylistMode();
                Playlist loadedPlaylist = Audio218248_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncPlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (syncRequired) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress is collapsed even when no list came back, so a failed or
                // empty expansion does not leave the action spinning.
                hideRefreshAction();
            } else if ("com.mivorio.dev540217.app696617.Audio218248.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540217.app696617.Audio218248.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, collapsing the refresh progress. valueOf
                // throws IllegalArgumentException for a status string that is not a PlaylistStatus
                // name.
                String statusString = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * A raw AsyncTask that walks the playlist on a worker thread, repairs cache records through
     * the cache service, and reports whether the list needs redrawing. The activity field must be
     * set before execute, because doInBackground dereferences it without a check.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio218248 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsUpdate;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both cache settings are read once per run, so every item is judged by the same
                // values.
                boolean deleteCompleteNewFile = CacheSettings.isCachingEnabled();
                boolean downloadQueueItems = CacheSettings.isAutoDownloadEnabled();
                // With a player service, items are also compared with the track the player holds;
                // without one, only the completion flags are checked.
                if (activity.audioService != null) {
                    // Check player status as well
                    boolean isCurrentItem = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playerItem = isCurrentItem ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    needsUpdate = false;
                    // isCancelled is checked on every pass, so the cancel(true) in onStop ends the
                    // walk between items.
                    for (int i=0; i<count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean bothAreCurrent = item.matches(playerItem);
                            // Try to recover from stuck status
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked complete is reset unless caching is enabled and
                                // its file exists. Caching on with the file present keeps it;
                                // caching on with the file gone, or caching off, resets it and
                                // sets needsUpdate.
                                if (cacheItem.complete && !(deleteCompleteNewFile && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setComplete(uri, false);
                                    needsUpdate = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED records resume downloading only with auto-download on,
                                // and only for items that are downloadable and not live streams;
                                // both download flags are false.
                                if (downloadQueueItems && state == CacheItem.CacheState.QUEUED) {
                                    // Continue any interrupted downloads
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentItem || !bothAreCurrent)) {
                                    // A record stuck in PLAYING or STREAMING is set to STOPPED
                                    // unless it is the player's own item in this same playlist.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                            // The player's own item then gets its live state: STREAMING or PLAYING
                            // while playing, PAUSED when paused. Any other player state leaves the
                            // record alone. needsUpdate is set whenever a status is written, even
                            // if the value is unchanged.
                            if (isCurrentItem && bothAreCurrent) {
                                // Update status
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        needsUpdate = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        needsUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the completion check runs, under the same file and
                    // setting rule as above.
                    int count = activity.playlist.size();
                    needsUpdate = false;
                    for (int i=0; i<count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Try to recover from stuck status
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).complete
                                    && !(deleteCompleteNewFile && activity.cachedFileExists(uri))) {
                                activity.cacheService.setComplete(uri, false);
                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else {
                needsUpdate = false;
            }
            // Boxed because the raw AsyncTask hands its result to onPostExecute as an Object.
            return new Boolean(needsUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object param) {
            Boolean needsUpdate = (Boolean) param;
            // A cancelled task or a false result skips the redraw; otherwise the whole list is
            // redrawn if an adapter is attached.
            if (!isCancelled() && needsUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio218248_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * We don't act like a list on a detail screen since it only contains related content.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper, passing this activity and the key "material".
        return parentReachability.isReachable(this, "material");
    }

    /**
     * Handles requests for permissions from this activity.
     * @param requestCode Type of permission requested.
     * @param permissions  Permission requested.
     * @param grantResults Result as POSITIVE or NEGATIVE.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 are those sent by requestStoragePermissionAndSet. They map to sound
        // types 1, 2 and 4, which getRingtoneTypeName names as ringtone, notification sound and
        // alarm sound. The track index is taken from pendingPermissionArg, which was saved before
        // the request and survives recreation through the saved state.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int index = pendingPermissionArg;
                    setRingtoneOrSound(index, 1);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int index = pendingPermissionArg;
                    setRingtoneOrSound(index, 2);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int index = pendingPermissionArg;
                    setRingtoneOrSound(index, 4);
                }
                break;
            }
            default: {
                // Other values are handled by super call
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending values are cleared after every result, granted or refused, including codes
        // passed on to super.
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Checks and requests permission to write to external storage, then sets the track as
     * ringtone, notification sound or alarm sound once it is granted.
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound.
     * @param permissionArg The generic argument associated with this permission request.
     */
    private void requestStoragePermissionAndSet(int requestCode, int permissionArg) {
        // The code and index are stored first so the rationale dialog and the later permission
        // callback can read them; onSaveInstanceState keeps them across recreation.
        pendingPermissionRequest = requestCode;
        pendingPermissionArg = permissionArg;
        // If access is already granted, the action runs at once further down. Otherwise the method
        // returns after asking, and the action runs later from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request the permission from the user
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show the reason we need the permission
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Positive asks again using the stored code. The negative button shares
                        // this listener and falls into default, which drops the pending request.
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE: {
                                // After showing the reason to the user, re-request permission
                                ActivityCompat.requestPermissions(Audio218248.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                            }
                        }
                    }
                };
                // Dismissing the explanation with back or an outside touch also drops the pending
                // request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                };
                showConfirmDialog(message, dialogClickListener, cancelListener);
            } else {
                // no explanation is needed, so we can request the permission directly
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // Returns here so the action below runs only when access was already granted.
            return;
        }
        // Same mapping as in onRequestPermissionsResult: request code 3 becomes sound type 4.
        switch (requestCode) {
            case 1: {
                setRingtoneOrSound(permissionArg, 1);
                break;
            }
            case 2: {
                setRingtoneOrSound(permissionArg, 2);
                break;
            }
            case 3: {
                setRingtoneOrSound(permissionArg, 4);
                break;
            }
            default: {
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio218248_activity_title);
        // The music controls are inflated into the stub. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout file.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                // Nothing was inflated, so hide the stub.
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached because updatePlayPauseButtons switches their visibility on every
        // state change. This activity handles clicks on all the controls in onClick.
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
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Used without a null check, so the layout must contain R.id.recycler; later methods
        // dereference recyclerView directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Records whether a track-info dialog or lookup was open before recreation; loading below
        // relaxes the age limit in that case.
        boolean trackInfoPending;
        // Restores the track-info values, the title, the refresh flags and any pending permission
        // request. The keys must match those written in onSaveInstanceState, "LastBad7Html"
        // included.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // setTrackTitleText stores the text in statusText again, so restoring it this way
                // is harmless.
                setTrackTitleText(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingPermissionArg = savedInstanceState.getInt("PendingPermissionArg", -1);
        } else {
            trackInfoPending = false;
        }
        needsInitialExpand = false;
        // If the manager is already loading or expanding, no new request starts here; its
        // broadcast will deliver the list.
        if (!Audio218248_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is fetched asynchronously through the manager; any other
            // playlist is built at once from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio218248_track_types, R.array.Audio218248_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;

                // Any saved copy is accepted while track info is shown or pending
                boolean trackInfoShown = showingTrackInfo || trackInfoPending;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, so a saved copy up to one day old is
                // accepted in the normal case.
                long maxAgeMillis = trackInfoShown ? 0L : 86400000L;
                loadPlaylist(maxAgeMillis);
            } else {
                // The resource-built list gets the same id and class name that expandPlaylist
                // uses, and the stored shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio218248/playlist_696617_540217_218248";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio218248_track_files, R.array.Audio218248_track_titles, R.array.Audio218248_track_descriptions, R.array.Audio218248_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        } else {
            // On a fresh start these flags are computed here; after recreation they came from the
            // saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio218248_track_types, R.array.Audio218248_track_files);
                refreshAvailable = playlistExpandable;
            }
            // Shows the refresh progress again if the manager is still expanding, for example
            // after a rotation during a refresh.
            if (Audio218248_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys will change audio stream for music player
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // displayRotation keeps the rotation at creation and stays -1 if no display is
            // returned.
            displayRotation = display.getRotation();
        }

        // Passing -1 takes all icon and text tints from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Sets the given audio track as the ringtone, notification sound, or alarm sound.
     */
    private void setRingtoneOrSound(final int index, int type) {
        // type is 1, 2 or 4. Any other value reaching getRingtoneTypeName throws
        // IllegalArgumentException.
        int ringtoneType = type;
        String state = Environment.getExternalStorageState();
        // External storage must be mounted; otherwise a toast names the sound type that could not
        // be set.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                // An invalid index leaves item null and leads to the could-not-get-item toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams are refused with a toast, since they cannot be set as sounds.
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(Audio218248.this, message, Toast.LENGTH_LONG).show();
                    } else {
                        boolean isTelephonyActive = isTelephonyActive();
                        // Only ringtones need a phone. On a device reporting PHONE_TYPE_NONE, type
                        // 1 is refused, while types 2 and 4 go ahead.
                        boolean failWithMessage = !isTelephonyActive && ringtoneType == 1;
                        if (failWithMessage) {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(Audio218248.this, message, Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService does the work, with the item, the playlist folder
                            // and the type as extras. Its outcome is broadcast as RINGTONE_SET or
                            // ERROR, which SetRingtoneReceiver listens for.
                            Intent serviceIntent = new Intent(Audio218248.this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(Audio218248.this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(Audio218248.this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(Audio218248.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called to push the playlist to the service.
     * @param targetList List to push to the service. If the service holds another list that
     *                   does not match it, nothing is pushed.
     */
    private void syncPlaylist(Playlist targetList) {
        // Does nothing without a service reference or a target list.
        if (audioService != null && targetList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                // The check compares the service list with the playlist field, not with
                // targetList. Both callers pass that field, so an equal list skips the index
                // repair.
                if (!serviceList.equals((Object) playlist)) {
                    // A service playing a different playlist is left alone, and nothing is pushed.
                    if (!serviceList.isSamePlaylist(targetList)) {
                        return;
                    }
                    // The service list's index is used only if it points at the service's current
                    // item. Otherwise that item is found in targetList, first as an object and
                    // then by uri, or -1 if absent. Example: the service index is 3 but the player
                    // holds a track at position 5 of the target, giving 5.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
                        // Adjust index to the current item if possible or set to none.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = targetList.indexOf(item);
                            if (index == -1) {
                                // Failed to find by track object, so try by uri
                                index = targetList.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for targetList, such as -1, leaves the target's
                    // current index as it was.
                    if (targetList.isValidIndex(index)) {
                        targetList.setCurrentIndex(index);
                    }
                }
                // The player state is copied only when the service already had a list.
                targetList.playerState = audioService.getPlayerState();
            }
            // Reached both when the lists matched and when the service had none; startIndex is
            // reset to 0 on every push.
            audioService.setPlaylist(targetList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Updates the tint to the integer color value provided, or to the toolbar theme's color if -1.
     */
    private void applyToolbarColors(int tint) {
        // -1 derives the base tint from the toolbar theme's primary text color, and any other
        // value is used as given. If the theme attribute does not resolve, the previous
        // defaultIconTint is kept.
        if (tint == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                defaultIconTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            defaultIconTint = tint;
        }
        // The accent starts equal to the base tint and becomes the theme's secondary text color,
        // which is computed with the base tint as its second argument.
        accentTint = defaultIconTint;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), defaultIconTint);
        }
        // Base tint (play, prev/next etc.): defaultIconTint
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(defaultIconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(defaultIconTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(defaultIconTint);
        }

        TextView currentTrackTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTrackTimeTextView != null) {
            currentTrackTimeTextView.setTextColor(defaultIconTint);
        }

        ImageView overlayImageView = (ImageView) findViewById(R.id.prev);
        if (overlayImageView != null) {
            overlayImageView.setColorFilter(defaultIconTint, PorterDuff.Mode.SRC_IN);
        }
        overlayImageView = (ImageView) findViewById(R.id.next);
        if (overlayImageView != null) {
            overlayImageView.setColorFilter(defaultIconTint, PorterDuff.Mode.SRC_IN);
        }

        // Accented tint (shuffle, repeat): accentTint
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        // Both indicators get the accent tint here whatever their mode; updateShuffleIndicator and
        // updateRepeatIndicator switch an active mode to the base tint when they next run.
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTrackTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTrackTimeTextView != null) {
            totalTrackTimeTextView.setTextColor(defaultIconTint);
        }
    }

    /**
     * Loads the playlist; if there isn't a saved copy, it will be expanded.
     * @param maxAgeMillis Maximum age of a saved copy that may be used.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager reads the named JSON file, accepting a copy no older than maxAgeMillis. The
        // receiver handles its PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts, and the latter
        // triggers a full expand.
        Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218248.PlaylistManager.action.LOAD", null, Audio218248.this, Audio218248_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218248_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Saves the playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218248.PlaylistManager.action.SAVE", null, Audio218248.this, Audio218248_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218248_playlist.json");
        // Only the file name travels in the intent, so the list is placed in the manager's static
        // slot before the service starts.
        Audio218248_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the service to expand the current playlist to pick up any new tracks.
     */
    private void expandPlaylist() {
        // Built with the application context, unlike the load and save intents, which use the
        // activity.
        Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218248.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio218248_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio218248/playlist_696617_540217_218248";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // A list is built without fromResources and carries this screen's id, modes and class
        // name. It goes into the static slot, and the resource array ids travel separately as
        // extras.
        Audio218248_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218248_track_files);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218248_track_titles);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218248_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218248_track_types);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218248_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows progress now, or later once the menu exists; the EXPANDED and ERROR_EXPANDING
        // broadcasts hide it.
        showRefreshAction();
    }

    /**
     * Refreshes the track list and scrolls to the last stored position. If the first track is
     * due to start and the service is stopped, or paused on another playlist, the first track
     * is started.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The adapter is created once and afterwards only given the new list. The activity
                // is passed three times because it implements both adapter listener interfaces.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218248));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scroll to the stored position
            SharedPreferences audioPreferences = getPreferences(Context.MODE_PRIVATE);
            if (audioPreferences != null) {
                int position = audioPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            // The first track starts only if the service is stopped, or paused on another list.
            // The flag is cleared either way.
            if (needsInitialExpand && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    int index = 0;
                    playTrack(index);
                }
                needsInitialExpand = false;
            }
        }
    }

    /**
     * Selects the track at the given index and asks the service to play it.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set on the playlist first, so the service receives a list with this
            // track selected. The index changes even if playback is then skipped.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback needs both an adapter item at the index and a service reference; without
        // either, only the selection changes.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // The play action name comes from the service, and TRACK_INDEX carries the position;
            // startService delivers it to the service's command handling.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Clearing the cached title view makes the next updateSeekBar look it up again and
            // take the title from the service.
            trackTitleView = null;
            // When not bound, the same intent is used for binding, and serviceStarting marks the
            // bind in progress so that onStart does not bind a second time.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void resetProgress() {
        // Looked up again here because onStop clears the field.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlink() {
        if (blinkController != null) {
            // Blinking starts only once the time view has been cached. The view is forced visible
            // so each cycle begins from a shown state.
            if (currentTimeView != null) {
                blinkController.start();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void stopBlink() {
        if (blinkController != null) {
            // Stops the timer and leaves the time text visible, whatever phase the blink was in.
            blinkController.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing and only when the service plays this screen's list; in
        // every other case play shows. Once both buttons are found, exactly one of them is
        // visible.
        boolean enablePause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enablePause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enablePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the shuffle mode indicator based on play order.
     * @param newOrder Status to use for updating icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newOrder) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // Active shuffle gets the base tint on its current image. Sequential, and any other
            // mode, set the shuffle image with the accent tint.
            switch (newOrder) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(defaultIconTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode newOrder, String showToast) {
        if (playlist != null) {
            // The mode is set on this screen's list and the service's list, then stored as
            // PLAYLIST_MODE. showToast is the message text, and null or empty shows none.
            playlist.shuffleMode = newOrder;
            if (newOrder == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = newOrder;
            if (newOrder == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when ours is null or hasSameOrder reports a
                // different order, so a list the service shares with this screen is not shuffled
                // twice.
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(newOrder);
        SharedPreferences audioPreferences = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", Context.MODE_PRIVATE);
        if (audioPreferences != null) {
            SharedPreferences.Editor editor = audioPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newOrder.name());
                // commit writes the preference before returning, so getPlaylistMode reads the new
                // value right away.
                editor.commit();
            }
        }
        if (showToast != null && showToast.length() > 0) {
            showToast(showToast);
        }
    }

    /**
     * Retrieves the playlist play order from preferences. This is used to determine the state when
     * the playlist has yet to be set or loaded.
     * @return A value of {@link com.mivorio.dev540217.app696617.Playlist.ShuffleMode}.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playOrder = null;
        SharedPreferences audioPreferences = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", Context.MODE_PRIVATE);
        if (audioPreferences != null) {
            // Preferences win: a stored name, or SEQUENTIAL by default, is returned whenever
            // preferences exist, so the playlist and service fallbacks run only if
            // getSharedPreferences returns null. valueOf throws IllegalArgumentException for a
            // stored name that is not a ShuffleMode.
            playOrder = Playlist.ShuffleMode.valueOf(audioPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playOrder = audioService.getShuffleMode();
            } else {
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Updates the repeat mode indicator based on repeat flag.
     * @param newRepeat Status to use for updating icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newRepeat) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF uses the accent tint. ONE_TRACK switches to the repeat-one image and ALL_TRACKS
            // keeps the repeat image, both in the base tint, so an active mode stands out.
            switch (newRepeat) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(defaultIconTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(Audio218248.this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(color);
                    repeatIndicator.setColorFilter(defaultIconTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newRepeat, String showToast) {
        if (audioService != null) {
            // Unlike shuffle, repeat reaches the service through its own setter rather than
            // through the service's playlist object.
            audioService.setRepeatMode(newRepeat);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeat;
        }
        updateRepeatIndicator(newRepeat);
        SharedPreferences audioPreferences = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", Context.MODE_PRIVATE);
        if (audioPreferences != null) {
            SharedPreferences.Editor editor = audioPreferences.edit();
            if (editor != null) {
                // Stored as REPEAT_MODE with commit; onClick and onPrepareOptionsMenu read it back
                // through getRepeatMode.
                editor.putString("REPEAT_MODE", newRepeat.name());
                editor.commit();
            }
        }
        if (showToast != null && showToast.length() > 0) {
            showToast(showToast);
        }
    }

    /**
     * Retrieves the repeat mode from preferences. This is used to determine the state when the
     * playlist has yet to be set or loaded.
     * @return A value of {@link com.mivorio.dev540217.app696617.Playlist.RepeatMode}.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences audioPreferences = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", Context.MODE_PRIVATE);
        if (audioPreferences != null) {
            // Same precedence as getPlaylistMode, with OFF as the default. A stored name that is
            // not a RepeatMode throws IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(audioPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private boolean isPlayingCurrentPlaylist() {
        // The service counts as playing this screen's list only when isSamePlaylist matches.
        // Broadcast handling, seeking and the prev/next controls depend on this test.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updateSeekBar() {
        // Looked up on every call because onStop clears the field. The bar is disabled whenever
        // there is no service or it plays another list.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                // The max is set from the duration before the position is applied. The duration is
                // read again below for the total time text.
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if (trackTitleView == null) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitleText(trackTitle);
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String display = TimeFormatter.format(position);
                        setCurrentTimeText(display);
                    } else {
                        // Special case for initial position
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    // An unknown duration of -1 shows 0:00 as the total.
                    if (duration != -1) {
                        String display = TimeFormatter.format(duration);
                        setTotalTimeText(display);
                    } else {
                        // Special case for unknown duration
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress chain only when playback is running.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. Only drags by the user seek,
                // and the service moves only for this screen's list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // Only move audioService if this is the current playlist
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                // Update time regardless of whether we changed position
                                String display = TimeFormatter.format(progress);
                                setCurrentTimeText(display);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Passes the service's playing state, so the pause button shows only during
                // playback of this list.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so a new message replaces the text of one already showing
            // instead of queuing another.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setCurrentTimeText(String display) {
        // Cached on first use; the blink runnable and startBlink act only after this field is set.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(display);
        }
    }

    private void setTotalTimeText(String display) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(display);
        }
    }

    /**
     * Remembers the status text and shows it as the track title.
     * @param title Title text to display.
     */
    private void setTrackTitleText(String title) {
        // statusText is stored even when the view is missing, so the title still reaches
        // onSaveInstanceState.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String display = null;
        // The values 1, 2 and 4 match those passed by setRingtoneOrSound; any other value throws,
        // so callers must map request code 3 to 4 first.
        switch (ringtoneType) {
            case 1: {
                display = getString(R.string.ringtone);
                break;
            }
            case 2: {
                display = getString(R.string.notification_sound);
                break;
            }
            case 4: {
                display = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return display;
    }

    private static String getEventKey() {
        // "Audio" lowercased plus the suffix gives "audio_event".
        String result = "Audio".toLowerCase() + "_event";
        return result;
    }

    private boolean isNewLastHtml(String htmlUrl) {
        // True for a non-null URL that differs from lastBadHtml. onPrepareDialog starts a stream
        // lookup only for such a URL.
        return htmlUrl != null && !htmlUrl.equals(lastBadHtml);
    }

    /**
     * Checks whether the cached file for the given uri exists.
     */
    private boolean cachedFileExists(String uri) {
        // A null or empty uri, or no cache service, counts as no file.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Clears the pending request and shows the Track Info dialog for the item.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        // The request is cleared on the calling thread. The dialog work is posted to mainHandler,
        // which was created on the activity's thread, so it runs there whatever thread calls this.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (id 3) is removed before the info dialog (id 2) opens,
                    // scrolled to the top. showingTrackInfo must be true before showDialog,
                    // because onPrepareDialog fills the views only when it is set.
                    removeDialog(3);
                    setTrackInfoText(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the Track Info values from the item and, if present, the Shoutcast result.
     * @param item Item the info is shown for.
     * @param result Shoutcast result, or null or empty if there is none.
     */
    private void setTrackInfoText(AudioItem item, TrackInfo2 result) {
        String lineSeparator = System.getProperty("line.separator");
        // The comparison with TrackInfo2.empty() uses ==, so a result counts as empty only if it
        // is that same object.
        if (result == null || result == TrackInfo2.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            // A song title is appended after a blank line, for example "Title" + separator +
            // separator + "Song".
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            StringBuilder shoutcast = new StringBuilder();
            // A nonzero online value reads as online. The lines are status, current and unique
            // listeners, peak, maximum and bitrate, joined by the platform line separator.
            String status = result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            shoutcast.append(status);
            shoutcast.append(lineSeparator);
            shoutcast.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
            shoutcast.append(lineSeparator);
            shoutcast.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
            shoutcast.append(lineSeparator);
            shoutcast.append(getString(R.string.metadata_max_listeners, result.maxListeners));
            shoutcast.append(lineSeparator);
            shoutcast.append(getString(R.string.metadata_bitrate, result.bitrate));
            trackInfoShoutcast = shoutcast.toString();
        }
        // Artist, album and year are always emptied here, so onPrepareDialog hides those rows for
        // any item shown through this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // The track-info helpers call these as showTrackInfo does its parts: the finished request is
    // cleared, new values are shown from the top, and the dialog is built anew.
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        // After removal, the next showDialog(2) calls onCreateDialog again and inflates a new
        // trackInfoView.
        removeDialog(2);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Positive and negative share one click listener, which tells them apart by its which
        // argument. Back or an outside touch calls the cancel listener instead.
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private boolean canWriteSettings() {
        // Before API 23 the WRITE_SETTINGS check is skipped and true is returned.
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Gets whether the device has phone capability.
     * @return False if the device has no phone type, true otherwise or if unknown.
     */
    private boolean isTelephonyActive()
    {
        // Stays true when no telephony service is returned, so only a reported PHONE_TYPE_NONE
        // disables ringtones.
        boolean isTelephonyActive = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            isTelephonyActive = false;
        }
        return isTelephonyActive;
    }

    private void showWriteSettingsPermissionDialog(final int requestCode, final int permissionArg) {
        // Stores the request, explains it, and sends the user to the system settings screen.
        // onActivityResult with code 50 then resumes with the storage step.
        pendingPermissionRequest = requestCode;
        pendingPermissionArg = permissionArg;
        // show the reason we need the permission
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // WRITE_SETTINGS is granted from the system settings screen
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Targets this app's own package, so the settings screen opens on its
                        // entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app696617"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        };
        showConfirmDialog(message, dialogClickListener, cancelListener);
    }

    /** Shows the refresh progress, or remembers to do so once the menu item exists. */
    private void showRefreshAction() {
        // Before onCreateOptionsMenu has run there is no menu item, so the request is kept in
        // refreshPending and replayed there.
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            // refreshPending is cleared even without a menu item, so a hide cancels any progress
            // still waiting to show.
            refreshMenuItem.collapseActionView();
        }
        refreshPending = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate under the same name.
        super.onSaveInstanceState(outState);

        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken from the live dialog only while it is showing. Otherwise no
        // TrackInfoScrollY is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionRequest", pendingPermissionRequest);
        outState.putInt("PendingPermissionArg", pendingPermissionArg);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // During a configuration change this runs after onPause, so the flag stays true until the
        // next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                // Play first gives the service this screen's list, then starts from its current
                // index. That index is passed as is, even -1, and 0 is used when there is no
                // playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio218248.this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio218248.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio218248.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays another list, prev and next only move this list's
                // selection and redraw it, with no sound. Without a playlist a toast appears.
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, Audio218248.this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(Audio218248.this, message, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, Audio218248.this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(Audio218248.this, message, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, each with a toast.
                Playlist.ShuffleMode order = getPlaylistMode();
                if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each
                // time.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The group id selects the action and the item id carries the list position;
        // onContextItemSelected reads them back with getGroupId and getItemId.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, matching the refusal in setRingtoneOrSound.
            if (ringtoneAllowed && isTelephonyActive()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are list positions. -1 goes straight to super, and so does any group not
        // handled below.
        final int index = item.getItemId();
        boolean result = true;
        if (index != -1) {
            switch (item.getGroupId()) {
                // Groups 11 and 12 download an item that is downloadable and not a live stream.
                // They call the bound cache service, or send a DOWNLOAD intent when unbound; 11
                // sets AUTOPLAY true and 12 false.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            boolean downloadable = audioItem.isDownloadable() && !audioItem.type.isLiveStream();
                            if (downloadable) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", true);
                                    startService(serviceIntent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            boolean downloadable = audioItem.isDownloadable() && !audioItem.type.isLiveStream();
                            if (downloadable) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs a bound cache service; there is no intent fallback here.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    // Groups 14 and 15 both start the track at the position.
                    playTrack(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrack(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause and stop act only on the current track of this screen's list while the
                    // service plays it; otherwise nothing is sent.
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio218248.this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio218248.this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Rewind: the service seeks the playing track to 0. The cached progress
                        // for the uri is reset whenever the cache service is bound, and the list
                        // is redrawn if anything changed.
                        if (samePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletes through the bound cache service, or with a DELETE intent
                            // when unbound.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Stores the item and opens the progress dialog; onPrepareDialog for
                            // id 3 starts the matching lookup.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 1: {
                    // Each sound action checks WRITE_SETTINGS first. If it is allowed, the storage
                    // permission step follows; otherwise the settings-screen flow starts with the
                    // same code and index.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, index);
                        } else {
                            showWriteSettingsPermissionDialog(1, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, index);
                        } else {
                            showWriteSettingsPermissionDialog(2, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, index);
                        } else {
                            showWriteSettingsPermissionDialog(3, index);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // An empty text falls back to listening_to with the app name,
                                // which is looked up with fallbackColorRes as its second argument.
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    String app = ResourceUtils.getAppName(this, fallbackColorRes);
                                    text = getString(R.string.listening_to, app);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                String message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(Audio218248.this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String message = getString(R.string.error_no_playlist);
                            Toast.makeText(Audio218248.this, message, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                default: {
                    result = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Starts the track at the tapped position.
     * @param index Index of the item in the list.
     */
    @Override
    public final void onTrackClick(int index) {
        // Ignore no item or separators
        if (index >= 0) {
            playTrack(index);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, checking the submenu entries that match the stored
        // modes.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode order = getPlaylistMode();
                int id = R.id.shuffle_mode_on;
                if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem shuffleItem = shuffleSubmenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeat) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem repeatItem = repeatSubmenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the system screen for WRITE_SETTINGS
        if (requestCode == 50) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                // Resumes only when both stored values survived; requestStoragePermissionAndSet
                // then handles storage access. A refusal drops the pending request.
                if (pendingPermissionRequest != -1 && pendingPermissionArg != -1) {
                    requestStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionArg);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show share icon if it is enabled
        if (shareMenuShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. Its reference is kept for
        // showRefreshAction, and a progress request made before the menu existed is replayed here.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A false result passes the item on to super. The shuffle entries set false even after
        // acting, so super sees them as well.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            case R.id.goto_current_track: {
                String message = getString(R.string.no_current_track);
                Toast.makeText(Audio218248.this, message, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio218248.this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            case R.id.refresh: {
                // The list position is saved first, so refreshTrackList can scroll back to it when
                // the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                // Prefers the service's now-playing text, plus the uri when the item shows it.
                // Next comes the selected playlist item. If both give nothing, the app name is
                // used.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    String trackTitle = buildNowPlayingText(currentItem);
                    text = trackTitle;
                }
                if (text.length() == 0) {
                    String app = ResourceUtils.getAppName(this, fallbackColorRes);
                    text = getString(R.string.listening_to, app);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            }
            default: {
                result = false;
                break;
            }
        }
        return result || super.onOptionsItemSelected(item);
    }

    private String buildNowPlayingText(AudioItem item) {
        String trackTitle;
        String uri;
        boolean showUri;
        if (item != null) {
            // Example: title "Song", artist "A", year "1999" and no album give "Song (A, 1999)",
            // plus a space and the uri when showsUri is true. Without a title, the uri alone is
            // used and no metadata is added. The text is wrapped in listening_to, or the result is
            // empty.
            trackTitle = item.title;
            if (trackTitle == null || trackTitle.length() <= 0) {
                uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = item.uri;
                } else {
                    trackTitle = "";
                }
            } else {
                // Check for metadata
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String formatted = " (";
                    if (hasArtist) {
                        formatted += artist;
                        if (hasAlbum) {
                            formatted += ", " + album;
                        }
                        if (hasYear) {
                            formatted += ", " + year;
                        }
                    } else if (hasAlbum) {
                        formatted += album;
                        if (hasYear) {
                            formatted += ", " + year;
                        }
                    } else if (hasYear) {
                        formatted += year;
                    }
                    formatted += ")";
                    trackTitle += formatted;
                }
                showUri = item.showsUri();
                if (showUri) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            }
        } else {
            trackTitle = "";
        }
        String text = trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
        return text;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor already binding; onServiceConnected then reconciles
        // the playlist.
        if (!serviceBound) {
            if (!serviceStarting) {
                serviceStarting = true;
                Intent serviceIntent = new Intent("com.mivorio.dev540217.app696617.audio.action.START", null, Audio218248.this, AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
        // Receivers are registered here and unregistered in onStop, so broadcasts are handled only
        // while the activity is started.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app696617.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev540217.app696617.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app696617.Audio218248.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app696617.Audio218248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app696617.Audio218248.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev540217.app696617.Audio218248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev540217.app696617.Audio218248.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Updates the controls with the reference kept from an earlier binding, if any; a new
        // binding updates them again on connect.
        updateSeekBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback state each time the activity leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning from the background, an expandable list is refreshed: EXPANDED status
        // starts another expand, and SAVED reloads a copy up to one day old.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio218248_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves the list position and the playlist's player state and current track.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as with an empty list or one not yet laid out, is stored as 0.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences audioPreferences = getPreferences(Context.MODE_PRIVATE);
            if (audioPreferences != null) {
                SharedPreferences.Editor editor = audioPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The player state name and the current index are written only when a
                        // playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // Saves unless the manager is already saving or expanding.
            if (!Audio218248_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheStatusTask != null) {
            // Cancelled with interruption; its onPostExecute then skips the redraw.
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Also unbinds while a bind is still in progress, since serviceStarting counts as well.
        if (serviceBound || serviceStarting) {
            // Disconnect from the service
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The view caches are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running lookup is cancelled so it does not report to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        stopBlink();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            // Id 3 is an indeterminate progress dialog shown while track info loads; cancelling it
            // cancels the running task.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Id 2 inflates the info layout and keeps it in trackInfoView for onPrepareDialog
                // and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // showDialog calls this before every display, so values set after the dialog was created
        // still appear.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View headingView;
                View lineView;
                // Each row, made of a heading, a divider line and a text, is shown only when its
                // value is non-empty and is hidden with GONE otherwise.
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        String empty = getString(R.string.track_has_no_title);
                        textView.setText(empty);
                    }
                }

                // Artist
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll position is restored only when the description row shows. It
                        // is posted so it runs after layout.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams query stream info unless the uri equals lastBadHtml, in which case
            // empty info is shown. Assets read their descriptor from the app's assets, and other
            // items read file metadata. Each task gets a listener built with this activity and the
            // item.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    boolean newLastHtml = isNewLastHtml(item.uri);
                    if (newLastHtml) {
                        pendingTrackInfoItem = item;
                        Audio218248LoadListener listener = new Audio218248LoadListener(this, item);
                        ShoutcastInfoTask currentTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = currentTask;
                        currentTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    Audio218248TrackInfoListener listener = new Audio218248TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask currentTask = new AssetInfoTask(listener);
                        trackInfoTask = currentTask;
                        try {
                            // Use playlist folder only with assets
                            String uri = item.uri;
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open asset "music/a.mp3"; a
                            // null or empty folder opens the uri as it is.
                            String assetPath = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + uri : uri;
                            currentTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the request is cleared and
                            // Audio218248TrackInfoTask is posted to the main thread with the item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio218248TrackInfoTask(this, item));
                            }
                        }
                    } else {
                        FileMetadataTask currentTask = new FileMetadataTask(listener);
                        trackInfoTask = currentTask;
                        currentTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // When no item is pending, the error task is posted to the main thread instead.
                if (mainHandler != null) {
                    mainHandler.post(new Audio218248TrackInfoErrorTask(this));
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int mutedSwatchRgb, int backgroundColor) {
        // -1 means no swatch, and the controls keep their background. The tints are still
        // reapplied from backgroundColor, where -1 again means the theme's colors.
        if (mutedSwatchRgb != -1) {
            toolbarSwatchColor = mutedSwatchRgb;

            // Color the music controls with the swatch
            LinearLayout customView = (LinearLayout) findViewById(R.id.music_controls);
            if (customView != null) {
                customView.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(backgroundColor);
    }
}
