/*
 * Provides the password restore screen, with a toolbar back button, an email field and a restore
 * button. The keyboard's restore action and the button both lead to processRestore. That method
 * rejects an empty email with a field error. Otherwise it hides the keyboard, shows the shared
 * progress indicator for two seconds, then clears the field and hides the indicator again. The
 * keyboard and navigation interfaces are looked up in onAttach and dropped in onDetach, so every
 * use of them is guarded by a null check.
 */
package com.jalvivia.yards.ui.login;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.UiThread;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvivia.yards.R;
import com.jalvivia.yards.ui.common.FragmentUtils;
import com.jalvivia.yards.ui.common.KeyboardInterface;
import com.jalvivia.yards.ui.common.NavigationInterface;
import com.jalvivia.yards.ui.common.SharedIndicator;
import com.jalvivia.yards.ui.utils.UiUtils;

public class RestorePasswordFragment extends Fragment {
    /**
     * Both are set in onAttach and cleared in onDetach, so either can be null while the fragment
     * is not attached.
     */
    private KeyboardInterface mKeyboardInterface;
    private NavigationInterface mNavigationInterface;

    private EditText mEditEmail;

    public RestorePasswordFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources res = getResources();

        View view = inflater.inflate(R.layout.fragment_restore_password, container, false);

        // setup toolbar
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setOverflowIcon(ResourcesCompat.getDrawable(res, R.drawable.title_button_more, null));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden before navigating back, so it does not stay open over the
                // previous screen.
                if (mKeyboardInterface != null)
                    mKeyboardInterface.hideKeyboard();
                if (mNavigationInterface != null)
                    mNavigationInterface.onBack(true);
            }
        });
        UiUtils.setToolbarTintColor(res, toolbar, R.color.colorAccent);

        mEditEmail = view.findViewById(R.id.editEmail);
        mEditEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The restore action comes from the field's custom IME action id, while IME_NULL
                // is what arrives for an Enter key press. Returning true consumes the event, and
                // any other action falls through to default handling.
                if (actionId == R.id.imeActionRestore || actionId == EditorInfo.IME_NULL) {
                    processRestore();
                    return true;
                }
                return false;
            }
        });
        View buttonLogin = view.findViewById(R.id.buttonRestore);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processRestore();
            }
        });

        return view;
    }

    @UiThread
    private void processRestore() {
        // Any error left from a previous attempt is cleared first, so a now valid email shows no
        // stale message.
        mEditEmail.setError(null);
        String textEmail = mEditEmail.getText().toString();

        // TextUtils.isEmpty only catches zero length, so an email made of spaces passes this
        // check.
        if (TextUtils.isEmpty(textEmail)) {
            mEditEmail.setError(getString(R.string.restore_password_message_empty_email));
            // Focus moves back to the field so the user sees the error and can correct it.
            mEditEmail.requestFocus();
        } else {
            if (mKeyboardInterface != null)
                mKeyboardInterface.hideKeyboard();
            SharedIndicator.show(true);
            // Posting on the field's view runs the callback on the UI thread after 2000 ms, the
            // same thread that showed the indicator.
            mEditEmail.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mEditEmail.setText(null);
                    SharedIndicator.show(false);
                }
            }, 2000);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mKeyboardInterface = FragmentUtils.searchInterface(this, KeyboardInterface.class);
        mNavigationInterface = FragmentUtils.searchInterface(this, NavigationInterface.class);
    }

    @Override
    public void onDetach() {
        mNavigationInterface = null;
        mKeyboardInterface = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void updateUI() {
    }
}
