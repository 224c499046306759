/*
 * Talks to a network printer over TCP port 9100 for print data and uses UDP datagrams to the same
 * port for status queries and for reserving the device before connecting. openSocket takes
 * hostAddress from portName and binds a TCP socket. It then repeats a UDP request until the reply
 * names one of this machine's addresses, and only then connects and sets the streams;
 * retreiveStatus and readData call it whenever the socket is not connected. beginCheckedBlock and
 * endCheckedBlock bracket a job: each polls status and the input stream with sleeps until an
 * expected reply arrives or its wait runs out. The methods share the inherited socket, streams,
 * lastStatus and endCheckedBlockTimeoutMillis.
 */
package com.starmicronics.stario;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Random;
import java.util.concurrent.TimeoutException;

class NetworkPrinterPort extends TCPPort {
    /**
     * Size of every read and datagram buffer; it also bounds how many reply bytes a single scan
     * can examine.
     */
    private static final int READ_BUFFER_SIZE = 512;
    /**
     * Host part of portName, set by openSocket and reused by retreiveStatus to address its UDP
     * status query.
     */
    private String hostAddress;

    NetworkPrinterPort(String portName, String portSettings, int timeoutMillis) throws StarIOPortException {
        super(portName, portSettings, timeoutMillis);
    }

    /**
     * Copies only bytes already available on the TCP stream, without waiting, and returns how many
     * it got. It returns 0 when offset plus size exceeds the buffer, when reconnecting fails or on
     * an IOException, so callers poll it in loops with sleeps between calls.
     */
    private synchronized int readData(byte[] buffer, int offset, int size) {
        int readBytes = 0;
        if (buffer.length < offset + size) {
            return 0;
        }
        // A socket that is not connected is opened first, which also creates inputStream.
        if (!socket.isConnected()) {
            try {
                openSocket();
            } catch (StarIOPortException e) {
                return 0;
            }
        }
        while (true) {
            // readBytes is both the running total and the next write position in buffer.
            int canRead = size - readBytes;
            if (canRead <= 0) {
                return readBytes;
            }
            try {
                // Stops as soon as nothing is buffered, so a short count is a normal result.
                if (inputStream.available() == 0) {
                    return readBytes;
                }
                readBytes = inputStream.read(buffer, readBytes, canRead) + readBytes;
            } catch (IOException e) {
                return 0;
            }
        }
    }

    /**
     * Asks for status over UDP rather than the TCP stream. Each attempt binds a fresh datagram
     * socket, sends the request and scans one reply for a 7-byte header. Attempts repeat with
     * random pauses until a header is found or the deadline passes.
     */
    @Override
    public synchronized StarPrinterStatus retreiveStatus() throws StarIOPortException {
        StarPrinterStatus result = new StarPrinterStatus();
        if (!socket.isConnected()) {
            openSocket();
        }
        byte[] readBuffer = new byte[READ_BUFFER_SIZE];
        byte[] commands = new byte[]{0, 0, 48, 0, 35, -116, 0, 5, 48, 0, 0, 0, 0};
        byte[] magic = new byte[]{0, 0, 49, 0, 35, -116, 0};
        byte[] magicKeep = new byte[7];
        long deadline = System.currentTimeMillis() + this.timeoutMillis;
        InetAddress address;
        try {
            address = InetAddress.getByName(this.hostAddress);
        } catch (UnknownHostException e) {
            throw new StarIOPortException(e.getMessage());
        }
        DatagramPacket packet = new DatagramPacket(commands, commands.length, address, 9100);
        while (true) {
            DatagramSocket datagramSocket;
            try {
                // The socket is recreated on each attempt and closed in the finally block, so
                // local port 9100 is free again for the next bind.
                datagramSocket = new DatagramSocket(9100);
            } catch (IOException e) {
                throw new StarIOPortException(e.getMessage());
            }
            try {
                // A 100 ms receive timeout keeps each attempt short; the overall limit is
                // this.timeoutMillis, checked after each pause.
                datagramSocket.setSoTimeout(100);
                datagramSocket.send(packet);
                DatagramPacket responsePacket = new DatagramPacket(readBuffer, READ_BUFFER_SIZE);
                try {
                    datagramSocket.receive(responsePacket);
                    byte[] readBytes = responsePacket.getData();
                    int index = 0;
                    // Look for the status reply header; the status bytes follow 14 bytes after it.
                    for (int indexMax = readBytes.length; indexMax >= 23; indexMax--) {
                        // indexMax runs from 512 down to 23, so index goes from 0 to 489, and the
                        // 9-byte copy at index + 14 ends at most at 489 + 23 = 512, inside the
                        // buffer.
                        System.arraycopy(readBytes, index, magicKeep, 0, 7);
                        if (Arrays.equals(magicKeep, magic)) {
                            System.arraycopy(readBytes, index + 14, result.raw, 0, 9);
                            result.rawLength = 9;
                            PrinterUtils.parseFullStatus(result);
                            // lastStatus keeps a copy separate from result, and that copy is what
                            // the caller receives.
                            this.lastStatus = (StarPrinterStatus) result.clone();
                            return this.lastStatus;
                        }
                        index++;
                    }
                } catch (SocketTimeoutException e) {
                    // No reply yet; retried below.
                }
            } catch (IOException e) {
                throw new StarIOPortException(e.getMessage());
            } finally {
                datagramSocket.close();
            }
            // nextInt(300) + 300 spreads each pause over 300 to 599 ms.
            Random random = new Random();
            try {
                Thread.sleep(random.nextInt(300) + 300);
            } catch (InterruptedException e) {
            }
            // The deadline is checked only after a pause, so the call can run up to about 600 ms
            // past this.timeoutMillis.
            if (deadline <= System.currentTimeMillis()) {
                throw new StarIOPortException("Couldn't get printer status because device is busy.");
            }
        }
    }

    /**
     * Prepares a checked block in three stages. It rejects an offline printer, then sends a query
     * and waits for its echo to learn the end-block wait. Finally it sends configuration commands
     * and polls until PrinterUtils.matchesPatternOne accepts a reply, returning the status from
     * the latest retreiveStatus call.
     */
    @Override
    public synchronized StarPrinterStatus beginCheckedBlock() throws StarIOPortException {
        StarPrinterStatus status = retreiveStatus();
        if (status.offline) {
            throw new StarIOPortException("Failed because printer is offline.");
        }
        byte[] queryCommands = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 27, 35, 44, 49, 10, 0};
        try {
            writePort(queryCommands, 0, queryCommands.length);
        } catch (StarIOPortException e) {
            throw new StarIOPortException(e.getMessage());
        }
        // Both waits in this method last at least 10000 ms: a timeoutMillis of 3000 becomes 10000,
        // while 15000 stays 15000.
        int timeoutMillis = this.timeoutMillis;
        if (timeoutMillis <= 10000) {
            timeoutMillis = 10000;
        }
        long timeStart = System.currentTimeMillis();
        byte[] readBuffer = new byte[READ_BUFFER_SIZE];
        int offset = 0;
        int readLength = 0;
        int bytesRead = 0;
        boolean readEnd = false;
        while (true) {
            try {
                // New bytes are appended at readLength, so data from earlier polls stays in place
                // for the scan.
                if (inputStream.available() > 0) {
                    int read = inputStream.read(readBuffer, readLength, readBuffer.length - readLength);
                    readLength += read;
                    bytesRead += read;
                }
                // bytesRead counts the unscanned bytes from offset, and each mismatch moves offset
                // on by one. The scan stops with fewer than 7 left, so offset + 6 stays within
                // what was read. The echo must match at positions 0 to 3, 5 and 6, leaving
                // position 4 free.
                while (bytesRead >= 7) {
                    if (readBuffer[offset] != 27 || (readBuffer[offset + 1] != 35 || (readBuffer[offset + 2] != 44 || (readBuffer[offset + 3] != 49 || (readBuffer[offset + 5] != 10 || readBuffer[offset + 6] != 0))))) {
                        offset++;
                        bytesRead--;
                    } else {
                        readEnd = true;
                        break;
                    }
                }
                if (readEnd) {
                    break;
                } else if (System.currentTimeMillis() - timeStart > timeoutMillis) {
                    throw new TimeoutException("There was no response of the device within the timeout period.");
                } else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            } catch (IOException e) {
                throw new StarIOPortException(e.getMessage());
            } catch (TimeoutException e) {
                throw new StarIOPortException(e.getMessage());
            }
        }
        // The byte between the echoed header and the trailing 10 0 feeds
        // PrinterUtils.getEndCheckedBlockTimeout, and a nonzero result becomes the end-block wait.
        int acquiredTimeout = PrinterUtils.getEndCheckedBlockTimeout(new byte[]{readBuffer[offset + 4]}, this.timeoutMillis);
        // A result of 0 leaves endCheckedBlockTimeoutMillis at its previous value.
        if (acquiredTimeout != 0) {
            this.endCheckedBlockTimeoutMillis = acquiredTimeout;
        }
        byte[] configureCommands = new byte[]{27, 42, 114, 66, 27, 29, 3, 4, 0, 0, 27, 29, 3, 2, 0, 0, 27, 29, 3, 0, 0, 0};
        writePort(configureCommands, 0, configureCommands.length);
        byte[] replyBuffer = new byte[READ_BUFFER_SIZE];
        byte[] transmitEnd = new byte[]{27, 29, 3, 0, 0, 0};
        timeStart = System.currentTimeMillis();
        do {
            // Only a reply of at least 8 bytes is tested. A result of 0 from matchesPatternOne
            // ends the block with clearCommands; any other result writes transmitEnd again and
            // polling continues.
            if (readData(replyBuffer, 0, replyBuffer.length) >= 8) {
                int patternCheck = PrinterUtils.matchesPatternOne(replyBuffer);
                if (patternCheck == 0) {
                    byte[] clearCommands = new byte[]{27, 29, 3, 3, 0, 0};
                    writePort(clearCommands, 0, clearCommands.length);
                    return status;
                }
                writePort(transmitEnd, 0, transmitEnd.length);
            }
            // Status is refreshed every round, even without a reply, so an offline printer ends
            // the wait early, and the refreshed status is what a later success returns.
            status = retreiveStatus();
            if (status.offline) {
                throw new StarIOPortException("Failed because printer is offline before Print End counter is zero.");
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (System.currentTimeMillis() - timeStart <= timeoutMillis);
        throw new StarIOPortException("There was no response of the printer within the timeout period.");
    }

    /**
     * Writes the end-of-block commands, then every 200 ms refreshes status and scans the available
     * input for an 8-byte reply whose byte 6 is 1. The wait is endCheckedBlockTimeoutMillis, which
     * beginCheckedBlock may set, with a floor of 10000 ms.
     */
    @Override
    public StarPrinterStatus endCheckedBlock() throws StarIOPortException {
        StarPrinterStatus result;
        byte[] commands = new byte[]{27, 29, 3, 1, 0, 0, 27, 29, 3, 4, 0, 0, 27, 29, 3, 0, 0, 0};
        writePort(commands, 0, commands.length);
        byte[] readBuffer = new byte[READ_BUFFER_SIZE];
        byte[] transmitEnd = new byte[]{27, 29, 3, 0, 0, 0};
        int timeoutMillis = this.endCheckedBlockTimeoutMillis;
        if (timeoutMillis <= 10000) {
            timeoutMillis = 10000;
        }
        long timeStart = System.currentTimeMillis();
        do {
            result = retreiveStatus();
            if (result.offline) {
                throw new StarIOPortException("Failed because printer is offline before Print End counter is updated.");
            }
            int offset = 0;
            // Each round scans only the bytes read in that round, starting from index 0.
            int size = readData(readBuffer, 0, readBuffer.length);
            while (size >= 8) {
                // Mask 145 keeps bits 7, 4 and 0, so a byte with bit 0 set followed by six bytes
                // with those bits clear is treated as a status block.
                if ((readBuffer[offset] & 145) == 1 && (readBuffer[offset + 1] & 145) == 128 && (readBuffer[offset + 2] & 145) == 0 && (readBuffer[offset + 3] & 145) == 0 && (readBuffer[offset + 4] & 145) == 0 && (readBuffer[offset + 5] & 145) == 0 && (readBuffer[offset + 6] & 145) == 0) {
                    // Skip a status block whose length is taken from its header byte.
                    int skip = ((readBuffer[offset] & 32) >> 2) + ((readBuffer[offset] & 14) >> 1);
                    // The length comes from bit 5 and bits 1 to 3 of the first byte. For example,
                    // 0x2F gives (32 >> 2) + (14 >> 1) = 8 + 7 = 15 bytes skipped, and 0x23 gives
                    // 8 + 1 = 9.
                    offset += skip;
                    size -= skip;
                } else if (readBuffer[offset] != 27 || readBuffer[offset + 1] != 29 || readBuffer[offset + 2] != 3 || readBuffer[offset + 3] != 0 || readBuffer[offset + 4] != 0 || readBuffer[offset + 5] != 0 || readBuffer[offset + 7] != 0) {
                    offset++;
                    size--;
                } else if (readBuffer[offset + 6] == 1) {
                    return result;
                } else {
                    writePort(transmitEnd, 0, transmitEnd.length);
                    break;
                }
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (System.currentTimeMillis() - timeStart <= timeoutMillis);
        throw new StarIOPortException("There was no response of the printer within the timeout period.");
    }

    /**
     * Connects only after the device confirms over UDP that it is reserved for this host. The TCP
     * socket is created and bound first so that its local port can go into the request.
     */
    @Override
    protected synchronized void openSocket() throws StarIOPortException {
        InetSocketAddress socketAddress;
        try {
            // hostAddress is everything after the first four characters of portName, and a shorter
            // name throws here.
            this.hostAddress = this.portName.substring(4);
        } catch (IndexOutOfBoundsException e) {
            throw new StarIOPortException(e.getMessage());
        }
        try {
            socketAddress = new InetSocketAddress(this.hostAddress, 9100);
            this.socket = new Socket();
            this.socket.setSoTimeout(this.timeoutMillis);
            this.socket.setKeepAlive(this.keepAlive);
            this.socket.setTcpNoDelay(this.tcpNoDelay);
            this.socket.setReuseAddress(true);
            // Binding to an ephemeral local port before connecting fixes getLocalPort, which the
            // request needs.
            this.socket.bind(null);
        } catch (IOException e) {
            throw new StarIOPortException(e.getMessage());
        }
        boolean found = false;
        // The port goes into commands as high byte then low byte: local port 50000 gives 195 and
        // 80, since 195 * 256 + 80 = 50000.
        byte[] readBuffer = new byte[READ_BUFFER_SIZE];
        // The request carries the local TCP port so the device can tell whose connection it accepts.
        byte[] commands = new byte[]{0, 0, 48, 0, 35, -116, 0, 5, 49, (byte) (this.socket.getLocalPort() / 256), (byte) (this.socket.getLocalPort() % 256), 0, 10};
        long deadline = System.currentTimeMillis() + this.timeoutMillis;
        InetAddress address;
        try {
            address = InetAddress.getByName(this.hostAddress);
        } catch (UnknownHostException e) {
            throw new StarIOPortException(e.getMessage());
        }
        DatagramPacket packet = new DatagramPacket(commands, commands.length, address, 9100);
        while (true) {
            DatagramSocket datagramSocket;
            try {
                datagramSocket = new DatagramSocket(9100);
            } catch (IOException e) {
                throw new StarIOPortException(e.getMessage());
            }
            try {
                datagramSocket.setSoTimeout(100);
                datagramSocket.send(packet);
                DatagramPacket responsePacket = new DatagramPacket(readBuffer, READ_BUFFER_SIZE);
                try {
                    datagramSocket.receive(responsePacket);
                    byte[] readBytes = responsePacket.getData();
                    if (readBytes.length >= 23) {
                        // The reply names the host the device is reserved for; check whether it is this one.
                        byte[] originalAddress = new byte[]{readBytes[8], readBytes[9], readBytes[10], readBytes[11]};
                        // Bytes 8 to 11 of the reply are compared as one 4-byte address with each
                        // address of each local interface, so only 4-byte addresses can match.
                        Enumeration<NetworkInterface> networkInfs = NetworkInterface.getNetworkInterfaces();
                        while (networkInfs.hasMoreElements()) {
                            Enumeration<InetAddress> hostAddresses = networkInfs.nextElement().getInetAddresses();
                            while (hostAddresses.hasMoreElements()) {
                                if (Arrays.equals(originalAddress, hostAddresses.nextElement().getAddress())) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                break;
                            }
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // No reply yet; retried below.
                }
            } catch (IOException e) {
                throw new StarIOPortException(e.getMessage());
            } finally {
                datagramSocket.close();
            }
            // Without a match the loop pauses for 300 to 599 ms and tries again. Once the deadline
            // has passed, the check below throws.
            if (!found) {
                Random random = new Random();
                try {
                    Thread.sleep(random.nextInt(300) + 300);
                } catch (InterruptedException e) {
                }
                if (deadline > System.currentTimeMillis()) {
                    continue;
                }
            }
            if (!found) {
                throw new StarIOPortException("Device is busy.");
            }
            try {
                // connect uses the same timeoutMillis, and the streams are replaced only after it
                // succeeds; readData and the checked-block methods read and write through them.
                this.socket.connect(socketAddress, this.timeoutMillis);
                this.outputStream = new DataOutputStream(this.socket.getOutputStream());
                this.inputStream = new DataInputStream(this.socket.getInputStream());
            } catch (UnknownHostException e) {
                throw new StarIOPortException("Cannot connect to printer.");
            } catch (IOException e) {
                throw new StarIOPortException("Printer might be power off.");
            }
            // A fixed model name is recorded in detectedModel on every successful connection.
            this.detectedModel = "DK-AirCash-W";
            return;
        }
    }
}
