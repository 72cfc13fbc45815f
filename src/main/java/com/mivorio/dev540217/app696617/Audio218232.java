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

public class Audio218232 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
	private static boolean debugFlag = true;
	/**
	 * A single helper shared by all instances of this activity; isParentReachable asks it whether
	 * the parent screen can be reached.
	 */
	private static MivorioActivity.NavigationHelper themeHelper = new MivorioActivity.NavigationHelper();

	/**
	 * Resource id handed to ResourceUtils.getAppName when a share text would otherwise name
	 * nothing; this class only reads it and never assigns it, so it keeps -1 here.
	 */
	int shareFallbackId = -1;
	/**
	 * Each receiver field is non-null only between onStart and onStop; onStart checks for null so
	 * that a receiver is never registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Menu group of a pending set-sound request: 1 ringtone, 2 notification, 3 alarm; -1 means
	 * nothing is pending. It survives a restart through onSaveInstanceState.
	 */
	private int pendingPermissionCode = -1;
	/**
	 * Despite its name, this field holds the playlist position of the track chosen in the context
	 * menu, because onContextItemSelected passes the position as the second argument of
	 * ensureStorageAndSetRingtone; -1 means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int swatchColor;
	/**
	 * Last text written to the title view. It is kept even when the view is missing, so
	 * onSaveInstanceState can store it, and it is compared with the no_track string to decide
	 * whether to blank the title when playback stops.
	 */
	private String statusText;
	/**
	 * The playlist this activity displays. Load and expand broadcasts replace it,
	 * onServiceConnected may swap in the service's instance, and isSamePlaylist against the
	 * service's playlist decides whether player events apply here.
	 */
	private Playlist playlist;

	protected LinearLayoutManager layoutManager;
	/**
	 * True when the resource arrays describe a playlist that must be expanded; the playlist then
	 * comes from the PlaylistManager service, onStop saves it and onRestart reloads or re-expands
	 * it.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh menu item; when false, onCreateOptionsMenu removes it.
	 */
	private boolean needRefresh;
	/**
	 * Set when startRefreshSpinner runs before the options menu exists; onCreateOptionsMenu then
	 * starts the spinner once refreshItem has been found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * When true, the next service connection or adapter bind starts playback at track 0 and clears
	 * the flag; onCreate resets it to false.
	 */
	private boolean pendingRefresh;
	private boolean retainingInstance;
	private MenuItem refreshItem;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	/**
	 * Starting tint for the player controls; applyThemeColors replaces both colors from the
	 * toolbar theme or the app bar color.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	private ImageButton pauseButton;
	private ImageButton playButton;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView totalTimeView;
	private TextView currentTimeView;
	/**
	 * serviceBound is true after onServiceConnected; serviceBinding is true from bindService until
	 * onStop, so a second bind is not issued while a connection is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Feature switches for the context menu: each gates both adding its menu entry and acting on
	 * it in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareOnActionBar = true;

	/**
	 * Visibility to apply on the next blink tick; the blink runnable flips it each time it runs.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the UI thread; task callbacks post dialog and toast work
	 * through it so that the views are touched on that thread.
	 */
	private final Handler handler = new Handler();
	private AudioService audioService;
	private int rotation = -1;

	/**
	 * Track info dialog contents. They are written before DIALOG_TRACK_INFO is shown, read by
	 * onPrepareDialog, and saved and restored so the dialog can be rebuilt after a configuration
	 * change.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Track whose info is being fetched; non-null while a fetch is pending. It is saved as a
	 * parcelable so that onCreate can tell that a fetch was running.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	boolean showingTrackInfo;
	/**
	 * Compared with an item's URI in isNewBadHtml; declared volatile, so a write from another
	 * thread is visible to the UI thread.
	 */
	volatile String lastBadHtml;

	protected RecyclerView recyclerView;

	/**
	 * Connection to AudioService. On connect it stores the service, refreshes the controls and
	 * reconciles the service's playlist with the local one.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder)
		{
			ServiceBinder sb = (ServiceBinder) iBinder;
			// The binder exposes the service through serviceRef; the cast holds because this
			// connection is bound only to AudioService.
			audioService = (AudioService) sb.serviceRef.get();
			serviceBound = true;

			// Runs now because updateSeekBar needs audioService, which was null until this point.
			updateSeekBar();

			// A paused player on this playlist makes the current time blink, the same as a Paused
			// broadcast would.
			if (audioService.getPlayerState() == AudioService.PlayerState.Paused && isPlayingCurrentPlaylist())
			{
				if (blinkTask != null)
				{
					blinkTask.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				// If the service has no tracks, it receives the local playlist without
				// auto-starting. If it already holds the same playlist, the activity adopts the
				// service's instance so that both share one current index and player state.
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if (playlist.isSamePlaylist(audioServicePlaylist))
				{
					playlist = audioServicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(audioServicePlaylist);
					}
				}

				// A refresh requested before the service was bound starts playback here, once the
				// playlist has been handed over.
				if (pendingRefresh)
				{
					playTrackAt(0);
					pendingRefresh = false;
				}
			}

			// Indicators are redrawn after the playlist handover, since getShuffleMode and
			// getRepeatMode may fall back to the playlist or service values.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. On connect it stores the service and asks it for the cache
	 * file; on disconnect it drops the pending cache request.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder)
		{
			ServiceBinder sb = (ServiceBinder) iBinder;
			cacheService = (AudioCacheService) sb.serviceRef.get();
			cacheBound = true;

			cacheService.requestCache("Audio218232_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheRequest = null;
		}
	};

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private PendingCacheTask cacheRequest;
	private CacheStateTask cacheStateTask;

	/**
	 * Builds the share text as "title (artist, album, year)", leaving out any empty part, and
	 * appends the URI when showsUri is true. Example: title "Song", artist "A", no album, year
	 * "1999" gives "Song (A, 1999)". With no title the URI alone is used; with a null item or
	 * nothing usable the name is empty, which the share paths detect by comparing with
	 * listening_to formatted with "".
	 */
	private String getListeningText(AudioItem audioItem)
	{
		String title = "";
		if (audioItem != null)
		{
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				String trackArtist = audioItem.artist;
				String trackAlbum = audioItem.album;
				String trackYear = audioItem.year;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				title = trackTitle;
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += trackArtist;
						if (hasAlbum)
						{
							title += ", " + trackAlbum;
						}
						if (hasYear)
						{
							title += ", " + trackYear;
						}
					} else if (hasAlbum)
					{
						title += trackAlbum;
						if (hasYear)
						{
							title += ", " + trackYear;
						}
					} else if (hasYear)
					{
						title += trackYear;
					}
					title += ")";
				}
				if (audioItem.showsUri())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += audioItem.uri;
				}
			} else
			{
				String fromUri = audioItem.uri;
				if (fromUri != null && fromUri.length() > 0)
				{
					title = audioItem.uri;
				}
			}
		}

		return this.getString(R.string.listening_to, title);
	}

	/**
	 * First stores the request as pending, then checks storage write permission. Without it, it
	 * shows a rationale dialog or requests the permission directly with which as the request code,
	 * so onRequestPermissionsResult resumes the work. With it, it sets the sound at once. Here
	 * ringtoneType carries the playlist position, not a RingtoneManager type.
	 */
	private void ensureStorageAndSetRingtone(int which, final int ringtoneType)
	{
		this.pendingPermissionCode = which;
		this.pendingRingtoneType = ringtoneType;

		boolean canWriteFiles = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
				PackageManager.PERMISSION_GRANTED;
		if (!canWriteFiles)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending menu group (1 to 3), which
								// onRequestPermissionsResult maps back to a RingtoneManager type.
								ActivityCompat.requestPermissions(Audio218232.this, new String[]{Manifest
										.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining clears the pending request, so onActivityResult or a
								// later permission result cannot act on it.
								pendingPermissionCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionCode = -1;
						pendingRingtoneType = -1;
					}
				};
				showPermissionDialog(message, clickListener, cancelListener);
			} else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
						.WRITE_EXTERNAL_STORAGE}, which);
			}
		} else
		{
			// Maps the menu group to a RingtoneManager type; a value other than 1, 2 or 3 sets
			// nothing but still clears the pending state.
			switch (which)
			{
				case 1:
					setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the PlaylistManager service to load the saved playlist file, accepting it only when it
	 * is no older than maxAgeMilliSecs. The answer arrives as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which triggers refreshPlaylist.
	 */
	private void loadPlaylistIfStale(long maxAgeMilliSecs)
	{
		Intent loadIntent = new Intent("com.mivorio.dev540217.app696617.Audio218232.PlaylistManager.action.LOAD", null, this, Audio218232_PlaylistManager.class);

		loadIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218232_playlist.json");
		loadIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(loadIntent);
	}

	/**
	 * Ends the info fetch by clearing infoTask and pendingItem, then posts the UI work to the
	 * handler, so it may be called from any thread. It dismisses the progress dialog, fills the
	 * trackInfo fields from the result and shows DIALOG_TRACK_INFO.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackResult)
	{
		infoTask = null;
		pendingItem = null;

		// Copies the field into a local so the null check and the post use the same reference.
		final Handler handler = this.handler;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_INFO);
					// empty() is compared by identity, so the stream details appear only for a real
					// result from a fetch.
					if (trackResult != null && trackResult != TrackInfo2.empty())
					{
						String sep = System.getProperty("line.separator");
						if (trackResult.getSongTitle().length() > 0)
						{
							// Example: item title "Radio X" and song title "Live Set" give "Radio
							// X", two line separators, then "Live Set".
							trackInfoTitle = item.title + sep + sep + trackResult.getSongTitle();
						} else
						{
							trackInfoTitle = item.title;
						}

						// Any non-zero online value counts as online.
						String status = trackResult.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						// Builds one block of five lines (status, current and unique listeners,
						// peak, max, bitrate) joined with the platform line separator, shown in
						// the shoutcast section.
						trackInfoShoutcast = status + sep
								+ (getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + sep)
								+ (getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + sep)
								+ (getString(R.string.metadata_max_listeners, trackResult.maxListeners) + sep)
								+ getString(R.string.metadata_bitrate, trackResult.bitrate);
					} else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those sections for every result shown through this method.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The first showDialog builds the dialog in onCreateDialog; every show then
					// runs onPrepareDialog, which writes the fields above into the views.
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The track info helpers clear the values before they fill them.
	 */
	void resetTrackInfo()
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
	 * the views.
	 */
	void refreshTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Dismisses the progress dialog shown while the track info loads.
	 */
	void dismissTrackInfoProgress()
	{
		removeDialog(DIALOG_GETTING_INFO);
	}

	/**
	 * Updates the seek bar and current time once a second while the service is playing. It
	 * reschedules itself only when isPlaying is true, so after a pause it stops until
	 * updateSeekBar posts it again.
	 */
	private final Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// Get current time from AudioService
					int currentPosition = audioService.getPosition();
					// -1 means the service has no position; the progress is still set, and
					// ProgressBar clamps -1 to 0, while the label shows "0:00".
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Lowercases the type and appends "_event", giving "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		String activityType = "Audio";
		return activityType.toLowerCase() + "_event";
	}

	/**
	 * Gives the label used in the storage and live-stream error toasts; any type other than the
	 * three RingtoneManager constants throws.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Looks the view up lazily because onStop and playTrackAt set titleView to null; the text is
	 * cached in statusText even when the view cannot be found.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(trackTitle);
		}
	}

	/**
	 * Starts a fresh expansion. It builds an empty playlist with the same id, modes and class name
	 * as onCreate, puts it in the manager's static slot, then sends the EXPAND action with the
	 * four resource array ids and the file name, asking for a save after expanding. The spinner
	 * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void refreshPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev540217.app696617.Audio218232.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio218232_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio218232/playlist_696617_540217_218232";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();

		Playlist expandingPlaylist = expander.build();
		Audio218232_PlaylistManager.setCurrentPlaylist(expandingPlaylist);

		expandIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218232_track_files);
		expandIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218232_track_titles);
		expandIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218232_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218232_track_types);
		expandIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218232_playlist.json");
		expandIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps in the current playlist. It
	 * then scrolls to the index saved by savePlaylistPosition and, if a refresh is pending, starts
	 * track 0 when the service is stopped or paused on a different playlist.
	 */
	private void bindPlaylistAdapter()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218232);
				recyclerView.setAdapter(adapter);
			} else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// Activity-private preferences, the same file savePlaylistPosition writes; a missing
			// key scrolls to the top.
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null)
			{
				int listIndex = preferences.getInt(LIST_INDEX_PREFERENCE_KEY, 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Playback is not forced while the service is playing or paused on this same playlist;
			// the flag is cleared either way, so the check runs once.
			if (pendingRefresh && playlist != null && audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				boolean playingSamePlaylist = playlist.isSamePlaylist(audioServicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist))
				{
					playTrackAt(0);
				}

				pendingRefresh = false;
			}
		}
	}

	private boolean isNewBadHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * The stored mode name wins over the playlist and service values. Enum.valueOf throws for a
	 * stored name that is not a RepeatMode constant, and a missing key yields OFF; the fallback
	 * chain runs only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			String value = preferences.getString(REPEAT_MODE_SETTING, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(value);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			} else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			} else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same lookup order as getRepeatMode: the stored name, else the playlist, else the service,
	 * else SEQUENTIAL. A missing key yields SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			String value = preferences.getString(PLAYLIST_MODE_SETTING, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(value);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			} else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			} else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator and stores the
	 * name with a synchronous commit. The options menu passes null, so only the indicator button
	 * shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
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
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_SETTING, repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the mode on both playlists. The local list is reshuffled whenever SHUFFLE is chosen;
	 * the service's list is reshuffled only when hasSameOrder reports that it differs from the
	 * local order, or when there is no local playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode playOrder, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = playOrder;
			if (playOrder == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null)
		{
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = playOrder;
			if (playOrder == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean differentOrder = (playlist != null) ? !audioServicePlaylist.hasSameOrder(playlist) : true;
				if (differentOrder)
				{
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(playOrder);
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE_SETTING, playOrder.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Dialog ids for showDialog and removeDialog, and preference names. Modes live in the
	 * SHARED_PREFERENCES_NAME file, while the list index uses the activity's own getPreferences
	 * file.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;
	private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev540217.app696617.AudioActivity";
	private static final String PLAYLIST_MODE_SETTING = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_SETTING = "REPEAT_MODE";
	private static final String LIST_INDEX_PREFERENCE_KEY = "listIndex";

	/**
	 * ONE_TRACK and ALL_TRACKS tint the icon with primaryColor and OFF with secondaryColor, so the
	 * active state stands out; ONE_TRACK also swaps to the repeat-one drawable.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			switch (mode)
			{
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * SHUFFLE only retints the existing drawable; SEQUENTIAL also resets the drawable and uses the
	 * secondary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (mode)
			{
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * From Android M on, writing system settings needs a separate grant made through a settings
	 * screen; earlier versions are treated as always allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		} else
		{
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * A device with no TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no
	 * phone, which hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tMgr == null || tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button id; back or
	 * outside taps go to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the request as pending and, after the user agrees, opens the write-settings screen
	 * for this package with request code 50; onActivityResult then continues with
	 * ensureStorageAndSetRingtone.
	 */
	private void requestWriteSettingsPermission(int which, final int ringtoneType)
	{
		this.pendingPermissionCode = which;
		this.pendingRingtoneType = ringtoneType;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev540217.app696617"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionCode = -1;
				pendingRingtoneType = -1;
			}
		};
		showPermissionDialog(message, clickListener, cancelListener);
	}

	/**
	 * Shows exactly one of play and pause. The service counts as playing only for this playlist,
	 * so playback of another list leaves the play button visible.
	 */
	private void updatePlayPauseButtons(boolean audioServicePlaying)
	{
		boolean isPlaying = audioServicePlaying;
		if (isPlaying)
		{
			if (!isPlayingCurrentPlaylist())
			{
				isPlaying = false;
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			} else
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
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			} else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows a toast
	 */
	private void showToast(String message)
	{
		// Reuses a single Toast, so a new message replaces the text of one still on screen instead
		// of queueing another toast.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Color.WHITE means no app bar color was supplied, so primaryColor comes from the toolbar
	 * theme's primary text color. secondaryColor is derived from it through the same theme, and
	 * both tint the controls. onCreate calls this with WHITE and onToolbarSwatchReady calls it
	 * again with the real color.
	 */
	private void applyThemeColors(int appBarColor)
	{
		if (appBarColor == Color.WHITE)
		{
			// no app bar color given: use the toolbar theme
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else
		{
			primaryColor = appBarColor;
		}
		secondaryColor = primaryColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
		}

		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null)
		{
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null)
		{
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		button = (ImageView) findViewById(R.id.prev);
		if (button != null)
		{
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.next);
		if (button != null)
		{
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio218232_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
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
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * A white swatch leaves the controls background unchanged; the theme colors are reapplied in
	 * either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int appBarColor)
	{
		if (swatchColor != Color.WHITE)
		{
			this.swatchColor = swatchColor;
			LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
			if (music_controls != null)
			{
				music_controls.setBackgroundColor(this.swatchColor);
			}
		}
		applyThemeColors(appBarColor);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public void onTrackClick(int position)
	{
		if (position >= 0)
		{
			playTrackAt(position);

			String eventName = Audio218232.getAnalyticsEventName();
			String screenName = getActivityTitleForAnalytics();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the code used by requestWriteSettingsPermission. Once the grant exists, the
		// storage step resumes with the saved group and position; otherwise the request is
		// dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionCode != -1 && pendingRingtoneType != -1)
				{
					ensureStorageAndSetRingtone(pendingPermissionCode, pendingRingtoneType);
				}
			} else
			{
				pendingPermissionCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks that external storage is mounted, that the position is valid, that the track is not a
	 * live stream, and that a ringtone is requested only on a phone. It then passes the item, the
	 * playlist folder and the type to SetRingtoneService; the outcome comes back as a broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setRingtone(int position, int ringtoneType)
	{
		String state = android.os.Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		} else
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else
					{
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					}
				} else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
	 * info) and its item id is the playlist position, which onContextItemSelected reads back.
	 * Invalid positions get an empty menu.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// Play always hands the local playlist to the service and starts the current
					// index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					String eventName = Audio218232.getAnalyticsEventName();
					String screenName = getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev)
			{
				// With the service on this playlist, previous and next go to the service.
				// Otherwise only the local index moves and the list is redrawn, with nothing
				// played.
				boolean isPlaying = isPlayingCurrentPlaylist();
				if (isPlaying)
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next)
			{
				boolean isPlaying = isPlayingCurrentPlaylist();
				if (isPlaying)
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle)
			{
				// The button toggles between the two modes and toasts the new state.
				Playlist.ShuffleMode order = getShuffleMode();
				if (order == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
				switch (mode)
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

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean processed = false;
		// The item id is the playlist position set in onCreateTrackContextMenu. An id of -1 is not
		// handled here and is passed to the superclass.
		int position = item.getItemId();
		if (position != -1)
		{
			processed = true;
			// The group id selects the action: 1 to 3 set sounds, 4 shares, 6 shows info, 11 and
			// 12 download with or without autoplay, 13 cancels, 14 and 15 play, 16 pauses, 17
			// stops, 18 restarts, 19 deletes the cached file.
			switch (item.getGroupId())
			{
				case 1:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							// Passes the menu group and the position; when write-settings access
							// is missing, the settings screen runs first and onActivityResult
							// resumes from the pending fields.
							ensureStorageAndSetRingtone(1, position);
						} else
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
							ensureStorageAndSetRingtone(2, position);
						} else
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
							ensureStorageAndSetRingtone(3, position);
						} else
						{
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				case 4:
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								// The text is built from the long-pressed item, not the playing
								// track.
								String listeningText = getListeningText(audioItem);
								// A share text with an empty name falls back to the label for shareFallbackId.
								if (listeningText.equals(getString(R.string.listening_to, "")))
								{
									listeningText = getString(R.string.listening_to, com.mivorio.dev540217.app696617.ResourceUtils.getAppName(this, shareFallbackId));
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", listeningText);
							} else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							this.startActivity(intent);
						}
					}
					break;
				case 6:
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null)
						{
							boolean isLiveStream = trackItem.type.isLiveStream();
							// Only stores the item and opens the progress dialog; onPrepareDialog
							// for DIALOG_GETTING_INFO starts the fetch.
							pendingItem = trackItem;
							showDialog(DIALOG_GETTING_INFO);
						}
					}
					break;
				case 11:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								// Downloads through the bound cache service when there is one;
								// otherwise sends a DOWNLOAD intent carrying the same URI and
								// autoplay flag.
								if (cacheService != null)
								{
									cacheService.download(audioItem.uri, false, true);
								} else
								{
									Intent downloadIntent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", true);
									startService(downloadIntent);
								}
								String eventName = Audio218232.getAnalyticsEventName();
								String screenName = getActivityTitleForAnalytics();
							}
						}
					}
					break;
				case 12:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.download(audioItem.uri, false, false);
								} else
								{
									Intent downloadIntent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					break;
				case 13:
					// Cancelling needs a bound cache service; there is no intent fallback.
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				{
					playTrackAt(position);
					String eventName = Audio218232.getAnalyticsEventName();
					String screenName = getActivityTitleForAnalytics();
					break;
				}
				case 15:
				{
					playTrackAt(position);
					String eventName = Audio218232.getAnalyticsEventName();
					String screenName = getActivityTitleForAnalytics();
					break;
				}
				case 16:
					// Pause and stop apply only when the position is the current track of the
					// playlist the service is playing.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean handled = false;
						// The current track is sought to 0 and its stored progress reset; any
						// other track only has its stored progress reset, and only when the cache
						// service is bound.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								String key = playlist.getUri(position);
								cacheService.setProgress(key, 0);
							}
							handled = true;
						} else if (cacheService != null)
						{
							String key = playlist.getUri(position);
							cacheService.setProgress(key, 0);
							handled = true;
						}
						if (handled)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteItem(audioItem.uri);
							} else
							{
								Intent deleteIntent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					// Unknown groups go to the superclass, whose answer is returned directly.
					return super.onContextItemSelected(item);
			}
		}
		return processed || super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio218232_activity_title);

		// The controls layout is inflated into the stub before the buttons are looked up, because
		// the play, pause and other buttons live in that layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler; this dereference and later adapter calls assume
		// it is present.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Set when a track info fetch was in progress when the state was saved.
		boolean isFetchingInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				isFetchingInfo = true;
			}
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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingPermissionCode = savedInstanceState.getInt("PendingPermissionRequest", -1);
			pendingRingtoneType = savedInstanceState.getInt("PendingPermissionArg", -1);
		}
		// Reset on every create, so a refresh pending before a restart does not start playback.
		pendingRefresh = false;

		// When the manager is idle, an expandable playlist is loaded from its saved file; a plain
		// one is built directly from the four resource arrays and bound at once. When the manager
		// is busy, nothing new is started and the spinner shows during an expansion.
		if (!Audio218232_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio218232_track_types, R.array.Audio218232_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;

				// While track info is shown or being fetched, load without accepting an old playlist;
				// otherwise a playlist up to a day old is used
				long maxAgeMilliSecs = (showingTrackInfo || isFetchingInfo) ? 0 : (24 * 60 * 60 * 1000);
				// One day is 86,400,000 milliseconds; 0 is passed while track info is involved.
				loadPlaylistIfStale(maxAgeMilliSecs);
			} else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio218232/playlist_696617_540217_218232";
				expander = expander.fromResources(this, R.array.Audio218232_track_files, R.array.Audio218232_track_titles, R.array.Audio218232_track_descriptions, R.array.Audio218232_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();

				playlist = expander.build();
				bindPlaylistAdapter();
			}
		} else
		{
			if (savedInstanceState == null)
			{
				// Only a fresh start computes these; after a restore the saved values are kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio218232_track_types, R.array.Audio218232_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio218232_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// Starts with theme-derived colors; onToolbarSwatchReady later replaces them.
		applyThemeColors(Color.WHITE);
	}

	/**
	 * Built once per id until removeDialog. The track info view is kept in trackInfoView so that
	 * onPrepareDialog and onSaveInstanceState can reach it. Cancelling the progress dialog cancels
	 * the running task and removes the dialog, so the next showDialog builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dlg = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dlg = new android.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Clearing the flag stops onSaveInstanceState and onPrepareDialog from
						// treating the dialog as open.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_GETTING_INFO:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});
				dlg = progressDialog;
				break;
			default:
				dlg = super.onCreateDialog(id);
		}
		return dlg;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share entry is forced onto the action bar with its icon, or removed entirely when
		// shareOnActionBar is false.
		if (shareOnActionBar)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}

		// refreshItem is kept only while the refresh entry exists; startRefreshSpinner uses it,
		// and a spinner requested earlier starts now.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshSpinner();
			}
		} else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancels a running info fetch so that its callbacks do not act on a destroyed activity.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;
		if (blinkTask != null)
		{
			blinkTask.stop();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = false;

		int i = item.getItemId();
		// The scroll position is saved first, so bindPlaylistAdapter can return to it once the
		// expanded playlist arrives.
		if (i == R.id.refresh)
		{
			processed = true;
			savePlaylistPosition();
			refreshPlaylist();

			String eventName = Audio218232.getAnalyticsEventName();
			String screenName = getActivityTitleForAnalytics();
		} else if (i == R.id.stop)
		{
			processed = true;
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (i == R.id.shuffle_mode_on)
		{
			// The shuffle entries leave processed false, so the superclass also receives these
			// items.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (i == R.id.shuffle_mode_off)
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (i == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				processed = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
		} else if (i == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				processed = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
		} else if (i == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				processed = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
		} else if (i == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			processed = true;
		} else if (i == R.id.share)
		{
			processed = true;
			String sharedText = "";
			if (audioService != null && audioService.hasTrack())
			{
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
				{
					sharedText = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.showsUri())
				{
					if (sharedText.length() > 0)
					{
						sharedText += " ";
					}
					sharedText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem audioItem = playlist.getCurrentItem();
				sharedText = getListeningText(audioItem);
			}
			if (sharedText.length() == 0 || sharedText.equals(getString(R.string.listening_to, "")))
			{
				sharedText = getString(R.string.listening_to, com.mivorio.dev540217.app696617.ResourceUtils.getAppName(this, shareFallbackId));
			}
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", sharedText);
			startActivity(intent);
		}

		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaylistPosition();

		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION (-1) mapped to 0, plus the playlist's
	 * player state name and current index, in one synchronous commit.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt(LIST_INDEX_PREFERENCE_KEY, position);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						int index = playlist.getCurrentIndex();
						editor.putInt("currentTrack", index);
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// For track info, each optional section (artist, album, year, shoutcast, description) is
		// shown with its heading and line only when its text is non-empty; an empty title shows
		// track_has_no_title.
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							textView.setText(trackInfoTitle);
						} else
						{
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the new text has been laid out;
								// ScrollView limits scrollTo to the content size, so scrolling
								// earlier could stop short.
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
					} else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_GETTING_INFO)
		{
			final AudioItem audioItem = pendingItem;
			if (audioItem != null)
			{
				// Chooses the fetcher. A live stream uses ShoutcastInfoTask unless isNewBadHtml
				// rejects its URI, in which case the empty result is shown at once. An asset is
				// opened by file descriptor; any other item is read by FileMetadataTask from its
				// URI.
				boolean isLiveStream = audioItem.type.isLiveStream();
				if (isLiveStream)
				{
					if (isNewBadHtml(audioItem.uri))
					{
						pendingItem = audioItem;
						Audio218232StreamInfoListener callbacks = new Audio218232StreamInfoListener(this, audioItem);
						ShoutcastInfoTask task = new ShoutcastInfoTask(callbacks);
						infoTask = task;
						task.execute(new String[]{audioItem.uri});
					} else
					{
						// The identity check in showTrackInfo treats TrackInfo2.empty() as no
						// result, so only the title and description appear.
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				} else
				{
					pendingItem = audioItem;
					Audio218232TagsListener callbacks = new Audio218232TagsListener(this, audioItem);
					if (audioItem.isAsset())
					{
						// Asset
						AssetInfoTask assetTask = new AssetInfoTask(callbacks);
						infoTask = assetTask;
						try
						{
							String path = audioItem.uri;
							// Asset paths are relative to the playlist folder; example: folder
							// "audio" and URI "a.mp3" give "audio/a.mp3".
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
							{
								path = playlist.folder + "/" + path;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e)
						{
							// Opening the asset failed, so the fetch state is cleared and the
							// progress dialog replaced by an error toast.
							e.printStackTrace();

							infoTask = null;
							pendingItem = null;

							Handler handler = Audio218232.this.handler;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(DIALOG_GETTING_INFO);

										String message = getString(R.string.error_could_not_get_metadata, audioItem.title);
										Toast.makeText(Audio218232.this, message, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else
					{
						FileMetadataTask task = new FileMetadataTask(callbacks);
						infoTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}
			} else
			{
				// Reached when the dialog is prepared with no pending item; the dialog is removed
				// and an error shown.
				Handler handler = Audio218232.this.handler;
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(DIALOG_GETTING_INFO);

							String message = getString(R.string.unable_to_get_track_metdata);
							Toast.makeText(Audio218232.this, message, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu is shown.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode order = getShuffleMode();
				item = submenu.findItem((order == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				item = submenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[]
			grantResults)
	{
		// If request is cancelled, the result arrays are empty.
		switch (requestCode)
		{
			case 1: // setRingtone
			{
				// Request codes 1 to 3 come from ensureStorageAndSetRingtone, and
				// pendingRingtoneType holds the playlist position of the chosen track.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: // setNotificationSound
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: // setAlarmSound
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// The pending request is cleared for every request code, granted or not.
		pendingPermissionCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on restart. An EXPANDED status starts a new
		// expansion, and SAVED reloads the file if it is at most a day old; other statuses do
		// nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio218232_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED)
			{
				// Accept a saved playlist up to a day old
				long maxAgeMilliSecs = 24 * 60 * 60 * 1000;
				loadPlaylistIfStale(maxAgeMilliSecs);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// A pending fetch item is saved so that onCreate can tell the fetch was interrupted.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is written only while the dialog is showing; otherwise the key is
		// absent and onCreate restores 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("PendingPermissionRequest", pendingPermissionCode);
		outState.putInt("PendingPermissionArg", pendingRingtoneType);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Reads the player type preference on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding blocks a second bind while a connection is pending; onStop resets both
		// flags.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev540217.app696617.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev540217.app696617.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev540217.app696617.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696617.Audio218232.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540217.app696617.Audio218232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540217.app696617.Audio218232.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540217.app696617.Audio218232.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540217.app696617.Audio218232.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes controls from the service if it is already bound.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves unless the manager is already saving or expanding, so two writes of the playlist
		// file are not started together.
		if (playlistExpandable && !Audio218232_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		CacheStateTask cacheTask = this.cacheStateTask;
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheStateTask = null;
		}

		// Unbinds even while only binding, since bindService was called; onStart rebinds next
		// time.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);

			serviceBound = false;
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

		// Views are looked up again after the restart; updateSeekBar and setTrackTitle handle the
		// null fields.
		titleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * With no refresh menu item yet, the request is remembered in startProgressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshSpinner()
	{
		if (refreshItem != null)
		{
			refreshItem.expandActionView();
			startProgressWhenReady = false;
		} else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
		{
			refreshItem.collapseActionView();
		}
		startProgressWhenReady = false;
	}

	/**
	 * Enables the seek bar only while the service holds this playlist. Its max is the service
	 * duration, the same unit as the positions shown by TimeFormatter. When playing, it also
	 * starts progressUpdater; otherwise the bar is disabled.
	 */
	private void updateSeekBar()
	{
		// Get the seek bar
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when titleView is null, as after
					// playTrackAt or onStop; setTrackTitle then fills titleView, so later calls
					// keep the text from broadcasts.
					if (titleView == null)
					{
						String trackPrepared = audioService.getNowPlayingText();
						setTrackTitle(trackPrepared);
					}

					// Get current time from AudioService
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1)
					{
						setTotalTime(TimeFormatter.format(total));
					} else
					{
						setTotalTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int i, boolean b)
					{
						// Only user drags (fromUser true) seek, and only on this playlist; changes
						// made by the code do not seek the player.
						if (b && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(i);
							}
							setCurrentTime(TimeFormatter.format(i));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			} else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist is handed over through the manager's static slot before the SAVE action starts;
	 * the PLAYLIST_SAVED reply is ignored.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218232.PlaylistManager.action.SAVE", null, this, Audio218232_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218232_playlist.json");
		Audio218232_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * True whenever the service holds the same playlist, whatever its player state, including
	 * paused or stopped.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Gives newPlaylist to the service while keeping the track the service is on. A playlist from
	 * another source is refused when the service holds a different instance. If the service's
	 * index no longer points at its current item, the item is searched in newPlaylist, first by
	 * item and then by URI. Example: the service plays Y, its index 3 holds another item, and Y is
	 * at 5 in newPlaylist, so newPlaylist's index becomes 5.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				Playlist.checkState();

				// The comparison is with the playlist field, which callers have already set to
				// newPlaylist, so the index search runs only when the service holds a different
				// instance.
				if (!audioServicePlaylist.equals(playlist))
				{
					// Only take over a playlist from the same source, keeping the track the service is on
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int index = audioServicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(audioServicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null)
						{
							index = newPlaylist.indexOf(nowPlaying);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(nowPlaying.uri);
							}
						} else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's player state so that pause and stop checks
				// agree on both sides.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Sets the local index, then reads the item from the adapter at that position. It requires the
	 * service, gives it the playlist and starts playback at the position. titleView is cleared so
	 * the next updateSeekBar takes the new title; if the service is not bound yet, the same play
	 * intent is used to bind it.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", position);
				startService(playIntent);

				titleView = null;
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else
				{
					updateSeekBar();
				}
			}
		}
	}

	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Alternates the current-time label between visible and invisible on each tick; it runs while
	 * paused, and other states stop it and force the label visible.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				} else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Player broadcasts are ignored unless the service holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (isPlayingCurrentPlaylist())
			{
				if ("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED".equals(action))
				{
					String newStateText = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.STATE");
					int type = intent.getIntExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
					// STATE must hold a PlayerState name; Enum.valueOf throws on null or on an
					// unknown name.
					AudioService.PlayerState newState = AudioService.PlayerState.valueOf(newStateText);
					// Preparing resets the time and title and shows pause, Playing restarts the
					// seek updates, Paused starts the blink, and Stopped resets the time and
					// blanks the title unless it already shows no_track.
					switch (newState)
					{
						case Preparing:
							if (audioService != null)
							{
								String trackPrepared = audioService.getNowPlayingText();
								setTrackTitle(trackPrepared);
							}
							updatePlayPauseButtons(true);
							if (blinkTask != null)
							{
								if (currentTimeView != null)
								{
									blinkTask.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTask != null)
							{
								if (currentTimeView != null)
								{
									blinkTask.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTask != null)
							{
								blinkTask.start();
							}
							break;
						case Stopped:
							if (seekBar == null)
							{
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinkTask != null)
							{
								if (currentTimeView != null)
								{
									blinkTask.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
					}
					// Every state change redraws the list so rows can show the current track's
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app696617.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						String displayTime = TimeFormatter.format(seekPosition);
						setCurrentTime(displayTime);
					}
				} else if ("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String status = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track. While the player is stopped, a non-empty text
					// blanks the title unless the title already shows no_track.
					if (status == null || status.length() == 0)
					{
						status = getString(R.string.no_track);
					} else
					{
						if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								status = "";
							}
						}
					}
					setTrackTitle(status);
				} else if ("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED".equals(action))
				{
				} else if ("com.mivorio.dev540217.app696617.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						// Player errors are shown in the title line rather than as a toast.
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app696617.Audio218232.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// updateService is decided before the playlist field is replaced, so it compares
				// the service's playlist with the previous local one.
				boolean updateService = false;
				if (audioService != null)
				{
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
					{
						updateService = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playOrder = getShuffleMode();
				Playlist loaded = Audio218232_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					// The loaded playlist takes the stored modes, then is synced with the service
					// and bound to the list.
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;

					syncServicePlaylist(playlist);

					bindPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Saved again right after a load so the file keeps the stored modes.
					savePlaylist();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if (audioService != null && Audio218232.this.isPlayingCurrentPlaylist())
					{
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
						{
							if (blinkTask != null)
							{
								blinkTask.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev540217.app696617.Audio218232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist, so a full expansion starts.
				refreshPlaylist();
			} else if ("com.mivorio.dev540217.app696617.Audio218232.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = false;
				if (audioService != null)
				{
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
					{
						updateService = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playOrder = getShuffleMode();
				Playlist loaded = Audio218232_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;

					syncServicePlaylist(playlist);

					bindPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshSpinner();
			} else if ("com.mivorio.dev540217.app696617.Audio218232.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			} else if ("com.mivorio.dev540217.app696617.Audio218232.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The status string must be a PlaylistStatus name, since valueOf throws
					// otherwise; only ERROR_EXPANDING acts, by stopping the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Both ringtone actions are received and neither changes any state.
			if ("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			} else if ("com.mivorio.dev540217.app696617.SetRingtoneService.ERROR".equals(action))
			{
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
	 * Background pass over the playlist that brings cache records in line with the files on disk
	 * and the player state, returning whether any record changed; onPostExecute redraws the list
	 * when one did. The activity field must be set before execute because doInBackground reads it.
	 */
	final class CacheStateTask extends AsyncTask
	{
		Audio218232 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean updated = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCachingEnabled();
				boolean predownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// Player-linked states are set only when the service holds this playlist;
					// otherwise AudioItem.empty() is the comparison item.
					boolean canCacheQueuedItem = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem nowPlayingItem = canCacheQueuedItem ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int n = activity.playlist.size();
					for (int i = 0; i < n; i++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String fromUri = audioItem.uri;

							boolean isNowPlayingItem = audioItem.matches(nowPlayingItem);
							if (activity.cacheService.hasItem(fromUri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								// A record marked complete whose file is missing is marked
								// incomplete. When caching is disabled, fileExists stays false, so
								// every complete record is marked incomplete.
								if (cacheItem.complete)
								{
									boolean fileExists = false;
									if (cacheEnabled)
									{
										if (activity.cacheService != null && fromUri != null && fromUri.length() > 0)
										{
											String filePath = activity.cacheService.getFilePath(fromUri);
											fileExists = (new File(filePath)).exists();
										}
									}
									if (!fileExists)
									{
										// Cached file is missing
										activity.cacheService.setComplete(fromUri, false);
										updated = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, a queued downloadable, non-live item
								// starts downloading without autoplay.
								if (predownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										// Start the queued download
										activity.cacheService.download(audioItem.uri, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// Records left as PLAYING or STREAMING are reset to STOPPED
									// unless they belong to the service's current item.
									if (!canCacheQueuedItem || !isNowPlayingItem)
									{
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The current item's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged when stopped.
							if (canCacheQueuedItem && isNowPlayingItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
										updated = true;
									} else
									{
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								} else
								{
									if (activity.audioService.isPaused())
									{
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
										updated = true;
									}
								}
							}
						}
					}
				} else
				{
					// Without a bound player only the file check runs.
					int n = activity.playlist.size();
					for (int i = 0; i < n; i++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String fromUri = audioItem.uri;
							if (activity.cacheService.hasItem(fromUri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								if (cacheItem.complete)
								{
									boolean fileExists = false;
									if (cacheEnabled)
									{
										if (activity.cacheService != null && fromUri != null && fromUri.length() > 0)
										{
											String filePath = activity.cacheService.getFilePath(fromUri);
											fileExists = (new File(filePath)).exists();
										}
									}
									if (!fileExists)
									{
										// Cached file is missing
										activity.cacheService.setComplete(fromUri, false);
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
		protected final void onPostExecute(Object result)
		{
			boolean updated = (Boolean) result;
			// A task cancelled by onStop does not touch the list.
			if (!isCancelled())
			{
				if (updated)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
