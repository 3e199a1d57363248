/*
 * Writes a registered AudioCacheMap to the app's private storage with Java serialization and
 * reports the result by local broadcast. Every start command puts the service in the foreground
 * with a low-importance notification before the intent is queued, since it is started with
 * startForegroundService. AudioCacheUpdater shares save and enterForeground. save locks the map,
 * so concurrent setters wait until the write ends.
 */
package com.mivorio.dev230101.app214458;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerCache) to that file in the
 * app's files and answers SAVED, CANCELLED or ERROR with FILENAME. Started with
 * startForegroundService, so it enters the foreground on every start.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * onDestroy writes this on the main thread and the worker thread reads it; volatile makes the
     * write visible there.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread for every start, before onHandleIntent gets the intent; a
        // second call only updates the existing notification.
        enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String fileName = intent.getStringExtra("com.mivorio.dev230101.app214458.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);
        String action;

        // The flag is checked once, before writing; a destroy during the write does not interrupt
        // it.
        if(cancelled)
        {
            action = "com.mivorio.dev230101.app214458.AudioCacheSaver.broadcast.CANCELLED";
        }
        else if(cache == null)
        {
            // When no map is registered under the name, ERROR is sent and any existing file is
            // left untouched.
            action = "com.mivorio.dev230101.app214458.AudioCacheSaver.broadcast.ERROR";
        }
        else
        {
            try
            {
                save(this, fileName, cache);
                action = "com.mivorio.dev230101.app214458.AudioCacheSaver.broadcast.SAVED";
            }
            catch(IOException e)
            {
                action = "com.mivorio.dev230101.app214458.AudioCacheSaver.broadcast.ERROR";
            }
        }

        final Intent answer = new Intent(action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.mivorio.dev230101.app214458.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Replaces the file. The map is locked while it is written, as the service keeps changing it.
     */
    static void save(Context context, String fileName, AudioCacheMap cache) throws IOException
    {
        // MODE_PRIVATE replaces the file's content and keeps it readable only by this app.
        // try-with-resources closes the stream on every path.
        try(ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))
        {
            // Holding the map's monitor blocks its synchronized setters for the whole write, so
            // the written state is consistent; the transient listeners are not written.
            synchronized(cache)
            {
                out.writeObject(cache);
            }
        }
    }

    /**
     * The foreground notification of the saver and the updater, on AudioCacheService's channel.
     */
    static void enterForeground(Service service)
    {
        // Notification channels exist only from API 26. Creating a channel that already exists
        // only updates its name.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel("audio_cache", service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }

        final Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();

        // The saver and the updater use the same notification id, so they share one notification.
        service.startForeground(R.id.audio_cache_notification, notification);
    }
}
