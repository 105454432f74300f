/*
 * Dialog that shows the map type stored in Settings as a checked radio button and, when the user
 * picks another one, saves the matching Settings.MapType and closes itself. The view is inflated
 * in onCreateView, the stored choice is applied in onResume, and only then is this fragment
 * registered as the change listener, which onPause removes again. That order keeps programmatic
 * checks from being treated as user choices.
 */
package com.jalvivia.yards.ui.common;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.jalvivia.yards.R;
import com.jalvivia.yards.settings.Settings;

public class DialogMapTypeFragment extends DialogFragment implements RadioGroup.OnCheckedChangeListener {

    /**
     * Assigned in onCreateView, before onResume and onPause use it.
     */
    private RadioGroup mRadioGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dialog_map_type, container, false);
        mRadioGroup = (RadioGroup) rootView.findViewById(R.id.radioGroup);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checking the stored type while no listener is set keeps the callback from saving it
        // again and dismissing the dialog right after it opens.
        updateUI();
        mRadioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onPause() {
        // Detached so that no check change between pause and the next resume writes Settings or
        // calls dismiss.
        mRadioGroup.setOnCheckedChangeListener(null);
        super.onPause();
    }

    /**
     * Maps each stored Settings.MapType to its radio button id; a type with no case here leaves
     * the group's current check unchanged.
     */
    private void updateUI() {
        switch (Settings.getInstance().getMapType()) {
            case TwoGis:
                mRadioGroup.check(R.id.radioButtonTwoGis);
                break;

            case OpenStreetMaps:
                mRadioGroup.check(R.id.radioButtonOpenStreetMaps);
                break;

            case Scheme:
                mRadioGroup.check(R.id.radioButtonScheme);
                break;

            case Satellite:
                mRadioGroup.check(R.id.radioButtonSatellite);
                break;

            case Cadastral:
                mRadioGroup.check(R.id.radioButtonCadastral);
                break;

            case Hybrid:
                mRadioGroup.check(R.id.radioButtonHybrid);
                break;

            case Terrain:
                mRadioGroup.check(R.id.radioButtonTerrain);
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // Each known id saves its type and closes the dialog at once; any other id, including -1
        // when the group is cleared, does nothing.
        switch (checkedId) {
            case R.id.radioButtonTwoGis:
                Settings.getInstance().setMapType(Settings.MapType.TwoGis);
                dismiss();
                break;

            case R.id.radioButtonOpenStreetMaps:
                Settings.getInstance().setMapType(Settings.MapType.OpenStreetMaps);
                dismiss();
                break;

            case R.id.radioButtonScheme:
                Settings.getInstance().setMapType(Settings.MapType.Scheme);
                dismiss();
                break;

            case R.id.radioButtonSatellite:
                Settings.getInstance().setMapType(Settings.MapType.Satellite);
                dismiss();
                break;

            case R.id.radioButtonCadastral:
                Settings.getInstance().setMapType(Settings.MapType.Cadastral);
                dismiss();
                break;

            case R.id.radioButtonHybrid:
                Settings.getInstance().setMapType(Settings.MapType.Hybrid);
                dismiss();
                break;

            case R.id.radioButtonTerrain:
                Settings.getInstance().setMapType(Settings.MapType.Terrain);
                dismiss();
                break;
        }
    }
}
