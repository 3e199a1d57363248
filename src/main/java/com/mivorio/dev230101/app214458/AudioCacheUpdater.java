/*
 * Marks one URI as downloaded in a named cache map and saves that map. The map comes from
 * AudioCacheService when that file is registered there. Otherwise it is read from disk or a new
 * map of the service's cache size is made, and the change then lives only in the saved file.
 * Requests run one at a time on the worker thread, and each one is answered with a broadcast.
 */
package com.mivorio.dev230101.app214458;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, with its file at PATH) as cached in the cache file
 * AUDIO_CACHE_FILENAME and saves that file. The map registered under that name is used when there
 * is one, otherwise the file is read, or a new map started. Answers SAVED, CANCELLED or ERROR with
 * all the extras of the request, AUTOPLAY and AUTOPLAY_INTENT included. Started with
 * startForegroundService, so it enters the foreground on every start.
 */
public class AudioCacheUpdater extends IntentService
{
    private volatile boolean cancelled;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AudioCacheSaver.enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String fileName = intent.getStringExtra("com.mivorio.dev230101.app214458.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.mivorio.dev230101.app214458.extra.KEY");
        String action;

        try
        {
            AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);

            if(cache == null)
            {
                final File file = getFileStreamPath(fileName);
                // A map read or made here has no listeners, so the setters below announce no
                // status change, and any file they evict is deleted without a report.
                cache = file.exists() ? AudioCacheLoader.load(file) : new AudioCacheMap(AudioCacheService.getCacheSize(), null);
            }

            // The flag is checked after the possibly slow load and before anything is changed or
            // written.
            if(cancelled)
            {
                action = "com.mivorio.dev230101.app214458.AudioCacheUpdater.broadcast.CANCELLED";
            }
            else
            {
                // The path of a URI's file follows from the URI, so the flag and status are all
                // the item needs.
                cache.setFlag(key, true);
                // setFlag has already added the item, so setStatus only changes its status.
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.save(this, fileName, cache);
                action = "com.mivorio.dev230101.app214458.AudioCacheUpdater.broadcast.SAVED";
            }
        }
        catch(IOException | ClassNotFoundException | ClassCastException e)
        {
            // A missing file never reaches here; unreadable or foreign file content and failed
            // writes do.
            action = "com.mivorio.dev230101.app214458.AudioCacheUpdater.broadcast.ERROR";
        }

        final Intent answer = new Intent(action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }
}
