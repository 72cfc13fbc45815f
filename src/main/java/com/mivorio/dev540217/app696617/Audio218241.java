/*
 * Runs a screen that lists a playlist of audio tracks and drives AudioService through play, pause,
 * previous, next, shuffle, repeat and a seek bar. The playlist is built directly from string-array
 * resources, or, when those resources mark it as expandable, a playlist manager service loads a
 * saved JSON copy or expands the resources and reports back through PlaylistManagerReceiver.
 * Player changes come back through AudioServiceReceiver broadcasts, which update the title, the
 * seek bar, the play and pause buttons and a blink timer that flashes the elapsed time while
 * paused. A long press on a track offers track info, which background tasks fetch before a managed
 * dialog shows it, as well as setting the track as a ringtone, notification or alarm after a
 * write-settings step and a storage-permission step, sharing, and cache actions. onStart binds the
 * service and registers the receivers and onStop saves, unbinds and unregisters them, so code that
 * uses audioService must allow for it being null.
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
import android.graphics.Color;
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

public class Audio218241 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static MivorioActivity.NavigationHelper helper = new MivorioActivity.NavigationHelper();
    /**
     * Cancelled and cleared in onStop so a running sync does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingConfig;
    private boolean needRefreshAction;
    /**
     * The refresh item of the options menu, or null before the menu is built or when the item was
     * removed; showRefreshAction and hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that came before the menu existed, so
     * onCreateOptionsMenu can replay it; it is kept across recreation in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Registered in onStart and unregistered and set to null in onStop, so the null check in
     * onStart prevents a second registration.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the resource arrays describe a playlist that the manager has to expand; it decides
     * whether onCreate loads through the manager, whether onStop saves and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true the share item stays in the action bar with an icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean sharePending = true;
    /**
     * True while the track info dialog is meant to be up; onPrepareDialog fills the views only
     * when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched; it is saved with the instance state so the lookup can
     * restart after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so a cancelled progress dialog, onDestroy or
     * cancelTrackInfoLookup can stop it.
     */
    TrackInfoTask pendingTask;
    /**
     * The stream uri last recorded as giving no usable info; isNewBadHtml compares against it
     * before a stream is queried again.
     */
    volatile String lastBadHtml;
    /**
     * These track-info fields hold the dialog's text so onPrepareDialog can refill a recreated
     * dialog; all of them go through onSaveInstanceState.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoTitle;
    /**
     * Vertical scroll of the description, restored after the dialog is laid out; showTrackInfo and
     * updateTrackInfoDialog reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingCacheTask cacheLoadTask;
    /**
     * Mirror of the title text set through setTrackTitle; receivers compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Builds the share text for a track, wrapped in the listening_to string; a null item or one
     * with no title and no uri gives an empty string.
     */
    private String describeItem(AudioItem item)
    {
        String text = "";
        // Examples: "Song (Artist, Album, 2001)", "Song (Album, 2001)" and "Song (2001)". Links
        // also get their uri appended. With no title the uri alone is used. With neither, the
        // result is empty.
        if(item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            text = item.title;
            // An opening parenthesis is added only when at least one of artist, album or year is
            // non-empty, so a bare title gets no empty "()".
            if(hasArtist || hasAlbum || hasYear) {
                text += " (";
                if(hasArtist) {
                    text += artist;
                    if(hasAlbum) text += ", " + album;
                    if(hasYear) text += ", " + year;
                }
                else if(hasAlbum) {
                    text += album;
                    if(hasYear) text += ", " + year;
                }
                else if(hasYear) {
                    text += year;
                }
                text += ")";
            }

            // showsUri decides whether the link goes after the description; a space separates it
            // from any text already built.
            if(item.showsUri()) {
                if(text.length() > 0) text += " ";
                text += item.uri;
            }
        }
        else if(item != null && item.uri != null && item.uri.length() > 0){
            text = item.uri;
        }

        // Only non-empty text is wrapped, so callers can test for length 0 and fall back to the
        // app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private static boolean defaultFlag = true;

    /**
     * Passed to ResourceUtils.getAppName to form the fallback share text.
     */
    int defaultNameId = -1;
    /**
     * Second step of setting a ringtone, notification or alarm sound: it needs
     * WRITE_EXTERNAL_STORAGE. The code and index go into the pending fields first, because the
     * rationale dialog and onRequestPermissionsResult run later and find the track through them.
     * If the permission is already granted the sound is set at once; for example code 2 and index
     * 4 leads to setRingtoneFromItem(4, TYPE_NOTIFICATION).
     */
    private void requestStoragePermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog comes first and the
            // request is made only if the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code set above is what comes back in
                                        // onRequestPermissionsResult, which then reads
                                        // pendingTrackIndex for the track.
                                        ActivityCompat.requestPermissions(Audio218241.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Both fields go back to -1, meaning nothing is pending,
                                        // so onActivityResult and onRequestPermissionsResult take
                                        // no action for a declined request.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                // No rationale is needed, so the system prompt is shown directly with the caller's
                // code.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            // The request codes 1, 2 and 3 map to the three RingtoneManager types; any other code
            // does nothing.
            switch(requestCode) {
                case ringtoneRequestCode:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case notificationRequestCode:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case alarmRequestCode:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The request has been handled at once, so the pending markers are cleared.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if("com.mivorio.dev540217.app696617.SetRingtoneService.ERROR".equals(action)) {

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
     * Handles the player broadcasts registered in onStart. Every action is ignored unless the
     * service is playing this activity's playlist, so playback started from another playlist does
     * not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(isPlayingCurrentPlaylist()) {
                if("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED".equals(action)) {
                    // The state travels as the enum constant's name; Enum.valueOf throws if the
                    // name is missing or unknown.
                    String stateStr = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.STATE");
                    int playerIndex = intent.getIntExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateStr);
                    switch(playerState) {
                        // A new track is loading: the title comes from the service, the pause
                        // button shows, the blink stops with the time made visible, and the
                        // position restarts at 0:00.
                        case Preparing:
                            if(audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            // The blinker may have left the time text hidden, so stopping it also
                            // forces the text visible.
                            if(blinker != null && currentTimeText != null) {
                                blinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            // onStop sets seekBar to null, so it is looked up again here.
                            if(seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if(blinker != null && currentTimeText != null) {
                                blinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked on stop unless it already shows the no_track
                            // placeholder, which then stays.
                            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            // updateSeekBar reads duration and position from the service and
                            // restarts the one-second progress updates.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if(blinker != null && currentTimeText != null) {
                                blinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            // Pausing leaves the play button showing and flashes the elapsed time.
                            if(blinker != null) blinker.start();
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn so the list reflects the new player state; recyclerView is
                    // set in onCreate.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED".equals(action)) {
                    if(seekBar != null) {
                        // The position is in the same units as the seek bar's max, which
                        // updateSeekBar takes from the service's duration.
                        int pos = intent.getIntExtra("com.mivorio.dev540217.app696617.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                }
                else if("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track placeholder. Otherwise, if the player is
                    // stopped and the title is not the placeholder, the title is blanked, matching
                    // the Stopped case above.
                    if(text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else if(audioService != null &&
                            audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }

                    setTrackTitle(text);
                }
                else if(!"com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev540217.app696617.broadcast.ERROR".equals(action)) {
                    String errorText = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.ERROR_MESSAGE");
                    if(errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    /**
     * Saves the playlist through the manager service. The playlist is handed over through the
     * static setter before startService, because the intent carries only the action and the file
     * name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev540217.app696617.Audio218241.PlaylistManager.action.SAVE",
                null,
                this,
                Audio218241_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218241_playlist.json");

        Audio218241_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    private boolean shareAllowed = true;

    /**
     * Builds the long-press menu for one track. Each entry's item id is the track index and its
     * group id picks the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info),
     * which onContextItemSelected decodes. An invalid index leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index)
    {
        if(playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if(item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the playlist returns an item for the index.
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone is offered only on devices that have a phone radio.
            if(ringtoneAllowed && isPhoneDevice()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationAllowed) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmAllowed) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareAllowed) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onTrackClick(int index)
    {
        // A negative index from the adapter is ignored.
        if(index >= 0) {
            playTrack(index);

            String event = analyticsEventName();
            String name = getActivityTitleForAnalytics();
        }
    }

    /**
     * Returns true when the uri is non-null and differs from lastBadHtml; a null uri gives false,
     * and onPrepareDialog then shows empty info without querying the stream.
     */
    private boolean isNewBadHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Fills the track-info fields from a stream lookup result and opens the info dialog. The
     * pending state is cleared first so a later cancel or state save no longer treats the lookup
     * as running. The work is posted to handler, created with the activity on its thread, so the
     * dialog calls run there whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        pendingTask = null;
        pendingItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup gets
                    // a new one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The shared instance from TrackInfo2.empty(), compared by reference, takes
                    // the plain branch.
                    if(trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");

                        String title = "";
                        if(trackInfo.getSongTitle().length() > 0) {
                            // With a stream song title the dialog title is the track title, two
                            // line breaks and the song, for example "Station", an empty line and
                            // then "Now Playing".
                            title = item.title + newLine + newLine + trackInfo.getSongTitle();
                        }
                        else {
                            title = item.title;
                        }

                        trackInfoTitle = title;

                        String statusString = "";
                        // A non-zero online value counts as online.
                        if(trackInfo.online != 0) {
                            statusString = getString(R.string.metadata_status_online);
                        }
                        else {
                            statusString = getString(R.string.metadata_status_offline);
                        }
                        // The status block has five lines: online state, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        statusString += newLine +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);

                        trackInfoShoutcast = statusString;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // A stream has no artist, album or year, so these are emptied and
                    // onPrepareDialog hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog because onPrepareDialog fills the views
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The tag helpers stop the lookup and clear the fetch state before they fill the dialog's
     * fields, as showTrackInfo does.
     */
    void cancelTrackInfoLookup()
    {
        // cancel(true) also interrupts the task's thread if it is running.
        if(pendingTask != null) {
            pendingTask.cancel(true);
        }
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * New track info is shown from its start, as showTrackInfo does.
     */
    void updateTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }


    /**
     * Returns from the system write-settings screen. If the app may now write settings and a
     * request is pending, the flow goes on to the storage-permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == REQUEST_CODE_WRITE_PERMISSION) {
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes the storage-permission request. The track comes from pendingTrackIndex, which is
     * kept in the saved state in case the activity was recreated while the prompt was up. An empty
     * grantResults array, from an interrupted request, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode) {
            case ringtoneRequestCode:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case notificationRequestCode:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case alarmRequestCode:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Codes other than 1 to 3 belong to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // This runs for every code, the default case included, so no stale request remains.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        // The task is cancelled so AsyncTask calls onCancelled instead of onPostExecute.
        super.onDestroy();

        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        // The connection was already unbound in onStop; dropping the reference lets the service
        // object go.
        audioService = null;

        // Stops the blink callbacks.
        if(blinker != null) {
            blinker.stop();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio218241_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * The parent screen's class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        // Uses the audio_main layout, which holds the list, the controls stub and the ad
        // container.
        setContentView(R.layout.audio_main);
    }

    /**
     * Opaque white masked to alpha 0xDF of 0xFF, about 87 percent; applyColorTheme replaces both
     * colors.
     */
    private int normalColor = Color.WHITE & 0xDFFFFFFF;
    /**
     * Shuffle and repeat indicators use this color when off and normalColor when on.
     */
    private int accentColor = Color.WHITE & 0xDFFFFFFF;

    /**
     * Colors the control bar. A toolbarColor of -1 means no explicit text color, so the primary
     * text color of the toolbar theme is used; accentColor is the theme's secondary text color
     * derived from it, or normalColor when there is no theme. Buttons, title and times get
     * normalColor and the two indicators start with accentColor.
     */
    private void applyColorTheme(int toolbarColor)
    {
        if(toolbarColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            normalColor = toolbarColor;
        }

        accentColor = normalColor;
        // A theme id of 0 means the attribute did not resolve, so the fallback color stays.
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), normalColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(normalColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(normalColor);
        }

        ImageView imageButton = (ImageView)findViewById(R.id.prev);
        if(imageButton != null) {
            imageButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView)findViewById(R.id.next);
        if(imageButton != null) {
            imageButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start dimmed; updateShuffleIndicator and updateRepeatIndicator switch
        // them to normalColor when a mode is on.
        imageButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    /**
     * Called once the toolbar colors are known. A toolbarColor of -1 leaves the control bar
     * background as it is, and a textColor of -1 makes applyColorTheme use the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        if(toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    /**
     * Plays one track. The activity playlist is moved to the index and the item is read from the
     * adapter, so recyclerView must exist; nothing is sent unless an item and the service are both
     * present. The service gets the playlist with startIndex 0 and no auto start, and the play
     * intent names the track.
     */
    private void playTrack(int index)
    {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached view makes the next updateSeekBar set the title from the
            // service, which now has the new track.
            trackTitleText = null;

            // If the connection is not up, the same intent is used to bind; onServiceConnected
            // then calls updateSeekBar. Otherwise the seek bar is updated now.
            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Shows the playlist: the adapter is created the first time and given the new playlist
     * afterwards. The list scrolls back to the row saved under "listIndex" by savePosition,
     * defaulting to the top.
     */
    private void refreshList()
    {
        if(recyclerView != null) {
            if(recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio218241);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // With a refresh pending, track 0 starts if the player is stopped, or paused on
            // another playlist; a playing or matching paused player is left alone. The flag is
            // then cleared so this happens once.
            if(refreshPending && playlist != null && audioService != null) {
                boolean isSame = (playlist.isSamePlaylist(audioService.getPlaylist()));

                if(audioService.isStopped()) {
                    playTrack(0);
                }
                else if(audioService.isPaused() && !isSame) {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Treats the device as a phone unless it reports PHONE_TYPE_NONE; a missing TelephonyManager
     * also counts as a phone.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The three allowed flags gate the context menu entries and onContextItemSelected; the codes 1
     * to 3 serve both as permission request codes and as keys in requestStoragePermission's
     * switch.
     */
    private boolean ringtoneAllowed = false;
    private static final int ringtoneRequestCode = 1;
    private boolean notificationAllowed = false;
    private static final int notificationRequestCode = 2;
    private boolean alarmAllowed = false;
    private static final int alarmRequestCode = 3;

    /**
     * Kept apart from the codes 1 to 3 so onActivityResult can tell the write-settings return from
     * other results.
     */
    private static final int REQUEST_CODE_WRITE_PERMISSION = 50;

    /**
     * -1 means no pending request; the pair is saved and restored with the instance state.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Gives "audio_event".
     */
    private static String analyticsEventName()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Gives the localized name of a RingtoneManager type for the toasts; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        String typeName = null;
        switch(ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the index
     * gives an item, that the item is not a live stream, and that a ringtone is not being set on a
     * device without a phone. Each failed check shows a long toast. When all pass,
     * SetRingtoneService gets the item, the playlist folder and the type, and reports back through
     * broadcasts. An index of -1 fails isValidIndex and gives the could-not-get-item toast.
     */
    private void setRingtoneFromItem(int index, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if(item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
            else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * 86,400 seconds; the product below is computed as a long, 86,400,000 ms.
     */
    private static final long SECONDS_PER_DAY = 60 * 60 * 24;
    private static final long MILLISCONDS_PER_DAY = 1000 * SECONDS_PER_DAY;

    /**
     * The inflated view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;

    /**
     * Asks the manager service to load the saved playlist file, passing the maximum age. The
     * answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent(
                "com.mivorio.dev540217.app696617.Audio218241.PlaylistManager.action.LOAD",
                null,
                this,
                Audio218241_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218241_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if(trackTitleText == null) {
            trackTitleText = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    private TextView trackTitleText;
    /**
     * Asks the manager to build the playlist from the resources. A playlist shell with this
     * screen's id, stored modes and class name goes through the static setter before the EXPAND
     * intent, which names the four parallel arrays, the file and saving after expansion. Refresh
     * progress shows until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev540217.app696617.Audio218241.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio218241_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio218241/playlist_696617_540217_218241";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadPlaylistMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio218241_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID",          R.array.Audio218241_track_files);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID",         R.array.Audio218241_track_titles);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID",   R.array.Audio218241_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID",    R.array.Audio218241_track_types);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218241_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Reads the repeat mode from the preferences file shared by name, defaulting to OFF.
     * Enum.valueOf returns a constant or throws, so the fallback chain runs only when prefs is
     * null.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if(repeatMode == null) {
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
     * Same as loadRepeatMode for the shuffle mode, defaulting to SEQUENTIAL; an unknown stored
     * name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(shuffleMode == null) {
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
     * Saves the first fully visible row, or 0 when none is, along with the playlist's player state
     * and current index, in the activity's own preferences; refreshList reads the row back. commit
     * writes synchronously.
     */
    private void savePosition()
    {
        int position = 0;
        if(layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", position);

                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist and to the service's playlist, updates the
     * indicator, stores the mode and shows the message if there is one. The service copy is
     * shuffled only when hasSameOrder reports that its order differs from the activity's freshly
     * shuffled playlist.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist pl = null;
        if(audioService != null) {
            pl = audioService.getPlaylist();
        }
        if(pl != null) {
            pl.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isSame = false;
                if(playlist != null) {
                    isSame = pl.hasSameOrder(playlist);
                }

                if (!isSame) {
                    pl.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // The menu passes null and so shows no toast; the shuffle button passes a message.
        if(message != null && message.length() > 0) showToast(message);
    }
    /**
     * Applies a repeat mode to the service and the activity playlist, updates the indicator,
     * stores the mode under PREF_REPEAT_MODE and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) showToast(message);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller says it is
     * playing and the service is playing this playlist, so playback of another playlist leaves the
     * play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if(showPause) playButton.setVisibility(View.GONE);
            else          playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            if(showPause) pauseButton.setVisibility(View.VISIBLE);
            else          pauseButton.setVisibility(View.GONE);
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Syncs the seek bar with the service. The view is looked up each time because onStop clears
     * it. The bar is disabled unless this playlist is the one playing. With a track loaded it
     * takes the duration as max, shows position and total time (0:00 when the service gives -1),
     * and starts the one-second updater if playing; it also sets the touch listener and the play
     * and pause buttons.
     */
    void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);

                boolean isReady =
                        audioService.hasTrack();

                if(isReady) {
                    seekBar.setMax(audioService.getDuration());
                    // A null cached title view means the title has not been set since playTrack or
                    // onStop, so it is taken from the service here.
                    if(trackTitleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the progressUpdater chain, which keeps rescheduling itself while
                        // the service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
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
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // fromUser separates drags from the code's own setProgress calls, which
                        // would otherwise send seeks back to the service. The time text follows
                        // the thumb even when this playlist is not playing, but no seek is sent
                        // then.
                        if (fromUser && audioService != null) {
                            if(isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Moves the seek bar and elapsed time once a second. It reschedules itself only while the
     * service reports playing and the seek bar exists, so pausing, stopping or onStop ends the
     * chain.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null) {
                if(seekBar != null) {
                    int pos = audioService.getPosition();
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private TextView currentTimeText;
    /**
     * The view is looked up lazily and cached; the blinker and the receiver use the same cached
     * reference.
     */
    private void setCurrentTime(String text) {
        if(currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private TextView totalTimeText;
    private void setTotalTime(String text) {
        if(totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private Toast toast = null;
    /**
     * Reuses one Toast so fast repeated taps replace the text instead of queueing several toasts.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0) {
            if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing with
     * back or an outside touch calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Current blink phase, flipped on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it.
     */
    private final Handler handler = new Handler();
    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if(currentTimeText != null) {
                // With blinkVisible starting false the first tick hides the time and the next one
                // shows it again.
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Cleared in onCreate; when set, refreshList or onServiceConnected starts track 0 and clears
     * it again.
     */
    private boolean refreshPending;

    /**
     * With the menu built, the refresh item's action view is expanded; otherwise the request is
     * stored so onCreateOptionsMenu can show it once the item exists.
     */
    private void showRefreshAction()
    {
        if(refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops a stored request so a menu built later does not show progress.
     */
    private void hideRefreshAction()
    {
        if(refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Sequential mode shows the shuffle icon in the dim accentColor and shuffle mode in
     * normalColor, so the color tells whether shuffle is on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            switch(mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon dimmed, ONE_TRACK shows the repeat-one icon and ALL_TRACKS the
     * repeat icon, both in normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            switch(mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio218241_activity_title);

        // The controls are inflated from the stub. NO_ID lets the inflated view keep the id given
        // in its own layout instead of taking one from the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if(v == null) stub.setVisibility(View.GONE);
        }

        // Play, pause, previous, next and both indicators all route to onClick, which switches on
        // the view id.
        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        // RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The row count changes, but fixed size tells RecyclerView that the list's own size does
        // not depend on its content.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean startRefresh = false;
        if(savedInstanceState != null) {
            // Restores the track-info and menu state. A non-null pendingItem means a lookup was
            // running; managed dialogs are restored after onCreate, and onPrepareDialog uses this
            // item to start the lookup again.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) {
                // A restarted lookup also forces a fresh playlist load through maxAge 0 below.
                startRefresh = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // -1 is the "nothing pending" default when the keys are absent.
            pendingRequestCode = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingPermissionArg", -1);
        }

        refreshPending = false;

        // While the manager is still loading, as after a rotation, no second load starts; the
        // result arrives through the receiver registered in onStart.
        boolean isLoading = Audio218241_PlaylistManager.isLoading(this);
        if(!isLoading) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio218241_track_types,
                    R.array.Audio218241_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;

                // Load the saved playlist; force a reload while track info is pending or shown
                long maxAge = 0;
                // Normally a saved playlist up to 86,400,000 ms (one day) old is accepted.
                if(!showingTrackInfo && !startRefresh) maxAge = MILLISCONDS_PER_DAY;
                startPlaylistLoad(maxAge);
            }
            else {
                // Playlist is not expandable: fill it with the static tracks.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same id as in expandPlaylist, so both ways of building the playlist identify it
                // alike.
                expander.id = "Audio218241/playlist_696617_540217_218241";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio218241_track_files,
                        R.array.Audio218241_track_titles,
                        R.array.Audio218241_track_descriptions,
                        R.array.Audio218241_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = loadPlaylistMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        }
        else {
            // With saved state the restored flags stay; a fresh start computes them from the
            // resources.
            if(savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio218241_track_types,
                        R.array.Audio218241_track_files);
            }

            // An expansion already running shows refresh progress again.
            boolean isExpanding = Audio218241_PlaylistManager.isExpanding(this);
            if(isExpanding) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        // Records the current display rotation in rotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }

        // Theme colors apply until onToolbarSwatchReady gives real ones.
        applyColorTheme(-1);
    }

    /**
     * Saves the lookup, dialog, menu, title and permission state that onCreate reads back. The
     * description's scroll offset is read from the live dialog view only while the dialog is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // Stored only while a lookup is pending, so onCreate gets null otherwise and does not
        // restart one.
        if(pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
        state.putInt("PendingPermissionRequest", pendingRequestCode);
        state.putInt("PendingPermissionArg", pendingTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    private int rotation = -1;

    /**
     * Marks that a configuration change is retaining state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position is saved on every pause so refreshList can scroll back.
        savePosition();

        retainingConfig = false;
    }

    /**
     * For expandable playlists, on a return to this screen the ad is refreshed and the playlist
     * rebuilt according to the manager status: EXPANDED expands again, SAVED reloads a copy up to
     * 86,400,000 ms old, and other states do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus pStatus = Audio218241_PlaylistManager.getStatus(this);
            if (pStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (pStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(SECONDS_PER_DAY * 1000L);
            }
        }
    }

    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * True when the service is bound and playing a playlist that isSamePlaylist matches with this
     * screen's.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private AudioService audioService;
    private int toolbarColor;
    /**
     * On connect, the seek bar is synced and the blink started if the player is paused on this
     * playlist. Then the playlists are reconciled: a service with no playlist or an empty one gets
     * this screen's, one with the same playlist has its object adopted here so both share one
     * current index, and a different non-empty playlist is left alone. Finally the indicators show
     * the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinker != null) blinker.start();
            }

            if(playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if(pl == null || pl.size() == 0) {
                    // The service has no playlist yet: hand it the current one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(pl)) {
                    // Adopting the service's object keeps the list and the player on one current
                    // index and order.
                    playlist = pl;

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(pl);
                    }
                }

                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(loadPlaylistMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binds to the audio service unless bound or a bind is in progress. serviceBinding covers the
     * gap between bindService and onServiceConnected, so a quick stop and start does not bind
     * twice. The three receivers are registered once each, guarded by their null fields, which
     * onStop resets. updateSeekBar runs at once and leaves the bar disabled until the service
     * connects.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent(
                    "com.mivorio.dev540217.app696617.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // Player type 0, the same value the play button sends.
            intent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app696617.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev540217.app696617.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app696617.Audio218241.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app696617.Audio218241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app696617.Audio218241.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev540217.app696617.Audio218241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev540217.app696617.Audio218241.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * serviceBound means connected; serviceBinding means bindService was called. onStop resets
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService audioCacheService;
    /**
     * On connect, the cache service is asked for this screen's cache file; on disconnect the bound
     * flag and the load task are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.requestCache("Audio218241_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    private boolean cacheBound;


    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds the player, unregisters the three receivers and drops the cached views.
     * unbindService also runs for a bind that has not connected yet, because bindService was
     * already called.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if(playlistExpandable && !Audio218241_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if(serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are looked up again after a restart; updateSeekBar uses the null title view as a
        // cue to refresh the title.
        trackTitleText = null;
        seekBar = null;

        hideRefreshAction();
    }

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Ids for the managed dialogs passed to showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Handles the manager's results. LOADED and EXPANDED install the new playlist with the stored
     * modes, merge it into the service and redraw; LOADED also saves it back and restarts the seek
     * bar and blink, while EXPANDED hides the refresh progress. NOT_LOADED falls back to expanding
     * from resources, and an ERROR with status ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev540217.app696617.Audio218241.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, because afterwards the comparison would be
                // with the new list; a service without a playlist also counts.
                boolean atSamePosition = false;
                if(audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        atSamePosition = true;
                    }
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

                Playlist loadedPlaylist = Audio218241_PlaylistManager.getPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylists(playlist);

                    refreshList();

                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The merged list is written back so the file keeps the current modes and
                    // position.
                    savePlaylist();

                    if(atSamePosition) {
                        // atSamePosition can be true only when audioService was non-null above.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    if(audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            }
            else if("com.mivorio.dev540217.app696617.Audio218241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist yet: expand the one from resources.
                expandPlaylist();
            }
            else if("com.mivorio.dev540217.app696617.Audio218241.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same pre-replacement check as for a loaded playlist.
                boolean atSamePosition = false;
                if(audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        atSamePosition = true;
                    }
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

                Playlist loadedPlaylist = Audio218241_PlaylistManager.getPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylists(playlist);

                    refreshList();

                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // No save here: expandPlaylist asked the manager to save after expanding.
                    if(atSamePosition) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if(!"com.mivorio.dev540217.app696617.Audio218241.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev540217.app696617.Audio218241.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // The status travels as the enum constant's name; an unknown name makes
                    // valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch(status) {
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

    // Hands the given playlist to the service, keeping the service's current track where possible
    private void mergePlaylists(Playlist newPlaylist)
    {
        // When the service holds another playlist object that still matches by isSamePlaylist, the
        // new list takes over the service's position: the service's current index is kept if it
        // still points at the track being played; otherwise the played item is looked up in the
        // new list by item, then by uri, giving -1 if absent. For example, a service at index 3
        // whose item 3 no longer matches its current track, with that track at index 5 of the new
        // list, moves the new list to 5.
        if(audioService != null && newPlaylist != null) {
            Playlist pl = audioService.getPlaylist();
            if(pl != null) {
                Playlist.checkState();
                // Callers assign playlist to newPlaylist first, so this checks whether the service
                // already holds that same object, in which case no index work is needed.
                if(!pl.equals(playlist)) {
                    if (!pl.isSamePlaylist(newPlaylist)) {
                        // A service on an unrelated playlist keeps it and does not receive this
                        // one.
                        return;
                    }

                    int newIndex = pl.getCurrentIndex();
                    if(newIndex == -1 || !AudioItem.isSameTrack(pl.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if(newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }

                    // An index not found (-1) leaves the new list's own current index.
                    if(newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The player state is copied even when no index was moved, so rows draw the right
                // state.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Below API 23 (M) apps may write system settings without asking.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * First step for setting a sound on API 23 and later: the user confirms, then the system
     * write-settings screen opens for this package. The pending fields carry the request across
     * it, and onActivityResult goes on to requestStoragePermission when the permission was
     * granted.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev540217.app696617"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }


    /**
     * Each time the menu opens, the submenu entries matching the stored shuffle and repeat modes
     * are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if(subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subMenuItem = subMenu.findItem(id);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                int id;
                switch(repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(id);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu. The share item is pinned to the action bar with an icon or
     * removed, depending on sharePending. The refresh item is kept and cached only when a refresh
     * action is needed, and a progress request stored before the menu existed is replayed on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if(sharePending) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles the options menu. Repeat choices apply only when a playlist exists. Share builds a
     * text from the service's now-playing text and link when it has a track, else from the
     * playlist's current item through describeItem, else from the app name. Refresh saves the list
     * position and expands the playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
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

            case R.id.share:
                String msg = "";
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.showsUri()) {
                        if (msg.length() > 0) msg += " ";
                        msg += item2.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1){
                    AudioItem currentItem = playlist.getCurrentItem();
                    msg = describeItem(currentItem);
                }

                // With nothing to describe, the app's name fills the listening_to text.
                if(msg.length() == 0) {
                    msg = getString(R.string.listening_to, ResourceUtils.getAppName(this, defaultNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if(audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                savePosition();

                // Expansion shows refresh progress until the manager reports back.
                expandPlaylist();

                String event = analyticsEventName();
                String name = getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                handled = true;
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * True when the cache service is connected, the uri is non-empty and the file path the service
     * gives for it exists on disk.
     */
    private boolean isCacheFilePresent(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    // Brings the cache states of the playlist's items in line with the player and the cache settings
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * from the background thread.
         */
        Audio218241 activity;

        /**
         * Returns true when any cache record changed so onPostExecute redraws the list.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean ui;

            if(activity.playlist != null && activity.audioCacheService != null) {
                boolean userAutoDelete = CacheSettings.isCachingEnabled();
                boolean userAutoCacheQueued = CacheSettings.isAutoDownloadEnabled();

                if(activity.audioService != null) {
                    boolean isSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // The current item is used only when the service plays this playlist;
                    // otherwise AudioItem.empty() stands in for it.
                    AudioItem cur = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    ui = false;
                    // The loop also checks isCancelled so cancel in onStop ends it early.
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null) continue;

                        String uri = item.uri;
                        boolean isCurrent = item.matches(cur);

                        if(activity.audioCacheService.hasItem(uri)) {
                            CacheItem dirtyCacheItem = activity.audioCacheService.getItem(uri);
                            // A record marked complete loses that mark unless caching is enabled
                            // and its file exists; for example a complete record whose file was
                            // deleted becomes incomplete.
                            if(dirtyCacheItem.complete && !(userAutoDelete && activity.isCacheFilePresent(uri))) {
                                activity.audioCacheService.setComplete(uri, false);
                                ui = true;
                            }

                            CacheItem.CacheState state = dirtyCacheItem.state;
                            // With auto download on, a queued item starts downloading if it is
                            // downloadable and not a live stream.
                            if(userAutoCacheQueued && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri, false, false);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isSame || !isCurrent)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                ui = true;
                            }
                        }

                        // The current track's record follows the player: streaming or playing
                        // while it plays, paused while it is paused.
                        if (isSame && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    ui = true;
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    ui = true;
                                }
                            }
                            else if(activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                ui = true;
                            }
                        }
                    }
                }
                else {
                    // No player: only apply the cache settings.
                    int count = activity.playlist.size();
                    ui = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null) continue;

                        String uri = item.uri;

                        if(activity.audioCacheService.hasItem(uri)
                                && activity.audioCacheService.getItem(uri).complete
                                && !(userAutoDelete && activity.isCacheFilePresent(uri))) {
                            activity.audioCacheService.setComplete(uri, false);
                            ui = true;
                        }
                    }
                }
            }
            else {
                if(activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                ui = false;
            }

            // The result is boxed because this untyped AsyncTask returns Object.
            return (new Boolean(ui));
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean ui = (Boolean)result;
            // Skipped after cancellation, or when nothing changed.
            if(!isCancelled() && ui && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Handles a long-press menu choice. The item id is the track index and the group id the
     * action, as set in onCreateTrackContextMenu; an id of -1 and unknown groups go to the
     * superclass. Sounds need two permission steps, write settings first and then storage, so
     * canWriteSettings picks where the chain starts.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled;

        int index = item.getItemId();
        if(index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if(ringtoneAllowed) {
                        if(canWriteSettings()) {
                            requestStoragePermission(ringtoneRequestCode, index);
                        }
                        else {
                            requestWriteSettingsPermission(ringtoneRequestCode, index);
                        }
                    }
                    break;

                case 2:
                    if(notificationAllowed) {
                        if(canWriteSettings()) {
                            requestStoragePermission(notificationRequestCode, index);
                        }
                        else {
                            requestWriteSettingsPermission(notificationRequestCode, index);
                        }
                    }
                    break;

                case 3:
                    if(alarmAllowed) {
                        if(canWriteSettings()) {
                            requestStoragePermission(alarmRequestCode, index);
                        }
                        else {
                            requestWriteSettingsPermission(alarmRequestCode, index);
                        }
                    }
                    break;

                case 4:
                    if(shareAllowed) {
                        Intent intent = null;

                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if(audioItem != null) {
                                // An item with neither title nor uri gives an empty text, replaced
                                // by the app name below.
                                String msg = describeItem(audioItem);

                                if(msg.length() == 0) {
                                    msg = getString(R.string.listening_to, ResourceUtils.getAppName(this, defaultNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }

                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The progress dialog's onPrepareDialog reads pendingItem and starts
                            // the lookup.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Downloads apply only to downloadable items that are not live streams.
                        // With the cache service bound the call goes straight to it; otherwise an
                        // intent starts it. Group 11 asks for autoplay and group 12 does not.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if(audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            String event = analyticsEventName();
                            String name = getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    if(playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                    {
                        playTrack(index);
                        String event = analyticsEventName();
                        String name = getActivityTitleForAnalytics();
                        break;
                    }

                case 15:
                    {
                        playTrack(index);
                        String event = analyticsEventName();
                        String name = getActivityTitleForAnalytics();
                        break;
                    }

                case 16:
                    // Pause (16) and stop (17) act only when the index is the current track of the
                    // playlist the service is playing.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        startService(new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        startService(new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean reset;
                        // For the current track, playback restarts at 0 and its cached progress is
                        // reset; for another track only the cached progress is reset, which needs
                        // the cache service. The list is redrawn only when something was reset.
                        boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if (isCurrentItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if(audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            reset = true;
                        }
                        else if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            reset = true;
                        }
                        else {
                            reset = false;
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if(audioCacheService != null) {
                                // Deletes the cached copy through the bound service or, when not
                                // bound, through a DELETE intent.
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev540217.app696617.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Returns here so handled is not set for unknown groups.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Creates the managed dialogs. The info dialog keeps its inflated view in trackInfoView, and
     * both ways of closing it clear showingTrackInfo. Cancelling the progress dialog stops the
     * running lookup and removes the dialog, so the next lookup builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                        .setCancelable(true)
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

            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            // removeDialog discards the managed dialog so a later showDialog calls
                            // onCreateDialog again.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Fills the managed dialogs before each showing. For the info dialog each section's heading,
     * divider and text show only when its field is non-empty. For the progress dialog the lookup
     * is started here, from pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if(id == DIALOG_TRACK_INFO) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView text;
                text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(text != null) {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    }
                    else {
                        // An empty title shows the track_has_no_title text.
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if(artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if(artistLine != null) artistLine.setVisibility(View.GONE);
                    if(artist != null) artist.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if(album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if(albumLine != null) albumLine.setVisibility(View.GONE);
                    if(album != null) album.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if(year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if(yearLine != null) yearLine.setVisibility(View.GONE);
                    if(year != null) year.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if(shoutcast != null) shoutcast.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if(description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted so the scroll runs after layout, when the description has its
                            // height; only this branch restores the offset.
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
                    if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if(description != null) description.setVisibility(View.GONE);
                }
            }
        }
        else if(id == DIALOG_GETTING_TRACK_INFO) {
            // A null pendingItem, such as after a cancel, posts the error task instead of a
            // lookup.
            final AudioItem item = pendingItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    // A stream is queried only if its uri is not the one last recorded in
                    // lastBadHtml; otherwise empty info is shown at once.
                    if(isNewBadHtml(item.uri)) {
                        pendingItem = item;

                        Audio218241StreamInfoListener listener = new Audio218241StreamInfoListener(this, item);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        pendingTask = task;

                        String[] params = new String[]{ item.uri };
                        task.execute(params);
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    pendingItem = item;
                    Audio218241TagsListener listener = new Audio218241TagsListener(this, item);
                    // Bundled assets are read through an AssetFileDescriptor, other tracks by uri.
                    if(item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String uri = item.uri;

                            String folder = (playlist != null ? playlist.folder : null);
                            // A non-empty playlist folder is prefixed, so folder "tracks" and uri
                            // "a.mp3" open "tracks/a.mp3".
                            if(folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            AssetFileDescriptor[] params = new AssetFileDescriptor[] {  getAssets().openFd(uri) };
                            task.execute(params);
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            // The asset could not be opened, so the lookup state is cleared and
                            // the item's own info is shown through the posted task.
                            pendingTask = null;
                            pendingItem = null;

                            if(handler != null) {
                                handler.post(new Audio218241ShowItemInfoTask(this, item));
                            }

                        }
                    }
                    else {
                        FileMetadataTask task = new FileMetadataTask(listener);
                        pendingTask = task;

                        String[] params = new String[]{ item.uri };
                        task.execute(params);
                    }
                }
            }
            else {
                if(handler != null) {
                    handler.post(new Audio218241TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Handles the control bar. Play hands the service this playlist at its current index, or 0
     * without a playlist. Previous and next go to the service when it plays this playlist, and
     * otherwise only move the list's highlight. The shuffle button toggles shuffle and the repeat
     * button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @SuppressWarnings("ResourceType")
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String event = analyticsEventName();
                    String name = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if(audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if(audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Without playback of this playlist, stepping changes only the local current index
                // and redraws the rows.
                if(isPlayingCurrentPlaylist()) {
                    startService(new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (id == R.id.next) {
                if(isPlayingCurrentPlaylist()) {
                    startService(new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                else if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The next mode comes from the stored preference, not from the playlist object, so
                // the toggle works with no playlist loaded.
                if (loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    default:
                        break;
                }
            }
        }
    }

}
