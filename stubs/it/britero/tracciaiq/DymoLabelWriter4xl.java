/*
 * Stand-in for the DYMO LabelWriter 4XL on USB, a device: a UsbDevice 0922:001F with one
 * printer-class interface holding a bulk IN and a bulk OUT endpoint, plugged into Robolectric's
 * UsbManager. Manager answers requestPermission as a user tapping Allow. Connection reads the ESC
 * stream sent to the printer: ESC A queues the status byte for the next IN read, and a job ended
 * by ESC E counts as one printed label whose raster rows are kept.
 */
package it.britero.tracciaiq;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

public final class DymoLabelWriter4xl {
    private static final int ESC = 27;
    /** Status byte answered to ESC A: 0x03 is ready, 0x23 is paper out. */
    public static volatile int status;
    /** Raster rows of each printed label, one list per job ended by ESC E. */
    public static final List<List<byte[]>> labels = new ArrayList<>();
    /** OUT bytes of a command cut between two transfers. */
    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private static List<byte[]> rows = new ArrayList<>();
    private static int rowBytes;
    private static int reply = -1;

    /**
     * Plugs in a ready printer, with or without permission, in place of any earlier device and
     * labels: custom shadows are not reset between tests.
     */
    public static synchronized UsbDevice plugIn(boolean permission) {
        ShadowUsbManager.reset();
        status = 0x03;
        labels.clear();
        received.reset();
        rows = new ArrayList<>();
        rowBytes = 0;
        reply = -1;
        UsbInterface printer = new UsbInterface(0, 0, "Printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0xC0, 1);
        configuration.setInterfaces(new Parcelable[] {printer});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0922, 0x001F, 0, 0, 0,
                "DYMO", "LabelWriter 4XL", "1.00", new UsbConfiguration[] {configuration}, "01",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "01"; }
                });
        UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        ((ShadowUsbManager) Shadow.extract(manager)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    private static synchronized int read(byte[] buffer, int offset) {
        if (reply < 0) return 0;
        buffer[offset] = (byte) reply;
        reply = -1;
        // Robolectric's clock stands still through Thread.sleep, so each answer moves it on by the
        // app's 150 ms poll interval and a printer that stays not ready times out.
        ShadowSystemClock.advanceBy(Duration.ofMillis(150));
        return 1;
    }

    private static synchronized int write(byte[] data, int offset, int length) {
        received.write(data, offset, length);
        byte[] b = received.toByteArray();
        int i = 0;
        while (i < b.length) {
            // A raster row is 0x16 and the width given by ESC D; ESC ESC is a synchronizing no-op.
            int size = b[i] == 0x16 ? 1 + rowBytes
                    : i + 1 == b.length ? 0
                    : b[i + 1] == 'Q' || b[i + 1] == 'L' ? 4
                    : b[i + 1] == 'B' || b[i + 1] == 'D' ? 3
                    : b[i + 1] == ESC ? 1 : 2;
            if (size == 0 || i + size > b.length) break;
            if (b[i] == 0x16) rows.add(Arrays.copyOfRange(b, i + 1, i + size));
            else if (b[i + 1] == 'A') reply = status;
            else if (b[i + 1] == 'D') rowBytes = b[i + 2] & 0xFF;
            else if (b[i + 1] == 'E') {
                labels.add(rows);
                rows = new ArrayList<>();
            }
            i += size;
        }
        received.reset();
        received.write(b, i, b.length - i);
        return length;
    }

    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        /** Grants the permission and sends the intent with the extras the system adds. */
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent answer) {
            grantPermission(device);
            try {
                answer.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                        .putExtra(UsbManager.EXTRA_DEVICE, device)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        /** An IN read with no status pending returns at once with nothing. */
        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            return endpoint.getDirection() == UsbConstants.USB_DIR_IN
                    ? read(buffer, offset) : write(buffer, offset, length);
        }
    }
}
