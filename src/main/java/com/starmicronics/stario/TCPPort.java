/*
 * Implements a StarIOPort over TCP. The constructor reads the settings string for socket options,
 * an explicit port number and the emulation, then openSocket either probes the device with a UDP
 * request or trusts the given port, and connects with retries. writePort and readPort use the main
 * connection, while fetchStatus asks for status on that connection or on a short-lived second
 * connection to port 9101, and keeps the last parsed result in lastStatus. readPort separates
 * status frames, which readAbsResponse turns into buffered payload in pendingBytes, from plain
 * data, and hands buffered bytes back over later calls. beginCheckedBlock and endCheckedBlock wrap
 * a job in command sequences and poll status until a counter or reply pattern appears or a timeout
 * passes; searchPorts broadcasts discovery and lists the replies.
 */
package com.starmicronics.stario;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * Holds one connection per instance; most I/O methods are synchronized on the instance so their
 * use of the shared streams and buffering fields is serialized.
 */
class TCPPort extends StarIOPort {
    /**
     * readPort reads exactly this many bytes to test for a status header, and fetchStatus reads
     * this many before reading the rest of a status whose total length comes from the first byte.
     */
    private static final int STATUS_HEADER_LENGTH = 7;
    /**
     * Size of the scratch buffers in readPort, bufferResponse, fetchStatus and closePort, so
     * bufferResponse stores at most 200 bytes per call (7 header bytes plus up to 193 more).
     */
    private static final int BUFFER_SIZE = 200;

    /**
     * The constructor chooses ESCPOS only when the settings contain that word outside portable
     * mode; otherwise emulation stays StarLine.
     */
    private static final String STAR_LINE_MODE  = "StarLine";
    private static final String ESC_POS_MODE    = "ESCPOS";

    // status polling retry
    private static final int MAX_POLL_COUNT = 2;

    // device detection
    private static final int MAX_NAME_LENGTH = 64;
    /**
     * Byte offset in a discovery reply where searchPorts and isSupportedModel read the model name;
     * probeDevice reads its name from offset 36 instead.
     */
    private static final int NAME_OFFSET = 204;
    /**
     * Pause between connect attempts in openSocket once the retries run out in discoveredPort
     * mode, cut down to the remaining budget.
     */
    private static final int RETRY_DELAY_MILLIS = 1000;
    /**
     * Cap on each probe attempt's receive timeout, so a 5000 ms budget gives attempts of about
     * 2000, 2000 and 1000 ms.
     */
    private static final int DATAGRAM_MAX_WAIT_MILLIS = 2000;

    // emulation
    private String emulation = STAR_LINE_MODE;

    // timeout
    int endCheckedBlockTimeoutMillis;
    /**
     * Used by beginCheckedBlock as the limit while paper is still present; starts equal to
     * timeoutMillis and has no 10 s floor.
     */
    private int holdPrintTimeoutMillis;

    // model information
    private String modelName = "";
    /**
     * Filled by getFirmwareInformation, either from discovery data or from the device's own reply.
     */
    private String firmwareVersion = "";

    // discovered device information
    String detectedModel = "";
    /**
     * Version text taken from the discovery reply of a DK-AirCash device; checkAirCashFirmware and
     * getDipSwitchInformation read it.
     */
    private String airCashVersion = "";
    /**
     * Set by probeDevice from isSupportedModel; when true, getFirmwareInformation reports a fixed
     * model name without querying.
     */
    private boolean tsp100Lan = false;

    // polling step
    private int pollCount = 0;

    /**
     * Case-insensitive prefix test: "tcp:host" and "TCP:host" pass, while anything shorter than
     * four characters fails at once.
     */
    static boolean isTcpPortName(String portName) {
        if (portName.length() < 4) {
            return false;
        }

        String prefix = portName.substring(0, 4);
        if (prefix.equalsIgnoreCase("TCP:")) {
            return true;
        }

        return false;
    }

    /**
     * Main connection, replaced by every successful openSocket; the timeout, keepAlive and
     * tcpNoDelay settings are applied to it there.
     */
    Socket socket;
    DataOutputStream outputStream;
    DataInputStream inputStream;

    /**
     * Second connection to port 9101 that fetchStatus opens, uses and closes within a single call.
     */
    private Socket statusSocket;
    private DataOutputStream statusOutputStream;
    private DataInputStream statusInputStream;

    String portName;
    String portSettings;

    /**
     * Zero means unknown, which makes openSocket probe the device. applyOption sets it from the
     * settings, and probeDevice sets 9100 or 9101; in fetchStatus, 9101 without a settings port
     * selects the second status connection.
     */
    private int portNumber = 0;
    /**
     * Serves as the socket read timeout, the connect budget unless a line timeout replaces it, and
     * the base for the 10 s floored waits.
     */
    int timeoutMillis;

    boolean keepAlive = false;
    boolean tcpNoDelay = true;

    private boolean zOption = false;
    /**
     * Set once applyOption parses a port number; it fixes the connect port and changes retry
     * handling, status polling, firmware information and dip-switch support.
     */
    private boolean portNumberFromSettings = false;
    /**
     * True when the settings carry a line timeout and no port number; openSocket then keeps
     * retrying with delays until the budget is used up instead of stopping after six attempts.
     */
    private boolean discoveredPort = false;

    // response buffering
    private int readOffset = 0;
    private int bufferedLength = 0;

    /**
     * Bytes already received but not yet returned by readPort: either plain data from
     * bufferResponse or payload assembled by readAbsResponse.
     */
    private byte[] pendingBytes;

    // ABS handling
    private boolean partialAbs = false;
    private int remainingAbsBytes = 0;

    /**
     * Cached result of the last parsed status; fetchStatus returns it when no fresh status
     * arrives. It starts out as offline.
     */
    StarPrinterStatus lastStatus;

    /**
     * writeLock guards lastWriteTime between internalWritePort and WriteWatchdog, and the writing
     * flag tells the watchdog when to stop.
     */
    private final Object writeLock = new Object();
    private boolean writing = false;
    private long lastWriteTime;

    /**
     * Only acts for a probed DK-AirCash device: the first three characters of its version are
     * parsed as a number, so "2.1.0" gives 2.1 and triggers readPrinterTimeout, while "1.0" sends
     * nothing. A parse failure becomes a StarIOPortException.
     */
    private void checkAirCashFirmware() throws StarIOPortException {
        try {
            if (!detectedModel.equals("DK-AirCash")) {
                return;
            }

			String versionPrefix = airCashVersion.substring(0, 3);
            
            try {
                float version = Float.parseFloat(versionPrefix);

                if (version >= 2.0) {
                    readPrinterTimeout();
                }
            } catch (NumberFormatException e) {
                throw new StarIOPortException(e.getMessage());
            }
        } catch (StarIOPortException e) {
            throw new StarIOPortException(e.getMessage());
		}
    }

    /**
     * Sends the model query and reads with readPort until one received chunk holds a reply between
     * startPattern and endPattern, then stores the model name and firmware version parsed from it.
     */
    private void queryModelAndVersion() throws StarIOPortException {
        // build query message
        byte[] queryCommand = {0x1b, 0x23, 0x2a, 0x0a, 0x00};

        try {
            writePort(queryCommand, 0, queryCommand.length);
        } catch (StarIOPortException e) {
            throw new StarIOPortException(e.getMessage());
        }

        // receive step
        int effectiveTimeout = timeoutMillis;

        // Short timeouts are raised to a 10 s floor: 3000 becomes 10000, while 15000 is kept.
        if (effectiveTimeout <= 10000) {
            effectiveTimeout = 10000;
        }

        long startTime = System.currentTimeMillis();
        byte[] readBuffer = new byte[100];

        byte[] startPattern = {0x1b, 0x23, 0x2a, 0x2c};
        byte[] endPattern = {0x0a, 0x00};

        try {
            while (true) {
                // read
                int bytesRead = readPort(readBuffer, 0, readBuffer.length);
                if (bytesRead != 0) {
                    // Each chunk is copied to its exact length and searched on its own; earlier
                    // chunks are not kept.
                    byte[] receivedData = new byte[bytesRead];
                    System.arraycopy(readBuffer, 0, receivedData, 0, bytesRead);

                    byte[] parsedData = PrinterUtils.extractBetween(receivedData, startPattern, endPattern);
                    if (parsedData != null) {
                        Map<String, String> infoMap = PrinterUtils.parseModelInfoBytes(parsedData);

                        modelName = infoMap.get(PrinterUtils.SettingKey.MODEL_NAME.toString());
                        firmwareVersion = infoMap.get(PrinterUtils.SettingKey.FW_VERSION.toString());
                        break;
                    }
                }

                // check for timeout
                long currentTime = System.currentTimeMillis();
                // Checked after every pass, including passes that read nothing, so the loop ends
                // within about the floored timeout.
                if (currentTime - startTime > effectiveTimeout) {
                    throw new TimeoutException("There was no response of the device within the timeout period.");
                }
            }
        } catch (TimeoutException e) {
            throw new StarIOPortException(e.getMessage());
        } catch (StarIOPortException e) {
            throw new StarIOPortException(e.getMessage());
        }
    }

    /**
     * Sends a query and reads raw bytes from inputStream, bypassing readPort's buffering, until a
     * 7-byte reply appears whose bytes other than index 4 match fixed values. Byte 4 is converted
     * by PrinterUtils, and a non-zero result replaces endCheckedBlockTimeoutMillis.
     */
    private void readPrinterTimeout() throws StarIOPortException {
        // build query message
        byte[] queryCommand = {0x1b, 0x23, 0x2c, 0x31, 0x0a, 0x00};

        try {
            writePort(queryCommand, 0, queryCommand.length);
        } catch (StarIOPortException e) {
            throw new StarIOPortException(e.getMessage());
        }

        // receive step
        int effectiveTimeout = timeoutMillis;

        if (effectiveTimeout <= 10000) {
            effectiveTimeout = 10000;
        }

        long startTime = System.currentTimeMillis();

        int bufferOffset = 0;
        int totalBytesRead = 0;
        boolean statusHeaderFound = false;

        int headerOffset = 0;
        byte[] buffer = new byte[bufferOffset + 512];

        try {
            while (true) {
                // read
                if (inputStream.available() > 0) {
                    // bufferOffset is where new bytes are written, while headerOffset is where the
                    // scan stands; totalBytesRead counts the unscanned bytes from headerOffset
                    // onward.
                    int bytesRead = inputStream.read(buffer, bufferOffset, buffer.length - bufferOffset);
                    bufferOffset += bytesRead;
                    totalBytesRead += bytesRead;
                }

                // parse status header
                while (totalBytesRead >= STATUS_HEADER_LENGTH) {
                    if ((buffer[headerOffset] != 0x1b) ||
                        (buffer[headerOffset + 1] != 0x23) ||
                        (buffer[headerOffset + 2] != 0x2c) ||
                        (buffer[headerOffset + 3] != 0x31) ||
                        (buffer[headerOffset + 5] != 0x0A) ||
                        (buffer[headerOffset + 6] != 0x00)) {

                        headerOffset += 1;
                        totalBytesRead -= 1;
                    } else {
                        statusHeaderFound = true;
                        break;
                    }
                }

                // exit condition
                if (statusHeaderFound) {
                    break;
                }

                // check for timeout
                long currentTime = System.currentTimeMillis();

                if (currentTime - startTime > effectiveTimeout) {
                    throw new TimeoutException("There was no response of the device within the timeout period.");
                }

                // delay
                try {
                    // A 100 ms pause between polls; an interrupt only cuts the pause short.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // keep polling
                }
            }

            // parse time
            int timeout = PrinterUtils.getEndCheckedBlockTimeout(new byte[]{buffer[headerOffset + 4]}, this.timeoutMillis);
            if (timeout != 0) {
                endCheckedBlockTimeoutMillis = timeout;
            }
        } catch (IOException e) {
            throw new StarIOPortException(e.getMessage());
        } catch (TimeoutException e) {
            throw new StarIOPortException(e.getMessage());
        }
    }

    /**
     * Sends a fixed UDP request to the target on port 22222 and waits for one reply, retrying with
     * a fresh socket until the budget is spent. A reply sets detectedModel and portNumber and
     * returns true; a socket or send error sets portNumber to 9100 and returns false.
     */
    private synchronized boolean probeDevice(final String targetIp, final int timeoutMillis) throws StarIOPortException {
        // get the current time
        long start = System.currentTimeMillis();
        // Loop exit mark; the remaining-time check at the top of the loop measures from start with
        // the same budget.
        long deadline = System.currentTimeMillis() + timeoutMillis;

        // address of the printer
        InetAddress address;
        try {
            address = InetAddress.getByName(targetIp);
        } catch (Exception e) {
            throw new StarIOPortException("Failed to find printer");
        }

        // buffer of request message
        int discoveryPort = 22222;
        // The request bytes are fixed and shared with searchPorts.
        byte[] data = new byte[]{
                (byte)'S',  (byte)'T',  (byte)'R',  (byte)'_',  (byte)'B',  (byte)'C',  (byte)'A',  (byte)'S',
                (byte)'T',  (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                (byte)'R',  (byte)'Q',  (byte)'1',  (byte)'.',  (byte)'0',  (byte)'.',  (byte)'0',  (byte)0x00,
                (byte)0x00, (byte)0x1c, (byte)'d',  (byte)'1',
        };

        // buffer of response message
        byte[] buffer = new byte[512];

        while (true) {
            // -- SEND STEP --

            // remaining time
            long timeout = remainingTimeout(timeoutMillis, start);
            // A spent budget, including a budget of zero or less, ends the probe as not found.
            if (timeout <= 0) {
                return false;
            }

            // maximum timeout
            if (timeout > DATAGRAM_MAX_WAIT_MILLIS) {
                timeout = DATAGRAM_MAX_WAIT_MILLIS;
            }

            // build discovery message
            DatagramPacket sendPkt = new DatagramPacket(data, data.length, address, discoveryPort);

            // A new socket per attempt, closed in the finally block even when the attempt returns.
            DatagramSocket datagramSocket = null;
            try {
                // create a DatagramSocket instance
                datagramSocket = new DatagramSocket();

                // set timeout
                datagramSocket.setSoTimeout((int) timeout);

                // send a message
                datagramSocket.send(sendPkt);
            } catch (SocketException e) {
                if (datagramSocket != null) {
                    datagramSocket.close();
                }

                // Because portNumber is no longer 0, a later openSocket skips the probe and
                // connects directly.
                portNumber = 9100;
                return false;
            } catch (IOException e) {
                if (datagramSocket != null) {
                    datagramSocket.close();
                }

                portNumber = 9100;
                return false;
            }

            // -- RECV STEP --
            try {
                // recv data
                DatagramPacket rcvPkt = new DatagramPacket(buffer, buffer.length);
                // Blocks for at most the capped timeout; a SocketTimeoutException leads to the
                // deadline check and another attempt.
                datagramSocket.receive(rcvPkt);

                // parse info
                byte[] response = rcvPkt.getData();

                // model name starts at offset 36 and is zero-terminated
                int modelNameLength = 0;
                // The model name is zero-terminated from offset 36, and the scan stops after at
                // most 100 bytes.
                while ((modelNameLength < 100) && (response[modelNameLength + 36] != 0x00)) {
                    modelNameLength++;
                }

                byte[] nameBytes = new byte[modelNameLength];
                System.arraycopy(response, 36, nameBytes, 0, modelNameLength);
                detectedModel = new String(nameBytes);

                // Only this model keeps portNumber 9100; every other reply sets 9101, which makes
                // fetchStatus use the separate status connection. openSocket still connects to
                // 9100 unless the settings give a port.
                if (detectedModel.equals("IFBD-HE05/06")) {
                    portNumber = 9100;
                } else {
                    if (detectedModel.equals("DK-AirCash")) {
                        portNumber = 9101;

                        int versionLength = 0;
                        int versionStartOffset = 52;

                        // The version is a zero-terminated field at offset 52 whose first byte is
                        // skipped: bytes "x1.0" followed by zero give versionLength 4 and copy 3
                        // bytes, "1.0".
                        while ((versionLength < 100) && (response[versionLength + versionStartOffset] != 0x00)) {versionLength++;}

                        byte[] versionBytes = new byte[versionLength - 1];
                        System.arraycopy(response, versionStartOffset + 1, versionBytes, 0, versionLength - 1);
                        airCashVersion = new String(versionBytes);
                    } else {
                        if (detectedModel.equals("TSP100LAN")) {
                            portNumber = 9101;

                            // isSupportedModel reads the name at NAME_OFFSET, not at offset 36
                            // used above.
                            tsp100Lan = this.isSupportedModel(response);
                        } else {
                            portNumber = 9101;
                        }
                    }
                }

                // success
                return true;
            } catch (SocketTimeoutException e) {

            } catch (IOException e) {
                // Any other receive error ends the probe as not found, with the same fallback port
                // as a send error.
                portNumber = 9100;
                return false;
            } finally {
                datagramSocket.close();
            }

            // failed
            long now = System.currentTimeMillis();
            // Reached only after a receive timeout; otherwise the loop tries again with the time
            // that remains.
            if (now >= deadline) {
                return false;
            }
        }
    }

    /**
     * Always throws: the error code is -100 when the last failure was a refused connection
     * (ConnectException) and -1 otherwise.
     */
    private void throwBusy(boolean refused, int portNumber) throws StarIOPortException {
        int errorCode = -1;
        if (refused) {
            errorCode = -100;
        }

        String message = "TCP Port " + portNumber + " is busy.";
        throw new StarIOPortException(message, errorCode);
    }

    /**
     * Parses the settings, marks the cached status offline until a real status is read, and
     * connects at once, so construction fails with an exception when the device can't be reached.
     */
    public TCPPort(String portName, String portSettings, int timeoutMillis) throws StarIOPortException {
        this.portName = portName;
        this.portSettings = portSettings;
        this.timeoutMillis = timeoutMillis;
        this.endCheckedBlockTimeoutMillis = this.timeoutMillis;
        this.holdPrintTimeoutMillis = this.timeoutMillis;

        // In portable mode only options that are exactly "a", "n" or "z" count, so "portable;a"
        // turns keepAlive on and emulation stays StarLine.
        if (portSettings.toUpperCase(Locale.US).contains("PORTABLE")) {
            for (String option : portSettings.split(";")) {
                if (option.length() == 1) {
                    if (option.equals("a")) {
                        keepAlive = true;
                    } else if (option.equals("n")) {
                        tcpNoDelay = false;
                    } else if (option.equals("z")) {
                        zOption = true;
                    }
                }

                // Every option is also checked for a port number.
                applyOption(option);
            }
        } else {
            // Outside portable mode these are case-sensitive substring tests over the whole
            // string, so a lowercase "n" anywhere in the settings turns tcpNoDelay off.
            keepAlive = portSettings.contains("a");
            tcpNoDelay = !portSettings.contains("n");
            zOption = portSettings.contains("z");

            if (portSettings.toUpperCase(Locale.US).contains("ESCPOS")) {
                emulation = ESC_POS_MODE;
            } else {
                emulation = STAR_LINE_MODE;
            }

            for (String option : portSettings.split(";")) {
                applyOption(option);
            }
        }

        // initialize status
        lastStatus = new StarPrinterStatus();
        // Callers such as beginCheckedBlock treat this as offline until a status arrives.
        lastStatus.offline = true;

        // open socket
        openSocket();
    }

    /**
     * Works out the connect budget and port, probes when the port is unknown, then connects with
     * retries; in ESC/POS mode it sends one command right after connecting.
     */
    protected synchronized void openSocket() throws StarIOPortException {
        long startTime = System.currentTimeMillis();

        int connectTimeout = timeoutMillis;
        // A value other than -1 replaces the budget and turns on retry-with-delay mode, but only
        // when the settings gave no port number.
        int lineTimeout = PrinterUtils.parseLineTimeout(portSettings, connectTimeout);

        if ((lineTimeout != -1) && (!portNumberFromSettings)) {
            connectTimeout = lineTimeout;
            discoveredPort = true;
        } else {
            discoveredPort = false;
        }

        // Drops the four-character "TCP:" prefix, so "TCP:host" gives "host".
        final String ipAddress = portName.substring(4); // 4 is 'TCP:'
        boolean exists = false;

        if (portNumber == 0) {
            exists = probeDevice(ipAddress, connectTimeout);
        } else {
            // A port from the settings must lie between 9100 and 9109 inclusive.
            if ((portNumber < 9100) || (portNumber > 9109)) {
                throw new StarIOPortException("Not supported port number");
            }
            exists = true;
        }

        // port
        int connectPort;
        // The probed port does not affect this choice: without a settings port the connection
        // always goes to 9100.
        if (portNumberFromSettings) {
            connectPort = portNumber;
        } else {
            connectPort = 9100;
        }

        // connect
        if (exists) {
            // Outside discoveredPort mode each failure counts retries down from 5, and the failure
            // seen at 0 throws, so there are six attempts without pauses. In discoveredPort mode
            // failures continue past that point with pauses until the budget runs out.
            int retries = 5;
            boolean connectionRefused = false;

            while (true) {
                int remaining = remainingTimeout(connectTimeout, startTime);
                // An expired budget reports the port as busy, using the refused flag of the
                // previous failure.
                if (remaining <= 0) {
                    throwBusy(connectionRefused, connectPort);
                }

                try {
                    // try connect
                    InetSocketAddress inetSocketAddress = new InetSocketAddress(ipAddress, connectPort);
                    socket = new Socket();
                    // This read timeout applies to every later blocking read on inputStream,
                    // including the status and drain reads.
                    socket.setSoTimeout(timeoutMillis);
                    socket.setKeepAlive(keepAlive);
                    socket.setTcpNoDelay(tcpNoDelay);
                    socket.setReuseAddress(true);
                    // Each attempt may use only what is left of the budget.
                    socket.connect(inetSocketAddress, remaining);

                    outputStream = new DataOutputStream(socket.getOutputStream());
                    inputStream = new DataInputStream(socket.getInputStream());
                    break;
                } catch (UnknownHostException e) {
                    throw new StarIOPortException("Cannot connect to printer");
                } catch (IOException e) {
                    // A refused connection is told apart so throwBusy can return code -100.
                    boolean isRefused = e instanceof ConnectException;

                    if (!discoveredPort) {
                        if (retries == 0) {
                            // With a settings port the underlying I/O message is passed on;
                            // otherwise the port is reported busy.
                            if (portNumberFromSettings) {
                                throw new StarIOPortException(e.getMessage());
                            } else {
                                throwBusy(isRefused, connectPort);
                            }
                        }
                    } else if (retries <= 0) {
                        // From the sixth failure on, waits up to one second before the next
                        // attempt, and gives up at once when no time is left.
                        int delay = Math.min(RETRY_DELAY_MILLIS, remainingTimeout(connectTimeout, startTime));

                        if (delay <= 0) {
                            throwBusy(isRefused, connectPort);
                        }

                        sleepMillis(delay);
                    }

                    retries--;
                    connectionRefused = isRefused;
                }
            }

            // ESC/POS connections get this fixed command first, and a failure to send it is
            // reported as a busy port.
            if (ESC_POS_MODE.equals(emulation)) {
                byte[] command = {0x1d, 0x61, (byte)0xff};

                try {
                    outputStream.write(command);
                } catch (IOException e) {
                    throw new StarIOPortException("TCP Port " + Integer.toString(connectPort) + " is busy.");
                }
            }
        } else {
            // Reached only when the probe found nothing within the budget.
            throw new StarIOPortException("Printer is power off.");
        }
    }

    /**
     * Can go negative: a 10000 ms budget with 10350 ms elapsed gives -350, which callers treat as
     * expired.
     */
    private int remainingTimeout(int connectTimeout, long startTime) {
        long elapsed = System.currentTimeMillis() - startTime;
        return connectTimeout - (int)elapsed;
    }

    /**
     * An interrupt ends the pause early without rethrowing.
     */
    private void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            return;
        }
    }

    @Override
    public synchronized String getPortName() {
        return portName;
    }

    @Override
    public synchronized String getPortSettings() {
        return portSettings;
    }

    @Override
    public void setEndCheckedBlockTimeoutMillis(int endCheckedBlockTimeoutMillis) {
        this.endCheckedBlockTimeoutMillis = endCheckedBlockTimeoutMillis;
    }

    @Override
    public void setHoldPrintTimeoutMillis(int holdPrintTimeoutMillis) {
        this.holdPrintTimeoutMillis = holdPrintTimeoutMillis;
    }

    /**
     * Background check started by internalWritePort: about once a second it measures the time
     * since the last chunk began and closes outputStream once that passes its timeout, which makes
     * the stalled write fail with an IOException.
     */
    private class WriteWatchdog extends Thread {
        int timeoutMillis;

        WriteWatchdog(int inTimeoutMillis) {
            super();
            timeoutMillis = inTimeoutMillis;
        }

        @Override
        public void run() {
            // Resets the mark at start so the first check measures from the watchdog's own start.
            lastWriteTime = System.currentTimeMillis();
            // Exits after its next wake once internalWritePort clears writing in its finally
            // block.
            while (writing) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // no action
                }
                synchronized (TCPPort.this.writeLock) {
                    long diffTime = System.currentTimeMillis() - lastWriteTime;
                    // The comparison is strict: with a 3000 ms timeout the stream closes on the
                    // first one-second check after more than 3000 ms without a new chunk.
                    if ((timeoutMillis < diffTime) && (TCPPort.this.outputStream != null)) {
                        try {
                            TCPPort.this.outputStream.close();
                            return;
                        } catch (IOException e) {
                            // no action
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes in 1024-byte chunks and refreshes lastWriteTime under writeLock before each chunk:
     * 2500 bytes go out as 1024, 1024 and 452. A watchdog with the given timeout runs while
     * writing is true.
     */
    private synchronized void internalWritePort(byte[] writeBuffer, int offset, int size, int inTimeoutMillis) throws StarIOPortException {
        try {
            if (!socket.isConnected()) {
                openSocket();
            }

            int chunkSize = 1024;
            int written = 0;
            WriteWatchdog writeWatchdog = new WriteWatchdog(inTimeoutMillis);
            // Set before the watchdog starts so its loop does not end right away.
            writing = true;
            writeWatchdog.start();
            while (written < size) {
                if (size - written < chunkSize) {
                    chunkSize = size - written;
                }
                synchronized (writeLock) {
                    lastWriteTime = System.currentTimeMillis();
                }
                outputStream.write(writeBuffer, written + offset, chunkSize);
                written += chunkSize;
            }
        } catch (IOException e) {
            throw new StarIOPortException("Failed to write");
        } finally {
            writing = false;
        }
    }

    @Override
    public synchronized void writePort(byte[] writeBuffer, int offset, int size) throws StarIOPortException {
        try {
            if (!socket.isConnected()) {
                openSocket();
            }

            int chunkSize = 1024;
            int written = 0;
            if (chunkSize < size) {
                while (written < size) {
                    outputStream.write(writeBuffer, written + offset, chunkSize);
                    written += chunkSize;
                    if (size - written < chunkSize) {
                        chunkSize = size - written;
                    }
                }
            } else {
                outputStream.write(writeBuffer, offset, size);
            }
        } catch (IOException e) {
            throw new StarIOPortException("Failed to write");
        }
    }

    @Override
    public synchronized int readPort(byte[] responseBuffer, int offset, int maxLength) throws StarIOPortException {
        int remainingBytes = maxLength;
        int totalBytesRead = 0;

        try {
            if (!socket.isConnected()) {
                openSocket();
            }

            while (remainingBytes > 0) {
                if (bufferedLength > 0) {
                    int bytesToCopy = remainingBytes;

                    // Hands out min(maxLength, buffered): with 10 buffered and maxLength 4,
                    // successive calls return 4, 4 and 2, and the last one clears the buffer.
                    if (bufferedLength < bytesToCopy) {
                        bytesToCopy = bufferedLength;
                    }

                    for (int i = 0; i < bytesToCopy; i++){
                        responseBuffer[i + offset] = pendingBytes[i + readOffset];
                    }

                    totalBytesRead += bytesToCopy;
                    readOffset += bytesToCopy;

                    bufferedLength -= bytesToCopy;
                    if (bufferedLength == 0) {
                        // Draining the buffer also ends any split-payload state.
                        clearPendingBytes();
                    }

                    return totalBytesRead;
                }

                int bytesRead = 0;
                // Restarted on each outer pass; only the wait for the rest of a split payload is
                // limited by it.
                long startTime = System.currentTimeMillis();

                do {
                    byte[] buffer = new byte[BUFFER_SIZE];

                    if (inputStream.available() == 0) {
                        // Outside a split payload, no waiting data means an immediate return
                        // instead of a blocking read.
                        if (!partialAbs) {
                            return totalBytesRead;
                        }

                        long elapsed = System.currentTimeMillis() - startTime;
                        // While a split payload is incomplete the loop waits for more data, up to
                        // timeoutMillis, and then fails the read.
                        if (timeoutMillis < elapsed) {
                            throw new IOException("There was no response of the device within the timeout period.");
                        }
                    } else {
                        // May return fewer than 7 bytes; such a short block fails the header test
                        // and is buffered on its own.
                        bytesRead = inputStream.read(buffer, 0, STATUS_HEADER_LENGTH);

                        if (isStatusHeader(buffer, bytesRead)) {
                            try {
                                readAbsResponse(buffer);
                            } catch (NoReturnException e) {
                                clearPendingBytes();
                                return totalBytesRead;
                            }
                        } else {
                            bufferResponse(buffer, bytesRead);
                        }
                    }
                } while (remainingAbsBytes > 0);
            }
        } catch (IOException e) {
            clearPendingBytes();
            throw new StarIOPortException("Failed to read");
        }
        return totalBytesRead;
    }

    /**
     * Needs exactly 7 bytes whose masked bits match: 0x23 0x86 followed by five 0x00 passes,
     * because 0x23 & 0x11 is 0x01 and 0x86 & 0x91 is 0x80.
     */
    private boolean isStatusHeader(byte[] data, int length) {
        if (length != STATUS_HEADER_LENGTH) {
            return false;
        }

        if (((data[0] & 0x11) == 0x01) &&
            ((data[1] & 0x91) == 0x80) &&
            ((data[2] & 0x91) == 0x00) &&
            ((data[3] & 0x91) == 0x00) &&
            ((data[4] & 0x91) == 0x00) &&
            ((data[5] & 0x91) == 0x00) &&
            ((data[6] & 0x91) == 0x00)) {
            return true;
        }

        return false;
    }

    /**
     * Replaces pendingBytes with the block just read and resets readOffset. Only a full 7-byte
     * block triggers one more read of up to 193 bytes, so 7 + 40 gives a 47-byte buffer with
     * bufferedLength 47.
     */
    private void bufferResponse(byte[] buffer, int bytesRead) throws IOException {
        byte[] temp = new byte[BUFFER_SIZE];
        int readSize = 0;

        if (bytesRead == STATUS_HEADER_LENGTH) {
            readSize = inputStream.read(temp, 0, BUFFER_SIZE - bytesRead);
        }

        pendingBytes = new byte[bytesRead + readSize];

        for (int i = 0; i < bytesRead; i++) {
            pendingBytes[i] = buffer[i];
        }

        for (int i = 0; i < readSize; i++) {
            pendingBytes[i + bytesRead] = temp[i];
        }

        bufferedLength = bytesRead + readSize;
        readOffset = 0;
    }

    /**
     * buffer holds the 7 header bytes; PrinterUtils gives the full status length from the first
     * byte, and the remainder is read into the same buffer. When bit 0x80 of the second byte is
     * set, a payload follows and is read into pendingBytes. The return value is the byte count of
     * the last read, or of the gathered payload.
     */
    private int readAbsResponse(byte[] buffer) throws IOException, NoReturnException {
        int status = -1;

        int length = PrinterUtils.toBitCode(buffer[0]);
        // A zero length means the first byte isn't a recognized status, and readPort then drops
        // the buffered payload state.
        if (length == 0) {
            NoReturnException e = new NoReturnException(String.format("ABS not found. The first byte of the status(0x%02x) was an unexpected value.", buffer[0]));
            e.code = 0;
            throw e;
        }

        status = inputStream.read(buffer, STATUS_HEADER_LENGTH, length - STATUS_HEADER_LENGTH);

        if (status != length - STATUS_HEADER_LENGTH) {
            NoReturnException e = new NoReturnException("ABS not found");
            e.code = status;
            throw e;
        }

        // Without this bit the status has no payload, and pendingBytes stays as it was.
        if ((buffer[1] & 0x80) != 0) {
            int readSize = inputStream.read(buffer, 0, 2);

            if (readSize != 2) {
                NoReturnException e = new NoReturnException("ABS not found");
                e.code = readSize;
                throw e;
            }

            int len1 = buffer[0] & 0xff;
            int len2 = buffer[1] & 0xff;

            // Big-endian: bytes 0x01 and 0x2C give 256 + 44 = 300. Only whether this is zero
            // matters; the length used below comes from later bytes.
            length = (len1 << 8) + len2;

            if (length == 0) {
                return readSize;
            }

            readSize = inputStream.read(buffer, 0, 6);

            if (readSize != 6) {
                NoReturnException e = new NoReturnException("ABS not found");
                e.code = readSize;
                throw e;
            }

            // The marker pair sits either at positions 2-3, with the length in 4-5, or at 4-5,
            // with the length in the next two bytes; with neither, the six bytes are consumed and
            // no payload is read.
            if ((buffer[2] != 0x3a) || (buffer[3] != 0x42)) {
                if (buffer[4] != 0x3a || buffer[5] != 0x42) {
                    return readSize;
                }

                readSize = inputStream.read(buffer, 0, 2);

                if (readSize != 2) {
                    NoReturnException e = new NoReturnException("ABS not found");
                    e.code = readSize;
                    throw e;
                }

                len1 = buffer[0] & 0xff;
                len2 = buffer[1] & 0xff;
                length = (len1 << 8) + len2;
            } else {
                len1 = buffer[4] & 0xff;
                len2 = buffer[5] & 0xff;
                length = (len1 << 8) + len2;
            }

            // One byte beyond the announced length is read; it is never handed to the caller,
            // since bufferedLength is set to length.
            byte[] data = new byte[length + 1];

            status = 0;
            int count;
            // Keeps reading until length + 1 bytes arrive or read returns 0 or -1, so a block
            // split by TCP is still read whole.
            while ((status < length + 1) && ((count = inputStream.read(data, status, length + 1 - status)) > 0)) {
                status += count;
            }
            if (status != length + 1) {
                NoReturnException e = new NoReturnException("ABS not found");
                e.code = status;
                throw e;
            }

            // The first block of a frame decides whether the payload spans blocks: a non-negative
            // total from findAbsLength allocates the whole frame and enters split mode.
            if (!partialAbs) {
                int remainingLength = findAbsLength(data, length);
                if (remainingLength >= 0) {
                    pendingBytes = new byte[remainingLength + 1];
                    remainingAbsBytes = remainingLength;
                    partialAbs = true;
                }
            }

            if (remainingAbsBytes > 0) {
                // A block that would overflow the frame buffer aborts the frame; readPort then
                // clears the state.
                if ((pendingBytes == null) || (bufferedLength < 0) || (length > pendingBytes.length - bufferedLength)) {
                    NoReturnException e = new NoReturnException("ABS not found");
                    e.code = length;
                    throw e;
                }

                // copy data to buffer
                System.arraycopy(data, 0, pendingBytes, bufferedLength, length);

                bufferedLength += length;

                // With a 1000-byte frame and 300-byte blocks, the remainder goes 700, 400, 100,
                // and the fourth block ends split mode.
                if (remainingAbsBytes <= length) {
                    remainingAbsBytes = 0;
                    partialAbs = false;
                } else {
                    remainingAbsBytes = remainingAbsBytes - length;
                }
            } else {
                // Single-block case: the block itself becomes the buffer.
                pendingBytes = data;
                bufferedLength = length;
                remainingAbsBytes = 0;
            }

            // Readers always start from the beginning of the new or grown buffer.
            readOffset = 0;
        }

        return status;
    }

    /**
     * Asks PrinterUtils which header the first block carries and returns that kind's total length,
     * or -1 when none matches.
     */
    private int findAbsLength(byte[] data, int length) {
        int frameLength = -1;

        if (PrinterUtils.isGraphicsHeader50(data, length)) {
            frameLength = PrinterUtils.getGraphicsFrameLength(data, length);
        } else if (PrinterUtils.isGraphicsHeader51(data, length)) {
            frameLength = PrinterUtils.getRasterFrameLength(data, length);
        } else if (PrinterUtils.isBarcodeHeader(data, length)) {
            frameLength = PrinterUtils.getBlockLength(data, length);
        }

        return frameLength;
    }

    private void clearPendingBytes() {
        pendingBytes = null;
        remainingAbsBytes = 0;
        partialAbs = false;
    }

    @Override
    public synchronized StarPrinterStatus retreiveStatus() throws StarIOPortException {
        return fetchStatus(false);
    }

    /**
     * Sends a one-byte request on the main connection, then in StarLine mode reads statuses from
     * the main stream or from the 9101 connection, and in ESC/POS mode from the 9101 connection.
     * Each parsed status is cloned into lastStatus, and that cache is what is returned.
     */
    private synchronized StarPrinterStatus fetchStatus(boolean acceptShortResponse) throws StarIOPortException {
        StarPrinterStatus status = new StarPrinterStatus();

        if (!socket.isConnected()) {
            openSocket();
        }

        byte[] statusRequest = {0x00};

        writePort(statusRequest, 0, statusRequest.length);

        // Each status read from the main stream refreshes the cache and the loop goes on, so the
        // newest status wins and the loop ends when no more data counts as a response.
        if (STAR_LINE_MODE.equals(emulation)) {
            try {
                while (true) {
                    boolean hasResponse = false;

                    if (portNumberFromSettings) {
                        // With a settings port the first pass reads even when nothing is
                        // available, and relies on the socket timeout; a second pass reads only if
                        // data is waiting; on the third pass pollCount goes back to 0 and the
                        // cache is returned.
                        if ((pollCount < MAX_POLL_COUNT) && ((inputStream.available() != 0) || (pollCount == 0))) {
                            pollCount++;
                            hasResponse = true;
                        } else {
                            pollCount = 0;
                        }
                    } else if (inputStream.available() != 0) {
                        hasResponse = true;
                    }

                    if (!hasResponse) {
                        // For a probed 9101 device, a quiet main stream means the status is
                        // fetched over a new connection to port 9101 with a 51-byte polling
                        // request.
                        if (portNumber == 9101 && !portNumberFromSettings) {
                            // connect status socket
                            String ipAddress = portName.substring(4);

                            try {
                                InetSocketAddress sockAddr = new InetSocketAddress(ipAddress, 9101);
                                statusSocket = new Socket();
                                statusSocket.setSoTimeout(timeoutMillis);
                                statusSocket.connect(sockAddr, timeoutMillis);
                                statusOutputStream = new DataOutputStream(statusSocket.getOutputStream());
                                statusInputStream = new DataInputStream(statusSocket.getInputStream());

                                byte[] polling = {
                                        0x32, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                        0};
                                statusOutputStream.write(polling, 0, 51);

                                byte[] buffer = new byte[264];

                                int result = statusInputStream.read(buffer, 0, buffer.length);
                                // A reply of at least 7 bytes counts only if its header bits
                                // match; the copy is clamped to the size of status.raw.
                                if (result >= 7) {
                                    if (((buffer[0] & 0x11) == 0x01) &&
                                        ((buffer[1] & 0x91) == 0x80) &&
                                        ((buffer[2] & 0x91) == 0x00) &&
                                        ((buffer[3] & 0x91) == 0x00) &&
                                        ((buffer[4] & 0x91) == 0x00) &&
                                        ((buffer[5] & 0x91) == 0x00) &&
                                        ((buffer[6] & 0x91) == 0x00)) {

                                        if (result > status.raw.length) {
                                            status.rawLength = status.raw.length;
                                        } else {
                                            status.rawLength = result;
                                        }

                                        System.arraycopy(buffer, 0, status.raw, 0, status.rawLength);

                                        PrinterUtils.parseFullStatus(status);
                                        // The cache gets a clone so later changes to this local
                                        // status do not change it.
                                        lastStatus = (StarPrinterStatus)status.clone();
                                    }
                                } else {
                                    // A 4-byte reply with matching bits only marks the cache
                                    // online; unless short replies are accepted it still throws,
                                    // and any other length throws too.
                                    if (result == 4) {
                                        if (((buffer[0] & 0x90) == 0x10) &&
                                            ((buffer[1] & 0x90) == 0x00) &&
                                            ((buffer[2] & 0x90) == 0x00) &&
                                            ((buffer[3] & 0x90) == 0x00)) {

                                            lastStatus.offline = false;
                                        }

                                        if (!acceptShortResponse) {
                                            throw new StarIOPortException("Failed to read status");
                                        }
                                    } else {
                                        throw new StarIOPortException("Failed to read status");
                                    }
                                }
                            } catch (UnknownHostException e) {
                                throw new StarIOPortException("Cannot connect to printer");
                            } catch (IOException e) {
                                throw new StarIOPortException(e.getMessage());
                            } finally {
                                // The status connection is closed after each call; the fields keep
                                // their now-closed objects.
                                if (statusOutputStream != null) {
                                    try {
                                        statusOutputStream.close();
                                    } catch (IOException e) {
                                        // no action
                                    }
                                }

                                if (statusInputStream != null) {
                                    try {
                                        statusInputStream.close();
                                    } catch (IOException e) {
                                        // no action
                                    }
                                }

                                if (statusSocket != null) {
                                    try {
                                        statusSocket.close();
                                    } catch (IOException e) {
                                        // no action
                                    }
                                }
                            }
                        }

                        // When nothing new was parsed, this is the previous cached status, which
                        // starts out offline.
                        return lastStatus;
                    }

                    // For a probed 9101 device, data on the main stream is read once into
                    // status.raw and discarded, and the loop checks again.
                    if (portNumber == 9101 && !portNumberFromSettings) {
                        // discard pending data
                        this.inputStream.read(status.raw, 0, status.raw.length);
                        continue;
                    }

                    // Reads the header first; the total length for the rest comes from its first
                    // byte.
                    int result = this.inputStream.read(status.raw, 0, STATUS_HEADER_LENGTH);

                    if (result == STATUS_HEADER_LENGTH) {
                        status.rawLength = STATUS_HEADER_LENGTH;
                        int length = PrinterUtils.toBitCode(status.raw[0]);

                        if (length != 0) {
                            result = inputStream.read(status.raw, status.rawLength, length - STATUS_HEADER_LENGTH);
                            
                            if (result == length - STATUS_HEADER_LENGTH) {
                                status.rawLength += result;

                                // A payload follows when this bit is set: its 2-byte big-endian
                                // length is read, then the payload itself is read and discarded,
                                // with the buffer grown when the length exceeds 200.
                                if ((status.raw[1] & 0x80) == 0x80) {
                                    byte[] extra = new byte[BUFFER_SIZE];

                                    // next's 2bytes data length
                                    result = inputStream.read(extra, 0, 2);

                                    if (result == 2) {
                                        // high byte
                                        int len1 = extra[0] & 0xff;

                                        // low byte
                                        int len2 = extra[1] & 0xff;

                                        length = (len1 << 8) + len2;

                                        if (length > 0) {
                                            if (length > extra.length) {
                                                extra = new byte[length];
                                            }

                                            result = inputStream.read(extra, 0, length);

                                            // A single short read fails the status instead of
                                            // being retried.
                                            if (result != length) {
                                                throw new StarIOPortException("Failed to get status");
                                            }
                                        }
	                                } else {
                                        throw new StarIOPortException("Failed to get status");
                                    }
                                }

                                PrinterUtils.parseFullStatus(status);
                                lastStatus = (StarPrinterStatus)status.clone();
                            } else {
                                throw new StarIOPortException("Failed to get status");
                            }
                        } else {
                            throw new StarIOPortException(String.format("Failed to get status. The first byte of the status(0x%02x) was an unexpected value.", status.raw[0]));
                        }
                    } else {
                        throw new StarIOPortException("Failed to get status");
                    }
                }
            } catch (IOException e) {
                // Read timeouts on the main socket end up here as a failed status.
                throw new StarIOPortException("Failed to get status");
            }
        } else if (ESC_POS_MODE.equals(emulation)) {
            // ESC/POS status always comes from a new connection to port 9101 with a one-byte
            // request and a 4-byte reply.
            String ipAddress = portName.substring(4);

            try {
                InetSocketAddress address = new InetSocketAddress(ipAddress, 9101);
                statusSocket = new Socket();
                statusSocket.setSoTimeout(timeoutMillis);
                statusSocket.connect(address, timeoutMillis);
                statusOutputStream = new DataOutputStream(statusSocket.getOutputStream());
                statusInputStream = new DataInputStream(statusSocket.getInputStream());

                byte[] polling = {51};
                statusOutputStream.write(polling, 0, 1);

                byte[] recvBuffer = new byte[4];

                int result = statusInputStream.read(recvBuffer, 0, recvBuffer.length);
                if (result == 4) {
                    // rawLength is set only when the masked bits match; a 4-byte reply is parsed
                    // and cached either way.
                    if (((recvBuffer[0] & 0x90) == 0x10) &&
                        ((recvBuffer[1] & 0x90) == 0) &&
                        ((recvBuffer[2] & 0x90) == 0) &&
                        ((recvBuffer[3] & 0x90) == 0)) {
                        if (result > status.raw.length) {
                            status.rawLength = status.raw.length;
                        } else {
                            status.rawLength = result;
                        }
                    }

                    System.arraycopy(recvBuffer, 0, status.raw, 0, status.rawLength);
                    PrinterUtils.parseBasicStatus(status);
                    this.lastStatus = (StarPrinterStatus)status.clone();
                }
            } catch (UnknownHostException e) {
                throw new StarIOPortException("Cannot connect to printer");
            } catch (IOException e) {
                throw new StarIOPortException(e.getMessage());
            } finally {
                if (statusOutputStream != null) {
                    try {
                        statusOutputStream.close();
                    } catch (IOException e) {
                        // no action
                    }
                }

                if (statusInputStream != null) {
                    try {
                        statusInputStream.close();
                    } catch (IOException e) {
                        // no action
                    }
                }

                if (statusSocket != null) {
                    try {
                        statusSocket.close();
                    } catch (IOException e) {
						// no action
                    }
                }
            }
        }

        return lastStatus;
    }

    @Override
    protected synchronized void closePort() throws StarIOPortException {
        clearPendingBytes();

        try {
            // set receive timeout
            socket.setSoTimeout(2000);

            // flush outputStream
            outputStream.flush();

            try {
                // shut down output
                socket.shutdownOutput();
            } catch (IOException e) {
                // no action
            }

            // clear inputStream
            int length = 0;
            byte[] b = new byte[BUFFER_SIZE];

            do {
                // Read until read returns -1, which marks end of stream; the bytes read are
                // discarded.
                length = inputStream.read(b, 0, BUFFER_SIZE);
            } while (length >= 0);

            try {
                socket.shutdownInput();
            } catch (IOException e) {
                // no action
            }
        } catch (IOException e) {
            // no action
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // no action
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // no action
                }
            }

            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // no action
                }
            }
        }
    }

    /**
     * Sends the discovery request to the broadcast address, or to the host in system property
     * stario.searchAddress, on UDP port 22222 in two rounds. Each round collects replies until
     * none arrives for 3 s; the second round adds only MAC addresses not already listed. Each
     * reply gives the IP from bytes 88-91, the MAC from 78-83 and the name from NAME_OFFSET.
     */
    static ArrayList<PortInfo> searchPorts() throws StarIOPortException {
        int packetSize = 1024;
        int port = 22222;
        int timeout = 3000;

        byte[] data = new byte[]{
            (byte)'S',  (byte)'T',  (byte)'R',  (byte)'_',  (byte)'B',  (byte)'C',  (byte)'A',  (byte)'S',
            (byte)'T',  (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            (byte)'R',  (byte)'Q',  (byte)'1',  (byte)'.',  (byte)'0',  (byte)'.',  (byte)'0',  (byte)0x00,
            (byte)0x00, (byte)0x1c, (byte)'d',  (byte)'1',
        };

        DatagramSocket datagramSocket = null;

        ArrayList<PortInfo> result = new ArrayList<PortInfo>();
        boolean retry = false;
        int discoveryRetryCount = 2;

        // discovery loop
        for (int retries = 0; retries < discoveryRetryCount; retries++) {
            try {
                datagramSocket = new DatagramSocket();
                // The system property lets the request go to a specific host instead of the
                // broadcast address.
                InetAddress receiverIp = InetAddress.getByName(System.getProperty("stario.searchAddress", "255.255.255.255"));
                DatagramPacket sendPkt = new DatagramPacket(data, data.length, receiverIp, port);

                datagramSocket.send(sendPkt);

                long now = System.currentTimeMillis();

                // recv step
                while (true) {
                    DatagramPacket rcvPkt = new DatagramPacket(new byte[packetSize], packetSize);
                    // Each receive waits up to 3 s; a timeout ends the round through the
                    // SocketTimeoutException catch.
                    datagramSocket.setSoTimeout(timeout);
                    datagramSocket.receive(rcvPkt);

                    byte[] response = rcvPkt.getData();
                    // Masking with 0xff turns signed bytes into 0-255, so the byte -64 prints as
                    // 192.
                    String ipAddress = Integer.toString(response[88] & 0xff) + ".";
                    ipAddress = ipAddress + Integer.toString(response[89] & 0xff) + ".";
                    ipAddress = ipAddress + Integer.toString(response[90] & 0xff) + ".";
                    ipAddress = ipAddress + Integer.toString(response[91] & 0xff);

                    // Replies with an all-zero address are skipped; the elapsed-time check below
                    // runs only for those.
                    if (!ipAddress.equals("0.0.0.0")) {
                        String portName = "TCP:" + ipAddress;

                        // Two lowercase hex digits per byte, joined by colons.
                        String macString = String.format("%1$02x", response[78] & 0xff) + ":";
                        macString = macString + String.format("%1$02x", response[79] & 0xff) + ":";
                        macString = macString + String.format("%1$02x", response[80] & 0xff) + ":";
                        macString = macString + String.format("%1$02x", response[81] & 0xff) + ":";
                        macString = macString + String.format("%1$02x", response[82] & 0xff) + ":";
                        String macAddress = macString + String.format("%1$02x", response[83] & 0xff);

                        // parse info
                        int modelNameLength = 0;
                        int offset = NAME_OFFSET;

                        while ((modelNameLength < MAX_NAME_LENGTH) && (response[offset + modelNameLength] != 0x00)) {
                            modelNameLength++;
                        }

                        // The name bytes are decoded with the platform default charset.
                        String modelName = new String(response, offset, modelNameLength);

                        // In the second round a reply is added only when no listed entry has the
                        // same MAC address.
                        if (retry) {
                            boolean found = false;

                            for (PortInfo info : result) {
                                if (!info.getMacAddress().equals(macAddress)) {
                                    continue;
                                }
                                found = true;
                            }

                            if (!found) {
                                result.add(new PortInfo(portName, macAddress, modelName, ""));
                            }
                        } else {
                            result.add(new PortInfo(portName, macAddress, modelName, ""));
                        }

                        continue;
                    }

                    // Ends the round when an all-zero reply arrives more than 3 s after the send.
                    if (System.currentTimeMillis() - now > timeout) {
                        break;
                    }
                }
            } catch (SocketTimeoutException e) {
                // no action
            } catch (SocketException e) {
                throw new StarIOPortException(e.getMessage());
            } catch (UnknownHostException e) {
                throw new StarIOPortException(e.getMessage());
            } catch (IOException e) {
                throw new StarIOPortException(e.getMessage());
            } finally {
                if (datagramSocket != null) {
                    datagramSocket.close();
                }
            }
            // Set after the first round, so only later rounds deduplicate.
            retry = true;
        }

        return result;
    }

    @Override
    public synchronized StarPrinterStatus beginCheckedBlock() throws StarIOPortException {
        try {
            // status check
            StarPrinterStatus previousStatus = this.retreiveStatus();

            if (previousStatus.offline) {
                throw new StarIOPortException("Printer is offline");
            }

            if (STAR_LINE_MODE.equals(emulation)) {
                if (!previousStatus.etbAvailable) {
                    throw new StarIOPortException("Checked block is not available for this printer");
                }
            }

            try {
                checkAirCashFirmware();
            } catch (StarIOPortException e) {
                throw new StarIOPortException(e.getMessage());
            }

            // send, clear the error and the paper end
            byte[] endCheckedBlockQuery = null;

            // The StarLine sequence is the ESC/POS one with four extra leading bytes.
            if (STAR_LINE_MODE.equals(emulation)) {
                endCheckedBlockQuery = new byte[] {0x1b, 0x2a, 0x72, 0x42, 0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00};
            } else {
                endCheckedBlockQuery = new byte[] {0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00};
            }

            writePort(endCheckedBlockQuery, 0, endCheckedBlockQuery.length);

            // query checked block enable
            byte[] query = null;

            if (STAR_LINE_MODE.equals(emulation)) {
                if (!previousStatus.etbAvailable) {
                    throw new StarIOPortException("Checked block is not available for this printer");
                }

                query = new byte[]{0x1b, 0x1e, 0x45, 0x00};
            } else if (ESC_POS_MODE.equals(emulation)) {
                query = new byte[]{0x1b, 0x1d, 0x03, 0x02, 0x00, 0x00};
            }

            writePort(query, 0, query.length);

            // wait paper
            byte[] paperStatusQuery;
            int effTimeoutMillis = timeoutMillis;

            // Same 10 s floor as elsewhere, from timeoutMillis.
            if (effTimeoutMillis <= 10000) {
                effTimeoutMillis = 10000;
            }

            long start = System.currentTimeMillis();

            if (STAR_LINE_MODE.equals(emulation)) {
                // Sends one byte, then polls status every 200 ms until etbCounter is 1 and no
                // paper is present.
                paperStatusQuery = new byte[] {0x17};
                writePort(paperStatusQuery, 0, paperStatusQuery.length);

                while (true) {
                    previousStatus = fetchStatus(false);
                    if (previousStatus.offline) {
                        throw new StarIOPortException("Printer is offline");
                    }

                    if ((previousStatus.etbCounter == 1) && (!previousStatus.paperPresent)) {
                        break;
                    }

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    long now = System.currentTimeMillis();

                    // While paper stays present the limit is holdPrintTimeoutMillis and the error
                    // code is -3: with 5000, paper left in place fails after about 5 s. Otherwise
                    // the floored timeout applies.
                    if (previousStatus.paperPresent) {
                        if (now - start > holdPrintTimeoutMillis) {
                            throw new StarIOPortException("Paper was not removed.", -3);
                        }
                    } else {
                        if (now - start > effTimeoutMillis) {
                            throw new TimeoutException("There was no response of the printer within the timeout period.");
                        }
                    }
                }
            } else {
                // ESC/POS waits for a reply of 8 or more bytes that matchesPatternOne rates 0,
                // sending the query again after any other full-length reply.
                byte[] readBuffer = new byte[10];
                byte[] paperStatusQuery2 = {0x1b, 0x1d, 0x03, 0x00, 0x00, 0x00};

                writePort(paperStatusQuery2, 0, paperStatusQuery2.length);

                while (true) {
                    // readPort returns 0 when nothing is waiting, so only a reply of 8 or more
                    // bytes counts.
                    if (readPort(readBuffer, 0, readBuffer.length) >= 8) {
                        if (PrinterUtils.matchesPatternOne(readBuffer) == 0) {
                            break;
                        }

                        writePort(paperStatusQuery2, 0, paperStatusQuery2.length);
                    }

                    // Status is polled each pass so a printer that goes offline stops the wait at
                    // once.
                    previousStatus = fetchStatus(false);
                    if (previousStatus.offline) {
                        throw new StarIOPortException("Printer is offline");
                    }

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    long now = System.currentTimeMillis();
                
                    if (now - start > effTimeoutMillis) {
                        throw new TimeoutException("There was no response of the printer within the timeout period.");
                    }
                }
            }

            // set checked block mode
            byte[] enableCheckedBlockQuery = {0x1b, 0x1d, 0x03, 0x03, 0x00, 0x00};
            // Sent only after the wait succeeds.
            writePort(enableCheckedBlockQuery, 0, enableCheckedBlockQuery.length);

            return previousStatus;
        } catch (TimeoutException e) {
            throw new StarIOPortException(e.getMessage());
        }
    }

    @Override
    public StarPrinterStatus endCheckedBlock() throws StarIOPortException {
        byte[] endCheckedBlockQuery = null;

        try {
            if (STAR_LINE_MODE.equals(emulation)) {
                endCheckedBlockQuery = new byte[] {0x17};
            } else if (ESC_POS_MODE.equals(emulation)) {
                endCheckedBlockQuery = new byte[] {0x1b, 0x1d,  0x03, 0x01, 0x00, 0x00};
            }

            // send
            writePort(endCheckedBlockQuery, 0, endCheckedBlockQuery.length);

            // set paper present
            endCheckedBlockQuery = new byte[] {0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00};
            writePort(endCheckedBlockQuery, 0, endCheckedBlockQuery.length);

            // send
            int effTimeoutMillis = this.endCheckedBlockTimeoutMillis;
            if (effTimeoutMillis <= 10000) {
                effTimeoutMillis = 10000;
            }

            long now = System.currentTimeMillis();

            // Gives a defined result even when the ESC/POS loop breaks before its first status
            // fetch.
            StarPrinterStatus previousStatus = fetchStatus(false);

            if (STAR_LINE_MODE.equals(emulation)) {
                while (true) {
                    previousStatus = fetchStatus(false);
                    if (previousStatus.offline) {
                        break;
                    }

                    // beginCheckedBlock waits for 1, and this waits for 2.
                    if (previousStatus.etbCounter == 2) {
                        break;
                    }

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    long later = System.currentTimeMillis();
                    if (later - now > effTimeoutMillis) {
                        throw new TimeoutException("There was no response of the printer within the timeout period.");
                    }
                }
            } else {
                byte[] readBuffer = new byte[10];
                byte[] query = {0x1b, 0x1d, 0x03, 0x00, 0x00, 0x00};
                writePort(query, 0, query.length);

                while (true) {
                    if (readPort(readBuffer, 0, readBuffer.length) >= 8) {
                        // beginCheckedBlock waits for pattern result 0, and this waits for 1.
                        if (PrinterUtils.matchesPatternOne(readBuffer) == 1) {
                            break;
                        }

                        writePort(query, 0, query.length);
                    }

                    previousStatus = fetchStatus(false);

                    if (previousStatus.offline) {
                        break;
                    }

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    
                    long later = System.currentTimeMillis();
                    if (later - now > effTimeoutMillis) {
                        throw new TimeoutException("There was no response of the printer within the timeout period.");
                    }
                }
            }

            return previousStatus;
        } catch (TimeoutException e) {
            throw new StarIOPortException(e.getMessage());
        }
    }

    /**
     * Reads the zero-terminated name at NAME_OFFSET, at most 64 bytes, and accepts only the two
     * exact names listed.
     */
    private boolean isSupportedModel(byte[] data) {
        int modelNameLength = 0;
        int offset = NAME_OFFSET;

        while ((modelNameLength < MAX_NAME_LENGTH) && (data[offset + modelNameLength] != 0x00)) {
            modelNameLength++;
        }

        String name = new String(data, offset, modelNameLength);

        if (name.equals("TSP143 (STR_T-001)") ||
            name.equals("TSP113 (STR_T-001)")) {
            return true;
        }
        
        return false;
    }

    /**
     * Options starting with "l" are skipped here. Any other option yields the four characters from
     * its first "910": "9101" gives 9101, and a text ending in "9105x" gives 9105. An option
     * shorter than that is ignored, and a non-numeric result such as "910a" resets portNumber to
     * 0. A later option overrides an earlier one.
     */
    private void applyOption(String opt) {
        if (opt.startsWith("l")) {
            // nop
        } else {
            int idx = opt.indexOf("910");
            if (idx == -1)
                return;
            if (opt.length() < idx + 4)
                return;
            String portNumberStr = opt.substring(idx, idx + 4);
            try {
                portNumber = Integer.parseInt(portNumberStr);
                portNumberFromSettings = true;
            } catch (NumberFormatException e) {
                portNumber = 0;
            }
        }
    }

    @Override
    public Map<String, String> getFirmwareInformation() throws StarIOPortException {
        if (this.retreiveStatus().offline) {
            throw new StarIOPortException("printer is offline.");
        }

        Map<String, String> result = new HashMap<String, String>();

        if (tsp100Lan) {
            modelName = "TSP100LAN";
            firmwareVersion = "";
        } else if (detectedModel.equals("DK-AirCash")) {
            modelName = detectedModel;
            firmwareVersion = airCashVersion;
        } else {
            if (portNumberFromSettings) {
                modelName = "";
                firmwareVersion = "";
            } else {
                queryModelAndVersion();
            }
        }

        result.put(PrinterUtils.MODEL_NAME_KEY, modelName);
        result.put(PrinterUtils.FIRMWARE_VERSION_KEY, firmwareVersion);

        return result;
    }

    /**
     * Sends buffer followed by suffix, reads raw bytes until at least 7 have arrived or the
     * floored timeout passes, and returns what lies between that same prefix and suffix. It throws
     * when no such span is found.
     */
    private byte[] sendDipCommand(byte[] buffer, byte[] suffix) throws StarIOPortException {
        byte[] command = new byte[buffer.length + suffix.length];
        System.arraycopy(buffer, 0, command, 0, buffer.length);
        System.arraycopy(suffix, 0, command, buffer.length, suffix.length);

        try {
            writePort(command, 0, command.length);
        } catch (StarIOPortException e) {
            throw new StarIOPortException(e.getMessage());
        }

        // receive step

        int effectiveTimeout = timeoutMillis;

        if (effectiveTimeout <= 10000) {
            effectiveTimeout = 10000;
        }

        long startTime = System.currentTimeMillis();
        byte[] readBuffer = new byte[100];
        int bytesRead = 0;
        int read;

        try {
            while (true) {
                // Polls available() without sleeping, so this loop spins until data or the
                // deadline.
                if (inputStream.available() > 0) {
                    read = inputStream.read(readBuffer, bytesRead, readBuffer.length - bytesRead);
                    bytesRead += read;

                    // Stops after the first read that brings the total to 7 or more; later bytes
                    // stay in the stream.
                    if (bytesRead >= 7) {
                        break;
                    }
                }

                long now = System.currentTimeMillis();
                if (now - startTime > effectiveTimeout) {
                    throw new TimeoutException("There was no response of the device within the timeout period.");
                }
            }
        } catch (IOException e) {
            throw new StarIOPortException(e.getMessage());
        } catch (TimeoutException e) {
            throw new StarIOPortException(e.getMessage());
        }

        byte[] data = new byte[bytesRead];
        System.arraycopy(readBuffer, 0, data, 0, bytesRead);

        byte[] result = PrinterUtils.extractBetween(data, buffer, suffix);
        if (result != null) {
            return result;
        }

        throw new StarIOPortException("Failed to parse dip-switch condition.");
    }

    @Override
    public Map<String, Boolean> getDipSwitchInformation() throws StarIOPortException {
        if (this.retreiveStatus().offline) {
            throw new StarIOPortException("printer is offline.");
        }

        if (portNumberFromSettings) {
            throw new StarIOPortException("This model is not supported this method.");
        }

        byte[] response1 = {};
        byte[] response2 = {};

        if (detectedModel.startsWith("DK-AirCash")) {
            byte[] message1;
            byte[] message2;
            byte[] suffix;

            if (airCashVersion.equals("1.0")) {
                message1 = new byte[]{0x1b, 0x3f, 0x21, 0x31};
                message2 = new byte[]{0x1b, 0x3f, 0x21, 0x32};
                suffix = new byte[]{0x0a, 0x00};
            } else {
                message1 = new byte[]{0x1b, 0x23, 0x2c, 0x31};
                message2 = new byte[]{0x1b, 0x23, 0x2c, 0x32};
                suffix = new byte[]{0x0a, 0x00};
            }

            response1 = this.sendDipCommand(message1, suffix);
            response2 = this.sendDipCommand(message2, suffix);
        } else {
            throw new StarIOPortException("This model is not supported this method.");
        }

        return PrinterUtils.parseDipSwitches(response1, response2);
    }
}
