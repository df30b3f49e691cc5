/*
 * Lets the user calibrate throttle and brake voltage ranges against live readings from the
 * controller. It prefills edit fields with limits stored in the EasySettings preferences, polls
 * the controller once a second through BluetoothHandler, and tracks the current, lowest and
 * highest throttle and brake input voltages from "ble_data.adc_dac" broadcasts. Each Auto button
 * copies an observed voltage into its edit field. Each Save button parses that field, stores it in
 * millivolts and, when a peripheral is connected, pushes the settings to the device. The receiver
 * and polling thread live from onCreate until back navigation or destruction, and the run flag
 * makes sure they are released only once.
 */
package org.elvivio.smartcntrl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.hotmail.or_dvir.easysettings.pojos.EasySettings;

import java.util.Locale;

import org.elvivio.smartcntrl.bledatas.AdcDacStatus;

public class CalibActivity extends AppCompatActivity {

    private static final String TAG = "CalibActivity";


    /**
     * Firmware type taken from the launching intent. It picks which throttle rows are visible and
     * is passed to saveSettingsToSmart on every save.
     */
    private String mFirmwareType;

    /**
     * Stored limits in millivolts, read by getFromSettings and used only to prefill the edit
     * fields in onCreate, where 4200 shows as "4.20". Later saves do not refresh these fields.
     */
    private int minThrottleInSettings;
    private int maxThrottleInSettings;
    private int neutralThrottleInSettings;
    private int minThrottleOutputInSettings;
    private int maxThrottleOutputInSettings;
    private int minBrakeInSettings;
    private int maxBrakeInSettings;

    /**
     * Running extremes in volts. Starting min at 5 and max at 0 means the first reading replaces
     * both: a first throttle reading of 1.2 V gives min 1.2 and max 1.2. Until a reading arrives,
     * the Auto buttons fill in 5.00 or 0.00.
     */
    private double minThrottleAdc = 5;
    private double maxThrottleAdc = 0;
    /**
     * Latest readings, set by the receiver. The neutral Auto button copies the throttle reading.
     */
    private double currentThrottleAdc;
    private double minBrakeAdc = 5;
    private double maxBrakeAdc = 0;
    private double currentBrakeAdc;

    /**
     * Polling thread and its stop flag. The flag is volatile because it is cleared on the main
     * thread and read in the thread's loop. While it is still true, onDestroy knows cleanup has
     * not run yet.
     */
    private Thread threadTimeOn;
    private volatile boolean threadTimeOnRun = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calib);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Keeps the screen on while the user watches the live readings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Unregistered in onBackPressed, which up navigation also goes through, or else in
        // onDestroy.
        registerReceiver(adcDacDataReceiver, new IntentFilter("ble_data.adc_dac"));

        // retrieve defaults
        getFromSettings();

        // getFromSettings has already run, so the fields filled below show the stored values. The
        // extra must be present, because contains on a null type would throw.
        mFirmwareType = getIntent().getStringExtra(Firmware.VERSION_TYPE);
        // "vescb" is tested before "vesc" because any string containing "vescb" also contains
        // "vesc". If the tests were swapped, the neutral row would never be shown.
        if (mFirmwareType.contains("vescb")) {
            findViewById(R.id.tr_throttle_neutral).setVisibility(View.VISIBLE);
            findViewById(R.id.tr_throttle_min_output).setVisibility(View.GONE);
            findViewById(R.id.tr_throttle_max_output).setVisibility(View.GONE);
        } else if (mFirmwareType.contains("vesc")) {
            findViewById(R.id.tr_throttle_neutral).setVisibility(View.GONE);
            findViewById(R.id.tr_throttle_min_output).setVisibility(View.GONE);
            findViewById(R.id.tr_throttle_max_output).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tr_throttle_neutral).setVisibility(View.GONE);
            findViewById(R.id.tr_throttle_min_output).setVisibility(View.VISIBLE);
            findViewById(R.id.tr_throttle_max_output).setVisibility(View.VISIBLE);
        }
        ((EditText)findViewById(R.id.et_new_throttle_min)).setText(String.format(Locale.ENGLISH, "%1.2f", minThrottleInSettings / 1000.0));
        ((EditText)findViewById(R.id.et_new_throttle_max)).setText(String.format(Locale.ENGLISH, "%1.2f", maxThrottleInSettings / 1000.0));
        ((EditText)findViewById(R.id.et_new_throttle_neutral)).setText(String.format(Locale.ENGLISH, "%1.2f", neutralThrottleInSettings / 1000.0));
        ((EditText)findViewById(R.id.et_new_throttle_min_output)).setText(String.format(Locale.ENGLISH, "%1.2f", minThrottleOutputInSettings / 1000.0));
        ((EditText)findViewById(R.id.et_new_throttle_max_output)).setText(String.format(Locale.ENGLISH, "%1.2f", maxThrottleOutputInSettings / 1000.0));

        ((EditText)findViewById(R.id.et_new_brake_min)).setText(String.format(Locale.ENGLISH, "%1.2f", minBrakeInSettings / 1000.0));
        ((EditText)findViewById(R.id.et_new_brake_max)).setText(String.format(Locale.ENGLISH, "%1.2f", maxBrakeInSettings / 1000.0));

        // The brake warning stays visible only when the brake type is exactly "Controller". A
        // missing key reads as "" and also hides it.
        if (!EasySettings.retrieveSettingsSharedPrefs(getApplicationContext()).getString("Ebrake_smart_brake_type", "").equals("Controller")) {
            findViewById(R.id.tv_warning_brake_adc).setVisibility(View.INVISIBLE);
        }
        // The regeneration warning is hidden when regeneration is enabled, and shown when it is
        // off or the key is missing.
        if (EasySettings.retrieveSettingsSharedPrefs(getApplicationContext()).getBoolean("Throttle_regeneration", false)) {
            findViewById(R.id.tv_warning_throttle_regen).setVisibility(View.INVISIBLE);
        }

        // Each pass sleeps one second, then posts readAdcDac to the main thread, so the controller
        // is asked for readings about once a second.
        threadTimeOn = new Thread() {
            @Override
            public void run() {
                // Sleep's InterruptedException clears the interrupt status. After a stop that
                // arrives during sleep, isInterrupted() is false, so only the cleared flag ends
                // the loop. An interrupt that arrives outside sleep ends the loop through
                // isInterrupted().
                while (!isInterrupted() && threadTimeOnRun) {
                    try {
                        Thread.sleep(1000);
                        // The BluetoothHandler request is made on the main thread, not on this
                        // polling thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // read back the ADC values from the controller
                                BluetoothHandler.getInstance(getApplicationContext()).readAdcDac();
                            }
                        });
                    } catch (InterruptedException e) {
                        // The exception is only logged. Control falls back to the loop condition,
                        // which decides whether to stop.
                        e.printStackTrace();
                    }
                }
            }
        };
        // Started after the receiver is registered, so broadcasts produced by the first poll are
        // not missed.
        threadTimeOn.start();
    }


    /**
     * The receiver and the polling thread are released in onBackPressed, or here when the
     * activity is destroyed another way, e.g. on rotation.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Still true only when onBackPressed did not run. Checking it avoids a second
        // unregisterReceiver call, which Android rejects with IllegalArgumentException for a
        // receiver that is not registered.
        if (threadTimeOnRun) {
            unregisterReceiver(adcDacDataReceiver);
            threadTimeOnRun = false;
            threadTimeOn.interrupt();
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives RESULT_OK.
        setResult(Activity.RESULT_OK);
        // Close activity and go back.
        unregisterReceiver(adcDacDataReceiver);
        // Both the interrupt and the flag take part in stopping the loop; see the catch in the
        // polling thread. The flag is cleared first, so the woken thread sees it.
        threadTimeOnRun = false;
        threadTimeOn.interrupt();
        // Finishes the activity. The later onDestroy sees the cleared flag and skips cleanup.
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow reuses the back path, so the result and the cleanup are the same for both.
        onBackPressed();
        return true;
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread. It can update views and
     * the fields read by the click handlers without locking.
     */
    private final BroadcastReceiver adcDacDataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts are ignored while no peripheral is connected, so the extremes move only
            // on readings taken during a connection.
            if(BluetoothHandler.getInstance(getApplicationContext()).getConnectedPeripheral() == null) {
                return;
            }
            AdcDacStatus adcDacStatus = (AdcDacStatus) intent.getSerializableExtra("ble_data.adc_dac.extra");

            // A broadcast without the status extra changes nothing.
            if (adcDacStatus == null) return;

            currentThrottleAdc = adcDacStatus.throttleInputVoltage;
            ((TextView)findViewById(R.id.tv_current_throttle_voltage)).setText(String.format(Locale.ENGLISH, "%1.2f V", currentThrottleAdc));
            ((TextView)findViewById(R.id.tv_current_throttle_percent)).setText(adcDacStatus.throttlePercent + " %");
            // The extremes only widen and are reset only when the activity is created again. With
            // readings 1.2, 0.9 and 4.1 V, min becomes 0.9 and max becomes 4.1.
            if (adcDacStatus.throttleInputVoltage < minThrottleAdc) minThrottleAdc = adcDacStatus.throttleInputVoltage;
            if (adcDacStatus.throttleInputVoltage > maxThrottleAdc) maxThrottleAdc = adcDacStatus.throttleInputVoltage;
            ((TextView)findViewById(R.id.tv_current_throttle_min)).setText(String.format(Locale.ENGLISH, "%1.2f V", minThrottleAdc));
            ((TextView)findViewById(R.id.tv_current_throttle_max)).setText(String.format(Locale.ENGLISH, "%1.2f V", maxThrottleAdc));
            ((TextView)findViewById(R.id.tv_current_throttle_output)).setText(String.format(Locale.ENGLISH, "%1.2f V", adcDacStatus.throttleOutputVoltage));
            // The brake readings are handled the same way as the throttle readings, with their own
            // extremes.
            currentBrakeAdc = adcDacStatus.brakeInputVoltage;
            ((TextView)findViewById(R.id.tv_current_brake_voltage)).setText(String.format(Locale.ENGLISH, "%1.2f V", currentBrakeAdc));
            ((TextView)findViewById(R.id.tv_current_brake_percent)).setText(adcDacStatus.brakePercent + " %");
            if (adcDacStatus.brakeInputVoltage < minBrakeAdc) minBrakeAdc = adcDacStatus.brakeInputVoltage;
            if (adcDacStatus.brakeInputVoltage > maxBrakeAdc) maxBrakeAdc = adcDacStatus.brakeInputVoltage;
            ((TextView)findViewById(R.id.tv_current_brake_min)).setText(String.format(Locale.ENGLISH, "%1.2f V", minBrakeAdc));
            ((TextView)findViewById(R.id.tv_current_brake_max)).setText(String.format(Locale.ENGLISH, "%1.2f V", maxBrakeAdc));
        }
    };


    /**
     * Formatted with the English locale so the decimal point matches what Double.parseDouble
     * expects on save.
     */
    public void onClickAutoThrottleMin(View view) {
        Log.d(TAG, "onClickAutoThrottleMin");
        ((EditText)findViewById(R.id.et_new_throttle_min)).setText(String.format(Locale.ENGLISH, "%1.2f", minThrottleAdc ));
    }

    /**
     * A parse failure throws before anything is written, so nothing is stored and "Invalid value"
     * is shown.
     */
    public void onClickSaveThrottleMin(View view) {
        Log.d(TAG, "onClickSaveThrottleMin");
        try {
            double value = Double.parseDouble(String.valueOf(((EditText) findViewById(R.id.et_new_throttle_min)).getText()));

            SharedPreferences.Editor editor = EasySettings.retrieveSettingsSharedPrefs(getApplicationContext()).edit();
            // Volts become millivolts, and the int cast truncates toward zero, so 3.5 is stored as
            // 3500.
            editor.putInt("Throttle_input_min_voltage", (int)(value * 1000));
            // commit writes synchronously, so the write is finished before the push below.
            editor.commit();

            // Without a connected peripheral, the value is only stored on the phone.
            if(BluetoothHandler.getInstance(this).getConnectedPeripheral() != null) {
                BluetoothHandler.getInstance(this).saveSettingsToSmart(mFirmwareType);
            }
            Toast.makeText(this, "Value saved", Toast.LENGTH_SHORT).show();
        }catch(Exception e) {
            Toast.makeText(this, "Invalid value", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    public void onClickAutoThrottleMax(View view) {
        Log.d(TAG, "onClickAutoThrottleMax");
        ((EditText)findViewById(R.id.et_new_throttle_max)).setText(String.format(Locale.ENGLISH, "%1.2f", maxThrottleAdc ));
    }

    /**
     * Max is compared with the text in the min edit field, not with the stored min. If that field
     * does not parse, "Invalid value" is shown. With min 0.80: max 0.80 is rejected, 2.00 is saved
     * with a warning, and 4.20 is saved plainly.
     */
    public void onClickSaveThrottleMax(View view) {
        Log.d(TAG, "onClickSaveThrottleMax");
        try {
            double value = Double.parseDouble(String.valueOf(((EditText) findViewById(R.id.et_new_throttle_max)).getText()));

            if(value <= Double.parseDouble(String.valueOf(((EditText) findViewById(R.id.et_new_throttle_min)).getText()))) {
                Toast.makeText(this, "Max cannot be inferior or equal to Min", Toast.LENGTH_SHORT).show();
            } else {
                // A value below 2.5 is still saved. Only the toast differs, and it is shown before
                // the commit.
                if (value < 2.5) {
                    Toast.makeText(this, "Value saved ... but it seems VERY low", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Value saved", Toast.LENGTH_SHORT).show();
                }

                SharedPreferences.Editor editor = EasySettings.retrieveSettingsSharedPrefs(getApplicationContext()).edit();
                editor.putInt("Throttle_input_max_voltage", (int) (value * 1000));
                editor.commit();

                if(BluetoothHandler.getInstance(this).getConnectedPeripheral() != null) {
                    BluetoothHandler.getInstance(this).saveSettingsToSmart(mFirmwareType);
                }
            }
        }catch(Exception e) {
            Toast.makeText(this, "Invalid value", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Uses the current reading rather than an extreme, so the value is the throttle position at
     * the moment of the press.
     */
    public void onClickAutoThrottleNeutral(View view) {
        Log.d(TAG, "onClickAutoThrottleNeutral");
        ((EditText)findViewById(R.id.et_new_throttle_neutral)).setText(String.format(Locale.ENGLISH, "%1.2f", currentThrottleAdc ));
    }

    /**
     * Stored under the rest-voltage key with no comparison against min or max.
     */
    public void onClickSaveThrottleNeutral(View view) {
        Log.d(TAG, "onClickSaveThrottleNeutral");
        try {
            double value = Double.parseDouble(String.valueOf(((EditText) findViewById(R.id.et_new_throttle_neutral)).getText()));

            SharedPreferences.Editor editor = EasySettings.retrieveSettingsSharedPrefs(getApplicationContext()).edit();
            editor.putInt("Throttle_boosted_input_rest_voltage", (int)(value * 1000));
            editor.commit();

            if(BluetoothHandler.getInstance(this).getConnectedPeripheral() != null) {
                BluetoothHandler.getInstance(this).saveSettingsToSmart(mFirmwareType);
            }
            Toast.makeText(this, "Value saved", Toast.LENGTH_SHORT).show();
        }catch(Exception e) {
            Toast.makeText(this, "Invalid value", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Fills in the observed throttle input minimum, not an output reading.
     */
    public void onClickAutoThrottleMinOutput(View view) {
        Log.d(TAG, "onClickAutoThrottleMinOutput");
        ((EditText)findViewById(R.id.et_new_throttle_min_output)).setText(String.format(Locale.ENGLISH, "%1.2f", minThrottleAdc ));
    }

    /**
     * Same steps as the input min save, under the output-min key.
     */
    public void onClickSaveThrottleMinOutput(View view) {
        Log.d(TAG, "onClickSaveThrottleMinOutput");
        try {
            double value = Double.parseDouble(String.valueOf(((EditText) findViewById(R.id.et_new_throttle_min_output)).getText()));

            SharedPreferences.Editor editor = EasySettings.retrieveSettingsSharedPrefs(getApplicationContext()).edit();
            editor.putInt("Throttle_output_min_voltage", (int)(value * 1000));
            editor.commit();

            if(BluetoothHandler.getInstance(this).getConnectedPeripheral() != null) {
                BluetoothHandler.getInstance(this).saveSettingsToSmart(mFirmwareType);
            }
            Toast.makeText(this, "Value saved", Toast.LENGTH_SHORT).show();
        }catch(Exception e) {
            Toast.makeText(this, "Invalid value", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Fills in the observed throttle input maximum.
     */
    public void onClickAutoThrottleMaxOutput(View view) {
        Log.d(TAG, "onClickAutoThrottleMaxOutput");
        ((EditText)findViewById(R.id.et_new_throttle_max_output)).setText(String.format(Locale.ENGLISH, "%1.2f", maxThrottleAdc ));
    }

    /**
     * Same rules as the input max save, checked against the min output field.
     */
    public void onClickSaveThrottleMaxOutput(View view) {
        Log.d(TAG, "onClickSaveThrottleMaxOutput");
        try {
            double value = Double.parseDouble(String.valueOf(((EditText) findViewById(R.id.et_new_throttle_max_output)).getText()));

            if(value <= Double.parseDouble(String.valueOf(((EditText) findViewById(R.id.et_new_throttle_min_output)).getText()))) {
                Toast.makeText(this, "Max cannot be inferior or equal to Min", Toast.LENGTH_SHORT).show();
            } else {
                if (value < 2.5) {
                    Toast.makeText(this, "Value saved ... but it seems VERY low", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Value saved", Toast.LENGTH_SHORT).show();
                }

                SharedPreferences.Editor editor = EasySettings.retrieveSettingsSharedPrefs(getApplicationContext()).edit();
                editor.putInt("Throttle_output_max_voltage", (int) (value * 1000));
                editor.commit();

                if(BluetoothHandler.getInstance(this).getConnectedPeripheral() != null) {
                    BluetoothHandler.getInstance(this).saveSettingsToSmart(mFirmwareType);
                }
            }
        }catch(Exception e) {
            Toast.makeText(this, "Invalid value", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }


    /**
     * Copies the lowest brake input voltage seen so far.
     */
    public void onClickAutoBrakeMin(View view) {
        Log.d(TAG, "onClickAutoBrakeMin");
        ((EditText)findViewById(R.id.et_new_brake_min)).setText(String.format(Locale.ENGLISH, "%1.2f", minBrakeAdc ));
    }

    /**
     * Same steps as the throttle min save, under the brake-min key.
     */
    public void onClickSaveBrakeMin(View view) {
        Log.d(TAG, "onClickSaveBrakeMin");
        try {
            double value = Double.parseDouble(String.valueOf(((EditText) findViewById(R.id.et_new_brake_min)).getText()));

            SharedPreferences.Editor editor = EasySettings.retrieveSettingsSharedPrefs(getApplicationContext()).edit();
            editor.putInt("Ebrake_input_min_voltage", (int)(value * 1000));
            editor.commit();

            if(BluetoothHandler.getInstance(this).getConnectedPeripheral() != null) {
                BluetoothHandler.getInstance(this).saveSettingsToSmart(mFirmwareType);
            }
            Toast.makeText(this, "Value saved", Toast.LENGTH_SHORT).show();
        }catch(Exception e) {
            Toast.makeText(this, "Invalid value", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    public void onClickAutoBrakeMax(View view) {
        Log.d(TAG, "onClickAutoBrakeMax");
        ((EditText)findViewById(R.id.et_new_brake_max)).setText(String.format(Locale.ENGLISH, "%1.2f", maxBrakeAdc ));
    }

    /**
     * Same rules as the throttle max save, checked against the brake min edit field.
     */
    public void onClickSaveBrakeMax(View view) {
        Log.d(TAG, "onClickSaveBrakeMax");
        try {
            double value = Double.parseDouble(String.valueOf(((EditText) findViewById(R.id.et_new_brake_max)).getText()));

            if(value <= Double.parseDouble(String.valueOf(((EditText) findViewById(R.id.et_new_brake_min)).getText()))) {
                Toast.makeText(this, "Max cannot be inferior or equal to Min", Toast.LENGTH_SHORT).show();
            } else {
                if (value < 2.5) {
                    Toast.makeText(this, "Value saved ... but it seems VERY low", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Value saved", Toast.LENGTH_SHORT).show();
                }

                SharedPreferences.Editor editor = EasySettings.retrieveSettingsSharedPrefs(getApplicationContext()).edit();
                editor.putInt("Ebrake_input_max_voltage", (int) (value * 1000));
                editor.commit();

                if (BluetoothHandler.getInstance(this).getConnectedPeripheral() != null) {
                    BluetoothHandler.getInstance(this).saveSettingsToSmart(mFirmwareType);
                }
            }
        }catch(Exception e) {
            Toast.makeText(this, "Invalid value", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Reads seven millivolt limits. A missing key gives 0, which the edit fields show as 0.00.
     * This must run before onCreate fills those fields.
     */
    void getFromSettings() {
        minThrottleInSettings = EasySettings.retrieveSettingsSharedPrefs(getApplicationContext()).getInt("Throttle_input_min_voltage", 0);
        neutralThrottleInSettings = EasySettings.retrieveSettingsSharedPrefs(getApplicationContext()).getInt("Throttle_boosted_input_rest_voltage", 0);
        maxThrottleInSettings = EasySettings.retrieveSettingsSharedPrefs(getApplicationContext()).getInt("Throttle_input_max_voltage", 0);
        minThrottleOutputInSettings = EasySettings.retrieveSettingsSharedPrefs(getApplicationContext()).getInt("Throttle_output_min_voltage", 0);
        maxThrottleOutputInSettings = EasySettings.retrieveSettingsSharedPrefs(getApplicationContext()).getInt("Throttle_output_max_voltage", 0);
        minBrakeInSettings = EasySettings.retrieveSettingsSharedPrefs(getApplicationContext()).getInt("Ebrake_input_min_voltage", 0);
        maxBrakeInSettings = EasySettings.retrieveSettingsSharedPrefs(getApplicationContext()).getInt("Ebrake_input_max_voltage", 0);
    }
}
