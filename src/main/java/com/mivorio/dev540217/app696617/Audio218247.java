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

import com.mivorio.dev540217.app696617.Playlist.AdvanceReason;
import com.mivorio.dev540217.app696617.Playlist.PlaylistExpander;
import com.mivorio.dev540217.app696617.Playlist.PlaylistSource;
import com.mivorio.dev540217.app696617.Playlist.RepeatMode;
import com.mivorio.dev540217.app696617.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Player screen for a single playlist. It binds to the audio player and cache services, and shares
 * its playlist with the player when both refer to the same list. Repeat and shuffle modes live in
 * the "AudioActivity" preferences, and those stored values win over a playlist's own fields.
 */
public class Audio218247 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

	private static boolean ready = true;

	private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

	/**
	 * The main recycler view containing the items in the playlist.
	 */
	protected RecyclerView recyclerView;

	/**
	 * The layout manager for the recycler view.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * The active playlist.
	 */
	private Playlist playlist;

	/**
	 * The receiver for any intents sent with actions related to the audio player service, used to
	 * update the user interface when the status of the player changes.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * The current audio player service, if any.
	 */
	private AudioService audioService;

	/**
	 * True if the service is currently bound, false otherwise.
	 */
	private boolean serviceBound = false;

	/**
	 * True if the service is in the process of binding, false otherwise.
	 */
	private boolean serviceBindPending = false;

	/**
	 * The player type read from the podcast preferences.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * The seek bar to update when the players are playing.
	 */
	private SeekBar seekBar;

	/**
	 * Text view to use for displaying the total playback time of the current track in the player service.
	 */
	private TextView totalTimeView;

	/**
	 * Text view for the current playback time, which blinks while the player is paused.
	 */
	private TextView currentTimeView;

	/**
	 * Text view for the title of the current track being played.
	 */
	private TextView titleView;

	/**
	 * The text shown in the track title view.
	 */
	private String statusText;

	/**
	 * A sticky toast used with this activity.
	 */
	private Toast toast = null;

	/**
	 * Color of the active player controls.
	 */
	private int activeColor = -536870913;

	/**
	 * Color of the inactive shuffle and repeat indicators.
	 */
	private int inactiveColor = -536870913;

	/**
	 * Background color of the music controls.
	 */
	private int toolbarColor;

	/**
	 * The default label resource ID to use if the user chooses to share a track using an
	 * implicit share intent, but the track has no label.
	 */
	int defaultLabelResId = -1;

	/**
	 * True if the set ringtone context menu item is offered.
	 */
	private boolean ringtoneMenuEnabled = false;

	/**
	 * True if the set notification sound context menu item is offered.
	 */
	private boolean notificationMenuEnabled = false;

	/**
	 * True if the set alarm sound context menu item is offered.
	 */
	private boolean alarmMenuEnabled = false;

	/**
	 * True if the share context menu item is offered.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * True if the share options menu item is shown.
	 */
	private boolean shareMenuVisible = true;

	/**
	 * The service connection used with the audio player service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		
		/**
		 * Process a connection made with the audio player service.
		 */
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Get the service object from the binder.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Update the user interface.
			updateSeekBar();

			// If the player is paused, blink the current time view.
			if (isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// If the service has no playlist, hand it ours, otherwise take over the
			// service playlist if it is the same as ours.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// A handed-over list starts from position 0 and does not resume on its own.
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// From here the activity and the service hold the same Playlist object, so
					// index, shuffle and repeat changes made on one side are seen by the other.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// If a refresh is pending, play the first track of the new playlist.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			// Update the playlist play mode indicators.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		/**
		 * If an audio player service unexpectedly disconnects, update the active status.
		 */
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
		
	};


	/**
	 * The receiver for the results of setting a track as a ringtone or sound.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * The receiver for playlist manager actions.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The current audio cache service, if any.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * True if the cache service is currently bound, false otherwise.
	 */
	private boolean cacheBound;

	/**
	 * Task used to check the status of cached items.
	 */
	private CacheCheckTask cacheCheckTask;

	/**
	 * The audio cache service connection.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		/**
		 * Process a connection made with the audio cache service.
		 */
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Get the service object from the binder.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Request the cache service to load our cache file.
			audioCacheService.requestCache("Audio218247_cache.dat");
		}

		/**
		 * If an audio cache service unexpectedly disconnects, update the active status.
		 */
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// A loader tied to the old connection is dropped along with it.
			pendingLoader = null;
		}
		
	};

	/**
	 * Cache load task, cleared when the cache service disconnects.
	 */
	private PendingCacheTask pendingLoader;

	/**
	 * True if the current time view is to be shown on the next blink, false otherwise.
	 */
	private boolean blinkOn = false;
	
	/**
	 * Reference to the blink timer.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		
		/**
		 * Task that actually executes the blinking by changing the visibility of the text view.
		 */
		@Override
		public final void run() {
			// Blink the text view if it exists.
			if (currentTimeView != null) {
				// blinkOn starts false, so the first tick hides the view and the next one shows
				// it: hidden, shown, hidden, and so on while the timer runs.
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
	 * Button used to start playback.
	 */
	private ImageButton playButton;

	/**
	 * Button used to pause playback.
	 */
	private ImageButton pauseButton;

	/**
	 * Main handler for the activity.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * True if the playlist can be expanded.
	 */
	private boolean playlistExpandable;

	/**
	 * True if the first track is to be played once the playlist and service are ready.
	 */
	private boolean refreshPending;

	/**
	 * Reference to the refresh menu item, if active.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Updater for the player service progress.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reschedules itself every 1000 ms only while playing. Once paused or stopped the
			// chain ends, and updateSeekBar starts it again.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means no position is known, and the time text then falls back to 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Keep updating while the audio player service is playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * True if the refresh animation is to start once the refresh menu item is available.
	 */
	private boolean startProgressWhenReady;

	/**
	 * True if we need the refresh menu action, false otherwise.
	 */
	private boolean needRefreshAction;

	/**
	 * True if a retained instance is being used.
	 */
	private boolean retainingInstance;

	/**
	 * The permission request type.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * The pending track index for a permission request.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * True to show track info, false otherwise.
	 */
	boolean showingTrackInfo;

	/**
	 * The display rotation when the activity was created.
	 */
	private int lastRotation = -1;

	/**
	 * Visible track info view, if any.
	 */
	private View trackInfoView;

	/**
	 * Position for track info dialog scrolling.
	 */
	int trackInfoScrollY;

	/**
	 * Track info title text.
	 */
	String trackInfoTitle;

	/**
	 * Track info album text.
	 */
	String trackInfoAlbum;

	/**
	 * Track info artist text.
	 */
	String trackInfoArtist;

	/**
	 * Track info year text.
	 */
	String trackInfoYear;

	/**
	 * Track info shoutcast text.
	 */
	String trackInfoShoutcast;

	/**
	 * Track info description text.
	 */
	String trackInfoDescription;

	/**
	 * The track whose info is being loaded.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * Track info grabber.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * A URL for which no new track info lookup is started.
	 */
	volatile String lastBadHtml;

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio218247_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Customize the toolbar title.
		setToolbarTitle(R.string.Audio218247_activity_title);

		// Load the music controls view stub.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);

		// Set the layout for the music controls.
		if (controls != null) {
			// With NO_ID the inflated root keeps the id from its own layout file.
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);

			// If we could not inflate the view stub, hide it.
			if (controls.inflate() == null) {
				controls.setVisibility(View.GONE);
			}
		}

		// Remember the play button and add the click listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Remember the pause button and add the click listener.
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Add the click listener for the previous button.
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Add the click listener for the next button.
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Add a click listener to the shuffle indicator.
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Add a click listener to the repeat indicator.
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Set the recycler view content.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list's size does not change with adapter contents.
		recyclerView.setHasFixedSize(true);

		// Create a layout manager appropriate for the list.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Process the savedInstanceState if it is not null.
		boolean gettingTitleInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key spelling must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTitleInfo = (pendingTrackInfoItem != null);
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
			pendingRingtoneType = savedInstanceState.getInt("PendingPermissionRequest", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingPermissionArg", -1);
		}
		// refreshPending starts false on every creation, including a recreation.
		refreshPending = false;

		// Load the main playlist.
		if (Audio218247_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// Only a fresh start computes these flags. After recreation the restored values
				// are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio218247_track_types, R.array.Audio218247_track_files);
			}
			// With no menu item yet, the animation is only flagged here and begins in
			// onCreateOptionsMenu.
			if (Audio218247_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio218247_track_types, R.array.Audio218247_track_files);
			// Expandable lists come from the playlist manager. The age passed is 0 while track
			// info is shown or being fetched, and 86,400,000 ms (24 × 60 × 60 × 1000) otherwise.
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load right away while track info is involved, otherwise only if the saved playlist is older than a day.
				loadPlaylist(showingTrackInfo || gettingTitleInfo ? 0 : 24 * 60 * 60 * 1000);
			} else {
				// Fixed lists are built directly from the resource arrays, with the same name,
				// source and owner as in expandPlaylist and the modes from the saved preferences.
				PlaylistExpander builder = new PlaylistExpander(this);
				builder.id = "Audio218247/playlist_696617_540217_218247";
				PlaylistExpander expander = builder.fromResources(this, R.array.Audio218247_track_files,
						R.array.Audio218247_track_titles, R.array.Audio218247_track_descriptions,
						R.array.Audio218247_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = Audio218247.this.getClass().getName();
				playlist = expander.build();
				updateAdapter();
			}
		}

		// Set the audio stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize the ad manager.
		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);

		// Remember the initial display rotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Apply the default theme colors.
		applyThemeColors(-1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancelling keeps the lookup's result callback from reaching this destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		// Only the reference is dropped here, since the binding is released in onStop.
		audioService = null;

		if (blinker != null) {
			blinker.stop();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					// Always show the share item in the action bar.
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					// Set the share icon.
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when a refresh action is needed. A deferred animation
		// starts now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update the shuffle menu item.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem item = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Update the repeat menu item.
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int checkedId = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF :
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK :
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS :
						checkedId = R.id.repeat_mode_all;
						break;
				}
	
				menuItem = subMenu.findItem(checkedId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean didSomething = true;
		switch (item.getItemId()) {
			// Share option
			case R.id.share :
				String shareText = "";
				// Prefers what the player is actually playing. The now-playing text is skipped
				// when it is the no-track placeholder.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a loaded track, falls back to the selected entry of this playlist.
					shareText = buildListeningText(playlist.getCurrentItem());
				}
				// Last resort is the default label. defaultLabelResId starts at -1 unless it is
				// assigned.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ResourceUtils.getAppName(this, defaultLabelResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;

			// Stop option
			case R.id.stop :
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio218247.this,
							audioService.getClass()));
				}
				break;

			// Expand playlist option
			case R.id.refresh :
				saveListState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Playlist sequential option
			case R.id.shuffle_mode_off :
				// didSomething stays false, so the superclass also sees the item after the mode
				// change made here.
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				didSomething = false;
				break;

			// Playlist shuffle option
			case R.id.shuffle_mode_on :
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				didSomething = false;
				break;

			// Playlist repeat off
			case R.id.repeat_mode_off : {
				// Without a playlist nothing changes, and the item goes to the superclass.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					didSomething = false;
				}
				break;
			}

			// Playlist repeat all
			case R.id.repeat_mode_all : {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					didSomething = false;
				}
				break;
			}

			// Playlist repeat single
			case R.id.repeat_mode_single : {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					didSomething = false;
				}
				break;
			}

			// Show the current (active) track
			case R.id.goto_current_track : {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			default :
				didSomething = false;
				break;
		}

		return didSomething || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used for the write-settings screen in
		// requestWriteSettingsPermission. The result code is not read; the permission itself is
		// checked again.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Continues with the remembered request, which now asks for storage access.
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read the player type from the podcast preferences.
		streamType = PodcastPreferences.getPlayerType(this);

		// Bind to the music player service if it is not already active.
		if (!serviceBound && !serviceBindPending) {
			// serviceBindPending keeps a second onStart from binding again before
			// onServiceConnected has run.
			serviceBindPending = true;
			Intent serviceIntent = new Intent("com.mivorio.dev540217.app696617.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for any intents sent by the player service.
		if (audioServiceReceiver == null) {
			// Receivers are registered at most once per start. onStop unregisters them and sets
			// them to null, so the next start registers fresh ones.
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev540217.app696617.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			// Register for any intents sent when a track is set as a ringtone/sound.
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev540217.app696617.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			// Register for any intents sent by the playlist manager.
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev540217.app696617.Audio218247.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev540217.app696617.Audio218247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev540217.app696617.Audio218247.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev540217.app696617.Audio218247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev540217.app696617.Audio218247.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Get the current timer position and update the seek bar.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved on leaving the screen, unless the manager is already saving.
		if (playlistExpandable && !Audio218247_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}

		// Unbinding happens after a completed or a pending bind.
		if (serviceBound || serviceBindPending) {
			// Detach our existing connection.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindPending = false;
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

		// Forget references to active views.
		titleView = null;
		// titleView and seekBar are cleared so setTrackTitle and updateSeekBar look the views up
		// again after a restart.
		seekBar = null;

		// Terminate any active refresh animation since the user can't see it right now.
		stopRefreshAnimation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position and selected track are stored every time the screen goes to the
		// background.
		saveListState();

		// Forget that we currently have a retained instance if we are pausing.
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Only marks the retained case, and onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is captured only while the dialog is up. Otherwise TrackInfoScrollY is
		// not written and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putInt("PendingPermissionRequest", pendingRingtoneType);
		outState.putInt("PendingPermissionArg", pendingTrackIndex);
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
	protected void onRestart() {
		super.onRestart();
		
		// On return, the manager's last result is picked up: an expanded list is expanded again,
		// and a saved one is loaded with the one-day age of 86,400,000 ms.
		if (playlistExpandable) {
			AdManager.refresh();

			// Re-check playlist expansion status.
			PlaylistStatus status = Audio218247_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean doSuper = false;

		// Get the index of the item that was clicked.
		int index = item.getItemId();
		if (index != -1) {
			// Process the selected context menu action group.
			switch (item.getGroupId()) {
				// Groups 1–3 double as the request types passed to the permission steps, which map
				// 1, 2 and 3 to ringtone, notification and alarm.
				case 1 : { // Set ringtone
					if (ringtoneMenuEnabled) {
						// Write-settings access comes first, and storage permission is requested
						// once it is granted.
						if (canWriteSettings()) {
							requestStoragePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				}
				case 2 : // Set notification sound
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3 : // Set alarm sound
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				case 4 : { // Share the audio item
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(index);
							if (currentItem != null) {
								String shareText = buildListeningText(currentItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, ResourceUtils.getAppName(this, defaultLabelResId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}

				// Cache groups 11–19 act on the track's uri. Without a bound cache service, the
				// request is sent as an intent to AudioCacheService instead.
				case 11 : {	// Cache to disk in background and start playing it automatically
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						// Live streams and tracks that are not downloadable are never cached.
						if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item2.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", item2.uri);
								intent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case 12 :	// Cache to disk in background only
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item2.uri, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", item2.uri);
								intent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13 :	// Cancel background caching
					if (playlist != null && audioCacheService != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							audioCacheService.cancelDownload(item2.uri);
						}
					}
					break;
				case 14 :	// Start playback immediately and continue caching in background
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15 :	// Stream immediately
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16 :	// Pause
					if (audioService != null && playlist != null) {
						// Pause, stop and reset act only when the service is playing this playlist
						// and the chosen row is its current track.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getPauseAction(), null,
									Audio218247.this, audioService.getClass()));
						}
					}
					break;
				case 17 :	// Stop
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getStopAction(), null,
									Audio218247.this, audioService.getClass()));
						}
					}
					break;
				case 18 : {	// Reset
					if (audioService != null && playlist != null) {
						boolean updateList = false;
						// For the current track the player also seeks to 0. Any other track only
						// has its stored cache progress cleared, and only when the cache service
						// is bound.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							updateList = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
							updateList = true;
						}

						if (updateList) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19 : {	// Delete from disk
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(item2.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DELETE", (Uri) null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", item2.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				case 6 : { // Track Info
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							item2.type.isLiveStream();
							// Remembers the track and opens progress dialog 3. Its onPrepareDialog
							// starts the info lookup.
							pendingTrackInfoItem = item2;
							showDialog(3);
						}
					}
					break;
				}

				default :
					doSuper = true;
					break;
			}
		} else {
			doSuper = true;
		}

		if (doSuper) {
			return super.onContextItemSelected(item);
		} else {
			return true;
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Plays the playlist's current index, or 0 when there is no playlist.
			if (id == R.id.play) { // Play button
				if (audioService != null) {
					// The service gets this playlist on every press, replacing whatever it held.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					// Set the track index for the service to play.
					int parentIndex = 0;
					if (playlist != null) {
						parentIndex = playlist.getCurrentIndex();
					}
					serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", parentIndex);

					// Set the player type for the service.
					serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
					
					// Play the selected track.
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) { // Pause button
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) { // Stop button
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) { // Previous button
				// When the service plays this list, previous and next go to the service. Otherwise
				// only the highlighted track moves.
				if (isPlayingCurrentPlaylist()) {
					// Send an action to the audio player with our current context.
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					// Move the playlist pointer to the previous track without
					// affecting anything that is currently playing.
					playlist.previous();

					// Update the list views.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio218247.this, R.string.error_no_playlist , Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) { // Next button
				if (isPlayingCurrentPlaylist()) {
					// Send an action to the audio player with our current context.
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					// Move the playlist pointer to the next track without
					// affecting anything that is currently playing.
					playlist.advance(AdvanceReason.MANUAL);

					// Update the list views.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio218247.this, R.string.error_no_playlist , Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) { // Shuffle mode indicator
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) { // Repeat mode indicator
				// Cycle: OFF → ONE_TRACK → ALL_TRACKS → OFF.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF :
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS :
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK :
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Receiver for completed device settings actions.
	 */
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
	 * Receiver for completed playlist actions.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// updatePlayer is taken before playlist is replaced, because it compares the service
			// with the old list. A service with no playlist counts as using it.
			if ("com.mivorio.dev540217.app696617.Audio218247.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Check whether the service is using the current playlist.
				boolean updatePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
	
				// Remember the old settings.
				RepeatMode oldRepeatMode = getRepeatMode();
				ShuffleMode oldShuffleMode = getShuffleMode();
	
				// The manager hands back its playlist through a static call. null leaves the
				// screen as it was.
				Playlist newPlaylist = Audio218247_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Keep the same repeat and shuffle settings when the playlist changes.
					playlist = newPlaylist;
					// getRepeatMode and getShuffleMode read the stored preferences, so the saved
					// modes overwrite the ones in the loaded list.
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
	
					// If the audio service is running, tell it to switch playlists.
					updateServicePlaylist(playlist);

					// Update the user interface.
					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Saved again right after loading, now with the preference modes applied.
					savePlaylist();
	
					// Hand the new playlist to the service if it was using the old one.
					if (updatePlayer) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				
					// Update the status of the seek bar and current track
					// view if they have any active tracks.
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev540217.app696617.Audio218247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved list loaded, the list is built anew.
				expandPlaylist();
			} else if ("com.mivorio.dev540217.app696617.Audio218247.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Check whether the service is using the current playlist.
				boolean updatePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
	
				// Remember the old settings.
				RepeatMode oldRepeatMode = getRepeatMode();
				ShuffleMode oldShuffleMode = getShuffleMode();
	
				Playlist newPlaylist = Audio218247_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Keep the same repeat and shuffle settings when the playlist changes.
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
	
					// If the audio service is running, tell it to switch playlists.
					updateServicePlaylist(playlist);

					// Update the user interface.
					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
	
					// Hand the new playlist to the service if it was using the old one.
					if (updatePlayer) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The animation stops whether or not a playlist arrived.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev540217.app696617.Audio218247.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev540217.app696617.Audio218247.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Get the status information.
				String statusString = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS");

				// Stop the refresh animation if expanding failed.
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING :
							stopRefreshAnimation();
							break;
						default :
							break;
					}
				}
			}
		}
		
	}

	/**
	 * Receiver for completed cache service actions.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}

	/**
	 * Receiver for completed audio player actions.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every player broadcast is ignored unless the service is playing this activity's
			// playlist.
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.STATE");
					intent.getIntExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold a PlayerState name. A null or unknown name makes
					// valueOf throw.
					switch(AudioService.PlayerState.valueOf(stateString)) {
						case Preparing :
							// Update the track title.
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}

							// Change the start button to a pause button.
							updatePlayPauseButtons(true);

							// Stop blinking and show the current time view.
							if (blinker != null && currentTimeView != null) {
								// Stopping the timer leaves the view in whatever blink phase it
								// was in, so it is made visible explicitly.
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;

						
						case Playing :
							// Update the seek bar.
							updateSeekBar();

							// Change the start button to a pause button.
							updatePlayPauseButtons(true);

							// Stop blinking and show the current time view.
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						case Paused :
							// Start blinking the current time.
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;

						case Stopped :
							// Reset the seek bar and the current time.
							if (seekBar == null) {
								// The seek bar may have been dropped in onStop, so it is looked up
								// again.
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							// Change the pause button to a start button.
							updatePlayPauseButtons(false);

							// Stop blinking and show the current time view.
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// Reset the status text if necessary.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								// Only a title that names a track is cleared, and the no-track
								// text stays in place.
								setTrackTitle("");
							}
							break;
					}

					// Rows are refreshed after any player state change.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int newSeekPosition = intent.getIntExtra("com.mivorio.dev540217.app696617.extra.SEEK_POSITION", 0);
						seekBar.setProgress(newSeekPosition);
						setCurrentTimeText(TimeFormatter.format(newSeekPosition));
					
					}
				} else if ("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text shows the no-track placeholder. Non-empty text that arrives after
					// a stop is blanked, unless the title already shows the placeholder.
					String trackName = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.NOW_PLAYING_TEXT");
					// If the track name is to be reset, check to see if we should replace
					// it with the reset track text, or make it empty if the user
					// has since stopped the audio player.
					if (trackName == null || trackName.length() == 0) {
						trackName = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								trackName = "";
							}
						}
					}
					setTrackTitle(trackName);
				} else if ("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do.
				} else if ("com.mivorio.dev540217.app696617.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
		
	}

	/**
	 * Task that uses the audio cache service and file system to update
	 * stale entries in the cache.
	 */
	final class CacheCheckTask extends AsyncTask<Object, Void, Boolean> {

		/**
		 * Reference to the containing activity.
		 */
		Audio218247 activity;

		/**
		 * activity must be assigned before execute(), since it is read here without a null check.
		 * Returns true when any cache entry was changed, which makes onPostExecute refresh the
		 * list.
		 */
		@Override
		protected final Boolean doInBackground(Object[] params) {
			boolean didSomething = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// lenient holds the caching-enabled setting. When it is false, !(lenient && …) is
				// always true, so every complete entry is marked incomplete. When it is true, only
				// entries whose file is missing are marked.
				boolean lenient = CacheSettings.isCachingEnabled();
				boolean queued = CacheSettings.isAutoDownloadEnabled();
 
				if (activity.audioService != null) {
					boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, tracks are compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentItem2 = item.matches(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.complete && !(lenient && checkFileExistence(uri))) {
									activity.audioCacheService.setComplete(uri, false);
									didSomething = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued entries are restarted only when resuming queued downloads
								// is enabled. A PLAYING or STREAMING mark on any track other than
								// the one being played now is reset to STOPPED.
								if (queued && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									if (!playingThis || !currentItem2) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										didSomething = true;
									}
								}
							}
							// The current track's entry mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped player leaves the
							// entry unchanged.
							if (playingThis && currentItem2) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										didSomething = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										didSomething = true;
									}											
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									didSomething = true;
								}
							}
						}
					}
				} else {
					// Without a player service only the completeness check runs.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.complete && !(lenient && checkFileExistence(uri))) {
									activity.audioCacheService.setComplete(uri, false);
									didSomething = true;
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
			}
			return new Boolean(didSomething);
		}

		/**
		 * @param uri The URI of the item to check.
		 * @return True if the cached file exists, false otherwise.
		 */
		private boolean checkFileExistence(String uri) {
			// False for a null or empty uri, or when the cache service is gone.
			return activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getFilePath(uri)).exists();
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// No refresh after a cancel or when nothing changed.
			if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}

	}

	/**
	 * Hands the new playlist to the audio service, keeping the track the service is playing
	 * selected in the new playlist where possible.
	 *
	 * @param newPlaylist The playlist to hand to the service.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Callers assign playlist = newPlaylist first, so the isIdenticalTo check below compares
		// the service list with the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// With a service playlist present, the new list gets the matching current track and
			// the service's player state. With none, the new list is simply handed over.
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.equals(playlist)) {
					// Leave the service alone if it plays another playlist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						// A service playing a different list keeps it, and the new list is not
						// handed to it.
						return;
					}

					// Find the track the service is playing.
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is used only when its track is the item actually
					// playing. Otherwise the playing item is searched for in the new list, first
					// as a track, then by uri.
					if (trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							trackIndex = newPlaylist.indexOf(playingItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(playingItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					// Select the same track in the new playlist.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// Set the playlist state to match the service.
				newPlaylist.playerState = audioService.getPlayerState();
			}

			// Set the service playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Start displaying the refresh animation, or remember to start it once
	 * the refresh menu item is available.
	 */
	private void startRefreshAnimation() {
		// Without the menu item, the request is kept in startProgressWhenReady and replayed by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Stop displaying the refresh animation for the refresh menu item.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		// Clearing the flag also cancels a start that was deferred.
		startProgressWhenReady = false;
	}

	/**
	 * Shows either the pause or the play button.
	 *
	 * @param playing True to show the pause button while the current playlist is playing.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button appears only while this activity's playlist is playing. Exactly one of
		// the two buttons is visible.
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Displays the current music player timer and updates the total time and seek bar.
	 */
	private void updateSeekBar() {
		// Looked up on every call because onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				// Max and progress use the unit of getDuration and getCurrentPosition. A value of
				// -1 from either is shown as 0:00.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Get the current playing track position.
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					// Update the total time.
					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTimeText(TimeFormatter.format(total));
					} else {
						setTotalTimeText("0:00");
					}

					// Keep updating while the audio player service is playing.
					if (audioService.isPlaying()) {
						// Starts the once-a-second progressUpdater chain.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Set the seek bar listener which will update the audio service when
				// the user interacts with the seek bar.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int newSeekPosition, boolean fromUser) {
						// Only user drags seek, and only while the service is playing this list.
						// The time text follows the drag either way.
						if (fromUser && audioService != null) {
							// Make sure we still have an active player service.
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(newSeekPosition);
							}

							// Update the current time view to reflect the new seek position.
							setCurrentTimeText(TimeFormatter.format(newSeekPosition));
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
				// The seek bar is disabled whenever the service plays another list or none.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Returns true if the audio service is currently playing the current playlist.
	 * 
	 * @return True if the audio service has an active playlist and it is the same
	 * as the current playlist being displayed in the activity.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * @return The event name for this activity type.
	 */
	private static String getEventName() {
		// Returns "audio_event".
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Change the title of the music display.
	 * 
	 * @param newTitle The new title of the current track.
	 */
	private void setTrackTitle(String newTitle) {
		// statusText is kept even when the view is missing, so onSaveInstanceState can restore the
		// title.
		statusText = newTitle;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(newTitle);
		}
	}

	/**
	 * Change the text of the current time view.
	 * 
	 * @param newTime
	 *            The new text for the current time view.
	 */
	private void setCurrentTimeText(String newTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(newTime);
		}
	}

	/**
	 * Change the text of the total time view.
	 * 
	 * @param newTotal The new text for the total time view.
	 */
	private void setTotalTimeText(String newTotal) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(newTotal);
		}
	}

	/**
	 * Assigns the track that should be actively playing within the
	 * current playlist and invokes the audio player service to play it.
	 * 
	 * @param index The 0-based offset of the track from the beginning
	 * of the list to be played.
	 */
	private void playTrack(int index) {
		// Set the active track in the playlist.
		if (playlist != null) {
			// The index is set even when no service is bound yet.
			playlist.setCurrentIndex(index);
		}

		// Get the track from the list adapter.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Playback starts only when the adapter has an item at this index and the service is
		// connected.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			// Create the service intent to begin playback.
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", index);

			// Start to play the track.
			startService(serviceIntent);

			// Reset the title view so it gets looked up again.
			titleView = null;

			// Bind to the audio player if it isn't bound, update the UI otherwise.
			if (!serviceBound) {
				// Binds with the play intent when not bound, and onServiceConnected then updates
				// the UI.
				serviceBindPending = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Returns the display text for a ringtone type.
	 * 
	 * @param ringtoneType The ringtone manager type.
	 * @return The localized display text for the type.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String result;
		// Accepts only the three RingtoneManager types, and anything else throws
		// IllegalArgumentException.
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return result;
	}

	/**
	 * Set a track as the ringtone, notification sound, or alarm sound.
	 * 
	 * @param index The 0-based index of the item to set in the playlist.
	 * @param ringtoneType The type of ringtone to set it as.
	 */
	private void setAsSound(int index, int ringtoneType) {
		// Requires mounted external storage, and live streams are refused.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				// Get the audio file and set the ringtone.
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(Audio218247.this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						// hasNoGsmPhone() is true when the device reports any phone type or no
						// telephony manager exists. The ringtone type is set only in that case,
						// while notification and alarm sounds always pass.
						if (hasNoGsmPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(serviceIntent);
						} else {
							Toast.makeText(Audio218247.this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
 				} else {
					Toast.makeText(Audio218247.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio218247.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio218247.this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Set the colors of the player controls.
	 * 
	 * @param newColor The new color to use, or -1 for the toolbar theme color.
	 */
	private void applyThemeColors(int newColor) {
		// -1 means use the toolbar theme. If that theme cannot be resolved, activeColor keeps its
		// previous value.
		if (newColor == -1) {
			// Get the toolbar theme.
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			
			// Set the active color.
			if (toolbarThemeId != 0) {
				this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		} else {
			activeColor = newColor;
		}

		// Set the inactive color.
		inactiveColor = activeColor;
		// The inactive color defaults to the active one. It is replaced by the theme's secondary
		// text color when a toolbar theme exists.
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
		}

		// Set the active player controls color.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the active pause color.
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		// Set the active current time color.
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the shuffle indicator color.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the repeat indicator color.
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the active total time color.
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Update the visible repeat mode indicator to match the passed in playlist setting. 
	 * 
	 * @param repeatMode The repeat mode to assign to the indicator.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			// ONE_TRACK has its own icon. ALL_TRACKS shares the OFF icon and differs only in the
			// active color.
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Update the repeat mode setting for the current playlist, and update any
	 * running player service as well. 
	 * 
	 * @param repeatMode The repeat mode to assign to the playlist.
	 * @param message Informational message to show the user.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// Change the setting in the service.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// Change the setting in the activity's playlist.
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Update the visible status indicator.
		updateRepeatIndicator(repeatMode);
	
		// Save the new setting.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", Context.MODE_PRIVATE);
		// commit() writes synchronously, and getRepeatMode reads this key on every call.
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Display a toast message to tell the user the repeat mode has changed
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Turns the shuffle mode indicator on or off.
	 * 
	 * @param shuffleMode The new shuffle mode.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			// In SHUFFLE only the color changes. The drawable is set in the other branch.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			} else {
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Update the shuffle mode for the current playlist and the service playlist.
	 *
	 * @param newMode The new shuffle mode.
	 * @param message Informational message to show the user.
	 */
	private void setPlaylistMode(ShuffleMode newMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;

			// Reshuffle if we are going into shuffle mode.
			if (newMode == ShuffleMode.SHUFFLE) {
				// Entering shuffle reorders the list every time, even when it was already
				// shuffled.
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		// When the service list shares items with the local one, only the local shuffle above
		// runs.
		if (servicePlaylist != null) {
			// Set the same shuffle setting on the audio service playlist as we use locally.
			servicePlaylist.shuffleMode = newMode;

			// Reshuffle the service playlist unless it shares its items with the local one.
			if (newMode == ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(newMode);

		// Save the new setting.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		// Display a toast message to tell the user the shuffle mode has changed.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Create a status text that states the listener is listening to the passed
	 * in item.
	 * 
	 * @param item The item the listener is listening to.
	 */
	private String buildListeningText(AudioItem item) {
		// Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)", followed by a space
		// and the uri when it is sharable. Without a title only the uri is used, or empty text.
		// A non-empty result is wrapped in listening_to; empty text gives an empty result.
		String itemText = "";
		if (item != null) {
			itemText = item.title;
			if (itemText != null && itemText.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasYear = (year != null && year.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);

				if (hasYear || hasAlbum || hasArtist) {
					itemText += " (";

					if (hasArtist) {
						itemText += artist;
						if (hasAlbum) {
							itemText += ", " + album;
						}
						if (hasYear) {
							itemText += ", " + year;
						}
					} else if (hasAlbum) {
						itemText += album;
						if (hasYear) {
							itemText += ", " + year;
						}
					} else if (hasYear) {
						itemText += year;
					}

					itemText += ")";
				}

				if (item.showsUri()) {
					if (itemText.length() > 0) {
						itemText += " ";
					}
					itemText += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				itemText = item.uri;
			} else {
				itemText = "";
			}
		}

		return itemText.length() > 0 ? getString(R.string.listening_to, itemText) : "";
	}

	/**
	 * Assigns the current playlist to the list adapter, restores the list
	 * position and plays the first track if a refresh is pending.
	 */
	private void updateAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218247));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restores the scroll position written by saveListState.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int pos = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(pos);
				}
			}

			// If a refresh is pending, play from the top of the list when the
			// service is stopped, or paused on another playlist, then turn the
			// refresh flag off.
			if (refreshPending && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// playlistChanged is true when the service holds this same playlist. Track 0 plays
				// when the service is stopped, or when it is paused on another list.
				boolean playlistChanged = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !playlistChanged)) {
					playTrack(0);
				}

				// Make sure refresh is no longer pending.
				refreshPending = false;
			}
		}
	}

	/**
	 * Saves the current list position and player state to the preferences.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			// -1, meaning no fully visible row, is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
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
	 * Loads the saved repeat mode.
	 *  
	 * @return The saved repeat mode.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode result = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// With no stored value the default is OFF, so result is null only when prefs is null.
			// An unknown stored name makes valueOf throw.
			result = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = RepeatMode.OFF;
			}
		}

		return result;
	}

	/**
	 * Loads the saved shuffle mode.
	 *  
	 * @return The saved shuffle mode.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode result = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
 				// Same rule as getRepeatMode: the default is SEQUENTIAL, and an unknown stored
 				// name throws.
 				result = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
 		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Starts the playlist manager to expand the playlist.
	 */
	private void expandPlaylist() {
		// Start the service that expands the playlist.
		Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218247.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio218247_PlaylistManager.class);

		// The manager receives a playlist built here without tracks, carrying the name and modes.
		// The arrays that fill it travel as intent extras.
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.id = "Audio218247/playlist_696617_540217_218247";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = Audio218247.this.getClass().getName();
		Audio218247_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218247_track_files);
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218247_track_titles);
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218247_track_descriptions);
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218247_track_types);
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218247_playlist.json");

		// The manager is asked to save once expansion is done, so no separate save follows a
		// PLAYLIST_EXPANDED broadcast.
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Starts the playlist manager to load the saved playlist.
	 *
	 * @param minMillisSinceSave The maximum age of the saved playlist in milliseconds.
	 */
	private void loadPlaylist(long minMillisSinceSave) {
		// Start the service that loads the playlist.
		Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218247.PlaylistManager.action.LOAD",
				null, this, Audio218247_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218247_playlist.json");
		// The argument is sent as the maximum age. onCreate passes 0 or 86,400,000 ms.
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", minMillisSinceSave);
		startService(intent);
	}

	/**
	 * Clears the current track info task and shows the track info dialog
	 * on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
		// Cleared at once, before the dialog work is posted to the main thread.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		// Do main thread processing.
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
		
				@Override
				public void run() {
					// Dismiss the progress dialog.
					removeDialog(3);
		
					// A null or empty result shows only the item title, with no stream section.
					if (result == null || result == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// Build the track title from the main title and the stream title.
						String newline = System.getProperty("line.separator");
						// The stream song title follows the item title after a blank line: "T",
						// newline, newline, "S". The stream section has five lines: online or
						// offline (status != 0 means online), current and unique listeners, peak,
						// max, and bitrate.
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Format the stream status.
						trackInfoShoutcast = ((result.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
								// Line 2
								+ newline
								+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
								// Line 3
								+ newline
								+ getString(R.string.metadata_peak_listeners, result.peakListeners)
								// Line 4
								+ newline
								+ getString(R.string.metadata_max_listeners, result.maxListeners)
								// Line 5
								+ newline
								+ getString(R.string.metadata_bitrate, result.bitrate);
					}

					// Clear the unused text fields.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					// Get the item description.
					trackInfoDescription = item.description;

					// Reset the old scroll position.
					trackInfoScrollY = 0;

					// Set a flag indicating to the activity that
					// the dialog should be saved and restored.
					showingTrackInfo = true;

					// Start the dialog.
					showDialog(2);

					// The result of this check is not used.
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The track-info helpers end the lookup as showTrackInfo does: the task and pending item are
	 * cleared, so onSaveInstanceState stops saving an item to look up again.
	 */
	void clearTrackInfoLookup() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * New track info is shown from its start, as showTrackInfo does.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * The track info dialog is made afresh by the showDialog that follows.
	 */
	void removeTrackInfoDialog() {
		removeDialog(2);
	}

	/**
	 * Does a very simple check to see if the URL string is different from
	 * the last stored URL string.
	 * 
	 * @param url The URL to check.
	 * 
	 * @return True if the URL string is new, false otherwise.
	 */
	private boolean isNewHtml(String url) {
		// A null url is never new.
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Dialog 2 shows the track info. Dialog 3 is the progress dialog shown while the info is
		// fetched.
		switch(id) {
			// Display the track dialog.
			case 2 :
				// Inflate the content layout.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				// Build the dialog to display.
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Either closing path clears showingTrackInfo, so the dialog is not
						// restored.
						showingTrackInfo = false;
					}
					
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
					
				});

				dialog = builder.create();
				break;

			// Progress dialog shown while getting the track info.
			case 3 :
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the lookup and forgets the
						// pending track.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
			
							pendingTrackInfoItem = null;
			
							removeDialog(3);
						}
					}
				});
				break;

			default :
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch(id) {
			// Process the track info dialog extra data.
			case 2 :
				// Each section is shown only when its text is non-empty. Heading, divider and text
				// are toggled together.
				if (showingTrackInfo && trackInfoView != null) {
					// Set the title text.
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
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

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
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

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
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

					// Set the shoutcast data or make sure the fields aren't visible.
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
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

					// Set the description data or make sure the fields aren't visible.
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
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

							// Get the scroll view and set its scroll position.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the saved offset is applied after the dialog content
								// is laid out.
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
			
			case 3:
				// Starts the lookup that fits the track: stream status for live streams, and
				// embedded metadata from an asset or a file otherwise.
				if (pendingTrackInfoItem != null) {
					final AudioItem item = pendingTrackInfoItem;
					if (item.type.isLiveStream()) {
						// A uri equal to lastBadHtml skips the network lookup and shows the dialog
						// without stream data.
						if (isNewHtml(item.uri)) {
							pendingTrackInfoItem = item;
							ItemCallbacks.LoadListener streamListener = new Audio218247StreamInfoListener(this, item);

							// Get the stream info in the background.
							ShoutcastInfoTask task = new ShoutcastInfoTask(streamListener);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							// Show the track info without stream data.
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						pendingTrackInfoItem = item;
						
						TrackInfoCallback listener = new Audio218247TagsListener(this, item);
						
						if (item.isAsset()) {
							// Read the info from the asset file.
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								// Asset tracks sit under playlist.folder when it is set. Folder
								// "a" and uri "b.mp3" open "a/b.mp3".
								String uri = playlist != null && playlist.folder != null && !"".equals(playlist.folder) ? playlist.folder + "/" + item.uri : item.uri;
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
							} catch (IOException e) {
								// An asset that cannot be opened clears the pending lookup and
								// closes the progress dialog without showing info.
								e.printStackTrace();

								trackInfoTask = null;
								pendingTrackInfoItem = null;
					
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
							
										@Override
										public void run() {
											// Dismiss the progress dialog.
											removeDialog(3);
										}
									});
								}
							}
						} else {
							// Read the file metadata in the background.
							FileMetadataTask task = new FileMetadataTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					// With nothing pending, only the progress dialog is closed.
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
				
							@Override
							public void run() {
								// Dismiss the progress dialog.
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		// Every entry uses trackIndex as its item id, and onContextItemSelected reads it back from
		// getItemId.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				
				// Add the details menu option.
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
				
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// If the ringtone menu should be displayed, add it.
			if (ringtoneMenuEnabled && hasNoGsmPhone()) {
				// Same rule as in setAsSound: the ringtone entry is offered only when
				// hasNoGsmPhone() is true.
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			// If the notification sound menu should be displayed, add it.
			if (notificationMenuEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			// If the alarm sound menu should be displayed, add it.
			if (alarmMenuEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			// If the share menu should be displayed, add it.
			if (shareMenuEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218247.PlaylistManager.action.SAVE",
				null, this, Audio218247_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218247_playlist.json");

		// The playlist goes to the manager's static slot before the save request starts.
		Audio218247_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void requestStoragePermission(int ringtoneType, int trackIndex) {
		// Remember what audio track and ringtone type is pending.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		// The request code is the request type 1–3, which onRequestPermissionsResult maps back to
		// a RingtoneManager type.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio218247.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain the request before asking for the permission.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE :
								// pendingRingtoneType equals ringtoneType here, so the same 1–3
								// request code is used as in the direct request.
								ActivityCompat.requestPermissions(Audio218247.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);

								break;

							case DialogInterface.BUTTON_NEGATIVE :
							default :
								// Reset the pending flag.
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// Request permission without explanation.
				ActivityCompat.requestPermissions(Audio218247.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// Map the request type to the ringtone manager type.
			switch (ringtoneType) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Reset the pending flag.
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the user to allow this app to modify the system settings.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		// Remember what audio track and ringtone type is pending.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE : {
						// Open the system settings screen for this app.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the system screen for this package. The outcome returns to
						// onActivityResult with request code 50.
						intent.setData(Uri.parse("package:com.mivorio.dev540217.app696617"));
						startActivityForResult(intent, 50);
						break;
					}
	
					case DialogInterface.BUTTON_NEGATIVE :
					default :
						// Reset the pending flag.
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);

		// Show the permission request dialog.
		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Returns true if the device has phone hardware.
	 * 
	 * @return True if the device has a phone of any type or the telephony
	 * manager is unavailable, false otherwise.
	 */
	private boolean hasNoGsmPhone() {
		// Defaults to true when no telephony manager is available.
		boolean result = true;

		// Get a handle to the main telephone manager object.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
		if (manager != null) {
			result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	/**
	 * Returns a boolean indicating whether the app can currently modify the system settings.
	 * 
	 * @return True if the system settings can be modified, false if they cannot be modified.
	 */
	private boolean canWriteSettings() {
		boolean result;
		// Before API 23 writing settings needs no runtime grant, so it counts as allowed.
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
	
		return result;
	}

	/**
	 * Displays a message in a reused toast.
	 * 
	 * @param message The message to display to the user.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// A single toast is created once and reused for every message.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int alternateColor, int textColor) {
		// -1 leaves the controls' background unchanged. The text color is applied either way, with
		// -1 meaning the theme color.
		if (alternateColor != -1) {
			toolbarColor = alternateColor;
			LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
			if (playerControls != null) {
				playerControls.setBackgroundColor(toolbarColor);
			}
		}
	
		applyThemeColors(textColor);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1–3 come from requestStoragePermission. The track comes from
		// pendingTrackIndex, since the result carries no track.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset the pending flag.
		pendingRingtoneType = -1;
		// Pending state is cleared after every result, granted or not, including codes handled by
		// the superclass.
		pendingTrackIndex = -1;
	}

}
