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
 * Activity for one fixed audio playlist. It also acts as the click listener for the control
 * buttons and as the PlaylistAdapter's listener for track taps and for building each row's context
 * menu.
 */
public class Audio218235 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Dialog ids for showDialog and removeDialog. onCreateDialog and onPrepareDialog switch on
     * them: DLG_GETTING_TRACK_INFO is the progress dialog whose preparation starts the metadata
     * lookup, and DLG_TRACK_INFO is the dialog that shows the result.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes for the storage permission. Each also selects the RingtoneManager sound type
     * once access is granted, so requestStoragePermissionForSound and onRequestPermissionsResult
     * must map them the same way. WRITE_SETTINGS_PERMISSION_REQUEST uses a separate value so that
     * onActivityResult can recognise the return from the system settings screen.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Context-menu group ids. onContextItemSelected switches on the group, and every entry carries
     * its playlist index as its item id, so the same index can appear in several groups without
     * clashing.
     */
    private static final int CONTEXT_MENU_GROUPID_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUPID_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUPID_ALARM = 3;
    private static final int CONTEXT_MENU_GROUPID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUPID_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUPID_CACHE_TRACK = 11;
    private static final int CONTEXT_MENU_GROUPID_QUEUE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUPID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUPID_GO_TO_TRACK = 14;
    private static final int CONTEXT_MENU_GROUPID_PLAY_TRACK = 15;
    private static final int CONTEXT_MENU_GROUPID_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_GROUPID_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_GROUPID_CLEAR_PROGRESS = 18;
    private static final int CONTEXT_MENU_GROUPID_DELETE_CACHED_ITEM = 19;

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000). It is sent as the
     * MAX_AGE_MILLISECS extra when the saved playlist is loaded. onCreate sends 0 instead while
     * the track-info dialog is open or a lookup is pending.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Shared across instances and used only by isParentReachable.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    /**
     * Static, so the value is shared by every instance of this screen in the process.
     */
    private static boolean autoPlayEnabled = true;

    /**
     * Lower-cases "Audio" and appends "_event", so the result is always "audio_event".
     */
    private static String getAudioEventName() {
        String typeName = "Audio";
        return typeName.toLowerCase() + "_event";
    }

    /**
     * Metadata lookup feeding the track-info dialog. onPrepareDialog sets it. showTrackInfo, the
     * progress dialog's cancel listener and onDestroy clear it, and the last two also cancel the
     * task.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose lookup reported error code -1 or -3. isDifferentFromLastHtml
     * compares against it so the same stream is not queried again. It is saved and restored with
     * the instance state. Because it is volatile, a write from any thread is seen by later reads
     * on other threads.
     */
    volatile String lastBadHtml;

    /**
     * Inflated once in onCreateDialog for DLG_TRACK_INFO. onPrepareDialog fills its views, and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Texts for the sections of the track-info dialog. onPrepareDialog hides a section whose text
     * is null or empty. All of them are saved in onSaveInstanceState and read back in onCreate, so
     * the dialog shows the same content after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoDescription;
    String trackInfoYear;
    /**
     * True from the moment showTrackInfo shows the info dialog until its OK button or a cancel
     * closes it. onPrepareDialog only refreshes the dialog while it is set, and onCreate uses it
     * to load the playlist with age 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the description in the info dialog. showTrackInfo resets it to 0,
     * onSaveInstanceState captures the live value, and onPrepareDialog restores it.
     */
    int trackInfoScrollY;
    /**
     * Multi-line stream statistics text. It is empty when no statistics were fetched, which hides
     * that section of the dialog.
     */
    String trackInfoShoutcast;
    /**
     * Resource id given to ResourceUtils.getAppName when there is no track text to share. The -1
     * is passed through as is.
     */
    int defaultTitleResId = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with R.string.no_track when the player stops.
     */
    private String statusText;
    /**
     * Background color taken from the toolbar swatch and applied to the music controls in
     * onToolbarSwatchReady.
     */
    private int statusColor;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is requested before the options menu exists.
     * onCreateOptionsMenu then starts the animation, and stopRefreshAnimation clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the resource arrays describe a playlist that the manager expands. It gates saving
     * in onStop and refetching in onRestart, and it survives recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshTrackList plays track 0 and then resets it.
     * onCreate always starts it at false.
     */
    private boolean needsReload;
    /**
     * Whether the options menu keeps the refresh item. It is true whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * The playlist shown in the list. After onServiceConnected it can be the very object the
     * service plays, so changes to it then reach the player too.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Reference taken from the binder in onServiceConnected. It stays set after a disconnect and
     * is dropped only in onDestroy, so most callers test isPlayingPlaylist or null rather than
     * serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and before the connection arrives. It keeps onStart and
     * playTrackAt from binding twice, and it tells onStop that an unbind is needed even if no
     * connection arrived yet.
     */
    private boolean serviceBindRequested = false;
    /**
     * Filled by cacheConnection. While it is null, the download and delete menu actions fall back
     * to starting AudioCacheService with an Intent, and cancelling a download does nothing.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private PendingCacheTask cachePending;
    /**
     * Receivers registered in onStart and unregistered and nulled in onStop. The null checks keep
     * each one from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Default to stream playback
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Permission request waiting for an answer, with -1 meaning none. pendingSoundType holds the
     * playlist index handed over by onContextItemSelected, not a RingtoneManager type. Both
     * survive recreation through the instance state, so a grant that arrives after rotation still
     * knows which track to use.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
    /**
     * Created on first use and then reused, so a new message replaces the text of the toast on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Default tint colors. applyThemeColors overwrites both from the theme or from the toolbar
     * swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Cache synchronisation pass. onStop cancels it and clears the field.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    /**
     * Item whose metadata the progress dialog should fetch. It is written before
     * showDialog(DLG_GETTING_TRACK_INFO), read in onPrepareDialog and cleared when the lookup
     * ends. It is saved as the "GettingTrackInfo" parcelable, so a lookup cut off by recreation is
     * started again.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Feature switches for the context menu. onCreateTrackContextMenu adds an entry only when its
     * flag is set, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Phase of the blinking time display. Each blink tick shows the view when it is true, hides it
     * when false, then flips the value.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the no-argument Handler constructor while the activity is being built, so it is
     * tied to the main thread's looper. Lookup callbacks post their view updates to it.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Display rotation captured in onCreate. -1 means the display was not available.
     */
    private int lastRotation = -1;

    /**
     * Passes a finished metadata result to showTrackInfo together with the item it was created
     * for.
     */
    final class TrackInfoListener {
        Audio218235 activity;
        AudioItem item;

        TrackInfoListener(Audio218235 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void onTrackInfo(TrackInfo2 info) {
            activity.showTrackInfo(item, info);
        }
    }

    /**
     * LoadListener for live-stream lookups started in onPrepareDialog. Both a result and a
     * cancellation end in showTrackInfo, and a cancellation passes null info, so the dialog shows
     * only the item's own title and description. Errors produce no dialog from here.
     */
    final class AudioItemResultListener implements ItemCallbacks.LoadListener {
        Audio218235 activity;
        AudioItem item;

        AudioItemResultListener(Audio218235 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onLoaded(TrackInfo2 info) {
            activity.showTrackInfo(item, info);
        }

        @Override
        public void onError(String url, int errorCode) {
            // Only codes -1 and -3 record the URL. isDifferentFromLastHtml then returns false for
            // that stream, and the next request shows empty info without querying. Any other code
            // changes nothing.
            if (errorCode == -3 || errorCode == -1) {
                activity.lastBadHtml = url;
            }
        }

        public void onCancelled(AudioItem item) {
            activity.showTrackInfo(item, null);
        }
    }

    /**
     * Posted when an asset file cannot be opened. Showing TrackInfo2.empty() gives the dialog the
     * item's own title and description with no stream statistics.
     */
    final class TrackResetRunnable implements Runnable {
        Audio218235 activity;
        AudioItem item;

        TrackResetRunnable(Audio218235 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.showTrackInfo(item, TrackInfo2.empty());
        }
    }

    /**
     * Removes the progress dialog, and with it the cached instance, so the next showDialog builds
     * a new one.
     */
    final class TrackInfoErrorRunnable implements Runnable {
        Audio218235 activity;

        TrackInfoErrorRunnable(Audio218235 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(DLG_GETTING_TRACK_INFO);
        }
    }

    /**
     * Builds the share text as the title, then artist, album and year in parentheses, then the URI
     * when the item includes it. For example, title "Song", artist "A", no album and year "1999"
     * give "Song (A, 1999)". With no title, only the URI is used. The result goes through
     * R.string.listening_to, and an empty built text gives an empty result.
     */
    private String formatNowPlaying(AudioItem item) {
        // Status may include artist, album and year info
        String nowPlayingText = "";
        // A null item, or an item with neither title nor URI, leaves the text empty, and the
        // method then returns "" rather than a formatted string.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlayingText = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses appear only when at least one detail exists, and the separators
                // depend on which ones exist. For example, album "B" alone gives "Song (B)",
                // artist "A" with album "B" gives "Song (A, B)", and no details at all gives just
                // "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";

                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlayingText += album;
                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlayingText += year;
                        }
                    }
                    nowPlayingText += ")";
                }

                // showsUri decides whether the URI is appended after one space, so with a URI the
                // example above becomes "Song (B)" followed by a space and the URI.
                if (item.showsUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                // Items without a title fall back to their bare URI, and here showsUri is not
                // consulted.
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // The built text becomes the argument of the R.string.listening_to format. Callers replace
        // an empty result with the app name.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Records the request code and the playlist index before anything else, because the dialog
     * callbacks and onRequestPermissionsResult read them from the fields. If
     * WRITE_EXTERNAL_STORAGE is already granted, the sound is set at once and the pending state is
     * cleared. Otherwise the permission is requested, with a rationale dialog first when the
     * platform says one should be shown.
     */
    private void requestStoragePermissionForSound(int requestCode, int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String msg = getString(R.string.file_save_permission_request);
                // The OK button requests with pendingRequestCode, not with the parameter, so it
                // uses whatever request is pending when the button is pressed. The cancel button
                // and a dismissal both drop the pending state.
                showPermissionDialog(msg, new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The answer arrives in onRequestPermissionsResult, which
                                        // sets the sound if access was granted and then clears the
                                        // pending fields.
                                        ActivityCompat.requestPermissions(
                                                Audio218235.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Stop waiting!
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Stop waiting!
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The request code selects the sound type. An unknown code sets nothing, but the
            // pending state is still cleared below.
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST:
                    setItemAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setItemAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setItemAsSound(soundType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clear the pending request
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Asks Audio218235_PlaylistManager to load the saved playlist file, passing the age limit
     * through unchanged. The manager answers with broadcasts: PLAYLIST_LOADED puts the playlist in
     * place, and PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver expand the playlist from
     * resources instead.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218235.PlaylistManager.action.LOAD", null, Audio218235.this, Audio218235_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218235_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends a lookup. It clears the task and the pending item straight away on the calling thread,
     * then posts the dialog work to mainHandler. That work removes the progress dialog, builds the
     * title and statistics texts from info, takes the description from the item, and shows
     * DLG_TRACK_INFO, which onPrepareDialog fills from these fields.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;

        pendingTrackInfoItem = null;

        Handler handler = mainHandler;
        if (handler != null) {
            // Ensure UI updated on main thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);

                    // Null info, or the TrackInfo2.empty() object compared by identity with !=,
                    // leaves only the item's title and an empty statistics section.
                    if (info != null && info != TrackInfo2.empty()) {
                        final String separator = System.getProperty("line.separator");

                        // With a song title the dialog title spans three lines: the item title, a
                        // blank line, then the song title. For example, "Radio" and "Tune" give
                        // "Radio", an empty line, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The SHOUTcast section if needed
                        trackInfoShoutcast = (info.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + separator +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked on every call of this method, so
                    // onPrepareDialog hides those three sections for any result shown through
                    // here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result starts at the top. onSaveInstanceState later replaces this
                    // value with the live offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the dialog built in onCreateDialog if it still exists, and
                    // it always calls onPrepareDialog, which copies these fields into the views.
                    showDialog(DLG_TRACK_INFO);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * The track-info helpers flip from the progress dialog to the info dialog: the lookup is over,
     * so its task and pending item are cleared, as showTrackInfo does.
     */
    void setupFlipper() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * New track info is shown from its start, as showTrackInfo does.
     */
    void setTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /**
     * The options menu is drawn again for the info dialog's state.
     */
    void setOptionsMenuVisible() {
        // invalidateOptionsMenu makes the framework rebuild the menu, so onCreateOptionsMenu and
        // onPrepareOptionsMenu run again and re-check the shuffle and repeat entries.
        invalidateOptionsMenu();
    }

    /**
     * Tints the shuffle button with activeColor in SHUFFLE mode and with inactiveColor otherwise.
     * The SEQUENTIAL branch also resets its drawable. If the button is missing from the layout,
     * nothing happens.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Show the current shuffle mode
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode in a fixed order: the activity's playlist, the service's playlist,
     * the button, then the PLAYLIST_MODE preference that getShuffleMode reads back. It shows msg
     * as a toast when msg is non-empty, and menu selections pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's copy is shuffled unless hasSameOrder reports that it already matches
            // the activity's freshly shuffled playlist. With no activity playlist it is always
            // shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Remember the preference
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spEditor = sp.edit();
            if (spEditor != null) {
                // Stored by enum name. getShuffleMode parses it back with valueOf, so renaming an
                // enum constant would make existing saved values throw. commit writes
                // synchronously before returning.
                spEditor.putString("PLAYLIST_MODE", mode.name());
                spEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS get activeColor, while OFF and any other value get inactiveColor.
     * ONE_TRACK switches to the repeat-one drawable, and the other cases use the plain repeat
     * drawable.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // Show the current repeat mode
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same sequence as setShuffleMode: the service first, then the activity's playlist, the
     * indicator, the REPEAT_MODE preference and the optional toast. Nothing is shuffled here.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Show the current mode
        updateRepeatIndicator(mode);

        // Remember the preference
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spEditor = sp.edit();
            if (spEditor != null) {
                spEditor.putString("REPEAT_MODE", mode.name());
                spEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE. Back or a touch outside the dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(
            String msg,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Makes exactly one of play and pause visible, and pause only when isActive holds and this
     * playlist is the one in the service. Both views are looked up on first use and kept in the
     * fields.
     */
    private void updatePlayPauseButtons(boolean isActive) {
        // Only show the pause button while this playlist is the one playing
        isActive = isActive && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml, and false for null. With lastBadHtml
     * still null, any non-null URI counts as different.
     */
    private boolean isDifferentFromLastHtml(String html) {
        // Compare against the last bad one
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not connected or the URI is null or empty. Otherwise it
     * checks whether a file exists at the path the cache service maps the URI to.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Null or empty text shows nothing.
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
     * Stores the request the same way requestStoragePermissionForSound does, then explains the
     * need and can open the system write-settings screen. onActivityResult continues with the
     * storage permission if writing became allowed. Declining or cancelling the dialog clears the
     * pending state straight away.
     */
    private void requestWriteSettingsForSound(int requestCode, final int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;
        final Audio218235 activity = this;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new Dialog.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package: URI naming this app, so the settings screen opens on
                                // this app's own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev540217.app696617"));
                                activity.startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Bail!
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Bail!
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                }
        );
    }

    /**
     * Hands newPlaylist to the connected service, first carrying over the service's current track
     * and player state when appropriate. If the service holds a different playlist and that is not
     * the same playlist as newPlaylist, the method returns without touching the service. If the
     * service has no playlist, newPlaylist is set with its own index and state. Null arguments or
     * a disconnected service do nothing.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only while the item at it still matches the
                    // service's current item. Otherwise the current item is searched for in
                    // newPlaylist, first as an item and then by URI. For example, if the item at
                    // index 3 no longer matches and the current item sits at 5 in the new list,
                    // the index becomes 5.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the end leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the service's playlist equals the
                // activity's current one, in which case the index step above is skipped.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Finds the total-time view on first use and keeps it. The text is ignored if the layout has
     * no such view.
     */
    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * colorFromSwatch -1 means no swatch: activeColor then comes from the toolbar theme's primary
     * text color if that attribute resolves, and otherwise keeps its previous value. inactiveColor
     * is the theme's secondary text color with activeColor as the fallback, or simply activeColor
     * when there is no toolbar theme. Buttons and time texts take activeColor, while the shuffle
     * and repeat buttons start with inactiveColor until their update methods tint them.
     */
    private void applyThemeColors(int colorFromSwatch) {
        if (colorFromSwatch == -1) {
            // Use the theme colors when the default colorFromSwatch selected
            int toolbar_attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbar_attr != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbar_attr));
            }
        } else {
            // Use the colorFromSwatch provided
            activeColor = colorFromSwatch;
        }
        // Fallback to activeColor if needed
        inactiveColor = activeColor;
        // Unless inactive color set in the toolbar theme
        int toolbar_attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbar_attr != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbar_attr), activeColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException, so callers must pass one of those three constants.
     */
    private String getSoundTypeName(int soundType) {
        String soundName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundName;
    }

    /**
     * The first argument is a playlist index. The checks run in order: external storage mounted, a
     * playlist present, a valid item, not a live stream, and a phone radio for ringtones. Each
     * failing check shows a long toast and stops. On success SetRingtoneService receives the item,
     * the playlist folder and the sound type.
     */
    private void setItemAsSound(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (item != null) {
                    boolean isLiveStream = item.type.isLiveStream();
                    if (isLiveStream) {
                        Toast.makeText(Audio218235.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // Only ringtones need a phone. hasPhoneService is false only when a
                        // telephony service exists and reports PHONE_TYPE_NONE.
                        Toast.makeText(Audio218235.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio218235.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio218235.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio218235.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio218235.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the current-time view on first use. The same field is the view that the blink timer
     * hides and shows.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Cached control buttons, looked up when first needed by updatePlayPauseButtons and onCreate.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Moves the selection to index first, so the playlist handed to the service already points at
     * the track. If the adapter has an item at index and the service is connected, it gives the
     * service this playlist and starts the play action with TRACK_INDEX. Without a connected
     * service only the selection moves.
     */
    private void playTrackAt(int index) {
        // Ensure playlist is up to date before sending the TRACK_INDEX
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The adapter is null until refreshTrackList has run once, and then nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            // Ensure the correct track index is used after the playlist is set
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio218235.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;  // look the title view up again
            // Binds with the same play Intent. Setting serviceBindRequested first stops onStart
            // from binding a second time. Once bound, only the seek bar is refreshed.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Stores the text in statusText even when the title view is missing, so it can still be saved
     * and later compared in the Stopped handling.
     */
    private void setTrackTitle(String s) {
        statusText = s;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Looks the seek bar up again on each call. It is enabled only when this playlist is the
     * service's. In that case max and progress come from the service, the times are formatted (-1
     * shows 0:00), a one-second progress tick starts while playing, and user drags seek. Otherwise
     * the bar is simply disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Can enable player controls only when playing from
                // the playlist tracks
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // trackTitleView is null after onStop or playTrackAt, and that is what makes
                    // this refill the title from the service.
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
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // progressRunnable posts itself again every second while the service
                        // plays, so the updates end by themselves on pause or stop.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek the player. The setProgress calls made in
                        // this class arrive with fromUser false, so they do not feed back into
                        // seekTo.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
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
     * On connect it takes the service from the binder, refreshes the controls and starts blinking
     * when paused on this playlist. It then reconciles the playlists: it adopts the service's copy
     * when that is the same playlist, or hands this one to the service when the service has none
     * or an empty one. If a reload is pending it plays track 0. Finally it re-tints the mode
     * buttons from the saved preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // Initialize player-controls state
            updateSeekBar();

            // Blink the time display while paused
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused && isPlayingPlaylist()) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If the service holds a different, non-empty playlist, neither side is changed here.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        // Adopting the service's object means later edits such as shuffling or
                        // moving the current index act on the very playlist that is playing.
                        if (Audio218235.this.playlist.isSamePlaylist(playlist)) {
                            // Use the service's copy of the same playlist
                            Audio218235.this.playlist = playlist;

                            // Ensure the correct track index is used after the playlist is set
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            // Update the UI to match the service playlist
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        // Hand our playlist to the service when it has none
                        audioService.setPlaylist(Audio218235.this.playlist);

                        // Ensure the correct track index is used after the playlist is set
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    }
                    if (needsReload) {
                        playTrackAt(0);
                        needsReload = false;
                    }
                }
            }
            // Ensure all controls are initialized to match actual state
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service and asks it for the cache file "Audio218235_cache.dat". A
     * disconnect also drops any pending cache task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.requestCache("Audio218235_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cachePending = null;
        }
    };

    // Toggles the current time display while blinking
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current-time view between visible and invisible. The code that
            // stops the timer forces the view visible again, so it never stays hidden.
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
     * Polls the service position once a second while it plays. It stops reposting as soon as the
     * service is not playing, or when the service or the seek bar has been cleared, the latter in
     * onStop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Ignores every broadcast unless this activity's playlist is the one the service holds.
     * Otherwise it handles state changes (buttons, blinking, counter, title, list redraw),
     * position updates, now-playing text and error messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED".equals(action)) {
                    // Track changes need no handling here
                } else if ("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name, so the STATE extra must
                    // hold a PlayerState name.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows pause and resets the counter for the incoming track, and
                        // it takes the title from the service when connected.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Ensure that the status icon matches the player state
                            updatePlayPauseButtons(true);
                            // Stop blinking and show the time display
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Reset counter when starting new track
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            updateSeekBar();
                            // Ensure that the status icon matches the player state
                            updatePlayPauseButtons(true);
                            // Stop blinking and show the time display
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows play and starts the blinking of the time display, which a
                        // later Preparing, Playing or Stopped stops.
                        case Paused:
                            // Ensure that the status icon matches the player state
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        // The seek bar is looked up again here because onStop may have cleared it.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            // Ensure that the status icon matches the player state
                            updatePlayPauseButtons(false);
                            // Stop blinking and show the time display
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Clear the status when stopped
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                // The title is cleared unless it already shows the no-track text,
                                // which is kept.
                                setTrackTitle("");
                            }
                            break;
                    }
                    // After any state change the whole list is redrawn so that each row can show
                    // the new player state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED".equals(action)) {
                    // POSITION_CHANGED carries the position in milliseconds directly, with 0 as
                    // the default, so no service call is needed.
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.mivorio.dev540217.app696617.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no-track string. While the service is stopped, other
                    // text turns into an empty title unless the current title is the no-track
                    // string. For example, when stopped with the title "Song", a new "Song" gives
                    // "".
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        // Discard the now-playing text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev540217.app696617.broadcast.ERROR".equals(action)) {
                    String errorMsg = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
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

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the activity's, takes
     * the saved modes, is synced into the service and shown. PLAYLIST_NOT_LOADED starts an
     * expansion from resources, and an ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app696617.Audio218235.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update the service's playlist only if it is connected and
                // has no playlist or the active one
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes come from preferences and are read before the playlist is replaced.
                // The old playlist would only be used as a fallback if there were no preferences.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the playlist over through its static field rather than in the
                // Intent. Null means there is nothing to apply.
                Playlist pendingPlaylist = Audio218235_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;

                    // Set playlist-mode state
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is written back at once. The expanded case below does not
                    // save here, because expandPlaylistFromResources already asks the manager to
                    // save after expanding.
                    savePlaylistFile();
                    // updateService was decided against the old playlist, so a service that was
                    // playing it, or had none, also receives the new object.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // Blink the time display while paused
                    if (audioService != null &&
                            isPlayingPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app696617.Audio218235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylistFromResources();
            } else if ("com.mivorio.dev540217.app696617.Audio218235.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update the service's playlist only if it is connected and
                // has no playlist or the active one
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pendingPlaylist = Audio218235_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;

                    // Set playlist-mode state
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when the manager handed over no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev540217.app696617.Audio218235.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once saved
            } else if ("com.mivorio.dev540217.app696617.Audio218235.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorName = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS");
                if (errorName != null) {
                    // valueOf throws for an unknown status name. Statuses other than
                    // ERROR_EXPANDING are ignored.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorName);
                    switch (errorStatus) {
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
     * Background pass that brings the cache records in line with the files on disk and with the
     * player. Complete entries whose file is gone, or all of them when caching is off, are marked
     * incomplete. Queued entries start downloading when auto-download is on. Stale PLAYING and
     * STREAMING marks become STOPPED, and the current item is marked STREAMING, PLAYING or PAUSED.
     * The activity field must be set before execute, and the result says whether anything changed.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio218235 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                final boolean autoDeleteEnabled = CacheSettings.isCachingEnabled();
                final boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.cacheService.hasItem(uri)) {
                                // Mark the item incomplete when its file is not available
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // An entry stays complete only when caching is enabled and its
                                // file exists. With caching off, every complete entry is marked
                                // incomplete on each pass.
                                if (cacheItem.complete && !(autoDeleteEnabled && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setComplete(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState itemStatus = cacheItem.state;
                                // Queued entries start only with auto-download on, and only if
                                // downloadable and not live streams. The flags passed are the same
                                // as those of the queue-download menu action, which downloads
                                // without playing.
                                if (downloadEnabled && itemStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    if (itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING) {
                                        // A PLAYING or STREAMING mark survives only on the item
                                        // the service is currently playing from this playlist.
                                        if (!isPlayingPlaylist || !isCurrentItem) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // Reflect the player state on the current item
                            if (isPlayingPlaylist && isCurrentItem) {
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
                    // Without a connected player only the completeness check runs, and no statuses
                    // are changed.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // Mark the item incomplete when its file is not available
                            if (activity.cacheService.hasItem(uri)
                                    && activity.cacheService.getItem(uri).complete
                                    && !(autoDeleteEnabled && activity.cachedFileExists(uri))) {
                                activity.cacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            // The list is redrawn only when something changed, the task was not cancelled, and the
            // view still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Routes the control buttons. Play gives the service this playlist and starts it at the
     * current index. Pause and stop send their actions. Prev and next go through the service while
     * it plays this playlist, and otherwise only move the selection. The shuffle and repeat
     * buttons cycle through their modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio218235.this, audioService.getClass());
                    // Without a playlist the index sent is 0.
                    intent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio218235.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio218235.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingPlaylist already requires a non-null audioService, so the service calls
                // in this branch are reached only when it is connected.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio218235.this, audioService.getClass()));
                } else if (playlist != null) {
                    // Only move the selection when not playing
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio218235.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio218235.this, audioService.getClass()));
                } else if (playlist != null) {
                    // Only move the selection when not playing
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio218235.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle off -> one track -> all tracks -> off
                switch (getRepeatMode()) {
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

    /**
     * Checks the submenu entry that matches the saved shuffle and repeat modes each time the menu
     * is about to show. Any missing menu item is skipped.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update current shuffle mode selection
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                switch (getShuffleMode()) {
                    case SHUFFLE:
                        item = submenu.findItem(R.id.shuffle_mode_on);
                        break;
                    case SEQUENTIAL:
                    default:
                        item = submenu.findItem(R.id.shuffle_mode_off);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Update current repeat mode selection
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        item = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = submenu.findItem(R.id.repeat_mode_all);
                        break;
                    case OFF:
                    default:
                        item = submenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the two track-info dialogs. showDialog reuses a built dialog and calls
     * onPrepareDialog each time, while removeDialog discards it so the next showDialog builds it
     * afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DLG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and forgets its item. With no
                // task running, the cancel does nothing further.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case DLG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The layout is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its views after the dialog exists.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so the saved state no
                                // longer reports the dialog open and onPrepareDialog stops
                                // refreshing it.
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

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share builds its text from the service's current track when it has one, else from the
     * selected playlist item, else from the app name. Refresh saves the scroll position and
     * expands the playlist again. The mode items set modes without a toast. Items not handled here
     * go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    // From current track
                    String trackTitle = audioService.getNowPlayingText();
                    // The no-track placeholder is never shared. For example, "Song" becomes
                    // listening_to("Song"), then a space and the URI when the item shows it.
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
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // From playlist item
                    nowPlayingText = formatNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            ResourceUtils.getAppName(this, defaultTitleResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylistFromResources();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio218235.this, audioService.getClass()));
                }
                handled = true;
                break;

            // The shuffle items leave handled false, so after the mode is set the item is still
            // passed to the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items act only when a playlist exists. Without one they fall through to
            // the superclass.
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

            case R.id.goto_current_track:
                Toast.makeText(Audio218235.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (handled == false) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * A swatchColor of -1 keeps the controls background as it is. colorFromSwatch is passed to
     * applyThemeColors, where -1 selects the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int colorFromSwatch) {
        if (swatchColor != -1) {
            // Change the color of the music controls background
            statusColor = swatchColor;

            LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(statusColor);
            }
        }

        // Adjust colors of the button icons
        applyThemeColors(colorFromSwatch);
    }

    /**
     * The item id carries the playlist index set in onCreateTrackContextMenu, and the group picks
     * the action. An id of -1 or an unknown group goes to the superclass. Sound entries first need
     * write-settings and then storage permission. Stop, pause and clear-progress touch the player
     * only for its current track in this playlist. The cache entries download, queue, cancel or
     * delete through the bound cache service, or through an Intent when it is not bound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_GROUPID_TRACK_INFO:
                    if (playlist != null) {
                        // The index was range-checked when the menu was built in
                        // onCreateTrackContextMenu.
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Storing the item and showing the progress dialog is what starts the
                            // lookup, because onPrepareDialog picks the task type from this item.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUPID_RINGTONE:
                    if (ringtoneEnabled) {
                        // Write-settings permission is checked first. Once it is granted, here or
                        // on return in onActivityResult, the storage permission request follows.
                        if (canWriteSystemSettings()) {
                            requestStoragePermissionForSound(RINGTONE_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettingsForSound(RINGTONE_PERMISSION_REQUEST, index);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUPID_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSystemSettings()) {
                            requestStoragePermissionForSound(NOTIFICATION_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettingsForSound(NOTIFICATION_PERMISSION_REQUEST, index);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUPID_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSystemSettings()) {
                            requestStoragePermissionForSound(ALARM_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettingsForSound(ALARM_PERMISSION_REQUEST, index);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUPID_SHARE: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlayingText = formatNowPlaying(audioItem);
                                // Empty text means the item has neither title nor URI, so the app
                                // name is shared instead.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            ResourceUtils.getAppName(this, defaultTitleResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(
                                        Audio218235.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    Audio218235.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                }

                case CONTEXT_MENU_GROUPID_GO_TO_TRACK:
                    playTrackAt(index);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUPID_PLAY_TRACK:
                    playTrackAt(index);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUPID_STOP_TRACK:
                    // Should be playing this track
                    if (audioService != null && playlist != null) {
                        // Acts only when the service holds this playlist and index is its current
                        // track. Otherwise the menu choice is silently consumed.
                        boolean doTask = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (doTask) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, Audio218235.this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUPID_PAUSE_TRACK:
                    // Should be playing this track
                    if (audioService != null && playlist != null) {
                        boolean doTask = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (doTask) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, Audio218235.this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                // Clears the saved cache progress for the track. For the playing track it also
                // seeks the player to 0. If the track is not current and no cache service is
                // bound, nothing changes and the list is not redrawn.
                case CONTEXT_MENU_GROUPID_CLEAR_PROGRESS:
                    if (audioService != null && playlist != null) {
                        boolean doTask = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (doTask) {
                            // Rewind the playing track too
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            doTask = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            doTask = true;
                        }
                        if (doTask) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUPID_CACHE_TRACK:
                    // Download this track and play it
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Live streams and non-downloadable items are ignored. The third
                            // argument of the bound service's download follows the AUTOPLAY extra
                            // used in the Intent fallback, true here and false for a queued
                            // download.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getAudioEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUPID_QUEUE_DOWNLOAD:
                    // Download this track without playing it
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUPID_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service, and there is no Intent fallback
                    // for it.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUPID_DELETE_CACHED_ITEM:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the menu for a long-pressed row, giving every entry the row's index as its item id.
     * The track-info entry needs a non-null item. The sound and share entries follow the feature
     * flags, and the ringtone entry also needs a phone. An invalid index or a missing playlist
     * leaves the menu empty.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUPID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                if (hasPhoneService()) {
                    menu.add(CONTEXT_MENU_GROUPID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUPID_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUPID_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUPID_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative indexes are ignored, and any other tap plays the tapped track.
     */
    @Override
    public void onTrackClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Inflates the controls, wires the buttons, sets up the list and restores the saved state. It
     * then gets a playlist: if the manager is not already busy, an expandable playlist is loaded
     * from file and a fixed one is built straight from the resource arrays. The theme colors are
     * applied last with -1, meaning no swatch yet.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio218235_activity_title);

        // Inflate from layout resource or ID
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            int newId = -1;
            // -1 equals View.NO_ID, so the inflated controls keep the ids from their own layout,
            // which the lookups below rely on.
            viewStub.setInflatedId(newId);
            View contentView = viewStub.inflate();
            if (contentView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Hook up the control buttons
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
        ImageButton buttonView = (ImageButton) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }
        buttonView = (ImageButton) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }
        buttonView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }
        buttonView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        // Initialize the playlist view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not resize the RecyclerView itself, which lets it skip
        // some layout work.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean isGettingInfo = false;

        // Restore the saved state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState exactly, including its
            // spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was cut off. It forces the playlist load below
            // to use age 0.
            isGettingInfo = pendingTrackInfoItem != null;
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
            pendingRequestCode = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingSoundType = savedInstanceState.getInt("PendingPermissionArg", -1);
        }

        needsReload = false;

        // While the manager is already loading or expanding, no new request is sent and its
        // broadcast will deliver the playlist. An ongoing expansion shows the refresh animation.
        if (!Audio218235_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio218235_track_types,
                    R.array.Audio218235_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Age 0 while the info dialog is open or a lookup is pending. Otherwise a saved
                // playlist up to one day old is accepted.
                loadPlaylistIfStale(showingTrackInfo || isGettingInfo ? 0 :
                        PLAYLIST_MAX_AGE_MILLISECS);
            } else {
                // Build the playlist directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio218235/playlist_696617_540217_218235";
                // The four arrays supply each track's file, title, description and type, and the
                // builder below sets the remaining fields before build.
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio218235_track_files,
                        R.array.Audio218235_track_titles,
                        R.array.Audio218235_track_descriptions,
                        R.array.Audio218235_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        } else {
            // The playlist manager is already running
            if (savedInstanceState == null) {
                // On a fresh start both flags are computed again. After recreation the restored
                // values are kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio218235_track_types,
                        R.array.Audio218235_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio218235_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad banner
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current rotation in lastRotation, and only when a default display is
        // available.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Starts with the theme colors until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Supplies the audio_main layout, which must contain the ids looked up in onCreate, such as
     * R.id.recycler and R.id.music_controls.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio218235_activity_title);
    }

    /**
     * Inflates the options. It pins share as an action when enabled and removes it otherwise, and
     * it keeps the refresh item only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (needRefreshAction) {
            // Keeping the refresh item lets startRefreshAnimation expand it later. A refresh that
            // started before the menu existed is replayed here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Runs on each showDialog. For the progress dialog it starts a lookup for
     * pendingTrackInfoItem: live streams use ShoutcastInfoTask unless their URI last failed,
     * assets open a descriptor under the playlist folder for AssetInfoTask, and other items go to
     * FileMetadataTask. For the info dialog it copies the title and each section into the views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DLG_GETTING_TRACK_INFO:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose URI equals lastBadHtml skips the network and goes
                        // straight to empty info.
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            AudioItemResultListener listener = new AudioItemResultListener(this, item);
                            trackInfoTask = new ShoutcastInfoTask(listener);
                            trackInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoCallback listener = new Audio218235TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            trackInfoTask = new AssetInfoTask(listener);

                            // The asset path joins the folder and the URI. For example, folder
                            // "audio" and URI "a.mp3" give "audio/a.mp3", and an empty or missing
                            // folder leaves the URI as it is.
                            String fileName = item.uri;
                            String basePath = playlist != null ? playlist.folder : null;
                            if (basePath != null && !"".equals(basePath)) {
                                fileName = basePath + "/" + fileName;
                            }

                            try {
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                trackInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // An asset that cannot be opened ends the lookup and shows empty
                                // info, so the progress dialog does not stay up.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                Handler handler = mainHandler;
                                if (handler != null) {
                                    // Ensure UI updated on main thread
                                    handler.post(new TrackResetRunnable(this, item));
                                }
                            }
                        } else {
                            trackInfoTask = new FileMetadataTask(listener);
                            trackInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed.
                    Handler handler = mainHandler;
                    if (handler != null) {
                        // Ensure UI updated on main thread
                        handler.post(new Audio218235TrackInfoErrorRunnable(this));
                    }
                }
                break;
            case DLG_TRACK_INFO:
                // Skipped when the dialog is not marked as open or its layout has not been
                // inflated yet.
                if (showingTrackInfo && trackInfoView != null) {
                    // Refresh the dialog contents
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the no-title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Show/hide artist section
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View separator = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, separator line and text share one visibility, shown
                    // only when the text is non-empty. The same pattern repeats for album, year,
                    // statistics and description.
                    if (trackInfoArtist != null && !trackInfoArtist.isEmpty()) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Show/hide album section
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && !trackInfoAlbum.isEmpty()) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Show/hide Year section
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && !trackInfoYear.isEmpty()) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Show/hide shoutcast info section
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && !trackInfoShoutcast.isEmpty()) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Show/hide playlist item description section
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && !trackInfoDescription.isEmpty()) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so that it runs after layout, once the
                                // ScrollView has its content height. An immediate scrollTo could
                                // be clamped to 0.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * True unless a telephony service exists and reports no phone type. A missing service counts
     * as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * scrolls to the row saved by savePlaylistPosition, 0 if none was saved. When a reload is
     * pending and the service is connected, track 0 plays if the service is stopped, or paused on
     * another playlist.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218235));
            } else {
                // Update the adapter
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore last scroll position from preferences
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final int DEFAULT_POSITION = 0;
                int pos = prefs.getInt("listIndex", DEFAULT_POSITION);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }
            if (needsReload && playlist != null && audioService != null) {
                // Check whether the service playlist already matches the activity's
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so the test reads: stopped, or paused on a different
                // playlist. For example, paused on the same playlist means no restart.
                boolean restartService = audioService.isStopped() ||
                        audioService.isPaused() && !isSamePlaylist;

                if (restartService) {
                    playTrackAt(0);
                }
                needsReload = false;
            }
        }
    }

    /**
     * Reads the mode saved by setRepeatMode, defaulting to OFF. valueOf never returns null and
     * throws for an unknown stored name, so the playlist and service fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Use saved mode if playlist (or service playlist) not yet available
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            String defaultMode = Playlist.RepeatMode.OFF.name();
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", defaultMode));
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
     * Same as getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default and as the
     * last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Use saved mode if playlist (or service playlist) not yet available
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
            shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", defaultMode));
        }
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
     * Stores the first fully visible row, or 0 when none is, for refreshTrackList. It also stores
     * the playlist's player state and current index in this activity's private preferences. commit
     * writes synchronously.
     */
    private void savePlaylistPosition() {
        // Remember the position in the playlist
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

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
     * Before API 23 writing system settings needs no runtime grant, so it reports true there.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * The test most UI updates rely on: a connected service, a playlist, and the service's
     * playlist being the same playlist as this one.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Marks that a configuration change is in progress. onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the scroll position and the current track each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the dialog texts, flags, status line and pending permission so that onCreate can
     * restore them. The pending item is written only when a lookup is running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the info dialog is open. Otherwise the key is
        // not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionRequest", pendingRequestCode);
        outState.putInt("PendingPermissionArg", pendingSoundType);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reads the player type and binds AudioService with its START action unless it is already
     * bound or binding. It registers the three receivers when they are not yet registered and
     * refreshes the controls. onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev540217.app696617.audio.action.START", null, Audio218235.this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app696617.Audio218235.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app696617.Audio218235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app696617.Audio218235.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev540217.app696617.Audio218235.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev540217.app696617.Audio218235.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Initialize player controls
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancels any running lookup and drops the service reference. The binding itself was already
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancel trackInfoTask in any case to avoid dialog leaks
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, and cancels the
     * cache sync. It unbinds and unregisters, drops the cached views so they are found again on
     * return, and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is busy
        if (playlistExpandable && !Audio218235_PlaylistManager.isSavingOrExpanding(this)) {
            // The manager saves whatever playlist savePlaylistFile hands it through its static
            // field at this moment.
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // An unbind is needed even when only a bind was requested, because bindService had already
        // been called. Both flags are reset so that onStart binds anew.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Cancel the receivers
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these makes updateSeekBar and the title refresh look the views up again after
        // the screen returns.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Expands the refresh item's action view. If the menu does not exist yet, it records the
     * request so that onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            // The options menu hasn't been created yet
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item if there is one, and in every case cancels a request still
     * waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it. It first
     * seeds the manager's static current playlist with an expander-built playlist carrying the id,
     * source, modes and class name. The outcome arrives as PLAYLIST_EXPANDED or as ERROR with
     * ERROR_EXPANDING, and the refresh animation runs until then.
     */
    private void expandPlaylistFromResources() {
        Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218235.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio218235_PlaylistManager.class);

        // Provide the fields used when building a Playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio218235/playlist_696617_540217_218235";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio218235_PlaylistManager.setCurrentPlaylist(expander.build());

        // Provide the resource IDs
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218235_track_files);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218235_track_titles);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218235_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218235_track_types);

        // Optional settings
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218235_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Provide visual feedback
        startRefreshAnimation();
    }

    /**
     * Puts the activity's playlist into the manager's static field before starting the SAVE
     * action, so the manager saves the playlist current at that moment. The manager answers with
     * PLAYLIST_SAVED.
     */
    private void savePlaylistFile() {
        // Start the playlist service to save the playlist
        Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218235.PlaylistManager.action.SAVE", null, Audio218235.this, Audio218235_PlaylistManager.class);
        // Set the filename to use when saved
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218235_playlist.json");
        // Set the playlist holding data
        Audio218235_PlaylistManager.setCurrentPlaylist(playlist);
        // Start the service
        startService(intent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of this screen's parent activities, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the static navigation helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen, if writing is now allowed, the flow moves on to
     * the storage request using the stored code and index. Otherwise the pending state is dropped.
     * resultCode is not used, since the permission is checked directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handle returning from the write-settings screen
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST:
                if (canWriteSystemSettings()) {
                    if (pendingRequestCode != -1 && pendingSoundType != -1) {
                        requestStoragePermissionForSound(pendingRequestCode, pendingSoundType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                }
                break;
        }
        // Handle other calls too
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * When the first result is a grant, sets the pending track as the sound matching the request
     * code. The pending state is cleared afterwards whatever the outcome, also for codes passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * When an expandable playlist's screen comes back after being stopped, it refreshes the ad and
     * fetches the playlist again. A playlist whose last status was EXPANDED is expanded again, and
     * one last SAVED is loaded with the one-day age limit. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio218235_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }
}
