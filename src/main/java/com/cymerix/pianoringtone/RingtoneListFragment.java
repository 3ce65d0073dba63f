/*
 * Lists piano ringtones parsed from a JSON string and lets the user preview one and install it as
 * the default ringtone, alarm tone, notification tone or a contact's ringtone. LoadData fills the
 * ringtones list behind the ListView. Tapping a row opens a full-screen dialog that plays the
 * tone, loads a banner ad and offers four install buttons. Each install copies the raw resource
 * named by fname to a file in the app's folder on external storage, registers it in the media
 * store and passes it to RingtoneManager or to a contact chosen with a picker. The fields fname,
 * showname, action, dlg, mediaPlayer and MP3Path carry state from the row click to the permission,
 * activity-result and setter methods, so a row click must come first.
 */
package com.cymerix.pianoringtone;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.cymerix.adapter.GetKeys;
import com.cymerix.adapter.GetRingtones;
import com.cymerix.adapter.RingtonesAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RingtoneListFragment extends Fragment {
    /**
     * Root object parsed from the data string; LoadData sets it and it is kept afterwards.
     */
    JSONObject jObj;
    ListView listView;
    MediaPlayer mediaPlayer;
    EqualizerView equalizer;
    /**
     * Install choice: 1 ringtone, 2 alarm, 3 notification, 4 contact. A button sets it before its
     * confirm dialog opens, and onRequestPermissionsResult reads it again later, so the button
     * tapped last decides what a later permission grant installs.
     */
    int action;
    /**
     * fname is the raw resource name without extension. It is used for playback, as the ".mp3"
     * copy name and, appended to rawUriPrefix, as the source URI. showname is the title shown to
     * the user and stored in the media store.
     */
    String fname, showname;
    /**
     * Preview dialog of the last tapped row, rebuilt on every click; the three setters dismiss it
     * after a successful install.
     */
    Dialog dlg;
    /**
     * Set in setContactRingtone and reused by SetContact after the contact picker returns, so
     * SetContact depends on setContactRingtone having run first.
     */
    ContentResolver contentResolverContact;
    /**
     * Request code for the contact picker; onActivityResult handles only this code.
     */
    final int PICK_CONTACT = 2015;
    int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    /**
     * Target file of the contact flow. setContactRingtone sets it and SetContact reads it. The
     * three setters declare a local variable with the same name, so they never change this field.
     */
    File MP3Path;
    SharedPreferences sharedpreferences;
    RelativeLayout relativeLayout;
    private RingtonesAdapter ringtonesAdapter;
    /**
     * Shared with the adapter, which is built over this same instance; LoadData changes its
     * contents in place rather than replacing it.
     */
    private List<GetRingtones> ringtones = new ArrayList<>();

    private final static int PERMISSION_REQUEST_CODE = 1;
    AdRequest adRequest;
    /**
     * Appending a raw resource name gives an android.resource URI that ContentResolver can open as
     * an asset file descriptor, the source of every copy made here.
     */
    private String rawUriPrefix = "android.resource://com.cymerix.pianoringtone/raw/";

    /**
     * Points to the ad view in whichever dialog was opened last.
     */
    private AdView mAdView;

    /**
     * Inflates the list layout, loads the data and sets a click listener that builds the preview
     * dialog for the tapped row.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_ringtones_list, container, false);
        // The preferences file name comes from a string resource and is opened in private mode.
        sharedpreferences = getActivity().getSharedPreferences(getResources().getString(R.string.shared_pref), Context.MODE_PRIVATE);
        relativeLayout = view.findViewById(R.id.relativelayout_bankDetailsmain);
        listView = view.findViewById(R.id.listview_banks);

        // Fills ringtones before the click listener indexes into it by list position.
        LoadData();


        // Every click builds a new dialog, new listeners and a new ad request; only the fields
        // carry anything over from an earlier click.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                dlg = new Dialog(getActivity(), R.style.Theme_AppCompat_Light_DialogWhenLarge);
                dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dlg.setCancelable(true);
                dlg.setCanceledOnTouchOutside(true);
                // The transparent background together with the MATCH_PARENT layout below makes the
                // dialog fill the screen while its own layout decides what is visible.
                dlg.getWindow().setBackgroundDrawableResource(R.color.transparent);
                Window window = dlg.getWindow();
                // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog window reach the windows
                // behind it.
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                dlg.setContentView(R.layout.custom_play_dialog);

                final ImageView btnPlay =  dlg.findViewById(R.id.btnPlay);
                final ImageView btnPause =  dlg.findViewById(R.id.btnPause);
                final ImageView setRingtone =  dlg.findViewById(R.id.btnSetRingtone);
                final ImageView setAlarm =  dlg.findViewById(R.id.btnSetAlarm);
                final ImageView setNotification =  dlg.findViewById(R.id.btnSetNotification);
                final ImageView setContact =  dlg.findViewById(R.id.btnSetContact);
                final TextView tvTitle =  dlg.findViewById(R.id.tvringToneTitle);
                final View viewDialog =  dlg.findViewById(R.id.viewDialog);
                // The Mobile Ads SDK is initialised with the app id from resources on each click,
                // before this dialog's ad is requested.
                MobileAds.initialize(getActivity(), getResources().getString(R.string.Admob_appid));

                mAdView =  dlg.findViewById(R.id.adViewDialog);
                // The request is built with the test device id from resources and loaded straight
                // into the dialog's ad view.
                adRequest = new AdRequest.Builder().addTestDevice(getResources().getString(R.string.testdevice)).build();
                mAdView.loadAd(adRequest);

                // viewDialog follows the ad: both are shown when the ad loads and both are set to
                // GONE when it fails, so that part of the layout appears only with an ad.
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        viewDialog.setVisibility(View.VISIBLE);
                        mAdView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        viewDialog.setVisibility(View.GONE);
                        mAdView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdOpened() {

                    }

                    @Override
                    public void onAdLeftApplication() {

                    }

                    @Override
                    public void onAdClosed() {

                    }
                });


                // Bars start at once because PlaySong below also starts playback as soon as the
                // dialog opens.
                equalizer =  dlg.findViewById(R.id.equalizer_view);
                equalizer.animateBars();
                // The position indexes ringtones, which is the same list the adapter shows, so
                // the row and the entry match.
                tvTitle.setText(ringtones.get(position).getShowName());

                // The row's name and title are copied into fields so that the confirm dialogs, the
                // permission callback and the contact picker result all use the tapped row.
                fname = ringtones.get(position).getName();
                showname = ringtones.get(position).getShowName();

                // Playback starts as soon as the dialog opens. The Play button calls PlaySong
                // again, which releases the old MediaPlayer and replaces the field with a new one.
                PlaySong(fname);
                // Play starts the tone from the beginning rather than resuming, because PlaySong
                // always creates a new player; it then shows Pause in place of Play.
                btnPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        equalizer.animateBars();
                        PlaySong(fname);
                        btnPause.setVisibility(View.VISIBLE);
                        btnPlay.setVisibility(View.GONE);
                    }
                });

                // Pause calls stop, not pause. A stopped MediaPlayer cannot start again without
                // being prepared, which is why Play goes through PlaySong and its new player.
                btnPause.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        equalizer.stopBars();
                        btnPause.setVisibility(View.GONE);
                        btnPlay.setVisibility(View.VISIBLE);
                        mediaPlayer.stop();
                    }
                });



                // Closing the dialog in any way stops playback. When a setter dismisses the dialog
                // after installing, this runs stop a second time on the same player.
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mediaPlayer.stop();
                    }
                });

                // Each of the four buttons first records its action code, then asks for
                // confirmation; No closes the alert without changing anything else.
                setRingtone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        action = 1;
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                        alertDialog.setMessage("Set it as your default Ringtone?");
                        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Playback is stopped and the buttons reset before the install, so
                                // the dialog is in its paused state if it stays open.
                                mediaPlayer.stop();
                                equalizer.stopBars();
                                btnPause.setVisibility(View.GONE);
                                btnPlay.setVisibility(View.VISIBLE);
                                StartUpdate(fname, action, showname);
                            }
                        });
                        alertDialog.setNegativeButton("No", null);
                        alertDialog.show();
                    }
                });




                // Same flow as the ringtone button with action 2, which StartUpdate sends to
                // setAlarm.
                setAlarm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        action = 2;
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                        alertDialog.setMessage("Set it as Alarm tone?");
                        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mediaPlayer.stop();
                                equalizer.stopBars();
                                btnPause.setVisibility(View.GONE);
                                btnPlay.setVisibility(View.VISIBLE);
                                StartUpdate(fname, action, showname);
                            }
                        });
                        alertDialog.setNegativeButton("No", null);
                        alertDialog.show();
                    }
                });


                // Same flow with action 3, which StartUpdate sends to setNotification.
                setNotification.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        action = 3;
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                        alertDialog.setMessage("Set it as Alert tone?");
                        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mediaPlayer.stop();
                                equalizer.stopBars();
                                btnPause.setVisibility(View.GONE);
                                btnPlay.setVisibility(View.VISIBLE);
                                StartUpdate(fname, action, showname);
                            }
                        });
                        alertDialog.setNegativeButton("No", null);
                        alertDialog.show();
                    }
                });


                // The contact button does not go through StartUpdate; it needs storage and
                // contacts permissions instead of system-settings write access.
                setContact.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        action = 4;
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                        alertDialog.setMessage("Assign Ringtone to a Caller?");
                        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // When any of the four permissions is missing, the request is sent
                                // and false is returned, so nothing is copied on this tap; the
                                // user has to confirm again once everything is granted.
                                if (checkAndRequestPermissions()) {
                                    mediaPlayer.stop();
                                    equalizer.stopBars();
                                    btnPause.setVisibility(View.GONE);
                                    btnPlay.setVisibility(View.VISIBLE);
                                    // For example, an fname of "a" copies rawUriPrefix + "a" to a
                                    // file named "a.mp3".
                                    setContactRingtone(fname + ".mp3", rawUriPrefix + fname);
                                }
                            }
                        });
                        alertDialog.setNegativeButton("No", null);
                        alertDialog.show();

                    }
                });

                // Shown only after every listener is in place, so no button can be tapped before
                // it is wired.
                dlg.show();
            }
        });


        return view;

    }

    /**
     * First half of the contact flow: copies the tone to external storage, then opens the contact
     * picker; onActivityResult and SetContact finish the job with the fields set here.
     */
    public void setContactRingtone(String filename, String path) {
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Puts the device into vibrate mode before copying.
        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

        // The target is <external storage root>/<app_name>/filename; for app name "X" and "a.mp3"
        // that is <root>/X/a.mp3.
        MP3Path = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name), filename);

        // mkdirs creates every missing parent folder; createNewFile then makes an empty file if
        // none exists. An existing file is truncated by the FileOutputStream below and rewritten.
        if (!MP3Path.getParentFile().exists()) {
            MP3Path.getParentFile().mkdirs();
        }
        if (!MP3Path.exists()) {
            try {
                MP3Path.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The android.resource URI is opened read-only; a FileNotFoundException is caught and
        // leaves soundFile null.
        Uri sourceUri = Uri.parse(path);
        contentResolverContact = getActivity().getContentResolver();
        AssetFileDescriptor soundFile = null;
        try {
            soundFile = contentResolverContact.openAssetFileDescriptor(sourceUri, "r");
        } catch (FileNotFoundException e) {
        }
        // Copies in 1024-byte chunks. read returns the number of bytes it filled, or -1 at the
        // end, and only that many bytes are written, so a final 300-byte chunk writes 300 bytes.
        // Try-with-resources closes both streams.
        try (FileInputStream fis = soundFile.createInputStream();
             FileOutputStream fos = new FileOutputStream(MP3Path)) {
            byte[] readData = new byte[1024];
            int i;
            while ((i = fis.read(readData)) != -1) {
                fos.write(readData, 0, i);
            }
        } catch (IOException io) {
            io.printStackTrace();
        }
        // The picker shows only phone-number rows, so the returned URI points at a phone row; the
        // result arrives in onActivityResult with PICK_CONTACT.
        if (MP3Path.exists()) {
            Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI); // Show user only contacts w/ phone numbers
            startActivityForResult(pickContactIntent, PICK_CONTACT);
        } else {
            Toast.makeText(getActivity(), "File does not exist", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles only the contact picker; other request codes and any result other than RESULT_OK are
     * ignored.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        switch (reqCode) {
            case (PICK_CONTACT):
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();
                    // Queries the picked phone row, moves to its first row and reads the number
                    // and display name from it.
                    Cursor c = getActivity().getContentResolver().query(contactData, null, null, null, null);
                    c.moveToFirst();
                    int column = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String number = c.getString(column);
                    c.close();
                    // The number is used for a second lookup in SetContact, which finds the
                    // contact's id and lookup key.
                    SetContact(number, name);
                }
                break;
        }
    }

    /**
     * Second half of the contact flow: registers the copied file in the media store and writes its
     * URI as the matched contact's custom ringtone.
     */
    public void SetContact(String number, String name) {
        Uri scanFile = MediaStore.Audio.Media.getContentUriForPath(MP3Path.getAbsolutePath());
        // Deletes any media-store row whose DATA column equals the copy's path, so the insert
        // below does not leave a second row for the same file.
        contentResolverContact.delete(scanFile, MediaStore.MediaColumns.DATA + "=\"" + MP3Path.getAbsolutePath() + "\"", null);

        // Look up the contact by phone number
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                number);              //The contact number we have
        // PhoneLookup matches contacts by number; only the first match is used, through its _ID
        // and LOOKUP_KEY columns.
        String[] mPhoneNumberProjection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.LOOKUP_KEY};
        Cursor cur = getActivity().getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);
        if (cur != null && (cur.moveToFirst())) {
            cur.moveToFirst();
            long Contact_id = cur.getLong(0);
            String lookupKey = cur.getString(1);
            // The lookup URI made from id and key identifies the contact row that the update below
            // changes.
            Uri uri = ContactsContract.Contacts.getLookupUri(Contact_id, lookupKey);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, MP3Path.getAbsolutePath());
            // The media-store title is the row's display title, not the file name.
            values.put(MediaStore.MediaColumns.TITLE, showname);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);

            Uri scanUri = MediaStore.Audio.Media.getContentUriForPath(MP3Path.getAbsolutePath());
            // The media-store table comes from the file path, so the row goes to the storage
            // volume that holds the copy.
            Uri newUri = contentResolverContact.insert(scanUri, values);

            if (newUri != null) {
                // CUSTOM_RINGTONE is added to the same ContentValues that already hold the media
                // columns, and the whole set is passed to the contact update. If the insert
                // returned null, the contact is left as it was and no toast appears.
                values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, newUri.toString());
                contentResolverContact.update(uri, values, null, null);
                Toast.makeText(getActivity(), "Ringtone assigned to " + name + ".", Toast.LENGTH_LONG).show();
            }
            cur.close();
        } //end of contacts lookup cursor
        else {
            // The cursor is closed on both paths; the "No Data Found." toast covers both a null
            // cursor and a number with no matching contact.
            if (cur != null) {
                cur.close();
            }
            Toast.makeText(getActivity(), "No Data Found.", Toast.LENGTH_LONG).show();
        } //Not found in your contacts database = end of contact lookup cursor
    } //end of SetContact()


    /**
     * Collects whichever of storage read/write and contacts read/write are not yet granted and
     * requests them together in one call; returns true only when the list is empty.
     */
    private boolean checkAndRequestPermissions() {
        int permissionReadExternal = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionWriteExternal = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionReadContact = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_CONTACTS);
        int permissionWriteContact = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_CONTACTS);

        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permissionReadExternal != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (permissionWriteExternal != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (permissionReadContact != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.READ_CONTACTS);
        }
        if (permissionWriteContact != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.WRITE_CONTACTS);
        }
        // For example, if only WRITE_CONTACTS is missing, a one-element array is requested and
        // false is returned.
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(getActivity(), listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    /**
     * Dispatches on action (1 ringtone, 2 alarm, 3 notification). The set methods run only when
     * system-settings write access and storage write permission are both held. A value of 4
     * matches no branch here.
     */
    public void StartUpdate(String fname, int action, String ringToneName) {
        // Any exception that escapes the permission checks or a setter ends up in the catch below,
        // which shows a short failure toast.
        try {

            // When settings write access is missing, this check opens the settings screen and
            // returns false, so nothing else happens on this tap.
            if (checkSystemWritePermission()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On API 23 and later, storage write permission is checked as well; if it is
                    // missing, only the request is sent and onRequestPermissionsResult continues
                    // with the stored action.
                    if (!checkPermission()) {
                        requestPermission(); // Code for permission
                    } else {
                        if (Settings.System.canWrite(getActivity())) {
                            if (action == 1)
                                setRingtone(fname + ".mp3", rawUriPrefix + fname, ringToneName);
                            else if (action == 2)
                                setAlarm(fname + ".mp3", rawUriPrefix + fname, ringToneName);
                            else if (action == 3)
                                setNotification(fname + ".mp3", rawUriPrefix + fname, ringToneName);

                        } else {
                            startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).setData(Uri.parse("package:" + getActivity().getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    }
                } else {
                    // Below API 23 both permissions are granted at install time, so the action is
                    // sent straight to its setter.
                    if (action == 1)
                        setRingtone(fname + ".mp3", rawUriPrefix + fname, ringToneName);
                    else if (action == 2)
                        setAlarm(fname + ".mp3", rawUriPrefix + fname, ringToneName);
                    else if (action == 3)
                        setNotification(fname + ".mp3", rawUriPrefix + fname, ringToneName);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "unable to set as ringtone ", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * If the system says a rationale should be shown, only a toast appears and no request is made;
     * the user has to grant storage access in the app settings.
     */
    private void requestPermission() {

        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(getActivity(), "Write External Storage permission allows us to do store images. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
        } else {
            // The fragment's own requestPermissions is used, so the result comes back to this
            // fragment's onRequestPermissionsResult with PERMISSION_REQUEST_CODE.
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * True only when storage write permission is granted at this moment.
     */
    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Copies the tone to <root>/<app_name>/filename, registers it as a ringtone and makes it the
     * default ringtone. Unlike setAlarm and setNotification, it puts the device into vibrate mode
     * rather than normal mode.
     */
    private void setRingtone(String filename, String path, String MP3Name) {
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // A local variable that shadows the MP3Path field, so a contact flow still waiting for the
        // picker keeps its own path.
        File MP3Path = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name), filename);

        if (!MP3Path.getParentFile().exists()) {
            MP3Path.getParentFile().mkdirs();
        }
        if (!MP3Path.exists()) {
            try {
                MP3Path.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Uri sourceUri = Uri.parse(path);
        ContentResolver contentResolver = getActivity().getContentResolver();
        AssetFileDescriptor soundFile = null;
        try {
            // A FileNotFoundException is caught and leaves soundFile null; the copy below then
            // reads from it.
            soundFile = contentResolver.openAssetFileDescriptor(sourceUri, "r");
        } catch (FileNotFoundException e) {
        }
        try (FileInputStream fis = soundFile.createInputStream();
             FileOutputStream fos = new FileOutputStream(MP3Path)) {
            byte[] readData = new byte[1024];
            int i;
            while ((i = fis.read(readData)) != -1) {
                fos.write(readData, 0, i);
            }
        } catch (IOException io) {
            io.printStackTrace();
        }

        // Only IS_RINGTONE is true, so the media store lists the file as a ringtone only. SIZE and
        // DURATION are literal values shared by all three setters, not read from the copied file.
        ContentValues content = new ContentValues();
        content.put(MediaStore.MediaColumns.DATA, MP3Path.getAbsolutePath());
        content.put(MediaStore.MediaColumns.TITLE, MP3Name);
        content.put(MediaStore.MediaColumns.SIZE, 215454);
        content.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        content.put(MediaStore.Audio.Media.ARTIST, getResources().getString(R.string.app_name));
        content.put(MediaStore.Audio.Media.DURATION, 230);
        content.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        content.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        content.put(MediaStore.Audio.Media.IS_ALARM, false);
        content.put(MediaStore.Audio.Media.IS_MUSIC, false);
        try {

            Uri scanUri = MediaStore.Audio.Media.getContentUriForPath(MP3Path.getAbsolutePath());
            // Deletes any earlier row for this path first, so installing the same tone again
            // leaves one row, not two.
            getActivity().getContentResolver().delete(scanUri, MediaStore.MediaColumns.DATA + "=\"" + MP3Path.getAbsolutePath() + "\"", null);

            Uri newUri = getActivity().getContentResolver().insert(scanUri, content);
            // Writing the default ringtone needs system-settings write access, which StartUpdate
            // or the permission callback checked before calling this method.
            RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE, newUri);
            Toast.makeText(getActivity(), MP3Name + " is now your default ringtone.", Toast.LENGTH_LONG).show();

            // Dismissing also fires the dialog's dismiss listener, which stops the player.
            if (dlg.isShowing()) {
                dlg.dismiss();
            }
        } catch (Throwable t) {
            // Anything thrown by the media-store calls or RingtoneManager ends up here; the dialog
            // stays open and no default is changed after the failing call.
            Toast.makeText(getActivity(), "Unable to update. Please write us on support@mail.example", Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Same copy and registration steps as setRingtone, with only IS_ALARM set, TYPE_ALARM as the
     * default being changed and the ringer mode set to normal.
     */
    public void setAlarm(String filename, String path, String MP3Name) {

        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);


        File MP3Path = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name), filename);

        if (!MP3Path.getParentFile().exists()) {
            MP3Path.getParentFile().mkdirs();
        }
        if (!MP3Path.exists()) {
            try {
                MP3Path.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Uri sourceUri = Uri.parse(path);
        ContentResolver contentResolver = getActivity().getContentResolver();
        AssetFileDescriptor soundFile = null;
        try {
            // A FileNotFoundException is caught and leaves soundFile null, as in setRingtone.
            soundFile = contentResolver.openAssetFileDescriptor(sourceUri, "r");
        } catch (FileNotFoundException e) {
        }
        try (FileInputStream fis = soundFile.createInputStream();
             FileOutputStream fos = new FileOutputStream(MP3Path)) {
            byte[] readData = new byte[1024];
            int i;
            while ((i = fis.read(readData)) != -1) {
                fos.write(readData, 0, i);
            }
        } catch (IOException io) {
            io.printStackTrace();
        }

        ContentValues content = new ContentValues();
        content.put(MediaStore.MediaColumns.DATA, MP3Path.getAbsolutePath());
        content.put(MediaStore.MediaColumns.TITLE, MP3Name);
        content.put(MediaStore.MediaColumns.SIZE, 215454);
        content.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        content.put(MediaStore.Audio.Media.ARTIST, getResources().getString(R.string.app_name));
        content.put(MediaStore.Audio.Media.DURATION, 230);
        content.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        content.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        content.put(MediaStore.Audio.Media.IS_ALARM, true);
        content.put(MediaStore.Audio.Media.IS_MUSIC, false);

        try {

            Uri scanUri = MediaStore.Audio.Media.getContentUriForPath(MP3Path.getAbsolutePath());
            // Removes any earlier row for this path before inserting, as in setRingtone.
            getActivity().getContentResolver().delete(scanUri, MediaStore.MediaColumns.DATA + "=\"" + MP3Path.getAbsolutePath() + "\"", null);

            Uri newUri = getActivity().getContentResolver().insert(scanUri, content);
            RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_ALARM, newUri);
            Toast.makeText(getActivity(), MP3Name + " is now your Alarm tone.", Toast.LENGTH_LONG).show();

            if (dlg.isShowing()) {
                dlg.dismiss();
            }
        } catch (Throwable t) {
            Toast.makeText(getActivity(), "Unable to update. Please write us on support@mail.example", Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Same steps again, with only IS_NOTIFICATION set, TYPE_NOTIFICATION as the default being
     * changed and the ringer mode set to normal.
     */
    public void setNotification(String filename, String path, String MP3Name) {

        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);


        File MP3Path = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name), filename);

        if (!MP3Path.getParentFile().exists()) {
            MP3Path.getParentFile().mkdirs();
        }

        if (!MP3Path.exists()) {
            try {
                MP3Path.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Uri sourceUri = Uri.parse(path);
        ContentResolver contentResolver = getActivity().getContentResolver();
        AssetFileDescriptor soundFile = null;
        try {
            soundFile = contentResolver.openAssetFileDescriptor(sourceUri, "r");
        } catch (FileNotFoundException e) {
        }
        try (FileInputStream fis = soundFile.createInputStream();
             FileOutputStream fos = new FileOutputStream(MP3Path)) {
            byte[] readData = new byte[1024];
            int i;
            while ((i = fis.read(readData)) != -1) {
                fos.write(readData, 0, i);
            }
        } catch (IOException io) {
            io.printStackTrace();
        }


        ContentValues content = new ContentValues();
        content.put(MediaStore.MediaColumns.DATA, MP3Path.getAbsolutePath());
        content.put(MediaStore.MediaColumns.TITLE, MP3Name);
        content.put(MediaStore.MediaColumns.SIZE, 215454);
        content.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        content.put(MediaStore.Audio.Media.ARTIST, getResources().getString(R.string.app_name));
        content.put(MediaStore.Audio.Media.DURATION, 230);
        content.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        content.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        content.put(MediaStore.Audio.Media.IS_ALARM, false);
        content.put(MediaStore.Audio.Media.IS_MUSIC, false);

        try {

            Uri scanUri = MediaStore.Audio.Media.getContentUriForPath(MP3Path.getAbsolutePath());
            // Removes any earlier row for this path before inserting, as in setRingtone.
            getActivity().getContentResolver().delete(scanUri, MediaStore.MediaColumns.DATA + "=\"" + MP3Path.getAbsolutePath() + "\"", null);

            Uri newUri = getActivity().getContentResolver().insert(scanUri, content);
            RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_NOTIFICATION, newUri);
            Toast.makeText(getActivity(), MP3Name + " is now your Alert tone.", Toast.LENGTH_LONG).show();

            if (dlg.isShowing()) {
                dlg.dismiss();
            }

        } catch (Throwable t) {
            Toast.makeText(getActivity(), "Unable to update. Please write us on support@mail.example", Toast.LENGTH_LONG).show();

        }
    }


    /**
     * Only the first grant result is checked, which matches the single permission that
     * requestPermission asks for.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // Resumes the stored action once storage permission is granted.
                // Because the contact request also uses code 1, an action of 4 reaches this case
                // but matches none of its branches.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // required permission granted, now you can perform your task
                    Log.e("value", "Permission Granted, Now you can save image .");
                    // Settings write access is checked again before the stored fname, showname and
                    // action are used, because it could have been revoked while the permission
                    // prompt was open.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Settings.System.canWrite(getActivity())) {
                            if (action == 1)
                                setRingtone(fname + ".mp3", rawUriPrefix + fname, showname);
                            else if (action == 2)
                                setAlarm(fname + ".mp3", rawUriPrefix + fname, showname);
                            else if (action == 3)
                                setNotification(fname + ".mp3", rawUriPrefix + fname, showname);
                        } else {
                            // Without settings write access, the settings screen opens and the
                            // install stops; the user has to tap the button again afterwards.
                            startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).setData(Uri.parse("package:" + getActivity().getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    }
                } else {

                    // A denial is only logged; no toast appears and the stored action stays in
                    // place for the next attempt.
                    Log.e("value", "Permission Denied, You cannot save image.");
                }
                break;
        }
    }

    /**
     * Returns true below API 23, where write access is granted at install, and on API 23 and
     * above when canWrite holds. When access is missing, it opens the settings screen as a side
     * effect.
     */
    private boolean checkSystemWritePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(getActivity())) {
                return true;
            } else {
                // The settings screen is opened from the activity, and false ends the current
                // attempt in StartUpdate.
                openAndroidPermissionsMenu();
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the system screen where this app's settings write access is granted; the package: URI
     * takes it straight to this app's entry. The API 23 check is there because this screen exists
     * only from that level on.
     */
    private void openAndroidPermissionsMenu() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
            getActivity().startActivity(intent);
        }
    }


    /**
     * Looks up the raw resource by name; getIdentifier returns 0 when no raw resource has that
     * name.
     */
    public void PlaySong(String fname) {
        int resID = getResources().getIdentifier(fname, "raw", getActivity().getPackageName());
        // The previous player is released before a new one is created, so at most one player is
        // held even when Play is tapped repeatedly.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // MediaPlayer.create returns a player that is already prepared, which is why start can be
        // called right away; it returns null if creation fails.
        mediaPlayer = MediaPlayer.create(getActivity(), resID);
        mediaPlayer.start();
        // When the tone finishes, only the bars stop; the Play and Pause buttons keep their
        // current state.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {


                equalizer.stopBars();
            }
        });
    }


    /**
     * Parses the string from GetKeys: it expects "flag" equal to "true" and a "data" array of
     * objects, each with keys output1 to output5, and turns every object into one list entry.
     */
    public void LoadData() {
        GetKeys getKeys = new GetKeys();
        String dataString = getKeys.getDataString();
        // The adapter is built over the ringtones list before parsing and attached to the ListView
        // only after the list has been filled.
        ringtonesAdapter = new RingtonesAdapter(ringtones, getActivity());
        try {
            jObj = new JSONObject(dataString);
            if (jObj.getString("flag").equals("true")) {

                JSONArray jsonArray = jObj.getJSONArray("data");
                if (jsonArray != null) {
                    // The list is cleared before it is refilled, so calling this method again does
                    // not add duplicate rows.
                    ringtones.clear();

                    int len = jsonArray.length();

                    if (len > 0) {
                        for (int i = 0; i < len; i++) {
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            String output1 = jsonObject.getString("output1");
                            String output2 = jsonObject.getString("output2");
                            String output3 = jsonObject.getString("output3");
                            String output4 = jsonObject.getString("output4");
                            String output5 = jsonObject.getString("output5");
                            // The five strings go to GetRingtones in key order; the click handler
                            // later reads the name and show name from these objects.
                            GetRingtones ringtone = new GetRingtones(output1, output2, output3, output4, output5);
                            ringtones.add(ringtone);
                        }
                        // Attached only when the array has at least one entry. If any object lacks
                        // a key or is not an object, the exception is swallowed, the adapter is
                        // not attached and the list stays empty on screen.
                        listView.setAdapter(ringtonesAdapter);
                    } else {
                        // An empty data array shows an error toast. A flag other than "true" ends
                        // without any message.
                        Toast.makeText(getActivity(), "Unable to fetch data.\nPlease contact us on support@mail.example", Toast.LENGTH_LONG).show();
                    }
                }
            }
        } catch (Exception e) {
        }
    }


}
