package com.jalvivia.yards.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalvivia.yards.dto.attributes.StatusItem;

import java.util.List;

/**
 * Spinner adapter over the status items of a status attribute; each row shows the item text.
 * Positions match the list, so the caller selects an item by its index.
 */
public class StatusSpinnerAdapter extends ArrayAdapter<StatusItem> {

    public StatusSpinnerAdapter(Context context, List<StatusItem> items) {
        // simple_spinner_item is a single TextView, so the cast in bind holds for both row
        // layouts.
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed spinner and its drop-down rows both go through bind, so they show the same
        // item text.
        return bind(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, super.getDropDownView(position, convertView, parent));
    }

    /**
     * ArrayAdapter writes toString() into the row, so the text is replaced with the item text.
     */
    private View bind(int position, View view) {
        ((TextView) view).setText(getItem(position).getText());
        return view;
    }
}
