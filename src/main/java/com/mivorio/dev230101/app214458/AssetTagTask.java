/*
 * Reads the title, album, artist and year of a sound given as an asset file descriptor, on a
 * background thread. The resulting AudioItem, or null when the sound cannot be read, goes to a
 * TrackTagListener on the main thread. The task owns the descriptor and closes it on every path.
 * readTags and release are static helpers that work with any retriever.
 */
package com.mivorio.dev230101.app214458;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset and closes its descriptor.
 */
public class AssetTagTask extends PendingLoadTask<AssetFileDescriptor, AudioItem> {
    private final TrackTagListener listener;

    public AssetTagTask(TrackTagListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used; any further ones passed to execute are neither read
        // nor closed.
        final AssetFileDescriptor descriptor = descriptors[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to this asset's bytes, since an asset
            // descriptor can point into a larger file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws when the sound cannot be read.
            e.printStackTrace();
            return null;
        } finally {
            // The retriever is released first and the descriptor closed after it, on success and
            // on the null result alike.
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem tags) {
        listener.onTagsLoaded(tags);
    }

    /**
     * An item holding only the title, album, artist and year of the retriever's source.
     */
    static AudioItem readTags(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for an absent tag, so any of these four fields may be null;
        // uri, description and type always stay null.
        final AudioItem tags = new AudioItem(null, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), null, null);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return tags;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
