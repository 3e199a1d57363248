/*
 * Handles one intent at a time. It reads the sound, its asset folder and a RingtoneManager type
 * from the extras, and copies the sound into the matching public folder. It then finds or creates
 * the sound's MediaStore row with that type's flag set, and makes the row's URI the default for
 * the type. Each failing step sends the error broadcast and returns, so later steps never run on a
 * missing copy or row; success ends with the RINGTONE_SET local broadcast.
 */
package com.mivorio.dev230101.app214458;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a sound into the shared folder of a RingtoneManager type, adds it to the MediaStore and
 * makes it the default of that type. Sends RINGTONE_SET when done, or ERROR with ERROR_MESSAGE
 * when a step fails.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra("com.mivorio.dev230101.app214458.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.mivorio.dev230101.app214458.SetRingtoneService.AUDIO_FOLDER");
        // -1 is no RingtoneManager type, so a missing extra falls to the default branch and ends
        // in an error broadcast.
        final int type = intent.getIntExtra("com.mivorio.dev230101.app214458.SetRingtoneService.RINGTONE_TYPE", -1);

        final String directory;
        final String flagColumn;
        // The type picks both the public folder and the MediaStore flag column; for example,
        // TYPE_NOTIFICATION gives the notifications folder and IS_NOTIFICATION.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flagColumn = MediaStore.Audio.Media.IS_RINGTONE;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flagColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;

            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flagColumn = MediaStore.Audio.Media.IS_ALARM;
                break;

            default:
                directory = null;
                flagColumn = null;
                break;
        }
        if (directory == null) {
            broadcastError(getString(R.string.error_invalid_parameters));
            return;
        }

        final File targetDirectory = Environment.getExternalStoragePublicDirectory(directory);
        // The copy keeps only the last path segment of the sound's URI, for example
        // sounds/high_tone.wav becomes high_tone.wav; a later copy with the same name truncates
        // and replaces the earlier file.
        final File target = new File(targetDirectory, new File(item.uri).getName());
        try {
            // An asset path is the folder prefix plus the URI; any other sound is a file path.
            final InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                    : new FileInputStream(item.uri);
            // The input is opened before the folder is created. The nested finally blocks close
            // the output and then the input, even when the copy throws.
            try {
                targetDirectory.mkdirs();
                final OutputStream out = new FileOutputStream(target);
                try {
                    final byte[] buffer = new byte[8192];
                    int count;
                    // read returns -1 at the end of the stream, and each pass writes only the
                    // count bytes actually read.
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(getString(R.string.unable_to_copy_sound, item.uri));
            return;
        }

        // Path and name come from the copy, not the source, so the store row points at the file
        // just written.
        final String path = target.getAbsolutePath();
        final String name = target.getName();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        // The extension is the text after the last dot, lowercased, so Tone.WAV gives wav; a name
        // without a dot passes the whole lowercased name.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
        // Only the chosen type's flag is written, so an update leaves the row's other type flags
        // as they were.
        values.put(flagColumn, true);

        final ContentResolver resolver = getContentResolver();
        // The copy is always on shared external storage.
        final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A row left by an earlier copy of the same file is updated: the store takes one row per path.
        Uri soundUri = null;
        final Cursor cursor = resolver.query(contentUri, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                soundUri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
            }
            cursor.close();
        }
        if (soundUri != null) {
            resolver.update(soundUri, values, null, null);
        } else {
            soundUri = resolver.insert(contentUri, values);
        }
        // soundUri is null here only when insert returned null; a row found by the query keeps its
        // URI whatever update reports.
        if (soundUri == null) {
            broadcastError(getString(R.string.unable_to_add_sound, name));
            return;
        }

        // Setting a system default needs the write-settings right; the activity tests grant it
        // before this step is reached.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

        final Intent setIntent = new Intent("com.mivorio.dev230101.app214458.SetRingtoneService.RINGTONE_SET");
        // Every category of an intent must appear in a receiver's filter, so listeners for
        // RINGTONE_SET and ERROR need CATEGORY_DEFAULT in their filters.
        setIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(setIntent);
    }

    private void broadcastError(String message) {
        final Intent errorIntent = new Intent("com.mivorio.dev230101.app214458.SetRingtoneService.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev230101.app214458.SetRingtoneService.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
    }
}
