/*
 * Shows a list of audio tracks with player controls and drives a separate audio service, both
 * through start-service intents and through a bound connection. The playlist is either built at
 * once from resource arrays or loaded or expanded by the playlist manager service, which answers
 * with broadcasts that PlaylistManagerReceiver turns into a new playlist and hands to the service
 * through syncPlaylist. The activity and the service each hold a playlist, and
 * isPlayingThisPlaylist, which compares them with isSamePlaylist, decides whether controls and
 * service broadcasts act on this screen. onStart binds and registers the receivers, and onStop
 * saves the playlist, unbinds and unregisters them. A track info request goes context menu, then
 * progress dialog, then onPrepareDialog starting a metadata task, then a callback filling the
 * trackInfo fields and showing the info dialog. Shuffle and repeat modes are stored by enum name
 * in shared preferences and read back whenever an indicator or menu needs them.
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
 * The activity is its own click listener for the player buttons and its own track click and
 * context menu listener for PlaylistAdapter; refreshPlaylistAdapter passes this for all three.
 */
public class Audio218223 extends MivorioActivity implements
    View.OnClickListener,
    PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.OnTrackContextMenuListener{

    /** Helper used to determine whether the parent activity can be reached. */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    /** The view containing the dialog for viewing track info.  Saved so its scroll position can be preserved across orientation changes. */
    private View trackInfoView;

    /** Used to keep track of vertical scroll position independently of state of dialog window so it can be preserved across orientation changes. */
    int trackInfoScrollY;
    /** Holds track title from latest metadata retrieval task. */
    String trackInfoTitle;
    /** Holds album title from latest metadata retrieval task. */
    String trackInfoAlbum;
    /** Holds artist title from latest metadata retrieval task. */
    String trackInfoArtist;
    /** Holds year from latest metadata retrieval task. */
    String trackInfoYear;
    /** Holds the stream status text from latest metadata retrieval. */
    String trackInfoShoutcast;
    /** Holds the description of the track the info is shown for. */
    String trackInfoDescription;
    /** AudioItem being queried for track info. */
    AudioItem pendingTrackInfoItem;
    /** Handle to a metadataTask used for getting track information */
    TrackInfoTask metadataTask;
    /** Uri of the stream whose status could not be read last time; it is not queried again. */
    volatile String lastBadHtml;
    /** True if the playlist is expanded and saved by the playlist manager. */
    private boolean playlistExpandable;
    /** When set, the first track is played once the service and the playlist are ready. */
    private boolean pendingAutoPlay;
    /** True while the activity is being retained across a configuration change. */
    private boolean retainingInstance;

    /**
     * Assigned in onCreate from R.id.recycler; playTrack, onClick and the receivers call
     * getAdapter on it without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    /**
     * savePlaybackState reads the first fully visible row from it, and refreshPlaylistAdapter
     * scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set only in onToolbarSwatchReady when the swatch brings a color other than -1; it becomes
     * the background of the music controls.
     */
    private int toolbarColor;

    /** The action bar item for refreshing the playlist after it has been expanded. */
    private MenuItem refreshMenuItem;
    /** If true, show a progress wheel on the action bar.  Used to show activity on refresh (re-expand) of playlist. */
    private boolean refreshAnimating, needRefresh;
    /** True is showing a dialog for displaying track information. */
    boolean showingTrackInfo;
    /**
     * Background service audio player.
     */
    private AudioService audioService;

    /** Manages the audio cache service. */
    private AudioCacheService cacheService;

    /**
     * True if we are bound to the background audio service.
     */
    private boolean serviceBound;

    /** Tracking is the audio cache service is bound. */
    private boolean cacheBound;

    /** Tracking if there is a pending request to bind to the audio service. */
    private boolean bindRequested;

    /**
     * The three receivers are created and registered in onStart and unregistered and set to null
     * in onStop; the null checks register each one once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * onStop cancels it with interruption allowed and clears it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; saved as
     * "StatusText", restored in onCreate, and compared with the no_track string by the service
     * receiver.
     */
    private String statusText;
    /**
     * The activity's playlist; onServiceConnected may replace it with the service's own object,
     * and PlaylistManagerReceiver replaces it with the manager's loaded or expanded playlist.
     */
    private Playlist playlist;
    private PendingCacheTask trackInfoCache;

    /**
     * These views are looked up lazily with findViewById and cached; onStop clears seekBar and
     * titleView so the next use looks them up again.
     */
    private SeekBar seekBar;
    /**
     * playTrack sets this to null on purpose: updateSeekBar only copies the service's now-playing
     * text into the title when titleView is null.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to ResourceUtils.getAppName for the share text when no track text could be built.
     */
    int defaultColor = -1;

    /** Stores request code from a pending request for permissions. */
    private int pendingRequestCode = -1;
    /**
     * Pairs with pendingRequestCode; -1 in both means no permission request is waiting, and
     * onActivityResult resumes only when both are set.
     */
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused by showToast, so each new message replaces the text
     * of the same toast object.
     */
    private Toast toast = null;
    /**
     * ARGB colors; both start as the same value and applyToolbarColors recomputes them; mode
     * indicators use activeColor when a mode is on and inactiveColor when it is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Feature switches: with ringtone, notification and alarm false, those context menu items are
     * never added and their handlers do nothing; sharing from the track menu and the options menu
     * is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility the next blink tick applies to the current time; the tick flips it after each
     * use.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; used to bring metadata results and failures back to the UI.
     */
    private final Handler handler = new Handler();

    /** Display rotation at the time the activity was created. */
    private int lastRotation = -1;

    /**
     * Defines callbacks for service binding, passed to bindService().
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        /**
         * Establishes a connection to the media audioService.
         */
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // The binder is a ServiceBinder whose serviceRef is read with get(); the cast assumes
            // the bound service is an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // updateSeekBar reads audioService, so it must run after the assignment above.
            updateSeekBar();

            // A player already paused on this playlist makes the current time blink, the same as a
            // Paused broadcast would.
            if(audioService.getPlayerState() == AudioService.PlayerState.Paused && isPlayingThisPlaylist()){
                startTimeBlink();
            }

            // Reconciles the two playlists: if the service holds a non-empty playlist that
            // isSamePlaylist matches, the activity adopts the service's object so both share index
            // and state; a different non-empty playlist is left untouched; a missing or empty one
            // is replaced by the activity's.
            if(playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)){
                        // Keep using the service's copy of this playlist.
                        playlist = serviceList;
                        // Every hand-off of a playlist to the service in this class resets
                        // startIndex to 0 and turns autostart off before any play intent is sent.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // Nothing being played so just set the audioService's playlist to this one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // Plays the first track once and clears the flag, so a later reconnect does not
                // start playback again.
                if(pendingAutoPlay){
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The indicators read the stored modes, so they are updated even when there is no
            // playlist yet.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for binding to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        /**
         * Establishes a connection to the audio cache service.
         */
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // Same binder pattern as the player connection, cast to AudioCacheService.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Passes the cache file name this activity uses to the cache service as soon as it is
            // bound.
            cacheService.requestCache("Audio218223_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Drops the cache handle together with the binding.
            trackInfoCache = null;
        }
    };

    /**
     * Toggles the visibility of the current time while playback is paused.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Each run shows the time when blinkVisible is true and hides it otherwise, then flips the
        // flag, so consecutive runs alternate visible and invisible.
        @Override
        public void run() {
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
     * Updates the progress bar once a second while playing.
     */
    private Runnable progressUpdater = new Runnable(){
        @Override
        public void run(){
            // Reschedules itself every 1000 ms only while the service reports playing; once
            // playback pauses or stops the loop ends, and updateSeekBar starts it again.
            if(audioService != null) {
                if(seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means none; the bar then gets -1 and the time text reads
                    // 0:00.
                    if(currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }else{
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for sharing a track.
     *
     * @param item The track to describe.
     *
     * @return The text to share.
     */
    private String describeTrack(AudioItem item){
        // Returns "" for a null item or one with neither title nor uri, so callers test the length
        // and fall back to the app name.
        String text;
        if(item != null){
            // Example: title "Song", artist "A", album "B", year "1999" gives "Song (A, B, 1999)".
            // Without an artist it gives "Song (B, 1999)", and with no details just "Song". The
            // uri follows after a space when the item shows it. With an empty title the uri alone
            // is used, or "" when there is none. A non-empty result is wrapped in listening_to.
            text = item.title;
            if(text != null && text.length() > 0){
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear){
                    String details = text + " (";
                    // The artist leads when present; the album leads only without an artist, and
                    // the year stands alone only without both, each later part joined with ", ".
                    if(hasArtist){
                        details = details + artist;
                        if(hasAlbum){
                            details = details + ", " + album;
                        }
                        if(hasYear){
                            details = details + ", " + year;
                        }
                    }else if(hasAlbum){
                        details = details + album;
                        if(hasYear){
                            details = details + ", " + year;
                        }
                    }else if(hasYear){
                        details = details + year;
                    }
                    text = details + ")";
                }
                // The uri is added only inside the titled branch; an untitled item already uses
                // the uri as its whole text.
                if(item.showsUri()){
                    if(text.length() > 0){
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            }else{
                String uri = item.uri;
                if(uri != null && uri.length() > 0){
                    text = item.uri;
                }else{
                    text = "";
                }
            }
        }else{
            text = "";
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Makes sure external storage may be written before setting a track as a ringtone, notification or alarm sound.
     *
     * @param requestCode One of {@link RequestCodes}.
     * @param index The index of the track in the playlist.
     */
    private void requestStoragePermissionForRingtone(int requestCode, int index){
        // The code and index are stored before anything else, because the dialog handlers and
        // onRequestPermissionsResult run later and read them from these fields.
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = index;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when granted, so any other value
        // means the storage permission is still missing.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0){
            // When the system says a rationale should be shown, the user sees an explanation
            // first; only its positive button goes on to the runtime request, and negative, other
            // buttons or cancelling clear the pending pair.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")){
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        switch(which){
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, so the result comes back to
                                // onRequestPermissionsResult under the same code the caller
                                // passed.
                                ActivityCompat.requestPermissions(Audio218223.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog){
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }else{
                // Without a rationale the request goes straight out; onRequestPermissionsResult
                // then uses pendingItemIndex to find the track.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        }else{
            // Permission already granted: the request code picks the RingtoneManager type and the
            // sound is set at once; an unknown code does nothing.
            switch(requestCode){
                case RequestCodes.SET_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RequestCodes.SET_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RequestCodes.SET_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Nothing is waiting any more, so the pending pair is cleared.
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAge Maximum age in milliseconds of the saved copy.
     */
    private void loadPlaylist(long maxAge){
        // Asks the playlist manager to read the saved JSON file; the answer arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver expands the playlist with
        // refreshPlaylist when loading fails.
        Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218223.PlaylistManager.action.LOAD", null,
                this, Audio218223_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218223_playlist.json");
        // onCreate passes 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0 when a track info dialog is
        // shown or being restored; onRestart passes 86,400,000 ms.
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track info fields from the stream statistics.
     */
    private void fillShoutcastInfo(AudioItem item, TrackInfo2 info){
        // The empty marker is compared by reference, so only the object from TrackInfo2.empty()
        // counts as "no info". When there is info, the title gets the stream text after two line
        // separators, e.g. "Title", blank line, "Now playing text". An online value of 0 is shown
        // as offline; any other value is shown as online.
        if(info != null && info != TrackInfo2.empty()){
            // The platform line separator joins the title and each line of the stream statistics.
            String separator = System.getProperty("line.separator");
            if(info.getSongTitle().length() > 0){
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            }else{
                trackInfoTitle = item.title;
            }
            // Builds five lines: online or offline status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, in that order.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate)))
                    .toString();
        }else{
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked for streams, so onPrepareDialog hides those sections;
        // the description always comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Replaces the progress dialog with the track info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info){
        // The task and pending item are cleared at once, so a cancel of the progress dialog after
        // this finds no task to stop.
        metadataTask = null;
        pendingTrackInfoItem = null;
        if(handler != null){
            // The dialog work is posted, so it runs on the main thread after anything already
            // queued on the handler.
            handler.post(new Runnable() {
                @Override
                public void run(){
                    // The progress dialog is removed before the info is filled and shown, so the
                    // two dialogs never show together.
                    removeDialog(DialogId.PROGRESS_BUSY);
                    fillShoutcastInfo(item, info);
                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogId.METADATA);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Blanks every track info field, so nothing of the previous track remains.
     */
    static void clearTrackInfo(Audio218223 activity){
        // Sets all six fields to "" rather than null; onPrepareDialog treats both the same, hiding
        // each empty section and showing track_has_no_title for an empty title.
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    /**
     * New track info fields are shown from their start, as showTrackInfo does.
     */
    static void updateTrackInfoFields(Audio218223 activity){
        activity.trackInfoScrollY = 0;
    }

    /**
     * Drops a built track info dialog, so the next showDialog builds it with the current fields.
     */
    static void refreshTrackInfoDialog(Audio218223 activity){
        // removeDialog destroys the managed dialog, so the next showDialog for METADATA goes
        // through onCreateDialog and inflates a fresh trackInfoView.
        activity.removeDialog(DialogId.METADATA);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode order){
        // The button is looked up on each call, and a layout without it makes the call a no-op.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(button != null){
            // SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL and any
            // other mode reset the shuffle icon and tint it inactive.
            switch(order){
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode order, String message){
        // The activity's playlist takes the mode first and is reordered when shuffling is turned
        // on.
        if(playlist != null){
            playlist.shuffleMode = order;
            if(order == Playlist.ShuffleMode.SHUFFLE){
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if(audioService != null){
            servicePlaylist = audioService.getPlaylist();
        }else{
            servicePlaylist = null;
        }
        // The service's playlist takes the same mode; it is shuffled only when its order differs
        // from the activity's after the step above, so an object shared by both is not shuffled
        // twice, and with no activity playlist it is always shuffled.
        if(servicePlaylist != null){
            servicePlaylist.shuffleMode = order;
            if(order == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)){
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(order);
        // Both modes live in the shared "…AudioActivity" preferences file that getShuffleMode and
        // getRepeatMode read; commit writes synchronously before returning.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", Context.MODE_PRIVATE);
        if(preferences != null){
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null){
                // The mode is stored by enum name and read back with valueOf in getShuffleMode.
                // Renaming a ShuffleMode constant makes a stored value throw
                // IllegalArgumentException on the next read.
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        // Menu selections pass null to change the mode silently; the indicator button passes a
        // message to confirm the change.
        if(message != null && message.length() > 0){
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode){
        // OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
        // ALL_TRACKS the plain icon, both in the active color.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if(view != null){
            switch(mode){
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message){
        // The service and the activity's playlist are updated only when present, but the indicator
        // and the stored preference are always updated.
        if(audioService != null){
            audioService.setRepeatMode(mode);
        }
        if(playlist != null){
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", Context.MODE_PRIVATE);
        if(preferences != null){
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null){
                // Stored by enum name and read back with valueOf in getRepeatMode, so renaming a
                // RepeatMode constant makes the stored value throw on the next read.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0){
            showToast(message);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener){
        // Both buttons share one click listener, which tells them apart by the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or an outside touch goes to the cancel
        // listener.
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing){
        // Pause is shown only when playing and the service holds this playlist; otherwise play is
        // shown, so with the service playing another playlist this screen shows play; exactly one
        // of the two is visible.
        boolean showPause = playing && isPlayingThisPlaylist();
        if(playButton == null){
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null){
            if(showPause){
                playButton.setVisibility(View.GONE);
            }else{
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null){
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null){
            if(showPause){
                pauseButton.setVisibility(View.VISIBLE);
            }else{
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Returns true if the cached file for the uri exists. */
    private boolean isCachedFileAvailable(String uri){
        // The checks short-circuit, so getFilePath is called only with a bound cache service and a
        // non-empty uri.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    private boolean isNewHtml(String uri){
        // A null uri gives false; so does the last uri that failed, e.g. lastBadHtml "x" and uri
        // "x" give false, and onPrepareDialog then shows empty stream info without starting a
        // task.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Asks the user to allow this app to modify system settings.
     */
    private void requestWriteSettingsPermission(int requestCode, int index){
        // Writing system settings is granted on a system settings screen, not by a runtime dialog;
        // the pending pair is kept so onActivityResult can continue to the storage permission
        // step.
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which){
                switch(which){
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen for this package; its result comes back to
                        // onActivityResult under WRITE_SETTINGS (50).
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app696617"));
                        startActivityForResult(intent, RequestCodes.WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog){
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the current track if it is the same playlist.
     */
    private void syncPlaylist(Playlist loadedPlaylist){
        // Without a service or a loaded playlist nothing happens; the receiver calls this after
        // assigning playlist, so playlist and loadedPlaylist are the same object here.
        if(audioService != null && loadedPlaylist != null){
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null){
                Playlist.checkState();
                if(!servicePlaylist.equals((Object) playlist)){
                    // A service playing a different playlist keeps it: the method returns before
                    // touching the service.
                    if(!servicePlaylist.isSamePlaylist(loadedPlaylist)){
                        return;
                    }
                    // Takes the service's current index when it still points at the service's
                    // current item; otherwise searches the loaded list for that item, then for its
                    // uri, e.g. service index -1 with current item at position 5 in the loaded
                    // list gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())){
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null){
                            index = loadedPlaylist.indexOf(current);
                            if(index == -1){
                                index = loadedPlaylist.indexOfUri(current.uri);
                            }
                        }else{
                            index = -1;
                        }
                    }
                    // An index of -1 or one beyond the loaded list leaves the loaded playlist's
                    // own current index unchanged.
                    if(loadedPlaylist.isValidIndex(index)){
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded playlist takes over the service's player state so the list shows the
                // right playing or paused row.
                loadedPlaylist.playerState = audioService.getPlayerState();
            }
            // The service gets the loaded playlist both after syncing and when it held no playlist
            // at all.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message){
        if(message != null && message.length() > 0){
            if(toast == null){
                // Created once with empty text and reused; the text is set on every call.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null){
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colors the music controls.
     *
     * @param color The color for active controls, or -1 to take it from the toolbar theme.
     */
    private void applyToolbarColors(int color){
        // -1 means take the active color from the toolbar theme's primary text color; with no
        // toolbar theme (0) activeColor keeps its previous value.
        if(color == -1){
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0){
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }else{
            activeColor = color;
        }
        // The inactive color starts equal to the active one and is replaced by the theme's
        // secondary text color, computed with activeColor passed along.
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(theme != 0){
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }
        // Play, pause, previous, next, the title and both times get the active color; shuffle and
        // repeat start inactive and updateModeIndicators tints them per mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if(play != null){
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if(pause != null){
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if(trackTitle != null){
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if(currentTime != null){
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if(prev != null){
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if(next != null){
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffle != null){
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeat != null){
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if(totalTime != null){
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Starts the service that sets a track as ringtone, notification or alarm sound.
     *
     * @param index The index of the track in the playlist.
     * @param type  The RingtoneManager type.
     */
    private void setAsRingtone(int index, int type){
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and for ringtones a telephony device; each failure shows a long toast and nothing is
        // set.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            if(playlist != null){
                AudioItem item;
                if(playlist.isValidIndex(index)){
                    item = playlist.getItem(index);
                }else{
                    item = null;
                }
                if(item != null){
                    if(item.type.isLiveStream()){
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }else if(!isNonPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE){
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }else{
                        // SetRingtoneService gets the item, the playlist folder and the type; its
                        // outcome comes back as RINGTONE_SET or ERROR broadcasts to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }else{
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }else{
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text){
        // Looked up once and cached; onStop does not clear this view.
        if(totalTimeView == null){
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null){
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts playing the track at the given index.
     */
    private void playTrack(int index){
        // The playlist's current index moves first, even when nothing can be played.
        if(playlist != null){
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at the index and the service is bound;
        // otherwise only the current index changed.
        if((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null){
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // The play action comes from the service itself, and TRACK_INDEX picks the track to
            // play.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing titleView makes updateSeekBar copy the service's now-playing text into the
            // title.
            titleView = null;
            // When not yet bound, binds with the same intent and marks the request so onStart does
            // not bind again; onServiceConnected then updates the seek bar.
            if(!serviceBound){
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }else{
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text){
        if(currentTimeView == null){
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null){
            currentTimeView.setText(text);
        }
    }

    private static String getEventName(){
        // Lower-casing "Audio" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used by setAsRingtone are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type){
        String name;
        switch(type){
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void setTrackTitle(String text){
        // statusText is set even when the view is missing, so onSaveInstanceState keeps the text.
        statusText = text;
        if(titleView == null){
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if(titleView != null){
            titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist again.
     */
    private void refreshPlaylist(){
        // Asks the playlist manager to expand the playlist from the four resource arrays and save
        // it afterwards; the answer arrives as PLAYLIST_EXPANDED, or as ERROR with
        // ERROR_EXPANDING.
        Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218223.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio218223_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio218223/playlist_696617_540217_218223";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The manager's static current playlist is set to a new playlist with this id and the
        // stored modes before the service is started.
        Audio218223_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio218223_track_files);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio218223_track_titles);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio218223_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio218223_track_types);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218223_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh progress stays visible until an EXPANDED or ERROR_EXPANDING broadcast, or
        // onStop, hides it.
        showRefreshAction();
    }

    /**
     * Shows the playlist in the list and restores the saved scroll position.
     */
    private void refreshPlaylistAdapter(){
        if(recyclerView != null){
            // The first call creates the adapter with this activity as all three listeners; later
            // calls only give the existing adapter the new playlist.
            if(recyclerView.getAdapter() == null){
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio218223));
            }else{
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if(adapter != null){
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences is this activity's private preferences, separate from the shared
            // "…AudioActivity" file; listIndex is written by savePlaybackState and defaults to 0.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if(preferences != null){
                int listIndex = preferences.getInt("listIndex", 0);
                if(layoutManager != null){
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if(pendingAutoPlay && playlist != null && audioService != null){
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                // Parsed as isStopped() || (isPaused() && !matches): autoplay happens when the
                // service is stopped, or paused on another playlist; a paused service holding this
                // playlist is not restarted.
                if(audioService.isStopped() || audioService.isPaused() && !matches){
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Stored preference first; because the default is a valid name, mode is non-null whenever
     * preferences exist, and the fallbacks to the playlist, the service and OFF apply only without
     * preferences.
     */
    private Playlist.RepeatMode getRepeatMode(){
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", Context.MODE_PRIVATE);
        if(preferences != null){
            // valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if(mode == null){
            if(playlist != null){
                mode = playlist.repeatMode;
            }else if(audioService != null){
                mode = audioService.getRepeatMode();
            }else{
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default and the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode(){
        Playlist.ShuffleMode order = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", Context.MODE_PRIVATE);
        if(preferences != null){
            order = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(order == null){
            if(playlist != null){
                order = playlist.shuffleMode;
            }else if(audioService != null){
                order = audioService.getShuffleMode();
            }else{
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Saves the list position and the playback state of the playlist.
     */
    private void savePlaybackState(){
        // Nothing is saved until the layout manager exists.
        if(layoutManager != null){
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, e.g. an empty list, so 0 is stored instead.
            if(listIndex == -1){
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if(preferences != null){
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null){
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null){
                        // The player state is stored by enum name with the playlist's current
                        // index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist(){
        // True only when the service is bound, there is a playlist, and the service holds the same
        // playlist; controls and service broadcasts act only then.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings(){
        // From API 23 writing system settings needs Settings.System.canWrite; earlier versions
        // always allow it.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /** Stops blinking the current time and leaves it visible. */
    private void stopTimeBlink(){
        // Leaves the time visible, so stopping mid-blink never leaves it hidden.
        if(titleBlinker != null && currentTimeView != null){
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true if the device has telephony or the telephony service is unavailable.
     */
    private boolean isNonPhoneDevice(){
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Examples: a GSM phone type gives true, PHONE_TYPE_NONE gives false, and no telephony
        // service gives true.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshAction(){
        // Before the options menu exists the request is remembered in refreshAnimating, and
        // onCreateOptionsMenu calls this again once it has the refresh item.
        if(refreshMenuItem != null){
            refreshMenuItem.expandActionView();
            refreshAnimating = false;
        }else{
            refreshAnimating = true;
        }
    }

    private void hideRefreshAction(){
        if(refreshMenuItem != null){
            refreshMenuItem.collapseActionView();
        }
        // Always clears the flag, so a recreated menu does not start the progress again.
        refreshAnimating = false;
    }

    private void resetSeekBar(){
        // Looked up lazily like the other control views; the time text is reset even when the bar
        // is missing.
        if(seekBar == null){
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null){
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Updates the seek bar and times from the audio service.
     */
    private void updateSeekBar(){
        // Unlike the other views, the seek bar is looked up on every call.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null){
            // The bar is enabled only while the service holds this playlist; otherwise it is
            // disabled and left as it is.
            if(audioService != null && isPlayingThisPlaylist()){
                seekBar.setEnabled(true);
                if(audioService.hasTrack()){
                    // The maximum is the track duration, in the same units as getPosition and
                    // seekTo.
                    seekBar.setMax(audioService.getDuration());
                    if(titleView == null){
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if(position != -1){
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }else{
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if(duration != -1){
                        setTotalTimeText(TimeFormatter.format(duration));
                    }else{
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second progress loop only while playing.
                    if(audioService.isPlaying()){
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }else{
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call; a user drag seeks the service
                // only for this playlist, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser){
                        if(fromUser && audioService != null){
                            if(isPlayingThisPlaylist()){
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar){}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar){}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }else{
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist(){
        // Hands the playlist to the manager through its static setter before the SAVE request
        // starts; the PLAYLIST_SAVED answer is received but changes nothing.
        Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218223.PlaylistManager.action.SAVE", null,
                this, Audio218223_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218223_playlist.json");
        Audio218223_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Starts blinking the current time. */
    private void startTimeBlink(){
        if(titleBlinker != null){
            titleBlinker.start();
        }
    }

    private void updateModeIndicators(){
        // Both indicators are driven by the stored modes, not by the playlist's fields.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Called when a track is clicked.
     *
     * @param position The index of the track in the Playlist.
     */
    @Override
    public final void onTrackClick(int position){
        // Negative positions, e.g. RecyclerView's NO_POSITION of -1, are ignored.
        if(position >= 0){
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Called when creating the context menu for an individual track.
     *
     * @param menu The ContextMenu to be filled
     * @param index The index of the item the menu is for.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index){
        // For an invalid index the menu stays empty; each item's id carries the track index and
        // its group carries the action, which onContextItemSelected reads back.
        if(playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ContextMenus.TRACK_INFO, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item appears only where isNonPhoneDevice is true, matching the check in
            // setAsRingtone.
            if (ringtoneEnabled && isNonPhoneDevice())
                menu.add(ContextMenus.SET_RINGTONE, index, 0,
                        R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(ContextMenus.SET_NOTIFICATION, index, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(ContextMenus.SET_ALARM, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(ContextMenus.SHARE, index, 0,
                        R.string.audio_context_menu_share);
        }
    }

    /**
     * Group ids of context menu items; onCreateTrackContextMenu adds the first four and
     * TRACK_INFO, and onContextItemSelected handles every one listed.
     */
    final static class ContextMenus{
        static final int SET_RINGTONE = 1;
        static final int SET_NOTIFICATION = 2;
        static final int SET_ALARM = 3;
        static final int SHARE = 4;
        static final int TRACK_INFO = 6;
        static final int DOWNLOAD_AND_PLAY = 11;
        static final int DOWNLOAD = 12;
        static final int CANCEL_DOWNLOAD = 13;
        static final int PLAY = 14;
        static final int RESUME = 15;
        static final int PAUSE = 16;
        static final int STOP = 17;
        static final int RESET_PROGRESS = 18;
        static final int DELETE_DOWNLOAD = 19;
    }

    /**
     * Retrieves the title of the activity used for analytics purposes.
     *
     * @return The activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics(){
        return getString(R.string.Audio218223_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics(){
        return "Audio";
    }

    /**
     * A flag indicating whether Mivorio should take care of setting the window bar and title colors.
     *
     * @return Always false for this activity.
     */
    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }

    /**
     * Returns an array containing the names of the classes of the activities which could be this activity's parent.
     *
     * @return Class names of this activity's possible parents.
     */
    @Override
    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns true if this activity is a detail activity.
     *
     * @return Always false for this activity.
     */
    @Override
    protected boolean isDetailActivity(){
        return false;
    }

    /**
     * Returns true if the parent activity can be reached from the toolbar.
     *
     * @return True if the up button on the toolbar should be enabled.
     */
    @Override
    protected boolean isParentReachable(){
        // The shared static helper is asked with the "material" key whether the up button can
        // reach a parent.
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Returns true to inflate the toolbar.
     *
     * @return Whether the toolbar should be inflated.
     */
    @Override
    protected boolean isToolbarEnabled(){
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Back from the system settings screen: the code checks canWriteSettings rather than
        // resultCode; if writing is now allowed the stored request continues to the storage
        // permission step, otherwise it is dropped.
        if(requestCode == RequestCodes.WRITE_SETTINGS){
            if(canWriteSettings()){
                if(pendingRequestCode != -1 && pendingItemIndex != -1){
                    requestStoragePermissionForRingtone(pendingRequestCode, pendingItemIndex);
                }
            }else{
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when the activity has detected the user's press of the back key.
     */
    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v){
        if(v != null) {
            int vId = v.getId();
            // Play hands the activity's playlist to the service and starts at the playlist's
            // current index, or at 0 without a playlist.
            if (vId == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if(playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX",
                            trackIndex);
                    playIntent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE",
                            0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }else if(vId == R.id.pause){
                // Pause and stop send the service's own actions and do nothing while unbound.
                if(audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }else if(vId == R.id.stop){
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }else if(vId == R.id.prev){
                // When the service plays this playlist the service moves to the previous track;
                // otherwise only the local playlist's index moves and the list redraws, without
                // playback.
                if(isPlayingThisPlaylist()){
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                }else{
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }else{
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }else if(vId == R.id.next){
                if(isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                }else{
                    if(playlist != null) {
                        // Same pattern for next, with MANUAL as the advance reason.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }else{
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }else if(vId == R.id.indicator_shuffle) {
                // Toggles between the two modes based on the stored value, with a confirming
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }else if(vId == R.id.indicator_repeat){
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch(mode){
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Called when a context menu item has been selected.
     *
     * @param item The selected item
     *
     * @return Returns false to go on letting the menu function, true to consume the event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item){
        boolean result;
        // The item id carries the track index set in onCreateTrackContextMenu; -1 means the item
        // is not a track action and goes to the base class.
        final int index = item.getItemId();
        if(index != -1) {
            int menuId = item.getGroupId();
            switch (menuId) {
                case ContextMenus.SET_RINGTONE:
                    if (ringtoneEnabled) {
                        // Setting a sound needs two permissions in order: system settings writing
                        // first, then external storage, then setAsRingtone.
                        if(canWriteSettings()) {
                            requestStoragePermissionForRingtone(RequestCodes.SET_RINGTONE, index);
                        }else{
                            requestWriteSettingsPermission(RequestCodes.SET_RINGTONE, index);
                        }
                    }
                    break;
                case ContextMenus.SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if(canWriteSettings()) {
                            requestStoragePermissionForRingtone(RequestCodes.SET_NOTIFICATION, index);
                        }else{
                            requestWriteSettingsPermission(RequestCodes.SET_NOTIFICATION, index);
                        }
                    }
                    break;
                case ContextMenus.SET_ALARM:
                    if (alarmEnabled) {
                        if(canWriteSettings()) {
                            requestStoragePermissionForRingtone(RequestCodes.SET_ALARM, index);
                        }else{
                            requestWriteSettingsPermission(RequestCodes.SET_ALARM, index);
                        }
                    }
                    break;
                case ContextMenus.SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            // The shared text comes from describeTrack; an empty result falls back
                            // to listening_to with the app name.
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                String msg = describeTrack(item2);
                                if (msg.length() == 0) {
                                    int color = defaultColor;
                                    String colorName = ResourceUtils.
                                            getAppName(this, color);
                                    msg = getString(R.string.listening_to, colorName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case ContextMenus.TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            // Remembering the item is what lets onPrepareDialog for PROGRESS_BUSY
                            // start the metadata task.
                            pendingTrackInfoItem = item2;
                            showDialog(DialogId.PROGRESS_BUSY);
                        }
                    }
                    break;
                case ContextMenus.DOWNLOAD_AND_PLAY:
                    if(playlist != null){
                        AudioItem track = playlist.getItem(index);
                        // Only downloadable, non-live tracks; a bound cache service is called
                        // directly, otherwise a DOWNLOAD intent with AUTOPLAY true starts the
                        // cache service.
                        if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri,
                                        false, true);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI",
                                        track.uri);
                                downloadIntent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case ContextMenus.DOWNLOAD:
                    if(playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Same as download-and-play, with autoplay off both in the direct
                                // call and in the intent.
                                cacheService.download(track.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI",
                                        track.uri);
                                downloadIntent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case ContextMenus.CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service; there is no intent fallback here.
                    if(playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if(track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case ContextMenus.PLAY:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case ContextMenus.RESUME:
                    // Resume goes through playTrack exactly like play.
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case ContextMenus.PAUSE:
                    if(audioService != null && playlist != null){
                        // Pauses only when the chosen row is the current track of the playlist the
                        // service is playing.
                        boolean isTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if(isTrackPlaying){
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case ContextMenus.STOP:
                    if(audioService != null && playlist != null){
                        boolean isTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if(isTrackPlaying){
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case ContextMenus.RESET_PROGRESS:
                    if(audioService != null && playlist != null){
                        // Resetting progress seeks the current track to 0 and clears its cached
                        // progress; for another track only the cached progress is cleared, and
                        // without a cache service nothing changes and the list does not redraw.
                        boolean simpleToggle;
                        boolean isTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if(isTrackPlaying){
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if(cacheService != null){
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            simpleToggle = true;
                        }else if(cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            simpleToggle = true;
                        }else{
                            simpleToggle = false;
                        }
                        if(simpleToggle) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case ContextMenus.DELETE_DOWNLOAD:
                    if(playlist != null){
                        AudioItem item2 = playlist.getItem(index);
                        if(item2 != null) {
                            if (cacheService != null) {
                                // A bound cache service deletes directly; otherwise a DELETE
                                // intent carries the uri.
                                cacheService.deleteItem(item2.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.mivorio.dev540217.app696617.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI",
                                        item2.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the base class result directly instead of reaching
                    // result = true.
                    return super.onContextItemSelected(item);
            }
            result = true;
        }else{
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Called when the activity is starting.  Sets up the player controls, the track list and the playlist.
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in {@link #onSaveInstanceState}.  <b><i>Note: Otherwise it is null.</i></b>
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio218223_activity_title);

        // Initialize player controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null){
                stub.setVisibility(View.GONE);
            }
        }
        // Each control sends clicks to onClick; missing buttons are skipped.
        if(playButton == null){
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null){
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if(prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if(next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list size does not depend on its contents, so setHasFixedSize lets the RecyclerView
        // skip relayouts when items change.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Initialize values retrieved from persistence.
        boolean restoringTrackInfo;
        if(savedInstanceState != null){
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info state is being restored when a metadata request was pending or the info
            // dialog was showing.
            restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text from the saved state before any service broadcast arrives.
            if(statusText != null){
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // The pending permission pair survives recreation, so a result that arrives afterwards
            // still finds its track.
            pendingRequestCode = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingPermissionArg", -1);
        }else{
            restoringTrackInfo = false;
        }

        pendingAutoPlay = false;
        // A load or expand already running is not started again; only a fresh start recomputes the
        // expandable flag and shows the refresh progress while expanding.
        if(!Audio218223_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio218223_track_types,
                    R.array.Audio218223_track_files);

            // An expandable playlist comes from the saved JSON; any other is built here from the
            // resource arrays and shown at once.
            if (playlistExpandable) {
                needRefresh = true;
                // This playlist is expandable so load from JSON.
                long maxCopyAge = !showingTrackInfo && !restoringTrackInfo ?
                        24 * 60 * 60 * 1000L : 0L;
                loadPlaylist(maxCopyAge);
            } else {
                // Create a default playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio218223/playlist_696617_540217_218223";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio218223_track_files,
                        R.array.Audio218223_track_titles,
                        R.array.Audio218223_track_descriptions,
                        R.array.Audio218223_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The stored modes override the defaults of the resource playlist.
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        }else{
            if(savedInstanceState == null){
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio218223_track_types,
                        R.array.Audio218223_track_files);
            }
            if(Audio218223_PlaylistManager.isExpanding(this)){
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the control colors from the toolbar theme until onToolbarSwatchReady brings
        // real colors.
        applyToolbarColors(-1);
    }

    /**
     * Creates the track info dialog and the progress dialog shown while the track info is retrieved.
     *
     * @param id The id of the Dialog.
     *
     * @return The dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id){
        Dialog dialog;
        switch(id) {
            case DialogId.METADATA:
                // Passing in null as the root means there is no parent hierarchy.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this).setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                                // OK and cancel both clear showingTrackInfo, so a recreated
                                // activity does not show the dialog again.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog){
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case DialogId.PROGRESS_BUSY:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog){
                        // Cancelling stops a running task with interruption allowed and drops the
                        // dialog; with no task the dialog simply closes.
                        if(metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DialogId.PROGRESS_BUSY);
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
     * Called when the activity is preparing to show a Dialog.
     *
     * @param id     The id of the dialog.
     * @param dialog The dialog.
     *
     * @see #showDialog(int)
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog){
        // Runs on every showDialog, even for a dialog already built, so the fields are refilled
        // each time.
        super.onPrepareDialog(id, dialog);
        if(id == DialogId.METADATA){
            // Fill the dialog with the latest track info.
            if(showingTrackInfo && trackInfoView != null){
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }else{
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each of the five sections shows its heading, divider line and text together when
                // its field is non-empty, and hides all three with GONE otherwise.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }else{
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }else{
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }else{
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView scText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(scHeading != null) {
                        scHeading.setVisibility(View.VISIBLE);
                    }
                    if(scLine != null) {
                        scLine.setVisibility(View.VISIBLE);
                    }
                    if(scText != null) {
                        scText.setText(trackInfoShoutcast);
                        scText.setVisibility(View.VISIBLE);
                    }
                }else{
                    if(scHeading != null) {
                        scHeading.setVisibility(View.GONE);
                    }
                    if(scLine != null) {
                        scLine.setVisibility(View.GONE);
                    }
                    if(scText != null) {
                        scText.setVisibility(View.GONE);
                    }
                }
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if(descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if(descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.
                                findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The saved scroll position is applied after the description is set;
                            // posting defers it until the new text is in place.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run(){
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }else{
                    if(descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if(descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if(descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        }else if(id == DialogId.PROGRESS_BUSY){
            // Starts the metadata request for the item chosen in the context menu.
            final AudioItem item = pendingTrackInfoItem;
            if(item != null){
                if(item.type.isLiveStream()){
                    // A stream starts a ShoutcastInfoTask unless its uri is the last one that
                    // failed, in which case empty info is shown without a request.
                    if(isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        ShoutcastCallbacks callbacks = new ShoutcastCallbacks(this, item);
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callbacks);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                    }else{
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }else{
                    pendingTrackInfoItem = item;
                    AssetCallbacks callbacks = new AssetCallbacks(this, item);
                    if(item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callbacks);
                        metadataTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new AssetFailureHandler(this, item));
                            }
                        }
                    }else{
                        // A non-asset track is read by FileMetadataTask from its uri.
                        FileMetadataTask fileTask = new FileMetadataTask(callbacks);
                        metadataTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            }else{
                // Without a pending item, e.g. after a cancel, a posted handler closes the
                // progress dialog with an error toast.
                if (handler != null) {
                    handler.post(new MissingTrackHandler(this));
                }
            }
        }
    }

    /**
     * Checks the current shuffle and repeat modes in the options menu.
     *
     * @param menu The options menu as last shown or first initialized by onCreateOptionsMenu().
     *
     * @return The result of the base implementation.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null){
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if(shuffleSubMenu != null){
                // Checks the item of the stored shuffle mode each time the menu is prepared.
                MenuItem checkedShuffle = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if(checkedShuffle != null){
                    checkedShuffle.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null){
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if(repeatSubMenu != null){
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                // Maps the stored repeat mode to its menu item, with OFF as the fallback.
                switch(mode){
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
                MenuItem checkedRepeat = repeatSubMenu.findItem(itemId);
                if(checkedRepeat != null){
                    checkedRepeat.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
   }

    /**
     * Initialize the contents of the Activity's standard options menu.
     *
     * @param menu The options menu in which you place your items.
     *
     * @return The result of the base implementation.
     *
     * @see #onPrepareOptionsMenu
     * @see #onOptionsItemSelected
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item always shows in the bar with the share icon; otherwise
        // it is removed.
        if(shareMenuEnabled){
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null){
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareMenuItem != null){
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }else{
            menu.removeItem(R.id.share);
        }

        // Keep a reference to the refresh item so its progress can be shown while the playlist
        // is being expanded. Android recreates the menus when the configuration changes.
        if(needRefresh){
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed starts its progress now that the item is
            // found.
            if(refreshAnimating){
                showRefreshAction();
            }
        }else{
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called when the activity is destroyed.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();

        // Stops a running metadata task so its callback does not fill a destroyed activity, and
        // stops the blinker so no more ticks touch the views.
        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if(titleBlinker != null){
            titleBlinker.stop();
        }
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     *
     * @param item The menu item that was selected.
     *
     * @return boolean Return false to allow normal menu processing to
     *         proceed, true to consume it here.
     *
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean handled = false;
        switch(item.getItemId()){
            case R.id.share:
                // Example: service text "Song" with a shown uri "u" gives listening_to("Song") + "
                // u"; an empty text or the no_track placeholder leaves only the uri.
                String msg = "";
                if(audioService != null && audioService.hasTrack()){
                    String trackTitle = audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))){
                        msg = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if(item2 != null && item2.showsUri()){
                        if(msg.length() > 0){
                            msg += " ";
                        }
                        msg += item2.uri;
                    }
                }else if(playlist != null && playlist.getCurrentIndex() != -1){
                    // Without a service track, the playlist's current item is described.
                    // describeTrack returns empty text for a null item.
                    msg = describeTrack(playlist.getCurrentItem());
                }
                // With nothing to share, the text falls back to listening_to with the app name.
                if(msg.length() == 0){
                    int color = defaultColor;
                    String colorName = ResourceUtils.getAppName(this, color);
                    msg = getString(R.string.listening_to, colorName);
                }

                Intent intentToShare = new Intent(Intent.ACTION_SEND);
                intentToShare.setType("text/plain");
                intentToShare.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intentToShare);

                handled = true;
                break;
            case R.id.stop:
                if(audioService != null){
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is expanded again.
                savePlaybackState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items change the mode only when a playlist exists; otherwise they are
                // left to the base class.
                if(playlist != null){
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // Always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state when the activity goes into the background.
     *
     * @see #onResume
     * @see #onSaveInstanceState
     * @see #onStop
     */
    @Override
    protected void onPause(){
        super.onPause();
        // Saves the list position and playback state on every pause.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint(){}

    /**
     * Saves the track info dialog state and the playlist flags.
     *
     * @param outState Bundle in which to place your saved state.
     *
     * @see #onCreate
     * @see #onRestoreInstanceState
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        // The item is saved only when set, so getParcelable in onCreate gives null otherwise.
        if(pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog shows; onCreate
        // defaults it to 0 when absent.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        // These keys must match the ones onCreate reads back.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionRequest", pendingRequestCode);
        outState.putInt("PendingPermissionArg", pendingItemIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called after {@link #onStop} when the activity is displayed again.  Reloads or re-expands
     * an expandable playlist.
     *
     * @see #onStop
     * @see #onStart
     * @see #onResume
     */
    @Override
    protected void onRestart(){
        super.onRestart();
        // Only an expandable playlist is reloaded: EXPANDED makes the manager expand again, SAVED
        // reloads the JSON with a 24 hour (86,400,000 ms) maximum age, and other states do
        // nothing.
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus needsExpanding =
                    Audio218223_PlaylistManager.readStatus(this);
            if(needsExpanding == PlaylistStatus.EXPANDED){
                refreshPlaylist();
            }else if(needsExpanding == PlaylistStatus.SAVED){
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        switch(requestCode){
            case RequestCodes.SET_RINGTONE:
                // grantResults[0] == 0 is PERMISSION_GRANTED; an empty array, as from an
                // interrupted request, sets nothing.
                if(grantResults.length > 0 && grantResults[0] == 0){
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RequestCodes.SET_NOTIFICATION:
                if(grantResults.length > 0 && grantResults[0] == 0){
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RequestCodes.SET_ALARM:
                if(grantResults.length > 0 && grantResults[0] == 0){
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every result, granted or not, including codes passed to
        // the base class.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Marks the activity as being retained before returning the base implementation's result.
     *
     * @return The object
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance(){
        // onPause resets this flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     *
     * @see #onStart
     * @see #onStop
     */
    @Override
    protected void onStart(){
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to Service.
        if (!serviceBound && !bindRequested) {
            // bindRequested blocks a second bind until onStop unbinds, whether or not the
            // connection has arrived.
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev540217.app696617.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE",
                    0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only when missing, so repeated starts without a stop do not
        // register twice.
        if(audioReceiver == null){
            IntentFilter playerFilter =
                    new IntentFilter("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.mivorio.dev540217.app696617.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                registerReceiver(audioReceiver, playerFilter);
            }
        }

        if(ringtoneReceiver == null){
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev540217.app696617.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if(playlistReceiver == null){
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev540217.app696617.Audio218223.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev540217.app696617.Audio218223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev540217.app696617.Audio218223.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev540217.app696617.Audio218223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev540217.app696617.Audio218223.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // With no service yet the bar is disabled; onServiceConnected updates it again once bound.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist, unbinds from the audio service and unregisters the receivers.
     */
    @Override
    protected void onStop(){
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if(playlistExpandable && !Audio218223_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if(cacheTask != null){
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // If the audio service is bound or a bind is pending, unbind from it.
        if(serviceBound || bindRequested) {
            // Unbinds even when only requested, since bindService already registered the
            // connection.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(audioReceiver != null){
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null){
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null){
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views makes them be looked up again after the next start.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Applies the toolbar colors to the music controls.
     *
     * @param defaultColor The background color, or -1 if none.
     * @param vibrantColor The color for the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int vibrantColor){
        // -1 means no background color; vibrantColor goes to applyToolbarColors, where -1 would
        // fall back to the theme.
        if(defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout musicControlLayout = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(vibrantColor);
    }

    /**
     * Sets the layout of this activity.
     */
    @Override
    protected void setContentView(){
        setContentView(R.layout.audio_main);
    }

    /**
     * The SET_ values are the runtime permission request codes and choose the RingtoneManager type
     * in three switches; WRITE_SETTINGS is the settings screen's result code.
     */
    final static class RequestCodes{
        static final int SET_RINGTONE = 1;
        static final int SET_NOTIFICATION = 2;
        static final int SET_ALARM = 3;
        static final int WRITE_SETTINGS = 50;
    }

    /**
     * Dialogs this activity supports.
     */
    final static class DialogId {
        /** Displays the track info. */
        final static int METADATA = 2;
        /** A indefinite progress bar. */
        final static int PROGRESS_BUSY = 3;
    }

    /**
     * Shows the stream statistics of a live track.
     */
    final static class ShoutcastCallbacks implements ItemCallbacks.LoadListener{
        /**
         * Holds the activity and the item so the result can be shown for the right track.
         */
        private final Audio218223 activity;
        private final AudioItem item;

        ShoutcastCallbacks(Audio218223 activity, AudioItem item){
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onLoaded(TrackInfo2 stats){
            // A null result records the stream as failed and shows the empty marker, so
            // fillShoutcastInfo takes its no-info branch.
            if(stats == null){
                // Remember the stream so its status is not requested again.
                activity.lastBadHtml = item.uri;
                stats = TrackInfo2.empty();
            }
            activity.showTrackInfo(item, stats);
        }

        @Override
        public void onError(String url, int code){
            // Only codes -3 and -1 record the url as lastBadHtml; other codes are ignored.
            if(code == -3 || code == -1){
                activity.lastBadHtml = url;
            }
        }
    }

    /**
     * Shows the metadata read from an asset or file.
     */
    final static class AssetCallbacks implements TrackInfoCallback{
        private final Audio218223 activity;
        private final AudioItem item;

        AssetCallbacks(Audio218223 activity, AudioItem item){
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo metadata){
            // Does the same work as showTrackInfo, but directly on the calling thread instead of
            // posting to the handler.
            activity.metadataTask = null;
            activity.pendingTrackInfoItem = null;
            activity.removeDialog(DialogId.PROGRESS_BUSY);
            // Without metadata the item's title is used and artist, album and year are blanked,
            // hiding those sections.
            if(metadata != null){
                activity.trackInfoTitle = metadata.title;
                activity.trackInfoAlbum = metadata.album;
                activity.trackInfoArtist = metadata.artist;
                activity.trackInfoYear = metadata.year;
            }else{
                activity.trackInfoTitle = item.title;
                activity.trackInfoAlbum = "";
                activity.trackInfoArtist = "";
                activity.trackInfoYear = "";
            }
            // The stream section stays hidden for assets and files.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(DialogId.METADATA);
        }
    }

    /**
     * Closes the progress dialog when the asset of a track could not be opened.
     */
    final static class AssetFailureHandler implements Runnable{
        private final Audio218223 activity;
        private final AudioItem item;

        AssetFailureHandler(Audio218223 activity, AudioItem item){
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run(){
            // Runs on the main thread through the handler, closing the progress dialog before the
            // toast.
            activity.removeDialog(DialogId.PROGRESS_BUSY);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Closes the progress dialog when there is no track to get the info for.
     */
    final static class MissingTrackHandler implements Runnable{
        private final Audio218223 activity;

        MissingTrackHandler(Audio218223 activity){
            this.activity = activity;
        }

        @Override
        public void run(){
            // Same closing steps as AssetFailureHandler, for a request with no item.
            activity.removeDialog(DialogId.PROGRESS_BUSY);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET".equals(action)){
            }else if("com.mivorio.dev540217.app696617.SetRingtoneService.ERROR".equals(action)){
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver{

        /**
         * Handles the results of the playlist manager.
         *
         * @param context A Context object that is registered to receive notifications.
         * @param intent  A description of what was broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            // simpleSync is computed before the playlist is replaced: true when the service is
            // bound and holds either no playlist or the same playlist as the old one, e.g. a
            // service playing another playlist gives false.
            if("com.mivorio.dev540217.app696617.Audio218223.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
                boolean simpleSync = !(audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes are read first and override those in the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playOrder = getShuffleMode();
                Playlist loadedPlaylist = Audio218223_PlaylistManager.currentPlaylist();
                if(loadedPlaylist != null) {
                    Audio218223.this.playlist = loadedPlaylist;
                    Audio218223.this.playlist.repeatMode = repeatMode;
                    Audio218223.this.playlist.shuffleMode = playOrder;
                    // Order matters: sync with the service, show the list, update the indicators,
                    // then save the playlist back with the stored modes.
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    savePlaylist();

                    if(simpleSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // A service paused on this playlist makes the time blink, as
                    // onServiceConnected does.
                    if(audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startTimeBlink();
                    }
                }
            }else if("com.mivorio.dev540217.app696617.Audio218223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
                // A saved copy that cannot be loaded is replaced by expanding the playlist again.
                refreshPlaylist();
            }else if("com.mivorio.dev540217.app696617.Audio218223.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
                // Same steps as a load, without saving here, since the expand request already
                // asked the manager to save; the refresh progress is hidden afterwards.
                boolean simpleSync = !(audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playOrder = getShuffleMode();
                Playlist loadedPlaylist = Audio218223_PlaylistManager.currentPlaylist();
                if(loadedPlaylist != null) {
                    Audio218223.this.playlist = loadedPlaylist;
                    Audio218223.this.playlist.repeatMode = repeatMode;
                    Audio218223.this.playlist.shuffleMode = playOrder;
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if(simpleSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }else if("com.mivorio.dev540217.app696617.Audio218223.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){
            }else if("com.mivorio.dev540217.app696617.Audio218223.PlaylistManager.broadcast.ERROR".equals(action)){
                String stateName =
                        intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS");
                if(stateName != null){
                    // valueOf throws if the status name matches no PlaylistStatus; only
                    // ERROR_EXPANDING hides the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch(status){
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent){
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver{

        /**
         * Updates the player controls from the broadcasts of the audio service.
         *
         * @param context A Context object that is registered to receive notifications.
         * @param intent  A description of what was broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this playlist, so another
            // playlist's playback does not change this screen.
            if(isPlayingThisPlaylist()) {
                if("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED".equals(action)){
                    String stateName =
                            intent.getStringExtra("com.mivorio.dev540217.app696617.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
                    // stateName must name a PlayerState constant; valueOf throws on null or on
                    // an unknown name.
                    switch(AudioService.PlayerState.valueOf(stateName)) {
                        // Preparing shows the new title and the pause button, stops the blink and
                        // resets the time to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopTimeBlink();
                            // Stopped clears the title unless it already shows the no_track
                            // placeholder.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing goes through updateSeekBar, which sets the bar and restarts
                            // the progress loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTimeBlink();
                            break;
                        default:
                            break;
                    }
                    // Any state change redraws the list so its rows show the new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }else if("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED".equals(action)){
                    if(seekBar != null){
                        // A missing position defaults to 0.
                        int position = intent.getIntExtra("com.mivorio.dev540217.app696617.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }else if("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
                    String nowPlaying =
                            intent.getStringExtra("com.mivorio.dev540217.app696617.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text shows the no_track placeholder; non-empty text
                    // arriving while stopped blanks the title unless it already shows the
                    // placeholder.
                    if(nowPlaying != null && nowPlaying.length() != 0){
                        if(audioService != null
                                && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))){
                            nowPlaying = "";
                        }
                    }else{
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                }else if("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED".equals(action)){
                }else if("com.mivorio.dev540217.app696617.broadcast.ERROR".equals(action)){
                    String errorMsg = intent.getStringExtra(
                            "com.mivorio.dev540217.app696617.extra.ERROR_MESSAGE");
                    // A service error message replaces the title; a missing message leaves it
                    // unchanged.
                    if(errorMsg != null){
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the player.
     */
    final class CacheSyncTask extends AsyncTask{
        /**
         * doInBackground runs on a background thread and reads the playlist and both services
         * through this field.
         */
        Audio218223 activity;

        @Override
        protected Object doInBackground(Object[] params){
            boolean changed;
            // Without a playlist or a cache service nothing changes and the result is false.
            if(activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if(activity.audioService != null){
                    boolean matches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist an empty item stands in for the
                    // current track, so no row counts as the service's track.
                    AudioItem serviceTrack = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    changed = false;
                    // The loop stops early when the task is cancelled.
                    for(int atTrack = 0; atTrack < playlistCount && !isCancelled(); atTrack++){
                        AudioItem track = activity.playlist.getItem(atTrack);
                        if(track != null) {
                            String cacheKey = track.uri;
                            boolean isThisAudioItem = track.matches(serviceTrack);
                            if(activity.cacheService.hasItem(cacheKey)) {
                                CacheItem item = activity.cacheService.getItem(cacheKey);
                                // A complete entry is marked incomplete when caching is off or its
                                // file is gone, e.g. a deleted file turns complete true into
                                // false.
                                if(item.complete && !(cacheEnabled && activity.isCachedFileAvailable(cacheKey))) {
                                    activity.cacheService.setComplete(cacheKey, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued entries start downloading only with auto-download on, and
                                // only for downloadable, non-live tracks.
                                if(downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if(track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.download(track.uri, false, false);
                                    }
                                }else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!matches || !isThisAudioItem)) {
                                    activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service's own state.
                            if(matches && isThisAudioItem) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }else{
                                        activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }else if(activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the completeness check runs.
                    int playlistCount = activity.playlist.size();
                    changed = false;
                    for(int atTrack = 0; atTrack < playlistCount && !isCancelled(); atTrack++){
                        AudioItem track = activity.playlist.getItem(atTrack);
                        if(track != null) {
                            String cacheKey = track.uri;
                            if(activity.cacheService.hasItem(cacheKey)
                                    && activity.cacheService.getItem(cacheKey).complete
                                    && !(cacheEnabled && activity.isCachedFileAvailable(cacheKey))) {
                                activity.cacheService.setComplete(cacheKey, false);
                                changed = true;
                            }
                        }
                    }
                }
            }else{
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled(){
        }

        @Override
        protected void onPostExecute(Object result){
            Boolean changed = (Boolean)result;
            // Runs on the main thread; the list redraws only when the task was not cancelled and
            // something changed.
            if(!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
