/*
 * Owns one MediaPlayer at a time and drives it from the playlist. play(index) releases the old
 * player, records the track, broadcasts TRACK_CHANGED and prepares a new player asynchronously;
 * onPrepared starts it. Each state change goes through setState, which broadcasts STATE_CHANGED,
 * and each now-playing change goes through setNowPlayingText. On completion the service asks the
 * playlist to advance, then plays the new index or stops. A player error or a failed setup stops
 * playback and broadcasts ERROR.
 */
package com.mivorio.dev540217.app696617;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist's tracks: packaged assets, files and URLs, and live streams. Screens bind to
 * it, hand it their playlist and send it the play, pause, stop, previous and next actions; it
 * reports its state, position, track and now-playing text by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared; hasTrack counts only Playing and Paused
     * as loaded.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev540217.app696617.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";

    /** The track a bind starts when autoStart is set. */
    public int startIndex;
    /**
     * Read only in onBind, so setAutoStart must be called before binding to have an effect.
     */
    private boolean autoStart;

    private Playlist playlist;
    /**
     * Holds the mode while no playlist is set. setRepeatMode writes both copies, and getRepeatMode
     * prefers the playlist's copy.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Null whenever nothing is loaded; release() and play() keep at most one instance alive.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Null means no track, and getNowPlayingText then falls back to the no_track string.
     */
    private String nowPlayingText;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind with autoStart set and a playlist present restarts playback at startIndex,
        // even when a track is already playing.
        if (autoStart && playlist != null) {
            play(startIndex);
        }
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A missing extra gives 0, and a negative index such as -4 is clamped to 0.
            int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, 0), 0);
            // Playback resumes in place only when it is paused on the same index and the item
            // there still matches the loaded one (same type and uri). Otherwise play restarts the
            // track from the beginning.
            if (state == PlayerState.Paused && playlist != null && playlist.isCurrentIndex(index)
                    && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
                player.start();
                setState(PlayerState.Playing);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause sent while Preparing or Stopped is ignored.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // After a successful advance, play follows the playlist's current index; a false
            // return leaves playback as it is.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // Not sticky: after killing the service, the system does not recreate it unless more start
        // intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the native player here without sending any state broadcast.
        release();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** The track comes over the network rather than from the app or a local file. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset() && currentItem.uri.contains("://");
    }

    /** A track is loaded: it plays or is paused. */
    public boolean hasTrack() {
        // Preparing is left out, so position and duration read -1 until onPrepared runs.
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /** Milliseconds into the track, or -1 when none is loaded. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, or -1 when none is loaded. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            // The broadcast carries the requested position, not one read back from the player.
            sendBroadcast(broadcast("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    public Playlist.RepeatMode getRepeatMode() {
        // When a playlist is present, its own mode wins over the field.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, SEQUENTIAL is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void play(int index) {
        // The old player is freed first, so a failed lookup or setup below leaves none behind.
        release();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // An index for which the playlist's getItem gives null stops playback instead.
        if (item == null) {
            stop();
            return;
        }
        // The index and item are recorded before preparing, so TRACK_CHANGED receivers and later
        // resume checks see the new track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        sendBroadcast(broadcast("TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist's folder: folder music with uri a.mp3
                // opens music/a.mp3, and an empty or null folder opens the uri as it is.
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // Closed in finally so that a failing setDataSource does not leak the
                    // descriptor.
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // The state becomes Preparing only once the source is set. prepareAsync returns at
            // once, and onPrepared or onError follows later.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void stop() {
        release();
        setState(PlayerState.Stopped);
        setNowPlayingText(null);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail() {
        // stop() runs first, so receivers see Stopped before they see ERROR.
        stop();
        sendBroadcast(broadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
                getString(R.string.error_audio_player_failed)));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Uses AdvanceReason.COMPLETED, where the NEXT action uses MANUAL; a false return stops
        // playback.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        Intent intent = broadcast("STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        // Before any track has played, the item extra is left out.
        if (currentItem != null) {
            intent.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
        }
        sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        // After stop() the text extra is null.
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text));
    }

    private Intent broadcast(String name) {
        // Each broadcast carries CATEGORY_DEFAULT so that receivers whose filters declare that
        // category match.
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }
}
