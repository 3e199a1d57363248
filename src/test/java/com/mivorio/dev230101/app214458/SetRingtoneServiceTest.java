/*
 * Runs SetRingtoneService through Robolectric for each ringtone type and checks the outcome.
 * deliver puts an AudioItem, an empty folder and the type into the start intent, starts the
 * service and idles the main looper. The receiver then records each action with the prefix
 * stripped. The main test checks that the asset is copied into the matching public directory,
 * inserted into MediaStore with the matching flag and made the default for that type. The other
 * test checks that an unreadable asset gives only ERROR.
 */
package com.mivorio.dev230101.app214458;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The receiver strips this prefix, so received holds short names such as RINGTONE_SET or
     * ERROR.
     */
    private static final String PREFIX = "com.mivorio.dev230101.app214458.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    private void deliver(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Idles the main looper so broadcasts the service posted reach the receiver before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachTypeGetsTheCopiedSoundAsDefault() throws Exception {
        // The three arrays are parallel: index i pairs a RingtoneManager type with the public
        // directory and the MediaStore flag expected for it.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        // The asset's own length is the size the copied file must have.
        long length = app.getAssets().openFd("low_tone.wav").getLength();
        for (int i = 0; i < types.length; i++) {
            // Cleared for each type, so every pass sees only its own broadcast.
            received.clear();
            deliver(new AudioItem("low_tone.wav", "Low", null, AudioItem.Type.ASSET), types[i]);
            assertEquals(List.of("RINGTONE_SET"), received);

            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "low_tone.wav");
            assertEquals(length, copy.length());
            List<InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
            // The latest insert statement is taken as the one this pass made; its DATA column must
            // be the copy's absolute path.
            ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
            assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(values.getAsBoolean(flags[i]));

            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // The URI string doubles as the failure message; the default must point at a row under
            // the external audio table.
            assertTrue(uri.toString(), uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        }
    }

    @Test
    public void unreadableSoundBroadcastsError() {
        // missing.wav is not among the assets, so the copy cannot be read and ERROR is the only
        // broadcast.
        deliver(new AudioItem("missing.wav", "Missing", null, AudioItem.Type.ASSET), RingtoneManager.TYPE_ALARM);
        assertEquals(List.of("ERROR"), received);
    }
}
