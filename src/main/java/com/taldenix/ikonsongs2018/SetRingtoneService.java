/*
 * Each request runs on the IntentService worker thread. onHandleIntent reads the track, asset
 * folder and sound type from the extras and fills the media-store columns. From Android 10 on, it
 * inserts the row first and streams the track into it. On older versions it writes a file under
 * the public directory first and then inserts a row that points at that file's path. openTrack
 * supplies the source bytes and copy moves them and closes both streams. A null item, a null
 * insert result, an IOException or a SecurityException each end in broadcastError.
 */
package com.taldenix.ikonsongs2018;

import android.app.IntentService;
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
import java.net.URL;

/**
 * An {@link IntentService} that makes a track the default ringtone, notification or alarm sound:
 * it copies the track into the matching public folder, registers the copy with the media store
 * and sets it as the default of that type. It answers with a RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "com.taldenix.ikonsongs2018.SetRingtoneService";

    /**
     * Extra and broadcast names are built on TAG, giving for example
     * "com.taldenix.ikonsongs2018.SetRingtoneService.AUDIO_ITEM". A sender or receiver must use
     * exactly these strings.
     */
    private static final String EXTRA_AUDIO_ITEM = TAG + ".AUDIO_ITEM";
    /**
     * The asset subfolder that openTrack puts in front of asset track names; null or empty reads
     * from the assets root.
     */
    private static final String EXTRA_AUDIO_FOLDER = TAG + ".AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    private static final String EXTRA_RINGTONE_TYPE = TAG + ".RINGTONE_TYPE";

    /**
     * RINGTONE_SET carries the ringtone type back in EXTRA_RINGTONE_TYPE; ERROR carries no extras,
     * so a receiver learns that the request failed but not why.
     */
    private static final String BC_RINGTONE_SET = TAG + ".RINGTONE_SET";
    private static final String BC_ERROR = TAG + ".ERROR";

    public SetRingtoneService() {
        // The name given to IntentService names its worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to TYPE_RINGTONE. Any value other than 1, 2 or 4 still lands
        // in the ringtones folder through getDirectoryName, but with all three IS_ flags below set
        // false.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        if (item == null) {
            broadcastError();
            return;
        }
        try {
            String name = Uri.parse(item.url).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, guessMimeType(name));
            // For types 1, 2 and 4, exactly one of these three flags is true, so the copy is
            // marked for its own category alone.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store places the file in the public folder and the
                // copy is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryName(type));
                // When insert returns null, nothing is copied, and the uri check below broadcasts
                // the error.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    copy(openTrack(item, folder), getContentResolver().openOutputStream(uri));
                }
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
                // The result of mkdirs is ignored because it is also false when the folder already
                // exists. A folder that cannot be made shows up as a FileNotFoundException from
                // FileOutputStream, which the IOException catch handles.
                directory.mkdirs();
                File target = new File(directory, name);
                copy(openTrack(item, folder), new FileOutputStream(target));
                // On these versions the row records the absolute path of the file just written, so
                // the file must be complete before the insert.
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            }
            if (uri == null) {
                broadcastError();
                return;
            }
            // This writes the system settings. If the permission is refused, it throws a
            // SecurityException, and the catch below turns that into an ERROR broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BC_RINGTONE_SET);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_RINGTONE_TYPE, type);
            sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError();
        } catch (SecurityException e) {
            e.printStackTrace();
            broadcastError();
        }
    }

    /**
     * TYPE_NOTIFICATION maps to the Notifications folder and TYPE_ALARM to Alarms; every other
     * value, TYPE_RINGTONE included, maps to Ringtones.
     */
    private static String getDirectoryName(int type) {
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            return Environment.DIRECTORY_ALARMS;
        }
        return Environment.DIRECTORY_RINGTONES;
    }

    /**
     * Asset tracks live under the playlist folder ("music" and "a.mp3" give "music/a.mp3", an
     * empty folder gives "a.mp3"); other tracks are read from their URL.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String path = ((folder == null) || folder.isEmpty()) ? item.url : folder + "/" + item.url;
            return getAssets().open(path);
        }
        // Non-asset tracks are streamed straight from the URL connection; copy reads until end of
        // stream.
        return new URL(item.url).openConnection().getInputStream();
    }

    /**
     * copy takes ownership of both streams. It reads until read returns -1, then closes out and
     * then in; the nested finally still closes in when out.close throws.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            try {
                out.close();
            } finally {
                in.close();
            }
        }
    }

    private static String guessMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String extension = (dot >= 0) ? fileName.substring(dot + 1).toLowerCase() : "";
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return (mimeType != null) ? mimeType : "audio/*";
    }

    private void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BC_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
    }
}
