package com.raltelio.christmassongsoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
            File file = copyToPublicFolder(item, folder, type);
            Uri uri = addToMediaStore(file, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            action = ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * Copies the asset folder/uri (uri alone when there is no folder) into the public folder of the
     * given type, keeping the asset's file name.
     */
    private File copyToPublicFolder(AudioItem item, String folder, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(getPublicFolder(type));
        dir.mkdirs();
        File file = new File(dir, new File(item.uri).getName());
        String assetPath = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
        try (InputStream in = getAssets().open(assetPath);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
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
     * Replaces any earlier MediaStore entry for the file with one flagged for the given type.
     */
    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null) {
            throw new IOException("MediaStore did not take " + path);
        }
        return uri;
    }
}
