/*
 * Talks to paired Bluetooth printers in the StarLine dialect over an RFCOMM socket, and lends its
 * static helpers to EscPosPort. connect finds the paired device, opens the socket and publishes it
 * in connectingSocket while it connects. write flushes every chunk, and read never blocks, so
 * readAnswer polls it every 10 ms and gathers bytes until a caller's predicate accepts them. The
 * status, checked-block and firmware calls each send a request through writePort and then wait
 * through readAnswer or a 500 ms status poll, so every reply is read on the calling thread.
 */
package com.starmicronics.stario;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Bluetooth port for StarLine printers, over an RFCOMM socket to a paired device. Status, checked
 * block and firmware follow UsbPort's StarLine dialect.
 */
class BluetoothPort extends StarIOPort {
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord for every connection.
     */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Floor applied with Math.max to the firmware query and to both checked-block waits, so a
     * smaller timeout given to getPort or setEndCheckedBlockTimeoutMillis still waits at least 10
     * s there.
     */
    private static final int DEFAULT_TIMEOUT_MILLIS = 10000;
    /**
     * Fixed wait for one status reply, independent of the timeout given to the constructor.
     */
    private static final int STATUS_TIMEOUT_MILLIS = 3000;

    /**
     * The socket whose connect is in progress, so that EscPosPort.InterruptOpen can end it.
     */
    static volatile BluetoothSocket connectingSocket;

    private BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Timeout given at construction; it also sets the starting values of the two fields below, and
     * only the two setters change those.
     */
    private int timeoutMillis;
    private int endCheckedBlockTimeoutMillis;
    /**
     * Limit for waiting while paper is still present in beginCheckedBlock, measured from the start
     * of that wait and not floored at DEFAULT_TIMEOUT_MILLIS.
     */
    private int holdPrintTimeoutMillis;

    /**
     * Upper-cases in Locale.US so that "bt:" matches as well as "BT:" whatever the default
     * locale's case rules are.
     */
    static boolean isBluetoothPortName(String portName) {
        return portName.toUpperCase(Locale.US).startsWith("BT:");
    }

    /**
     * Lists every paired device of the default adapter as "BT:<name>".
     */
    public static ArrayList<PortInfo> searchPrinter(String portName) throws StarIOPortException {
        // The portName argument is not consulted; the device name fills both the port name and the
        // model name, and the USB serial number is empty.
        ArrayList<PortInfo> portList = new ArrayList<PortInfo>();
        for (BluetoothDevice device : bondedDevices()) {
            portList.add(new PortInfo("BT:" + device.getName(), device.getAddress(), device.getName(), ""));
        }
        return portList;
    }

    private static Set<BluetoothDevice> bondedDevices() throws StarIOPortException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on a device without Bluetooth, which becomes a
        // StarIOPortException here and so in both searchPrinter and connect.
        if (adapter == null) {
            throw new StarIOPortException("Bluetooth is not available");
        }
        return adapter.getBondedDevices();
    }

    /**
     * Connects to the paired device whose name or address follows "BT:".
     */
    static BluetoothSocket connect(String portName) throws StarIOPortException {
        // Drops the three-character prefix, so "BT:00:11:62:0A:0B:0C" targets that address; a name
        // must match exactly while an address ignores case.
        String target = portName.substring(3);
        for (BluetoothDevice device : bondedDevices()) {
            if (target.equals(device.getName()) || target.equalsIgnoreCase(device.getAddress())) {
                // The first matching device is the only one tried: a failed connect throws instead
                // of moving on to another match.
                try {
                    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                    // Published before connect blocks so that InterruptOpen on another thread can
                    // close this socket, which makes connect throw; the finally clears it on
                    // success and failure alike.
                    connectingSocket = socket;
                    socket.connect();
                    return socket;
                } catch (IOException e) {
                    throw new StarIOPortException("Failed to open port: " + e.getMessage());
                } finally {
                    connectingSocket = null;
                }
            }
        }
        // Reached when no bonded device matches, including when none are paired.
        throw new StarIOPortException("Cannot find printer");
    }

    static void write(OutputStream outputStream, byte[] buffer, int offset, int size) throws StarIOPortException {
        try {
            outputStream.write(buffer, offset, size);
            // Flushing each write pushes a request out before the caller starts polling for its
            // reply.
            outputStream.flush();
        } catch (IOException e) {
            throw new StarIOPortException("Failed to write");
        }
    }

    /**
     * Returns only what has already arrived, 0 when nothing has.
     */
    static int read(InputStream inputStream, byte[] buffer, int offset, int size) throws StarIOPortException {
        try {
            // available keeps this call from blocking, which the polling loops rely on to check
            // their timeouts; asking for at most available bytes keeps read from waiting either.
            int available = inputStream.available();
            if (available == 0) {
                return 0;
            }
            return inputStream.read(buffer, offset, Math.min(size, available));
        } catch (IOException e) {
            throw new StarIOPortException("Failed to read");
        }
    }

    /**
     * Collects what the port reads until answered accepts it, or throws after timeoutMillis.
     */
    static byte[] readAnswer(StarIOPort port, int timeoutMillis, Predicate<byte[]> answered) throws StarIOPortException {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        long startTime = System.currentTimeMillis();

        while (true) {
            // Bytes from every pass stay in received, so a reply split over several reads is
            // tested as a whole; a pass that reads nothing still tests what has gathered so far.
            received.write(buffer, 0, port.readPort(buffer, 0, buffer.length));
            byte[] data = received.toByteArray();
            // The predicate is tested before the timeout, so an answer that is complete at the
            // deadline is still returned.
            if (answered.test(data)) {
                return data;
            }
            // With the 3000 ms status timeout and 10 ms sleeps, this gives up after roughly 300
            // polls.
            if (System.currentTimeMillis() - startTime > timeoutMillis) {
                throw new StarIOPortException("There was no response of the printer within the timeout period.");
            }
            sleepMillis(10);
        }
    }

    static void sleepMillis(long millis) {
        try {
            // An interrupt only cuts this one sleep short; the calling loop goes on until its
            // answer or its timeout.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // keep polling
        }
    }

    /**
     * Sends the model and version query and returns the text between its markers.
     */
    static byte[] queryFirmware(StarIOPort port, int timeoutMillis) throws StarIOPortException {
        final byte[] startCode = {0x1b, 0x23, 0x2a, 0x2c};
        final byte[] endCode = {0x0a, 0x00};
        byte[] query = {0x1b, 0x23, 0x2a, 0x0a, 0x00};
        port.writePort(query, 0, query.length);

        // The reply counts as complete only once both markers are present, and extracting again
        // from the returned answer yields the bytes between them; the wait lasts at least
        // DEFAULT_TIMEOUT_MILLIS.
        byte[] answer = readAnswer(port, Math.max(timeoutMillis, DEFAULT_TIMEOUT_MILLIS),
                data -> PrinterUtils.extractBetween(data, startCode, endCode) != null);
        return PrinterUtils.extractBetween(answer, startCode, endCode);
    }

    /**
     * portSettings is not read here. The three timeouts are set before connecting, and a failed
     * connect throws out of the constructor, so no port object results.
     */
    BluetoothPort(String portName, String portSettings, int timeoutMillis) throws StarIOPortException {
        this.timeoutMillis = timeoutMillis;
        this.endCheckedBlockTimeoutMillis = timeoutMillis;
        this.holdPrintTimeoutMillis = timeoutMillis;
        this.socket = connect(portName);

        try {
            this.inputStream = socket.getInputStream();
            this.outputStream = socket.getOutputStream();
        } catch (IOException e) {
            throw new StarIOPortException("Failed to open port");
        }
    }

    @Override
    public void writePort(byte[] buffer, int offset, int size) throws StarIOPortException {
        write(outputStream, buffer, offset, size);
    }

    @Override
    public int readPort(byte[] buffer, int offset, int size) throws StarIOPortException {
        return read(inputStream, buffer, offset, size);
    }

    @Override
    protected void closePort() throws StarIOPortException {
        try {
            socket.close();
        } catch (IOException e) {
            throw new StarIOPortException("Failed to close port");
        }
    }

    /**
     * Requests one automatic status and parses it; its length comes from its first byte, and a set
     * top bit in its second byte adds the two length bytes of an empty extension.
     */
    @Override
    public StarPrinterStatus retreiveStatus() throws StarIOPortException {
        byte[] request = {0x1b, 0x1e, 0x61, 0x02};
        writePort(request, 0, request.length);

        // Waits for at least two bytes, then for the length named by the first byte plus two when
        // the second byte's top bit is set; for instance a first byte worth 9 with that bit set
        // waits for 11 bytes, of which only the first 9 are copied into raw below.
        byte[] answer = readAnswer(this, STATUS_TIMEOUT_MILLIS, data -> (data.length > 1)
                && (data.length >= PrinterUtils.toBitCode(data[0]) + (((data[1] & 0x80) != 0) ? 2 : 0)));

        StarPrinterStatus status = new StarPrinterStatus();
        status.rawLength = PrinterUtils.toBitCode(answer[0]);
        // A length of 0 means the first byte is not a status header this code accepts; the
        // predicate was then met by any two bytes, so the reply is rejected here instead of being
        // parsed.
        if (status.rawLength == 0) {
            throw new StarIOPortException(String.format("Failed to get status. The first byte of the status(0x%02x) was an unexpected value.", answer[0]));
        }
        // Only rawLength bytes are kept; anything read past them, such as the two extension bytes,
        // is dropped.
        System.arraycopy(answer, 0, status.raw, 0, status.rawLength);
        PrinterUtils.parseFullStatus(status);
        return status;
    }

    @Override
    public StarPrinterStatus beginCheckedBlock() throws StarIOPortException {
        // The first status gates the block: an offline printer, or one whose status reports no ETB
        // support, is refused before any command is sent.
        StarPrinterStatus result = retreiveStatus();
        if (result.offline) {
            throw new StarIOPortException("Printer is offline");
        }
        if (!result.etbAvailable) {
            throw new StarIOPortException("Checked block is not available for this printer");
        }

        // clear the error and the paper end, clear the ETB counter, then count one ETB
        byte[] command = {0x1b, 0x2a, 0x72, 0x42, 0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00, 0x1b, 0x1e, 0x45, 0x00, 0x17};
        writePort(command, 0, command.length);

        int timeout = Math.max(timeoutMillis, DEFAULT_TIMEOUT_MILLIS);
        long startTime = System.currentTimeMillis();

        // Polls every 500 ms until the counter shows the one ETB just counted and no paper waits
        // at the exit; going offline at any point throws.
        while (true) {
            result = retreiveStatus();
            if (result.offline) {
                throw new StarIOPortException("Printer is offline");
            }
            if (result.etbCounter == 1 && !result.paperPresent) {
                break;
            }

            long elapsed = System.currentTimeMillis() - startTime;
            // While paper is present only holdPrintTimeoutMillis applies, measured from the start
            // of the loop, so a 300 ms hold limit throws after a poll or two although the general
            // timeout is at least 10 s; error code -3 marks this case.
            if (result.paperPresent) {
                if (elapsed > holdPrintTimeoutMillis) {
                    throw new StarIOPortException("Paper was not removed.", -3);
                }
            } else if (elapsed > timeout) {
                throw new StarIOPortException("There was no response of the printer within the timeout period.");
            }
            sleepMillis(500);
        }

        // Sent only once the counter has reached 1; the status returned is the last one polled.
        byte[] enable = {0x1b, 0x1d, 0x03, 0x03, 0x00, 0x00};
        writePort(enable, 0, enable.length);
        return result;
    }

    /**
     * Offline is returned as a status, not thrown, as on USB.
     */
    @Override
    public StarPrinterStatus endCheckedBlock() throws StarIOPortException {
        // Counts a second ETB after the data written since beginCheckedBlock, which is why the
        // loop below waits for the counter to read 2.
        byte[] command = {0x17, 0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00};
        writePort(command, 0, command.length);

        // Floored at DEFAULT_TIMEOUT_MILLIS, so setEndCheckedBlockTimeoutMillis can lengthen this
        // wait but not shorten it below 10 s.
        int timeout = Math.max(endCheckedBlockTimeoutMillis, DEFAULT_TIMEOUT_MILLIS);
        long startTime = System.currentTimeMillis();

        while (true) {
            StarPrinterStatus result = retreiveStatus();
            if (result.offline || result.etbCounter == 2) {
                return result;
            }
            if (System.currentTimeMillis() - startTime > timeout) {
                throw new StarIOPortException("There was no response of the printer within the timeout period.");
            }
            sleepMillis(500);
        }
    }

    @Override
    public Map<String, String> getFirmwareInformation() throws StarIOPortException {
        // Checked first so an offline printer fails at once instead of waiting out the firmware
        // query's timeout of at least 10 s.
        if (retreiveStatus().offline) {
            throw new StarIOPortException("printer is offline.");
        }

        // The parsed map is keyed by SettingKey names; only model name and firmware version are
        // copied out under the public keys, and a key missing from the reply yields a null value.
        Map<String, String> info = PrinterUtils.parseModelInfoBytes(queryFirmware(this, timeoutMillis));
        Map<String, String> result = new HashMap<String, String>();
        result.put(PrinterUtils.MODEL_NAME_KEY, info.get(PrinterUtils.SettingKey.MODEL_NAME.toString()));
        result.put(PrinterUtils.FIRMWARE_VERSION_KEY, info.get(PrinterUtils.SettingKey.FW_VERSION.toString()));
        return result;
    }

    @Override
    public Map<String, Boolean> getDipSwitchInformation() throws StarIOPortException {
        // Always throws for this port type.
        throw new StarIOPortException("This model is not supported this method.");
    }

    @Override
    public void setEndCheckedBlockTimeoutMillis(int timeoutMillis) {
        // Read at the next endCheckedBlock, where it is still floored at DEFAULT_TIMEOUT_MILLIS.
        this.endCheckedBlockTimeoutMillis = timeoutMillis;
    }

    @Override
    public void setHoldPrintTimeoutMillis(int timeoutMillis) {
        // Read at the next beginCheckedBlock and used as given, with no floor.
        this.holdPrintTimeoutMillis = timeoutMillis;
    }
}
