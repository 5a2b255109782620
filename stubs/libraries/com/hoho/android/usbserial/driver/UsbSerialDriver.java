// Stand-in for usb-serial-for-android: UsbSerialDriver, one USB device with its single serial port.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

public class UsbSerialDriver {
    private final UsbDevice device;
    private final UsbSerialPort port;

    UsbSerialDriver(UsbDevice device) {
        this.device = device;
        port = new UsbSerialPort(device);
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }
}
