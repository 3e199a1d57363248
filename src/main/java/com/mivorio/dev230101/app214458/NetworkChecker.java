/*
 * Static-only check that a connected network exists, for code without a Context: it reaches the
 * Application by reflection and asks ConnectivityManager for the active network.
 */
package com.mivorio.dev230101.app214458;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity check for callers that hold no Context (AudioCacheService.download and the
 * activity's background sync).
 */
final class NetworkChecker
{
    private NetworkChecker()
    {
    }

    /**
     * True when the device has a connected active network. The callers pass no Context, so the
     * application is taken from the process's ActivityThread (android.app.ActivityThread
     * .currentApplication(), reached by reflection as it is not part of the public SDK).
     */
    static boolean isNetworkAvailable()
    {
        final Context context;

        try
        {
            context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        }
        catch(ReflectiveOperationException e)
        {
            // A failed reflective lookup is reported as no network, not as an error.
            return false;
        }

        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        // No default network gives null; a network that exists but is not yet connected also
        // counts as unavailable.
        return info != null && info.isConnected();
    }
}
