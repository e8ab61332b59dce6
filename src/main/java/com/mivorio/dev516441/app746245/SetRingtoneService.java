package com.mivorio.dev516441.app746245;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track is copied
 * into the matching public directory (from the assets, from a local file, or downloaded), added
 * to the media store and set as the default. RINGTONE_SET or ERROR is broadcast locally.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev516441.app746245.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_TYPE";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev516441.app746245.extra.ERROR_MESSAGE";
    private static final String ACTION_RINGTONE_SET = "com.mivorio.dev516441.app746245.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.mivorio.dev516441.app746245.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * RINGTONE_TYPE is a RingtoneManager type: 1 ringtone, 2 notification, 4 alarm.
     * AUDIO_FOLDER is the playlist's asset folder, used for asset tracks.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            String directory = getDirectoryName(type);
            String fileName = item.isAsset() ? new File(item.url).getName() : URLUtil.guessFileName(item.url, null, null);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? fileName : item.title);
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName)));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            InputStream in = openTrack(item, folder);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29 on, the media store creates the file in the public directory and
                // the track is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    in.close();
                    throw new IOException("Unable to add " + fileName + " to the media store");
                }
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, fileName);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = addToMediaStore(file, values);
            }

            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(new Intent(ACTION_RINGTONE_SET));
        } catch (IOException e) {
            Intent errorIntent = new Intent(ACTION_ERROR);
            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
            broadcast(errorIntent);
        }
    }

    private static String getDirectoryName(int type) {
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            return Environment.DIRECTORY_ALARMS;
        }
        return Environment.DIRECTORY_RINGTONES;
    }

    /**
     * An asset is read from the playlist's folder (an empty folder means the assets root). A URL
     * that names a local file, such as a downloaded copy, is read from disk. Anything else is
     * downloaded.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
        }
        File localFile = new File(item.url);
        if (localFile.isFile()) {
            return new FileInputStream(localFile);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            in.close();
        }
    }

    /**
     * Before API 29 the media store keeps one row per file path, so a row from an earlier call
     * for the same file is updated instead of added.
     */
    private Uri addToMediaStore(File file, ContentValues values) throws IOException {
        Uri uri = null;
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=?",
                new String[]{file.getAbsolutePath()}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
                getContentResolver().update(uri, values, null, null);
            }
            cursor.close();
        }
        if (uri == null) {
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (uri == null) {
            throw new IOException("Unable to add " + file + " to the media store");
        }
        return uri;
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
