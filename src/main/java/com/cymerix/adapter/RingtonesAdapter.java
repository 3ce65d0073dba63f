/*
 * Adapts a list of GetRingtones to one-line rows, showing each tone's title in place of the text
 * ArrayAdapter would draw.
 */
package com.cymerix.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each tone's title in a row of the tone list.
 */
public class RingtonesAdapter extends ArrayAdapter<GetRingtones> {

    public RingtonesAdapter(List<GetRingtones> ringtones, Activity activity) {
        super(activity, android.R.layout.simple_list_item_1, ringtones);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // simple_list_item_1 is a single TextView, which makes this cast hold; super may reuse
        // convertView, so the title is set on every call.
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).getShowName());
        return row;
    }
}
