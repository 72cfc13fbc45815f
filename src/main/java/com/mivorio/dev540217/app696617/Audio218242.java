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

/**
 * Acts as the click listener for every transport button and as both listeners the PlaylistAdapter
 * takes; refreshPlaylistView passes this activity to the adapter constructor for all three roles.
 */
public class Audio218242 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * under "StatusText", restored in onCreate, and compared with the no_track string to decide
     * whether a stop should blank the title.
     */
    private String statusText;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One Toast is created lazily and reused, so quick repeated shuffle or repeat taps replace the
     * shown text instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * The screen's own playlist. It can be swapped for the service's instance when both describe
     * the same list, or for the manager's current playlist after a load or expand broadcast, so
     * other code must not keep an old reference.
     */
    private Playlist playlist;
    /**
     * Comes from Playlist.isExpandable over the track type and file arrays; when true the playlist
     * goes through the manager in onCreate, onRestart and onStop, and the refresh menu item is
     * kept.
     */
    private boolean playlistExpandable;

    /**
     * These flags gate the context menu entries and the handlers for groups 1 to 4; they are not
     * reassigned, so as declared only the share entry is offered and the ringtone, notification
     * and alarm groups are never added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Chooses in onCreateOptionsMenu between pinning the share item to the toolbar with its icon
     * and removing it.
     */
    private boolean shareVisible = true;

    /**
     * Starting tints only; applyThemeColors, called at the end of onCreate and again from
     * onToolbarSwatchReady, replaces both from the toolbar theme or the swatch colour.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Passed to ResourceUtils.getAppName to build the fallback share text; it keeps its starting
     * value of -1 here.
     */
    int sourceKind = -1;

    /**
     * Cancelled and cleared in onStop so a background cache sync cannot deliver a result to a
     * stopped screen.
     */
    private Audio218242.CacheSyncTask infoTask;

	/**
	 * Track info dialog state. The texts, scroll offset and showing flag are written to the
	 * saved-state bundle and read back in onCreate, so the dialog can be filled again after the
	 * activity is recreated.
	 */
	boolean showingTrackInfo;
	String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
    int infoScrollY;
	/**
	 * Item whose info lookup is running while the progress dialog is up; a non-null value on
	 * restore counts as an open lookup, and the field is cleared when the lookup finishes or is
	 * cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Read by isNewHtml to decide whether a live stream needs a fresh lookup; being volatile,
	 * reads on the UI thread see writes made on other threads.
	 */
	volatile String lastHtml;
    /**
     * Inflated in onCreateDialog for the info dialog; onPrepareDialog fills its children and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * A no-argument Handler uses the looper of the thread that creates the activity, the main
	 * thread, so the runnables posted in showTrackInfo and onPrepareDialog touch views on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Preference file that holds the PLAYLIST_MODE and REPEAT_MODE keys; the list scroll position
	 * and current track go to getPreferences(0) instead.
	 */
	private static final String SETTINGS_FILENAME = "com.mivorio.dev540217.app696617.AudioActivity";

	private static final String CACHE_FILENAME = "Audio218242_cache.dat";

	/**
	 * Name passed to the manager with every load, save and expand request, so all three work on
	 * the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio218242_playlist.json";

	/**
	 * Dialog ids for showDialog: 2 is the finished info panel and 3 the progress dialog shown
	 * while a lookup runs.
	 */
	private static final int TRACK_INFO_DIALOG = 2;

	private static final int GET_INFO_DIALOG = 3;
    private static boolean firstRun = true;

    /**
     * One static helper shared by every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio218242_activity_title);
	}

	/**
	 * Lowercases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Receives AudioCacheService: on connect the service is asked to read CACHE_FILENAME, and on
     * disconnect the pending cache entry in cachedTrack is dropped together with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef holds an AudioCacheService; any
            // other binder fails with a ClassCastException here.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.requestCache(CACHE_FILENAME);
            isCacheActive();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cachedTrack = null;
            isCacheActive();
        }
    };

    /**
     * Returns the constant false, so every setAutoStart(isCacheActive()) call passes false to the
     * service.
     */
    private static boolean isCacheActive() {
        return false;
    }

    private static boolean isVerbose() {
        return false;
    }

    private static boolean isSeekEnabled() {
        return true;
    }

    private static boolean isTitleUpdateEnabled() {
        return true;
    }

    /**
     * Flipped on each blinker tick; starting at false means the first tick hides the current time
     * and the second shows it again.
     */
    private boolean blinkVisible = false;

    // Toggles the current time label on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * On connect it stores the service, refreshes the seek bar, resumes blinking for a paused
     * track of this playlist, and then reconciles the two playlists before updating the mode
     * icons.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            isVerbose();
            // Blinking is resumed only when the service is paused on this screen's playlist, so a
            // paused track from another list leaves the time label steady.
            if (isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused && blinker != null) {
                blinker.start();
            }
            // Three outcomes: a service with no playlist or an empty one gets ours; a service
            // holding the same list lends us its instance so rows show its current index and
            // state; any other list is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(isCacheActive());
                }
                else if (playlist.isSamePlaylist(p)) {
                    // Adopting the service's instance means later index and mode changes act on
                    // the object the service plays from, and the adapter is pointed at it so the
                    // rows show the same list.
                    playlist = p;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(isCacheActive());
                    isCacheActive();
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                isCacheActive();
                // A start from the first track that was waiting for the binding runs now, and the
                // flag is cleared so it fires only once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Icons follow the modes stored in preferences, not whatever the service reports.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * These codes do double duty: they are the runtime permission request codes and the values
     * stored in pendingType, so onRequestPermissionsResult can tell which sound type was being
     * set.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

    /**
     * Kept apart from the permission codes so onActivityResult only reacts to the return from the
     * system write-settings screen.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * A sound request waiting for permission screens; -1 in either field means none. Both are
     * saved in the bundle so the request survives recreation while the user is in system settings.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Set true when the activity hands over a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retaining;
    private MenuItem refreshItem;
    /**
     * Remembers that refresh progress was asked for before the menu item existed;
     * onCreateOptionsMenu replays it once refreshItem is found.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean needRefresh;
    private boolean refreshPending;
    /**
     * Refreshed from PodcastPreferences every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, which fits in an int; it is sent as the
     * maximum age of a load request.
     */
    private static final int VISIT_TIMEOUT = 24*60*60*1000;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheActive();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev540217.app696617.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns manager results into screen state: loaded and expanded playlists are adopted with the
     * stored modes, a playlist that could not be loaded is expanded from resources, and an
     * expansion error stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // sameTracks stays false when no service is bound and becomes true when the service
            // has no playlist or reports the same list as the one about to be replaced, so it is
            // only true while audioService is non-null.
            boolean sameTracks = false;
            if ("com.mivorio.dev540217.app696617.Audio218242.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p != null && !p.isSamePlaylist(playlist)) {
                        sameTracks = false;
                    }
                    else {
                        sameTracks = true;
                    }
                }
                // Modes are read before the swap so the incoming playlist takes the persisted
                // modes rather than those it was stored with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio218242_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's playing position is carried over before the view is refreshed,
                    // so the rows show the right current track straight away.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved again here; the expanded branch skips this
                    // because expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if (sameTracks) {
                        // Safe to dereference: sameTracks can only be true inside the branch where
                        // audioService was non-null.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isSeekEnabled();
                    updateSeekBar();
                    isVerbose();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused && blinker != null) {
                            blinker.start();
                        }
                    }
                    isCacheActive();
                }
            }
            else if ("com.mivorio.dev540217.app696617.Audio218242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be read from its file is rebuilt from the resource
                // arrays instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev540217.app696617.Audio218242.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p != null && !p.isSamePlaylist(playlist)) {
                        sameTracks = false;
                    }
                    else {
                        sameTracks = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio218242_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sameTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheActive();
                }
                // The spinner stops after every expand broadcast, even when the manager has no
                // playlist to hand back.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev540217.app696617.Audio218242.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev540217.app696617.Audio218242.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name: a null extra is ignored, while
                // an unknown name makes valueOf throw IllegalArgumentException.
                String sStatus = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS");
                PlaylistStatus status;
                if (sStatus != null) {
                    status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Keeps the current track position of the service's playlist when it is replaced by the new one
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist p = audioService.getPlaylist();
            // With no playlist on the service there is nothing to carry, and the new playlist is
            // handed over further down anyway.
            if (p != null) {
                Playlist.checkState();
                // This matching is only done when equals says the service's playlist is not this
                // screen's current object.
                if (!p.equals((Object) playlist)) {
                    // The service is playing some other list, so nothing is handed over and it
                    // keeps playing its own list with its own player state.
                    if (!p.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only when the item at that index is
                    // still the one it is playing; otherwise the playing item is looked up in the
                    // new list by item, then by uri. Example: the old list says 3, but the playing
                    // track sits at 5 in the new list, so indexOf gives 5.
                    int playingIndex = p.getCurrentIndex();
                    if (playingIndex == -1 || !AudioItem.isSameTrack(p.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem np = audioService.getCurrentItem();
                        if (np != null) {
                            playingIndex = newPlaylist.indexOf(np);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(np.uri);
                            }
                        }
                        else {
                            playingIndex = -1;
                        }
                    }
                    // An index the new list rejects, such as -1 when the track is absent, leaves
                    // its own current index unchanged.
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The player state is copied whenever the service had a playlist, so rows show
                // playing or paused at once.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Dropped when the cache service disconnects.
     */
    private PendingCacheTask cachedTrack;
    /**
     * Static and handed the activity explicitly so the background task can call it; it returns
     * false with no cache service or an empty url, else it tests whether the file at
     * cacheService.getFilePath(url) exists.
     */
    private static boolean fileExistsForCache(Audio218242 activity, String url) {
        if (activity.cacheService == null || url == null || url.length() <= 0) {
            return false;
        }
        File file = new File(activity.cacheService.getFilePath(url));
        return file.exists();
    }

    /**
     * Reconciles each cache entry with the playlist and the playback state on a background thread
     * and returns whether anything changed; the activity field must be set before execute, because
     * doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio218242 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            // The result always comes from doInBackground as a Boolean, so unboxing it cannot hit
            // null; a cancelled task never refreshes the rows.
            if (!isCancelled() && modified.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;
            // Without a playlist or a cache service nothing is checked and the task reports no
            // change.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // playing is judged against the service's current item only when the service
                    // plays this list; otherwise every row is compared with AudioItem.empty().
                    boolean audioPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = audioPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int docCount = activity.playlist.size();
                    for (int i = 0; i < docCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean playing = item.matches(nowPlaying);
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cache = activity.cacheService.getItem(url);
                            // An entry marked complete is reset to incomplete when caching is
                            // switched off or its file is gone, so rows stop offering a cached
                            // copy that cannot be played.
                            if (cache.complete) {
                                if (!(cacheEnabled && fileExistsForCache(activity, url))) {
                                    activity.cacheService.setComplete(url, false);
                                    modified = true;
                                }
                            }
                            CacheItem.CacheState state = cache.state;
                            // Queued entries start downloading only with auto download on, and
                            // only for downloadable items that are not live streams.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A row left in the PLAYING or STREAMING state that is not the
                                // current track of this list is reset to STOPPED.
                                if (!audioPlaylist || !playing) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }
                        // The row that matches the service's current item takes STREAMING or
                        // PLAYING while sound is playing and PAUSED while paused; a stopped
                        // service writes nothing here.
                        if (audioPlaylist && playing) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    modified = true;
                                }
                                else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    modified = true;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                }
                else {
                    // With no playback service only the completion check runs, since no row can be
                    // the playing one.
                    int docCount = activity.playlist.size();
                    for (int i = 0; i < docCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cache = activity.cacheService.getItem(url);
                                if (cache.complete) {
                                    if (!(cacheEnabled && fileExistsForCache(activity, url))) {
                                        activity.cacheService.setComplete(url, false);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this screen's playlist, so another
     * list's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED".equals(action)) {
                    String sState = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
                    // The state extra must be a PlayerState name; a missing extra makes valueOf
                    // throw.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(sState);
                    switch (state) {
                        // A track being prepared shows its title, switches to the pause button,
                        // stops blinking with the time label visible, and resets the position to
                        // zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            if (currentTimeView != null) {
                                if (blinker != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            isSeekEnabled();
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            if (currentTimeView != null) {
                                if (blinker != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Pausing swaps in the play button and starts blinking the current time.
                        case Paused:
                            updatePlayPauseVisibility(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            // onStop clears seekBar, so a stop that arrives later looks the view
                            // up again before resetting it.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);
                            if (currentTimeView != null) {
                                if (blinker != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // The title is blanked on stop unless it already shows the no_track
                            // message, which is kept.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change refreshes the rows so their playback state follows the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra is in the same units as getDuration, which
                        // updateSeekBar uses as the seek bar maximum.
                        int position = intent.getIntExtra("com.mivorio.dev540217.app696617.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        isVerbose();
                    }
                }
                else if ("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isTitleUpdateEnabled();
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. When the service is stopped, a text arrives
                    // while the title shows something other than no_track, so the title is blanked
                    // instead of showing the text.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);
                }
                else if ("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev540217.app696617.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Polls the service once a second while it plays: each run sets the seek bar and time label
     * and schedules the next run only when isPlaying is true, so the loop ends by itself on pause
     * or stop.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        // A position of -1 still goes to the seek bar, where setProgress clamps it
                        // to the bottom of the range, and the label shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
                else {
                    isVerbose();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio218242_activity_title);
        // The controls layout is inflated into the stub; an inflated id of -1 leaves the inflated
        // layout with its own id, so lookups such as R.id.music_controls in onToolbarSwatchReady
        // still find it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and cached here; updatePlayPauseVisibility repeats the lookup
        // if a field is still null.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a layout pass when row contents change, which the
        // many notifyDataSetChanged calls rely on.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean playlistWasExpanded = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An open lookup or an open info panel both count. Example: pendingItem null and
            // showingTrackInfo true give true, so the load below uses a maximum age of 0 instead
            // of one day.
            playlistWasExpanded = pendingItem != null;
            playlistWasExpanded = playlistWasExpanded | showingTrackInfo;

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");

            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingType = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingIndex = savedInstanceState.getInt("PendingPermissionArg", -1);
        }

        refreshPending = false;
        // When the manager is already loading or expanding, for instance after a rotation, no
        // second request is started; a fresh start still works out whether the list is expandable,
        // and the spinner is shown only for an expansion.
        if (Audio218242_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio218242_track_types, R.array.Audio218242_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio218242_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio218242_track_types, R.array.Audio218242_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The usual start asks for the saved playlist with a one-day maximum age; a
                // restore with an info panel open or a lookup running passes 0 instead.
                if (!showingTrackInfo && !playlistWasExpanded) {
                    loadPlaylist(VISIT_TIMEOUT);
                }
                else {
                    loadPlaylist(0);
                }
            }
            else {
                // A list that is not expandable is built in place from the four resource arrays
                // with the stored modes and shown at once, with no manager round trip.
                Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
                exp.id = "Audio218242/playlist_696617_540217_218242";

                exp = exp.fromResources(this, R.array.Audio218242_track_files, R.array.Audio218242_track_titles, R.array.Audio218242_track_descriptions, R.array.Audio218242_track_types);
                exp.source = Playlist.PlaylistSource.AUTOMATIC;
                exp.shuffleMode = getShuffleMode();
                exp.repeatMode = getRepeatMode();
                exp.className = getClass().getName();
                playlist = exp.build();
                refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the tints from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: with the permission granted, a waiting
        // request moves on to the storage permission step; without it, the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestSoundPermissionAndSet(pendingType, pendingIndex);
                }
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First step when the app may not write system settings: the request is stored, and a confirm
     * dialog either opens ACTION_MANAGE_WRITE_SETTINGS for this package or, on cancel, back or any
     * other button, clears the stored request.
     */
    private void requestWriteSettingsPermission(int settingsType, int index) {
        pendingType = settingsType;
        pendingIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev540217.app696617"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Second step. Without storage permission it shows the rationale dialog or asks directly,
     * using the sound type as the request code so onRequestPermissionsResult knows which sound to
     * set; with permission it sets the sound at once.
     */
    private void requestSoundPermissionAndSet(int settingsType, int index) {
        pendingType = settingsType;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio218242.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        settingsType);
            }
        }
        else {
            // A type outside the three codes sets nothing, and the stored request is still
            // cleared.
            switch (settingsType) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The track index comes from pendingIndex, saved before the request; an empty
        // grantResults, as when the request is interrupted, sets nothing.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The stored request is cleared after every result, including codes passed on to super.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored, so the adapter can report a tap with no valid row.
        if (position >= 0) {
            playTrack(position);
            Audio218242.getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu targetMenu, int targetID) {
        // The item id of each entry is the track index and the group id is the action that
        // onContextItemSelected switches on; the track info entry is added only when the row holds
        // an item.
        if (playlist != null && playlist.isValidIndex(targetID)) {
            AudioItem item = playlist.getItem(targetID);
            if (item != null) {
                targetMenu.setHeaderTitle(item.title);
                targetMenu.add(6, targetID, 0, R.string.audio_context_menu_track_info);
            }
            else {
                targetMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, since setAsSound refuses ringtones on
            // devices without a phone.
            if (ringtoneAllowed && hasTelephony()) {
                targetMenu.add(1, targetID, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                targetMenu.add(2, targetID, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                targetMenu.add(3, targetID, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                targetMenu.add(4, targetID, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = true;
        // Item ids carry the track index, so -1 means no track and the item goes to super.
        int index = item.getItemId();
        if (index != -1) {
            int itemGroupId = item.getGroupId();
            String sharedText = "";
            Intent intent = null;
            AudioItem trackItem = null;
            switch (itemGroupId) {
                // Groups 1 to 3 take two permission steps: the write-settings permission first if
                // it is missing, otherwise straight to the storage permission step that ends in
                // setAsSound.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermissionAndSet(PERMISSION_REQUEST_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermissionAndSet(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermissionAndSet(PERMISSION_REQUEST_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, index);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        if (playlist != null) {
                            trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                // Share text is built from the track's fields, and the app-name
                                // line is used when that gives an empty string; a missing item or
                                // playlist shows an error toast and starts no intent.
                                sharedText = buildNowPlayingText(trackItem);
                                if (sharedText.length() == 0) {
                                    sharedText = getString(R.string.listening_to, ResourceUtils.getAppName(this, sourceKind));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // Only the item is recorded here; onPrepareDialog for the progress
                            // dialog picks it up and starts the lookup.
                            pendingItem = trackItem;
                            showDialog(GET_INFO_DIALOG);
                        }
                    }
                    break;
                case 11:
                    if (playlist == null) {
                        break;
                    }
                    else if ((trackItem = playlist.getItem(index)) == null) {
                        break;
                    }
                    // Group 11 downloads with autoplay and group 12 without; live streams and
                    // items that are not downloadable are skipped. When the cache service is not
                    // bound, a DOWNLOAD intent to AudioCacheService carries the uri and autoplay
                    // flag.
                    if (trackItem.isDownloadable() && trackItem.type.isLiveStream() == false) {
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri, false, true);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        Audio218242.getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case 12:
                    if (playlist == null) {
                        break;
                    }
                    else if ((trackItem = playlist.getItem(index)) == null) {
                        break;
                    }
                    if (trackItem.isDownloadable() && trackItem.type.isLiveStream() == false) {
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri, false, false);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent route for it.
                    if (playlist != null && cacheService != null) {
                        trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                case 19:
                    if (playlist == null) {
                        break;
                    }
                    else if ((trackItem = playlist.getItem(index)) == null) {
                        break;
                    }
                    // Deletion goes through the bound service, or a DELETE intent with the uri
                    // when the service is not bound.
                    if (cacheService != null) {
                        cacheService.deleteItem(trackItem.uri);
                    }
                    else {
                        intent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", trackItem.uri);
                        startService(intent);
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15:
                    playTrack(index);
                    Audio218242.getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    boolean playingItem = false;
                    // Pause and stop act only when the chosen row is the current track of the list
                    // the service is playing; for any other row they do nothing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playingItem = playlist.isCurrentIndex(index);
                    }
                    if (playingItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    boolean stoppingItem = false;
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        stoppingItem = playlist.isCurrentIndex(index);
                    }
                    if (stoppingItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    boolean restartingItem = false;
                    // Restart: the current track is sought to zero and its saved cache progress
                    // reset; any other row only has its saved progress reset, which needs the
                    // cache service. Rows are refreshed whenever one of these happened.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            restartingItem = playlist.isCurrentIndex(index);
                        }
                        if (restartingItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                        }
                        else if (cacheService != null) {
                            restartingItem = true;
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        if (restartingItem) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    processed = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    private boolean isNewHtml(String html) {
        // True only for a non-null value that differs from lastHtml. Example: lastHtml null and
        // uri "x" give true; a null uri always gives false.
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Callable from any thread: the pending lookup is cleared at once, and all dialog and field
     * work is posted to the UI handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		pendingTask = null;
		pendingItem = null;
        final AudioItem newItem = item;
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // gets a newly created one.
                    removeDialog(GET_INFO_DIALOG);
                    // No info, or the instance TrackInfo2.empty() returns, compared by reference,
                    // gives only the item title and no stream status section.
                    if (info == null || info == TrackInfo2.empty()) {
                        infoTitle = newItem.title;
                        infoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // A song title from the stream is placed under the item title after a
                        // blank line; the status block lists online state, current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        if (info.getSongTitle().length() > 0) {
                            infoTitle = newItem.title + newLine + newLine + info.getSongTitle();
                        } else {
                            infoTitle = newItem.title;
                        }
						infoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
								+ newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Tag fields are blanked here so onPrepareDialog hides those sections, while
                    // the description comes from the playlist item.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = newItem.description;
                    // New info opens at the top, and showingTrackInfo marks the panel so a restore
                    // shows it again.
                    infoScrollY = 0;
                    showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(newItem.uri);
				}
			});
		}
	}

    /**
     * The tag helpers clear the finished lookup before they fill the info fields, as the
     * screen's own callbacks did, so a later cancel or a saved state has nothing to carry.
     */
    void clearTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * The labels are bound from the info fields when dialog 2 is prepared; new info is shown from
     * its start, as showTrackInfo does.
     */
    void bindInfoLabels() {
        infoScrollY = 0;
    }

    /**
     * The info panel is built again for new info: dialog 2 is dropped, so the next showDialog(2)
     * creates it with a fresh view.
     */
    void refreshInfoPanel() {
        removeDialog(TRACK_INFO_DIALOG);
    }

	private void showToast(String status) {
		// Null or empty messages are ignored, so callers may pass null to change a mode silently.
		if (status != null && status.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(status);
				toast.show();
			}
		}
	}

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE only retints the current drawable with the active colour; every other mode
            // reloads the shuffle drawable and tints it inactive.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes onto both playlists. Ours is reshuffled when shuffle is turned on, and the
     * service's is reshuffled only when hasSameOrder says its order differs from ours, so two
     * lists already in the same order are left alike.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = newMode;
            boolean reset = true;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    reset = !p.hasSameOrder(playlist);
                }
                if (reset) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIcon(newMode);
        // commit writes synchronously, so a getShuffleMode call right after sees the new value.
        SharedPreferences settings = getSharedPreferences(SETTINGS_FILENAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored name wins, with SEQUENTIAL as the default; an unknown stored name makes valueOf
     * throw. The playlist and service fallbacks are reached only when getSharedPreferences returns
     * null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences(SETTINGS_FILENAME, 0);
        if (settings != null) {
            String modeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The new mode goes to the service and our playlist, then to the icon and preferences, so the
     * next getRepeatMode returns it.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);
        SharedPreferences settings = getSharedPreferences(SETTINGS_FILENAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences(SETTINGS_FILENAME, 0);
        if (settings != null) {
            String modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            // ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat
            // drawable and differ only in tint.
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves both buttons, so callers switch on which; the cancel
        // listener covers back presses and taps outside the dialog.
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayPauseVisibility(boolean playing) {
        // The pause button shows only when playing is true and the service holds this playlist.
        // Example: playing true on another list still shows the play button.
        boolean thisPlaylist = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the share line. A non-empty text is wrapped in listening_to; an empty one gives "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            text = title;
            if (hasArtist | hasAlbum | hasYear) {
                text += " (";
                if (hasArtist) {
                    text += artist;
                    if (hasAlbum) {
                        text += ", " + album;
                    }
                    if (hasYear) {
                        text += ", " + year;
                    }
                }
                else if (hasAlbum) {
                    text += album;
                    if (hasYear) {
                        text += ", " + year;
                    }
                }
                else if (hasYear) {
                    text += year;
                }
                text += ")";
            }
            if (item.showsUri()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }
        }
        else if (item != null) {
            // Without a title the uri alone is used; with neither, the result is an empty
            // string.
            String url = item.uri;
            if (url != null && url.length() > 0) {
                text = item.uri;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private void setTrackTitle(String trackTitle) {
        // The lookup is cached; playTrack clears titleView so updateSeekBar notices the null and
        // fetches the new title from the service.
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the current index on our playlist first. Playback needs both a row at that index in the
     * adapter and a bound service: the playlist is handed over and a play intent carries
     * TRACK_INDEX. Without a service only the index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // When not bound yet, the same play intent is used to bind, and serviceStarting stops
            // onStart from binding a second time.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A lookup still running is cancelled so its callback cannot show a dialog on a destroyed
        // screen.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is either pinned to the toolbar with its icon or removed from the menu.
        if (shareVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept for showRefreshAction and hideRefreshAction; a spinner requested
        // before the menu existed is shown now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu entry matching each stored mode is checked before the menu opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem whichMode = shuffleSubMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (whichMode != null) {
                    whichMode.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int modeId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem whichMode = repeatSubMenu.findItem(modeId);
                if (whichMode != null) {
                    whichMode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can scroll
                // back after the new list arrives.
                saveListState();
                expandPlaylist();
                Audio218242.getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String sharedText = "";
                // The service is asked first: when it has a track, its now-playing text is shared
                // plus the item uri where the item shows it. Otherwise our playlist's current item
                // is used, and the app-name line covers an empty result.
                boolean isPlaying = audioService != null;
                if (isPlaying) {
                    isPlaying = audioService.hasTrack();
                }
                if (isPlaying) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.showsUri()) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += item1.uri;
                    }
                }
                else  {
                    int trackIndex = -1;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    if (trackIndex != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        sharedText = buildNowPlayingText(item1);
                    }
                }
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, ResourceUtils.getAppName(this, sourceKind));
                }

                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
                startActivity(i);
                handled = true;
                break;
            // Shuffle cases leave handled false, so super also sees these items.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes are taken only when a playlist exists; otherwise the item falls
                // through to super.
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
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // The nested checks test, in order, play, pause, stop, previous, next, shuffle and repeat;
        // any other id does nothing.
        if (v != null) {
            int viewId = v.getId();
            if (viewId != R.id.play) {
                if (viewId != R.id.pause) {
                    if (viewId != R.id.stop) {
                        if (viewId != R.id.prev) {
                            if (viewId != R.id.next) {
                                if (viewId != R.id.indicator_shuffle) {
                                    if (viewId == R.id.indicator_repeat) {
                                        // Each tap moves one step round the cycle OFF, ONE_TRACK,
                                        // ALL_TRACKS, back to OFF, with a toast naming the new
                                        // mode.
                                        Playlist.RepeatMode repeat = getRepeatMode();
                                        switch (repeat) {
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
                                else {
                                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                    }
                                    else {
                                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                    }
                                }
                            }
                            else {
                                // Next and previous go to the service only when it plays this
                                // list; otherwise the local playlist moves and the rows are
                                // refreshed, and with no playlist an error toast appears.
                                if (isPlayingPlaylist()) {
                                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                                else if (playlist != null) {
                                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                                else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        else {
                            if (isPlayingPlaylist()) {
                                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                            else if (playlist != null) {
                                playlist.previous();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    else {
                        if (audioService != null) {
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                else {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            } else {
                if (audioService != null) {
                    // Play hands our playlist to the service and starts its current index, or 0
                    // with no playlist; with no bound service the tap does nothing.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Audio218242.getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
        }
    }

    /**
     * serviceStarting is set as soon as bindService is requested, so onStart and playTrack do not
     * bind twice before onServiceConnected; onStop clears both flags after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceStarting;

    private void updateSeekBar() {
        // The view is looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is active only while the service holds this playlist; otherwise it is
            // disabled and left as it is.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the track duration, so progress and positions from the
                    // service share one unit.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The polling loop starts only while playing; seekUpdater reschedules
                        // itself from then on.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
                    }
                    @Override
                    public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only on this playlist's playback;
                        // programmatic setProgress calls from the poller come with fromUser false
                        // and are ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                // Called last so the buttons match the state the bar was just set for.
                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bound with the START action unless a binding is already requested; the connection
        // callback then reconciles the playlists.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev540217.app696617.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when the field is null, and onStop unregisters
        // and nulls them, so each is registered at most once per start.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app696617.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696617.Audio218242.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218242.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218242.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218242.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the seek bar and buttons up to date for a service that is already bound.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The lookup item is written only when one is running, so a restore sees null and counts
        // no open lookup.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the panel is open;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                infoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingPermissionRequest", pendingType);
        savedInstanceState.putInt("PendingPermissionArg", pendingIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance is being handed over; onPause clears the flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause stores the scroll position and current track so a later screen starts where
        // this one stopped.
        saveListState();
        retaining = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists react: an expanded status triggers a new expansion, a saved one a
        // load with the one-day age, and any other status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio218242_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(VISIT_TIMEOUT);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding, so two writes of the
        // same file never overlap.
        if (playlistExpandable && !Audio218242_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // Unbinds when a binding was requested even if it never connected, and clears both flags
        // so the next onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so lookups after restart find the current ones.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The int timeout widens to long for the MAX_AGE_MILLISECS extra.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistIntent = new Intent("com.mivorio.dev540217.app696617.Audio218242.PlaylistManager.action.LOAD",
                null, this, Audio218242_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev540217.app696617.Audio218242.PlaylistManager.action.SAVE", null, this, Audio218242_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The shared current playlist is set before the SAVE request starts, so the request has
        // this screen's list to write.
        Audio218242_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev540217.app696617.Audio218242.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio218242_PlaylistManager.class);
        // An expander with id, source, modes and class name but no resource arrays seeds the
        // manager's current playlist; the four array ids travel as extras for the manager to fill
        // it.
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
        exp.id = "Audio218242/playlist_696617_540217_218242";
        exp.source = Playlist.PlaylistSource.AUTOMATIC;
        exp.shuffleMode = getShuffleMode();
        exp.repeatMode = getRepeatMode();
        exp.className = getClass().getName();
        Audio218242_PlaylistManager.setCurrentPlaylist(exp.build());
        playlistIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218242_track_files);
        playlistIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218242_track_titles);
        playlistIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218242_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218242_track_types);
        playlistIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Save-after-expanding is why the expanded broadcast handler does not save again itself.
        playlistIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        showRefreshAction();
    }

    private void refreshPlaylistView() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // The adapter is created on the first call and later only given the new playlist, so
            // its listeners stay attached.
            if (adapter == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218242));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences privateSettings = getPreferences(0);
            if (privateSettings != null) {
                // Scrolls back to the position saveListState stored, 0 when none.
                int index = privateSettings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // A pending start plays track 0 when the service is stopped, or paused on another
                // list; the flag is cleared either way.
                if (audioService.isStopped()
                        || ((audioService.isPaused()) && !sameList)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, such as an empty list, and is stored as 0. The
            // playlist's player state must be non-null, since its name is written.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences privateSettings = getPreferences(0);
            if (privateSettings != null) {
                SharedPreferences.Editor editor = privateSettings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        boolean sameList = false;
        // False when the service or the playlist is missing.
        if (audioService != null && playlist != null) {
            sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return sameList;
    }

    private boolean canWriteSettings() {
        boolean hasPermission = false;
        // Before Android M apps could write settings without asking, so the check only runs on
        // newer versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        else {
            hasPermission = true;
        }
        return hasPermission;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A device that returns no TelephonyManager is treated as having telephony.
        boolean telephonyAvailable = true;
        if (telephonyManager != null) {
            telephonyAvailable = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return telephonyAvailable;
    }

    private void setAsSound(final int index, final int type) {
        String state = Environment.getExternalStorageState();
        // Requires mounted external storage and a valid index; live streams are refused, and
        // ringtones are refused without telephony. Otherwise SetRingtoneService receives the item,
        // the playlist folder and the sound type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        // Only the three RingtoneManager types are named; any other value throws.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private void showRefreshAction() {
        // Without the menu item the request is remembered and replayed by onCreateOptionsMenu.
        if (refreshItem != null) {
            refreshItem.expandActionView();
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        refreshSpinning = false;
    }

    private void applyThemeColors(int themeColor) {
        // -1 means derive from the toolbar theme. An opaque white swatch is also -1 as an int, so
        // it takes this path too; when the theme attribute does not resolve, activeColor keeps its
        // previous value.
        if (themeColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else {
            activeColor = themeColor;
        }

        // The inactive tint defaults to the active one and is replaced by the theme's secondary
        // text colour when the theme resolves.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }

        ImageView activeView;
        activeView = (ImageView) findViewById(R.id.play);
        if (activeView != null) {
            activeView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        activeView = (ImageView) findViewById(R.id.pause);
        if (activeView != null) {
            activeView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        activeView = (ImageView) findViewById(R.id.prev);
        if (activeView != null) {
            activeView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        activeView = (ImageView) findViewById(R.id.next);
        if (activeView != null) {
            activeView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        activeView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (activeView != null) {
            // Shuffle and repeat start inactive here; updateShuffleIcon and updateRepeatIcon
            // retint them by mode later.
            activeView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        activeView = (ImageView) findViewById(R.id.indicator_repeat);
        if (activeView != null) {
            activeView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int swatchColor) {
        // -1 leaves the controls background unchanged, while the swatch colour still goes to
        // applyThemeColors.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchColor);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Runs each time the info dialog is shown: the title falls back to track_has_no_title,
            // and each section's heading, divider and text are hidden together when its field is
            // null or empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView infoView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (infoView != null) {
                    if (infoTitle == null || infoTitle.length() <= 0) {
                        infoView.setText(getString(R.string.track_has_no_title));
                    } else {
                        infoView.setText(infoTitle);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist == null || infoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(infoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum == null || infoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(infoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoYear == null || infoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(infoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast == null || infoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(infoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription == null || infoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(infoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable, after the text has
                        // been laid out; it is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == GET_INFO_DIALOG) {
            if (pendingItem != null) {
                final AudioItem itemToGetInfo = pendingItem;
                // Live streams are fetched again only when their uri differs from lastHtml;
                // otherwise the panel opens with empty info.
                if (itemToGetInfo.type.isLiveStream()) {
                    if (isNewHtml(itemToGetInfo.uri)) {
						pendingItem = itemToGetInfo;
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio218242StreamInfoListener(this, itemToGetInfo));
						pendingTask = shoutcastTask;
						shoutcastTask.execute(new String[] {
                            itemToGetInfo.uri
                        });
                    } else {
						showTrackInfo(itemToGetInfo, TrackInfo2.empty());
                    }
                } else {
					pendingItem = itemToGetInfo;
                    TrackInfoCallback callback = new Audio218242TagsListener(this, itemToGetInfo);
                    if (itemToGetInfo.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;
                        try {
                            String path = itemToGetInfo.uri;
                            // Asset paths are prefixed with a non-empty playlist folder. Example:
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            String parent = playlist != null ? playlist.folder : null;
                            if (parent != null && !"".equals(parent)) {
                                path = parent + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(GET_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are not assets are read from their uri by FileMetadataTask.
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        pendingTask = fileTask;
                        fileTask.execute(new String[]{itemToGetInfo.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    public final void run() {
                        removeDialog(GET_INFO_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == TRACK_INFO_DIALOG) {
            LayoutInflater infoInflater = LayoutInflater.from(this);
            // A new view is inflated per dialog and kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState; OK and cancel both mark the panel closed.
            trackInfoView = infoInflater.inflate(R.layout.audio_track_info, null);
            final android.app.AlertDialog.Builder infoBuilder
                    = new android.app.AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
						}
					});
            dialog = infoBuilder.create();
        }
		else if (id == GET_INFO_DIALOG) {
			dialog = new ProgressDialog(this);
            ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog) dialog).setIndeterminate(true);
            ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Cancelling aborts the running lookup and removes the dialog so the next lookup
                // creates a new one; with no task running, the dialog is only dismissed.
                public final void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(GET_INFO_DIALOG);
					}
                }
            });
        }
		else {
			dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
}
