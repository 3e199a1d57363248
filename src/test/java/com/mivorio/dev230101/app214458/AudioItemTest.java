/*
 * Checks AudioItem under Robolectric: a parcel round trip keeps equality and leaves unset fields
 * null, the parsed type string decides the asset, stream, cacheable and shareable answers, and
 * isSameTrack compares URIs only after normalizing them.
 */
package com.mivorio.dev230101.app214458;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AudioItemTest {

    /**
     * Fixes the title and description so each case varies only the URI and the type string given
     * to AudioItem.Type.parse.
     */
    private static AudioItem item(String uri, String type) {
        return new AudioItem(uri, "t", "d", AudioItem.Type.parse(type));
    }

    @Test
    public void survivesParcel() {
        final AudioItem item = item("http://host/live", "stream");
        item.artist = "Ann";
        item.year = "1999";
        final Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the first byte written; without it the
        // read would start at the end of the data.
        parcel.setDataPosition(0);
        final AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(item, copy);
        assertNull(copy.album);
        assertTrue(copy.type.isLiveStream());
    }

    @Test
    public void trackTypesDecideKind() {
        final AudioItem asset = item("low_tone.wav", "asset");
        assertTrue(asset.isAsset());
        // An asset is neither cacheable, live nor shareable, while a stream is shareable even with
        // an upper-case HTTPS scheme.
        assertFalse(asset.isCacheable() || asset.type.isLiveStream() || asset.hasShareableUri());

        final AudioItem stream = item("HTTPS://host/live", "stream");
        assertTrue(stream.hasShareableUri());
        assertFalse(stream.isCacheable() || stream.isAsset());

        assertTrue(item("https://host/a.mp3", "http").isCacheable());
        assertFalse(item("/sdcard/a.mp3", "file").isCacheable());
        // Cacheable needs both the http type and a web URI, so a file path fails with either type.
        assertFalse(item("/sdcard/a.mp3", "http").isCacheable());
    }

    @Test
    public void sameTrackComparesNormalizedUris() {
        assertTrue(AudioItem.isSameTrack(item("http://Host/a/", "http"), item("http://host/a", "stream")));
        assertFalse(AudioItem.isSameTrack(item("http://host/a", "http"), item("http://host/b", "http")));
        // Two empty items do not count as the same track.
        assertFalse(AudioItem.isSameTrack(AudioItem.empty(), AudioItem.empty()));
        // Equal URIs with different types make unequal items, so equals also weighs the type.
        assertFalse(item("a.wav", "asset").equals(item("a.wav", "file")));
    }
}
