/*
 * Drives an audio player screen that lists a playlist in a RecyclerView and offers play, pause,
 * previous, next, seek, shuffle and repeat controls, plus per-track info, share and set-as-sound
 * actions. Playback is delegated to AudioService and downloads to AudioCacheService, both reached
 * through bound ServiceConnections. Audio218236_PlaylistManager loads, expands and saves the
 * playlist in the background and answers with broadcasts. The playlist field is the shared state:
 * receivers, the service connection and click handlers replace or change it, then push it to the
 * service and the adapter. Receivers are registered in onStart and removed in onStop, so
 * broadcast-driven updates arrive only between those calls, and playback broadcasts are also
 * dropped unless the service holds this screen's playlist.
 */
package com.mivorio.dev540217.app696617;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio218236 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean autoPlayEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();
    /**
     * Starts false, as do notificationAllowed and ringtoneAllowed; each flag gates both the
     * matching entry built in onCreateTrackContextMenu and its handling in onContextItemSelected.
     */
    private boolean alarmAllowed = false;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private boolean notificationAllowed = false;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingCacheTask pendingAction;
    /**
     * Row position waiting for a permission answer; -1 means nothing is pending. It is paired with
     * pendingRequestCode, saved in onSaveInstanceState, restored in onCreate and consumed by
     * onActivityResult or onRequestPermissionsResult.
     */
    private int pendingTrackIndex = -1;
    /**
     * When true, the first track is started once both the service and the playlist are available,
     * in onServiceConnected or refreshPlaylistAdapter, and the flag is then cleared; onCreate
     * resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Whether the playlist comes from the playlist manager (load or expand) rather than being
     * built straight from resource arrays; it decides whether onRestart reloads and whether onStop
     * saves.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance while the activity is being recreated for a
     * configuration change, and cleared again in onPause.
     */
    private boolean retainingConfig;
    private boolean ringtoneAllowed = false;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding marks a bind request in
     * flight so onStart does not issue a second one, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Last text passed to setTrackTitle; it is saved across recreation and compared with the
     * no_track string by the service receiver before blanking the title.
     */
    private String statusText;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;
    /**
     * Set and cleared by cacheConnection.
     */
    private boolean cacheBound;
    private int pendingRequestCode = -1;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Together with the other trackInfo fields this holds the content of the info dialog (id 2);
     * they are written by the lookup callbacks and showTrackInfo, and saved and restored so the
     * dialog can be rebuilt after recreation.
     */
    String trackInfoShoutcast;
    int trackInfoScrollY;
    /**
     * Item whose info lookup is in progress; a non-null value means the progress dialog (id 3) is
     * active, and onCreate treats a restored value like an open info dialog.
     */
    AudioItem pendingTrack;
    /**
     * Remembers that the refresh progress should be shown as soon as the refresh menu item exists;
     * see showRefreshAction.
     */
    private boolean startProgressPending;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Phase of the pause blink, flipped on each tick of blinkTimer.
     */
    private boolean blinkOn = false;
    /**
     * Tint for active controls; both colors start at this constant and applyToolbarColors
     * overwrites them when the theme or the toolbar swatch supplies a color.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * True while the info dialog is meant to be visible; the dialog's OK and cancel handlers reset
     * it, and onCreate reads the saved value.
     */
    boolean showingTrackInfo;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoTitle;
    /**
     * shareAllowed gates the context menu share entry; shareMenuVisible decides whether the
     * toolbar share action stays in the options menu.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    String trackInfoDescription;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * One Toast instance is reused by showToast.
     */
    private Toast toast = null;
    private Playlist playlist;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Written from a lookup error callback, hence volatile; isNewStatus compares stream URIs
     * against it to skip a lookup that failed before.
     */
    volatile String lastBad7Html;
    /**
     * The running info lookup task; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Refresh menu item, kept only while needRefreshAction is true; null until the options menu is
     * built.
     */
    private MenuItem refreshMenuItem;
    /**
     * Passed to ResourceUtils.getAppName for the share text when no track description is
     * available.
     */
    int stationId = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the player controls from AudioService broadcasts: state changes, seek position,
     * now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds a playlist that isSamePlaylist as
            // this screen's, so a different playlist playing elsewhere does not drive these
            // controls; with no service reference every broadcast is dropped.
            if (!Audio218236.this.isPlayingPlaylistTrack()) {
                return;
            }
            if ("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to name a PlayerState constant exactly; a
                // missing or unknown value throws instead of reaching the default branch.
                switch (AudioService.PlayerState.valueOf(stateValue)) {
                    // A new track is being prepared: the title comes from the service, the pause
                    // button is shown and the time display restarts at 0:00 without blinking.
                    case Preparing:
                        if (Audio218236.this.audioService != null) {
                            Audio218236.this.setTrackTitle(Audio218236.this.audioService.getNowPlayingText());
                        }
                        Audio218236.this.updatePlayPauseButtons(true);
                        Audio218236.this.stopBlinking();
                        if (Audio218236.this.seekBar != null) {
                            Audio218236.this.seekBar.setProgress(0);
                        }
                        Audio218236.this.setCurrentTimeText("0:00");
                        break;
                    // On stop the progress resets and the play button returns; the title is
                    // blanked unless it already shows the no_track text.
                    case Stopped:
                        Audio218236.this.resetProgress();
                        Audio218236.this.updatePlayPauseButtons(false);
                        Audio218236.this.stopBlinking();
                        if (Audio218236.this.statusText != null && !Audio218236.this.statusText.equals(Audio218236.this.getString(R.string.no_track))) {
                            Audio218236.this.setTrackTitle("");
                        }
                        break;
                    // updateSeekBar reloads duration and position and restarts the one-second
                    // progress polling.
                    case Playing:
                        Audio218236.this.updateSeekBar();
                        Audio218236.this.updatePlayPauseButtons(true);
                        Audio218236.this.stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        Audio218236.this.updatePlayPauseButtons(false);
                        Audio218236.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the per-row playback status follows
                // the service.
                RecyclerView.Adapter adapter = Audio218236.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio218236.this.seekBar != null) {
                    // A missing extra gives 0; the bar and the time label both follow the reported
                    // position.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app696617.extra.SEEK_POSITION", 0);
                    Audio218236.this.seekBar.setProgress(seekPosition);
                    Audio218236.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if (!"com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if (!"com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev540217.app696617.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio218236.this.setTrackTitle(errorMessage);
                    }
                }
            } else {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to no_track; a non-empty text arriving while the
                // service is stopped is blanked unless the title already shows no_track, matching
                // the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio218236.this.getString(R.string.no_track);
                } else if (Audio218236.this.audioService != null && Audio218236.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Audio218236.this.statusText != null && !Audio218236.this.statusText.equals(Audio218236.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio218236.this.setTrackTitle(nowPlayingText);
            }
        }
    }

    /**
     * Handles replies from Audio218236_PlaylistManager: a loaded or expanded playlist replaces the
     * current one, a failed load triggers an expansion, and an expansion error stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app696617.Audio218236.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, since isSamePlaylist must
                // compare with the old list; true when the service has no playlist or holds this
                // screen's, meaning the service should follow the new list.
                boolean wasPlaying = Audio218236.this.audioService != null && (Audio218236.this.audioService.getPlaylist() == null || Audio218236.this.audioService.getPlaylist().isSamePlaylist(Audio218236.this.playlist));
                // Shuffle and repeat are read from preferences first and stamped onto the incoming
                // list, so the user's current modes win over whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = Audio218236.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio218236.this.getShuffleMode();
                Playlist newPlaylist = Audio218236_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio218236.this.playlist = newPlaylist;
                    Audio218236.this.playlist.repeatMode = repeatMode;
                    Audio218236.this.playlist.shuffleMode = shuffleMode;
                    // The service is synced before the adapter is refreshed so the new list
                    // already carries the service's current index and player state when its rows
                    // are drawn.
                    Audio218236.this.syncServicePlaylist(Audio218236.this.playlist);
                    Audio218236.this.refreshPlaylistAdapter();
                    Audio218236.this.updateModeIndicators();
                    // The freshly loaded list is handed back to the manager to be written to the
                    // playlist file.
                    Audio218236.this.savePlaylist();
                    // When the service followed this screen's list, it is pointed at the new
                    // instance with startIndex 0.
                    if (wasPlaying) {
                        Audio218236.this.audioService.setPlaylist(Audio218236.this.playlist);
                        Audio218236.this.audioService.startIndex = 0;
                    }
                    Audio218236.this.updateSeekBar();
                    // Blinking resumes when the service is paused on this playlist, because
                    // replacing the list does not carry the blink state.
                    if (Audio218236.this.audioService != null && Audio218236.this.isPlayingPlaylistTrack() && Audio218236.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        Audio218236.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev540217.app696617.Audio218236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the manager is asked to build one from the resource
                // arrays.
                Audio218236.this.requestPlaylistExpand();
            } else if ("com.mivorio.dev540217.app696617.Audio218236.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except nothing is saved here, because
                // requestPlaylistExpand already asks the manager to save after expanding.
                boolean wasPlaying2 = Audio218236.this.audioService != null && (Audio218236.this.audioService.getPlaylist() == null || Audio218236.this.audioService.getPlaylist().isSamePlaylist(Audio218236.this.playlist));
                Playlist.RepeatMode repeatMode2 = Audio218236.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = Audio218236.this.getShuffleMode();
                Playlist expandedPlaylist = Audio218236_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio218236.this.playlist = expandedPlaylist;
                    Audio218236.this.playlist.repeatMode = repeatMode2;
                    Audio218236.this.playlist.shuffleMode = shuffleMode2;
                    Audio218236.this.syncServicePlaylist(Audio218236.this.playlist);
                    Audio218236.this.refreshPlaylistAdapter();
                    Audio218236.this.updateModeIndicators();
                    if (wasPlaying2) {
                        Audio218236.this.audioService.setPlaylist(Audio218236.this.playlist);
                        Audio218236.this.audioService.startIndex = 0;
                    }
                }
                // The refresh progress is hidden even when the manager returned no playlist.
                Audio218236.this.hideRefreshAction();
            } else if (!"com.mivorio.dev540217.app696617.Audio218236.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev540217.app696617.Audio218236.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS");
                if (stateValue != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateValue);
                    switch (status) {
                        // ERROR_EXPANDING stops the refresh progress; other error statuses are
                        // ignored.
                        case ERROR_EXPANDING:
                            Audio218236.this.hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev540217.app696617.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles each playlist row's cache entry with storage and with the playback service off
     * the main thread, then refreshes the list if any entry changed. The activity field must be
     * assigned before execute, since doInBackground reads it without a null check.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio218236 activity;

        /**
         * Returns TRUE when at least one cache entry was changed and FALSE otherwise, including
         * when there is no playlist or no cache service.
         */
        @Override
        protected final Object doInBackground(Object[] nothing) {
            boolean needNotifyDataChanged;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // When the service plays a different playlist, serviceTrack is the empty item,
                    // so no row matches it and every row marked PLAYING or STREAMING below is
                    // reset to STOPPED.
                    boolean playlistMatches = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem serviceTrack = playlistMatches ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    needNotifyDataChanged = false;
                    // isCancelled is checked on each row so a cancel from onStop ends the scan
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean itemIsServiceTrack = item.matches(serviceTrack);
                            if (this.activity.cacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(itemUrl);
                                // a file flagged as downloaded but no longer on storage is reset
                                if (cacheItem.complete && !(storageAvailable && this.activity.isCachedFileAvailable(itemUrl))) {
                                    this.activity.cacheService.setComplete(itemUrl, false);
                                    needNotifyDataChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download enabled, queued entries start downloading,
                                // skipping items that are not downloadable and live streams.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistMatches || !itemIsServiceTrack)) {
                                    this.activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    needNotifyDataChanged = true;
                                }
                            }
                            // The service's current row takes its status from the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                            // player leaves the row as it is.
                            if (playlistMatches && itemIsServiceTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    needNotifyDataChanged = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    needNotifyDataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the check for completed downloads whose
                    // file has vanished runs.
                    int count2 = this.activity.playlist.size();
                    needNotifyDataChanged = false;
                    for (int i2 = 0; i2 < count2 && !isCancelled(); i2++) {
                        AudioItem item2 = this.activity.playlist.getItem(i2);
                        if (item2 != null) {
                            String itemUrl2 = item2.uri;
                            if (this.activity.cacheService.hasItem(itemUrl2) && this.activity.cacheService.getItem(itemUrl2).complete && !(storageAvailable && this.activity.isCachedFileAvailable(itemUrl2))) {
                                this.activity.cacheService.setComplete(itemUrl2, false);
                                needNotifyDataChanged = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService unused = this.activity.cacheService;
                }
                needNotifyDataChanged = false;
            }
            // Boxed because the task's result type is Object; onPostExecute casts it back.
            return new Boolean(needNotifyDataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object nothing) {
            Boolean boolNeedNotifyDataChanged = (Boolean) nothing;
            // onPostExecute runs on the main thread, where the adapter may be touched; a cancelled
            // task or an unchanged scan redraws nothing.
            if (!isCancelled() && boolNeedNotifyDataChanged.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text for one item. Example: title "T", artist "A", year "Y" and no album
     * give "T (A, Y)"; album "B" alone gives "T (B)". The URI is appended after a space when the
     * item allows sharing it. An item without a title shares its URI alone, and a null item
     * contributes an empty track part. The result is wrapped in the listening_to string, or empty.
     */
    private String describeTrack(AudioItem item) {
        String track = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                track = title;
                if (hasArtist || hasAlbum || hasYear) {
                    String track2 = track + " (";
                    if (hasArtist) {
                        track2 = track2 + artist;
                        if (hasAlbum) {
                            track2 = track2 + ", " + album;
                        }
                        if (hasYear) {
                            track2 = track2 + ", " + year;
                        }
                    } else if (hasAlbum) {
                        track2 = track2 + album;
                        if (hasYear) {
                            track2 = track2 + ", " + year;
                        }
                    } else if (hasYear) {
                        track2 = track2 + year;
                    }
                    track = track2 + ")";
                }
                if (item.showsUri()) {
                    if (track.length() > 0) {
                        track = track + " ";
                    }
                    track = track + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    track = item.uri;
                }
            }
        }
        return track.length() > 0 ? getString(R.string.listening_to, new Object[]{track}) : "";
    }

    /**
     * Connection to AudioService: on connect it reconciles the service's playlist with this
     * screen's, refreshes the seek bar and mode indicators, and honours pendingRefresh.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is the app's ServiceBinder, whose serviceRef holds the service instance.
            Audio218236.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio218236.this.serviceBound = true;
            Audio218236.this.updateSeekBar();
            if (Audio218236.this.audioService.getPlayerState() == AudioService.PlayerState.Paused && Audio218236.this.isPlayingPlaylistTrack()) {
                Audio218236.this.startBlinking();
            }
            if (Audio218236.this.playlist != null && Audio218236.this.audioService != null) {
                Playlist servicePlaylist = Audio218236.this.audioService.getPlaylist();
                // An empty service takes this screen's playlist without auto-starting; a service
                // already holding the same playlist keeps it and this screen adopts that instance
                // so both share the current index and player state; a service holding another
                // playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio218236.this.audioService.setPlaylist(Audio218236.this.playlist);
                    Audio218236.this.audioService.startIndex = 0;
                    Audio218236.this.audioService.setAutoStart(false);
                } else if (Audio218236.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Audio218236.this.playlist = servicePlaylist;
                    Audio218236.this.audioService.startIndex = 0;
                    Audio218236.this.audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio218236.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // pendingRefresh is honoured here only when a playlist exists.
                if (Audio218236.this.pendingRefresh) {
                    Audio218236.this.playTrackAt(0);
                    Audio218236.this.pendingRefresh = false;
                }
            }
            Audio218236.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio218236.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; once connected it asks the service to use the cache file
     * "Audio218236_cache.dat", and disconnection also drops pendingAction.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Audio218236.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio218236.this.cacheBound = true;
            Audio218236.this.cacheService.requestCache("Audio218236_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio218236.this.cacheBound = false;
            Audio218236.this.pendingAction = null;
        }
    };
    /**
     * Each tick alternates the current-time label between VISIBLE (0) and INVISIBLE (4), which
     * makes it blink while paused; the phase does not advance while the label is missing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio218236.this.currentTimeView != null) {
                if (Audio218236.this.blinkOn) {
                    Audio218236.this.currentTimeView.setVisibility(0);
                } else {
                    Audio218236.this.currentTimeView.setVisibility(4);
                }
                Audio218236.this.blinkOn = !Audio218236.this.blinkOn;
            }
        }
    });
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second while it plays by reposting itself on the seek bar;
     * it stops rescheduling as soon as the service is not playing, or when the service or seek bar
     * is gone.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio218236.this.audioService != null) {
                if (Audio218236.this.seekBar != null) {
                    int progress = Audio218236.this.audioService.getPosition();
                    // -1 means the service has no position; the bar receives -1, which ProgressBar
                    // clamps to its minimum, and the label shows 0:00.
                    if (progress != -1) {
                        Audio218236.this.seekBar.setProgress(progress);
                        Audio218236.this.setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        Audio218236.this.seekBar.setProgress(progress);
                        Audio218236.this.setCurrentTimeText("0:00");
                    }
                    if (Audio218236.this.audioService.isPlaying()) {
                        Audio218236.this.seekBar.postDelayed(Audio218236.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Lowercasing "Audio" gives the key "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, restores saved state and then chooses the playlist source: with the
     * manager idle, an expandable playlist is requested from it and a plain one is built from
     * resource arrays; with it busy, its broadcasts deliver the result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio218236_activity_title);
        // The controls layout is inflated into the stub; setInflatedId(-1), View.NO_ID, lets the
        // inflated root keep the id from its own layout. If inflation yields nothing the stub is
        // hidden with GONE (8).
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress or an open info dialog both count as restoring track info,
            // which changes the load age below.
            restoringTrackInfo = this.pendingTrack != null ? true : this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The last title is shown at once so the bar is not blank until the service connects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            this.pendingRequestCode = savedInstanceState.getInt("PendingPermissionRequest", -1);
            this.pendingTrackIndex = savedInstanceState.getInt("PendingPermissionArg", -1);
        } else {
            restoringTrackInfo = false;
        }
        this.pendingRefresh = false;
        // The manager is idle, so this screen decides the source itself.
        if (!Audio218236_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio218236_track_types, R.array.Audio218236_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Normally a saved copy up to 86400000 ms (24 hours) old is accepted; while track
                // info is being shown or restored, 0 is passed instead.
                startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the files, titles,
                // descriptions and types arrays with the stored shuffle and repeat modes, and
                // shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio218236/playlist_696617_540217_218236";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio218236_track_files, R.array.Audio218236_track_titles, R.array.Audio218236_track_descriptions, R.array.Audio218236_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already working; on a fresh start expandability is recomputed, while
            // after recreation the saved flags already hold it.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio218236_track_types, R.array.Audio218236_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio218236_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 tells applyToolbarColors to take its colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Creates the adapter on the first call and later just swaps in the current playlist, then
     * restores the scroll position saved by savePlaylistState. With pendingRefresh set and a
     * service reference, the first track starts when the service is stopped or paused on another
     * playlist, and the flag is cleared either way.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                // The activity fills three constructor arguments; it implements both
                // PlaylistAdapter listener interfaces used for row clicks and context menus.
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio218236));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                // Defaults to row 0 when nothing was saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean playlistsMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsMatch)) {
                    playTrackAt(0);
                }
                this.pendingRefresh = false;
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio218236_activity_title);
    }

    /**
     * The share action is pinned to the toolbar with SHOW_AS_ACTION_ALWAYS (2) or removed
     * entirely; the refresh item is kept only when needRefreshAction is set, and a progress
     * request made before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running lookup and stops blinking; onSaveInstanceState, when it runs, comes before
     * this, so clearing pendingTrack here does not change what a recreated activity restores.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
    }

    /**
     * Returns true for items handled here; the shuffle items, and the repeat items when there is
     * no playlist, report false so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean optionProcessed = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                optionProcessed = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                optionProcessed = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                } else {
                    optionProcessed = false;
                    break;
                }
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                } else {
                    optionProcessed = false;
                    break;
                }
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                } else {
                    optionProcessed = false;
                    break;
                }
            case R.id.share:
                // With a service track, listening_to wraps the now-playing text (skipped when
                // empty or no_track) and the URI is appended when the item shows it: text "Song"
                // and URI u give the listening_to text for "Song" followed by " u". Otherwise
                // describeTrack of the playlist's current item is used, and if everything is empty
                // the app name fills listening_to.
                String title = "";
                AudioItem current = null;
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, new Object[]{trackTitle});
                    }
                    current = this.audioService.getCurrentItem();
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    title = describeTrack(this.playlist.getCurrentItem());
                }
                if (current != null && current.showsUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + current.uri;
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, new Object[]{ResourceUtils.getAppName(this, this.stationId)});
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", title);
                startActivity(sendIntent);
                break;
            case R.id.refresh:
                // The visible position is saved before expansion replaces the playlist, so
                // refreshPlaylistAdapter can scroll back to it.
                savePlaylistState();
                requestPlaylistExpand();
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    // The stop command is delivered as a start intent carrying the service's own
                    // stop action.
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            default:
                optionProcessed = false;
                break;
        }
        return optionProcessed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and player state are persisted on each pause.
        savePlaylistState();
        this.retainingConfig = false;
    }

    /**
     * Stores the first fully visible row (NO_POSITION, -1, becomes 0) plus the playlist's player
     * state and current index in the activity's private preferences; commit writes synchronously.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs2 = getPreferences(0);
            if (prefs2 != null) {
                SharedPreferences.Editor edit = prefs2.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE from the shared preferences, defaulting to SEQUENTIAL. The fallback
     * chain of playlist, service and SEQUENTIAL is reached only when the preferences object is
     * null; a stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", 0);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Same scheme for REPEAT_MODE with OFF as default, falling back to the playlist, the service
     * and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", 0);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the lookup for pendingTrack,
     * and the lookup's result later removes it and shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A missing title shows track_has_no_title instead of an empty line.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleTextView.setText(this.trackInfoTitle);
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream statistics, description) has
                // a heading, a divider and a text view; all three are hidden with GONE (8) when
                // the field is empty and shown with VISIBLE (0) otherwise.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(8);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(0);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(8);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(0);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(8);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(0);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(8);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(0);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(8);
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(0);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(0);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(this.trackInfoDescription);
                    descriptionTextView.setVisibility(0);
                    // The scroll is posted so it runs after the dialog has laid out its text;
                    // scrolling earlier would be limited by the old content height.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio218236.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (dialogId == 3) {
            final AudioItem pendingItem = this.pendingTrack;
            if (pendingItem != null) {
                // Live streams are queried through ShoutcastInfoTask, unless the last lookup of
                // this same URI failed, in which case the dialog shows the item's own data with
                // empty statistics.
                if (pendingItem.type.isLiveStream()) {
                    if (isNewStatus(pendingItem.uri)) {
                        this.pendingTrack = pendingItem;
                        ItemCallbacks.LoadListener infoListener = new ItemCallbacks.LoadListener() {
                            @Override
                            public void onLoaded(TrackInfo2 info) {
                                Audio218236.this.showTrackInfo(pendingItem, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Error codes -3 and -1 remember the URI so isNewStatus skips it
                                // next time; other errors leave the progress dialog waiting.
                                if (code == -3 || code == -1) {
                                    Audio218236.this.lastBad7Html = url;
                                }
                            }
                        };
                        ShoutcastInfoTask shoutcastLoader = new ShoutcastInfoTask(infoListener);
                        this.trackInfoLoader = shoutcastLoader;
                        shoutcastLoader.execute(new String[]{pendingItem.uri});
                    } else {
                        showTrackInfo(pendingItem, TrackInfo2.empty());
                    }
                } else {
                    // pendingTrack stays set until a callback or the cancel handler clears it,
                    // which is how onSaveInstanceState marks a running lookup.
                    this.pendingTrack = pendingItem;
                    TrackInfoCallback metadataListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo metadata) {
                            Audio218236.this.trackInfoLoader = null;
                            Audio218236.this.pendingTrack = null;
                            // The callback may arrive off the main thread, so the dialog swap is
                            // posted through the handler created with the activity.
                            if (Audio218236.this.handler != null) {
                                Audio218236.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio218236.this.removeDialog(3);
                                        // Without metadata only the item title is shown; stream
                                        // statistics and scroll position are reset in every case.
                                        if (metadata != null) {
                                            Audio218236.this.trackInfoTitle = metadata.title;
                                            Audio218236.this.trackInfoAlbum = metadata.album;
                                            Audio218236.this.trackInfoArtist = metadata.artist;
                                            Audio218236.this.trackInfoYear = metadata.year;
                                            Audio218236.this.trackInfoDescription = metadata.comment;
                                        } else {
                                            Audio218236.this.trackInfoTitle = pendingItem.title;
                                            Audio218236.this.trackInfoAlbum = "";
                                            Audio218236.this.trackInfoArtist = "";
                                            Audio218236.this.trackInfoYear = "";
                                            Audio218236.this.trackInfoDescription = "";
                                        }
                                        Audio218236.this.trackInfoShoutcast = "";
                                        Audio218236.this.trackInfoScrollY = 0;
                                        Audio218236.this.showingTrackInfo = true;
                                        Audio218236.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are read through an AssetFileDescriptor; other tracks are read
                    // by URI through FileMetadataTask.
                    if (pendingItem.isAsset()) {
                        AssetInfoTask assetInfoLoader = new AssetInfoTask(metadataListener);
                        this.trackInfoLoader = assetInfoLoader;
                        try {
                            String fileName = pendingItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // The playlist folder is prefixed when set: folder "music" and file
                            // "a.mp3" open "music/a.mp3", while a null or empty folder opens
                            // "a.mp3".
                            String trackFile = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetInfoLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFile)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoLoader = null;
                            this.pendingTrack = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio218236.this.removeDialog(3);
                                        Audio218236.this.trackInfoTitle = pendingItem.title;
                                        Audio218236.this.trackInfoAlbum = "";
                                        Audio218236.this.trackInfoArtist = "";
                                        Audio218236.this.trackInfoYear = "";
                                        Audio218236.this.trackInfoShoutcast = "";
                                        Audio218236.this.trackInfoDescription = "";
                                        Audio218236.this.trackInfoScrollY = 0;
                                        Audio218236.this.showingTrackInfo = true;
                                        Audio218236.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileInfoLoader = new FileMetadataTask(metadataListener);
                        this.trackInfoLoader = fileInfoLoader;
                        fileInfoLoader.execute(new String[]{pendingItem.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio218236.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Replaces the progress dialog with the info dialog for a stream. A non-empty song title is
     * appended under the item title after two line separators, and the statistics become one line
     * each for status, current and unique listeners, peak, maximum and bitrate. A null info, or
     * the TrackInfo2.empty() instance, shows only the item title.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.trackInfoLoader = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio218236.this.removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    // Identity comparison: only the shared empty instance counts as empty, not an
                    // equal copy.
                    if (info == null || info == TrackInfo2.empty()) {
                        Audio218236.this.trackInfoTitle = item.title;
                        Audio218236.this.trackInfoShoutcast = "";
                    } else {
                        if (info.getSongTitle().length() > 0) {
                            Audio218236.this.trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            Audio218236.this.trackInfoTitle = item.title;
                        }
                        Audio218236.this.trackInfoShoutcast = (info.online != 0 ? Audio218236.this.getString(R.string.metadata_status_online) : Audio218236.this.getString(R.string.metadata_status_offline)) + newline + Audio218236.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + newline + Audio218236.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + newline + Audio218236.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + newline + Audio218236.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                    }
                    Audio218236.this.trackInfoArtist = "";
                    Audio218236.this.trackInfoAlbum = "";
                    Audio218236.this.trackInfoYear = "";
                    Audio218236.this.trackInfoDescription = item.description;
                    Audio218236.this.trackInfoScrollY = 0;
                    Audio218236.this.showingTrackInfo = true;
                    Audio218236.this.showDialog(2);
                    Audio218236.this.isNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * The track-info helpers start from empty fields.
     */
    void clearTrackInfoFields() {
        this.trackInfoTitle = "";
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoShoutcast = "";
        this.trackInfoDescription = "";
    }

    /**
     * New track info is shown from its start, as showTrackInfo does.
     */
    void resetTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    /**
     * The info dialog takes over from the lookup, so its task and pending track are cleared, as
     * showTrackInfo does.
     */
    void initTrackInfoDialog() {
        this.trackInfoLoader = null;
        this.pendingTrack = null;
    }

    /**
     * False for null and for the URI whose lookup last failed, so a stream that errored is not
     * queried again until another failure replaces lastBad7Html.
     */
    private boolean isNewStatus(String status) {
        return status != null && !status.equals(this.lastBad7Html);
    }

    /**
     * Dialog 2 shows the track info view with an OK button; dialog 3 is an indeterminate progress
     * dialog shown during the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both closing paths clear the flag so a recreated activity does not
                        // reopen the dialog.
                        Audio218236.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio218236.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog2) {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // dialog, so the next showDialog(3) is prepared afresh and starts a new
                        // lookup.
                        if (Audio218236.this.trackInfoLoader != null) {
                            Audio218236.this.trackInfoLoader.cancel(true);
                            Audio218236.this.trackInfoLoader = null;
                            Audio218236.this.pendingTrack = null;
                            Audio218236.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's id, class and current modes,
     * then asks it to expand the four resource arrays, save the result and announce it with
     * PLAYLIST_EXPANDED or ERROR. The refresh progress is shown until one of those arrives.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218236.PlaylistManager.action.EXPAND", (Uri) null, getApplicationContext(), Audio218236_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio218236/playlist_696617_540217_218236";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio218236_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218236_track_files);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218236_track_titles);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218236_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218236_track_types);
        // The same file name is used by startPlaylistLoad and savePlaylist, so load, save and
        // expand all work on one file.
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218236_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes; an unlisted repeat
     * mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                MenuItem checkItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        MenuItem menuItem2 = menu.findItem(R.id.repeat_mode);
        if (menuItem2 != null) {
            SubMenu submenu2 = menuItem2.getSubMenu();
            if (submenu2 != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkItem2 = submenu2.findItem(itemId);
                if (checkItem2 != null) {
                    checkItem2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returning to an expandable playlist: an EXPANDED status triggers a new expansion, SAVED
     * reloads the saved file if it is at most 24 hours old, and other statuses leave the playlist
     * as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio218236_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. GettingTrackInfo is stored only while a lookup
     * runs, which is how onCreate knows to load with a zero age.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (this.pendingTrack != null) {
            state.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        state.putString("LastBad7Html", this.lastBad7Html);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view, because the field is otherwise only
        // reset to 0 when new info is shown.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View v = this.trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                this.trackInfoScrollY = v.getScrollY();
                state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        state.putBoolean("NeedRefreshAction", this.needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        state.putString("StatusText", this.statusText);
        state.putInt("PendingPermissionRequest", this.pendingRequestCode);
        state.putInt("PendingPermissionArg", this.pendingTrackIndex);
    }

    /**
     * Binds to the playback service once per start cycle and registers the three receivers;
     * updateSeekBar then shows whatever state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bind while one is pending; flag 1 is BIND_AUTO_CREATE,
        // which creates the service if it is not running.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev540217.app696617.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, 1);
        }
        // Each receiver is created and registered only if not already present; onStop unregisters
        // and nulls them, so they are live only between onStart and onStop.
        if (this.serviceReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.mivorio.dev540217.app696617.broadcast.ERROR");
            receiverFilter.addCategory("android.intent.category.DEFAULT");
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                registerReceiver(this.serviceReceiver, receiverFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app696617.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.mivorio.dev540217.app696617.Audio218236.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter2.addAction("com.mivorio.dev540217.app696617.Audio218236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter2.addAction("com.mivorio.dev540217.app696617.Audio218236.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter2.addAction("com.mivorio.dev540217.app696617.Audio218236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter2.addAction("com.mivorio.dev540217.app696617.Audio218236.PlaylistManager.broadcast.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, filter2);
            }
        }
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache scan, unbinds, unregisters the receivers and hides the refresh
     * progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio218236_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }
        // serviceBinding is reset only here, when the service was bound or a bind was requested.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.serviceReceiver != null) {
            unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping the cached views makes the next setTrackTitle or updateSeekBar look them up
        // again; a null titleView also makes updateSeekBar fetch the title from the service.
        this.titleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * -1 means no swatch color, so only the control tints are reapplied; otherwise the controls
     * background takes the swatch as well.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleTextRgb) {
        if (swatchRgb != -1) {
            this.toolbarColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(titleTextRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The menu item id carries the row position and the group id the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), which onContextItemSelected reads back. Invalid positions
     * get no entries and no header.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem defaultItem = this.playlist.getItem(position);
            if (defaultItem != null) {
                menu.setHeaderTitle(defaultItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone entry additionally needs a phone radio, checked by hasTelephony.
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The item id carries the row position and the group id the action. Groups 1 to 3 first make
     * sure system settings may be written, then ask for storage permission; 4 shares; 6 opens the
     * info lookup; 11 and 12 download with and without autoplay; 13 cancels a download; 14 and 15
     * play; 16 and 17 pause and stop; 18 rewinds; 19 deletes the cached copy. Handled groups
     * return true even when a guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean changeCurrentProgress;
        int position = menuItem.getItemId();
        // -1 marks an item without a row position and is left to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    // From API 23 writing system settings needs its own grant;
                    // requestWriteSettingsPermission sends the user to the settings screen, and
                    // onActivityResult then continues with requestStoragePermission.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                        break;
                    } else {
                        requestWriteSettingsPermission(1, position);
                        break;
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                        break;
                    } else {
                        requestWriteSettingsPermission(2, position);
                        break;
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                        break;
                    } else {
                        requestWriteSettingsPermission(3, position);
                        break;
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    String text;
                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        AudioItem itemAtIndex = this.playlist.getItem(position);
                        if (itemAtIndex != null) {
                            String text2 = describeTrack(itemAtIndex);
                            // describeTrack returns "" when the item has neither title nor URI, so
                            // the app name is shared instead.
                            if (text2.length() == 0) {
                                text = getString(R.string.listening_to, new Object[]{ResourceUtils.getAppName(this, this.stationId)});
                            } else {
                                text = text2;
                            }
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        break;
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem itemAtIndex2 = this.playlist.getItem(position);
                    if (itemAtIndex2 != null) {
                        itemAtIndex2.type.isLiveStream();
                        // pendingTrack is set first because onPrepareDialog for dialog 3 reads it
                        // to start the lookup.
                        this.pendingTrack = itemAtIndex2;
                        showDialog(3);
                        break;
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem itemAtIndex3 = this.playlist.getItem(position);
                    if (itemAtIndex3 != null && itemAtIndex3.isDownloadable() && !itemAtIndex3.type.isLiveStream()) {
                        // With the cache service bound the download is requested directly;
                        // otherwise an intent starts the service carrying the URI and the autoplay
                        // flag, true here and false in group 12.
                        if (this.cacheService != null) {
                            this.cacheService.download(itemAtIndex3.uri, false, true);
                        } else {
                            Intent startIntent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", itemAtIndex3.uri);
                            startIntent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", true);
                            startService(startIntent);
                        }
                        getEventKey();
                        getActivityTitleForAnalytics();
                        break;
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem itemAtIndex4 = this.playlist.getItem(position);
                    if (itemAtIndex4 != null && itemAtIndex4.isDownloadable() && !itemAtIndex4.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(itemAtIndex4.uri, false, false);
                        } else {
                            Intent startIntent2 = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                            startIntent2.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", itemAtIndex4.uri);
                            startIntent2.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", false);
                            startService(startIntent2);
                        }
                    }
                }
                break;
            case 13:
                if (!(this.playlist == null || this.cacheService == null)) {
                    AudioItem itemAtIndex5 = this.playlist.getItem(position);
                    if (itemAtIndex5 != null) {
                        this.cacheService.cancelDownload(itemAtIndex5.uri);
                        break;
                    }
                }
                break;
            case 14:
                playTrackAt(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    // Pause (16), stop (17) and rewind (18) act on the player only when the row is
                    // the current track of the playlist the service holds; the service is also
                    // told not to auto-start.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                }
                break;
            case 18:
                if (!(this.audioService == null || this.playlist == null)) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        // Rewinding the current track seeks the player and zeroes the stored
                        // progress; for any other row only the stored progress is zeroed, and rows
                        // are redrawn to show it.
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                        }
                        changeCurrentProgress = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(position), 0);
                        changeCurrentProgress = true;
                    } else {
                        changeCurrentProgress = false;
                    }
                    if (changeCurrentProgress) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem itemAtIndex6 = this.playlist.getItem(position);
                    if (itemAtIndex6 != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteItem(itemAtIndex6.uri);
                            break;
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DELETE", (Uri) null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", itemAtIndex6.uri);
                            startService(deleteIntent);
                            break;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Marks the row current, hands the playlist to the service and sends a play intent with the
     * row index. Nothing is sent when the adapter lacks the row or there is no service reference,
     * though the playlist index has already moved.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes the next updateSeekBar take the title from the service.
            this.titleView = null;
            // If the connection dropped, the same intent is used to bind again, and
            // onServiceConnected then refreshes the controls.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.serviceConnection, 1);
            } else {
                updateSeekBar();
            }
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // An equal list needs no index recovery; a list of another playlist makes the
                // service keep its own and nothing is handed over.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item; otherwise that item is searched in the new list, first as an item and
                    // then by URI. Example: index 3 no longer holds the playing track, which sits
                    // at position 5 of the new list, so 5 is chosen; an invalid result leaves the
                    // new list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's player state so its rows show the right
                // playback status.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            // Also reached when the service holds no playlist, which hands the new list over
            // without copying index or state.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty URL and an existing file at the path the
     * service reports for it.
     */
    private boolean isCachedFileAvailable(String url) {
        return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getFilePath(url)).exists();
    }

    /**
     * True when the service holds this screen's playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingPlaylistTrack() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no separate grant, so it reports true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Expanding the refresh item's action view serves as the progress indicator; if the menu is
     * not built yet, startProgressPending makes onCreateOptionsMenu call this again.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.expandActionView();
            this.startProgressPending = false;
            return;
        }
        this.startProgressPending = true;
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.collapseActionView();
        }
        this.startProgressPending = false;
    }

    /**
     * Stopping leaves the label VISIBLE (0) so it is not frozen in its hidden phase; with no label
     * yet the timer keeps running.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Looks the seek bar up again if onStop dropped it, then shows zero progress and 0:00.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The pause button shows only while playing is true and the service holds this playlist, and
     * the play button takes the opposite visibility; missing buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingPlaylistTrack;
        if (!playing || !isPlayingPlaylistTrack()) {
            playingPlaylistTrack = false;
        } else {
            playingPlaylistTrack = true;
        }
        boolean playingPlaylistTrack2 = playingPlaylistTrack;
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playingPlaylistTrack2) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playingPlaylistTrack2) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * The seek bar is looked up afresh on each call and enabled only while the service holds this
     * screen's playlist. For a loaded track its max becomes the service duration, position and
     * total are shown with -1 displayed as 0:00, and polling starts while playing. A user drag
     * seeks the service only if it still holds this playlist when the drag happens; the label
     * follows the drag either way.
     */
    private void updateSeekBar() {
        boolean enabled;
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingPlaylistTrack()) {
                enabled = false;
            } else {
                enabled = true;
            }
            if (enabled) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int seekTime = this.audioService.getPosition();
                    if (seekTime != -1) {
                        this.seekBar.setProgress(seekTime);
                        setCurrentTimeText(TimeFormatter.format(seekTime));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = this.audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio218236.this.audioService != null) {
                            if (Audio218236.this.isPlayingPlaylistTrack()) {
                                Audio218236.this.audioService.seekTo(progress);
                            }
                            Audio218236.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
        }
    }

    /**
     * Shuffle on keeps the current drawable and tints it with the primary color; sequential or any
     * other mode resets the icon and tints it with the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Repeat one swaps in the repeat-one icon; OFF, ALL_TRACKS and unknown modes use the plain
     * repeat icon, with active modes tinted primary and inactive ones secondary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Asks the manager to load the playlist file if it is no older than maxAge milliseconds; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218236.PlaylistManager.action.LOAD", (Uri) null, this, Audio218236_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218236_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist to write is published as the
     * manager's current playlist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218236.PlaylistManager.action.SAVE", (Uri) null, this, Audio218236_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218236_playlist.json");
        Audio218236_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator and stores it under
     * REPEAT_MODE, where getRepeatMode reads it; a null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffling reorders this screen's list; the service's list is shuffled only when hasSameOrder
     * reports that its order differs from the freshly shuffled list. The mode is stored under
     * PLAYLIST_MODE for getShuffleMode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean playlistsMatch = this.playlist != null && servicePlaylist.hasSameOrder(this.playlist);
                if (!playlistsMatch) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Request 50 returns from the write-settings screen opened by requestWriteSettingsPermission.
     * If the grant now exists, the saved action continues to the storage permission step;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes 1, 2 and 3 are the context menu groups and map to sound types 1, 2 and 4; a
     * granted first result (0) applies the sound. The pending request is cleared for every code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackIndex, 1);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackIndex, 2);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackIndex, 4);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts its current row; previous and next go
     * through the service when it holds this playlist and otherwise only move this list's cursor
     * and redraw the rows. The shuffle indicator toggles, and the repeat indicator cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View clicked) {
        if (clicked != null) {
            int id = clicked.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Without a playlist index 0 is requested.
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylistTrack()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylistTrack()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Needs mounted external storage, a valid row and a non-live item, and a ringtone also needs
     * telephony; each failed check shows its own toast. The item, the playlist folder and the
     * sound type are then passed to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (!hasTelephony() && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                            return;
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    }
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(ringtoneType)}), 1).show();
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(ringtoneType)}), 1).show();
    }

    /**
     * A missing TelephonyManager counts as telephony; phone type 0 (PHONE_TYPE_NONE) marks a
     * device without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager tel = (TelephonyManager) getSystemService("phone");
        return tel == null || tel.getPhoneType() != 0;
    }

    /**
     * Records the pending action first, then applies it at once when the storage permission is
     * already granted (0), shows a rationale dialog when the system asks for one, or requests the
     * permission with the action's own code so onRequestPermissionsResult can tell the actions
     * apart.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSound(trackIndex, 2);
                    break;
                case 3:
                    setAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // -1 is the positive button and -2 the negative; declining or dismissing
                    // clears the pending action.
                    switch (which) {
                        case -2:
                            Audio218236.this.pendingRequestCode = -1;
                            Audio218236.this.pendingTrackIndex = -1;
                            return;
                        case -1:
                            ActivityCompat.requestPermissions(Audio218236.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio218236.this.pendingRequestCode);
                            return;
                        default:
                            Audio218236.this.pendingRequestCode = -1;
                            Audio218236.this.pendingTrackIndex = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio218236.this.pendingRequestCode = -1;
                    Audio218236.this.pendingTrackIndex = -1;
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Records the pending action; the positive button opens the system write-settings screen for
     * this package with request code 50, resumed in onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio218236.this.pendingRequestCode = -1;
                        Audio218236.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev540217.app696617"));
                        Audio218236.this.startActivityForResult(settingsIntent, 50);
                        return;
                    default:
                        Audio218236.this.pendingRequestCode = -1;
                        Audio218236.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio218236.this.pendingRequestCode = -1;
                Audio218236.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * -1 takes the primary color from the toolbar theme's primary text color, keeping the current
     * one if the theme attribute is unset; any other value is used as given. The secondary color
     * derives from the theme with the primary as base. Indicators get the secondary tint here, and
     * their update methods later tint active modes primary.
     */
    private void applyToolbarColors(int titleTextRgb) {
        if (titleTextRgb == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.primaryColor = titleTextRgb;
        }
        this.secondaryColor = this.primaryColor;
        int toolbarTheme2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme2 != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme2), this.primaryColor);
        }
        ImageView playButton2 = (ImageView) findViewById(R.id.play);
        if (playButton2 != null) {
            playButton2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton2 = (ImageView) findViewById(R.id.pause);
        if (pauseButton2 != null) {
            pauseButton2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    /**
     * Maps the sound types used by setAsSound (1, 2 and 4) to their names; each call in this class
     * passes one of these, and any other value throws.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Reusing one short Toast (duration 0) replaces the text of a toast still on screen instead of
     * queueing another.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when no title view exists, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String newTitle) {
        this.statusText = newTitle;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(newTitle);
        }
    }
}
