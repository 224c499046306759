/*
 * Central entry point for printer ports. Static methods search for printers by interface prefix,
 * hand out port objects, and turn raster images into a run-length encoded command stream. getPort
 * keeps a shared registry of live ports keyed by exact port name. It returns the same instance,
 * with its open count raised, when name and settings match, and refuses a second open with
 * different settings. The concrete subclass is chosen from the name and from keywords in the
 * settings string. releasePort closes a port and removes it from the registry, so the next getPort
 * for that name builds a new instance.
 */
package com.starmicronics.stario;

import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public abstract class StarIOPort {
    /**
     * Caps one run in compressRasterData. A count of at most 58 fits below the two flag bits set
     * by 0x80 or 0xC0 in the run's lead byte.
     */
    private static final int maxRunLength = 58;
    /**
     * Registry shared by all static methods and guarded by the class lock those methods take.
     * getPort adds to it and reuses entries; releasePort removes them.
     */
    private static final Vector<StarIOPort> openPorts = new Vector<StarIOPort>();
    private String portName = "";
    private String portSettings = "";
    /**
     * Raised once for each getPort call that reuses this instance. releasePort resets it to 0
     * whatever its value.
     */
    private int openCount = 0;

    public static synchronized ArrayList<PortInfo> searchPrinter(String portName) throws StarIOPortException {
        // The prefix match is case-insensitive, so "tcp:" and "TCP:" behave alike. A null portName
        // throws NullPointerException here.
        String portNameUpper = portName.toUpperCase();
        ArrayList<PortInfo> portList = new ArrayList<PortInfo>();
        if (portNameUpper.startsWith("TCP:")) portList.addAll(TCPPort.searchPorts());
        else if (portNameUpper.startsWith("BT:")) {
            portList.addAll(BluetoothPort.searchPrinter(portNameUpper));
        } else if (portNameUpper.startsWith("STARIOVER:")) {
            // A "STARIOVER:" prefix returns no list. Instead it throws an exception whose message
            // is the library version string.
            throw new StarIOPortException(getStarIOVersion());
        } else throw new StarIOPortException("Invalid argument.");
        return portList;
    }

    /**
     * Same as the overload above but with a "USB:" branch that needs the Context. This overload
     * has no "STARIOVER:" branch, so that prefix gives "Invalid argument.".
     */
    public static synchronized ArrayList<PortInfo> searchPrinter(String portName, Context context) throws StarIOPortException {
        String portNameUpper = portName.toUpperCase();
        ArrayList<PortInfo> portList = new ArrayList<PortInfo>();
        if (portNameUpper.startsWith("TCP:")) portList.addAll(TCPPort.searchPorts());
        else if (portNameUpper.startsWith("BT:")) {
            portList.addAll(BluetoothPort.searchPrinter(portNameUpper));
        } else if (portNameUpper.startsWith("USB:")) {
            portList.addAll(UsbPort.getPortList(context));
        } else throw new StarIOPortException("Invalid argument.");
        return portList;
    }

    public static synchronized StarIOPort getPort(String portName, String portSettings, int ioTimeoutMillis) throws StarIOPortException {
        if (portName == null) {
            throw new StarIOPortException("Invalid port name.");
        }
        int i;
        // A null settings string is turned into "" so the equals comparisons and keyword checks
        // below never see null.
        if ((portSettings == null) || (portSettings.equals(""))) {
            portSettings = "";
        }
        // Name matching here is exact and case-sensitive. Only the first entry with the same name
        // is checked: equal settings reuse it, different settings throw at once.
        for (i = 0; i < openPorts.size(); i++) {
            StarIOPort port = openPorts.get(i);
            if (!port.getPortName().equals(portName)) continue;
            if (port.portSettings.equals(portSettings)) {
                // The count is changed under the port's own lock as well, the same lock
                // releasePort holds while closing it.
                synchronized (port) {
                    port.openCount += 1;
                }
                return port;
            }
            throw new StarIOPortException("This port is already opened and is configured with different settings.");
        }
        StarIOPort port;
        if (!TCPPort.isTcpPortName(portName)) {
            if (BluetoothPort.isBluetoothPortName(portName)) {
                // Because && binds tighter than ||, this reads MINI or (PORTABLE and ESCPOS). For
                // example, "Portable;escpos" and "mini" both pick EscPosPort, while "Portable"
                // alone picks BluetoothPort.
                if (portSettings.toUpperCase(Locale.US).contains("MINI") || (portSettings.toUpperCase(Locale.US).contains("PORTABLE")) && (portSettings.toUpperCase(Locale.US).contains("ESCPOS"))) {
                    port = new EscPosPort(portName, portSettings, ioTimeoutMillis);
                } else {
                    port = new BluetoothPort(portName, portSettings, ioTimeoutMillis);
                }
            } else {
                // Without a Context this overload supports only TCP and Bluetooth names; any other
                // name fails here.
                throw new StarIOPortException("Failed to open port");
            }
        } else {
            // The same keyword test as the Bluetooth branch picks WTCPPort. Otherwise, any "WL"
            // substring in the settings picks NetworkPrinterPort, and everything else gets
            // TCPPort.
            if (portSettings.toUpperCase(Locale.US).contains("MINI") || (portSettings.toUpperCase(Locale.US).contains("PORTABLE")) && (portSettings.toUpperCase(Locale.US).contains("ESCPOS"))) {
                port = new WTCPPort(portName, portSettings, ioTimeoutMillis);
            } else {
                if (portSettings.toUpperCase(Locale.US).contains("WL"))
                    port = new NetworkPrinterPort(portName, portSettings, ioTimeoutMillis);
                else {
                    port = new TCPPort(portName, portSettings, ioTimeoutMillis);
                }
            }
        }
        // The port is registered only after its constructor returns, so a constructor that throws
        // leaves the registry unchanged. Name and settings are stored on the base class here.
        port.openCount = 1;
        openPorts.add(port);
        port.portName = portName;
        port.portSettings = portSettings;
        return port;
    }

    public static synchronized StarIOPort getPort(String portName, String portSettings, int ioTimeoutMillis, Context context) throws StarIOPortException {
        if (portName == null) {
            throw new StarIOPortException("Invalid port name.");
        }
        int i;
        if ((portSettings == null) || (portSettings.equals(""))) {
            portSettings = "";
        }
        for (i = 0; i < openPorts.size(); i++) {
            StarIOPort port = openPorts.get(i);
            if (!port.getPortName().equals(portName)) continue;
            if (port.portSettings.equals(portSettings)) {
                synchronized (port) {
                    port.openCount += 1;
                }
                return port;
            }
            throw new StarIOPortException("This port is already opened and is configured with different settings.");
        }
        StarIOPort port;
        if (!TCPPort.isTcpPortName(portName)) {
            if (BluetoothPort.isBluetoothPortName(portName)) {
                if (portSettings.toUpperCase(Locale.US).contains("MINI") || (portSettings.toUpperCase(Locale.US).contains("PORTABLE")) && (portSettings.toUpperCase(Locale.US).contains("ESCPOS"))) {
                    port = new EscPosPort(portName, portSettings, ioTimeoutMillis);
                } else {
                    port = new BluetoothPort(portName, portSettings, ioTimeoutMillis);
                }
            } else {
                // The Context overload adds USB as a third interface, tried only after the TCP and
                // Bluetooth name checks fail.
                if (UsbPort.isUsbPortName(portName))
                    port = new UsbPort(portName, portSettings, ioTimeoutMillis, context);
                else {
                    throw new StarIOPortException("Failed to open port");
                }
            }
        } else {
            if (portSettings.toUpperCase(Locale.US).contains("MINI") || (portSettings.toUpperCase(Locale.US).contains("PORTABLE")) && (portSettings.toUpperCase(Locale.US).contains("ESCPOS"))) {
                port = new WTCPPort(portName, portSettings, ioTimeoutMillis);
            } else {
                if (portSettings.toUpperCase(Locale.US).contains("WL"))
                    port = new NetworkPrinterPort(portName, portSettings, ioTimeoutMillis);
                else {
                    port = new TCPPort(portName, portSettings, ioTimeoutMillis);
                }
            }
        }
        port.openCount = 1;
        openPorts.add(port);
        port.portName = portName;
        port.portSettings = portSettings;
        return port;
    }

    /**
     * Forwards to EscPosPort only and takes no instance, so it is a static hook rather than a
     * per-port action.
     */
    public static void InterruptOpen() throws StarIOPortException {
        EscPosPort.InterruptOpen();
    }

    /**
     * Closes and unregisters the port in one step, however many getPort calls share it. Other
     * holders of the same instance are left with a closed port.
     */
    public static synchronized void releasePort(StarIOPort port) throws StarIOPortException {
        if (port == null) {
            return;
        }
        synchronized (port) {
            // A failed close is swallowed, so the port is still reset and removed from the
            // registry even when closePort throws.
            try {
                port.closePort();
            } catch (StarIOPortException e) {
            }
            port.openCount = 0;
            openPorts.remove(port);
        }
    }

    /**
     * Kept as a plain alias that forwards every argument unchanged.
     */
    @Deprecated
    public static byte[] generateBitImageCommand(int width, int height, byte[] imageData, String portSettings) throws StarIOPortException {
        return compressRasterData(width, height, imageData, portSettings);
    }

    /**
     * Returns null, without checking any other argument, unless the settings name MINI, or
     * PORTABLE together with ESCPOS. width is bytes per line and height is the number of lines;
     * the data must hold at least width × height bytes.
     */
    public static byte[] compressRasterData(int width, int height, byte[] imageData, String portSettings) throws StarIOPortException {
        // Enum toString gives the constant name here, so this is the same MINI or (PORTABLE and
        // ESCPOS) test getPort uses, matched in upper case.
        if (!portSettings.toUpperCase(Locale.US).contains("MINI") && !((portSettings.toUpperCase(Locale.US).contains(PrinterModel.PORTABLE.toString().toUpperCase(Locale.US))) && (portSettings.toUpperCase(Locale.US).contains(PrinterEmulation.ESCPOS.toString().toUpperCase(Locale.US))))) {
            return null;
        }
        if (width <= 0) {
            throw new StarIOPortException("The specified width is invalid. - The current width is 0 or less than 0");
        }
        if (height <= 0) {
            throw new StarIOPortException("The specified height is invalid. - The current width is 0 or less than 0");
        }
        if (imageData == null) {
            throw new StarIOPortException("The specified imageData is invalid. - The current imageData is null.");
        }
        ArrayList<Byte> compressed = new ArrayList<Byte>();
        // m is the read index into imageData and keeps advancing across all bands.
        int m = 0;
        // Run-length encode the image in bands of at most 255 lines
        while (height > 0) {
            int j;
            // The band height must fit in one header byte. For example, height 600 yields bands of
            // 255, 255 and 90 lines, each with its own header and trailer.
            if (height > 255)
                j = 255;
            else {
                j = height;
            }
            height -= j;
            byte[] header = new byte[5];
            header[0] = 27;
            header[1] = 88;
            header[2] = 51;
            // The cast keeps only the low 8 bits, so a width of 300 is written as 44. The run data
            // below still uses the full width × band-height byte count.
            header[3] = (byte) width;
            header[4] = (byte) j;
            for (int k = 0; k < header.length; k++) {
                compressed.add(Byte.valueOf(header[k]));
            }
            // n counts the bytes still to encode in this band. Each branch lowers n by exactly the
            // number of source bytes it consumes.
            for (int n = width * j; n > 0; ) {
                int i;
                // A single byte left at the end of a band is sent as a one-byte literal: 0x81
                // followed by that byte.
                if (n < 2) {
                    i = 1;
                    compressed.add(Byte.valueOf((byte) (0x80 | i)));
                    compressed.add(Byte.valueOf(imageData[m]));
                    m += 1;
                    n -= 1;
                } else {
                    // Two equal bytes start a repeat run, which extends while the byte repeats, up
                    // to 58. For example, AA AA AA becomes C3 AA.
                    if (imageData[m] == imageData[(m + 1)]) {
                        i = 2;
                        byte repeatedByte = imageData[m];
                        m += 2;
                        n -= 2;
                        while ((n > 0) && (i < maxRunLength) && (repeatedByte == imageData[m])) {
                            i += 1;
                            m += 1;
                            n -= 1;
                        }
                        compressed.add(Byte.valueOf((byte) (0xC0 | i)));
                        compressed.add(Byte.valueOf(repeatedByte));
                    } else {
                        // A literal run copies bytes until the next two remaining bytes are equal,
                        // so the repeat branch can take them, or until it holds 58 bytes. For
                        // example, 01 02 becomes 82 01 02.
                        ArrayList<Byte> literalRun = new ArrayList<Byte>();
                        literalRun.add(Byte.valueOf(imageData[m]));
                        i = 0;
                        while ((n > 0) && (i < maxRunLength)) {
                            i += 1;
                            m += 1;
                            // The break comes before the byte at m is added, so the count i and
                            // the copied bytes agree. For example, with 01 05 05 left, only 01
                            // goes out as 81 01.
                            if (--n > 1 && imageData[m] == imageData[(m + 1)]) break;
                            // When i reaches 58 the byte just passed is not added. The loop ends
                            // with 58 bytes copied and a lead byte of 0xBA.
                            if ((n > 0) && (m < imageData.length) && (i < maxRunLength)) {
                                literalRun.add(Byte.valueOf(imageData[m]));
                            }
                        }
                        compressed.add(Byte.valueOf((byte) (0x80 | i)));
                        for (int k = 0; k < literalRun.size(); k++) {
                            compressed.add(literalRun.get(k));
                        }
                    }
                }
            }
            // Each band ends with a four-byte trailer whose last byte repeats the band height j.
            byte[] trailer = new byte[4];
            trailer[0] = 27;
            trailer[1] = 88;
            trailer[2] = 50;
            trailer[3] = (byte) j;
            for (int n = 0; n < trailer.length; n++)
                compressed.add(Byte.valueOf(trailer[n]));
        }
        // Unboxes the collected bytes into the array that is returned. Its length depends on how
        // well the data compresses.
        byte[] result = new byte[compressed.size()];
        for (int k = 0; k < compressed.size(); k++)
            result[k] = compressed.get(k);
        return result;
    }

    public static synchronized String getStarIOVersion() {
        // Builds "2.7.0" from three integers. searchPrinter also throws this string for the
        // "STARIOVER:" prefix.
        return 2 + "." + 7 + "." + 0;
    }

    /**
     * Takes the instance lock, and getPort calls it for each registered port while holding the
     * class lock.
     */
    public synchronized String getPortName() {
        return this.portName;
    }

    public synchronized String getPortSettings() {
        return this.portSettings;
    }

    /**
     * Writes size bytes starting at offset.
     */
    public abstract void writePort(byte[] buffer, int offset, int size)
            throws StarIOPortException;

    /**
     * Reads up to size bytes into the buffer starting at offset and returns the number read.
     */
    public abstract int readPort(byte[] buffer, int offset, int size)
            throws StarIOPortException;

    /**
     * In the code here it is called only by releasePort, which ignores any exception it throws.
     */
    protected abstract void closePort() throws StarIOPortException;

    public abstract StarPrinterStatus retreiveStatus()
            throws StarIOPortException;

    public abstract StarPrinterStatus beginCheckedBlock()
            throws StarIOPortException;

    public abstract StarPrinterStatus endCheckedBlock()
            throws StarIOPortException;

    public abstract Map<String, String> getFirmwareInformation()
            throws StarIOPortException;

    public abstract Map<String, Boolean> getDipSwitchInformation()
            throws StarIOPortException;

    public abstract void setEndCheckedBlockTimeoutMillis(int timeoutMillis);

    public abstract void setHoldPrintTimeoutMillis(int timeoutMillis);

    private enum PrinterModel {
        DESKTOP,
        DKAIRCASH,
        PORTABLE,
        MPOP
    }

    private enum PrinterEmulation {
        STAR,
        ESCPOS
    }

    private enum InterfaceType {
        BT,
        BLE,
        TCP,
        USB
    }
}
