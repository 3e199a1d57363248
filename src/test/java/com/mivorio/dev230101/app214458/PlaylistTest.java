/*
 * Checks Playlist built from the Audio20789 array resources. The tests cover a save to and load
 * from a private JSON file that keeps the items, id, folder and modes, load failures that are told
 * apart by exception type and state, how next and previous move the index under each trigger and
 * repeat mode, and how Expander builds a playlist or refuses to. fromArrays is shared by the tests
 * and gives three tracks with ALL_TRACKS repeat.
 */
package com.mivorio.dev230101.app214458;

import android.content.Context;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist fromArrays() {
        final Resources r = context.getResources();
        final Playlist.Builder builder = new Playlist.Builder(context);
        builder.name = "Audio20789/playlist_0";
        builder.source = Playlist.Builder.Source.ARRAY_RESOURCES;
        builder.setTracks(r.getStringArray(R.array.Audio20789_track_files),
                r.getStringArray(R.array.Audio20789_track_titles),
                r.getStringArray(R.array.Audio20789_track_descriptions),
                r.getStringArray(R.array.Audio20789_track_types));
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return builder.build();
    }

    @Test
    public void arraysPlaylistSurvivesSaveAndLoad() throws IOException {
        assertTrue(Playlist.isExpandable(context));
        final Playlist saved = fromArrays();
        assertEquals(3, saved.size());
        assertEquals("low_tone.wav", saved.getUri(0));
        // An array-resource playlist has an empty folder, and the loaded copy must keep that empty
        // value.
        assertEquals("", saved.folder);

        // Taken before saving, so the loaded timestamp can be bounded between this value and the
        // time after loading, which shows it records the save time.
        final long before = System.currentTimeMillis();
        new Playlist.Serializer(saved).save(context, "p.json");
        final Playlist.Serializer loader = new Playlist.Serializer();
        loader.load(context, "p.json");
        assertEquals(Playlist.Serializer.State.FINISHED, loader.state);
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());

        // The Playlist is built from the loader only after its state has been checked as FINISHED.
        final Playlist loaded = new Playlist(loader, context);
        assertEquals(saved.items, loaded.items);
        assertEquals("Audio20789/playlist_0", loaded.id);
        assertEquals("", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // The shuffle mode was never set, so SEQUENTIAL is the default that survives the round
        // trip.
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, loaded.shuffleMode);
        assertTrue(loaded.isSamePlaylist(saved));
        // A null argument gives false rather than an exception.
        assertFalse(loaded.isSamePlaylist(null));
    }

    @Test(expected = FileNotFoundException.class)
    public void missingFileIsNotFound() throws IOException {
        new Playlist.Serializer().load(context, "missing.json");
    }

    @Test
    public void unreadableFileFailsWithoutNotFound() throws IOException {
        final FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        // Truncated JSON means the file exists, so load must fail with a plain IOException and set
        // state FAILED, not throw FileNotFoundException.
        out.write("{\"items\": [".getBytes("UTF-8"));
        out.close();
        final Playlist.Serializer loader = new Playlist.Serializer();
        try {
            loader.load(context, "bad.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException e) {
            assertEquals(Playlist.Serializer.State.FAILED, loader.state);
        }
    }

    @Test
    public void stepsFollowTriggerAndRepeatMode() {
        final Playlist p = fromArrays();
        p.repeatMode = Playlist.RepeatMode.OFF;
        // With OFF, a MANUAL next gives 0 and previous from 0 wraps to the last index 2, but
        // TRACK_END past index 2 gives -1 and leaves no current item.
        assertEquals(0, p.next(Playlist.Trigger.MANUAL));
        assertEquals(2, p.previous());
        assertEquals(0, p.next(Playlist.Trigger.MANUAL));
        assertEquals(1, p.next(Playlist.Trigger.TRACK_END));
        assertEquals(2, p.next(Playlist.Trigger.TRACK_END));
        assertEquals(-1, p.next(Playlist.Trigger.TRACK_END));
        assertNull(p.getCurrentItem());

        // ONE_TRACK replays index 2 on TRACK_END, but a MANUAL next still moves on, wrapping from
        // 2 to 0.
        p.setCurrentIndex(2);
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, p.next(Playlist.Trigger.TRACK_END));
        assertEquals(0, p.next(Playlist.Trigger.MANUAL));

        // ALL_TRACKS wraps TRACK_END from the last index to 0, and the next TRACK_END gives index
        // 1, whose file is middle_tone.wav.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertEquals(0, p.next(Playlist.Trigger.TRACK_END));
        assertTrue(p.isCurrentIndex(0));
        assertEquals("middle_tone.wav", p.getUri(p.next(Playlist.Trigger.TRACK_END)));
    }

    @Test
    public void expanderKeepsIdentityAndHonoursCancel() {
        final String[] files = {"a.wav", "http://host/b.mp3"};
        final Playlist.Expander expander = new Playlist.Expander("id", "Title");
        expander.settings = "s";
        // The descriptions array is empty, so both items get a null description; the http item
        // with a web URI is cacheable.
        final Playlist p = expander.addTracks(files, new String[]{"A", "B"}, new String[0], new String[]{"asset", "http"}).build();
        assertEquals("id", p.id);
        assertEquals("Title", p.title);
        assertEquals("s", p.settings);
        assertTrue(p.getItem(1).isCacheable());
        assertNull(p.getItem(1).description);
        assertEquals(Playlist.Expander.State.FINISHED, expander.state);

        final Playlist.Expander cancelled = new Playlist.Expander("id", "Title");
        cancelled.cancel();
        // A cancel before addTracks makes build return null, and so does a type string such as
        // "tape" that is not one of the known types.
        assertNull(cancelled.addTracks(files, null, null, new String[]{"asset", "asset"}).build());
        assertNull(new Playlist.Expander("id", "Title").addTracks(files, null, null, new String[]{"asset", "tape"}).build());
    }
}
