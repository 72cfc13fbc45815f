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
 * Acts as its own click listener for the panel buttons and as the track-click and
 * track-context-menu listener of the PlaylistAdapter; refreshAdapter passes this activity to the
 * adapter's constructor.
 */
public class Audio218249 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Group ids for track context-menu entries. Each entry is added with the track's playlist
     * index as its item id, so onContextItemSelected reads the action from getGroupId and the
     * track from getItemId.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    /**
     * DOWNLOAD_AND_PLAY and DOWNLOAD differ only in the autoplay flag sent to the cache service;
     * CANCEL_DOWNLOAD needs the bound cache service.
     */
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;

    /**
     * Playback and delete groups handled in onContextItemSelected; PAUSE and STOP act on the
     * service only when it holds this playlist and the chosen index is its current track.
     */
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_RESUME = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    /**
     * Managed dialog id for the indeterminate progress dialog shown while track metadata is read;
     * the track-info dialog itself is shown, removed and created under id 2.
     */
    private static final int GET_METADATA_DIALOG = 3;

    /**
     * Permission request codes that also choose the sound type: handleStoragePermission and
     * onRequestPermissionsResult map 1, 2 and 3 to RingtoneManager TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int REQUEST_WRITE_RINGTONE = 1;
    private static final int REQUEST_WRITE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_ALARM = 3;

    /**
     * Activity result code for the system write-settings screen; onActivityResult resumes the
     * remembered ringtone request when that screen returns.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.NavigationHelper helper = new MivorioActivity.NavigationHelper();

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's
     * instance, and PlaylistManagerReceiver with a loaded or expanded one, so code must read the
     * field afresh rather than keep an old reference.
     */
    private Playlist playlist;

    /**
     * Cached after the first lookup; updatePlayPauseButtons keeps one of the two visible and the
     * other gone.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Looked up again on each updateSeekBar call and set to null in onStop, so code that checks it
     * for null skips seek updates while stopped.
     */
    private SeekBar seekBar;
    /**
     * Set to null in onStop and in playTrackAt; updateSeekBar treats null as a sign that the title
     * must be read from the service again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Passed to ResourceUtils.getAppName when the share text falls back to the app name.
     */
    int defaultIconRes = -1;
    /**
     * Last text given to setTrackTitle; it is saved across recreation and compared with
     * R.string.no_track to decide whether a stop or a text change may blank the title.
     */
    private String statusText;

    /**
     * Refresh item from the options menu, or null before the menu is built or when the item was
     * removed; showRefreshAction expands its action view as a busy indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh indicator was requested before the menu existed; onCreateOptionsMenu
     * then shows the indicator once it has found refreshMenuItem.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the menu; onCreate sets it from the expandable
     * check.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog (id 2) is up; its OK and cancel handlers clear it, and
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown in the track-info dialog, kept in fields so they survive recreation through
     * onSaveInstanceState and are copied into the view on each showing.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view; it is saved while the dialog is showing and
     * reapplied by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Root view of the track-info dialog, created in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Background lookup for the selected track; cancelled by the progress dialog's cancel listener
     * and in onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Track whose info is being looked up. It is saved under GettingTrackInfo, so after recreation
     * the restored progress dialog's onPrepareDialog can start the lookup again.
     */
    AudioItem pendingItem;
    /**
     * Stream uri compared by hasNewHtml; a live stream whose uri equals it is shown without a
     * stream query. Volatile, so a write made on another thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Whether the resource arrays describe a playlist that goes through the playlist manager; it
     * decides loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshAdapter or onServiceConnected starts track 0 and then clears it; onCreate
     * resets it to false.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;

    /**
     * Request code and track index kept across the write-settings screen and the permission
     * prompt; -1 in either means nothing is waiting. pendingRingtoneType holds the track index,
     * and the sound type is chosen from pendingRequestCode.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new hint replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    // Cached colors.
    private int toolbarColor;
    /**
     * Starting value until applyThemeColors assigns one; it stays in place when the theme color
     * passed is -1 and no toolbar theme attribute resolves.
     */
    private int primaryColor = -536870913;
    /**
     * applyThemeColors resets it to primaryColor and then derives it from the toolbar theme when
     * one resolves; inactive shuffle and repeat indicators use it.
     */
    private int secondaryColor = -536870913;

    /**
     * Set in onServiceConnected from the binder and set to null in onDestroy, not on unbind, so it
     * can stay non-null after onStop; every use checks it for null.
     */
    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and an unbind or disconnect.
     * serviceBindRequested covers the gap after bindService, so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Gate the matching entries in onCreateTrackContextMenu and the matching actions in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Cache service reached through cacheServiceConnection; while it is null, delete and download
     * go through startService intents instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PendingCacheTask cacheMonitor;

    /**
     * Each is null whenever it is unregistered; onStart registers each one once and onStop
     * unregisters it and clears the field.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheUpdateTask cacheTask;

    /**
     * Flipped on each blink tick; because it starts false, the first tick hides the elapsed time.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread; dialog work from metadata results is posted to
     * it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    //region Lifecycle methods.
    @Override
    protected void setContentView() {
        // Set the content of the activity. The actual content is defined in
        // the layout file specified by the given resource ID.

        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the player panel and the list, restores state saved by onSaveInstanceState, then
     * gets the playlist: through the playlist manager when the resources mark it expandable, or
     * built directly from the resource arrays otherwise. When the manager is already busy, the
     * playlist arrives later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the title of the activity.
        setToolbarTitle(R.string.Audio218249_activity_title);

        View musicControlsView = null;

        int idMusicControls = R.id.music_controls;

        // Inflate the music controls into the layout stub.
        ViewStub mediaControlsStub = (ViewStub) findViewById(idMusicControls);
        if(mediaControlsStub != null) {
            // Inflate the panel from the style.
            mediaControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in the music_controls layout instead
            // of taking an id from the stub.
            mediaControlsStub.setInflatedId(View.NO_ID);
            musicControlsView = mediaControlsStub.inflate();
            if (musicControlsView == null) {
                // Failed. Hide the panel.
                mediaControlsStub.setVisibility(View.GONE);
            }
        }

        // If the play button has not already been found, get the button from the view.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // If the button is present, attach a click listener.
        if(playButton != null) {
            // One listener serves all panel buttons; onClick tells them apart by view id.
            playButton.setOnClickListener(this);
        }

        // Similarly, if the pause button has not already been found, get the button from
        // the view.
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        // Once again, attach a click listener to the pause button.
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Attach click listeners to the previous and next buttons if present.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Find the RecyclerView.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its contents, so adapter changes do not
        // force it to remeasure itself.
        recycler.setHasFixedSize(true);
        // Use a simple LinearLayoutManager to anchor the adapter.
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Records that a metadata lookup was under way before recreation; it makes the playlist
        // load below pass a max age of 0.
        boolean askedForInfo = false;

        // Restore the saved state.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys read here must match those written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // If we're already getting metadata for a track, restore the relevant item.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) {
                askedForInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because the key is written only when the dialog was showing with its
            // scroll view present.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also finds titleView, so updateSeekBar
            // later skips reading the title from the service.
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Both default to -1, meaning no ringtone request is waiting.
            pendingRequestCode = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingRingtoneType = savedInstanceState.getInt("PendingPermissionArg", -1);
        }
        pendingRefresh = false;

        // Attempt to load the playlist unless the playlist manager is already busy with it.
        if (!Audio218249_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist resource values may or may not have changed. Check them.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio218249_track_types, R.array.Audio218249_track_files);

            // Expandable playlists are loaded by the manager service, and the answer is a
            // broadcast handled by PlaylistManagerReceiver. The normal max age is 24 * 60 * 60 *
            // 1000 = 86,400,000 ms.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Get the playlist if possible.
                long ageInMilliseconds = 24 * 60 * 60 * 1000; // 24 hours.

                // If we're showing or getting track info, expire the playlist immediately.
                if(showingTrackInfo || askedForInfo) {
                    ageInMilliseconds = 0;
                }

                // Replace the playlist.
                loadPlaylist(ageInMilliseconds);
            } else {
                // Build the playlist directly from the resources.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // expandPlaylist sets the same id string, so playlists built either way carry one
                // id.
                playlistExpander.id = "Audio218249/playlist_696617_540217_218249";
                playlistExpander = playlistExpander.fromResources(this,
                        R.array.Audio218249_track_files,
                        R.array.Audio218249_track_titles,
                        R.array.Audio218249_track_descriptions,
                        R.array.Audio218249_track_types);
                // Modes come from saved preferences rather than from the resources, so a rebuilt
                // list keeps the user's shuffle and repeat choice.
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = getClass().getName();
                // refreshAdapter creates the list adapter on first use and scrolls to the saved
                // list position.
                playlist = playlistExpander.build();
                refreshAdapter();
            }
        } else {
            // Try to set playlist expandable flag.
            if(savedInstanceState == null) {
                // Only on a fresh start; after recreation the restored flags are kept while the
                // manager is busy.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio218249_track_types, R.array.Audio218249_track_files);
                needRefreshAction = playlistExpandable;
            }

            if(Audio218249_PlaylistManager.isExpanding(this)) {
                // The menu is not built yet at this point, so showRefreshAction only sets
                // startProgressWhenReady and onCreateOptionsMenu shows the indicator later.
                showRefreshAction();
            }
        }

        // Let the volume keys control the media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach the ads.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Determine what the current screen orientation is so that we can later detect a
        // change.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply initial theme colors.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are refreshed on return. EXPANDED triggers a new
        // expansion, SAVED a reload, and any other status leaves the playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            // Expand the playlist again, or reload the saved one.
            PlaylistStatus status = Audio218249_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Refresh the playlist.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // The same 24-hour limit (86,400,000 ms) as in onCreate.
                long ageInMilliseconds = 24 * 60 * 60 * 1000;
                loadPlaylist(ageInMilliseconds);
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
    protected void onPause() {
        super.onPause();
        // Saves the list position and the playlist's state and current track while the views still
        // exist.
        savePreferences();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // If we've asked for track info, save the parcelable item of which we're getting info.
        if (pendingItem != null) {
            // Saved so that onCreate can restore it and the restored progress dialog's
            // onPrepareDialog can restart the lookup.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save scroll in dialog.
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live view only while the dialog is shown;
            // otherwise the key is not written and onCreate falls back to 0.
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingPermissionRequest", pendingRequestCode);
        savedInstanceState.putInt("PendingPermissionArg", pendingRingtoneType);
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Binds at most once per start: serviceBindRequested stays set until onStop unbinds, even
        // before onServiceConnected has run.
        if(!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent= new Intent("com.mivorio.dev540217.app696617.audio.action.START", null, this,
                    AudioService.class);
            // PLAYER_TYPE 0 is sent here and again with each play intent from onClick.
            serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for service broadcasts if necessary.
        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696617.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        // Watch for the return of the SetRingtoneService.
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            // Result broadcasts from SetRingtoneService, which setAsRingtone starts.
            filter.addAction("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app696617.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Watch for playlist manager messages.
        if(playlistReceiver == null) {
            // Actions from Audio218249_PlaylistManager answering loadPlaylist, savePlaylist and
            // expandPlaylist.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev540217.app696617.Audio218249.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218249.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218249.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218249.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // While audioService is still null on a first start, this disables the seek bar;
        // onServiceConnected calls updateSeekBar again once bound.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Hands the playlist to the manager for saving unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio218249_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // Cancelling with interruption lets the task's loops end early through their
            // isCancelled checks.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when only requested, since bindService was already called; clearing both
        // flags lets the next onStart bind again.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forces fresh lookups: setTrackTitle finds titleView again and updateSeekBar finds the
        // seek bar again, and a null titleView also makes updateSeekBar read the title from the
        // service.
        titleView = null;
        seekBar = null;

        // Collapses the refresh indicator and clears startProgressWhenReady, so the indicator is
        // not shown again on return by itself.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling here keeps a finished lookup from reporting to a destroyed activity; the
        // pending item is dropped as well.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        // onStop leaves the blink timer alone, so apart from stopBlinking it is stopped only here.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int themeColor) {
        // -1 means no swatch color, and the panel keeps its existing background.
        if(color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // The theme color is applied even without a swatch color; -1 falls back to the toolbar
        // theme inside applyThemeColors.
        applyThemeColors(themeColor);
    }

    /**
     * Colors the panel: play, pause, previous, next, the title and both times get primaryColor,
     * while the shuffle and repeat indicators get secondaryColor. With themeColor -1 the primary
     * color comes from the toolbar theme's primary text color; with no toolbar theme attribute
     * either, primaryColor keeps its previous value.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            // Try to set default colors from the toolbars style.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                primaryColor = ThemeUtils.getPrimaryTextColor(toolbarContext);
            }
        } else {
            primaryColor = themeColor;
        }

        // Fallback when no toolbar theme resolves: the secondary color simply equals the primary
        // one.
        secondaryColor = primaryColor;

        // Form secondary color, which is calculated from the current primary color.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            // Derived from the current primary color, so it must be computed after primaryColor is
            // settled above.
            secondaryColor = ThemeUtils.getSecondaryTextColor(toolbarContext, primaryColor);
        }

        // Apply the theme colors.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators start in the secondary color here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to primaryColor for active modes.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    //endregion

    //region Options menus.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu to add items to the app bar.

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shown, share is forced onto the app bar with its icon; otherwise it is removed from
        // the menu.
        if(shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeps a handle to the refresh item so showRefreshAction can expand its action view; a
        // request made before the menu existed is carried out now.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Null tells showRefreshAction to only set startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the menu items that match the current shuffle and repeat modes.

        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                // Modes come from saved preferences rather than from the playlist, so the menu
                // matches what setPlaylistMode and setRepeatMode stored. Any mode other than
                // SEQUENTIAL checks shuffle_mode_on.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleModeSubMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                // Example: REPEAT_MODE stored as ONE_TRACK checks repeat_mode_single; a value not
                // listed checks repeat_mode_off.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = repeatModeSubMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not matched below, and the shuffle items, which leave handled false, also go on to
        // super.onOptionsItemSelected.
        boolean handled = false;

        switch(item.getItemId()) {
            case R.id.stop:
                if(audioService != null) {
                    // The intent is built from the service's own action string and class, so the
                    // stop reaches the same service.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // Saves the list position first, then asks the manager to rebuild the playlist;
                // the refresh indicator stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING
                // broadcast arrives.
                savePreferences();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Share what is playing.
            case R.id.share:
                // Get the track title and file name if possible.
                String nowPlaying = "";
                // Prefers what the service is playing: its now-playing text, unless empty or the
                // no_track placeholder, wrapped in listening_to, then a space and the uri when the
                // item allows showing it.
                if(audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    // Get the file name if possible.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.showsUri()) {
                        if(nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Just in case there's no track title, put up the name of the app.
                if(nowPlaying.length() == 0) {
                    // The fallback names the app, so the share intent never carries empty text.
                    String appName = ResourceUtils.getAppName(this, defaultIconRes);
                    nowPlaying = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // Toggle shuffle mode on.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                // Toggle shuffle mode off.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                // Set "repeat all tracks" mode if possible.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                // Set "repeat single track mode" if possible.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // This entry always answers with the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index given to menu.add in onCreateTrackContextMenu; -1 is not
        // a track and goes to super.
        int index = item.getItemId();
        if(index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUP_DELETE:
                // Deletes the cached copy through the bound cache service, or by starting
                // AudioCacheService with a DELETE intent when it is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            // Pause only the service's current track: the service must hold this playlist and
            // index must be its current one.
            case CONTEXT_MENU_GROUP_PAUSE:
                // Make sure we can pause the selected track -- it must be selected and playing or paused.
                if(audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index))) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_MENU_GROUP_STOP:
                if(audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index))) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // PLAY and RESUME both start the track at index through playTrackAt.
            case CONTEXT_MENU_GROUP_PLAY:
                playTrackAt(index);
                eventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_GROUP_RESUME:
                playTrackAt(index);
                eventName();
                getActivityTitleForAnalytics();
                break;

            // Ringtone, alarm and notification follow one path: if system settings can be written,
            // go on to the storage permission; otherwise first ask for the write-settings screen,
            // remembering the request for onActivityResult.
            case CONTEXT_MENU_GROUP_RINGTONE:
                if(ringtoneEnabled) {
                    if(canWriteSettings()) {
                        handleStoragePermission(REQUEST_WRITE_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_RINGTONE, index);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ALARM:
                if(alarmEnabled) {
                    if(canWriteSettings()) {
                        handleStoragePermission(REQUEST_WRITE_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_ALARM, index);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if(notificationEnabled) {
                    if(canWriteSettings()) {
                        handleStoragePermission(REQUEST_WRITE_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_NOTIFICATION, index);
                    }
                }
                break;

            // Shares text for the chosen track rather than the playing one, with the app-name
            // fallback when buildNowPlayingText returns empty.
            case CONTEXT_MENU_GROUP_SHARE:
                if(shareEnabled) {
                    // Put up a share dialog for the selected item. First form the message.
                    String extraText;
                    Intent intent = null;
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null) {
                            extraText = buildNowPlayingText(audioItem);
                            if(extraText.length() == 0) {
                                String appName = ResourceUtils.getAppName(this, defaultIconRes);
                                extraText = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, extraText);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null) {
                        // Start the share activity.
                        startActivity(intent);
                    }
                }
                break;

            // Records the track and opens the progress dialog; onPrepareDialog for
            // GET_METADATA_DIALOG starts the actual lookup.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Show the progress dialog; the metadata is fetched when it is prepared.
                        pendingItem = audioItem;
                        showDialog(GET_METADATA_DIALOG);
                    }
                }
                break;

            // Downloads are offered only for downloadable, non-live items; the third argument to
            // download and the AUTOPLAY extra are false here and true for DOWNLOAD_AND_PLAY.
            case CONTEXT_MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Cancelling needs the bound cache service; unlike delete and download there is no
            // intent fallback.
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Rewind seeks the service to 0 when the track is current in it and resets the cached
            // progress for the track's uri when the cache service is bound. The list is redrawn
            // only if one of these happened.
            case CONTEXT_MENU_GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    // Set the position to zero and update the list.
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every matched group reports the item as handled, even if nothing was done for lack of a
        // playlist or service.
        return true;
    }

    /**
     * Adds entries only for a valid index, each with that index as its item id. A null item still
     * gets a generic header and the sound entries, but no track-info entry; the ringtone entry
     * also needs telephony, which setAsRingtone requires as well.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative indexes are ignored; any other index starts that track.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            eventName();
            getActivityTitleForAnalytics();
        }
    }
    //endregion

    //region Back, startup, and no navigation or home indicator.
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio218249_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }
    //endregion

    //region Button clicks.
    @Override
    public void onClick(View v) {
        if(v == null) {
            return;
        }

        int id = v.getId();
        if(id == R.id.play) {
            // Play hands the service this playlist and starts at the list's current index, or at 0
            // without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
                startService(intent);

                eventName();
                getActivityTitleForAnalytics();
            }
        } else if(id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if(id == R.id.stop) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if(id == R.id.prev) {
            // When the service holds this playlist it changes tracks itself; otherwise only the
            // list's cursor moves and the rows are redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                // Force list update.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                // Force list update.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, with a toast naming
            // the new state.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // Turn shuffle mode on.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                // Turn shuffle mode off.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if(id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Each tap moves the repeat mode from OFF to ONE_TRACK, to ALL_TRACKS, and back to
            // OFF, with a matching toast.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }
    //endregion

    //region Start/stop/pause methods.
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". Without
        // a title the uri alone is used. A non-empty result goes through R.string.listening_to;
        // an empty one is returned as is.
        String metadata = "";

        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                // Get the track's metadata information if available
                String artist = item.artist;
                boolean hasArtist = (artist != null && artist.length() > 0);
                String album = item.album;
                boolean hasAlbum = (album != null && album.length() > 0);
                String year = item.year;
                boolean hasYear = (year != null && year.length() > 0);

                // More cases: artist "A" with album "B" gives "Song (A, B)"; album "B" with year
                // "1999" gives "Song (B, 1999)"; none of the three gives "Song".
                if(hasArtist || hasAlbum || hasYear) {
                    metadata = title + " (";
                    if(hasArtist) {
                        metadata += artist;
                        if(hasAlbum) {
                            metadata += ", " + album;
                        }
                        if(hasYear) {
                            metadata += ", " + year;
                        }
                    } else if(hasAlbum) {
                        metadata += album;
                        if(hasYear) {
                            metadata += ", " + year;
                        }
                    } else if(hasYear) {
                        metadata += year;
                    }
                    metadata += ")";
                } else {
                    metadata = title;
                }

                // Append a URL if desired.
                if(item.showsUri()) {
                    // A shown uri follows after one space, so "Song (A)" becomes "Song (A)", a
                    // space, then the uri.
                    if(metadata.length() > 0) {
                        metadata = metadata + " ";
                    }
                    metadata = metadata + item.uri;
                }
            } else {
                // Without a title the uri stands alone; with neither title nor uri the result is
                // empty.
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    metadata = item.uri;
                }
            }
        }

        return metadata.length() > 0 ? getString(R.string.listening_to, metadata) : "";
    }

    /**
     * Remembers the request and index, then asks the user to open the system write-settings
     * screen. Declining or cancelling clears the pending pair, while accepting leaves it for
     * onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Yes.
                    case DialogInterface.BUTTON_POSITIVE:
                        // Launch a new activity that asks for permission.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings page for the package it names.
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app696617"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    // No.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        // Show a dialog asking for permission.
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; cancelling with
     * back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the write-settings return is handled here; every result still reaches super.
        switch (requestCode) {
            // Returning from the write settings screen.
            case REQUEST_WRITE_SETTINGS:
                if(canWriteSettings()) {
                    // The settings screen returns no track, so the remembered pair supplies both
                    // the sound choice and the index.
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        handleStoragePermission(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The result carries only the request code, so the track index comes from pendingRingtoneType
     * stored by handleStoragePermission. The pending pair is cleared afterwards for every code,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_RINGTONE:
                // Example: REQUEST_WRITE_RINGTONE granted with pendingRingtoneType 4 sets track 4
                // as the ringtone; a denial or an empty result array does nothing.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_WRITE_NOTIFICATION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_WRITE_ALARM:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }
    //endregion

    //region Share methods.
    // Determine whether it's OK to try to write new ringtones, etc. From API 23 on this
    // needs the write settings permission.
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Below API 23 no special permission is needed, so the result stays true.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!Settings.System.canWrite(this)) {
                canWriteSettings = false;
            }
        }

        return canWriteSettings;
    }

    /**
     * Stores the request, then takes one of three paths. If storage permission is already granted,
     * the sound is set at once and the pair cleared; if it was denied before, an explanation
     * dialog is shown whose OK makes the system request; otherwise the system request is made
     * directly. Both request paths end in onRequestPermissionsResult.
     */
    private void handleStoragePermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;

        if(android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted. Should we show a rationale?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The user has previously denied the permission, so we should explain why the
                // permission is needed.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Yes.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode, which still equals requestCode unless
                                // another request replaced it while the dialog was up.
                                ActivityCompat.requestPermissions(Audio218249.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            // No.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                // Show a dialog asking for permission.
                showConfirmDialog(message, listener, cancelListener);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Already approved, so process the selected item.
            switch (requestCode) {
                // Maps the request code to a RingtoneManager type the same way
                // onRequestPermissionsResult does.
                case REQUEST_WRITE_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Names only the three RingtoneManager types used in this class, and throws
     * IllegalArgumentException for any other value, so callers must pass TYPE_ALARM,
     * TYPE_NOTIFICATION or TYPE_RINGTONE.
     */
    private String getTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony for the ringtone type, each failure showing a toast. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the type, and it reports back through
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int type) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if(audioItem != null) {
                    if(audioItem.type.isLiveStream()) {
                        String typeName = getTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // We can't set a ringtone on WiFi-only devices.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // This is not a live stream. Let the SetRingtoneService set it.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // having none.
        boolean hasTelephony = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }
    //endregion

    //region Utility methods.
    private void setCurrentTimeText(String time) {
        // Looked up once and cached; the blink timer and stopBlinking work only on this cached
        // view.
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String eventName() {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }
    //endregion

    //region AudioServiceReceiver class.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service holds this playlist, so playback started from
         * another screen does not move this panel.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(isPlayingThisPlaylist()) {
                if("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED".equals(action)) {
                    // Determine the new state.
                    String message = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlayerState name; Enum.valueOf throws for a
                    // missing or unknown one.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(message);
                    switch (playerState) {
                        case Playing:
                            // updateSeekBar also restarts the once-a-second progress poll and sets
                            // the buttons.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Preparing shows the pause button, takes the new title from the service
                        // and zeroes the progress before the track starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            break;

                        // Paused starts the blink; a later Playing, Preparing or Stopped state
                        // stops it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        case Stopped:
                            // Reset SeekBar and text views.
                            if(seekBar == null) {
                                // The seek bar may have been cleared in onStop, so it is looked up
                                // again.
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // Do not wipe out status text if there is none.
                            if(statusText == null || statusText.equals(getString(R.string.no_track))) {
                                // Nothing to do
                            } else {
                                // Example: a statusText of "Song" is blanked on stop, while a
                                // statusText equal to no_track is left in place.
                                setTrackTitle("");
                            }

                            break;

                        default:
                            break;
                    }

                    // Force list update.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    // Rows are redrawn after every state change so the list reflects the new
                    // state.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED".equals(action)) {
                    // Get the new progress and update the SeekBar and text view.
                    if(seekBar != null) {
                        // Progress shares units with getDuration, which updateSeekBar uses as the
                        // seek bar's maximum.
                        int newPosition = intent.getIntExtra("com.mivorio.dev540217.app696617.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        String positionText = TimeFormatter.format(newPosition);
                        setCurrentTimeText(positionText);
                    }
                } else if("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder; while the service is stopped
                    // and a real title is shown, new text is replaced with empty. Example:
                    // stopped, statusText "Song", message "Next" gives "".
                    if (message == null || message.length() == 0) {
                        message = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            message = "";
                        }
                    }
                    setTrackTitle(message);
                } else if("com.mivorio.dev540217.app696617.broadcast.ERROR".equals(action)) {
                    // Get and display just the error message.
                    String error = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.ERROR_MESSAGE");
                    // The error replaces the title and becomes statusText.
                    if(error != null) {
                        setTrackTitle(error);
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
    //endregion

    //region Helper methods.
    private void playTrackAt(final int index) {
        // Moves the list's cursor first, so the service receives the playlist already pointing at
        // index.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

        // The item is read from the adapter, which must be a PlaylistAdapter; nothing starts
        // without both an item and a service.
        AudioItem current = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (current != null && audioService != null) {
            // Hand the current playlist to the service before starting; it may be a shuffled one.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The TRACK_INDEX extra names the track to start.
            intent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", index);
            startService(intent);

            // Force UI update in updateSeekBar. Make sure we're bound to the service first.
            titleView = null;
            // When not yet bound, the play intent also serves for binding, and onServiceConnected
            // refreshes the seek bar; otherwise the refresh happens now.
            if(!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Creates the adapter on first use, passing this activity as context and listeners, or swaps
     * the new playlist into the existing one; then scrolls to the row savePreferences stored under
     * "listIndex".
     */
    private void refreshAdapter() {
        if(recycler != null) {
            // Update the UI adapter.
            if(recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218249));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll the list to the last saved position.
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if(sharedPreferences != null) {
                int listIndex = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Plays track 0 once when requested if the service is stopped, or paused on a
            // different playlist; a service paused on this playlist is left alone.
            if(pendingRefresh && (playlist != null) && (audioService != null)) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Asks the manager service to load the saved JSON file, passing ageInMilliseconds as the max
     * age; the answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long ageInMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218249.PlaylistManager.action.LOAD", null,
                this, Audio218249_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218249_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMilliseconds);
        startService(intent);
    }

    /**
     * Gate used by the receivers, buttons and seek bar: true only with a service reference and a
     * playlist that isSamePlaylist matches with the service's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True when the cache service is bound and a file exists at the path it gives for the uri.
     */
    private boolean isCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service when it holds this playlist,
     * and disables the seek bar otherwise.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Always set the seek bar's maximum to the duration. We may have a new song.
                if(audioService.hasTrack()) {
                    // The maximum is reset on each call because the track may have changed.
                    seekBar.setMax(audioService.getDuration());
                    if(titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set initial progress so the seek bar isn't displaying the wrong thing.
                    int currentTime = audioService.getPosition();
                    // A -1 from getPosition or getDuration is shown as 0:00.
                    if(currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if(totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        // Starts the progress poll; progressUpdater then reschedules itself while
                        // playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service, and only when it holds this playlist;
                        // the time label follows the thumb either way.
                        if(fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String progressText = TimeFormatter.format(progress);
                            setCurrentTimeText(progressText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Stores text in statusText even when no title view is found, so the text survives recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Polls the service once a second while it plays, moving the seek bar and the time label; it
     * stops rescheduling as soon as playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String positionText = TimeFormatter.format(position);
                    setCurrentTimeText(positionText);
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Toggles the elapsed time display while blinking.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setCurrentTimeText has looked up currentTimeView; after that,
            // ticks alternate hide, show, hide.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Stops the timer and makes the time visible again, so a stop during the hidden phase does not
     * leave it hidden; skipped while currentTimeView is unset.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }
    //endregion

    //region ServiceConnection for AudioService.
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the LocalService instance
            ServiceBinder binder = (ServiceBinder)service;
            // The service instance is read from the binder's serviceRef.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // First chance to sync the panel now that the service is known.
            updateSeekBar();

            // Blink the elapsed time while paused.
            AudioService.PlayerState state = audioService.getPlayerState();
            // Starts the blink again after rebinding, as a Paused broadcast would.
            if (state == AudioService.PlayerState.Paused && isPlayingThisPlaylist()) {
                startBlinking();
            }

            // Set or get initial playlist.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with an empty or missing list gets this playlist without starting; a
                // service already on this playlist wins, and its instance replaces ours in the
                // field and in the adapter.
                if(currentPlaylist == null || currentPlaylist.size() == 0) {
                    // Don't start playing at startup.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    // Use the current playlist because it may have been shuffled.
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // Autoplay if requested.
                if(pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Show the current shuffle and repeat states.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The indicators follow the saved modes, not the service's.
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, and uses
            // check the reference for null, not the flag.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Once bound, asks the cache service to use this screen's cache file.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.requestCache("Audio218249_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheMonitor = null;
        }
    };
    //endregion

    //region AudioCacheService caching methods.
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the activity's playlist and
         * services through it.
         */
        Audio218249 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // Reset the completion flag of items whose cached file can't be used, and sync the
            // cache state of each item with the service's playback state.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Example: with caching enabled and the file present, complete is kept; with
                // caching disabled or the file gone, complete is reset to false.
                boolean deleteUnused = CacheSettings.isCachingEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with an empty
                    // item instead of the playing one.
                    AudioItem audioItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each step, so the cancel from onStop ends it
                    // early.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String key = item.uri;

                            boolean currentNeedingStatusUpdate = item.matches(audioItem);
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.complete && !(deleteUnused && activity.isCachedFile(key))) {
                                    // Reset completion to false.
                                    activity.audioCacheService.setComplete(key, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, queued items that are downloadable and
                                // not live start downloading now.
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any item other than this
                                    // playlist's playing one is reset to STOPPED.
                                    if (!playingThisPlaylist || !currentNeedingStatusUpdate) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The playing item is marked STREAMING or PLAYING while the service
                            // plays, or PAUSED while it is paused; other service states leave the
                            // mark as it is.
                            if (playingThisPlaylist && currentNeedingStatusUpdate) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the completion check runs.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String key = item.uri;

                            if (activity.audioCacheService.hasItem(key)
                                    && activity.audioCacheService.getItem(key).complete
                                    && !(deleteUnused && activity.isCachedFile(key))) {
                                // Reset completion to false.
                                activity.audioCacheService.setComplete(key, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Return the changed flag as a boxed object.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // If we finished without being cancelled and have changed a cache item,
            // notify the list view adapter.
            Boolean changedResult = (Boolean) result;
            // The adapter is redrawn only when an item changed and the task was not cancelled.
            if (!isCancelled() && changedResult) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
    //endregion

    //region Update indicators and action buttons.
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ALL_TRACKS and ONE_TRACK use primaryColor with the repeat and repeat-one icons; OFF and
        // any other value use the plain repeat icon in secondaryColor. For ALL_TRACKS the second
        // filter replaces the first.
        ImageView repeatIndicatorImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorImage != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicatorImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicatorImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL and any unknown value set the shuffle icon in secondaryColor; SHUFFLE only
        // recolors and keeps the icon already set.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing flag counts only while the service holds this playlist, so playback from
        // another screen leaves the play button showing.
        playing = playing && isPlayingThisPlaylist();
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if (playing) {
                // Hide the play button.
                playButton.setVisibility(View.GONE);
            } else {
                // Show the play button.
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(playing) {
                // Show the pause button.
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                // Hide the pause button.
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the mode to the list and to the service's playlist, shuffling each when SHUFFLE,
     * updates the indicator, stores the mode under PLAYLIST_MODE and shows hint when it is
     * non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String hint) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's own list, which onServiceConnected may have made the same object as
        // playlist, receives the same mode.
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service's list too unless it matches the one shuffled above.
                if (playlist == null || !currentPlaylist.hasSameOrder(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }

        // Force indicator change.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity",
                Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after reads the new
                // value.
                editor.commit();
            }
        }

        if(hint != null && hint.length() > 0) {
            showToast(hint);
        }

    }

    private void showToast(String hint) {
        // Popup a hint if desired
        if(hint != null && hint.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(hint);
                toast.show();
            }
        }
    }

    /**
     * Sets the mode on the service and on the list, updates the indicator, stores the mode under
     * REPEAT_MODE and shows caption when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String caption) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Force indicator change.
        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity",
                Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(caption != null && caption.length() > 0) {
            showToast(caption);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity",
                Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            // valueOf never returns null and throws for an unknown stored name, so the fallbacks
            // below run only when no preferences object is returned; the stored default is
            // SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity",
                Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            // Same pattern as getShuffleMode, with OFF as the default.
            repeatMode = Playlist.RepeatMode.valueOf(
                    sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if(repeatMode == null) {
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
    //endregion

    //region Write preferences and playlist.
    private void savePreferences() {
        // Nothing to save before the list has been set up.
        if(layoutManager == null) {
            return;
        }

        int firstCompletelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1, meaning no row is fully visible, is stored as 0.
        if (firstCompletelyVisiblePosition == -1) {
            firstCompletelyVisiblePosition = 0;
        }

        // Save the list position and playback state.
        SharedPreferences sharedPreferences = Audio218249.this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Written to the activity's private preferences, where refreshAdapter reads
                // listIndex back; the modes live in the separate named file.
                editor.putInt("listIndex", firstCompletelyVisiblePosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218249.PlaylistManager.action.SAVE", null,
                this, Audio218249_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218249_playlist.json");
        // The playlist is handed over through a static field before the intent is sent, so the
        // manager finds it when handling SAVE.
        Audio218249_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    //endregion

    //region PlaylistManagerReceiver class.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean usedToBePlaying;

            // LOADED adopts the manager's playlist, keeps the saved modes over those in the file,
            // syncs it with the service, refreshes the list and saves it back. usedToBePlaying is
            // true when the service has no playlist or one matching the old list, so it is
            // computed before the field is replaced.
            if("com.mivorio.dev540217.app696617.Audio218249.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Determine whether the service was playing the playlist.
                usedToBePlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep the saved play modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist that has just been loaded.
                Playlist loadedPlaylist = Audio218249_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Handle any changes in the list and refresh the adapter.
                    applyPlaylist(playlist);
                    // applyPlaylist runs first so the list's current index matches the playing
                    // track before the adapter redraws.
                    refreshAdapter();

                    // Force UI change.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the loaded playlist.
                    savePlaylist();

                    // A service that had no playlist or this one is switched to the new instance.
                    if (usedToBePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // If we're playing and paused, blink the elapsed time.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if("com.mivorio.dev540217.app696617.Audio218249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt from the resources through
                // the manager.
                expandPlaylist();
            } else if("com.mivorio.dev540217.app696617.Audio218249.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if("com.mivorio.dev540217.app696617.Audio218249.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED mirrors LOADED but does not save here, since expandPlaylist asked the
                // manager to save after expanding; it also ends the refresh indicator.
                usedToBePlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Keep the saved play modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist that has just been expanded.
                Playlist expandedPlaylist = Audio218249_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshAdapter();

                    // Force UI change.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (usedToBePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if("com.mivorio.dev540217.app696617.Audio218249.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS");
                if(statusValue != null) {
                    // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING is
                    // acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Just get rid of the refresh indicator.
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }
    //endregion

    //region Playlist operations.
    private void applyPlaylist(Playlist playlist) {
        // Both callers have already stored the new list in the playlist field, so the equals check
        // below compares the service's list with the new one.
        if(audioService != null && playlist != null) {
            // We might just be reloading or expanding the playlist while already playing it.
            Playlist currentPlaylist = audioService.getPlaylist();
            if(currentPlaylist != null) {
                Playlist.checkState();
                // A service list equal to the new one needs no resync; a different playlist makes
                // the method return without handing the new list to the service.
                if(!currentPlaylist.equals(Audio218249.this.playlist)) {
                    // Leave the service alone unless it is playing a version of this playlist.
                    if(!currentPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // Resync the new playlist with the currently playing track.
                    int index = currentPlaylist.getCurrentIndex();

                    // If the current item in the playing playlist isn't the track being played,
                    // look the playing track up in the new playlist.
                    if(index == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Example: the service plays uri U but its list has no current index; U
                        // sits at 2 in the new list, found by indexOf or else by indexOfUri, so
                        // the new list's current index becomes 2.
                        AudioItem currentItem = audioService.getCurrentItem();

                        if(currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if(index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index not found in the new list leaves its current index unchanged.
                    if(playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a list, so savePreferences
                // stores it.
                playlist.playerState = audioService.getPlayerState();
            }

            // Reached when the service had no list, an equal list, or a version of this playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    private void expandPlaylist() {
        // Expand the playlist into a new file and save it, keeping the current
        // shuffle and repeat modes.

        Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218249.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio218249_PlaylistManager.class);
        // The expander carries only the id and modes here; the manager builds the tracks from the
        // resource ids below.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio218249/playlist_696617_540217_218249";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();

        Audio218249_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio218249_track_files);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio218249_track_titles);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio218249_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio218249_track_types);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218249_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the refresh indicator.
        showRefreshAction();
    }

    private void showRefreshAction() {
        // Show the refresh progress now, or once the menu item exists.
        if(refreshMenuItem != null) {
            // Expanding the action view serves as the busy indicator, and hideRefreshAction
            // collapses it.
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }
    //endregion

    //region Work With Track Info.
    /**
     * The track-info helpers end the lookup as showTrackInfo does: the task and pending item are
     * cleared, so onSaveInstanceState stops saving an item to look up again.
     */
    void clearTrackInfoLookup() {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * New track info is shown from its start, as showTrackInfo does.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * The track info dialog is made afresh by the showDialog that follows.
     */
    void removeTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Takes the lookup result and posts the dialog work to the main-thread handler, so it can be
     * called from any thread. The fields are set before showDialog(2), whose onPrepareDialog
     * copies them into the view.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        metadataTask = null;
        pendingItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the progress dialog.
                    Audio218249.this.removeDialog(GET_METADATA_DIALOG);

                    // Fill the audio track info string using a title, String resources, and the supplied variables.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // Example: item "Radio" and song "Tune" give "Radio", a blank line, then
                        // "Tune".
                        if(trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline, current and unique listeners, peak
                        // listeners, max listeners and bitrate.
                        trackInfoShoutcast = (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    // No metadata.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show the dialog; it resets the flag when dismissed.
                    showingTrackInfo = true;
                    // showDialog creates the dialog once and runs onPrepareDialog on each showing.
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }
    //endregion

    //region Dialogs.
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            // Track-info dialog; the inflated view is kept in trackInfoView for onPrepareDialog
            // and for saving the scroll.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this).setCancelable(true)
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
                        })
                        .create();
                break;
            }

            case GET_METADATA_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancel the metadata task when the dialog is cancelled.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only an active task is cancelled, and only then are the pending item
                        // cleared and the dialog removed.
                        if(metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            Audio218249.this.removeDialog(GET_METADATA_DIALOG);
                        }
                    }
                });

                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2:
                // Fills the view on each showing; each section's heading, line and text are shown
                // together only when its text is non-empty. Example: trackInfoArtist "" hides all
                // three artist views.
                if(showingTrackInfo && trackInfoView != null) {
                    // If there is a title, show it.

                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if(titleTextView != null) {
                        // An empty title shows the track_has_no_title text instead.
                        if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // If there is an artist, show it.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if(artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if(artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if(artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // If there is an album, show it.
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if(albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // If there is a year, show it.
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if(yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if(yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if(yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // If there is a Shoutcast listening level, show it.
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if(shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // If there is a description, show it.
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if(descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore scroll position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Posted so the scroll runs after the new text is laid out; it happens
                            // only when a description is shown.
                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case GET_METADATA_DIALOG:
                // Runs each time the progress dialog is shown, including when the activity
                // restores it after recreation, so a saved pendingItem restarts its lookup.
                AudioItem item = pendingItem;
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        // A live stream whose uri equals lastBadHtml skips the stream query and
                        // shows the dialog with empty info.
                        if(hasNewHtml(item.uri)) {
                            // Query the stream in the background; the progress dialog stays up until
                            // the task completes or is cancelled.
                            pendingItem = item;
                            ItemCallbacks.LoadListener listener = new Audio218249StreamInfoListener(this, item);
                            metadataTask = new ShoutcastInfoTask(listener);
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        // Read the file's metadata in the background.
                        pendingItem = item;
                        TrackInfoCallback listener = new Audio218249TagsListener(this, item);
                        // Assets are opened as file descriptors, with the playlist folder prefixed
                        // when set. Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                        if(item.isAsset()) {
                            metadataTask = new AssetInfoTask(listener);
                            try {
                                String uri = item.uri;
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    uri = playlist.folder + '/' + uri;
                                }
                                metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // On an open failure the lookup ends and the dialog shows only
                                // what the item itself holds.
                                metadataTask = null;
                                pendingItem = null;
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Dismiss the progress dialog.
                                            Audio218249.this.removeDialog(GET_METADATA_DIALOG);

                                            // Fill the audio track info from the item alone.
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            trackInfoShoutcast = "";
                                            resetTrackInfoScroll();

                                            // Show the dialog; it resets the flag when dismissed.
                                            showingTrackInfo = true;
                                            showDialog(2);

                                            hasNewHtml(item.uri);
                                        }
                                    });
                                }

                            }
                        } else {
                            // Non-asset items pass their uri to FileMetadataTask.
                            metadataTask = new FileMetadataTask(listener);
                            metadataTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With nothing to look up, the progress dialog is removed in a posted step
                    // that runs after this preparation returns.
                    if(handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio218249.this.removeDialog(GET_METADATA_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * False for null and for a uri equal to lastBadHtml; while lastBadHtml is null, any non-null
     * uri counts as new.
     */
    private boolean hasNewHtml(String html) {
        boolean hasNewHtml = html != null && !html.equals(lastBadHtml);
        return hasNewHtml;
    }
    //endregion

    //region SetRingtoneReceiver class.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.mivorio.dev540217.app696617.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    //endregion

    //region Other helper methods.
    @Override
    protected void onUserLeaveHint() {
        // Do nothing with it.
    }
    //endregion
}
