/*
 * Collects a feedback text, email and name and posts them to the server when the toolbar send item
 * is tapped. The send handler builds a FeedbackDTO from the three EditText fields, sends it
 * through DataExchange's REST interface with the stored token and enqueues the call. The callbacks
 * clear the fields and show a toast on an HTTP success, or show an error toast on a non-successful
 * response or a transport failure, handing the work to Main.runOnUIThread when they arrive off the
 * main looper. The navigation interface found in onAttach drives the back button and is cleared in
 * onDetach.
 */
package com.jalvivia.yards.ui.main.settings;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvivia.yards.Main;
import com.jalvivia.yards.R;
import com.jalvivia.yards.data.DataExchange;
import com.jalvivia.yards.dto.feedback.FeedbackDTO;
import com.jalvivia.yards.ui.common.FragmentUtils;
import com.jalvivia.yards.ui.common.TabsNavigationInterface;
import com.jalvivia.yards.ui.utils.UiUtils;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedbackFragment extends Fragment {

    /**
     * Tabs Navigation Interface
     */
    private TabsNavigationInterface mTabsNavigationInterface;

    /**
     * Looked up at the end of onCreateView; the menu listener reads them only when send is tapped,
     * after onCreateView has returned, so assigning them after the listener is set works.
     */
    private EditText mTextFeedback;
    private EditText mTextEmail;
    private EditText mTextName;

    public FeedbackFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Layout resources
        final Resources resources = getResources();

        // Create view
        final View rootView = inflater.inflate(R.layout.fragment_feedback, container, false);

        // Get views
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setOverflowIcon(ResourcesCompat.getDrawable(resources, R.drawable.title_button_more, null));
        // The send item handled below comes from this menu resource; the listener set later
        // dispatches on its id.
        toolbar.inflateMenu(R.menu.toolbar_feedback);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mTabsNavigationInterface) {
                    mTabsNavigationInterface.onBack(true);
                }
            }
        });
        UiUtils.setToolbarTintColor(resources, toolbar, R.color.colorAccent);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch(item.getItemId()) {
                    case R.id.feedback_toolbar_send:
                        // Constructor arguments go in the order email, name, feedback; nothing is
                        // validated, so empty fields are sent as empty strings.
                        FeedbackDTO feedback = new FeedbackDTO(mTextEmail.getText().toString(), mTextName.getText().toString(), mTextFeedback.getText().toString());
                        // Each tap creates and enqueues a new call, so tapping send twice before a
                        // reply posts the feedback twice; the token is read at tap time.
                        final Call<ResponseBody> call = DataExchange.getInstance().getRestInterface().feedback(DataExchange.getInstance().getToken(), feedback);
                        call.enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                                // Both branches do the same work; off the main looper it is handed
                                // to Main.runOnUIThread because views and Toast are touched, and
                                // on the main looper it runs directly.
                                if (Looper.myLooper() != Looper.getMainLooper()) { //called from a background thread
                                    Main.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The fragment may have been detached by the time the
                                            // runnable runs, and getActivity then returns null, so
                                            // nothing is touched.
                                            if (null == getActivity()) return;
                                            // isSuccessful is true only for HTTP codes 200 to 299;
                                            // a 500 reply takes the else branch and the typed text
                                            // is kept for a retry.
                                            if (response.isSuccessful()) {
                                                // Clearing all three fields after success keeps the
                                                // same text from being resent by a second tap.
                                                mTextFeedback.setText("");
                                                mTextEmail.setText("");
                                                mTextName.setText("");
                                                Toast.makeText(getActivity(), "\u041e\u0442\u0437\u044b\u0432 \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u043e\u0442\u043fp\u0430\u0432\u043b\u0435\u043d", Toast.LENGTH_LONG).show();
                                            } else {
                                                Toast.makeText(getActivity(), "\u0412\u043e\u0437\u043d\u0438\u043a\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430 \u043fp\u0438 \u043e\u0442\u043fp\u0430\u0432\u043a\u0435 \u043e\u0442\u0437\u044b\u0432\u0430. \u041f\u043e\u043fpo\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0435 p\u0430\u0437 \u0447\u0435p\u0435\u0437 \u043d\u0435\u043a\u043e\u0442\u043ep\u043e\u0435 \u0432p\u0435\u043c\u044f", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                } else {
                                    // Same null check as the posted branch: the reply can arrive
                                    // after the user has left this screen.
                                    if (null == getActivity()) return;
                                    if (response.isSuccessful()) {
                                        mTextFeedback.setText("");
                                        mTextEmail.setText("");
                                        mTextName.setText("");
                                        Toast.makeText(getActivity(), "\u041e\u0442\u0437\u044b\u0432 \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u043e\u0442\u043fp\u0430\u0432\u043b\u0435\u043d", Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(getActivity(), "\u0412\u043e\u0437\u043d\u0438\u043a\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430 \u043fp\u0438 \u043e\u0442\u043fp\u0430\u0432\u043a\u0435 \u043e\u0442\u0437\u044b\u0432\u0430. \u041f\u043e\u043fpo\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0435 p\u0430\u0437 \u0447\u0435p\u0435\u0437 \u043d\u0435\u043a\u043e\u0442\u043ep\u043e\u0435 \u0432p\u0435\u043c\u044f", Toast.LENGTH_LONG).show();
                                    }
                                }

                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                // Checked before the looper test as well as inside the runnable,
                                // since detaching can happen between posting and running.
                                if (null == getActivity()) return;
                                if (Looper.myLooper() != Looper.getMainLooper()) { //called from a background thread
                                    Main.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (null == getActivity()) return;
                                            // Uses the same message string as a non-successful
                                            // response, so transport errors and rejected requests
                                            // look alike to the user.
                                            Toast.makeText(getActivity(), "\u0412\u043e\u0437\u043d\u0438\u043a\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430 \u043fp\u0438 \u043e\u0442\u043fp\u0430\u0432\u043a\u0435 \u043e\u0442\u0437\u044b\u0432\u0430. \u041f\u043e\u043fpo\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0435 p\u0430\u0437 \u0447\u0435p\u0435\u0437 \u043d\u0435\u043a\u043e\u0442\u043ep\u043e\u0435 \u0432p\u0435\u043c\u044f", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                } else {
                                    Toast.makeText(getActivity(), "\u0412\u043e\u0437\u043d\u0438\u043a\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430 \u043fp\u0438 \u043e\u0442\u043fp\u0430\u0432\u043a\u0435 \u043e\u0442\u0437\u044b\u0432\u0430. \u041f\u043e\u043fpo\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0435 p\u0430\u0437 \u0447\u0435p\u0435\u0437 \u043d\u0435\u043a\u043e\u0442\u043ep\u043e\u0435 \u0432p\u0435\u043c\u044f", Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                        // Returning true marks the send item as handled; any other id returns
                        // false below so the toolbar can pass it on.
                        return true;

                    default:
                        return false;
                }
            }
        });

        mTextFeedback = rootView.findViewById(R.id.editFeedback);
        mTextEmail = rootView.findViewById(R.id.editEmail);
        mTextName = rootView.findViewById(R.id.editName);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Get navigation interface
        mTabsNavigationInterface = FragmentUtils.searchInterface(this, TabsNavigationInterface.class);

    }

    @Override
    public void onDetach() {
        // Cleared so the back handler, which checks for null, does nothing after detach.
        mTabsNavigationInterface = null;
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
