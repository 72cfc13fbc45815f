/*
 * Runs an audio playlist screen: a RecyclerView of tracks, player controls with a seek bar,
 * shuffle and repeat indicators, and per-track context actions. Playback belongs to AudioService,
 * which the activity binds in onStart and drives with startService intents; state changes come
 * back as broadcasts to AudioServiceReceiver and are mirrored in the title, seek bar and
 * play/pause buttons. The playlist is either built at once from resource arrays or loaded and
 * expanded by Audio218215_PlaylistManager, whose result broadcasts PlaylistManagerReceiver adopts
 * and syncs into the service. Ringtone, notification and alarm actions pass a write-settings check
 * and a storage-permission check before SetRingtoneService is started. Receivers and the service
 * binding live from onStart to onStop, and repeat and shuffle modes are persisted in a named
 * preferences file.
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

public class Audio218215 extends MivorioActivity 
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
	/**
	 * Context menu group ids pick the action in onContextItemSelected, while each item's id
	 * carries the playlist position of the row. onCreateTrackContextMenu here adds only the
	 * ringtone, notification, alarm, share and track info groups; the remaining groups are still
	 * handled by the switch in onContextItemSelected.
	 */
	private static final int MENU_RINGTONE_GROUP = 1;
	private static final int MENU_NOTIFICATION_GROUP = 2;
	private static final int MENU_ALARM_GROUP = 3;
	private static final int MENU_SHARE_GROUP = 4;
	private static final int MENU_TRACK_INFO_GROUP = 6;
	private static final int MENU_CACHE_AND_START_PLAYER_GROUP = 11;
	private static final int MENU_CACHE_TO_DISK_GROUP = 12;
	private static final int MENU_DELETE_CACHED_COPY_GROUP = 13;
	private static final int MENU_START_PLAYER_NOSTART_GROUP = 14;
	private static final int MENU_START_PLAYER_GROUP = 15;
	private static final int MENU_PAUSE_PLAYER_GROUP = 16;
	private static final int MENU_STOP_PLAYER_GROUP = 17;
	private static final int MENU_CLEAR_CACHED_FILE_GROUP = 18;
	private static final int MENU_DELETE_DOWNLOADED_FILE_GROUP = 19;

	/**
	 * Ids passed to showDialog and removeDialog; onCreateDialog builds the matching dialog and
	 * onPrepareDialog fills it or starts its lookup.
	 */
	protected static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Named preferences file that holds the repeat and shuffle modes, written by setRepeatMode and
	 * setPlaylistMode and read by getRepeatMode and getPlaylistMode. The list index, player state
	 * and current track keys go instead to the activity's own preferences in savePreferences.
	 */
	final static String PREFS_NAME = "com.mivorio.dev540217.app696617.AudioActivity";
	final static String PREF_LIST_INDEX = "listIndex";
	final static String PREF_PLAYER_STATE = "playerState";
	final static String PREF_CURRENT_TRACK = "currentTrack";
	final static String PREF_REPEAT = "REPEAT_MODE";
	final static String PREF_SHUFFLE = "PLAYLIST_MODE";
	
	private static boolean sFirstLaunch = true;
	/**
	 * Shared by every instance because it is static; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static MivorioActivity.NavigationHelper sActivityHelper = new MivorioActivity.NavigationHelper();
	
	/**
	 * Fill colour from onToolbarSwatchReady, used as the background of the music controls bar.
	 */
	private int toolbarColor;
	
	/**
	 * Name of the analytics event for this activity.
	 */
	private static String getEventName() {
		// Yields "audio_event": "Audio" lower-cased is "audio", and "_event" is appended.
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Passed unchanged to ResourceUtils.getAppName when the share text has to fall back to the app
	 * name.
	 */
	int defaultTitleId = -1;

	/**
	 * Sound-type codes. They are stored in permissionRequestCode and also used as the request code
	 * of ActivityCompat.requestPermissions, so onRequestPermissionsResult can tell which sound
	 * type the storage grant was for.
	 */
	private static final int RINGTONE_PRIMARY = 1;
	private static final int NOTIFICATION_PRIMARY = 2;
	private static final int ALARM_PRIMARY = 3;
	
	/**
	 * Pending ringtone request: the code is one of the sound-type constants and the type holds the
	 * playlist position. Both are -1 when nothing is pending, and both are saved in
	 * onSaveInstanceState so a request survives recreation while the system settings screen is
	 * open.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestType = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set by serviceConnection when the binding completes; it is not cleared on disconnect or in
	 * onStop, only in onDestroy, so code checks it for null rather than serviceBound.
	 */
	private AudioService audioService;
	/**
	 * Each receiver field is non-null only while that receiver is registered; onStart registers it
	 * when null, and onStop unregisters it and nulls it again.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Toast toast = null;
	/**
	 * Tint colours for the control icons and labels; the defaults stand until applyToolbarColors
	 * replaces them from the theme or toolbar swatch.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * serviceBound is set in onServiceConnected, while serviceBinding is set as soon as
	 * bindService is called. Checking both in onStart keeps a second bind from starting before the
	 * first callback arrives, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound = false;
	/**
	 * Gate which context menu entries are offered and are checked again when an entry is picked;
	 * ringtone, notification and alarm start disabled, and share starts enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When true, onCreateOptionsMenu pins the share action to the toolbar; when false it removes
	 * the share item.
	 */
	private boolean shareEnabled = true;
	
	/**
	 * Views are looked up lazily and cached. trackTitleView is set back to null in playTrack and
	 * onStop so that bindSeekBar, which only fills the title when this field is null, writes the
	 * service's now-playing text again.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	
	/**
	 * Flipped on every blinker tick so the current time alternates between shown and hidden while
	 * playback is paused.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread;
	 * async track info callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Background cache reconciliation; cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;

	private AudioCacheService audioCacheService;
	
	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;
	
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceRef; the cast assumes the bound
			// service is an AudioService.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			bindSeekBar();
			
			// Resumes the blinking time display when the service is paused on this activity's
			// playlist.
			if (audioService.getPlayerState() == AudioService.PlayerState.Paused && isPlayingPlaylist()) {
				startBlinking();
			}
			
			// Reconciles playlists on connect. An empty or missing service playlist receives the
			// activity's playlist without auto-start. If the service already holds the same
			// playlist, the activity adopts the service's instance so its current index and state
			// show in the list.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				
				// A refresh that finished before the binding completed starts the first track now
				// and is then cleared, so it runs once.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			
			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its old reference.
			serviceBound = false;
		}
	};
	
	
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The cache service arrives through the same binder type as the audio service.
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// Asks the cache service to work with this activity's own cache file.
			audioCacheService.requestCache("Audio218215_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Drops the pending cache state held for the lost service.
			cacheStatus = null;
		}
	};
	
	/**
	 * Tick handler for BlinkTimer while paused. Each call flips the current time view between
	 * visible and invisible; stopBlinking and onStop restore it to visible so it is never left
	 * hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						if (blinkVisible) {
		    				currentTimeView.setVisibility(View.VISIBLE);
		    			}
		    			else {
		    				currentTimeView.setVisibility(View.INVISIBLE);
		    			}
		    			blinkVisible = !blinkVisible;
					}
				}
			});

    /**
     * Polls the service position into the seek bar and time label. A position of -1 means no
     * position is known, and the label then shows 0:00. It re-posts itself after 1000 ms only
     * while the service is playing, so the chain ends on pause or stop, and bindSeekBar starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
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
	        			seekBar.postDelayed(progressUpdater, 1000);
	        		}
	    		}
        	}
        }
    };
	
    /**
     * Track info dialog contents. fillTrackInfo writes them, onPrepareDialog binds them to views,
     * and onSaveInstanceState and onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is waiting for the progress dialog to be prepared; it is saved and
     * restored so a lookup can resume after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup task; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose lookup gave no info. hasNewHtml compares against it so the
     * same stream skips a repeat lookup. It is volatile because lookup callbacks and the UI thread
     * both reach it.
     */
    volatile String lastBadHtml;

    /**
     * Builds share text as title, parenthesised details and a shareable uri. For example, title
     * "T", artist "A" and year "Y" with no album give "T (A, Y)". Without a title, only the uri is
     * used. The result is wrapped in the listening_to string, or empty when there is no text.
     */
    private String describeTrack(AudioItem item) {
    	String text = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				text = title;
		    	boolean hasArtist = item.artist != null && item.artist.length() > 0;
		    	boolean hasAlbum = item.album != null && item.album.length() > 0;
		    	boolean hasYear = item.year != null && item.year.length() > 0;
		    	// Example with no artist: album "B" and year "Y" give " (B, Y)" after the title;
		    	// year alone gives " (Y)".
		    	if (hasArtist || hasAlbum || hasYear) {
		    		text += " (";
		    		if (hasArtist) {
		    			text += item.artist;
		    			if (hasAlbum) {
		    				text += ", " + item.album;
		    			}
		    			if (hasYear) {
		    				text += ", " + item.year;
		    			}
		    		}
		    		else if (hasAlbum) {
		    			text += item.album;
		    			if (hasYear) {
		    				text += ", " + item.year;
		    			}
		    		}
		    		else if (hasYear) {
		    			text += item.year;
		    		}
		    		text += ")";
		    	}
		    	// The uri is added after the parenthesised details, separated by one space, only
		    	// when the item says it shows its uri.
		    	if (item.showsUri()) {
		    		if (text.length() > 0) {
		    			text += " ";
		    		}
		    		text += item.uri;
		    	}
			}
			else {
				// Without a title, the uri is used alone, whether or not showsUri is set.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
    	
    	return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }
    
	@Override
	public void onTrackClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
			
			// Event name and title are computed but not logged
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Moves the activity playlist's current index first, even when no service is bound. Playback
	 * starts only when the adapter has an item at that position and the service reference exists.
	 * The playlist goes to the service, and a play intent with the track index is sent through
	 * startService so the service keeps running apart from the binding.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			// audioService can still be set while serviceBound is false, after onStop or a
			// disconnect, so the same intent is used to bind again; otherwise the seek bar is
			// refreshed at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				bindSeekBar();
			}
		}
	}

	/**
	 * Reconciles cache records with the playlist and player state in the background, returning
	 * whether any record changed; onPostExecute then refreshes the adapter. The activity field
	 * must be set before execute, and every loop checks isCancelled so onStop can end it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		Audio218215 activity;
		
		@SuppressWarnings("boxing")
		@Override
		protected Object doInBackground(Object... params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
		    	// The local names are used as they stand: autoDeleteCache holds isCachingEnabled
		    	// and autoCache holds isAutoDownloadEnabled.
		    	boolean autoDeleteCache = CacheSettings.isCachingEnabled();
		    	boolean autoCache = CacheSettings.isAutoDownloadEnabled();
		    	
		    	if (activity.audioService != null) {
		    		boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
			    	// When the service plays another playlist, an empty item stands in for the
			    	// current track so no row matches it.
			    	AudioItem currentTrack = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String sourceUri = item.uri;
							boolean isCurrentTrack = item.matches(currentTrack);
							if (activity.audioCacheService.hasItem(sourceUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(sourceUri);
								// A record marked complete is reset to incomplete unless caching
								// is enabled and its file exists. For example, with caching
								// enabled but the file missing, the record becomes incomplete.
								if (cacheItem.complete && !(autoDeleteCache && activity.hasCacheFile(sourceUri))) {
									activity.audioCacheService.setComplete(sourceUri, false);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued records start downloading only with auto download on, and
								// only for downloadable items that are not live streams.
								if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING) {
									// Any record still marked playing or streaming for a track
									// other than the current one is set to stopped.
									if (!playingPlaylist || !isCurrentTrack) {
										activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's record mirrors the service: streaming or playing
							// while playing, paused while paused, and unchanged when stopped.
							if (playingPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
		    	}
		    	else {
		    		// Without a service only the completeness check runs, because no track can be
		    		// current.
		    		int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String sourceUri = item.uri;
							if (activity.audioCacheService.hasItem(sourceUri)
									&& activity.audioCacheService.getItem(sourceUri).complete
									&& !(autoDeleteCache && activity.hasCacheFile(sourceUri))) {
								activity.audioCacheService.setComplete(sourceUri, false);
								changed = true;
							}
						}
					}
		    	}
			}
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean b = ((Boolean) result).booleanValue();
			if (!isCancelled()) {
				// Runs on the UI thread; the whole list is redrawn only when a record changed.
				if (b && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty, and a file exists at the
	 * path the cache service gives for that uri.
	 */
	private boolean hasCacheFile(String sourceUri) {
		return audioCacheService != null && sourceUri != null && sourceUri.length() > 0
				&& new File(audioCacheService.getFilePath(sourceUri)).exists();
	}
	
	/**
	 * Compares the given string with lastBadHtml; null is never new.
	 */
	private boolean hasNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	boolean showingTrackInfo;
    
    /**
     * Fills the dialog strings. With info that has a song title, the title is the item title, two
     * line separators, then that song title. The listener block lists online status, current and
     * unique listeners, peak and maximum listeners, and bitrate, one per line. Without info, only
     * the item title shows and the block is empty. Artist, album and year are always cleared, so
     * onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
		String lineSeparator = System.getProperty("line.separator");
		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			String About = "";
			if (trackInfo.getSongTitle().length() > 0) {
				About = trackInfo.getSongTitle();
				Audio218215.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + About;
			}
			else {
				Audio218215.this.trackInfoTitle = item.title;
			}
			Audio218215.this.trackInfoShoutcast = (trackInfo.online != 0 ? 
					Audio218215.this.getString(R.string.metadata_status_online) : Audio218215.this.getString(R.string.metadata_status_offline)) 
					+ lineSeparator
					+ Audio218215.this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))
					+ lineSeparator
					+ Audio218215.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))
					+ lineSeparator
					+ Audio218215.this.getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))
					+ lineSeparator
					+ Audio218215.this.getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
		}
		else {
			Audio218215.this.trackInfoTitle = item.title;
			Audio218215.this.trackInfoShoutcast = "";
		}
		Audio218215.this.trackInfoArtist = "";
		Audio218215.this.trackInfoAlbum = "";
		Audio218215.this.trackInfoYear = "";
		Audio218215.this.trackInfoDescription = item.description;
    }
    
    /**
     * Clears the pending lookup state at once, then posts the dialog switch to the main thread,
     * because lookup callbacks may call it from a background thread. The progress dialog is
     * removed before the info dialog is filled and shown from the top.
     */
    void showTrackInfoAsync(final AudioItem item, final TrackInfo2 trackInfo) {
    	pendingTask = null;
    	pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio218215.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					Audio218215.this.fillTrackInfo(item, trackInfo);
					Audio218215.this.trackInfoScrollY = 0;
					Audio218215.this.showingTrackInfo = true;
					Audio218215.this.showDialog(DIALOG_TRACK_INFO);
					// A live stream with no info records its uri so the next request shows the
					// empty dialog without a new lookup.
					if (item.type.isLiveStream() && (trackInfo == null || trackInfo == TrackInfo2.empty())) {
						Audio218215.this.lastBadHtml = item.uri;
					}
				}
			});
		}
    }

    /**
     * New track info is shown from its start, as showTrackInfoAsync does; onPrepareDialog binds
     * the views from the fields.
     */
    void refreshTrackInfoViews() {
    	trackInfoScrollY = 0;
    }

    /**
     * Dismisses and drops a built track info dialog, so the next showDialog builds it from the
     * new fields.
     */
    void dismissTrackInfoDialog() {
    	removeDialog(DIALOG_TRACK_INFO);
    }
    
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int pos) {
	    if (playlist != null) {
	    	if (playlist.isValidIndex(pos)) {
	    		AudioItem item = playlist.getItem(pos);
	    		if (item != null) {
	    			// The item id of every entry is the row position, which onContextItemSelected
	    			// reads back.
	    			menu.setHeaderTitle(item.title);  // Set the context menu header title
					menu.add(MENU_TRACK_INFO_GROUP, pos, 0, R.string.audio_context_menu_track_info);
	    		}
	    		else {
	    			menu.setHeaderTitle(R.string.audio_context_menu_title);  // Set the context menu header title
	    		}
	    		// The ringtone entry also needs telephony, as decided by hasPhoneService.
	    		if (ringtoneAllowed && hasPhoneService()) {
	    			menu.add(MENU_RINGTONE_GROUP, pos, 0, R.string.audio_context_menu_ringtone);
	    		}
	    		if (notificationAllowed) {
	    			menu.add(MENU_NOTIFICATION_GROUP, pos, 0, R.string.audio_context_menu_notification_sound);
	    		}
	    		if (alarmAllowed) {
	    			menu.add(MENU_ALARM_GROUP, pos, 0, R.string.audio_context_menu_alarm_sound);
	    		}
	    		if (shareAllowed) {
	    			menu.add(MENU_SHARE_GROUP, pos, 0, R.string.audio_context_menu_share);
	    		}
	    	}
	    }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position; -1 goes straight to the superclass.
		int pos = item.getItemId();
		if (pos != -1) {
			int group = item.getGroupId();
			switch (group) {
			case MENU_RINGTONE_GROUP:
				// Sound actions first need permission to write system settings. When it is
				// missing, requestSettingsPermission remembers the code and position and continues
				// from onActivityResult.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						handleStoragePermission(RINGTONE_PRIMARY, pos);
					}
					else {
						requestSettingsPermission(RINGTONE_PRIMARY, pos);
					}
				}
				break;
			case MENU_NOTIFICATION_GROUP:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						handleStoragePermission(NOTIFICATION_PRIMARY, pos);
					}
					else {
						requestSettingsPermission(NOTIFICATION_PRIMARY, pos);
					}
				}
				break;
			case MENU_ALARM_GROUP:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						handleStoragePermission(ALARM_PRIMARY, pos);
					}
					else {
						requestSettingsPermission(ALARM_PRIMARY, pos);
					}
				}
				break;
			case MENU_TRACK_INFO_GROUP:
			    if (playlist != null) {
			    	AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						boolean isPodcast = audioItem.type.isLiveStream();
						// Only the item is stored here; showing the progress dialog runs
						// onPrepareDialog, which starts the lookup for pendingTrackItem.
						pendingTrackItem = audioItem;
						Audio218215.this.showDialog(DIALOG_GETTING_TRACK_INFO);
					}
			    }
			    break;
			case MENU_SHARE_GROUP:
				if (shareAllowed) {
			        Intent intent = null;
			        if (playlist != null) {
			        	AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
					    	String sharedText = describeTrack(audioItem);
					    	// An item that yields no share text falls back to the listening_to
					    	// string built around the app name.
					    	if (sharedText.length() == 0) { 
			    				sharedText = getString(R.string.listening_to, ResourceUtils.getAppName(this, defaultTitleId));
					    	}
					        intent = new Intent(android.content.Intent.ACTION_SEND);
					        intent.setType("text/plain");
					        intent.putExtra(Intent.EXTRA_TEXT, sharedText);
						}
						else {
							Toast.makeText(Audio218215.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();	
						}
			        }
			        else {
			        	Toast.makeText(Audio218215.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			        }
			        if (intent != null) {
						startActivity(intent);
			        }
				}
				break;
			case MENU_START_PLAYER_NOSTART_GROUP:
				playTrack(pos);
				
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case MENU_START_PLAYER_GROUP:
				// Starts the chosen row the same way as tapping it.
				playTrack(pos);
				
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case MENU_PAUSE_PLAYER_GROUP:
				{
					if (audioService != null && playlist != null) {
						boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
						// Pause and stop act only when the row is the current track of the
						// playlist the service is playing.
						if (playingCurrentList && playlist.isCurrentIndex(pos)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			case MENU_STOP_PLAYER_GROUP:
				{
					if (audioService != null && playlist != null) {
						boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playingCurrentList && playlist.isCurrentIndex(pos)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			case MENU_CACHE_TO_DISK_GROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// When the cache service is not bound, the download is requested
							// through a DOWNLOAD intent carrying the uri, with AUTOPLAY false here
							// and true in the cache-and-play action.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
							}
							else {
								Intent cacheServiceIntent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", 
										null, getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", audioItem.uri);
								cacheServiceIntent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", false);
								startService(cacheServiceIntent);
							}
						}
					}
				}
				break;
			case MENU_CACHE_AND_START_PLAYER_GROUP:
				{
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true);
								}
								else {
									Intent cacheServiceIntent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", 
											null, getApplicationContext(), AudioCacheService.class);
									cacheServiceIntent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", audioItem.uri);
									cacheServiceIntent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", true);
									startService(cacheServiceIntent);
								}
								
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
				}
				break;
			case MENU_CLEAR_CACHED_FILE_GROUP:
				{
					if (audioService != null && playlist != null) {
						boolean cacheChanged = false;
						// On the current track of the playing playlist, the player also seeks to 0
						// before the cache progress is reset; other rows only get their progress
						// reset, and only when the cache service is bound.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(pos), 0);
							}
							cacheChanged = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(pos), 0);
							cacheChanged = true;
						}
						if (cacheChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			case MENU_DELETE_CACHED_COPY_GROUP:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						// Needs the bound cache service; nothing happens without it.
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case MENU_DELETE_DOWNLOADED_FILE_GROUP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						// Deleting falls back to a DELETE intent when the cache service is not
						// bound.
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						}
						else {
							Intent cacheServiceIntent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DELETE", 
									null, getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", audioItem.uri);
							startService(cacheServiceIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	private void setTrackTitle(String title) {
		// The text is kept in statusText so it survives recreation and so the stop handling can
		// compare against it.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Views are looked up once and cached; a missing view is skipped quietly.
	 */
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

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Stops the blinker only once the time view exists, and leaves the time visible.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Used on stop, so the bar and label read zero.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Looks the seek bar up again on each call, since onStop drops it. The bar is enabled only
	 * while the service plays this activity's playlist. With a loaded track, the maximum is the
	 * duration and position and total time are shown; -1 in either means unknown and shows 0:00.
	 * The progress poller starts only when playing, and a user drag seeks the service only while
	 * this playlist is the one playing.
	 */
	private void bindSeekBar() {
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar != null) {
	    	if (audioService != null && isPlayingPlaylist()) {
	    		seekBar.setEnabled(true);
	    		if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
			    	if (trackTitleView == null) {
			    		setTrackTitle(audioService.getNowPlayingText());
			    	}
	    			int position = audioService.getPosition();
	    			if (position != -1) {
	    				seekBar.setProgress(position);
	    				setCurrentTime(TimeFormatter.format(position));
	    			}
	    			else {
	    				seekBar.setProgress(0);
	    				setCurrentTime("0:00");
	    			}
	    			int totalTime = audioService.getDuration();
	    			if (totalTime != -1) {
	    				setTotalTime(TimeFormatter.format(totalTime));
	    			}
	    			else {
	    				setTotalTime("0:00");
	    			}
		    		if (audioService.isPlaying()) {
		    			seekBar.postDelayed(progressUpdater, 1000);
		    		}
			    }
	    		else {
	    			seekBar.setProgress(0);
	    		}
	    		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
	    		});
        		updatePlayPauseButtons(audioService.isPlaying());
			}
	    	else {
	    		// Another playlist or no service leaves the bar disabled.
	    		seekBar.setEnabled(false);
			}
    	}
	}

	/**
	 * Mirrors service broadcasts on screen, but only while the service plays this activity's
	 * playlist; broadcasts about another playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	    	if (isPlayingPlaylist()) {
				if ("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.STATE");
					int audioType = intent.getIntExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
					AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
					switch (playerState) {
						// Preparing shows the new title, shows the pause button, ends blinking and
						// resets the time; Paused shows play and starts blinking; Playing rebinds
						// the seek bar to read the new duration.
						case Preparing:
					    	if (audioService != null) {
					    		setTrackTitle(audioService.getNowPlayingText());
					    	}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							// Stopping blanks the title unless it already reads no_track.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						case Playing:
							bindSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						default:
							break;
					}
					// Every state change redraws the list so row states follow the player.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
		    			int position = intent.getIntExtra("com.mivorio.dev540217.app696617.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		    		String text = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.NOW_PLAYING_TEXT");
		    		// An empty now-playing text shows no_track. If the service is stopped and the
		    		// title shows something else, the title is blanked instead.
		    		if (text == null || text.length() == 0) {
		    			text = getString(R.string.no_track);
		    		}
		    		else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
		    				&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
		    			text = "";
		    		}
		    		setTrackTitle(text);
				}
				else if ("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.mivorio.dev540217.app696617.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
	    	}
		}

	}

	/**
	 * Gives the service a freshly loaded playlist while keeping its current track. When the
	 * service holds a different playlist object, nothing happens unless both are the same
	 * playlist. The index is taken from the service playlist when it still points at the service's
	 * current item. Otherwise the current item is looked up in the new list, first as an item and
	 * then by uri. For example, service index 3 pointing at another item leads to a lookup, and a
	 * valid result becomes the new current index.
	 */
	private void sync(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist also takes over the service's player state before the service
				// receives it.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app696617.Audio218215.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Measured before the playlist field is replaced, so the comparison is against the
				// playlist shown until now; a service with no playlist counts as playing it.
				boolean isPlaying = audioService != null && 
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				// Persisted modes override whatever the loaded playlist carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist current = Audio218215_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					playlist = current;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					sync(playlist);
					refreshPlaylistView();
					updateIndicators();
					// A loaded playlist is saved again; an expanded one is not, because the expand
					// intent already asks the manager to save after expanding.
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// Rebinds controls to the new playlist instance and resumes blinking when
					// paused.
					bindSeekBar();
					if (audioService != null && isPlayingPlaylist() && 
							audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev540217.app696617.Audio218215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing could be loaded, so the playlist is rebuilt by expanding.
				expandPlaylist();
			}
			else if ("com.mivorio.dev540217.app696617.Audio218215.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = audioService != null && 
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist current = Audio218215_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					playlist = current;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					sync(playlist);
					refreshPlaylistView();
					updateIndicators();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev540217.app696617.Audio218215.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev540217.app696617.Audio218215.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
					// Only a failed expansion ends the refresh animation; other error statuses are
					// ignored here.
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}
	
	private static final String KEY_STATUS_TEXT = "StatusText";

	private void savePreferences() {
    	// Stores the first fully visible row, or 0 when none is fully visible, for
    	// refreshPlaylistView to scroll back to. The player state and current index are stored
    	// only when a playlist exists.
    	if (layoutManager != null) {
	    	int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	    	if (listIndex == RecyclerView.NO_POSITION) {
	    		listIndex = 0;
	    	}
	    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	    	if (prefs != null) {
		    	SharedPreferences.Editor editor = prefs.edit();
		    	if (editor != null) {
			    	editor.putInt(PREF_LIST_INDEX, listIndex);
			    	if (playlist != null) {
				    	editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
				    	editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
			    	}
			    	editor.commit();
		    	}
	    	}
    	}
	}

	/**
	 * True only when the service is bound and holds the same playlist as the activity; controls
	 * act on the service only in that case.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private String statusText;
	
    /**
     * Saves the activity's state before destroying it.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
    	// A lookup still in progress is saved as its item so onCreate can resume it. The scroll
    	// offset is read from the live dialog view, and only while the info dialog is showing.
    	if (pendingTrackItem != null) {
    		savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
    	}
    	savedInstanceState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
    	savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
    	if (showingTrackInfo && trackInfoView != null) {
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null) {
    			trackInfoScrollY = scrollView.getScrollY();
    			savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
    		}
    	}
		savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressPending);
		savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
		// Pending permission state survives, so returning from the settings screen can finish the
		// request.
		savedInstanceState.putInt(KEY_PENDING_PERMISSION_REQUEST, permissionRequestCode);
		savedInstanceState.putInt(KEY_PENDING_PERMISSION_ARG, permissionRequestType);
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The flag is cleared again in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
    	if (shareEnabled) {
	    	MenuItem shareItem = menu.findItem(R.id.share);
	    	if (shareItem != null) {
	            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
			        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    		shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
	    	}
    	}
    	else {
    		menu.removeItem(R.id.share);
    	}
        // The refresh item exists only for expandable playlists. When a refresh began before the
        // menu existed, startProgressPending is set and the animation starts now.
        if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				startRefreshAnimation();
			}
        }
        else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the persisted shuffle and repeat modes each time
        // the menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
        	SubMenu submenu = item.getSubMenu();
        	if (submenu != null) {
        		Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        		int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        		MenuItem menuItem = submenu.findItem(id);
        		if (menuItem != null) {
        			menuItem.setChecked(true);
        		}
        	}
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
        	SubMenu submenu = item.getSubMenu();
        	if (submenu != null) {
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		int id = R.id.repeat_mode_off;
        		switch (repeatMode) {
        		case OFF:
        			id = R.id.repeat_mode_off;
        			break;
        		case ALL_TRACKS:
        			id = R.id.repeat_mode_all;
        			break;
        		case ONE_TRACK:
        			id = R.id.repeat_mode_single;
        			break;
        		default:
        			id = R.id.repeat_mode_off;
        			break;
        		}
        		MenuItem menuItem = submenu.findItem(id);
        		if (menuItem != null) {
        			menuItem.setChecked(true);
        		}
        	}
        }
		boolean retVal = super.onPrepareOptionsMenu(menu);
		return retVal;
    }

	static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
	static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_PENDING_PERMISSION_REQUEST = "PendingPermissionRequest";
	private static final String KEY_PENDING_PERMISSION_ARG = "PendingPermissionArg";

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.share:
        	{
	        	handled = true;
	        	String sharedText = "";
	        	AudioItem current = null;
	        	// Sharing prefers the service's now-playing text plus the current item's uri when
	        	// shown; otherwise it describes the playlist's current track, and finally falls
	        	// back to the app name.
	        	if (audioService != null && audioService.hasTrack()) {
			    	String title = audioService.getNowPlayingText();
			    	if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
			    		sharedText = getString(R.string.listening_to, title);
			    	}
			    	current = audioService.getCurrentItem();
			    	if (current != null && current.showsUri()) {
			    		if (sharedText.length() > 0) {
			    			sharedText += " ";
			    		}
			    		sharedText += current.uri;
			    	}
	        	}
	        	else if (playlist != null && playlist.getCurrentIndex() != -1) {
	    			sharedText = describeTrack(playlist.getCurrentItem());
	        	}
		    	if (sharedText.length() == 0) { 
					sharedText = getString(R.string.listening_to, ResourceUtils.getAppName(this, defaultTitleId));
		    	}
		        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		        intent.setType("text/plain");
		        intent.putExtra(Intent.EXTRA_TEXT, sharedText);
				startActivity(intent);
	        	break;
        	}
    	case R.id.stop:
			handled = true;
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Audio218215.this, audioService.getClass());
				startService(intent);
			}
            break;
        case R.id.refresh:
        	{
	        	handled = true;
	        	// The list position is saved before the playlist is rebuilt, so
	        	// refreshPlaylistView can scroll back to it.
	        	savePreferences();
	        	expandPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();
				break;
        	}
        case R.id.shuffle_mode_on:
        	// Shuffle items stay unhandled so the superclass also receives them after the mode
        	// changes.
        	handled = false;
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
        	handled = false;
        	setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
        	if (playlist != null) {
	        	handled = true;
	        	setRepeatMode(Playlist.RepeatMode.OFF, null);
        	}
            break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
	        	handled = true;
	        	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        	}
            break;
        case R.id.repeat_mode_all:
        	if (playlist != null) {
	        	handled = true;
	        	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        	}
            break;
        case R.id.goto_current_track:
        	handled = true;
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        default:
        	break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
	}
	
	/**
	 * Applies the shuffle mode to both playlists. The service playlist is reshuffled only when its
	 * order differs from the activity's, so when both are one object it is not shuffled twice. The
	 * mode is persisted, and a toast shows only when text is given, as it is from the indicator
	 * but not from the menu.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode,
			String toastText) {
    	if (playlist != null) {
    		playlist.shuffleMode = shuffleMode;
    		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
    			playlist.shuffle();
    		}
    	}
    	Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    	if (servicePlaylist != null) {
    		servicePlaylist.shuffleMode = shuffleMode;
    		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
    			if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
    				servicePlaylist.shuffle();
    			}
    		}
    	}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = Audio218215.this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
		    	String shuffleModeName = shuffleMode.name();
		    	editor.putString(PREF_SHUFFLE, shuffleModeName);
		    	editor.commit();
	    	}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Updates the service and the local playlist, the indicator and the persisted mode, then shows
	 * the toast when text is given.
	 */
	private void setRepeatMode(
			Playlist.RepeatMode repeatMode,
			String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
    	if (playlist != null) {
    		playlist.repeatMode = repeatMode;
    	}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = Audio218215.this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
		    	String repeatModeName = repeatMode.name();
		    	editor.putString(PREF_REPEAT, repeatModeName);
		    	editor.commit();
	    	}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				// Shuffle on keeps the current drawable and only switches to the primary tint.
				shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (repeatMode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				// Repeating one track swaps to the single-track drawable; repeating all keeps the
				// plain drawable with the primary tint.
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
		// Saving here means the list position and player state are stored before the activity can
		// be stopped or destroyed.
		savePreferences();
		retainingInstance = false;
    }
	
	/**
	 * The persisted name decides, defaulting to OFF when nothing is stored. The fallback to the
	 * playlist, then the service, then OFF is reached only when preferences are unavailable.
	 * getPlaylistMode below follows the same order with SEQUENTIAL as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
    	Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
	    	repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT, 
	    			Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (Audio218215.this.playlist != null) {
				repeatMode = Audio218215.this.playlist.repeatMode;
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
	
	private Playlist.ShuffleMode getPlaylistMode() {
    	Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
	    	playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE, 
	    			Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (Audio218215.this.playlist != null) {
				playlistMode = Audio218215.this.playlist.shuffleMode;
			}
			else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			}
			else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}
	
    /**
     * The list the screen shows; it may be replaced by the service's instance or by one from the
     * playlist manager.
     */
    private Playlist playlist;
	protected LinearLayoutManager layoutManager;
	/**
	 * Whether the track resources must be expanded by the playlist manager rather than built
	 * directly; saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Set false in onCreate; when true, the next refresh or service connection starts track 0
	 * once.
	 */
	private boolean refreshPending;
    private boolean retainingInstance;
    
	protected RecyclerView recyclerView;
	
	private PendingCacheTask cacheStatus;
	
	/**
	 * Whether the refresh action appears in the options menu; saved across recreation.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation requested before refreshMenuItem existed, so onCreateOptionsMenu
	 * can start it later.
	 */
	private boolean startProgressPending;
	
	/**
	 * A swatch of -1 means none, so the primary colour comes from the toolbar theme's primary text
	 * colour when that theme resolves. The secondary colour starts as the primary colour and is
	 * replaced by the theme's secondary text colour. Play, pause, previous, next and the labels
	 * take the primary tint, and the shuffle and repeat indicators the secondary one.
	 */
	private void applyToolbarColors(int swatch) {
		if (swatch != -1) {
			primaryColor = swatch;
		}
		else {
			int themeId;
			themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		secondaryColor = primaryColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
		}
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleLabel = (TextView) findViewById(R.id.track_title);
		if (titleLabel != null) {
			titleLabel.setTextColor(primaryColor);
		}
		TextView currentLabel = (TextView) findViewById(R.id.time_current);
		if (currentLabel != null) {
			currentLabel.setTextColor(primaryColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalLabel = (TextView) findViewById(R.id.time_total);
		if (totalLabel != null) {
			totalLabel.setTextColor(primaryColor);
		}
	}
	
	@Override
	public void onClick(View target) {
		if (target != null) {
			int id = target.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio218215.this, audioService.getClass());
					// Play resumes from the playlist's current index, or index 0 when there is no
					// playlist.
					intent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio218215.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio218215.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// While the service plays this playlist, previous and next go to the service.
				// Otherwise only the local current index moves and the list is redrawn.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio218215.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio218215.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio218215.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio218215.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each tap cycles the repeat mode: OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (repeatMode) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				default:
					break;
				}
			}
		}
	}
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of the two buttons is visible; pause shows only when playing and the service
		// is on this activity's playlist.
		boolean showPause = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is reused, so quick taps replace its text instead of queueing new toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setToolbarTitle(R.string.Audio218215_activity_title);
	    // Inflates the music controls into the stub before the buttons are looked up, since they
	    // live in that layout.
	    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
	    if (stub != null) {
	    	stub.setLayoutResource(R.layout.music_controls);
	        stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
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
    	ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    	if (prevButton != null) {
    		prevButton.setOnClickListener(this);
    	}
    	ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    	if (nextButton != null) {
    		nextButton.setOnClickListener(this);
    	}
    	ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    	if (indicatorShuffle != null) {
    		indicatorShuffle.setOnClickListener(this);
    	}
    	ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
    	if (indicatorRepeat != null) {
    		indicatorRepeat.setOnClickListener(this);
    	}
	    recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
    	layoutManager = new LinearLayoutManager(this);
    	recyclerView.setLayoutManager(layoutManager);
    	boolean gettingTrackInfo;
    	if (savedInstanceState != null) {
	    	showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
	    	lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
	    	pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
	    	// A saved pending item or an open info dialog means track info was in use before
	    	// recreation.
	    	gettingTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
	    	trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
	    	trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
	    	trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
	    	trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
	    	trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
	    	trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
	    	trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
	    	startProgressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
	    	needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
	    	playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
	    	permissionRequestCode = savedInstanceState.getInt(KEY_PENDING_PERMISSION_REQUEST, -1);
	    	permissionRequestType = savedInstanceState.getInt(KEY_PENDING_PERMISSION_ARG, -1);
    	}
    	else {
    		gettingTrackInfo = false;
    	}

    	refreshPending = false;
    	// While the playlist manager is not loading, an expandable playlist is loaded from its
    	// saved file with a maximum age of 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0 when track
    	// info was in use. A plain playlist is built at once from the resource arrays with the
    	// persisted modes.
    	if (!Audio218215_PlaylistManager.isLoading(this)) {
	    	playlistExpandable = Playlist.isExpandable(this, R.array.Audio218215_track_types, 
	    			R.array.Audio218215_track_files);
	    	if (playlistExpandable) {
	    		needRefreshAction = true;
	    		loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000 : 0);
	    	}
	    	else {
	    		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio218215.this);
	    		expander.id = "Audio218215/playlist_696617_540217_218215";
	    		Playlist.PlaylistExpander resourceExpander = expander.fromResources(Audio218215.this, 
						R.array.Audio218215_track_files,
						R.array.Audio218215_track_titles, 
						R.array.Audio218215_track_descriptions,
						R.array.Audio218215_track_types);
	    		resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
	    		resourceExpander.shuffleMode = getPlaylistMode();
	    		resourceExpander.repeatMode = getRepeatMode();
	    		resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
	        	refreshPlaylistView();
	    	}
    	}
    	else {
    		// While the manager is busy, its broadcast supplies the playlist later; only the
    		// refresh flags are set, and the animation resumes if it is expanding.
    		if (savedInstanceState == null) {
    	    	playlistExpandable = Playlist.isExpandable(this, R.array.Audio218215_track_types, 
    	    			R.array.Audio218215_track_files);
    			needRefreshAction = playlistExpandable;
    		}
    		if (Audio218215_PlaylistManager.isExpanding(this)) {
    			startRefreshAnimation();
    		}
    	}

    	// Makes the volume keys change the music stream on this screen.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
    	AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    	// Remember the current rotation of the screen.
    	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	if (display != null) {
    		rotation = display.getRotation();
    	}
    	
    	// Starts with theme colours; onToolbarSwatchReady can apply a swatch later.
    	applyToolbarColors(-1);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen. If the right is now granted, the saved request goes
		// on to the storage step; otherwise it is dropped.
		if (requestCode == REQUEST_PERMISSIONS) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionRequestType != -1) {
					handleStoragePermission(permissionRequestCode, permissionRequestType);
				}
			}
			else {
				permissionRequestCode = -1;
				permissionRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Remembers the sound type and position, then asks the user before opening the system
	 * write-settings screen for this app's package. The result comes back to onActivityResult
	 * under REQUEST_PERMISSIONS. Any other button and cancelling clear the pending request.
	 */
	private void requestSettingsPermission(int requestCode, int requestType) {
		permissionRequestCode = requestCode;
		permissionRequestType = requestType;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(
				message, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
				        switch (which) {
				        case DialogInterface.BUTTON_POSITIVE:
		    			    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
		    			    intent.setData(Uri.parse("package:com.mivorio.dev540217.app696617"));
		    				startActivityForResult(intent, REQUEST_PERMISSIONS);
				            break;
				        case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							permissionRequestType = -1;
				        default:
							permissionRequestCode = -1;
							permissionRequestType = -1;
				        	break;
				        }
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionRequestType = -1;
					}
				});
	}

	/**
	 * With storage permission granted, the sound is set at once and the pending request is
	 * cleared. Otherwise the permission is requested with the sound type as request code, first
	 * through an explanation dialog when the platform says a rationale should be shown.
	 * onRequestPermissionsResult finishes the request.
	 */
	private void handleStoragePermission(int requestCode, int requestType) {
		permissionRequestCode = requestCode;
		permissionRequestType = requestType;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
				PackageManager.PERMISSION_GRANTED) {
			boolean shouldRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldRequest) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(
						message, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
						        switch (which) {
						        case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio218215.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
											permissionRequestCode);
						        	break;
						        case DialogInterface.BUTTON_NEGATIVE:
									permissionRequestCode = -1;
									permissionRequestType = -1;
						        default:
									permissionRequestCode = -1;
									permissionRequestType = -1;
						        	break;
						        }
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionRequestType = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
						requestCode);
			}
		}
		else {
			switch (requestCode) {
			case RINGTONE_PRIMARY:
				setRingtone(requestType, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_PRIMARY:
				setRingtone(requestType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_PRIMARY:
				setRingtone(requestType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			permissionRequestCode = -1;
			permissionRequestType = -1;
		}
	}
	
	private void showPermissionDialog(String message, 
			DialogInterface.OnClickListener clickListener, 
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which switches on the button that was pressed.
		new android.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the sound type and permissionRequestType holds the position. The
		// sound is set only when the first result is a grant, and the pending request is cleared
		// either way.
		switch (requestCode) {
		case RINGTONE_PRIMARY:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case NOTIFICATION_PRIMARY:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case ALARM_PRIMARY:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionRequestType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		permissionRequestType = -1;
	}
	
	private boolean canWriteSettings() {
		boolean hasPermission = true;
		// Before API level 23 (M) writing settings needs no runtime grant, so this is always true
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		}
		return hasPermission;
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, and the position is
	 * valid. Live streams are refused, and a ringtone is refused on a device without telephony.
	 * Otherwise SetRingtoneService receives the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void setRingtone(int destinationId, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;
			if (playlist != null) {
		    	if (playlist.isValidIndex(destinationId)) {
		    		audioItem = playlist.getItem(destinationId);
		    	}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(Audio218215.this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), 
								Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio218215.this, 
								R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(Audio218215.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(Audio218215.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio218215.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(Audio218215.this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), 
					Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Counts a missing TelephonyManager as having phone service; only a phone type of NONE
		// returns false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String getSoundTypeName(int type) {
		String name = "";
		// Callers pass only the three RingtoneManager types; any other value throws
		// IllegalArgumentException.
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}
	
	private void startRefreshAnimation() {
		// Expands the refresh item's action view to show progress. When the menu does not exist
		// yet, the request is kept in startProgressPending for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
	        refreshMenuItem.expandActionView();
	        startProgressPending = false;
		}
		else {
			startProgressPending = true;
		}
	}
	
	void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
	        refreshMenuItem.collapseActionView();
		}
		startProgressPending = false;
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the current playlist in the manager's static slot before starting the SAVE intent, so
     * the manager saves this instance to the playlist file.
     */
    private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218215.PlaylistManager.action.SAVE", null, 
				Audio218215.this, Audio218215_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218215_playlist.json");
		Audio218215_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }
    
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        
        // Binds with a START action only when neither bound nor binding, so repeated onStart calls
        // do not stack bindings.
        if (!serviceBound && !serviceBinding) {
        	serviceBinding = true;
	    	Intent intent = new Intent("com.mivorio.dev540217.app696617.audio.action.START", null, Audio218215.this, AudioService.class);
			intent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Receivers are registered here and released in onStop, so broadcasts reach the screen
        // only while it is started.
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
        
        if (setRingtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.mivorio.dev540217.app696617.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null) {
	        	registerReceiver(setRingtoneReceiver, filter);
	        }
        }
        
        if (playlistManagerReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696617.Audio218215.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.mivorio.dev540217.app696617.Audio218215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.mivorio.dev540217.app696617.Audio218215.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.mivorio.dev540217.app696617.Audio218215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app696617.Audio218215.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null) {
	        	registerReceiver(playlistManagerReceiver, filter);
	        }
        }
        
        // Sync the screen with the audio service
		bindSeekBar();
    }
    
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio218215_PlaylistManager.isSaving(this)) {
        	savePlaylist();
        }
        
        if (cacheTask != null) {
        	cacheTask.cancel(true);
        	cacheTask = null;
        }
        
        // Unbinding also covers a binding still in progress; audioService keeps its reference
        // afterwards.
        if (serviceBound || serviceBinding) {
        	unbindService(serviceConnection);
        	serviceBound = false;
        	serviceBinding = false;
        }
        
        if (blinker != null) {
        	blinker.stop();
        }
        if (currentTimeView != null) {
        	currentTimeView.setVisibility(View.VISIBLE);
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
        
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any running info lookup so it cannot call back into the destroyed activity.
        if (pendingTask != null) {
        	pendingTask.cancel(true);
        	pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }
    
    /**
     * Places an empty playlist with this screen's id and persisted modes in the manager, then asks
     * it to expand the track resource arrays and save the result after expanding. The refresh
     * animation runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218215.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Audio218215_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio218215.this);
		expander.id = "Audio218215/playlist_696617_540217_218215";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio218215_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218215_track_files);
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218215_track_titles);
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218215_track_descriptions);
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218215_track_types);
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218215_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
    }
    
    private void refreshPlaylistView() {
    	if (recyclerView != null) {
    		// The adapter is created once and later given each new playlist, after which the list
    		// scrolls to the saved row.
    		if (recyclerView.getAdapter() == null) {
    	    	recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218215));
    		}
    		else {
    			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    			if (adapter != null) {
        			adapter.setPlaylist(playlist);
    			}
    		}
    		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    		if (prefs != null) {
	    		int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
	    		if (layoutManager != null) {
	    			layoutManager.scrollToPosition(listIndex);
	    		}
    		}
    		// A pending refresh starts track 0 when the service is stopped, or paused on a
    		// different playlist; it is then cleared even if nothing started.
    		if (refreshPending && playlist != null && audioService != null) {
				boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean startPlayback = false;
				if (audioService.isStopped()) {
					startPlayback = true;
				}
				else if (audioService.isPaused()) {
					if (!playingPlaylist) {
    	    			startPlayback = true;
					}
				}
				if (startPlayback) {
        			playTrack(0);
				}
    			refreshPending = false;
    		}
    	}
    }
	
	// Shows the track info without details when the track could not be read
	private class TrackRunnable implements Runnable {
		
		AudioItem trackItem;
		
		public TrackRunnable(AudioItem aTrackItem) {
			trackItem = aTrackItem;
		}

		@Override
		public void run() {
			showTrackInfoAsync(trackItem, TrackInfo2.empty());
		}
	}

    static final int REQUEST_PERMISSIONS = 50;

    private class AudioActivityTrackRunnable extends TrackRunnable {

		public AudioActivityTrackRunnable(AudioItem item) {
			super(item);
		}
	}

    /**
     * Removes the progress dialog when no track is pending.
     */
    private class AudioActivityErrorRunnable implements Runnable {

		@Override
		public void run() {
			removeDialog(DIALOG_GETTING_TRACK_INFO);
		}
	}
    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
       		LayoutInflater inflater = LayoutInflater.from(this);
    		// The inflated view is kept in trackInfoView so onPrepareDialog and
    		// onSaveInstanceState can reach its children.
    		trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.app.AlertDialog.Builder(this).setCancelable(true)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// OK and cancel both mark the dialog as closed, so it is not reopened after
					// recreation.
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
			ProgressDialog gettingInfoDialog = new ProgressDialog(this);
			dialog = gettingInfoDialog;
			gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
			gettingInfoDialog.setIndeterminate(true);
			gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops a running lookup and removes the
					// dialog; with no task running, it only closes.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * View of the info dialog, set in onCreateDialog; it stays null until that dialog has been
	 * built once.
	 */
	private View trackInfoView;
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The info dialog shows a section only when its string is non-empty; heading, divider line
		// and text are shown or hidden together.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
	    		TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
	    		if (titleTextView != null) {
	    			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	    				titleTextView.setText(trackInfoTitle);
	    			}
	    			else {
	    				titleTextView.setText(getString(R.string.track_has_no_title));
	    			}
	    		}
	    		View descTextHeading = trackInfoView.findViewById(R.id.artist_heading);
	    		View descTextLine = trackInfoView.findViewById(R.id.artist_line);
	    		TextView descTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
	        	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	        		if (descTextHeading != null) {
	        			descTextHeading.setVisibility(View.VISIBLE);
	        		}
	        		if (descTextLine != null) {
	        			descTextLine.setVisibility(View.VISIBLE);
	        		}
	        		if (descTextView != null) {
	        			descTextView.setText(trackInfoArtist);
	        			descTextView.setVisibility(View.VISIBLE);
	        		}
	        	}
	        	else {
	        		if (descTextHeading != null) {
	        			descTextHeading.setVisibility(View.GONE);
	        		}
	        		if (descTextLine != null) {
	        			descTextLine.setVisibility(View.GONE);
	        		}
	        		if (descTextView != null) {
	        			descTextView.setVisibility(View.GONE);
	        		}
	        	}
	    		descTextHeading = trackInfoView.findViewById(R.id.album_heading);
	    		descTextLine = trackInfoView.findViewById(R.id.album_line);
	    		descTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
	        	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	        		if (descTextHeading != null) {
	        			descTextHeading.setVisibility(View.VISIBLE);
	        		}
	        		if (descTextLine != null) {
	        			descTextLine.setVisibility(View.VISIBLE);
	        		}
	        		if (descTextView != null) {
	        			descTextView.setText(trackInfoAlbum);
	        			descTextView.setVisibility(View.VISIBLE);
	        		}
	        	}
	        	else {
	        		if (descTextHeading != null) {
	        			descTextHeading.setVisibility(View.GONE);
	        		}
	        		if (descTextLine != null) {
	        			descTextLine.setVisibility(View.GONE);
	        		}
	        		if (descTextView != null) {
	        			descTextView.setVisibility(View.GONE);
	        		}
	        	}
	    		descTextHeading = trackInfoView.findViewById(R.id.year_heading);
	    		descTextLine = trackInfoView.findViewById(R.id.year_line);
	    		descTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
	        	if (trackInfoYear != null && trackInfoYear.length() > 0) {
	        		if (descTextHeading != null) {
	        			descTextHeading.setVisibility(View.VISIBLE);
	        		}
	        		if (descTextLine != null) {
	        			descTextLine.setVisibility(View.VISIBLE);
	        		}
	        		if (descTextView != null) {
	        			descTextView.setText(trackInfoYear);
	        			descTextView.setVisibility(View.VISIBLE);
	        		}
	        	}
	        	else {
	        		if (descTextHeading != null) {
	        			descTextHeading.setVisibility(View.GONE);
	        		}
	        		if (descTextLine != null) {
	        			descTextLine.setVisibility(View.GONE);
	        		}
	        		if (descTextView != null) {
	        			descTextView.setVisibility(View.GONE);
	        		}
	        	}
	    		descTextHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	    		descTextLine = trackInfoView.findViewById(R.id.shoutcast_line);
	    		descTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	        	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	        		if (descTextHeading != null) {
	        			descTextHeading.setVisibility(View.VISIBLE);
	        		}
	        		if (descTextLine != null) {
	        			descTextLine.setVisibility(View.VISIBLE);
	        		}
	        		if (descTextView != null) {
	        			descTextView.setText(trackInfoShoutcast);
	        			descTextView.setVisibility(View.VISIBLE);
	        		}
	        	}
	        	else {
	        		if (descTextHeading != null) {
	        			descTextHeading.setVisibility(View.GONE);
	        		}
	        		if (descTextLine != null) {
	        			descTextLine.setVisibility(View.GONE);
	        		}
	        		if (descTextView != null) {
	        			descTextView.setVisibility(View.GONE);
	        		}
	        	}
	    		descTextHeading = trackInfoView.findViewById(R.id.description_heading);
	    		descTextLine = trackInfoView.findViewById(R.id.description_line);
	    		descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
	        	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	        		if (descTextHeading != null) {
	        			descTextHeading.setVisibility(View.VISIBLE);
	        		}
	        		if (descTextLine != null) {
	        			descTextLine.setVisibility(View.VISIBLE);
	        		}
	        		if (descTextView != null) {
	        			descTextView.setText(trackInfoDescription);
	        			descTextView.setVisibility(View.VISIBLE);
						// Scrolling is posted so it happens after layout, restoring
						// trackInfoScrollY; it only runs when a description is shown.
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
	        	}
	        	else {
	        		if (descTextHeading != null) {
	        			descTextHeading.setVisibility(View.GONE);
	        		}
	        		if (descTextLine != null) {
	        			descTextLine.setVisibility(View.GONE);
	        		}
	        		if (descTextView != null) {
	        			descTextView.setVisibility(View.GONE);
	        		}
	        	}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Starts the info lookup for the pending track. Live streams use ShoutcastInfoTask
			// unless their uri matches lastBadHtml, which shows the empty dialog at once. Assets
			// are opened from the assets folder, and other tracks go to FileMetadataTask.
			if (pendingTrackItem != null) {
				if (pendingTrackItem.type.isLiveStream()) {
	                if (hasNewHtml(pendingTrackItem.uri)) {
	                	final AudioItem item = pendingTrackItem;
	                	pendingTrackItem = item;
	    				AudioActivityTrackCallback callback = new AudioActivityTrackCallback(Audio218215.this, item);
						ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
						pendingTask = task;
						task.execute(new String[] { item.uri });
	                }
	                else {
	                	showTrackInfoAsync(pendingTrackItem, TrackInfo2.empty());
	                }
				}
				else {
	            	final AudioItem item = pendingTrackItem;
	            	pendingTrackItem = item;
					AudioActivityInfoCallback callback = new AudioActivityInfoCallback(Audio218215.this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;
						try {
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// A playlist folder is prefixed to the asset name; for example folder
							// "audio" and uri "a.mp3" open "audio/a.mp3".
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor fd = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[] { fd });
						}
						catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								TrackRunnable r = new AudioActivityTrackRunnable(item);
								handler.post(r);
							}
						}
					}
					else {
						FileMetadataTask task = new FileMetadataTask(callback);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else {
                if (handler != null) {
                	handler.post(new AudioActivityErrorRunnable());
                }
			}
		}
	}

    @Override
    protected void onRestart() {
    	super.onRestart();
    	
		// For expandable playlists the ad is refreshed. A playlist left expanded is expanded
		// again, and a saved one is reloaded if no older than 24 hours.
		if (playlistExpandable) {
    		AdManager.refresh();
	    	PlaylistStatus status = Audio218215_PlaylistManager.getStatus(this);
	    	if (status == PlaylistStatus.EXPANDED) {
	    		expandPlaylist();
	    	}
	    	else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
	    	}
		}
    }
    
	/**
	 * Asks the playlist manager to load the playlist file; the result arrives as a PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev540217.app696617.Audio218215.PlaylistManager.action.LOAD", null, 
				Audio218215.this, Audio218215_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218215_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
        // Decided by the shared static helper.
        return sActivityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		// Layout that holds the recycler, the controls stub and the ad area.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Same title the toolbar shows, set in onCreate.
		return getString(R.string.Audio218215_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void onToolbarSwatchReady(int fillColor, int textColor) {
		// A fill colour of -1 leaves the controls background alone; the text colour is always
		// passed on, and -1 there falls back to theme colours.
		if (fillColor != -1) {
			toolbarColor = fillColor;
	        LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
	        if (musicControls != null) {
	        	musicControls.setBackgroundColor(toolbarColor);
	        }
		}
		applyToolbarColors(textColor);
	}

}
