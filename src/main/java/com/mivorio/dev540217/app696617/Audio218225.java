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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

import com.mivorio.dev540217.app696617.Playlist.RepeatMode;
import com.mivorio.dev540217.app696617.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the listener for the transport and mode buttons and for PlaylistAdapter's row taps and
 * long-presses, so every user action on the list or the controls lands in this class.
 */
public class Audio218225 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener
{
    private static boolean firstLaunch = true;
    /**
     * Reassigned from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tint for the transport buttons and the time labels; applyToolbarColors replaces it from the
     * toolbar theme or a palette swatch before the controls are first drawn.
     */
    private int accentColor = -536870913;
    /**
     * Dimmer tint for the shuffle and repeat indicators in their off state, derived from
     * accentColor in applyToolbarColors.
     */
    private int toolbarAccentColor = -536870913;
    private int toolbarColor;
    /**
     * Set only in onServiceConnected and cleared in onDestroy; the binding is asynchronous, so
     * code running before the connection sees null and must skip service work.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; playTrackAt
     * and onStart read it to avoid a second bind.
     */
    private boolean serviceBound = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PendingCacheTask cacheInfo;
    private AudioServiceReceiver audioReceiver;
    /**
     * These four flags decide both which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them; ringtone, notification and alarm start disabled, share
     * starts enabled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheSyncTask cacheTask;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item stays and is pinned as an
     * icon, or is removed.
     */
    private boolean shareActionEnabled = true;
    /**
     * Visibility the next blink tick applies to the current time label; each tick flips it.
     */
    private boolean blinkVisible = false;
    private boolean retainingInstance;
    /**
     * Each tick flips the elapsed-time label between visible and invisible. The receiver starts
     * the timer for the Preparing, Playing and Stopped states; Paused stops it and forces the
     * label visible, so a paused position stays readable.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
                // Flipping after applying makes consecutive ticks alternate: a tick that hides the
                // label is followed by one that shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shared by every instance because it is static; isParentReachable asks it whether the
     * "material" parent can be navigated to.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Looks the label up once and caches it; when the layout has no such view the text is silently
     * not set. onStop does not clear this cache, unlike the title and seek bar caches.
     */
    private void setCurrentTimeText(String timeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Always yields "audio_event", because the literal is lower-cased before the suffix is added.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Positions below zero, such as RecyclerView's NO_POSITION of -1 for a row being removed, are
     * ignored so no play request goes out for them.
     */
    @Override
    public final void onTrackClick(int position)
    {
        if (position >= 0)
        {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The menu entries use the action constant as group id and the playlist position as item id;
     * onContextItemSelected reads both back to know what to do and to which track.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // An invalid position leaves the menu empty, so no entry can refer to a missing track.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            // Only a real item gets the track info entry and its title as header; a null item
            // falls back to a generic header.
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio, since a device without telephony
            // cannot ring.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(MENU_ITEM_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(MENU_ITEM_SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(MENU_ITEM_SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

	@Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		// Resolved from resources each call, so it follows the current locale.
		return getString(R.string.Audio218225_activity_title);
	}

	/**
	 * Asks the playlist manager service to write the current playlist to the same JSON file that
	 * loading and expanding use.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(ACTION_SAVE_PLAYLIST,
				null, this, Audio218225_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218225_playlist.json");
        // The playlist is parked in the manager's static slot before the intent is sent, so the
        // service finds it when the SAVE action arrives.
        Audio218225_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Re-reads the seek bar every call because onStop drops the cached one. The bar is usable only
	 * while the service is playing this screen's playlist; otherwise it is disabled and left as
	 * is.
	 */
	private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The service's duration becomes the bar's maximum, so bar progress and
                    // service position share one unit.
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is only refreshed while the cached title view is unset;
                    // playTrackAt and onStop clear that cache so the now-playing text is re-read
                    // after they run.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none yet, shown as 0:00 with the
                    // thumb at the start.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // Read again so the label shows the same value the service reports after the
                    // position query.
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
                        // Starts the once-a-second progress chain; progressUpdater keeps reposting
                        // itself only while the service is still playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call, so only one ever reacts
                // to drags.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic progress updates from broadcasts and the updater pass
                        // fromUser as false and must not seek the service back.
                        if (fromUser && audioService != null)
                        {
                            // If the service switched to another playlist since the listener was
                            // installed, dragging only moves the label and does not seek that
                            // other track.
                            if (isPlayingCurrentPlaylist())
                            {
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
                // Keeps the play/pause pair in step with the service whenever the bar is
                // refreshed.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared navigation helper with the "material" key.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activities are listed in a string array resource rather than in
        // code.
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected void onUserLeaveHint() {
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
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A color of -1 means no swatch was found, so the controls strip keeps its background; the
     * accent is applied either way, with -1 meaning the theme's default text color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor)
    {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout llayout = (LinearLayout)findViewById(R.id.music_controls);
            if (llayout != null)
            {
                llayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Remembers which sound type and which track the request is for, because the outcome may
     * arrive later in the rationale dialog, in onRequestPermissionsResult or via onActivityResult.
     * When write access is already granted, it runs the action at once and clears the pending
     * pair.
     */
    private void handleStoragePermission(int request, int arg)
    {
        pendingPermissionRequest = request;
        pendingPermissionArg = arg;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pending code rather than the parameter, so the
                                // request answered in onRequestPermissionsResult matches what was
                                // recorded.
                                ActivityCompat.requestPermissions(Audio218225.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancel);
            } else {
                // Without a rationale the platform prompt appears directly, and its answer comes
                // back to onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
            }
        }
        else
        {
            // Request codes map to sound types; for example, request 2 with arg 5 calls
            // setAsSound(5, TYPE_NOTIFICATION). Any other code does nothing but clear the pending
            // pair.
            switch (request) {
                case 1:
                    setAsSound(arg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(arg, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionArg = -1;
        }
    }

	/**
	 * Gives the localised name used in the failure toasts of setAsSound. Only the three
	 * RingtoneManager types are accepted; any other value throws IllegalArgumentException, so
	 * callers must pass one of them.
	 */
	private String getSoundTypeName(int type)
    {
        String typeName;
        switch (type)
        {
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
	 * Reports no telephony only when a TelephonyManager exists and says PHONE_TYPE_NONE; a missing
	 * manager is treated as having telephony.
	 */
	private boolean hasTelephony()
    {
        final TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            return false;
        }
        return true;
    }

	/**
	 * Checks in order that external storage is mounted, that a playlist and a valid item exist,
	 * that the item is not a live stream, and that ringtones have telephony. Each failed check
	 * shows a long toast and stops; only when all pass is SetRingtoneService started with the
	 * item, the playlist folder and the sound type.
	 */
	private void setAsSound(int itemId, int soundType)
    {
        // The literal matches Environment.MEDIA_MOUNTED, the state in which the storage can be
        // read and written.
        boolean canAccessExternalStorage = ("mounted".equals(Environment.getExternalStorageState()));
        if (!canAccessExternalStorage)
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
        else
        {
            if (playlist != null)
            {
                AudioItem item = null;
                // An out-of-range index leaves item null, which leads to the could-not-get-item
                // toast instead of an exception.
                if (playlist.isValidIndex(itemId))
                {
                    item = playlist.getItem(itemId);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The folder travels with the item because asset tracks are stored under
                        // it, as the asset path building in onPrepareDialog also shows.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runtime write-settings permission exists only from API 23 (M); older releases grant it at
     * install, so true is returned for them.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the pending request, then asks the user to confirm before opening the system screen
     * that grants write-settings to this package. The outcome returns in onActivityResult under
     * request code 50, which continues with handleStoragePermission using the stored pair.
     */
    private void requestWriteSettingsPermission(int request, int arg)
    {
        pendingPermissionRequest = request;
        pendingPermissionArg = arg;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI must name this app so the settings screen opens on its
                        // own toggle.
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app696617"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancel);
    }

    /**
     * Reuses one Toast so quick repeated taps replace the shown text instead of queuing a toast
     * per tap; null or empty text shows nothing.
     */
    private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
            if (toast == null)
            {
			    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
			if (toast != null) {
                toast.setText(text);
                toast.show();
            }
		}
	}
	
	/**
	 * OFF shows the plain repeat icon in the dim toolbar tint, ONE_TRACK the repeat-one icon in
	 * the accent, and ALL_TRACKS the plain icon in the accent, so the icon alone tells one from
	 * all and the tint tells on from off.
	 */
	private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			Drawable repeatIcon;
			switch (mode)
			{
			case OFF:
                repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				indicator.setImageDrawable(repeatIcon);
                indicator.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
                repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
				indicator.setImageDrawable(repeatIcon);
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
                repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                indicator.setImageDrawable(repeatIcon);
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                // This SRC_IN filter replaces the one set just above, so ALL_TRACKS ends up tinted
                // with accentColor.
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                indicator.setImageDrawable(repeatIcon);
                indicator.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, redraws the indicator and stores the
	 * mode name. commit writes synchronously, so the next getRepeatMode reads the new value. The
	 * menu path passes null and shows no toast; the button path passes a message.
	 */
	private void setRepeatMode(RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFKEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * SHUFFLE only retints whatever icon is already shown, while SEQUENTIAL and unknown modes also
	 * reset the icon before dimming it.
	 */
	private void updateShuffleIndicator(ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			Drawable shuffleIcon;
			switch (mode)
			{
			case SHUFFLE:
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
				indicator.setImageDrawable(shuffleIcon);
                indicator.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The local playlist is reshuffled on every SHUFFLE call, even when shuffle is already on. The
	 * service's playlist is shuffled only when hasSameOrder reports false against this one, or
	 * when no local playlist exists.
	 */
	private void setShuffleMode(ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
        // The service may hold its own Playlist instance, so the mode is written there separately
        // from the local copy.
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
			{
                boolean shuffleNeeded = true;
                if (playlist != null)
                {
                    shuffleNeeded = !servicePlaylist.hasSameOrder(playlist);
                }
                if (shuffleNeeded)
                {
                    servicePlaylist.shuffle();
                }
			}
		}
		updateShuffleIndicator(mode);
		// Stored under the same key getShuffleMode reads, so the toggle in onClick sees the new
		// value on the next tap.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFKEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Pause is shown only when playback is running and it is this screen's playlist; otherwise
	 * play is shown. For example, if the service is playing another screen's playlist, this screen
	 * still offers play.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
        boolean playVisible = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playVisible)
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playVisible)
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
	 * False when either the service or the playlist is missing; otherwise the playlist's own
	 * isSamePlaylist decides whether the service holds the same list.
	 */
	private boolean isPlayingCurrentPlaylist()
    {
        return !(audioService == null || playlist == null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * statusText is kept even when the view is missing, because it is saved across recreation and
     * compared with the no_track text by the receiver.
     */
    private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

    /**
     * Passed to ResourceUtils.getAppName when share text falls back to the app name.
     */
    int artColorIndex = -1;

	/**
	 * Adds any non-empty artist, album and year to the title in parentheses, separated by commas.
	 * For example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)".
	 * Streams add a space and the URL. Without a title the URL alone is used, or "" when that is
	 * missing too. A non-empty result goes through the listening_to format.
	 */
	private String buildListeningText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            text = item.title;
            if (text != null && text.length() > 0)
            {
                boolean showArtist = false;
                boolean showAlbum = false;
                boolean showYear = false;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                if (artist != null && artist.length() > 0)
                {
                    showArtist = true;
                }
                if (album != null && album.length() > 0)
                {
                    showAlbum = true;
                }
                if (year != null && year.length() > 0)
                {
                    showYear = true;
                }
                if (showArtist || showAlbum || showYear)
                {
                    text += " (";
                    if (showArtist)
                    {
                        text += artist;
                        if (showAlbum)
                        {
                            text += ", " + album;
                        }
                        if (showYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else
                    {
                        if (showAlbum)
                        {
                            text += album;
                            if (showYear)
                            {
                                text += ", " + year;
                            }
                        }
                        else
                        {
                            if (showYear)
                            {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }
                // The URI is appended only for items that opt in through showsUri, after a space
                // when text already exists.
                if (item.showsUri())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else
            {
                // With no title the URI stands alone; a null or empty URI leaves text empty, so
                // the method returns "" instead of a bare listening_to phrase.
                text = item.uri;
                if (text == null || text.length() <= 0)
                {
                    text = "";
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

	/**
	 * A file counts only when the cache service is bound, the URL is non-empty and the file at the
	 * path the service computes exists on disk.
	 */
	private boolean hasCachedFile(String url)
    {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Parks an empty playlist shell, carrying the fixed id, the stored modes and this class name,
     * in the manager's static slot, then asks the manager to fill it from the four track resource
     * arrays and save the result. The reply arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver, which also collapses the spinner shown here.
     */
    private void expandPlaylist()
	{
		Intent intent = new Intent(Audio218225.ACTION_EXPAND_PLAYLIST,
				null, getApplicationContext(), Audio218225_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // This id is what isSamePlaylist compares, so it must stay equal to the one used in
        // onCreate for service and screen to recognise the same list.
        expander.id = "Audio218225/playlist_696617_540217_218225";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio218225_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218225_track_files);
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218225_track_titles);
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218225_track_descriptions);
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218225_track_types);
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218225_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
        showRefreshAction();
	}

    /**
     * The refresh item exists only after onCreateOptionsMenu; until then the request is remembered
     * in progressWhenReady and replayed when the menu is built.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.expandActionView();
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a menu built later does not start a spinner for a
     * finished job.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.collapseActionView();
        }
        progressWhenReady = false;
    }

    /**
     * The manager reads the saved JSON file only when it is younger than maxAgeMS and answers
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMS)
    {
        Intent intent = new Intent(Audio218225.ACTION_LOAD_PLAYLIST,
                null, this, Audio218225_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218225_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * The first call creates the adapter with this activity as click and context menu listener;
     * later calls only swap the playlist into the existing adapter. It then restores the list
     * scroll saved by savePlaylistState.
     */
    private void refreshPlaylistList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio218225);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// getPreferences is this activity's private file, separate from the PREFS_NAME file
			// that holds the shuffle and repeat modes.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }
			// A pending refresh auto-starts the first track only when the service is stopped, or
			// paused on a different playlist, so a paused track of this same list is not
			// restarted; the flag is consumed either way.
			if (pendingRefresh && playlist != null && audioService != null)
			{
                boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying))
                {
                    playTrackAt(0);
                }
                pendingRefresh = false;
			}
		}
	}
	
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The stored preference wins and defaults to OFF when absent. valueOf never yields null, since
     * it throws on an unknown name, so the playlist, service and OFF fallbacks below are reached
     * only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode redundancyMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            String name = prefs.getString(PREFKEY_REPEAT_MODE, RepeatMode.OFF.name());
            redundancyMode = RepeatMode.valueOf(name);
        }
        if (redundancyMode == null)
        {
            if (playlist != null)
            {
                redundancyMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                redundancyMode = audioService.getRepeatMode();
            }
            else
            {
                redundancyMode = RepeatMode.OFF;
            }
        }
        return redundancyMode;
    }

    /**
     * Same lookup as getRepeatMode but for shuffle: the preference defaults to SEQUENTIAL, and the
     * later fallbacks apply only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(Audio218225.PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            String name = prefs.getString(PREFKEY_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

	/**
	 * Stores the first fully visible row so refreshPlaylistList can scroll back to it; -1, meaning
	 * no row is fully visible, is stored as 0. Nothing is written before the layout manager
	 * exists.
	 */
	private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * Null until the options menu is built, and stays null when refresh is not needed, so
     * showRefreshAction and hideRefreshAction must check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * When set, refreshPlaylistList or onServiceConnected starts track 0; both consume it.
     */
    private boolean pendingRefresh;
	/**
	 * Carries a spinner request made before the menu existed; saved and restored with the instance
	 * state.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set only for playlists the
	 * manager can expand.
	 */
	private boolean refreshNeeded;
    private boolean playlistExpandable;
    /**
     * True while the track info dialog should be up; saved across recreation and cleared by its OK
     * button or cancel.
     */
    boolean showingTrackInfo;
	/**
	 * After onServiceConnected finds the same list in the service, this points at the service's
	 * own instance, so index and state changes made on either side are shared.
	 */
	private Playlist playlist;
    
    /**
     * Public because other code may read the same mode preferences; holds PREFKEY_PLAYLIST_MODE
     * for shuffle and PREFKEY_REPEAT_MODE for repeat.
     */
    public static final String PREFS_NAME = "com.mivorio.dev540217.app696617.AudioActivity";
    private static final String PREFKEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFKEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * These values are used as context menu group ids, so they must be distinct from each other;
     * the item id is taken by the playlist position.
     */
    private static final int MENU_ITEM_SET_AS_RINGTONE = 1;
    private static final int MENU_ITEM_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int MENU_ITEM_SET_AS_ALARM_SOUND = 3;
    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_TRACK_INFO = 6;
    private static final int MENU_ITEM_CACHE = 11;
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_STOP_CACHING = 13;
    private static final int MENU_ITEM_PLAY_NOW = 14;
    private static final int MENU_ITEM_PLAY = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_REWIND = 18;
    private static final int MENU_ITEM_DELETE_FROM_CACHE = 19;

    /**
     * Returned with the system write-settings screen's result to onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * These codes are also the keys handleStoragePermission and onRequestPermissionsResult switch
     * on to pick ringtone, notification or alarm.
     */
    private static final int REQUEST_CODE_SET_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND_PERMISSION = 3;
    /**
     * -1 means no request is pending; a real value is kept until the request completes, is
     * declined or is cancelled.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionArg = -1;

    /**
     * The PlaylistManager service tells the three jobs apart by these action strings.
     */
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev540217.app696617.Audio218225.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev540217.app696617.Audio218225.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev540217.app696617.Audio218225.PlaylistManager.action.LOAD";
	
	/**
	 * Blanks every track info field, so nothing of the previous track remains.
	 */
	static void clearTrackInfo(Audio218225 owner)
	{
		owner.trackInfoTitle = "";
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = "";
	}

	/**
	 * New track info text is shown from its start, as showTrackInfo does.
	 */
	static void refreshTrackInfoText(Audio218225 owner)
	{
		owner.trackInfoScrollY = 0;
	}

	/**
	 * Drops a built track info dialog, so the next showDialog builds it with the current fields.
	 */
	static void prepareTrackInfoDialog(Audio218225 owner)
	{
		owner.removeDialog(DIALOG_TYPE_TRACK_INFO);
	}

	/**
	 * Called when the stream metadata lookup finishes. It clears the lookup fields at once, then
	 * posts to the main thread to close the progress dialog, fill the dialog fields from the
	 * station item and the fetched info, and show the track info dialog, whose onPrepareDialog
	 * copies the fields into views.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	    if (handler != null)
	    {
	        handler.post(new Runnable() 
	        {
                @Override
                public void run() {
                    removeDialog(Audio218225.DIALOG_TYPE_GETTING_TRACK_INFO);
                    // Uses the platform's line separator so the title and statistics blocks break
                    // lines as the system expects.
                    String line = System.getProperty("line.separator");
                    if (trackInfo != null && trackInfo != TrackInfo2.empty())
                    {
                        // A known song is placed under the station title after a blank line; for
                        // example, station "Radio" and song "Tune" give "Radio", an empty line,
                        // then "Tune".
                        if (trackInfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + line + line + trackInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = "";
                        // Any non-zero online value counts as online.
                        if (trackInfo.online != 0)
                        {
                            trackInfoShoutcast += getString(R.string.metadata_status_online) + line;
                        }
                        else
                        {
                            trackInfoShoutcast += getString(R.string.metadata_status_offline) + line;
                        }
                        // Each statistic sits on its own line, and the bitrate line is last with
                        // no trailing separator.
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                trackInfo.uniqueListeners) + line;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + line;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + line;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream metadata has no artist, album or year, so these are blanked to hide
                    // their sections and drop values from an earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Audio218225.DIALOG_TYPE_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
	    }
	}
	
	/**
	 * True for any non-null URL other than lastBadHtml, the last stream URL whose metadata lookup
	 * failed with code -3 or -1. onPrepareDialog uses it to skip a new network lookup for that
	 * same URL and show the basic info at once.
	 */
	private boolean hasNewHtml(String url)
	{
		boolean hasHtml = false;
        hasHtml = (url != null && !url.equals(lastBadHtml));
		return hasHtml;
	}
	
	/**
	 * The lookup in flight; the progress dialog's cancel and onDestroy cancel it, and each
	 * completion path clears it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Dialog ids for Activity's managed dialogs; 3 is the progress dialog that starts a lookup, 2
	 * the info dialog that shows the result.
	 */
	private static final int DIALOG_TYPE_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TYPE_TRACK_INFO = 2;
    /**
     * Inflated in onCreateDialog and kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;
	/**
	 * The track info fields are filled by a lookup and copied into the dialog by onPrepareDialog;
	 * they are saved and restored so the dialog can be shown again after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description, reapplied after the text is set; new results
     * reset it to 0.
     */
    int trackInfoScrollY;
	/**
	 * Item whose info is being looked up. It is set before the progress dialog is shown because
	 * onPrepareDialog reads it there to start the lookup, and it is saved across recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * volatile makes a write from the lookup's error callback, whatever thread it runs on, visible
	 * to the next hasNewHtml check.
	 */
	volatile String lastBadHtml;
    /**
     * Mirrors the title line; saved so the title can be restored before the service reconnects.
     */
    private String statusText;
    /**
     * True from the start of a bind until onStop. It stops onStart from binding twice while a
     * connection is pending and tells onStop that an unbind is owed even if the connection never
     * arrived.
     */
    private boolean serviceStarting = false;

	/**
	 * The group id chosen in onCreateTrackContextMenu selects the action and the item id is the
	 * playlist index. An item id of -1 or an unknown group leaves processed false, so the
	 * superclass handles the item.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean processed = false;
		int playlistIndex = item.getItemId();
		if (playlistIndex != -1)
		{
            switch (item.getGroupId()) {
                // Only records the item and shows the progress dialog; the lookup itself starts in
                // onPrepareDialog for that dialog, so the dialog is up before any result can
                // arrive.
                case MENU_ITEM_TRACK_INFO:
                {
                    processed = true;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(playlistIndex);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            pendingTrackInfoItem = trackItem;
                            showDialog(DIALOG_TYPE_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case MENU_ITEM_PLAY_NOW:
                case MENU_ITEM_PLAY:
                {
                    processed = true;
                    playTrackAt(playlistIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause goes out only when the long-pressed row is the service's current track
                // within this same playlist; any other row does nothing.
                case MENU_ITEM_PAUSE:
                {
                    processed = true;
                    boolean stopped = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(playlistIndex)) {
                                stopped = true;
                            }
                        }
                    }
                    if (stopped) {
                        // startIndex and auto-start are reset before each command so the service
                        // does not jump to another track on its own when it handles it.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, Audio218225.this, audioService.getClass());
                        startService(intent);
					}
                    break;
                }
                case MENU_ITEM_STOP:
                {
                    processed = true;
                    boolean stopped = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(playlistIndex)) {
                                stopped = true;
                            }
                        }
                    }
                    if (stopped) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, Audio218225.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // On the playing track this seeks the service to 0 and clears its cached progress;
                // on any other track it only clears cached progress. Either change redraws the
                // list so the row's progress display updates.
                case MENU_ITEM_REWIND:
                {
                    processed = true;
                    if (audioService != null && playlist != null) {
                        boolean updated;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(playlistIndex), 0);
                            }
                            updated = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(playlistIndex), 0);
                            updated = true;
                        }
                        else {
                            updated = false;
                        }
                        if (updated) {
                            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // The write-settings grant (API 23 and later) is obtained first, then storage
                // permission, then setAsSound runs; each step that needs the user resumes the
                // chain from its own callback.
                case MENU_ITEM_SET_AS_RINGTONE:
                {
                    processed = true;
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            handleStoragePermission(REQUEST_CODE_SET_RINGTONE_PERMISSION, playlistIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE_PERMISSION, playlistIndex);
                        }
                    }
                    break;
                }
                case MENU_ITEM_SET_AS_NOTIFICATION_SOUND:
                {
                    processed = true;
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            handleStoragePermission(REQUEST_CODE_SET_NOTIFICATION_SOUND_PERMISSION, playlistIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND_PERMISSION, playlistIndex);
                        }
                    }
                    break;
                }
                case MENU_ITEM_SET_AS_ALARM_SOUND:
                {
                    processed = true;
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            handleStoragePermission(REQUEST_CODE_SET_ALARM_SOUND_PERMISSION, playlistIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND_PERMISSION, playlistIndex);
                        }
                    }
                    break;
                }
                // The share text comes from buildListeningText; an item yielding no text is shared
                // as the listening_to phrase with the app name instead.
                case MENU_ITEM_SHARE: {
                    processed = true;
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(playlistIndex);
                            if (trackItem != null) {
                                String text = buildListeningText(trackItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ResourceUtils.getAppName(this, artColorIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                }
                // Caching and downloading differ only in the flag: the cache entry passes true
                // both as the last download argument and as the AUTOPLAY extra, the download entry
                // passes false in both. Without a bound cache service, an intent starts it with
                // the same request.
                case MENU_ITEM_CACHE:
                {
                    processed = true;
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(playlistIndex);
                        // Live streams and items that are not downloadable are skipped, since they
                        // cannot be saved to a file.
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item1.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
				}
                case MENU_ITEM_DOWNLOAD:
                {
                    processed = true;
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(playlistIndex);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item1.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Works with or without a bound cache service; unbound, the DELETE action is sent
                // through an intent.
                case MENU_ITEM_DELETE_FROM_CACHE: {
                    processed = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Stopping a download needs the bound service; with no binding this entry does
                // nothing.
                case Audio218225.MENU_ITEM_STOP_CACHING:
                    processed = true;
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
            }
		}
		if (!processed) {
			processed = super.onContextItemSelected(item);
		}
		return processed;
	}
	
	/**
	 * Activity's managed dialogs call this once per id and reuse the result until removeDialog;
	 * the clear and prepare helpers rely on that to force a rebuild.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) 
        {
			case DIALOG_TYPE_TRACK_INFO: 
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Clearing the flag on OK or cancel keeps onSaveInstanceState from
                            // recording a dialog the user has closed.
                            showingTrackInfo = false;
                        }
                    })
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
					})
					.create();
                break;
            }
			case DIALOG_TYPE_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
                {	
                    @Override
                    public void onCancel(DialogInterface dialog1) 
                    {
                        // Cancelling the progress dialog also cancels the lookup and drops the
                        // dialog, so a late result finds no pending item.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(Audio218225.DIALOG_TYPE_GETTING_TRACK_INFO);
                        }
                        
                    }
                });
                break;
            }
    	    default:
    		{
                dialog = super.onCreateDialog(id);
            }
	    }
		return dialog;
	}
	
	/**
	 * Runs on every showDialog, so each display of the progress dialog starts a fresh lookup and
	 * each display of the info dialog copies the current fields into its views.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id) 
        {
			case DIALOG_TYPE_TRACK_INFO:
            {
                // Each section's heading, rule and text are shown or hidden together, according to
                // whether its field is non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View heading;
                    View line;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the no-title string rather than a blank
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    heading = (View) trackInfoView.findViewById(R.id.artist_heading);
                    line = (View) trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    heading = (View) trackInfoView.findViewById(R.id.album_heading);
                    line = (View) trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    heading = (View) trackInfoView.findViewById(R.id.year_heading);
                    line = (View) trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    heading = (View) trackInfoView.findViewById(R.id.description_heading);
                    line = (View) trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling earlier would be clamped to the old content height.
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
                break;
            }
			case DIALOG_TYPE_GETTING_TRACK_INFO:
            {
                // Streams go to a metadata fetch unless their URL already failed; asset tracks are
                // read from their asset file descriptor; every other track is read from its URI.
                // Each path ends in showTrackInfo or the callback below, which show the info
                // dialog.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String url = item.uri;
                        if (hasNewHtml(url)) {
                            pendingTrackInfoItem = item;
							ItemCallbacks.LoadListener listener = new ItemCallbacks.LoadListener()
							{
								@Override
								public void onLoaded(TrackInfo2 trackInfo2)
								{
									// Success goes through showTrackInfo, which handles clearing
									// state and posting to the main thread.
									showTrackInfo(item, trackInfo2);
								}

								@Override
								public void onError(String url, int code)
								{
									// Only codes -3 and -1 keep the url in lastBadHtml.
									if (code == -3 || code == -1)
									{
										lastBadHtml = url;
									}
								}
							};

							ShoutcastInfoTask infoTask = new ShoutcastInfoTask(listener);
							trackInfoTask = infoTask;
							infoTask.execute(item.uri);
                        } else {
                            // A URL that already failed skips the network and shows the item's own
                            // title and description.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
						// Builds the file-metadata result on the main thread. For example, track
						// number 3 and title "Intro" give "3. Intro"; a track number of 0 adds no
						// prefix, and a missing title becomes the no-title string.
						TrackInfoCallback listener = new TrackInfoCallback()
						{
							@Override
							public void onTrackInfo(final TrackInfo trackInfo)
							{
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(Audio218225.DIALOG_TYPE_GETTING_TRACK_INFO);
											// All four fields are reset before filling, so values
											// of an earlier track never survive into this one.
											trackInfoTitle = "";
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											if (trackInfo != null)
											{
												if (trackInfo.title != null && trackInfo.title.length() > 0)
												{
													trackInfoTitle = trackInfo.title;
													if (trackInfo.trackNumber != 0)
													{
														int trackNumber = trackInfo.trackNumber;
														trackInfoTitle = Integer.toString(trackNumber) + ". " + trackInfoTitle;
													}
												}
												else
												{
													trackInfoTitle = getString(R.string.track_has_no_title);
												}
												if (trackInfo.artist != null && trackInfo.artist.length() > 0)
												{
													trackInfoArtist = trackInfo.artist;
												}
												if (trackInfo.album != null && trackInfo.album.length() > 0)
												{
													trackInfoAlbum = trackInfo.album;
												}
												if (trackInfo.year != null && trackInfo.year.length() > 0)
												{
													trackInfoYear = trackInfo.year;
												}
											}
											else
											{
												trackInfoTitle = getString(R.string.track_has_no_title);
											}
											showingTrackInfo = true;
											showDialog(Audio218225.DIALOG_TYPE_TRACK_INFO);
										}
									});
								}
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							trackInfoTask = assetInfoTask;
							try {
								String path = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Asset tracks live under the playlist folder; folder "music" and
								// URI "a.mp3" open "music/a.mp3", while a null or empty folder
								// opens the URI as is.
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								AssetFileDescriptor fd = getAssets().openFd(path);
								assetInfoTask.execute(fd);
							}
							catch (IOException e1) {
								e1.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_TYPE_GETTING_TRACK_INFO);
										}
									});
								}
							}
						}
						else {
							FileMetadataTask infoTask = new FileMetadataTask(listener);
							trackInfoTask = infoTask;
							infoTask.execute(item.uri);
						}
                    }
                }
                else
                {
                    // With no pending item there is nothing to look up, so the progress dialog is
                    // closed right away.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_TYPE_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
	    }
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * Every broadcast is ignored unless the service is playing this screen's playlist, so playback
	 * started elsewhere does not repaint these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist())
            {
                if ("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED".equals(action))
                {
                    String statecode = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.STATE");
					intent.getIntExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name an AudioService.PlayerState constant; valueOf
                    // throws for anything else, including a missing extra.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(statecode);
                    switch (state) {
                        // Preparing shows the pause button and a blinking 0:00 before any position
                        // exists.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // updateSeekBar re-reads duration and position and restarts the
                        // once-a-second updates.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null)
                            {
                                blinkTimer.stop();
                            }
                            if (currentTimeView != null)
                            {
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // The seek bar is looked up again because onStop drops the cached one.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

							if (blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is blanked after a stop unless it already shows the
							// no_track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
                            break;
                    }
					// The rows show playback state, so the whole list is redrawn after any state
					// change.
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
                }
                else if ("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Position updates are skipped until a seek bar is cached, which updateSeekBar
                    // or the Stopped case provides.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev540217.app696617.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Empty text becomes the no_track string. While the service is stopped, new
                    // text is replaced by "" unless the title already shows no_track; for example,
                    // after a stop with statusText "Song", an incoming "Song" clears the title.
                    String message = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.NOW_PLAYING_TEXT");
					if (message == null || message.length() == 0) {
						message = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							message = "";
						}
					}
					setTrackTitle(message);
                }
                else if ("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev540217.app696617.broadcast.ERROR".equals(action))
                {
                    // Errors reuse the title line, and a null message leaves the current title.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev540217.app696617.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * Brings cache entries in line with the playlist and the service off the main thread. The
	 * activity field must be set before execute because doInBackground dereferences it without a
	 * check. It returns whether any entry changed, and onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio218225 activity;
		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean updated = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// With caching enabled, a complete entry keeps its flag only while its file still
				// exists; with caching disabled, every complete entry is reset to incomplete.
				boolean deleteUnused = CacheSettings.isCachingEnabled();
				boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean sameAsService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem current;
					if (sameAsService) {
						current = activity.audioService.getCurrentItem();
					}
					else {
						// When the service plays another list, an empty item stands in so no row
						// matches as current.
						current = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						// Checked per item so cancellation from onStop ends the loop early.
						if (this.isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.matches(current);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.complete) {
									boolean localFileKept = false;
									if (deleteUnused) {
										localFileKept = activity.hasCachedFile(url);
									}
									if (!localFileKept) {
										activity.audioCacheService.setComplete(url, false);
										updated = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are resumed only when auto-download is on, and
								// never for live streams or items that cannot be downloaded.
								if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri,
												false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {
									// An entry still marked playing or streaming is stopped unless
									// it is the service's current track of this list.
									if (!sameAsService || !isCurrent) {
										activity.audioCacheService.setStatus(url,
												CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The current track's entry takes the service's live state: streaming
							// or playing while it plays, paused while paused.
							if (sameAsService && isCurrent)
							{
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
								{
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else {
					// Without the service only the completeness check runs, since no playback
					// state is known.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (this.isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.complete) {
									boolean localFileKept = false;
									if (deleteUnused) {
										localFileKept = activity.hasCachedFile(url);
									}
									if (!localFileKept) {
										activity.audioCacheService.setComplete(url, false);
										updated = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(updated);
		}

		@Override
		protected void onPostExecute(Boolean updated) {
			// A cancelled task leaves the list alone even if it changed entries.
			if (!this.isCancelled() && updated.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Moves the playlist cursor, fetches the row's item from the adapter and, when the service is
	 * bound, hands it this playlist and sends a play intent with TRACK_INDEX. Without a bound
	 * service only the cursor moves.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem)adapter.getItem(position);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", position);
				startService(intent);
				// Dropping the cached title view lets updateSeekBar read the now-playing text
				// again.
				trackTitleView = null;
				// When the bind is not done yet, the same intent is used to bind; updateSeekBar
				// then runs from onServiceConnected.
				if (!serviceBound) {
					serviceStarting = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

    /**
     * Created with the activity on the main thread, so runnables posted to it from lookup
     * callbacks touch views on that thread.
     */
    private final Handler handler = new Handler();
	/**
	 * Copies the service position into the bar and label once a second, and stops rescheduling
	 * itself as soon as the service is no longer playing.
	 */
	private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * The display rotation when the activity was created; -1 until read.
     */
    private int rotation = -1;

    /**
     * Builds the controls and the list, restores saved fields, then picks the playlist source. If
     * the manager is idle, an expandable playlist is loaded from its saved file and a plain one is
     * built from resources right away; if the manager is busy, its broadcast will deliver the
     * playlist later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio218225_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which keeps the id given in the inflated layout instead of
            // overriding it.
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null)
		{
            // These keys must match the ones written in onSaveInstanceState, including the
            // spelling LastBad7Html.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
            pendingPermissionArg = savedInstanceState.getInt("PendingPermissionArg", -1);
        }
		// Recreation never carries over a pending auto-start.
		this.pendingRefresh = false;

		if (!Audio218225_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio218225_track_types, R.array.Audio218225_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// One day is 24 × 60 × 60 × 1000 = 86,400,000 ms; a saved playlist older than that
				// is not used.
				long maxAgeMS = 24 * 60 * 60 * 1000;
				// a restored track info request forces a fresh load
				if (showingTrackInfo || pendingTrackInfoItem != null)
				{
					maxAgeMS = 0;
				}
				startPlaylistLoad(maxAgeMS);
			}
			else
			{
                // A playlist that needs no expanding is built from the four resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio218225/playlist_696617_540217_218225";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                        R.array.Audio218225_track_files, R.array.Audio218225_track_titles,
                        R.array.Audio218225_track_descriptions, R.array.Audio218225_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistList();
			}
		}
		else {
            // After recreation the saved expandable and refresh flags are kept; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio218225_track_types, R.array.Audio218225_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The spinner appears only for an expand in progress, not for a load or save.
            if (Audio218225_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text colors until a palette swatch arrives in
        // onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    /**
     * With -1 the accent becomes the toolbar theme's primary text color, otherwise the given
     * color; the indicator tint is the theme's secondary color derived from it. When the theme
     * attribute resolves to 0, the accent keeps its old value and the indicator tint equals it.
     */
    private void applyToolbarColors(int accentColor)
    {
        if (accentColor == -1)
        {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                Context themeStyle = ThemeUtils.getThemedContext(this, theme);
                this.accentColor = ThemeUtils.getPrimaryTextColor(themeStyle);
            }
        }
        else
        {
            this.accentColor = accentColor;
        }
        toolbarAccentColor = this.accentColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            Context themeStyle = ThemeUtils.getThemedContext(this, theme);
            toolbarAccentColor = ThemeUtils.getSecondaryTextColor(themeStyle, this.accentColor);
        }
        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.accentColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            // Shuffle and repeat start in the dim tint; updateShuffleIndicator and
            // updateRepeatIndicator switch them to the accent when their mode is on.
            imageView.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * On return to an expandable playlist, the manager's last status decides the action: EXPANDED
     * runs a new expand, SAVED reloads with a one-day age limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio218225_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMS = 24 * 60 * 60 * 1000;
                startPlaylistLoad(maxAgeMS);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play gives the service this playlist and starts at the playlist's current index, or 0
     * without a playlist. Pause and stop just send the matching service action.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Audio218225.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio218225.this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.prev)
            {
                // While the service plays this list, the service moves to the previous track;
                // otherwise only the local cursor moves and the list is redrawn to show it.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, Audio218225.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Same split as previous: the service advances when it plays this list, else the
                // local cursor advances as a manual step.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, Audio218225.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The stored preference, not the playlist, decides the current mode, so the toggle
                // flips whatever was last saved.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF, and a
                // toast names the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * A grant runs setAsSound for the stored track; a denial or an empty result array does
     * nothing. The pending pair is cleared afterwards in every case, including codes handed to the
     * superclass.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode,
					String[] permissions, int[] grantResults) {
		switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_SET_NOTIFICATION_SOUND_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_SET_ALARM_SOUND_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
		}
		
		pendingPermissionRequest = -1;
		pendingPermissionArg = -1;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button argument; cancel by
	 * back or outside tap goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener)
    {
		new android.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
    }

	/**
	 * Returning from the write-settings screen continues the chain with the storage check if the
	 * grant was given, and drops the pending request if it was not.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        switch (requestCode)
        {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
            {
                if (canWriteSettings())
                {
                    // Both values must still be set, because the dialog's negative button or
                    // cancel may already have cleared them.
                    if (pendingPermissionRequest != -1 && pendingPermissionArg != -1) {
                        handleStoragePermission(pendingPermissionRequest, pendingPermissionArg);
                    }
                }
                else
                {
                    pendingPermissionRequest = -1;
                    pendingPermissionArg = -1;
                }
                break;
            }
        }
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * The refresh item stays only for expandable playlists, and a spinner requested before the
     * menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
		else
		{
			menu.removeItem(R.id.share);
		}
		// refreshMenuItem is taken from this menu so showRefreshAction and hideRefreshAction act
		// on the current menu instance.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
        {
            refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;
        switch (item.getItemId())
        {
            // Prefers the service's now-playing text and URI, but ignores the no_track
            // placeholder; with no track in the service it falls back to the playlist's current
            // item. If both yield nothing, the app name is used.
            case R.id.share:
            {
                processed = true;
                String text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUri())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
				if (text.length() == 0) {
					text = getString(R.string.listening_to, ResourceUtils.getAppName(this, artColorIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            case R.id.stop:
            {
                processed = true;
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio218225.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
			case R.id.refresh:
            {
                processed = true;
                // Scroll position is saved first because the expand will replace the list
                // contents.
                savePlaylistState();

				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
                break;
            }
            // processed stays false for the shuffle items, so super.onOptionsItemSelected also
            // sees them.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat items act only when a playlist exists; otherwise they fall through to the
                // superclass.
                if (playlist != null)
                {
                    processed = true;
                    setRepeatMode(RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    processed = true;
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    processed = true;
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.goto_current_track:
                processed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
        }

        if (!processed)
        {
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens; unknown
     * repeat modes check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem submenu = menu.findItem(R.id.shuffle_mode);
        if (submenu != null)
        {
            SubMenu sub = submenu.getSubMenu();
            if (sub != null)
            {
                MenuItem subitem;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int modeId = R.id.shuffle_mode_on;
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                {
                    modeId = R.id.shuffle_mode_off;
                }
                subitem = sub.findItem(modeId);
                if (subitem != null)
                {
                    subitem.setChecked(true);
                }
            }
        }
        submenu = menu.findItem(R.id.repeat_mode);
        if (submenu != null)
        {
            SubMenu sub = submenu.getSubMenu();
            if (sub != null)
            {
                MenuItem subitem;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int modeId;
                switch (repeatMode)
                {
                    case OFF:
                    default:
						modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
                        break;
                }
                subitem = sub.findItem(modeId);
                if (subitem != null)
                {
                    subitem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated with retained state; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read only while it is showing; otherwise no offset is written
     * and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view;
            view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingPermissionRequest", pendingPermissionRequest);
        outState.putInt("PendingPermissionArg", pendingPermissionArg);
    }

    /**
     * Binds AudioService with BIND_AUTO_CREATE so it runs while bound, and registers the three
     * receivers only if not already registered; onStop unregisters them. updateSeekBar runs before
     * the connection arrives, so it usually leaves the bar disabled until onServiceConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.mivorio.dev540217.app696617.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696617.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                this.registerReceiver(audioReceiver, filter);
            }
        }
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev540217.app696617.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				this.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696617.Audio218225.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218225.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218225.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                this.registerReceiver(playlistReceiver, filter);
            }
        }
		updateSeekBar();
    }

	/**
	 * On connection it syncs both sides: an empty service playlist receives this one, while a
	 * service holding the same list makes this screen adopt the service's instance and hand it to
	 * the adapter.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// Resuming onto a paused service stops the blink so the paused time stays visible.
			if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null)
                {
                    blinkTimer.stop();
                }
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A null or empty service playlist is replaced with ours, but without
				// auto-starting playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					} // else leave the listener's idea of the playlist alone
				}
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	/**
	 * Once connected, the cache service is asked to open this screen's cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.requestCache(CACHE_NAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheInfo = null;
		}
	};
	
	/**
	 * Names the cache file passed to requestCache; it is distinct per screen.
	 */
	private static final String CACHE_NAME = "Audio218225_cache.dat";
	
	/**
	 * LOADED and EXPANDED adopt the manager's playlist with the stored modes, merge it into the
	 * service and redraw the list. NOT_LOADED starts an expand, and ERROR collapses the spinner
	 * only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app696617.Audio218225.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The decision is made against the old playlist, before it is replaced: the
                // service is updated only when it had none or held the same list.
                boolean serviceUpdate = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist))
                    {
                        serviceUpdate = true;
                    }
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio218225_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylists(playlist);
                    refreshPlaylistList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
					// A freshly loaded playlist is written back at once; expanded results are
					// saved by the manager itself, as requested by the expand intent.
					savePlaylist();
                    if (serviceUpdate)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.stop();
                            }
                        }
                    }
                }
            }
			else if ("com.mivorio.dev540217.app696617.Audio218225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
			else if ("com.mivorio.dev540217.app696617.Audio218225.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
                boolean serviceUpdate = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist))
                    {
                        serviceUpdate = true;
                    }
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio218225_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylists(playlist);
                    refreshPlaylistList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceUpdate)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner collapses even if no playlist was delivered.
                hideRefreshAction();
			}
            else if ("com.mivorio.dev540217.app696617.Audio218225.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing we need to do
            }
            else if ("com.mivorio.dev540217.app696617.Audio218225.PlaylistManager.broadcast.ERROR".equals(action))
			{
                String playlistStatusName = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
		}
	}
	
	@Override
	protected void onResume()
    {
		super.onResume();
	}
	
	@Override
	protected void onPause()
    {
		super.onPause();
        // Saves the scroll position on every pause, so refreshPlaylistList can return to it after
        // recreation.
        savePlaylistState();
        retainingInstance = false;
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved on leaving, but not while the manager is already saving
		// or expanding.
		if (this.playlistExpandable)
		{
			if (!Audio218225_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds when a bind is pending as well as when it is connected, because bindService was
		// called in both cases.
		if (serviceBound || serviceStarting)
		{
			this.unbindService(serviceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioReceiver != null)
		{
			this.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			this.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistReceiver != null)
        {
            this.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
		
		// The cached views are dropped so the next updateSeekBar and the Stopped case look them up
		// again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}
	
	@Override
	protected void onDestroy()
	{
		// The track info lookup is cancelled only here, not in onStop, so a lookup started before
		// leaving can still finish while the activity is stopped.
		super.onDestroy();
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
	}

	/**
	 * Called right after the field playlist was set to newPlaylist. If the service holds the same
	 * list under another instance, the service's current track is located in the new list, and the
	 * player state is copied over; a service holding some other list is left alone. Otherwise the
	 * new list is handed to the service with startIndex 0.
	 */
	private void mergePlaylists(Playlist newPlaylist)
	{
		if (newPlaylist != null && audioService != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.checkState();
                if (!currentPlaylist.equals(playlist))
                {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service playlist's own index is kept when it still points at the item
                    // the service is playing; otherwise the item is searched in the new list.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // need to switch over.
                    if (currentIndex == -1
                            || !AudioItem.isSameTrack(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                // When the item has no exact match it is found by URI; for
                                // example, a re-expanded list whose entry for "a.mp3" has a new
                                // title still matches on the URI.
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // A miss leaves the new list's own cursor unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's state so the rows show whether the track is playing, paused
                // or stopped.
                newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

}
