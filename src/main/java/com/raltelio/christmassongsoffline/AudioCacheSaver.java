package com.raltelio.christmassongsoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache index it is given (extra AUDIO_CACHE) into the app's file FILENAME, on a
 * worker thread, and broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.example.christmassongsoffline.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.example.christmassongsoffline.extra.AUDIO_CACHE");
        String result = "ERROR";
        try {
            final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
            try {
                cache.writeTo(out);
            } finally {
                out.close();
            }
            result = "SAVED";
        } catch (IOException e) {
            // reported as ERROR below
        }
        final Intent broadcast = new Intent("com.example.christmassongsoffline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.christmassongsoffline.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
