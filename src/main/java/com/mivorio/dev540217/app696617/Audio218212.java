/*
 * Runs a playlist screen that plays audio through a bound AudioService, lists the tracks in a
 * RecyclerView and shows a track info dialog for each track. onStart binds the service and
 * registers three broadcast receivers. onStop saves an expandable playlist, unbinds and
 * unregisters them. When the service connects, the activity's playlist is reconciled with the one
 * the service holds. Playlists come either from resource arrays built in onCreate or from
 * Audio218212_PlaylistManager, which is driven with LOAD, EXPAND and SAVE intents, answers through
 * PlaylistManagerReceiver and hands playlists over through its static current playlist. Shuffle
 * and repeat modes are kept in a shared preferences file and pushed to both the activity playlist
 * and the service playlist, while ringtone, notification and alarm requests carry pendingSoundType
 * and pendingTrackIndex through the write-settings and storage permission steps.
 */
package com.mivorio.dev540217.app696617;

import android.Manifest;
import android.app.AlarmManager;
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

public class Audio218212 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Binding callback for AudioService. If the service already holds a non-empty playlist that
     * isSamePlaylist accepts, the activity adopts the service's object so both sides share it. If
     * the service holds an unrelated playlist, it is left alone. If the service has no playlist or
     * an empty one, it is given the activity's playlist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Unwraps the service through ServiceBinder.serviceRef; a binder of any other type
            // would fail this cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The seek bar is refreshed before the playlists are reconciled; updateProgressUi only
            // disables it while isPlayingThisPlaylist is false.
            updateProgressUi();

            // Restarts the blinking time display when the service is paused on this activity's
            // playlist, so the paused look is restored on connect.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused && isPlayingThisPlaylist()) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service plays a different playlist, nothing in this branch runs and
                    // only the mode icons below are updated.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Update the activity playlist so code that uses it will behave properly
                        playlist = servicePlaylist;
                        // Resets startIndex and turns autostart off, the same pair set each time
                        // this activity hands the service a playlist.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by the activity's, so a
                    // later play command has tracks to play.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A requested refresh starts track 0 once both the playlist and the service are
                // known; the flag is cleared so this happens once.
                if (needsRefresh) {
                    playTrackAt(0);
                    needsRefresh = false;
                }
            }

            // Icons are redrawn after binding because getShuffleMode and getRepeatMode read the
            // shared preferences first and only then fall back to the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService; on connect it stores the service and loads the cache
     * file named below.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // A fixed file name, so every connection reads the same cache file.
            cacheService.loadCache("Audio218212_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The pending cache listener is dropped together with the connection.
            cacheListener = null;
        }
    };

    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Tint for the play, pause, prev and next buttons and the time labels; applyThemeColors
     * overwrites it from the toolbar theme or from a given text colour.
     */
    private int normalColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyThemeColors derives it
     * from the theme's secondary text colour.
     */
    private int dimColor = -536870913;

    /**
     * When true, the next point where both the playlist and the service are known starts track 0;
     * onServiceConnected and refreshPlaylistView each check it and clear it.
     */
    private boolean needsRefresh;
    /**
     * Playlist shown in the list; replaced by the service's copy on bind and by the manager's
     * current playlist on LOADED or EXPANDED.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioStateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceStarting marks a bindService call in flight, so onStart does not bind twice; onStop
     * unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These four flags decide which context-menu entries are offered and acted on; ringtone,
     * notification and alarm start false and share starts true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Chooses, in onCreateOptionsMenu, between pinning the share action to the toolbar and
     * removing it.
     */
    private boolean showShareAction = true;
    /**
     * Keeps the refresh menu item; set for expandable playlists and carried through saved state.
     */
    private boolean needsRefreshAction;
    /**
     * Records a refresh animation requested before the menu item existed; onCreateOptionsMenu
     * starts it once the item is found.
     */
    private boolean refreshPending;
    /**
     * Whether the track arrays describe a playlist that the manager must load or expand; saved and
     * restored with the instance state.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Visibility the blink runnable applies on its next tick; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Set when a configuration change retains the instance and cleared again on the next onPause.
     */
    private boolean retainedInstance;
    /**
     * Last text passed to setTrackTitleText. It is saved in the instance state and compared with
     * the no_track string to decide when the title is blanked.
     */
    private String statusText;
    /**
     * Created with the looper of the thread that builds the activity, so runnables posted by the
     * listeners run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    // Cache members
    private AudioCacheService cacheService;
    private PendingCacheTask cacheListener;
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;

    // RecyclerView members
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private static boolean firstRun = true;

    /**
     * Passed to ResourceUtils.getAppName when share text falls back to the app name.
     */
    int fallbackColorAttr = -1;

    // Navigation helper
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    // Track info stuff
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog; captured on save and reapplied through a post in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The title and the fields below are the text shown by dialog 2; a null or empty field hides
     * its heading, rule and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is up; its OK button and its cancel both clear it.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched for dialog 3; saved in state so a recreated activity still
     * knows which track the lookup was for.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task; cancelled when dialog 3 is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose status could not be read; volatile so a write on one thread is
     * seen on others. A live stream whose uri equals it skips the status fetch.
     */
    volatile String lastBadHtml;

    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm), which doubles as the permission
     * request code, and the track index waiting on a permission; -1 means nothing is pending.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Paints the controls bar with a palette colour unless the swatch is -1, then re-tints the
     * controls with the given text colour; a textColor of -1 makes applyThemeColors read the
     * toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(com.mivorio.dev540217.app696617.R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    private Toast toast = null;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Play hands the playlist to the service and starts it at the
     * playlist's current index. Prev and next move the service only when it holds this playlist,
     * and otherwise move the activity's own cursor and redraw the list. Shuffle toggles its mode
     * and repeat cycles through its modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == com.mivorio.dev540217.app696617.R.id.play) {
                if (audioService != null) {
                    // The playlist is set on the service before the intent is sent, so the play
                    // action finds it; a null playlist sends track index 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    // Player type 0 is sent with every play and start intent in this file.
                    serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == com.mivorio.dev540217.app696617.R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go to the service as intents, and only once the service is
                    // bound.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == com.mivorio.dev540217.app696617.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == com.mivorio.dev540217.app696617.R.id.prev) {
                // If the playlist is playing, the previous button
                // moves the track within the service
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    // When the track isn't playing, change the playlist itself
                    // so the next time the user presses the play button, we will play
                    // the updated track rather than the original track
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev540217.app696617.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == com.mivorio.dev540217.app696617.R.id.next) {
                // If the playlist is playing, the next button
                // moves the track within the service
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    // When the track isn't playing, change the playlist itself
                    // so the next time the user presses the play button, we will play
                    // the updated track rather than the original track
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev540217.app696617.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == com.mivorio.dev540217.app696617.R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the click switches it to
                // SEQUENTIAL.
                if  (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev540217.app696617.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev540217.app696617.R.string.audio_shuffle_is_off));
                }
            } else if (viewId == com.mivorio.dev540217.app696617.R.id.indicator_repeat) {
                // Each click moves to the next mode: OFF goes to ONE_TRACK, ONE_TRACK to
                // ALL_TRACKS, ALL_TRACKS back to OFF, and a toast names the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev540217.app696617.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev540217.app696617.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Inflates the controls, wires their buttons to onClick, sets up the list and restores the
     * dialog and permission state from a saved bundle. It then obtains the playlist. While the
     * manager is idle, an expandable playlist is requested through loadPlaylist and a fixed one is
     * built at once from four resource arrays. While the manager is busy, the playlist arrives
     * later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(com.mivorio.dev540217.app696617.R.string.Audio218212_activity_title);

        // setInflatedId(-1) leaves the inflated root with the id from its own layout instead of
        // renaming it.
        ViewStub musicControlsStub = (ViewStub) findViewById(com.mivorio.dev540217.app696617.R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(com.mivorio.dev540217.app696617.R.layout.music_controls);
            musicControlsStub.setInflatedId(-1);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up lazily here and in updatePlayPauseButtons, so whichever runs first
        // finds them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev540217.app696617.R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev540217.app696617.R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(com.mivorio.dev540217.app696617.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(com.mivorio.dev540217.app696617.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIcon = (ImageButton) findViewById(com.mivorio.dev540217.app696617.R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }

        ImageButton repeatIcon = (ImageButton) findViewById(com.mivorio.dev540217.app696617.R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }

        // The layout must contain the recycler id; the calls below use the view without a null
        // check.
        recyclerView = (RecyclerView) findViewById(com.mivorio.dev540217.app696617.R.id.recycler);
        // A fixed size lets the RecyclerView skip re-measuring itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the info dialog was up or a lookup was pending, which also changes the max age
        // passed to loadPlaylist below.
        boolean showingDialog;

        // Restore track info dialog from saved state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState, including
            // LastBad7Html as spelled.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showingDialog = pendingTrackItem != null || showingTrackInfo;

            // Saved state values
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0, because the scroll is only written while the info dialog is showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the title line; setTrackTitleText also stores the text back into
                // statusText.
                setTrackTitleText(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // A default of -1 means no ringtone, notification or alarm request was waiting on a
            // permission.
            pendingSoundType = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingPermissionArg", -1);
        } else {
            showingDialog = false;
        }

        // Reset on every create, so only later code can request an automatic start of track 0.
        needsRefresh = false;
        // Unless the manager is still loading or expanding, an expandable playlist is loaded
        // through the manager and a fixed one is built from the resource arrays.
        if (!Audio218212_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine if the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev540217.app696617.R.array.Audio218212_track_types, com.mivorio.dev540217.app696617.R.array.Audio218212_track_files);

            if (playlistExpandable) {
                // Expandable playlists get the refresh action. The max age passed to the manager
                // is AlarmManager.INTERVAL_DAY (86,400,000 ms) normally and 0L while a dialog is
                // being restored.
                needsRefreshAction = true;

                // Load the saved playlist, reloading it when it is older than a day
                loadPlaylist(!showingTrackInfo && !showingDialog ? AlarmManager.INTERVAL_DAY : 0L);
            } else {
                // A fixed playlist is built from the files, titles, descriptions and types arrays,
                // with the same id, source, modes and class name that expandPlaylist puts on its
                // expander.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio218212/playlist_696617_540217_218212";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, com.mivorio.dev540217.app696617.R.array.Audio218212_track_files, com.mivorio.dev540217.app696617.R.array.Audio218212_track_titles, com.mivorio.dev540217.app696617.R.array.Audio218212_track_descriptions, com.mivorio.dev540217.app696617.R.array.Audio218212_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                // The adapter is created or updated here, because no manager broadcast follows for
                // a fixed list.
                refreshPlaylistView();
            }
        } else {
            // With the manager busy, a fresh start still works out expandability; a recreated
            // activity keeps the values restored from the bundle.
            if (savedInstanceState == null) {
                // Determine if the playlist is expandable
                needsRefreshAction =
                    playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev540217.app696617.R.array.Audio218212_track_types, com.mivorio.dev540217.app696617.R.array.Audio218212_track_files);
            }
            // The refresh spinner is shown only while an expansion runs; a load in progress does
            // not show it.
            if (Audio218212_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(com.mivorio.dev540217.app696617.R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay is null-checked before its rotation is read.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Initial tinting comes from the toolbar theme, because -1 tells applyThemeColors not to
        // use a given colour.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs: id 2 shows the collected track info and id 3 is an
     * indeterminate progress dialog shown while a lookup runs. Cancelling id 3 cancels the task
     * and removes the dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and its scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev540217.app696617.R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing the dialog clear the flag, so a recreated
                                // activity does not treat it as showing.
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.mivorio.dev540217.app696617.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel getting track info
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is either pinned or removed. The refresh item is kept only when
     * needsRefreshAction is set, and its reference is stored so startRefreshAnimation and
     * stopRefreshAnimation can expand or collapse its action view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev540217.app696617.R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Shows a refresh that was started before the menu existed.
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels an unfinished info lookup and stops the blink timer so neither acts after the
     * activity is gone; the service reference is dropped as well.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Handles toolbar actions. Refresh saves the list position and starts an expansion. Share uses
     * the service's now-playing text and uri when it has a track, otherwise the playlist's current
     * item, and falls back to the app name. The shuffle entries leave handled false, so the base
     * class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case com.mivorio.dev540217.app696617.R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.mivorio.dev540217.app696617.R.id.share:
                // With a now-playing title "Song" and an item that shows its uri, the text becomes
                // listening_to("Song"), then a space, then the uri.
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null) {
                        // The no_track placeholder is never shared as a title.
                        if (title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            text = getString(com.mivorio.dev540217.app696617.R.string.listening_to, title);
                        }
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.showsUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    text = buildNowPlayingText(item1);
                }

                if (text.length() == 0) {
                    text = getString(com.mivorio.dev540217.app696617.R.string.listening_to, ResourceUtils.getAppName(this, fallbackColorAttr));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);
                handled = true;
                break;
            case com.mivorio.dev540217.app696617.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case com.mivorio.dev540217.app696617.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.mivorio.dev540217.app696617.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.mivorio.dev540217.app696617.R.id.repeat_mode_off:
                // The repeat entries act only when a playlist exists; otherwise they fall through
                // to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev540217.app696617.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev540217.app696617.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Shows the no_current_track message; the list is not scrolled.
            case com.mivorio.dev540217.app696617.R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and the playback cursor on every pause, so refreshPlaylistView can
     * scroll back to the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainedInstance = false;
    }

    /**
     * For id 2, fills the info view from the trackInfo fields each time it is shown. The title
     * falls back to track_has_no_title, and artist, album, year, status and description each show
     * their heading, rule and text only when non-empty. For id 3, starts the lookup for
     * pendingTrackItem: a stream's status page, an asset's tags or a file's tags.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView textView = (TextView) trackInfoView.findViewById(com.mivorio.dev540217.app696617.R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View heading = trackInfoView.findViewById(com.mivorio.dev540217.app696617.R.id.artist_heading);
                View line = trackInfoView.findViewById(com.mivorio.dev540217.app696617.R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(com.mivorio.dev540217.app696617.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(com.mivorio.dev540217.app696617.R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(com.mivorio.dev540217.app696617.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(com.mivorio.dev540217.app696617.R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(com.mivorio.dev540217.app696617.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(com.mivorio.dev540217.app696617.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                heading = trackInfoView.findViewById(com.mivorio.dev540217.app696617.R.id.description_heading);
                line = trackInfoView.findViewById(com.mivorio.dev540217.app696617.R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(com.mivorio.dev540217.app696617.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll is applied in a post, because the ScrollView has not
                        // laid out its new text when this runs.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream that failed last time skips the network read: with a uri equal to
                    // lastBadHtml it goes straight to showTrackInfo with TrackInfo2.empty().
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingTrackItem = item;
                        ShoutcastInfoListener listener = new ShoutcastInfoListener(item);
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = shoutcastTask;
                        // The task keeps the stream uri and reports to the listener, which calls
                        // showTrackInfo.
                        shoutcastTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackMetadataListener listener = new TrackMetadataListener(item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String from = item.uri;
                            // With folder "audio" and uri "a.mp3" the asset path is "audio/a.mp3";
                            // a null or empty folder leaves the uri as it is.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                from = folder + "/" + from;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a file descriptor, which leads to the fallback below.
                            AssetFileDescriptor afd = getAssets().openFd(from);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException ex) {
                            ex.printStackTrace();

                            // The task and pending item are dropped, and the fallback is posted so
                            // it runs after this preparation has finished.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Show what is known without the file's tags
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // Dialog 3 with nothing to fetch removes itself, deferred by a post until after it
                // has been prepared.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Before each menu display, checks the submenu entries that match the stored shuffle and
     * repeat modes; an unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(com.mivorio.dev540217.app696617.R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                item = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? com.mivorio.dev540217.app696617.R.id.shuffle_mode_off
                        : com.mivorio.dev540217.app696617.R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(com.mivorio.dev540217.app696617.R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF:
                        id = com.mivorio.dev540217.app696617.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = com.mivorio.dev540217.app696617.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = com.mivorio.dev540217.app696617.R.id.repeat_mode_all;
                        break;
                    default:
                        id = com.mivorio.dev540217.app696617.R.id.repeat_mode_off;
                        break;
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 match the sound types that requestStoragePermission uses; a granted
     * result sets the pending track as ringtone, notification or alarm sound. The pending pair is
     * cleared afterwards whatever the outcome, including for codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to a stopped screen with an expandable playlist, refreshes the ad and asks the
     * manager again: an expanded playlist is expanded once more, and a saved one is loaded with a
     * one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio218212_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Reexpand the playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Update the saved playlist
                loadPlaylist(AlarmManager.INTERVAL_DAY);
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

    /**
     * Marks the instance as retained for a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every value that onCreate reads back. The scroll offset is taken from the live dialog
     * only while it is showing; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved so a recreated activity still knows which track dialog 3 was
        // fetching.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionRequest", pendingSoundType);
        outState.putInt("PendingPermissionArg", pendingTrackIndex);
    }

    /**
     * Binds the audio service with BIND_AUTO_CREATE unless a bind is done or in flight, and
     * registers each of the three receivers not yet registered. onStop releases each of them, so
     * the two methods must stay balanced.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            // The START action only rides on the binding intent; bindService does not pass it to
            // onStartCommand.
            Intent serviceIntent = new Intent("com.mivorio.dev540217.app696617.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioStateReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and error,
            // all handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696617.broadcast.ERROR");
            // With CATEGORY_DEFAULT in the filter, broadcasts that carry that category still
            // match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                registerReceiver(audioStateReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Ringtone service results: the sound was set, or an error occurred.
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app696617.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Manager replies for loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696617.Audio218212.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218212.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218212.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Syncs the seek bar with whatever the service is doing when the screen becomes visible.
        updateProgressUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop only when the manager is not saving or
        // expanding.
        if (playlistExpandable && !Audio218212_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the current playlist to a file
            savePlaylist();
        }

        // A cache refresh still running is cancelled; its onPostExecute checks isCancelled and
        // then leaves the list alone.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinding when only serviceStarting is set still pairs with the earlier bindService
        // call.
        if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioStateReceiver != null) {
            unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped, so the next updateProgressUi finds them again; a null
        // trackTitleView also lets updateProgressUi rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh view and clears refreshPending, so no animation is pending across
        // the stop.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Layout that the base activity inflates through this hook.
        setContentView(com.mivorio.dev540217.app696617.R.layout.audio_main);
    }

    /**
     * Sets normalColor from the given colour, or from the toolbar theme's primary text colour when
     * -1 is passed; if the theme attribute does not resolve, normalColor keeps its previous value.
     * It then derives dimColor and tints the buttons and labels. Shuffle and repeat get dimColor
     * until updateShuffleIcon or updateRepeatIcon re-tint them.
     */
    private void applyThemeColors(int textColorAttr) {
        if (textColorAttr == -1) {
            int resId = ThemeUtils.resolveResourceId(this, com.mivorio.dev540217.app696617.R.attr.toolbar_theme);
            if (resId != 0) {
                normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            normalColor = textColorAttr;
        }

        // dimColor equals normalColor when the theme attribute is missing.
        dimColor = normalColor;
        int resId = ThemeUtils.resolveResourceId(this, com.mivorio.dev540217.app696617.R.attr.toolbar_theme);
        if (resId != 0) {
            dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), normalColor);
        }

        ImageView imageView = (ImageView) findViewById(com.mivorio.dev540217.app696617.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(com.mivorio.dev540217.app696617.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the label if it was hidden and hides it if it was shown. Nothing
            // happens until setCurrentTimeText has cached the view.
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

    /**
     * Builds share text for one track. With no title the uri alone is used. Otherwise the title is
     * followed by whichever of artist, album and year are non-empty, in brackets and
     * comma-separated, and then by the uri if the item shows it. For example title "Song", artist
     * "Band" and year "1999" give "Song (Band, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            } else {
                nowPlaying = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year!= null && year.length() > 0;

                // Without an artist, album "X" and year "2001" give "Song (X, 2001)"; a year alone
                // gives "Song (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlaying += album;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlaying += year;
                            }
                        }
                    }
                    nowPlaying += ")";
                }

                if (item.showsUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
        }
        // The result is wrapped in the listening_to string, and is empty when nowPlaying is empty.
        return  nowPlaying.length() > 0 ? getString(com.mivorio.dev540217.app696617.R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned; from API
     * 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSystemSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Polls the service once a second while it plays, setting the seek bar and the current time.
     * It re-posts itself on the seek bar only while isPlaying holds, so the polling stops on pause
     * or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // A position of -1 is passed to the bar, which clamps it to its minimum,
                        // and the label shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Rescheduling also ends once onStop has set seekBar to null, because the
                        // null check then skips the whole update.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Puts a playlist on the manager, built with this screen's id, source, modes and class name,
     * then sends EXPAND with the four resource array ids, the JSON file name and
     * SAVE_AFTER_EXPANDING. The reply is PLAYLIST_EXPANDED or an ERROR carrying ERROR_EXPANDING,
     * and both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        // Start an operation to expand the current playlist
        Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218212.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio218212_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio218212/playlist_696617_540217_218212";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The playlist reaches the manager through its static current playlist, set before the
        // intent is sent; that is how the two exchange playlists in this file.
        Audio218212_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev540217.app696617.R.array.Audio218212_track_files);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev540217.app696617.R.array.Audio218212_track_titles);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev540217.app696617.R.array.Audio218212_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev540217.app696617.R.array.Audio218212_track_types);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218212_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show it's fetching new tracks
        startRefreshAnimation();
    }

    /**
     * Returns "audio_event": "Audio" lower-cased plus "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
     * so only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM may be passed.
     */
    private String getSoundTypeName(int soundType) {
        String typeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(com.mivorio.dev540217.app696617.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }

    /**
     * Reads REPEAT_MODE from the shared AudioActivity preferences, with OFF as the default.
     * valueOf never returns null and throws on a stored name that matches no constant, so the
     * fallbacks below run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Stores in the activity's own preferences the first fully visible row, plus the playlist's
     * player state name and current index when a playlist exists. commit writes synchronously on
     * the calling thread.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row, as with an empty list, is stored as row 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True when the uri is non-null and differs from lastBadHtml. A null uri counts as not
     * different, so a stream without a uri skips the status fetch.
     */
    private boolean isDifferentFromLastHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * True only when the playlist and the service both exist and the service holds a playlist that
     * isSamePlaylist accepts; it says nothing about whether audio is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True when the device reports a phone type other than PHONE_TYPE_NONE; a missing
     * TelephonyManager counts as having a radio.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the manager to load the JSON playlist file with the given max age in milliseconds. It
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylist(long timeoutMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218212.PlaylistManager.action.LOAD", null, this, Audio218212_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218212_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMilliSecs);
        startService(intent);
    }

    /**
     * Moves the activity playlist to index, then, if the adapter has an item there and the service
     * exists, hands the playlist to the service and sends a play intent with TRACK_INDEX. If the
     * service is not bound yet, the play intent is reused to bind it; otherwise the progress UI is
     * refreshed at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next updateProgressUi takes the new track's title from the service.
            trackTitleView = null;
            // The bind reuses the play intent; binding does not deliver the action again, since
            // startService above already did.
            if (serviceBound == false) {
                serviceStarting = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressUi();
            }
        }
    }

    /**
     * Creates the adapter on the first call, with this activity as its click and context-menu
     * listener, or swaps the playlist into the existing adapter. It then scrolls to the row saved
     * by savePlaybackState.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218212));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (needsRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this means stopped, or paused on a different
                // playlist; a service paused on this playlist keeps its place and is not
                // restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * Records the sound type and track, then acts on the WRITE_EXTERNAL_STORAGE grant. If already
     * granted, it sets the sound at once and clears the pair. If a rationale is due, a confirm
     * dialog makes the request on OK and clears the pair otherwise. Else it requests directly with
     * the sound type as the request code.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingSoundType = requestCode;
        pendingTrackIndex = trackIndex;

        // Check storage permission
        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain the need for storage permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingSoundType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored sound type as the request code, matching the
                                    // cases in onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Audio218212.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                    break;
                                default:
                                    pendingSoundType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // A code outside 1 to 3 sets nothing here, but still clears the pending pair.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to allow writing system settings. OK opens the system's manage-write-settings
     * screen for this package with request code 50, and onActivityResult resumes with the storage
     * step. Cancel and dismissal clear the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingSoundType = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the settings dialog and let the user change this
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev540217.app696617"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Publishes the activity playlist as the manager's current playlist and sends SAVE with the
     * JSON file name. The PLAYLIST_SAVED reply is not acted on by PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218212.PlaylistManager.action.SAVE", null, this, Audio218212_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218212_playlist.json");
        Audio218212_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Checks each condition before handing off to SetRingtoneService: external storage mounted, a
     * playlist and a valid index, not a live stream, and a phone radio for a ringtone. Each failed
     * check shows its own toast. On success the service gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Cannot set live streaming audio to ringtone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_ITEM", item);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lazily caches the time_current view; the blink timer and the state receiver use the same
     * field.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Applies the mode to the service and to the activity playlist where present, redraws the icon
     * and stores the name under REPEAT_MODE with commit, so getRepeatMode reads it at once. A
     * toast appears only for a non-empty message; menu callers pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both playlists and shuffles them when it turns on. The service playlist is
     * shuffled only when there is no activity playlist or hasSameOrder reports a different order.
     * Turning shuffle off changes only the mode, not the current order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Lazily caches the time_total view before setting its text.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so it is saved and restored
     * with the instance.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.mivorio.dev540217.app696617.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The same click listener serves OK and Cancel, so it must branch on BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; the cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * Reuses one Toast, so quick mode changes replace the shown text instead of queueing new
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Clears the pending lookup at once, then on the UI thread removes the progress dialog, fills
     * the info fields and shows dialog 2. Without status the title is the track title and the
     * status block is blank. With status, the song title is added after a blank line and the
     * status block lists online state, listeners, peak, max and bitrate.
     */
    void showTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        final AudioItem item1 = item;
        final TrackInfo2 info2 = trackInfo;

        // Clear pending waiting for track info
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // A null info, or one that is == TrackInfo2.empty(), takes the no-status
                    // branch.
                    if (info2 == null || info2 == TrackInfo2.empty()) {
                        trackInfoTitle = item1.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With track title "Radio" and song title "Hit", the title reads "Radio",
                        // two line separators, then "Hit".
                        String crlf = System.getProperty("line.separator");
                        if (info2.getSongTitle().length() > 0) {
                            trackInfoTitle = item1.title + crlf + crlf + info2.getSongTitle();
                        } else {
                            trackInfoTitle = item1.title;
                        }
                        trackInfoShoutcast = (info2.online != 0
                                ? getString(com.mivorio.dev540217.app696617.R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + crlf +
                                getString(R.string.metadata_current_listeners, info2.currentListeners, info2.uniqueListeners) + crlf +
                                getString(R.string.metadata_peak_listeners, info2.peakListeners) + crlf +
                                getString(R.string.metadata_max_listeners, info2.maxListeners) + crlf +
                                getString(R.string.metadata_bitrate, info2.bitrate);
                    }

                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item1.description;

                    // Reset so the new info opens at its top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastHtml(item1.uri);
                }
            });
        }
    }

    /**
     * The track-info helpers clear the pending lookup as showTrackInfo does, so a lookup that has
     * delivered is not saved and run again.
     */
    void clearPendingTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * New track info is shown from its start, as showTrackInfo does.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops a built track info dialog, so the next showDialog builds it from the new fields.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * refreshPending so onCreateOptionsMenu can start the animation later. The flag ends false
     * once the animation has really started.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the action view if there is one and clears refreshPending, so a refresh requested
     * before the menu existed is cancelled too.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        refreshPending = false;
    }

    /**
     * Shows pause and hides play only when playing is true and the service holds this playlist.
     * For example, playing=true on another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean thisPlayList = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev540217.app696617.R.id.play);
        }
        if (playButton != null) {
            if (thisPlayList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev540217.app696617.R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlayList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Finds the seek bar again. When the service holds this playlist, it enables the bar, sets its
     * max to the track duration, sets the position and time labels (0:00 for -1), starts the
     * one-second poll while playing, installs the drag listener and syncs the buttons. With no
     * service or another playlist, the bar is only disabled.
     */
    private void updateProgressUi() {
        seekBar = (SeekBar) findViewById(com.mivorio.dev540217.app696617.R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached, which
                    // playTrackAt and onStop arrange by clearing it.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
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
                        // Starts the once-a-second poll; progressUpdater keeps re-posting itself
                        // only while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from the poll arrive with
                        // fromUser false and are ignored.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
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
            }
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon at full colour, and
     * ALL_TRACKS the plain icon tinted with normalColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(com.mivorio.dev540217.app696617.R.id.indicator_repeat);
        if (icon != null) {
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, com.mivorio.dev540217.app696617.R.attr.colorPrimary));
                    icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only sets the tint to normalColor and keeps the current drawable; SEQUENTIAL and any
     * other value set the shuffle drawable and dim it.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton icon = (ImageButton) findViewById(com.mivorio.dev540217.app696617.R.id.indicator_shuffle);
        if (icon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes such as RecyclerView.NO_POSITION (-1) are ignored.
        if (index >= 0) {
            playTrackAt(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the per-track menu. Each item's group id names the action and its item id carries the
     * track index, which onContextItemSelected reads back. The track info entry needs a readable
     * item, and the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the info lookup.
                menu.add(6, index, 0, com.mivorio.dev540217.app696617.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on group id, with the track index taken from the item id; an item id of -1 goes
     * to the base class. Groups 1 to 3 check write-settings first and then storage, 4 shares, 6
     * looks up info, 11, 12 and 19 go through the cache, 13 cancels a download, 14 and 15 play,
     * and 16 to 18 act on the current track only.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    // Verify we can write settings
                    if (canWriteSystemSettings()) {
                        // Settings already writable: go straight to the storage permission step,
                        // which ends in setAsSound.
                        requestStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4: // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            String text = buildNowPlayingText(item1);
                            if (text.length() == 0) {
                                text = getString(com.mivorio.dev540217.app696617.R.string.listening_to, ResourceUtils.getAppName(this, fallbackColorAttr));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
            case 6: // Track info
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        item1.type.isLiveStream();
                        // The pending item is set before showDialog(3), so onPrepareDialog starts
                        // the matching lookup.
                        pendingTrackItem = item1;
                        showDialog(3);
                    }
                }
                break;
            case 11: // Cache and play
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (cacheService != null) {
                            // The last argument is true for cache-and-play and false for
                            // cache-only, matching the AUTOPLAY extra sent on the intent path.
                            cacheService.download(item1.uri, false, true);
                        } else {
                            // Without a bound cache service the request goes as an intent to
                            // AudioCacheService on the application context.
                            Intent intent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", item1.uri);
                            intent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12: // Cache
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item1.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", item1.uri);
                            intent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            case 14:
            case 15: // Play
                playTrackAt(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause the selected track if it is the one playing
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds; any other row is ignored.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17: // Stop the selected track if it is the one playing
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18: // Restart the selected track from the beginning
                if (audioService != null && playlist != null) {
                    boolean changed;
                    // Seeks the service to 0 only when the row is the current track of this
                    // playlist; otherwise only the cached progress is reset. With no cache service
                    // nothing changes, and the list is not redrawn.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // If track is playing, reset position to the beginning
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
                    } else {
                        changed = false;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete from cache
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item1.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", item1.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio218212_activity_title);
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
        // The parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(com.mivorio.dev540217.app696617.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static NavigationHelper with the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the return from the write-settings screen. If writing is now allowed and a
     * request is pending, the storage step resumes; otherwise the pending pair is dropped. The
     * grant is read back from Settings and the result code is not used.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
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
        }
    }

    /**
     * Handles manager replies. LOADED and EXPANDED replace the activity playlist with the
     * manager's, reapply the stored modes, take over the service's position and player state when
     * the service holds the same playlist, and redraw. LOADED also saves the list and may restart
     * the blink. NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean reloadService;
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app696617.Audio218212.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is re-pointed afterwards
                // only if it had no playlist or held one that matches the old activity playlist.
                reloadService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Replace the current playlist with the retrieved playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio218212_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Playlist thisList = playlist;
                    // The loop body runs once; break leaves early when the service holds an
                    // unrelated playlist, which skips handing the new list to the service.
                    while (true) {
                        if (audioService != null && thisList != null) {
                            Playlist serviceList = audioService.getPlaylist();
                            if (serviceList != null) {
                                Playlist.checkState();
                                if (!serviceList.equals(playlist)) {
                                    if (serviceList.isSamePlaylist(thisList)) {
                                        int playingIndex = serviceList.getCurrentIndex();
                                        // The service's current index is used only if its item is
                                        // the service's current track. Otherwise the track is
                                        // looked up in the new list by item and then by uri. For
                                        // example, a service at index 3 whose item differs from
                                        // getCurrentItem falls back to thisList.indexOf.
                                        if (playingIndex == -1 || !AudioItem.isSameTrack(serviceList.getItem(playingIndex), audioService.getCurrentItem())) {
                                            playingIndex = -1;
                                            AudioItem item = audioService.getCurrentItem();
                                            if (item != null) {
                                                playingIndex = thisList.indexOf(item);
                                                if (playingIndex == -1) {
                                                    playingIndex = thisList.indexOfUri(item.uri);
                                                }
                                            }
                                        }
                                        // A track not found (-1) leaves the new list's current
                                        // index unchanged.
                                        if (thisList.isValidIndex(playingIndex)) {
                                            // Advance to the track that the service is playing
                                            thisList.setCurrentIndex(playingIndex);
                                        }
                                    } else {
                                        break;
                                    }
                                }
                                // The new list takes the service's player state even when the two
                                // playlists are equal.
                                thisList.playerState = audioService.getPlayerState();
                            }

                            audioService.setPlaylist(thisList);
                            audioService.startIndex = 0;
                        }
                        break;
                    }

                    // Refresh the recyclerview to show the newly loaded tracks
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save newly loaded list so changes will persist to next activity session
                    savePlaylist();

                    if (reloadService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateProgressUi();

                    // Restarts the blink when the reloaded list is the one paused in the service.
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app696617.Audio218212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app696617.Audio218212.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same reconciliation as for PLAYLIST_LOADED, without the save or the blink;
                // the refresh animation stops whether or not a list came back.
                reloadService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Replace the current playlist with the retrieved playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio218212_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Playlist thisList = playlist;
                    while (true) {
                        if (audioService != null && thisList != null) {
                            Playlist serviceList = audioService.getPlaylist();
                            if (serviceList != null) {
                                Playlist.checkState();
                                if (!serviceList.equals(playlist)) {
                                    if (serviceList.isSamePlaylist(thisList)) {
                                        int playingIndex = serviceList.getCurrentIndex();
                                        if (playingIndex == -1 || !AudioItem.isSameTrack(serviceList.getItem(playingIndex), audioService.getCurrentItem())) {
                                            playingIndex = -1;
                                            AudioItem item = audioService.getCurrentItem();
                                            if (item != null) {
                                                playingIndex = thisList.indexOf(item);
                                                if (playingIndex == -1) {
                                                    playingIndex = thisList.indexOfUri(item.uri);
                                                }
                                            }
                                        }
                                        if (thisList.isValidIndex(playingIndex)) {
                                            // Advance to the track that the service is playing
                                            thisList.setCurrentIndex(playingIndex);
                                        }
                                    } else {
                                        break;
                                    }
                                }
                                thisList.playerState = audioService.getPlayerState();
                            }

                            audioService.setPlaylist(thisList);
                            audioService.startIndex = 0;
                        }
                        break;
                    }

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (reloadService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Update the progress animation
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev540217.app696617.Audio218212.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev540217.app696617.Audio218212.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED drives the
     * buttons, seek bar, time label, blink and title for each state and then redraws the list.
     * POSITION_CHANGED moves the bar and the label, NOW_PLAYING_TEXT_CHANGED updates the title,
     * and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
                    // valueOf throws on a missing or unknown state string.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateString);
                    switch (playerState) {
                        case Playing:
                            updateProgressUi();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    // Stopping the blink also forces the label visible, since it
                                    // may have stopped in its hidden phase.
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(com.mivorio.dev540217.app696617.R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // A stopped player blanks the title unless it already shows no_track.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitleText("");
                                }
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // The list is redrawn after any state change so the rows reflect the new
                        // state.
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED".equals(action)) {
                    // Skipped until updateProgressUi has found the seek bar.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev540217.app696617.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newText = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Non-empty text is blanked when the service is
                    // stopped and the title is not already no_track, so a stopped player keeps an
                    // empty title.
                    if (newText == null || newText.length() == 0) {
                        newText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        newText = "";
                                    }
                                }
                            }
                        }
                    }
                    setTrackTitleText(newText);
                } else if (!"com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev540217.app696617.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitleText(error);
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings cache records in line with the playlist and the player. A
     * complete entry is marked incomplete when caching is off or its file is gone, and queued
     * entries are downloaded when auto-download is on. Playing or streaming marks are moved to the
     * service's current track. The activity field must be set before execute, since it is used
     * without a null check.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio218212 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCached = CacheSettings.isCachingEnabled();
                boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();

                int count;
                int i;
                if (activity.audioService != null) {
                    boolean thisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another playlist in the service, items are matched against
                    // AudioItem.empty() instead of the service's current track.
                    AudioItem item1 = thisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    // isCancelled is checked for each item, so a cancel from onStop ends the pass
                    // between items.
                    for (i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.matches(item1);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    // A complete entry stays complete only when caching is on, the
                                    // uri is non-empty and the file at getFilePath exists; any
                                    // failed test clears complete.
                                    if (!keepCached || activity.cacheService == null || uri == null || uri.length() <= 0 || !new File(activity.cacheService.getFilePath(uri)).exists()) {
                                        activity.cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED entries are downloaded; every
                                // other entry goes to the stale-play check.
                                if (queueDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!thisPlaylist || !currentTrack) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The current track of this playlist is marked STREAMING or PLAYING
                            // while playing and PAUSED while paused; a stopped player leaves its
                            // mark unchanged.
                            if (thisPlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service, only the completeness check runs.
                    count = activity.playlist.size();
                    for (i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    if (!keepCached || activity.cacheService == null || uri == null || uri.length() <= 0 || !new File(activity.cacheService.getFilePath(uri)).exists()) {
                                        activity.cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed so onPostExecute can unbox it, because the raw AsyncTask passes results as
            // Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            // A cancelled pass or one with no changes leaves the list as it is.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Receives the shoutcast status of a live stream
    final class ShoutcastInfoListener implements ItemCallbacks.LoadListener {
        private final AudioItem trackItem;

        ShoutcastInfoListener(AudioItem item) {
            trackItem = item;
        }

        @Override
        public void onLoaded(TrackInfo2 info) {
            // A missing status still reaches showTrackInfo, which shows the no-status layout;
            // recording the uri makes the next lookup for the same stream skip the network read.
            if (info == null || info == TrackInfo2.empty()) {
                // Remember the stream whose status page could not be read
                lastBadHtml = trackItem.uri;
            }
            showTrackInfo(trackItem, info);
        }

        @Override
        public void onError(String url, int code) {
            // Only codes -1 and -3 keep the url in lastBadHtml, as Audio218212StreamInfoListener does.
            if (code == -1 || code == -3) {
                lastBadHtml = url;
            }
        }
    }

    // Receives the tags read from a track file
    final class TrackMetadataListener implements TrackInfoCallback {
        private final AudioItem trackItem;

        TrackMetadataListener(AudioItem item) {
            trackItem = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            // A null result gives empty artist, album and year, which onPrepareDialog hides.
            final String artist = info != null ? info.artist : "";
            final String album = info != null ? info.album : "";
            final String year = info != null ? info.year : "";
            // The pending fields are cleared at once, before the posted UI work, so a state save
            // in between does not keep the finished lookup.
            trackInfoTask = null;
            pendingTrackItem = null;
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        trackInfoTitle = trackItem.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = trackItem.description;
                        // The new info opens scrolled to the top.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        }
    }
}
