/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps a single static current playlist that later requests read. Each request records its
 * progress as a PlaylistStatus in a volatile field and also in private SharedPreferences, so the
 * static queries such as getStatus and isBusy can answer from any component. Results go out as
 * local broadcasts (loaded, not loaded, expanded, saved or error) that carry the filename,
 * playlist id or status name. Expand works on the current playlist, so a successful load or
 * setCurrentPlaylist has to come first, and expand can go on to save its result. Cancel intents
 * are handled in onStartCommand on the main thread, which flags the running loader or expander so
 * the worker thread sees the cancel.
 */
package com.mivorio.dev230101.app214458;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists,
 * not to be confused with the {@link Playlist} data structure.
 */
public class Audio20789_PlaylistManager extends IntentService {

    /**
     * Load, save and expand are matched in onHandleIntent. Cancel is matched in onStartCommand so
     * that it is not stuck behind queued work.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev230101.app214458.Audio20789.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev230101.app214458.Audio20789.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev230101.app214458.Audio20789.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev230101.app214458.Audio20789.PlaylistManager.action.CANCEL";

    /**
     * These keys are used on incoming request intents and also on the outgoing broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev230101.app214458.PlaylistManager.extra.";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Every broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so it reaches
     * only receivers in this process.
     */
    private static final String BROADCAST_PREFIX = "com.mivorio.dev230101.app214458.Audio20789.PlaylistManager." + "broadcast.";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * PREF_PREFIX is also the SharedPreferences file name, and PREF_STATUS holds the enum name of
     * the last status set.
     */
    public static final String PREF_PREFIX = "com.mivorio.dev230101.app214458.Audio20789.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance within the process. It is written after a
     * successful load or expand, and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcaster;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by a cancel intent. A new instance of the service starts with false.
     */
    private volatile boolean cancelRequested;
    /**
     * These hold the work in progress so that a cancel can reach it. playlistLoader also holds the
     * serializer used while saving.
     */
    private volatile Playlist.Expander playlistExpander;
    private volatile Playlist.Serializer playlistLoader;

    public Audio20789_PlaylistManager() {
        super("Audio20789_PlaylistManager");
    }

    /**
     * Returns the preference name with a trailing dot, for callers that build their own keys under
     * it.
     */
    public static String getPrefix() {
        return PREF_PREFIX + ".";
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and goes straight to
     * ERROR_SAVING plus an error broadcast. Storing the serializer in playlistLoader makes it
     * visible to onDestroy, which leaves it alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        boolean playlistSaved = false;
        if (playlist != null && playlistFilename != null && !("".equals(playlistFilename))) {
            setStatus(PlaylistStatus.SAVING);
            final Playlist.Serializer loader = playlistLoader = new Playlist.Serializer(playlist);
            try {
                loader.save(this, playlistFilename);
                playlistSaved = true;
            } catch (IOException ioe) {
                // The exception leaves playlistSaved false, so the error path below reports it.
                ioe.printStackTrace();
            }
        }
        if (playlistSaved) {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(playlistFilename);

        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    private void broadcastSaved(String playlistFilename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
        localBroadcaster.sendBroadcast(broadcast);
    }


    /**
     * Keeps the field and the stored preference in step. commit() writes synchronously, so
     * getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(PREF_STATUS, status);
    }

    private void putStatusPref(String key, PlaylistStatus playlistStatus) {
        final SharedPreferences pref = getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name lets receivers tell a cancel apart from a failure. The filename and id are
     * added only when they are non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null)
            broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * Creates an intent that starts a LOAD action.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filenameToLoad) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio20789_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filenameToLoad);
        // A max age of 0 makes loadPlaylist accept a stored playlist of any age. An intent without
        // this extra would get a one-day limit instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when the key has never been written. Enum valueOf throws if the stored
     * string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = context.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Load a playlist (if possible and not stale) from storage
     */
    private Playlist loadPlaylist(String playlistFilename, long maxPlaylistAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.Serializer();
        try {
            // The current time is taken before loading, so time spent reading the file does not
            // add to the playlist's age.
            long now = System.currentTimeMillis();

            playlistLoader.load(this, playlistFilename);

            // A cancelled load that has not failed changes no status and returns null. The caller
            // then detects the cancel itself.
            if (!playlistLoader.isCancelled() && playlistLoader.state != Playlist.Serializer.State.FAILED) {
                long ageMillis = now - playlistLoader.timestamp;
                // a non-positive maximum age means any stored playlist is accepted
                if (maxPlaylistAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxPlaylistAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = new Playlist(playlistLoader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, but currentPlaylist is assigned only by the
                    // caller after its cancel checks.
                    AudioService.playlistLoaded(playlist);
                }
            } else if (playlistLoader.state == Playlist.Serializer.State.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio20789_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a load or expand runs: its broadcast will bring the playlist.
     */
    static boolean hasPlaylist(ContextWrapper context) {
        return isLoadingOrExpanding(context);
    }

    /**
     * Busy means LOADING, EXPANDING or SAVING, read from preferences and not from this instance.
     */
    static boolean isBusy(ContextWrapper context) {
        return isLoadingOrExpanding(context) || getStatus(context) == PlaylistStatus.SAVING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so that every onHandleIntent call and every broadcast helper can use it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled, so the file write can finish. A pending or running load
        // is marked CANCELLED, and a pending or running expander is cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.state == Playlist.Serializer.State.PENDING || playlistLoader.state == Playlist.Serializer.State.RUNNING))
            playlistLoader.state = Playlist.Serializer.State.CANCELLED;
        if (playlistExpander != null && (playlistExpander.state == Playlist.Expander.State.PENDING || playlistExpander.state == Playlist.Expander.State.RUNNING))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the intent has no max-age extra.
                final long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (playlistFilename != null && !("".equals(playlistFilename))) {
                    final Playlist playlist = loadPlaylist(playlistFilename, maxPlaylistAgeMillis);
                    boolean cancelled = false;
                    // Any of three signals counts as a cancel: the flag from onStartCommand, a
                    // cancelled loader, or a cancelled expander left from earlier.
                    if (cancelRequested) {
                        cancelled = true;
                    } else if (playlistLoader != null && playlistLoader.isCancelled()) {
                        cancelled = true;
                    } else {
                        final Playlist.Expander expander = playlistExpander;
                        if (expander != null && expander.isCancelled()) {
                            cancelled = true;
                        }
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else {
                        // A null playlist here means the status was set to STALE, NOT_FOUND or
                        // ERROR_LOADING, and that status name travels in the broadcast.
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before sending, so a receiver calling
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcaster.sendBroadcast(broadcast);
                        } else {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                            localBroadcaster.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // A missing or empty filename is reported as a load error without any file
                    // access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // The four resource ids name parallel string arrays. Each track takes its
                    // file, title, description and type from the same index in each array.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs both the flag and a filename that is not the
                    // empty string.
                    final boolean save = !("".equals(playlistFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and title, and
                            // copies its settings, flags, style and metadata before the tracks are
                            // added.
                            final Playlist.Expander expander = playlistExpander = new Playlist.Expander(playlist.id, playlist.title);
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypesStrings = resources.getStringArray(trackTypesResId);
                            expander.settings = playlist.settings;
                            expander.flags = playlist.flags;
                            expander.style = playlist.style;
                            expander.metadata = playlist.metadata;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypesStrings).build();
                        }
                    }
                    // The field is read again because a cancel may have reached the expander while
                    // addTracks was running.
                    final Playlist.Expander expander = playlistExpander;
                    // This test keeps a cancel that was already broadcast above from being
                    // reported a second time.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // A cancel seen before expanding was reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before currentPlaylist is
                        // replaced and the broadcast goes out.
                        AudioService.playlistExpanded(expandedPlaylist);
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcaster.sendBroadcast(broadcast);
                        // The save runs after the expanded broadcast, so receivers see EXPANDED
                        // first and then SAVED or an error.
                        if (save) {
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist means there is nothing to expand. The error broadcast
                    // then carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The save reads currentPlaylist at this moment, so it writes whatever the last
                // load or expand left there.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because IntentService runs onHandleIntent for one queued
            // intent at a time. The intent still goes on to super, and onHandleIntent matches no
            // branch for it.
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.Serializer.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
