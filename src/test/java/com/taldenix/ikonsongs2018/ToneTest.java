/*
 * Checks the screen's setting of ringtone, notification and alarm sounds, each chosen with
 * InfoTest.choose(screen, group, index). The toasts show that group 1 is the ringtone, 2 the
 * notification and 3 the alarm. One test follows a successful ringtone all the way to the file in
 * storage. One shows that a pending permission request outlives recreating the screen. One checks
 * each refusal and its message.
 */
package com.taldenix.ikonsongs2018;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ToneTest {
    private final Host host = new Host();

    /**
     * Runs queued work before reading the toast, so the message returned is the one the choice
     * produced.
     */
    private String toastAfter(Audio255869 screen, int group, int index) {
        InfoTest.choose(screen, group, index);
        host.run();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void settingARingtoneMakesTheRegisteredCopyTheDefault() throws Exception {
        Audio255869 screen = host.launch();
        // Mounted storage and the write permission are both set up before choosing, so the choice
        // goes straight through with no refusal or permission request.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        InfoTest.choose(screen, 1, 0);
        host.run();
        // The default ringtone URI resolves through the content resolver to a file path. That file
        // must sit in external storage's Ringtones folder and match the asset's length, so the
        // whole track was copied.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        Cursor row = host.app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
        row.moveToFirst();
        File copy = new File(row.getString(0));
        assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_RINGTONES), copy.getParentFile());
        assertEquals(host.app.getAssets().openFd(InfoTest.TRACK).getLength(), copy.length());
    }

    /** A ringtone asked for goes on once the permission is granted, though the screen was recreated while its dialog was up. */
    @Test
    public void aToneRequestOutlivesRecreationDuringThePermissionDialog() {
        host.launch();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        InfoTest.choose(host.screen, 1, 0);
        // The screen is recreated after the choice and before the permission result arrives, and
        // the result is delivered to the new instance with request code 1.
        host.controller.recreate();
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ((Audio255869) host.controller.get()).onRequestPermissionsResult(1, new String[] {WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
        // A default ringtone exists only if the request carried over to the recreated screen and
        // then ran.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void theScreenRefusesTonesItCannotSet() throws Exception {
        // Saving a playlist with an unreachable stream URL before launch gives the screen a
        // live-stream row to refuse.
        InfoTest.savePlaylist(host, "http://127.0.0.1:1/stream");
        Audio255869 screen = host.launch();
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Each refusal is set up just before its choice. Removed storage fails first, then with
        // storage mounted a stream is refused, then a device with no phone cannot take a ringtone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals("Unable to set the alarm sound: no external storage", toastAfter(screen, 3, 1));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals("Unable to set a live stream as the notification sound", toastAfter(screen, 2, 0));
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals("Unable to set a ringtone on a device without a phone", toastAfter(screen, 1, 1));

        // With the permission denied, the group 2 choice asks for it with request code 2, and a
        // denied result starts no service.
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        InfoTest.choose(screen, 2, 1);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(2, new String[] {WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(host.app).peekNextStartedService());
    }
}
