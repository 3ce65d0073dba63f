package com.cymerix.pianoringtone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

/** Starts MainActivity as the launcher does and opens the player dialog of a row. */
public abstract class PlayerTestBase {
    MainActivity activity;
    RingtoneListFragment fragment;
    Dialog dialog;

    @Before
    public void setUp() {
        // Every source reports 10000 ms with no preparation delay, so a tone ends after 10 s of
        // looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        activity = Robolectric.setupActivity(MainActivity.class);
        // MainActivity adds the fragment to android.R.id.content, so it is found under that id.
        fragment = (RingtoneListFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps a row of the tone list and keeps the player dialog it opens. */
    void openRow(int position) {
        ListView list = activity.findViewById(R.id.listview_banks);
        shadowOf(list).performItemClick(position);
        dialog = ShadowDialog.getLatestDialog();
    }

    /** Where the set actions copy the raw tone of this name. */
    static File copyOf(String name) {
        // For example, piano_e gives Piano Ringtones/piano_e.mp3 under external storage.
        return new File(Environment.getExternalStorageDirectory(), "Piano Ringtones/" + name + ".mp3");
    }

    boolean shown(int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps a set button of the player dialog and answers its confirmation with the given button. */
    void confirm(int setButton, int answer) {
        dialog.findViewById(setButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(answer).performClick();
        // Lets the work that the answer posts to the main looper run before the caller asserts.
        ShadowLooper.idleMainLooper();
    }
}
