/*
 * Shows a fixed list of audio tracks with play, pause, previous and next controls, a seek bar and
 * shuffle and repeat indicators, and drives playback through a bound AudioService instead of
 * playing audio itself. onStart binds the playback service and registers three broadcast
 * receivers, and onStop undoes both. The playlist is built straight from resource arrays, or, when
 * it is expandable, comes from Audio218214_PlaylistManager through load and expand intents whose
 * results reach PlaylistManagerReceiver and are pushed into the service. Shuffle and repeat modes
 * are kept in shared preferences and reread wherever the current mode is needed. Track info, sound
 * setting, sharing and cache actions start from a per-track context menu, and permission steps and
 * dialogs 2 and 3 carry pending state between callbacks.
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
 * Serves as the click listener of its own control buttons and as the track click and context menu
 * listener of the PlaylistAdapter that refreshPlaylistView creates.
 */
public class Audio218214 extends MivorioActivity implements View.OnClickListener, 
	PlaylistAdapter.TrackClickListener,
	PlaylistAdapter.OnTrackContextMenuListener
{
	private static boolean sFirstLaunch = true;
	/**
	 * Static, so every instance shares it; only isParentReachable consults it.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

	/**
	 * Set by onToolbarSwatchReady and used as the background colour of the music controls bar.
	 */
	private int toolbarSwatch;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
	 * instance state so onCreate can restore the title, and it is compared with the no_track
	 * string before the title is cleared.
	 */
	private String statusText;
	/**
	 * Assigned in onServiceConnected and set to null in onDestroy; onServiceDisconnected only
	 * clears serviceBound, so most methods guard on this field being non-null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * Null until cacheConnection connects. Several context menu actions fall back to sending an
	 * intent to AudioCacheService while it is null.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Each receiver field is non-null only while its receiver is registered, from onStart until
	 * onStop.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheStatusTask cacheStatusTask;
	/**
	 * Inflated for dialog 2 in onCreateDialog and read by onPrepareDialog and onSaveInstanceState;
	 * null until that dialog has been created.
	 */
	private View trackInfoView;

	// stream metadata handling
	int trackInfoScrollY;
	/**
	 * The trackInfo fields are filled by populateTrackInfo or by the metadata callback in
	 * onPrepareDialog and shown by onPrepareDialog for dialog 2. All of them are saved in
	 * onSaveInstanceState so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up. It is saved as a parcelable,
	 * so onCreate can tell a fetch was under way.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running info fetch; cancelled when dialog 3 is cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last stream whose info fetch failed with code -1 or -3. isNewBadHtml compares
	 * against it so the same stream then gets empty info instead of a new fetch. Being volatile, a
	 * write from another thread becomes visible to the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track arrays need expanding by the playlist manager. It decides whether onStop
	 * saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * While true, the next service connection or playlist refresh plays track 0 and then clears
	 * it.
	 */
	private boolean refreshOnResume;
	/**
	 * Set when a configuration change retains state and reset in onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item whose expanded action view shows progress. It is null until the options
	 * menu is built, and it stays null when needRefreshAction is false.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress made before the menu existed, so
	 * onCreateOptionsMenu can honour it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be shown. The OK button and cancelling the dialog clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PendingCacheTask pendingLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to ResourceUtils.getAppName to build the fallback share text.
	 */
	int defaultIconRes = -1;
	/**
	 * Pending sound request, kept across permission prompts: 1 ringtone, 2 notification, 3 alarm,
	 * matching the context menu groups and the permission request codes, or -1 for none.
	 * pendingTrackIndex holds its playlist index.
	 */
	private int pendingRingtoneRequest = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playbackType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colours are replaced by applyToolbarColors during onCreate, before any indicator is
	 * tinted.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceBinding is set before bindService is called, so onStart does not bind again while a
	 * connection is pending. onStop unbinds if either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate both the context menu entries and the handlers in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareTrackEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on every blink tick, so the current time shows on one tick and hides on the next.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from task
	 * callbacks run on that thread, where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read once in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Receives the local AudioService and reconciles its playlist with this activity's playlist.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is a ServiceBinder whose serviceRef points at the service object itself,
			// so this works only for an in-process bind.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			// Resumes the paused blink when the activity reattaches to a service that is paused on
			// this playlist.
			if (audioService.getPlayerState() == AudioService.PlayerState.Paused && isPlayingThisPlaylist())
				startBlinking();

			if (playlist != null && audioService != null)
			{
				Playlist svcPlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty copy of the same playlist, its instance
				// is adopted so the list shows the service's current index and state. If its
				// playlist is empty or missing, ours is handed over. A non-empty but different
				// playlist is left in place.
				if (svcPlaylist != null && svcPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(svcPlaylist))
					{
						playlist = svcPlaylist;
						// Setting startIndex to 0 and turning auto start off keeps the bind itself
						// from starting playback.
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(svcPlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// A pending refreshOnResume plays the first track once the service is known.
				if (refreshOnResume)
				{
					playTrackAt(0);
					refreshOnResume = false;
				}
			}

			// Reads the saved modes from preferences and tints the shuffle and repeat indicators.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Receives the AudioCacheService; it is used for download, delete and cache state actions and
	 * by CacheStatusTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// now that it's bound, request items
			audioCacheService.requestCache("Audio218214_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// A disconnect also drops the pending loader.
			pendingLoader = null;
		}
	};

	// blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Nothing happens until the current time view has been looked up. stopBlinking makes
			// the view visible again.
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and the current time once a second and reposts itself only while the
	 * service is playing, so it stops once playback stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means none is known; the bar clamps -1 to its minimum and
					// the time shows 0:00.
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
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". A URL item then
	 * gets " " plus its location. An item without a title uses its location, and null gives "".
	 * The text is passed through the listening_to string, and an empty text gives "".
	 */
	private String describeTrack(AudioItem audioItem) {
		String text;
		if (audioItem != null)
		{
			text = audioItem.title;
			if (text != null && text.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Details are joined in artist, album, year order with ", " between those present.
				// For example, with no artist, album "B" and year "2001" the result is "Song (B,
				// 2001)".
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = text + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasYear)
							details = details + ", " + year;
					}
					else if (hasAlbum)
					{
						details = details + album;
						if (hasYear)
							details = details + ", " + year;
					}
					else if (hasYear)
					{
						details = details + year;
					}
					text = details + ")";
				}
				if (audioItem.showsUri())
				{
					if (text.length() > 0)
						text = text + " ";
					text = text + audioItem.uri;
				}
			}
			else
			{
				String location = audioItem.uri;
				if (location != null && location.length() > 0)
					text = audioItem.uri;
				else
					text = "";
			}
		}
		else
		{
			text = "";
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Stores the request and the track so the permission callbacks can resume it. It then asks for
	 * storage write permission, first showing the rationale dialog when the system says one is
	 * due. If permission is already granted, the sound is set at once. requestCode is both the
	 * permission request code and the sound kind (1, 2 or 3), which onRequestPermissionsResult
	 * maps back.
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex) {
		final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";

		pendingRingtoneRequest = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
							switch (whichButton)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The pending code is used as the request code so
									// onRequestPermissionsResult knows which sound type to set.
									ActivityCompat.requestPermissions(Audio218214.this, new String[]{permission},
											pendingRingtoneRequest);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Declining clears the pending request so no later callback
									// acts on it.
									pendingRingtoneRequest = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRingtoneRequest = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
			}
		}
		else
		{
			// Maps the 1 to 3 code to the RingtoneManager type that setRingtoneFromTrack expects.
			switch (requestCode)
			{
				case 1:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// The request is finished here, so the pending state is cleared.
			pendingRingtoneRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	// Create an intent to start the playlist loader service. 
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218214.PlaylistManager.action.LOAD", null,
				this, Audio218214_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218214_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The comparison with TrackInfo2.empty() is by reference. Only the exact instance returned by
	 * empty() is treated as having no stream info. With a stream title the result reads item
	 * title, blank line, stream title, as in "Radio\n\nSong". online 0 shows offline and any
	 * other value shows online.
	 */
	private void populateTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
		if (trackInfo != null && trackInfo != TrackInfo2.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			if (trackInfo.getSongTitle().length() > 0)
				trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
			else
				trackInfoTitle = item.title;

			// Builds five lines: online status, current and unique listeners, peak listeners,
			// maximum listeners and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(trackInfo.online != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Stream info carries no artist, album or year, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called by the stream info listener. The handler post moves the dialog work onto the main
	 * thread, where progress dialog 3 is removed and info dialog 2 is shown with scrolling reset.
	 * The fetch fields are cleared first, so onSaveInstanceState no longer records a pending
	 * fetch.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo2 streamInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					populateTrackInfo(audioItem, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * New track info is shown from its start, as showTrackInfo does.
	 */
	void updateTrackInfoDisplay() {
		trackInfoScrollY = 0;
	}

	/**
	 * Indicates the mode by tint: SHUFFLE uses primaryColor and keeps whatever drawable the button
	 * shows, and any other mode resets the drawable and uses accentColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to this playlist and to the service's playlist, updates the indicator and
	 * saves the mode name under PLAYLIST_MODE, which loadShuffleMode reads back. The toast appears
	 * only for a non-empty message, so the options menu passes null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist svcTracks;
		if (audioService != null)
			svcTracks = audioService.getPlaylist();
		else
			svcTracks = null;
		if (svcTracks != null)
		{
			svcTracks.shuffleMode = mode;
			// The service list is shuffled only when its order differs from ours. When both fields
			// refer to the same object, as after onServiceConnected adopts the service list, the
			// list is not shuffled a second time.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !svcTracks.hasSameOrder(playlist) : true))
				svcTracks.shuffle();
		}

		updateShuffleIndicator(mode);

		SharedPreferences savedSettings = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity",
				Context.MODE_PRIVATE);
		if (savedSettings != null) {
			SharedPreferences.Editor editor = savedSettings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the next loadShuffleMode sees the new mode.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * ONE_TRACK uses the repeat-one icon and every other mode the plain repeat icon. The active
	 * modes are tinted primaryColor and OFF is tinted accentColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service and on this playlist, updates the indicator and saves the name
	 * under REPEAT_MODE for loadRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences savedSettings = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity",
				Context.MODE_PRIVATE);
		if (savedSettings != null) {
			SharedPreferences.Editor editor = savedSettings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Both buttons share clickListener, which tells them apart by whichButton. cancelListener
	 * covers dismissal by back or by touching outside the dialog.
	 */
	private void showPermissionDialog(String text, 
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.app.AlertDialog.Builder(this)
			.setMessage(text)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Pause shows only while playing and while the service holds this playlist; otherwise play
	 * shows. The button views are looked up lazily and cached.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		if (isPlaying && isPlayingThisPlaylist())
		{
			if (playButton == null)
				playButton = (ImageButton) findViewById(R.id.play);
			if (playButton != null)
				playButton.setVisibility(View.GONE);

			if (pauseButton == null)
				pauseButton = (ImageButton) findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setVisibility(View.VISIBLE);
		}
		else
		{
			if (playButton == null)
				playButton = (ImageButton) findViewById(R.id.play);
			if (playButton != null)
				playButton.setVisibility(View.VISIBLE);

			if (pauseButton == null)
				pauseButton = (ImageButton) findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty and a file exists at the
	 * path the service maps that uri to.
	 */
	private boolean hasCachedFile(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * True for any non-null uri other than the last failed one, so a null uri gives false.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * ringtoneType here is the 1 to 3 request code, not a RingtoneManager constant. The positive
	 * button opens the system write settings screen for this package with request code 50, and
	 * onActivityResult continues the request from there.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		pendingRingtoneRequest = ringtoneType;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int whichButton) {
					switch (whichButton)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev540217.app696617"));
							startActivityForResult(intent, 50);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneRequest = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRingtoneRequest = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	// replace the audio service playlist, keeping the current track where possible
	private void applyPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null)
		{
			Playlist activeList = audioService.getPlaylist();
			if (activeList != null)
			{
				Playlist.checkState();
				// When the service's playlist is a different object from ours and is not the same
				// logical playlist as the new one, the method returns and leaves the service's
				// playlist as it was.
				if (!activeList.equals(playlist))
				{
					if (!activeList.isSamePlaylist(newPlaylist))
						return;

					int currentIndex = activeList.getCurrentIndex();
					// The service list's index is used only if the item at it matches the
					// service's current item. Otherwise the current item is looked up in the new
					// list, first as an item and then by uri.
					if (currentIndex == -1 || !AudioItem.isSameTrack(activeList.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
						{
							currentIndex = newPlaylist.indexOf(currentTrack);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
						}
						else
							currentIndex = -1;
					}
					// An index of -1 or one out of range keeps the new playlist's own index.
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				// Copies the player state over so the list can show the track as playing or
				// paused.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0)
		{
			// reuse a single toast so rapid taps don't queue several of them
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * textColor -1 means none was supplied. The primary colour then comes from the primary text
	 * colour of the toolbar theme, if the toolbar_theme attribute resolves. The accent is that
	 * theme's secondary text colour derived from the primary colour, or the primary colour itself
	 * when there is no theme. The transport buttons, title and times take the primary colour, and
	 * the shuffle and repeat indicators take the accent.
	 */
	private void applyToolbarColors(int textColor) {
		if (textColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		}
		else
		{
			primaryColor = textColor;
		}
		accentColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(primaryColor);
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid, that the item is not a live stream, and that a ringtone is not requested on a device
	 * without telephony. Each failure shows its own toast. When all checks pass,
	 * SetRingtoneService receives the item, the playlist folder and the type and does the work.
	 */
	private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) 
		{
			if (playlist != null)
			{
				AudioItem audioItem;
				if (playlist.isValidIndex(trackIndex))
					audioItem = playlist.getItem(trackIndex);
				else
					audioItem = null;

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(
							R.string.unable_to_set_live_stream, 
							getRingtoneTypeName(ringtoneType))
							, Toast.LENGTH_LONG).show();
					}
					else if (!isCdmaPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi
							, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
		else
		{
			// external storage is not mounted
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
					getRingtoneTypeName(ringtoneType))
					, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String value) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(value);
	}

	/**
	 * Sets the playlist's current index, hands the whole playlist to the service and sends the
	 * play action with TRACK_INDEX. The adapter lookup only confirms that the row exists. Nothing
	 * happens while the service is unknown.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
			audioItem = (AudioItem) adapter.getItem(trackIndex);
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes the next updateSeekBar fetch the now playing
			// text from the service.
			trackTitleView = null;
			// If the service is not bound yet, binding with the same intent lets
			// onServiceConnected refresh the UI. Otherwise the seek bar is refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else
				updateSeekBar();
		}
	}

	private void setCurrentTimeText(String value) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(value);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types have a name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String name;

		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return name;
	}

	private void setTrackTitle(String value) {
		statusText = value;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(value);
	}

	// Create an intent to expand the current playlist, and send it to the playlist manager service.
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218214.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Audio218214_PlaylistManager.class);
		// The skeleton playlist reaches the manager through the static setCurrentPlaylist, not
		// through the intent; the intent carries only resource ids of the track arrays.
		// PlaylistManagerReceiver reads the expanded result back with getCurrentPlaylist when
		// PLAYLIST_EXPANDED arrives.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio218214/playlist_696617_540217_218214";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = getClass().getName();
		Audio218214_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio218214_track_files);
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio218214_track_titles);
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio218214_track_descriptions);
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio218214_track_types);
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218214_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshAction();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist. It then scrolls
	 * to the listIndex saved by savePlaybackState, or to 0 when none is saved.
	 */
	void refreshPlaylistView() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218214));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences savedSettings = getPreferences(Context.MODE_PRIVATE);
		if (savedSettings != null) {
			int index = savedSettings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		if (refreshOnResume && playlist != null && audioService != null)
		{
			boolean isAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			// A pending refreshOnResume plays the first track if the service is stopped, or if it
			// is paused on another playlist. It is cleared either way.
			if (audioService.isStopped() || (audioService.isPaused() && !isAudioServicePlaylist))
				playTrackAt(0);
			refreshOnResume = false;
		}
	}

	/**
	 * Reads the name that setRepeatMode saved under REPEAT_MODE, defaulting to OFF when nothing
	 * has been saved.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity",
			Context.MODE_PRIVATE);

		if (preferences != null)
			repeatMode = Playlist.RepeatMode.valueOf(
				preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		if (repeatMode == null)
		{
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
	 * Reads the name that setShuffleMode saved under PLAYLIST_MODE, defaulting to SEQUENTIAL when
	 * nothing has been saved.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity",
			Context.MODE_PRIVATE);

		if (preferences != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(
				preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	// save the list position and playback state so we can return to it
	private void savePlaybackState() {
		if (layoutManager != null)
		{
			// Uses the first fully visible row, or 0 when there is none, as with an empty list.
			int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollIndex == RecyclerView.NO_POSITION)
				scrollIndex = 0;
			SharedPreferences savedSettings = getPreferences(Context.MODE_PRIVATE);
			if (savedSettings != null) {
				SharedPreferences.Editor editor = savedSettings.edit();
				if (editor != null) {
					editor.putInt("listIndex", scrollIndex);
					if (playlist != null)
					{
						// Saves the player state and current index next to the scroll row;
						// refreshPlaylistView reads listIndex back.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// find out if this playlist is the one loaded in the audio service
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API level 23 no runtime grant exists for changing system settings, so the answer is
	 * true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Also forces the time visible, so a stop during a hidden blink phase doesn't leave it hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// true unless the device has no telephony
	private boolean isCdmaPhone()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// this is called after we inflate the action bar
	private void showRefreshAction() {
		// If the menu isn't built yet, the request is deferred through startProgressWhenReady, and
		// onCreateOptionsMenu calls back here once refreshMenuItem is set.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.expandActionView();
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the deferred flag, so a later menu build does not show progress that is no
	 * longer wanted.
	 */
	void hideRefreshAction() {
		if (refreshMenuItem != null)
			refreshMenuItem.collapseActionView();
		startProgressWhenReady = false;
	}

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Looks the seek bar up on every call because onStop drops it. The bar is enabled only while
	 * the service holds this playlist. Its maximum is the track duration, progress and both time
	 * texts come from the service, and progressUpdater starts when the service is playing. -1 from
	 * the service shows as 0:00.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// the service may already be playing when we return to the activity
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Installed on every call, replacing the previous listener. Only user drags seek,
				// and only while this playlist is playing.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});

				updatePlayButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Hands the playlist to the manager through the static setCurrentPlaylist and sends SAVE for
	 * Audio218214_playlist.json. The PLAYLIST_SAVED broadcast that follows triggers nothing in the
	 * receiver.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218214.PlaylistManager.action.SAVE", null, 
				this, Audio218214_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218214_playlist.json");
		Audio218214_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * The indicators follow the saved preferences, not the playlist fields.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	// respond to a tap by playing the track
	@Override
	public final void onTrackClick(int trackIndex) {
		// Negative indexes, such as -1 for a row no longer in the adapter, are ignored.
		if (trackIndex >= 0) {
			playTrackAt(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int menuItemIndex) {
		if (playlist != null && playlist.isValidIndex(menuItemIndex))
		{
			AudioItem audioItem = playlist.getItem(menuItemIndex);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, menuItemIndex, 
						0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isCdmaPhone())
				menu.add(1, menuItemIndex, 
						0, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(2, menuItemIndex, 
						0, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(3, menuItemIndex, 
						0, R.string.audio_context_menu_alarm_sound);

			if (shareTrackEnabled)
				menu.add(4, menuItemIndex, 
						0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio218214_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Request 50 comes back from the write settings screen. If the app may now write settings
		// and a request is still pending, the request continues with the storage permission step;
		// otherwise it is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRingtoneRequest != -1 && pendingTrackIndex != -1)
					requestRingtonePermission(pendingRingtoneRequest, pendingTrackIndex);
			}
			else
			{
				pendingRingtoneRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Play hands the playlist to the service and plays its current index, or 0 without a
		// playlist. Previous and next go to the service when it holds this playlist; otherwise
		// they only move the local index and redraw the list. Shuffle toggles between its two
		// modes and repeat cycles through its three.
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (viewId == R.id.stop) {
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (viewId == R.id.prev) {
				// isPlayingThisPlaylist being true guarantees audioService is non-null for the
				// intent.
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.indicator_shuffle) {
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, reading the current mode
				// from preferences.
				Playlist.RepeatMode mode = loadRepeatMode();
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
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;

		int menuItemIndex = item.getItemId();
		if (menuItemIndex != -1) {
			switch (item.getGroupId()) {
				// Groups 1 to 3 go straight to the storage permission step when the app can write
				// settings, and otherwise ask for that first. The same 1 to 3 code is carried
				// through every step.
				case 1:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(1, menuItemIndex);
							break;
						}
						requestWriteSettingsPermission(1, menuItemIndex);
					}
					break;
				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(2, menuItemIndex);
							break;
						}
						requestWriteSettingsPermission(2, menuItemIndex);
					}
					break;
				case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(3, menuItemIndex);
							break;
						}
						requestWriteSettingsPermission(3, menuItemIndex);
					}
					break;
				// Shares the described track as plain text; an empty description falls back to a
				// line built from the app name.
				case 4:
					if (shareTrackEnabled)
					{
						Intent mailIntent;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(menuItemIndex);
							if (audioItem != null)
							{
								String trackInfo = describeTrack(audioItem);
								if (trackInfo.length() == 0)
									trackInfo = getString(R.string.listening_to, ResourceUtils.getAppName(this, defaultIconRes));

								mailIntent = new Intent(Intent.ACTION_SEND);
								mailIntent.setType("text/plain");
								mailIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								mailIntent = null;
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							mailIntent = null;
						}

						if (mailIntent != null)
							startActivity(mailIntent);
					}
					break;
				// Stores the item and shows progress dialog 3, and onPrepareDialog for that id
				// starts the fetch.
				case 6:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// Groups 11 and 12 differ only in the AUTOPLAY flag (true for 11) and the matching
				// last argument to download. Each uses the bound cache service when present and
				// otherwise a DOWNLOAD intent. Live streams and items that can't be downloaded are
				// skipped.
				case 11:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", null, 
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, false);
								break;
							}
							Intent intent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", null, 
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
				case 13:
					// Cancelling needs the bound service; there is no intent fallback.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null)
							audioCacheService.cancelDownload(audioItem.uri);
					}
					break;
				// Groups 14 and 15 both play the chosen track.
				case 14:
					playTrackAt(menuItemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(menuItemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause (16) and stop (17) act only when the chosen row is the current track of
				// the playlist the service holds.
				case 16:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean updateNeeded;
						// For the current track, playback seeks to 0 and the saved cache position
						// is reset. For any other track, only the saved position is reset, which
						// needs the cache service. The list is redrawn when something changed.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);

							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
							updateNeeded = true;
						}
						else if (audioCacheService != null)
						{
							// clear the saved position so a later play starts from the beginning
							audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
							updateNeeded = true;
						}
						else
						{
							updateNeeded = false;
						}

						if (updateNeeded)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				// Deletes the cached copy through the bound service, or through a DELETE intent
				// while it is not bound.
				case 19:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(audioItem.uri);
								break;
							}
							Intent intent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DELETE", null, 
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}

			handled = true;
		}
		else
			handled = super.onContextItemSelected(item);

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set the displayed toolbar title 
		setToolbarTitle(R.string.Audio218214_activity_title);

		// Inflates the music controls into the stub. With -1 (View.NO_ID) the inflated root keeps
		// its own id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) 
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);

			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows keep a fixed size, so adapter changes don't resize the RecyclerView.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean gettingTrackInfo;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was pending or a dialog that was showing both count as track info being
			// in use, which picks the age limit for the load below.
			gettingTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			// A permission prompt interrupted by recreation can still finish through
			// onActivityResult or onRequestPermissionsResult.
			pendingRingtoneRequest = savedInstanceState.getInt("PendingPermissionRequest", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingPermissionArg", -1);
		}
		else
		{
			gettingTrackInfo = false;
		}
		refreshOnResume = false;

		// a null playlist at this point usually means it is being loaded or expanded, and the
		// PlaylistManagerReceiver is waiting for a response from the playlist manager
		if (!Audio218214_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandable track arrays are loaded through the playlist manager and arrive later by
			// broadcast. Otherwise the playlist is built here from the four resource arrays, with
			// saved modes applied, and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio218214_track_types, R.array.Audio218214_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// reload right away while track info is shown, otherwise accept a playlist up to a day old
				startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio218214/playlist_696617_540217_218214";
				Playlist.PlaylistExpander tracks = builder.fromResources(this, R.array.Audio218214_track_files,
						R.array.Audio218214_track_titles, R.array.Audio218214_track_descriptions,
						R.array.Audio218214_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = loadShuffleMode();
				tracks.repeatMode = loadRepeatMode();
				tracks.className = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// After a fresh start the refresh flags are worked out again; after recreation the
			// restored values are kept.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = 
					Playlist.isExpandable(this, R.array.Audio218214_track_types, R.array.Audio218214_track_files);

			if (Audio218214_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 asks applyToolbarColors to take colours from the toolbar theme until
		// onToolbarSwatchReady supplies real ones.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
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
			if (startProgressWhenReady)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		if (blinkTimer != null)
			blinkTimer.stop();

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			case R.id.share:
			{
				String trackInfo = "";
				// show what is playing in the media player, if anything
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && 
							!trackTitle.equals(getString(R.string.no_track)))
						trackInfo = getString(R.string.listening_to, trackTitle);

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.showsUri())
					{
						if (trackInfo.length() > 0)
							trackInfo += " ";
						trackInfo += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					trackInfo = describeTrack(playlist.getCurrentItem());
				}

				if (trackInfo.length() == 0)
					trackInfo = getString(R.string.listening_to, ResourceUtils.getAppName(this, defaultIconRes));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;

			case R.id.refresh:
				// we are going to recreate this playlist, so save the position first
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// remember the list position
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// track info dialog
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the dialog has laid out its text.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					// A stream whose uri failed last time skips the network and shows empty stream
					// info at once.
					if (isNewBadHtml(audioItem.uri))
					{
						pendingTrackInfoItem = audioItem;
						ItemCallbacks.LoadListener streamCallback = new ItemCallbacks.LoadListener() {
							@Override
							public void onLoaded(TrackInfo2 streamInfo) {
								showTrackInfo(audioItem, streamInfo);
							}

							@Override
							public void onError(String url, int code) {
								// Only codes -1 and -3 keep the url in lastBadHtml, as
								// Audio218214LoadListener does.
								if (code == -1 || code == -3)
									lastBadHtml = url;
							}
						};
						ShoutcastInfoTask streamTask = new ShoutcastInfoTask(streamCallback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { audioItem.uri });
					}
					else
					{
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = audioItem;
					TrackInfoCallback metadataCallback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// A null info gives empty fields, and an empty title falls back to the
							// item's own title.
							String title = info != null ? info.title : "", album = info != null ? info.album : "";
							String artist = info != null ? info.artist : "", year = info != null ? info.year : "";
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
							trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = audioItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					if (audioItem.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
						trackInfoTask = assetTask;
						try {
							String location = audioItem.uri;
							String mediaFolder = playlist != null ? playlist.folder : null;
							// The playlist folder is prepended when set: folder "audio" and uri
							// "a.mp3" open "audio/a.mp3". A null or empty folder opens the uri as
							// given.
							String assetPath = mediaFolder != null && !"".equals(mediaFolder)
									? mediaFolder + "/" + location : location;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								// show what we know about the track without its metadata
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										populateTrackInfo(audioItem, TrackInfo2.empty());
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					}
					else
					{
						FileMetadataTask fileTask = new FileMetadataTask(metadataCallback);
						trackInfoTask = fileTask;
						fileTask.execute(new String[] { audioItem.uri });
					}
				}
			}
			else if (handler != null)
			{
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				MenuItem subitem = submenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subitem != null)
					subitem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null)
			{
				int menuItem;

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						menuItem = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						menuItem = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuItem = R.id.repeat_mode_all;
						break;

					default:
						menuItem = R.id.repeat_mode_off;
						break;
				}

				MenuItem subitem = submenu.findItem(menuItem);
				if (subitem != null)
					subitem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 set the matching sound for the stored track when the first result is a
		// grant; an empty result array means the request was cancelled. The pending request is
		// cleared for every code.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// update the playlist if it has gone stale
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio218214_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// reload the playlist if it is more than a day old
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; onPause resets the mark.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		// the refresh action state isn't saved with the other view states
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("PendingPermissionRequest", pendingRingtoneRequest);
		outState.putInt("PendingPermissionArg", pendingTrackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playbackType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action and player type 0 unless a bind is done or pending. Each
		// receiver is created and registered only once per start, and updateSeekBar then fills the
		// controls from any service already bound.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev540217.app696617.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			// create the receiver for updates from the AudioService
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev540217.app696617.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			// create the receiver for updates from the SetRingtoneService
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev540217.app696617.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			// create the receiver for updates from the playlist manager
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696617.Audio218214.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540217.app696617.Audio218214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540217.app696617.Audio218214.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540217.app696617.Audio218214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540217.app696617.Audio218214.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio218214_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Unbinds whenever a bind was requested, even one not yet connected, which matches the
		// bindService calls.
		if (serviceBound || serviceBinding)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

		// Cached views are dropped so updateSeekBar and setTrackTitle look them up again after the
		// next start.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 leaves the controls background unchanged, but the text colour is still
		// applied.
		if (swatchColor != -1)
		{
			toolbarSwatch = swatchColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(toolbarSwatch);
		}

		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives both outcomes of SetRingtoneService and takes no action on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// nothing to do
			}
			else if ("com.mivorio.dev540217.app696617.SetRingtoneService.ERROR".equals(action))
			{
				// nothing to do
			}
		}
	}

	/**
	 * For LOADED and EXPANDED, the manager's current playlist is adopted with the saved modes,
	 * pushed into the service and shown. LOADED also saves it and refreshes the seek bar and blink
	 * state. NOT_LOADED starts an expansion, and EXPANDED or an ERROR_EXPANDING status hides the
	 * refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean isAudioServicePlaylist = true;
			String action = intent.getAction();

			if ("com.mivorio.dev540217.app696617.Audio218214.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist is replaced: false when there is no service or
				// when it holds a different playlist, and true when it holds this one or none.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					isAudioServicePlaylist = false;

				Playlist.RepeatMode mode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist toLoad = Audio218214_PlaylistManager.getCurrentPlaylist();
				if (toLoad != null)
				{
					playlist = toLoad;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);

					refreshPlaylistView();
					updateModeIndicators();
					savePlaylist();

					// if the audio service was using this same playlist, apply the changes to
					// the service as well
					if (isAudioServicePlaylist)
					{
						// Reached only with a non-null service, since a null service makes
						// isAudioServicePlaylist false.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused)
						startBlinking();
				}
			}
			// if the playlist has not been loaded, expand it
			else if ("com.mivorio.dev540217.app696617.Audio218214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev540217.app696617.Audio218214.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					isAudioServicePlaylist = false;

				Playlist.RepeatMode mode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist toLoad = Audio218214_PlaylistManager.getCurrentPlaylist();
				if (toLoad != null)
				{
					playlist = toLoad;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);

					refreshPlaylistView();
					updateModeIndicators();

					// if the audio service was using this same playlist, apply the changes to
					// the service as well
					if (isAudioServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// clear the busy indicator
				hideRefreshAction();
			}
			else if ("com.mivorio.dev540217.app696617.Audio218214.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev540217.app696617.Audio218214.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// The status name is turned back into its enum value; only ERROR_EXPANDING
					// acts.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_EXPANDING:
							// clear the busy indicator
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Accepts any broadcast and does nothing.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) { }
	}

	/**
	 * Updates the controls from service broadcasts, ignoring all of them unless the service holds
	 * this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.STATE");
				intent.getIntExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
				// Preparing and Playing show pause and stop the blink, Stopped resets the bar and
				// the play button, and Paused shows play and starts the blink.
				switch (AudioService.PlayerState.valueOf(stateStr))
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayButtons(true);
						stopBlinking();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetSeekBar();
						updatePlayButtons(false);
						stopBlinking();

						// clear the track title if we can
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Playing:
						updateSeekBar();
						updatePlayButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// update the now playing indicator in the list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app696617.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.NOW_PLAYING_TEXT");
				if (trackTitle != null && trackTitle.length() != 0)
				{
					// clear the track title if playback has stopped
					if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						trackTitle = "";
				}
				else
				{
					// An empty or missing text shows no_track.
					trackTitle = getString(R.string.no_track);
				}

				setTrackTitle(trackTitle);
			}
			else if ("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev540217.app696617.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	// brings the cache states of the playlist items in line with the files and the player
	final class CacheStatusTask extends AsyncTask<Object, Void, Boolean>
	{
		Audio218214 activity;

		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean changed;
			// Without a playlist or a bound cache service nothing changes. Without the player
			// service, only the complete flags are checked against the files. With it, queued
			// items are also auto-downloaded, stale playing states are reset and the current item
			// gets the player state.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean cachingEnabled = CacheSettings.isCachingEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean isAudioServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() stands for the
					// current item, so no row matches it.
					AudioItem currentItem = isAudioServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int rowCount = activity.playlist.size();
					changed = false;
					for (int i = 0; i < rowCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);

							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// An item marked complete loses the mark when caching is off or
								// its file is gone.
								if (cacheItem.complete && !(cachingEnabled && activity.hasCachedFile(uri)))
								{
									activity.audioCacheService.setComplete(uri, false);
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
								{
									// Auto-download covers only queued items that can be
									// downloaded and are not live streams.
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.download(item.uri, false, false);
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!isAudioServicePlaylist || !isCurrentItem))
								{
									// Only the service's current item may stay PLAYING or
									// STREAMING; any other row is reset to STOPPED.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// mark the current item with the player state
							if (isAudioServicePlaylist && isCurrentItem)
							{
								// Playing gives STREAMING or PLAYING depending on the service,
								// paused gives PAUSED, and any other state leaves the row as it
								// is.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					int rowCount = activity.playlist.size();
					changed = false;
					for (int i = 0; i < rowCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)
									&& activity.audioCacheService.getItem(uri).complete
									&& !(cachingEnabled && activity.hasCachedFile(uri)))
							{
								activity.audioCacheService.setComplete(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService cacheService = activity.audioCacheService;
				}
				changed = false;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean changed)
		{
			// The list is redrawn only when a row changed and the task wasn't cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
