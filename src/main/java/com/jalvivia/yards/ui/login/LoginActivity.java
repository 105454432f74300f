/*
 * Launcher screen. It either sends a user who is already logged in straight to MainActivity, or
 * checks the login form and passes the credentials to DataExchange.login. The form is refilled
 * from DataExchange and Settings on a fresh start only. While a login runs, the button is disabled
 * and SharedIndicator is shown, and both completions restore them before acting on the result. A
 * UserIsActive result asks the user to confirm and repeats the login with confirm set. Back
 * presses go first to the retained NavigationFragment.
 */
package com.jalvivia.yards.ui.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvivia.yards.R;
import com.jalvivia.yards.data.DataExchange;
import com.jalvivia.yards.settings.Settings;
import com.jalvivia.yards.ui.common.KeyboardInterface;
import com.jalvivia.yards.ui.common.NavigationFragment;
import com.jalvivia.yards.ui.common.SharedIndicator;
import com.jalvivia.yards.ui.main.MainActivity;

/**
 * The launcher: opens MainActivity at once when a token is stored, otherwise asks for the user, the
 * password and the server address. "Forgot password" pushes RestorePasswordFragment onto a
 * NavigationFragment that lies over the form.
 */
public class LoginActivity extends AppCompatActivity implements KeyboardInterface, SharedIndicator.Listener {
    private EditText mEditUser;
    private EditText mEditPassword;
    private EditText mEditServer;
    private CheckBox mCheckRememberMe;
    private View mProgress;

    /**
     * Retained across configuration changes and found again by its tag in onCreate, so a pushed
     * restore-password screen survives rotation.
     */
    private NavigationFragment mNavigationFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before any layout is set, so every view field stays null; onResume checks
        // mProgress for this case.
        if (DataExchange.getInstance().isLoggedIn()) {
            openMain();
            return;
        }

        setContentView(R.layout.activity_login);

        DataExchange dataExchange = DataExchange.getInstance();

        mEditUser = findViewById(R.id.editUser);
        mEditPassword = findViewById(R.id.editPassword);
        mEditServer = findViewById(R.id.editServer);
        mCheckRememberMe = findViewById(R.id.checkRememberMe);
        mProgress = findViewById(R.id.progress);

        // Logout keeps the user name and password only when "remember me" was on.
        mCheckRememberMe.setChecked(dataExchange.getRememberMe());
        // Only on a fresh start. After recreation the fields keep what the user typed, and the
        // unauthorized toast is not shown again.
        if (savedInstanceState == null) {
            if (dataExchange.getRememberMe()) {
                mEditUser.setText(dataExchange.getUsername());
                mEditPassword.setText(dataExchange.getPassword());
            }
            mEditServer.setText(Settings.getInstance().getApiUrl());

            if (getIntent().getBooleanExtra("com.jalvivia.yards.LOGIN_UNAUTHORIZED", false)) {
                Toast.makeText(this, R.string.login_message_unauthorized, Toast.LENGTH_LONG).show();
            }
        }

        findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processLogin(false);
            }
        });

        findViewById(R.id.buttonForgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                mNavigationFragment.onPushFragment(new RestorePasswordFragment(), true);
            }
        });

        FragmentManager fragmentManager = getSupportFragmentManager();

        // The tag is the class name used when the fragment was added below, which lets a recreated
        // activity find the retained instance.
        mNavigationFragment = (NavigationFragment) fragmentManager.findFragmentByTag(NavigationFragment.class.getName());

        // Without a root fragment the stack starts empty and leaves the form visible.
        if (mNavigationFragment == null) {
            mNavigationFragment = new NavigationFragment();
            mNavigationFragment.setRetainInstance(true);

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(0);
            transaction.add(R.id.loginContainer, mNavigationFragment, NavigationFragment.class.getName());
            // commitNow attaches the fragment before onCreate returns, so the forgot-password
            // button can push onto it at once.
            transaction.commitNow();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mProgress is null only when onCreate went straight to MainActivity; then no listener is
        // added.
        if (mProgress != null) {
            SharedIndicator.addListener(this);
            // Called once directly, so the indicator matches the current shared state, such as a
            // login still running from before a rotation.
            onSharedIndicatorChanged();
        }
    }

    @Override
    protected void onPause() {
        // Paired with addListener in onResume, so a paused screen gets no indicator callbacks.
        SharedIndicator.removeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedIndicatorChanged() {
        mProgress.setVisibility(SharedIndicator.isShow() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // onBack returns true when the navigation stack handled the press, for example by closing
        // RestorePasswordFragment; otherwise the activity handles it.
        if (mNavigationFragment == null || !mNavigationFragment.onBack(true)) {
            super.onBackPressed();
        }
    }

    @Override
    public void hideKeyboard() {
        // Uses the focused view's window token; with nothing focused the keyboard is left as it
        // is.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * confirm is false for a normal tap and true after the user accepts the "user is active"
     * dialog; it is passed on to DataExchange.login.
     */
    private void processLogin(final boolean confirm) {
        // Checked from the bottom up, so the focus ends on the first empty field.
        EditText emptyEdit = null;
        // Every field is cleared or marked in one pass, so all empty fields show an error at once,
        // not only the first.
        for (EditText edit : new EditText[]{mEditServer, mEditPassword, mEditUser}) {
            edit.setError(null);
            if (TextUtils.isEmpty(edit.getText().toString().trim())) {
                edit.setError(getString(R.string.login_message_empty_field));
                emptyEdit = edit;
            }
        }
        if (emptyEdit != null) {
            emptyEdit.requestFocus();
            return;
        }

        String user = mEditUser.getText().toString().trim();
        // The password is not trimmed, so outer spaces are kept. A password of only spaces still
        // counts as empty in the check above.
        String password = mEditPassword.getText().toString();
        String server = mEditServer.getText().toString().trim();

        hideKeyboard();

        // The new address is stored before the request is sent, and it stays stored even if the
        // login fails.
        if (!server.equals(Settings.getInstance().getApiUrl())) {
            Settings.getInstance().setApiUrl(server);
        }
        // Stays disabled until a completion calls onLoginFinished, so a second tap cannot start
        // another login meanwhile.
        findViewById(R.id.buttonLogin).setEnabled(false);
        SharedIndicator.show(true);

        DataExchange.getInstance().login(user, password, confirm, new DataExchange.AuthCompletion() {
            @Override
            public void onCompleted(DataExchange.AuthResult result, String message) {
                // Both completions call this first, so the button and the indicator come back
                // whatever the outcome.
                onLoginFinished();

                switch (result) {
                    case Ok:
                        // Stored only after a successful login; the checkbox state from a failed
                        // attempt is not saved.
                        DataExchange.getInstance().setRememberMe(mCheckRememberMe.isChecked());
                        openMain();
                        break;
                    case UserIsActive:
                        new AlertDialog.Builder(LoginActivity.this)
                                .setMessage(R.string.login_message_user_active)
                                .setPositiveButton(R.string.login_button_login, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Runs the whole method again with confirm true, so the
                                        // fields are read and checked again.
                                        processLogin(true);
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                        break;
                    case LoginError:
                        // The server's message is preferred; an empty or null message falls back
                        // to the generic login error.
                        showMessage(TextUtils.isEmpty(message) ? getString(R.string.login_message_login_error) : message);
                        break;
                    default:
                        // Any other result shows the network error.
                        showMessage(getString(R.string.login_message_network_error));
                        break;
                }
            }
        }, new DataExchange.SimpleCompletion() {
            @Override
            public void onCompleted(Boolean result) {
                // Called when the server cannot be reached at all; the Boolean it receives is not
                // used.
                onLoginFinished();
                showMessage(getString(R.string.login_message_server_unavailable));
            }
        });
    }

    private void onLoginFinished() {
        SharedIndicator.show(false);
        findViewById(R.id.buttonLogin).setEnabled(true);
    }

    private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // finish removes the login screen, so pressing back in MainActivity does not return here.
        finish();
    }
}
