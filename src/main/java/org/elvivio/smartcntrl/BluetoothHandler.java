/*
 * Keeps one link to the controller, which is created by the first getInstance call and then
 * shared. Building the handler starts a scan filtered on SERVICE_UUID, and the first result stops
 * the scan and connects. The GATT callback then discovers services and turns on notifications, and
 * only when the descriptor write succeeds does it publish the connection in connectedPeripheral,
 * which write() needs. A disconnect clears the connection and scans again. Notifications whose
 * first byte is ADC_DAC are parsed into AdcDacStatus and broadcast.
 */
package org.elvivio.smartcntrl;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.ParcelUuid;

import com.hotmail.or_dvir.easysettings.pojos.EasySettings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.UUID;

import org.elvivio.smartcntrl.bledatas.AdcDacStatus;

/**
 * Bluetooth LE link to the smart controller: one service with one characteristic that the app
 * writes requests to and the controller notifies answers on. A frame starts with a command byte;
 * numbers are little-endian, voltages unsigned 16-bit millivolts.
 */
public class BluetoothHandler {

    static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID DATA_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor, which the peripheral
     * reads to learn whether to send notifications.
     */
    static final UUID NOTIFICATION_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The same byte starts the one-byte request and the notification that answers it;
     * onCharacteristicChanged dispatches on it.
     */
    static final byte ADC_DAC = 0x01;
    static final byte SETTINGS = 0x02;

    /**
     * The field is package-visible and assignable, so code in the package can clear it, and the
     * next getInstance then builds a fresh handler that scans again.
     */
    static BluetoothHandler instance;

    private final Context context;
    /**
     * GATT callbacks write this field on binder threads while write() reads it on the caller's
     * thread, so volatile makes a change visible across threads. It is null before notifications
     * are enabled and after a disconnect.
     */
    private volatile BluetoothGatt connectedPeripheral;

    public static synchronized BluetoothHandler getInstance(Context context) {
        if (instance == null) {
            // A process-long singleton keeps the application context, so it never holds on to an
            // Activity that has finished.
            instance = new BluetoothHandler(context.getApplicationContext());
        }
        return instance;
    }

    private BluetoothHandler(Context context) {
        this.context = context;
        // Scanning happens only here and after a disconnect, so a device must be advertising when
        // the handler is first built or after a link drops.
        scan();
    }

    private BluetoothLeScanner scanner() {
        // The adapter is asked every time; getBluetoothLeScanner gives null while Bluetooth is
        // off.
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
    }

    private void scan() {
        BluetoothLeScanner scanner = scanner();
        // When Bluetooth is off no scan starts, and this class retries only after a disconnect.
        if (scanner != null) {
            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_UUID)).build();
            scanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), scanCallback);
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Stopping at the first match makes the first advertising controller the one that gets
            // connected.
            scanner().stopScan(this);
            result.getDevice().connectGatt(context, false, gattCallback);
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The field is cleared before close() so that write() stops using a closed GATT
                // object, and the new scan reconnects when the controller advertises again.
                connectedPeripheral = null;
                gatt.close();
                scan();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattCharacteristic data = gatt.getService(SERVICE_UUID).getCharacteristic(DATA_UUID);
            // Enabling notification here acts only on the Android side; the descriptor write below
            // is what asks the controller to start sending.
            gatt.setCharacteristicNotification(data, true);
            BluetoothGattDescriptor config = data.getDescriptor(NOTIFICATION_CONFIG_UUID);
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(config);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Until this point write() drops frames, so no request goes out before its answer
                // can be received.
                connectedPeripheral = gatt;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] frame = characteristic.getValue();
            // Only ADC/DAC answers are handled; settings frames get no reply, and any other first
            // byte is ignored.
            if (frame[0] == ADC_DAC) {
                // Receivers must match this action and extra key exactly; AdcDacStatus is
                // Serializable, so it can travel as an extra.
                Intent intent = new Intent("ble_data.adc_dac");
                intent.putExtra("ble_data.adc_dac.extra", new AdcDacStatus(frame));
                context.sendBroadcast(intent);
            }
        }
    };

    public BluetoothGatt getConnectedPeripheral() {
        return connectedPeripheral;
    }

    /** Asks for the ADC/DAC readings; the answer is broadcast as "ble_data.adc_dac". */
    public void readAdcDac() {
        write(new byte[] {ADC_DAC});
    }

    /** Sends the calibration values stored in the settings, those that the firmware type uses. */
    public void saveSettingsToSmart(String firmwareType) {
        SharedPreferences settings = EasySettings.retrieveSettingsSharedPrefs(context);
        String[] keys = calibrationKeys(firmwareType);
        // The frame is one command byte plus two bytes per key: "vescb_6" has five keys and gives
        // 11 bytes, while "smart_1" has six and gives 13.
        ByteBuffer frame = ByteBuffer.allocate(1 + 2 * keys.length).order(ByteOrder.LITTLE_ENDIAN).put(SETTINGS);
        for (String key : keys) {
            // A key that is missing is sent as 0. The cast keeps the low 16 bits, so 4201 goes out
            // as 0x69, 0x10 and the receiver reads it back as unsigned.
            frame.putShort((short) settings.getInt(key, 0));
        }
        write(frame.array());
    }

    /** The settings frame's values, in order; "vescb" is tested before "vesc", as CalibActivity does. */
    static String[] calibrationKeys(String firmwareType) {
        // The returned order is the wire order, and ControllerStandIn reads frames with this same
        // list. Any type without "vesc", such as "smart_1", falls to the six-key list with output
        // voltages.
        if (firmwareType.contains("vescb")) {
            return new String[] {"Throttle_input_min_voltage", "Throttle_input_max_voltage",
                    "Throttle_boosted_input_rest_voltage", "Ebrake_input_min_voltage", "Ebrake_input_max_voltage"};
        } else if (firmwareType.contains("vesc")) {
            return new String[] {"Throttle_input_min_voltage", "Throttle_input_max_voltage",
                    "Ebrake_input_min_voltage", "Ebrake_input_max_voltage"};
        }
        return new String[] {"Throttle_input_min_voltage", "Throttle_input_max_voltage",
                "Throttle_output_min_voltage", "Throttle_output_max_voltage",
                "Ebrake_input_min_voltage", "Ebrake_input_max_voltage"};
    }

    private void write(byte[] frame) {
        // The field is read once into a local, so a disconnect on another thread cannot null it
        // between the check and the use.
        BluetoothGatt gatt = connectedPeripheral;
        // With no published connection the frame is dropped without queuing or error.
        if (gatt != null) {
            BluetoothGattCharacteristic data = gatt.getService(SERVICE_UUID).getCharacteristic(DATA_UUID);
            data.setValue(frame);
            gatt.writeCharacteristic(data);
        }
    }
}
