/*
 * Abstract playback service that owns at most one MediaPlayer, wrapped in a PlayerAdapter. It
 * moves through Stopped, Preparing, Playing and Paused, and broadcasts each state change, the
 * track and the position. A track starts when resetPlayer releases the old player and prepare
 * opens the source and calls prepareAsync. onPrepared then starts playback, and onCompletion picks
 * the next item or stops. Subclasses provide the action names, focus handling and the progress and
 * state callbacks. The static runningService lets playlist-loading code hand a newer copy of the
 * playlist to the live instance.
 */
package com.mivorio.dev230101.app214458;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Base of the playback services: plays the items of a playlist, or a URL, through one
 * MediaPlayer, holds audio focus while playing and tells the screen about it with local
 * broadcasts. Subclasses give the action names and handle the intents.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private static final String BROADCAST_PREFIX = "com.mivorio.dev230101.app214458.broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev230101.app214458.extra.";
    /**
     * The same id is used by startForeground and by setContentTitle's update, so the update
     * replaces the foreground notification.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio_playback";

    /** The running service, which takes a reloaded or expanded copy of its playlist. */
    private static volatile AudioService runningService;

    enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    enum FocusState {
        Focused, Unfocused
    }

    /**
     * Requests and abandons audio focus for the service; a loss of focus pauses playback.
     */
    final class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Created when the FocusListener is constructed in onCreate, so the service is already
         * created when getSystemService is called.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        /**
         * The AudioFocusRequest overloads use the API 26 request objects; the stream-type
         * overloads use the older calls with this object as the listener.
         */
        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Only permanent and transient losses pause playback; a can-duck loss and focus gains
            // are ignored, so regaining focus never resumes playback. pause(false) does not
            // abandon the focus request.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                focusState = FocusState.Unfocused;
                pause(false);
            }
        }
    }

    /**
     * Only setPlaybackState assigns this, and it broadcasts each change.
     */
    volatile PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.Unfocused;
    FocusListener focusListener;
    PlayerAdapter player;
    public int playerType;

    /**
     * takePlaylist replaces this through runningService as well as setPlaylist.
     */
    private volatile Playlist playlist;
    private boolean continuousPlayback;
    /** The URL played by changeUrl, outside the playlist; null while a playlist item plays. */
    private String url;
    /** The playlist item in the player and its index; null and -1 without one. */
    private AudioItem currentItem;
    private int currentIndex = -1;
    private String contentTitle;

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    /**
     * Next and previous map to the skip and rewind actions unless a subclass overrides these.
     */
    public String getNextAction() {
        return getSkipAction();
    }

    public String getPreviousAction() {
        return getRewindAction();
    }

    abstract int getPlayerKind();

    abstract int getPauseKind();

    abstract AudioFocusRequest buildFocusRequest();

    abstract void requestFocus();

    abstract void releaseFocus();

    protected abstract void onProgress(String url, long position);

    protected abstract void onUrlChanged(String url);

    protected abstract void onPlaybackPaused();

    protected abstract void onPlaybackStopped();

    protected abstract void onPlaybackSkipped();

    protected abstract void onPlaybackRewound();

    @Override
    public void onCreate() {
        super.onCreate();
        focusListener = new FocusListener();
        // The most recently created instance becomes the running service.
        runningService = this;
    }

    @Override
    public void onDestroy() {
        // stop releases the player and focus and leaves the foreground before the static reference
        // is cleared.
        stop();
        // The reference is cleared only when it still points to this instance, so a newer instance
        // stays registered.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    /**
     * Every MediaPlayer that prepare creates gets these attributes.
     */
    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Plays the TRACK_INDEX item of the playlist. Without an index, a paused track resumes and
     * otherwise the current item (or the first) plays. The playing track asked for again keeps
     * playing.
     */
    void play(Intent intent) {
        final Playlist p = playlist;
        // -1 means the intent names no track.
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        // Example: paused on index 2, an intent with index 2 or no index resumes at the paused
        // position, while an intent with index 4 falls through and starts track 4 from the
        // beginning.
        if (currentItem != null && (index == -1 || index == currentIndex)) {
            if (isPaused()) {
                requestFocus();
                startPlayer();
                return;
            }
            // A track that is still Preparing passes both checks and is opened again below.
            if (isPlaying()) {
                return;
            }
        }
        if (p == null || p.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // An index out of range, -1 included, falls back to the playlist's current index, or to 0
        // when that is invalid too.
        if (!p.isValidIndex(index)) {
            index = p.isValidIndex(p.getCurrentIndex()) ? p.getCurrentIndex() : 0;
        }
        playTrack(index);
    }

    void pause(boolean releaseFocus) {
        if (isPlaying()) {
            // player is never null while the state is Playing: only startPlayer sets Playing, and
            // only with a player, while resetPlayer sets Stopped when it drops the player.
            player.mediaPlayer.pause();
            setPlaybackState(PlaybackState.Paused);
            // The position is read after pausing, so receivers and onProgress get the point where
            // playback stopped.
            broadcastPosition();
            onPlaybackPaused();
        }
        // Focus is released even when nothing was playing.
        if (releaseFocus) {
            releaseFocus();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    void skip() {
        if (playlist != null && playlist.size() > 0) {
            // The playlist chooses the next index; playTrack releases the current player and
            // prepares that item from its start.
            playTrack(playlist.next(Playlist.Trigger.MANUAL));
            onPlaybackSkipped();
        }
    }

    void rewind() {
        if (playlist != null && playlist.size() > 0) {
            playTrack(playlist.previous());
            onPlaybackRewound();
        }
    }

    void stop() {
        // This is read before resetPlayer sets Stopped, so onPlaybackStopped fires only when
        // something was actually stopped.
        final boolean wasStopped = isStopped();
        resetPlayer();
        releaseFocus();
        // Passing true also removes the notification.
        stopForeground(true);
        if (!wasStopped) {
            onPlaybackStopped();
        }
    }

    /**
     * Plays the URL that the intent carries in its URL extra, outside the playlist.
     */
    void changeUrl(Intent intent) {
        final String newUrl = intent.getStringExtra(EXTRA_PREFIX + "URL");
        if (newUrl == null) {
            return;
        }
        // resetPlayer clears url, so the new URL is stored after it; the URL then plays with no
        // currentItem.
        resetPlayer();
        url = newUrl;
        onUrlChanged(newUrl);
        prepare(null, newUrl);
    }

    private void playTrack(int index) {
        resetPlayer();
        // resetPlayer has cleared the item and index, and both are set again before prepare reads
        // them through title().
        playlist.setCurrentIndex(index);
        currentIndex = index;
        currentItem = playlist.getItem(index);
        prepare(currentItem, null);
    }

    /**
     * Opens an item (an asset, a file or a URL) or a plain URL and prepares it; onPrepared
     * starts it.
     */
    private void prepare(AudioItem item, String source) {
        final MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(getAudioAttributes());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        try {
            if (item != null && item.isAsset()) {
                // Assets are addressed below the playlist's folder, and an empty or null folder
                // means the asset root. Example: folder "music" and uri "a.mp3" open
                // "music/a.mp3".
                final String folder = playlist.folder;
                final String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                final AssetFileDescriptor afd = getAssets().openFd(path);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player keeps its own duplicate of the descriptor, so closing it once
                // setDataSource returns does not affect playback.
                afd.close();
            } else {
                mediaPlayer.setDataSource(item != null ? item.uri : source);
            }
        } catch (IOException e) {
            // Nothing is assigned to player, so after a failed open the service has no player and
            // the error message is broadcast.
            mediaPlayer.release();
            setPlaybackState(PlaybackState.Stopped);
            broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        // The flag is false only for a LIVE_STREAM item; plain URLs from changeUrl pass true.
        player = new PlayerAdapter(mediaPlayer, item == null || !item.type.isLiveStream());
        contentTitle = title();
        requestFocus();
        // The service enters the foreground before prepareAsync, so it stays in the foreground
        // while the source is prepared.
        startForeground(NOTIFICATION_ID, buildNotification());
        setPlaybackState(PlaybackState.Preparing);
        // These broadcasts go out before preparation finishes, while receivers see the state as
        // Preparing.
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED"));
        // This returns at once; onPrepared later calls startPlayer.
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        startPlayer();
    }

    void startPlayer() {
        if (player != null) {
            player.mediaPlayer.start();
            setPlaybackState(PlaybackState.Playing);
            broadcastPosition();
        }
    }

    /**
     * At a track's end, repeat ONE_TRACK replays it; with ALL_TRACKS or continuous playback the
     * next item plays; otherwise playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        final Playlist p = playlist;
        // Playback continues only for a playlist item; a URL from changeUrl always stops at its
        // end. Which index each repeat mode gives is decided by Playlist.next.
        if (currentItem != null && p != null && (continuousPlayback || p.repeatMode != Playlist.RepeatMode.OFF)) {
            final int next = p.next(Playlist.Trigger.TRACK_END);
            // An invalid index means there is nothing more to play, so playback falls through to
            // stop.
            if (p.isValidIndex(next)) {
                playTrack(next);
                return;
            }
        }
        stop();
    }

    void resetPlayer() {
        if (player != null) {
            // release frees the native player, and dropping the reference makes later calls see no
            // player.
            player.mediaPlayer.release();
            player = null;
        }
        url = null;
        currentItem = null;
        currentIndex = -1;
        // STATE_CHANGED is broadcast only when the state was not Stopped already.
        setPlaybackState(PlaybackState.Stopped);
    }

    void setPlaybackState(PlaybackState state) {
        // Setting the current state again broadcasts nothing.
        if (playbackState != state) {
            playbackState = state;
            final Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
            // PLAYER_TYPE carries getPlayerKind(), not the playerType field.
            intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", getPlayerKind());
            broadcast(intent);
        }
    }

    void setContentTitle(String title) {
        contentTitle = title;
        // The posted notification is rebuilt only while a player exists; otherwise the title is
        // just stored.
        if (player != null) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        // The channel is created each time a notification is built; creating an existing channel
        // does not reset the user's settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(contentTitle)
                .build();
    }

    String title() {
        // Falls back to the changeUrl URL, and is null when there is neither an item title nor a
        // URL.
        return currentItem != null && currentItem.title != null ? currentItem.title : url;
    }

    private void broadcastPosition() {
        // The position is -1 without a player.
        final int position = getCurrentPosition();
        final Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
        broadcast(intent);
        // onProgress gets the item's uri, or the URL being played when there is no item.
        onProgress(currentItem != null ? currentItem.uri : url, position);
    }

    private void broadcastError(String message) {
        final Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setContinuousPlayback(boolean continuousPlayback) {
        this.continuousPlayback = continuousPlayback;
    }

    int getCurrentPosition() {
        return player != null ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    boolean isStreaming() {
        // A changeUrl URL always counts as streaming whatever its scheme; a playlist item counts
        // only with an http or https uri.
        return player != null && (url != null || (currentItem != null && currentItem.hasShareableUri()));
    }

    int[] getShuffleOrder() {
        return playlist != null ? playlist.shuffleOrder : null;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    boolean hasTrack() {
        return currentItem != null || url != null;
    }

    String getNowPlayingText() {
        return hasTrack() ? title() : getString(R.string.no_track);
    }

    static void playlistLoaded(Playlist p) {
        takePlaylist(p);
    }

    static void playlistExpanded(Playlist p) {
        takePlaylist(p);
    }

    /**
     * The running service takes p when it holds the same playlist and p has items, keeping its
     * current track.
     */
    private static void takePlaylist(Playlist p) {
        final AudioService service = runningService;
        // A missing or empty playlist never replaces the current one.
        if (service == null || p == null || p.size() == 0) {
            return;
        }
        final Playlist current = service.playlist;
        // A playlist that is not the same one as the service holds is ignored, so loading another
        // list does not change what is playing.
        if (current != null && current.isSamePlaylist(p)) {
            if (p.isValidIndex(current.getCurrentIndex())) {
                // The current index carries over when it exists in the new copy. The service's
                // currentItem and currentIndex are left alone, so the playing track continues.
                p.setCurrentIndex(current.getCurrentIndex());
            }
            service.playlist = p;
        }
    }
}
