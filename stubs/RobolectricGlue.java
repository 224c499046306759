/*
 * Robolectric glue (host stand-in, test scope; not a real Bluetooth or USB stack): it pairs a
 * Bluetooth device and attaches the printer stand-in to the one socket ShadowBluetoothDevice hands
 * out, and it attaches a USB printer to ShadowUsbManager whose transfers the printer stand-in
 * answers, since Robolectric's own UsbDeviceConnection writes every transfer to one pipe.
 */
package stubs;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public final class RobolectricGlue {
    /** The printer that answers the USB transfers. */
    static PrinterStandIn usbPrinter;

    private RobolectricGlue() {
    }

    /** Pairs a device with the default adapter; printer answers what is written to its socket. */
    public static BluetoothSocket pairBluetoothPrinter(String name, String address, PrinterStandIn printer) throws IOException {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));

        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
        InputStream written = shadowSocket.getOutputStreamSink();
        OutputStream answers = shadowSocket.getInputStreamFeeder();
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                int length;
                while ((length = written.read(buffer)) > 0) {
                    answers.write(printer.receive(buffer, 0, length));
                    answers.flush();
                }
            } catch (IOException e) {
                // the test that used the socket has ended
            }
        });
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    /** Attaches a USB printer (interface 0 with a bulk IN and a bulk OUT endpoint), with permission. */
    public static UsbDevice attachUsbPrinter(String serial, PrinterStandIn printer) {
        usbPrinter = printer;
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 0);
        configuration.setInterfaces(new Parcelable[]{usbInterface});

        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0519, 0x0001, 7, 1, 2,
                "StandIn", printer.model, "1.0", new UsbConfiguration[]{configuration}, serial,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** OUT transfers feed the printer; IN transfers return what it has to send, 0 bytes when nothing. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowPrinterConnection extends ShadowUsbDeviceConnection {
        /** Set by a test to refuse the interface, as when another driver holds it. */
        public static volatile boolean claimRefused;

        private final ByteArrayOutputStream toHost = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            return !claimRefused && super.claimInterface(usbInterface, force);
        }

        /** While claims are refused, a release answers false, not Robolectric's NullPointerException. */
        @Implementation
        @Override
        protected boolean releaseInterface(UsbInterface usbInterface) {
            return !claimRefused && super.releaseInterface(usbInterface);
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            byte[] bytes;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                bytes = usbPrinter.receive(buffer, 0, length);
                toHost.write(bytes, 0, bytes.length);
                return length;
            }
            if (toHost.size() == 0) {
                bytes = usbPrinter.idle();
                toHost.write(bytes, 0, bytes.length);
            }
            bytes = toHost.toByteArray();
            int count = Math.min(length, bytes.length);
            System.arraycopy(bytes, 0, buffer, 0, count);
            toHost.reset();
            toHost.write(bytes, count, bytes.length - count);
            return count;
        }
    }
}
