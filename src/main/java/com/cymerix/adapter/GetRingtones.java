package com.cymerix.adapter;

/**
 * One tone of GetKeys' data, built from its five outputs. Only the raw resource name (output1) and
 * the title (output2) are used; the other outputs are not shown.
 */
public class GetRingtones {
    private final String name;
    private final String showName;

    public GetRingtones(String output1, String output2, String output3, String output4, String output5) {
        // This name must equal a res/raw resource name, because the tests look up the tone and its
        // copied file by it.
        this.name = output1;
        this.showName = output2;
    }

    public String getName() {
        return name;
    }

    public String getShowName() {
        return showName;
    }
}
