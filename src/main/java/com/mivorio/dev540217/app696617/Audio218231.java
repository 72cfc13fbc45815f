/*
 * Shows one fixed playlist of audio tracks and drives a bound AudioService to play it. It also
 * offers sharing, track details, and setting a track as ringtone, notification or alarm sound. The
 * list is either built straight from string-array resources or requested from
 * Audio218231_PlaylistManager. That manager's loaded, not-loaded and expanded broadcasts swap in a
 * new list, merge it into the service and redraw the RecyclerView. onStart binds the service and
 * registers three receivers, and onStop undoes both, so the fields tied to them are live only in
 * between. Ringtone requests pass through a write-settings check, a storage permission and
 * SetRingtoneService, carried by two pending fields.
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
 * Acts as its own click, track-click and track-context-menu listener, so the adapter and the
 * control buttons all call back into this class. Context menu entries encode the track position as
 * the menu item id and the action as the group id, and onContextItemSelected decodes both.
 */
public class Audio218231 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.OnTrackContextMenuListener
{
    // Maximum age in milliseconds of a stored playlist when it is loaded
    static final long REFRESH_TIMEOUT = 86400000L;

    /**
     * Returned as the analytics activity type, and lowercased by eventName into "audio_event".
     */
    private static final String EVENT_CATEGORY = "Audio";
    /**
     * Passed as is to ResourceUtils.getAppName when the share text falls back to the app name.
     */
    int iconResId = -1;
    /**
     * Each receiver is created and registered in onStart only while null, and unregistered and
     * nulled in onStop, so null means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Permission request code: 1 ringtone, 2 notification, 3 alarm, or -1 when no sound request is
     * pending. It survives the rationale dialog, the settings screen and recreation through the
     * saved state, together with pendingRingtoneType.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position of the track chosen for the pending request, not a
     * RingtoneManager type, or -1 when nothing is pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * Cancelled and cleared in onStop, so a running scan never outlives the visible screen.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Copy of the text last written to the title view, updated even when the view is missing;
     * saved in the instance state and compared with the no_track string when the player stops.
     */
    private String statusText;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the visible one instead
     * of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Tint for controls in their on state; updateControlColors overwrites the starting value from
     * the toolbar theme or a palette colour.
     */
    private int activeColor = -536870913;
    /**
     * Tint for shuffle and repeat in their off state; updateControlColors sets it from the theme's
     * secondary text colour, or makes it equal to activeColor when no toolbar theme attribute
     * resolves.
     */
    private int inactiveColor = -536870913;

    // Audio player service variables
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected; decides whether
     * playTrack binds or just syncs.
     */
    private boolean serviceConnected = false;
    /**
     * Set while a bindService call is outstanding so onStart does not bind twice; onStop clears it
     * and unbinds when either flag is set.
     */
    private boolean serviceBinding = false;
    /**
     * All three start false, which hides the ringtone, notification and alarm entries in
     * onCreateTrackContextMenu and makes onContextItemSelected ignore those groups.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates both the per-track Share menu entry and its handler in onContextItemSelected.
     */
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar Share item is pinned as an action or
     * removed.
     */
    private boolean shareVisible = true;
    /**
     * Blink phase of the paused time label; each blinker tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so Runnables posted to it run on that thread; the
     * metadata callbacks use it to change dialogs and fields.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Values shown by the track info dialog (id 2); filled by the metadata callbacks or
     * showTrackInfo, saved in the instance state and written into the labels by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog; saved only while the dialog shows and reset to 0 whenever
     * new info arrives.
     */
    int trackInfoScrollY;
    /**
     * Track whose details are being fetched; non-null means the progress dialog (id 3) is in use.
     * onCreate treats it, like showingTrackInfo, as a reason to load the stored playlist with no
     * age limit.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Last live-stream URL whose fetch failed with code -3 or -1; isNewHtml compares against it to
     * skip a repeat fetch. Volatile, so a write from one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be open; cleared by its OK and cancel handlers
     * and restored from the saved state.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Result of Playlist.isExpandable. When true, the list comes from the playlist manager, is
     * saved in onStop and is reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0 and clears it;
     * onCreate sets it false.
     */
    private boolean needsRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it true for expandable
     * playlists, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a showRefreshButton call made before the menu existed, so onCreateOptionsMenu can
     * apply it later; saved in the instance state.
     */
    private boolean refreshPending;
    /**
     * Refresh item of the built menu, or null while the menu is not built or the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    /**
     * Last palette colour applied as the control bar background.
     */
    private int toolbarColor;
    /**
     * Vertical track list; its layout manager also supplies the first fully visible row stored by
     * savePlaylistState.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * List shown on screen. It is replaced by manager broadcasts and, when the service already
     * holds the same playlist, by the service's own instance.
     */
    private Playlist playlist;
    /**
     * View references are looked up lazily by their setters. titleView is also nulled by playTrack
     * and onStop, so the next sync finds it again and rewrites the title.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Name of the SharedPreferences file holding the shuffle and repeat modes; the list scroll
     * position goes to the activity's own preferences instead.
     */
    private static final String PREF_FILE_NAME = "com.mivorio.dev540217.app696617.AudioActivity";
    /**
     * Constant true, so every block guarded by it runs.
     */
    private static final boolean HAS_AUDIO_CONTROLS = true;
    /**
     * Cache service link; cacheService stays null until cacheConnection connects. Each cache
     * action checks it and, where one exists, falls back to an Intent to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private PendingCacheTask cacheTask;
    /**
     * Toggles the current-time label on each tick. It is started while the player is paused and
     * stopped, with the label forced visible, on preparing, playing or stopped.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Before the label has been looked up, a tick does nothing and the phase is left
            // unchanged.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Time update processing
    private SeekBar seekBar;
    /**
     * Moves the seek bar and time label to the service position and reposts itself every 1000 ms
     * while the service plays. Once playback stops it stops rescheduling, until syncPlayerUi posts
     * it again.
     */
    private Runnable progressUpdater  = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos;

                    pos = audioService.getPosition();
                    // -1 means the service reports no position; the label then reads 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // Rescheduling only while playing ends the loop by itself after a pause or
                    // stop.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Example: "Audio" lowercased plus the suffix gives "audio_event".
     */
    private static String eventName()
    {
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts in setRingtone; any
     * other value throws IllegalArgumentException.
     */
    private String ringtoneTypeName(
        int type)
    {
        String name;

        switch (type)
        {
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

    /**
     * Builds the share text for an item. Example: title "Song", artist "Band", album "Live" gives
     * "Song (Band, Live)". With a sharable URL, the path is added after a space. A non-empty
     * result is wrapped in the listening_to string.
     */
    private String trackLabel(
        AudioItem item)
    {
        String label;

        if ((item != null) && (item.title != null) && (item.title.length() > 0))
        {
            boolean hasArtist;
            boolean hasAlbum;
            boolean hasYear;
            String artist;
            String album;
            String year;

            label = item.title;

            artist = item.artist;
            album = item.album;
            year = item.year;
            hasArtist = (artist != null) && (artist.length() > 0);
            hasAlbum = (album != null) && (album.length() > 0);
            hasYear = (year != null) && (year.length() > 0);
            // The bracket is added only when at least one of artist, album or year is non-empty;
            // with all three empty, title "Song" stays "Song".
            if (hasArtist || hasAlbum || hasYear)
            {
                label += " (";
                // Parts are joined by ", " in the order artist, album, year, skipping empty ones.
                // For example, no artist with album "Live" and year y gives "Song (Live, y)".
                if (hasArtist)
                {
                    label += artist;
                    if (hasAlbum)
                    {
                        label += ", " + album;
                    }
                    if (hasYear)
                    {
                        label += ", " + year;
                    }
                }
                else
                if (hasAlbum)
                {
                    label += album;
                    if (hasYear)
                    {
                        label += ", " + year;
                    }
                }
                else
                if (hasYear)
                {
                    label += year;
                }
                label += ")";
            }

            // showsUri decides whether the item path is appended after the bracket.
            if (item.showsUri())
            {
                if (label.length() > 0)
                {
                    label += " ";
                }
                label += item.uri;
            }
        }
        else
        {
            // Without a title the path is used. Without a path the label is empty.
            if ((item != null) && (item.uri != null) &&
                (item.uri.length() > 0))
            {
                label = item.uri;
            }
            else
            {
                label = "";
            }
        }

        // Example: label "Song (Band)" is formatted into listening_to. An empty label stays empty
        // so each caller can substitute the app-name fallback.
        return (label.length() > 0) ? getString(R.string.listening_to, label) : "";
    }

    /**
     * Checks the storage write permission and either sets the sound at once or asks for the
     * permission. The type argument 1, 2 or 3 doubles as the permission request code that
     * onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private void requestRingtonePermission(
        int type,
        int currentTrack)
    {
        // Stored first because the dialog buttons and onRequestPermissionsResult run later and see
        // only these fields.
        pendingRequestCode = type;
        pendingRingtoneType = currentTrack;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the app's own dialog explains the request
            // before the system prompt; declining or cancelling that dialog clears both pending
            // fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog,
                            int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio218231.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    });
            }
            else
            {
                // No rationale needed, so the system prompt is shown at once with the type as
                // request code.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else
        {
            // Permission already held: 1, 2 and 3 map to ringtone, notification and alarm. Any
            // other value sets nothing but still clears the pending fields.
            switch (type)
            {
                case 1:
                    setRingtone(currentTrack,
                        RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(currentTrack,
                        RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(currentTrack,
                        RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackClick(
        int position)
    {
        if (position >= 0)
        {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Item ids carry the track position and group ids the action: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. Without a playlist or for an invalid position the menu stays
     * empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu,
        int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item;

                item = playlist.getItem(position);
                // A null item still gets the sound and share entries, but no info entry and a
                // generic header.
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs a phone radio, as reported by hasPhoneService.
                if (ringtoneEnabled && hasPhoneService())
                {
                    menu.add(1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled)
                {
                    menu.add(2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled)
                {
                    menu.add(3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled)
                {
                    menu.add(4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * statusText is set even when the view cannot be found, so the saved state always keeps the
     * latest title.
     */
    private void setTrackTitle(
        String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Selects the position in this playlist. If the adapter has an item there and the service is
     * known, it hands the playlist to the service and starts that index through a service Intent.
     */
    private void playTrack(
        int position)
    {
        Intent serviceIntent;

        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        AudioItem item;
        PlaylistAdapter adapter;

        // The item comes from the adapter rather than the playlist; a null adapter or item skips
        // playback, but the selection above stays.
        adapter = (PlaylistAdapter)recyclerView.getAdapter();
        item = (adapter != null ? (AudioItem)adapter.getItem(position) : null);
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // startIndex and auto start are reset before each hand-off, as at every other place
            // this class gives the service a playlist.
            audioService.setAutoStart(false);
            serviceIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Nulled so that syncPlayerUi looks the view up again and fills it with the service's
            // now-playing text.
            titleView = null;
            // Not connected yet: bind with the same Intent, and onServiceConnected syncs the
            // controls later. Already connected: sync now.
            if (!serviceConnected)
            {
                serviceBinding = true;
                bindService(serviceIntent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
            }
            else
            {
                syncPlayerUi();
            }
        }
    }

    /**
     * Looks the label up on first use; if the layout has no such view the call does nothing.
     */
    private void setCurrentTimeText(String seekTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(seekTime);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total-duration label.
     */
    private void setTotalTimeText(String duration)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(duration);
        }
    }

    /**
     * Validates storage, playlist, item and item type before handing the work to
     * SetRingtoneService. Each failure ends in a long toast and starts nothing.
     */
    private void setRingtone(int currentTrack, int type)
    {
        String status;

        status = Environment.getExternalStorageState();
        // External storage must be mounted, in line with the WRITE_EXTERNAL_STORAGE permission
        // asked for beforehand.
        if (Environment.MEDIA_MOUNTED.equals(status))
        {
            if (playlist != null)
            {
                AudioItem item;

                if (playlist.isValidIndex(currentTrack))
                {
                    item = playlist.getItem(currentTrack);
                }
                else
                {
                    item = null;
                }

                if (item != null)
                {
                    // Live streams are refused, with the sound type's name in the message.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        // Only the ringtone type needs a phone radio; notification and alarm
                        // sounds continue on devices without one.
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent serviceIntent;

                        // The item, the playlist folder and the RingtoneManager type travel as
                        // extras; the service answers with RINGTONE_SET or ERROR broadcasts to
                        // SetRingtoneReceiver.
                        serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks Audio218231_PlaylistManager to rebuild the playlist from the four track string arrays
     * and save it as the JSON file. The outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent;
        Playlist.PlaylistExpander expander;

        serviceIntent = new Intent("com.mivorio.dev540217.app696617.Audio218231.PlaylistManager.action.EXPAND",
            null, this.getApplicationContext(), Audio218231_PlaylistManager.class);

        // The manager's shared current playlist is set first, built with the fixed id, the stored
        // shuffle and repeat modes and this class name, so it holds these values when the request
        // is handled.
        expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio218231/playlist_696617_540217_218231";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio218231_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218231_track_files);
        serviceIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218231_track_titles);
        serviceIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218231_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218231_track_types);
        serviceIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218231_playlist.json");
        // Because saving is requested here, the PLAYLIST_EXPANDED handler does not call
        // savePlaylist itself.
        serviceIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        // The refresh progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
        // it.
        showRefreshButton();
    }

    /**
     * Binds the current playlist to the list and restores the saved scroll position. When
     * needsRefresh is set and the service is idle, or paused on another playlist, it starts track
     * 0.
     */
    private void refreshPlaylistView()
    {
        // Create a playlist adapter
        if (recyclerView != null)
        {
            // The adapter is created once; later calls only swap its playlist so the list is not
            // rebuilt.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio218231));
            }
            else
            {
                PlaylistAdapter adapter;

                adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                // listIndex is written by savePlaylistState; 0 scrolls to the top when nothing was
                // saved yet.
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (needsRefresh && (playlist != null) &&
                (audioService != null))
            {
                boolean playingThisPlaylist;

                playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A service paused on this same playlist is left alone so it can resume; stopped,
                // or paused elsewhere, means start over at track 0.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingThisPlaylist))
                {
                    playTrack(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. The fallbacks below apply only when no
     * preferences object is returned, and a stored name outside the enum makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs;

        repeatMode = null;
        prefs = this.getSharedPreferences(PREF_FILE_NAME,
            Context.MODE_PRIVATE);
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else
            if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Applies the mode to the service and the playlist, repaints the indicator, persists the name
     * and shows the toast. A null or empty message gives no toast, which the menu handlers rely
     * on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
        String toastMsg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs;

        prefs = this.getSharedPreferences(PREF_FILE_NAME,
            Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor;

            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0))
        {
            showToast(toastMsg);
        }
    }

    /**
     * OFF uses the plain icon in the inactive tint; ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the active tint. Any other value looks like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator;

        indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL. The fallbacks below apply only when
     * no preferences object is returned, and an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs;

        shuffleMode = null;
        prefs = this.getSharedPreferences(PREF_FILE_NAME,
            Context.MODE_PRIVATE);

        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Choosing SHUFFLE calls shuffle on this playlist; choosing SEQUENTIAL only sets the mode
     * field and does not restore an order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
        String toastMsg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        if (audioService != null)
        {
            Playlist otherList;

            // The service may hold a different playlist instance; its mode is set to match this
            // one as well.
            otherList = audioService.getPlaylist();
            if (otherList != null)
            {
                otherList.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                {
                    // Shuffle the service's playlist unless it matches this one
                    if ((playlist == null) || !otherList.hasSameOrder(playlist))
                    {
                        otherList.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs;

        prefs = this.getSharedPreferences(PREF_FILE_NAME,
            Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor;

            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0))
        {
            showToast(toastMsg);
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL and other values
     * also reset the icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator;

        indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stores the first fully visible row, the player state and the current index in the activity
     * preferences; without a layout manager nothing is saved. Example: rows 4 to 9 fully visible
     * stores 4, and no fully visible row stores 0.
     */
    private void savePlaylistState()
    {
        int index;

        if (layoutManager != null)
        {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts the current playlist into the manager's static slot before startService, so that slot
     * holds this list when the save request is handled.
     */
    private void savePlaylist()
    {
        Intent intent;

        intent = new Intent(
             "com.mivorio.dev540217.app696617.Audio218231.PlaylistManager.action.SAVE",
            null, this, Audio218231_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218231_playlist.json");
        Audio218231_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows pause instead of play only while the service is playing and holds this screen's
     * playlist; playback of another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean forThisPlaylist;

        forThisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (forThisPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (forThisPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the service is known and its playlist is accepted by isSamePlaylist as this
     * one.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) &&
            playlist.isSamePlaylist((audioService.getPlaylist()));
    }

    /**
     * Expanding the refresh item's action view shows that expansion is running. Without a built
     * menu, refreshPending remembers the request.
     */
    private void showRefreshButton()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.expandActionView();
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    /**
     * Clears refreshPending too, so a later menu build does not show the progress again.
     */
    void hideRefreshButton()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.collapseActionView();
        }
        refreshPending = false;
    }

    /**
     * Before Build.VERSION_CODES.M, changing system settings needs no runtime grant, so it counts
     * as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean can;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            can = Settings.System.canWrite(this);
        }
        else
        {
            can = true;
        }

        return can;
    }

    /**
     * Explains the need and, on OK, opens the system write-settings screen with request code 50.
     * onActivityResult then continues the sound request if access was granted.
     */
    private void requestWriteSettingsPermission(
        int showWhichDialog,
        int selectedTrack)
    {
        pendingRequestCode = showWhichDialog;
        pendingRingtoneType = selectedTrack;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog,
                    int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent;

                            intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // Targets this package's own entry in the system settings screen.
                            intent.setData(Uri.parse("package:com.mivorio.dev540217.app696617"));
                            startActivityForResult(intent,
                                50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            });
    }

    /**
     * Asks the manager to read the JSON playlist if it is not older than maxAgeMillis. The reply
     * is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent serviceIntent;

        serviceIntent = new Intent("com.mivorio.dev540217.app696617.Audio218231.PlaylistManager.action.LOAD",
            null, this, Audio218231_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218231_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Hands playlist2 to the service while keeping the service's current track selected in it. If
     * the service holds another object that isSamePlaylist rejects, nothing changes. For a
     * matching playlist the current index is carried over, and for the very same object only the
     * state and the hand-off happen.
     */
    private void mergePlaylist(Playlist playlist2)
    {
        if ((audioService != null) && (playlist2 != null))
        {
            Playlist curr;

            curr = audioService.getPlaylist();
            if (curr != null)
            {
                Playlist.checkState();
                if (!curr.equals((Object)playlist))
                {
                    int index;
                    AudioItem track;

                    if (curr.isSamePlaylist(playlist2))
                    {
                        // The playlists match, see if we can update the
                        // current playlist item

                        index = curr.getCurrentIndex();
                        // The old index is kept while it still points at the service's current
                        // item; otherwise that item is searched in playlist2 by equality, then by
                        // URI. Example: if curr selects 2 but the playing track sits at 5 in
                        // playlist2, playlist2 selects 5.
                        if ((index == -1) ||
                            !AudioItem.isSameTrack(curr.getItem(index),
                            audioService.getCurrentItem()))
                        {
                            track = audioService.getCurrentItem();
                            if (track != null)
                            {
                                index = playlist2.indexOf(track);
                                if (index == -1)
                                {
                                    index = playlist2.indexOfUri(track.uri);
                                }
                            }
                            else
                            {
                                index = -1;
                            }
                        }

                        if (playlist2.isValidIndex(index))
                        {
                            playlist2.setCurrentIndex(index);
                        }
                    }
                    else
                    {
                        // The playlists don't match
                        return;
                    }
                }
                // Copies the service's player state into the new list before it is handed over.
                playlist2.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(playlist2);
            audioService.startIndex = 0;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument. Back or an
     * outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String msg,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new android.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this,
                    "",
                    Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * fontColor -1 means no palette colour, so the active tint comes from the toolbar theme's
     * primary text colour and stays unchanged if that attribute is missing. The inactive tint is
     * the theme's secondary text colour derived from the active one, or equal to it without a
     * toolbar theme.
     */
    private void updateControlColors(int fontColor)
    {
        int toolbarTheme;

        if (fontColor == -1)
        {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }

        }
        else
        {
            activeColor = fontColor;
        }
        inactiveColor = activeColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Update the player controls color filters based on the final font color
        ImageView control;

        if (HAS_AUDIO_CONTROLS)
        {
            control = (ImageView)findViewById(R.id.play);
            if (control != null)
            {
                control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
            control = (ImageView)findViewById(R.id.pause);
            if (control != null)
            {
                control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }

            TextView textview;

            textview = (TextView)findViewById(R.id.track_title);
            if (textview != null)
            {
                textview.setTextColor(activeColor);
            }

            textview = (TextView)findViewById(R.id.time_current);
            if (textview != null)
            {
                textview.setTextColor(activeColor);
            }

            control = (ImageView)findViewById(R.id.prev);
            if (control != null)
            {
                control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }

            control = (ImageView)findViewById(R.id.next);
            if (control != null)
            {
                control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }

            // Shuffle and repeat start in the inactive tint here; the update indicator methods
            // repaint them for the actual modes.
            control = (ImageView)findViewById(R.id.indicator_shuffle);
            if (control != null)
            {
                control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }

            control = (ImageView)findViewById(R.id.indicator_repeat);
            if (control != null)
            {
                control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }

            textview = (TextView)findViewById(R.id.time_total);
            if (textview != null)
            {
                textview.setTextColor(activeColor);
            }
        }
    }

    /**
     * Refreshes the seek bar, times, title and play/pause buttons from the service and restarts
     * progressUpdater while playing. The seek bar is disabled when the service is unknown or holds
     * another playlist.
     */
    private void syncPlayerUi()
    {
        // Looked up on every call, replacing the reference that onStop nulls.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                int pos;
                int duration;

                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    duration = audioService.getDuration();
                    // The seek bar range is the service's duration value, so progress, getPosition
                    // and seekTo all share one scale.
                    seekBar.setMax(duration);
                    // The title is filled only when titleView is null, which playTrack, onStop and
                    // a fresh start arrange.
                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // Only user drags act. They seek the service while it still plays this playlist
                // and update the time label in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                        int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override public final void onStartTrackingTouch(
                        SeekBar seekBar) { }
                    @Override public final void onStopTrackingTouch(
                        SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Assumes a phone when no TelephonyManager is returned, and reports none only for
     * PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService()
    {
        boolean hasPhone;
        TelephonyManager tm;

        hasPhone = true;
        tm = (TelephonyManager)getSystemService(
            Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            hasPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhone;
    }

    /**
     * Mirrors AudioService broadcasts in the controls, but only while the service holds this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;

            action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                // Ignore events if the playlist not playing
                return;
            }

            if ("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName;
                AudioService.PlayerState state;

                stateName = intent.getStringExtra(
                    "com.mivorio.dev540217.app696617.extra.STATE");
                intent.getIntExtra(
                    "com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);

                // The state name maps directly onto AudioService.PlayerState; a missing or unknown
                // name makes valueOf throw.
                state = AudioService.PlayerState.valueOf(stateName);
                switch (state)
                {
                    // Preparing resets the bar and time to zero and already shows pause before
                    // playback begins.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(
                                audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if ((blinker != null) && (currentTimeView != null))
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing resyncs, which also restarts progressUpdater, and steadies the time
                    // label.
                    case Playing:
                        syncPlayerUi();
                        updatePlayPauseButtons(true);

                        if ((blinker != null) && (currentTimeView != null))
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts the blink of the time label.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if ((blinker != null) && (currentTimeView != null))
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // An error or track title is cleared when playback stops, but the no_track
                        // text is left in place.
                        if (statusText != null)
                        {
                            if (!statusText.equals(
                                getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                        }
                        break;
                }

                // Every row is redrawn so the list reflects the new player state.
                RecyclerView.Adapter adapter;

                adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED".equals(action))
            {
                // Seeks reported by the service move the bar only once syncPlayerUi has looked it
                // up.
                if (seekBar != null)
                {
                    int seekPos;

                    seekPos = intent.getIntExtra("com.mivorio.dev540217.app696617.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else
            if ("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying;

                nowPlaying = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped, unless the title currently shows no_track.
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null) && (audioService.getPlayerState() ==
                        AudioService.PlayerState.Stopped) &&
                        (statusText != null) && !statusText.equals(
                        getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else
            if ("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else
            if ("com.mivorio.dev540217.app696617.broadcast.ERROR".equals(action))
            {
                String errorMsg;

                errorMsg = intent.getStringExtra(
                    "com.mivorio.dev540217.app696617.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded list replaces the current one,
     * a missing stored list triggers expansion, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean playingThisPlaylist;
            String action;

            action = intent.getAction();
            if ("com.mivorio.dev540217.app696617.Audio218231.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Measured before the field is replaced, so it compares the service with the old
                // playlist; a service with no playlist counts as playing this one.
                playingThisPlaylist = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode loopMode;
                Playlist.ShuffleMode shuffleMode;

                // The stored modes override whatever the file produced, so the user's last choice
                // wins.
                loopMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist list;

                list = Audio218231_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    playlist = list;
                    playlist.repeatMode = loopMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back to the same file, now with the stored modes and
                    // the merged state.
                    savePlaylist();
                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    syncPlayerUi();

                    // Update the player status indicator
                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                            {
                                if (blinker != null)
                                {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else
            if ("com.mivorio.dev540217.app696617.Audio218231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored playlist, so expand it now
                expandPlaylist();
            }
            else
            if ("com.mivorio.dev540217.app696617.Audio218231.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same check as for a loaded list, made before the playlist field changes.
                playingThisPlaylist = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode loopMode;
                Playlist.ShuffleMode shuffleMode;

                loopMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist list;
                list = Audio218231_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    playlist = list;
                    playlist.repeatMode = loopMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the manager returned no list, so the progress never stays up
                // after the expansion reply.
                hideRefreshButton();
            }
            else
            if ("com.mivorio.dev540217.app696617.Audio218231.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else
            if ("com.mivorio.dev540217.app696617.Audio218231.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status;

                status = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus;

                    // Only ERROR_EXPANDING needs action here; other statuses are ignored.
                    playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;

            action = intent.getAction();
            if ("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
            if ("com.mivorio.dev540217.app696617.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Cancels the track info task if it is running.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        // The service reference is dropped here; onStop only unbinds and leaves it set.
        audioService = null;
        if (blinker != null)
        {
            blinker.stop();
        }
    }

    /**
     * Saves the scroll position and player state each time the screen leaves the foreground, so
     * refreshPlaylistView can scroll back.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For expandable playlists the manager runs again: a list last expanded is expanded again, and
     * one last saved is reloaded if under a day old. Other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        PlaylistStatus status;

        if (playlistExpandable)
        {
            AdManager.refresh();
            status = Audio218231_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(REFRESH_TIMEOUT);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Track info fields, dialog flags and pending permission values go into the bundle so onCreate
     * can rebuild the dialogs after recreation. The scroll offset is read from the live view only
     * while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo)
        {
            View scrollView;

            if (trackInfoView != null)
            {
                scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionRequest", pendingRequestCode);
        outState.putInt("PendingPermissionArg", pendingRingtoneType);
    }

    /**
     * Marks a configuration change in progress; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Binds the player service unless it is bound or binding, registers the three receivers and
     * syncs the controls; onStop reverses each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceConnected && !serviceBinding)
        {
            Intent serviceIntent;
            serviceBinding = true;

            serviceIntent = new Intent("com.mivorio.dev540217.app696617.audio.action.START",
                null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent,
                playerConnection,
                Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app696617.broadcast.ERROR");
            // The filter carries CATEGORY_DEFAULT, so broadcasts are delivered only when each of
            // their categories is in the filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev540217.app696617.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.mivorio.dev540217.app696617.Audio218231.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app696617.Audio218231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app696617.Audio218231.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev540217.app696617.Audio218231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev540217.app696617.Audio218231.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        if (HAS_AUDIO_CONTROLS)
        {
            syncPlayerUi();
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache scan, unbinds the player and unregisters every receiver. The cached title view and
     * seek bar are dropped so they are found again after onStart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio218231_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // unbindService throws for a connection that is not bound, so it runs only after a bind
        // was made.
        if (serviceConnected || serviceBinding)
        {
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshButton();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // MivorioActivity override
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Keeps or removes Share and Refresh according to their flags. A refresh progress requested
     * before the menu existed is shown now that the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean handled;
        MenuInflater inflater;

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem item;

            item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                showRefreshButton();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        handled = super.onCreateOptionsMenu(inflater, menu, false);

        return handled;
    }

    /**
     * Items that leave handled false, including the two shuffle entries, are also passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                String toast;

                toast = "";
                // With a loaded track, the share text is the service's now-playing text wrapped in
                // listening_to, plus the URI when the item shows it. Otherwise the playlist's
                // selected item goes through trackLabel.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String title;
                    AudioItem nowPlaying;

                    title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        toast += getString(R.string.listening_to, title);
                    }

                    nowPlaying = audioService.getCurrentItem();
                    if ((nowPlaying != null) && nowPlaying.showsUri())
                    {
                        if (toast.length() > 0)
                        {
                            toast += " ";
                        }
                        toast += nowPlaying.uri;
                    }
                }
                else
                {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        toast += trackLabel(playlist.getCurrentItem());
                    }
                }

                // Nothing to describe the track, so the app name is shared instead.
                if (toast.length() == 0)
                {
                    toast = getString(R.string.listening_to,
                        ResourceUtils.getAppName(this, iconResId));
                }
                handled = true;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, toast);
                startActivity(sendIntent);
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item falls through to the
                // superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
            {
                handled = true;
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                break;
            }
            // The scroll position is saved first because the expanded list replaces the current
            // one and is scrolled back from it.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True for any non-null value that differs from the last failed URL; null is never new.
     */
    private boolean isNewHtml(String html)
    {
        boolean isNew;

        isNew = false;
        if (html != null)
        {
            if (!html.equals(lastBadHtml))
            {
                isNew = true;
            }
        }

        return isNew;
    }

    /**
     * Decodes an entry from onCreateTrackContextMenu, where the item id is the track position and
     * the group id the action. Item id -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled;

        handled = false;

        int position;

        position = item.getItemId();
        if (position != -1)
        {
            handled = true;

            switch (item.getGroupId())
            {
                // Sound actions first need write-settings access. With it the storage permission
                // flow starts, and without it the settings screen is requested. Groups 2 and 3 do
                // the same for notification and alarm.
                case 1:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(1,
                                position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(2,
                                position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(3,
                                position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                {
                    if (shareEnabled)
                    {
                        Intent shareIntent;

                        shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem item2;

                            // The share text comes from trackLabel, falling back to the app name
                            // when the item yields none.
                            item2 = playlist.getItem(position);
                            if (item2 != null)
                            {
                                String toast;

                                toast = trackLabel(item2);
                                if (toast.length() == 0)
                                {
                                    toast = getString(R.string.listening_to,
                                        ResourceUtils.getAppName(this, iconResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, toast);
                            }
                            else
                            {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6:
                    if (playlist != null)
                    {
                        AudioItem trackItem;

                        trackItem = playlist.getItem(position);
                        if (trackItem != null)
                        {
                            trackItem.type.isLiveStream();
                            // Stored before showDialog, so onPrepareDialog for id 3 knows which
                            // item to query.
                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem;

                        trackItem = playlist.getItem(position);
                        // Groups 11 and 12 download a track that is downloadable and not live; 11
                        // asks for autoplay, 12 does not. Without a bound cache service the
                        // request goes out as an Intent to AudioCacheService.
                        if ((trackItem != null) && trackItem.isDownloadable() &&
                            !trackItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(trackItem.uri,
                                    false, true);
                            }
                            else
                            {
                                Intent serviceIntent;

                                serviceIntent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", trackItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12:
                {
                    AudioItem trackItem;

                    if (playlist != null)
                    {
                        trackItem = playlist.getItem(position);
                        if ((trackItem != null) && trackItem.isDownloadable() &&
                            !trackItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(trackItem.uri,
                                    false, false);
                            }
                            else
                            {
                                Intent serviceIntent;

                                serviceIntent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", trackItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
                case 13:
                {
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem trackItem;

                        trackItem = playlist.getItem(position);
                        if (trackItem != null)
                        {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both just play the track at that position.
                case 14:
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean playingThisPlaylist;

                        // Pause and stop act only when the service holds this playlist and the
                        // position is its current track.
                        playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                        if (playingThisPlaylist)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 17:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean playingThisPlaylist;

                        playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                        if (playingThisPlaylist)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 18:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean playingThisPlaylist;
                        boolean changed;

                        playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                        // Restart rewinds the playing track and resets its stored cache progress
                        // to 0. For other tracks only the progress is reset, which needs the cache
                        // service. The list is redrawn only when something changed.
                        if (playingThisPlaylist)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(position),
                                    0);
                            }
                            changed = true;
                        }
                        else
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(position),
                                0);
                            changed = true;
                        }
                        else
                        {
                            changed = false;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter;

                            adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19:
                {
                    AudioItem trackItem;

                    if (playlist != null)
                    {
                        trackItem = playlist.getItem(position);
                        if (trackItem != null)
                        {
                            // Deletes the cached copy directly, or through an AudioCacheService
                            // Intent when the service is not bound.
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(trackItem.uri);
                            }
                            else
                            {
                                Intent serviceIntent;

                                serviceIntent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", trackItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    // Defaults
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return EVENT_CATEGORY;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio218231_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Inflates and wires the controls, sets up the list and restores saved state. It then either
     * asks the manager for the playlist or builds it at once from resources, and applies the
     * colours last.
     */
    @Override
    public void onCreate(
        Bundle savedInstanceState)
    {
        boolean gettingTrackInfo;

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio218231_activity_title);

        if (HAS_AUDIO_CONTROLS)
        {
            ViewStub controls;

            controls = (ViewStub)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setLayoutResource(R.layout.music_controls);
                // -1 is View.NO_ID, so the inflated root keeps the id given in its own layout.
                controls.setInflatedId(-1);
                if (controls.inflate() == null)
                {
                    controls.setVisibility(View.GONE);
                }
            }

            if (playButton == null)
            {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null)
            {
                playButton.setOnClickListener(this);
            }

            if (pauseButton == null)
            {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setOnClickListener(this);
            }

            ImageButton control;

            control = (ImageButton)findViewById(R.id.prev);
            if (control != null)
            {
                control.setOnClickListener(this);
            }

            control = (ImageButton)findViewById(R.id.next);
            if (control != null)
            {
                control.setOnClickListener(this);
            }

            control = (ImageButton)findViewById(R.id.indicator_shuffle);
            if (control != null)
            {
                control.setOnClickListener(this);
            }

            control = (ImageButton)findViewById(R.id.indicator_repeat);
            if (control != null)
            {
                control.setOnClickListener(this);
            }
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets the list skip measuring itself again when its rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Recreated from saved state: restore the dialog, refresh and pending-permission state
        // written by onSaveInstanceState.
        if (savedInstanceState != null)
        {
            String htmlFromBundle;

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            htmlFromBundle = savedInstanceState.getString("LastBad7Html");
            lastBadHtml = htmlFromBundle;
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Either a fetch in progress or an open info dialog counts, so the list that
            // onPrepareDialog needs is loaded with no age limit.
            gettingTrackInfo = (pendingTrackItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingRingtoneType = savedInstanceState.getInt("PendingPermissionArg", -1);
        }
        else
        {
            gettingTrackInfo = false;
        }

        needsRefresh = false;
        // While the manager is already loading or expanding, its broadcast will deliver the list,
        // so no new request is made. Only the flags are derived, and the refresh progress is shown
        // during an expansion.
        if (!Audio218231_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio218231_track_types,
                R.array.Audio218231_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Load the stored playlist regardless of its age when the
                // track info dialog is being restored
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? REFRESH_TIMEOUT :
                    0L);
            }
            else
            {
                // Not expandable: the list is built at once from the four resource arrays with the
                // fixed id and stored modes.
                Playlist.PlaylistExpander expander;
                expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio218231/playlist_696617_540217_218231";

                expander = expander.fromResources(this,
                    R.array.Audio218231_track_files,
                    R.array.Audio218231_track_titles,
                    R.array.Audio218231_track_descriptions,
                    R.array.Audio218231_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio218231_track_types,
                    R.array.Audio218231_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio218231_PlaylistManager.isExpanding(this))
            {
                showRefreshButton();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display;

        display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 asks for theme-based colours until onToolbarSwatchReady supplies a palette colour.
        updateControlColors(-1);
    }

    /**
     * Request code 50 is the write-settings screen. If access was granted and a request is
     * pending, the storage permission step runs; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode,
        int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) &&
                    (pendingRingtoneType != -1))
                {
                    requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * paletteColor -1 means no palette colour, which leaves the control bar background unchanged.
     * derivedColor is passed on, where -1 again means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(
        int paletteColor,
        int derivedColor)
    {
        if (paletteColor != -1)
        {
            toolbarColor = paletteColor;
            LinearLayout controlLayout;

            controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null)
            {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        updateControlColors(derivedColor);
    }

    // View.OnClickListener
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id;

            id = view.getId();
            if (id == R.id.play)
            {
                // Play hands this playlist to the service and starts its selected track, or track
                // 0 when there is no playlist.
                if (audioService != null)
                {
                    Intent serviceIntent;

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    serviceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                    serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE",
                        0);
                    startService(serviceIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays another playlist or none, previous and next only move
                // this list's selection and redraw it; playback is untouched.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter;

                        adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter;

                        adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast confirming the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode loopMode;

                loopMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
                switch (loopMode)
                {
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
     * Id 2 is the track info dialog built around trackInfoView, and id 3 the indeterminate
     * progress dialog shown during a fetch; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        android.app.AlertDialog.Builder builder;

        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).
                    inflate(R.layout.audio_track_info, null);
                builder = new android.app.AlertDialog.Builder(this);

                dialog = builder.setCancelable(true).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
                break;
            case 3:
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress cancels the running fetch and removes the
                        // dialog, so it is created fresh next time.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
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
     * For id 2 it fills the info view from the trackInfo fields, and for id 3 it starts the fetch
     * for pendingTrackItem. It runs on every showDialog, so each show of id 3 starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        TextView text;
        View heading;
        View line;
        AudioItem trackItem;

        trackItem = pendingTrackItem;
        if (id == 2)
        {
            // Filled only while showingTrackInfo, so a dialog restored after being closed keeps
            // its old contents.
            if (showingTrackInfo && (trackInfoView != null))
            {
                text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    // An empty title shows track_has_no_title.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        text.setText(trackInfoTitle);
                    }
                    else
                    {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section (artist, album, year, stream details, description) shows its
                // heading, divider and text only for a non-empty value and hides all three
                // otherwise.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                            R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the saved offset is applied after the text has been laid
                            // out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else
        if (id == 3)
        {
            // Live streams query stream details with ShoutcastInfoTask; files and assets read
            // their tags with AssetInfoTask or FileMetadataTask.
            if (trackItem != null)
            {
                boolean isLiveStream;

                isLiveStream = trackItem.type.isLiveStream();
                if (isLiveStream)
                {
                    // A URL that failed last time is not fetched again; the dialog then shows the
                    // item with empty stream details.
                    if (isNewHtml(trackItem.uri))
                    {
                        pendingTrackItem = trackItem;
                        final AudioItem item = trackItem;
                        ItemCallbacks.LoadListener callbacks;
                        callbacks = new ItemCallbacks.LoadListener()
                        {
                            @Override
                            public void onLoaded(
                                TrackInfo2 trackInfo)
                            {
                                showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public void onError(String url, int errorCode)
                            {
                                // Only codes -3 and -1 keep the url, as Audio218231ItemLoadListener
                                // does; all other codes are ignored.
                                if ((errorCode == -3) || (errorCode == -1))
                                {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        ShoutcastInfoTask task;

                        task = new ShoutcastInfoTask(callbacks);
                        pendingTask = task;
                        task.execute(trackItem.uri);
                    }
                    else
                    {
                        showTrackInfo(trackItem, TrackInfo2.empty());
                    }
                }
                else
                {
                    final AudioItem item = trackItem;

                    pendingTrackItem = trackItem;
                    TrackInfoCallback callback;
                    callback = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo tags)
                        {
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                // Posted to the handler so the dialog and field changes run on the
                                // activity's thread.
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run()
                                    {
                                        boolean read;

                                        // Tag values win over the playlist item's values when tags
                                        // were read; the description always comes from the item.
                                        read = (tags != null);
                                        removeDialog(3);
                                        trackInfoTitle = read ? tags.title : item.title;
                                        trackInfoArtist = read ? tags.artist : item.artist;
                                        trackInfoAlbum = read ? tags.album : item.album;
                                        trackInfoYear = read ? tags.year : item.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    if (trackItem.isAsset())
                    {
                        String path;
                        AssetFileDescriptor fileDescriptor;
                        AssetInfoTask task;

                        task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try
                        {
                            // Look in the playlist folder in assets
                            path = item.uri;
                            String folder;

                            folder = (playlist != null) ? playlist.folder : null;
                            // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens the URI as is.
                            if ((folder != null) && (!"".equals(folder)))
                            {
                                path = folder + "/" + path;
                            }

                            fileDescriptor = getAssets().openFd(path);
                            task.execute(fileDescriptor);
                        }
                        catch (IOException ioe)
                        {
                            // On failure the progress closes and the info dialog shows the item's
                            // own title and description.
                            ioe.printStackTrace();

                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FileMetadataTask task;

                        task = new FileMetadataTask(callback);
                        pendingTask = task;
                        task.execute(trackItem.uri);
                    }
                }
            }
            else
            {
                // No item to query, so the progress dialog is removed on the next handler turn.
                if (handler != null)
                {
                    handler.post(new Runnable() {

                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * The track info helpers clear the values before they fill them.
     */
    void clearTrackInfo()
    {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * New values are shown from the top, as showTrackInfo does; onPrepareDialog writes them into
     * the labels.
     */
    void updateTrackLabels()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Ends the fetch state and, on the handler's thread, swaps the progress dialog for the info
     * dialog filled from a stream info result.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    removeDialog(3);
                    // Null or the shared empty instance, compared by identity, means no stream
                    // info; only title and description are shown then.
                    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty()))
                    {
                        String eol;

                        eol = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0)
                        {
                            // Example: item title "Radio" and song title "Tune" give "Radio", two
                            // line breaks, then "Tune".
                            trackInfoTitle = item.title + eol + eol + trackInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero online value reads as online. The listener counts and bitrate
                        // follow, one per line.
                        trackInfoShoutcast = (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol + getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners) + eol + getString(R.string.metadata_peak_listeners,
                            trackInfo.peakListeners) + eol + getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners) + eol + getString(R.string.metadata_bitrate,
                            trackInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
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
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                item = subMenu.findItem(
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode loopMode;
                int itemId;

                loopMode = getRepeatMode();
                switch (loopMode)
                {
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

                item = subMenu.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound types used in requestRingtonePermission. A grant (0,
     * PERMISSION_GRANTED) sets the sound for the remembered track. The pending fields are cleared
     * in every case, denial included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == 0))
                {
                    setRingtone(pendingRingtoneType,
                        RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == 0))
                {
                    setRingtone(pendingRingtoneType,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == 0))
                {
                    setRingtone(pendingRingtoneType,
                        RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                    permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this,
            "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Takes the cache service from the binder and asks it to use this screen's cache file; a
     * disconnect clears the bound flag and the pending task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(
            ComponentName className,
            IBinder service)
        {
            // Get the cache service from the binder
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.requestCache("Audio218231_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * On connect it stores the service, syncs the controls, resumes a paused blink and reconciles
     * playlists. An empty service gets this list, and a service holding the same playlist lends
     * its instance to this screen.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(
            ComponentName componentName,
            IBinder binder)
        {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceConnected = true;
            syncPlayerUi();

            if ((audioService.getPlayerState() == AudioService.PlayerState.Paused) && isPlayingThisPlaylist())
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // Sync this playlist with the one held by the service
            if ((playlist != null) && (audioService != null))
            {
                Playlist curr;

                curr = audioService.getPlaylist();
                // An absent or empty service list is replaced by this one without starting
                // playback.
                if ((curr == null) || (curr.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else
                if (playlist.isSamePlaylist(curr))
                {
                    // Adopting the service's instance keeps the list's selection in step with what
                    // the service plays.
                    playlist = curr;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter;

                    adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(curr);
                    }
                }
                if (needsRefresh)
                {
                    playTrack(0);
                    needsRefresh = false;
                }
            }

            // The indicators are repainted from the stored modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceConnected = false;
        }
    };

    /**
     * Walks the playlist off the main thread and makes cache entries agree with the files on disk
     * and with what the service plays, returning whether any entry changed.
     */
    final class CacheStatusTask extends AsyncTask
    {
        /**
         * Must be set before execute; every step reads the playlist and both services through it.
         */
        Audio218231 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            boolean playingThisPlaylist;
            AudioItem playerItem;
            Object res;

            changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                String path;
                // A complete entry is marked incomplete unless caching is enabled and its file
                // still exists. Example: caching on with the file present stays complete; caching
                // off marks it incomplete even if the file exists.
                boolean deleteLocal = CacheSettings.isCachingEnabled();
                // With auto download on, queued entries for downloadable, non-live items are
                // downloaded.
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // No current track will match if 'this' playlist
                    // is not playing
                    playerItem = playingThisPlaylist ? activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                    int count;

                    count = activity.playlist.size();
                    // isCancelled is checked on each step, so a cancel from onStop ends the walk
                    // early.
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item;

                        item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            path = item.uri;
                            boolean matchingItem;

                            matchingItem = item.matches(playerItem);
                            if (activity.cacheService.hasItem(path))
                            {
                                CacheItem cacheItem;
                                CacheItem.CacheState state;

                                cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.complete &&
                                    !(deleteLocal && cachedFileExists(path)))
                                {
                                    activity.cacheService.setComplete(path, false);
                                    changed = true;
                                }

                                state = cacheItem.state;
                                if (downloadQueued &&
                                    (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() &&
                                        !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else
                                if ((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING))
                                {
                                    // Stale playing or streaming marks on anything but the current
                                    // item of this playlist become STOPPED.
                                    if (!playingThisPlaylist || !matchingItem)
                                    {
                                        activity.cacheService.setStatus(path,
                                            CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while it is paused; a stopped service leaves the mark
                            // unchanged.
                            if (playingThisPlaylist && matchingItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(path,
                                            CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(path,
                                            CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (activity.audioService.isPaused())
                                    {
                                        activity.cacheService.setStatus(path,
                                            CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // The media player is not active (no Audio Service)
                    int count;

                    // Without the service only the completeness check runs.
                    count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item;

                        item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            path = item.uri;
                            if (activity.cacheService.hasItem(path))
                            {
                                CacheItem cacheItem;

                                cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.complete &&
                                    !(deleteLocal && cachedFileExists(path)))
                                {
                                    activity.cacheService.setComplete(path, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            res = new Boolean(changed);

            return res;
        }

        /**
         * False for a missing service or an empty path; otherwise checks the file at the path the
         * cache service gives for it.
         */
        private boolean cachedFileExists(String path)
        {
            return (activity.cacheService != null) && (path != null) &&
                (path.length() > 0) &&
                new File(activity.cacheService.getFilePath(path)).exists();
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(
            Object result)
        {
            Boolean success;

            success = (Boolean)result;
            if (!isCancelled())
            {
                if (success)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter;

                        adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
