package com.taldenix.ikonsongs2018;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that reads the app's private file FILENAME, written by
 * {@link AudioCacheSaver}, back into an {@link AudioCacheMap}. It answers with a LOADED broadcast
 * carrying FILENAME and AUDIO_CACHE, an empty cache when the file is missing, or with ERROR and
 * FILENAME when the file is unreadable.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.taldenix.ikonsongs2018.extra.FILENAME");

        AudioCacheMap cache = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            FileInputStream in = openFileInput(fileName);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }

            byte[] data = bytes.toByteArray();
            Parcel parcel = Parcel.obtain();
            try {
                parcel.unmarshall(data, 0, data.length);
                parcel.setDataPosition(0);
                cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
            } finally {
                parcel.recycle();
            }
        } catch (FileNotFoundException e) {
            // No cache was saved to this file yet, so it starts empty
            cache = new AudioCacheMap();
        } catch (IOException | RuntimeException e) {
            // Contents that do not parse as a saved cache
            cache = null;
        }

        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.taldenix.ikonsongs2018.extra.FILENAME", fileName);
        if (cache != null) {
            reply.setAction("com.taldenix.ikonsongs2018.AudioCacheLoader.broadcast.LOADED");
            reply.putExtra("com.taldenix.ikonsongs2018.extra.AUDIO_CACHE", cache);
        } else {
            reply.setAction("com.taldenix.ikonsongs2018.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(reply);
    }
}
