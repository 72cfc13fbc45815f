/*
 * Shows a fixed set of tracks as a list, drives playback through a bound AudioService and keeps
 * the on-screen controls (seek bar, play and pause buttons, title, shuffle and repeat indicators)
 * in step with it. The playlist is built either straight from resource arrays or, when it is
 * expandable, by Audio218221_PlaylistManager, which loads, expands and saves it in the background
 * and reports back by broadcast; each result is merged into the service's playlist by
 * applyPlaylistChanges. Playback commands go out as service intents, and state, position and title
 * changes come back through AudioServiceReceiver. Shuffle and repeat modes are stored in shared
 * preferences and read back each time they are needed. The track context menu adds per-track
 * actions: setting a sound after write-settings and storage permission steps, sharing, cache
 * downloads and a track-info dialog filled by background tasks.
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
 * Acts as the click listener for the music control buttons and as PlaylistAdapter's listener for
 * row clicks and row context menus, so each of those paths arrives in a method of this class.
 */
public class Audio218221 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean sFirstRun = true;
    /**
     * Static, so one NavigationHelper is shared by every instance; isParentReachable asks it about
     * the "material" parent.
     */
    private static MivorioActivity.NavigationHelper sParentChecker = new MivorioActivity.NavigationHelper();
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved as
     * "StatusText" and compared with the no_track string before a stopped player blanks the title.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Decided in onCreate by Playlist.isExpandable; when true the playlist goes through the
     * manager service and is saved again in onStop and reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; without it refreshMenuItem stays null
     * and refresh progress can only be deferred.
     */
    private boolean needRefreshAction;
    /**
     * A request to show refresh progress that came before the menu existed; onCreateOptionsMenu
     * honours it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    private Playlist playlist;
    /**
     * When true, the next service connection or refreshList starts track 0 and clears the flag;
     * onCreate sets it to false.
     */
    private boolean refreshPending;

    /**
     * -1 is the value passed to ResourceUtils.getAppName when building the fallback share text.
     */
    int defaultThemeColor = -1;
    /**
     * Permission state for a pending "set as sound" request: -1 means none; the code is 1, 2 or 3
     * for ringtone, notification or alarm and the type holds the track position. Both survive the
     * system settings round trip and are saved in the instance state.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    private boolean shareMenuVisible = true;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Starting tints; applyToolbarColors replaces both in onCreate and again when the toolbar
     * swatch is ready. The accent colour marks the controls and the active shuffle or repeat mode,
     * the icon colour the inactive modes.
     */
    private int accentColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;

    /**
     * serviceBound is true between onServiceConnected and disconnection or unbinding;
     * bindRequested is true from a bindService call until onStop. Either flag means onStop owes an
     * unbindService call.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The visibility the next blink tick will apply to the current-time view; it flips on every
     * tick.
     */
    private boolean blinkVisible = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True while the track-info dialog (id 2) is meant to be shown; saved and restored so it
     * reappears after recreation, and cleared when the dialog is confirmed or cancelled.
     */
    boolean showingTrackInfo;
    /**
     * Track whose information is being fetched while the progress dialog (id 3) is up;
     * onPrepareDialog reads it and the fetch result or a cancel clears it.
     */
    AudioItem gettingTrackInfoItem;
    private View trackInfoView;
    TrackInfoTask trackInfoTask;
    /**
     * Scroll position of the info dialog's description; captured in onSaveInstanceState and
     * applied after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the texts onPrepareDialog puts into the track-info dialog;
     * showTrackInfo fills them and the instance state carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Declared volatile, so isNewHtml sees the latest value written from any thread; it is saved
     * under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * These flags decide which context-menu entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on groups 1 to 4.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    private boolean cacheBound;
    /**
     * Connection for AudioCacheService; cacheBound tracks whether it is live and trackInfoCache is
     * dropped when it goes away.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be a ServiceBinder whose serviceRef yields the AudioCacheService;
            // any other binder makes this cast throw.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // As soon as the service is known, it is asked to use the cache file of this screen.
            audioCacheService.requestCache("Audio218221_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            trackInfoCache = null;
        }
    };

    /**
     * Null until the audio connection reports in and again after onDestroy; every use in this
     * class checks for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheStateTask cacheStateTask;
    /**
     * Created with the activity, so its posts run on the main thread; showTrackInfo and
     * onPrepareDialog use it to defer dialog work until the current call returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    private PendingCacheTask trackInfoCache;

    /**
     * Connection for AudioService; when it connects, the activity syncs its controls and
     * reconciles its own playlist with the one the service holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Now that the service is known the seek bar can be enabled, sized to the track and
            // started ticking.
            updateSeekBar();
            // This check still uses the old local playlist, before any adoption below; a paused
            // player on this screen's playlist makes the time label blink.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused && isPlaylistActive()) {
                startBlinking();
            }

            // Reconciliation: if the service holds a non-empty playlist with the same identity,
            // the activity adopts the service's object so both share one instance; if the service
            // holds nothing or an empty list, it gets ours. A non-empty, different playlist in the
            // service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex is reset to 0 and autoStart switched off whenever this
                        // activity hands over or adopts a playlist, here and in playTrackAt and
                        // the context menu actions.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // The adapter is switched to the shared instance so row highlighting
                        // follows the service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A deferred autoplay waits for the service; playTrackAt(0) needs audioService to
                // be set before it can send the play intent.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Indicators are redrawn from the stored modes, since the bind may follow a
            // recreation.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Each tick of the BlinkTimer flips the current-time view; starting with blinkVisible false,
     * the first tick hides it and the second shows it again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
     * Updates the seek bar and time label once a second; it reposts itself only while the service
     * reports playing, so the chain ends on pause or stop and updateSeekBar starts a new one.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means no position is known, so the label falls back to
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported to the analytics layer in MivorioActivity.
        return getString(R.string.Audio218221_activity_title);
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
    protected boolean isParentReachable() {
        // Delegates to the shared NavigationHelper with this activity and the "material" key.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles every music control; ids other than the cases below do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play hands this screen's playlist to the service and sends a play intent
                // carrying the local current index, or 0 without a playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        // The action comes from the service and the intent names the service's own
                        // class, so the command reaches the same service this activity is bound
                        // to.
                        Intent intent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAudioEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                // Pause and stop only send an intent; the buttons and seek bar change later, when
                // the service broadcasts its new state.
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // When the service plays this playlist, it moves the track; otherwise only the
                // local cursor moves and the rows redraw, without starting playback.
                case R.id.prev:
                    if (isPlaylistActive()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), (Uri) null, this, audioService.getClass());
                        startService(intent);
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
                    break;
                case R.id.next:
                    if (isPlaylistActive()) {
                        Intent intent = new Intent(audioService.getNextAction(), (Uri) null, this, audioService.getClass());
                        startService(intent);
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
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE with a confirming toast; any mode other
                // than SEQUENTIAL counts as on.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting the new
                // mode each time.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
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
                    break;
            }
        }
    }

    /**
     * Syncs the seek bar, time labels and play or pause buttons with the service; it runs on
     * start, on service connection, on Playing broadcasts and after loading a playlist.
     */
    private void updateSeekBar() {
        // Looked up every time because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is only interactive when the service is bound and playing this screen's
            // playlist; otherwise it is disabled and left as it is.
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // onStop and playTrackAt set trackTitleView to null, so a title from the
                    // service is fetched once after each of those.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // -1 for the duration means the total is not known yet; "0:00" is shown
                    // instead.
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second refresh, but only while audio is actually playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener replaces the old one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        // Only user drags are acted on; setProgress calls from code also fire this
                        // callback and must not seek.
                        if (b) {
                            if (audioService != null) {
                                // The label follows the drag even when another playlist is
                                // playing, but the service only seeks for this playlist.
                                if (isPlaylistActive()) {
                                    audioService.seekTo(i);
                                }
                                setCurrentTimeText(TimeFormatter.format(i));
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

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows exactly one of the two buttons: pause while this screen's playlist is playing, play in
     * every other case, including when another playlist plays.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The text is stored even when the view cannot be found, so it can be saved and compared
     * later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The current-time view is found lazily and kept; the blink timer relies on the same cached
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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Needs the cached time view: after stopping the timer, it forces the view visible so a blink
     * cycle cannot leave it hidden. With no cached view nothing happens.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used when playback stops: progress and label go back to zero while the total time label
     * keeps its value.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Both indicators are drawn from the modes stored in preferences, not from the playlist
     * objects.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Builds the toolbar menu: share is forced into the bar when enabled, and the refresh item
     * exists only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                // The same item is configured twice; the inner check sees the same reference.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeps the refresh item for showRefreshAction; a progress request made while the menu was
        // missing is carried out now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Clearing the field makes later showRefreshAction calls only set
            // startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Before each display, it checks the submenu entries that match the stored shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem selectedMode = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedMode != null) {
                    selectedMode.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                // OFF is the default check if the stored repeat mode matches none of the cases.
                int selectedId = R.id.repeat_mode_off;
                switch (playlistRepeatMode) {
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selectedMode = repeatSubMenu.findItem(selectedId);
                if (selectedMode != null) {
                    selectedMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled ids; unhandled ones and the two shuffle ids fall through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The list position is saved first, then the playlist is expanded again from
            // resources, which also starts the refresh progress.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Builds share text from the service's now-playing track if there is one, else from
            // the local current item, else from the app name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Here the URI is appended after the formatted listening_to text; describeItem
                    // puts it inside. Example: title "Song" and a shown URI give
                    // listening_to("Song") followed by a space and the URI.
                    if (currentItem != null && currentItem.showsUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    // Without a track in the service, a local current index other than -1 picks
                    // the item to describe.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        text = describeItem(item2);
                    }
                }
                // Empty text means nothing about the track could be shared, so the app name is
                // used instead.
                if (text.length() == 0) {
                    String appName = ResourceUtils.getAppName(this, defaultThemeColor);
                    text = getString(R.string.listening_to, appName);
                }
                // A plain-text send is started directly with startActivity, not through a chooser.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // handled stays false for both shuffle ids, so super.onOptionsItemSelected is also
            // called with them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat entries act only when a local playlist exists; without one, they fall
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Always reports that there is no current track, without looking at the playlist.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Request code 50 is the write-settings screen started by requestWriteSettingsPermission; on
     * return, it either continues with the storage step or drops the pending request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must be set, meaning a request is still waiting; the storage step
                // then uses the same code and position.
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First step for systems that require the write-settings grant: it remembers the request,
     * explains it and, on OK, opens the system screen for this package.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS with a package URI opens the permission
                        // page for this app; the answer comes back in onActivityResult with code
                        // 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app696617"));
                        startActivityForResult(intent, 50);
                        break;

                    // Cancel and any other button clear the pending request, so a later result
                    // cannot act on it.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    /**
     * Second step: with storage access already granted, it sets the sound right away; otherwise it
     * asks, and the result arrives in onRequestPermissionsResult with the same code.
     */
    private void requestStoragePermission(int requestCode, int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode equals requestCode here, because both were
                                // just set above.
                                ActivityCompat.requestPermissions(Audio218221.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With access granted, the request code picks the sound type and the type argument is
            // the track position; other codes do nothing.
            switch (requestCode) {
                case 1:
                    setAsSound(requestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(requestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(requestType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is finished, so the pending values return to -1.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Codes 1 to 3 come from requestStoragePermission; on grant, the remembered track position is
     * set as the matching sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array means the request was interrupted, which counts as
                // not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, granted or not.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Only the tint changes for SHUFFLE; other modes also reset the drawable to the plain shuffle
     * icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the shuffle mode from the shared preferences file of this screen, defaulting to
     * SEQUENTIAL when nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", 0);
        if (settings != null) {
            String name = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws if the stored name is not a ShuffleMode constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        // This fallback runs only when no preferences object comes back; it tries the local
        // playlist, then the service, then SEQUENTIAL.
        if (shuffleMode == null) {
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

    /**
     * ONE_TRACK gets the repeat-one icon; both ONE_TRACK and ALL_TRACKS end with the accent tint,
     * while OFF and any other value use the plain icon and the icon colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup as getShuffleMode, with OFF as both the stored default and the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", 0);
        if (settings != null) {
            String name = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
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

    /**
     * Applies the mode to the local and service playlists, redraws the indicator, stores the mode
     * and toasts only when text is given; the menu path passes null and shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reorders the local list at once; switching back to SEQUENTIAL
            // only changes the field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled only when hasSameOrder reports a different
                // order from the local list, or when there is no local list.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // commit writes synchronously, so getShuffleMode right after sees the new value.
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                String name = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", name);
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Repeat mode goes to the service through its setter, to the local playlist through its field
     * and to preferences, in that order.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                String name = repeatMode.name();
                editor.putString("REPEAT_MODE", name);
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One listener serves both buttons and decides by the which argument; dismissing the dialog
     * without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Settings.System.canWrite exists only from API 23; older versions are treated as allowed, so
     * the flow goes straight to the storage step.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A single Toast is reused, so quick mode changes update its text rather than creating new
     * toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Picks the accent colour (the given colour, or the toolbar theme's primary text colour for
     * -1) and derives the icon colour from it, then tints the player controls.
     */
    private void applyToolbarColors(int color) {
        // With -1 and no toolbar theme, the accent keeps its previous value.
        if (color == -1) {
            int themeToolbar = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeToolbar != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeToolbar));
            }
        } else {
            accentColor = color;
        }

        // The icon colour starts as the accent and is replaced by the theme's secondary text
        // colour when a toolbar theme exists.
        iconColor = accentColor;
        int themeToolbar = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeToolbar != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeToolbar), accentColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(accentColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Both mode indicators get the icon colour here regardless of mode; updateModeIndicators
        // later tints the active one with the accent.
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView timeText2 = (TextView) findViewById(R.id.time_total);
        if (timeText2 != null) {
            timeText2.setTextColor(accentColor);
        }
    }

    private static String getAudioEventName() {
        // Always gives "audio_event".
        String activityClass = "Audio".toLowerCase();
        return activityClass + "_event";
    }

    /**
     * Example: title "Song", artist "Ann", year "1999" and no album give "Song (Ann, 1999)". A
     * stream item then gets a space and its URI appended. Without a title, only the URI is used.
     * The result is wrapped in the listening_to string, or empty when there is no text.
     */
    private String describeItem(AudioItem item) {
        String streamDesc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                streamDesc = title;
                // The URI is added only when showsUri allows it.
                if (item.showsUri()) {
                    if (streamDesc.length() > 0) {
                        streamDesc += " ";
                    }
                    streamDesc += item.uri;
                }
            } else {
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    streamDesc = item.uri;
                } else {
                    streamDesc = "";
                }
            }
        }
        return streamDesc.length() > 0 ? getString(R.string.listening_to, streamDesc) : "";
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry (group 6) appears only when the row has an item.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs both the flag and a device with a phone radio.
            if (ringtoneAllowed && isVoiceCapable()) {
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

    /**
     * The item id is the track position and the group id selects the action; id -1 and unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        int position = item.getItemId();
        if (position == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set a sound: the write-settings grant is checked first, then
                // storage access, with the group as request code and the position as argument.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Shares the description of the chosen row, falling back to the app name as the
                // options menu does; missing playlist or item produces an error toast instead.
                case 4:
                    if (shareAllowed) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                String text = describeItem(item2);
                                if (text.length() == 0) {
                                    String appName = ResourceUtils.getAppName(this, defaultThemeColor);
                                    text = getString(R.string.listening_to, appName);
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
                // Groups 11 and 12 download a non-live, downloadable track and differ only in the
                // third download argument and the AUTOPLAY extra: true for 11, false for 12.
                case 11:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // With the cache service bound, it is called directly; otherwise the
                            // same request is sent as a service intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, true);
                            } else {
                                intent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, false);
                            } else {
                                intent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback here.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                // Deletes the cached copy of the row's track, through the bound service or a
                // DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item2.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:
                    playTrackAt(position);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Stores the item and shows the progress dialog; onPrepareDialog for id 3 starts
                // the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            gettingTrackInfoItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                // Pause (16) and stop (17) act only when the service plays this playlist and the
                // chosen row is its current track.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent2 = new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass());
                            startService(intent2);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent2 = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                            startService(intent2);
                        }
                    }
                    break;
                // Resets a track to its start: for the current track of the playing playlist the
                // service seeks to 0 as well; otherwise only the cache progress is cleared, and
                // only with a bound cache service.
                case 18:
                    boolean autoStart = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            autoStart = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            autoStart = true;
                        }
                        // The rows redraw only when some progress was actually reset.
                        if (autoStart) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }

        return handled;
    }

    private boolean isVoiceCapable() {
        // When no TelephonyManager is returned, the device counts as voice capable; only
        // PHONE_TYPE_NONE returns false.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return !(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The position must be valid, the item not a live stream, and a ringtone needs a voice-capable
     * device; otherwise a toast explains, and on success SetRingtoneService gets the item, the
     * playlist folder and the sound type.
     */
    private void setAsSound(int position, int type) {
        String curStorageState = Environment.getExternalStorageState();
        // External storage must be mounted before any other check.
        if (Environment.MEDIA_MOUNTED.equals(curStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isVoiceCapable() && type == RingtoneManager.TYPE_RINGTONE) {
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this class have names; any other type throws.
     */
    private String getSoundTypeName(int type) {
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
     * Updates the controls from service broadcasts, but only while the service plays this screen's
     * playlist; all broadcasts are ignored otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                if ("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlayerState constant, or valueOf throws.
                    switch (AudioService.PlayerState.valueOf(stateName)) {
                        // Paused shows the play button and blinks the time; Playing re-syncs the
                        // seek bar, which also restarts the updater chain.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Preparing already shows the pause button and zeroes the bar while the
                        // new title comes from the service.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // On stop the bar and label reset and the title is blanked, unless it
                        // currently shows the no_track text.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Rows redraw after any state change so the current-track highlight follows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev540217.app696617.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text is shown as no_track; a non-empty one is blanked
                    // while the player is stopped, unless the title already shows no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev540217.app696617.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED matches no branch; only ERROR reaches here and shows its
                    // message as the title, ignoring a missing message.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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

    /**
     * Takes playlists from the manager service: a load or expansion replaces the local playlist
     * and hands it to the service, a failed load starts an expansion, and an expansion error stops
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app696617.Audio218221.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the local playlist is replaced: true when the service has no
                // playlist or holds one the same as the current local one.
                boolean playlistActive = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes stored in preferences win over whatever the loaded playlist carries.
                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio218221_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;
                    // Merges with the service's playlist before the list and indicators redraw.
                    applyPlaylistChanges(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Saved again at once, with the stored modes applied.
                    savePlaylist();
                    if (playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app696617.Audio218221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a saved playlist, one is built from the resource arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app696617.Audio218221.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistActive = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio218221_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;
                    applyPlaylistChanges(playlist);
                    // Unlike the load branch, no save follows here; expandPlaylist already asks
                    // the manager to save after expanding.
                    refreshList();
                    updateModeIndicators();
                    if (playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress ends whether or not an expanded playlist was returned.
                hideRefreshAction();
            } else if (!"com.mivorio.dev540217.app696617.Audio218221.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev540217.app696617.Audio218221.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local name hides the statusText field; only ERROR_EXPANDING has an effect,
                // stopping the refresh progress.
                String statusText = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Marks the row current, then, if the adapter has an item there and the service is bound,
     * hands the playlist over and asks the service to play that index.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter by position only to check that the row exists.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), (Uri) null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar fetch the new
            // now-playing text.
            trackTitleView = null;
            // Without a live binding, the activity binds now with the play intent; bindRequested
            // makes onStop unbind it.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Starts the refresh item's action view if the menu exists; otherwise the request is kept in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a later menu rebuild does not restart the progress.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * The track-info helpers have the options menu rebuilt when the dialog's state changes.
     */
    void updateTrackInfoMenu() {
        invalidateOptionsMenu();
    }

    /**
     * The playlist goes to the manager through its static holder before the SAVE intent, so it is
     * in place when the service handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218221.PlaylistManager.action.SAVE", null, this,
                Audio218221_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME",
                "Audio218221_playlist.json");
        Audio218221_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON playlist; the age limit is passed through unchanged
     * as MAX_AGE_MILLISECS.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218221.PlaylistManager.action.LOAD", null, this,
                Audio218221_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME",
                "Audio218221_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Publishes a playlist built from the id, source, modes and class name, then asks the manager
     * to fill it from the four resource arrays and save it afterwards; progress shows until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218221.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio218221_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio218221/playlist_696617_540217_218221";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio218221_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio218221_track_files);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio218221_track_titles);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio218221_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio218221_track_types);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME",
                "Audio218221_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * True only with a bound service, a local playlist and isSamePlaylist confirming the service
     * plays it; most broadcast handling and control behaviour depends on this.
     */
    private boolean isPlaylistActive() {
        return audioService != null
                && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then scrolls to
     * the position saved by savePlaylistState.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio218221));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences(0) is the private preferences file of this activity, separate from
            // the shared file used for modes.
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                int index = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: it autoplays when the service is stopped, or when it
                // is paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !activePlaylist) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current index;
     * refreshList reads back "listIndex".
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, so 0 is stored.
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }

            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int currentTrackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets up the controls and list, restores saved state, then chooses where the playlist comes
     * from: a saved or expanded one through the manager, or one built directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio218221_activity_title);
        // The music controls are inflated from a stub; NO_ID as inflated id leaves the inflated
        // layout's own id in place, and a failed inflate hides the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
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

        // findViewById is not null-checked here, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True while track info is shown or still being fetched
        boolean trackInfoPending;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // Track info counts as pending when a fetch was in progress or the dialog was open at
            // save time.
            trackInfoPending = gettingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // -1 defaults mean no permission request was pending.
            pendingRequestCode = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingRequestType = savedInstanceState.getInt("PendingPermissionArg", -1);
        } else {
            trackInfoPending = false;
        }

        refreshPending = false;
        // If the manager is busy loading or expanding, its broadcast will deliver the playlist, so
        // no new request is made.
        if (!Audio218221_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio218221_track_types, R.array.Audio218221_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day; while track info is pending, the age limit is 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built in place from the four resource arrays and
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio218221/playlist_696617_540217_218221";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Audio218221_track_files,
                        R.array.Audio218221_track_titles,
                        R.array.Audio218221_track_descriptions,
                        R.array.Audio218221_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // Only on a fresh start; after recreation the saved flags already hold these values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio218221_track_types, R.array.Audio218221_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Expansion still running from before means its progress should show again.
            if (Audio218221_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the accent from the toolbar theme until
        // onToolbarSwatchReady supplies a colour.
        applyToolbarColors(-1);
    }

    /**
     * -1 for the swatch colour leaves the controls background unchanged; the title colour, which
     * may also be -1, sets the accent.
     */
    @Override
    protected void onToolbarSwatchReady(int selectedColor, int titleTextColor) {
        if (selectedColor != -1) {
            toolbarColor = selectedColor;
            LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so refreshList can restore it later.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called when a configuration change retains this instance; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys here must match those read in onCreate; the dialog scroll position is captured only
     * while the info dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View svData = trackInfoView.findViewById(R.id.scrollview);
            if (svData != null) {
                trackInfoScrollY = svData.getScrollY();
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
        outState.putInt("PendingPermissionRequest", pendingRequestCode);
        outState.putInt("PendingPermissionArg", pendingRequestType);
    }

    /**
     * Releases everything onStart set up: saves an expandable playlist when the manager is idle,
     * cancels the cache task, unbinds, unregisters all three receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, since that work will store the
        // playlist itself.
        if (playlistExpandable &&
                !Audio218221_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // A binding only requested also registered the connection, so it must be unbound too.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Fields are nulled so onStart registers fresh receivers.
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

        trackTitleView = null;
        seekBar = null;
        // Also drops any deferred progress request.
        hideRefreshAction();
    }

    /**
     * Binds to the audio service if no binding exists, registers the three receivers, then syncs
     * the seek bar; before the connection arrives it stays disabled.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested marks the pending bind so repeated starts or playTrackAt do not bind
        // twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev540217.app696617.audio.action.START", (Uri) null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Filters match the broadcast actions handled in the receivers; each receiver is
        // registered once per start.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696617.Audio218221.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218221.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218221.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Only expandable playlists are refreshed: the manager's saved status decides between a new
     * expansion and a reload with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio218221_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels a running track-info fetch and drops references so late results cannot use the
     * finished activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
    }

    /**
     * Dialog 2 shows the gathered track info; dialog 3 is an indeterminate progress shown while it
     * is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.app.AlertDialog.Builder builder2 = new android.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Dismissing the dialog clears the flag so it is not restored
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder2.create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling only acts while a fetch task exists; removeDialog makes the
                        // next showDialog(3) build a new dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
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
     * Fills dialog 2 from the trackInfo fields; for dialog 3 it starts the right background fetch
     * for the stored item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tvTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tvTitle != null) {
                        // An empty title shows track_has_no_title.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tvTitle.setText(trackInfoTitle);
                        } else {
                            tvTitle.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View vArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View vArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView tvArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream status and description follow one rule: heading,
                    // divider and text show only when the text is non-empty, else all three are
                    // gone.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (vArtistHeading != null) {
                            vArtistHeading.setVisibility(View.VISIBLE);
                        }
                        if (vArtistLine != null) {
                            vArtistLine.setVisibility(View.VISIBLE);
                        }
                        if (tvArtist != null) {
                            tvArtist.setText(trackInfoArtist);
                            tvArtist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vArtistHeading != null) {
                            vArtistHeading.setVisibility(View.GONE);
                        }
                        if (vArtistLine != null) {
                            vArtistLine.setVisibility(View.GONE);
                        }
                        if (tvArtist != null) {
                            tvArtist.setVisibility(View.GONE);
                        }
                    }

                    View vAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View vAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView tvAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (vAlbumHeading != null) {
                            vAlbumHeading.setVisibility(View.VISIBLE);
                        }
                        if (vAlbumLine != null) {
                            vAlbumLine.setVisibility(View.VISIBLE);
                        }
                        if (tvAlbum != null) {
                            tvAlbum.setText(trackInfoAlbum);
                            tvAlbum.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vAlbumHeading != null) {
                            vAlbumHeading.setVisibility(View.GONE);
                        }
                        if (vAlbumLine != null) {
                            vAlbumLine.setVisibility(View.GONE);
                        }
                        if (tvAlbum != null) {
                            tvAlbum.setVisibility(View.GONE);
                        }
                    }

                    View vYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View vYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView tvYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (vYearHeading != null) {
                            vYearHeading.setVisibility(View.VISIBLE);
                        }
                        if (vYearLine != null) {
                            vYearLine.setVisibility(View.VISIBLE);
                        }
                        if (tvYear != null) {
                            tvYear.setText(trackInfoYear);
                            tvYear.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vYearHeading != null) {
                            vYearHeading.setVisibility(View.GONE);
                        }
                        if (vYearLine != null) {
                            vYearLine.setVisibility(View.GONE);
                        }
                        if (tvYear != null) {
                            tvYear.setVisibility(View.GONE);
                        }
                    }

                    View vShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View vShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView tvShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (vShoutcastHeading != null) {
                            vShoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (vShoutcastLine != null) {
                            vShoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (tvShoutcast != null) {
                            tvShoutcast.setText(trackInfoShoutcast);
                            tvShoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vShoutcastHeading != null) {
                            vShoutcastHeading.setVisibility(View.GONE);
                        }
                        if (vShoutcastLine != null) {
                            vShoutcastLine.setVisibility(View.GONE);
                        }
                        if (tvShoutcast != null) {
                            tvShoutcast.setVisibility(View.GONE);
                        }
                    }

                    View vDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View vDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView tvDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (vDescriptionHeading != null) {
                            vDescriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (vDescriptionLine != null) {
                            vDescriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (tvDescription != null) {
                            tvDescription.setText(trackInfoDescription);
                            tvDescription.setVisibility(View.VISIBLE);
                            final ScrollView svDescription =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (svDescription != null) {
                                // The saved scroll is applied in a posted runnable, after the
                                // dialog has been laid out.
                                svDescription.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        svDescription.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (vDescriptionHeading != null) {
                            vDescriptionHeading.setVisibility(View.GONE);
                        }
                        if (vDescriptionLine != null) {
                            vDescriptionLine.setVisibility(View.GONE);
                        }
                        if (tvDescription != null) {
                            tvDescription.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Local copy of the item being fetched; reassigned below so it stays set while the
            // task runs.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is queried only when its URI is non-null and differs from
                    // lastBadHtml; otherwise the dialog opens at once with empty stream info.
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        ItemCallbacks.LoadListener listener = new Audio218221StreamInfoListener(this, item);
                        ShoutcastInfoTask htmlTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    TrackInfoCallback listener = new Audio218221TagsListener(this, item);
                    // Asset tracks are opened relative to the playlist folder when one is set; an
                    // asset "a.mp3" in folder "music" opens "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            AssetFileDescriptor aFD;
                            String assetPathName = item.uri;
                            String assetDir = playlist != null ? playlist.folder : null;
                            if (assetDir == null || "".equals(assetDir)) {
                                aFD = getAssets().openFd(assetPathName);
                            } else {
                                aFD = getAssets().openFd(assetDir + "/" + assetPathName);
                            }
                            assetTask.execute(new AssetFileDescriptor[]{aFD});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                Audio218221ShowItemInfoTask noInfo =
                                        new Audio218221ShowItemInfoTask(this, item);
                                handler.post(noInfo);
                            }
                        }
                    } else {
                        // Other tracks have their metadata read from their URI by
                        // FileMetadataTask.
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so an error task is posted instead.
                if (handler != null) {
                    Audio218221TrackInfoErrorTask infoError = new Audio218221TrackInfoErrorTask(this);
                    handler.post(infoError);
                }
            }
        }
    }

    /**
     * Called with a fetch result: clears the fetch state right away, then on the main thread
     * closes the progress dialog, fills the trackInfo fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    final String newLine = System.getProperty("line.separator");
                    // Compared by reference with TrackInfo2.empty(), the value passed for a stream
                    // already recorded in lastBadHtml; that case shows only the item title and no
                    // stream status.
                    if (info != null && info != TrackInfo2.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and song title "Tune" give "Radio", a
                            // blank line, then "Tune".
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String status = "";
                        // A non-zero online flag reads as online.
                        if (info.online != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        // The status block adds one line each for current and unique listeners,
                        // peak listeners, maximum listeners and bitrate, under the online or
                        // offline line.
                        status += newLine
                                + getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        status += newLine
                                + getString(
                                R.string.metadata_peak_listeners,
                                info.peakListeners);
                        status += newLine
                                + getString(
                                R.string.metadata_max_listeners,
                                info.maxListeners);
                        status += newLine
                                + getString(
                                R.string.metadata_bitrate,
                                info.bitrate);
                        trackInfoShoutcast = status;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank on this path; the description comes
                    // from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URI other than the one stored in lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String uri) {
        // False without a bound cache service or with an empty URI; otherwise it checks the cache
        // file path on disk.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Gives the service a new playlist while keeping it on the track it is playing. If the service
     * holds a different playlist identity, nothing changes; otherwise the current index is carried
     * over or looked up again.
     */
    private void applyPlaylistChanges(Playlist updatedPlaylist) {
        if (audioService != null && updatedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's playlist equals the local one, index matching is skipped but
                // the player state and handover still happen.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(updatedPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept if it still points at the track it plays;
                    // otherwise the playing item is looked up in the new list, first as an item
                    // and then by URI.
                    if (trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem newTrack = audioService.getCurrentItem();
                        if (newTrack != null) {
                            // Example: the service plays an item with URI U and the new list holds
                            // U at index 2; the index lookup fails, indexOfUri finds 2 and it
                            // becomes current.
                            trackIndex = updatedPlaylist.indexOf(newTrack);
                            if (trackIndex == -1) {
                                trackIndex = updatedPlaylist.indexOfUri(newTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the updated playlist's current
                    // index as it was.
                    if (updatedPlaylist.isValidIndex(trackIndex)) {
                        updatedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The updated list takes the service's player state so rows show the right play
                // status.
                updatedPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(updatedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Background pass that aligns the cache service's records with the playlist and the player:
     * stale complete flags are cleared, queued downloads started, and play states set on the
     * current track and cleared on others.
     */
    final class CacheStateTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads it without a null check.
         */
        Audio218221 activity;

        @Override
        protected final Object doInBackground(Object[] none) {
            boolean cacheUpdated;

            // Without a playlist or bound cache service there is nothing to compare and the result
            // is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When autoClean is false, every complete cache entry is marked incomplete; when
                // true, only those whose file is missing.
                final boolean autoClean = CacheSettings.isCachingEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is the comparison value
                    // for the current track.
                    AudioItem currentTrack = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    cacheUpdated = false;
                    // Checks for cancellation between items, so a cancel from onStop stops the
                    // scan early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean isTrack = item.matches(currentTrack);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.complete && !(autoClean && activity.cachedFileExists(uri))) {
                                    activity.audioCacheService.setComplete(uri, false);
                                    cacheUpdated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items download only if autoDownload is on and the item is
                                // downloadable and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrentPlaylist || !isTrack)) {
                                    // A playing or streaming state on any item other than the
                                    // current track of this playlist is reset to STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while audio plays, or
                            // PAUSED when paused; a stopped player leaves its state unchanged.
                            if (playingCurrentPlaylist && isTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        cacheUpdated = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        cacheUpdated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the completeness check runs.
                    int size = activity.playlist.size();
                    cacheUpdated = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).complete
                                    && !(autoClean && activity.cachedFileExists(uri))) {
                                activity.audioCacheService.setComplete(uri, false);
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            } else {
                cacheUpdated = false;
            }

            // The flag is boxed because the raw AsyncTask passes its result as an Object.
            return (new Boolean(cacheUpdated));
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows redraw only when a record changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean cacheUpdated = ((Boolean) result).booleanValue();
            if (!isCancelled()) {
                if (cacheUpdated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
