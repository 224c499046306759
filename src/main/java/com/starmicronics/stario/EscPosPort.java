/*
 * Drives portable ESC/POS printers over a Bluetooth socket, and serves WTCPPort, which overrides
 * only openConnection to use TCP instead. Reads, writes and reply polling all go through
 * BluetoothPort's static helpers. A checked block writes counter commands and waits in readAnswer
 * for a reply that PrinterUtils.matchesPatternTwo or matchesPatternOne accepts, in place of the
 * StarLine ETB counter, and status is the single byte the printer returns for
 * PrinterUtils.getStatusRequest.
 */
package com.starmicronics.stario;

import android.bluetooth.BluetoothSocket;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Bluetooth port for portable ESC/POS printers: one-byte status, and a checked block through the
 * print-end counter.
 */
class EscPosPort extends StarIOPort {
    /**
     * Floor for the two checked-block waits.
     */
    private static final int DEFAULT_TIMEOUT_MILLIS = 10000;

    /**
     * Package-private so that WTCPPort's openConnection can fill them; Closeable lets one field
     * hold either a BluetoothSocket or a TCP Socket for closePort.
     */
    Closeable connection;
    InputStream inputStream;
    OutputStream outputStream;
    /**
     * Also the connect timeout in WTCPPort and the wait for each status byte here, with no floor
     * in either.
     */
    int timeoutMillis;
    private int endCheckedBlockTimeoutMillis;
    private int holdPrintTimeoutMillis;

    EscPosPort(String portName, String portSettings, int timeoutMillis) throws StarIOPortException {
        // The timeouts are assigned before openConnection because the constructor calls that
        // overridable method, and WTCPPort's version reads timeoutMillis.
        this.timeoutMillis = timeoutMillis;
        this.endCheckedBlockTimeoutMillis = timeoutMillis;
        this.holdPrintTimeoutMillis = timeoutMillis;

        openConnection(portName);
    }

    void openConnection(String portName) throws StarIOPortException {
        BluetoothSocket socket = BluetoothPort.connect(portName);
        connection = socket;

        try {
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        } catch (IOException e) {
            throw new StarIOPortException("Failed to open port");
        }
    }

    /**
     * Ends a Bluetooth open in progress; that open then throws.
     */
    public static void InterruptOpen() throws StarIOPortException {
        // Reads the volatile field once, so a connect finishing meanwhile cannot turn the checked
        // reference null before close; with no open in progress this does nothing, and WTCPPort's
        // opens never publish a socket here.
        BluetoothSocket socket = BluetoothPort.connectingSocket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                throw new StarIOPortException(e.getMessage());
            }
        }
    }

    @Override
    public void writePort(byte[] buffer, int offset, int size) throws StarIOPortException {
        BluetoothPort.write(outputStream, buffer, offset, size);
    }

    @Override
    public int readPort(byte[] buffer, int offset, int size) throws StarIOPortException {
        return BluetoothPort.read(inputStream, buffer, offset, size);
    }

    @Override
    protected void closePort() throws StarIOPortException {
        try {
            connection.close();
        } catch (IOException e) {
            throw new StarIOPortException("Failed to close port");
        }
    }

    @Override
    public StarPrinterStatus retreiveStatus() throws StarIOPortException {
        byte[] request = PrinterUtils.getStatusRequest();
        writePort(request, 0, request.length);

        StarPrinterStatus status = new StarPrinterStatus();
        // Only the first byte of the reply is kept, and the wait uses timeoutMillis directly
        // rather than BluetoothPort's fixed 3000 ms; parseSimpleStatus derives the flags from that
        // byte.
        status.raw[0] = BluetoothPort.readAnswer(this, timeoutMillis, data -> data.length > 0)[0];
        PrinterUtils.parseSimpleStatus(status);
        return status;
    }

    @Override
    public StarPrinterStatus beginCheckedBlock() throws StarIOPortException {
        StarPrinterStatus status = retreiveStatus();
        // Only offline is checked; unlike BluetoothPort, no ETB support is required.
        if (status.offline) {
            throw new StarIOPortException("Printer is offline");
        }

        // set paper present, clear the print-end counter, then ask for it
        byte[] command = {0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00, 0x1b, 0x1d, 0x03, 0x02, 0x00, 0x00, 0x1b, 0x1d, 0x03, 0x00, 0x00, 0x00};
        writePort(command, 0, command.length);
        // Waits at least DEFAULT_TIMEOUT_MILLIS for a reply that matchesPatternTwo accepts; the
        // reply bytes are not used further.
        BluetoothPort.readAnswer(this, Math.max(timeoutMillis, DEFAULT_TIMEOUT_MILLIS),
                data -> PrinterUtils.matchesPatternTwo(data) == 1);

        byte[] enable = {0x1b, 0x1d, 0x03, 0x03, 0x00, 0x00};
        writePort(enable, 0, enable.length);
        // Returns the status read before the block began, not a fresh one.
        return status;
    }

    @Override
    public StarPrinterStatus endCheckedBlock() throws StarIOPortException {
        // count the end of this block, then ask for the counter
        byte[] command = {0x1b, 0x1d, 0x03, 0x01, 0x00, 0x00, 0x1b, 0x1d, 0x03, 0x00, 0x00, 0x00};
        writePort(command, 0, command.length);
        // The counter reply is only awaited; the returned status comes from a separate status
        // request, so offline is reported rather than thrown.
        BluetoothPort.readAnswer(this, Math.max(endCheckedBlockTimeoutMillis, DEFAULT_TIMEOUT_MILLIS),
                data -> PrinterUtils.matchesPatternOne(data) == 1);

        return retreiveStatus();
    }

    @Override
    public Map<String, String> getFirmwareInformation() throws StarIOPortException {
        if (retreiveStatus().offline) {
            throw new StarIOPortException("printer is offline.");
        }
        // The marker-delimited bytes are decoded with the platform default charset and parsed as
        // text, and the whole parsed map is returned, unlike BluetoothPort, which copies out two
        // keys.
        return PrinterUtils.parseModelInfo(new String(BluetoothPort.queryFirmware(this, timeoutMillis)));
    }

    @Override
    public Map<String, Boolean> getDipSwitchInformation() throws StarIOPortException {
        throw new StarIOPortException("This model is not supported this method.");
    }

    @Override
    public void setEndCheckedBlockTimeoutMillis(int timeoutMillis) {
        this.endCheckedBlockTimeoutMillis = timeoutMillis;
    }

    @Override
    public void setHoldPrintTimeoutMillis(int timeoutMillis) {
        this.holdPrintTimeoutMillis = timeoutMillis;
    }
}
