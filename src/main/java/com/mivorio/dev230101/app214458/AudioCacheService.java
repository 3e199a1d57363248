/*
 * Keeps a map of cached audio downloads for one named cache file at a time and drives the worker
 * services that download, load, save and update those files. Their results come back as local
 * broadcasts to the four inner receivers that onCreate registers, and the service reports its own
 * state through AudioCache broadcasts. Requests arrive either as start intents in onStartCommand
 * or as direct calls from clients bound through ServiceBinder, and both lead to download,
 * deleteCache, startLoading or saveFile. Several fields are shared across these paths. cacheMap
 * and currentFileName name the active cache. loadingFileName, savingFileName and pendingFileName
 * stop the same load or save from starting twice. pendingUrls and activeDownloads keep the
 * foreground notification up until the last download ends. The static cacheMaps registry hands
 * maps between requests by file name. Status changes stamp lastChangeMillis, and a save follows
 * when downloads finish or the service is destroyed.
 */
package com.mivorio.dev230101.app214458;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController
{
    /**
     * Name of the SharedPreferences file that holds the "notfound_" flag for each cache file;
     * markNotFound writes the flags and isNotFound reads them.
     */
    private static final String CACHES_PREFS = "AudioCacheService";
    /**
     * Capacity given to every AudioCacheMap this class creates (in the constructor, onCreate and
     * selectCache), and returned by getCacheSize.
     */
    private static final int CACHE_SIZE = 1024;
    /**
     * One id serves both startForeground and the progress updates, so a progress notify replaces
     * the foreground notification instead of adding a second one.
     */
    private static final int DEFAULT_NOTIFICATION_ID = R.id.audio_download_notification;


    /**
     * Static, so registered maps outlive a single service instance and are still there after
     * onDestroy. Created lazily by registerCache and keyed by cache file name; a null field means
     * nothing has been registered yet.
     */
    private static Map<String,AudioCacheMap> cacheMaps;


    /**
     * The map all accessors work on. onDestroy sets it to null, and from then on the public
     * methods return neutral values instead of touching it.
     */
    AudioCacheMap cacheMap;

    /**
     * Name of the cache file the current map belongs to. SAVE_CACHE and LOAD_CACHE use it as their
     * default, and download stamps it on each request so the downloader receiver can tell results
     * for this cache from results for an earlier one.
     */
    String currentFileName = "";

    /**
     * Counts foreground requests. download raises it each time it gets past the pending check,
     * onDownloadFinished lowers it, and when it reaches zero the foreground state ends.
     */
    private int activeDownloads;
    /**
     * Set whenever a map status changes or a cache is loaded or merged; hasUnsavedChanges compares
     * it with lastSaveMillis.
     */
    private long lastChangeMillis;
    /**
     * Advanced only when a save succeeds, so a cancelled or failed save leaves the changes counted
     * as unsaved.
     */
    private long lastSaveMillis;

    /**
     * File whose load is in flight, "" when none. startLoading skips a second request for the same
     * name, and the loader receiver clears it once a result for that name arrives.
     */
    private String loadingFileName;
    /**
     * File whose save is in flight, "" when none. The saver receiver reacts only to results for
     * this name.
     */
    private String savingFileName;
    /**
     * A load to run once the current save ends. Each saver outcome starts it if non-empty, and
     * startLoading clears it when it starts that name.
     */
    private String pendingFileName = "";

    /**
     * Built once on first use and then reused, so each progress update keeps the same title, icon
     * and ongoing flag.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Used to keep the URLs for current download, similar to queue but without priority.
     */
    private Set<String> pendingUrls;


    //Members for external controller

    private StatusListener statusListener;
    /**
     * Assigned in onCreate; every receiver and every outgoing broadcast goes through it, so these
     * events stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;


    public AudioCacheService()
    {
        super();
        // fileDeleteListener is a field initializer, and Java runs field initializers before the
        // constructor body, so the listener already exists when this map is built. The status
        // listener is attached later, in onCreate.
        cacheMap = new AudioCacheMap(CACHE_SIZE, fileDeleteListener);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Builds a fresh map if the current one was dropped or is the shared EMPTY instance, so
        // the receivers below always have a real map to update.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(CACHE_SIZE, fileDeleteListener);
        }

        // Attached here rather than in the constructor. From this point, status changes in the map
        // stamp lastChangeMillis and produce STATUS_CHANGE broadcasts.
        cacheMap.statusListener = mapStatusListener;

        // Each receiver is registered only while its field is null. onDestroy unregisters it and
        // sets the field back to null, so every registration is paired with exactly one
        // unregistration.
        if(downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev230101.app214458.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev230101.app214458.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev230101.app214458.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev230101.app214458.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app214458.FileDownloader.broadcast.ERROR");
            // Adding the default category lets broadcasts that carry it, as this service's own
            // broadcasts do, still match the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if(saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev230101.app214458.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev230101.app214458.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app214458.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Starts at "" rather than null, so the equality checks in the saver receiver compare
            // against a real string.
            savingFileName = "";
        }

        if(loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev230101.app214458.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev230101.app214458.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev230101.app214458.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app214458.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // Starts at "" for the same reason: startLoading and the loader receiver compare names
            // against it.
            loadingFileName = "";
        }

        if(updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev230101.app214458.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev230101.app214458.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app214458.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new binder that wraps this instance, so bound clients call the
        // public methods below directly on the main thread object.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind, instead of onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no worker broadcast that arrives late can reach a
        // map that is about to be detached.
        if(downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if(loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if(updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Has to run while cacheMap is still set. startSaving skips a null map and registers this
        // map under currentFileName before starting the saver.
        saveIfChanged();

        if(cacheMap != null)
        {
            // The map may stay in the static registry after this service is gone, so its listeners
            // are cut to stop it calling back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.fileDeleteListener = null;
        }

        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();

        if(action.equals("com.mivorio.dev230101.app214458.AudioCache.action.START"))
        {
            // nothing to do, starting the service is enough
        }
        else if(action.equals("com.mivorio.dev230101.app214458.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev230101.app214458.extra.FILENAME");

            // An empty or missing FILENAME falls back to currentFileName. If both are empty,
            // startSaving ignores the request.
            if(fileName == null || fileName.length() == 0)
            {
                if(currentFileName != null && currentFileName.length() > 0)
                {
                    fileName = currentFileName;
                }
            }

            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always saves. With the flag
            // set, the save happens only when lastChangeMillis is later than lastSaveMillis.
            if(!intent.getBooleanExtra("com.mivorio.dev230101.app214458.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
            {
                saveFile(fileName);
            }
        }
        else if(action.equals("com.mivorio.dev230101.app214458.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev230101.app214458.extra.FILENAME");

            if(fileName == null || fileName.length() == 0)
            {
                if(currentFileName != null && currentFileName.length() > 0)
                {
                    fileName = currentFileName;
                }
            }

            // startLoading ignores an empty name, and also a name whose load is already in flight.
            startLoading(fileName);
        }
        else if(action.equals("com.mivorio.dev230101.app214458.AudioCache.action.SET_ITEM"))
        {

        }
        else if(action.equals("com.mivorio.dev230101.app214458.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214458.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev230101.app214458.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev230101.app214458.extra.AUTOPLAY", false);
            // A PendingIntent the caller supplies. It travels with the download request and is
            // sent once the file is reported downloaded, but only when AUTOPLAY is also true.
            PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev230101.app214458.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoplay, playIntent);
        }
        else if(action.equals("com.mivorio.dev230101.app214458.AudioCache.action.DELETE"))
        {
            deleteCache(intent.getStringExtra("com.mivorio.dev230101.app214458.extra.FROM_URI"));
        }

        // With START_NOT_STICKY, the system does not restart the service after killing it, so
        // there is no later call with a null intent.
        return START_NOT_STICKY;
    }

    private void showForegroundNotification(Notification notification)
    {
        // Raised on every call, even while a foreground notification is already showing. Calling
        // startForeground again with the same id just replaces the notification.
        activeDownloads++;
        startForeground(DEFAULT_NOTIFICATION_ID, notification);
    }


    private void broadcastToUpdater(String filename, String fromUrl, String toPath, Intent originalIntent)
    {
        // Hands a finished download that belongs to a cache file other than the current one to
        // AudioCacheUpdater, which records it in that file. It acts only when the file name, URI
        // and path are all non-empty.
        if(filename != null && !filename.isEmpty() && fromUrl != null && !fromUrl.isEmpty() && toPath != null && !toPath.isEmpty())
        {
            Intent intent = new Intent("com.mivorio.dev230101.app214458.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

            if(originalIntent != null)
            {
                // The downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied first.
                // The three puts below then overwrite any extras with the same names.
                intent.putExtras(originalIntent.getExtras());
            }

            intent.putExtra("com.mivorio.dev230101.app214458.extra.AUDIO_CACHE_FILENAME", filename);
            intent.putExtra("com.mivorio.dev230101.app214458.extra.KEY", fromUrl);
            intent.putExtra("com.mivorio.dev230101.app214458.extra.PATH", toPath);

            // Started through startForegroundService so the start is allowed while the app is in
            // the background on newer Android versions.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Turns downloader broadcasts into map updates and AudioCache broadcasts. A result counts as
     * current when its AUDIO_CACHE_FILENAME equals currentFileName. Otherwise it updates the
     * current map only if that map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            final String fileName = intent.getStringExtra("com.mivorio.dev230101.app214458.extra.AUDIO_CACHE_FILENAME");

            // Example: a download is started while currentFileName is "a", so its extra is "a". If
            // selectCache switches to "b" before the download ends, isCurrent is false for its
            // results.
            final boolean isCurrent = fileName != null && fileName.equals(currentFileName);

            if("com.mivorio.dev230101.app214458.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214458.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0)
                {
                    // Touches the map only for downloads of the current cache or URIs the current
                    // map already holds.
                    if(isCurrent || cacheMap.hasItem(fromUri))
                    {
                        final String toPath = intent.getStringExtra("com.mivorio.dev230101.app214458.extra.TO_PATH");

                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Adding a URI twice does nothing, since pendingUrls is a set. Adding it
                        // here also covers downloads this service did not start, so their end can
                        // still call onDownloadFinished.
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);

                    }
                }
            }

            if("com.mivorio.dev230101.app214458.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214458.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0)
                {
                    if(isCurrent || cacheMap.hasItem(fromUri))
                    {
                        final String toPath = intent.getStringExtra("com.mivorio.dev230101.app214458.extra.TO_PATH");

                        // Paired with deleteCache, which sets the same flag back to false after
                        // removing the file.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // The play request is sent only after the map has been moved to
                        // DOWNLOADED.
                        if(intent.getBooleanExtra("com.mivorio.dev230101.app214458.extra.AUTOPLAY", false))
                        {
                            final PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev230101.app214458.extra.AUTOPLAY_INTENT");

                            if(playIntent != null)
                            {
                                try
                                {
                                    // If the PendingIntent was cancelled, the play request is
                                    // dropped silently and the download is still reported as
                                    // finished.
                                    playIntent.send();
                                }
                                catch(PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                        // only downloads of the current cache or tracked ones release the foreground state
                        boolean flush = isCurrent || isPending(fromUri);

                        // flush is computed before this removal, because removing the URI would
                        // make isPending false.
                        removePending(fromUri);

                        broadcastDownloaded(fromUri, toPath);

                        if(flush)
                        {
                            onDownloadFinished();
                        }
                    }

                    // Runs for every non-current result, whether or not the branch above also
                    // updated the current map. If fileName is null or empty, broadcastToUpdater
                    // does nothing.
                    if(!isCurrent)
                    {
                        final String toPath = intent.getStringExtra("com.mivorio.dev230101.app214458.extra.TO_PATH");
                        broadcastToUpdater(fileName, fromUri, toPath, intent);
                    }
                }
            }

            if("com.mivorio.dev230101.app214458.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214458.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0)
                {
                    if(isCurrent || cacheMap.hasItem(fromUri))
                    {

                        final long progressBytes = intent.getLongExtra("com.mivorio.dev230101.app214458.extra.PROGRESS_BYTES", 0L);
                        final long totalBytes = intent.getLongExtra("com.mivorio.dev230101.app214458.extra.TOTAL_BYTES", 0L);

                        String fileDisplayName = "";
                        final String toPath = intent.getStringExtra("com.mivorio.dev230101.app214458.extra.TO_PATH");


                        if(toPath != null)
                        {
                            // The notification shows only the last path segment, worked out by
                            // getFileName.
                            fileDisplayName = getFileName(toPath);
                        }


                        // Byte counts are narrowed to int, so values beyond the int range wrap. A
                        // missing TOTAL_BYTES gives a maximum of 0, which the platform shows as no
                        // progress bar.
                        final Notification notification = getNotificationBuilder().setContentText(fileDisplayName).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        // Reuses the foreground id, so the progress notification replaces the
                        // ongoing one.
                        notificationManager.notify(DEFAULT_NOTIFICATION_ID, notification);

                    }
                }
            }

            if("com.mivorio.dev230101.app214458.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214458.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0)
                {
                    if(isCurrent || cacheMap.hasItem(fromUri))
                    {
                        // The status is recorded for any matching item, but the foreground count
                        // drops only for current or tracked downloads, the same rule DOWNLOADED
                        // uses.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        if(isCurrent || isPending(fromUri))
                        {
                            removePending(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            }

            if("com.mivorio.dev230101.app214458.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214458.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0)
                {
                    if(isCurrent || cacheMap.hasItem(fromUri))
                    {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        final String message = intent.getStringExtra("com.mivorio.dev230101.app214458.extra.ERROR_MESSAGE");

                        // When the downloader sent a message, it goes out in the FILE extra of the
                        // ERROR broadcast. Otherwise broadcastError sends an empty FILE.
                        if(message != null && message.length() > 0)
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev230101.app214458.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev230101.app214458.extra.FILE", message);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                        {
                            broadcastError();
                        }

                        if(isCurrent || isPending(fromUri))
                        {
                            removePending(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the text after the last '/'. Backslashes are checked only when there is no slash.
     * Examples: "dir/a.mp3" gives "a.mp3", "c:\\d\\b.mp3" gives "b.mp3", "a.mp3" stays as it is,
     * and null gives "".
     */
    private static String getFileName(String path)
    {
        String fileName = "";

        if(path != null)
        {
            int index = path.lastIndexOf('/');

            if(index < 0)
            {
                index = path.lastIndexOf('\\');
            }

            if(index >= 0)
            {
                fileName = path.substring(index + 1);
            }
            else
            {
                fileName = path;
            }
        }

        return fileName;
    }

    /**
     * Each outcome for the save in flight clears savingFileName and then starts any deferred load
     * in pendingFileName. Results for any other name are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if("com.mivorio.dev230101.app214458.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.mivorio.dev230101.app214458.extra.FILENAME");

                if(fileName != null && fileName.equals(savingFileName))
                {
                    // Only a successful save advances this stamp. hasUnsavedChanges then stays
                    // false until the next status change.
                    lastSaveMillis = System.currentTimeMillis();

                    broadcastSaved(fileName);

                    savingFileName = "";

                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        // startLoading already clears pendingFileName when it starts that name.
                        // Clearing it here as well covers the case where the load is skipped
                        // because the same name is already loading.
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if("com.mivorio.dev230101.app214458.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.mivorio.dev230101.app214458.extra.FILENAME");

                if(fileName != null && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if("com.mivorio.dev230101.app214458.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String fileName = intent.getStringExtra("com.mivorio.dev230101.app214458.extra.FILENAME");

                if(fileName != null && fileName.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";

                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loads of cache files. A load with MERGE_AND_DELETE folds that file into the current
     * cache, and any other load is used only if it is still the current or loading name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if("com.mivorio.dev230101.app214458.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.mivorio.dev230101.app214458.extra.FILENAME");

                if(fileName != null && fileName.length() > 0)
                {
                    if(intent.getBooleanExtra("com.mivorio.dev230101.app214458.extra.MERGE_AND_DELETE", false))
                    {
                        // A merge load does not depend on loadingFileName and leaves it alone. The
                        // change stamp and LOADED broadcast happen only if mergeAndDelete found
                        // the registered map.
                        if(mergeAndDelete(fileName))
                        {
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if(fileName.equals(currentFileName))
                    {
                        // Selects the map registered for this name. With merge set, the entries
                        // held in memory are merged into it, which keeps items added while the
                        // load was running.
                        selectCache(fileName, true);

                        if(fileName.equals(pendingFileName))
                        {
                            pendingFileName = "";
                        }

                        // Stamping a change makes hasUnsavedChanges true, so the next
                        // saveIfChanged writes the merged result back.
                        lastChangeMillis = System.currentTimeMillis();

                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                    else if(fileName.equals(loadingFileName))
                    {
                        // The result is for a file that is no longer current, so it is dropped and
                        // only the loading guard is released.
                        loadingFileName = "";
                    }
                }
            }

            if("com.mivorio.dev230101.app214458.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.mivorio.dev230101.app214458.extra.FILENAME");

                if(fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            if("com.mivorio.dev230101.app214458.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String fileName = intent.getStringExtra("com.mivorio.dev230101.app214458.extra.FILENAME");

                if(intent.getBooleanExtra("com.mivorio.dev230101.app214458.extra.MERGE_AND_DELETE", false))
                {
                    // For a merge load, a missing file is remembered through the preferences flag,
                    // so isNotFound reports it from now on.
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if(fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }

            if("com.mivorio.dev230101.app214458.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String fileName = intent.getStringExtra("com.mivorio.dev230101.app214458.extra.FILENAME");

                // Errors from merge loads are ignored. Only the load in flight reports an error.
                if(!intent.getBooleanExtra("com.mivorio.dev230101.app214458.extra.MERGE_AND_DELETE", false)
                        && fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }


    /**
     * Handles AudioCacheUpdater results, which are downloads recorded in a non-current cache file.
     * A key counts down the foreground state only if still pending. That is the case when the
     * downloader receiver skipped the current map because it did not hold the URI, and so never
     * removed it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if("com.mivorio.dev230101.app214458.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String key = intent.getStringExtra("com.mivorio.dev230101.app214458.extra.KEY");

                if(key != null && key.length() > 0)
                {
                    final String toPath = intent.getStringExtra("com.mivorio.dev230101.app214458.extra.PATH");

                    if(intent.getBooleanExtra("com.mivorio.dev230101.app214458.extra.AUTOPLAY", false))
                    {
                        final PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev230101.app214458.extra.AUTOPLAY_INTENT");

                        if(playIntent != null)
                        {
                            try
                            {
                                playIntent.send();
                            }
                            catch(PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // Either branch broadcasts DOWNLOADED. Only a pending key also releases its
                    // share of the foreground count.
                    if(isPending(key))
                    {
                        removePending(key);

                        broadcastDownloaded(key, toPath);
                        onDownloadFinished();
                    }
                    else
                    {
                        broadcastDownloaded(key, toPath);
                    }
                }
            }

            if("com.mivorio.dev230101.app214458.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra("com.mivorio.dev230101.app214458.extra.KEY");

                if(key != null && key.length() > 0)
                {
                    if(isPending(key))
                    {
                        removePending(key);
                        onDownloadFinished();
                    }
                }
            }

            if("com.mivorio.dev230101.app214458.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("com.mivorio.dev230101.app214458.extra.KEY");

                if(key != null && key.length() > 0)
                {
                    if(isPending(key))
                    {
                        removePending(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    public static void registerCache(String fileName, AudioCacheMap cache)
    {
        // An empty or null name is ignored. Passing a null cache removes the entry for the name
        // instead of storing null.
        if(fileName != null && fileName.length() > 0)
        {
            if(cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if(cache != null)
            {
                cacheMaps.put(fileName, cache);
            }
            else
            {
                cacheMaps.remove(fileName);
            }
        }
    }

    public static AudioCacheMap getCacheMap(String fileName)
    {
        if(fileName != null && fileName.length() > 0)
        {
            // Returns null for an empty name, an unregistered name, or before anything has been
            // registered.
            return cacheMaps != null ? cacheMaps.get(fileName) : null;
        }

        return null;
    }

    static boolean isNotFound(Context context, String fileName)
    {
        // The caller must pass a non-null name. An empty name returns false without reading
        // preferences.
        if(fileName.length() > 0)
        {
            final SharedPreferences prefs = context.getSharedPreferences(CACHES_PREFS, Context.MODE_PRIVATE);

            if(prefs != null)
            {
                return prefs.getBoolean("notfound_" + fileName, false);
            }
        }

        return false;
    }

    private static void markNotFound(Context context, String fileName)
    {
        if(fileName != null && fileName.length() > 0)
        {
            final SharedPreferences prefs = context.getSharedPreferences(CACHES_PREFS, Context.MODE_PRIVATE);

            if(prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();

                if(editor != null)
                {
                    editor.putBoolean("notfound_" + fileName, true);
                    // apply writes asynchronously. Nothing in this class clears the flag once it
                    // is set.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Folds a loaded cache file into the current cache, then deletes that file and forgets it.
     * Returns true only if a map was registered under the name.
     */
    private boolean mergeAndDelete(String fileName)
    {

        boolean success = false;

        if(fileName != null && fileName.length() > 0)
        {
            // The current cache's own file is skipped, since the steps below delete the file they
            // merge from.
            if(!fileName.equals(currentFileName))
            {
                final AudioCacheMap cache = getCacheMap(fileName);

                if(cache != null)
                {
                    cache.fileDeleteListener = fileDeleteListener;
                    cache.statusListener = mapStatusListener;

                    if(cache != cacheMap && cacheMap != null)
                    {
                        // The current map is merged into the loaded map, not the other way round.
                        // The loaded map then takes over as the current one.
                        cache.mergeFrom(cacheMap);
                    }

                    cacheMap = cache;
                    // Registering under currentFileName means a later save of the current name
                    // writes the merged map.
                    registerCache(currentFileName, cacheMap);

                    final File file = getFileStreamPath(fileName);
                    final String path = file.getAbsolutePath();

                    if(file.exists())
                    {
                        // Deletion runs asynchronously, and MergeDeleteCallback ignores its
                        // result.
                        final DeleteFileTask deleteTask = new DeleteFileTask(new MergeDeleteCallback(this, path));
                        deleteTask.execute(path);
                    }

                    // The file is flagged as not found and dropped from the registry whether or
                    // not the deletion succeeds.
                    markNotFound(AudioCacheService.this, fileName);

                    if(cacheMaps != null)
                    {
                        cacheMaps.remove(fileName);
                    }

                    success = true;
                }
            }
        }

        return success;
    }

    //Methods for external controller

    final void selectCache(String fileName, boolean merge)
    {
        // If no map is registered for the name, an empty one is created, registered and made
        // current, and a load starts. The loaded data then comes back through the LOADED branch,
        // which calls this method again with merge set.
        final AudioCacheMap cache = getCacheMap(fileName);

        if(cache == null)
        {
            cacheMap = new AudioCacheMap(CACHE_SIZE, fileDeleteListener);
            cacheMap.statusListener = mapStatusListener;
            registerCache(fileName, cacheMap);

            startLoading(fileName);
        }
        else
        {
            cache.fileDeleteListener = fileDeleteListener;
            cache.statusListener = mapStatusListener;

            if(merge && cacheMap != null && cache != cacheMap)
            {
                cache.mergeFrom(cacheMap);
            }

            cacheMap = cache;
        }

        // Set after the map swap. The loader receiver compares LOADED results against this name to
        // decide whether to use them.
        currentFileName = fileName;
    }

    public final CacheItem getCacheItem(String fromUri)
    {
        // This and the accessors below delegate to the current map. While cacheMap is null, as
        // after onDestroy, they return an empty item, false, "" or nothing.
        if(cacheMap != null)
        {
            return cacheMap.getCacheItem(fromUri);
        }
        else
        {
            return CacheItem.empty();
        }
    }

    public final boolean hasItem(String fromUri)
    {
        if(cacheMap != null)
        {
            return cacheMap.hasItem(fromUri);
        }
        else
        {
            return false;
        }
    }

    public final void setItemFlag(String fromUri, boolean flag)
    {
        if(cacheMap != null)
        {
            cacheMap.setFlag(fromUri, flag);
        }
    }

    public final boolean isCached(String fromUri)
    {
        if(cacheMap != null)
        {
            return cacheMap.isCached(fromUri);
        }

        return false;
    }

    public final String getCachePath(String fromUri)
    {
        if(cacheMap != null)
        {
            return cacheMap.getCachePath(fromUri);
        }

        return "";
    }

    public final String getTempPath(String fromUri)
    {
        if(cacheMap != null)
        {
            return cacheMap.getTempPath(fromUri);
        }

        return "";
    }

    public final void setProgress(String fromUri, int progress)
    {
        if(cacheMap != null)
        {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(String fromUri, CacheItem.Status status)
    {
        if(cacheMap != null)
        {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status)
    {
        if(cacheMap != null)
        {
            cacheMap.setProgressAndStatus(fromUri, progress, status);
        }
    }

    static int getCacheSize()
    {
        return CACHE_SIZE;
    }

    final boolean isPending(String fromUri)
    {
        // Safe with a null set or a null URI, both of which give false.
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playIntent)
    {
        // Checked before the counter is raised, so a repeated request for a URI already in flight
        // neither restarts it nor adds to activeDownloads.
        if(isPending(fromUri))
        {
            return true;
        }

        final Notification notification = getNotificationBuilder().setContentText("").build();

        // The foreground notification goes up before any early return. Every path below then
        // either leaves a pending URL, whose end calls onDownloadFinished, or calls
        // onDownloadFinished itself.
        showForegroundNotification(notification);

        if(cacheMap != null && fromUri != null && fromUri.length() > 0)
        {

            // A cached item whose file still exists is marked READY and reported as
            // ALREADY_IN_CACHE. If the file has gone, control falls through and the download
            // starts again.
            if(!overwrite && cacheMap.isCached(fromUri))
            {
                final String path = cacheMap.getCachePath(fromUri);
                final File file = new File(path);

                if(file.exists())
                {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyCached(fromUri, path);
                    onDownloadFinished();

                    return true;
                }
            }

            // Without a network, or with a null map or an empty URI, control reaches the final
            // onDownloadFinished and the call returns false.
            if(NetworkChecker.isNetworkAvailable())
            {
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                final File file = new File(cacheMap.getCacheDirectory());
                file.mkdirs();

                // The temp path is kept in the map, while TO_PATH sends the final cache path to
                // the downloader.
                String tempPath = cacheMap.createTempPath(fromUri);
                cacheMap.setTempPath(fromUri, tempPath);

                final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev230101.app214458.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev230101.app214458.extra.TO_PATH", cacheMap.getCachePath(fromUri));
                intent.putExtra("com.mivorio.dev230101.app214458.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev230101.app214458.extra.AUTOPLAY", autoplay);
                // Stamps the cache file this download belongs to. That lets the downloader
                // receiver send results to the updater if the current cache changes before the
                // download ends.
                intent.putExtra("com.mivorio.dev230101.app214458.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev230101.app214458.extra.TIMESTAMP", System.currentTimeMillis());

                if(playIntent != null)
                {
                    intent.putExtra("com.mivorio.dev230101.app214458.extra.AUTOPLAY_INTENT", playIntent);
                }

                intent.putExtra("com.mivorio.dev230101.app214458.extra.OVERWRITE", overwrite);

                final ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");

                intent.putStringArrayListExtra("com.mivorio.dev230101.app214458.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                startService(intent);

                // From now on, repeat requests return early. A later DOWNLOADED, CANCELLED or
                // ERROR result, or an updater result, releases the foreground count.
                addPending(fromUri);

                return true;
            }
        }

        onDownloadFinished();
        return false;
    }

    public final boolean enqueueDownload(String fromUri)
    {
        // A download that is not overwritten and not autoplayed, so an existing cached file is
        // reused.
        return download(fromUri, false, false, null);
    }

    public final boolean deleteCache(final String fromUri)
    {
        // Acts only on a cached URI while a network is available. It returns true in that case
        // even when the path is empty and nothing is changed.
        if(cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkChecker.isNetworkAvailable() && cacheMap.isCached(fromUri))
        {
            final String path = cacheMap.getCachePath(fromUri);

            if(path != null && path.length() > 0)
            {
                final File file = new File(path);

                if(file.exists())
                {
                    DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.DeleteCallback()
                    {
                        @Override
                        public void onDeleteResult(boolean success)
                        {
                            // Runs when the asynchronous delete finishes. Success clears the flag,
                            // resets the status to READY and broadcasts DELETED. Failure
                            // broadcasts an error that names the path.
                            if(success)
                            {
                                cacheMap.setFlag(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                                broadcastDeleted(fromUri, path);
                            }
                            else
                            {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    deleteTask.execute(path);
                }
                else
                {
                    // The file is already gone, so the map is reset right away and no DELETED
                    // broadcast is sent.
                    cacheMap.setFlag(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    public final String getCacheDirectory()
    {
        if(cacheMap != null)
        {
            return cacheMap.getCacheDirectory();
        }

        return "";
    }

    //EVENTS

    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214458.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214458.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214458.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is empty here, so listeners cannot tell which item failed.
        intent.putExtra("com.mivorio.dev230101.app214458.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214458.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214458.extra.ERROR_MESSAGE", message);
        // FILE carries whatever the caller passes, which is a URI in both callers in this class.
        intent.putExtra("com.mivorio.dev230101.app214458.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214458.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214458.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev230101.app214458.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214458.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214458.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev230101.app214458.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214458.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214458.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214458.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214458.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev230101.app214458.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214458.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214458.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev230101.app214458.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214458.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214458.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void startLoading(String fileName)
    {
        // Ignores an empty name, and a name that is already loading. A different name replaces
        // loadingFileName, after which a result for the earlier name is used only if it matches
        // currentFileName.
        if(fileName != null && fileName.length() > 0)
        {
            if(!fileName.equals(loadingFileName))
            {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev230101.app214458.extra.FILENAME", fileName);

                loadingFileName = fileName;
                startService(intent);

                if(fileName.equals(pendingFileName))
                {
                    pendingFileName = "";
                }
            }
        }
    }

    final void saveFile(String fileName)
    {
        // Saves the current map under the given name. A name other than currentFileName registers
        // the same map under a second name as well.
        startSaving(fileName, cacheMap);
    }

    private void startSaving(String fileName, AudioCacheMap cache)
    {
        if(fileName != null && fileName.length() > 0)
        {
            if(cache != null)
            {
                // A duplicate save is suppressed only while the same name is in flight. A save to
                // another name replaces savingFileName, so the earlier save's result is then
                // ignored.
                if(!fileName.equals(savingFileName))
                {
                    final Intent intent = new Intent(this, AudioCacheSaver.class);
                    // Registered before the saver starts, so getCacheMap(fileName) returns this
                    // map from this point on.
                    registerCache(fileName, cache);
                    intent.putExtra("com.mivorio.dev230101.app214458.extra.FILENAME", fileName);

                    savingFileName = fileName;

                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    private void saveIfChanged()
    {
        // Saves under currentFileName. If that is still "", startSaving does nothing and the
        // changes stay unsaved.
        if(hasUnsavedChanges())
        {
            startSaving(currentFileName, cacheMap);
        }
    }

    private boolean hasUnsavedChanges()
    {
        // Example: a change at 1000 with the last save at 900 gives true. Once a save completes at
        // 1200, the result is false until the next change.
        return lastChangeMillis > lastSaveMillis;
    }

    private void addPending(String fromUri)
    {
        if(pendingUrls == null)
        {
            // Created on first use, since removePending sets the set to null once it empties.
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    private void removePending(String fromUri)
    {
        if(pendingUrls != null)
        {
            pendingUrls.remove(fromUri);

            if(pendingUrls.isEmpty())
            {
                pendingUrls = null;
            }
        }
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null)
        {
            // The channel id matches the "audio_cache" channel that onCreate creates on Android O
            // and later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }


    private void onDownloadFinished()
    {
        // Example: two downloads take the count to 2. The first to finish leaves 1 and keeps the
        // notification. The second brings it to 0, saves if anything changed, and removes the
        // notification.
        activeDownloads--;

        if(activeDownloads <= 0)
        {
            // Clamped to 0, so finishes counted for downloads this service never started cannot
            // push the count negative.
            activeDownloads = 0;

            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * The map calls this after deleting a cached file. Success broadcasts DELETED, and failure
     * broadcasts an error that names the path.
     */
    private AudioCacheMap.FileDeleteListener fileDeleteListener = new AudioCacheMap.FileDeleteListener()
    {
        @Override
        public final void onFileDeleted(String fileName, String path, boolean success)
        {
            if(success)
            {
                broadcastDeleted(fileName, path);
            }
            else
            {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };


    /**
     * Each status change marks the cache as changed and broadcasts STATUS_CHANGE with the status
     * name and URI. It then forwards the change to the external statusListener when one is set.
     */
    private StatusListener mapStatusListener = new StatusListener()
    {
        @Override
        public final void onStatusChanged(final String uri, final CacheItem.Status status)
        {
            lastChangeMillis = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev230101.app214458.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev230101.app214458.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev230101.app214458.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);

            if(statusListener != null)
            {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };

}
