/*
 * Shows a playlist of audio tracks in a RecyclerView and controls a bound AudioService by sending
 * it play, pause, stop, previous and next intents. The playlist is built directly from array
 * resources, or, when the resources are expandable, it is loaded, expanded and saved by
 * Audio218246_PlaylistManager, whose broadcasts swap in the new playlist and sync it into the
 * service. AudioService broadcasts drive the title text, the seek bar, the play/pause buttons and
 * a blinking elapsed time while playback is paused. Track context-menu items open a track-info
 * dialog filled by background lookups, manage cache downloads, or set a track as ringtone,
 * notification or alarm sound once the write-settings and storage permissions are granted. Shuffle
 * and repeat modes are stored in shared preferences and applied to both the local playlist and the
 * service's playlist.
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

import com.mivorio.dev540217.app696617.AudioService.PlayerState;
import com.mivorio.dev540217.app696617.Playlist.AdvanceReason;
import com.mivorio.dev540217.app696617.Playlist.PlaylistSource;
import com.mivorio.dev540217.app696617.Playlist.RepeatMode;
import com.mivorio.dev540217.app696617.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the click listener for the player controls and as the track-tap and
 * context-menu listener of the PlaylistAdapter that setupAdapter installs.
 */
public class Audio218246 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

	private static boolean initialized = true;
	/**
	 * Shared by every instance; isParentReachable passes it this activity and the "material" key.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

	/**
	 * Holds the last text given to setTrackTitle, even when the title view is missing. It is saved
	 * in the instance state and reapplied in onCreate, and the receiver compares it with the
	 * no_track string to decide whether to blank the title.
	 */
	private String statusText;
	/**
	 * The three receivers are created and registered in onStart and are unregistered and set back
	 * to null in onStop, so a null value means "not registered" and prevents registering twice.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Root of the track-info dialog. onCreateDialog inflates it, onPrepareDialog fills its
	 * sections, and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The view fields are looked up lazily by the setters that use them. onStop nulls seekBar and
	 * titleView so they are looked up again on the next start.
	 */
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Primary colour from onToolbarSwatchReady, painted onto the music-controls background.
	 */
	private int toolbarSwatch;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * ARGB colour used by play, pause, prev, next and the time texts until applyThemeColors
	 * replaces it with a theme or swatch colour.
	 */
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Colour for the shuffle and repeat indicators in their inactive state. The active state uses
	 * accentColor instead, so the two colours mark on and off.
	 */
	private int accentFilterColor = accentColor;
	/**
	 * Set to true when the activity hands over a non-configuration instance, and reset to false on
	 * every onPause.
	 */
	private boolean configChanging;

	/**
	 * Stays at -1 until onCreate reads the rotation of the default display.
	 */
	private int displayRotation = -1;

	/**
	 * Passed to ResourceUtils.getAppName to build the fallback share text when no track text is
	 * available.
	 */
	int lastTypeIndex = -1;

	/**
	 * The track-info fields hold what the info dialog shows. A null or empty field hides that
	 * section in onPrepareDialog. All of them are saved in the instance state and restored in
	 * onCreate, so an open dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info lookup is under way. It is set before TRACK_PROGRESS_DIALOG is shown,
	 * read by onPrepareDialog to start the lookup, and saved as a parcelable so the lookup starts
	 * again after recreation. Every completion path clears it.
	 */
	AudioItem pendingItem;
	/**
	 * The lookup task that is running. Cancelling the progress dialog or destroying the activity
	 * cancels it.
	 */
	TrackInfoTask infoTask;

	/**
	 * True while the info dialog is meant to be open. OK or cancel clears it, and onPrepareDialog
	 * fills the dialog only while it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * Marked volatile so that a write from one thread is visible to a read on another. It is saved
	 * under its own bundle key and compared by isNotLastBadUrl.
	 */
	volatile String lastHtml;
	/**
	 * True when the playlist comes from Audio218246_PlaylistManager rather than straight from
	 * resources. This decides whether onRestart reloads and whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or setupAdapter starts track 0 and then clears the
	 * flag. onCreate resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * The playlist shown in the list. It may be replaced by the service's instance, or by a
	 * playlist the manager loaded or expanded.
	 */
	private Playlist playlist;
	/**
	 * Player type read from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;

	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy. A disconnect
	 * changes serviceBound and leaves this reference in place.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * True between bindService and either the connection or onStop. It stops onStart from binding
	 * a second time, and it lets onStop unbind a bind that is still pending.
	 */
	private boolean serviceBinding = false;

	/**
	 * These flags decide which items onCreateTrackContextMenu adds and which of those items
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
	 */
	private boolean showShareAction = true;

	// Current visibility of the blinking elapsed-time text while paused
	private boolean blinkVisible = false;
	/**
	 * A no-argument Handler is tied to the looper of the thread that creates the activity. The
	 * track-info callbacks post through it so they can touch dialogs and fields from the thread
	 * that owns the UI.
	 */
	private final Handler handler = new Handler();

	/**
	 * Returns "audio_event": CLASS_NAME lower-cased, followed by "_event". The static field is
	 * initialised before any call can run, even though it is declared after the method.
	 */
	private static String getEventName() {
		return CLASS_NAME.toLowerCase() + "_event";
	}
	private static final String CLASS_NAME = "Audio";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is passed as the maximum age when loading the saved
	 * playlist file.
	 */
	private static final long ONE_DAY = 86400000L;

	/**
	 * Records a refresh-progress request made before the options menu existed. onCreateOptionsMenu
	 * replays it. It is also saved across recreation.
	 */
	private boolean startProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * The refresh item found in the inflated menu, or null when the menu is not built yet or the
	 * item was removed.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * onStop cancels this task and sets it back to null.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Set by cacheConnection. Each cache action checks it for null and falls back to a
	 * startService intent where one exists.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Set to null when the cache service disconnects.
	 */
	private PendingCacheTask cacheAnimator;

	/**
	 * Connection to AudioService. On connect it reconciles the service's playlist with the local
	 * one and refreshes the controls.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service in serviceRef. Its get() result is
			// cast to AudioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Runs before the playlist reconciliation, so isPlayingCurrentPlaylist compares
			// against the playlist this activity already holds.
			updateSeekBar();

			// If the service is paused on this playlist, the blinking time resumes so a reconnect
			// shows the paused state.
			if (isPlayingCurrentPlaylist() && audioService.getPlayerState() == PlayerState.Paused) {
				startBlink();
			}

			// Both the playlist and the service must be present. With no playlist yet, the manager
			// broadcast does the sync later through syncServicePlaylist.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// If the service already holds a non-empty playlist that is the same playlist, the
				// activity adopts the service's instance so the index and state match what is
				// playing. A different playlist in the service is left alone. Autostart is turned
				// off in both branches, so binding alone does not start playback.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist or an empty one, so it receives this activity's
					// playlist without starting playback.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// A refresh that was waiting for the service now starts the first track.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			// Indicators reflect the saved modes, whichever playlist instance is now in use.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag changes. audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. On connect it keeps the service and asks it for this
	 * screen's cache file. On disconnect it clears the bound flag and cacheAnimator.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.requestCache("Audio218246_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheAnimator = null;
		}
	};

	/**
	 * Each tick flips the elapsed-time view. With blinkVisible false, the first tick hides the
	 * text and sets the flag to true, the next tick shows it and sets it to false, and so on.
	 * stopBlink forces the view visible but leaves the flag where it is.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				// The flip happens only when the time view exists, so the phase does not advance
				// while the view is missing.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it is playing. It reposts itself only when isPlaying()
	 * is true, so the loop stops on pause or stop, and it stops when onStop nulls seekBar.
	 * updateSeekBar and the Playing broadcast restart it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					// A position of -1 means the service has no position. The bar then gets -1 and
					// the text reads "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Maps each control to a service intent. Prev and next go to the service only while it holds
	 * this playlist. Otherwise they move the local index and redraw the list, and with no playlist
	 * they show an error toast.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands over the local playlist first. It then starts the service
                    // at the playlist's current index, or at 0 when there is no playlist, with
                    // player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // The action string comes from the service instance and the target from its
                    // runtime class, so any AudioService subclass receives its own action.
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio218246.this,
                            audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio218246.this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio218246.this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, it steps the track itself. Otherwise only
                // the list's current index moves and no playback starts.
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, Audio218246.this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio218246.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, Audio218246.this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio218246.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles. SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL, each with a toast.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for
                // each step. Any other value is left unchanged.
                RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
		}
	}

	/**
	 * Negative positions, such as an adapter's "no position" value of -1, are ignored.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position >= 0) {
			playTrackAt(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds a track's menu. The group id encodes the action and the item id carries the track
	 * index, and onContextItemSelected decodes both. The info item (group 6) appears only when the
	 * item exists. The ringtone item also needs a phone radio.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		// An invalid index leaves the menu empty, so no item with a bad index can be chosen.
		if ((playlist != null)
				&& (playlist.isValidIndex(trackIndex))) {
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled
					&& hasPhoneService()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the track index and the group id selects the action. Groups 11 to 19 handle
	 * download, cancel, play, pause, stop, rewind and delete by the same convention. Unknown
	 * groups go to the superclass directly, and an id of -1 falls through to the superclass at the
	 * end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		boolean eventHasBeenCaught = false;

		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				case 1: {
					if (ringtoneEnabled) {
						// When the app may write system settings, the flow moves straight to the
						// storage-permission step. Otherwise it asks for write-settings first, and
						// onActivityResult resumes the flow with the stored type and index.
						if (canWriteSettings()) {
							requestStoragePermission(SET_RINGTONE_PERMISSION_REQUEST, trackIndex);
						} else {
							requestSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, trackIndex);
						}
					}

					break;
				}

				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, trackIndex);
						} else {
							requestSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, trackIndex);
						}
					}

					break;
				}

				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(SET_ALARM_SOUND_PERMISSION_REQUEST, trackIndex);
						} else {
							requestSettingsPermission(SET_ALARM_SOUND_PERMISSION_REQUEST, trackIndex);
						}
					}

					break;
				}

				case 4: {
					if (shareEnabled) {
						// Share sends plain text. The text is empty for an item with neither title
						// nor uri, and is then replaced with the listening_to text built from the
						// app name.
						Intent intent = null;

						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(trackIndex);

							if (selectedItem != null) {
								String nowPlayingText = buildNowPlayingText(selectedItem);

								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to,
											ResourceUtils.getAppName(Audio218246.this, lastTypeIndex));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(Audio218246.this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio218246.this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}

					break;
				}

				// Group 6 stores the item and shows the progress dialog. onPrepareDialog for
				// TRACK_PROGRESS_DIALOG then starts the actual lookup.
				case 6: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);

						if (selectedItem != null) {
							selectedItem.type.isLiveStream();
							pendingItem = selectedItem;
							showDialog(TRACK_PROGRESS_DIALOG);
						}
					}

					break;
				}

				// Groups 11 and 12 download only items that are downloadable and not live streams.
				// They differ only in the autoplay value, true for 11 and false for 12. When the
				// cache service is not bound, the request goes through a DOWNLOAD intent with the
				// same uri and autoplay extras.
				case 11: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);

						if ((selectedItem != null)
								&& selectedItem.isDownloadable()
                                && !selectedItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.uri, false, true);
							} else {
								Intent serviceIntent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", selectedItem.uri);
								serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", true);
								startService(serviceIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}

					break;
				}

				case 12: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);

						if ((selectedItem != null)
								&& selectedItem.isDownloadable()
                                && !selectedItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.uri, false, false);
							} else {
								Intent serviceIntent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", selectedItem.uri);
								serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}

					break;
				}

				// Cancelling a download needs a bound cache service. There is no intent fallback.
				case 13: {
					if ((playlist != null)
							&& (audioCacheService != null)) {
						AudioItem selectedItem = playlist.getItem(trackIndex);

						if (selectedItem != null) {
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}

					break;
				}

				case 14: {
					playTrackAt(trackIndex);

					getEventName();
					getActivityTitleForAnalytics();

					break;
				}

				case 15: {
					playTrackAt(trackIndex);

					getEventName();
					getActivityTitleForAnalytics();

					break;
				}

				// Pause (group 16) and stop (group 17) act only on the track the service is
				// currently on in this same playlist. Autostart is switched off first so the
				// service does not restart playback on its own.
				case 16: {
					if ((audioService != null)
							&& (playlist != null)) {
						boolean playlistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());

						if (playlistIsLoaded && playlist.isCurrentIndex(trackIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
									Audio218246.this, audioService.getClass());
							startService(serviceIntent);
						}
					}

					break;
				}

				case 17: {
					if ((audioService != null)
							&& (playlist != null)) {
						boolean playlistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());

						if (playlistIsLoaded && playlist.isCurrentIndex(trackIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent serviceIntent = new Intent(audioService.getStopAction(), null,
									Audio218246.this, audioService.getClass());
							startService(serviceIntent);
						}
					}

					break;
				}

				// Group 18 rewinds. For the current track of a loaded playlist it seeks the player
				// to 0 and resets the stored cache progress. For any other track it only resets
				// the cache progress, which needs a bound cache service. The list redraws only if
				// something changed.
				case 18: {
					if ((audioService != null)
							&& (playlist != null)) {
						boolean playlistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean changed = false;

						if (playlistIsLoaded && playlist.isCurrentIndex(trackIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							}

							changed = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
								changed = true;
							}
						}

						// notifyDataSetChanged redraws every row so progress shown in the rows
						// matches the reset.
						if (changed) {
							RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}

				case 19: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);

						if (selectedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(selectedItem.uri);
							} else {
								Intent serviceIntent = new Intent("com.mivorio.dev540217.app696617.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.FROM_URI", selectedItem.uri);
								startService(serviceIntent);
							}
						}
					}

					break;
				}

				// Returns at once. The default group never sets eventHasBeenCaught.
				default: {
					return super.onContextItemSelected(item);
				}
			}

			eventHasBeenCaught = true;
		}

		// Every handled group, even one whose checks skipped all work, reports the event as
		// consumed.
		return eventHasBeenCaught ? true : super.onContextItemSelected(item);
	}

	/**
	 * Order matters. The controls stub is inflated before the buttons are looked up. The
	 * RecyclerView exists before setupAdapter can run. Saved state is restored before the playlist
	 * source is chosen, because a pending track-info lookup changes the load age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio218246_activity_title);

		// A ViewStub holds the control bar until it is inflated here. With NO_ID as the inflated
		// id, the inflated root keeps the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set Listeners
		if (playButton == null) {
			// Each control is optional. A layout without it simply gets no listener.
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

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// A fixed size lets the RecyclerView skip re-measuring itself when the adapter contents
		// change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

 		boolean gettingTrackInfo = false;

		// Each key read here matches one written in onSaveInstanceState. The permission fields
		// default to -1, meaning nothing is pending.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			// A saved item means a lookup was interrupted by recreation. This counts like an open
			// info dialog when choosing the load age.
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

            // The title view may not exist yet. setTrackTitle still stores the text in statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingPermissionType = savedInstanceState.getInt("PendingPermissionRequest", -1);
			pendingPermissionCode = savedInstanceState.getInt("PendingPermissionArg", -1);
		}

		// A recreated activity does not auto-play a pending refresh.
		refreshPending = false;

		// When the manager is not already busy, the playlist source is chosen here. Expandable
		// resources are loaded from the saved JSON file, with a maximum age of 0 when track info
		// is being shown or fetched and ONE_DAY otherwise. Non-expandable resources are built into
		// a playlist at once.
		if (!Audio218246_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio218246_track_types, R.array.Audio218246_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				if (showingTrackInfo
						|| gettingTrackInfo) {
					loadPlaylistFile(0);
				} else {
					loadPlaylistFile(ONE_DAY);
				}
			} else {
				// Build a playlist from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Uses the same id string as refreshPlaylistFromResources.
				expander.id = "Audio218246/playlist_696617_540217_218246";

				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio218246_track_files,
						R.array.Audio218246_track_titles,
						R.array.Audio218246_track_descriptions,
						R.array.Audio218246_track_types);
				resourceExpander.source = PlaylistSource.AUTOMATIC;
				// Modes come from preferences, so a rebuilt playlist keeps the user's shuffle and
				// repeat choices.
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();

				// The playlist is ready immediately on this path, so the adapter is attached in
				// onCreate, with no broadcast needed.
				playlist = resourceExpander.build();

				setupAdapter();
			}
		} else {
			// The manager is already loading or expanding. A fresh start works out the expandable
			// flag again. A recreated activity keeps its restored flags. The refresh spinner is
			// shown while expansion is running, and PLAYLIST_EXPANDED or ERROR hides it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio218246_track_types, R.array.Audio218246_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio218246_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// AdManager.loadBanner receives the content ad layout.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the accent from the toolbar theme, because no swatch
		// exists yet.
		applyThemeColors(-1);
	}

	/**
	 * Every time the activity leaves the foreground, the scroll position and the track state are
	 * written to its preferences, so setupAdapter can scroll back.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		configChanging = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Only expandable playlists are refreshed when the activity returns from being stopped.
	 * EXPANDED status starts a new expansion, and SAVED status reloads the file with a one-day
	 * maximum age. Any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio218246_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				refreshPlaylistFromResources();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long timeDelta = ONE_DAY;
				loadPlaylistFile(timeDelta);
			}
		}
	}

	/**
	 * Binds to the service unless a bind is already under way, then registers the three receivers.
	 * The seek bar is updated last so it reflects the service state at the time of this start.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playbackType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// Bound with the START action and player type 0. BIND_AUTO_CREATE creates the service
			// if it is not running.
			Intent serviceIntent = new Intent("com.mivorio.dev540217.app696617.audio.action.START", null,
					Audio218246.this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, conn, BIND_AUTO_CREATE);
		}

		// Listens for player state, now-playing text, position, track and error broadcasts. Each
		// one is handled only while the service holds this playlist.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev540217.app696617.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Listens for the two results of SetRingtoneService: ringtone set and error.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev540217.app696617.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app696617.Audio218246.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540217.app696617.Audio218246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540217.app696617.Audio218246.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540217.app696617.Audio218246.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540217.app696617.Audio218246.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs here because the views or the service may have changed while the activity was
		// stopped. Before the connection exists, audioService may still hold a reference from an
		// earlier start.
		updateSeekBar();
	}

	/**
	 * Saves the playlist unless the manager is busy, cancels the cache sync, and releases the
	 * service and the receivers. Nulling the views forces fresh lookups on the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Saving while the manager is saving or expanding is skipped, so a write does not run
		// against its work in progress.
		if (playlistExpandable
				&& !Audio218246_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind that is still pending is unbound too, so the connection cannot arrive after the
		// activity has stopped.
		if (serviceBound || serviceBinding) {
			unbindService(conn);
			serviceBound = false;
			serviceBinding = false;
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

		// A null titleView makes the next updateSeekBar reload the title from the service.
		titleView = null;
		seekBar = null;

		// The spinner collapses and startProgress is cleared, so a stopped screen does not replay
		// stale progress.
		hideRefreshAction();
	}

	/**
	 * Cancels any running info lookup and drops the service reference, then stops the blink timer.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;

		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	/**
	 * A primary colour of -1 means no swatch, so the control bar background is left as it is. The
	 * accent colour is passed on as is, and -1 makes applyThemeColors fall back to the toolbar
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		if (primaryColor != -1) {
			toolbarSwatch = primaryColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatch);
			}
		}

		applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Marks a configuration change, so code can tell it apart from a real exit until onPause
	 * resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the same keys that onCreate reads back. The pending item is stored only when a lookup
	 * is under way.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is shown. When no scroll
		// view is found, no offset is stored and onCreate reads 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);

				if (scrollView != null) {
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

		outState.putBoolean("StartProgressWhenActionReady", startProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("PendingPermissionRequest", pendingPermissionType);
		outState.putInt("PendingPermissionArg", pendingPermissionCode);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by whichButton. Dismissing the
	 * dialog goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		new android.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Asks the manager to load the saved JSON playlist no older than timeDelta milliseconds. The
	 * answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylistFile(long timeDelta) {
		Intent serviceIntent = new Intent("com.mivorio.dev540217.app696617.Audio218246.PlaylistManager.action.LOAD", null,
				this, Audio218246_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218246_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.MAX_AGE_MILLISECS", timeDelta);
		startService(serviceIntent);
	}

	/**
	 * Starts an expansion of the four resource arrays. The manager is first given a playlist
	 * carrying this screen's id and modes, and is told to save the result. The PLAYLIST_EXPANDED
	 * broadcast then delivers the playlist.
	 */
	private void refreshPlaylistFromResources() {
		Intent serviceIntent = new Intent("com.mivorio.dev540217.app696617.Audio218246.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio218246_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio218246/playlist_696617_540217_218246";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();

		// The manager's current playlist is replaced before the EXPAND intent is sent.
		Audio218246_PlaylistManager.setCurrentPlaylist(expander.build());

		serviceIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218246_track_files);
		serviceIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218246_track_titles);
		serviceIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218246_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218246_track_types);
		serviceIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218246_playlist.json");
		// With SAVE_AFTER_EXPANDING set, the expanded playlist is written to the same JSON file
		// that loadPlaylistFile reads.
		serviceIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);

		showRefreshAction();
	}

	/**
	 * The manager takes the playlist through its static current-playlist slot, so the slot is set
	 * before the SAVE intent is sent.
	 */
	private void savePlaylistFile() {
		Intent serviceIntent = new Intent("com.mivorio.dev540217.app696617.Audio218246.PlaylistManager.action.SAVE", null,
				this, Audio218246_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.FILENAME", "Audio218246_playlist.json");
		Audio218246_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Without a menu item yet, the request is remembered in startProgress. onCreateOptionsMenu
	 * calls this method again once the item exists.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			startProgress = false;
		} else {
			startProgress = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}

		startProgress = false;
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible, as the layout manager
	 * reports -1), the player state name and the current track index. commit writes synchronously,
	 * so the values are on disk before onPause returns.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisible == -1) {
				firstVisible = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", firstVisible);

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
	 * Resolves two colours and applies them. Play, pause, prev, next and the time and title texts
	 * use accentColor. The shuffle and repeat indicators use accentFilterColor, the inactive shade
	 * that updateShuffleIndicator and updateRepeatIndicator switch to accentColor when a mode is
	 * on.
	 */
	private void applyThemeColors(int newAccentColor) {
		// -1 means "use the toolbar theme". Its primary text colour becomes the accent, and
		// without a toolbar theme the previous accentColor stays.
		if (newAccentColor == -1) {
			int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarThemeRes != 0) {
				accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
			}
		} else {
			accentColor = newAccentColor;
		}

		// Without a toolbar theme, the filter colour equals the accent. Otherwise
		// getSecondaryTextColor derives it from the themed context and accentColor.
		accentFilterColor = accentColor;

		int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (toolbarThemeRes != 0) {
			accentFilterColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), accentColor);
		}

		View button = findViewById(R.id.play);

		if (button != null) {
			((ImageView)button).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.pause);

		if (button != null) {
			((ImageView)button).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView view = (TextView) findViewById(R.id.track_title);

		if (view != null) {
			view.setTextColor(accentColor);
		}

		view = (TextView) findViewById(R.id.time_current);

		if (view != null) {
			view.setTextColor(accentColor);
		}

		button = findViewById(R.id.prev);

		if (button != null) {
			((ImageView)button).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.next);

		if (button != null) {
			((ImageView)button).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.indicator_shuffle);

		if (button != null) {
			((ImageView)button).setColorFilter(accentFilterColor, PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.indicator_repeat);

		if (button != null) {
			((ImageView)button).setColorFilter(accentFilterColor, PorterDuff.Mode.SRC_IN);
		}

		// The total-time text uses the accent colour like the current-time text.
		view = (TextView) findViewById(R.id.time_total);

		if (view != null) {
			view.setTextColor(accentColor);
		}
	}

	/**
	 * The share action is either pinned to the toolbar with its icon or removed. The refresh item
	 * is kept only when needRefreshAction is set, and a refresh started before the menu existed is
	 * replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Replays a refresh that showRefreshAction could not show earlier because
			// refreshMenuItem was null.
			if (startProgress) {
				showRefreshAction();
			}
		} else {
			// Clearing the reference stops showRefreshAction and hideRefreshAction from touching a
			// removed item.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens. For
	 * example, a SHUFFLE preference checks shuffle_mode_on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

			if (shuffleSubMenu != null) {
				ShuffleMode mode = getShuffleMode();
				// SEQUENTIAL maps to "off". Any other shuffle mode maps to "on".
				int selectedId = (mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem selectedItem = shuffleSubMenu.findItem(selectedId);

				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

			if (repeatSubMenu != null) {
				RepeatMode mode = getRepeatMode();
				int selectedId;

				// A repeat mode outside the three known values is shown as off.
				switch (mode) {
					case OFF:
						selectedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						selectedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedId = R.id.repeat_mode_all;
						break;
					default:
						selectedId = R.id.repeat_mode_off;
						break;
				}

				MenuItem selectedItem = repeatSubMenu.findItem(selectedId);

				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The shuffle entries do not set eventHasBeenCaught, so the superclass also receives those
	 * selections after the mode is changed. The repeat entries are consumed only when a playlist
	 * exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean eventHasBeenCaught = false;

        final int id = item.getItemId();
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio218246.this,
                        audioService.getClass());
                startService(serviceIntent);
            }
            eventHasBeenCaught = true;
        } else if (id == R.id.refresh) {
            // The scroll and track state are saved before the new expansion so setupAdapter can
            // restore them once PLAYLIST_EXPANDED arrives.
            savePlaybackState();
            refreshPlaylistFromResources();

            getEventName();
            getActivityTitleForAnalytics();

            eventHasBeenCaught = true;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                eventHasBeenCaught = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                eventHasBeenCaught = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                eventHasBeenCaught = true;
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(Audio218246.this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            eventHasBeenCaught = true;
        } else if (id == R.id.share) {
			// The share text comes from the service when it has a track: listening_to wrapped
			// around the now-playing text, unless that text is empty or equals no_track, then the
			// uri when the item shows it. Otherwise it comes from the local current item. If both
			// give nothing, the text names the app.
			String nowPlayingText = "";

			if ((audioService != null) && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();

				if (title != null
						&& title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, title);
				}

				AudioItem item2 = audioService.getCurrentItem();

				if (item2 != null
						&& item2.showsUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}

					nowPlayingText += item2.uri;
				}
			} else if ((playlist != null)
					&& (playlist.getCurrentIndex() != -1)) {
				// buildNowPlayingText already wraps the text in listening_to, or returns "" when
				// the item has neither title nor uri.
				AudioItem item2 = playlist.getCurrentItem();
				nowPlayingText = buildNowPlayingText(item2);
			}

			// This fallback covers a service without a track and a playlist with no current index.
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to,
						ResourceUtils.getAppName(Audio218246.this, lastTypeIndex));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(intent);
			eventHasBeenCaught = true;
		}

		return eventHasBeenCaught ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Back from the system write-settings screen. If writing is now allowed and a request is
	 * pending, the flow continues to the storage-permission step. If writing is still refused, the
	 * pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SET_RINGTONE_REQUEST_CODE) {
			if (canWriteSettings()) {
				if ((pendingPermissionType != -1)
						&& (pendingPermissionCode != -1)) {
					requestStoragePermission(pendingPermissionType, pendingPermissionCode);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionCode = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the sound types that requestStoragePermission passed as the request
	 * code. A grant sets the pending track as that sound. Whatever the result, the pending request
	 * is cleared at the end.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case SET_RINGTONE_PERMISSION_REQUEST: {
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST: {
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case SET_ALARM_SOUND_PERMISSION_REQUEST: {
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermissionType = -1;
		pendingPermissionCode = -1;
	}

	/**
	 * A missing TelephonyManager counts as having a phone. A device that reports PHONE_TYPE_NONE,
	 * such as a Wi-Fi-only tablet, returns false, which hides the ringtone item and blocks
	 * ringtone setting.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Shows pause only when playback is on and the service holds this playlist. Otherwise play is
	 * shown. Exactly one of the two is visible whenever both buttons exist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playing
				&& isPlayingCurrentPlaylist()) {
			playing = true;
		} else {
			playing = false;
		}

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

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, so the list keeps
	 * its state. It then scrolls to the row saved by savePlaybackState and, when a refresh is
	 * pending, starts track 0 if the service is stopped, or paused on another playlist.
	 */
	private void setupAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218246));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (refreshPending
					&& (playlist != null)
					&& (audioService != null)) {
				boolean playlistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());

				// A service paused on this same playlist keeps its position rather than jumping to
				// the first track.
				if (audioService.isStopped() ||
						(audioService.isPaused() &&
								!playlistIsLoaded)) {
					playTrackAt(0);
				}

				refreshPending = false;
			}
		}
	}

	/**
	 * statusText is stored first, so the text survives even when the view is missing and is
	 * reapplied after recreation.
	 */
	private void setTrackTitle(String status) {
		statusText = status;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(status);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * The seek bar is looked up again on each call because onStop nulls it. The bar is enabled
	 * only while the service holds this playlist. Its maximum is the track duration, a -1 position
	 * or duration shows "0:00", and the once-a-second updater starts when the service is playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if ((audioService != null)
					&& isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// A null titleView means the title has not been set since start or since a new
					// track began, so it is taken from the service.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// Starts the progressUpdater loop. It stops by itself once the service is no
					// longer playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on every call. Only user drags seek, and only while the
				// service holds this playlist. The time text follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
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
				// A seek bar with no matching service playlist is disabled, so it cannot seek
				// another playlist's track.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Sets the bar to 0 and the text to "0:00" without touching the service.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Does nothing until the time view has been found. The view is then forced visible so the time
	 * never stays hidden after playback resumes or stops.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both indicators are drawn from the stored preferences, not from either playlist.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * True when the service exists and holds the same playlist as this screen, whether it is
	 * playing, paused or stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) &&
				(playlist != null) &&
				(playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * True only when the cache service is bound and a file exists at its path for this non-empty
	 * uri.
	 */
	private boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * A null url counts as "bad", so no metadata lookup is started for it.
	 */
	private boolean isNotLastBadUrl(String url) {
		return url != null && !url.equals(lastHtml);
	}

	/**
	 * Moves the local index, then takes the item at that position from the adapter. Only when the
	 * item and the service both exist does it hand over the playlist and send play with the track
	 * index. Without a binding it binds with the same intent; otherwise it refreshes the seek bar.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
		AudioItem current = adapter != null ? (AudioItem) adapter.getItem(position) : null;

		// Autostart is turned off because the explicit play intent starts the track.
		if (current != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio218246.this,
					audioService.getClass());
			startIntent.putExtra("com.mivorio.dev540217.app696617.extra.TRACK_INDEX", position);
			startService(startIntent);

			// Nulling the view makes updateSeekBar fetch the new track's title from the service.
			titleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(startIntent, conn, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * For example, title T with artist A and album B gives "T (A, B)". Title T with only a year Y
	 * gives "T (Y)". Without a title the uri is used, or "" if there is none. A non-empty result is
	 * wrapped in the listening_to string.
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

				// The uri goes after the detail text, as in "T (A) uri", whenever showsUri is
				// true.
				if (item.showsUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}

					text = text + item.uri;
				}
			} else {
				// An untitled item falls back to its uri alone, so the uri is not added a second
				// time.
				String uri = item.uri;

				if (uri != null && uri.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}

		// An empty text stays empty, so callers can substitute their own fallback.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Fills the info fields for a stream lookup. Real metadata adds the current song title under
	 * the item title and builds five status lines. Otherwise only the item title is used. Artist,
	 * album and year are always cleared.
	 */
	private void setTrackInfoFromMetadata(AudioItem item, TrackInfo2 info) {
		// info is compared by reference with TrackInfo2.empty(); only other non-null instances
		// produce the stream details.
		if (info != null && info != TrackInfo2.empty()) {
			String lineSeparator = System.getProperty("line.separator");

			// The song title goes below the item title after two line separators.
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// The lines are, in order: online or offline (any non-zero online value counts as
			// online), current and unique listeners, peak, maximum and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(info.online != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Blank values hide these three sections in onPrepareDialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * May be called from a lookup's background callback. The task and pending item are cleared at
	 * once, and the dialog work is posted to the handler: the progress dialog is removed, the
	 * fields are filled, the scroll is reset to the top and the info dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(TRACK_PROGRESS_DIALOG);
					setTrackInfoFromMetadata(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNotLastBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * The track-info helpers end the lookup as showTrackInfo does: the task and pending item are
	 * cleared, so onSaveInstanceState stops saving an item to look up again.
	 */
	void clearTrackInfoLookup() {
		infoTask = null;
		pendingItem = null;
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
		removeDialog(TRACK_INFO_DIALOG);
	}

	// Keeps the player's playlist in step with a newly loaded or expanded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service or no new playlist, nothing is done.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.checkState();

				// When the service holds a different object of the same playlist, the track it is
				// on is carried into the new playlist. For example, if the service's index points
				// at a track other than its current item, the current item is searched for in the
				// new playlist by item, then by uri. A service holding some other playlist keeps
				// it.
				if (!servicePlaylist.equals((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int matchedIndex = servicePlaylist.getCurrentIndex();

					// The service's own index is trusted only when it names the same track as the
					// service's current item.
					if ((matchedIndex == -1)
							|| !AudioItem.isSameTrack(servicePlaylist.getItem(matchedIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();

						if (item != null) {
							matchedIndex = newPlaylist.indexOf(item);

							if (matchedIndex == -1) {
								matchedIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							matchedIndex = -1;
						}
					}

					// A search that found nothing (-1) leaves the new playlist's index as it was.
					if (newPlaylist.isValidIndex(matchedIndex)) {
						newPlaylist.setCurrentIndex(matchedIndex);
					}
				}

				// The player state is copied whenever the service already had a playlist, so the
				// rows can show it.
				newPlaylist.playerState = audioService.getPlayerState();
			}

			// Reached when the service had no playlist, or held this playlist or the same
			// playlist. In each case it now holds the new instance.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Ids for the framework's managed dialogs. onCreateDialog builds each dialog once,
	 * onPrepareDialog refreshes it before each show, and removeDialog discards it.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_PROGRESS_DIALOG = 3;

	/**
	 * Builds the info dialog around a freshly inflated view and a spinning progress dialog.
	 * Cancelling the progress dialog cancels only a lookup that is running, which also clears the
	 * pending item.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch(id) {
			case TRACK_INFO_DIALOG: {
				LayoutInflater factory = LayoutInflater.from(Audio218246.this);
				// trackInfoView is replaced with each build, so onPrepareDialog and
				// onSaveInstanceState always use the dialog's current view.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.app.AlertDialog.Builder(Audio218246.this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();

				break;
			}

			case TRACK_PROGRESS_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(Audio218246.this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));

				progressDialog.setIndeterminate(true);

				// With no running task, cancelling just dismisses the dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;

							removeDialog(TRACK_PROGRESS_DIALOG);
						}
					}
				});

				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Before the info dialog shows, each of the five sections is filled or hidden. Before the
	 * progress dialog shows, the lookup for pendingItem starts, because showDialog always passes
	 * through here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			// The fields are written into the dialog only while it should be open.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (view != null) {
						// An empty title shows the track_has_no_title text.
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							view.setText(trackInfoTitle);
						} else {
							view.setText(getString(R.string.track_has_no_title));
						}
					}

					// Each optional section has a heading, a divider line and a text view. All
					// three are shown when the text is non-empty and hidden with GONE otherwise.
					View labelView = trackInfoView.findViewById(R.id.artist_heading);
					View dividerView = trackInfoView.findViewById(R.id.artist_line);
					TextView contentView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}

						if (dividerView != null) {
							dividerView.setVisibility(View.VISIBLE);
						}

						if (contentView != null) {
							contentView.setText(trackInfoArtist);
							contentView.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}

						if (dividerView != null) {
							dividerView.setVisibility(View.GONE);
						}

						if (contentView != null) {
							contentView.setVisibility(View.GONE);
						}
					}

					labelView = trackInfoView.findViewById(R.id.album_heading);
					dividerView = trackInfoView.findViewById(R.id.album_line);
					contentView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}

						if (dividerView != null) {
							dividerView.setVisibility(View.VISIBLE);
						}

						if (contentView != null) {
							contentView.setText(trackInfoAlbum);
							contentView.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}

						if (dividerView != null) {
							dividerView.setVisibility(View.GONE);
						}

						if (contentView != null) {
							contentView.setVisibility(View.GONE);
						}
					}

					labelView = trackInfoView.findViewById(R.id.year_heading);
					dividerView = trackInfoView.findViewById(R.id.year_line);
					contentView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}

						if (dividerView != null) {
							dividerView.setVisibility(View.VISIBLE);
						}

						if (contentView != null) {
							contentView.setText(trackInfoYear);
							contentView.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}

						if (dividerView != null) {
							dividerView.setVisibility(View.GONE);
						}

						if (contentView != null) {
							contentView.setVisibility(View.GONE);
						}
					}

					labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
					dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
					contentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}

						if (dividerView != null) {
							dividerView.setVisibility(View.VISIBLE);
						}

						if (contentView != null) {
							contentView.setText(trackInfoShoutcast);
							contentView.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}

						if (dividerView != null) {
							dividerView.setVisibility(View.GONE);
						}

						if (contentView != null) {
							contentView.setVisibility(View.GONE);
						}
					}

					labelView = trackInfoView.findViewById(R.id.description_heading);
					dividerView = trackInfoView.findViewById(R.id.description_line);
					contentView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}

						if (dividerView != null) {
							dividerView.setVisibility(View.VISIBLE);
						}

						if (contentView != null) {
							contentView.setText(trackInfoDescription);
							contentView.setVisibility(View.VISIBLE);

							// The saved scroll offset is applied only in the description branch,
							// since that section is the one long enough to need scrolling.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								// Posted so the scroll runs after the new text has been laid out.
								// Scrolling at once would be limited by the old content height.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}

						if (dividerView != null) {
							dividerView.setVisibility(View.GONE);
						}

						if (contentView != null) {
							contentView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == TRACK_PROGRESS_DIALOG) {
			// Picks the lookup by item kind. Live streams use ShoutcastInfoTask. Assets use
			// AssetInfoTask on a file descriptor. Anything else uses FileMetadataTask on the uri.
			// Every path ends by showing the info dialog.
			final AudioItem item = pendingItem;

			if (item != null) {
				if (item.type.isLiveStream()) {
					// lastHtml holds the uri of the last stream whose metadata query failed. That
					// uri is not queried again; empty metadata is shown straight away instead.
					if (isNotLastBadUrl(item.uri)) {
						pendingItem = item;
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new AudioActivityFetchListener(this, item));
						infoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingItem = item;
					// Shared by the asset and file tasks. A null info gives empty strings. The UI
					// update is posted to the handler because the callback's thread is not fixed.
					TrackInfoCallback tagListener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							final String title = info != null ? info.title : "", album = info != null ? info.album : "",
									artist = info != null ? info.artist : "", year = info != null ? info.year : "";
							infoTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(TRACK_PROGRESS_DIALOG);
										// An empty tag title falls back to the playlist title, so
										// the dialog always shows a title.
										trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
									}
								});
							}
						}
					};

					// Asset paths are relative to the playlist folder.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(tagListener);
						infoTask = assetTask;

						try {
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// For example, folder "audio" and uri "a.mp3" give "audio/a.mp3". A
							// null or empty folder gives "a.mp3".
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(TRACK_PROGRESS_DIALOG);
										setTrackInfoFromMetadata(item, TrackInfo2.empty());
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
									}
								});
							}
						}
					} else {
						FileMetadataTask urlTask = new FileMetadataTask(tagListener);
						infoTask = urlTask;
						urlTask.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {
				// No pending item, for example after restoring a progress dialog whose lookup
				// already ended, so the dialog is removed.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(TRACK_PROGRESS_DIALOG);
					}
				});
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio218246_activity_title);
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

	/**
	 * Passes the shared navigation helper this activity and the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// ================================================================================
	// setSound
	// ================================================================================
	private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
	/**
	 * The request codes 1 to 3 double as the pending request type and as the runtime permission
	 * request code.
	 */
	private static final int SET_NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
	private static final int SET_ALARM_SOUND_PERMISSION_REQUEST = 3;
	/**
	 * Request code for the system write-settings screen, handled in onActivityResult.
	 */
	private static final int SET_RINGTONE_REQUEST_CODE = 50;

	/**
	 * The type and track index of the sound request that is waiting for a permission. Both are -1
	 * when nothing is pending. They survive the dialogs, the settings screen and recreation
	 * through the instance state.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionCode = -1;

	/**
	 * Records the request, then explains why the permission is needed. OK opens the system
	 * write-settings page for this package. Cancel, any other button or a dismissal clears the
	 * pending request.
	 */
	private void requestSettingsPermission(int requestType, int position) {
		pendingPermissionType = requestType;
		pendingPermissionCode = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermissionType = -1;
								pendingPermissionCode = -1;
								break;
							}

							case DialogInterface.BUTTON_POSITIVE: {
								// The result comes back with SET_RINGTONE_REQUEST_CODE, whatever
								// sound type started the flow.
								Intent setIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								setIntent.setData(Uri.parse("package:com.mivorio.dev540217.app696617"));
								startActivityForResult(setIntent, SET_RINGTONE_REQUEST_CODE);
								break;
							}

							default: {
								pendingPermissionType = -1;
								pendingPermissionCode = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionCode = -1;
					}
				});
	}

	/**
	 * When storage access is already granted, the sound is set at once and the pending request is
	 * cleared. Otherwise a rationale dialog may come first. The permission is then requested with
	 * the sound type as request code, so onRequestPermissionsResult knows which sound to set.
	 */
	private void requestStoragePermission(final int requestType, int position) {
		pendingPermissionType = requestType;
		pendingPermissionCode = position;

		// Writing external storage is a runtime permission and must be checked on every request.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			// True only after an earlier refusal without "don't ask again", so the explanation
			// appears before the second system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingPermissionType = -1;
										pendingPermissionCode = -1;
										break;
									}

									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Audio218246.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
										break;
									}

									default: {
										pendingPermissionType = -1;
										pendingPermissionCode = -1;
										break;
									}
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionCode = -1;
							}
						});
			} else {
				// No rationale is needed, so the system prompt appears directly.
				ActivityCompat.requestPermissions(Audio218246.this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						requestType);
			}
		} else {
			switch (requestType) {
				case SET_RINGTONE_PERMISSION_REQUEST:
					setAsSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST:
					setAsSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_SOUND_PERMISSION_REQUEST:
					setAsSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// Reached only on the already-granted path. The other paths clear the request in the
			// dialog listeners or in onRequestPermissionsResult.
			pendingPermissionType = -1;
			pendingPermissionCode = -1;
		}
	}

	/**
	 * Before API 23 there is no separate write-settings grant, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
		return canWriteSettings;
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, an item that is not a
	 * live stream, and a phone radio for ringtones. Each failure shows its own toast. If all pass,
	 * SetRingtoneService receives the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int selectedIndex, int selectedType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.isValidIndex(selectedIndex) ?
						playlist.getItem(selectedIndex) : null;

				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(Audio218246.this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(selectedType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && selectedType == RingtoneManager.TYPE_RINGTONE) {
						// A ringtone needs telephony. Notification and alarm sounds are allowed
						// without it.
						Toast.makeText(Audio218246.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(Audio218246.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev540217.app696617.SetRingtoneService.RINGTONE_TYPE", selectedType);
						startService(intent);
					}
				} else {
					Toast.makeText(Audio218246.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio218246.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio218246.this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(selectedType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for the failure toasts.
	 */
	private String getSoundTypeName(int soundType) {
		String typeName;

		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeName = getString(R.string.ringtone);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				typeName = getString(R.string.notification_sound);
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				typeName = getString(R.string.alarm_sound);
				break;
			}

			// Only the three RingtoneManager types used here are accepted. Any other value throws
			// IllegalArgumentException.
			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}

		return typeName;
	}

	/**
	 * Ignores null or empty messages. One Toast is created and then reused, so a quick second mode
	 * change updates its text instead of queuing another toast.
	 */
	private void showToast(String message) {
		if ((message != null)
				&& (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	// Shuffle and repeat
	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
		// The local playlist takes the mode and is shuffled when shuffle turns on.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

        // The service's playlist gets the same mode. It is shuffled only when hasSameOrder says
        // its order differs from the local order, which may already have been shuffled above.
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;

		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE) {
				boolean allowShuffle;

				if (playlist != null) {
					allowShuffle = !serviceList.hasSameOrder(playlist);
				} else {
					allowShuffle = true;
				}

				if (allowShuffle) {
					serviceList.shuffle();
				}
			}
		}

		// The indicator and the preference change even when no playlist exists, so the choice
		// applies to the next one built.
		updateShuffleIndicator(shuffleMode);

        // Stored under PLAYLIST_MODE, which getShuffleMode reads first.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();

            if (preferencesEditor != null) {
                preferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                preferencesEditor.commit();
            }
        }

        if ((toastMessage != null)
                && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		// The service, the local playlist, the indicator and the REPEAT_MODE preference are all
		// updated, each one independently of the others.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();

            if (preferencesEditor != null) {
                preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
                preferencesEditor.commit();
            }
        }

        if ((toastMessage != null)
                && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

	/**
	 * Shuffle on shows the icon in accentColor. Sequential, or any other mode, resets the icon and
	 * uses the inactive accentFilterColor.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicatorButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorButton.setColorFilter(accentFilterColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE: {
					shuffleIndicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorButton.setColorFilter(accentFilterColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Off and all-tracks use the plain repeat icon, and one-track uses the repeat-one icon. Only
	 * off, and unknown modes, use the inactive colour.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicatorView != null) {
			switch (repeatMode) {
				case OFF: {
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(accentFilterColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK: {
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS: {
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(accentFilterColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Reads REPEAT_MODE with OFF as the default. A stored name that is not a RepeatMode constant
	 * makes valueOf throw. The playlist, service and OFF fallbacks apply only when the preferences
	 * object is null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", MODE_PRIVATE);

		if (preferences != null) {
			repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app696617.AudioActivity", MODE_PRIVATE);

		if (preferences != null) {
			shuffleMode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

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
	 * Applies playlists produced by the manager. Loaded and expanded playlists are adopted with
	 * the stored modes, synced into the service and shown. A load that finds nothing starts an
	 * expansion. An expansion error hides the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev540217.app696617.Audio218246.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it answers whether the service had no
				// playlist or held the previous one.
				boolean playlistIsLoadedInAudioService = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				// The manager keeps the result in a static slot that this reads.
				Playlist loadedPlaylist = Audio218246_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Syncing comes before setupAdapter so the adapter sees the index and player
					// state taken from the service.
					syncServicePlaylist(playlist);
					setupAdapter();
					updateModeIndicators();

					// The loaded playlist is written back with the current modes.
					savePlaylistFile();

					// Replaces the service's playlist only when it had none or held the previous
					// local playlist. A service playing something else keeps it.
					if (playlistIsLoadedInAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// Restores the paused blink once the new playlist matches the service again.
					if ((audioService != null)
							&& isPlayingCurrentPlaylist()
							&& (audioService.getPlayerState() == PlayerState.Paused)) {
						startBlink();
					}
				}
			} else if ("com.mivorio.dev540217.app696617.Audio218246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The saved file was missing or too old, so the playlist is built again from the
				// resources.
				refreshPlaylistFromResources();
			} else if ("com.mivorio.dev540217.app696617.Audio218246.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistIsLoadedInAudioService = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				// Handled like a load, without the save, because SAVE_AFTER_EXPANDING already
				// saves.
				Playlist expandedPlaylist = Audio218246_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					setupAdapter();
					updateModeIndicators();

					if (playlistIsLoadedInAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The expansion is over, whatever its result, so the spinner is collapsed.
				hideRefreshAction();
			} else if (!"com.mivorio.dev540217.app696617.Audio218246.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev540217.app696617.Audio218246.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR action reaches this branch. PLAYLIST_SAVED needs no handling.
				String status = intent.getStringExtra("com.mivorio.dev540217.app696617.PlaylistManager.extra.STATUS");

				if (status != null) {
					// The status extra must name a PlaylistStatus constant, or valueOf throws.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}

						default: {
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the controls from the service's broadcasts, but only while the service holds this
	 * playlist, so another screen's playback never shows here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore the broadcast if we're not playing the current playlist
			if (isPlayingCurrentPlaylist()) {
				// The STATE extra must name a PlayerState constant, or valueOf throws. After any
				// state, the rows are redrawn so each row's state marker updates.
				if ("com.mivorio.dev540217.app696617.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.STATE");
					intent.getIntExtra("com.mivorio.dev540217.app696617.extra.PLAYER_TYPE", 0);

					switch (PlayerState.valueOf(state)) {
						// Preparing a new track shows the service's title, switches to the pause
						// button, stops the blink and zeroes the time.
						case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
							stopBlink();

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");

                            break;
                        }

						// Stopped resets the bar and the buttons. The title is blanked unless it
						// already shows no_track, so the idle text remains.
						case Stopped: {
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlink();

							if ((statusText != null)
									&& !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}

							break;
						}

						// Playing re-reads duration and position, which also restarts the
						// once-a-second updater.
						case Playing: {
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlink();

							break;
						}

						// Paused swaps in the play button and starts blinking the elapsed time.
						case Paused: {
							updatePlayPauseButtons(false);
							startBlink();

							break;
						}

						default: {
							break;
						}
					}

					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev540217.app696617.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing extra counts as position 0.
						int position = intent.getIntExtra("com.mivorio.dev540217.app696617.extra.SEEK_POSITION", 0);

						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev540217.app696617.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.NOW_PLAYING_TEXT");

					// An empty text shows no_track. When the service is stopped and the title is
					// not no_track, the new text is replaced by "", matching the title blanked on
					// Stopped.
					if ((nowPlayingText == null)
							|| (nowPlayingText.length() == 0)) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if ((audioService != null)
								&& (audioService.getPlayerState() == PlayerState.Stopped)
								&& (statusText != null)
								&& !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}

					setTrackTitle(nowPlayingText);
				} else if (!"com.mivorio.dev540217.app696617.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev540217.app696617.broadcast.ERROR".equals(action)) {
					// A non-null error message replaces the title.
					String message = intent.getStringExtra("com.mivorio.dev540217.app696617.extra.ERROR_MESSAGE");

					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	// Brings the cache entries of the current playlist in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before the task runs, because doInBackground and onPostExecute read the
		 * activity through it.
		 */
		Audio218246 activity;

		/**
		 * Runs on a background thread, reading the activity's playlist and services. The result
		 * tells onPostExecute whether any cache entry changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;

			// Without a playlist or a bound cache service there is nothing to sync, and the result
			// is false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean storageReady = CacheSettings.isCachingEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playlistIsLoaded = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another playlist, a placeholder from
					// AudioItem.empty() stands in for its current item.
					AudioItem currentItem = playlistIsLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;

					// Checks isCancelled on every pass, so onStop's cancel stops the loop between
					// items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.matches(currentItem);

							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// A completed entry is marked incomplete when caching is off or
								// its file no longer exists.
								if (cacheItem.complete && !(storageReady && activity.isCached(uri))) {
									activity.audioCacheService.setComplete(uri, false);
									changed = true;
								}

								CacheItem.CacheState status = cacheItem.state;

								// Queued entries start downloading when auto download is allowed,
								// skipping items that are not downloadable and live streams.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!playlistIsLoaded || !isCurrent)) {
									// An entry still marked playing or streaming that is no longer
									// the service's current track of this playlist is set to
									// stopped.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's entry reflects the service: streaming or playing
							// while it plays, paused while it is paused. These writes count as
							// changes even if the state did not differ.
							if (playlistIsLoaded && isCurrent) {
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
				} else {
					// Without the player service, only the completeness check runs.
					int count = activity.playlist.size();
					changed = false;

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;

							if (activity.audioCacheService.hasItem(uri)
									&& activity.audioCacheService.getItem(uri).complete
									&& !(storageReady && activity.isCached(uri))) {
								activity.audioCacheService.setComplete(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}

				changed = false;
			}

			// Boxed because the untyped AsyncTask passes results as Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread after doInBackground returns, unless the task was cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			// The list redraws only when the sync changed something and the task was not
			// cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
