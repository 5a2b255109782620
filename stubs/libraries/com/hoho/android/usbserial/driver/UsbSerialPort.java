// Stand-in for usb-serial-for-android: UsbSerialPort, a CDC ACM port. It reads from the device's
// first bulk IN endpoint through a UsbRequest and sets the line with SET_LINE_CODING. The stop-bit
// and parity constants are the CDC line-coding codes.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

public class UsbSerialPort {
    /**
     * STOPBITS_1 is 0 here and is sent as is, while the library gives it 1 and maps it to the
     * line-coding code in setParameters.
     */
    public static final int STOPBITS_1 = 0;
    public static final int PARITY_EVEN = 2;
    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbEndpoint readEndpoint;
    private UsbRequest readRequest;

    UsbSerialPort(UsbDevice device) {
        this.device = device;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        for (int i = 0; i < device.getInterfaceCount() && readEndpoint == null; i++) {
            UsbInterface intf = device.getInterface(i);
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    // Only the interface holding the first bulk IN endpoint is claimed, whereas
                    // the library's CDC ACM port claims both the control and the data interface.
                    connection.claimInterface(intf, true);
                    readEndpoint = ep;
                    break;
                }
            }
        }
        if (readEndpoint == null) {
            throw new IOException("No bulk IN endpoint");
        }
        this.connection = connection;
        readRequest = new UsbRequest();
        readRequest.initialize(connection, readEndpoint);
    }

    public void close() throws IOException {
        if (connection == null) {
            throw new IOException("Already closed");
        }
        readRequest.close();
        connection.close();
        connection = null;
        readEndpoint = null;
    }

    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) stopBits, (byte) parity, (byte) dataBits};
        // class request to the interface (0x21), SET_LINE_CODING (0x20), control interface 0
        if (connection.controlTransfer(0x21, 0x20, 0, 0, lineCoding, lineCoding.length, 5000) < 0) {
            throw new IOException("SET_LINE_CODING failed");
        }
    }

    // Returns the number of bytes read, 0 when nothing came within the timeout.
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(dest);
        if (!readRequest.queue(buffer)) {
            throw new IOException("Read request failed");
        }
        try {
            connection.requestWait(timeoutMillis);
        } catch (TimeoutException e) {
            readRequest.cancel();
            return 0;
        }
        return buffer.position();
    }
}
