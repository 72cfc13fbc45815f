/*
 * Shows a list of audio tracks and drives playback of that list through a bound AudioService,
 * keeping the seek bar, time labels, play/pause buttons and shuffle/repeat indicators in step with
 * the service. The playlist is either built at once from resource arrays or loaded and expanded by
 * the Audio218210_PlaylistManager service, which answers with broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the playback service and registers three receivers, and
 * onStop unbinds, unregisters and saves. The activity and the service may hold the same Playlist
 * object, and isServicePlayingPlaylist decides whether service events concern this screen.
 * Context-menu actions run through a write-settings then storage permission chain before
 * setAsSound, and a track-info lookup runs as progress dialog 3 followed by result dialog 2.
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
import android.content.res.Resources;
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
 * Implements three listeners: onClick for the control-bar buttons, and onTrackClick and
 * onCreateTrackContextMenu for the rows that PlaylistAdapter builds.
 */
public class Audio218210 extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
PlaylistAdapter.OnTrackContextMenuListener {
	/**
	 * Last text put on the track title. It is saved in instance state so onCreate can restore the
	 * title, and the Stopped and text-changed handlers compare it with the no_track string.
	 */
	private String statusText;

	/**
	 * Set only when the playback binding connects and cleared in onDestroy. Binding is
	 * asynchronous, so almost every use is null-checked.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * serviceBound and serviceStarting together guard bindService in onStart and unbindService in
	 * onStop. serviceStarting is set before the connection callback arrives, so onStop still
	 * unbinds a binding that never finished connecting.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Each of these four flags gates one context-menu group (1 ringtone, 2 notification sound, 3
	 * alarm sound, 4 share), both when the menu is built and when an entry is picked.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareOption = true;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Phase of the blink: flipped on every BlinkTimer tick while playback is paused.
	 */
	private boolean timeVisible = false;
	
	/**
	 * Layout inflated for dialog 2 in onCreateDialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the content of the track-info dialog. showTrackInfoDialog writes
	 * them, onPrepareDialog reads them, and they round-trip through the instance state so the
	 * dialog can be shown again after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog,
	 * and saved as a Parcelable so onCreate knows a lookup was running and asks for a fresh
	 * playlist.
	 */
	AudioItem pendingItem;

	/**
	 * Running lookup task. It is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed, and cleared when results arrive.
	 */
	TrackInfoTask trackInfoTask;
	
	// This variable tracks the last bad URI so we don't keep trying
	//   to resolve the same item over and over.
	volatile String lastBadHtml;

	/**
	 * The starting tints for active and inactive icons. applyThemeColors replaces both: onCreate
	 * calls it with -1, and onToolbarSwatchReady calls it with the swatch title colour.
	 */
	private int iconColor = -536870913;
	private int inactiveIconColor = -536870913;
	/**
	 * Background colour of the control bar, taken from the toolbar swatch.
	 */
	private int toolbarColor;

	/**
	 * The list shown on screen. When the service already holds an equal list, this field is
	 * pointed at the service's object, so that cursor moves and shuffles affect both.
	 */
	private Playlist playlist;
	/**
	 * True when the resource arrays say the playlist needs expanding. It picks between loading
	 * through the manager service and building at once, and it controls saving on stop and
	 * reloading on restart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or list refresh starts track 0 and then clears the
	 * flag. onCreate resets it to false.
	 */
	private boolean refreshPending;
	private PendingCacheTask pendingLoad;
	private CacheSyncTask cacheTask;
	private boolean cacheBound;
	/**
	 * Connection that fills cacheService and asks it for the activity's cache file.
	 */
	private ServiceConnection cacheConnection = new AudioCacheServiceConnection();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item whose expanded action view marks a running expansion. It is null until
	 * onCreateOptionsMenu runs, or when no refresh action is wanted.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a request to show the refresh spinner made before the menu existed.
	 * onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh entry. It is set for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	private boolean retainingInstance;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;

	private AudioCacheService cacheService;

	/**
	 * A no-argument Handler binds to the looper of the thread that builds the activity, so
	 * runnables posted here run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Attaches this screen to the playback service: it records the service, refreshes progress,
	 * resumes the pause blink, and reconciles the two playlists.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is a local ServiceBinder that holds a reference to the service object, so
			// the service is called directly rather than through IPC.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Must come after audioService is assigned, because updateProgressUi reads the
			// position and duration from it.
			updateProgressUi();
			// Start the blink timer if necessary.
			if (audioService.getPlayerState() == AudioService.PlayerState.Paused && isServicePlayingPlaylist()) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Query the AudioService instance to see what playlist
			// it has and compare it with this playlist.
			if (playlist != null && audioService != null) {
				Playlist sp = audioService.getPlaylist();
				// If the service has a non-empty list equal to ours, its object is adopted so
				// indexes and playing state match. If it has none or an empty one, ours is handed
				// over. A different non-empty list is left alone.
				if (sp != null && sp.size() != 0) {
					if (playlist.isSamePlaylist(sp)) {
						playlist = sp;
						// Resets the service's start index and clears auto start, so attaching the
						// list does not itself trigger playback.
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(sp);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					// Make sure we use the remote list to play next time
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// A refresh that was waiting for the service starts the first track now that the
				// service can receive it.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			// Indicators follow the modes stored in preferences, not the service's own modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};

	// Toggles the visibility of the current time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Alternates on each tick. Because timeVisible starts false, the first tick hides
				// the time, the second shows it, and so on.
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second while it plays. The repost happens only when
	 * isPlaying is true, so the chain stops by itself on pause or stop. A position of -1 is
	 * treated as unknown and shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// Update again in 1 second
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * True while dialog 2 is shown. OK or cancel clears it, and it is saved so the dialog state
	 * survives recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Passed to ResourceUtils.getAppName when building fallback share text.
	 */
	int fallbackResId = -1;

	/**
	 * The request in flight: code 1, 2 or 3 (ringtone, notification, alarm) and the playlist index
	 * it applies to. -1 means none. Both are saved in instance state, because the system settings
	 * screen or the permission prompt may cause the activity to be recreated.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;

	/**
	 * Builds share text from a track: the title, then a parenthesised list of the non-empty
	 * artist, album and year fields, then the URI if the item shows it. For example, title
	 * "Intro", artist "X", empty album and year "1999" give "Intro (X, 1999)". An empty title
	 * falls back to the bare URI with no extras, and an empty result returns "" instead of the
	 * listening_to wrapper.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			text = item.title;
			if (text == null || text.length() == 0) {
				text = item.uri;
				if (text == null || text.length() == 0) {
					text = "";
				}				
			} else {
				String band = item.artist;
				String author = item.album;
				String album = item.year;

				boolean haveBand = band != null && band.length() > 0;
				boolean haveAuthor = author != null && author.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				if (haveBand || haveAuthor || haveAlbum) {
					text += " (";
					if (haveBand) {
						text += band;
						if (haveAuthor) {
							text += ", " + author;
						}
						if (haveAlbum) {
							text += ", " + album;
						}
					} else if (haveAuthor) {
						text += author;
						if (haveAlbum) {
							text += ", " + album;
						}
					} else if (haveAlbum) {
						text += album;
					}
					text += ")";
				}
				
				if (item.showsUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
		}
		
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * The WRITE_SETTINGS runtime check exists only from API 23 (M). Older releases return true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony, and only PHONE_TYPE_NONE counts as
	 * lacking it. This hides the ringtone menu entry and refuses ringtone requests on devices
	 * without a phone.
	 */
	private boolean hasTelephony() {
		boolean result = false;
		TelephonyManager TelMgr = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		if (TelMgr == null) {
			result = true;
		} else {
			int phoneType = TelMgr.getPhoneType();
			switch (phoneType) {
				case TelephonyManager.PHONE_TYPE_NONE:
					result = false;
					break;
				default:
					result = true;
					break;
			}
		}
		return result;
	}

	/**
	 * First step of the sound-setting chain. It stores the request, asks for confirmation, and on
	 * OK opens the system write-settings screen with request code 50. onActivityResult then
	 * continues with the storage permission. Cancel or back clears the stored request.
	 */
	private void requestSettingsPermission(final int requestCode, final int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		int resId = R.string.write_settings_permission_request;
		showConfirmDialog(getString(resId), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI must name this app, so that the settings screen opens on
						// this app's own toggle.
						intent.setData(Uri.parse("package:com.mivorio.dev540217.app696617"));
						startActivityForResult(intent, 50);
						break;

					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemId = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		});
	}

	/**
	 * Second step of the chain. If storage access is missing, it requests it (after a rationale
	 * dialog when the system asks for one), and onRequestPermissionsResult completes the request
	 * with the same code. If access is already granted, it maps code 1, 2 or 3 to a
	 * RingtoneManager type and applies the sound at once.
	 */
	private void requestStoragePermission(final int requestCode, final int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				int resId = R.string.file_save_permission_request;
				showConfirmDialog(getString(resId), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case Dialog.BUTTON_POSITIVE:
								// pendingRequestCode equals requestCode here because it was stored
								// at the top of the method.
								ActivityCompat.requestPermissions(Audio218210.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;

							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The immediate path finishes the request, so the stored values are cleared.
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Asks the manager service to load the saved JSON playlist if it is younger than the given
	 * age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
	 * latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218210.PlaylistManager.action.LOAD", null,
				Audio218210.this, Audio218210_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME",
				"Audio218210_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Callback target of the lookup tasks. The work is posted to the handler so dialogs and fields
	 * change on the UI thread. The task and pending item are cleared first, so a later save no
	 * longer records a lookup in progress.
	 */
	void showTrackInfoDialog(final AudioItem item,
			final TrackInfo2 info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Closes the progress dialog before the result dialog is shown.
					removeDialog(3);
					// No lookup data means only the item's title and no stream section. Otherwise
					// the stream's song title goes after two line breaks, and the stream section
					// lists online status, listeners, peak, maximum and bitrate on separate lines.
					if (info == null || info == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String lineBreak = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = (info.online != 0) ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline);
						trackInfoShoutcast += lineBreak +
								getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners);
						trackInfoShoutcast += lineBreak +
								getString(R.string.metadata_peak_listeners, info.peakListeners);
						trackInfoShoutcast += lineBreak +
								getString(R.string.metadata_max_listeners, info.maxListeners);
						trackInfoShoutcast += lineBreak +
								getString(R.string.metadata_bitrate, info.bitrate);
					}

					// Artist, album and year are blanked, so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// Remembers a URI whose lookup gave nothing, so that onPrepareDialog skips the
					// network for it the next time.
					if (isNewBadHtml(item.uri) && (info == null || info == TrackInfo2.empty())) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * Posted when an asset cannot be opened, so the dialog still appears with the item's own title
	 * and description.
	 */
	private class ResetTrackInfoTask implements Runnable {
		private final Audio218210 activity;
		private final AudioItem item;

		public ResetTrackInfoTask(Audio218210 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			activity.showTrackInfoDialog(item, TrackInfo2.empty());
		}
	}

	/**
	 * Dismisses the progress dialog when there is no item to look up.
	 */
	private class TrackInfoErrorTask implements Runnable {
		private final Audio218210 activity;

		public TrackInfoErrorTask(Audio218210 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(3);
		}
	}

	/**
	 * A null URL gives false, so a URL-less live stream never starts a network lookup.
	 */
	private boolean isNewBadHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Needs a bound cache service and a non-empty URI. It then checks whether the service's file
	 * path for that URI exists on disk.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Used as the gate for every service-driven UI update. It is false when either side has no
	 * playlist yet.
	 */
	private boolean isServicePlayingPlaylist() {
		boolean result;

		if (audioService != null && playlist != null) {
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Evaluates to "audio_event".
	 */
	private static String getEventName() {
		return ("Audio" + "_event").toLowerCase();
	}

	/**
	 * Only the three RingtoneManager types are accepted. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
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
	 * Checks in order that external storage is mounted, that a playlist exists with a valid item
	 * at the index, that the item is not a live stream, and that ringtones have telephony. Each
	 * failure shows its own toast. On success SetRingtoneService receives the item, the playlist
	 * folder and the type, and reports back by broadcast.
	 */
	private void setAsSound(int itemId, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemId)) {
					item = playlist.getItem(itemId);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(Audio218210.this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() &&
							type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio218210.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(Audio218210.this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra(
								"com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(Audio218210.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio218210.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(Audio218210.this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Applies the mode to both the activity's list and the service's list. The service's list is
	 * reshuffled only when it does not already have the same order as ours, so a list already in
	 * step with ours is not put into a different order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode,
			String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p2 = (audioService != null) ? audioService.getPlaylist() : null;
		if (p2 != null) {
			p2.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !p2.hasSameOrder(playlist)) {
					p2.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// Stored in the same preferences file that getShuffleMode reads. commit writes
		// synchronously, so the next read sees the new mode.
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev540217.app696617.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE only applies the active tint and keeps the current drawable. The other modes reset
	 * the drawable and apply the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			switch (mode) {
				case SEQUENTIAL:
					btn.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					btn.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service, then on our list, the indicator and the preferences, and shows
	 * the message only if it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,
			String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev540217.app696617.AudioActivity", Context.MODE_PRIVATE);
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

	/**
	 * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and OFF use the plain repeat
	 * drawable, and only OFF gets the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView ind = (ImageView) findViewById(R.id.indicator_repeat);
		if (ind != null) {
			switch (mode) {
				case OFF:
					ind.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ind.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					ind.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					ind.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					ind.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ind.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					ind.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					ind.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ind.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Preferences come first, with OFF as the default. The playlist or service fallback applies
	 * only if no preferences object is returned. A stored name that is not a RepeatMode makes
	 * valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev540217.app696617.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			String modeName = prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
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
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the default and the PLAYLIST_MODE
	 * key.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev540217.app696617.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			String modeName = prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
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
	 * The track-info helpers keep the play button disabled while they change the dialog's
	 * fields.
	 */
	void disablePlayButton() {
		findViewById(R.id.play).setEnabled(false);
	}

	void enablePlayButton() {
		findViewById(R.id.play).setEnabled(true);
	}

	/**
	 * New track info is shown from its start, and the finished lookup is dropped, as
	 * showTrackInfoDialog does.
	 */
	void showTrackInfoText() {
		trackInfoTask = null;
		pendingItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Exactly one of play or pause is visible. Pause shows only when the service is playing and
	 * the list it plays is ours. Views are looked up lazily because the controls come from an
	 * inflated stub.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean audioPlaying = false;
		if (isPlaying && isServicePlayingPlaylist()) {
			audioPlaying = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (audioPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (audioPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reuses one Toast, so quick successive messages replace each other instead of queuing. Empty
	 * or null messages are ignored.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by its which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing with back goes to cancelListener.
	 */
	private void showConfirmDialog(String msg,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		android.app.AlertDialog.Builder builder =
				new android.app.AlertDialog.Builder(this);

		builder.setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private Toast toast = null;

	/**
	 * If the menu does not exist yet, the request is deferred through startProgressWhenReady.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			refreshItem.expandActionView();
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			refreshItem.collapseActionView();
		}
		startProgressWhenReady = false;
	}

	/**
	 * Creates the adapter on first use and afterwards swaps in the current playlist. It then
	 * scrolls to the row saved by saveListState. A pending refresh plays track 0 if the service is
	 * stopped, or if it is paused on a different list.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter == null) {
				adapter = new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio218210);
				recyclerView.setAdapter(adapter);
			} else {
				adapter.setPlaylist(playlist);
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (refreshPending && playlist != null && audioService != null) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(0);
				} else if (audioService.isPaused() && !same) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Looks the seek bar up again on every call, because onStop clears it. The bar is enabled only
	 * while the service plays our list. Max is the duration, and position and duration of -1 show
	 * as 0:00. Polling starts only while playing.
	 */
	private void updateProgressUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (!audioService.hasTrack()) {
					seekBar.setProgress(0);
				} else {
					seekBar.setMax(audioService.getDuration());
					// The title is pulled from the service only when the view reference was
					// cleared, as playTrack and onStop do.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int dur = audioService.getDuration();
					if (dur != -1) {
						setTotalTimeText(TimeFormatter.format(dur));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Update again in 1 second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only while the service still plays our
						// list. The label follows the thumb in either case.
						if (fromUser) {
							if (audioService != null) {
								if (isServicePlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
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
	 * The playlist is published through the static setter before the SAVE request is started, so
	 * the manager service finds this list when it handles the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218210.PlaylistManager.action.SAVE", null,
				Audio218210.this, Audio218210_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME",
				"Audio218210_playlist.json");
		Audio218210_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the new playlist to the service, keeping the current track
	// when the service already plays a version of this playlist.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist sp = audioService.getPlaylist();
			if (sp != null) {
				Playlist.checkState();
				// A service that holds the same object needs no remapping. A service playing an
				// unrelated list is left untouched and is not handed the new list.
				if (!sp.equals(playlist)) {
					if (!sp.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keeps the service's index if the item there is still the service's current
					// item. Otherwise it searches the new list for the current item, first as an
					// object and then by URI. For example, with service index -1 and a current
					// item whose URI sits at position 4 of the new list, the new list's cursor
					// becomes 4.
					int audioTrack = sp.getCurrentIndex();
					if (audioTrack == -1 || !AudioItem.isSameTrack(sp.getItem(audioTrack),
							audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							audioTrack = newPlaylist.indexOf(current);
							if (audioTrack == -1) {
								audioTrack = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							audioTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(audioTrack)) {
						newPlaylist.setCurrentIndex(audioTrack);
					}
				}
				// The new list takes over the service's playing state, so the rows show the same
				// state after the swap.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			// With no service playlist, the new list is handed over directly.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	protected void onToolbarSwatchReady(int barColor, int titleColor) {
		// -1 means the swatch has no bar colour, and the control bar keeps its background.
		if (barColor != -1) {
			toolbarColor = barColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleColor);
	}

	/**
	 * Display rotation read in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * With -1, the icon colour is the primary text colour of the toolbar theme. Otherwise it is
	 * the given title colour. The inactive colour is the theme's secondary text colour derived
	 * from it. Shuffle and repeat start inactive, and the update indicator methods re-tint them
	 * when a mode is active.
	 */
	private void applyThemeColors(int titleColor) {
		if (titleColor == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				iconColor = ThemeUtils.getPrimaryTextColor(
						ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			iconColor = titleColor;
		}
		inactiveIconColor = iconColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveIconColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.getThemedContext(this, themeResId), iconColor);
		}
		ImageView btn = (ImageView) findViewById(R.id.play);
		if (btn != null) {
			btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		btn = (ImageView) findViewById(R.id.pause);
		if (btn != null) {
			btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(iconColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(iconColor);
		}
		btn = (ImageView) findViewById(R.id.prev);
		if (btn != null) {
			btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		btn = (ImageView) findViewById(R.id.next);
		if (btn != null) {
			btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		btn = (ImageView) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		btn = (ImageView) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(iconColor);
		}
	}

	/**
	 * On connect, records the cache service and asks it for this activity's cache file. On
	 * disconnect, clears the bound flag and the pending load but keeps cacheService.
	 */
	private class AudioCacheServiceConnection
			implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.requestCache("Audio218210_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingLoad = null;
		}
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background pass that reconciles cache records with files on disk and with the service's
	 * playback state. It returns whether any record changed, so that onPostExecute redraws the
	 * rows. activity must be assigned before execute, and onStop cancels a running pass.
	 */
	final class CacheSyncTask
			extends AsyncTask<Void, Void, Boolean> {
		Audio218210 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean inPlaylist;
				AudioItem currentItem;
				// Both settings are read once per pass.
				boolean cacheOn = CacheSettings.isCachingEnabled();
				boolean preloadOn = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// The current item only counts when the service plays our list. Otherwise
					// AudioItem.empty() takes its place.
					inPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (inPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int trackCount = activity.playlist.size();
					// Checks isCancelled on every step, so cancelling stops the pass between
					// items.
					for (int idx = 0;
					     ((idx < trackCount) && !isCancelled());
					     idx++) {
						AudioItem item = activity.playlist.getItem(idx);
						if (item != null) {
							String key = item.uri;
							boolean isCurrent = item.matches(currentItem);
							if (activity.cacheService.hasItem(key)) {
								CacheItem cacheItem =
										activity.cacheService.getItem(key);
								boolean exists = false;
								// A record marked complete whose file is missing is marked
								// incomplete. With caching switched off, exists stays false, so
								// every complete record is flipped.
								if (cacheItem.complete) {
									if (cacheOn) {
										exists = activity.isCachedFileAvailable(key);
									}
									if (!exists) {
										activity.cacheService.setComplete(key, false);
										changed = true;
									}
								}
								CacheItem.CacheState itemState = cacheItem.state;
								// With auto download on, queued downloadable non-stream items
								// start downloading. Records still marked playing or streaming for
								// an item that is no longer current are set to STOPPED.
								if (preloadOn && itemState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((itemState == CacheItem.CacheState.PLAYING ||
										itemState == CacheItem.CacheState.STREAMING) &&
										(!inPlaylist || !isCurrent)) {
									activity.cacheService.setStatus(
											key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's record mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (inPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(key,
												CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(key,
												CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(key,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int trackCount = activity.playlist.size();
					for (int idx = 0;
					     (idx < trackCount) && !isCancelled(); idx++) {
						AudioItem item = activity.playlist.getItem(idx);
						if (item != null) {
							String key = item.uri;
							if (activity.cacheService.hasItem(key)) {
								CacheItem cacheItem = activity.cacheService.getItem(key);
								if (cacheItem.complete) {
									boolean exists = false;
									if (cacheOn) {
										exists = activity.isCachedFileAvailable(key);
									}
									if (!exists) {
										activity.cacheService.setComplete(key, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// Rows are redrawn only after a pass that was not cancelled and changed something.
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

	/**
	 * One NavigationHelper shared by all instances.
	 */
	private static MivorioActivity.NavigationHelper helper = new MivorioActivity.NavigationHelper();

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		String themeName = "material";
		// Asks the helper whether the parent is reachable under the "material" theme.
		return helper.isReachable(this, themeName);
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();

		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio218210_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	static private boolean initialized = true;

	/**
	 * Wires the controls, restores saved state, then picks a playlist source: a manager load for
	 * expandable lists, or a direct build from resources. Colours are applied last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio218210_activity_title);

		// The music_controls stub is replaced by the controls layout. NO_ID leaves the inflated
		// root with its own id rather than the stub's.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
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
		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// R.id.recycler must exist in the layout, because this view is used without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean expectTrackInfo = false;

		// Keys here mirror the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				expectTrackInfo = true;
			}
			trackInfoTitle =
					savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
					savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
					savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
					savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText =
					savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRequestCode = savedInstanceState.getInt("PendingPermissionRequest", -1);
			pendingItemId = savedInstanceState.getInt("PendingPermissionArg", -1);
		}

		refreshPending = false;

		// If the manager is not already working, an expandable list is loaded and a plain one is
		// built at once from the track files, titles, descriptions and types arrays.
		if (!Audio218210_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio218210_track_types,
					R.array.Audio218210_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the playlist if we need to expand it or if
				// it was saved recently.

				long maxAge;

				if (showingTrackInfo || expectTrackInfo) {
					// When a track-info dialog was showing or being fetched at save time, the age
					// limit is 0 instead of one day (1000·60·60·24 = 86,400,000 ms).
					maxAge = 0l;
				} else {
					// Load the saved playlist only if the maximum age
					// is less than 1 day (24 hours).
					maxAge = 1000l * 60l * 60l * 24l; // 1 day.
				}

				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);

				// Same identifier as in expandPlaylist.
				expander.id = "Audio218210/playlist_696617_540217_218210";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio218210_track_files,
						R.array.Audio218210_track_titles,
						R.array.Audio218210_track_descriptions,
						R.array.Audio218210_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				// The new list starts with the modes stored in preferences.
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.className = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is busy. A fresh start recomputes the expandable flags, while recreation
			// keeps the restored ones. A running expansion shows the spinner.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Audio218210_track_types,
								R.array.Audio218210_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio218210_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout boXLayout =
				(LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, boXLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * Code 50 is the write-settings screen opened by requestSettingsPermission. If writing is now
	 * allowed, the stored request goes on to the storage step. Otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemId != -1) {
					requestStoragePermission(pendingRequestCode, pendingItemId);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Share is pinned to the action bar with its icon, or removed. Refresh stays only when
	 * needRefreshAction is set, and a spinner request deferred earlier is replayed now that
	 * refreshItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem item = null;

		if (shareOption) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored modes. Any shuffle mode other than
	 * SEQUENTIAL checks "on".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update the Shuffle mode menu
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int menuId = R.id.shuffle_mode_on;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					menuId = R.id.shuffle_mode_off;
				}
				MenuItem item2 = sub.findItem(menuId);
				if (item2 != null) {
					item2.setChecked(true);
				}
			}
		}

		// Update the Repeat mode menu
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
				}
				MenuItem item2 = sub.findItem(menuId);
				if (item2 != null) {
					item2.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Play hands our list to the service and starts playing at our current index, or 0 with no
	 * list. Prev and next go through the service only when it plays our list. Otherwise they move
	 * our list's cursor locally and redraw. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to
	 * OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int vId = v.getId();
			if (vId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					intent.putExtra(
							"com.mivorio.dev540217.app696617.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));

					intent.putExtra(
							"com.mivorio.dev540217.app696617.extra.PLAYER_TYPE",
							0);

					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (vId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			} else if (vId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			} else if (vId == R.id.prev) {
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio218210.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (vId == R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio218210.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (vId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (vId == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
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
				}
			}
		}
	}

	/**
	 * Share text comes from the service's now-playing text (unless it is the no_track string) plus
	 * the item URI when shown. Without a service track it comes from our current item, and as a
	 * last resort from the app name. Shuffle entries leave handled false, so the superclass also
	 * sees them. Repeat entries count as handled only with a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		int itemId = item.getItemId();

		if (itemId == R.id.share) {
			handled = true;
			String extractMessage = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track))) {
					extractMessage = getString(R.string.listening_to, trackTitle);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.showsUri()) {
					if (extractMessage.length() > 0) {
						extractMessage += " ";
					}
					extractMessage += item2.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem item2 = playlist.getCurrentItem();
				extractMessage = buildNowPlayingText(item2);
			}
			if (extractMessage.length() == 0) {
				extractMessage = getString(R.string.listening_to,
						ResourceUtils.getAppName(this, fallbackResId));
			}
			Intent intent2 = new Intent(android.content.Intent.ACTION_SEND);
			intent2.setType("text/plain");
			intent2.putExtra(Intent.EXTRA_TEXT, extractMessage);
			startActivity(intent2);
		} else if (itemId == R.id.stop) {
			handled = true;
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}

		} else if (itemId == R.id.refresh) {
			handled = true;
			// The scroll position is saved before expansion replaces the list, so
			// refreshPlaylistView can scroll back to it.
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();

		} else if (itemId == R.id.shuffle_mode_on) {
			handled = false;
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (itemId == R.id.shuffle_mode_off) {
			handled = false;
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (itemId == R.id.repeat_mode_off) {
			handled = false;
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
		} else if (itemId == R.id.repeat_mode_single) {
			handled = false;
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
		} else if (itemId == R.id.repeat_mode_all) {
			handled = false;
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
		} else if (itemId == R.id.goto_current_track) {
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * The group id picks the action, and the item id is the playlist index that
	 * onCreateTrackContextMenu put there. Every known group returns true even when its checks
	 * fail. Unknown groups and item id -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;

		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// Sound groups 1 to 3 ask for the write-settings permission first, or go straight
				// to the storage step when it is already granted.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(1, itemId);
						} else {
							requestSettingsPermission(1, itemId);
						}
					}
					break;

				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, itemId);
						} else {
							requestSettingsPermission(2, itemId);
						}
					}
					break;

				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, itemId);
						} else {
							requestSettingsPermission(3, itemId);
						}
					}
					break;

				case 4:
					if (shareEnabled) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								String extractMessage =
										buildNowPlayingText(audioItem);
								if (extractMessage.length() == 0) {
									extractMessage = getString(R.string.listening_to,
											ResourceUtils.getAppName(this, fallbackResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, extractMessage);
							} else {
								Toast.makeText(Audio218210.this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio218210.this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				// Only stores the item and shows the progress dialog. onPrepareDialog starts the
				// actual lookup.
				case 6:
					// Show audio Track Info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;

				// Download and play. With the cache service bound, it is called directly.
				// Otherwise a DOWNLOAD intent with AUTOPLAY true starts it. Group 12 is the same
				// with AUTOPLAY false.
				case 11:
					// Download and play the audio file stored at this item's
					//  URI if it can be downloaded.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() &&
								!audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								Intent service =
										new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD",
												null,
												this.getApplicationContext(),
												AudioCacheService.class);
								service.putExtra(
										"com.mivorio.dev540217.app696617.extra.FROM_URI",
										audioItem.uri);
								service.putExtra(
										"com.mivorio.dev540217.app696617.extra.AUTOPLAY",
										true);
								this.startService(service);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case 12:
					// Download the audio file stored at this item's
					//  URI if it can be downloaded.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() &&
								!audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								Intent service =
										new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD",
												null,
												this.getApplicationContext(),
												AudioCacheService.class);
								service.putExtra(
										"com.mivorio.dev540217.app696617.extra.FROM_URI",
										audioItem.uri);
								service.putExtra(
										"com.mivorio.dev540217.app696617.extra.AUTOPLAY",
										false);
								this.startService(service);
							}
						}
					}
					break;

				case 13:
					// Cancel download for current file
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case 14:
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 15:
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Pause and stop (groups 16 and 17) act only if the chosen row is the current item
				// of the list the service plays.
				case 16:
					// Pause the audio.
					//  This item must be the one playing.
					if (audioService != null && playlist != null) {
						boolean ok = playlist.isSamePlaylist(audioService.getPlaylist());
						if (ok) {
							ok = playlist.isCurrentIndex(itemId);
						}
						if (ok) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(
									audioService.getPauseAction(),
									null,
									this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 17:
					// Stop the audio. 
					//  This item must be the one playing.
					if (audioService != null && playlist != null) {
						boolean ok = playlist.isSamePlaylist(audioService.getPlaylist());
						if (ok) {
							ok = playlist.isCurrentIndex(itemId);
						}
						if (ok) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;

				// The cache record's progress goes back to 0 in either case. The service seeks to
				// 0 only for the current item, and rows are redrawn when anything was reset.
				case 18:
					// Restart the audio back to position 0:00.
					//  If this item is the one playing, update
					//  the on-screen indicators as well.
					if (audioService != null && playlist != null) {
						boolean act = false;
						boolean ok = playlist.isSamePlaylist(audioService.getPlaylist());
						if (ok) {
							ok = playlist.isCurrentIndex(itemId);
						}
						if (ok) {
							// This is the currently playing song.
							// Restart it from 0:00.
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							// update the cache info (if it is being cached)
							if (cacheService != null) {
								cacheService.setProgress(
										playlist.getUri(itemId), 0);
							}
							act = true;
						} else {
							if (cacheService != null) {
								cacheService.setProgress(
										playlist.getUri(itemId), 0);
								act = true;
							}
						}
						if (act) {
							RecyclerView.Adapter adapter =
									recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Deletes directly through a bound cache service, otherwise through a DELETE
				// intent.
				case 19:
					// Delete the cached file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.uri);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev540217.app696617.AudioCache.action.DELETE",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.mivorio.dev540217.app696617.extra.FROM_URI",
										audioItem.uri);
								this.startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * An invalid index leaves the menu empty. A null item gets the generic header and no
	 * track-info entry. The ringtone entry also requires telephony. Each entry carries the row
	 * index as its item id.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu,
			int itemId) {
		boolean ok = true;

		if (playlist != null) {
			ok = playlist.isValidIndex(itemId);
			if (ok) {
				AudioItem item = playlist.getItem(itemId);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, itemId, 0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled && hasTelephony()) {
					menu.add(1, itemId, 0,
							R.string.audio_context_menu_ringtone);
				}

				if (notificationEnabled) {
					menu.add(2, itemId, 0,
							R.string.audio_context_menu_notification_sound);
				}

				if (alarmEnabled) {
					menu.add(3, itemId, 0,
							R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled) {
					menu.add(4, itemId, 0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Negative ids are ignored.
	 */
	@Override
	public final void onTrackClick(int itemId) {
		if (itemId >= 0) {
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * On a grant, the sound is applied to the stored item. An empty results array counts as
	 * refused. The stored request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] results) {
		switch (requestCode) {
			case 1:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, results);
				break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * Publishes an empty shell playlist with the same id, modes and class, then asks the manager
	 * to fill it from the four resource arrays and save it as JSON. The spinner stays until
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent service = new Intent("com.mivorio.dev540217.app696617.Audio218210.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio218210_PlaylistManager.class);

		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);

		expander.id = "Audio218210/playlist_696617_540217_218210";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();

		// This local variable hides the field. The field changes only when the EXPANDED broadcast
		// is handled.
		Playlist playlist = expander.build();
		Audio218210_PlaylistManager.setCurrentPlaylist(playlist);
		service.putExtra(
				"com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio218210_track_files);
		service.putExtra(
				"com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio218210_track_titles);
		service.putExtra(
				"com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio218210_track_descriptions);
		service.putExtra(
				"com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio218210_track_types);
		service.putExtra(
				"com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME",
				"Audio218210_playlist.json");
		service.putExtra(
				"com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(service);
		showRefreshAction();
	}

	/**
	 * Dialog 2 is created once and kept by the activity's managed-dialog handling, so its contents
	 * are set in onPrepareDialog on each show. Dialog 3 is removed after each lookup, so a new one
	 * is built the next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				android.app.AlertDialog.Builder builder =
						new android.app.AlertDialog.Builder(this);
				dialog = builder.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
										showingTrackInfo = false;
									}
								}
						).setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}
						).create();
				break;

			case 3:
				final ProgressDialog loading = new ProgressDialog(this);
				dialog = loading;
				loading.setMessage(getString(R.string.getting_track_info));
				loading.setIndeterminate(true);
				// Cancelling the spinner cancels the lookup and forgets the item, so a later save
				// does not record it as running.
				loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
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

	@Override
	protected void onDestroy() {
		// A running lookup is cancelled here so it cannot call back into a destroyed activity. The
		// blink timer is stopped for the same reason.
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set while a configuration change is retaining state, and cleared in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * For dialog 2, each section (header, divider line, text) shows only when its text is
	 * non-empty, and a missing title shows track_has_no_title. For dialog 3, starts the lookup
	 * that fits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineHeader = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.VISIBLE);
					}
					if (artistLineHeader != null) {
						artistLineHeader.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.GONE);
					}
					if (artistLineHeader != null) {
						artistLineHeader.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				View albumHeader = trackInfoView.findViewById(R.id.album_heading);
				View albumLineHeader = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.VISIBLE);
					}
					if (albumLineHeader != null) {
						albumLineHeader.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.GONE);
					}
					if (albumLineHeader != null) {
						albumLineHeader.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				View yearLineHeader = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.VISIBLE);
					}
					if (yearLineHeader != null) {
						yearLineHeader.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.GONE);
					}
					if (yearLineHeader != null) {
						yearLineHeader.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineHeader = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineHeader != null) {
						shoutcastLineHeader.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.GONE);
					}
					if (shoutcastLineHeader != null) {
						shoutcastLineHeader.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineHeader = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.VISIBLE);
					}
					if (descriptionLineHeader != null) {
						descriptionLineHeader.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the text has been laid out,
						// restoring the offset saved before recreation.
						final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							scroller.post(new Runnable() {
								@Override
								public void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.GONE);
					}
					if (descriptionLineHeader != null) {
						descriptionLineHeader.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams query the stream server unless the URI matches the last lookup that
				// returned nothing, in which case empty info is shown at once. Assets are read
				// through a file descriptor, and other items by URI.
				if (item.type.isLiveStream()) {
					// If the last bad URI is null, or the last
					// bad URI isn't equal to the new URI, then
					// we must do a network lookup
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						ItemCallbacks.LoadListener callback = new AudioLookupCallback(
								this, item);
						ShoutcastInfoTask lookupTask = new ShoutcastInfoTask(callback);
						trackInfoTask = lookupTask;
						lookupTask.execute(new String[]{item.uri});
					} else {
						showTrackInfoDialog(item, TrackInfo2.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoCallback trackInfoCallback =
							new TrackInfoLoadedListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
						trackInfoTask = assetTask;
						try {
							String metadataLookSpec = item.uri;
							String soundCacheFolder = playlist != null ? playlist.folder : null;
							// The asset path is the playlist folder joined to the item URI. For
							// example, folder "sounds" and URI "a.mp3" give "sounds/a.mp3". A null
							// or empty folder gives just "a.mp3".
							String assetPath = soundCacheFolder != null && !"".equals(soundCacheFolder)
									? soundCacheFolder + "/" + metadataLookSpec : metadataLookSpec;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException ioe) {
							ioe.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(
										new ResetTrackInfoTask(this, item));
							}
						}
					} else {
						FileMetadataTask fileTask =
								new FileMetadataTask(trackInfoCallback);
						trackInfoTask = fileTask;
						fileTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// A missing item posts a task that closes the progress dialog.
				if (handler != null) {
					handler.post(new Audio218210TrackInfoErrorTask(this));
				}
			}
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is visible) in the activity's private
	 * preferences, together with the playlist's player state and current index.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// When we pause, save the state of the list.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The scroll offset is read live from the dialog only while it shows. Otherwise the key is
		// left out and onCreate falls back to 0.
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("PendingPermissionRequest", pendingRequestCode);
		outState.putInt("PendingPermissionArg", pendingItemId);
	}

	/**
	 * For expandable lists, refreshes the ad and continues from the manager's last status: expand
	 * again after EXPANDED, or reload a copy under 24 hours old after SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus pmStatus =
					Audio218210_PlaylistManager.readStatus(this);
			if (pmStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (pmStatus == PlaylistStatus.SAVED) {
				loadPlaylist(1000l * 60l * 60l * 24l); // 24 hours
			}
		}
	}

	/**
	 * Saves the list unless the manager is already saving or expanding. It then cancels the cache
	 * pass, unbinds, unregisters the receivers and clears view references so that they are looked
	 * up again on return.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist on stop.
		if (playlistExpandable &&
				!Audio218210_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceStarting) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Binds with a START intent. BIND_AUTO_CREATE creates the service if needed. Receivers are
	 * registered only when absent, pairing with onStop setting them to null. The final
	 * updateProgressUi usually finds no service yet, and the connection callback runs it again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent(
					"com.mivorio.dev540217.app696617.audio.action.START",
					null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE",
					0);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter(
					"com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED");
			audioFilter.addAction(
					"com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev540217.app696617.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev540217.app696617.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.mivorio.dev540217.app696617.Audio218210.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction(
					"com.mivorio.dev540217.app696617.Audio218210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction(
					"com.mivorio.dev540217.app696617.Audio218210.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction(
					"com.mivorio.dev540217.app696617.Audio218210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction(
					"com.mivorio.dev540217.app696617.Audio218210.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		updateProgressUi();
	}

	/**
	 * Handles manager results. isMirror is computed before the list is replaced, and is true when
	 * the service had no list or held the same list as the old one. Only then does the service
	 * receive the new object directly.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev540217.app696617.Audio218210.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isMirror = false;
				if (audioService != null) {
					Playlist sp = audioService.getPlaylist();
					if (sp == null || sp.isSamePlaylist(playlist)) {
						isMirror = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist2 =
						Audio218210_PlaylistManager.getCurrentPlaylist();

				if (playlist2 != null) {
					// The loaded list gets the stored modes rather than those saved inside it.
					playlist = playlist2;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);

					// Notify the Adapter that the data set changed.
					// This will cause it to take on the new playlist.
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (isMirror) {
						audioService.setPlaylist(playlist);
						// Make sure we use the remote list to play next time
						audioService.startIndex = 0;
					}

					updateProgressUi();
					// A paused service playing this list resumes the blinking time.
					if (audioService != null && isServicePlayingPlaylist()) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev540217.app696617.Audio218210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved copy, so the list is built by expansion instead.
				expandPlaylist();
			} else if ("com.mivorio.dev540217.app696617.Audio218210.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as a load, except there is no save here and the spinner is hidden at
				// the end.
				boolean isMirror = false;
				if (audioService != null) {
					Playlist sp = audioService.getPlaylist();
					if (sp == null || sp.isSamePlaylist(playlist)) {
						isMirror = true;
					}
				}
				// Keep the original repeat and shuffle modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist2 =
						Audio218210_PlaylistManager.getCurrentPlaylist();

				if (playlist2 != null) {
					playlist = playlist2;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);

					// Notify the Adapter that the data set changed.
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isMirror) {
						audioService.setPlaylist(playlist);
						// Make sure we use the remote list to play next time
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev540217.app696617.Audio218210.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev540217.app696617.Audio218210.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws IllegalArgumentException for an unknown status name. Only
				// ERROR_EXPANDING hides the spinner.
				String statusName =
						intent.getStringExtra(
								"com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS");
				PlaylistStatus status;
				if (statusName != null) {
					status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev540217.app696617.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the title can be restored later.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Ignores all broadcasts while the service is not playing this list. Otherwise it updates the
	 * title, buttons, blink, seek bar and rows from the service's events.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isServicePlayingPlaylist()) {
				// The Service might be playing something,
				// but it doesn't include our playlist, so we have
				// no interest in updating any UI.
				return;
			}

			if ("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED".equals(action)) {
				String playerState =
						intent.getStringExtra("com.mivorio.dev540217.app696617.extra.STATE");
				intent.getIntExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState state;
				// Preparing and Playing show pause and steady time. Stopped resets to 0:00, shows
				// play and clears the title unless it is no_track. Paused shows play and starts
				// blinking. Rows are redrawn afterwards in every case.
				state = AudioService.PlayerState.valueOf(playerState);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null &&
								currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar =
									(SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null &&
								currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateProgressUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null &&
								currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int position =
							intent.getIntExtra("com.mivorio.dev540217.app696617.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText =
						intent.getStringExtra("com.mivorio.dev540217.app696617.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While stopped, a title other than no_track is
				// cleared instead. For example, a stopped service sending "Song" over a title of
				// "Song" leaves the title empty.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev540217.app696617.broadcast.ERROR".equals(action)) {
				String msg =
						intent.getStringExtra("com.mivorio.dev540217.app696617.extra.ERROR_MESSAGE");
				// Error messages replace the track title.
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Moves our cursor, then takes the item from the adapter. Without an item or a service nothing
	 * is sent. The service gets our list and a play intent for the index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// Make sure we use the remote list to play next time
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				
				Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				intent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", index);
				startService(intent);

				// Force the title to be pulled again
				trackTitleView = null;

				// If we weren't bound when we started the intent, bind now
				if (!serviceBound) {
					// An unbound screen binds with the same intent, and the connection callback
					// then updates the progress.
					serviceStarting = true;
					bindService(intent, playbackConnection, BIND_AUTO_CREATE);
				} else {
					updateProgressUi();
				}
			}
		}
	}
}
