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
    private static final int READ_BUFFER_SIZE = 512;
    private String hostAddress;

    NetworkPrinterPort(String portName, String portSettings, int timeoutMillis) throws StarIOPortException {
        super(portName, portSettings, timeoutMillis);
    }

    /**
     * Reads only what is already buffered and never blocks; returns 0 when the range would overrun
     * buffer or on an I/O error, so callers cannot tell an error from no data.
     */
    private synchronized int readData(byte[] buffer, int offset, int size) {
        int readBytes = 0;
        if (buffer.length < offset + size) {
            return 0;
        }
        if (!socket.isConnected()) {
            try {
                openSocket();
            } catch (StarIOPortException e) {
                return 0;
            }
        }
        while (true) {
            int canRead = size - readBytes;
            if (canRead <= 0) {
                return readBytes;
            }
            try {
                if (inputStream.available() == 0) {
                    return readBytes;
                }
                // inputStream.read may return fewer bytes than asked, so the loop repeats until
                // size is reached or the stream runs dry.
                readBytes = inputStream.read(buffer, readBytes, canRead) + readBytes;
            } catch (IOException e2) {
                return 0;
            }
        }
    }

    @Override
    public synchronized StarPrinterStatus retreiveStatus() throws StarIOPortException {
        StarPrinterStatus result = new StarPrinterStatus();
        if (!socket.isConnected()) {
            openSocket();
        }
        byte[] readBuffer = new byte[READ_BUFFER_SIZE];
        byte[] commands = new byte[]{(byte) 0, (byte) 0, (byte) 48, (byte) 0, (byte) 35, (byte) -116, (byte) 0, (byte) 5, (byte) 48, (byte) 0, (byte) 0, (byte) 0, (byte) 0};
        byte[] magic = new byte[]{(byte) 0, (byte) 0, (byte) 49, (byte) 0, (byte) 35, (byte) -116, (byte) 0};
        byte[] magicKeep = new byte[7];
        long timeout1 = System.currentTimeMillis() + ((long) this.timeoutMillis);
        InetAddress address;
        try {
            address = InetAddress.getByName(this.hostAddress);
        } catch (UnknownHostException e8) {
            throw new StarIOPortException(e8.getMessage());
        }
        DatagramPacket packet = new DatagramPacket(commands, commands.length, address, 9100);
        while (true) {
            DatagramSocket socket;
            try {
                // Binding the local side to 9100 fails with an exception if another socket already
                // holds that port, which ends the call rather than retrying.
                socket = new DatagramSocket(9100);
            } catch (IOException e7) {
                throw new StarIOPortException(e7.getMessage());
            }
            try {
                // A 100 ms receive timeout keeps each attempt short; the overall limit is
                // this.timeoutMillis, checked after each pause.
                socket.setSoTimeout(100);
                socket.send(packet);
                DatagramPacket responsePacket = new DatagramPacket(readBuffer, READ_BUFFER_SIZE);
                try {
                    socket.receive(responsePacket);
                    byte[] readBytes = responsePacket.getData();
                    int index = 0;
                    // Look for the status reply header; the status bytes follow 14 bytes after it.
                    for (int indexMax = readBytes.length; indexMax >= 23; indexMax--) {
                        System.arraycopy(readBytes, index, magicKeep, 0, 7);
                        if (Arrays.equals(magicKeep, magic)) {
                            System.arraycopy(readBytes, index + 14, result.raw, 0, 9);
                            result.rawLength = 9;
                            PrinterUtils.parseFullStatus(result);
                            this.lastStatus = (StarPrinterStatus) result.clone();
                            return this.lastStatus;
                        }
                        index++;
                    }
                } catch (SocketTimeoutException e2) {
                    // No reply yet; retried below.
                }
            } catch (IOException e5) {
                throw new StarIOPortException(e5.getMessage());
            } finally {
                socket.close();
            }
            // A random 300-599 ms pause between attempts spreads out retries.
            Random random = new Random();
            try {
                Thread.sleep((long) (random.nextInt(300) + 300));
            } catch (InterruptedException e3) {
            }
            // The deadline is checked only after a pause, so the call can run up to about 600 ms
            // past this.timeoutMillis.
            if (timeout1 <= System.currentTimeMillis()) {
                throw new StarIOPortException("Couldn't get printer status because device is busy.");
            }
        }
    }

    @Override
    public synchronized StarPrinterStatus beginCheckedBlock() throws StarIOPortException {
        StarPrinterStatus status = retreiveStatus();
        if (status.offline) {
            throw new StarIOPortException("Failed because printer is offline.");
        }
        byte[] queryCommands = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 27, (byte) 35, (byte) 44, (byte) 49, (byte) 10, (byte) 0};
        try {
            writePort(queryCommands, 0, queryCommands.length);
        } catch (StarIOPortException e12) {
            throw new StarIOPortException(e12.getMessage());
        }
        int timeoutMillis = this.timeoutMillis;
        // Waits are never shorter than 10 seconds, even when the port timeout is smaller.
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
                if (inputStream.available() > 0) {
                    int read = inputStream.read(readBuffer, readLength, readBuffer.length - readLength);
                    readLength += read;
                    bytesRead += read;
                }
                // bytesRead counts bytes not yet ruled out from offset, so at least 7 must remain
                // before a 7-byte match can be tested.
                while (bytesRead >= 7) {
                    // The reply echoes the query 27 35 44 49 x 10 0; byte offset+4 is left free
                    // because it carries the value read after the loop.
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
                } else if (System.currentTimeMillis() - timeStart > ((long) timeoutMillis)) {
                    throw new TimeoutException("There was no response of the device within the timeout period.");
                } else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            } catch (IOException e2) {
                throw new StarIOPortException(e2.getMessage());
            } catch (TimeoutException e3) {
                throw new StarIOPortException(e3.getMessage());
            }
        }
        // The byte between the echoed header and the trailing 10 0 feeds PrinterUtils.getBasePort,
        // and a nonzero result becomes the end-block wait.
        int aquiredPort = PrinterUtils.getBasePort(new byte[]{readBuffer[offset + 4]}, this.timeoutMillis);
        if (aquiredPort != 0) {
            this.endCheckedBlockTimeoutMillis = aquiredPort;
        }
        // Configuration is written only after the query reply has been matched above.
        byte[] configureCommands = new byte[]{(byte) 27, (byte) 42, (byte) 114, (byte) 66, (byte) 27, (byte) 29, (byte) 3, (byte) 4, (byte) 0, (byte) 0, (byte) 27, (byte) 29, (byte) 3, (byte) 2, (byte) 0, (byte) 0, (byte) 27, (byte) 29, (byte) 3, (byte) 0, (byte) 0, (byte) 0};
        writePort(configureCommands, 0, configureCommands.length);
        byte[] readBuffer2 = new byte[READ_BUFFER_SIZE];
        byte[] transmitEnd = new byte[]{(byte) 27, (byte) 29, (byte) 3, (byte) 0, (byte) 0, (byte) 0};
        long timeStart2 = System.currentTimeMillis();
        do {
            // Replies shorter than 8 bytes are ignored and status is polled again.
            if (readData(readBuffer2, 0, readBuffer2.length) >= 8) {
                int patternCheck = PrinterUtils.matchesPatternOne(readBuffer2);
                // A match result of 0 means the counter condition holds; the clear request is sent
                // and the status taken at the start is returned.
                if (patternCheck == 0) {
                    byte[] clearCommands = new byte[]{(byte) 27, (byte) 29, (byte) 3, (byte) 3, (byte) 0, (byte) 0};
                    writePort(clearCommands, 0, clearCommands.length);
                    return status;
                }
                writePort(transmitEnd, 0, transmitEnd.length);
            }
            // Each pass re-reads status over UDP so a printer going offline ends the wait at once.
            status = retreiveStatus();
            if (status.offline) {
                throw new StarIOPortException("Failed because printer is offline before Print End counter is zero.");
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e4) {
                e4.printStackTrace();
            }
        } while (System.currentTimeMillis() - timeStart2 <= ((long) timeoutMillis));
        throw new StarIOPortException("There was no response of the printer within the timeout period.");
    }

    @Override
    public StarPrinterStatus endCheckedBlock() throws StarIOPortException {
        StarPrinterStatus result;
        // Endings are sent first, then replies are polled until the counter reads 1 or the wait
        // runs out.
        byte[] commands = new byte[]{(byte) 27, (byte) 29, (byte) 3, (byte) 1, (byte) 0, (byte) 0, (byte) 27, (byte) 29, (byte) 3, (byte) 4, (byte) 0, (byte) 0, (byte) 27, (byte) 29, (byte) 3, (byte) 0, (byte) 0, (byte) 0};
        writePort(commands, 0, commands.length);
        byte[] readBuffer = new byte[READ_BUFFER_SIZE];
        byte[] transmitEnd = new byte[]{(byte) 27, (byte) 29, (byte) 3, (byte) 0, (byte) 0, (byte) 0};
        int timeoutMillis = this.endCheckedBlockTimeoutMillis;
        // Same 10-second floor as in beginCheckedBlock, applied to the value taken from the
        // device.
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
            int size = readData(readBuffer, 0, readBuffer.length);
            while (size >= 8) {
                // Masking with 145 keeps bits 0, 4 and 7 only, so a status block is recognised by
                // its header shape whatever its other bits say.
                if ((readBuffer[offset] & 145) == 1 && (readBuffer[offset + 1] & 145) == 128 && (readBuffer[offset + 2] & 145) == 0 && (readBuffer[offset + 3] & 145) == 0 && (readBuffer[offset + 4] & 145) == 0 && (readBuffer[offset + 5] & 145) == 0 && (readBuffer[offset + 6] & 145) == 0) {
                    // Skip a status block whose length is taken from its header byte.
                    int skip = ((readBuffer[offset] & 32) >> 2) + ((readBuffer[offset] & 14) >> 1);
                    offset += skip;
                    size -= skip;
                } else if (readBuffer[offset] != (byte) 27 || readBuffer[offset + 1] != (byte) 29 || readBuffer[offset + 2] != (byte) 3 || readBuffer[offset + 3] != (byte) 0 || readBuffer[offset + 4] != (byte) 0 || readBuffer[offset + 5] != (byte) 0 || readBuffer[offset + 7] != (byte) 0) {
                    offset++;
                    size--;
                } else if (readBuffer[offset + 6] == (byte) 1) {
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

    @Override
    protected synchronized void openSocket() throws StarIOPortException {
        InetSocketAddress socketAddress;
        try {
            // portName must carry a 4-character prefix before the host; a shorter name throws
            // here.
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
            // The socket is bound before the UDP request so getLocalPort below returns the real
            // port.
            this.socket.setReuseAddress(true);
            this.socket.bind(null);
        } catch (IOException e13) {
            throw new StarIOPortException(e13.getMessage());
        }
        boolean found = false;
        byte[] readBuffer = new byte[READ_BUFFER_SIZE];
        // The request carries the local TCP port so the device can tell whose connection it accepts.
        byte[] commands = new byte[]{(byte) 0, (byte) 0, (byte) 48, (byte) 0, (byte) 35, (byte) -116, (byte) 0, (byte) 5, (byte) 49, (byte) (this.socket.getLocalPort() / 256), (byte) (this.socket.getLocalPort() % 256), (byte) 0, (byte) 10};
        long timeout1 = System.currentTimeMillis() + ((long) this.timeoutMillis);
        InetAddress address;
        try {
            address = InetAddress.getByName(this.hostAddress);
        } catch (UnknownHostException e3) {
            throw new StarIOPortException(e3.getMessage());
        }
        DatagramPacket packet = new DatagramPacket(commands, commands.length, address, 9100);
        while (true) {
            DatagramSocket socket;
            try {
                socket = new DatagramSocket(9100);
            } catch (IOException e9) {
                throw new StarIOPortException(e9.getMessage());
            }
            try {
                socket.setSoTimeout(100);
                socket.send(packet);
                DatagramPacket responsePacket = new DatagramPacket(readBuffer, READ_BUFFER_SIZE);
                try {
                    socket.receive(responsePacket);
                    byte[] readBytes = responsePacket.getData();
                    // getData returns the whole 512-byte buffer, so this length check always
                    // passes whatever the reply size.
                    if (readBytes.length >= 23) {
                        // The reply names the host the device is reserved for; check whether it is this one.
                        byte[] originalAddress = new byte[]{readBytes[8], readBytes[9], readBytes[10], readBytes[11]};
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
                } catch (SocketTimeoutException e5) {
                    // No reply yet; retried below.
                }
            } catch (IOException e7) {
                throw new StarIOPortException(e7.getMessage());
            } finally {
                socket.close();
            }
            // Without a match the loop retries until the deadline, and then reports the device
            // busy.
            if (!found) {
                Random random = new Random();
                try {
                    Thread.sleep((long) (random.nextInt(300) + 300));
                } catch (InterruptedException e6) {
                }
                if (timeout1 > System.currentTimeMillis()) {
                    continue;
                }
            }
            if (!found) {
                throw new StarIOPortException("Device is busy.");
            }
            try {
                // The TCP connect happens only after the device has named this host in its reply.
                this.socket.connect(socketAddress, this.timeoutMillis);
                this.outputStream = new DataOutputStream(this.socket.getOutputStream());
                this.inputStream = new DataInputStream(this.socket.getInputStream());
            } catch (UnknownHostException e10) {
                throw new StarIOPortException("Cannot connect to printer.");
            } catch (IOException e11) {
                throw new StarIOPortException("Printer might be power off.");
            }
            this.detectedModel = "DK-AirCash-W";
            return;
        }
    }
}
