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

public class Audio218211
		extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
	private static boolean autoPlayEnabled = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * These widget references are filled lazily through findViewById by the setters and by
	 * updateSeekBar. onStop nulls seekBar and trackTitleView, so both are looked up again after
	 * the activity restarts.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Holds the last text passed to setTrackTitle, even when no title view exists yet. It is saved
	 * under "StatusText" and compared with the no_track string when playback stops.
	 */
	private String statusText;
	private MenuItem refreshMenuItem;
	/**
	 * Created once by showToast and then reused, so a new message replaces the text of the toast
	 * already showing instead of queueing another toast behind it.
	 */
	private Toast toast = null;
	private int toolbarSwatch;

	/**
	 * Flipped by the blink runnable on every tick, so the current-time label alternates between
	 * visible and invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only when the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True when a refresh animation was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu replays the request once the item is found, and the flag survives
	 * recreation through the saved state.
	 */
	private boolean refreshAnimating;
	private boolean playlistExpandable;
	/**
	 * When true at the moment the service connects or the list view is refreshed, the first track
	 * is started and the flag is cleared, so the automatic start happens at most once.
	 */
	private boolean refreshAfterConnect;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	private Playlist playlist;
	/**
	 * Holds the display rotation read in onCreate; -1 until that read happens.
	 */
	private int lastRotation = -1;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * applyToolbarTheme overwrites both colors. Controls that are on, and the play, pause, skip
	 * and time widgets, use activeColor, while the shuffle and repeat indicators use inactiveColor
	 * when their mode is off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * Returned through onActivityResult by the system write-settings screen, kept apart from the
	 * permission codes below.
	 */
	private static final int CAN_WRITE_SETTINGS_REQUESTCODE = 50;
	/**
	 * Codes 1 to 3 do double duty: they are the runtime-permission request codes and also name
	 * which sound type setAsSound must set once the grant arrives.
	 */
	private static final int RINGTONE_PERMISSION_REQUESTCODE = 1;
	private static final int NOTIFICATION_PERMISSION_REQUESTCODE = 2;
	private static final int ALARM_PERMISSION_REQUESTCODE = 3;

	/**
	 * The pending request code and the track index it applies to; -1 means nothing is pending.
	 * Both are saved across recreation and reset after every permission result, refusal or cancel.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it,
	 * such as those from showTrackInfo, run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private boolean serviceBound = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set as soon as bindService is called, before the connection callback arrives, so onStart
	 * does not bind a second time while a bind is pending; onStop clears it together with
	 * serviceBound.
	 */
	private boolean bindingRequested = false;

	/**
	 * Set by the cache service connection; the context menu and CacheSyncTask call the cache
	 * service directly when it is bound and otherwise send it start intents.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	private PendingCacheTask cacheLoadTask;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	TrackInfoTask trackInfoTask;
	int trackInfoScrollY;
	View trackInfoView;
	/**
	 * The item whose info is being fetched. It is parcelled into the saved state, so a lookup that
	 * was running when the activity was recreated starts again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * These strings are what the track-info dialog shows. They are filled by showTrackInfo, saved
	 * in onSaveInstanceState and restored in onCreate, so the dialog reappears with the same
	 * content after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Read by isDifferentFromLast and restored from the "LastBad7Html" key; volatile because it is
	 * declared for access from more than one thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track-info dialog should be visible; onPrepareDialog fills that dialog's
	 * views only when it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * Keys in the activity's own getPreferences file, written by savePlaybackState;
	 * refreshPlaylistView reads the list index back.
	 */
	final static String PLAYER_STATE_NAME = "playerState";
	final static String CURRENT_TRACK_INDEX_NAME = "currentTrack";
	final static String LIST_INDEX_NAME = "listIndex";

	/**
	 * Passed to ResourceUtils.getAppName when the share text falls back to the app's name.
	 */
	int fallbackResId = -1;
	/**
	 * One file name is used for load, save and expand requests, so all three work on the same
	 * stored playlist.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio218211_playlist.json";

	/**
	 * With these values the share action is shown, and the ringtone, notification and alarm
	 * entries are not added to the track context menu while the share entry is.
	 */
	private boolean shareMenuShown = true;
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder returned by the service is the app's ServiceBinder, whose serviceRef
			// yields the service object itself for direct calls.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// A service already paused on this same playlist restarts the blinking time label, as
			// a Paused broadcast would.
			if (audioService.getPlayerState() == AudioService.PlayerState.Paused && isPlayingCurrentPlaylist()) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service list that isSamePlaylist matches replaces the local object,
				// so the screen and the service then share one list with one current index and
				// order; a null or empty service list instead receives the local list.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Adopt the service's copy of this playlist.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// Only reached when both the local list and the service exist; the flag is cleared
				// after the single automatic start.
				if (refreshAfterConnect) {
					playTrackAt(0);
					refreshAfterConnect = false;
				}
			}
			// Indicators are redrawn from the stored preferences, which win over whatever the
			// service or list holds.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; the audioService reference stays set until onDestroy clears
			// it.
			serviceBound = false;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// Asks the freshly bound cache service for its cache file as soon as the connection
			// exists.
			audioCacheService.requestCache("Audio218211_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The pending cache load is dropped because the service that was to serve it is gone.
			cacheLoadTask = null;
		}
	};

	// Toggles the current time text while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// The flag flips after being applied, so a first tick with blinkVisible false
				// hides the label and the next one shows it again.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and the elapsed time once, then reposts itself every second while the
	 * service is playing; the chain ends as soon as playback stops, and updateSeekBar starts it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 means the service has none; the bar is given -1, which
					// ProgressBar clamps to its minimum, and the label shows 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Repeat in 1 second.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Example: title "Song", artist "A", no album, year "1999" give "Song (A, 1999)". If the URL
	 * is visible, a space and the URL follow. Without a title only the URL is used, with no
	 * details. The result passes through the listening_to format string, and an empty inner text
	 * gives an empty result.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// With title "Song", album "B", year "2001" and no artist, the album branch gives
				// "Song (B, 2001)"; with only an artist "A" the result is "Song (A)".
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
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				// The URL is appended only when the item says it should be shown, so "Song (A)"
				// becomes "Song (A) " followed by the item's uri.
				if (item.showsUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return text != null && text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}


	private void ensureStoragePermission(int requestCode, int trackIndex) {
		// Recorded first because the rationale dialog and onRequestPermissionsResult finish the
		// action later and read these fields, not the parameters.
		pendingPermissionRequest = requestCode;
		pendingPermissionType = trackIndex;
		int permState = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permState != PackageManager.PERMISSION_GRANTED) {
			// Permission has not been granted; ask permission via dialog, if needed.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Provide an additional rationale to the user. This would happen if the user denied the
				// request previously, but didn't check the "Don't ask again" checkbox.
				showPermissionDialog(getString(R.string.file_save_permission_request), new
								DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which) {
										// showPermissionDialog gives this listener to both
										// buttons, so the negative button reaches the default
										// branch and clears the pending request.
										switch (which) {
											case DialogInterface.BUTTON_POSITIVE:
												// This will bring up the Allow/Deny dialog.
												ActivityCompat.requestPermissions(Audio218211.this,
														new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
														pendingPermissionRequest);
												break;
											default:
												// Refusing at the rationale stage ends the flow
												// without a system prompt, and the pending fields
												// return to -1.
												pendingPermissionRequest = -1;
												pendingPermissionType = -1;
												break;
										}
									}
								},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
							}
						});
			} else {
				// No rationale needed; request it.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has been granted; set ringtone/sound now.
			switch (requestCode) {
				// Permission is already held, so the sound type named by the request code is set
				// at once and nothing waits for a callback.
				case RINGTONE_PERMISSION_REQUESTCODE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_PERMISSION_REQUESTCODE:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_PERMISSION_REQUESTCODE:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Reset.
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * True only when the service reference is set, the local list exists and the service's list is
	 * the same playlist by isSamePlaylist; every other case gives false, so receivers and buttons
	 * fall back to local behaviour.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Show pause only while this playlist is the one playing.
		boolean playing = (isPlaying && isPlayingCurrentPlaylist());

		// The button is looked up only while the cached reference is null; a layout without it
		// simply skips the visibility change.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code picks the sound type and pendingPermissionType supplies the track index
		// saved when the request was made.
		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUESTCODE: {
				// An empty grantResults array, as the platform delivers when the request is
				// interrupted, counts as a refusal and sets nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_PERMISSION_REQUESTCODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_PERMISSION_REQUESTCODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				// Codes this activity did not issue go to the base class, yet the pending fields
				// are still reset below.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Reset.
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Gives false for a null argument and for a value equal to lastBadHtml; with lastBadHtml null
	 * and uri "x" it gives true, and a live-stream lookup then starts.
	 */
	private boolean isDifferentFromLast(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * The chosen track and sound type are stored first; after the system settings screen closes,
	 * onActivityResult reads them back and continues with the storage-permission step.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingPermissionType = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI makes the settings screen open directly on this
								// app's write-settings toggle.
								intent.setData(Uri.parse("package:com.mivorio.dev540217.app696617"));
								// The result arrives in onActivityResult under this code, where
								// canWriteSettings is checked again because the screen returns no
								// answer of its own.
								startActivityForResult(intent, CAN_WRITE_SETTINGS_REQUESTCODE);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				});
	}

	/**
	 * Null and empty texts are ignored, so callers may pass an absent message without checking it
	 * first.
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

	private void applyToolbarTheme(int textColor) {
		// -1 means no explicit text color; the active color then comes from the primary text color
		// of the toolbar_theme attribute, and stays unchanged when the attribute resolves to 0.
		if (textColor == -1) {
			// No explicit color; use defined toolbar theme.
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			activeColor = textColor;
		}
		// The inactive color starts equal to the active one and is replaced by the theme's
		// secondary text color when toolbar_theme resolves; without that theme both tints match.
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
		}
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(activeColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	/**
	 * Guards run in order: mounted external storage, an existing playlist, a valid index, not a
	 * live stream, and telephony for ringtones. Each failure shows a toast and returns; only a
	 * track passing all of them reaches SetRingtoneService.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {
		// External storage must be mounted.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			// An out-of-range index yields null, which takes the could-not-get-item toast below.
			AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (item != null) {

				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					return;
				} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}


				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				// The work runs in SetRingtoneService, which gets the item, the playlist folder
				// and the sound type as extras.
				startService(intent);

			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * Only the three RingtoneManager types used in this file have names; any other type throws,
	 * which makes a new sound type fail loudly here until it is added.
	 */
	private String getSoundTypeName(int ringtoneType) {
		switch (ringtoneType) {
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


	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		// This named preference file is shared by the shuffle and repeat getters and setters; it
		// is separate from the per-activity getPreferences file.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// The stored value is read with OFF as its default, so the playlist and service
			// fallbacks below only run if getSharedPreferences returns null. A stored name that is
			// not a RepeatMode constant makes valueOf throw.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// Same scheme as getRepeatMode, under the "PLAYLIST_MODE" key with SEQUENTIAL as the
			// default.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * Applies the mode to both the local list and the service's list, redraws the indicator,
	 * stores the mode and toasts the message if one is given. Selecting SHUFFLE reshuffles the
	 * local list each time.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		Playlist serviceList = null;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is shuffled again unless its order already matches the freshly
				// shuffled local list, which holds when both refer to one shared object; with no
				// local list it is always shuffled.
				boolean newShuffle = playlist != null ? !serviceList.hasSameOrder(playlist) : true;
				if (newShuffle) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", MODE_PRIVATE);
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
	 * The mode reaches the service, the local list, the indicator and the preference file, so a
	 * later getRepeatMode and the service agree.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", MODE_PRIVATE);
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

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			// SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL and any
			// other value restore the shuffle icon with the inactive tint.
			switch (mode) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (mode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// Only ONE_TRACK switches to the repeat-one drawable; OFF and unknown values get
				// the plain repeat icon with the inactive tint.
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(
							this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The local list's current index is set first, even when nothing can be played. The item comes
	 * from the adapter, so pos must be a valid adapter position; recyclerView must already exist,
	 * as onCreate makes sure.
	 */
	private void playTrackAt(int pos) {
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(pos) : null);
		if (item != null && audioService != null) {
			// The service receives this playlist before the play intent, so TRACK_INDEX refers to
			// positions in this list.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					Audio218211.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", pos);
			// startService keeps the service running after the activity unbinds, so playback
			// outlives the screen.
			startService(intent);
			// Clearing the cached view makes updateSeekBar, which only sets the title while
			// trackTitleView is null, write the new track's title.
			trackTitleView = null;
			if (!serviceBound) {
				bindingRequested = true;
				// Binding with the play intent when not yet bound, and marking the bind as
				// requested so onStart does not bind again.
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is stored; NO_POSITION, given for an empty list or when
			// no row is fully visible, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_NAME, index);
					if (playlist != null) {
						// The player state and current track are only written when a list exists;
						// the scroll index is written regardless.
						editor.putString(PLAYER_STATE_NAME, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_INDEX_NAME, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}


	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * statusText is updated even when the title view is missing, so the text still reaches the
	 * saved state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private boolean canWriteSettings() {
		// From API 23, modifying system settings needs the special write-settings grant; earlier
		// releases grant it with the manifest permission, so true is returned.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only a reported PHONE_TYPE_NONE
		// gives false.
		return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not used; canWriteSettings is asked again because the settings screen
		// returns no result of its own.
		if (requestCode == CAN_WRITE_SETTINGS_REQUESTCODE) {
			if (canWriteSettings()) {
				// Only a stored request with both fields set continues, into the
				// storage-permission step and from there to setAsSound.
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
					ensureStoragePermission(pendingPermissionRequest, pendingPermissionType);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Asks the playlist manager to load the stored JSON list no older than ageInMillis. The answer
	 * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long ageInMillis) {
		String filePath = PLAYLIST_FILE_NAME;

		Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218211.PlaylistManager.action.LOAD", null,
				Audio218211.this, Audio218211_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filePath);
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillis);
		startService(intent);
	}


	/**
	 * Builds a template list with the id and the current shuffle and repeat modes and asks the
	 * manager to fill it from the track resource arrays and save it afterwards. The result arrives
	 * as PLAYLIST_EXPANDED, or as an ERROR broadcast with status ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218211.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio218211_PlaylistManager.class);

		String filePath = PLAYLIST_FILE_NAME;

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio218211.this);
		// The same id string as the resource-built list in onCreate, whichever way the playlist is
		// produced.
		expander.id = "Audio218211/playlist_696617_540217_218211";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// The template is placed in the manager's static slot before the intent is sent; the
		// receiver later reads the expanded result from that same slot through getCurrentPlaylist.
		Audio218211_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio218211_track_files);
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio218211_track_titles);
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio218211_track_descriptions);
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio218211_track_types);
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filePath);
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The animation stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or in
		// onStop.
		startRefreshAnimation();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218211.PlaylistManager.action.SAVE", null,
				Audio218211.this, Audio218211_PlaylistManager.class);

		String filePath = PLAYLIST_FILE_NAME;

		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", filePath);
		// The manager saves what is in its static slot, so the current list is placed there before
		// the SAVE request starts.
		Audio218211_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The adapter is created once and later only receives the new list, keeping the RecyclerView's
	 * adapter object stable. The scroll index stored by savePlaybackState is then restored.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio218211));
			} else {
				PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
				if (a != null) {
					a.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt(LIST_INDEX_NAME, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (refreshAfterConnect && playlist != null && audioService != null) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				// The automatic first-track start only happens when the service is stopped, or
				// paused on a different list, so it never interrupts a playing track.
				if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
					playTrackAt(0);
				}
				refreshAfterConnect = false;
			}
		}
	}

	// Hands a newly loaded playlist to the audio service, keeping the service's current track.
	private void mergeServicePlaylist(Playlist newList) {
		// If the service already holds a list that is neither the activity's current list (equals)
		// nor a match for newList, the method returns here and the service keeps its own list. A
		// null service list skips all checks and newList is handed over directly.
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkState();
				if (!serviceList.equals(playlist)) {
					if (!serviceList.isSamePlaylist(newList)) {
						return;
					}
					// The service's current index is kept when it still points at the item the
					// service is playing. Otherwise newList is searched for that item, then by its
					// uri; for example, a playing item that moved from index 3 to 5 is found at 5.
					int currentTrackIndex = serviceList.getCurrentIndex();
					if (currentTrackIndex == -1 || !AudioItem.isSameTrack(serviceList.
							getItem(currentTrackIndex), audioService.getCurrentItem())) {
						// Possible new track position.
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Find current item in updated list.
							currentTrackIndex = newList.indexOf(currentItem);
							if (currentTrackIndex == -1) {
								// Try again with URL.
								currentTrackIndex = newList.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					// An index of -1 leaves newList's own current index unchanged.
					if (newList.isValidIndex(currentTrackIndex)) {
						newList.setCurrentIndex(currentTrackIndex);
					}
				}
				// The new list takes over the service's player state, so it reports the same
				// playing or paused state as the list it replaces.
				newList.playerState = audioService.getPlayerState();
			}
			// Reached whenever the service had no list or the checks above passed; the service
			// then plays from newList.
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}


	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					// Each entry carries the track position as its item id and the action as its
					// group id; onContextItemSelected reads both back.
					menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry also needs telephony, matching the check in setAsSound.
				if (ringtoneAllowed && hasTelephony()) {
					menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
				if (notificationSoundAllowed) {
					menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if (alarmSoundAllowed) {
					menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		// The item id is the track position written by onCreateTrackContextMenu; -1 is passed
		// straight to the base class.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				case 1:
					// The feature flag is checked again here. The write-settings grant is asked
					// for first, and the storage permission follows once it is held.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							ensureStoragePermission(RINGTONE_PERMISSION_REQUESTCODE, trackIndex);
						} else {
							requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUESTCODE,
									trackIndex);
						}
					}
					break;
				case 2:
					if (notificationSoundAllowed) {
						if (canWriteSettings()) {
							ensureStoragePermission(NOTIFICATION_PERMISSION_REQUESTCODE, trackIndex);
						} else {
							requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUESTCODE, trackIndex);
						}
					}
					break;
				case 3:
					if (alarmSoundAllowed) {
						if (canWriteSettings()) {
							ensureStoragePermission(ALARM_PERMISSION_REQUESTCODE, trackIndex);
						} else {
							requestWriteSettingsPermission(ALARM_PERMISSION_REQUESTCODE, trackIndex);
						}
					}
					break;
				case 4:
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(trackIndex);
							if (trackItem != null) {
								// The share text is built as for the current track; an empty
								// result falls back to the app's name in the listening_to format.
								String text = buildNowPlayingText(trackItem);
								if (text.length() == 0) {
									String appLabel = ResourceUtils.getAppName(this, fallbackResId);
									text = getString(R.string.listening_to, appLabel);
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem tItem = playlist.getItem(trackIndex);
						if (tItem != null) {
							tItem.type.isLiveStream();
							// Get custom track info.
							pendingTrackItem = tItem;
							// The first showDialog call creates the progress dialog through
							// onCreateDialog; onPrepareDialog then starts the lookup for
							// pendingTrackItem.
							showDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(trackIndex);
						if (item1 != null) {
							// Only downloadable items that are not live streams are fetched. Group
							// 11 passes true where group 12 passes false, both to the bound cache
							// service and as the AUTOPLAY extra when the service is not bound.
							if (item1.isDownloadable() && !item1.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(item1.uri, false, true);
								} else {
									Intent intent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", item1.uri);
									intent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", true);
									startService(intent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(trackIndex);
						if (item1 != null) {
							if (item1.isDownloadable() && !item1.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(item1.uri, false, false);
								} else {
									Intent intent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", item1.uri);
									intent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service; without it the selection does
					// nothing.
					if (playlist != null && audioCacheService != null) {
						AudioItem item1 = playlist.getItem(trackIndex);
						if (item1 != null) {
							audioCacheService.cancelDownload(item1.uri);
						}
					}
					break;
				case 14:
					playTrackAt(trackIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(trackIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause track.
					if (audioService != null && playlist != null) {
						// Acts only when the service plays this playlist and trackIndex is its
						// current track; pausing any other row does nothing.
						boolean current = (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex));
						if (current) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent grIntent = new Intent(audioService.getPauseAction(), null,
									Audio218211.this, audioService.getClass());
							startService(grIntent);
						}
					}
					break;
				case 17:
					// Stop track.
					if (audioService != null && playlist != null) {
						boolean current = (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex));
						if (current) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent grIntent = new Intent(audioService.getStopAction(), null,
									Audio218211.this, audioService.getClass());
							startService(grIntent);
						}
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean stopped = false;
						boolean current = (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex));
						// The current track is rewound in the service and its cached progress
						// reset; any other track only has its cached progress reset, and only when
						// the cache service is bound.
						if (current) {
							// Rewind current track.
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
							stopped = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							stopped = true;
						}
						// The list is redrawn only if a progress value changed.
						if (stopped) {
							RecyclerView.Adapter a = recyclerView.getAdapter();
							if (a != null) {
								a.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(trackIndex);
						if (item1 != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(item1.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", item1.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					// Unknown groups return the base class's answer at once and skip the handled
					// flag below.
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio218211_activity_title);

		// Inflate the music controls.
		ViewStub adStub = (ViewStub) findViewById(R.id.music_controls);
		if (adStub != null) {
			// With NO_ID the inflated root keeps whatever id its own layout gives it.
			adStub.setLayoutResource(R.layout.music_controls);
			adStub.setInflatedId(View.NO_ID);
			View adMaybeInflated = adStub.inflate();
			if (adMaybeInflated == null) {
				adStub.setVisibility(View.GONE);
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
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setOnClickListener(this);
		}
		ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setOnClickListener(this);
		}


		// Later code reads recyclerView without a null check, so the layout must contain this id.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore saved state, if available.
		boolean restoreTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These keys must match those written in onSaveInstanceState, including
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info must be restored when a lookup was pending or the dialog was open; this
			// shortens the playlist's allowed age below.
			restoreTrackInfo = (pendingTrackItem != null) || showingTrackInfo;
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
			// Restored so that onCreateOptionsMenu restarts an animation that was running before
			// recreation.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingPermissionRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
			pendingPermissionType = savedInstanceState.getInt("PendingPermissionArg", -1);
		} else {
			restoreTrackInfo = false;
		}

		refreshAfterConnect = false;

		// When the manager is already loading, no new request is made and the result arrives
		// through the receiver registered in onStart. Otherwise an expandable list is loaded from
		// file and a plain one is built from resources at once.
		if (!Audio218211_PlaylistManager.isLoading(Audio218211.this)) {
			playlistExpandable = Playlist.isExpandable(Audio218211.this,
					R.array.Audio218211_track_types,
					R.array.Audio218211_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours, so a stored list older than a day is not accepted.
				// While track info is being restored the age is 0, asking the manager not to
				// accept a stored list.
				long maxAge = (!showingTrackInfo && !restoreTrackInfo) ? 86400000L : 0L;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio218211.this);
				expander.id = "Audio218211/playlist_696617_540217_218211";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(Audio218211.this,
					R.array.Audio218211_track_files,
					R.array.Audio218211_track_titles,
					R.array.Audio218211_track_descriptions,
					R.array.Audio218211_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// Only a fresh start computes the flags here; a recreated instance already
				// restored them from the saved state.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(Audio218211.this,
						R.array.Audio218211_track_types,
						R.array.Audio218211_track_files);
			}
			// An expansion already in progress shows the refresh animation, which
			// onCreateOptionsMenu replays if the item does not exist yet.
			if (Audio218211_PlaylistManager.isExpanding(Audio218211.this)) {
				startRefreshAnimation();
			}
		}


		// Control media volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// Theme colors are applied now; onToolbarSwatchReady applies them again with a
		// palette-derived text color when one is available.
		applyToolbarTheme(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the toolbar with its icon; otherwise it is removed from
		// the menu.
		if (shareMenuShown) {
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

		// The refresh item is kept only for expandable lists, and any animation requested earlier
		// starts once the item is known.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		switch (item.getItemId()) {
			// This item always reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:

				String text = "";
				// The service's now-playing text is preferred, except when it equals the no_track
				// string. The current item's URL is appended when it should be shown, separated by
				// a space.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (playlist != null) {
					// Without service text, the local list's current item supplies the text
					// through buildNowPlayingText.
					if (playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						text = buildNowPlayingText(currentItem);
					}
				}

				if (text.length() == 0) {
					String appLabel = ResourceUtils.getAppName(this, fallbackResId);
					text = getString(R.string.listening_to, appLabel);
				}

				// Share now-playing text.
				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);

				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							Audio218211.this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is stored before expanding, so refreshPlaylistView can
				// restore it when the new list arrives.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				// handled stays false for the shuffle items, so super.onOptionsItemSelected also
				// runs for them.
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat changes from the menu need a list; without one the item falls through to
				// the base class.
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
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * If the refresh menu item is not created yet, the request is remembered in refreshAnimating
	 * and onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		refreshAnimating = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list scroll position and current track are written every time the screen leaves the
		// foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are reloaded: an EXPANDED status expands again, a SAVED status
		// reloads the file with the one-day age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus readStatus = Audio218211_PlaylistManager.readStatus(this);
			if (readStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (readStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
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

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is taken from the live view only while the dialog is open;
		// the other fields are written every time.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
		savedInstanceState.putInt("PendingPermissionRequest", pendingPermissionRequest);
		savedInstanceState.putInt("PendingPermissionArg", pendingPermissionType);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" entry of the shuffle submenu.
				int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :	R.id.shuffle_mode_on;
				MenuItem optionItem = subMenu.findItem(itemId);
				if (optionItem != null) {
					optionItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int itemId;
				Playlist.RepeatMode mode = getRepeatMode();
				// Unknown repeat modes check the "off" entry, as updateRepeatIndicator treats them
				// as off.
				switch (mode) {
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
				MenuItem repeatOptionItem = subMenu.findItem(itemId);
				if (repeatOptionItem != null) {
					repeatOptionItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 leaves the controls background unchanged, while the tints are always
		// reapplied; a textColor of -1 selects the theme colors.
		if (swatchColor != -1) {
			toolbarSwatch = swatchColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(
				R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarSwatch);
			}
		}
		applyToolbarTheme(textColor);
	}

	private void showPermissionDialog(String message,
	                                  DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons, so callers tell them apart by the which argument; back
		// or touching outside reaches the cancel listener instead.
		new android.app.AlertDialog.Builder(Audio218211.this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The bind is made only once per start; the START action and player type 0 go with the
		// bind intent, and BIND_AUTO_CREATE creates the service if needed.
		if (!serviceBound && !bindingRequested) {
			bindingRequested = true;
			Intent intent = new Intent("com.mivorio.dev540217.app696617.audio.action.START", null,
					Audio218211.this, AudioService.class);
			intent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls the field, so every start registers exactly one of each.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev540217.app696617.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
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

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696617.Audio218211.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540217.app696617.Audio218211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540217.app696617.Audio218211.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540217.app696617.Audio218211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540217.app696617.Audio218211.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Called before the connection exists, this disables the seek bar until onServiceConnected
		// runs updateSeekBar again.
		updateSeekBar();

	}

	private void updateSeekBar() {
		// Looked up on every call because onStop nulls the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is usable only while the service plays this playlist; otherwise it stays
			// disabled and the labels keep their text.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The bar's range is the track duration, so positions from the service map
					// directly onto progress values.
					seekBar.setMax(audioService.getDuration());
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
					pos = audioService.getDuration();
					if (pos != -1) {
						setTotalTimeText(TimeFormatter.format(pos));
					} else {
						setTotalTimeText("0:00");
					}
					boolean playing = audioService.isPlaying();
					// Starts the one-second progressUpdater chain, which stops by itself once
					// playback stops.
					if (playing) {
						// Update progress again in 1 second.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this playlist is the one playing;
						// the time label follows the drag in any case.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands this playlist to the service and starts at the list's current
					// index, or 0 when no list exists.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							Audio218211.this, audioService.getClass());
					intent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", playlist != null ?
							playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							Audio218211.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							Audio218211.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// isPlayingCurrentPlaylist already requires audioService to be non-null. When
				// another list is playing, only the local index moves and the rows are redrawn.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							Audio218211.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							Audio218211.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Each click moves the repeat mode one step, OFF to ONE_TRACK to ALL_TRACKS and
				// back to OFF, with a toast naming the new mode.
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
					default:
						break;
				}
			}
		}
	}

	private static String getAnalyticsEventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() +
				"_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio218211_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}


	@Override
	protected Dialog onCreateDialog(int dialogId) {
		// Managed dialogs are created once per id and reused until removeDialog, while
		// onPrepareDialog runs on every showDialog.
		Dialog dialog;
		switch (dialogId) {
			case GETTING_TRACK_INFO_DIALOG_ID:
				ProgressDialog infoDialog = new ProgressDialog(this);
				dialog = infoDialog;
				infoDialog.setMessage(getString(R.string.getting_track_info));
				infoDialog.setIndeterminate(true);
				infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the lookup task and removes the
						// dialog, so the next request builds a new one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
				});
				break;
			case TRACK_INFO_DIALOG_ID:
				// The inflated view is kept in trackInfoView so that onPrepareDialog and
				// onSaveInstanceState can reach its children.
				trackInfoView = LayoutInflater.from(this).
						inflate(R.layout.audio_track_info, null);
				dialog = new android.app.AlertDialog.Builder(this).setCancelable(true).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel clear the flag, so the dialog is not reopened
								// after recreation.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).
						create();
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		// Runs on each showDialog of the progress dialog, including when a recreated activity
		// shows it again, so a pending lookup is started again.
		if (dialogId == GETTING_TRACK_INFO_DIALOG_ID) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose uri equals lastBadHtml is not queried; the dialog opens
					// at once with empty info.
					if (isDifferentFromLast(item.uri)) {
						pendingTrackItem = item;
						final Audio218211ItemLoadListener listener = new Audio218211ItemLoadListener(Audio218211.this, item);
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingTrackItem = item;
					final TrackInfoReadyListener listener = new TrackInfoReadyListener(Audio218211.this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String filePath;
							// For example, folder "audio" and uri "a.mp3" open the asset
							// "audio/a.mp3"; a null or empty folder opens "a.mp3".
							if (folder != null && !"".equals(folder)) {
								filePath = folder + "/" + fileName;
							} else {
								filePath = fileName;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio218211ShowTrackInfoRunnable(Audio218211.this, item));
							}
						}
					} else {
						FileMetadataTask fileTask = new FileMetadataTask(listener);
						trackInfoTask = fileTask;
						fileTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no item to look up, an error runnable is posted instead of starting a task.
				if (handler != null) {
					handler.post(new Audio218211TrackInfoErrorRunnable(this));
				}
			}
		} else if (dialogId == TRACK_INFO_DIALOG_ID) {
			// Each field's heading, divider line and text are shown together when the field is
			// non-empty and hidden together otherwise, so an empty field leaves no stray heading.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.
								findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text is laid out, restoring
							// the offset saved before recreation.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when it is expandable and the manager is not already saving.
		if (playlistExpandable && !Audio218211_PlaylistManager.isSaving(Audio218211.this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding also covers a bind that was requested but not yet connected, after which both
		// flags are cleared.
		if (serviceBound || bindingRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached views are dropped so the next start looks them up again, and any animation
		// stops so refreshAnimating is false.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The pending track-info lookup is cancelled and the service reference is dropped when the
		// activity is destroyed.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public class AudioServiceReceiver
			extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Every broadcast is ignored unless the service plays this playlist.
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.STATE");
					intent.getIntExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
					// The state name must be a PlayerState constant; a missing extra or an unknown
					// name makes valueOf throw.
					AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
					switch (state) {
						// Preparing resets the bar and label to 0:00, shows the new title and the
						// pause button, and stops any blinking.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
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
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is blanked when playback stops, unless it already shows
							// the no_track text.
							if (statusText != null
									&& !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Paused shows the play button and starts blinking the time label.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						default:
							break;
					}
					RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
					if (playlistAdapter != null) {
						// Every state change redraws the list so the rows can show the new state.
						playlistAdapter.notifyDataSetChanged();
					}

				} else if ("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED".equals(action)) {

					if (seekBar != null) {
						int pos = intent.getIntExtra("com.mivorio.dev540217.app696617.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
				} else if ("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED".
						equals(action)) {
					String title = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.NOW_PLAYING_TEXT");
					// An empty now-playing text shows no_track; a stopped service with a real
					// title shows a blank title instead.
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					} else if (audioService != null) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
					setTrackTitle(title);
				} else if ("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.mivorio.dev540217.app696617.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.ERROR_MESSAGE");
					if (message != null) {
						// An error message replaces the track title.
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev540217.app696617.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev540217.app696617.Audio218211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Load the playlist and prepare it on the UI thread before
				// moving it to our background audio service.
				boolean playlistInService = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					playlistInService = (servicePlaylist == null ||
							servicePlaylist.isSamePlaylist(playlist));
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio218211_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					// The stored shuffle and repeat modes override the modes saved with the loaded
					// list.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded list is saved straight back; the expanded branch omits this
					// because expansion already saves.
					savePlaylist();
					if (playlistInService) {
						// playlistInService is only true when audioService was non-null above.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev540217.app696617.Audio218211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
					equals(action)) {
				// With no stored list to load, the list is built again from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev540217.app696617.Audio218211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
					equals(action)) {
				// Get the playlist and prepare it on the UI thread before
				// moving it to our background audio service.
				boolean playlistInService = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					playlistInService = (servicePlaylist == null ||
							servicePlaylist.isSamePlaylist(playlist));
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio218211_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playlistInService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The animation stops even when no new list was available.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev540217.app696617.Audio218211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev540217.app696617.Audio218211.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
						// Only an expansion failure stops the animation; other statuses are
						// ignored.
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
	 * Walks the playlist in the background and brings the cache entries in line with playback:
	 * complete entries are checked against their files, queued entries may start downloading, and
	 * the current item gets its playing, streaming or paused state. It returns whether anything
	 * changed.
	 */
	final class CacheSyncTask
		extends AsyncTask
	{
		Audio218211 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Set whenever an entry's state is changed, so onPostExecute redraws the list only
			// when needed.
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean autoDelete = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playlistPlaying ? activity.audioService.
							getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						// Cancellation is checked before each item, so onStop's cancel ends the
						// walk early.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUrl = item.uri;
							boolean pasCurrent = item.matches(currentItem);
							if (activity.audioCacheService.hasItem(itemUrl)) {
								// Check if item is stale and should be flushed.
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
								if (cacheItem.complete) {
									// With caching disabled, fileExists is false, so the entry is
									// marked incomplete whether or not its file exists.
									boolean fileExists = autoDelete &&
											activity.audioCacheService != null &&
											itemUrl != null && itemUrl.length() > 0 && (
											new File(activity.audioCacheService.
													getFilePath(itemUrl)).exists());
									if (!fileExists) {
										// No longer good; flush.
										activity.audioCacheService.setComplete(itemUrl, false);
										changed = true;
									}
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued entries start downloading only when automatic download is
								// on and the item is downloadable and not a live stream.
								if (autoDownload && status ==
										CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if (status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING) {
									// A playing or streaming entry is set to STOPPED unless it is
									// the current item of this playlist while this playlist plays.
									if (!playlistPlaying || !pasCurrent) {
										activity.audioCacheService.setStatus(itemUrl,
												CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item's status follows the service: STREAMING or PLAYING
							// while playing, depending on isStreaming, and PAUSED while paused.
							if (playlistPlaying && pasCurrent) {
								// Mark status.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(itemUrl,
												CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(itemUrl,
												CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(itemUrl,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only the check for complete entries with missing
					// files runs.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUrl = item.uri;
							if (activity.audioCacheService.hasItem(itemUrl)) {
								// Check if item is stale and should be flushed.
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
								if (cacheItem.complete) {
									boolean fileExists = autoDelete &&
											activity.audioCacheService != null &&
											itemUrl != null && itemUrl.length() > 0 && (
											new File(activity.audioCacheService.
													getFilePath(itemUrl)).exists());
									if (!fileExists) {
										// No longer good; flush.
										activity.audioCacheService.setComplete(itemUrl, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cs = activity.audioCacheService;
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object data) {
			Boolean changed = (Boolean) data;
			// The list is redrawn only when the task was not cancelled and something changed.
			if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
				// Update any changes to the UI.
				RecyclerView.Adapter a = activity.recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Clears the pending lookup at once and posts the UI work, so task callbacks may call it from
	 * any thread. The progress dialog is removed before the info dialog is shown.
	 */
	void showTrackInfo(final AudioItem tItem, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					// Only the object returned by TrackInfo2.empty() counts as empty, since the
					// check compares references.
					if (info != null && info != TrackInfo2.empty()) {
						String line1 = System.getProperty("line.separator");
						String description = info.getSongTitle();
						// A song title is placed two line separators below the item title; for
						// example "Radio" and "Song X" give "Radio", a blank line, then "Song X".
						if (description.length() > 0) {
							trackInfoTitle = tItem.title +
								line1 + line1 + description;
						} else {
							trackInfoTitle = tItem.title;
						}
						// Builds the Shoutcast lines: online or offline status, then current and
						// unique listeners, peak listeners, maximum listeners and bitrate, each on
						// its own line.
						trackInfoShoutcast = ((info.online != 0) ? getString(
								R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)) +
								line1 + getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) +
										line1 + getString(R.string.metadata_peak_listeners,
										info.peakListeners) +
										line1 + getString(R.string.metadata_max_listeners,
										info.maxListeners) +
												line1 + getString(R.string.metadata_bitrate,
												info.bitrate);
					} else {
						trackInfoTitle = tItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared so fields from an earlier lookup do not
					// show for this track.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = tItem.description;
					trackInfoScrollY = 0;
					// The flag is set before showDialog, because onPrepareDialog fills the dialog
					// views only when it is set.
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isDifferentFromLast(tItem.uri);
				}
			});
		}
	}

	/**
	 * The track-info helpers clear the pending lookup as showTrackInfo does, so a lookup that has
	 * delivered is not saved and run again.
	 */
	void clearPendingTrackInfo() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * New track info is shown from its start, as showTrackInfo does.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Drops a built track info dialog, so the next showDialog builds it from the new fields.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(TRACK_INFO_DIALOG_ID);
	}


}
