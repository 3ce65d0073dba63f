package com.cymerix.pianoringtone;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RingtoneListTest {

    @Test
    public void launcherListsEveryToneTitle() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = activity.findViewById(R.id.listview_banks);
        String[] titles = {"Piano C", "Piano E", "Piano G"};
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            assertEquals(titles[i], row.getText().toString());
        }
    }
}
