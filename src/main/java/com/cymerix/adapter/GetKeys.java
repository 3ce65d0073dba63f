package com.cymerix.adapter;

/**
 * Holds the tone list that RingtoneListFragment.LoadData parses: "flag" "true" and a "data" array
 * with one object per tone in res/raw. output1 is the raw resource name, output2 the title shown,
 * output3 to output5 the file type, length in seconds and instrument of the tone.
 */
public class GetKeys {

    public String getDataString() {
        // The order of this array is the row order: tests expect Piano C, E and G at rows 0, 1 and
        // 2. Each output1 must match a res/raw name.
        return "{\"flag\":\"true\",\"data\":["
                + "{\"output1\":\"piano_c\",\"output2\":\"Piano C\",\"output3\":\"mp3\",\"output4\":\"1\",\"output5\":\"Piano\"},"
                + "{\"output1\":\"piano_e\",\"output2\":\"Piano E\",\"output3\":\"mp3\",\"output4\":\"1\",\"output5\":\"Piano\"},"
                + "{\"output1\":\"piano_g\",\"output2\":\"Piano G\",\"output3\":\"mp3\",\"output4\":\"1\",\"output5\":\"Piano\"}"
                + "]}";
    }
}
