/*
 * An Android activity that lists a set of audio tracks and controls a bound playback service,
 * which it drives by sending it start-service intents. It mirrors the service's state in a control
 * bar with play and pause buttons, a seek bar, time labels, and shuffle and repeat indicators. The
 * playlist is either built at once from resource arrays or loaded and expanded by a playlist
 * manager service. That manager reports back through broadcasts, and the activity then hands the
 * resulting list to the playback service. Shuffle and repeat modes are kept in shared preferences
 * and read back on each query. The service binding and the broadcast receivers are set up in
 * onStart and released in onStop, while row context menus route by group id to sound setting,
 * sharing, track info dialogs and cache actions.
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

public class Audio218233 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean sNeedsRefresh = true;
    /**
     * Static, so one helper serves every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static NavigationHelper sTitleBarHelper = new NavigationHelper();
    /**
     * Holds the last swatch colour other than -1 from onToolbarSwatchReady, which paints it as the
     * background of the music control bar.
     */
    private int toolbarSwatchColor;
    /**
     * Passed to ResourceUtils.getAppName when the share text falls back to naming the app.
     */
    int defaultTitleColor = -1;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. The Stopped
     * and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string to decide whether
     * to blank the title, and it survives recreation through instance state.
     */
    private String statusText;

    /**
     * Null until playerServiceConnection connects and again after onDestroy; almost every use
     * checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set only by cacheServiceConnection. While it is null, the delete and download context
     * actions fall back to start-service intents sent to AudioCacheService, and cancel download
     * does nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private CacheStateTask cacheStateTask;

    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) and the playlist position it applies
     * to; -1 in either means nothing is pending. The pair has to outlive the rationale dialog, the
     * system write-settings screen and the permission callback, and it is saved in instance state
     * for that reason.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast that showToast creates once and then reuses, replacing its text on each call.
     */
    private Toast toast = null;

    /**
     * iconColor tints active controls and accentColor tints inactive shuffle and repeat states;
     * applyColorTheme sets both and replaces these starting values.
     */
    private int iconColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * serviceBound becomes true once the connection arrives, and serviceBindRequested becomes true
     * as soon as bindService is called. Checking both keeps onStart and playTrackAt from binding
     * twice, and onStop unbinds when either is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Inflated when dialog 2 is created; onPrepareDialog writes the trackInfo strings below into
     * it each time that dialog is shown.
     */
    private View trackInfoView;
    /**
     * The track info dialog's scroll offset, captured in onSaveInstanceState and restored after
     * layout by onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    // Get Track Info support
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup, kept so that cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's uri by isNewTrack; a live stream whose uri equals it gets the
     * title-only dialog instead of a new lookup.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is showing; both of that dialog's close paths reset it.
     */
    boolean showingTrackInfo;

    /**
     * True when the resource track list must be expanded by the playlist manager. It decides
     * whether the refresh action shows, whether onRestart reloads and whether onStop saves the
     * playlist.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the next service connection or refreshAdapter call starts track 0 and then clears
     * it; onCreate clears it on every start.
     */
    private boolean refreshPendingAfterRestart;
    private boolean retainingInstance;
    /**
     * These flags gate the context menu entries and the matching actions in onContextItemSelected;
     * with the initial values only share is offered.
     */
    private boolean contextRingtoneEnabled = false;
    private boolean contextNotificationEnabled = false;
    private boolean contextAlarmEnabled = false;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blink tick so the current time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private Playlist playlist;
    private PendingCacheTask trackInfoAudioTask;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * lookup callbacks run on the UI thread where dialogs can be shown.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The display rotation captured in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * startProgressWhenReady records a startBlinking call made before the options menu existed,
     * and onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh item is
     * kept in the menu.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * Each tick toggles the current time label. The Preparing, Playing and Stopped states start
     * the blinking, and Paused stops it and leaves the label visible.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;

    private TextView titleView;

    /**
     * On connect, the service instance comes from the binder's serviceRef, and the seek bar, pause
     * state, playlist and mode icons are brought in line with whatever the service is already
     * doing.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs first so that a track already playing shows its position and duration as soon
            // as the screen connects.
            updateSeekBar();
            // A paused track keeps its time label steadily visible instead of blinking.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkRunner != null) {
                    blinkRunner.stop();
                }
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
            }

            // If the service has no playlist, this screen's list is handed over without autostart.
            // If the service already holds the same list, its instance is adopted and given to the
            // adapter, so the rows reflect the index and state the service is actually using.
            if (playlist != null && audioService != null) {
                Playlist srvPlaylist = audioService.getPlaylist();
                if (srvPlaylist == null || srvPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSamePlaylist(srvPlaylist)) {
                        playlist = srvPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());

                        if (adapter != null) {
                            adapter.setPlaylist(srvPlaylist);
                        }
                    }
                }

                // The one-off start of track 0 requested by refreshPendingAfterRestart happens
                // here once the service can receive it.
                if (refreshPendingAfterRestart) {
                    playTrackAt(0);
                    refreshPendingAfterRestart = false;
                }
            }


            // Both icons are read from preferences, not from the service, so they match what
            // getShuffleMode and getRepeatMode return elsewhere.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Asks the newly bound cache service to use this activity's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.requestCache("Audio218233_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            // A pending cache task for track info is dropped once the cache service is gone.
            trackInfoAudioTask = null;
        }
    };

    /**
     * Builds the "listening to" sentence for an item. Without a title the uri alone is used,
     * whether or not showsUri is set. With a title, the non-empty artist, album and year follow it
     * in parentheses, then the uri when showsUri is set. For example, title "Song", artist "A", no
     * album and year "1999" gives "Song (A, 1999)". An empty caption returns "" and not a
     * formatted string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String now_playing = "";
        if (item != null) {
            String uriCaption;
            if (item.title == null || item.title.length() <= 0) {
                uriCaption = item.uri;

                if (uriCaption == null || uriCaption.length() <= 0) {
                    uriCaption = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean needArtistHint = artist != null && artist.length() > 0;
                boolean needAlbumHint = album != null && album.length() > 0;
                boolean needYearHint = year != null && year.length() > 0;

                uriCaption = item.title;
                // The first hint present opens the list without a comma and later hints are
                // prefixed with ", ", so a missing artist gives "(album, year)" and not "(, album,
                // year)".
                if (needArtistHint || needAlbumHint || needYearHint) {
                    uriCaption += " (";

                    if (needArtistHint) {
                        uriCaption += artist;
                        if (needAlbumHint) {
                            uriCaption += ", " + album;
                        }
                        if (needYearHint) {
                            uriCaption += ", " + year;
                        }
                    } else if (needAlbumHint) {
                        uriCaption += album;
                        if (needYearHint) {
                            uriCaption += ", " + year;
                        }
                    } else if (needYearHint) {
                        uriCaption += year;
                    }

                    uriCaption += ")";
                }

                if (item.showsUri()) {
                    if (uriCaption.length() > 0) {
                        uriCaption += " ";
                    }
                    uriCaption += item.uri;
                }
            }

            now_playing = uriCaption;
        }

        return now_playing.length() > 0 ? getString(R.string.listening_to, now_playing) : "";
    }

    /**
     * Stores the request and position first so that the dialog handlers and
     * onRequestPermissionsResult can finish the job. If storage permission is already granted, the
     * code maps straight to a sound type and the pair is cleared. Otherwise a rationale dialog or
     * a direct request is shown, using the request code itself so the result can be routed back.
     */
    private void requestStoragePermission(int permissionRequest, int index) {
        pendingPermissionRequest = permissionRequest;
        pendingPermissionType = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (permissionRequest) {
                case 1: {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The positive button asks again using pendingPermissionRequest as the request
                // code; the negative button and cancelling drop the pending pair.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio218233.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio218233.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequest);
            }
        }
    }

    // Hands the new playlist to the service, keeping the track the service is on when it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers reassign playlist to newPlaylist before calling, so the equality test compares
        // the service's list with the new one. A service list for a different playlist is left
        // alone by the early return. A different instance of the same list has its playing track
        // located in the new list, first by item and then by uri, so the current index carries
        // over before the hand-off.
        if (audioService != null && newPlaylist != null) {
            Playlist afterPlaylist = audioService.getPlaylist();
            if (afterPlaylist != null) {
                Playlist.checkState();
                if (!afterPlaylist.equals(playlist)) {
                    if (!afterPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = afterPlaylist.getCurrentIndex();
                    // The service list's own index is trusted only when the item there is the
                    // track the service is actually on; otherwise the lookup falls back to
                    // searching the new list.
                    if (index == -1 || !AudioItem.isSameTrack(afterPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        if (audioServiceItem != null) {
                            index = newPlaylist.indexOf(audioServiceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioServiceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's player state so the new list reports the same playing or
                // paused state as the service.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the playlist manager's broadcasts: a loaded or expanded list replaces this screen's
     * list, a missing saved list triggers an expansion, and an expansion error stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app696617.Audio218233.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it is true when the service had no list
                // or was on the list this screen showed until now.
                boolean sameAudioServicePlaylist = false;
                if (audioService != null) {
                    Playlist afterPlaylist = audioService.getPlaylist();
                    if (afterPlaylist == null || afterPlaylist.isSamePlaylist(playlist)) {
                        sameAudioServicePlaylist = true;
                    }
                }

                // The user's shuffle and repeat modes are read before the swap and then stamped
                // onto the loaded list, so the stored preferences win over whatever modes the
                // loaded data carries.
                Playlist.RepeatMode beforeRepeatMode = getRepeatMode();
                Playlist.ShuffleMode beforePlaylistMode = getShuffleMode();

                // Playlist has loaded
                Playlist loadedPlaylist = Audio218233_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = beforeRepeatMode;
                    playlist.shuffleMode = beforePlaylistMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the loaded list back with the current modes applied.
                    savePlaylist();

                    // Covers the case where the service was on the old list but
                    // syncServicePlaylist returned early because the new list is not the same one;
                    // the service is still given the new list.
                    if (sameAudioServicePlaylist) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }

                    // A paused track of this list stops the blinking that the refreshed views may
                    // otherwise show.
                    updateSeekBar();
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app696617.Audio218233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist not loaded. Expand it.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app696617.Audio218233.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded list, except that nothing is saved here because
                // the expand request already asks the manager to save after expanding.
                boolean sameAudioServicePlaylist = false;
                if (audioService != null) {
                    Playlist afterPlaylist = audioService.getPlaylist();
                    if (afterPlaylist == null || afterPlaylist.isSamePlaylist(playlist)) {
                        sameAudioServicePlaylist = true;
                    }
                }

                Playlist.RepeatMode beforeRepeatMode = getRepeatMode();
                Playlist.ShuffleMode beforePlaylistMode = getShuffleMode();
                Playlist expandedPlaylist = Audio218233_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = beforeRepeatMode;
                    playlist.shuffleMode = beforePlaylistMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (sameAudioServicePlaylist) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }
                }

                // Ends the refresh progress started by expandPlaylist, whether or not a playlist
                // came back.
                stopBlinking();
            } else if ("com.mivorio.dev540217.app696617.Audio218233.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignored
            } else if ("com.mivorio.dev540217.app696617.Audio218233.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS");
                if (statusMessage != null) {
                    // The STATUS extra must be the name of a PlaylistStatus constant, because
                    // valueOf throws on any other string. Only ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                    switch(status) {
                        case ERROR_EXPANDING: {
                            stopBlinking();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev540217.app696617.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The first check drops every broadcast while the service is playing some other list,
            // so this screen never shows another list's state or title.
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlayerState constant name. Enum.valueOf throws on
                // null or on any other string.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch(state) {
                    // A new track resets the seek bar and time to zero, shows the service's
                    // now-playing text and shows the pause button.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Pausing stops the blink and leaves the time visible, so the paused position
                    // can be read.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.stop();
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // The seek bar is looked up again here because onStop clears the cached view.
                    // The title is blanked after a stop unless it currently shows the no_track
                    // message.
                    case Stopped: {
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null) {
                            String no_track = getString(R.string.no_track);
                            if (!statusText.equals(no_track)) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                }

                // Redraws every row so per-row playing indicators follow the new state;
                // recyclerView is assumed to be set by onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev540217.app696617.extra.SEEK_POSITION", 0);
                    // The seek bar and the time label are driven by the same integer the service
                    // broadcasts.
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, any other text is
                // blanked unless the title already shows no_track, which matches the Stopped
                // handling.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        String no_track = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(no_track)) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev540217.app696617.broadcast.ERROR".equals(action)) {
                String description = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.ERROR_MESSAGE");
                if (description != null) {
                    setTrackTitle(description);
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist entry's cache record with the files on disk
     * and with what the service is doing. It returns whether any record changed, and onPostExecute
     * redraws the list only in that case. It reads the activity's fields from the worker thread
     * through its activity field.
     */
    final class CacheStateTask extends AsyncTask {
        Audio218233 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Named as they stand: autoDelete comes from isCachingEnabled and autoCache comes
                // from isAutoDownloadEnabled.
                boolean autoDelete = CacheSettings.isCachingEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    Playlist afterPlaylist = activity.audioService.getPlaylist();
                    // The current service item is only taken into account when the service plays
                    // this same list. Otherwise the placeholder from AudioItem.empty() is used.
                    boolean sameAudioServicePlaylist = activity.playlist.isSamePlaylist(afterPlaylist);
                    AudioItem currentAudioServiceItem = sameAudioServicePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = activity.playlist.size();
                    for(int idx = 0; idx < numItems; ++idx) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(idx);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrentAudioServiceItem = item.matches(currentAudioServiceItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A complete entry keeps its flag only when caching is enabled and
                                // its file exists at the cache service's path. With caching
                                // disabled, bok stays false, so every complete entry is marked
                                // incomplete.
                                if (cacheItem.complete) {
                                    boolean bok = false;
                                    if (autoDelete && activity.audioCacheService != null) {
                                        if (uri != null && uri.length() > 0) {
                                            File cacheFile = new File(activity.audioCacheService.getFilePath(uri));
                                            if (cacheFile.exists()) {
                                                bok = true;
                                            }
                                        }
                                    }

                                    if (!bok) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download enabled, queued entries start downloading
                                // unless the item is not downloadable or is a live stream.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!sameAudioServicePlaylist || !itemIsCurrentAudioServiceItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; in any other state its mark is left as it
                            // is.
                            if (sameAudioServicePlaylist && itemIsCurrentAudioServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service, only the completeness check runs.
                    int numItems = activity.playlist.size();
                    for(int idx = 0; idx < numItems; ++idx) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(idx);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    boolean bok = false;
                                    if (autoDelete && activity.audioCacheService != null) {
                                        if (uri != null && uri.length() > 0) {
                                            File cacheFile = new File(activity.audioCacheService.getFilePath(uri));
                                            if (cacheFile.exists()) {
                                                bok = true;
                                            }
                                        }
                                    }

                                    if (!bok) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed because this raw AsyncTask passes Object to onPostExecute.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object status) {
            Boolean bStatus = (Boolean)status;
            // Nothing is redrawn after cancellation or when no entry changed.
            if (!isCancelled() && bStatus.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back and outside touches.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
        new android.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, callback)
            .setNegativeButton(android.R.string.cancel, callback)
            .setOnCancelListener(cancelCallback)
            .create()
            .show();
    }

    /**
     * The pause button shows only when playing is true and the service is on this list, and the
     * play button shows otherwise, so exactly one of the two found buttons is visible. The buttons
     * are looked up lazily because onCreate may run before they exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing && isServicePlayingPlaylist()) {
            showPause = true;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * True when the uri is non-null and differs from lastBadHtml.
     */
    private boolean isNewTrack(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Records the pending pair and offers the system write-settings screen for this package.
     * onActivityResult picks up request code 50 and, if writing is now allowed, continues with
     * requestStoragePermission.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int index) {
        pendingPermissionRequest = permissionRequest;
        pendingPermissionType = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev540217.app696617"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * A value of -1 takes the primary text colour of the toolbar theme, while any other value is
     * used as is. accentColor is the theme's secondary text colour derived from iconColor, or
     * iconColor itself when the toolbar theme attribute does not resolve. onCreate calls this with
     * -1 and onToolbarSwatchReady calls it again with the swatch's theme colour.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int attr = ThemeUtils.resolveResourceId(Audio218233.this, R.attr.toolbar_theme);
            if (attr != 0) {
                iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(Audio218233.this, attr));
            }
        } else {
            iconColor = color;
        }

        accentColor = iconColor;
        int attr = ThemeUtils.resolveResourceId(Audio218233.this, R.attr.toolbar_theme);
        if (attr != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(Audio218233.this, attr), iconColor);
        }

        ImageView playimg = (ImageView)findViewById(R.id.play);
        if (playimg != null) {
            playimg.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseimg = (ImageView)findViewById(R.id.pause);
        if (pauseimg != null) {
            pauseimg.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackView = (TextView)findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(iconColor);
        }

        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(iconColor);
        }

        ImageView previmg = (ImageView)findViewById(R.id.prev);
        if (previmg != null) {
            previmg.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextimg = (ImageView)findViewById(R.id.next);
        if (nextimg != null) {
            nextimg.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleimg = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleimg != null) {
            shuffleimg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatimg = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatimg != null) {
            repeatimg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeView = (TextView)findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(iconColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * holds an item and that the item is not a live stream. It then hands the item, the playlist
     * folder and the type to SetRingtoneService. Ringtones are refused on devices that
     * isCellularDevice reports as non-phone, while notification and alarm sounds are allowed on
     * any device.
     */
    private void setAsSound(int index, int type) {
        boolean externalStorageReady = "mounted".equals(Environment.getExternalStorageState());
        if (externalStorageReady) {
            if (playlist != null) {
                boolean validSelection = false;
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                    if (item != null) {
                        validSelection = true;
                    }
                }

                if (validSelection) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (isCellularDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getSoundTypeName throws IllegalArgumentException for a type other than ringtone,
            // notification or alarm.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String str) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(str);
        }
    }

    private void setCurrentTimeText(String str) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    /**
     * Moves this list's current index even when the service is not bound, takes the item from the
     * adapter and sends the service a play intent with the index. Clearing titleView makes the
     * next updateSeekBar refetch the now-playing title. When not yet bound, the same play intent
     * is used to bind, and updateSeekBar runs from the connection callback.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", index);
                startService(intent);

                titleView = null;

                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int type) {
        String name;

        switch(type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return name;
    }

    /**
     * statusText is updated even when the title view cannot be found, so a later save and restore
     * keeps the text.
     */
    private void setTrackTitle(String str) {
        statusText = str;

        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(str);
        }
    }

    /**
     * Seeds the manager's current playlist with a shell carrying this list's id, modes and class
     * name, then passes the resource array ids and asks for a save after expanding. The refresh
     * progress starts here and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218233.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio218233_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio218233/playlist_696617_540217_218233";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio218233_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218233_track_files);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218233_track_titles);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218233_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218233_track_types);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218233_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startBlinking();
    }

    /**
     * The adapter is created on first use and afterwards only swapped to the new list. The list
     * then scrolls to the row index that savePlaylistState stored.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218233));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int savedIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedIndex);
                }
            }

            // After a restart, track 0 is played when the service is stopped, or when it is paused
            // on a different list; a paused track of this list is left alone. The flag is cleared
            // in every case.
            if (refreshPendingAfterRestart && playlist != null && audioService != null) {
                boolean startPlayback = false;
                Playlist afterPlaylist = audioService.getPlaylist();
                boolean sameAudioServicePlaylist = playlist.isSamePlaylist(afterPlaylist);

                if (audioService.isStopped()) {
                    startPlayback = true;
                } else if (audioService.isPaused() && !sameAudioServicePlaylist) {
                    startPlayback = true;
                }
                if (startPlayback) {
                    playTrackAt(0);
                }

                refreshPendingAfterRestart = false;
            }
        }
    }

    /**
     * Shares its preferences file with getShuffleMode and setRepeatMode. The OFF default keeps the
     * mode non-null whenever the preferences exist, and a stored name that is not a RepeatMode
     * constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", MODE_PRIVATE);
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", MODE_PRIVATE);
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // The default name keeps mode non-null whenever prefs exist. A stored name that is not
            // a ShuffleMode constant makes valueOf throw.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, with -1 for an empty or unlaid list becoming 0, plus the
     * player state and current track. commit writes synchronously, so the values are on disk
     * before onPause returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == -1) {
                idx = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", idx);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when either the service or the playlist is null; otherwise it is whether the service's
     * list is the same playlist by isSamePlaylist.
     */
    private boolean isServicePlayingPlaylist() {
        boolean sameAudioServicePlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist afterPlaylist = audioService.getPlaylist();
            sameAudioServicePlaylist = playlist.isSamePlaylist(afterPlaylist);
        }
        return sameAudioServicePlaylist;
    }

    /**
     * Before Android M there is no write-settings check, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean permitted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permitted = Settings.System.canWrite(this);
        }
        return permitted;
    }

    /**
     * A missing TelephonyManager counts as cellular; otherwise the device counts only when its
     * phone type is not PHONE_TYPE_NONE.
     */
    private boolean isCellularDevice() {
        boolean result = false;

        TelephonyManager manager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        if (manager == null) {
            result = true;
        } else {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * The refresh item's expanded action view serves as the progress indicator. Before the menu
     * exists, the request is only recorded and onCreateOptionsMenu replays it.
     */
    private void startBlinking() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopBlinking() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }

        startProgressWhenReady = false;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with iconColor; SEQUENTIAL and any other
     * value set the shuffle drawable with the dimmer accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleCaption = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleCaption != null) {
            switch(mode) {
                case SHUFFLE: {
                    shuffleCaption.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    shuffleCaption.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleCaption.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleCaption.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleCaption.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in accentColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in iconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatCaption = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatCaption != null) {
            switch (mode) {
                case OFF:{
                    repeatCaption.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatCaption.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatCaption.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatCaption.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatCaption.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatCaption.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatCaption.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:{
                    repeatCaption.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatCaption.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Reshuffles this list when shuffle is turned on. The service's list is reshuffled only when
     * its order differs from this list's, or when this list is null, so a list already shuffled
     * above is not shuffled a second time. The mode is saved under PLAYLIST_MODE, which
     * getShuffleMode reads back.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist afterPlaylist = null;
        if (audioService != null) {
            afterPlaylist = audioService.getPlaylist();
        }

        if (afterPlaylist != null) {
            afterPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !afterPlaylist.hasSameOrder(playlist) : true)) {
                afterPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefs_editor = prefs.edit();
            if (prefs_editor != null) {
                prefs_editor.putString("PLAYLIST_MODE", mode.name());
                prefs_editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Updates the service, this list, the icon and the REPEAT_MODE preference; a null or empty
     * toast shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefs_editor = prefs.edit();
            if (prefs_editor != null) {
                prefs_editor.putString("REPEAT_MODE", mode.name());
                prefs_editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The manager reads the static current playlist, so it is set before the save intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218233.PlaylistManager.action.SAVE", null, this, Audio218233_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218233_playlist.json");
        Audio218233_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Looks up the seek bar again on each call and enables it only while the service is on this
     * list. The bar's maximum is the track duration, and a position or duration of -1 shows
     * "0:00". While playing, seekUpdateRunner is scheduled one second out. The listener seeks only
     * for user drags and only when the service is still on this list.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);

                boolean hasTrack = audioService.hasTrack();
                if (hasTrack) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the view reference was dropped, which
                    // playTrackAt and onStop do on purpose.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdateRunner, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reposts itself every 1000 ms while the service reports playing and stops rescheduling once
     * it is not.
     */
    private Runnable seekUpdateRunner = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdateRunner, 1000);
                    }
                }
            }
        }
    };

    // ================================================================================================
    //   Interface View.OnClickListener
    // ================================================================================================

    @Override
    public void onClick(View v) {
        // Each control button is routed by view id. Play, pause and stop are sent to the service
        // as start-service intents, while prev and next only move this list's selection when the
        // service is on another list.
        if (v != null) {
            Intent intent;
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Without a playlist, index 0 is sent.
                        intent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventAction();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // When the service is on this list it changes track itself; otherwise only the
                    // highlighted row in this list moves.
                    if (isServicePlayingPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isServicePlayingPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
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
                    break;
                }
            }
        }
    }

    // ================================================================================================
    //   Interface PlaylistAdapter.ItemContextListener
    // ================================================================================================

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry uses its group id as the action and the row position as its item id, which
        // onContextItemSelected reads back. Track info is offered only for a real item, and the
        // ringtone entry also requires a cellular device.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (contextRingtoneEnabled && isCellularDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (contextNotificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (contextAlarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // ================================================================================================
    //   Interface PlaylistAdapter.ItemClickListener
    // ================================================================================================

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);

            getEventAction();
            getActivityTitleForAnalytics();
        }
    }

    // ================================================================================================
    //   Extended
    // ================================================================================================

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio218233_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" style name.
        return sTitleBarHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Code 50 is the one requestWriteSettingsPermission launches. If writing is now allowed
        // and a pair is pending, the storage permission step follows; otherwise the pending pair
        // is dropped.
        if (request == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position given in onCreateTrackContextMenu, and the
        // group id selects the action.
        int position = item.getItemId();
        // Any position other than -1 is treated as one of this screen's entries, and the group
        // decides the action.
        boolean handled = position != -1;

        if (handled) {
            int grpId = item.getGroupId();
            AudioItem audioItem;
            switch (grpId) {
                case 1: { // set as ringtone
                    // Each sound type first needs write-settings access, then storage permission,
                    // and both paths end in setAsSound.
                    if (contextRingtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: { // set as notification sound
                    if (contextNotificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: { // set as alarm sound
                    if (contextAlarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                case 4: { // share
                    if (contextShareEnabled) {
                        Intent intent = null;

                        // An item that yields empty text is shared as "listening to" followed by
                        // the app name.
                        if (playlist != null) {
                            AudioItem audio = playlist.getItem(position);
                            if (audio != null) {
                                String now_playing = buildNowPlayingText(audio);
                                if (now_playing.length() == 0) {
                                    now_playing = getString(R.string.listening_to, ResourceUtils.getAppName(this, defaultTitleColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, now_playing);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: { // track info
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Stores the item and shows dialog 3; onPrepareDialog starts the
                            // actual lookup.
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 14: { // play now
                    playTrackAt(position);
                    handled = true;
                    getEventAction();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: { // play later
                    playTrackAt(position);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause, stop and restart act only when the service is on this list and the row is
                // its current index.
                case 16: { // pause
                    if (audioService != null && playlist != null) {
                        boolean sameAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sameAudioServiceTrack = sameAudioServicePlaylist && playlist.isCurrentIndex(position);
                        if (sameAudioServicePlaylist && sameAudioServiceTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent svc_intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(svc_intent);
                        }
                    }
                    break;
                }
                case 17: { // stop
                    if (audioService != null && playlist != null) {
                        boolean sameAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sameAudioServiceTrack = sameAudioServicePlaylist && playlist.isCurrentIndex(position);
                        if (sameAudioServicePlaylist && sameAudioServiceTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent svc_intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(svc_intent);
                        }
                    }
                    break;
                }
                case 18: { // restart from the beginning
                    if (audioService != null && playlist != null) {
                        boolean sameAudioServicePlaylist = false;
                        boolean sameAudioServiceTrack = false;
                        Playlist afterPlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(afterPlaylist)) {
                            sameAudioServicePlaylist = true;
                            sameAudioServiceTrack = playlist.isCurrentIndex(position);
                        }
                        boolean update = false;
                        if (sameAudioServicePlaylist && sameAudioServiceTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            // For the current track, playback seeks to the start and the cached
                            // progress is reset. For any other row, only the cached progress is
                            // reset, and only when the cache service is bound.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            update = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                update = true;
                            }
                        }

                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: { // delete cached file
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // A bound cache service is called directly; otherwise a DELETE
                                // intent carries the uri to AudioCacheService.
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Skips items that are not downloadable or are live streams, and falls back to a
                // DOWNLOAD intent when the cache service is unbound.
                case 12: { // download in background
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Differs from the background download only in passing true where that one passes
                // false, both to download and as AUTOPLAY.
                case 11: { // download and play
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventAction();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Works only with a bound cache service; there is no intent fallback for
                // cancelling.
                case 13: { // cancel download
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default: {
                    // Unknown groups go to the superclass, whose answer becomes the result.
                    handled = super.onContextItemSelected(item);
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the control bar, wires the buttons and the list, restores saved state, then
        // either starts a playlist load or builds the static list from resources.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio218233_activity_title);

        ViewStub controlBar = (ViewStub) findViewById(R.id.music_controls);
        if (controlBar != null) {
            controlBar.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated control bar with the id from its own layout.
            controlBar.setInflatedId(android.view.View.NO_ID);
            View controls = controlBar.inflate();
            if (controls == null) {
                controlBar.setVisibility(View.GONE);
            }
        }

        // Every control button reports to onClick on this activity, which routes by view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Other methods call recyclerView.getAdapter without a null check, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean needsTrackInfo = false;
        // The keys read here are the ones written by onSaveInstanceState, and a restored
        // statusText is put straight back into the title.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                needsTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingPermissionType = savedInstanceState.getInt("PendingPermissionArg", -1);
        }

        refreshPendingAfterRestart = false;
        // With the manager idle, an expandable list is loaded with a max age of 0 when a track
        // info dialog must come back, and 86400000 ms (one day) otherwise. A static list is built
        // and shown at once. With the manager busy, the expandable flag is computed only on a
        // fresh start, and the progress shows if an expansion is running.
        if (!Audio218233_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio218233_track_types, R.array.Audio218233_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(showingTrackInfo || needsTrackInfo ? 0 : 86400000L);
            } else {
                // Static playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio218233/playlist_696617_540217_218233";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio218233_track_files, R.array.Audio218233_track_titles, R.array.Audio218233_track_descriptions, R.array.Audio218233_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio218233_track_types, R.array.Audio218233_track_files);
            }

            if (Audio218233_PlaylistManager.isExpanding(this)) {
                startBlinking();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) Audio218233.this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Uses the theme's colours until onToolbarSwatchReady supplies the swatch colours.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;

        switch (id) {
            // Dialog 2 shows the track details filled in by onPrepareDialog; closing it either way
            // clears showingTrackInfo.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new android.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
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
                        })
                        .create();
                break;
            }
            // Dialog 3 is the indeterminate wait shown during a lookup. Cancelling it stops the
            // task and removes the dialog, so the next showDialog(3) creates it again and reruns
            // onPrepareDialog.
            case 3: {
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dlg = d;
                break;
            }
            default: {
                dlg = super.onCreateDialog(id);
                break;
            }
        }

        return dlg;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, share is forced into the toolbar with its icon; otherwise the
        // item is removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists, and a progress request recorded
        // before the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startBlinking();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any lookup so that its callbacks find no pending item; blinkRunner is stopped so
        // it no longer touches the views.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;
        if (blinkRunner != null) {
            blinkRunner.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh, stop, share and the repeat items (when a playlist exists) mark the event
        // handled. The shuffle items change the mode but leave handled false, so the superclass
        // also sees them.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so that refreshAdapter can restore it after
                // the expansion.
                savePlaylistState();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String toShare = "";

                // The service's now-playing text comes first, followed by the current item's uri
                // when showsUri allows it. Without a track, this list's current selection is used,
                // and the app name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        toShare = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUri()) {
                        if (toShare.length() > 0) {
                            toShare += " ";
                        }
                        toShare += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Nothing being played. Get playlist current selection
                    toShare = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (toShare.length() == 0) {
                    toShare = getString(R.string.listening_to, ResourceUtils.getAppName(this, defaultTitleColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, toShare);
                startActivity(intent);
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves scroll position and player state every time the screen leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // For dialog 2, each optional section (artist, album, year, stream stats, description) is
        // hidden along with its heading and divider when its value is empty. For dialog 3, a
        // lookup is started that matches the item's kind.
        super.onPrepareDialog(id, dialog);

        TextView tv;

        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            tv.setText(getString(R.string.track_has_no_title));
                        } else {
                            tv.setText(trackInfoTitle);
                        }
                    }

                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View divider2 = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (divider2 != null) {
                            divider2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (divider2 != null) {
                            divider2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    View artistHeader2 = trackInfoView.findViewById(R.id.album_heading);
                    View divider3 = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (artistHeader2 != null) {
                            artistHeader2.setVisibility(View.GONE);
                        }
                        if (divider3 != null) {
                            divider3.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeader2 != null) {
                            artistHeader2.setVisibility(View.VISIBLE);
                        }
                        if (divider3 != null) {
                            divider3.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View divider4 = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (divider4 != null) {
                            divider4.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (divider4 != null) {
                            divider4.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View divider1 = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (divider1 != null) {
                            divider1.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (divider1 != null) {
                            divider1.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View divider = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Scrolling is posted so it happens after the new text has
                                        // been laid out; scrolling earlier would be limited by the
                                        // old content height.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                // A lookup starts every time dialog 3 is prepared. Without an item,
                // Audio218233TrackInfoErrorTask is posted instead.
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    // A live stream is queried again only when isNewTrack says its uri differs
                    // from lastBadHtml; otherwise the dialog shows the title alone.
                    if (item.type.isLiveStream()) {
                        if (isNewTrack(item.uri)) {
                            gettingTrackInfoItem = item;
                            Audio218233StreamInfoListener listener = new Audio218233StreamInfoListener(this, item);
                            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] {item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        Audio218233TagsListener listener = new Audio218233TagsListener(this, item);
                        // Asset paths are joined with the playlist folder when one is set. If the
                        // asset cannot be opened, the task is dropped and the basic item info is
                        // posted instead.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String urlstr = item.uri;
                                String path = playlist != null ? playlist.folder : null;
                                if ( path != null && !"".equals(path)) {
                                    urlstr = path + "/" + urlstr;
                                }
                                assetTask.execute(new AssetFileDescriptor[] {Audio218233.this.getAssets().openFd(urlstr)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio218233ShowItemInfoTask(this, item));
                                }
                            }
                        } else {
                            // Any item that is neither a live stream nor an asset has its metadata
                            // read from its uri.
                            FileMetadataTask fileTask = new FileMetadataTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio218233TrackInfoErrorTask(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entries that match the stored modes; an unexpected shuffle value ticks
        // shuffle on, and an unexpected repeat value ticks repeat off.
        MenuItem mi;
        mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu shuffleMenu = mi.getSubMenu();
            if (shuffleMenu != null) {
                int res;
                Playlist.ShuffleMode mode = getShuffleMode();
                switch (mode) {
                    case SEQUENTIAL: {
                        res = R.id.shuffle_mode_off;
                        break;
                    }
                    default:
                    case SHUFFLE: {
                        res = R.id.shuffle_mode_on;
                        break;
                    }
                }
                mi = shuffleMenu.findItem(res);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu repeatMenu = mi.getSubMenu();
            if (repeatMenu != null) {
                int res;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        res = R.id.repeat_mode_off;
                        break;
                    }
                    case ALL_TRACKS: {
                        res = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        res = R.id.repeat_mode_single;
                        break;
                    }
                    default: {
                        res = R.id.repeat_mode_off;
                        break;
                    }
                }
                mi = repeatMenu.findItem(res);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 map to ringtone, notification and alarm and use the position stored in
        // pendingPermissionType. The pending pair is cleared afterwards whether the permission was
        // granted, denied or belonged to another request.
        switch(requestCode) {
            case 1:
            case 2:
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int type;

                    switch(requestCode) {
                        case 1: {
                            type = RingtoneManager.TYPE_RINGTONE;
                            break;
                        }
                        case 2: {
                            type = RingtoneManager.TYPE_NOTIFICATION;
                            break;
                        }
                        default:
                        case 3: {
                            type = RingtoneManager.TYPE_ALARM;
                            break;
                        }
                    }

                    setAsSound(pendingPermissionType, type);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        // For expandable lists, the manager's status is read again on return. An EXPANDED status
        // triggers a new expansion, and a SAVED status reloads the saved file with a one-day max
        // age.
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio218233_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is reset in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate reads back. The scroll offset is captured only while the
        // info dialog is showing; otherwise the last value stays in the field and is not written.
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionRequest", pendingPermissionRequest);
        outState.putInt("PendingPermissionArg", pendingPermissionType);
    }

    @Override
    protected void onStart() {
        // Binds with the START action unless a bind is already pending. Each receiver is
        // registered only while its field is null, and onStop clears the fields, so every start
        // registers afresh. updateSeekBar then refreshes the controls in case the service is
        // already bound.
        super.onStart();

        // playerType is refreshed from PodcastPreferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent playerIntent = new Intent("com.mivorio.dev540217.app696617.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696617.Audio218233.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218233.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218233.PlaylistManager.broadcast.ERROR");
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
        // Saves an expandable list unless the manager is already saving or expanding, cancels the
        // cache pass, unbinds and unregisters. The cached title and seek bar views are dropped so
        // the next start looks them up again.
        super.onStop();

        if (playlistIsExpandable) {
            if (!Audio218233_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(playerServiceConnection);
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

        titleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a pending progress request is not replayed after
        // a stop.
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int themecolor) {
        // A colour of -1 leaves the bar background unchanged. themecolor goes to applyColorTheme,
        // where -1 means the theme's default text colour.
        if (color != -1) {
            toolbarSwatchColor = color;
            LinearLayout controlView = (LinearLayout)findViewById(R.id.music_controls);
            if (controlView != null) {
                controlView.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyColorTheme(themecolor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The max age travels as the MAX_AGE_MILLISECS extra; callers pass 0 or 86400000 (one day in
     * milliseconds).
     */
    private void startPlaylistLoad(final long cacheMillisecs) {
        final String filename = "Audio218233_playlist.json";
        Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218233.PlaylistManager.action.LOAD", null, this, Audio218233_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMillisecs);
        startService(intent);
    }

    /**
     * The track info helpers clear the values before they fill them.
     */
    void resetTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * New values are shown from the top, as showTrackInfo does; onPrepareDialog writes them into
     * the views.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Dismisses the progress dialog shown while the track info loads.
     */
    void dismissTrackInfoProgress() {
        removeDialog(3);
    }

    /**
     * Clears the task and pending item at once and then posts the rest, so a lookup callback from
     * any thread ends up on the main thread. There it removes the wait dialog, fills the fields
     * and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    // The empty result is recognised by identity with TrackInfo2.empty(), which
                    // shows the item title alone.
                    if (result == null || result == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A stream result puts its song title below the item title after a blank
                        // line and builds a stats block of online status, current and unique
                        // listeners, peak, maximum and bitrate.
                        String sep = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append(result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        sb.append(sep).append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                        sb.append(sep).append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        sb.append(sep).append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        sb.append(sep).append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }

                    // Artist, album and year are cleared and the description comes from the item;
                    // the scroll offset returns to the top for the new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewTrack(item.uri);
                }
            });
        }
    }
}
