/*
 * Reads audio tags from pathOrUrl[0] on a worker thread through a MediaMetadataRetriever.
 * AssetTagTask turns the retriever into an AudioItem and releases it. The result, or null on
 * failure, then goes to the TrackTagListener on the main thread.
 */
package com.mivorio.dev230101.app214458;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file path or an http(s) URL.
 */
public class FileTagTask extends PendingLoadTask<String, AudioItem> {
    private final TrackTagListener listener;

    public FileTagTask(TrackTagListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(String... pathOrUrl) {
        final String source = pathOrUrl[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A URL is only read with the headers variant; the path variant takes local files.
            if (source.regionMatches(true, 0, "http://", 0, 7) || source.regionMatches(true, 0, "https://", 0, 8)) {
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            return AssetTagTask.readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws when the sound cannot be read.
            e.printStackTrace();
            return null;
        } finally {
            // Runs after the return value is computed, and on the failure path too.
            AssetTagTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioItem tags) {
        listener.onTagsLoaded(tags);
    }
}
