package com.mivorio.dev540217.app696617;

import android.Manifest;
import android.app.AlertDialog;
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
 * Acts as the click listener for the control buttons and as the adapter's track-click and
 * context-menu listener, which is why refreshPlaylistAdapter passes this three times when it
 * creates the PlaylistAdapter.
 */
public class Audio218244 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Subclass for receiving audio service broadcasts
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts only when the bound service is playing this activity's playlist; other broadcasts
         * are dropped so that playback of a different playlist does not move these controls. State
         * changes update the seek bar, times, title, buttons and blinking, position updates move
         * the bar, and now-playing text and error broadcasts replace the title.
         */
        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();

            // If a playlist is playing, handle playlist events, otherwise ignore
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = i.getStringExtra("com.mivorio.dev540217.app696617.extra.STATE");
                    i.getIntExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);

                    // The state extra must carry a PlayerState constant name: valueOf throws
                    // NullPointerException when the extra is missing and IllegalArgumentException
                    // for an unknown name, and nothing here catches either.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                    switch (state) {
                        case Stopped:
                            // seekBar is nulled in onStop and only re-found by syncPlayerUi, so it
                            // may be null here and is looked up again before being reset to zero.
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updateControlButtons(false);
                            // Blinking while paused may have left the time hidden, so the Stopped,
                            // Preparing and Playing states stop the timer and make the time
                            // visible again.
                            if (blinkRunnableHolder != null && currentTimeView != null) {
                                blinkRunnableHolder.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared on stop unless it already shows the no_track
                            // text, which is kept as the idle message.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;

                        // Preparing shows the upcoming track's text and the pause button, and
                        // resets progress to 0:00 before playback starts reporting positions.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControlButtons(true);
                            if (blinkRunnableHolder != null && currentTimeView != null) {
                                blinkRunnableHolder.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        // syncPlayerUi reads duration and position from the service and, while
                        // playing, schedules the one-second progressUpdater.
                        case Playing:
                            syncPlayerUi();
                            updateControlButtons(true);

                            if (blinkRunnableHolder != null && currentTimeView != null) {
                                blinkRunnableHolder.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Pause shows the play button again and starts blinking the current time
                        // until another state stops the timer.
                        case Paused:
                            updateControlButtons(false);
                            if (blinkRunnableHolder != null)
                                blinkRunnableHolder.start();
                            break;

                        default:
                            break;
                    }
                    // recyclerView is dereferenced without a null check; it is assigned in
                    // onCreate, which runs before onStart registers this receiver. Redrawing the
                    // list lets rows reflect the new player state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED".equals(action)) {
                    // The reported seek position becomes both the bar progress and the formatted
                    // current time text.
                    if (seekBar != null) {
                        int position = i.getIntExtra("com.mivorio.dev540217.app696617.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = i.getStringExtra("com.mivorio.dev540217.app696617.extra.NOW_PLAYING_TEXT");

                    // Example: an empty or missing text shows the no_track string. A real title
                    // that arrives while the service reports Stopped, and while something other
                    // than no_track is on screen, is replaced by an empty string, matching the
                    // clearing done for the Stopped state above.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        // Clear the text if the player has stopped and a status other than "no track" is shown
                        if (audioService != null &&
                                audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev540217.app696617.broadcast.ERROR".equals(action)) {
                    // A non-null error message takes the title's place; a missing message leaves
                    // the title as it is.
                    String message = i.getStringExtra("com.mivorio.dev540217.app696617.extra.ERROR_MESSAGE");
                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Subclass for receiving ringtone service broadcasts
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();

            if ("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev540217.app696617.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Subclass for receiving audio cache service broadcasts
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
        }
    }

    /**
     * Asynchronous task to check cached items to see if
     * they may be invalid
     */
    final class CacheCheckTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Activity whose playlist, services and list the task reads. It is dereferenced without a
         * check in doInBackground and onPostExecute, so it has to be assigned before execute.
         */
        Audio218244 activity;

        /**
         * Runs on a background thread and reconciles each playlist entry's cache record with
         * reality: completeness against the file on disk, queued entries against the auto-download
         * setting, and the playing, streaming or paused status against what the audio service is
         * doing. It reads activity fields directly and returns whether any record changed, so
         * onPostExecute knows whether to redraw.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changesMade = false;
            boolean hasPlaylist = activity.playlist != null;
            AudioCacheService audioCacheService = activity.audioCacheService;

            // See if we have a playlist to process
            if (hasPlaylist && audioCacheService != null) {
                // With caching disabled, deleteFiles is false, so every record marked complete is
                // demoted below; with caching enabled, only records whose file is missing are
                // demoted.
                boolean deleteFiles = CacheSettings.isCachingEnabled();
                boolean startQueued = CacheSettings.isAutoDownloadEnabled();
                String uriString;
                CacheItem cacheItem;

                // See if we're playing a playlist so we know which item to process
                if (activity.audioService != null) {
                    // The service's current item only counts when the service holds this same
                    // playlist; otherwise AudioItem.empty() is the value each entry's matches() is
                    // compared with.
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    AudioItem playingItem = playingPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    boolean matchesPlaying;
                    CacheItem.CacheState state;

                    int count = activity.playlist.size();
                    // The loop tests isCancelled() on every step, so the cancel(true) in onStop
                    // ends it between items rather than after the whole list.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            uriString = item.uri;
                            matchesPlaying = item.matches(playingItem);

                            // See if this URI has a cache item
                            if (audioCacheService.hasItem(uriString)) {
                                cacheItem = audioCacheService.getItem(uriString);

                                // Validate item state
                                if (cacheItem.complete
                                        && !(deleteFiles && Audio218244.isCachedFile(activity, uriString))) {
                                    // Example: a record marked complete whose file no longer
                                    // exists at audioCacheService.getFilePath(uri), or any
                                    // complete record while caching is off, is set incomplete and
                                    // the change is flagged.
                                    audioCacheService.setComplete(uriString, false);
                                    changesMade = true;
                                }

                                state = cacheItem.state;
                                // Queued records are started only when auto-download is on and the
                                // item is downloadable and not a live stream, using the same
                                // download(uri, false, false) call as the queue-download menu
                                // action.
                                if (startQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Make sure item being played is marked as such
                                    if (!playingPlaylist || !matchesPlaying) {
                                        audioCacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                                        changesMade = true;
                                    }
                                }
                            }

                            // See if we're playing this item
                            if (playingPlaylist && matchesPlaying) {
                                // Is the item playing?
                                if (activity.audioService.isPlaying()) {
                                    // If still loading, mark the item as streaming
                                    if (activity.audioService.isStreaming()) {
                                        // The matching item's status then follows the service:
                                        // STREAMING while still loading, PLAYING once playing
                                        // without streaming, and PAUSED when paused. A stopped
                                        // service leaves the status as it is.
                                        audioCacheService.setStatus(uriString, CacheItem.CacheState.STREAMING);
                                        changesMade = true;
                                    } else { // Mark item as playing
                                        audioCacheService.setStatus(uriString, CacheItem.CacheState.PLAYING);
                                        changesMade = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    // Mark the item as paused
                                    audioCacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
                                    changesMade = true;
                                }
                            }
                        }
                    }
                } else { // No audio service
                    // Without a bound audio service there is no playing item to reconcile, so only
                    // the completeness check runs.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            uriString = item.uri;
                            // See if this URI has a cache item
                            if (audioCacheService.hasItem(uriString)) {
                                cacheItem = audioCacheService.getItem(uriString);

                                // Validate item state
                                if (cacheItem.complete
                                        && !(deleteFiles && Audio218244.isCachedFile(activity, uriString))) {
                                    audioCacheService.setComplete(uriString, false);
                                    changesMade = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed so AsyncTask can hand the flag to onPostExecute on the UI thread.
            return new Boolean(changesMade);
        }

        /**
         * Handles cancelled task
         */
        @Override
        protected void onCancelled() {
        }

        /**
         * Refreshes the list on the UI thread if anything changed
         */
        @Override
        protected void onPostExecute(Boolean changesMade) {
            // The list is redrawn only when the task finished without being cancelled and changed
            // at least one cache record.
            if (!isCancelled() && changesMade && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds string for sending to other apps describing a track
     * @param item
     */
    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (artist, album, year)" leaving out empty parts, appends the URI when
        // item.showsUri() is true, and wraps the result in the listening_to string. Example: title
        // Intro with artist Band and no album or year gives "Intro (Band)"; with only album Live
        // it gives "Intro (Live)". An item without a title uses its URI alone.
        String text = "";

        if (item != null) {
            // Build basic text
            if (item.title != null && item.title.length() > 0) {
                text = item.title;

                boolean haveArtist = false;
                boolean haveAlbum = false;
                boolean haveYear = false;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                if (artist != null && artist.length() > 0)
                    haveArtist = true;
                if (album != null && album.length() > 0)
                    haveAlbum = true;
                if (year != null && year.length() > 0)
                    haveYear = true;

                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum)
                            text += (", " + album);
                        if (haveYear)
                            text += (", " + year);
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear)
                            text += (", " + year);
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }

                // Add the URI onto the end, if we have it
                if (item.showsUri()) {
                    if (text.length() > 0) // Make sure there's a space between the text and the URI
                        text += " ";
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        // Returning an empty string instead of a formatted listening_to text is what lets the
        // share handlers detect "nothing to say" with length() == 0 and use their generic text.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Applies a new color theme
     * @param toolbarSwatch Color to use, or -1 to derive it from the toolbar theme
     */
    private void applyColorTheme(int toolbarSwatch) {
        // A swatch of -1 asks for the toolbar theme's primary text color. If the theme attribute
        // resolves to 0, normalColor keeps its current value, which on first use is its field
        // initializer.
        if (toolbarSwatch == -1) {
            int swatchId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (swatchId != 0) {
                normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, swatchId));
            }
        } else {
            normalColor = toolbarSwatch;
        }

        // Grab accent color
        accentColor = normalColor;
        // The accent starts equal to normalColor and is replaced by the theme's secondary text
        // color when the toolbar theme resolves, with normalColor passed as the second argument of
        // that lookup.
        int swatchId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (swatchId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, swatchId), normalColor);
        }

        // Play, pause, previous, next and the time and title texts take normalColor, and the
        // shuffle and repeat indicators take accentColor. updateShuffleIndicator and
        // updateRepeatIndicator later retint an indicator to normalColor while its mode is active.
        // Each view is looked up by id and skipped if the layout lacks it.
        ImageView playImageView = (ImageView) findViewById(R.id.play);

        if (playImageView != null) {
            playImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);

        if (pauseImageView != null) {
            pauseImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(normalColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(normalColor);

        ImageView imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null)
            textView.setTextColor(normalColor);
    }

    /**
     * Hands a track of the current playlist to the ringtone service so it is set
     * as a system sound
     * @param index Position in list
     * @param type Type of sound to set, based on {@link RingtoneManager#TYPE_NOTIFICATION},
     * {@link RingtoneManager#TYPE_RINGTONE}, and {@link RingtoneManager#TYPE_ALARM}
     */
    private void setAsSound(int index, int type) {
        // The checks run in order and each failure ends in a toast: external storage must be
        // mounted, a playlist must exist, the index must be valid, live streams are refused, and a
        // ringtone needs phone service. Only then are the item, the playlist folder and the
        // RingtoneManager type handed to SetRingtoneService. type must be one of the three
        // RingtoneManager constants, because getSoundTypeName throws for anything else on the
        // toast paths.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);

                if (item != null) {
                    // See if this item is a stream and we're trying to set it as the ringtone
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        // See if we're trying to set a ringtone on a phone with no phone service
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Set the sound setting in a service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks whether the app needs the WRITE_EXTERNAL_STORAGE runtime
     * permission or not
     */
    private void requestStoragePermission(int command, int index) {
        // Stores the command (1 ringtone, 2 notification, 3 alarm) and the track index in
        // pendingPermissionRequest and pendingPermissionType first, because the answer arrives
        // later in onRequestPermissionsResult, which takes the index from pendingPermissionType.
        // When the permission is already held, setAsSound runs at once and both fields are
        // cleared.
        boolean handled = false;
        pendingPermissionRequest = command;
        pendingPermissionType = index;

        // When a rationale is due, the request waits for the confirm dialog's OK button; otherwise
        // it is requested straight away, with the command itself as the request code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK requests the permission with pendingPermissionRequest as the
                                // request code, so cases 1 to 3 of onRequestPermissionsResult map
                                // it back to a sound type. Cancel and dismissal clear the stash so
                                // that a later result cannot act on it.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio218244.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });

                // Marks the request as handed to the dialog, so the direct request below is
                // skipped.
                handled = true;
            }

            // No explanation needed, we can request the permission.
            if (!handled)
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    command);
        } else {
            // Permission already granted, set the sound
            switch (command) {
                // A command other than 1, 2 or 3 sets no sound, but the stash is still cleared
                // below.
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    private static boolean firstRun = true;

    /**
     * Static, so one NavigationHelper is shared by every instance of this activity;
     * isParentReachable queries it.
     */
    private static MivorioActivity.NavigationHelper sharedState = new MivorioActivity.NavigationHelper();

    /**
     * Playlist shown by this activity.
     * Required by RecyclerView adapter
     */
    private Playlist playlist;

    /**
     * Pending cache task, cleared when the cache service disconnects
     */
    private PendingCacheTask pendingCacheTask;

    /**
     * Audio service bound to this activity
     * Required by RecyclerView adapter
     */
    private AudioService audioService;

    /**
     * Audio cache service bound to this activity
     * Required by RecyclerView adapter
     */
    private AudioCacheService audioCacheService;

    /**
     * Task checking cached items, cancelled in onStop()
     */
    private CacheCheckTask cacheCheckTask;

    // Toolbar color
    private int toolbarSwatch;

    // Normal color for the player controls
    private int normalColor = -536870913;

    // Color for the shuffle and repeat indicators
    private int accentColor = -536870913;

    // Player type (streaming, cache, etc.)
    private PlayerType playerType = PlayerType.STREAM;

    // Flags for attaching to services
    private boolean serviceBound = false;
    /**
     * serviceBinding is set as soon as bindService is requested, before onServiceConnected, so
     * onStart does not bind twice while a connection is pending. onStop unbinds when either flag
     * is set and clears both.
     */
    private boolean serviceBinding = false;
    /**
     * Set when cacheServiceConnection connects and cleared when it disconnects.
     */
    private boolean cacheBound;

    // Which context menu options are offered
    private boolean ringtoneAllowed = false;
    /**
     * Together with ringtoneAllowed and alarmAllowed, these flags gate both adding the menu
     * entries in onCreateTrackContextMenu and acting on them in onContextItemSelected.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * needRefreshAction decides in onCreateOptionsMenu whether the refresh item is kept. Both
     * flags are saved in onSaveInstanceState and restored in onCreate.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource playlist has entries needing expansion. It makes onCreate load
     * through the playlist manager instead of building from resources, makes onStop save the list,
     * and makes onRestart refresh it.
     */
    private boolean playlistExpandable;

    // Toast instance for displaying messages so we don't clog user's screen
    private Toast toast = null;

    // Recycler view to display list of tracks
    protected RecyclerView recyclerView;
    /**
     * Read by saveViewState for the first fully visible row and used by refreshPlaylistAdapter to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    // Service receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * A non-null receiver means it is registered: onStart creates and registers only null ones,
     * and onStop unregisters and nulls them.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Refresh menu item and whether its progress state should start once it exists
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner start requested before onCreateOptionsMenu has provided refreshMenuItem;
     * onCreateOptionsMenu replays it, and it survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    private boolean retainingInstance;

    // Status text
    private String statusText;

    // Seekbar and time indicators
    private SeekBar seekBar;
    /**
     * These views are looked up lazily and cached. onStop nulls trackTitleView and seekBar so they
     * are found again after a restart.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Blink timer
    private boolean blinkOn;

    // Handler for posting UI updates
    private final Handler handler = new Handler();

    /**
     * Display rotation when the activity was created
     */
    private int displayRotation = -1;

    /**
     * Value passed when building the generic "listening to" text
     */
    int listeningToColor = -1;

    /**
     * Request and item stashed while asking for a permission
     */
    private int pendingPermissionRequest = -1;
    /**
     * Both are -1 when nothing is pending; otherwise they hold a sound command from 1 to 3 and the
     * track index. They survive recreation through the saved instance state.
     */
    private int pendingPermissionType = -1;

    // Last Shoutcast URL we had track info for
    volatile String lastBadHtml;

    // Track info display stuff
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * Track whose info lookup is pending. It is saved in onSaveInstanceState so a recreated
     * activity can run the lookup again, and is cleared by showTrackInfo, clearTrackInfo, the
     * progress dialog's cancel, the asset failure path and onDestroy.
     */
    AudioItem pendingTrack;
    private boolean refreshPending;
    /**
     * The running lookup task, kept so that the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info text. It is saved with the instance state, re-applied by
     * onPrepareDialog, and reset to 0 for each new result.
     */
    int trackInfoScrollY;

    /**
     * Callback for managing service connection
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // On connect, the service reference is stored, the player UI is synced, and the activity's
        // playlist is reconciled with the service's. The shuffle and repeat indicators are then
        // redrawn from the saved preferences.
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder carries the service through serviceRef; a binder of another type would
            // make this cast throw.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();

            serviceBound = true;

            // Update player UI to reflect active service player
            syncPlayerUi();

            // If the service holds this playlist paused, blinking resumes as the Paused broadcast
            // would have started it, since that broadcast may have arrived while unbound.
            if (isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused && blinkRunnableHolder != null)
                blinkRunnableHolder.start();

            // See if we have a playlist to check against the audio service's current playlist
            if (playlist != null && audioService != null) {
                // There are three cases. A service with no playlist or an empty one receives this
                // one without auto-starting. A service holding the same playlist supplies its
                // instance, which replaces ours and the adapter's so both share one current index
                // and state. A service playing a different playlist is left alone.
                Playlist currentPlaylist = audioService.getPlaylist();

                // Did we connect a service that's never had a playlist loaded into it?
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // Load the current playlist into the service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                }
                // A refresh that finished before the service connected starts the first track now.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Asks the cache service to load the cache records kept under this activity's own file
            // name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.requestCache("Audio218244_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Clearing pendingCacheTask here keeps a task tied to the lost connection from being
            // carried over.
            pendingCacheTask = null;
        }
    };

    /**
     * Blinks the current time text while paused
     */
    private BlinkTimer blinkRunnableHolder = new BlinkTimer(new Runnable() {
        // Each BlinkTimer tick flips the current time between visible and invisible. The Stopped,
        // Preparing and Playing handlers stop the timer and force the view visible, so the time is
        // not left hidden.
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

    /**
     * Progress updater
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Copies the service position into the seek bar and time text, then reposts itself one
            // second later while the service is still playing, so the updates end once playback
            // stops.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means unavailable: the bar gets -1 and the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * statusText is updated even when the view cannot be found, so onSaveInstanceState still saves
     * the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null )
            trackTitleView.setText(text);
    }

    /**
     * Like setTrackTitle, the view is looked up once and cached, and a missing view makes the call
     * do nothing; setTotalTimeText below works the same way.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Get name of sound type pointed to by passed ID
     * @param soundType Type of sound as defined by {@link RingtoneManager#TYPE_NOTIFICATION},
     *                  {@link RingtoneManager#TYPE_RINGTONE} and {@link RingtoneManager#TYPE_ALARM}
     */
    private String getSoundTypeName(int soundType) {
        // Any value other than the three RingtoneManager types throws IllegalArgumentException, so
        // every caller must pass one of those.
        String soundTypeName;

        switch (soundType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return soundTypeName;
    }

    /**
     * Plays the track at the specified position
     */
    private void playTrackAt(int index) {
        // Makes the index current in the local playlist. Then, only when the adapter has an item
        // there and the service is known, it hands the playlist to the service and starts the
        // service's play action with the index in TRACK_INDEX.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            // Make sure the audio service's playlist and index doesn't get left out of sync
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent i = new Intent(audioService.getPlayAction(), null,
                    Audio218244.this, audioService.getClass());
            i.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", index);
            // The trackTitleView reset that follows matters: syncPlayerUi sets the title from the
            // service only when that field is null, so a title left over from a stream error gets
            // replaced.
            startService(i);

            // Ensure title field gets updated in case they switch tracks after
            // a stream error occurred
            trackTitleView = null;

            // Don't bother binding if service bound already
            if (!serviceBound) {
                // When not yet bound, the same play intent is used to bind, and the UI syncs later
                // in onServiceConnected; when already bound, it syncs immediately.
                serviceBinding = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayerUi();
            }
        }
    }

    /**
     * Get event name for activity to send to Analytics
     * events
     */
    private static String getEventName() {
        // Lower-cases the prefix, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Translates activity string resource to actual string for use with Analytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio218244_activity_title);
        }

    /**
     * Activity type reported to Analytics
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Disallow custom color handling in this activity
     */
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Indicate whether or not this activity is a detail activity
     */
    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Indicate whether the parent activity can be reached
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper, passing this activity and the material key.
        return sharedState.isReachable(this, "material");
    }

    /**
     * Indicate whether toolbar is enabled or not. Enabled in this activity
     */
    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Returns array of Android class names used
     * to locate parent activities
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Set layout for this activity
     */
    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * Handle newly arrived track info for a track
     * @param track
     * @param result
     */
    void showTrackInfo(final AudioItem track, final TrackInfo2 result) {
        // Called when a lookup finishes, possibly off the UI thread. The task and pending track
        // are cleared at once, and all view work is posted to the main handler.
        pendingTrack = null;
        trackInfoTask = null;

        // If we have a handler, use it to make changes in the UI thread
        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 // Closes the progress dialog (id 3) before the result dialog (id
                                 // 2) is shown.
                                 removeDialog(3);

                                 // result is compared by reference with TrackInfo2.empty(), so
                                 // only that exact object counts as no result. With info, the
                                 // title becomes the track title, two line separators and the song
                                 // title, and the status block lists online state, current and
                                 // unique listeners, peak, maximum and bitrate, one per line.
                                 if (result != null && result != TrackInfo2.empty()) {
                                     String lineSeparator = System.getProperty("line.separator");

                                     // Show whatever info we got
                                     if (result.getSongTitle().length() > 0)
                                         trackInfoTitle = track.title + lineSeparator + lineSeparator + result.getSongTitle();
                                     else
                                         trackInfoTitle = track.title;

                                     // Build Shoutcast info string
                                     trackInfoShoutcast = (result.online != 0 ? getString(R.string.metadata_status_online)
                                             : getString(R.string.metadata_status_offline)) + lineSeparator +
                                             getString(R.string.metadata_current_listeners,
                                                     result.currentListeners, result.uniqueListeners) + lineSeparator +
                                             getString(R.string.metadata_peak_listeners,
                                                     result.peakListeners) + lineSeparator +
                                             getString(R.string.metadata_max_listeners,
                                                     result.maxListeners) + lineSeparator +
                                             getString(R.string.metadata_bitrate,
                                                     result.bitrate);
                                 } else {
                                     // Only show title we got from station
                                     trackInfoTitle = track.title;
                                     trackInfoShoutcast = "";
                                 }

                                 // Artist, album and year stay empty for this kind of result, so
                                 // onPrepareDialog hides those sections.
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 trackInfoDescription = track.description;
                                 trackInfoScrollY = 0;

                                 showingTrackInfo = true;
                                 // showingTrackInfo must be set before showDialog(2), because
                                 // onPrepareDialog fills the dialog only while it is true.
                                 showDialog(2);
                                 differsFromLastBad(track.uri);
                             }
                         }
            );
        }
    }

    /**
     * The track-info helpers end the lookup as showTrackInfo does: its task and pending track
     * are cleared, so onSaveInstanceState stops saving a track to look up again.
     */
    void clearTrackInfo() {
        pendingTrack = null;
        trackInfoTask = null;
    }

    /**
     * New track info is shown from its start, as showTrackInfo does.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * The track info dialog is made afresh by the showDialog(2) that follows.
     */
    void refreshTrackInfo() {
        // removeDialog discards the managed dialog, so the next showDialog(2) goes through
        // onCreateDialog again and inflates a fresh trackInfoView.
        removeDialog(2);
    }

    /**
     * Determines if new request was for a different station than the last
     * bad one we had
     * @param uri New URI to check
     * @return true if the URI differs from the last bad one
     */
    private boolean differsFromLastBad(String uri) {
        // A null uri never differs. With no bad URL recorded, lastBadHtml is null and any non-null
        // uri differs.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Checks whether the cached file for the URI exists
     */
    private static boolean isCachedFile(Audio218244 activity, String uriString) {
        // The checks short-circuit left to right, so getFilePath is only asked about a non-empty
        // URI while a cache service is bound; otherwise the file counts as absent.
        return activity.audioCacheService != null && uriString != null && uriString.length() > 0
                && new File(activity.audioCacheService.getFilePath(uriString)).exists();
    }

    /**
     * Shows toast with item's associated text
     */
    private void showToast(String text) {
        // A single Toast is created on first use and reused, so rapid messages replace each other
        // instead of queueing. Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            // Create toast if we need it
            if (toast == null)
                toast = Toast.makeText(Audio218244.this, "", Toast.LENGTH_SHORT);

            // Display toast
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets shuffle/sequential mode on both view and service's playlists, as well as saving value to settings
     * @param shuffleMode
     * @param toastMessage
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The activity's playlist takes the mode and is reshuffled for SHUFFLE. The service's
        // playlist takes the mode too, but is reshuffled only when its order differs from ours.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // A service list that hasSameOrder with the activity's playlist keeps that order,
                // so a shared or matching list is not shuffled a second time.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        // The file name and the keys PLAYLIST_MODE and REPEAT_MODE are the ones getShuffleMode and
        // getRepeatMode read; commit writes synchronously before the toast appears.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Active shuffle tints the icon with normalColor; sequential and any other mode restore the
     * shuffle icon and use accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            // Set image state accordingly
            switch (shuffleMode) {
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
     * Updates repeat mode in playlist and preference settings
     * @param mode Mode to set
     * @param toastMessage Toast message to display to user, or null if none
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Repeat goes to the service through setRepeatMode and to the local playlist's field. The
        // indicator and the preference follow, so the next getRepeatMode returns the new mode.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Off shows the plain repeat icon in accentColor. One track swaps to the repeat-one icon and
     * all tracks keeps the plain icon, both tinted with normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (mode) {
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

    /**
     * Displays yes/no dialog with custom click listener
     * @param text
     * @param clickListener
     * @param cancelListener
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves OK and Cancel and tells them apart through its which
        // argument; cancelListener covers a dismissal without either button.
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows desired control button state
     * @param playing
     */
    private void updateControlButtons(boolean playing) {
        // Example: playing true while the service holds another playlist gives showIt false, so
        // play is shown and pause hidden. Only while this playlist is playing is pause shown
        // instead of play.
        boolean showIt = playing && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        // Play button is hidden while playing
        if (playButton != null) {
            if (showIt)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        // Pause button is shown while playing
        if (pauseButton != null) {
            if (showIt)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Listens for playlist loading broadcasts and processes the
     * passed Playlist instance as needed
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both install the manager's current playlist
            // with the saved modes, sync it into the service and redraw; LOADED also saves it and
            // syncs the player UI. PLAYLIST_NOT_LOADED triggers an expansion instead. EXPANDED and
            // an ERROR_EXPANDING status stop the refresh spinner.
            String action = intent.getAction();

            if ("com.mivorio.dev540217.app696617.Audio218244.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so it asks whether the service has no
                // playlist or holds the one about to be replaced.
                boolean needToSetService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved modes override whatever the loaded list carries, so the preferences
                // stay authoritative.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio218244_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize the playlist with the audio service's playlist, preserving
                    // the track and state
                    syncPlaylists(playlist);

                    // Update the recycler and player to reflect the new list
                    refreshPlaylistAdapter();

                    // Player
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list goes back to the manager to be written to the playlist file.
                    savePlaylist();

                    if (needToSetService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    syncPlayerUi();

                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused &&
                            blinkRunnableHolder != null)
                        blinkRunnableHolder.start();
                }
            } else if ("com.mivorio.dev540217.app696617.Audio218244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app696617.Audio218244.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needToSetService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio218244_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize the playlist with the audio service's playlist, preserving
                    // the track and state
                    syncPlaylists(playlist);

                    // Update the recycler and player to reflect the new list
                    refreshPlaylistAdapter();

                    // Player
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (needToSetService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev540217.app696617.Audio218244.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540217.app696617.Audio218244.PlaylistManager.broadcast.ERROR".equals(action)) {
                String item = intent.getStringExtra(
                        "com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS");

                if (item != null) {
                    // PlaylistStatus.valueOf throws for a name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(item);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the new playlist to the audio service, carrying over the current track
     * and player state from the service's playlist
     */
    private void syncPlaylists(Playlist newPlaylist) {
        // With a service playlist present, an equal playlist skips index mapping, an unrelated one
        // returns without touching the service, and the same playlist in another instance has its
        // current index mapped into the new list. The surviving paths copy the service's player
        // state and hand the new list to the service. Without a service playlist, the new list is
        // handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();

                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Example: the service is on index 3 and its item there is the playing track,
                    // so index 3 is carried over. If the service index is -1 or no longer holds
                    // the playing track, the playing item is searched in the new list, first with
                    // indexOf and then by URI. No match or no playing item leaves -1, which
                    // isValidIndex rejects, keeping the new list's own index.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();

                        if (playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(playingItem.uri);
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Gets the shuffle mode from settings, or default if nothing saved
     * @return User's current settings, or sequential if nothing saved
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // The preference defaults to SEQUENTIAL, so the fallback chain below only runs when
        // getSharedPreferences returns null. A stored name that is not a ShuffleMode constant
        // makes valueOf throw.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            String saved = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(saved);
        }

        // Was there a saved value?
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Gets the repeat mode from settings, or default if nothing saved
     * @return User's current settings, or off if nothing saved
     */
    private Playlist.RepeatMode getRepeatMode() {
        // As in getShuffleMode, the default OFF means the fallbacks only apply without
        // preferences, and an unknown stored name throws.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            String saved = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(saved);
        }

        // Was there a saved value?
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Grab state of view so we can reinstate after config change
     */
    private void saveViewState() {
        // Stores the first fully visible row as listIndex in the activity's own preferences, not
        // the shared mode file, together with the playlist's player state name and current index.
        // A NO_POSITION result of -1 is saved as 0. Nothing is saved when layoutManager is null.
        if (layoutManager != null) {
            // Grab position information
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (currentPosition == RecyclerView.NO_POSITION)
                currentPosition = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);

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
     * Determines if we're playing a playlist or not
     * @return true if the audioService currently exists and is playing the
     * activity's playlist, false if not.
     */
    private boolean isPlayingPlaylist() {
        // True only when both exist and the service's playlist is the same playlist as ours. Most
        // reactions to service events and control presses are gated on this.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Needs Write Settings access on Marshmallow and later
     */
    private boolean canWriteSettings() {
        // Below API level M there is no canWrite check, so writing settings is treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return (Settings.System.canWrite(this));
        return true;
    }

    /**
     * Determines if we can use the phone part
     */
    private boolean hasPhoneService() {
        // A missing TelephonyManager is treated as having phone service; only an explicit
        // PHONE_TYPE_NONE counts as none.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the refresh item in progress state, if the action item exists
     */
    private void startRefreshSpinner() {
        // With the menu item present the spinner starts now; otherwise the request is kept in
        // startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Shows the refresh item not in progress state, if the action item exists
     */
    private void stopRefreshSpinner() {
        // Also drops any deferred start request, so a later menu creation does not restart the
        // spinner.
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar and enables it only while this playlist is loaded in the service. With
     * a track loaded, it sets the bar's maximum to the duration, shows position and total time
     * (0:00 for -1), and schedules progressUpdater when playing. With or without a track, it
     * installs the seek listener and updates the play/pause buttons; otherwise the bar is
     * disabled.
     */
    private void syncPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();

                    seekBar.setMax(duration);

                    // The title is filled from the service only when trackTitleView has been
                    // dropped, as playTrackAt and onStop do.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Show track's current position, if available
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Show total time
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Is the track playing?
                    if (audioService.isPlaying()) {
                        // Then start updating the progress
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Add the seekbar listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags seek the service, and only while it plays this playlist.
                    // setProgress calls from the updater and from broadcasts pass fromUser false,
                    // so they do not feed back into seeks.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only seek when the user moved the bar
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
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

                updateControlButtons(audioService.isPlaying());
            } else {
                // When the service is absent or plays another playlist, the bar is disabled so the
                // user cannot drag it.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Called from PlaylistAdapter when a track is clicked
     * @param position Position clicked
     */
    @Override
    public void onTrackClick(int position) {
        // Make sure we have a valid position
        if (position >= 0) {
            // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Handle context menu creation
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share) and its item id carries the row position, which onContextItemSelected reads back.
        // An invalid position adds nothing, and the sound entries need their allow flags, with the
        // ringtone also needing phone service.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Sound settings
            if (ringtoneAllowed && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            // Share if allowed
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handle context menu item click
     * @param item
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id is the row position set in onCreateTrackContextMenu; -1 and unknown groups
        // go to the superclass. Groups 11 to 19 are dispatched here as well.
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                // Stores the track as pendingTrack and opens the progress dialog; onPrepareDialog
                // for id 3 then starts the lookup.
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            track.type.isLiveStream();
                            pendingTrack = track;
                            showDialog(3);
                        }
                    }
                    break;

                // A sound entry first needs write-settings access and then the storage permission.
                // requestWriteSettingsPermission resumes through onActivityResult, which calls
                // requestStoragePermission with the stashed values.
                case 1: // Ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            requestStoragePermission(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                    }
                    break;

                case 2: // Notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            requestStoragePermission(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                    }
                    break;

                case 3: // Alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            requestStoragePermission(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                    }
                    break;

                // Shares text built by buildNowPlayingText, or the generic listening_to text with
                // the app name when that is empty. A missing playlist or track shows a toast and
                // starts nothing.
                case 4: // Share
                    if (shareAllowed) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String text = buildNowPlayingText(track);

                                // If there's no text, build generic text
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, ResourceUtils.getAppName(this, listeningToColor));
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                case 14: // Play
                case 15:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // Pause
                    // Pause and stop act only on the row currently playing in this playlist; other
                    // rows are ignored.
                    if (isPlayingPlaylist()  && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                Audio218244.this, audioService.getClass()));
                    }
                    break;

                case 17: // Stop
                    if (isPlayingPlaylist() && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                Audio218244.this, audioService.getClass()));
                    }
                    break;

                case 18: // Reset progress
                    // For the playing row, the service seeks to 0 and the cache progress is reset
                    // when a cache service is bound; for other rows only the cache progress is
                    // reset. The list redraws when either path ran.
                    if (audioService != null && playlist != null) {
                        boolean cacheWillUpdate = false;

                        // See if we need to do this using the audio service or the cache service
                        if (isPlayingPlaylist() && playlist.isCurrentIndex(index)) {
                            // Reset position to beginning
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            cacheWillUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            cacheWillUpdate = true;
                        }

                        if (cacheWillUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Uses the bound cache service directly or, when unbound, sends a DOWNLOAD intent
                // with FROM_URI and AUTOPLAY to start it. The third download argument is true here
                // and false for queueing, matching the AUTOPLAY extra. Live streams and items that
                // are not downloadable are skipped.
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isDownloadable()) {
                            if (!track.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri,
                                            false, true);
                                } else {
                                    Intent i = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", track.uri);
                                    i.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", true);
                                    startService(i);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case 12: // Queue download
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isDownloadable()) {
                            if (!track.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri,
                                            false, false);
                                } else {
                                    Intent i = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", track.uri);
                                    i.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", false);
                                    startService(i);
                                }
                            }
                        }
                    }
                    break;

                case 13: // Cancel download
                    // Cancelling needs a bound cache service, while deleting falls back to a
                    // DELETE intent when unbound.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(index);

                        if (track != null)
                            audioCacheService.cancelDownload(track.uri);
                    }
                    break;

                case 19: // Delete download
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);

                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(track.uri);
                            } else {
                                Intent i = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", track.uri);
                                startService(i);
                            }
                        }
                    }
                    break;

                default:
                    handled =  super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled =  super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Only need to handle Settings write permissions here
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. The result code is not
        // consulted; canWriteSettings is asked directly. If access is now allowed, the stashed
        // command moves on to the storage permission step; otherwise the stash is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1)
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionType);
            } else {
                pendingPermissionRequest= -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles callback for permission request
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the command from requestStoragePermission, and pendingPermissionType
        // still holds the track index. A denial or an empty result does nothing, and the stash is
        // cleared for every request code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)  {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)  {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)  {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Applies the toolbar colors to the player controls
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int defaultTitleColor) {
        // A swatch of -1 leaves the controls' background alone. defaultTitleColor goes to
        // applyColorTheme, where -1 selects the theme's text color.
        if (toolbarSwatchColor != -1) {
            toolbarSwatch = toolbarSwatchColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarSwatch);
        }
        applyColorTheme(defaultTitleColor);
    }

    /**
     * Asks the playlist manager service to save the playlist
     */
    private void savePlaylist() {
        // The intent carries only the file name. The playlist itself travels through the manager's
        // static current-playlist slot, which must be filled before the service starts.
        Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218244.PlaylistManager.action.SAVE", null,
                this, Audio218244_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218244_playlist.json");

        // Hang on to playlist until we're done
        Audio218244_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the user to allow writing system settings
     */
    private void requestWriteSettingsPermission(final int command, final int index) {
        // Stashes the command and index, then offers to open the system page for this package's
        // write-settings access. The answer returns to onActivityResult with request code 50;
        // cancel or dismissal clears the stash.
        pendingPermissionRequest = command;
        pendingPermissionType = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri packageUri;

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                packageUri = Uri.parse("package:com.mivorio.dev540217.app696617");
                                intent.setData(packageUri);
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager service to expand the playlist
     */
    private void expandPlaylist() {
        // Invoke the playlist manager service
        Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218244.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio218244_PlaylistManager.class);

        // A playlist built by PlaylistExpander with this id, source, the saved modes and this
        // class name is placed in the manager's slot. The intent points the manager at the track
        // resource arrays and asks it to save after expanding; the PLAYLIST_EXPANDED or ERROR
        // broadcast then stops the spinner started here.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio218244/playlist_696617_540217_218244";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio218244_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio218244_track_files);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio218244_track_titles);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio218244_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio218244_track_types);
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218244_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Load playlist
     */
    private void loadPlaylist(long maxExpiration) {
        // Invoke the playlist manager service
        Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218244.PlaylistManager.action.LOAD", null,
                this, Audio218244_PlaylistManager.class);
        // maxExpiration is passed as MAX_AGE_MILLISECS; the manager answers with PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218244_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", maxExpiration);
        startService(intent);
    }

    /**
     * Apply playlist to recycler and restore the list position
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            // The first call creates the adapter; later calls only swap its playlist. The saved
            // listIndex then restores the scroll position.
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio218244));
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // See if we can set the desired position or not
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                int savedIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null)
                    layoutManager.scrollToPosition(savedIndex);
            }

            // A pending refresh starts the first track only when the service is stopped, or is
            // paused on a different playlist; the flag is cleared either way.
            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isStopped() || (audioService.isPaused() && !samePlaylist)))
                    playTrackAt(0);
                refreshPending = false;
            }
        }
    }

    /**
     * Show dialogs as needed
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Id 3 is the indeterminate progress shown while track info is fetched; id 2 is the info
        // dialog, whose content onPrepareDialog fills.
        switch (id) {
            case 3: // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup and drops the pending
                        // track, so it is neither saved nor resumed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case 2: // Showing track info
                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Closing by OK or cancel clears showingTrackInfo, so the dialog
                                // is no longer filled or saved as showing.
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

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track info dialog, or starts fetching the track info
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each section (artist, album, year, stream status, description) shows its heading,
            // divider and text only when its text is non-empty, and hides all three otherwise. The
            // title falls back to the track_has_no_title string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                // Show each section only if it has text
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll down to the position saved for us
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the text has been laid out;
                            // trackInfoScrollY is 0 for a fresh result or the value saved before
                            // recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Starting the lookup here means showDialog(3) both shows the progress and launches
            // the matching task, whose listener is given this activity and the item.
            final AudioItem item = pendingTrack;

            if (item != null) {
                // Streams get Shoutcast info
                if (item.type.isLiveStream()) {
                    // See if URL differs from the last bad URL
                    if (differsFromLastBad(item.uri)) {
                        // Live streams get their info from a ShoutcastInfoTask unless their URL is
                        // lastBadHtml. In that case the info dialog opens at once with the empty
                        // result and only the station title.
                        pendingTrack = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio218244TrackLoadListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else { // Process item with its type-specific task
                    // Other items use an asset task, opened through the playlist folder, when
                    // isAsset() is true, or a file metadata task on the URI.
                    pendingTrack = item;

                    TrackInfoCallback listener = new Audio218244TrackInfoLoadListener(this, item);

                    // Create appropriate task for source type
                    boolean fileValidated = false;
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String fileName = item.uri;
                            // Example: folder tracks and uri a.mp3 open the asset tracks/a.mp3; a
                            // null or empty folder opens a.mp3 as is.
                            String path = playlist != null ? playlist.folder : null;
                            if (path != null && !"".equals(path))
                                fileName = path + "/" + fileName;

                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                            fileValidated = true;
                        } catch (IOException ie) {
                            // An asset that cannot be opened leaves fileValidated false, which
                            // leads to the error dialog below.
                            ie.printStackTrace();
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[] { item.uri });
                        fileValidated = true;
                    }

                    // Give up if the asset couldn't be opened
                    if (!fileValidated) {
                        // The task and pending track are dropped, and the progress dialog is
                        // replaced by a message naming the title and, for non-streams, only the
                        // part of the URI after the last slash; for example dir/song.mp3 shows as
                        // song.mp3.
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    AlertDialog alertDialog = new AlertDialog.Builder(
                                            Audio218244.this).create();
                                    alertDialog.setMessage(getString(R.string.unable_to_get_track_info,
                                            item.title,
                                            item.type.isLiveStream() ?
                                                    item.uri :
                                                    item.uri.lastIndexOf("/") != -1 ?
                                                            item.uri.substring(item.uri.lastIndexOf("/") + 1) :
                                                            item.uri));
                                    alertDialog.show();
                                }
                            });
                        }
                    }
                }
            } else if (handler != null) {
                // With no pending track, the progress dialog is closed and a no-selection message
                // is shown.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        AlertDialog dialog = new AlertDialog.Builder(Audio218244.this).create();
                        dialog.setMessage(getString(R.string.unable_to_get_track_info_no_selection));
                        dialog.show();
                    }
                });
            }
        }
    }

    /**
     * Initial call to create activity
     */
    @Override
    public void onCreate(Bundle savedState) {
        // Inflates the controls, wires the buttons and list, and restores track info and player
        // text from saved state. It then gets the playlist by loading it, by building it from
        // resources, or by waiting for a load already running, and finally sets the music volume
        // stream, the ad, the starting rotation and the colors.
        super.onCreate(savedState);

        // Set title in toolbar for this activity
        setToolbarTitle(R.string.Audio218244_activity_title);

        // The ViewStub with id music_controls is inflated with the music_controls layout;
        // setInflatedId(-1) leaves the inflated root with the id from its own layout.
        ViewStub _sub = (ViewStub) findViewById(R.id.music_controls);
        if (_sub != null) {
            _sub.setLayoutResource(R.layout.music_controls);
            _sub.setInflatedId(-1);

            // Now load the content inside
            View _content = _sub.inflate();

            if (_content == null) {
                // Hide parent control
                _sub.setVisibility(View.GONE);
            }
        }

        // Set up play button
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        // Set up pause button
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Set up previous button
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        // Set up next button
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        // Set up shuffle button
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        // Set up repeat button
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Set up recycler and layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used later without null checks, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Whether track info is being shown or fetched
        boolean restoringTrackInfo;

        // See if we recreating the activity or not
        if (savedState != null) {
            // Grab Shoutcast fields
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            // True when a lookup was in progress or the info dialog was open; it changes the
            // maximum age passed to loadPlaylist below from one day to 0.
            restoringTrackInfo = pendingTrack != null || showingTrackInfo;
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            // Grab Audio-related fields
            statusText = savedState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
            // A permission flow that was in progress is restored, so onActivityResult or
            // onRequestPermissionsResult can still complete it.
            pendingPermissionRequest = savedState.getInt("PendingPermissionRequest", -1);
            pendingPermissionType = savedState.getInt("PendingPermissionArg", -1);
        } else {
            restoringTrackInfo = false;
        }

        // Playlist stuff
        refreshPending = false; // Ensures first load isn't interpreted as a manual refresh

        // When no load or expansion is running, expandable resources go through loadPlaylist and
        // enable the refresh action, while plain resources are built into a playlist right here
        // with the saved modes and shown.
        if (!Audio218244_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio218244_track_types, R.array.Audio218244_track_files);

            // Try to load the playlist
            if (playlistExpandable) {
                // The maximum age is 86,400,000 milliseconds, one day, normally, and 0 while track
                // info is being restored.
                needRefreshAction = true;
                // There are items that might need expanding.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ?
                        86400000L :
                        0L);
            } else {
                // No items need expanding
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio218244/playlist_696617_540217_218244";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio218244_track_files,
                        R.array.Audio218244_track_titles,
                        R.array.Audio218244_track_descriptions,
                        R.array.Audio218244_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        } else { // Load was previously fired
            // A load already in flight is left to finish and report to PlaylistManagerReceiver. On
            // a fresh start the expandable flags are recomputed, and a running expansion restarts
            // the spinner.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio218244_track_types,
                        R.array.Audio218244_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Update title area status if applicable
            if (Audio218244_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Make sure we set the stream correctly so volume changes don't affect notifications
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Enable content ad, if applicable
        LinearLayout contentAdPlaceholder = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdPlaceholder);

        // Determine starting rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 derives the control colors from the toolbar theme until onToolbarSwatchReady supplies
        // a swatch.
        applyColorTheme(-1);
    }

    /**
     * Inflates menu layout and configures the share and refresh items
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the bar when shareMenuVisible is set and removed otherwise.
        // The refresh item is kept in refreshMenuItem only when needRefreshAction is set, and a
        // spinner request made before the menu existed is replayed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keep reference to and configure the refresh menu item, if applicable
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                startRefreshSpinner();
        } else {
            // Without a refresh action the reference is nulled, so startRefreshSpinner only
            // records its request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Before each menu is displayed, this will get
     * called. Checks the current shuffle and repeat modes.
     * @param menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem parentItem;
        SubMenu subMenu;

        // Configure shuffle mode menu item
        parentItem = menu.findItem(R.id.shuffle_mode);

        // FindItem returns null if item doesn't exist in this configuration
        if (parentItem != null) {
            // Checks the submenu entries that match the saved shuffle and repeat modes each time
            // the menu opens, so choices made through the indicator buttons show up here.
            subMenu = parentItem.getSubMenu();

            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // Configure repeat mode menu item
        parentItem = menu.findItem(R.id.repeat_mode);

        // FindItem returns null if item doesn't exist in this configuration
        if (parentItem != null) {
            subMenu = parentItem.getSubMenu();

            if (subMenu != null) {
                int subId;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        subId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        subId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subId = R.id.repeat_mode_all;
                        break;

                    default:
                        subId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = subMenu.findItem(subId);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle menu choices
     * @param item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        Intent intent;

        switch (itemId) {
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio218244.this, audioService.getClass()));
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first, so refreshPlaylistAdapter can scroll back to
                // it once the expanded list arrives.
                saveViewState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String sendText = "";

                // Share prefers the service's now-playing text, skipping the no_track placeholder,
                // plus the playing item's URI when showsUri is true. Without a service track it
                // describes the playlist's current item. Failing both, the generic listening_to
                // text with the app name is sent.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();

                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        sendText = getString(R.string.listening_to, trackName);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();

                    // Append the URI of remote tracks
                    if (playingItem != null && playingItem.showsUri()) {
                        if (sendText.length() > 0)
                            sendText += " ";
                        sendText += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sendText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Fall back to generic text
                if (sendText.length() == 0)
                    sendText = getString(R.string.listening_to, ResourceUtils.getAppName(this, listeningToColor));

                // Start "send to" UI
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, sendText);
                startActivity(intent);
                handled = true;
                break;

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

            case R.id.goto_current_track:
                Toast.makeText(Audio218244.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Clean up when activity is destroyed
     */
    @Override
    protected void onDestroy() {
        // Cancels any lookup, drops the pending track and the service reference, and stops the
        // blink timer.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        if (blinkRunnableHolder != null) {
            blinkRunnableHolder.stop();
        }
    }

    /**
     * Saves the list position when the activity is paused
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on each pause, so a later refreshPlaylistAdapter can restore
        // it.
        saveViewState();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Save state information such as whether to fire track info task
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the pending lookup track, the last bad stream URL, the dialog state and scroll,
        // the info texts, the refresh flags, the player text and the permission stash under the
        // keys onCreate reads.
        super.onSaveInstanceState(savedInstanceState);

        // Save any incomplete or pending track
        if (pendingTrack != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Save whether we're showing the info panel
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save scroll position
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                // The scroll is read from the live view only while the dialog is shown; otherwise
                // the key is absent and onCreate falls back to 0.
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save info panel text
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save whether we were animating the refresh indicator
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        // Save whether Refresh menu item is available or not
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Save whether we need to expand the list using an intent service
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the player text
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingPermissionRequest", pendingPermissionRequest);
        savedInstanceState.putInt("PendingPermissionArg", pendingPermissionType);
    }


    /**
     * Resumes expanding or reloads the playlist when restarting
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here: status EXPANDED runs a new expansion, and
        // SAVED reloads the file with a one-day maximum age. Other statuses leave the list alone.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio218244_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();

    }

    /**
     * Binds the audio service and registers the broadcast receivers
     */
    @Override
    protected void onStart() {
        // Reads the player type, binds the audio service unless it is bound or binding, registers
        // whichever of the three receivers are not yet registered, then syncs the player UI.
        super.onStart();

        // Get player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the audio service if it's not already bound
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("com.mivorio.dev540217.app696617.audio.action.START", null,
                    Audio218244.this, AudioService.class);
            i.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to get player broadcasts for managing UI
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app696617.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        // Register to get ringtone service broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app696617.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        // Register to get playlist manager broadcasts
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696617.Audio218244.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218244.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218244.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Before the connection arrives, this works with any service reference kept from an
        // earlier connection; with none, the seek bar is disabled until onServiceConnected syncs
        // again.
        syncPlayerUi();
    }

    @Override
    protected void onStop() {
        // Mirrors onStart: it saves an expandable playlist unless the manager is already saving or
        // expanding, cancels the cache check, unbinds, unregisters the receivers, drops cached
        // views and stops the spinner.
        super.onStop();

        // Save the expandable playlist unless it is already saved
        if (playlistExpandable && !Audio218244_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancel cache check
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // If we've been bound, unbind it
        if (serviceBound || serviceBinding) {
            // A bind still pending is unbound too, which is why serviceBinding is tested along
            // with serviceBound.
            unbindService(audioServiceConnection);
            serviceBound= false;
            serviceBinding = false;
        }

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

        // Nulling these views makes the lazy lookups and syncPlayerUi find them again after a
        // restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles clicks on service control buttons
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Play hands this playlist to the service and starts its current index. Prev and next go
        // to the service when it plays this playlist; otherwise they only move the local current
        // index and redraw. The indicators toggle shuffle and cycle repeat, each with a toast.
        if (v != null) {
            int parentId = v.getId();
            if (parentId == R.id.play) {
                if (audioService != null) {
                    // Start the playlist's current track
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null,
                            Audio218244.this, audioService.getClass());
                    // Example: with no playlist, the index sent is 0.
                    i.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (parentId == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null,
                            Audio218244.this, audioService.getClass()));
            } else if (parentId == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio218244.this, audioService.getClass()));
            } else if (parentId == R.id.prev) {
                // See if we're playing the active playlist,
                // and if we are, tell the player about it
                if (isPlayingPlaylist()) {
                    // Only a service playing this playlist is told to step back; otherwise the
                    // local list steps back without starting playback.
                    startService(new Intent(audioService.getPreviousAction(), null,
                            Audio218244.this, audioService.getClass()));
                } else if (playlist != null) {
                    // Go back to previous track and refresh the adapter
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (parentId == R.id.next) {
                // See if we're playing the active playlist,
                // and if we are, tell the player about it
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            Audio218244.this, audioService.getClass()));
                } else if (playlist != null) {
                    // Advance to next track and refresh the adapter
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (parentId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on
                // the playlist's field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (parentId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; any other value
                // changes nothing.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Cycle through repeat modes off, one track and all tracks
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

}
