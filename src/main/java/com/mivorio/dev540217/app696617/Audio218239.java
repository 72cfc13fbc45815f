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

//********************************************************************************************************************//
public class Audio218239 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    //----------------------------------------------------------------------------------------------------------------//
    private static boolean defaultFlag = true;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();
    /**
     * Set only by onToolbarSwatchReady when the swatch colour is not -1, and used there as the
     * music controls' background.
     */
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle, even when no title view was found. It is saved
     * as "StatusText", restored in onCreate, and compared with R.string.no_track by
     * AudioServiceReceiver to decide whether a stopped player clears the title.
     */
    private String statusText;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. It stays null until
     * the first connection completes, so every caller here checks it before use.
     */
    private AudioService audioService;

    //----------------------------------------------------------------------------------------------------------------//
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. Together with
     * serviceBinding it decides whether onStart binds again and whether onStop has a connection to
     * unbind.
     */
    private boolean serviceBound;

    //----------------------------------------------------------------------------------------------------------------//
    private AudioCacheService cacheService;

    //----------------------------------------------------------------------------------------------------------------//
    private SetRingtoneReceiver ringtoneReceiver;

    //----------------------------------------------------------------------------------------------------------------//
    private PlaylistManagerReceiver playlistReceiver;

    //----------------------------------------------------------------------------------------------------------------//
    private CacheSyncTask cacheSyncTask;
    /**
     * True while the info dialog (id 2) is meant to be on screen. Its OK button and its cancel
     * listener clear it, and it survives recreation under "ShowingTrackInfo" so onPrepareDialog
     * can refill the dialog.
     */
    boolean showingTrackInfo;

    //----------------------------------------------------------------------------------------------------------------//
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog(3) to start the lookup, and cleared when the lookup finishes, fails or is
     * cancelled. It is saved as a Parcelable only while non-null.
     */
    AudioItem gettingTrackInfo;
    /**
     * The six trackInfo strings are the content of dialog 2. onPrepareDialog hides a section's
     * heading, line and text whenever its string is null or empty, so a lookup that leaves a field
     * as "" removes that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Inflated in onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads the
     * scroll offset of its scroll view.
     */
    private View trackInfoView;

    //----------------------------------------------------------------------------------------------------------------//
    TrackInfoTask trackInfoTask;
    /**
     * Remembers the uri of the last live-stream lookup that failed with code -3 or -1.
     * isHtmlChanged compares new requests against it, so a repeat request for the same uri shows
     * empty info at once instead of starting another task. It is volatile because the failure
     * callback writes it from the lookup task.
     */
    volatile String lastBad7Html;

    //----------------------------------------------------------------------------------------------------------------//
    private boolean playlistExpandable;

    //----------------------------------------------------------------------------------------------------------------//
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate. refreshTrackList scrolls it to the saved position, and
     * savePlaybackState reads the first fully visible row from it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown in the adapter. It is replaced by the service's instance when
     * onServiceConnected finds the same playlist, and by the manager's list when
     * PlaylistManagerReceiver gets a loaded or expanded result.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingCacheTask pendingLoader;
    /**
     * Set in onCreateOptionsMenu only when needRefreshAction keeps the refresh item. While it is
     * null, showRefreshAction cannot expand a view and sets startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * A progress request that arrived before the refresh menu item existed. onCreateOptionsMenu
     * applies it once the item is found, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item. onCreate sets it for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * When true, onServiceConnected and refreshTrackList start track 0 and then reset it. onCreate
     * sets it to false.
     */
    private boolean pendingRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configurationChanging;

    //----------------------------------------------------------------------------------------------------------------//
    int defaultTrackIndex = -1;

    //----------------------------------------------------------------------------------------------------------------//
    private int pendingRingtoneType = -1;
    /**
     * With pendingRingtoneType, this is the sound request held across the rationale dialog, the
     * write-settings screen and the permission prompt; -1 in either means none is pending. Type 1
     * is ringtone, 2 notification and 3 alarm, and the type also serves as the permission request
     * code. Both values are saved so the request survives recreation.
     */
    private int pendingTrackIndex = -1;

    //----------------------------------------------------------------------------------------------------------------//
    private ImageButton playButton;
    /**
     * The buttons and text views are looked up lazily and cached. updatePlayPauseButtons,
     * setCurrentTimeText, setTotalTimeText and setTrackTitle each call findViewById only while
     * their field is still null.
     */
    private ImageButton pauseButton;
    /**
     * Set to null by playTrack and onStop. updateSeekBar reloads the now-playing text from the
     * service only while this field is null.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * updateSeekBar looks this up again on every call, and onStop clears it. A null seek bar makes
     * positionUpdater and the position broadcast do nothing.
     */
    private SeekBar seekBar;

    //----------------------------------------------------------------------------------------------------------------//
    private PlayerType playerType = PlayerType.STREAM;

    //----------------------------------------------------------------------------------------------------------------//
    private Toast toast = null;

    //----------------------------------------------------------------------------------------------------------------//
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds, and onContextItemSelected
     * checks them again before it acts on a ringtone, notification, alarm or share choice.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon; when false,
     * it removes the item.
     */
    private boolean shareInMenu = true;

    //----------------------------------------------------------------------------------------------------------------//
    private boolean blinkOn = false;

    //----------------------------------------------------------------------------------------------------------------//
    private boolean serviceBinding = false;

    //----------------------------------------------------------------------------------------------------------------//
    private boolean cacheBound = false;

    //----------------------------------------------------------------------------------------------------------------//
    private final Handler handler = new Handler();

    //----------------------------------------------------------------------------------------------------------------//
    private int rotation = -1;

    //****************************************************************************************************************//
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // The order matters: audioService and serviceBound must be set before updateSeekBar,
        // because updateSeekBar and isPlayingCurrentPlaylist read the service. The playlist
        // reconciliation below then decides whose playlist instance both sides share.
        @Override
        public final void onServiceConnected(ComponentName iComponentName, IBinder iIBinder) {
            // Get the actual audioService object from the binder
            audioService = (AudioService) ((ServiceBinder) iIBinder).serviceRef.get();

            serviceBound = true;

            // Enables and fills the seek bar only if the service is already playing this
            // activity's playlist; otherwise the bar is disabled.
            updateSeekBar();

            // A paused player shows the blinking time display
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                // Stopping the blink timer and forcing the label visible leaves a paused position
                // on screen steadily, instead of in whatever hidden or shown phase the last blink
                // left it.
                if (blinkHandler != null) {
                    blinkHandler.stop();
                }
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
            }

            // Check if anything is playing and what
            if (playlist != null && audioService != null) {
                // The service can outlive this activity, so it may already hold a playlist from an
                // earlier session or from another screen.
                Playlist iPlaylist = audioService.getPlaylist();

                // Nothing loaded in the service; set our playlist on it
                if (iPlaylist == null || iPlaylist.size() == 0) {
                    // An empty service gets this activity's playlist with auto-start off and start
                    // index 0, so connecting never starts playback by itself.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // If the same, use the service's playlist
                else {
                    // For the same playlist, the activity adopts the service's instance and points
                    // the adapter at it. Current index, player state and shuffle order are then
                    // one shared object, and the highlighted row follows the service.
                    if (playlist.isSamePlaylist(iPlaylist)) {
                        playlist = iPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(iPlaylist);
                        }
                    }
                }

                // If the playlist was refreshed, start the first track playing
                if (pendingRefresh) {
                    // playTrack pushes the playlist to the service and sends the play action; the
                    // flag is then cleared so a later connection does not restart playback.
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The indicators are repainted from the stored preferences, not from the service, so
            // they match what the menus show.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName iComponentName) {
            // Only the flag is cleared here; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    //****************************************************************************************************************//
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cache service hands back its instance through the same ServiceBinder wrapper
            // that the audio service uses.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Asks the cache service for the cache stored in this file name.
            cacheService.requestCache("Audio218239_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // pendingLoader is dropped along with the connection.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    //****************************************************************************************************************//
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {

        // Each call flips the label between visible and invisible, so successive timer ticks make
        // it blink. Nothing happens while the label has not been looked up yet.
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    //****************************************************************************************************************//
    private Runnable positionUpdater = new Runnable() {
        // Refreshes the seek bar and current time once. It re-posts itself after 1000 ms only
        // while the service reports playing, so the loop ends by itself on pause or stop, and it
        // also ends once the service or seek bar is null.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none to report; the label then shows
                    // "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar runs the next update on the UI thread with
                        // the view's own message queue.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    //----------------------------------------------------------------------------------------------------------------//
    private String describeTrack(AudioItem item) {
        // Builds "title (artist, album, year)" with empty parts left out. For example title T,
        // artist A and year Y give "T (A, Y)", and album B alone gives "T (B)". A title with no
        // extras is used bare, and with showsUrl the url follows after a space. Without a title,
        // the url alone is used. The result always goes through R.string.listening_to, even for a
        // null item. An empty description gives an empty result.
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                else {
                    description = title;
                }
                // Even with a title, an item whose showsUri() is true gets its uri appended after
                // a space, for example "T (A) http-uri".
                if (item.showsUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    //----------------------------------------------------------------------------------------------------------------//
    private void setSoundWithPermission(int type, int position) {
        // The request is recorded before any dialog or prompt appears, because the rationale
        // dialog, onRequestPermissionsResult and onActivityResult all read it back from these
        // fields rather than from arguments.
        pendingRingtoneType = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The system asks for an explanation after an earlier denial. The dialog's OK button
            // requests the permission with pendingRingtoneType as the request code, and any other
            // outcome drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE: {
                                        // The request code is the sound type, 1 to 3, which
                                        // onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio218239.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    }
                                    case Dialog.BUTTON_NEGATIVE: {
                                        // Cancel, any other button and the cancel listener below
                                        // all drop the pending request, so no later result acts on
                                        // it.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                // With no rationale needed, the permission is requested directly, again using the
                // type as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Permission is already held. Type 1 sets the ringtone, 2 the notification sound and 3
            // the alarm; any other type sets nothing but still clears the pending state.
            switch (type) {
                case 1:
                    setSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    //----------------------------------------------------------------------------------------------------------------//
    private void loadPlaylist(long age) {
        // Asks the manager service to load the saved JSON playlist no older than age milliseconds.
        // The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
        // PlaylistManagerReceiver, and the second one triggers expandPlaylist. For example, 24 *
        // 60 * 60 * 1000 = 86,400,000 ms, which is one day.
        Intent i = new Intent("com.mivorio.dev540217.app696617.Audio218239.PlaylistManager.action.LOAD")
                .setClass(this, Audio218239_PlaylistManager.class);
        i.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218239_playlist.json");
        i.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(i);
    }

    //----------------------------------------------------------------------------------------------------------------//
    void onTrackInfoLoaded(final AudioItem item, final TrackInfo2 result) {
        // Task and item are cleared right away in the caller's thread. The dialog work is posted
        // to the handler, which was created with the activity and so runs the posted code on the
        // main thread.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    // TrackInfo2.empty() is compared by reference, so only that exact empty
                    // instance, or null, takes this path: the title is just the item title and the
                    // stream section is hidden.
                    if (result == null || result == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String line = System.getProperty("line.separator");
                        // A song title is put after a blank line; for example, item "Station" and
                        // song "Song" give "Station", an empty line, then "Song".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + line + line + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline from a nonzero online flag, current
                        // and unique listeners, peak listeners, max listeners and bitrate, each
                        // joined by the platform line separator.
                        trackInfoShoutcast =
                                (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + line +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + line +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + line +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + line +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // A stream lookup gives no artist, album or year, so these are emptied to hide
                    // their sections. The description comes from the playlist item.
                    trackInfoYear = "";
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 3, the progress dialog, was removed above, so the info dialog
                    // replaces it; onPrepareDialog(2) fills it from the fields just set.
                    showDialog(2);
                }
            });
        }
    }

    //----------------------------------------------------------------------------------------------------------------//
    /**
     * The track-info helpers start from empty fields.
     */
    void resetTrackInfo() {
        // Empty strings rather than null still hide every section in onPrepareDialog, and the
        // title falls back to the no-title text.
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * New track info is shown from its start, as onTrackInfoLoaded does.
     */
    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog takes over from the lookup, so its task and item are cleared, as
     * onTrackInfoLoaded does.
     */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    //----------------------------------------------------------------------------------------------------------------//
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The local list takes the mode first; choosing SHUFFLE reorders it at once instead of
        // waiting for the next track.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list is handled on its own. It is reshuffled only when its order differs
        // from the local one, so when both are the same instance, adopted in onServiceConnected,
        // the shuffle above is not done twice.
        Playlist iPlaylist = (audioService == null ? null : audioService.getPlaylist());
        if (iPlaylist != null) {
            iPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null ? true : !iPlaylist.hasSameOrder(playlist)) {
                    iPlaylist.shuffle();
                }
            }
        }
        // The mode is stored as its enum name under PLAYLIST_MODE in the shared "AudioActivity"
        // preferences, which getShuffleMode reads back. commit writes synchronously before the
        // toast.
        updateShuffleIndicator(mode);
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu choices pass null, so they change the mode without a toast; the indicator button
        // passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    //----------------------------------------------------------------------------------------------------------------//
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE only re-tints the current drawable in primaryColor. SEQUENTIAL and any other
        // value reset the shuffle icon and tint it with secondaryColor.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    //----------------------------------------------------------------------------------------------------------------//
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Both the service and the local playlist get the new mode, then it is stored under
        // REPEAT_MODE, where getRepeatMode reads it.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", Context.MODE_PRIVATE);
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

    //----------------------------------------------------------------------------------------------------------------//
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
        // primaryColor, and ALL_TRACKS the plain icon ending up tinted in primaryColor. Unknown
        // values look like OFF.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    //----------------------------------------------------------------------------------------------------------------//
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons, so callers switch on which; the cancel listener
        // covers back presses and taps outside the dialog.
        new android.app.AlertDialog.Builder(this)
                .setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    //----------------------------------------------------------------------------------------------------------------//
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the service is playing this activity's own playlist. While it
        // plays some other list, this screen still offers play, and play would hand this list to
        // the service.
        boolean urlIsPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (urlIsPlaying) {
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
            if (urlIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //----------------------------------------------------------------------------------------------------------------//
    // True if the cache service has a file on disk for the given url
    static boolean isCachedFile(Audio218239 activity, String url) {
        // Static and given the activity so CacheSyncTask can call it from its background work. It
        // is false with no bound cache service or an empty url; otherwise it checks that the path
        // the cache service reports for the url exists on disk.
        return activity.cacheService != null && url != null && url.length() > 0
                && new File(activity.cacheService.getFilePath(url)).exists();
    }

    //----------------------------------------------------------------------------------------------------------------//
    private boolean isHtmlChanged(String html) {
        // True for a non-null uri that differs from the last failed one. For example, after a
        // failure on uri U, a second request for U returns false and onPrepareDialog shows empty
        // info without a new lookup; a null uri also returns false.
        return (html != null && !html.equals(lastBad7Html));
    }

    //----------------------------------------------------------------------------------------------------------------//
    private void requestWriteSettings(int type, int position) {
        // Used when the app may not yet change system settings. OK opens the system write-settings
        // screen for this package with request code 50, and onActivityResult then continues to the
        // storage-permission step if writing is now allowed.
        pendingRingtoneType = type;
        pendingTrackIndex = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:com.mivorio.dev540217.app696617"));
                                startActivityForResult(i, 50);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    //----------------------------------------------------------------------------------------------------------------//
    private void showToast(String message) {
        // One Toast is created and reused, so a new message replaces the text of the toast on
        // screen instead of queuing another. Null or empty messages show nothing.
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

    //----------------------------------------------------------------------------------------------------------------//
    private void applyColorTheme(int color) {
        // A colour of -1 means: take the toolbar theme's primary text colour. If the theme
        // attribute is missing (resource id 0), primaryColor keeps its previous value.
        if (color == -1) {
            int currentThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (currentThemeResId != 0) {
                int defaultColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, currentThemeResId));
                primaryColor = defaultColor;
            }
        }
        else {
            primaryColor = color;
        }
        // secondaryColor starts as primaryColor and is replaced by the theme's secondary text
        // colour derived from it whenever the toolbar theme resolves.
        secondaryColor = primaryColor;
        int currentThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (currentThemeResId != 0) {
            int defaultColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, currentThemeResId), primaryColor);
            secondaryColor = defaultColor;
        }
        // Buttons, title and time labels take primaryColor; the shuffle and repeat indicators take
        // secondaryColor until their update methods tint them by mode.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    //----------------------------------------------------------------------------------------------------------------//
    private void setSound(int position, int type) {
        // Setting a sound needs mounted external storage, which the storage-permission step also
        // guards. The toast names the sound type through getSoundTypeName.
        if (!android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            // isValidIndex guards getItem, so a stale position from a menu or a restored pending
            // request turns into the "could not get item" toast.
            AudioItem iAudioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (iAudioItem != null) {
                // Live streams are refused for every sound type. A device without telephony is
                // refused only for the ringtone type; notification and alarm sounds still proceed.
                if (iAudioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    // The work is handed to SetRingtoneService with the item, the playlist folder
                    // and the RingtoneManager type. Its result broadcasts reach
                    // SetRingtoneReceiver.
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_ITEM", iAudioItem);
                    i.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(i);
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

    //----------------------------------------------------------------------------------------------------------------//
    private void setTotalTimeText(String time) {
        // Update the total time text
        if (totalTimeView == null) {
            // Looked up on first use; setCurrentTimeText and setTrackTitle follow the same
            // pattern.
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    //----------------------------------------------------------------------------------------------------------------//
    private void playTrack(int pos) {
        // The local index is set first so the adapter highlights the row. The item comes from the
        // adapter at the same position, and nothing plays unless both that item and the service
        // exist.
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem iAudioItem = adapter == null ? null : (AudioItem) ((PlaylistAdapter) adapter).getItem(pos);
        if (iAudioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // The whole local playlist goes to the service with auto-start off, and this intent
            // names the exact track index to play.
            Intent i = new Intent(audioService.getPlayAction()).setClass(this, audioService.getClass());
            i.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", pos);
            startService(i);
            // Clearing the cached view makes the next updateSeekBar reload the now-playing title
            // from the service.
            trackTitleView = null;

            // If not yet bound, the same play intent is used to bind. onServiceConnected then
            // refreshes the seek bar; when already bound it is refreshed here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    //----------------------------------------------------------------------------------------------------------------//
    private void setCurrentTimeText(String time) {
        // Update the current time text
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    //----------------------------------------------------------------------------------------------------------------//
    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    //----------------------------------------------------------------------------------------------------------------//
    @Override
    protected String getActivityTitleForAnalytics() {
        // Supplies the activity title to the analytics code in MivorioActivity.
        return getString(R.string.Audio218239_activity_title);
    }

    //----------------------------------------------------------------------------------------------------------------//
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    //----------------------------------------------------------------------------------------------------------------//
    private String getSoundTypeName(int type) {
        // Maps a RingtoneManager type to its label for messages. Any other value throws
        // IllegalArgumentException, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
        // TYPE_ALARM.
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    //----------------------------------------------------------------------------------------------------------------//
    private void setTrackTitle(String title) {
        // The text is stored before the view lookup, so it is kept and saved even when the title
        // view cannot be found yet.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    //----------------------------------------------------------------------------------------------------------------//
    private void expandPlaylist() {
        // Build the request to expand the playlist
        Intent i = new Intent("com.mivorio.dev540217.app696617.Audio218239.PlaylistManager.action.EXPAND")
                .setClass(getApplicationContext(), Audio218239_PlaylistManager.class);

        // Set up the expander object
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The same fixed id is used when the list is built from resources in onCreate. Current
        // shuffle and repeat modes come from preferences, and className records this activity.
        builder.id = "Audio218239/playlist_696617_540217_218239";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        // Hand the playlist to the manager, then ask the manager service to expand it
        Playlist iPlaylist = builder.build();
        // The built list goes into the manager's static slot before the EXPAND intent is sent. The
        // intent carries the four resource array ids, the file name and a flag asking the manager
        // to save after expanding.
        Audio218239_PlaylistManager.setCurrentPlaylist(iPlaylist);
        i.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev540217.app696617.R.array.Audio218239_track_files);
        i.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev540217.app696617.R.array.Audio218239_track_titles);
        i.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev540217.app696617.R.array.Audio218239_track_descriptions);
        i.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev540217.app696617.R.array.Audio218239_track_types);
        i.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218239_playlist.json");
        i.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);

        // Show a progress indicator
        showRefreshAction();
    }

    //----------------------------------------------------------------------------------------------------------------//
    private void refreshTrackList() {
        // The first call creates the adapter with this activity as its listeners; later calls only
        // swap the playlist, so scroll and view holders stay.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio218239)
                );
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // listIndex is read from the activity's own preferences file, which differs from the
            // shared file holding shuffle and repeat, and it defaults to the top row.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts track 0 only when the service is stopped, or paused on a
            // different list. A paused session of this same list is left alone, and the flag is
            // cleared either way.
            if (pendingRefresh && playlist != null && audioService != null) {
                Playlist iPlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(iPlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    //----------------------------------------------------------------------------------------------------------------//
    // Options menu handlers
    private Playlist.RepeatMode getRepeatMode() {
        // Reads REPEAT_MODE from the shared preferences, defaulting to the name of OFF, so with
        // nothing stored the result is OFF. A stored string that is not a constant name makes
        // valueOf throw IllegalArgumentException.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        // The playlist and service fallbacks apply only when no preferences object was returned.
        if (repeatMode == null) {
            repeatMode =
                    playlist != null ?
                            playlist.repeatMode :
                            audioService != null ?
                                    audioService.getRepeatMode() :
                                    Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    //----------------------------------------------------------------------------------------------------------------//
    private Playlist.ShuffleMode getShuffleMode() {
        // Same scheme as getRepeatMode, under PLAYLIST_MODE, defaulting to SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        if (shuffleMode == null) {
            shuffleMode =
                    playlist != null ?
                            playlist.shuffleMode :
                            audioService != null ?
                                    audioService.getShuffleMode() :
                                    Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    //----------------------------------------------------------------------------------------------------------------//
    private void savePlaybackState() {
        // Nothing is saved without a layout manager. Position -1, meaning no fully visible row as
        // with an empty list, is stored as 0 so refreshTrackList scrolls to the top.
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) firstVisibleItem = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    // Player state name and current index are written only when a playlist exists;
                    // listIndex is always written.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------------------------//
    private boolean isPlayingCurrentPlaylist() {
        // Returns true if there is a playlist and the service is playing it
        return audioService == null ? false : playlist == null ? false :
                (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    //----------------------------------------------------------------------------------------------------------------//
    private boolean canWriteSettings() {
        // Before API 23 the app can write system settings without asking, so only 23 and above
        // check Settings.System.canWrite.
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    //----------------------------------------------------------------------------------------------------------------//
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE, a device with no
        // phone radio, blocks the ringtone entry and the ringtone action.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null ? true : manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    //----------------------------------------------------------------------------------------------------------------//
    private void showRefreshAction() {
        // Expanding the refresh item's action view shows the progress. Without the menu item the
        // request is deferred through startProgressWhenReady.
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    //----------------------------------------------------------------------------------------------------------------//
    private void hideRefreshAction() {
        // Clears the deferred request too, so a menu built later does not show stale progress.
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    //----------------------------------------------------------------------------------------------------------------//
    private void updateSeekBar() {
        // The seek bar works only while the service is playing this activity's playlist; otherwise
        // it is disabled so drags cannot seek another list.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress and seekTo share one unit
                    // with getPosition.
                    seekBar.setMax(audioService.getDuration());

                    // Update the track title, just in case this activity was restarted
                    if (trackTitleView == null) {
                        // Only after playTrack or onStop cleared the cached view, as when the
                        // activity is restarted, is the title read back from the service.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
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

                    // Update at least once per second
                    if (audioService.isPlaying()) {
                        // One update is posted here; positionUpdater keeps re-posting itself while
                        // playback continues.
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, so the programmatic setProgress calls in this
                        // class do not loop back into seekTo. The time label follows the drag even
                        // when no seek is sent.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    //----------------------------------------------------------------------------------------------------------------//
    private void savePlaylist() {
        // Save the playlist
        Intent i = new Intent("com.mivorio.dev540217.app696617.Audio218239.PlaylistManager.action.SAVE")
                .setClass(this, Audio218239_PlaylistManager.class);
        // Like expandPlaylist, the list goes through the manager's static slot before the SAVE
        // intent is sent.
        i.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218239_playlist.json");
        Audio218239_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    //----------------------------------------------------------------------------------------------------------------//
    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    //----------------------------------------------------------------------------------------------------------------//
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the list position and its group id the action: 1 ringtone, 2
        // notification, 3 alarm, 4 share, 6 track info. onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem iAudioItem = playlist.getItem(position);
            if (iAudioItem != null) {
                menu.setHeaderTitle(iAudioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs both the flag and telephony; notification, alarm and share need only
            // their flags.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //----------------------------------------------------------------------------------------------------------------//
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    //----------------------------------------------------------------------------------------------------------------//
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev540217.app696617.R.array.activity_000_classes);
    }

    //----------------------------------------------------------------------------------------------------------------//
    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is asked of the shared static helper with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    //----------------------------------------------------------------------------------------------------------------//
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    //----------------------------------------------------------------------------------------------------------------//
    @Override
    protected void onUserLeaveHint() {
    }

    //----------------------------------------------------------------------------------------------------------------//
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the system write-settings screen opened by requestWriteSettings.
        // If writing is now allowed, the request moves on to the storage-permission step;
        // otherwise it is dropped. Every code still reaches super.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //----------------------------------------------------------------------------------------------------------------//
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //----------------------------------------------------------------------------------------------------------------//
    // Playback buttons
    @Override
    public void onClick(View v) {
        // Play hands the local playlist to the service and plays its current index, or 0 without a
        // playlist. Pause and stop just send actions to the service.
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent i = new Intent(audioService.getPlayAction()).setClass(this, audioService.getClass());
                        int index = playlist == null ? 0 : playlist.getCurrentIndex();
                        i.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", index);
                        i.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
                        startService(i);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction()).setClass(this, audioService.getClass()));
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction()).setClass(this, audioService.getClass()));
                    }
                    break;
                }
                case R.id.prev: {
                    // When the service plays this list, previous and next go to the service.
                    // Otherwise only the local cursor moves and the list redraws, so the highlight
                    // shifts without starting playback.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction()).setClass(this, audioService.getClass()));
                    }
                    else {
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
                }
                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction()).setClass(this, audioService.getClass()));
                    }
                    else {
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
                }
                case R.id.indicator_shuffle: {
                    // The toggle reads the stored mode, so the button always flips the persisted
                    // value.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                    // toast for each step.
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
    }

    //----------------------------------------------------------------------------------------------------------------//
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position and the group id the action. Id -1 goes straight to
        // super, as do groups not listed below.
        boolean handled = true;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    // Ringtone
                    if (ringtoneAllowed) {
                        // If the app may already write system settings, go to the
                        // storage-permission step; otherwise ask for write-settings access first.
                        // The same pattern serves groups 2 and 3.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        }
                        else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    // Notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        }
                        else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    // Alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        }
                        else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                }
                case 4: {
                    // Share
                    if (shareAllowed) {
                        Intent i = null;
                        if (playlist != null) {
                            AudioItem iAudioItem = playlist.getItem(position);

                            if (iAudioItem != null) {
                                // An item with no title and no uri gives an empty description, so
                                // the share falls back to the app name from ResourceUtils with
                                // defaultTrackIndex.
                                String description = describeTrack(iAudioItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, ResourceUtils.getAppName(this, defaultTrackIndex));
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    break;
                }
                case 6: {
                    // Get track info
                    if (playlist != null) {
                        AudioItem iAudioItem = playlist.getItem(position);
                        if (iAudioItem != null) {
                            // Showing dialog 3 starts the lookup, because onPrepareDialog(3) reads
                            // gettingTrackInfo.
                            gettingTrackInfo = iAudioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    // Download and play
                    if (playlist != null) {
                        AudioItem iAudioItem = playlist.getItem(position);
                        // Only downloadable items that are not live streams are fetched. The bound
                        // cache service is called directly; otherwise a DOWNLOAD intent starts it,
                        // with AUTOPLAY true in this group and false in group 12.
                        if (iAudioItem != null && iAudioItem.isDownloadable() && !iAudioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(iAudioItem.uri, false, true);
                            }
                            else {
                                Intent i = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD")
                                        .setClass(getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", iAudioItem.uri);
                                i.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", true);
                                startService(i);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    // Download
                    if (playlist != null) {
                        AudioItem iAudioItem = playlist.getItem(position);
                        if (iAudioItem != null && iAudioItem.isDownloadable() && !iAudioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(iAudioItem.uri, false, false);
                            }
                            else {
                                Intent i = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD")
                                        .setClass(getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", iAudioItem.uri);
                                i.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem iAudioItem = playlist.getItem(position);
                        if (iAudioItem != null) {
                            // Cancelling needs the bound cache service; there is no intent
                            // fallback here.
                            cacheService.cancelDownload(iAudioItem.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    // Play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    // Play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause
                    if (audioService != null && playlist != null) {
                        Playlist iPlaylist = audioService.getPlaylist();
                        boolean isSamePlaylist =
                                playlist.isSamePlaylist(iPlaylist);
                        // Pause and stop act only when the service plays this playlist and the
                        // chosen row is its current track.
                        boolean canPlayTrack = playlist.isCurrentIndex(position);
                        if (isSamePlaylist && canPlayTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction()).setClass(this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 17: {
                    // Stop
                    if (audioService != null && playlist != null) {
                        Playlist iPlaylist = audioService.getPlaylist();
                        boolean isSamePlaylist =
                                playlist.isSamePlaylist(iPlaylist);
                        boolean canPlayTrack = playlist.isCurrentIndex(position);
                        if (isSamePlaylist && canPlayTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction()).setClass(this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 18: {
                    // Replay
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        Playlist iPlaylist = audioService.getPlaylist();
                        boolean isSamePlaylist =
                                playlist.isSamePlaylist(iPlaylist);
                        boolean canPlayTrack = playlist.isCurrentIndex(position);
                        // For the current track of this playlist, the service seeks to 0 and the
                        // stored cache progress is reset. For any other row, only the cache
                        // progress is reset, which needs the cache service. The list redraws when
                        // either happened.
                        if (isSamePlaylist && canPlayTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                changed = true;
                            }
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
                    // Delete from cache
                    if (playlist != null) {
                        AudioItem iAudioItem = playlist.getItem(position);
                        if (iAudioItem != null) {
                            // Uses the bound cache service when there is one, else a DELETE intent
                            // carrying the uri.
                            if (cacheService != null) {
                                cacheService.deleteItem(iAudioItem.uri);
                            }
                            else {
                                Intent i = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DELETE")
                                        .setClass(getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", iAudioItem.uri);
                                startService(i);
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    //----------------------------------------------------------------------------------------------------------------//
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first, because the views looked up below must already exist.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio218239_activity_title);

        // Get the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking one
            // from the stub. If inflation returns nothing, the stub is hidden.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The recycler must exist: playTrack, onClick and the receivers call getAdapter on it
        // without a null check.
        recyclerView = (RecyclerView) findViewById(com.mivorio.dev540217.app696617.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when restoring while track info was shown or being fetched
        boolean trackInfoPending;
        // Track info is pending when an item was being fetched or the info dialog was up at save
        // time; onCreate then loads the saved playlist with any age accepted.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = gettingTrackInfo != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Update the track title, just in case this activity was restarted
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // A restored pending sound request lets onActivityResult or onRequestPermissionsResult
            // finish after recreation.
            pendingRingtoneType = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingPermissionArg", -1);
        }
        else {
            trackInfoPending = false;
        }

        pendingRefresh = false;

        // While the manager is already loading, a fresh start only works out expandability; a
        // restored start keeps the saved flags. Progress is shown only if the manager is
        // expanding.
        if (Audio218239_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, com.mivorio.dev540217.app696617.R.array.Audio218239_track_types,
                                com.mivorio.dev540217.app696617.R.array.Audio218239_track_files);
            }
            if (Audio218239_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            // Check to see whether this playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev540217.app696617.R.array.Audio218239_track_types,
                    com.mivorio.dev540217.app696617.R.array.Audio218239_track_files);
            // Expandable lists are loaded or expanded by the manager. Tracing a fresh start:
            // showingTrackInfo and trackInfoPending are both false, so the age limit is 86,400,000
            // ms, one day.
            if (playlistExpandable) {
                // Show the refresh button so user can expand the playlist
                needRefreshAction = true;

                // Load the saved playlist; any age is accepted while track info is being restored
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? (long) 24 * 60 * 60 * 1000 : 0L);
            }
            else {
                // A plain list is built straight from the resource arrays with the stored modes
                // and shown at once, with no manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio218239/playlist_696617_540217_218239";
                builder = builder
                        .fromResources(this,
                                com.mivorio.dev540217.app696617.R.array.Audio218239_track_files,
                                com.mivorio.dev540217.app696617.R.array.Audio218239_track_titles,
                                com.mivorio.dev540217.app696617.R.array.Audio218239_track_descriptions,
                                com.mivorio.dev540217.app696617.R.array.Audio218239_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();

                playlist = builder.build();
                refreshTrackList();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(com.mivorio.dev540217.app696617.R.id.contentAdLayout));

        // The display rotation is recorded at creation.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Theme colours apply now; onToolbarSwatchReady can later replace them with swatch
        // colours.
        applyColorTheme(-1);
    }

    //----------------------------------------------------------------------------------------------------------------//
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The view is kept in a field so onPrepareDialog can fill it each time the dialog
                // is shown.
                trackInfoView =
                        LayoutInflater.from(this)
                                .inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(Audio218239.this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both OK and cancel clear the flag, so the dialog is not brought
                                // back after recreation.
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
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running lookup and removes the
                        // dialog, so the next showDialog(3) builds a fresh one. Nothing happens
                        // when no task is stored.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    //----------------------------------------------------------------------------------------------------------------//
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    //----------------------------------------------------------------------------------------------------------------//
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch colour; the background is then left as is, while the text colour is
        // still applied.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    //----------------------------------------------------------------------------------------------------------------//
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is found first, so a menu without it changes nothing.
        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Refresh is kept only for expandable lists. Keeping the item in refreshMenuItem lets
        // progress deferred by showRefreshAction start now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    //----------------------------------------------------------------------------------------------------------------//
    @Override
    protected void onDestroy() {
        // Unbinding and receiver removal happen in onStop; here the lookup task is cancelled and
        // the blink timer stopped.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
    }

    //----------------------------------------------------------------------------------------------------------------//
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            //
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction()).setClass(this, audioService.getClass()));
                }
                handled = true;
                break;

            //
            case R.id.share: {
                String description = "";
                // With a current track in the service, the share text uses its now-playing text,
                // unless that is the no_track placeholder, and appends the item's uri if the item
                // shows it. Without one, it describes the local current item.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description += getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                }
                else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        description = describeTrack(currentItem);
                    }
                }
                // If nothing could be described, the share falls back to "listening to" plus the
                // app name.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, ResourceUtils.getAppName(this, defaultTrackIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            //
            case R.id.refresh: {
                // The scroll position is saved before expanding so refreshTrackList can return to
                // it when the new list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                // The shuffle items leave handled false, so super.onOptionsItemSelected also
                // receives them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat choices are applied only when a playlist exists; otherwise the item falls
                // through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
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

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.goto_current_track: {
                // This item always shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    //----------------------------------------------------------------------------------------------------------------//
    @Override
    protected void onPause() {
        // Saves scroll position, player state and current index each time the activity leaves the
        // foreground.
        super.onPause();

        // Save the current position in the playlist
        savePlaybackState();

        configurationChanging = false;
    }

    //----------------------------------------------------------------------------------------------------------------//
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section is shown with its text when non-empty, or has its heading, line and
            // text set to GONE. The title falls back to the no-title string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is restored in a posted runnable, after layout has
                        // measured the text, because scrollTo before layout would have no content
                        // to scroll. This happens only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            if (gettingTrackInfo != null) {
                if (gettingTrackInfo.type.isLiveStream()) {
                    // A stream whose uri has not failed before gets a new ShoutcastInfoTask; a uri
                    // that failed last time shows empty info at once.
                    if (isHtmlChanged(gettingTrackInfo.uri)) {
                        final AudioItem metadataItem = gettingTrackInfo;
                        gettingTrackInfo = metadataItem;
                        ItemCallbacks.LoadListener listener = new ItemCallbacks.LoadListener() {
                            @Override
                            public void onLoaded(TrackInfo2 result) {
                                onTrackInfoLoaded(metadataItem, result);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -3 and -1 record the uri as failed; other error codes
                                // leave lastBad7Html unchanged.
                                if (code == -3 || code == -1) {
                                    lastBad7Html = url;
                                }
                            }
                        };
                        trackInfoTask = new ShoutcastInfoTask(listener);
                        trackInfoTask.execute(gettingTrackInfo.uri);
                    }
                    else {
                        onTrackInfoLoaded(gettingTrackInfo, TrackInfo2.empty());
                    }
                }
                else {
                    final AudioItem metadataItem = gettingTrackInfo;
                    gettingTrackInfo = metadataItem;
                    final AudioItem finalItem = metadataItem;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A null info gives empty fields; an empty title falls back to the
                            // playlist item's title. Task and item are cleared and dialog 3 is
                            // swapped for dialog 2, as in onTrackInfoLoaded.
                            String title = info != null ? info.title : "";
                            String artist = info != null ? info.artist : "";
                            String album = info != null ? info.album : "";
                            String year = info != null ? info.year : "";
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                            trackInfoTitle = title != null && title.length() > 0 ? title : metadataItem.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = metadataItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (metadataItem.isAsset()) {
                        trackInfoTask = new AssetInfoTask(listener);
                        try {
                            String assetName = metadataItem.uri;
                            // Assets live under the playlist folder when one is set. For example,
                            // folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                            // folder opens "a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                assetName = playlist.folder + "/" + assetName;
                            }
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(assetName);
                            ((AssetInfoTask) trackInfoTask).execute(fileDescriptor);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the lookup is dropped and the
                            // progress dialog removed, and two toasts show: no metadata, then the
                            // uri.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        runOnUiThread(new Runnable() {
                                            public final void run() {
                                                removeDialog(3);
                                                Toast.makeText(Audio218239.this, R.string.no_metadata_available, Toast.LENGTH_LONG).show();
                                                showToast(finalItem.uri);
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    }
                    else {
                        trackInfoTask = new FileMetadataTask(listener);
                        trackInfoTask.execute(metadataItem.uri);
                    }
                }
            }
            else {
                // Dialog 3 shown without an item, as after recreation lost it, only shows a
                // load-failed toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public final void run() {
                            runOnUiThread(new Runnable() {
                                public final void run() {
                                    Toast.makeText(Audio218239.this, R.string.load_failed, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------------------------//
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the shuffle state
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // The submenu radio item that matches the stored shuffle mode is checked; SEQUENTIAL maps
        // to off and any other mode to on.
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode playListMode = getShuffleMode();
                MenuItem mode = subMenu.findItem(
                        (playListMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on));
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }

        // Update the repeat state
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                // Unknown repeat modes check the off item, the same as OFF.
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem mode = subMenu.findItem(id);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    //----------------------------------------------------------------------------------------------------------------//
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setSoundWithPermission. A grant sets the pending track's sound; a
        // denial or an empty result, as when the prompt is interrupted, does nothing.
        switch (requestCode) {
            case 1: {
                // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // Notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // Alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is dropped after every result, granted or not, including codes
        // handled by super.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    //----------------------------------------------------------------------------------------------------------------//
    @Override
    protected void onRestart() {
        // Only expandable lists are refreshed on restart. An EXPANDED status expands again, a
        // SAVED status reloads with a one-day limit, and any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            // Resume ads, if any
            AdManager.refresh();

            // Check the playlist status and refresh it accordingly
            PlaylistStatus status = Audio218239_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    //----------------------------------------------------------------------------------------------------------------//
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //----------------------------------------------------------------------------------------------------------------//
    @Override
    protected void onResume() {
        super.onResume();
    }

    //----------------------------------------------------------------------------------------------------------------//
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it again.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //----------------------------------------------------------------------------------------------------------------//
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the track info state
        if (gettingTrackInfo != null) {
            // Stored only when non-null; onCreate reads a missing key back as null.
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog at save time. Without the dialog nothing
        // is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save refresh and status state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        // The pending sound request is saved so a permission or settings result arriving after
        // recreation can still act.
        savedInstanceState.putInt("PendingPermissionRequest", pendingRingtoneType);
        savedInstanceState.putInt("PendingPermissionArg", pendingTrackIndex);
    }

    //----------------------------------------------------------------------------------------------------------------//
    @Override
    protected void onStart() {
        // Reads the player type from the podcast preferences on each start.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding starts only when not bound and not already binding. BIND_AUTO_CREATE creates the
        // service if needed, and onServiceConnected finishes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent =
                    new Intent("com.mivorio.dev540217.app696617.audio.action.START")
                            .setClass(Audio218239.this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters and
        // clears it, so starts and stops stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter iFs = new IntentFilter("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED");
            iFs.addAction("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFs.addAction("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED");
            iFs.addAction("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED");
            iFs.addAction("com.mivorio.dev540217.app696617.broadcast.ERROR");
            iFs.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, iFs);
        }
        if (ringtoneReceiver == null) {
            IntentFilter iFs = new IntentFilter("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET");
            iFs.addAction("com.mivorio.dev540217.app696617.SetRingtoneService.ERROR");
            iFs.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, iFs);
        }
        if (playlistReceiver == null) {
            IntentFilter iFs =
                    new IntentFilter("com.mivorio.dev540217.app696617.Audio218239.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFs.addAction("com.mivorio.dev540217.app696617.Audio218239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFs.addAction("com.mivorio.dev540217.app696617.Audio218239.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFs.addAction("com.mivorio.dev540217.app696617.Audio218239.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFs.addAction("com.mivorio.dev540217.app696617.Audio218239.PlaylistManager.broadcast.ERROR");
            iFs.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) registerReceiver(playlistReceiver, iFs);
        }
        // If the service is not connected yet, this leaves the bar disabled; onServiceConnected
        // calls it again.
        updateSeekBar();
    }

    //----------------------------------------------------------------------------------------------------------------//
    @Override
    protected void onStop() {
        // Expandable lists are saved on stop unless the manager is already saving.
        super.onStop();

        // Save current track list
        if (playlistExpandable) {
            // Only save this if we aren't already saving
            if (!Audio218239_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound || serviceBinding) {
            // Unbinds when connected or binding, since unbinding an unbound connection throws.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop listening to the ringtone service
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop listening to the playlist manager service
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up and reloads the title.
        trackTitleView = null;
        seekBar = null;

        // Any refresh progress is hidden and a deferred request cleared, since the manager's
        // broadcasts will not arrive while the receiver is unregistered.
        hideRefreshAction();
    }

    //----------------------------------------------------------------------------------------------------------------//
    @Override
    protected void setContentView() {
        // This activity's content layout.
        setContentView(R.layout.audio_main);
    }

    //----------------------------------------------------------------------------------------------------------------//
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is playing this activity's playlist, so
         * another list's events do not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
            if (isPlayingCurrentPlaylist) {
                if ("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.STATE");
                    // valueOf throws IllegalArgumentException if the STATE extra is null or not a
                    // PlayerState name.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                    switch (state) {
                        // Stopped resets the bar and time and shows play. The title is cleared
                        // unless it is already the no-track text. Stopped, Preparing and Playing
                        // start the blink timer, and Paused stops it.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkHandler != null && currentTimeView != null) {
                                blinkHandler.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkHandler != null && currentTimeView != null) {
                                blinkHandler.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            Audio218239.this.updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkHandler != null && currentTimeView != null) {
                                blinkHandler.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHandler != null) {
                                blinkHandler.stop();
                            }
                            if (currentTimeView != null) {
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                    }
                    // After any state change the list redraws so row state follows the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                //
                else if ("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing extra moves the bar to 0.
                        int position = intent.getIntExtra("com.mivorio.dev540217.app696617.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }

                //
                else if ("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track string. When the player is stopped and a
                    // real title is showing, the title is cleared instead.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                }

                //
                else if ("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED".equals(action)) {
                }

                //
                else if ("com.mivorio.dev540217.app696617.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------------------------//
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone results are matched but no action is taken.
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev540217.app696617.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    //----------------------------------------------------------------------------------------------------------------//
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app696617.Audio218239.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist, or holds the same playlist as the old local list, and false with no
                // service.
                boolean currentListIsPlaying =
                        (audioService == null ?
                                false :
                                audioService.getPlaylist() == null ?
                                        true :
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();
                // The manager's list takes the stored modes, is merged with the service's state,
                // shown, repainted and saved back.
                Playlist newPlaylist = Audio218239_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    mergeSavedPlaylist(newPlaylist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // If the old list was the one playing, the service now gets the new instance.
                    if (currentListIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlayerState state = audioService.getPlayerState();
                        // A paused player keeps its time label steady.
                        if (state == AudioService.PlayerState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.stop();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev540217.app696617.Audio218239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            }
            else if ("com.mivorio.dev540217.app696617.Audio218239.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same steps as for a loaded list, without saving, because the expand request
                // already asked the manager to save. Progress is hidden whether or not a list came
                // back.
                boolean currentListIsPlaying =
                        (audioService == null ?
                                false :
                                audioService.getPlaylist() == null ?
                                        true :
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();
                Playlist newPlaylist = Audio218239_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    mergeSavedPlaylist(newPlaylist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (currentListIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev540217.app696617.Audio218239.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev540217.app696617.Audio218239.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING hides the
                    // refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Carries the service's current track over to the new playlist and hands it to the service
        private void mergeSavedPlaylist(Playlist newPlaylist) {
            // A service list that is not the local one and not the same playlist as the new list
            // makes the method return before the service is touched.
            if (audioService != null && newPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.checkState();
                    if (!servicePlaylist.equals(playlist)) {
                        if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                            return;
                        }
                        // The service's index is kept when its item is the track being played.
                        // Otherwise the new list is searched for the current item, then for its
                        // uri. For example, a service at index 3 whose current item sits at 5 in
                        // the new list gives index 5.
                        int index = servicePlaylist.getCurrentIndex();
                        if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = newPlaylist.indexOf(currentItem);
                                if (index == -1) {
                                    index = newPlaylist.indexOfUri(currentItem.uri);
                                }
                            }
                            else {
                                index = -1;
                            }
                        }
                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    }
                    // The new list takes the service's player state so the adapter shows the right
                    // play status.
                    newPlaylist.playerState = audioService.getPlayerState();
                }
                audioService.setPlaylist(newPlaylist);
                audioService.startIndex = 0;
            }
        }
    }

    //----------------------------------------------------------------------------------------------------------------//
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * onReceive takes no action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //----------------------------------------------------------------------------------------------------------------//
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs against the outer activity's fields. onStop cancels it, and cancellation is checked
         * before each item.
         */
        Audio218239 activity = Audio218239.this;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // The caching and auto-download settings are read once before the walk.
                boolean keepCached = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Check if we are playing the same list
                    boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current item, so no row of this list matches it.
                    AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    AudioItem trackItem;
                    String trackUrl;
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            trackUrl = trackItem.uri;
                            boolean same = trackItem.matches(currentItem);
                            if (activity.cacheService.hasItem(trackUrl)) {
                                CacheItem item = activity.cacheService.getItem(trackUrl);
                                // A complete entry stays complete only while caching is on and its
                                // file still exists; otherwise it is marked incomplete.
                                if (item.complete) {
                                    if (keepCached && Audio218239.isCachedFile(activity, trackUrl)) {
                                        // The cached file is still there; keep it complete
                                    }
                                    else {
                                        activity.cacheService.setComplete(trackUrl, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = item.state;

                                // Download files that are queued
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Queued entries download only when auto-download is on, and
                                    // only for downloadable items that are not live streams.
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.cacheService.download(trackItem.uri, false, false);
                                    }
                                }

                                // Stop items marked active that are not the playing track
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A row marked PLAYING or STREAMING that is not the service's
                                    // current track of this list is set back to STOPPED.
                                    if (!playingCurrentPlaylist || !same) {
                                        activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // by whether it streams, and PAUSED while it is paused.
                            if (playingCurrentPlaylist && same) {
                                // If audioService is playing the track
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }

                                // If audioService is paused
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the completeness of cached entries is checked.
                    String trackUrl;
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            trackUrl = trackItem.uri;
                            if (activity.cacheService.hasItem(trackUrl)) {
                                CacheItem item = activity.cacheService.getItem(trackUrl);
                                if (item.complete) {
                                    if (keepCached && Audio218239.isCachedFile(activity, trackUrl)) {
                                        // The cached file is still there; keep it complete
                                    }
                                    else {
                                        activity.cacheService.setComplete(trackUrl, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            // The result tells onPostExecute whether any cache entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list redraws only when something changed and the task was not cancelled.
            boolean changed = (Boolean) result;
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

    //----------------------------------------------------------------------------------------------------------------//
}
