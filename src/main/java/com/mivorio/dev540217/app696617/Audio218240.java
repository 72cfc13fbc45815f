/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * hands playback to a bound AudioService through start intents, while the seek bar, time labels
 * and play/pause buttons follow the service's state. onStart binds the player service and
 * registers three broadcast receivers; onStop unbinds and unregisters them, so service callbacks
 * and broadcasts arrive only between those two calls. Loading, expanding and saving the playlist
 * happen in Audio218240_PlaylistManager, whose broadcasts replace the local playlist, sync it with
 * the service's copy and redraw the list. Track context menus lead to ringtone setting through
 * write-settings and storage permission steps (carried by pendingRequestCode and
 * pendingItemIndex), to sharing, to cache actions and to a track-info dialog that background
 * metadata tasks fill. Shuffle and repeat modes are kept in shared preferences and pushed to both
 * the local playlist and the service playlist.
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

/**
 * Acts as the click listener for the player buttons. refreshPlaylistView also passes it to
 * PlaylistAdapter as the track click listener and the context menu listener, so row taps reach
 * playTrack and long presses reach onCreateTrackContextMenu.
 */
public class Audio218240 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean sFirstRun = true;
    /**
     * Static, so every instance of this activity shares it; isParentReachable asks it with this
     * activity and the "material" key.
     */
    private static MivorioActivity.NavigationHelper sParentReachability = new MivorioActivity.NavigationHelper();

    /**
     * Passed to ResourceUtils.getAppName when a share has no track text and the app name is used
     * in its place.
     */
    int themeIndex = -1;
    /**
     * Muted swatch colour from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;

    /**
     * Set only in onServiceConnected from the binder's serviceRef and cleared in onDestroy.
     * Binding is asynchronous, so every use first checks for null.
     */
    private AudioService audioService;
    /**
     * True once the player connection has delivered the service; onServiceDisconnected clears it,
     * and onStop clears it after unbinding.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. onStart uses it to
     * avoid binding twice, and onStop uses it to unbind even when the connection never came.
     */
    private boolean serviceBoundRequested = false;
    /**
     * Set by cacheConnection when that binding arrives. While it is null, the cache actions fall
     * back to start intents, and hasCachedFile reports false.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * These flags decide which context-menu entries are added and which selected entries act.
     * Ringtone, notification and alarm start false, so their entries stay out of the menu, while
     * share starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * The receivers below are created and registered in onStart and unregistered and nulled in
     * onStop. Because of the null check, each start registers a receiver only once.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PendingCacheTask pendingCache;
    /**
     * Cancelled and dropped in onStop so a sync does not run on after the screen is gone.
     */
    private CacheSyncTask cacheTask;

    /**
     * Root of the track-info dialog. It is inflated in onCreateDialog and read by onPrepareDialog
     * to fill the dialog and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled. It is saved so a
     * recreated activity knows a dialog was up, and onCreate then reloads the playlist with no
     * maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog. It is saved while the dialog shows, reset to 0 for new
     * info, and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfoText, saved and restored across recreation,
     * and read by onPrepareDialog, where a null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The metadata lookup in flight. Cancelling the progress dialog, cancelTrackInfoLookup and
     * onDestroy cancel it, and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask metadataTask;
    /**
     * Item whose info is wanted. It is set before showDialog(3) so onPrepareDialog can start the
     * lookup, it is kept in instance state, and it is cleared when the lookup ends or fails.
     */
    AudioItem pendingTrackItem;

    /**
     * Saved and restored under the "LastBad7Html" key. hasNewHtml compares live stream URIs
     * against it before a metadata fetch is started.
     */
    volatile String lastHtml;

    /**
     * True for any non-null string that differs from lastHtml. It only compares and does not store
     * its argument.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * These two fields carry a ringtone request across the permission dialogs and the system
     * settings screen. Codes 1, 2 and 3 stand for ringtone, notification and alarm, and -1 in
     * either field means nothing is pending. Both are saved in instance state, and every end of
     * the flow sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Local playlist shown in the list. onServiceConnected may replace it with the service's copy
     * when both are the same playlist, and the playlist manager's broadcasts replace it with the
     * loaded or expanded list. It stays null until one of those happens or onCreate builds it from
     * resources.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Refresh action item captured in onCreateOptionsMenu. It is null before the menu exists or
     * when the refresh entry was removed, and startRefreshAnimation then only records the request.
     */
    private MenuItem refreshItem;
    /**
     * Whether the track resources must be expanded by the playlist manager. It decides between
     * loading and building in onCreate, and whether onStop saves the playlist and onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh entry in the options menu; onCreateOptionsMenu removes the entry when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh animation was asked for before refreshItem existed; onCreateOptionsMenu
     * replays it once the item is found.
     */
    private boolean startProgressPending;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0 and then clears
     * it.
     */
    private boolean pendingRefresh;

    private boolean retainingInstance;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Last text given to setTrackTitle. It is saved so the title comes back after recreation and
     * compared against the no_track string when playback stops.
     */
    private String statusText;

    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Tint for the controls, recomputed by applyThemeColors. The shuffle and repeat indicators use
     * accentColor when their mode is off and defaultColor when it is on.
     */
    private int defaultColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Blinking may have left the time label invisible, so stopping the timer also forces it
     * visible again.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Flashes the current-time label while playback is paused on this playlist. Each tick flips
     * blinkOn; starting from false, the first tick hides the label and the next one shows it. It
     * is started on Paused and stopped on Preparing, Playing, Stopped and in onStop.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private boolean blinkOn = false;

    /**
     * Looks the seek bar up lazily because onStop nulls the cached view. The time label is reset
     * even when no seek bar is found.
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
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the cache service reports for it. CacheSyncTask calls it from its background thread.
     */
    private boolean hasCachedFile(String uri) {
        if (cacheService != null && uri != null && uri.length() > 0) {
            String filePath = cacheService.getFilePath(uri);
            File file = new File(filePath);
            return file.exists();
        }
        return false;
    }

    /**
     * Created on the thread that constructs the activity, the main thread, so posted runnables run
     * there. Metadata callbacks and onPrepareDialog use it to defer dialog removal and showing.
     */
    private final Handler handler = new Handler();

    /**
     * Merges the service's state into a newly loaded list, then hands that list to the service. If
     * the service list is not the same playlist (by isSamePlaylist), it returns without touching
     * the service. Otherwise it keeps the service's current index, or finds the service's current
     * item in the local list by item and then by uri, and copies the player state. When the
     * service has no playlist, the local list is handed over unchanged.
     */
    private void syncPlaylist(Playlist localPlaylist) {
        // sync track status, as appropriate
        if (audioService != null && localPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();
                // The cast makes the call use equals(Object) and not any more specific overload.
                // When the lists are equal, index recovery is skipped, but the player state is
                // still copied.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(localPlaylist)) {
                        return;
                    }
                    // restore index
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only if it points at the item the service is
                    // actually playing. For example, if index 2 holds a different item than
                    // getCurrentItem, the local list is searched for the playing item.
                    if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem aItem = audioService.getCurrentItem();
                        if (aItem != null) {
                            currentIndex = localPlaylist.indexOf(aItem);
                            if (currentIndex == -1) {
                                // Falls back to a match by uri when no equal item is found. If
                                // neither lookup finds it, the index stays -1 and isValidIndex
                                // blocks the update.
                                currentIndex = localPlaylist.indexOfUri(aItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (localPlaylist.isValidIndex(currentIndex)) {
                        localPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copied whenever the service has a playlist, so the list rows can show the
                // service's playing or paused state for this list.
                localPlaylist.playerState = audioService.getPlayerState();

            }

            // The local list becomes the service's playlist, and startIndex is set back to 0.
            audioService.setPlaylist(localPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Connection for the player service. Binding is requested in onStart, and in playTrack when
     * not yet bound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder holding the service in serviceRef; any other
            // binder type makes this cast throw.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Called only after audioService is set, because updatePlayerControls disables the
            // seek bar when the service is missing.
            updatePlayerControls();

            // Resumes the blinking time when the service is already paused on this playlist, for
            // example after returning to the screen.
            if (isServiceOnCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service has no tracks, it gets the local list without auto-start. If it holds
            // the same playlist, the activity adopts the service's object so both share one list
            // and its current index. If it holds a different playlist, both keep their own.
            if (playlist != null && audioService != null) {
                Playlist sPlaylist = audioService.getPlaylist();
                if (sPlaylist == null || sPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSamePlaylist(sPlaylist)) {
                        // playing from service playlist
                        playlist = sPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sPlaylist);
                        }
                    }
                }
                // A playback requested before the service was bound starts here, from track 0,
                // once.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Indicators are redrawn from the stored modes, since the service may hold different
            // settings.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. When it connects, it asks the service for the cache stored
     * under this screen's data file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.requestCache("Audio218240_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            // The pending cache work is dropped together with the binding.
            pendingCache = null;
        }
    };

    /**
     * Fills the trackInfo fields for the info dialog. Metadata that is null or the same object as
     * TrackInfo2.empty() leaves a plain title and an empty stream section. Otherwise, a non-empty
     * song title is added under the item title after a blank line; for example, "Radio" and "Tune"
     * give "Radio", an empty line, then "Tune". A five-line block follows with status, current and
     * unique listeners, peak, maximum and bitrate.
     */
    private void setTrackInfoText(AudioItem item, TrackInfo2 metadata) {
        if (metadata != null && metadata != TrackInfo2.empty()) {
            String lineSep = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
            }
            else
                trackInfoTitle = item.title;

            StringBuilder sb = new StringBuilder();

            int status = metadata.online;

            // Any non-zero online value counts as online.
            if (status != 0) {
                sb.append(getString(R.string.metadata_status_online));
            }
            else {
                sb.append(getString(R.string.metadata_status_offline));
            }

            sb.append(lineSep);

            sb.append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners,
                    metadata.uniqueListeners));

            sb.append(lineSep);
            sb.append(getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners));
            sb.append(lineSep);
            sb.append(getString(R.string.metadata_max_listeners,
                    metadata.maxListeners));

            sb.append(lineSep);
            sb.append(getString(R.string.metadata_bitrate,
                    metadata.bitrate));

            trackInfoShoutcast = sb.toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied here, so onPrepareDialog hides those sections.
        // The description comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // builds the "listening to" text for sharing a track
    private String nowPlayingText(AudioItem item) {
        String text;
        // For example, title "Song", artist "Band", no album and year "2001" gives "Song (Band,
        // 2001)". A uri is appended after a space when showsUri() is true. An empty or null title
        // falls back to the bare uri, then to "". A non-empty result is wrapped in the listening_to
        // string.
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.showsUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
                else {
                    text = "";
                }
            }
        }
        else {
            text = "";
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onTrackClick(int index) {
        if (index >= 0) {
            playTrack(index);

            // Analytics
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Label used in toasts about ringtone, notification or alarm. Any other type throws; the
     * callers here pass only these three RingtoneManager types.
     */
    private String getRingtoneTypeLabel(int type) {
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Final step of the ringtone flow before the work starts. The request is stored first so the
     * dialog callbacks and onRequestPermissionsResult can find the track. If storage access is
     * already granted, codes 1, 2 and 3 go straight to setRingtoneFromItem, and the pending state
     * is cleared. Otherwise it shows a rationale dialog when the platform asks for one, or
     * requests the permission directly.
     */
    private void requestStoragePermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        // request permission if needed
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code, not the parameter, so the result comes
                                // back under the same code onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio218240.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else {
                // The answer arrives in onRequestPermissionsResult, which runs the action and
                // clears the pending state.
                ActivityCompat.requestPermissions(Audio218240.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // A code other than 1, 2 or 3 does nothing here but still clears the pending state.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, index valid, item
     * found, item not a live stream, and telephony available for the ringtone type. The first
     * check that fails shows a toast. When all pass, SetRingtoneService gets the item, the
     * playlist folder and the type, and its result is broadcast to SetRingtoneReceiver. An index
     * of -1 fails isValidIndex and gives the "could not get selected item" toast.
     */
    private void setRingtoneFromItem(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    // Disallow for live streams
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every entry carries the track index as its item id and the action as its group id, which
     * onContextItemSelected reads. Menu.FIRST is 1, so the ringtone, notification, alarm and share
     * groups are 1 to 4, apart from 6 for track info and 11 to 19 for the other actions. Track
     * info is offered only when the item exists.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs "Telephony" feature (tablet devices do not have it)
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(Menu.FIRST + 0, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(Menu.FIRST + 1, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(Menu.FIRST + 2, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(Menu.FIRST + 3, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track position. NO_POSITION skips every case, and any unhandled item goes
     * to super. The ringtone-type groups mark the item as handled even when their flag is off, in
     * which case nothing else happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        boolean handled = false;
        if (index != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case Menu.FIRST + 0:
                    if (ringtoneAllowed) {
                        // Writing system settings is checked first: if it is allowed, the flow
                        // moves to the storage permission; if not, the write-settings screen is
                        // requested first, and onActivityResult comes back to the storage step.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    handled = true;
                    break;

                case Menu.FIRST + 1:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    handled = true;
                    break;

                case Menu.FIRST + 2:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    handled = true;
                    break;

                case Menu.FIRST + 3:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlayingText = nowPlayingText(audioItem);

                                // A track with no usable text is shared as listening to the app
                                // name.
                                if (nowPlayingText.length() == 0) {
                                    String themeTitle = ResourceUtils.getAppName(this, themeIndex);
                                    nowPlayingText = getString(R.string.listening_to, themeTitle);
                                }

                                // Send intent chooser
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;

                // Live and file items follow the same path: the pending item is recorded, and
                // showing dialog 3 makes onPrepareDialog start the lookup that matches the item
                // type.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.type.isLiveStream()) {
                                // see if we can get Shoutcast metadata
                                pendingTrackItem = audioItem;
                                showDialog(3);
                            }
                            else {
                                pendingTrackItem = audioItem;
                                showDialog(3);
                            }
                        }
                    }
                    handled = true;
                }
                break;

                // Downloads only downloadable, non-live items, with autoplay on. If the cache
                // service is not bound, the same request goes to AudioCacheService as a start
                // intent with an AUTOPLAY extra.
                case 11:
                    // Cache download
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            // Analytics
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;

                // Same as the previous case, but with autoplay off.
                case 12:
                    // Cache download
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancelling needs the bound cache service and has no intent fallback, so it does
                // nothing while unbound.
                case 13:
                    // Cancel downloading
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;

                // Groups 14 and 15 both play the chosen track, the same as a row tap.
                case 14: {
                    playTrack(index);

                    // Analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                }
                break;

                case 15: {
                    playTrack(index);

                    // Analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                }
                break;

                // Pauses only when the service is on this playlist and the index is its current
                // track. In every other case the item is marked handled and nothing happens.
                case 16:
                    // item pause
                    boolean sameList6 = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

                    if (sameList6 && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    handled = true;
                    break;

                // Stop follows the same rule as pause: only the current track of the playlist the
                // service is playing.
                case 17:
                    // item stop
                    boolean sameList7 = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

                    if (sameList7 && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    handled = true;
                    break;

                // For the current track of the service's playlist, this seeks to 0 and clears the
                // stored cache progress. For any other track, it clears the cache progress only
                // when the cache service is bound. The list is redrawn only when something
                // changed.
                case 18: {
                    // item reset
                    if (audioService != null && playlist != null) {
                        boolean sameList8 = playlist.isSamePlaylist(audioService.getPlaylist());

                        boolean invalidate = false;

                        if (sameList8 && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            invalidate = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                invalidate = true;
                            }
                        }

                        if (invalidate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    handled = true;
                    break;
                }

                // Deletes the cached copy through the bound service, or through a start intent
                // with the DELETE action when unbound.
                case 19:
                    // Cache delete
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE reports that the device
     * has none, and then ringtone entries are hidden and refused.
     */
    private boolean hasTelephony() {
        // Ringtone needs "Telephony" feature (tablet devices do not have it)
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    /**
     * Stores the request and asks for confirmation. Confirming opens the system write-settings
     * screen for this package with request code 50, and onActivityResult resumes the flow from
     * there. Cancelling or dismissing clears the pending state.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev540217.app696617"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button id passed in "which".
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * After the settings screen (request 50) the flow continues to the storage check only if
     * writing is now allowed and a request is still pending; if writing is still not allowed, the
     * pending state is dropped. super is called for every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A denied permission or an empty result array, for example when the request was interrupted,
     * does nothing. setRingtoneFromItem reads pendingItemIndex before the reset below, so the
     * reset must stay after the switch. The pending state is cleared in every branch, including
     * the default one passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * When the service is on this playlist, Prev and Next ask the service to move. Otherwise they
     * only move the local current index and redraw the list without playing. Play always hands the
     * local list to the service and asks for its current index, or for 0 when there is no
     * playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    // Analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isServiceOnCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
            else if (id == R.id.next) {
                if (isServiceOnCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap moves the repeat mode one step: OFF goes to ONE_TRACK, ONE_TRACK to
                // ALL_TRACKS, and ALL_TRACKS back to OFF.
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
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio218240_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The keys written here match the ones onCreate reads back. The scroll offset is saved only
     * while the info dialog is showing, and the pending item must be Parcelable to be stored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastHtml);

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

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionRequest", pendingRequestCode);
        outState.putInt("PendingPermissionArg", pendingItemIndex);
    }

    /**
     * The order matters: the music_controls stub is inflated before the buttons are looked up,
     * because the buttons live in that layout. Saved state is restored before the playlist is
     * chosen, because it affects the load age. The playlist is then loaded through the manager,
     * left to a manager already working, or built directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio218240_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout, which
            // onToolbarSwatchReady later looks up.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        boolean resetRefreshPending = false;

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info lookup or dialog in progress makes onCreate load the playlist with a
            // maximum age of 0 instead of one day.
            resetRefreshPending = pendingTrackItem != null || showingTrackInfo;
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

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingPermissionArg", -1);
        }

        // If the manager is still loading or expanding, no new request is sent; its broadcast will
        // deliver the playlist, and only the refresh animation is restarted when it is expanding.
        boolean managerHasWork = Audio218240_PlaylistManager.isLoadingOrExpanding(this);
        pendingRefresh = false;

        if (!managerHasWork) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio218240_track_types, R.array.Audio218240_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 86400000 ms, one day, unless track info was pending or
                // showing, in which case it is 0.
                loadPlaylist(!showingTrackInfo && !resetRefreshPending ? 86400000L : 0L);
            }
            else {
                // A list that needs no expansion is built in place from the four resource arrays,
                // with the same id, source, modes and class name as expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio218240/playlist_696617_540217_218240";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio218240_track_files, R.array.Audio218240_track_titles, R.array.Audio218240_track_descriptions, R.array.Audio218240_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // Without saved state, the expandable flags are computed here, since the restore above
            // did not set them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio218240_track_types, R.array.Audio218240_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio218240_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContent);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the theme's default colours until the toolbar swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Keeps statusText in step with the view so the title survives recreation. The view is looked
     * up lazily because onStop and playTrack clear titleView.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Each dialog is created once per id and reused until removeDialog. onPrepareDialog runs
     * before every show and fills it. Dialog 2 is the info dialog, and both its OK button and
     * cancelling it clear showingTrackInfo. Dialog 3 is the progress dialog shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                {
                    LayoutInflater factory = LayoutInflater.from(this);
                    trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                    dialog = new android.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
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
                }
                break;

            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling with a lookup in flight stops it and removes the
                                // dialog so the next lookup gets a new one. With no task set,
                                // cancelling only dismisses the dialog and leaves pendingTrackItem
                                // set.
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                    dialog = progressDialog;
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The intent carries only the file name, so the list is handed to the manager through
     * setLoadedPlaylist before the service starts. The manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218240.PlaylistManager.action.SAVE", null, this, Audio218240_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218240_playlist.json");
        Audio218240_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * For dialog 2, each section (heading, divider line and text) is shown only when its string is
     * non-empty, so a stream without artist, album or year shows only title, stream info and
     * description.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:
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
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is reapplied only in this branch, so it takes
                        // effect only when a description is shown. Posting it waits until the text
                        // has been laid out.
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
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
            break;

        // The fetch is started here, so every showDialog(3) starts one, and every path ends in
        // removeDialog(3).
        case 3:
            if (pendingTrackItem != null) {

                // check for bad7 support
                final AudioItem item = pendingTrackItem;
                // A live stream is queried only when hasNewHtml accepts its uri, meaning it is
                // non-null and differs from lastHtml. Otherwise the dialog opens right away with
                // empty stream info.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(
                                new Audio218240StreamInfoListener(this, item));
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    pendingTrackItem = item;

                    TrackInfoCallback callbacks =
                            new Audio218240TagsListener(this, item);

                    // Assets are read through a file descriptor from the AssetManager. A missing
                    // asset throws IOException, and then the lookup state is cleared and the
                    // failure is posted.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callbacks);

                        this.metadataTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // When a folder is set, asset paths are relative to it: folder "audio"
                            // and uri "a.mp3" open "audio/a.mp3". A null playlist gives no folder.
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            pendingTrackItem = null;
                            // Posted rather than run inline because this runs inside the dialog's
                            // prepare step; removing the dialog and showing the toast happen after
                            // the show finishes.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio218240.this, R.string.error_assets_folder_item_not_found, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Any item that is not an asset is read by FileMetadataTask from its uri.
                        FileMetadataTask task = new FileMetadataTask(callbacks);

                        this.metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // Dialog 3 shown without a pending item, for example after a restore, is closed
                // with a failure toast.
                if (handler != null) {
                    // failed: track item not provided
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio218240.this, R.string.error_audio_player_failed, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Called with the results of a lookup. Clearing the task and item first marks the lookup as
     * finished. The dialog work is posted to the handler so it runs on the main thread whichever
     * thread calls this. Inside, the progress dialog is removed, the fields are filled, the scroll
     * is reset, and dialog 2 is shown, which runs onPrepareDialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfoText(item, metadata);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The tag helpers stop the lookup and clear the fetch state before they fill the dialog's
     * fields, as showTrackInfo does.
     */
    void cancelTrackInfoLookup() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
        }
        metadataTask = null;
        pendingTrackItem = null;
    }

    /**
     * New track info is shown from its start, as showTrackInfo does.
     */
    void updateTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * When visible, share is forced into the action bar with its own icon. The refresh item is
     * captured so a refresh requested earlier (startProgressPending) can start its animation now.
     * When refresh is not needed, the entry is removed and refreshItem is set to null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each menu display, so the checked shuffle and repeat entries always follow the
     * stored modes, even after they change through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Raised before super; onPause clears it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sends the playlist manager an empty list from the expander, with the id, source, modes and
     * class name, and adds the four track resource arrays. It also asks the manager to save after
     * expanding. The manager answers with PLAYLIST_EXPANDED, which installs the list and stops the
     * animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218240.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio218240_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio218240/playlist_696617_540217_218240";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio218240_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218240_track_files);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218240_track_titles);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218240_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218240_track_types);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218240_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The adapter is created only once, with this activity as its click and context listener, and
     * later playlists are swapped into it. The scroll position saved by savePlaylistState is
     * restored. A pending refresh starts track 0 only when the service is stopped, or paused on a
     * different playlist, so playback of this list is not interrupted.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218240));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int i = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(i);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Moves the local current index even when nothing plays. The item comes from the adapter, and
     * without an adapter, an item or the service, nothing starts. titleView is cleared so
     * updatePlayerControls takes the title from the service. When not yet bound, the play intent
     * is also used to bind, and onServiceConnected refreshes the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                titleView = null;

                if (!serviceBound) {
                    serviceBoundRequested = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlayerControls();
                }
            }
        }
    }

    /**
     * Runs after binding, on start and on state changes. When the service is on this playlist and
     * has a track, the seek bar max is the duration, and progress and labels use its position; -1
     * from either call is shown as 0:00. While playing, a one-second progress update is scheduled.
     * Otherwise the seek bar is disabled.
     */
    void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServiceOnCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Installed again on each call, replacing the old listener. Only user drags seek,
                // and only while the service plays this playlist; the time label follows the drag
                // in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServiceOnCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updateControls(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while the service is playing this
     * playlist, so playback of another playlist shows play here.
     */
    private void updateControls(boolean isPlaying) {
        boolean playing = false;
        if (isPlaying && isServiceOnCurrentPlaylist()) {
            playing = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(ImageButton.GONE);
            else
                playButton.setVisibility(ImageButton.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(ImageButton.VISIBLE);
            else
                pauseButton.setVisibility(ImageButton.GONE);
        }
    }

    /**
     * Gate used by the controls and by every service broadcast: the service must exist and hold
     * the same playlist as this screen, by isSamePlaylist.
     */
    private boolean isServiceOnCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Updates the seek bar and time each second and reschedules itself only while the service is
     * playing. The chain ends once playback stops, the service is gone, or onStop nulls seekBar.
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
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The animation is the refresh item's expanded action view. Without an item, the request is
     * only recorded, and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        startProgressPending = false;
    }

    /**
     * Asks the manager for the saved playlist file, accepting it only within maxAgeMillis. The
     * manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218240.PlaylistManager.action.LOAD", null, this, Audio218240_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218240_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            // The share text prefers the service's now-playing text, unless it equals the no_track
            // string, and appends the item uri when the item shows it. Without a service track, it
            // uses the local current item through nowPlayingText. An empty result falls back to
            // the app name.
            case R.id.share: {
                String nowPlayingText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.showsUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                        nowPlayingText = nowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (nowPlayingText.length() == 0) {
                    String themeTitle = ResourceUtils.getAppName(this, themeIndex);
                    nowPlayingText = getString(R.string.listening_to, themeTitle);
                }

                // Send intent chooser
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                handled = true;
            }

            break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // The scroll position is saved before the list is replaced by the expanded one.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // The shuffle entries leave handled false, so the item also goes to super.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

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

            // This entry always answers with the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Unbinding already happened in onStop; here the lookup is cancelled and the service reference
     * is dropped so no callback uses it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding; an expansion saves
     * itself because of SAVE_AFTER_EXPANDING. Unbinding also covers a bind that was requested but
     * never connected. Receivers are removed and cached views dropped, so the next start looks
     * them up again, and a pending refresh animation is discarded.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio218240_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service
        if (serviceBound || serviceBoundRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBoundRequested = false;
        }

        // Unregister event receiver
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister ringtone receiver
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist manager receiver
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        stopTimeBlink();
        if (blinker != null) {
            blinker.stop();
        }

        // clear references to views
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Binds the player service, and creates it if needed, without starting playback, then
     * registers the receivers for player state, ringtone results and playlist manager events.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBoundRequested) {
            serviceBoundRequested = true;
            // Create an intent that will start the Audio Service (and not trigger a playback) if it's not already running
            Intent serviceIntent = new Intent("com.mivorio.dev540217.app696617.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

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
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696617.Audio218240.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218240.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218240.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // When audioService is still null here, the seek bar stays disabled until
        // onServiceConnected calls this again.
        updatePlayerControls();
    }

    /**
     * For expandable lists only: an EXPANDED status expands again, a SAVED status reloads the
     * saved file with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio218240_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, which
     * refreshPlaylistView scrolls back to. The player state name and current index are stored too.
     * commit writes synchronously before onPause returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == RecyclerView.NO_POSITION) {
                i = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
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
     * -1 means the swatch has no colour of that kind. A muted colour paints the controls
     * background, and a vibrant -1 makes applyThemeColors use theme defaults.
     */
    @Override
    protected void onToolbarSwatchReady(int muted, int vibrant) {
        if (muted != -1) {
            toolbarColor = muted;
            LinearLayout control = (LinearLayout) findViewById(R.id.music_controls);
            if (control != null) {
                control.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(vibrant);
    }

    /**
     * defaultColor is the vibrant colour, or the toolbar theme's primary text colour when vibrant
     * is -1. accentColor is the theme's secondary text colour, with defaultColor as the fallback
     * argument. Play, pause, prev, next and the time and title texts get defaultColor. Both
     * indicators get accentColor here until their update methods recolour an active mode.
     */
    private void applyThemeColors(int vibrantColor) {
        if (vibrantColor == -1) {
            int defaultStyleRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (defaultStyleRes != 0) {
                defaultColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, defaultStyleRes));
            }
        }
        else {
            defaultColor = vibrantColor;
        }

        accentColor = defaultColor;
        int accentRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (accentRes != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, accentRes), defaultColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(defaultColor);
        }

        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(defaultColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(defaultColor);
        }
    }

    /**
     * Every service broadcast is ignored unless the service is playing this screen's playlist. The
     * state extra must hold a PlayerState name, since valueOf throws on any other value. Preparing
     * shows the new title and resets progress, Stopped clears a real title, Playing refreshes all
     * controls, and Paused starts the blinking time. Any state change redraws the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isServiceOnCurrentPlaylist()) {
                if ("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlayerState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            stopTimeBlink();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            {
                                resetSeekBar();
                                updateControls(false);
                                stopTimeBlink();

                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        case Playing:
                            {
                                updatePlayerControls();
                                updateControls(true);
                                stopTimeBlink();
                            }
                            break;
                        case Paused:
                            updateControls(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app696617.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        // clear text if stopped
                        if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if ("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED".equals(action)) {
                    // no action needed
                }
                else if ("com.mivorio.dev540217.app696617.broadcast.ERROR".equals(action)) {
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
     * The local list gets the mode and is shuffled when turned on. The service list gets the mode
     * too, but is shuffled only when there is no local list or its order differs from it. The mode
     * is stored under PLAYLIST_MODE, which getShuffleMode reads. The menu entries pass a null
     * message, so they show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // update playlist objects
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // save
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE only switches the tint to defaultColor and keeps the current drawable. Every other
     * mode restores the shuffle icon with accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // update shuffle indicator
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored name defaults to SEQUENTIAL, and valueOf either returns a constant or throws on
     * an unknown name. So the fallbacks below run only when getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The same mode goes to the service, to the local list and to REPEAT_MODE in preferences, so
     * the menu checks and indicator agree.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // save
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the repeat icon in accentColor, ONE_TRACK the repeat-one icon in defaultColor, and
     * ALL_TRACKS the repeat icon, which ends up tinted in defaultColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int activeImageColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(activeImageColor);
                    repeatIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Works like getShuffleMode: the stored name defaults to OFF, so the playlist, service and OFF
     * fallbacks run only without preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Empty or null text is ignored; otherwise the shared toast is updated and shown.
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

    /**
     * Always gives "audio_event": "Audio" lowercased plus "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Matches each cache entry's status to the player in the background and reports whether
     * anything changed. activity must be set before execute, since doInBackground reads it without
     * a check.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio218240 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service is on another playlist, a placeholder item takes the place
                    // of the service's current item in the comparisons.
                    AudioItem currentTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean sameTrack = audioItem.matches(currentTrack);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // drop the complete flag when the cached file cannot be used
                                if (cacheItem.complete && !(cacheEnabled && activity.hasCachedFile(uri))) {
                                    activity.cacheService.setComplete(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded only when auto-download is on, and
                                // only for downloadable, non-live items.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameTrack)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while playing, or
                            // PAUSED when paused. Any other player state leaves its mark
                            // unchanged.
                            if (samePlaylist && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player service, only the complete flags of unusable cached files
                    // are cleared.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).complete
                                    && !(cacheEnabled && activity.hasCachedFile(uri))) {
                                activity.cacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }

            return new Boolean(changed);
        }

        /**
         * The list is redrawn only when the task was not cancelled and some entry changed.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED install the list with the stored
     * modes, sync it with the service and redraw it. NOT_LOADED starts an expansion, and
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev540217.app696617.Audio218240.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local list is replaced, so it compares the service's list
                // with the old one. A service without a playlist counts as playing this list.
                boolean playingThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio218240_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is saved again here. An expanded one is not, because the
                    // manager saves it after expanding.
                    savePlaylist();

                    // playingThisList is true only when audioService is non-null, so the service
                    // is present here.
                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerControls();

                    // Restarts the blinking time when the service is paused on the newly installed
                    // list.
                    if (audioService != null && isServiceOnCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app696617.Audio218240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app696617.Audio218240.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio218240_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev540217.app696617.Audio218240.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev540217.app696617.Audio218240.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                // The status extra must hold a PlaylistStatus name, or valueOf throws. A missing
                // extra is ignored.
                String statusName = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    status = PlaylistStatus.valueOf(statusName);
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
}
