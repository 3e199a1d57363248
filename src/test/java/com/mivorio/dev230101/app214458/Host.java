/*
 * Stands in for the running Android host in tests. start() must come first: it gives every
 * ShadowMediaPlayer source a 1000 ms duration, creates one SoundboardService and registers its
 * binder, so bindService reaches that instance. run() then idles the main looper and hands each
 * started service intent to deliver(), repeating until no intent is left. Services that start
 * other services are therefore drained in the same call.
 */
package com.mivorio.dev230101.app214458;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part that Robolectric leaves out: the playback service for binding, the services
 * that the app starts, their broadcasts and the media info of the sounds.
 */
final class Host {
    /**
     * The one playback service; intents for SoundboardService and AudioService both go to it, so
     * its state carries over between run() calls.
     */
    static SoundboardService playback;

    private Host() {
    }

    static void start() {
        final Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        playback = Robolectric.buildService(SoundboardService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class),
                playback.onBind(null));
    }

    /**
     * Runs the main looper and each started service until nothing is left to do. An
     * IntentService handles its intent on this thread, as its worker would.
     */
    static void run() {
        final Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // Each call takes one intent off the started-service queue, so the loop ends after an
            // idle finds the queue empty.
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                deliver(intent);
            }
        } while (intent != null);
    }

    @SuppressWarnings("unchecked")
    private static void deliver(Intent intent) {
        try {
            final Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            // Playback intents reuse the shared instance rather than a fresh service, so they see
            // the playlist and player that earlier intents left.
            if (serviceClass == SoundboardService.class || serviceClass == AudioService.class) {
                playback.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(serviceClass)) {
                final IntentService service = Robolectric.buildIntentService((Class<IntentService>) serviceClass, intent).create().get();
                // getDeclaredMethod only finds an onHandleIntent that the service class declares
                // itself, so an IntentService subclass reaching this branch must override it.
                serviceClass.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
            } else {
                Robolectric.buildService((Class<Service>) serviceClass, intent).create().startCommand(0, 1);
            }
        } catch (ReflectiveOperationException e) {
            // Turns any reflection failure into a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }
}
