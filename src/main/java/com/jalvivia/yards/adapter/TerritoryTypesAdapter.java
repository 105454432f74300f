package com.jalvivia.yards.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalvivia.yards.dto.classifier.TerritoryClassifier;

import java.util.List;

/**
 * Spinner adapter over the territory classifiers; each row shows the classifier description.
 * Positions match the list, so the caller maps a selected position back to its classifier.
 */
public class TerritoryTypesAdapter extends ArrayAdapter<TerritoryClassifier> {

    public TerritoryTypesAdapter(Context context, List<TerritoryClassifier> classifiers) {
        // simple_spinner_item is a single TextView, so the cast in bind holds for both the closed
        // row and the drop-down rows.
        super(context, android.R.layout.simple_spinner_item, classifiers);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed spinner and its drop-down list both go through bind, so they show the same
        // description.
        return bind(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, super.getDropDownView(position, convertView, parent));
    }

    /**
     * ArrayAdapter writes toString() into the row, so the text is replaced with the description.
     */
    private View bind(int position, View view) {
        ((TextView) view).setText(getItem(position).getDescription());
        return view;
    }
}
