package org.elvivio.smartcntrl.bledatas;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The controller's ADC/DAC answer: [0x01, throttle input, throttle output, brake input (unsigned
 * 16-bit little-endian millivolts), throttle percent, brake percent (one byte each)].
 */
public class AdcDacStatus implements Serializable {

    public double throttleInputVoltage;
    public double throttleOutputVoltage;
    public double brakeInputVoltage;
    public int throttlePercent;
    public int brakePercent;

    public AdcDacStatus(byte[] frame) {
        ByteBuffer buffer = ByteBuffer.wrap(frame, 1, frame.length - 1).order(ByteOrder.LITTLE_ENDIAN);
        throttleInputVoltage = (buffer.getShort() & 0xFFFF) / 1000.0;
        throttleOutputVoltage = (buffer.getShort() & 0xFFFF) / 1000.0;
        brakeInputVoltage = (buffer.getShort() & 0xFFFF) / 1000.0;
        throttlePercent = buffer.get() & 0xFF;
        brakePercent = buffer.get() & 0xFF;
    }
}
