/*
 * Lets the user pick one of four rightholder types and fill in INN, name and address, showing only
 * the field groups that apply to the chosen type. A RightholderDTO passed to setRightholder before
 * the view is built fills in the spinner and fields; without one, the form starts at spinner
 * position 0 with only the INN group shown. Each spinner selection goes through
 * onRightholderTypeChanged, which records the type in a field and sets group visibility. Save
 * builds a new RightholderDTO from that recorded type and all three inputs, passes it to the
 * callback, and then asks the navigation host to go back.
 */
package com.jalvivia.yards.view.rightholder;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.jalvivia.yards.R;
import com.jalvivia.yards.contract.RightholderContractType;
import com.jalvivia.yards.dto.rightholder.RightholderDTO;
import com.jalvivia.yards.ui.common.FragmentUtils;
import com.jalvivia.yards.ui.common.TabsNavigationInterface;

/**
 * Screen for creating or editing one rightholder. The host should call setCallback before Save is
 * tapped; without a callback, Save only navigates back.
 */
public class RightholderEditFragment
        extends Fragment {

    /**
     * Set by the host through setCallback. It is used only inside the Save click handler, so it
     * can be set at any time before Save is tapped.
     */
    private RightholderCallback callback;
    /**
     * Read only once, in onViewCreated, so it must be set before the view is created. Null means a
     * new entry; in that case the form starts blank at spinner position 0.
     */
    private RightholderDTO rightholder;

    private Toolbar toolbar;
    /**
     * Found in onAttach and cleared in onDetach. Every use checks for null, so clicks made while
     * the fragment is detached or has no host do nothing.
     */
    private TabsNavigationInterface mTabsNavigationInterface;
    private View rootView;
    private LinearLayout containerRightholderType;
    private AppCompatTextView labelRightholderType;
    private AppCompatSpinner spinnerRightholderType;

    private LinearLayout containerRightholderInn;
    private AppCompatTextView labelRightholderInn;
    private AppCompatEditText inputRightholderInn;

    private LinearLayout containerRightholderName;
    private AppCompatTextView labelRightholderName;
    private AppCompatEditText inputRightholderName;

    private LinearLayout containerRightholderAddress;
    private AppCompatTextView labelRightholderAddress;
    private AppCompatEditText inputRightholderAddress;

    private AppCompatButton buttonSave;

    /**
     * Written only by onRightholderTypeChanged, which is reached from the spinner listener. Save
     * passes this value unchanged into the new DTO, so it holds the type the listener reported
     * most recently.
     */
    private RightholderContractType type;

    public void setCallback(RightholderCallback callback) {
        this.callback = callback;
    }

    public void setRightholder(RightholderDTO rightholder) {
        this.rightholder = rightholder;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_rightholder_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // Must run after the toolbar lookup above, because setupToolbar dereferences the toolbar
        // field.
        setupToolbar();
        containerRightholderType = (LinearLayout) rootView.findViewById(R.id.containerRightholderType);
        labelRightholderType = (AppCompatTextView) rootView.findViewById(R.id.labelRightholderType);
        spinnerRightholderType = (AppCompatSpinner) rootView.findViewById(R.id.spinnerRightholderType);
        containerRightholderInn = (LinearLayout) rootView.findViewById(R.id.containerRightholderInn);
        labelRightholderInn = (AppCompatTextView) rootView.findViewById(R.id.labelRightholderInn);
        inputRightholderInn = (AppCompatEditText) rootView.findViewById(R.id.inputRightholderInn);
        containerRightholderName = (LinearLayout) rootView.findViewById(R.id.containerRightholderName);
        labelRightholderName = (AppCompatTextView) rootView.findViewById(R.id.labelRightholderName);
        inputRightholderName = (AppCompatEditText) rootView.findViewById(R.id.inputRightholderName);
        containerRightholderAddress = (LinearLayout) rootView.findViewById(R.id.containerRightholderAddress);
        labelRightholderAddress = (AppCompatTextView) rootView.findViewById(R.id.labelRightholderAddress);
        inputRightholderAddress = (AppCompatEditText) rootView.findViewById(R.id.inputRightholderAddress);
        buttonSave = (AppCompatButton) rootView.findViewById(R.id.buttonSave);

        // The spinner positions used here (0 MUNICIPALITY, 1 LEGAL, 2 RESIDENTS_MKD, 3 INDIVIDUAL)
        // must stay in the same order as the mapping in the listener below. Otherwise a prefilled
        // type would be read back as a different one.
        if (rightholder != null) {
            switch (rightholder.getType()) {
                case MUNICIPALITY:
                    spinnerRightholderType.setSelection(0);
                    inputRightholderInn.setText(rightholder.getInn());
                    containerRightholderInn.setVisibility(View.VISIBLE);
                    containerRightholderName.setVisibility(View.GONE);
                    containerRightholderAddress.setVisibility(View.VISIBLE);
                    break;
                case LEGAL:
                    spinnerRightholderType.setSelection(1);
                    inputRightholderInn.setText(rightholder.getInn());
                    inputRightholderName.setText(rightholder.getName());
                    inputRightholderAddress.setText(rightholder.getAddress());
                    containerRightholderInn.setVisibility(View.VISIBLE);
                    containerRightholderName.setVisibility(View.VISIBLE);
                    containerRightholderAddress.setVisibility(View.VISIBLE);
                    break;
                case RESIDENTS_MKD:
                    spinnerRightholderType.setSelection(2);
                    inputRightholderAddress.setText(rightholder.getAddress());
                    containerRightholderInn.setVisibility(View.GONE);
                    containerRightholderName.setVisibility(View.GONE);
                    containerRightholderAddress.setVisibility(View.VISIBLE);
                    break;
                // All three groups are hidden for INDIVIDUAL, so no field text is filled in.
                case INDIVIDUAL:
                    spinnerRightholderType.setSelection(3);
                    containerRightholderInn.setVisibility(View.GONE);
                    containerRightholderName.setVisibility(View.GONE);
                    containerRightholderAddress.setVisibility(View.GONE);
                    break;
            }
        } else {
            // New entry: position 0 with only the INN group visible.
            spinnerRightholderType.setSelection(0);
            containerRightholderInn.setVisibility(View.VISIBLE);
            containerRightholderName.setVisibility(View.GONE);
            containerRightholderAddress.setVisibility(View.GONE);
        }
        // The listener is attached after the prefill. Its position-to-type mapping matches the
        // setSelection indices above, and a position outside 0 to 3 leaves the type unchanged.
        spinnerRightholderType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        onRightholderTypeChanged(RightholderContractType.MUNICIPALITY);
                        break;
                    case 1:
                        onRightholderTypeChanged(RightholderContractType.LEGAL);
                        break;
                    case 2:
                        onRightholderTypeChanged(RightholderContractType.RESIDENTS_MKD);
                        break;
                    case 3:
                        onRightholderTypeChanged(RightholderContractType.INDIVIDUAL);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three inputs are read whatever their visibility, so text in a hidden group
                // is still sent. For example, a name typed under LEGAL is kept in the DTO after
                // switching to INDIVIDUAL. The callback runs before onBack, so in the list
                // fragments the pending change is stored before that screen resumes.
                if (callback != null)
                    callback.onRightholderApplied(new RightholderDTO(
                            type,
                            inputRightholderInn.getText().toString(),
                            inputRightholderName.getText().toString(),
                            inputRightholderAddress.getText().toString()));
                // The back request passes false here, while the toolbar's navigation button passes
                // true.
                if (mTabsNavigationInterface != null)
                    mTabsNavigationInterface.onBack(false);
            }
        });
    }

    @Override
    public void onAttach(
            Context context) {
        super.onAttach(context);
        // Looks up a TabsNavigationInterface implementer for this fragment through FragmentUtils.
        // Each use of the result is guarded by a null check.
        mTabsNavigationInterface = FragmentUtils.searchInterface(this, TabsNavigationInterface.class);
    }

    @Override
    public void onDetach() {
        // Cleared before super.onDetach, so later clicks cannot reach a host the fragment no
        // longer belongs to.
        mTabsNavigationInterface = null;
        super.onDetach();
    }

    /**
     * Stores the type that Save will send and applies that type's visibility. It also sets the
     * spinner to the index matching the type, which is the same index the listener just reported.
     */
    private void onRightholderTypeChanged(RightholderContractType rightholderType) {
        type = rightholderType;
        switch (rightholderType) {
            case MUNICIPALITY:
                spinnerRightholderType.setSelection(0);
                containerRightholderInn.setVisibility(View.VISIBLE);
                containerRightholderName.setVisibility(View.GONE);
                containerRightholderAddress.setVisibility(View.GONE);
                break;
            case LEGAL:
                spinnerRightholderType.setSelection(1);
                containerRightholderInn.setVisibility(View.VISIBLE);
                containerRightholderName.setVisibility(View.VISIBLE);
                containerRightholderAddress.setVisibility(View.VISIBLE);
                break;
            case RESIDENTS_MKD:
                spinnerRightholderType.setSelection(2);
                containerRightholderInn.setVisibility(View.GONE);
                containerRightholderName.setVisibility(View.GONE);
                containerRightholderAddress.setVisibility(View.VISIBLE);
                break;
            case INDIVIDUAL:
                spinnerRightholderType.setSelection(3);
                containerRightholderInn.setVisibility(View.GONE);
                containerRightholderName.setVisibility(View.GONE);
                containerRightholderAddress.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The navigation icon only goes back (passing true) and does not call the callback, so unsaved
     * edits are not reported.
     */
    private void setupToolbar() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTabsNavigationInterface != null)
                    mTabsNavigationInterface.onBack(true);
            }
        });
    }

    /**
     * Implemented by the host to receive the DTO built from the form; it is called once for each
     * tap on Save.
     */
    public interface RightholderCallback {

        void onRightholderApplied(
                RightholderDTO rightholder);
    }
}
