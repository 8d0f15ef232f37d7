package com.taldenix.ikonsongs2018;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An {@link IntentService} that writes the {@link AudioCacheMap} passed in AUDIO_CACHE to the
 * app's private file FILENAME, as the marshalled bytes of its parcel. It answers with a SAVED or
 * ERROR broadcast carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.taldenix.ikonsongs2018.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.taldenix.ikonsongs2018.extra.AUDIO_CACHE");

        String result = "SAVED";
        Parcel parcel = Parcel.obtain();
        try {
            cache.writeToParcel(parcel, 0);
            byte[] data = parcel.marshall();
            FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            result = "ERROR";
        } finally {
            parcel.recycle();
        }

        Intent reply = new Intent("com.taldenix.ikonsongs2018.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.taldenix.ikonsongs2018.extra.FILENAME", fileName);
        sendBroadcast(reply);
    }
}
