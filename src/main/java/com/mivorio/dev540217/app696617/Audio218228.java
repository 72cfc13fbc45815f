/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * keeps that list in step with a bound AudioService. The playlist is either built at once from
 * resource arrays or requested from Audio218228_PlaylistManager, whose LOADED, NOT_LOADED and
 * EXPANDED broadcasts reach PlaylistManagerReceiver, which installs the list and syncs it into the
 * service. Playback state reaches the screen through AudioServiceReceiver broadcasts and a
 * seek-bar updater that reschedules itself. The playlist, audioService and
 * pendingType/pendingPosition fields are shared by many handlers. onStart binds the service and
 * registers the receivers, and onStop saves the list, unbinds and unregisters them.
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
 * The activity is its own click listener for the control buttons, and updateList passes it three
 * times to PlaylistAdapter, so row clicks arrive in onTrackClick and row context menus in
 * onCreateTrackContextMenu.
 */
public class Audio218228 extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Background color of the music controls, taken from the toolbar swatch in
     * onToolbarSwatchReady whenever that swatch is not -1.
     */
    private int toolbarColor;
    private static boolean sEnabled = true;
    /**
     * Passed to ResourceUtils.getAppName to build the fallback share text when no track text can
     * be built.
     */
    int defaultLabelRes = -1;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * about the "material" key.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio218228_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation depends on what the shared helper reports for this activity and the
        // "material" key, not on a fixed answer.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource, so changing the parent
        // chain means editing that array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop; it tells the two apart by comparing action strings.
     */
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
     * Sound type of a request still waiting for a permission dialog or the system settings screen;
     * -1 means nothing is pending. It is saved and restored with the instance state so recreation
     * does not lose it.
     */
    private int pendingType = -1;
    /**
     * Playlist position that goes with pendingType; the pair is set and cleared together, and -1
     * means none.
     */
    private int pendingPosition = -1;
    /**
     * Values 1 to 3 name the sound type and also serve as the permission request code, so
     * onRequestPermissionsResult can map a result straight back to a RingtoneManager type.
     */
    private static final int READ_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int READ_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int READ_EXTERNAL_STORAGE_ALARM_SOUND = 3;
    /**
     * Request code for the write-settings screen, kept apart from 1 to 3 so onActivityResult
     * cannot mistake it for a sound type.
     */
    private static final int WRITE_SETTINGS = 50;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only WRITE_SETTINGS is acted on here; any other request code goes straight to super.
        switch (requestCode) {
            case WRITE_SETTINGS:
                // The result code from the settings screen is not consulted; the permission is
                // checked again, so a grant made on that screen counts no matter how the user left
                // it.
                if (canWriteSettings()) {
                    // Retries the whole setSoundFor flow, which may still have to ask for the
                    // storage permission before the sound is applied.
                    if (pendingType != -1 && pendingPosition != -1) {
                        setSoundFor(pendingType, pendingPosition);
                    }
                }
                else {
                    pendingType = -1;
                    pendingPosition = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // The request code is the type that setSoundFor passed to requestPermissions, so code 1
        // applies TYPE_RINGTONE, 2 TYPE_NOTIFICATION and 3 TYPE_ALARM for pendingPosition.
        switch (requestCode) {
            case READ_EXTERNAL_STORAGE_RINGTONE:
                // An empty grant array, which the platform delivers when the request is
                // interrupted, is treated like a denial: nothing is applied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case READ_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case READ_EXTERNAL_STORAGE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending pair is cleared after every result, including denials and codes passed to
        // super, so a later result cannot replay an old request.
        pendingType = -1;
        pendingPosition = -1;
    }

    private boolean canWriteSettings() {
        // Before Android M the write-settings check does not exist, so true is returned; from M on
        // Settings.System.canWrite gives the answer.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
    }

    /**
     * Stores the request, then asks the user; OK opens the system write-settings screen for this
     * package and the answer comes back through onActivityResult, while the negative button, any
     * other button or a cancel clears the pending pair.
     */
    private void requestWriteSettings(int type, int position) {

        pendingType = type;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // showConfirmDialog attaches the same listener to both buttons, so the button
                    // constant in which is the only way to tell OK from Cancel.
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingPosition = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The settings screen is aimed at the app through this package URI, so
                            // it has to name the app's own package.
                            Uri uri = Uri.parse("package:com.mivorio.dev540217.app696617");
                            intent.setData(uri);
                            // Using WRITE_SETTINGS as the request code is what routes the return
                            // into the retry branch of onActivityResult.
                            startActivityForResult(intent, WRITE_SETTINGS);
                            break;

                        default:
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                    }

                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingPosition = -1;
                }
            }
        );
    }

    private boolean isNonPhoneDevice() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // True when no TelephonyManager is returned or the phone type is anything other than
        // PHONE_TYPE_NONE; false only when a manager exists and reports PHONE_TYPE_NONE.
        return (null == tm || TelephonyManager.PHONE_TYPE_NONE != tm.getPhoneType());
    }

    /**
     * Builds the share text. Example: title "Song", artist "A", year "1999" gives "Song (A,
     * 1999)". A stream adds " " and its URI. Without a title the URI alone is used, and a null
     * item gives an empty message. A non-empty message is wrapped in the listening_to format.
     */
    private String buildListeningText(AudioItem item) {

        String message = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                message = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Present fields are joined with ", " in the order artist, album, year; for
                // example title "Song" with only album "B" and year "2000" gives "Song (B, 2000)",
                // and with none of them there are no parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    message += " (";

                    if (hasArtist) {
                        message += artist;

                        if (hasAlbum) {
                            message += ", " + album;
                        }

                        if (hasYear) {
                            message += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        message += album;

                        if (hasYear) {
                            message += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        message += year;
                    }

                    message += ")";
                }

                // A stream URI is appended after the text, so "Song (A)" for a stream becomes
                // "Song (A)" followed by a space and the URI.
                if (item.showsUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }

                    message += item.uri;
                }
            }
            else {
                // Without a title the URI is the whole message; an empty or null URI leaves the
                // message empty, which the caller replaces with the app-name fallback.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
                else {
                    message = "";
                }
            }
        }

        // Only a non-empty message is wrapped in the listening_to format, so callers can test the
        // result for length 0 to choose their own fallback.
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    // region Context menu
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemPosition) {

        // Nothing is added for a null playlist or an out-of-range position, so the menu then has
        // no entries.
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem item = null;

            item = playlist.getItem(itemPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Each entry carries the row position as its item id and the action as its group
                // id; onContextItemSelected decodes the two in the same way, so the numbers 1, 2,
                // 3, 4 and 6 must stay in step with that switch.
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and isNonPhoneDevice returning true;
            // applySound makes the same device check again before starting the service.
            if (ringtoneAllowed && isNonPhoneDevice()) {
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Records the request first, so whichever path follows (rationale dialog, permission request
     * or immediate apply) can find the type and position in the fields.
     */
    private void setSoundFor(int type, int position) {

        pendingType = type;
        pendingPosition = position;

        // Setting a sound needs WRITE_EXTERNAL_STORAGE; without it the request is passed to the
        // permission flow and applied later from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed before asking again.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingType = -1;
                                    pendingPosition = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingType was set to type at the start of this method, so
                                    // the request code again equals the sound type.
                                    ActivityCompat.requestPermissions(Audio218228.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                    break;

                                default:
                                    pendingType = -1;
                                    pendingPosition = -1;
                                    break;
                            }

                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingPosition = -1;
                        }
                    }
                );
            } else {
                // Passing type (1 to 3) as the request code is what lets
                // onRequestPermissionsResult choose the matching RingtoneManager type.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else {
            // With the permission already held the sound is applied at once; a type outside 1 to 3
            // matches no case and only clears the pending pair.
            switch (type) {
                case READ_EXTERNAL_STORAGE_RINGTONE:
                    applySound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case READ_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                    applySound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case READ_EXTERNAL_STORAGE_ALARM_SOUND:
                    applySound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Maps a RingtoneManager type to its label for the toasts in applySound; any other value
     * throws IllegalArgumentException, and applySound is only called here with the three supported
     * types.
     */
    private String getTypeName(int type) {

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

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, that it is not a live
     * stream, and that a ringtone is allowed on this device; the first failure shows a toast
     * naming the reason, and passing every check starts SetRingtoneService.
     */
    private void applySound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            AudioItem item = null;

            if (playlist != null) {
                // An out-of-range position leaves item null, which leads to the "could not get
                // selected item" toast rather than an exception.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        // A ringtone is refused when isNonPhoneDevice returns false; notification
                        // and alarm sounds skip this check.
                        if (!isNonPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The service gets the item, the playlist folder and the
                            // RingtoneManager type as extras; its answer comes back as a broadcast
                            // to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    // endregion

    // region Menu
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * When true the share action is pinned to the toolbar with its icon; when false the item is
     * removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * The refresh item whose action view is expanded while a playlist expansion runs; null before
     * the menu exists or when refresh is removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a progress request made before refreshMenuItem existed, so onCreateOptionsMenu can
     * start it; it is also kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Set when the playlist is expandable; only then is the refresh item kept in the menu.
     */
    private boolean needRefreshAction;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String listeningTo = "";
                // The service's text is preferred, but only while it has a track and its text is
                // neither empty nor the no_track placeholder; a now-playing text "X" becomes the
                // listening_to format of "X".
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    // For items that show their URI, the URI is appended after a space, or stands
                    // alone when no text was built.
                    if (currentItem != null && currentItem.showsUri()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }

                        listeningTo += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildListeningText(playlist.getCurrentItem());
                }

                // Every path that produced nothing ends with the app name in the listening_to
                // format, so the share text is never empty.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, ResourceUtils.getAppName(this, defaultLabelRes));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Playback is controlled by sending the service its own stop action through
                    // startService, not by calling it directly.
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so updateList can restore it when
                // the expanded list arrives.
                savePosition();
                expandPlaylist();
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
                // Repeat choices are handled only when a playlist exists; otherwise the item falls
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
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Init shuffle actions
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu parentMenu = shuffleModeMenuItem.getSubMenu();
            if (parentMenu != null) {
                Playlist.ShuffleMode shuffleMode;

                shuffleMode = getShuffleMode();
                int itemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem subItem = parentMenu.findItem(itemId);
                if (subItem != null) subItem.setChecked(true);
            }
        }

        // Init repeat actions
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu parentMenu = repeatModeMenuItem.getSubMenu();
            if (parentMenu != null) {
                int itemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // For example a stored ONE_TRACK checks repeat_mode_single; an unexpected value
                // falls back to repeat_mode_off.
                switch (repeatMode) {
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
                MenuItem subItem = parentMenu.findItem(itemId);
                if (subItem != null) subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is set to always show; with showShareAction false it is removed instead.
        if (showShareAction) {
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

        if (needRefreshAction) {
            // refreshMenuItem must be assigned before startProgress runs, or startProgress would
            // only set startProgressWhenReady again and no progress would appear.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgress();
            }
        }
        else {
            refreshMenuItem = null;
            // Clearing refreshMenuItem when the item is removed makes later startProgress calls
            // only set the deferred flag.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    // endregion

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // region Additional Properties
    private View trackInfoView;

    /**
     * The last text handed to setTrackTitle, kept even when the view is missing; it is saved,
     * restored and compared with the no_track placeholder by the receivers.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * Vertical scroll of the track info text, restored in onPrepareDialog; new info sets it back
     * to 0.
     */
    int trackInfoScrollY;

    /**
     * Private preferences file that holds the shuffle and repeat mode names under the two keys
     * below, separate from the getPreferences file used for list position.
     */
    private static final String PREF_FILE_NAME = "com.mivorio.dev540217.app696617.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private TextView totalTimeView;
    /**
     * One Toast is kept and reused, so quick repeated messages replace its text instead of queuing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * The activity's copy of the list; it can be replaced by a manager-loaded list or by the
     * service's own instance when both are the same playlist.
     */
    private Playlist playlist;
    private PendingCacheTask cacheMonitor;

    /**
     * Color of the play, pause, prev and next buttons, the title and the times, and of active
     * shuffle and repeat indicators; recomputed in applyTheme.
     */
    private int themeColor = 0xDfffffff;
    /**
     * Color of inactive indicators; applyTheme derives it from the toolbar theme's secondary text
     * color, or sets it to themeColor when there is no toolbar theme.
     */
    private int indicatorColor = 0xDfffffff;

    /**
     * Set in onServiceConnected and set to null in onDestroy; most handlers test it for null
     * before use.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop, so onStart does not bind twice while a connection is
     * still pending.
     */
    private boolean bindRequested = false;

    /**
     * A non-null receiver means it is registered; onStart registers only null ones and onStop
     * unregisters and nulls them, keeping the pairs balanced.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Which visibility the next blink tick applies; each tick flips it, so the current time
     * alternates between shown and hidden.
     */
    private boolean blinkOn = false;
    /**
     * Started when playback is paused and stopped when it plays, prepares or stops; the stopping
     * paths also make the current time visible again so it is not left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
     * Created with the activity, so it posts to the main thread; the track info callbacks use it
     * to run dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * When true, the next updateList or service connection starts track 0; onCreate resets it to
     * false.
     */
    private boolean pendingAutoStart;
    // endregion

    // region Layout
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // endregion

    // region Load & Refresh Playlist
    private boolean playlistExpandable;
    // endregion

    // region Latest progress
    private SeekBar seekBar;
    /**
     * Runs once per second while the service reports playing: updateSeekBar posts it first and it
     * posts itself again each time; a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);

                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Repeat again 1 second later
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    // endregion

    @Override
    public void onTrackClick(int trackIndex) {
        // Negative indices are ignored, so a row that reports no position cannot start playback.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio218228_activity_title);

        ViewStub musicControlsStub;

        // Inflate music controls
        musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With -1 (View.NO_ID) as the inflated id, the inflated view keeps the id given in its
            // own layout.
            musicControlsStub.setInflatedId(-1);
            View musicInflated = musicControlsStub.inflate();
            if (musicInflated == null) musicControlsStub.setVisibility(View.GONE);
        }

        // The buttons are looked up only while null; updatePlayControls reuses the same lazy
        // lookup.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Set up prev button
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Set up next button
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Set up shuffle indicator
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        // Set up repeat indicator
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        // Rows are laid out vertically; updateList scrolls this manager back to the saved
        // position.
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Restoring counts as true when a fetch was in progress (trackInfoItem survived) or
            // the info dialog was showing.
            restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The title view is filled at once from the saved text, before the service reconnects.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // The pending permission request is restored, so a result that arrives after
            // recreation still knows which track and type it was for.
            pendingType = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingPosition = savedInstanceState.getInt("PendingPermissionArg", -1);
        }
        else {
            restoringTrackInfo = false;
        }

        pendingAutoStart = false;

        // When the manager is idle: an expandable list is loaded from its saved file, and
        // otherwise the list is built directly from the resource arrays and shown. When the
        // manager is busy, its result arrives later through PlaylistManagerReceiver.
        if (!Audio218228_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio218228_track_types,
                R.array.Audio218228_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 when track info is being restored and 86400000 ms, that is
                // 24 hours, otherwise.
                loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0L : 86400000L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Audio218228/playlist_696617_540217_218228";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this,
                    R.array.Audio218228_track_files,
                    R.array.Audio218228_track_titles,
                    R.array.Audio218228_track_descriptions,
                    R.array.Audio218228_track_types);

                // The built list records its source, the stored modes and this class name before
                // being shown.
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.className = this.getClass().getName();
                playlist = tracksExpander.build();

                updateList();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Both flags are recomputed only on a fresh start; after recreation the saved
                // values read above are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio218228_track_types,
                    R.array.Audio218228_track_files);
            }
            if (Audio218228_PlaylistManager.isExpanding(this)) {
                // If the manager is expanding, progress is shown; with no menu yet this only sets
                // startProgressWhenReady.
                startProgress();
            }
        }

        // Volume should control music, not phone calls, even when no songs are playing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // An ad banner is loaded into the contentAdLayout container.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the initial display rotation.
        final Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) displayRotation = d.getRotation();

        // -1 equals 0xFFFFFFFF as an int, so applyTheme reads the text color from the toolbar
        // theme instead of using a given color.
        applyTheme(-1);
    }

    // region Shuffle Mode & Repeat Mode & Auto-starting
    private Playlist.ShuffleMode getShuffleMode() {
        // Attempt to get the mode that worked last
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // Enum.valueOf never returns null, so the fallback chain below runs only when prefs is
            // null; a stored name that matches no constant makes valueOf throw
            // IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * SEQUENTIAL and unknown modes show the shuffle icon in indicatorColor; SHUFFLE only recolors
     * the current icon with themeColor.
     */
    private void setShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Indicate mode
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, updates the indicator, stores
     * the mode name and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Change modes
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            // The service's list is shuffled only when there is no local list or hasSameOrder
            // reports a different order from the freshly shuffled local one, so a list already in
            // that order keeps it.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !(serviceList.hasSameOrder(playlist)) : true)) {
                serviceList.shuffle();
            }
        }

        setShuffleIndicator(shuffleMode);

        // Save mode.
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after this sees the
                // new value.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Attempt to get the mode that worked last
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // Same pattern as getShuffleMode: the stored name wins, with OFF as the default, and
            // valueOf throws on an unknown name.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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

    private void setRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF shows the plain repeat icon in indicatorColor, ONE_TRACK the repeat-one icon in
            // themeColor and ALL_TRACKS the plain icon in themeColor.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated first, then the local list, the indicator and the stored preference,
     * so every reader of the mode agrees afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        // Set player repeat mode as requested.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Change modes
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        setRepeatIndicator(repeatMode);

        // Save mode.
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    // endregion

    // region Playlists & Settings
    private void savePlaylist() {
        // Saving runs in the manager service: the list is handed over through its static
        // setPlaylist before startService, so the service finds it when the SAVE intent arrives.
        Intent serviceIntent = new Intent("com.mivorio.dev540217.app696617.Audio218228.PlaylistManager.action.SAVE",
            null, this, Audio218228_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME",
            "Audio218228_playlist.json");

        Audio218228_PlaylistManager.setPlaylist(playlist);

        startService(serviceIntent);
    }

    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev540217.app696617.Audio218228.PlaylistManager.action.EXPAND",
            null, this.getApplicationContext(), Audio218228_PlaylistManager.class);

        // The expander only carries id, source, modes and class name; the manager fills in the
        // tracks from the four resource ids sent below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio218228/playlist_696617_540217_218228";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Audio218228_PlaylistManager.setPlaylist(expander.build());

        serviceIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218228_track_files);
        serviceIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218228_track_titles);
        serviceIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218228_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218228_track_types);

        serviceIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME",
            "Audio218228_playlist.json");
        // The manager is told to save once expanding finishes, which is why the EXPANDED branch of
        // the receiver does not call savePlaylist.
        serviceIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // Indicate long-running task in progress.
        startProgress();
    }

    private boolean cachedFileExists(String uri) {
        // True only with a bound cache service, a non-empty URI and a file at the path the cache
        // service maps that URI to.
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Background pass that reconciles cache states with the playlist and the playback service;
     * every field is read through activity, which has to be assigned before execute. The result is
     * a Boolean telling onPostExecute whether the list needs redrawing.
     */
    final class CacheCheckTask extends AsyncTask {

        Audio218228 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean autoDelete = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()));
                    // The service's current item is used only when it plays this playlist;
                    // otherwise AudioItem.empty() is matched against each item.
                    AudioItem currentItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();

                    // The loop also stops when the task is cancelled, as onStop does.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A complete entry is marked incomplete unless auto-delete is on
                                // and its file still exists; for example a complete item whose
                                // file is gone becomes incomplete.
                                if (cacheItem.complete && !(autoDelete && activity.cachedFileExists(uri))) {
                                    activity.audioCacheService.setComplete(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued item starts downloading, but
                                // only if it can be downloaded and is not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // PLAYING or STREAMING is cleared to STOPPED for every item
                                    // that is not the service's current item in this same
                                    // playlist.
                                    if (!samePlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if (samePlaylist) {
                                // The current item then gets its state from the service: playing
                                // and streaming gives STREAMING, playing alone gives PLAYING,
                                // paused gives PAUSED.
                                if (isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound playback service only the complete flag is checked.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.complete && !(autoDelete && activity.cachedFileExists(uri))) {
                                    activity.audioCacheService.setComplete(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean changed = (Boolean)result;

            // A cancelled task does not touch the adapter, since the activity may already be
            // stopped.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Asks the manager to load the saved list if it is not older than maxAge; the answer comes
     * back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent("com.mivorio.dev540217.app696617.Audio218228.PlaylistManager.action.LOAD",
            null, this, Audio218228_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME",
            "Audio218228_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(serviceIntent);
    }

    private void updateList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The first call creates the adapter with this activity as its three listeners;
                // later calls only give the existing adapter the new list.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio218228));
            }
            else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // getPreferences is private to this activity and holds listIndex, written by
            // savePosition, not the mode file.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int firstVisibleItem = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleItem);
                }
            }

            // An auto-start plays track 0 when the service is stopped, or paused on a different
            // playlist; the flag is cleared only inside this branch, so it waits while the
            // playlist or service is missing.
            if (pendingAutoStart && playlist != null && audioService != null) {
                boolean samePlaylist;
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist))) {
                    playTrack(0);
                }

                pendingAutoStart = false;
            }
        }
    }

    private void savePosition() {

        if (layoutManager != null) {
            // -1 (no fully visible row) is stored as 0, so a restore always scrolls to a real
            // position.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) firstVisibleItem = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        // The player state name and current index are stored next to the scroll
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Gives newList the service's running track and player state, then hands it to the service
     * with startIndex 0. A running list that is a different playlist leaves the service untouched.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist runningList = audioService.getPlaylist();
            if (runningList != null) {
                Playlist.checkState();
                // When the running list equals the local one, the index is not re-chosen; the
                // player state is still copied.
                if (!runningList.equals(playlist)) {
                    if (!runningList.isSamePlaylist(newList)) {
                        return;
                    }

                    // Keep the running track selected in the new list.
                    int position = runningList.getCurrentIndex();
                    // The running index is kept if it still points at the service's current item;
                    // otherwise that item is looked up in newList by item, then by URI. For
                    // example index 3 holding another track and the current track at 5 in newList
                    // gives 5.
                    if (position == -1 || !AudioItem.isSameTrack(runningList.getItem(position),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newList.indexOf(currentItem);
                            if (position == -1) {
                                position = newList.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            position = -1;
                        }
                    }

                    // An index that is not valid in newList, including -1, leaves its current
                    // index unchanged.
                    if (newList.isValidIndex(position)) {
                        newList.setCurrentIndex(position);
                    }
                }

                // The service's player state is copied into newList.
                newList.playerState = audioService.getPlayerState();
            }

            // startIndex is reset to 0 each time the service receives a new list object.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }
    // endregion

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev540217.app696617.Audio218228.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares with the old local list; a
                // service with no list counts as playing this one.
                boolean playingPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio218228_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    // The stored modes override whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();

                    setShuffleIndicator(getShuffleMode());
                    setRepeatIndicator(getRepeatMode());

                    // We'll save this, too.
                    savePlaylist();

                    // If we're updating the running playlist, then update the audioService playlist, too.
                    if (playingPlaylist) {
                        // This runs after syncServicePlaylist, so a service that was playing the
                        // old list always gets the new instance with startIndex 0.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar(); // Updates play controls
                    if (audioService != null) {
                        // If the service is paused on this playlist, the current time starts
                        // blinking as it would after a pause broadcast.
                        if (isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            // Start blinking current time
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev540217.app696617.Audio218228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt by expansion, which later answers
                // with PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev540217.app696617.Audio218228.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as for a loaded list, but without savePlaylist, since the
                // expansion request already asked the manager to save.
                boolean playingPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio218228_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();

                    setShuffleIndicator(getShuffleMode());
                    setRepeatIndicator(getRepeatMode());

                    // If we're updating the running playlist, then update the audioService playlist, too.
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress stops even when the manager returned no list.
                stopProgress();
            }
            else if ("com.mivorio.dev540217.app696617.Audio218228.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev540217.app696617.Audio218228.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // PlaylistStatus.valueOf throws on a name it does not know; only
                    // ERROR_EXPANDING stops progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // region Playback
    private void updatePlayControls(boolean playingPlaylist) {
        // The pause button shows only when the argument is true and the service plays this
        // activity's playlist; otherwise the play button shows.
        boolean playing = (playingPlaylist && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Update visibility of pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Selects the index locally, then starts it in the service with the local list, startIndex 0
     * and auto-start off. Nothing is sent when the adapter, the item or the service is missing.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(trackIndex);
        }
        else {
            track = null;
        }

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", trackIndex);

            startService(serviceIntent);

            // Dropping the cached title view makes updateSeekBar fetch the service's now-playing
            // text again.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                // Binding with the play intent also makes onServiceConnected run, which refreshes
                // the controls once the service is attached.
                bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call, since onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playingPlaylist;
            playingPlaylist = (audioService != null && isPlayingPlaylist());
            // The bar is enabled only while the service plays this playlist; otherwise it is only
            // disabled and the controls are left as they are.
            if (playingPlaylist) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the service duration, so progress and the time labels share
                    // the service's position units.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        // A position of -1 shows 0 and "0:00"; a duration of -1 likewise shows
                        // "0:00".
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Repeat again 1 second later
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only on this playlist; the current-time label follows
                // the drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) audioService.seekTo(progress);

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayControls(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when both exist and isSamePlaylist matches the service's list; many controls
        // use this to decide between the service and the local list.
        return ((audioService != null && playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Broadcasts are ignored unless the service plays this activity's playlist, so another
     * playlist's events cannot change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlayerState.valueOf(stateName)) {
                        // Preparing shows the title and the pause button, stops blinking and
                        // resets the time to "0:00".
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayControls(true);

                            // Show current time as stopped
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayControls(true);

                            // Stop blinking current time
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayControls(false);
                            // Start blinking current time
                            if (blinkTimer != null) {
                                // A pause starts the current-time blink, which the playing,
                                // preparing and stopped states stop.
                                blinkTimer.start();
                            }
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayControls(false);

                            // Stop blinking current time
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Stopping clears the title, except when it already shows the no_track
                            // placeholder; for example "Song" becomes "".
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after each state change so they show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else if ("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Missing extras move the bar to 0.
                        int position = intent.getIntExtra("com.mivorio.dev540217.app696617.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the placeholder; non-empty text arriving while stopped
                    // becomes "" unless the title already shows the placeholder.
                    if (message == null || message.length() == 0) {
                        message = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null) {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    message = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(message);
                }
                else if ("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev540217.app696617.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.ERROR_MESSAGE");
                    // Error text from the service replaces the title.
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Binding to the playback service ends here; the service object is taken from the binder's
     * serviceRef.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar(); // Updates play controls

            if (audioService.getPlayerState() == AudioService.PlayerState.Paused && isPlayingPlaylist()) {
                // Start blinking current time
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist runningList = audioService.getPlaylist();
                // A service without a list, or with an empty one, takes the local list with
                // auto-start off.
                if (runningList == null || runningList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(runningList)) {
                    // No need to update playlist, but ensure current track is accurate.
                    playlist = runningList;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(runningList);
                }

                // A pending auto-start runs once the list question is settled.
                if (pendingAutoStart) {
                    playTrack(0);
                    pendingAutoStart = false;
                }
            }

            // Update indicators
            setShuffleIndicator(getShuffleMode());
            setRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // On connect the cache service is asked for this activity's cache file.
            audioCacheService.requestCache("Audio218228_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheMonitor = null;
        }
    };
    // endregion

    // region Themes
    private void setTrackTitle(String message) {

        // The text is stored even without a view, so it survives recreation and the receivers can
        // compare against it.
        statusText = message;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Colors the controls; a given -1 (0xFFFFFFFF) means the primary text color is read from the
     * toolbar theme, and without such a theme themeColor keeps its previous value.
     */
    private void applyTheme(int toolbarTextColor) {
        // Without a given color, read it from the toolbar theme.
        if (toolbarTextColor == 0xFFFFFFFF) {
            int parentThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (parentThemeId != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, parentThemeId));
            }
        }
        else {
            themeColor = toolbarTextColor;
        }

        indicatorColor = themeColor;
        int parentThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (parentThemeId != 0) {
            // The secondary text color is computed from the toolbar theme and themeColor; with no
            // toolbar theme indicatorColor stays equal to themeColor.
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, parentThemeId), themeColor);
        }

        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(themeColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(themeColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(themeColor);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once and reused, so showing a new message replaces the old
            // text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    // endregion

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the button constant; the
        // cancel listener covers back and outside touches.
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void startProgress() {
        // With a refresh item the progress shows at once; otherwise the request waits in
        // startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    void stopProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        // The deferred flag is cleared in both cases, so a menu created after this shows no
        // progress.
        startProgressWhenReady = false;
    }

    // region Lifecycle
    private int displayRotation = -1;

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands the local list to the service and plays its current index, or
                        // 0 without a list.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                        int trackIndex = 0;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);

                        startService(serviceIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case R.id.prev:
                    // While the service plays this playlist it gets the previous action; otherwise
                    // only the local selection moves and the rows are redrawn.
                    if (isPlayingPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) listAdapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) listAdapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggle shuffle setting
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    // SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // for each step.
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
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested keeps a second bind from starting while the first is still connecting.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev540217.app696617.audio.action.START",
                null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

            IntentFilter notificationIntentFilter = new IntentFilter("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED");
            notificationIntentFilter.addAction("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED");
            notificationIntentFilter.addAction("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED");
            notificationIntentFilter.addAction("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED");
            notificationIntentFilter.addAction("com.mivorio.dev540217.app696617.broadcast.ERROR");
            notificationIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // All three receivers are registered here and removed in onStop, so broadcasts
                // reach the screen only while it is started.
                registerReceiver(audioServiceReceiver, notificationIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter notificationIntentFilter = new IntentFilter("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET");
            notificationIntentFilter.addAction("com.mivorio.dev540217.app696617.SetRingtoneService.ERROR");
            notificationIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, notificationIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app696617.Audio218228.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app696617.Audio218228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app696617.Audio218228.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev540217.app696617.Audio218228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev540217.app696617.Audio218228.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The controls are refreshed at once, even before the service connects.
        updateSeekBar(); // Updates play controls
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position is saved each time the activity is paused.
        savePosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Every key written here is read back in onCreate, so the two lists of keys must match.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog shows; otherwise the last value is
        // saved.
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingPermissionRequest", pendingType);
        savedInstanceState.putInt("PendingPermissionArg", pendingPosition);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Reconstruct playlist
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio218228_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio218228_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheCheckTask != null) {
            // A running cache check is cancelled so it cannot redraw the stopped screen.
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Unbinding also covers a bind that was requested but not yet connected, since bindService
        // already registered the connection.
        if (serviceBound || bindRequested) {
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
        }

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

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;

        seekBar = null;

        // Progress is stopped and the deferred flag cleared.
        stopProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running track info fetch is cancelled and the item and service references are dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls' background unchanged, but the text color is still
        // applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // A text color of -1 makes applyTheme read the color from the toolbar theme.
        applyTheme(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dispatches on the group id set in onCreateTrackContextMenu, with the track position taken from the
     * item id. Every known group returns true, even when its flag is off, so super only sees
     * unknown groups or an id of -1.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex;

        // This identifies the contextual menu item clicked by the user.
        trackIndex = item.getItemId();

        // This identifies the context menu that the user clicked.
        int groupId = item.getGroupId();

        // An item id of -1 skips the switch and goes to super.
        if (trackIndex != -1) {
            switch (groupId) {
                case 1: // Ringtone
                    if (ringtoneAllowed) {
                        // The write-settings permission comes first; without it the request waits
                        // in pendingType/pendingPosition until the settings screen returns.
                        if (canWriteSettings()) {
                            setSoundFor(READ_EXTERNAL_STORAGE_RINGTONE, trackIndex);
                        }
                        else {
                            requestWriteSettings(READ_EXTERNAL_STORAGE_RINGTONE, trackIndex);
                        }
                    }
                    return true;

                case 2: // Notification
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundFor(READ_EXTERNAL_STORAGE_NOTIFICATION_SOUND, trackIndex);
                        }
                        else {
                            requestWriteSettings(READ_EXTERNAL_STORAGE_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    return true;

                case 3: // Alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundFor(READ_EXTERNAL_STORAGE_ALARM_SOUND, trackIndex);
                        }
                        else {
                            requestWriteSettings(READ_EXTERNAL_STORAGE_ALARM_SOUND, trackIndex);
                        }
                    }
                    return true;

                case 4: // Share
                    if (shareAllowed) {
                        Intent intent = null;
                        AudioItem track = null;

                        if (playlist != null) {
                            // An out-of-range index leaves the track null, which shows the "could
                            // not get selected item" toast.
                            track = playlist.getItem(trackIndex);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (track != null) {
                            String message = "";

                            if (track != null) {
                                message = buildListeningText(track);
                            }

                            // An empty message falls back to the app name, as the toolbar share
                            // does.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ResourceUtils.getAppName(this, defaultLabelRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else if (playlist != null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) startActivity(intent);
                    }

                    return true;

                case 6: // Show Track Info
                    if (playlist != null) {
                        AudioItem item2 = null;
                        item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            trackInfoItem = item2;
                            // The fetch itself starts in onPrepareDialog for dialog 3, which reads
                            // trackInfoItem.
                            showDialog(3); // Show progress & attempt to get track info
                        }
                    }
                    return true;

                case 11: // Play item now (start downloading if necessary).

                    if (playlist != null) {
                        AudioItem cacheAudioItem = playlist.getItem(trackIndex);
                        // Only downloadable, non-live items are fetched; true as the third
                        // argument goes with AUTOPLAY true in the intent used when the cache
                        // service is not bound.
                        if (cacheAudioItem != null && cacheAudioItem.isDownloadable() && !cacheAudioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheAudioItem.uri, false, true);
                            }
                            else {
                                // Without a bound cache service the request is sent as an intent,
                                // which starts the service if needed.
                                Intent intent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", cacheAudioItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    return true;

                case 12: // Download item

                    if (playlist != null) {
                        AudioItem cacheAudioItem = playlist.getItem(trackIndex);
                        if (cacheAudioItem != null && cacheAudioItem.isDownloadable() && !cacheAudioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheAudioItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", cacheAudioItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    return true;

                case 13: // Cancel item download

                    // Cancelling needs a bound cache service; there is no intent fallback here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cacheAudioItem = playlist.getItem(trackIndex);
                        if (cacheAudioItem != null) {
                            audioCacheService.cancelDownload(cacheAudioItem.uri);
                        }
                    }

                    return true;

                case 14: // Play audio item now

                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case 15: // Play stream item now

                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case 16: // Pause item (audio or stream)

                    // Pause applies only when the row is the current track of the playlist the
                    // service is playing.
                    if (audioService != null &&
                            playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    return true;

                case 17: // Stop item (audio or stream)

                    if (audioService != null &&
                        playlist != null &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    return true;

                case 18: // Start over (audio or stream)

                    if (audioService != null &&
                            playlist != null) {

                        boolean changed = false;

                        // For the current playing track the service seeks to 0 and the cached
                        // progress is reset; for other rows only the cached progress is reset,
                        // which needs the cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {

                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                changed = true;
                            }
                        }

                        // Rows are redrawn only when something was reset.
                        if (changed) {
                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                            if (listAdapter != null) listAdapter.notifyDataSetChanged();
                        }
                    }
                    return true;

                case 19: // Delete item

                    if (playlist != null) {
                        AudioItem cacheAudioItem = playlist.getItem(trackIndex);
                        if (cacheAudioItem != null) {
                            // Deletion goes through the bound cache service, or through a DELETE
                            // intent when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(cacheAudioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", cacheAudioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    return true;
            }
        }

        // Ids not handled above are passed to super.
        return super.onContextItemSelected(item);
    }
    // endregion

    // region Track metadata
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a fetch has started, and it is saved as
     * a Parcelable so recreation can start it again.
     */
    AudioItem trackInfoItem;
    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * The running fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Marked volatile, so a write made on one thread is visible to reads on another.
     */
    volatile String lastBad7Html;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheCheckTask cacheCheckTask;

    /**
     * New track info text is shown from its start, as showTrackInfo does.
     */
    static void refreshTrackInfoText(Audio218228 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Drops a built track info dialog, so the next showDialog builds its views with the current
     * fields.
     */
    static void updateTrackInfoViews(Audio218228 owner) {
        owner.removeDialog(2);
    }

    /**
     * A null info, or the identical TrackInfo2.empty() instance, gives just the item title and an
     * empty server block. Otherwise the name is added after two line separators, for example
     * "Radio" + sep + sep + "Hits". Artist, album and year are always blanked, so their sections
     * stay hidden.
     */
    private void populateTrackInfo(AudioItem item, TrackInfo2 info) {
        if (info != null && info != TrackInfo2.empty()) {
            // The platform line separator is used, so the text breaks as the device expects.
            String crlf = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // Any non-zero online value shows the online status; the lines that follow add
            // listener counts and bitrate.
            trackInfoShoutcast = (info.online != 0 ?
                getString(R.string.metadata_status_online) :
                getString(R.string.metadata_status_offline));
            trackInfoShoutcast += crlf + getString(R.string.metadata_current_listeners,
                info.currentListeners, info.uniqueListeners);
            trackInfoShoutcast += crlf + getString(R.string.metadata_peak_listeners,
                info.peakListeners);
            trackInfoShoutcast += crlf + getString(R.string.metadata_max_listeners,
                info.maxListeners);
            trackInfoShoutcast += crlf + getString(R.string.metadata_bitrate,
                info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the playlist item in both branches.
        trackInfoDescription = item.description;
    }

    void showTrackInfo(
        final AudioItem item,
        final TrackInfo2 info) {

        // The fetch is over, so the task and item are cleared before the dialog work is posted.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Posting on the handler puts the dialog changes on the main thread, whichever thread
            // called this.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next fetch builds
                    // a fresh one.
                    removeDialog(3); // Dismiss progress

                    populateTrackInfo(item, info);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2); // Show track info

                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    boolean showingTrackInfo;

    private boolean differsFromLastBadHtml(String string) {
        // True for a non-null string that differs from lastBad7Html; a null URI gives false, so
        // such a live item shows empty info at once.
        return (string != null && !string.equals(lastBad7Html));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Context context = this;

        Dialog dialog;

        // Dialogs built here are cached by id until removeDialog; their content is set in
        // onPrepareDialog, which runs on every show.
        switch (id) {
            case 2: // Track Info
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog clears the flag, so a later save and restore
                                // will not reopen it.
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

            case 3: // Get track info
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Only a running fetch is cancelled; it also drops trackInfoItem
                                // so a restore does not fetch again.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );

                dialog = progressDialog;

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;

        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // Show Track Info

                // Without the flag the cached dialog keeps its old content.
                if (!showingTrackInfo) break;

                View layout = trackInfoView;
                if (layout != null) {
                    TextView textView;

                    textView = (TextView) layout.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each do-while(false) block scopes its own locals; a section whose value is
                    // empty has its heading, line and text hidden.
                    do {
                        View heading = layout.findViewById(R.id.artist_heading);
                        View line = layout.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView) layout.findViewById(R.id.artist_text);
                        if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                        } else {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        }
                    } while (false);

                    do {
                        View heading = layout.findViewById(R.id.album_heading);
                        View line = layout.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView) layout.findViewById(R.id.album_text);
                        if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                        } else {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        }
                    } while (false);

                    do {
                        View heading = layout.findViewById(R.id.year_heading);
                        View line = layout.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView) layout.findViewById(R.id.year_text);
                        if (trackInfoYear == null || trackInfoYear.length() == 0) {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                        } else {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        }
                    } while (false);

                    do {
                        View heading = layout.findViewById(R.id.shoutcast_heading);
                        View line = layout.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView) layout.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                        } else {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        }
                    } while (false);

                    do {

                        View heading = layout.findViewById(R.id.description_heading);
                        View line = layout.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView) layout.findViewById(R.id.description_text);

                        if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (descriptionTextView != null)
                                descriptionTextView.setVisibility(View.GONE);
                        } else {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                // The saved scroll is applied after layout by posting it, and only
                                // when a description is shown.
                                final ScrollView scrollView = (ScrollView) layout.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    } while (false);

                }
                break;

            case 3: // Show Progress
                // Picks the fetch by source. Live sources use ShoutcastInfoTask, unless the URI equals
                // lastBad7Html, in which case empty info is shown right away. Assets use
                // AssetInfoTask, and everything else uses FileMetadataTask. Each path stores its
                // task in trackInfoTask so the dialog's cancel handler can stop it.
                final AudioItem pendingItem = trackInfoItem;
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        if (differsFromLastBadHtml(pendingItem.uri)) {
                            // Set again before the fetch starts so an instance save still records
                            // the pending item.
                            this.trackInfoItem = pendingItem;
                            ItemCallbacks.LoadListener cb = new ItemCallbacks.LoadListener() {
                                @Override
                                public void onLoaded(TrackInfo2 info) {
                                    showTrackInfo(pendingItem, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Codes -3 and -1 keep the url in lastBad7Html; other codes are ignored.
                                    if (code == -3 || code == -1) {
                                        lastBad7Html = url;
                                    }
                                }
                            };

                            ShoutcastInfoTask callbacks = new ShoutcastInfoTask(cb);
                            trackInfoTask = callbacks;
                            // The live fetch receives the item URI.
                            callbacks.execute(new String[]{pendingItem.uri});
                        }
                        else {
                            showTrackInfo(pendingItem, TrackInfo2.empty());
                        }
                    }
                    else {
                        this.trackInfoItem = pendingItem;
                        // Non-live items report their result through this listener, which holds
                        // this activity and the item.
                        TrackInfoCallback cb = new Audio218228TrackInfoLoadedListener(this, pendingItem);

                        if (pendingItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(cb);
                            trackInfoTask = assetTask;

                            try {
                                String uri = pendingItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty folder is joined with "/", so folder "music" and URI
                                // "a.mp3" open "music/a.mp3"; otherwise the URI is used as the
                                // asset path.
                                String filename = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            }
                            catch (IOException ioException) {
                                // If the asset cannot be opened the fetch is dropped and empty
                                // info is shown, so the progress dialog does not stay up.
                                ioException.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(pendingItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            FileMetadataTask fileTask = new FileMetadataTask(cb);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{pendingItem.uri});
                        }
                    }
                }
                else if (handler != null) {
                    // With no pending item only the progress dialog is removed.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }
    // endregion
}
