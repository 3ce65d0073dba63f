/*
 * Tests the contact action of the player dialog under Robolectric. A fake contacts provider under
 * the contacts authority answers phone lookups and the picker's row, and records the update the
 * app makes. assignAndPick grants permissions, confirms the action on the second row, and returns
 * a picked phone row to the activity. The tests then check the media insert, the contact's custom
 * ringtone and the toast, and what happens without the permissions.
 */
package com.cymerix.pianoringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContactRingtoneTest extends PlayerTestBase {
    /**
     * missingPermissionsAreOnlyRequested compares the request against this array element by
     * element, so the order matters.
     */
    static final String[] CONTACT_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};

    /** The test's contacts: two people, the phone row the picker hands back, and the last update. */
    public static class Contacts extends ContentProvider {
        /**
         * Each entry is id, lookup key and phone number; a lookup matches on the number alone.
         */
        static final String[][] PEOPLE = {{"11", "alice-key", "5550101"}, {"12", "bob-key", "5550102"}};
        /**
         * Number and display name returned for any query that is not a phone lookup; assignAndPick
         * sets it before delivering the picker result.
         */
        String[] picked;
        /**
         * These stay null until update is called, which lets a test prove no contact was changed.
         */
        Uri updated;
        ContentValues updatedValues;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A phone lookup URI ends in the number, so the last path segment selects the person;
            // a number not in PEOPLE, such as 5550199, yields an empty cursor.
            if (uri.getPath().startsWith("/phone_lookup/")) {
                MatrixCursor people = new MatrixCursor(new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.LOOKUP_KEY});
                for (String[] person : PEOPLE) {
                    if (person[2].equals(uri.getLastPathSegment())) {
                        people.addRow(new Object[]{Long.parseLong(person[0]), person[1]});
                    }
                }
                return people;
            }
            // Any other query, including the picked data URI, gets the single picked row whatever
            // its URI.
            MatrixCursor row = new MatrixCursor(new String[]{Phone.NUMBER, Phone.DISPLAY_NAME});
            row.addRow(picked);
            return row;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            updated = uri;
            updatedValues = values;
            // Reports one changed row without looking at the URI or the selection.
            return 1;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    }

    /**
     * Registers the provider under the contacts authority so the activity's resolver reaches it.
     */
    Contacts contacts = Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY).get();

    /** Answers Yes on the contact button of row 1, then picks the phone row with this number and name. */
    void assignAndPick(String number, String name) {
        // Without these grants the action only asks for permissions, as
        // missingPermissionsAreOnlyRequested shows.
        shadowOf(activity.getApplication()).grantPermissions(CONTACT_PERMISSIONS);
        openRow(1);
        confirm(R.id.btnSetContact, AlertDialog.BUTTON_POSITIVE);
        // Row 1 is piano_e, and its copy exists before the picker opens, so it is made even when
        // no contact is found later.
        assertTrue(copyOf("piano_e").length() > 0);

        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(Phone.CONTENT_URI, picker.intent.getData());
        contacts.picked = new String[]{number, name};
        // The fake provider answers any non-lookup query with picked, so the id 7 only gives the
        // result URI its shape.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "7")));
        // Runs the posted main-thread work so the insert, the update and the toast happen before
        // the asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void thePickedContactGetsTheTone() {
        assignAndPick("5550102", "Bob");
        ShadowContentResolver.InsertStatement insert = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        ContentValues media = insert.getContentValues();
        assertEquals("Piano E", media.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(media.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        // 5550102 matches Bob's entry, so the update targets the lookup URI built from id 12 and
        // bob-key.
        assertEquals(ContactsContract.Contacts.getLookupUri(12, "bob-key"), contacts.updated);
        String ringtone = contacts.updatedValues.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE);
        assertTrue(ringtone, ringtone.startsWith(insert.getUri() + "/"));
        assertEquals("Ringtone assigned to Bob.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNumberOfNoContactChangesNothing() {
        // No person has 5550199, so the lookup cursor is empty: no contact update, no media
        // insert, only the toast.
        assignAndPick("5550199", "Carol");
        assertNull(contacts.updated);
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
        assertEquals("No Data Found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingPermissionsAreOnlyRequested() {
        openRow(1);
        confirm(R.id.btnSetContact, AlertDialog.BUTTON_POSITIVE);
        // Without grants, confirming asks for all four permissions and stops there: nothing is
        // copied and the tone keeps playing.
        assertEquals(Arrays.asList(CONTACT_PERMISSIONS), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertFalse(copyOf("piano_e").exists());
        assertTrue(fragment.mediaPlayer.isPlaying());
    }
}
