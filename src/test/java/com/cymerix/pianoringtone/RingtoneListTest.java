/*
 * Tests the tone list and the player dialog under Robolectric. The list shows one title per tone,
 * and a tap opens a dialog that plays that row's raw resource. The pause and play buttons swap
 * visibility along with playback and the equalizer animation. The banner area follows the ad
 * listener's callbacks.
 */
package com.cymerix.pianoringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RingtoneListTest extends PlayerTestBase {

    @Test
    public void launcherListsEveryToneTitle() {
        ListView list = activity.findViewById(R.id.listview_banks);
        // Same order as the data string in GetKeys, so position i maps to the i-th title.
        String[] titles = {"Piano C", "Piano E", "Piano G"};
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            assertEquals(titles[i], row.getText().toString());
        }
    }

    @Test
    public void tappingARowPlaysThatTone() {
        openRow(1);
        assertTrue(dialog.isShowing());
        assertEquals("Piano E", ((TextView) dialog.findViewById(R.id.tvringToneTitle)).getText().toString());
        // Row 1 is piano_e; the shadow exposes the raw resource id the player was given.
        assertEquals(R.raw.piano_e, shadowOf(fragment.mediaPlayer).getSourceResId());
        assertTrue(fragment.mediaPlayer.isPlaying());
        assertTrue(fragment.equalizer.isAnimating());
        assertTrue(shown(R.id.btnPause));
        assertFalse(shown(R.id.btnPlay));
    }

    @Test
    public void pauseAndPlayToggleThePlayback() {
        openRow(2);
        dialog.findViewById(R.id.btnPause).performClick();
        assertFalse(fragment.mediaPlayer.isPlaying());
        assertFalse(fragment.equalizer.isAnimating());
        assertTrue(shown(R.id.btnPlay));
        assertFalse(shown(R.id.btnPause));

        dialog.findViewById(R.id.btnPlay).performClick();
        // Play after pause keeps the same source, piano_g of row 2.
        assertEquals(R.raw.piano_g, shadowOf(fragment.mediaPlayer).getSourceResId());
        assertTrue(fragment.mediaPlayer.isPlaying());
        assertTrue(fragment.equalizer.isAnimating());
        assertTrue(shown(R.id.btnPause));
        assertFalse(shown(R.id.btnPlay));
    }

    @Test
    public void closingTheDialogStopsPlayback() {
        openRow(0);
        // Idling runs the dismissal work that stops the player, so the check after it sees
        // playback ended.
        dialog.cancel();
        ShadowLooper.idleMainLooper();
        assertFalse(fragment.mediaPlayer.isPlaying());
    }

    @Test
    public void theEndOfTheToneStopsTheEqualizer() {
        openRow(0);
        // setUp gives every source a 10000 ms length, so idling 11 seconds runs past the end and
        // completion stops both player and equalizer.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertFalse(fragment.mediaPlayer.isPlaying());
        assertFalse(fragment.equalizer.isAnimating());
    }

    @Test
    public void bannerShowsWhenAnAdLoadsAndHidesWhenItFails() {
        openRow(0);
        AdView adView = dialog.findViewById(R.id.adViewDialog);
        // Calls the listener directly, so no real ad request is made; the ad view and viewDialog
        // are shown and hidden together.
        adView.getAdListener().onAdLoaded();
        assertTrue(shown(R.id.adViewDialog));
        assertTrue(shown(R.id.viewDialog));
        adView.getAdListener().onAdFailedToLoad(3);
        assertFalse(shown(R.id.adViewDialog));
        assertFalse(shown(R.id.viewDialog));
    }
}
