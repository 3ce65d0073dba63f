/*
 * Tests the ringtone, alarm and notification actions of the player dialog. Confirming copies the
 * tone's raw file to external storage, inserts a media row flagged for that use and makes it the
 * default of the type. It then sets the ringer mode, shows a toast and closes the dialog. Other
 * cases cover answering No, the storage prompt granted or denied, an SDK below Marshmallow, and
 * missing write-settings access, which opens the system settings screen.
 */
package com.cymerix.pianoringtone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SetToneTest extends PlayerTestBase {

    /**
     * Grants only write storage, the one permission the alarm action is shown requesting.
     */
    void grantStorage() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    AudioManager audio() {
        return (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * With nothing inserted and no default for the type, the action left nothing behind.
     */
    void assertNothingSet(int type) {
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, type));
    }

    /** Checks the copied file, the media row, the default of the type, the ringer mode and the toast. */
    void assertSet(String name, String title, String flag, int type, int ringerMode, String toast) throws Exception {
        File copy = copyOf(name);
        // Looks the raw resource up by name, so the copy is compared byte for byte with the tone
        // it came from.
        try (InputStream raw = activity.getResources().openRawResource(activity.getResources().getIdentifier(name, "raw", activity.getPackageName()))) {
            assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        ShadowContentResolver.InsertStatement insert = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        ContentValues row = insert.getContentValues();
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(title, row.getAsString(MediaStore.MediaColumns.TITLE));
        // Only the flag passed in must be true; for IS_ALARM, for example, the ringtone and
        // notification flags must be false.
        for (String each : new String[]{MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_NOTIFICATION}) {
            assertEquals(each, each.equals(flag), row.getAsBoolean(each));
        }
        Uri chosen = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        // The default must sit under the inserted row's URI, that is, that URI plus "/" and an id.
        assertTrue(String.valueOf(chosen), chosen.toString().startsWith(insert.getUri() + "/"));
        // The ringtone case expects vibrate; the alarm and notification cases start silent and
        // expect normal.
        assertEquals(ringerMode, audio().getRingerMode());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // A completed action closes the dialog and stops playback.
        assertFalse(dialog.isShowing());
        assertFalse(fragment.mediaPlayer.isPlaying());
    }

    @Test
    public void yesSetsTheDefaultRingtone() throws Exception {
        grantStorage();
        openRow(0);
        confirm(R.id.btnSetRingtone, AlertDialog.BUTTON_POSITIVE);
        assertSet("piano_c", "Piano C", MediaStore.Audio.Media.IS_RINGTONE, RingtoneManager.TYPE_RINGTONE,
                AudioManager.RINGER_MODE_VIBRATE, "Piano C is now your default ringtone.");
    }

    @Test
    public void yesSetsTheAlarmTone() throws Exception {
        grantStorage();
        // Starting silent makes the switch to normal observable.
        audio().setRingerMode(AudioManager.RINGER_MODE_SILENT);
        openRow(1);
        confirm(R.id.btnSetAlarm, AlertDialog.BUTTON_POSITIVE);
        assertSet("piano_e", "Piano E", MediaStore.Audio.Media.IS_ALARM, RingtoneManager.TYPE_ALARM,
                AudioManager.RINGER_MODE_NORMAL, "Piano E is now your Alarm tone.");
    }

    @Test
    public void yesSetsTheNotificationTone() throws Exception {
        grantStorage();
        audio().setRingerMode(AudioManager.RINGER_MODE_SILENT);
        openRow(2);
        confirm(R.id.btnSetNotification, AlertDialog.BUTTON_POSITIVE);
        assertSet("piano_g", "Piano G", MediaStore.Audio.Media.IS_NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION,
                AudioManager.RINGER_MODE_NORMAL, "Piano G is now your Alert tone.");
    }

    @Test
    public void belowMarshmallowYesSetsTheDefaultRingtone() throws Exception {
        grantStorage();
        int sdk = Build.VERSION.SDK_INT;
        // Pretends the device runs 5.1 so the pre-Marshmallow path is taken; finally restores the
        // real value for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            openRow(0);
            confirm(R.id.btnSetRingtone, AlertDialog.BUTTON_POSITIVE);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertSet("piano_c", "Piano C", MediaStore.Audio.Media.IS_RINGTONE, RingtoneManager.TYPE_RINGTONE,
                AudioManager.RINGER_MODE_VIBRATE, "Piano C is now your default ringtone.");
    }

    @Test
    public void noChangesNothing() {
        grantStorage();
        openRow(0);
        // No leaves everything as it was: nothing is inserted, the dialog stays open and the tone
        // keeps playing.
        confirm(R.id.btnSetRingtone, AlertDialog.BUTTON_NEGATIVE);
        assertNothingSet(RingtoneManager.TYPE_RINGTONE);
        assertTrue(dialog.isShowing());
        assertTrue(fragment.mediaPlayer.isPlaying());
    }

    @Test
    public void storageGrantedAtThePromptFinishesTheAction() throws Exception {
        openRow(1);
        // Without storage, confirming only asks for that permission, and nothing is set until the
        // answer arrives.
        confirm(R.id.btnSetAlarm, AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertNothingSet(RingtoneManager.TYPE_ALARM);

        // Grants before delivering the answer, so the permission state matches the granted result.
        grantStorage();
        // Calls the activity's callback with the same request code, as the system would after the
        // prompt.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertSet("piano_e", "Piano E", MediaStore.Audio.Media.IS_ALARM, RingtoneManager.TYPE_ALARM,
                AudioManager.RINGER_MODE_NORMAL, "Piano E is now your Alarm tone.");
    }

    @Test
    public void storageDeniedSetsNothing() {
        openRow(0);
        confirm(R.id.btnSetRingtone, AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A denied answer must leave no copy in the media store and no default.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertNothingSet(RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void withoutWriteSettingsAccessTheSettingsScreenOpens() {
        grantStorage();
        // An errored write-settings app op denies that access, so the action opens the settings
        // screen instead of setting the tone.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        openRow(2);
        confirm(R.id.btnSetNotification, AlertDialog.BUTTON_POSITIVE);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.getAction());
        // The package: URI names this app, so the screen opens on its own entry.
        assertEquals(Uri.parse("package:com.cymerix.pianoringtone"), started.getData());
        assertNothingSet(RingtoneManager.TYPE_NOTIFICATION);
    }
}
