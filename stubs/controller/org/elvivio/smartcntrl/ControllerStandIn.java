/*
 * Simulates the controller over Robolectric's Bluetooth shadows: the constructor adds a scan
 * result that advertises service UUID 0xFFE0 and hooks connection, and accept then builds the GATT
 * service and wraps the app's callback, so that after each characteristic write the written frame
 * goes through receive. A settings frame only updates calibration and gets no reply; any other
 * command increments answered and comes back as a notification that echoes the command byte with
 * the set readings and percents clamped to 0..100.
 */
package org.elvivio.smartcntrl;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the smart controller, a device, for tests: its radio is Robolectric's Bluetooth
 * shadows. It advertises BluetoothHandler's service, accepts the connection, answers each ADC/DAC
 * request with the readings its caller sets and takes each settings frame as its calibration.
 */
public class ControllerStandIn {

    private static final String ADDRESS = "00:11:22:33:44:55";

    public String firmwareType;
    public double throttleInput;
    public double throttleOutput;
    public double brakeInput;
    /** Calibration in millivolts, by settings key; 0 to 5 V until settings arrive. */
    public final Map<String, Integer> calibration = new HashMap<>();
    public int answered;

    public ControllerStandIn(String firmwareType) {
        this.firmwareType = firmwareType;
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        // Advertising data: flags, then the complete list of 16-bit service UUIDs (0xFFE0).
        ScanRecord advertisement = ScanRecord.parseFromBytes(new byte[] {2, 0x01, 0x06, 3, 0x03, (byte) 0xE0, (byte) 0xFF});
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, advertisement, -50, 0));
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    private void accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(BluetoothHandler.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(BluetoothHandler.DATA_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        data.addDescriptor(new BluetoothGattDescriptor(BluetoothHandler.NOTIFICATION_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        ShadowBluetoothGatt radio = shadowOf(gatt);
        radio.addDiscoverableService(service);
        radio.allowCharacteristicNotification(data);
        BluetoothGattCallback app = radio.getGattCallback();
        radio.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(gatt, characteristic, status);
                byte[] answer = receive(characteristic.getValue());
                if (answer != null) {
                    characteristic.setValue(answer);
                    app.onCharacteristicChanged(gatt, characteristic, answer);
                }
            }
        });
        radio.notifyConnection(ADDRESS);
    }

    /** Takes a frame that the app wrote; gives the notification to send back, or null. */
    private byte[] receive(byte[] frame) {
        ByteBuffer in = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        byte command = in.get();
        if (command == BluetoothHandler.SETTINGS) {
            for (String key : BluetoothHandler.calibrationKeys(firmwareType)) {
                calibration.put(key, in.getShort() & 0xFFFF);
            }
            return null;
        }
        answered++;
        return ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).put(command)
                .putShort(millivolts(throttleInput)).putShort(millivolts(throttleOutput)).putShort(millivolts(brakeInput))
                .put(percent(throttleInput, "Throttle_input_min_voltage", "Throttle_input_max_voltage"))
                .put(percent(brakeInput, "Ebrake_input_min_voltage", "Ebrake_input_max_voltage"))
                .array();
    }

    private static short millivolts(double volts) {
        return (short) Math.round(volts * 1000);
    }

    private byte percent(double volts, String minKey, String maxKey) {
        int min = calibration.getOrDefault(minKey, 0);
        int max = calibration.getOrDefault(maxKey, 5000);
        return (byte) Math.max(0, Math.min(100, (millivolts(volts) - min) * 100 / (max - min)));
    }
}
