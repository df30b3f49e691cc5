/*
 * Runs CalibActivity under Robolectric, opened with a firmware type extra, against a
 * ControllerStandIn that the BluetoothHandler singleton connects to. Each test clears the
 * singleton and reads the default preferences through EasySettings. Controllers are built before
 * anything calls getInstance, because the handler scans only when built. Screens poll the
 * controller, and poll() waits on the controller's answer count. Tests then read screen text,
 * toasts, stored millivolts or written frames. One test opens no controller and so checks
 * behaviour with no link.
 */
package org.elvivio.smartcntrl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hotmail.or_dvir.easysettings.pojos.EasySettings;

import java.util.ArrayList;
import java.util.List;

import org.elvivio.smartcntrl.bledatas.AdcDacStatus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CalibActivityTest {

    /**
     * These are child positions within the row that holds a field; press() clicks the child at
     * that position in the field's parent.
     */
    private static final int AUTO = 2;
    private static final int SAVE = 3;

    private final List<CalibActivity> opened = new ArrayList<>();
    private SharedPreferences settings;

    @Before
    public void newLink() {
        // A fresh handler scans again and can find this test's controller; one kept from an
        // earlier test would keep that test's connection or lack of one.
        BluetoothHandler.instance = null;
        settings = EasySettings.retrieveSettingsSharedPrefs(RuntimeEnvironment.getApplication());
    }

    @After
    public void leaveOpenScreens() {
        for (CalibActivity activity : opened) {
            // The leaving test shows that backing out stops polling, so this keeps one test's
            // screens from polling during the next.
            if (!activity.isFinishing()) activity.onBackPressed();
        }
    }

    private CalibActivity open(String firmwareType) {
        Intent intent = new Intent().putExtra(Firmware.VERSION_TYPE, firmwareType);
        // setup() runs the activity through create, start and resume, so polling and receivers are
        // active when this returns.
        CalibActivity activity = Robolectric.buildActivity(CalibActivity.class, intent).setup().get();
        opened.add(activity);
        return activity;
    }

    private static void readings(ControllerStandIn controller, double throttle, double brake) {
        controller.throttleInput = throttle;
        // Output is half the input so its display differs from the input's: 4.0 V in shows 2.00 V
        // out.
        controller.throttleOutput = throttle / 2;
        controller.brakeInput = brake;
    }

    /** Waits for the screen's next poll and shows its answer. */
    private static void poll(ControllerStandIn controller) throws InterruptedException {
        // The test sleeps in real time in 50 ms steps, up to 60 steps (3 s), until the
        // controller's answer count moves. It idles the main looper each step so work posted there
        // runs.
        int answered = controller.answered;
        for (int i = 0; i < 60 && controller.answered == answered; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // This last idle lets the posted answer reach the screen before the caller checks text.
        ShadowLooper.idleMainLooper();
        // Exactly one new answer is required, so two polls inside one wait fail the test.
        assertEquals(answered + 1, controller.answered);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void press(Activity activity, int field, int button, String value) {
        ((TextView) activity.findViewById(field)).setText(value);
        press(activity, field, button);
    }

    private static void press(Activity activity, int field, int button) {
        ((ViewGroup) activity.findViewById(field).getParent()).getChildAt(button).performClick();
    }

    @Test
    public void opensWithRowsFieldsAndWarningsForTheFirmwareType() {
        // 1234 mV should show as "1.23", and the missing throttle max as "0.00". Controller brake
        // type with regeneration on makes vescb show the brake-ADC warning and hide the
        // regeneration one.
        settings.edit().putInt("Throttle_input_min_voltage", 1234).putString("Ebrake_smart_brake_type", "Controller")
                .putBoolean("Throttle_regeneration", true).commit();
        CalibActivity vescb = open("vescb_6");
        assertEquals(View.VISIBLE, vescb.findViewById(R.id.tr_throttle_neutral).getVisibility());
        assertEquals(View.GONE, vescb.findViewById(R.id.tr_throttle_min_output).getVisibility());
        assertEquals("1.23", text(vescb, R.id.et_new_throttle_min));
        assertEquals("0.00", text(vescb, R.id.et_new_throttle_max));
        assertEquals(View.VISIBLE, vescb.findViewById(R.id.tv_warning_brake_adc).getVisibility());
        assertEquals(View.INVISIBLE, vescb.findViewById(R.id.tv_warning_throttle_regen).getVisibility());
        assertTrue((vescb.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // With the settings cleared the vesc screen sees defaults, and its warnings flip the other
        // way.
        settings.edit().clear().commit();
        CalibActivity vesc = open("vesc_5");
        assertEquals(View.GONE, vesc.findViewById(R.id.tr_throttle_neutral).getVisibility());
        assertEquals(View.GONE, vesc.findViewById(R.id.tr_throttle_max_output).getVisibility());
        assertEquals(View.INVISIBLE, vesc.findViewById(R.id.tv_warning_brake_adc).getVisibility());
        assertEquals(View.VISIBLE, vesc.findViewById(R.id.tv_warning_throttle_regen).getVisibility());

        // A type without "vesc" shows the output rows and hides neutral, matching calibrationKeys'
        // six-key list.
        CalibActivity other = open("smart_1");
        assertEquals(View.GONE, other.findViewById(R.id.tr_throttle_neutral).getVisibility());
        assertEquals(View.VISIBLE, other.findViewById(R.id.tr_throttle_min_output).getVisibility());
    }

    @Test
    public void pollingShowsTheControllerReadings() throws InterruptedException {
        ControllerStandIn controller = new ControllerStandIn("smart_1");
        // Two polls show min and max tracking the extremes seen: throttle min 1.50 and max 4.00.
        // Percent uses the controller's default 0 to 5000 mV, so 4000*100/5000 gives 80 and 2000
        // gives 40.
        readings(controller, 1.5, 0.5);
        CalibActivity activity = open("smart_1");
        poll(controller);
        readings(controller, 4.0, 2.0);
        poll(controller);
        assertEquals("4.00 V", text(activity, R.id.tv_current_throttle_voltage));
        assertEquals("80 %", text(activity, R.id.tv_current_throttle_percent));
        assertEquals("1.50 V", text(activity, R.id.tv_current_throttle_min));
        assertEquals("4.00 V", text(activity, R.id.tv_current_throttle_max));
        assertEquals("2.00 V", text(activity, R.id.tv_current_throttle_output));
        assertEquals("2.00 V", text(activity, R.id.tv_current_brake_voltage));
        assertEquals("40 %", text(activity, R.id.tv_current_brake_percent));
        assertEquals("0.50 V", text(activity, R.id.tv_current_brake_min));
        assertEquals("2.00 V", text(activity, R.id.tv_current_brake_max));
    }

    @Test
    public void autoFillsFieldsFromTheRecordedReadings() throws InterruptedException {
        ControllerStandIn controller = new ControllerStandIn("vescb_6");
        // Throttle readings of 3.5, 1.1 and 2.0 make auto-fill give min 1.10, max 3.50 and neutral
        // 2.00, the latest reading. Brake readings of 0.8, 4.2 and 1.0 give min 0.80 and max 4.20.
        readings(controller, 3.5, 0.8);
        CalibActivity activity = open("vescb_6");
        poll(controller);
        readings(controller, 1.1, 4.2);
        poll(controller);
        readings(controller, 2.0, 1.0);
        poll(controller);
        press(activity, R.id.et_new_throttle_min, AUTO);
        press(activity, R.id.et_new_throttle_max, AUTO);
        press(activity, R.id.et_new_throttle_neutral, AUTO);
        press(activity, R.id.et_new_brake_min, AUTO);
        press(activity, R.id.et_new_brake_max, AUTO);
        assertEquals("1.10", text(activity, R.id.et_new_throttle_min));
        assertEquals("3.50", text(activity, R.id.et_new_throttle_max));
        assertEquals("2.00", text(activity, R.id.et_new_throttle_neutral));
        assertEquals("0.80", text(activity, R.id.et_new_brake_min));
        assertEquals("4.20", text(activity, R.id.et_new_brake_max));
    }

    @Test
    public void saveStoresMillivoltsAndSendsThemToTheController() {
        ControllerStandIn controller = new ControllerStandIn("smart_1");
        CalibActivity activity = open("smart_1");
        // "4.2019" must be stored as 4201, so the screen drops the fraction of a millivolt rather
        // than rounding to 4202.
        press(activity, R.id.et_new_throttle_max_output, SAVE, "4.2019");
        assertEquals("Value saved", ShadowToast.getTextOfLatestToast());
        assertEquals(4201, settings.getInt("Throttle_output_max_voltage", 0));
        // The controller learns the value only from a settings frame, and "smart_1"'s key list
        // includes Throttle_output_max_voltage.
        assertEquals(4201, (int) controller.calibration.get("Throttle_output_max_voltage"));
    }

    @Test
    public void leavingByBackOrUpGivesResultOkAndStopsUpdatesAndRequests() throws InterruptedException {
        ControllerStandIn controller = new ControllerStandIn("smart_1");
        readings(controller, 1.0, 1.0);
        CalibActivity byBack = open("smart_1");
        poll(controller);
        // The screen is left three ways: by Back, by the Up item (android.R.id.home) and by a full
        // lifecycle destroy.
        byBack.onBackPressed();
        CalibActivity byUp = open("smart_1");
        shadowOf(byUp).clickMenuItem(android.R.id.home);
        CalibActivity destroyed = Robolectric.buildActivity(CalibActivity.class, byUp.getIntent()).setup().destroy().get();
        // Only byBack and byUp are in opened; destroyed was built directly, so the loop does not
        // check it.
        for (CalibActivity activity : opened) {
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertTrue(activity.isFinishing());
        }
        int answered = controller.answered;
        // No answers during 1.5 s of real time show that no closed screen still polls.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertEquals(answered, controller.answered);
        controller.throttleInput = 3.0;
        // The context is ignored once the singleton exists, so this reaches the same connected
        // handler.
        BluetoothHandler.getInstance(byBack).readAdcDac();
        ShadowLooper.idleMainLooper();
        // byBack keeps its one reading (1.00 V) instead of the new 3.0 V, and the other two stay
        // blank, so none of them still receives broadcasts.
        assertEquals("1.00 V", text(byBack, R.id.tv_current_throttle_voltage));
        assertEquals("", text(byUp, R.id.tv_current_throttle_voltage));
        assertEquals("", text(destroyed, R.id.tv_current_throttle_voltage));
    }

    @Test
    public void saveRefusesMaxNotAboveMinWarnsWhenLowAndRejectsInvalidText() {
        CalibActivity activity = open("smart_1");
        ((TextView) activity.findViewById(R.id.et_new_brake_min)).setText("2.00");
        // A max equal to the min is refused, and nothing is stored.
        press(activity, R.id.et_new_brake_max, SAVE, "2.00");
        assertEquals("Max cannot be inferior or equal to Min", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.contains("Ebrake_input_max_voltage"));
        // A 1.5 V throttle max is saved as 1500 but draws the low warning.
        press(activity, R.id.et_new_throttle_max, SAVE, "1.5");
        assertEquals("Value saved ... but it seems VERY low", ShadowToast.getTextOfLatestToast());
        assertEquals(1500, settings.getInt("Throttle_input_max_voltage", 0));
        press(activity, R.id.et_new_throttle_neutral, SAVE, "");
        assertEquals("Invalid value", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.contains("Throttle_boosted_input_rest_voltage"));
    }

    @Test
    public void withoutAControllerSavesStayLocalAndBroadcastsAreDropped() {
        // No controller exists in this test, so the handler never connects. A save still lands in
        // preferences, and write() drops the frame.
        CalibActivity activity = open("smart_1");
        press(activity, R.id.et_new_throttle_min, SAVE, "0.9");
        assertEquals("Value saved", ShadowToast.getTextOfLatestToast());
        assertEquals(900, settings.getInt("Throttle_input_min_voltage", 0));
        // The test sends this answer itself, and the screen is expected to leave it unshown.
        Intent broadcast = new Intent("ble_data.adc_dac")
                .putExtra("ble_data.adc_dac.extra", new AdcDacStatus(new byte[] {1, 0, 8, 0, 4, 0, 2, 50, 25}));
        activity.sendBroadcast(broadcast);
        ShadowLooper.idleMainLooper();
        assertEquals("", text(activity, R.id.tv_current_throttle_voltage));
    }

    @Test
    public void settingsFrameHoldsTheValuesThatEachFirmwareTypeUses() {
        // Each key gets a distinct value, so the decoded frame shows both which keys were sent and
        // in what order.
        settings.edit().putInt("Throttle_input_min_voltage", 1000).putInt("Throttle_input_max_voltage", 4000)
                .putInt("Throttle_boosted_input_rest_voltage", 1500).putInt("Throttle_output_min_voltage", 800)
                .putInt("Throttle_output_max_voltage", 4200).putInt("Ebrake_input_min_voltage", 900)
                .putInt("Ebrake_input_max_voltage", 3600).commit();
        ControllerStandIn controller = new ControllerStandIn("vescb_6");
        BluetoothHandler handler = BluetoothHandler.getInstance(RuntimeEnvironment.getApplication());
        handler.saveSettingsToSmart("vescb_6");
        assertFrame(new int[] {1000, 4000, 1500, 900, 3600}, handler);
        // The controller reads its firmwareType on every frame, so changing it before each save
        // makes it parse with the same key list as the handler.
        controller.firmwareType = "vesc_5";
        handler.saveSettingsToSmart("vesc_5");
        assertFrame(new int[] {1000, 4000, 900, 3600}, handler);
        controller.firmwareType = "smart_1";
        handler.saveSettingsToSmart("smart_1");
        assertFrame(new int[] {1000, 4000, 800, 4200, 900, 3600}, handler);
    }

    private static void assertFrame(int[] millivolts, BluetoothHandler handler) {
        // This needs the controller's connection to have completed, or getConnectedPeripheral is
        // null; the shadow records the last bytes written.
        byte[] frame = shadowOf(handler.getConnectedPeripheral()).getLatestWrittenBytes();
        assertEquals(2, frame[0]);
        int[] values = new int[(frame.length - 1) / 2];
        for (int i = 0; i < values.length; i++) {
            // Two little-endian bytes are rebuilt as an unsigned value: 0x68, 0x10 gives 0x68 |
            // 0x10 << 8 = 4200.
            values[i] = (frame[1 + 2 * i] & 0xFF) | (frame[2 + 2 * i] & 0xFF) << 8;
        }
        assertArrayEquals(millivolts, values);
    }
}
