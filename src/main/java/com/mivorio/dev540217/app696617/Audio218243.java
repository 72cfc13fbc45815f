/*
 * An activity that lists audio tracks in a RecyclerView and plays them through AudioService, with
 * play, pause, previous and next buttons, a seek bar, shuffle and repeat toggles, and a context
 * menu on each track for track info, ringtone, notification, alarm, share and cache actions.
 * onCreate builds the playlist from resource arrays, or asks the Audio218243_PlaylistManager
 * service to load or expand it. That service hands the result back through a static holder and a
 * broadcast, which PlaylistManagerReceiver picks up. onStart binds to AudioService and registers
 * the broadcast receivers, and onStop undoes both. Once the binding arrives, the activity's list
 * and the service's list are reconciled. Player broadcasts then keep the seek bar, the title and
 * the button states current. Shuffle and repeat modes are kept in a private preferences file, and
 * the scroll position is kept in the activity's own preferences.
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
 * The activity listens to its own control buttons, to track row clicks and to track context menu
 * creation. The field playlist is the activity's own list, and the bound service may be playing a
 * different one. isServiceOnCurrentPlaylist decides whether the controls act on the service or
 * only move the local pointer.
 */
public class Audio218243 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{

	private static boolean firstLaunch = true;
	/**
	 * A static helper shared by every instance of this activity, used only by isParentReachable.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();



	// Constants
	private static final int CONTEXT_MENU_ITEM_RINGTONE = 1;
	/**
	 * These constants, together with the ringtone constant above, are used as the group id of each
	 * context menu entry, while the item id carries the track position. The values 1 to 3 also
	 * serve as runtime permission request codes, so onRequestPermissionsResult can switch on them
	 * directly.
	 */
	private static final int CONTEXT_MENU_ITEM_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ITEM_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_ITEM_SHARE = 4;
	private static final int CONTEXT_MENU_ITEM_TRACK_INFO = 6;

	/**
	 * These are dialog ids for showDialog, onCreateDialog and onPrepareDialog. While a metadata
	 * lookup runs, the getting-metadata dialog is shown with a spinner; it is then removed, and
	 * the track info dialog is shown in its place.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_METADATA = 3;

	/**
	 * This request code is used only for the system write-settings screen, and it is kept apart
	 * from 1 to 3 so onActivityResult can tell it from the permission codes.
	 */
	private static final int CODE_REQUEST_PERMISSION_WRITE_SETTINGS = 50;

	/**
	 * This shared preferences file holds only the shuffle and repeat modes. The list scroll
	 * position and player state go to getPreferences, which is a separate file.
	 */
	private static final String AUDIO_ACTIVITY_PREFS = "com.mivorio.dev540217.app696617.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * These are bundle keys written in onSaveInstanceState and read back in onCreate, so the track
	 * info dialog, a pending lookup and the refresh state survive recreation.
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String STATE_LAST_ERROR7_HTML = "LastBad7Html";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";

	// Member variables
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set in onServiceConnected and cleared in onDestroy. It stays null until the binding
	 * completes, which is why nearly every use is guarded by a null check.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private View trackInfoView;
	/**
	 * The track info fields hold the dialog's contents apart from its views. onPrepareDialog fills
	 * the views from them, and onSaveInstanceState stores them, so the dialog can be rebuilt after
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private PendingCacheTask playlistLoader;
	private CacheRefreshTask cacheTask;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Set by cacheServiceConnection. Cache actions call it directly when it is set; otherwise they
	 * fall back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * True when the track resources need expanding through the playlist manager. It decides
	 * whether onCreate loads a saved list, whether onRestart reloads or re-expands it, and whether
	 * onStop saves it.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * The track whose metadata is being fetched. It is stored as a parcelable in the saved state,
	 * so a recreated getting-metadata dialog can start the lookup again in onPrepareDialog.
	 */
	AudioItem pendingItem;
	/**
	 * The refresh menu item whose action view is expanded to show progress. It is null before
	 * onCreateOptionsMenu runs, and also when the refresh entry has been removed from the menu.
	 */
	private MenuItem refreshItem;

	/**
	 * Records a request for the refresh animation made before the menu existed.
	 * onCreateOptionsMenu replays that request once refreshItem has been found.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * The last text passed to setTrackTitle. It is saved with the instance state, and compared
	 * with the no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;
	boolean showingTrackInfo;

	TrackInfoTask metadataTask;
	/**
	 * This holds a stream uri. When a clicked stream's uri equals this value, isNewHtml returns
	 * false and no stream lookup is made. It is volatile, so a value written on another thread is
	 * visible to the UI thread.
	 */
	volatile String lastBad7Html;
	/**
	 * The value -1 means that no permission flow is pending. The request field holds a context
	 * menu constant, and the type field holds the track position that was passed in as
	 * ringtoneType. Both are saved in the instance state, so the flow can resume after the system
	 * settings screen.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;
	private PlayerType playbackMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * These are starting ARGB values; applyThemeColors replaces both once the theme or the toolbar
	 * swatch is known.
	 */
	private int accentColor = 0xdfffffff;
	private int defaultColor = 0xdfffffff;
	/**
	 * Set to false in onCreate. When it is true, refreshAdapter or onServiceConnected starts track
	 * 0.
	 */
	private boolean needsRefresh;
	/**
	 * True from the moment bindService is called until onStop. It stops onStart from binding a
	 * second time, and it makes onStop unbind even if the connection has not yet arrived.
	 */
	private boolean serviceBinding = false;
	private int toolbarColor;
	/**
	 * These flags gate the entries in the track context menu. Ringtone, notification and alarm
	 * start as false, so those entries are added only if the flags are changed; share starts as
	 * true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	private boolean serviceBound = false;
	private boolean timeVisible = false;
	/**
	 * This handler is created with the activity, so it posts to the thread that built the
	 * activity. The metadata callbacks use it to make their dialog changes there.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;

	/**
	 * Blinks the current time display while playback is paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// On each tick the visibility is set from timeVisible and then the flag is flipped, so
			// the time text alternates between shown and hidden. The null check covers ticks that
			// arrive before the view has been looked up.
			if(currentTimeView != null)
			{
				if(timeVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Builds the share text for a track from its title, artist, album, year and, if the item
	 * allows it, its uri. The result is wrapped in the listening_to string, and it is empty when
	 * there is nothing to show, so that callers can substitute the app name.
	 */
	private String describeItem(AudioItem item)
	{
		String result = "";
		String t;
		String a;
		String r;
		String y;
		if(item != null)
		{
			t = item.title;
			if(t != null && t.length() > 0)
			{
				result = t;

				a = item.artist;
				r = item.album;
				y = item.year;

				boolean hasArtist = a != null && a.length() > 0;
				boolean hasAlbum = r != null && r.length() > 0;
				boolean hasYear = y != null && y.length() > 0;
				// Only the fields that are present are joined with commas inside the parentheses.
				// For example, the title "Song" with the artist "A" and the year "1999" but no
				// album gives "Song (A, 1999)". The title "Song" with only the album "B" gives
				// "Song (B)".
				if(hasArtist || hasAlbum || hasYear)
				{
					result += " (";

					if(hasArtist)
					{
						result += a;
						if(hasAlbum)
						{
							result += ", " + r;
						}
						if(hasYear)
						{
							result += ", " + y;
						}
					}
					else if(hasAlbum)
					{
						result += r;
						if(hasYear)
						{
							result += ", " + y;
						}
					}
					else if(hasYear)
					{
						result += y;
					}

					result += ")";
				}

				if(item.showsUri())
				{
					if(result.length() > 0)
					{
						result += " ";
					}

					result += item.uri;
				}
			}
			else
			{
				// With no title, the uri alone is used. A null item gives an empty string, not the
				// listening_to text.
				t = item.uri;
				if(t != null && t.length() > 0)
				{
					result = item.uri;
				}
			}
		}

		// For a result such as "Song (A)", getString formats it into the listening_to template. An
		// empty result is returned as it is, so callers can fall back to other text.
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}

	/**
	 * Records the pending action and track, then checks the storage permission. If the permission
	 * is granted, the ringtone action runs at once. If not, either a rationale dialog is shown,
	 * whose OK button asks the system, or the system is asked directly. The answer arrives in
	 * onRequestPermissionsResult with requestCode.
	 */
	private void requestStoragePermission(int requestCode, final int ringtoneType)
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionType = ringtoneType;
		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The negative button, and any other button, clear the pending state, so a
						// later permission result or settings return does nothing.
						switch(which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The request is made with the stored pending code, which equals
								// requestCode unless another flow has replaced it in the meantime.
								ActivityCompat.requestPermissions(Audio218243.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				});
			}
			else
			{
				// Permission to write to file system has not been granted yet, request it.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Permission to write to file system has already been granted, continue processing.
			switch(requestCode)
			{
				// The request code chooses the RingtoneManager type. The ringtoneType argument is
				// in fact the track position, and it is passed on as the position parameter of
				// setTrackAsRingtone.
				case CONTEXT_MENU_ITEM_RINGTONE:
					setTrackAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_ITEM_NOTIFICATION_SOUND:
					setTrackAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_ITEM_ALARM_SOUND:
					setTrackAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
			}

			// The pending state is cleared only after the action has run directly, because in the
			// other branches it must survive until the permission result arrives.
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * Starts the playlist manager service to load the saved JSON playlist. maxAge is in
	 * milliseconds and is passed on unchanged; onCreate and onRestart pass 86400000 (one day), or
	 * 0 while a track info dialog or lookup is being restored. The answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent i = new Intent("com.mivorio.dev540217.app696617.Audio218243.PlaylistManager.action.LOAD", null, Audio218243.this, Audio218243_PlaylistManager.class);
		i.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218243_playlist.json");
		i.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
	}

	/**
	 * Shows stream metadata, or only the item's own title and description when no metadata was
	 * obtained. The fetch state is cleared at once, and the dialog work is posted to the handler.
	 * The artist, album and year are set to empty strings, so values left from an earlier file
	 * lookup are not shown.
	 */
	void showTrackInfo(final AudioItem clickedItem, final TrackInfo2 metadata)
	{
		metadataTask = null;
		pendingItem = null;

		if(handler == null)
			return;
		
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(DIALOG_GETTING_METADATA);

				String newline = System.getProperty("line.separator");
				// TrackInfo2.empty() is compared by identity and means no metadata was obtained. In
				// that case only the item's title and description are shown.
				if(metadata != null && metadata != TrackInfo2.empty())
				{
					if(metadata.getSongTitle().length() > 0)
					{
						// The title shows the station name and the current song, separated by a
						// blank line, for example "Radio One", then an empty line, then "Artist -
						// Song".
						trackInfoTitle = clickedItem.title + newline + newline + metadata.getSongTitle();
					}
					else
					{
						trackInfoTitle = clickedItem.title;
					}

					// This builds five lines: online or offline (any nonzero online value counts
					// as online), current and unique listeners, peak listeners, maximum listeners,
					// and bitrate. onPrepareDialog shows the block only when it is non-empty.
					trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
							+ newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
							+ newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
							+ newline + getString(R.string.metadata_max_listeners, metadata.maxListeners)
							+ newline + getString(R.string.metadata_bitrate, metadata.bitrate);
				}
				else
				{
					trackInfoTitle = clickedItem.title;
					trackInfoShoutcast = "";
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = clickedItem.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);

				isNewHtml(clickedItem.uri);
			}
		});
	}

	/**
	 * The tag helpers stop the lookup and clear the fetch state before they fill the dialog's
	 * fields, as showTrackInfo does.
	 */
	void cancelTrackInfoLookup()
	{
		if(metadataTask != null)
		{
			// Passing true to cancel allows the AsyncTask to interrupt its worker thread if the
			// task is already running.
			metadataTask.cancel(true);
		}
		metadataTask = null;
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
	 * Shuffle tints the existing icon with the accent colour. Sequential and any other mode reset
	 * the icon and tint it with the dimmer default colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode order)
	{
		ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(b != null)
		{
			switch(order)
			{
				case SEQUENTIAL:
					b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					b.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					b.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					b.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's list and to the service's list, shuffling each list where
	 * needed. It then updates the indicator, stores the mode so that getPlaylistMode returns it,
	 * and shows a toast if a message was given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode order, String message)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = order;
			if(order == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist sp = null;
		if(audioService != null)
		{
			sp = audioService.getPlaylist();
		}
		if(sp != null)
		{
			sp.shuffleMode = order;
			if(order == Playlist.ShuffleMode.SHUFFLE)
			{
				if(playlist != null)
				{
					// The service's list is shuffled only if its order differs from the activity's
					// freshly shuffled list. When the orders already match, it is left as it is.
					if(!sp.hasSameOrder(playlist))
					{
						sp.shuffle();
					}
				}
				else
				{
					sp.shuffle();
				}
			}
		}

		updateShuffleIndicator(order);

		SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_PREFS, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null)
			{
				ed.putString(PREF_PLAYLIST_MODE, order.name());
				// commit writes synchronously, so getPlaylistMode and getRepeatMode, which read
				// this file, see the new value immediately afterwards.
				ed.commit();
			}
		}

		// The options menu passes null here, so choosing from the menu changes the mode silently,
		// while the indicator button shows a toast.
		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Repeat-one uses its own icon. Both repeat modes are tinted with the accent colour, and off
	 * is tinted with the default colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
		if(v != null)
		{
			switch(repeatMode)
			{
				case OFF:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					v.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and to the local list, updates the indicator and stores the
	 * mode under PREF_REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if(this.audioService != null)
			this.audioService.setRepeatMode(repeatMode);
		if(this.playlist != null)
			this.playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_PREFS, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null)
			{
				ed.putString(PREF_REPEAT_MODE, repeatMode.name());
				ed.commit();
			}
		}

		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The same click listener handles both buttons, and it tells them apart by the which argument.
	 * Dismissing the dialog with back or outside touch reaches cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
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
	 * Pause is shown only while playing and only when the service is on this activity's list, so
	 * playback of another list leaves the play button visible. The two buttons are always set to
	 * opposite visibility.
	 */
	private void updateControlVisibility(boolean playing)
	{
		boolean showPause = playing && isServiceOnCurrentPlaylist();

		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(showPause)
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
	 * Returns false when the service is not bound or there is no playlist yet, so callers treat
	 * both cases as a service on another list.
	 */
	private boolean isServiceOnCurrentPlaylist()
	{
		boolean result = false;

		if(audioService != null)
		{
			if(playlist != null)
			{
				result = playlist.isSamePlaylist(audioService.getPlaylist());
			}
		}

		return result;
	}

	/**
	 * True only when the cache service is set, the uri is non-empty, and a file exists at the path
	 * the cache service gives for that uri.
	 */
	private boolean isFileCached(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * True for any non-null uri that differs from lastBad7Html. When lastBad7Html is null, every
	 * non-null uri counts as new.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBad7Html);
	}

	/**
	 * The list is handed to the manager through its static holder before the service starts, and
	 * the manager writes it to the same file name that loadPlaylist reads. Completion arrives as
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		Intent i = new Intent("com.mivorio.dev540217.app696617.Audio218243.PlaylistManager.action.SAVE", null, Audio218243.this, Audio218243_PlaylistManager.class);
		i.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218243_playlist.json");
		Audio218243_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * One Toast is reused, and only its text is changed, so quick successive messages replace each
	 * other instead of queueing.
	 */
	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Asks the user to allow system settings changes. On OK, the system write-settings screen for
	 * this package opens for a result. onActivityResult then continues into
	 * requestStoragePermission with the stored pending values if the permission was granted, or
	 * clears them if it was not.
	 */
	private void requestWriteSettingsPermission(int requestCode, int ringtoneType)
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionType = ringtoneType;
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		};

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent permissionIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:" + "com.mivorio.dev540217.app696617"));
						startActivityForResult(permissionIntent, CODE_REQUEST_PERMISSION_WRITE_SETTINGS);
						break;
					}
					default:
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						break;
				}
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	/**
	 * Points the service at the given playlist, keeping its current track if it is in the list.
	 */
	private void syncServicePlaylist(Playlist newList)
	{
		// Nothing happens without a bound service or a new list. When the service has no list, the
		// new list is simply handed to it.
		if(audioService != null && newList != null)
		{
			Playlist p = audioService.getPlaylist();
			if(p != null)
			{
				Playlist.checkState();

				// When the service already holds a list equal to the activity's previous list, no
				// index search is needed. Otherwise the service's current track is looked for in
				// the new list, but only if the two describe the same playlist.
				if(!p.equals(playlist))
				{
					// Look for current song from service in new list.
					if(p.isSamePlaylist(newList))
					{
						int newIndex = -1;
						int oldListPos = p.getCurrentIndex();
						// Example: the service's pointer is 3, and item 3 is the track the service
						// is playing, so 3 is kept. If the pointer were stale, the track would be
						// looked for first by item and then by its uri.
						if(oldListPos != -1 && AudioItem.isSameTrack(p.getItem(oldListPos), audioService.getCurrentItem()))
						{
							// Current track pointer matches.
							newIndex = oldListPos;
						}
						else
						{
							// Current track pointer invalid.
							AudioItem currentItem = audioService.getCurrentItem();
							if(currentItem != null)
							{
								newIndex = newList.indexOf(currentItem);
								if(newIndex == -1)
								{
									newIndex = newList.indexOfUri(currentItem.uri);
								}
							}
						}

						// isValidIndex rejects -1, so when the track is not found the new list
						// keeps its own current index.
						if(newList.isValidIndex(newIndex))
						{
							// Current song is in new list, adjust position accordingly.
							newList.setCurrentIndex(newIndex);
						}
					}
					else
					{
						// We're playing a different list, don't do anything.
						return;
					}
				}

				// The new list takes over the service's player state, so its rows show the right
				// playing or paused state.
				newList.playerState = audioService.getPlayerState();
			}

			// Tell player to use the new list.
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	/**
	 * The view is found lazily and cached. onStop does not clear this cache.
	 */
	private void setTotalTimeText(String time)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * A newColor of -1 means that the primary text colour of the toolbar theme is used as the
	 * accent colour. The default colour is then derived from the toolbar theme's secondary text
	 * colour, relative to that accent. Control icons and time texts get the accent colour, and the
	 * shuffle and repeat indicators get the default colour.
	 */
	private void applyThemeColors(int newColor)
	{
		if(newColor == -1)
		{
			int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(toolbarThemeAttr != 0)
			{
				this.accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
			}
		}
		else
		{
			this.accentColor = newColor;
		}
		// The accent colour is also the fallback for the default colour when the theme defines no
		// toolbar_theme attribute.
		this.defaultColor = accentColor;
		int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(toolbarThemeAttr != 0)
		{
			this.defaultColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), this.accentColor);
		}

		ImageView v = (ImageView) findViewById(R.id.play);
		if(v != null)
		{
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.pause);
		if(v != null)
		{
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView t = (TextView) findViewById(R.id.track_title);
		if(t != null)
		{
			t.setTextColor(accentColor);
		}


		t = (TextView) findViewById(R.id.time_current);
		if(t != null)
		{
			t.setTextColor(accentColor);
		}

		v = (ImageView) findViewById(R.id.prev);
		if(v != null)
		{
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.next);
		if(v != null)
		{
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if(v != null)
		{
			v.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.indicator_repeat);
		if(v != null)
		{
			v.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}


		t = (TextView) findViewById(R.id.time_total);
		if(t != null)
		{
			t.setTextColor(accentColor);
		}
	}

	/**
	 * Sets the track at position as the sound of the given RingtoneManager type by starting
	 * SetRingtoneService with the item, the playlist folder and the type. It refuses with a toast
	 * when storage is not mounted, the index is invalid, the track is a live stream, or a ringtone
	 * is asked for on a device without telephony.
	 */
	private void setTrackAsRingtone(int position, int type)
	{
		String state = Environment.getExternalStorageState();
		if(!Environment.MEDIA_MOUNTED.equals(state))
		{
			// getRingtoneTypeName throws for any type other than ringtone, notification or alarm,
			// and only those three are passed in here.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
		else if(playlist != null)
		{
			AudioItem item = null;
			if(playlist.isValidIndex(position))
			{
				item = playlist.getItem(position);
			}
			if(item != null)
			{
				if(item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				}
				else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
				{
					Intent i = new Intent(this, SetRingtoneService.class);
					i.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_ITEM", item);
					i.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					i.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_TYPE", type);
					startService(i);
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

	private void setCurrentTimeText(String time)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * Makes position the current index, hands the list to the service and starts play with that
	 * track index. If the service is not yet bound, it binds with the same intent and lets
	 * onServiceConnected update the seek bar.
	 */
	private void playTrackAt(int position)
	{
		AudioItem item = null;

		if(playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		// The item is read from the adapter rather than from the playlist. If the adapter returns
		// null, nothing is started, even though the index has already been moved.
		PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
		if(a != null)
		{
			item = (AudioItem) a.getItem(position);
		}
		if(item != null)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);

				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", position);

				startService(startIntent);
				
				// Clearing titleView makes updateSeekBar fetch the service's now-playing text
				// again, since it sets the title only when the cached view is null.
				titleView = null;
				if(!serviceBound)
				{
					serviceBinding = true;
					bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private String getRingtoneTypeName(int type)
	{
		String result;

		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return result;
	}

	/**
	 * The text is stored in statusText before the view is touched, so it is saved with the
	 * instance state even when the view cannot be found.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if(titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if(titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * Hands the manager a playlist built from the expander, with the current modes, the fixed
	 * playlist id and this class name. The manager is given the four track resource arrays to
	 * expand and is told to save afterwards. The refresh animation runs until a PLAYLIST_EXPANDED
	 * or ERROR broadcast stops it.
	 */
	private void expandPlaylist()
	{
		Intent i = new Intent("com.mivorio.dev540217.app696617.Audio218243.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio218243_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.id = "Audio218243/playlist_696617_540217_218243";

		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();

		Audio218243_PlaylistManager.setCurrentPlaylist(expander.build());

		i.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218243_track_files);
		i.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218243_track_titles);
		i.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218243_track_descriptions);
		i.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218243_track_types);
		i.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218243_playlist.json");
		i.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(i);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps in the playlist. It then
	 * scrolls to the row saved by savePreferences, with 0 when nothing was saved.
	 */
	private void refreshAdapter()
	{
		if(recyclerView != null)
		{
			if(recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218243));
			}
			else
			{
				PlaylistAdapter la = (PlaylistAdapter) recyclerView.getAdapter();
				if(la != null)
				{
					la.setPlaylist(playlist);
				}
			}


			SharedPreferences preferencess = getPreferences(MODE_PRIVATE);
			if(preferencess != null)
			{
				int firstVisibleItem = preferencess.getInt("listIndex", 0);
				if(layoutManager != null)
				{
					layoutManager.scrollToPosition(firstVisibleItem);
				}
			}

			if(needsRefresh && playlist != null && audioService != null)
			{
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

				// The first track is started when the service is stopped, or when it is paused on
				// a different list. A service paused on this same list is left alone.
				if(audioService.isStopped() || (audioService.isPaused() && !isSame))
				{
					playTrackAt(0);
				}
				needsRefresh = false;
			}
		}
	}

	/**
	 * Takes the service from the binder's reference and marks it as bound. An empty service gets
	 * this activity's list. If the service already holds the same playlist, the activity adopts
	 * the service's instance, so that indexes and states are shared and the adapter shows them.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();

			// If the service is paused on this list, the time text starts blinking straight away.
			if(audioService.getPlayerState() == AudioService.PlayerState.Paused && isServiceOnCurrentPlaylist())
				startTimeBlink();

			if(playlist != null)
			{
				if(audioService != null)
				{
					Playlist p = audioService.getPlaylist();
					if(p == null || p.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
					}
					else if(playlist.isSamePlaylist(p))
					{
						// From here on, the activity and the service share one Playlist object, so
						// index changes made by either one are seen by the other.
						playlist = p;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(p);
					}

					if(needsRefresh)
					{
						playTrackAt(0);
						needsRefresh = false;
					}
				}
			}

			// The indicators are drawn again from the stored preferences once the service is
			// available.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Reads the stored repeat mode, which defaults to OFF. valueOf throws IllegalArgumentException
	 * for a stored name that is not a RepeatMode constant. The fallback chain of playlist, then
	 * service, then OFF is reached only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = null;

		SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_PREFS, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			String repeatMode = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(repeatMode);
		}

		if(result == null)
		{
			if(this.playlist != null)
				result = this.playlist.repeatMode;
			else if(audioService != null)
				result = audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		}

		return result;
	}

	/**
	 * Works in the same way as getRepeatMode, for the shuffle mode, with SEQUENTIAL as the
	 * default.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode result = null;

		SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_PREFS, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			String playlistMode = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(playlistMode);
		}

		if(result == null)
		{
			if(this.playlist != null)
				result = this.playlist.shuffleMode;
			else if(audioService != null)
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return result;
	}

	/**
	 * On connection, stores the cache service and asks it to use this activity's own cache file.
	 * On disconnection, the bound flag and playlistLoader are cleared.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.requestCache("Audio218243_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Saves the first fully visible row, using 0 when no row is fully visible, together with the
	 * playlist's player state and current index. It runs in onPause and before a manual refresh,
	 * and it does nothing when there is no layout manager.
	 */
	private void savePreferences()
	{
		if(layoutManager != null)
		{
			int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstCompletelyVisibleItemPosition == -1)
				firstCompletelyVisibleItemPosition = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if(ed != null)
				{
					ed.putInt("listIndex", firstCompletelyVisibleItemPosition);
					if(this.playlist != null)
					{
						ed.putString("playerState", this.playlist.playerState.name());
						ed.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Before Android M, no runtime grant was needed to change system settings, so this returns
	 * true.
	 */
	private boolean canWriteSettings()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * The view is made visible again because the blink may have stopped halfway through a hidden
	 * phase.
	 */
	private void stopTimeBlink()
	{
		if(blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns true when there is no TelephonyManager, or when the phone type is anything other
	 * than NONE. A device without a phone radio therefore returns false, and it gets no ringtone
	 * entry.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * If the menu item already exists, the animation starts now. Otherwise the request is recorded
	 * for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if(refreshItem != null)
		{
			refreshItem.expandActionView();
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if(refreshItem != null)
		{
			refreshItem.collapseActionView();
		}
		startProgressWhenReady = false;
	}

	/**
	 * The seek bar is looked up again on each call. It is enabled only when the service is on this
	 * list. It then takes its maximum from the track duration and its progress from the service
	 * position, with -1 shown as 0:00. While the track plays, progressUpdater is scheduled one
	 * second later, and a listener is installed that seeks only on user drags.
	 */
	void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if(audioService != null && isServiceOnCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if(audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is filled only while the cached view is null, which is the case
					// after playTrackAt and onStop have cleared it.
					if(titleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					if(pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if(duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// setProgress calls made by this class report fromUser as false, so the
						// timed updates never send seeks back to the service.
						if(fromUser)
						{
							if(audioService != null)
							{
								if(isServiceOnCurrentPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
				});

				updateControlVisibility(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private void startTimeBlink()
	{
		if(blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * When the user returns from the write-settings screen with the grant in place, the pending
	 * flow continues into the storage permission check. Otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case CODE_REQUEST_PERMISSION_WRITE_SETTINGS:
				if(canWriteSettings())
				{
					if(pendingPermissionRequest != -1 && pendingPermissionType != -1)
					{
						requestStoragePermission(pendingPermissionRequest, pendingPermissionType);
					}
				}
				else
				{
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * pendingPermissionType holds the track position here. Denied or empty results do nothing, and
	 * the pending state is cleared in every case, including codes that are passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch(requestCode)
		{
			case CONTEXT_MENU_ITEM_RINGTONE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_MENU_ITEM_NOTIFICATION_SOUND:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_MENU_ITEM_ALARM_SOUND:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Runnable that updates the progress display.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Each run copies the service position into the seek bar and the time text. It posts
			// itself again one second later only while the service is playing, so the cycle ends
			// by itself on pause or stop.
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int pos = audioService.getPosition();
					if(pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Brings the cache states of the playlist's tracks in line with the player.
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		/**
		 * The activity whose playlist and services the task reads. doInBackground dereferences it
		 * without a check, so it must be set before execute.
		 */
		Audio218243 activity;

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Walks the playlist off the main thread. For each track it clears the complete flag when
		 * caching is off or the file is gone, queues automatic downloads, resets playing or
		 * streaming flags on tracks that are not current, and sets the current track's state. It
		 * returns true when any state changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean result = false;

			if(activity.playlist != null && activity.audioCacheService != null)
			{
				boolean cacheForever = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if(activity.audioService != null)
				{
					boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// isCurrent and isCurrentItem together limit the state updates to the track
					// the service is playing, and only when the service is on this list.
					AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int cnt = activity.playlist.size();

					for(int i = 0; i < cnt && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String origUri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);

							if(activity.audioCacheService.hasItem(origUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(origUri);

								if(cacheItem.complete)
								{
									// Example: a track marked complete while caching forever is
									// disabled, or whose file no longer exists, is marked not
									// complete.
									if(!cacheForever || !activity.isFileCached(origUri))
									{
										activity.audioCacheService.setComplete(origUri, false);
										result = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								if(autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if(item.isDownloadable() && !item.type.isLiveStream())
									{
										// It's permissible to download this track, automatically queue up a download for it in our cache manager.
										activity.audioCacheService.download(item.uri, false, false);
									}
								}
								else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// Has this item been reported as playing but isn't the current track?
									if(!isCurrent || !isCurrentItem)
									{
										// Yes, correct status.
										activity.audioCacheService.setStatus(origUri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}

							// A playing service gets either STREAMING or PLAYING, depending on
							// whether it is streaming. A paused service gets PAUSED, and a stopped
							// service leaves the state as it was.
							if(isCurrent && isCurrentItem)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(origUri, CacheItem.CacheState.STREAMING);
										result = true;
									}
									else
									{
										activity.audioCacheService.setStatus(origUri, CacheItem.CacheState.PLAYING);
										result = true;
									}
								}
								else if(activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(origUri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound player, only the complete flags are checked, because no
					// track can be current.
					int cnt = activity.playlist.size();

					for(int i = 0; i < cnt && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String origUri = item.uri;
							if(activity.audioCacheService.hasItem(origUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(origUri);

								if(cacheItem.complete)
								{
									if(!cacheForever || !activity.isFileCached(origUri))
									{
										activity.audioCacheService.setComplete(origUri, false);
										result = true;
									}
								}
							}
						}
					}
				}
			}
			else if(activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(result);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// onPostExecute runs on the main thread. The list is redrawn only when something
			// changed and the task was not cancelled.
			Boolean doRefresh = (Boolean) result;
			if(!isCancelled())
			{
				if(doRefresh)
				{
					if(activity.recyclerView != null)
					{
						RecyclerView.Adapter a = activity.recyclerView.getAdapter();
						if(a != null)
						{
							(a).notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the manager's replies. A loaded or expanded list replaces the activity's list, takes
	 * on the stored modes, is synced with the service and shown. Not loaded triggers an expansion,
	 * and errors stop the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.mivorio.dev540217.app696617.Audio218243.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// matchCurrent is computed before the list is replaced, so it compares the service
				// with the old list. It is true when the service has no list or is on this
				// playlist, and false when audioService is null.
				boolean matchCurrent = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				// The manager returns the list through its static holder, not through the intent.
				Playlist newPlaylist = Audio218243_PlaylistManager.getCurrentPlaylist();

				if(newPlaylist != null)
				{
					playlist = newPlaylist;

					// The stored preferences override whatever modes the loaded file contained.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the playlist so it will be reloaded.
					savePlaylist();

					// Because matchCurrent is false whenever audioService is null, this branch
					// always has a service.
					if(matchCurrent)
					{
						// Tell player to use the new list.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if(audioService != null && isServiceOnCurrentPlaylist())
					{
						if(audioService.getPlayerState() == AudioService.PlayerState.Paused)
						{
							startTimeBlink();
						}
					}
				}
			}
			else if("com.mivorio.dev540217.app696617.Audio218243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No playlist found, force an expand.
				expandPlaylist();
			}
			else if("com.mivorio.dev540217.app696617.Audio218243.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The handling is the same as for a loaded list, except that the list is not saved
				// again here, since expansion was requested with save-after-expanding.
				boolean matchCurrent = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist newPlaylist = Audio218243_PlaylistManager.getCurrentPlaylist();

				if(newPlaylist != null)
				{
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if(matchCurrent)
					{
						// Tell player to use the new list.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The animation stops even when the manager returned no list.
				stopRefreshAnimation();
			}
			else if("com.mivorio.dev540217.app696617.Audio218243.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Playlist saved.
			}
			else if("com.mivorio.dev540217.app696617.Audio218243.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS");
				if(statusText != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch(status)
					{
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.mivorio.dev540217.app696617.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Each entry's group id is the action constant, and its item id is the track position, which
	 * onContextItemSelected reads back. Track info is offered only for a non-null item. The
	 * ringtone entry also needs telephony, and an invalid position gives an empty menu.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if(playlist != null)
		{
			if(playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if(item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(CONTEXT_MENU_ITEM_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if(ringtoneAllowed && hasTelephony())
				{
					menu.add(CONTEXT_MENU_ITEM_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
				if(notificationAllowed)
				{
					menu.add(CONTEXT_MENU_ITEM_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if(alarmAllowed)
				{
					menu.add(CONTEXT_MENU_ITEM_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if(shareAllowed)
				{
					menu.add(CONTEXT_MENU_ITEM_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service is on this activity's list, so playback of
	 * another list does not touch these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(isServiceOnCurrentPlaylist())
			{
				if("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED".equals(action))
				{
					String stateText = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.STATE");
					intent.getIntExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
					// The STATE extra must be the name of a PlayerState constant, or valueOf
					// throws.
					AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateText);

					switch(newState)
					{
						// On stop, the seek bar and time are reset and play is shown. The title is
						// blanked unless it already shows the no_track text.
						case Stopped:
							if(seekBar == null)
							{
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if(seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");

							updateControlVisibility(false);

							stopTimeBlink();
							if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						// While preparing, pause is already shown and the time is reset, so the
						// user can cancel before playback starts.
						case Preparing:
							if(audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}

							updateControlVisibility(true);

							stopTimeBlink();
							if(seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Playing:
							updateSeekBar();

							updateControlVisibility(true);
							
							stopTimeBlink();
							break;
						case Paused:
							updateControlVisibility(false);

							startTimeBlink();
							break;
						default:
							break;
					}

					// The list is redrawn after every state change so that each row shows its
					// playing state.
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if(a != null)
					{
						a.notifyDataSetChanged();
					}
				}
				else if("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED".equals(action))
				{
					if(seekBar != null)
					{
						int pos = intent.getIntExtra("com.mivorio.dev540217.app696617.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
				}
				else if("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// An empty now-playing text becomes no_track. For a stopped player, any other
					// text is blanked unless the title already shows no_track.
					String title = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.NOW_PLAYING_TEXT");
					if(title == null || title.length() == 0)
					{
						title = getString(R.string.no_track);
					}
					else if(audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
					{
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							title = "";
						}
					}
					setTrackTitle(title);
				}
				else if("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if("com.mivorio.dev540217.app696617.broadcast.ERROR".equals(action))
				{
					// The error message replaces the title, and a missing message leaves the title
					// as it is.
					String title = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.ERROR_MESSAGE");
					if(title != null)
					{
						setTrackTitle(title);
					}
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

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio218243_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	/**
	 * The class names are read from the string array activity_000_classes.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Inflates the music controls and wires the click listeners, then sets up the list and
	 * restores the saved state. It then either asks the manager for the playlist, builds it
	 * directly from resources, or waits for a load or expansion that the manager is already
	 * running. Finally it sets the volume stream, loads the banner, records the rotation and
	 * applies the theme colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio218243_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 (View.NO_ID) leaves the inflated root with the id defined in
			// its own layout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if(inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton b = (ImageButton) findViewById(R.id.prev);
		if(b != null)
		{
			b.setOnClickListener(this);
		}
		b = (ImageButton) findViewById(R.id.next);
		if(b != null)
		{
			b.setOnClickListener(this);
		}

		b = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(b != null)
		{
			b.setOnClickListener(this);
		}
		b = (ImageButton) findViewById(R.id.indicator_repeat);
		if(b != null)
		{
			b.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list is given a fixed size, so changes to its items do not cause the RecyclerView
		// itself to be measured again.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// See if we're showing track info or getting it when stopping.
		boolean tempPlaylistExpandable = false;
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBad7Html = savedInstanceState.getString(STATE_LAST_ERROR7_HTML);

			pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			// True when a track info lookup or dialog was in progress. It makes the load below use
			// a max age of 0.
			tempPlaylistExpandable = pendingItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
			// The pending permission flow is restored so that onActivityResult can continue it
			// after a trip to the system settings screen.
			pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
			pendingPermissionType = savedInstanceState.getInt("PendingPermissionArg", -1);
		}

		needsRefresh = false;
		if(!Audio218243_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Only do the expansion if we're not loading from the playlist manager.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio218243_track_types, R.array.Audio218243_track_files);

			if(playlistExpandable)
			{
				needRefreshAction = true;
				// A fresh start asks for a saved list at most 86400000 ms (24 hours) old.
				// Restoring with track info pending asks with 0.
				loadPlaylist(!showingTrackInfo && !tempPlaylistExpandable ? 86400000L : 0L);
			}
			else
			{
				// A list that is not expandable is built synchronously from the four resource
				// arrays and shown immediately, without a manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio218243.this);

				expander.id = "Audio218243/playlist_696617_540217_218243";

				expander = expander.fromResources(this,
						R.array.Audio218243_track_files,
						R.array.Audio218243_track_titles,
						R.array.Audio218243_track_descriptions,
						R.array.Audio218243_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();

				this.playlist = expander.build();
				refreshAdapter();
			}
		}
		else
		{
			// The manager is busy, and its broadcast will deliver the list, so only the menu flags
			// are worked out, and only on a fresh start.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio218243_track_types, R.array.Audio218243_track_files);
				needRefreshAction = playlistExpandable;
			}

			if(Audio218243_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// The volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(Audio218243.this, ll);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			rotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the accent colour from the toolbar theme until a swatch
		// arrives.
		applyThemeColors(-1);
	}

	/**
	 * The track info dialog inflates its view into trackInfoView, which onPrepareDialog fills; OK
	 * or cancel clears showingTrackInfo. The metadata dialog is an indeterminate spinner, and
	 * cancelling it cancels the running lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch(id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dlg, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case DIALOG_GETTING_METADATA:
			{
				ProgressDialog prgDialog = new ProgressDialog(this);
				dialog = prgDialog;
				prgDialog.setMessage(getString(R.string.getting_track_info));
				prgDialog.setIndeterminate(true);
				prgDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Only a running lookup is cancelled, and removeDialog discards the
						// spinner, so the next showDialog builds it again.
						if(metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;

							removeDialog(DIALOG_GETTING_METADATA);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * The share entry is pinned to the toolbar with its icon. The refresh entry is kept only when
	 * needRefreshAction is set, and in that case a deferred animation request is replayed now that
	 * the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareMenuShown)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if(needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any metadata lookup, drops the service reference and stops the blink timer, so no
	 * timer or task keeps running after the activity is destroyed.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if(this.metadataTask != null)
		{
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		pendingItem = null;
		
		audioService = null;

		if(blinkTimer != null)
		{
			blinkTimer.stop();
		}
	}

	/**
	 * The shuffle entries leave consumed false, so they are also passed to super. The repeat
	 * entries act only when a playlist exists. Stop, refresh, share and go-to-current always
	 * report the item as consumed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;

		switch(item.getItemId())
		{
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			}
			case R.id.stop:
			{

				if(audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}

				consumed = true;
				break;
			}
			// The scroll position is saved first, so refreshAdapter can restore it once the
			// expanded list arrives.
			case R.id.refresh:
			{
				savePreferences();

				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			}
			// When the service has a track, the text comes from its now-playing text plus the uri,
			// if the item shows it. Otherwise it comes from the playlist's current item through
			// describeItem. If both give nothing, the app name is used in the listening_to
			// template.
			case R.id.share:
			{
				String stateMessage = "";

				if(audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();

					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						stateMessage = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null)
					{
						if(currentItem.showsUri())
						{
							if(stateMessage.length() > 0)
							{
								stateMessage += " ";
							}
							stateMessage += currentItem.uri;
						}
					}
				}
				else
				{
					if(playlist != null)
					{
						if(playlist.getCurrentIndex() != -1)
						{
							stateMessage = describeItem(playlist.getCurrentItem());
						}
					}
				}

				if(stateMessage.length() == 0)
				{
					stateMessage = getString(R.string.listening_to, ResourceUtils.getAppName(this, lastSelectedIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, stateMessage);
				startActivity(shareIntent);

				consumed = true;
				break;
			}

			// This entry always shows the no_current_track toast and never scrolls.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			}
		}

		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The scroll position and player state are saved each time the activity leaves the
		// foreground.
		savePreferences();
		
		this.retainingInstance = false;
	}

	/**
	 * For the track info dialog, the title and the artist, album, year, stream and description
	 * sections are filled; each section's heading, divider and text are shown only when its field
	 * is non-empty. For the metadata dialog, the lookup for pendingItem starts here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if(id == DIALOG_TRACK_INFO)
		{
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(tv != null)
				{
					// An empty or missing title is shown as the track_has_no_title string.
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						tv.setText(trackInfoTitle);
					}
					else
					{
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if(tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if(line != null)
					{
						line.setVisibility(View.GONE);
					}
					if(tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if(tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if(line != null)
					{
						line.setVisibility(View.GONE);
					}
					if(tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if(tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if(line != null)
					{
						line.setVisibility(View.GONE);
					}
					if(tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if(tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if(line != null)
					{
						line.setVisibility(View.GONE);
					}
					if(tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if(tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							// The scroll is posted so that it runs after the description has been
							// laid out; otherwise scrollTo would be limited to the old content
							// height.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if(line != null)
					{
						line.setVisibility(View.GONE);
					}
					if(tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == DIALOG_GETTING_METADATA)
		{
			// A live stream is looked up with ShoutcastInfoTask unless its uri equals
			// lastBad7Html, in which case empty metadata is shown. An asset is read through its
			// file descriptor. Any other item goes to FileMetadataTask with its uri.
			final AudioItem clickedItem = pendingItem;
			if(clickedItem != null)
			{
				if(clickedItem.type.isLiveStream())
				{
					if(isNewHtml(clickedItem.uri))
					{
						pendingItem = clickedItem;

						ItemCallbacks.LoadListener shoutcastListener = new Audio218243StreamInfoListener(this, clickedItem);

						ShoutcastInfoTask tmpMetadataTask = new ShoutcastInfoTask(shoutcastListener);
						metadataTask = tmpMetadataTask;
						tmpMetadataTask.execute(new String[]{clickedItem.uri});
					}
					else
					{
						showTrackInfo(clickedItem, TrackInfo2.empty());
					}
				}
				else
				{
					this.pendingItem = clickedItem;

					TrackInfoCallback listener = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							// A null info gives empty strings. The title then falls back to the
							// item's own title, while artist, album and year stay empty and their
							// sections are hidden.
							final String title = info != null ? info.title : "";
							final String album = info != null ? info.album : "";
							final String artist = info != null ? info.artist : "";
							final String year = info != null ? info.year : "";
							metadataTask = null;
							pendingItem = null;

							if(handler != null)
							{
								// The dialog changes are posted to the handler, so they run on the
								// activity's thread even if the callback comes from another one.
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_METADATA);

										trackInfoTitle = title != null && title.length() > 0 ? title : clickedItem.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = clickedItem.description;
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};

					if(clickedItem.isAsset())
					{
						AssetInfoTask tmpMetadataTask = new AssetInfoTask(listener);
						metadataTask = tmpMetadataTask;
						try
						{
							String uri = clickedItem.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							// Asset paths are relative to the playlist folder. For example, the
							// folder "tracks" and the uri "a.mp3" open "tracks/a.mp3".
							if(folder != null && !"".equals(folder))
							{
								uri = folder + "/" + uri;
							}
							tmpMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
						}
						catch(IOException e)
						{
							e.printStackTrace();

							metadataTask = null;
							pendingItem = null;

							if(handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(clickedItem, TrackInfo2.empty());
									}
								});
							}
						}
					}
					else
					{
						FileMetadataTask tmpMetadataTask = new FileMetadataTask(listener);
						metadataTask = tmpMetadataTask;
						tmpMetadataTask.execute(new String[]{clickedItem.uri});
					}
				}
			}
			else
			{
				if(handler != null)
				{
					// With nothing to look up, the spinner is removed. The removal is posted so
					// that it runs after showDialog has finished preparing the dialog.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_METADATA);
						}
					});
				}
			}

		}
	}

	/**
	 * Checks the shuffle and repeat radio entries according to the stored preferences each time
	 * the menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
		if(parentItem != null)
		{
			SubMenu subMenu = parentItem.getSubMenu();
			if(subMenu != null)
			{
				int resId = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(resId);
				if(item != null)
				{
					item.setChecked(true);
				}
			}
		}

		parentItem = menu.findItem(R.id.repeat_mode);
		if(parentItem != null)
		{
			SubMenu subMenu = parentItem.getSubMenu();
			if(subMenu != null)
			{
				int resId;
				Playlist.RepeatMode mode = getRepeatMode();
				switch(mode)
				{
					case OFF:
						resId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						resId = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = subMenu.findItem(resId);
				if(item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For an expandable list, the manager's stored status decides what happens. EXPANDED runs
		// the expansion again, SAVED reloads with a one-day max age, and any other status does
		// nothing.
		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio218243_PlaylistManager.getStoredStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining this instance. onPause sets the flag back
		// to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(pendingItem != null)
		{
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(STATE_LAST_ERROR7_HTML, lastBad7Html);

		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll position is read from the live view only while the dialog is showing;
		// otherwise the scroll key is left out and onCreate reads 0.
		if(showingTrackInfo && trackInfoView != null)
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if(v != null)
			{
				this.trackInfoScrollY = v.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATE_STATUS_TEXT, statusText);
		outState.putInt("PendingPermissionRequest", pendingPermissionRequest);
		outState.putInt("PendingPermissionArg", pendingPermissionType);
	}

	/**
	 * Binds to AudioService once, and registers the player, ringtone and playlist manager
	 * receivers once each. The null checks make a repeated onStart harmless, since onStop clears
	 * each one. The seek bar is then refreshed from whatever service is already bound.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		// serviceBinding guards the time between bindService and onServiceConnected, so a quick
		// stop and start does not bind twice.
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent i = new Intent("com.mivorio.dev540217.app696617.audio.action.START", null, Audio218243.this, AudioService.class);
			i.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
			bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null)
		{
			IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.mivorio.dev540217.app696617.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}

		if(setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev540217.app696617.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		if(playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev540217.app696617.Audio218243.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev540217.app696617.Audio218243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev540217.app696617.Audio218243.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev540217.app696617.Audio218243.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev540217.app696617.Audio218243.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}
		
		updateSeekBar();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding it. It then
	 * cancels the cache task, unbinds, unregisters every receiver, clears the cached views and
	 * stops the refresh animation.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if(playlistExpandable && !Audio218243_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if(serviceBound || serviceBinding)
		{
			// The service is unbound when a binding is still pending as well as when it is
			// complete, so the connection requested in onStart is always released.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if(audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so that updateSeekBar and setTrackTitle look them up again,
		// and refill the title, after a restart.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchColorFg)
	{
		// A swatch colour of -1 means that no swatch is available, and the control bar keeps its
		// background. The foreground colour is passed on, where -1 again means the theme's colour.
		if(swatchColor != -1)
		{
			this.toolbarColor = swatchColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if(controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchColorFg);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public final void onTrackClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if(position >= 0)
		{
			playTrackAt(position);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			int id = v.getId();
			if(id == R.id.play)
			{
				// Play hands the activity's list to the service and starts it at the list's
				// current index, or at 0 when there is no list.
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startIntent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
					startIntent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
					startService(startIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if(id == R.id.prev)
			{
				// When the service plays this list, previous and next go to the service. Otherwise
				// only the local pointer moves and the rows are redrawn, so the choice takes
				// effect on the next play.
				if(isServiceOnCurrentPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);

				}
				else
				{
					if(playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if(a != null)
						{
							a.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio218243.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.next)
			{
				if(isServiceOnCurrentPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					if(playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if(a != null)
						{
							a.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio218243.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				// The shuffle button switches between sequential and shuffle, based on the stored
				// mode rather than the list's own field.
				if(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat)
			{
				// The repeat button cycles in the order off, one track, all tracks, and back to
				// off, with a toast at each step.
				Playlist.RepeatMode prevRepeatMode = getRepeatMode();
				switch(prevRepeatMode)
				{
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
	 * Starts at -1 and is passed to ResourceUtils.getAppName when the share text falls back to the
	 * app name.
	 */
	int lastSelectedIndex = -1;

	/**
	 * The item id is the track position and the group id is the action, following
	 * onCreateTrackContextMenu. NO_POSITION, and any group not handled here, go to super. Handled
	 * groups return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();

		boolean consumed;

		if(index != RecyclerView.NO_POSITION)
		{
			int menuItemId = item.getGroupId();
			switch(menuItemId)
			{
				// On Android M and later, changing the ringtone first needs the write-settings
				// grant and then the storage permission. When the grant is missing, the settings
				// flow runs first and then continues into the storage check.
				case CONTEXT_MENU_ITEM_RINGTONE:
				{
					if(ringtoneAllowed)
					{
						if(canWriteSettings())
						{
							this.requestStoragePermission(CONTEXT_MENU_ITEM_RINGTONE, index);
						}
						else
						{
							this.requestWriteSettingsPermission(CONTEXT_MENU_ITEM_RINGTONE, index);
						}
					}

					break;
				}
				case CONTEXT_MENU_ITEM_NOTIFICATION_SOUND:
				{
					if(notificationAllowed)
					{
						if(canWriteSettings())
						{
							this.requestStoragePermission(CONTEXT_MENU_ITEM_NOTIFICATION_SOUND, index);
						}
						else
						{
							this.requestWriteSettingsPermission(CONTEXT_MENU_ITEM_NOTIFICATION_SOUND, index);
						}
					}
					break;
				}
				case CONTEXT_MENU_ITEM_ALARM_SOUND:
				{
					if(alarmAllowed)
					{
						if(canWriteSettings())
						{
							this.requestStoragePermission(CONTEXT_MENU_ITEM_ALARM_SOUND, index);
						}
						else
						{
							requestWriteSettingsPermission(CONTEXT_MENU_ITEM_ALARM_SOUND, index);
						}
					}
					break;
				}
				case CONTEXT_MENU_ITEM_SHARE:
				{
					if(shareAllowed)
					{
						Intent shareIntent = null;
						if(playlist != null)
						{
							AudioItem playlistItem = playlist.getItem(index);
							if(playlistItem != null)
							{
								String stateMessage = describeItem(playlistItem);
								if(stateMessage.length() == 0)
								{
									stateMessage = getString(R.string.listening_to, ResourceUtils.getAppName(this, lastSelectedIndex));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, stateMessage);
							}
							else
							{
								Toast.makeText(Audio218243.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Audio218243.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				}
				case CONTEXT_MENU_ITEM_TRACK_INFO:
				{
					if(playlist != null)
					{
						// The item is stored as pendingItem before showDialog, because
						// onPrepareDialog reads it to start the lookup.
						AudioItem item1 = playlist.getItem(index);
						if(item1 != null)
						{
							item1.type.isLiveStream();
							pendingItem = item1;
							showDialog(DIALOG_GETTING_METADATA);
						}
					}
					break;
				}
				case 11:
				{
					// Download the track and play it when done
					if(playlist != null)
					{
						AudioItem item1 = playlist.getItem(index);
						if(item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
						{
							if(audioCacheService != null)
							{
								// The third argument true asks the cache service to play the track
								// when the download finishes. It matches the AUTOPLAY extra used
								// by the intent fallback.
								audioCacheService.download(item1.uri, false, true);
							}
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", item1.uri);
								downloadIntent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case 12:
				{
					// Download the track without playing it
					if(playlist != null)
					{
						AudioItem item1 = playlist.getItem(index);
						if(item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
						{
							if(audioCacheService != null)
							{
								audioCacheService.download(item1.uri, false, false);
								// The break leaves the switch straight after the direct call, so
								// the intent fallback below it runs only when there is no cache
								// service.
								break;
							}
							Intent downloadIntent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", item1.uri);
							downloadIntent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
					break;
				}
				case 13:
				{
					// Cancel a running download
					if(playlist != null && audioCacheService != null)
					{
						AudioItem item1 = playlist.getItem(index);
						if(item1 != null)
						{
							audioCacheService.cancelDownload(item1.uri);
						}
					}
					break;
				}
				case 14:
				{
					// Groups 14 and 15 both play the track at the chosen position.
					playTrackAt(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 15:
				{
					playTrackAt(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16:
				{
					// Pause the track if it is the one playing
					if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case 17:
				{
					// Stop the track if it is the one playing
					if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case 18:
				{
					// Rewind the track to its beginning
					if(audioService != null && playlist != null)
					{
						boolean changed;
						// If the track is the one the service plays, the player seeks to 0 and any
						// cached progress is reset. Otherwise only the cached progress is reset.
						// The rows are redrawn only when something was changed.
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if(audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							changed = true;
						}
						else if(audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(index), 0);
							changed = true;
						}
						else
						{
							changed = false;
						}
						if(changed)
						{
							RecyclerView.Adapter a = recyclerView.getAdapter();
							if(a != null)
							{
								a.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19:
				{
					// Delete the downloaded copy of the track
					if(playlist != null)
					{
						AudioItem item1 = playlist.getItem(index);
						if(item1 != null)
						{
							if(audioCacheService != null)
							{
								// The break after the direct delete skips the intent fallback,
								// which is used only without a cache service.
								audioCacheService.deleteItem(item1.uri);
								break;
							}
							Intent deleteIntent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", item1.uri);
							startService(deleteIntent);
						}
					}
					break;
				}
				default:
					// Returning straight away skips setting consumed, so super's answer is
					// returned for unknown groups.
					return super.onContextItemSelected(item);
			}
			consumed = true;
		}
		else
		{
			consumed = super.onContextItemSelected(item);
		}

		return consumed;

	}
}
