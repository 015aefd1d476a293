package com.raltelio.christmassongsoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a playlist track the default ringtone, notification sound or alarm sound. The screens
 * start it with the track (AUDIO_ITEM), the playlist's asset folder (AUDIO_FOLDER) and a
 * RingtoneManager type (RINGTONE_TYPE). The track's asset is copied into the public Ringtones,
 * Notifications or Alarms folder, entered in the MediaStore and set as the default of that type.
 * The screens hear RINGTONE_SET on success and ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {

    static final String AUDIO_ITEM = "com.sampledev.christmassongsoffline.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.sampledev.christmassongsoffline.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.sampledev.christmassongsoffline.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.sampledev.christmassongsoffline.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.sampledev.christmassongsoffline.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        try {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            String folder = intent.getStringExtra(AUDIO_FOLDER);
            int type = intent.getIntExtra(RINGTONE_TYPE, 0);
            String assetPath = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
            Uri uri;
            InputStream in = getAssets().open(assetPath);
            try {
                uri = addToMediaStore(in, new File(item.uri).getName(), item.title, type);
            } finally {
                in.close();
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = RINGTONE_SET;
        } catch (IOException e) {
            action = ERROR;
        } catch (RuntimeException e) {
            action = ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    private static String getPublicFolder(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Writes the track under its file name into the public folder of the given type and enters it
     * in the MediaStore, flagged for that type. From Android 10 the MediaStore places the file;
     * before, it is written to the folder and entered by its path.
     */
    private Uri addToMediaStore(InputStream in, String name, String title, int type) throws IOException {
        String folder = getPublicFolder(type);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("MediaStore did not take " + name);
            }
            copy(in, resolver.openOutputStream(uri));
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(folder);
            dir.mkdirs();
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("MediaStore did not take " + file);
            }
        }
        return uri;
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
        }
    }
}
