package com.raltelio.christmassongsoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the cache index from the app's file FILENAME, on a worker thread, and broadcasts LOADED
 * with the file name and the index (extra AUDIO_CACHE), or ERROR with the file name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.example.christmassongsoffline.extra.FILENAME");
        Intent broadcast;
        try {
            final DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
            try {
                broadcast = new Intent("com.example.christmassongsoffline.AudioCacheLoader.broadcast.LOADED");
                broadcast.putExtra("com.example.christmassongsoffline.extra.AUDIO_CACHE", AudioCacheMap.readFrom(in));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // a missing or unreadable index file
            broadcast = new Intent("com.example.christmassongsoffline.AudioCacheLoader.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.christmassongsoffline.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
