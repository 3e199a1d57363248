/*
 * Exercises SoundboardService and Audio20789_PlaylistManager under Robolectric. setUp gives every
 * media source a 1000 ms duration and registers a receiver for the service's state and error
 * broadcasts and the manager's playlist broadcasts. It then builds a service holding the
 * three-track array playlist. Commands go straight to onStartCommand, after which the main looper
 * runs for a set amount of virtual time, so playback position and track ends follow that clock.
 * The manager tests call onHandleIntent directly, read the last broadcast and the reported status,
 * and check that the service's playlist follows the manager's current one.
 */
package com.mivorio.dev230101.app214458;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String PREFIX = "com.mivorio.dev230101.app214458.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private SoundboardService service;

    @Before
    public void setUp() {
        // Every source reports 1000 ms, so idle(1100) always runs past the end of a track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // The manager's broadcasts use the Audio20789.PlaylistManager prefix, apart from the
            // service's own actions.
            filter.addAction(PREFIX + "Audio20789.PlaylistManager.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        service = Robolectric.buildService(SoundboardService.class).create().get();
        // Every test starts with the three-track playlist in the service, so track indexes 0 to 2
        // are valid.
        service.setPlaylist(fromArrays());
    }

    private static Playlist fromArrays() {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.name = "Audio20789/playlist_0";
        String[][] arrays = new String[4][];
        int[] ids = {R.array.Audio20789_track_files, R.array.Audio20789_track_titles,
                R.array.Audio20789_track_descriptions, R.array.Audio20789_track_types};
        for (int i = 0; i < 4; i++) {
            arrays[i] = RuntimeEnvironment.getApplication().getResources().getStringArray(ids[i]);
        }
        builder.setTracks(arrays[0], arrays[1], arrays[2], arrays[3]);
        return builder.build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(PREFIX + "soundboard.action." + action);
        // A negative index leaves the extra out, for commands that name no track.
        if (index >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        // idle(0) runs only tasks already due, so the command's effects show without moving the
        // clock.
        idle(0);
    }

    private static void idle(long millis) {
        // Advances the looper's virtual clock; playback position and completion in
        // ShadowMediaPlayer move with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            // Only STATE_CHANGED intents carry a state; errors and playlist broadcasts are
            // skipped.
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void playsAnAssetAndRestartsItWhenPlayedAgain() {
        send("PLAY", 1);
        assertTrue(service.isPlaying());
        assertEquals("Middle tone", service.getNowPlayingText());
        assertTrue(states().contains("Playing"));
        // 400 ms of virtual time should move the position to at least 400.
        idle(400);
        assertTrue(service.getCurrentPosition() >= 400);

        // Playing the same index again restarts it, so the position falls back below 400.
        send("PLAY", 1);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() < 400);

        send("PLAY", 2);
        assertEquals("High tone", service.getNowPlayingText());
    }

    @Test
    public void pausesStopsAndReleasesFocus() {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        send("PLAY", 0);
        // The request the service builds must equal the one last given to AudioManager, which
        // shows that PLAY asked for focus with it.
        assertEquals(service.buildFocusRequest(), shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest);

        send("PAUSE", -1);
        assertTrue(service.isPaused());
        send("PLAY_IF_PAUSED", -1);
        assertTrue(service.isPlaying());

        send("STOP", -1);
        assertTrue(service.isStopped());
        // After STOP the position reads -1, the text falls back to the no_track string and focus
        // is released.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals(AudioService.FocusState.Unfocused, service.focusState);
    }

    @Test
    public void aTrackEndFollowsTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 2);
        // 1100 ms passes the 1000 ms end, so the repeat mode decides the step: ONE_TRACK replays
        // index 2, then ALL_TRACKS wraps to index 0 (Low tone), and OFF stops.
        idle(1100);
        assertTrue(service.isPlaying());
        assertEquals("High tone", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(1100);
        assertTrue(service.isPlaying());
        assertEquals("Low tone", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(1100);
        assertTrue(service.isStopped());
    }

    @Test
    public void headphonesUnpluggedPauses() {
        send("PLAY", 0);
        // The becoming-noisy broadcast is sent app-wide, and idle(0) delivers it while the first
        // track plays.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertTrue(service.isPaused());
    }

    /**
     * Runs one manager intent on the test thread, then idles so its broadcasts and any posted
     * updates to the service land before returning.
     */
    private Audio20789_PlaylistManager manager(Intent intent) {
        Audio20789_PlaylistManager manager = Robolectric.buildIntentService(Audio20789_PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        idle(0);
        return manager;
    }

    /**
     * Every intent names the same file, so a LOAD reads what an earlier EXPAND saved; maxAge is
     * the age limit in milliseconds.
     */
    private Intent managerIntent(String action, long maxAge) {
        Intent intent = new Intent(PREFIX + "Audio20789.PlaylistManager.action." + action);
        intent.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "Audio20789_playlist.json");
        intent.putExtra(PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private String lastBroadcast() {
        String action = received.get(received.size() - 1).getAction();
        return action.substring(action.lastIndexOf('.') + 1);
    }

    @Test
    public void managerLoadsExpandsSavesAndCancels() throws Exception {
        // Nothing has been saved yet, so the first load reports PLAYLIST_NOT_LOADED and status
        // NOT_FOUND.
        manager(managerIntent("LOAD", 86400000L));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio20789_PlaylistManager.getStatus(app));

        // An empty playlist carrying only the id becomes current; EXPAND fills it from the four
        // arrays and, with SAVE_AFTER_EXPANDING, saves it.
        Playlist skeleton = new Playlist.Builder(app).build();
        skeleton.id = "Audio20789/playlist_0";
        Audio20789_PlaylistManager.setCurrentPlaylist(skeleton);
        Intent expand = managerIntent("EXPAND", 0);
        expand.putExtra(PREFIX + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio20789_track_files);
        expand.putExtra(PREFIX + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio20789_track_titles);
        expand.putExtra(PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio20789_track_descriptions);
        expand.putExtra(PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio20789_track_types);
        expand.putExtra(PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        manager(expand);
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        // EXPANDED comes just before SAVED; the regex strips everything up to the last dot.
        assertEquals("PLAYLIST_EXPANDED", received.get(received.size() - 2).getAction().replaceAll(".*\\.", ""));
        assertEquals(3, Audio20789_PlaylistManager.getCurrentPlaylist().size());
        // The service holds the very instance that the manager calls current, not a copy.
        assertSame(Audio20789_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());

        // The service that holds the playlist takes the loaded copy.
        Audio20789_PlaylistManager.setCurrentPlaylist(null);
        manager(managerIntent("LOAD", 86400000L));
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        assertEquals(PlaylistStatus.FRESH, Audio20789_PlaylistManager.getStatus(app));
        assertEquals(Audio20789_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertFalse(Audio20789_PlaylistManager.hasPlaylist(app));

        // The file's own timestamp says its age: 5 ms is past a 1 ms limit.
        Thread.sleep(5);
        manager(managerIntent("LOAD", 1));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals(PlaylistStatus.STALE, Audio20789_PlaylistManager.getStatus(app));

        Intent load = managerIntent("LOAD", 0);
        // Built without an intent so the CANCEL arrives before any work; the LOAD that follows
        // then ends as ERROR with status CANCELLED_LOADING, and the manager is no longer busy.
        Audio20789_PlaylistManager manager = Robolectric.buildIntentService(Audio20789_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(PREFIX + "Audio20789.PlaylistManager.action.CANCEL"), 0, 1);
        manager.onHandleIntent(load);
        idle(0);
        assertEquals("ERROR", lastBroadcast());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio20789_PlaylistManager.getStatus(app));
        assertFalse(Audio20789_PlaylistManager.isBusy(app));
    }
}
