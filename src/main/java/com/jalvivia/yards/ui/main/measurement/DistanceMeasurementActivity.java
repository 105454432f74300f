/*
 * Shows a target point and one or two anchor points received as [lat, lng] double arrays. It takes
 * a distance either typed by the user or streamed from a Bluetooth LE meter into the input field.
 * On save it asks MarkerUtils for a corrected target and returns it with the distance as the
 * activity result. It finishes with RESULT_CANCELED when the target or first anchor is missing, or
 * when the correction throws. mTrackingDistance is shared by the button handlers and onDestroy so
 * that tracking is started and stopped in pairs with the callback registration.
 */
package com.jalvivia.yards.ui.main.measurement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvivia.yards.BuildConfig;
import com.jalvivia.yards.R;
import com.jalvivia.yards.ui.utils.MarkerUtils;

import calranex.styleru.net.leicoconnector.contracts.BLEContext;
import calranex.styleru.net.leicoconnector.contracts.CharacteristicsCallback;
import calranex.styleru.net.leicoconnector.contracts.CommandType;
import calranex.styleru.net.leicoconnector.contracts.ConnectionState;
import calranex.styleru.net.leicoconnector.di.BLEContextProvider;
import calranex.styleru.net.leicoconnector.exceptions.BLENotSupportedException;

import java.util.Arrays;

public class DistanceMeasurementActivity extends Activity {

    private View mLayoutAnchorSecondControls;

    private ImageButton mButtonClose;

    private TextView mTextTargetPointTitle, mTextTargetPointLocation;
    private ImageView mButtonTargetPointEdit;

    private TextView mTextAnchorPointTitle, mTextAnchorPointLocation;
    private ImageView mButtonAnchorPointEdit;

    private TextView mTextAnchorSecondPointTitle, mTextAnchorSecondPointLocation;
    private ImageView mButtonAnchorSecondPointEdit;

    private EditText mInputPointsDistance;
    private ImageView mButtonPointsDistance;
    private TextView mButtonDistanceSave;

    /**
     * Only indices 0 and 1 are read, as latitude and longitude.
     */
    private double[] mLatLngTarget, mLatLngAnchorFirst, mLatLngAnchorSecond;

    private BLEContext mBluetoothContext;
    private Boolean mBluetoothEnabled;
    /**
     * True from sending TRACKING_START with the callback registered until the matching stop and
     * unregister. It prevents double registration.
     */
    private boolean mTrackingDistance = false;

    // Constants
    public static final double VALUE_DISTANCE_DEFAULT = -1;

    /**
     * The three point keys name launch extras and saved-state entries; KEY_POINT_TARGET_CORRECT
     * and KEY_POINT_DISTANCE name result extras.
     */
    public static final String KEY_POINT_TARGET = "target";
    public static final String KEY_POINT_ANCHOR_FIRST = "anchor_first";
    public static final String KEY_POINT_ANCHOR_SECOND = "anchor_second";
    public static final String KEY_POINT_TARGET_CORRECT = "target_correct";
    public static final String KEY_POINT_DISTANCE = "distance";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_correct_select_distance);

        final Intent intent = getIntent();
        // The saved state is consulted only when getIntent() returns null.
        if (intent != null) {
            mLatLngTarget = intent.getDoubleArrayExtra(KEY_POINT_TARGET);
            mLatLngAnchorFirst = intent.getDoubleArrayExtra(KEY_POINT_ANCHOR_FIRST);
            mLatLngAnchorSecond = intent.getDoubleArrayExtra(KEY_POINT_ANCHOR_SECOND);
        } else if (savedInstanceState != null) {
            mLatLngTarget = savedInstanceState.getDoubleArray(KEY_POINT_TARGET);
            mLatLngAnchorFirst = savedInstanceState.getDoubleArray(KEY_POINT_ANCHOR_FIRST);
            mLatLngAnchorSecond = savedInstanceState.getDoubleArray(KEY_POINT_ANCHOR_SECOND);
        } else {
            // Debug builds fail fast here; other builds fall through to the null check below and
            // finish cancelled.
            if (BuildConfig.DEBUG) {
                throw new IllegalStateException("Did not receive expected params, both intent and saved state passed were null");
            }
        }

        // The second anchor is optional; the target and first anchor are required.
        if (mLatLngTarget == null || mLatLngAnchorFirst == null) {
            // Nothing to show here
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        mButtonClose = findViewById(R.id.buttonPointEnterDistanceClose);
        mButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mTextTargetPointTitle = findViewById(R.id.textTargetPointTitle);
        mTextTargetPointLocation = findViewById(R.id.textTargetPointLocation);
        mButtonTargetPointEdit = findViewById(R.id.buttonTargetPointEdit);

        mTextAnchorPointTitle = findViewById(R.id.textAnchorPointTitle);
        mTextAnchorPointLocation = findViewById(R.id.textAnchorPointLocation);
        mButtonAnchorPointEdit = findViewById(R.id.buttonAnchorPointEdit);

        mLayoutAnchorSecondControls = findViewById(R.id.anchorSecondPointControlsContainer);

        mTextAnchorSecondPointTitle = findViewById(R.id.textAnchorSecondPointTitle);
        mTextAnchorSecondPointLocation = findViewById(R.id.textAnchorSecondPointLocation);
        mButtonAnchorSecondPointEdit = findViewById(R.id.buttonAnchorSecondPointEdit);

        mInputPointsDistance = findViewById(R.id.inputPointsDistance);
        mButtonPointsDistance = findViewById(R.id.buttonBluetoothMeasure);
        mButtonDistanceSave = findViewById(R.id.buttonDistanceSave);

        mTextTargetPointTitle.setText("Редактируемая точка");
        // Formats each coordinate with %s, for example 55.75 and 37.61 give "55.75,37.61".
        mTextTargetPointLocation.setText(String.format("%s,%s", mLatLngTarget[0], mLatLngTarget[1]));

        mTextAnchorPointTitle.setText("Точка привязки");
        mTextAnchorPointLocation.setText(String.format("%s,%s", mLatLngAnchorFirst[0], mLatLngAnchorFirst[1]));

        // With a second anchor, its controls are shown and " 1" is appended to the first anchor's
        // title to tell the two apart.
        if (mLatLngAnchorSecond != null) {
            mLayoutAnchorSecondControls.setVisibility(View.VISIBLE);

            mTextAnchorPointTitle.append(" 1");

            mTextAnchorSecondPointTitle.setText("Точка привязки 2");
            mTextAnchorSecondPointLocation.setText(String.format("%s,%s", mLatLngAnchorSecond[0], mLatLngAnchorSecond[1]));
        }

        // Called after all views are bound because the Bluetooth setup attaches listeners to them.
        setupBluetoothState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putDoubleArray(KEY_POINT_TARGET, mLatLngTarget);
        outState.putDoubleArray(KEY_POINT_ANCHOR_FIRST, mLatLngAnchorFirst);
    }

    @Override
    protected void onDestroy() {
        // Stops an active tracking session so the meter stops streaming and the callback is
        // unregistered before the activity goes away.
        if (mTrackingDistance) {
            // Once the meter has dropped the link, send would throw and there is nothing to stop.
            if (mBluetoothContext.state() == ConnectionState.CONNECTED) {
                mBluetoothContext.send(CommandType.TRACKING_STOP);
            }
            mBluetoothContext.unregisterCharacteristicsCallback(mCharacteristicsCallback);
            mTrackingDistance = false;
        }
        super.onDestroy();
    }

    /**
     * Writes each distance the meter reports into the input field. runOnUiThread moves the update
     * onto the UI thread, whichever thread delivers the value.
     */
    private CharacteristicsCallback mCharacteristicsCallback = new CharacteristicsCallback() {
        @Override
        public void onDistance(final float value) {
            super.onDistance(value);
            DistanceMeasurementActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mInputPointsDistance.setText(String.valueOf(value));
                }
            });
        }
    };

    /**
     * Uses the two-anchor correction when a second anchor exists. Any exception cancels the result
     * and drops all extras. The activity finishes in both cases.
     */
    private void onDistanceMeasured(
            double[] latLngTarget,
            double[] latLngAnchor,
            double[] latLngAnchorSecond,
            double distance) {
        final Intent intent = new Intent();
        try {
            intent.putExtra(KEY_POINT_DISTANCE, distance);

            Log.d("DistanceActivity", "before measure lat-lng: " + Arrays.toString(latLngTarget));

            double[] correctedLatLng;
            if (mLatLngAnchorSecond == null) {
                correctedLatLng = MarkerUtils.calculateCorrectedLatLng(latLngTarget, latLngAnchor, distance);
            } else {
                correctedLatLng = MarkerUtils.calculateCorrectedLatLng(latLngTarget, latLngAnchor, latLngAnchorSecond, distance);
            }

            Log.d("DistanceActivity", "measured lat-lng: " + Arrays.toString(correctedLatLng));

            intent.putExtra(KEY_POINT_TARGET_CORRECT, correctedLatLng);
            setResult(RESULT_OK, intent);
        } catch (Exception e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
        }

        finish();
    }

    /**
     * A BLENotSupportedException falls back to the manual-entry interface. The application object
     * must implement BLEContextProvider, otherwise the cast throws.
     */
    private void setupBluetoothState() {
        try {
            mBluetoothContext = ((BLEContextProvider) getApplication()).provideBLEContext();
            setupBluetoothInterface(true);
        } catch (BLENotSupportedException e) {
            e.printStackTrace();
            setupBluetoothInterface(false);
        }
    }

    /**
     * The enabled interface adds the measure toggle; the disabled one only accepts typed input.
     */
    private void setupBluetoothInterface(Boolean enabled) {
        if (enabled) {
            final DistanceMeasurementActivity self = DistanceMeasurementActivity.this;

            Log.d("DistanceActivity", "setupBluetoothInterface(" + enabled + ");");

            mButtonPointsDistance.setVisibility(View.VISIBLE);
            mButtonPointsDistance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Clicks while the meter is not connected are ignored.
                    if (mBluetoothContext.state() == ConnectionState.CONNECTED) {

                        if (!self.mTrackingDistance) {
                            mBluetoothContext.registerCharacteristicsCallback(mCharacteristicsCallback);
                            mBluetoothContext.send(CommandType.TRACKING_START);
                            self.mTrackingDistance = true;
                        } else {
                            mBluetoothContext.send(CommandType.TRACKING_STOP);
                            mBluetoothContext.unregisterCharacteristicsCallback(mCharacteristicsCallback);
                            self.mTrackingDistance = false;
                        }
                    }
                }
            });

            mButtonDistanceSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Tracking is stopped before parsing, so the meter stops even when the entered
                    // text turns out to be invalid.
                    if (self.mTrackingDistance) {
                        mBluetoothContext.send(CommandType.TRACKING_STOP);
                        mBluetoothContext.unregisterCharacteristicsCallback(mCharacteristicsCallback);
                        self.mTrackingDistance = false;
                    }

                    try {
                        // Text such as "12.5" parses to 12.5. Empty or non-numeric text throws
                        // NumberFormatException, which shows the toast and keeps the activity
                        // open.
                        double distance = Double.parseDouble(mInputPointsDistance.getText().toString());
                        onDistanceMeasured(mLatLngTarget, mLatLngAnchorFirst, mLatLngAnchorSecond, distance);
                    } catch (NumberFormatException nfe) {
                        Toast.makeText(DistanceMeasurementActivity.this,
                                "Введена некорректная дистанция", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            mButtonDistanceSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Empty input is ignored without a message; non-empty text that does not parse
                    // shows the toast.
                    if (TextUtils.isEmpty(mInputPointsDistance.getText())) return;
                    try {
                        double distance = Double.parseDouble(mInputPointsDistance.getText().toString());
                        onDistanceMeasured(mLatLngTarget, mLatLngAnchorFirst, mLatLngAnchorSecond, distance);
                    } catch (NumberFormatException nfe) {
                        Toast.makeText(DistanceMeasurementActivity.this,
                                "Введена некорректная дистанция", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }
}
