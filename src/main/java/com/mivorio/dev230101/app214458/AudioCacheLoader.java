/*
 * Loads a serialized AudioCacheMap from the app's private files, publishes it through
 * AudioCacheService.registerCache, and reports the outcome as a local broadcast. Requests run one
 * at a time on the IntentService worker thread. onDestroy sets a volatile flag on the main thread,
 * and the worker checks it after reading, so a map read while the service is torn down is thrown
 * away. AudioCacheUpdater also uses the static load.
 */
package com.mivorio.dev230101.app214458;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache file named by FILENAME from the app's files, registers the map with
 * AudioCacheService.registerCache and answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. Each
 * answer carries FILENAME and MERGE_AND_DELETE as they came in.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * Set on the main thread when the service is destroyed while onHandleIntent runs.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String fileName = intent.getStringExtra("com.mivorio.dev230101.app214458.extra.FILENAME");
        // getFileStreamPath resolves the name inside the app's private files folder, the same
        // place AudioCacheSaver.save writes to with openFileOutput.
        final File file = getFileStreamPath(fileName);
        String action;

        if(!file.exists())
        {
            action = "com.mivorio.dev230101.app214458.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        else
        {
            try
            {
                final AudioCacheMap cache = load(file);

                // A load cancelled part way registers nothing.
                if(cancelled)
                {
                    action = "com.mivorio.dev230101.app214458.AudioCacheLoader.broadcast.CANCELLED";
                }
                else
                {
                    AudioCacheService.registerCache(fileName, cache);
                    action = "com.mivorio.dev230101.app214458.AudioCacheLoader.broadcast.LOADED";
                }
            }
            catch(IOException | ClassNotFoundException | ClassCastException e)
            {
                // An unreadable file, an unknown class or a file holding some other object all end
                // here as ERROR, and nothing is registered.
                action = "com.mivorio.dev230101.app214458.AudioCacheLoader.broadcast.ERROR";
            }
        }

        final Intent answer = new Intent(action);
        // Receivers must list the default category in their filters, or this answer does not match
        // them.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.mivorio.dev230101.app214458.extra.FILENAME", fileName);
        // Echoed back unchanged so the receiver can decide what to do with the loaded map; it is
        // false when the request did not set it.
        answer.putExtra("com.mivorio.dev230101.app214458.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.mivorio.dev230101.app214458.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Reads a map written by AudioCacheSaver.save.
     */
    static AudioCacheMap load(File file) throws IOException, ClassNotFoundException
    {
        try(ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
        {
            // The cast throws ClassCastException when the file holds some other object;
            // onHandleIntent and AudioCacheUpdater catch it.
            return (AudioCacheMap) in.readObject();
        }
    }
}
