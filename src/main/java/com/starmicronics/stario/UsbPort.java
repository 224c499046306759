/*
 * Drives a USB-attached receipt printer through Android's UsbManager. Static helpers list the
 * devices that carry the fixed vendor id and build port names for them. Each instance opens one
 * device, moves bytes over its bulk endpoints and runs the status and checked-block handshakes.
 * The constructor calls openDevice, which parses the port name, picks a device by index, serial or
 * bus path, claims interface 0 and records its IN and OUT endpoints; writePort, readPort and
 * retreiveStatus call openDevice again, which does nothing until closePort clears usbDevice.
 * Devices are matched by UsbDevice fields on Android N and later and by sysfs files on older
 * releases, while StarLine or ESC/POS handling is chosen once from the emulation string.
 */
package com.starmicronics.stario;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

class UsbPort extends StarIOPort {

    /**
     * Vendor id that every enumeration and match requires first; getUsbDeviceMap tests the same
     * value as the text "0519" against the sysfs idVendor file.
     */
    private static final int STAR_VENDOR_ID = 0x0519;
    /**
     * Product ids handled as vendor-class devices. Matching one of them sets vendorMode to true,
     * so readPort sends a control request before each bulk read and openDevice claims the
     * interface without force.
     */
    private static final int VENDOR_PRODUCT_IDS[] = {0x002, 0x004, 0x006, 0x00a, 0x00c, 0x00e};
    /**
     * Product ids handled as printer-class devices, which gives vendorMode false. A device with
     * the vendor id but a product id in neither list is never opened by openDevice, though
     * getPortList still lists it.
     */
    private static final int PRINTER_PRODUCT_IDS[] = {0x001, 0x003, 0x005, 0x009, 0x00b, 0x00f, 0x011, 0x015, 0x017, 0x043, 0x047, 0x049, 0x04B, 0x04D};
    private static final String DEV_BUS_USB_PATH = "/dev/bus/usb/";
    private static final String SYS_USB_DEVICES_PATH = "/sys/bus/usb/devices/";
    /**
     * Size of each fresh status buffer in the ESC/POS checked-block loops; readFilteredPort reads
     * up to this many bytes into it.
     */
    private static final int STATUS_BUFFER_SIZE = 64;
    /**
     * Largest single bulk OUT transfer in writePort, 16384 bytes.
     */
    private static final int WRITE_CHUNK_SIZE = 16 * 1024;
    private static final int DESCRIPTOR_LENGTH = 18;
    private static final int BCD_DEVICE_OFFSET = 12;
    /**
     * Lower bound for the checked-block and firmware-info timeouts, which take the larger of this
     * and the configured value; also the permission wait on Android O and later.
     */
    private static final int DEFAULT_TIMEOUT_MILLIS = 10000;
    /**
     * Permission wait used by checkDevicePermission below Android O.
     */
    private static final int LEGACY_TIMEOUT_MILLIS = 20000;
    /**
     * Static, so all instances share it and each constructor call replaces it; openDevice and
     * findDeviceByPortName read it for system services and permission requests.
     */
    private static Context appContext;
    /**
     * Set only by getPortList and read only there.
     */
    private static Context enumerationContext;

    /**
     * Selects which product-id list the device searches use, taken from the port-name prefix:
     * "USB:" gives EITHER, "USBVEN:" VENDOR and "USBPRN:" PRINTER.
     */
    private enum DeviceType {
        PRINTER,
        VENDOR,
        EITHER
    }

    private static final String STAR_LINE_PROTOCOL = "StarLine";
    private static final String ESC_POS_PROTOCOL = "ESCPOS";

    private UsbDevice usbDevice;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private UsbManager usbManager;
    private String portName;
    private String emulation;
    /**
     * Stays StarLine until openDevice reads the emulation; every protocol-specific branch below
     * compares against the two protocol constants.
     */
    private String protocol = STAR_LINE_PROTOCOL;
    private DeviceType deviceType;
    /**
     * Set by findDeviceByIndex or findDeviceByPortName according to which product-id list matched;
     * read by openDevice when claiming the interface and by readPort.
     */
    private boolean vendorMode;
    private int timeoutMillis;
    /**
     * Used only by endCheckedBlock, which still raises it to at least DEFAULT_TIMEOUT_MILLIS.
     */
    private int endCheckedBlockTimeoutMillis;
    /**
     * Used only by beginCheckedBlock while the status reports paper present; unlike the other
     * timeouts it gets no 10-second lower bound.
     */
    private int holdPrintTimeoutMillis;
    private String modelName = "";
    private String firmwareVersion = "";
    /**
     * Set by openDevice only for product ids 0x003 to 0x006; for any other device it stays false,
     * so getFirmwareInformation queries the printer.
     */
    private boolean legacyFirmware = false;

    /**
     * Case-insensitive prefix test for the three port-name forms openDevice understands;
     * "usbprn:1" passes, while a bare "USB" or any other prefix does not.
     */
    static boolean isUsbPortName(String str) {
        if (str.toUpperCase().startsWith("USB:")) {
            return true;
        }

        if (str.toUpperCase().startsWith("USBVEN:")) {
            return true;
        }

        if (str.toUpperCase().startsWith("USBPRN:")) {
            return true;
        }

        return false;
    }

    /**
     * Stores the settings and opens the device right away, so a missing printer, denied permission
     * or failed claim surfaces as an exception from the constructor. The checked-block end timeout
     * and the hold-print timeout both start equal to timeoutMillis until their setters change
     * them.
     */
    UsbPort(String portName, String emulation, int timeoutMillis, Context context) throws StarIOPortException {
        this.portName = portName;
        this.emulation = emulation;
        this.timeoutMillis = timeoutMillis;
        this.endCheckedBlockTimeoutMillis = timeoutMillis;
        this.holdPrintTimeoutMillis = timeoutMillis;
        // Overwrites the shared static context for all instances.
        appContext = context;
        // openDevice does its work only while usbDevice is null.
        this.usbDevice = null;

        this.openDevice();
    }

    /**
     * Sends a firmware-info request, then polls readPort every 100 ms and appends each reply to a
     * 128-byte accumulator, looking for the payload between startCode and endCode. The payload is
     * parsed into modelName and firmwareVersion. It gives up when the timeout (at least 10
     * seconds) passes without a complete frame, when a read would overflow the accumulator, or
     * when the accumulator fills with no frame found.
     */
    private void retrieveFirmwareInfo() throws StarIOPortException  {
        byte[] buffer = new byte[] {
                0x1b, 0x23, 0x2A, 0x0A, 0x00
        };

        try {
            writePort(buffer, 0, buffer.length);
        } catch (StarIOPortException e) {
            throw new StarIOPortException(e.getMessage());
        }

        // Larger of the configured timeout and 10 seconds: 3000 gives 10000, while 15000 stays
        // 15000.
        int timeout = (timeoutMillis > DEFAULT_TIMEOUT_MILLIS) ? timeoutMillis : DEFAULT_TIMEOUT_MILLIS;
        long startTime = System.currentTimeMillis();
        byte[] receivedBytes = new byte[128];
        byte[] readBuffer = new byte[128];
        int receivedBytesTotal = 0;
        byte[] startCode = new byte[] { 0x1b, 0x23, 0x2A, 0x2C };
        byte[] endCode = new byte[] { 0x0A, 0x00 };
        byte[] binaryData = null;

        while (true) {
            try {
                // Once the accumulator holds all 128 bytes this block is skipped, and with no
                // payload found the code below throws the parse failure.
                if (receivedBytesTotal < receivedBytes.length) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException interruptedException) {
                        throw new StarIOPortException("Interrupt occurred in retieveFwInfo");
                    }

                    int receivedLength = this.readPort(readBuffer, 0, readBuffer.length);
                    // Number of leading bytes of each read to drop, derived from its first byte by
                    // PrinterUtils.toBitCode. When it is not below the read length, the whole read
                    // is ignored, which also covers an empty read.
                    int startIndex = PrinterUtils.toBitCode(readBuffer[0]);

                    if (startIndex < receivedLength) {
                        // Example: with 100 bytes already held, a 40-byte read with startIndex 4
                        // would bring the total to 136, past 128, so this throws instead of
                        // copying.
                        if (receivedBytes.length < receivedLength + receivedBytesTotal - startIndex) {
                            throw new StarIOPortException("FirmwareInfo data length was too long");
                        } else {
                            int appendLength = receivedLength - startIndex;
                            System.arraycopy(readBuffer, startIndex, receivedBytes, receivedBytesTotal, appendLength);
                            receivedBytesTotal = receivedBytesTotal + appendLength;
                        }
                    }

                    // No search is made until at least the six bytes of both markers could be
                    // present.
                    if (startCode.length + endCode.length <= receivedBytesTotal) {
                        byte[] responseBytes = new byte[receivedBytesTotal];
                        System.arraycopy(receivedBytes, 0, responseBytes, 0, receivedBytesTotal);
                        binaryData = PrinterUtils.extractBetween(responseBytes, startCode, endCode);
                    }

                    // A missing frame loops again until the deadline, which is measured from
                    // startTime, taken after the request was written.
                    if (binaryData == null) {
                        long elapsed = System.currentTimeMillis() - startTime;
                        if (elapsed > timeout) {
                            throw new TimeoutException("There was no response of the printer within the timeout period.");
                        } else {
                            continue;
                        }
                    }
                }

                if (binaryData != null) {
                    // Runs only once a payload was found; a key absent from the parsed map leaves
                    // the matching field null.
                    Map<String, String> firmwareInfo = PrinterUtils.parseModelInfoBytes(binaryData);
                    this.modelName = firmwareInfo.get(PrinterUtils.SettingKey.MODEL_NAME.toString());
                    this.firmwareVersion = firmwareInfo.get(PrinterUtils.SettingKey.FW_VERSION.toString());
                    break;
                } else {
                    throw new StarIOPortException("Failed to parse model and version");
                }
            } catch (TimeoutException e) {
                throw new StarIOPortException(e.getMessage());
            } catch (StarIOPortException e) {
                throw new StarIOPortException(e.getMessage());
            }
        }
    }

    /**
     * Parses the port name, picks the protocol, finds and opens the device and records its
     * endpoints. It returns at once when usbDevice is already set, so the calls at the top of
     * writePort, readPort and retreiveStatus cost nothing after the first open. Before searching,
     * it fails if two devices with the vendor id share a serial number.
     */
    private void openDevice() throws StarIOPortException {
        if (this.usbDevice == null) {
            // On the first open, a name with none of the three prefixes leaves deviceType null, so
            // both searches skip every device and a 'Cannot find' error follows.
            if (this.portName.toUpperCase().startsWith("USB:")) {
                this.deviceType = DeviceType.EITHER;
            } else if (this.portName.toUpperCase().startsWith("USBVEN:")) {
                this.deviceType = DeviceType.VENDOR;
            } else if (this.portName.toUpperCase().startsWith("USBPRN:")) {
                this.deviceType = DeviceType.PRINTER;
            }

            // Check if duplicate USB Serial Number
            if (hasDuplicateSerial(appContext)) {
                throw new StarIOPortException("USB serial number is duplicated.");
            }

            // Default of 1 selects the first matching device when nothing follows the colon, as in
            // "USB:".
            int countForSameName = 1;
            String portId = "";
            // Only the first colon splits the name, so "USB:SN:ABC" yields the postfix "SN:ABC".
            int index = this.portName.indexOf(":") + 1;

            // Postfix rules: "2" selects the second matching device by index; "SN:ABC" or "1-5" is
            // kept as an identifier and searched by name; "0" parses to zero, so it too is
            // searched as the identifier "0"; a digit string too long for int falls back to index
            // 1.
            if (this.portName.length() > index) {
                String postfix = this.portName.substring(index);
                countForSameName = 0;
                portId = postfix;

                try {
                    boolean isNumeric = this.isNumeric(postfix);

                    if (isNumeric) {
                        countForSameName = Integer.parseInt(postfix);
                    }
                } catch (NumberFormatException e) {
                    countForSameName = 1;
                }

                // A positive index means the postfix was a count rather than an identifier, so the
                // identifier is cleared.
                if (countForSameName != 0) {
                    portId = "";
                }
            }

            // Any emulation containing "ESCPOS", in any letter case, selects ESC/POS; everything
            // else selects StarLine.
            if (emulation.toUpperCase(Locale.US).contains(ESC_POS_PROTOCOL)) {
                this.protocol = ESC_POS_PROTOCOL;
            } else {
                this.protocol = STAR_LINE_PROTOCOL;
            }

            this.usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> usbDevices = this.usbManager.getDeviceList();

            // An empty device list fails with 'Cannot find printer', as does a matched device that
            // has no interfaces.
            if (!usbDevices.isEmpty()) {
                Set<String> deviceString = usbDevices.keySet();
                // Key order comes from a HashMap, which is unsorted, so index numbering follows no
                // fixed bus or device order.
                String[] devListArray = new String[deviceString.size()];
                deviceString.toArray(devListArray);

                if (countForSameName > 0) {
                    // return counter (begin from 1)...
                    usbDevice = findDeviceByIndex(countForSameName, devListArray, usbDevices);
                } else {
                    // return specified serial usb device...
                    usbDevice = findDeviceByPortName(portId, devListArray, usbDevices);
                }

                if (this.usbDevice != null) {
                    // Only interface 0 is used.
                    if (this.usbDevice.getInterfaceCount() != 0) {
                        this.usbInterface = this.usbDevice.getInterface(0);

                        int count = this.usbInterface.getEndpointCount();

                        // When the interface has several endpoints in one direction, the last one
                        // listed is kept.
                        for (int i = 0; i < count; ++i) {
                            UsbEndpoint ep = this.usbInterface.getEndpoint(i);

                            if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                                this.inEndpoint = ep;
                            } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                                this.outEndpoint = ep;
                            }
                        }

                        if (this.inEndpoint != null && this.outEndpoint != null) {
                            // The request's return value is ignored; the hasPermission check below
                            // decides.
                            checkDevicePermission(appContext, this.usbDevice);

                            if (!this.usbManager.hasPermission(this.usbDevice)) {
                                // Cleared so the next call retries the full open instead of using
                                // a device without permission.
                                this.usbDevice = null;
                                throw new StarIOPortException("Permission denied");
                            } else {
                                this.connection = this.usbManager.openDevice(this.usbDevice);

                                if (this.connection != null) {
                                    // Printer-class devices are claimed with force, vendor-class
                                    // devices without.
                                    if (this.connection.claimInterface(this.usbInterface, !this.vendorMode)) {
                                        // Only these four product ids are checked for legacy
                                        // firmware.
                                        if (this.usbDevice.getProductId() == 0x003 ||
                                                this.usbDevice.getProductId() == 0x004 ||
                                                this.usbDevice.getProductId() == 0x005 ||
                                                this.usbDevice.getProductId() == 0x006
                                        ) {
                                            byte[] descriptor = new byte[DESCRIPTOR_LENGTH];

                                            // Standard USB request for the 18-byte device
                                            // descriptor with a 200 ms timeout; a short or failed
                                            // read closes the port and throws.
                                            int descriptorLength = this.connection.controlTransfer(0x80, 0x06, (0x01 << 8), 0, descriptor, descriptor.length, 200);

                                            if (descriptorLength != descriptor.length) {
                                                this.closePort();
                                                throw new StarIOPortException("unable to get device descriptor");
                                            }

                                            // Little-endian bcdDevice value from bytes 12 and 13:
                                            // bytes 0x00 then 0x01 give 0x0100, and 0x01 then 0x00
                                            // give 0x0001; either one counts as legacy firmware.
                                            final int bcdVersion = (descriptor[BCD_DEVICE_OFFSET] + (descriptor[BCD_DEVICE_OFFSET + 1] << 8));
                                            boolean isLegacyFirmware = bcdVersion == 0x0001 || bcdVersion == 0x0100;

                                            if (isLegacyFirmware) {
                                                this.legacyFirmware = true;
                                            } else {
                                                this.legacyFirmware = false;
                                            }
                                        }
                                    } else {
                                        // closePort releases the interface and nulls the
                                        // connection and device, so a later call starts a fresh
                                        // open.
                                        this.closePort();
                                        throw new StarIOPortException("unable to claim interface");
                                    }
                                } else {
                                    this.closePort();
                                    throw new StarIOPortException("unable to connect to printer");
                                }
                            }
                        } else {
                            throw new StarIOPortException("Missing usb endpiont");
                        }
                    } else {
                        throw new StarIOPortException("Cannot find printer");
                    }
                } else {
                    throw new StarIOPortException("Cannot find star micronics printer");
                }
            } else {
                throw new StarIOPortException("Cannot find printer");
            }
        }
    }

    /**
     * Searches devices with the vendor id for one whose identifier matches portName. It tries the
     * printer-class list before the vendor-class list, as deviceType allows, and sets vendorMode
     * from the list that matched. A device is considered only if the permission request succeeds
     * and it has an interface. Returns null when nothing matches.
     */
    private UsbDevice findDeviceByPortName(String portName, String[] deviceArray, HashMap<String, UsbDevice> usbDevices) throws StarIOPortException {
        UsbDevice device;

        for (int i = 0; i < deviceArray.length; i++) {
            device = usbDevices.get(deviceArray[i]);
            if (device.getVendorId() == STAR_VENDOR_ID) {
                if (this.deviceType == DeviceType.EITHER || this.deviceType == DeviceType.PRINTER) {
                    for (int b = 0; b < PRINTER_PRODUCT_IDS.length; b++) {
                        if (PRINTER_PRODUCT_IDS[b] == device.getProductId()) {
                            if (checkDevicePermission(appContext, device)) {
                                if (device.getInterfaceCount() > 0) {
                                    // Before Android N, serial numbers come from sysfs rather than
                                    // from UsbDevice, so a match joins the UsbDevice to its sysfs
                                    // entry by device number.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                        byte[] rawData = new byte[257];
                                        UsbInterface usbInterface = device.getInterface(0);
                                        UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(device);
                                        // This connection serves only this query and is closed
                                        // again below, before openDevice opens the main
                                        // connection.
                                        usbDeviceConnection.claimInterface(usbInterface, true);

                                        // Class-specific IN request on interface 0 into 257 bytes;
                                        // the reply from index 2 up to the returned length becomes
                                        // deviceName. A failed transfer returns a negative count,
                                        // which leaves deviceName empty.
                                        int n = usbDeviceConnection.controlTransfer(
                                                UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_CLASS | 0x01, // 0xA1
                                                0,
                                                0,
                                                0,
                                                rawData,
                                                rawData.length,
                                                200
                                        );

                                        usbDeviceConnection.releaseInterface(usbInterface);
                                        usbDeviceConnection.close();

                                        String deviceName = "";

                                        for (int j = 2; j < n; j++) {
                                            deviceName += (char) rawData[j];
                                        }

                                        HashMap<String, HashMap<String, String>> deviceInfoMap = getUsbDeviceMap();
                                        int portNumber = getDeviceNumber(device);

                                        // First match: a sysfs entry with the same device number
                                        // whose non-empty serial appears anywhere inside portName,
                                        // so "SN:ABC" matches the serial "ABC".
                                        for (String s : deviceInfoMap.keySet()) {
                                            HashMap<String, String> deviceInfo = deviceInfoMap.get(s);
                                            if (portNumber == Integer.parseInt(deviceInfo.get("devnum"))) {
                                                String serialNumber = deviceInfo.get("serial");

                                                if (serialNumber.length() != 0) {
                                                    if (portName.contains(serialNumber)) {
                                                        this.vendorMode = false;
                                                        return device;
                                                    }
                                                }
                                            }
                                        }

                                        // Second match: the reply text contains portName; this
                                        // step is skipped for serial-style names.
                                        if (!portName.startsWith("SN:") && deviceName.contains(portName)) {
                                            this.vendorMode = false;
                                            return device;
                                        }

                                        // Third match: portName used as a sysfs entry name such as
                                        // "1-5". An unknown name makes get return null, the
                                        // exception is caught, and the loop moves on to the next
                                        // product id.
                                        try {
                                            if (getDeviceNumber(device) == Integer.parseInt(getUsbDeviceMap().get(portName).get("devnum"))) {
                                                this.vendorMode = false;
                                                return device;
                                            }
                                        } catch (Exception e) {
                                            continue;
                                        }
                                    } else {
                                        // From Android N, the device's own serial number and its
                                        // bus path are compared directly.
                                        String serialNumber = device.getSerialNumber();
                                        String usbPortString = getUsbPathFromDeviceName(device.getDeviceName());

                                        // Drops the first three characters, so "SN:ABC" is
                                        // compared as "ABC".
                                        if (portName.substring(3).equals(serialNumber)) {
                                            this.vendorMode = false;
                                            return device;
                                        }

                                        if (portName.equals(serialNumber)) {
                                            this.vendorMode = false;
                                            return device;
                                        }

                                        // Matches the "bus-device" form produced by getPortList,
                                        // such as "1-5".
                                        if (portName.equals(usbPortString)) {
                                            this.vendorMode = false;
                                            return device;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Same three-step matching as above for vendor-class ids, except that the control
                // request is vendor-type and a match sets vendorMode to true.
                if (this.deviceType == DeviceType.EITHER || this.deviceType == DeviceType.VENDOR) {
                    for (int b = 0; b < VENDOR_PRODUCT_IDS.length; b++) {
                        if (VENDOR_PRODUCT_IDS[b] == device.getProductId()) {
                            if (checkDevicePermission(appContext, device)) {
                                if (device.getInterfaceCount() > 0) {
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                        byte[] rawData = new byte[257];
                                        UsbInterface usbInterface = device.getInterface(0);
                                        UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(device);
                                        usbDeviceConnection.claimInterface(usbInterface, true);

                                        int n = usbDeviceConnection.controlTransfer(
                                                UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN, // 0xC0
                                                0,
                                                0,
                                                0,
                                                rawData,
                                                rawData.length,
                                                200
                                        );

                                        usbDeviceConnection.releaseInterface(usbInterface);
                                        usbDeviceConnection.close();

                                        String deviceName = "";

                                        for (int j = 2; j < n; j++) {
                                            deviceName += (char) rawData[j];
                                        }

                                        HashMap<String, HashMap<String, String>> deviceInfoMap = getUsbDeviceMap();
                                        int portNumber = getDeviceNumber(device);
                                        for (String s : deviceInfoMap.keySet()) {
                                            HashMap<String, String> deviceInfo = deviceInfoMap.get(s);
                                            if (portNumber == Integer.parseInt(deviceInfo.get("devnum"))) {
                                                String serialNumber = deviceInfo.get("serial");

                                                if (serialNumber.length() != 0) {
                                                    if (portName.contains(deviceInfo.get("serial"))) {
                                                        this.vendorMode = true;
                                                        return device;
                                                    }
                                                }
                                            }
                                        }

                                        if (!portName.startsWith("SN:") && deviceName.contains(portName)) {
                                            this.vendorMode = true;
                                            return device;
                                        }

                                        try {
                                            if (getDeviceNumber(device) == Integer.parseInt(getUsbDeviceMap().get(portName).get("devnum"))) {
                                                this.vendorMode = true;
                                                return device;
                                            }
                                        } catch (Exception e) {
                                            continue;
                                        }
                                    } else {
                                        String serialNumber = device.getSerialNumber();
                                        String usbPortString = getUsbPathFromDeviceName(device.getDeviceName());

                                        if (portName.substring(3).equals(serialNumber)) {
                                            this.vendorMode = true;
                                            return device;
                                        }

                                        if (portName.equals(serialNumber)) {
                                            this.vendorMode = true;
                                            return device;
                                        }

                                        if (portName.equals(usbPortString)) {
                                            this.vendorMode = true;
                                            return device;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * True when every character is a digit; an empty string also gives true, but openDevice calls
     * this only with a non-empty postfix.
     */
    private boolean isNumeric(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for permission through UsbPermissionRequester and returns its answer, waiting up to 20
     * seconds below Android O and 10 seconds from O on.
     */
    private boolean checkDevicePermission(Context appContext, UsbDevice deviceInfo) {
        // Check permission...
        int timeout = (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) ? LEGACY_TIMEOUT_MILLIS : DEFAULT_TIMEOUT_MILLIS;
        UsbPermissionRequester permissionRequester = new UsbPermissionRequester(appContext, timeout);

        return permissionRequester.requestPermission(deviceInfo);
    }

    /**
     * Returns the index-th device, counting from 1, among devices with the vendor id whose product
     * id is in the lists deviceType allows; for each device, printer-class ids are counted before
     * vendor-class ids. Example: with EITHER and devices A (printer id) then B (vendor id) in key
     * order, index 2 returns B with vendorMode true. Returns null when fewer devices match.
     */
    private UsbDevice findDeviceByIndex(int index, String[] deviceArray, HashMap<String, UsbDevice> usbDevices) {
        int counter = 0;
        UsbDevice device;

        for (int b = 0; b < deviceArray.length; b++) {
            device = usbDevices.get(deviceArray[b]);
            if (device.getVendorId() == STAR_VENDOR_ID) {
                if (this.deviceType == DeviceType.EITHER || this.deviceType == DeviceType.PRINTER) {
                    for (int b1 = 0; b1 < PRINTER_PRODUCT_IDS.length; b1++) {
                        if (PRINTER_PRODUCT_IDS[b1] == device.getProductId()) {
                            counter++;
                        }
                        // Checked after each id, but the count changes only on a match, so the
                        // method returns on the device that made the count reach index.
                        if (counter == index) {
                            this.vendorMode = false;
                            return device;
                        }
                    }
                }
                if (this.deviceType == DeviceType.EITHER || this.deviceType == DeviceType.VENDOR) {
                    for (int b1 = 0; b1 < VENDOR_PRODUCT_IDS.length; b1++) {
                        if (VENDOR_PRODUCT_IDS[b1] == device.getProductId()) {
                            counter++;
                        }
                        if (counter == index) {
                            this.vendorMode = true;
                            return device;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Reads up to length bytes and copies them into buffer from offset. It drops every 4-byte
     * group whose first byte, masked with 0x93, equals 0x10 and whose next three bytes have bits
     * 0x90 clear, and returns the number of bytes kept. Example: the raw bytes 10 00 00 00 12 keep
     * only 0x12 and return 1.
     */
    private int readFilteredPort(byte[] buffer, int offset, int length) throws StarIOPortException {
        byte[] rawBuffer = new byte[length];
        // The read lands in rawBuffer at offset, while scanning starts at index 0. So for a
        // nonzero offset, the leading bytes of rawBuffer scanned are zero-filled.
        int n = this.readPort(rawBuffer, offset, length);

        int pos = offset;
        int index = 0;

        while (index < n) {
            // A group is dropped only when all four of its bytes were received; a shorter tail is
            // copied unchanged.
            if (n - index >= 4) {
                if ((rawBuffer[index] & 0x93) == 0x10 &&
                        (rawBuffer[index + 1] & 0x90) == 0x00 && (rawBuffer[index + 2] & 0x90) == 0x00 && (rawBuffer[index + 3] & 0x90) == 0x00) {
                    index += 4;
                    continue;
                }
            }

            buffer[pos++] = rawBuffer[index];
            index++;
        }

        return pos - offset;
    }

    /**
     * Finds the first 1B 1D 03 sequence and returns the byte six places after it. The byte is
     * sign-extended, so values 0x80 to 0xFF come back negative. Returns -1 when no sequence starts
     * before the last six bytes.
     */
    private int findStatusByte(byte[] rawBuffer) {
        // Check ASB
        for (int i = 0; i < rawBuffer.length - 6; i++) {
            if (rawBuffer[i] == 0x1b && rawBuffer[i + 1] == 0x1d && rawBuffer[i + 2] == 0x03) {
                return rawBuffer[i + 6];
            }
        }

        return -1;
    }

    /**
     * In a copy, zeros each 1B 1D 03 block (8 bytes from its start, then resumes 9 bytes later).
     * It then returns the last remaining byte whose bits under mask 0x93 equal 0x12, or 0 when
     * there is none. Working on a clone leaves the caller's buffer unchanged.
     */
    private byte findOnlineStatusByte(byte[] rawBuffer) {
        byte[] rawBufferWithoutAsb = rawBuffer.clone();
        int i = 0;

        while (i < rawBufferWithoutAsb.length) {
            if (rawBufferWithoutAsb[i] == 0x1b
                    && rawBufferWithoutAsb[i + 1] == 0x1d
                    && rawBufferWithoutAsb[i + 2] == 0x03
            ) {
                for (int j = i; j < (i + 8); j++) {
                    rawBufferWithoutAsb[j] = 0x00;
                }
                i = i + 9;
            } else {
                i++;
            }
        }

        // Scans from the end, so the latest matching byte in the read wins.
        for (int k = rawBufferWithoutAsb.length - 1; k >= 0; k--) {
            if ((rawBufferWithoutAsb[k] & 0x93) == 0x12) {
                return rawBufferWithoutAsb[k];
            }
        }

        return 0x00;
    }

    /**
     * Collects the serial numbers of devices with the vendor id and reports whether any non-empty
     * serial appears twice. From Android N the serials come from UsbManager and null ones are
     * skipped; from Q, permission is requested for each device first and a refusal throws. Before
     * N they come from the sysfs map, where a missing serial file gives an empty string. Example:
     * the serials "A1", "", "A1" give true.
     */
    private static boolean hasDuplicateSerial(Context context) throws StarIOPortException {
        ArrayList<String> serialNumbers = new ArrayList<String>();
        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            for (UsbDevice device : ((UsbManager) context.getSystemService(Context.USB_SERVICE)).getDeviceList().values()) {
                if (device.getVendorId() == STAR_VENDOR_ID) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (!new UsbPermissionRequester(context, DEFAULT_TIMEOUT_MILLIS).requestPermission(device)) {
                            throw new StarIOPortException("Permission denied");
                        }
                    }

                    String serialNumber = device.getSerialNumber();

                    if (serialNumber == null) {
                        continue;
                    }

                    serialNumbers.add(serialNumber);
                }
            }
        } else {
            for (HashMap<String, String> deviceInfo : getUsbDeviceMap().values()) {
                serialNumbers.add(deviceInfo.get("serial"));
            }
        }

        // Scanning goes on after a match; the result only tells whether some duplicate exists.
        for (int i = 0; i < serialNumbers.size(); i++) {
            if (serialNumbers.get(i).isEmpty()) {
                continue; // Devices without a serial number are not compared
            }

            for (int j = i + 1; j < serialNumbers.size(); j++) {
                if (serialNumbers.get(i).equals(serialNumbers.get(j))) {
                    // The same serial number on several devices is not supported
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Lists devices with the vendor id and at least one interface as PortInfo entries, failing
     * first on duplicate serials or an empty device list. A device with a serial becomes
     * "USB:SN:<serial>"; one without becomes "USB:<bus>-<device>", the form openDevice later
     * matches by bus path. Before Android N, the serial and path come from the sysfs entry with
     * the same device number, and the name from its product file.
     */
    public static ArrayList<PortInfo> getPortList(Context context) throws StarIOPortException {
        if (hasDuplicateSerial(context)) {
            throw new StarIOPortException("USB serial number is duplicated.");
        }

        ArrayList<PortInfo> portList = new ArrayList<PortInfo>();
        String usbPortString;
        String interfaceName;

        // Kept in a static field and replaced on each call.
        enumerationContext = context;
        HashMap<String, UsbDevice> usbDevices = ((UsbManager) enumerationContext.getSystemService(Context.USB_SERVICE)).getDeviceList();

        if (!usbDevices.isEmpty()) {
            Iterator<UsbDevice> deviceIterator = usbDevices.values().iterator();
            UsbDevice usbDevice;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                while (deviceIterator.hasNext()) {
                    usbDevice = deviceIterator.next();

                    if (usbDevice.getInterfaceCount() == 0) {
                        continue;
                    }

                    if (usbDevice.getVendorId() == STAR_VENDOR_ID) {
                        // Example: serial "ABC" gives the port name "USB:SN:ABC" and the
                        // description " SN:ABC".
                        if (usbDevice.getSerialNumber() != null) {
                            portList.add(
                                    new PortInfo(
                                            "USB:" + "SN:" + usbDevice.getSerialNumber(),
                                            "",
                                            usbDevice.getProductName(),
                                            " SN:" + usbDevice.getSerialNumber()
                                    )
                            );
                        } else {
                            // Devices whose name is not under /dev/bus/usb/ give null and are left
                            // out.
                            usbPortString = getUsbPathFromDeviceName(usbDevice.getDeviceName());

                            if (usbPortString != null) {
                                interfaceName = usbDevice.getProductName();

                                // The serial is null on this path, so the last field reads "
                                // SN:null".
                                portList.add(
                                        new PortInfo(
                                                "USB:" + usbPortString,
                                                "",
                                                interfaceName,
                                                " SN:" + usbDevice.getSerialNumber()
                                        )
                                );
                            }
                        }
                    }
                }
            } else {
                // Read once before the loop and reused for every device.
                HashMap<String, HashMap<String, String>> deviceMap = getUsbDeviceMap();

                while (deviceIterator.hasNext()) {
                    usbDevice = deviceIterator.next();

                    if (usbDevice.getInterfaceCount() == 0) {
                        continue;
                    }

                    if (usbDevice.getVendorId() == STAR_VENDOR_ID) {
                        int portNumber = getDeviceNumber(usbDevice);
                        for (String s : deviceMap.keySet()) {
                            HashMap<String, String> deviceInfo = deviceMap.get(s);

                            // Matches on device number alone, and each sysfs entry with that
                            // number adds one port entry.
                            if (portNumber == Integer.parseInt(deviceInfo.get("devnum"))) {
                                if (!deviceInfo.get("serial").isEmpty()) {
                                    portList.add(
                                            new PortInfo(
                                                    "USB:SN:" + deviceInfo.get("serial"),
                                                    "",
                                                    deviceInfo.get("product"),
                                                    " SN:" + deviceInfo.get("serial")
                                            )
                                    );
                                } else {
                                    // Without a serial, the sysfs entry name, such as "1-5",
                                    // becomes the port suffix, which the bus-path lookup in
                                    // findDeviceByPortName matches.
                                    portList.add(
                                            new PortInfo(
                                                    "USB:" + deviceInfo.get("USBPort"),
                                                    "",
                                                    deviceInfo.get("product"),
                                                    " SN:" + deviceInfo.get("serial")
                                            )
                                    );
                                }
                            }
                        }
                    }
                }
            }
        } else {
            throw new StarIOPortException("Cannot find printer");
        }

        return portList;
    }

    /**
     * Turns "/dev/bus/usb/001/005" into "1-5". Returns null for names outside DEV_BUS_USB_PATH. A
     * part made only of zeros becomes empty, so "000" gives "".
     */
    private static String getUsbPathFromDeviceName(String deviceName) {
        if (!deviceName.startsWith(DEV_BUS_USB_PATH)) {
            return null;
        }

        String subString = deviceName.substring(DEV_BUS_USB_PATH.length());
        String[] usbPath = subString.split("/");
        String bus = usbPath[0].replaceFirst("^0+", ""); // Leading zeros removed
        String dev = usbPath[1].replaceFirst("^0+", "");  // Leading zeros removed
        String usbPortString = null;

        if (bus != null && dev != null) {
            usbPortString = bus + "-" + dev;
        }

        return usbPortString;
    }

    /**
     * Takes the three characters after the last slash as a decimal number: "/dev/bus/usb/002/007"
     * gives "007", which returns 7. This is the number compared with the sysfs devnum values.
     */
    private static int getDeviceNumber(UsbDevice usbDevice) {
        int index = usbDevice.getDeviceName().lastIndexOf("/") + 1;
        return Integer.parseInt(usbDevice.getDeviceName().substring(index, index + 3));
    }

    /**
     * Scans the entries under /sys/bus/usb/devices/, reads each entry's attribute files and keeps
     * those whose idVendor contains "0519", keyed by entry name. Entries without an idVendor file
     * read as empty and are dropped. Each kept map holds the attributes plus parentPath and
     * USBPort, the entry name reused as a port suffix.
     */
    private static HashMap<String, HashMap<String, String>> getUsbDeviceMap() {
        HashMap<String, HashMap<String, String>> usbDeviceMap = new HashMap<>();
        for (File file : new File(SYS_USB_DEVICES_PATH).listFiles()) {
            HashMap<String, String> deviceInfo = new HashMap<>();

            if (".".equals(file.getName()) || "..".equals(file.getName())) {
                continue;
            }

            String parentPath = file.getAbsolutePath() + File.separator;
            String busnum = readSysFile(parentPath + "busnum");
            String devnum = readSysFile(parentPath + "devnum");
            String serial = readSysFile(parentPath + "serial");
            String idProduct = readSysFile(parentPath + "idProduct");
            String idVendor = readSysFile(parentPath + "idVendor");
            String product = readSysFile(parentPath + "product");

            if (idVendor.contains("0519")) {
                String subDevicePath = file.getName();

                deviceInfo.put("busnum", busnum);
                deviceInfo.put("devnum", devnum);
                deviceInfo.put("serial", serial);
                deviceInfo.put("idProduct", idProduct);
                deviceInfo.put("idVendor", idVendor);
                deviceInfo.put("product", product);
                deviceInfo.put("parentPath", parentPath);
                deviceInfo.put("USBPort", subDevicePath);

                usbDeviceMap.put(subDevicePath, deviceInfo);
            }
        }
        return usbDeviceMap;
    }

    /**
     * Returns the trimmed text of a file, so a trailing newline is dropped; a missing path, a
     * directory or a read error gives an empty string rather than null.
     */
    private static String readSysFile(String path) {
        File file = new File(path);

        if (!file.exists()) {
            return "";
        }

        String content = "";

        if (file.isDirectory()) {
            return "";
        }

        try {
            StringBuffer buffer = new StringBuffer(1000);
            BufferedReader br = new BufferedReader(new FileReader(path));
            char[] cbuf = new char[1024];
            int n;

            while ((n = br.read(cbuf)) != -1) {
                buffer.append(String.valueOf(cbuf, 0, n));
            }

            br.close();
            content = buffer.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }

        if (content == null) {
            content = "";
        }

        return content.trim();
    }

    /**
     * Sends size bytes from rawBuffer, starting at offset, in bulk OUT transfers of at most 16384
     * bytes, rebuilding the unsent slice from rawBuffer after each transfer. Example: 40000 bytes
     * go as 16384, 16384 and 7232. A transfer that moves nothing ends the write early without an
     * error, a negative result throws, and size 0 sends nothing.
     */
    @Override
    public void writePort(byte[] rawBuffer, int offset, int size) throws StarIOPortException {
        // Reopens the device if closePort cleared it.
        this.openDevice();

        byte[] writeBuffer = new byte[size];

        System.arraycopy(rawBuffer, offset, writeBuffer, 0, size);

        final int totalBytes = writeBuffer.length;
        int totalWritten = 0;

        while (totalWritten < totalBytes) {
            int transferSize;

            if (WRITE_CHUNK_SIZE < writeBuffer.length) {
                transferSize = WRITE_CHUNK_SIZE;
            } else {
                transferSize = writeBuffer.length;
            }

            // bulkTransfer sends from the start of writeBuffer, which holds only the unsent bytes.
            int actualLength = this.connection.bulkTransfer(
                    this.outEndpoint,
                    writeBuffer,
                    transferSize,
                    this.timeoutMillis
            );

            // A zero count stops the loop and returns normally, leaving bytes unsent.
            if (actualLength == 0) {
                break;
            }

            if (actualLength < 0) {
                throw new StarIOPortException("unable to claim write");
            }

            totalWritten += actualLength;

            byte[] currentWriteBuffer = new byte[size - totalWritten];

            System.arraycopy(rawBuffer, offset + totalWritten, currentWriteBuffer, 0, currentWriteBuffer.length);

            writeBuffer = currentWriteBuffer;
        }
    }

    /**
     * Reads from the bulk IN endpoint into buffer at offset and returns the byte count. Reads fill
     * up to the buffer's free length, not size; size is used only in the vendor-mode control
     * request.
     */
    @Override
    public int readPort(byte[] buffer, int offset, int size) throws StarIOPortException {
        this.openDevice();

        byte[] readBuffer = new byte[2];

        // Vendor-class devices are first asked through a vendor control request that passes size
        // as its value; two zero reply bytes return 0 with no bulk read. The transfer result is
        // not checked and the reply buffer starts zeroed, so a failed request also returns 0.
        if (this.vendorMode) {
            this.connection.controlTransfer(
                    UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN,
                    0x03,
                    size,
                    0,
                    readBuffer,
                    readBuffer.length,
                    this.timeoutMillis
            );

            if (readBuffer[0] == 0 && readBuffer[1] == 0) {
                return 0;
            }
        }

        // At offset 0 a negative transfer result is turned into 0.
        if (offset == 0) {
            int receiveSize = this.connection.bulkTransfer(
                    this.inEndpoint,
                    buffer,
                    buffer.length,
                    this.timeoutMillis
            );
            return receiveSize < 0 ? 0 : receiveSize;
        }

        // For a non-zero offset the data goes through a temporary array of the free length; here a
        // negative result is returned unchanged and nothing is copied.
        byte[] readBuffer2 = new byte[buffer.length - offset];

        int receiveSize = this.connection.bulkTransfer(
                this.inEndpoint,
                readBuffer2,
                readBuffer2.length,
                this.timeoutMillis
        );

        for (int index = 0; index < receiveSize; index++) {
            buffer[offset + index] = readBuffer2[index];
        }

        return receiveSize;
    }

    /**
     * Releases and closes the connection if one is open and clears the device, interface and
     * connection, so the next writePort, readPort or retreiveStatus opens the device again.
     * Endpoints are left as they are; openDevice assigns them again.
     */
    @Override
    protected void closePort() throws StarIOPortException {
        if (this.connection != null) {
            this.connection.releaseInterface(this.usbInterface);
            this.connection.close();
        }

        this.usbDevice = null;
        this.usbInterface = null;
        this.connection = null;
    }

    /**
     * Reads printer status using the stored protocol. For StarLine it drains one read and parses
     * the next read if it holds at least 7 bytes; otherwise it sends a status request and parses
     * the second complete reply, failing after 3 seconds. For ESC/POS it sends two requests, then
     * three queries in turn, each waiting for a byte whose bits under mask 0x93 equal 0x12, and
     * merges the three answers.
     */
    @Override
    public StarPrinterStatus retreiveStatus() throws StarIOPortException {
        this.openDevice();

        StarPrinterStatus result = new StarPrinterStatus();

        if (STAR_LINE_PROTOCOL.equals(this.protocol)) {
            byte[] readBuffer = new byte[100];

            // Result discarded; this read consumes whatever data is already waiting before the
            // status read.
            this.readPort(readBuffer, 0, readBuffer.length);
            result.rawLength = this.readPort(result.raw, 0, result.raw.length);

            // A read of at least 7 bytes counts as a full status and falls through to the return
            // at the end.
            if (result.rawLength >= 7) {
                PrinterUtils.parseFullStatus(result);
            } else {
                byte[] requestStatusBuffer = new byte[] {
                        0x1b, 0x1e, 0x61, 0x02
                };

                this.writePort(requestStatusBuffer, 0, requestStatusBuffer.length);

                long time = System.currentTimeMillis();
                // The first complete status after the request is discarded
                boolean skipFirstStatus = true;

                // No sleep between reads; each read waits up to timeoutMillis inside bulkTransfer,
                // so the 3-second limit can be overrun by up to one read timeout.
                while (true) {
                    result.rawLength = this.readPort(result.raw, 0, result.raw.length);

                    if (result.rawLength >= 7) {
                        if (skipFirstStatus) {
                            skipFirstStatus = false;
                            continue;
                        }

                        PrinterUtils.parseFullStatus(result);
                        return result;
                    }

                    if (3000L < System.currentTimeMillis() - time) {
                        throw new StarIOPortException("unable to read status");
                    }
                }
            }
        } else if (ESC_POS_PROTOCOL.equals(this.protocol)) {
            // A single deadline, 3 seconds from here, covers all three stages.
            long time = System.currentTimeMillis();

            {
                byte[] requestStatusBuffer = new byte[] {0x1B, 0x1D, 0x03, 0x04, 0x00, 0x00};

                this.writePort(requestStatusBuffer, 0, requestStatusBuffer.length);
            }

            {
                byte[] requestStatusBuffer = new byte[] {0x10, 0x04, 0x01};

                this.writePort(requestStatusBuffer, 0, requestStatusBuffer.length);
            }

            while (true) {
                result.rawLength = this.readFilteredPort(result.raw, 0, result.raw.length);

                // Only the first byte after filtering is tested; any other reply is dropped, and
                // the loop reads again without resending the query.
                if (result.rawLength >= 1 && (result.raw[0] & 0x93) == 0x12) {
                    PrinterUtils.applyStatusByName(result, "Online/CashDrawer");

                    // Saved because the later stages apply their status to the same result object.
                    boolean compulsionSwitch = result.compulsionSwitch;
                    boolean onlineOffline = result.offline;

                    {
                        byte[] requestStatusBuffer = new byte[] {0x10, 0x04, 0x02};

                        this.writePort(requestStatusBuffer, 0, requestStatusBuffer.length);
                    }

                    while (true) {
                        result.rawLength = this.readFilteredPort(result.raw, 0, result.raw.length);

                        if (result.rawLength >= 1 && (result.raw[0] & 0x93) == 0x12) {
                            PrinterUtils.applyStatusByName(result, "CoverOpen");

                            boolean coverOpen = result.coverOpen;
                            boolean coverOffline = result.offline;

                            {
                                byte[] requestStatusBuffer = new byte[] {0x10, 0x04, 0x04};

                                this.writePort(requestStatusBuffer, 0, requestStatusBuffer.length);
                            }

                            while (true) {
                                result.rawLength = this.readFilteredPort(result.raw, 0, result.raw.length);

                                if (result.rawLength >= 1 && (result.raw[0] & 0x93) == 0x12) {
                                    PrinterUtils.applyStatusByName(result, "PaperEmpty");

                                    boolean paperEmptyOffline = result.offline;

                                    // Merged result: switch state from the first stage, cover
                                    // state from the second, and offline if any stage reported it.
                                    result.compulsionSwitch = compulsionSwitch;
                                    result.coverOpen = coverOpen;
                                    result.offline = onlineOffline || coverOffline || paperEmptyOffline;

                                    return result;
                                }

                                long elapsed = System.currentTimeMillis() - time;

                                if (3000L < elapsed) {
                                    throw new StarIOPortException("There was no response of the printer within the timeout period.");
                                }

                                try {
                                    Thread.sleep(10L);
                                } catch (InterruptedException e) {
                                }
                            }
                        }

                        long elapsed = System.currentTimeMillis() - time;

                        if (3000L < elapsed) {
                            throw new StarIOPortException("There was no response of the printer within the timeout period.");
                        }

                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException e) {
                        }
                    }
                }

                long elapsed = System.currentTimeMillis() - time;

                if (3000L < elapsed) {
                    throw new StarIOPortException("There was no response of the printer within the timeout period.");
                }

                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                }
            }
        }

        // Reached by the StarLine path when the first read already held a full status.
        return result;
    }

    /**
     * Prepares a checked block. It requires an online printer, and for StarLine one reporting
     * etbAvailable, sends the protocol's setup requests and waits until the printer confirms. It
     * then sends a final 6-byte request and returns the last status read, and timeouts surface as
     * StarIOPortException.
     */
    @Override
    public StarPrinterStatus beginCheckedBlock() throws StarIOPortException {
        try {
            StarPrinterStatus result = this.retreiveStatus();

            if (result.offline) {
                throw new StarIOPortException("Printer is offline");
            }

            // ESC/POS skips this check.
            if (STAR_LINE_PROTOCOL.equals(this.protocol) && !result.etbAvailable) {
                throw new StarIOPortException("Checked block is not available for this printer");
            }

            byte[] requestBeginCheckedBlockBuffer;

            if (STAR_LINE_PROTOCOL.equals(this.protocol)) {
                requestBeginCheckedBlockBuffer = new byte[] {
                        0x1b, 0x2a, 0x72, 0x42, 0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00
                };
            } else {
                requestBeginCheckedBlockBuffer = new byte[] {
                        0x1B, 0x1D, 0x03, 0x04, 0x00, 0x00
                };
            }

            this.writePort(requestBeginCheckedBlockBuffer, 0, requestBeginCheckedBlockBuffer.length);

            if (STAR_LINE_PROTOCOL.equals(this.protocol)) {
                requestBeginCheckedBlockBuffer = new byte[] {
                        0x1b, 0x1e, 0x45, 0x00
                };
            } else if (ESC_POS_PROTOCOL.equals(this.protocol)) {
                requestBeginCheckedBlockBuffer = new byte[] {
                        0x1B, 0x1D, 0x03, 0x02, 0x00, 0x00
                };
            }

            this.writePort(requestBeginCheckedBlockBuffer, 0, requestBeginCheckedBlockBuffer.length);

            // At least 10 seconds; while paper is present, the wait below uses
            // holdPrintTimeoutMillis instead.
            int timeout = (this.timeoutMillis > DEFAULT_TIMEOUT_MILLIS) ? this.timeoutMillis : DEFAULT_TIMEOUT_MILLIS;
            long startTime = System.currentTimeMillis();
            long currentTime;

            // StarLine wait: sends one more byte, then polls the full status every 500 ms.
            if (STAR_LINE_PROTOCOL.equals(this.protocol)) {
                requestBeginCheckedBlockBuffer = new byte[] {0x17};
                this.writePort(requestBeginCheckedBlockBuffer, 0, requestBeginCheckedBlockBuffer.length);

                while (true) {
                    result = this.retreiveStatus();

                    if (result.offline) {
                        throw new StarIOPortException("Printer is offline");
                    }

                    // Ready when the counter reads 1 and no paper is reported present.
                    if (result.etbCounter == 1 && !result.paperPresent) {
                        break;
                    }

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    currentTime = System.currentTimeMillis();

                    // While paper is present, holdPrintTimeoutMillis applies instead of the
                    // general timeout.
                    if (result.paperPresent) {
                        if (currentTime - startTime > this.holdPrintTimeoutMillis) {
                            throw new StarIOPortException("Paper was not removed.", -3);
                        }
                    } else if (currentTime - startTime > timeout) {
                        throw new TimeoutException("There was no response of the printer within the timeout period.");
                    }
                }
            } else {
                // ESC/POS wait: each round sends a query and reads until data arrives. A reply of
                // 8 or more bytes whose findStatusByte value is 0 marks the packed status as
                // arrived. A short reply of 1 to 7 bytes throws as offline if its online byte has
                // bit 0x08 set, and ends the wait once the packed status has arrived.
                byte[] readBuffer;
                boolean packedStatusArrived = false;

                requestBeginCheckedBlockBuffer = new byte[] {0x1B, 0x1D, 0x03, 0x00, 0x00, 0x00};
                this.writePort(requestBeginCheckedBlockBuffer, 0, requestBeginCheckedBlockBuffer.length);

                while (true) {
                    readBuffer = new byte[STATUS_BUFFER_SIZE];

                    requestBeginCheckedBlockBuffer = new byte[] {
                            0x10, 0x04, 0x01
                    };

                    this.writePort(requestBeginCheckedBlockBuffer, 0, requestBeginCheckedBlockBuffer.length);

                    int readLength = 0;
                    int bitCode;

                    // Every empty-read loop checks the shared deadline measured from startTime.
                    while (readLength == 0) {
                        readLength = this.readFilteredPort(readBuffer, 0, readBuffer.length);

                        currentTime = System.currentTimeMillis();

                        if (currentTime - startTime > timeout) {
                            throw new TimeoutException("There was no response of the printer within the timeout period.");
                        }

                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                        }
                    }

                    if (readLength >= 8) {
                        bitCode = this.findStatusByte(readBuffer);

                        if (bitCode == 0) {
                            packedStatusArrived = true;

                            // With 9 or more bytes the online byte can be in the same read, and a
                            // non-zero one ends the wait.
                            if (readLength >= 9) {
                                bitCode = this.findOnlineStatusByte(readBuffer);

                                if (bitCode != 0) {
                                    break;
                                }
                            } else {
                                // Exactly 8 bytes: read again; the short-reply check below tests
                                // the new length in this same round.
                                readLength = 0;

                                while (readLength == 0) {
                                    readBuffer = new byte[STATUS_BUFFER_SIZE];
                                    readLength = this.readFilteredPort(readBuffer, 0, readBuffer.length);

                                    currentTime = System.currentTimeMillis();

                                    if (currentTime - startTime > timeout) {
                                        throw new TimeoutException("There was no response of the printer within the timeout period.");
                                    }

                                    try {
                                        Thread.sleep(10);
                                    } catch (InterruptedException e) {
                                    }
                                }
                            }
                        }
                    }

                    if (readLength >= 1 && readLength < 8) {
                        bitCode = this.findOnlineStatusByte(readBuffer);

                        // Example: online byte 0x1E has bit 0x08 set and throws, while 0x16 does
                        // not.
                        if (bitCode != 0 && ((bitCode & 8) == 8)) {
                            throw new StarIOPortException("Printer is offline");
                        }

                        if (packedStatusArrived) {
                            break;
                        }
                    }

                    currentTime = System.currentTimeMillis();

                    if (currentTime - startTime > timeout) {
                        throw new TimeoutException("There was no response of the printer within the timeout period.");
                    }

                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                }

                // Fresh full status for the caller after the wait.
                result = this.retreiveStatus();
            }

            // Sent for both protocols before returning.
            requestBeginCheckedBlockBuffer = new byte[] {0x1B, 0x1D, 0x03, 0x03, 0x00, 0x00};
            this.writePort(requestBeginCheckedBlockBuffer, 0, requestBeginCheckedBlockBuffer.length);

            return result;
        } catch (TimeoutException e) {
            throw new StarIOPortException(e.getMessage());
        }
    }

    /**
     * Closes a checked block: sends the protocol's end requests, then waits for the printer to
     * confirm, for at most the larger of endCheckedBlockTimeoutMillis and 10 seconds. Offline ends
     * the wait: StarLine returns the offline status, and ESC/POS stops polling when the online
     * byte has bit 0x08 set. Any StarIOPortException inside, read failures included, is replaced
     * by one saying "can not write to printer".
     */
    @Override
    public StarPrinterStatus endCheckedBlock() throws StarIOPortException {
        byte[] requestEndCheckedBlockBuffer = null;

        try {
            // StarLine first sends the same 4-byte request that retreiveStatus uses to ask for
            // status.
            if (STAR_LINE_PROTOCOL.equals(this.protocol)) {
                requestEndCheckedBlockBuffer = new byte[] {0x1B, 0x1E, 0x61, 0x02};
                this.writePort(requestEndCheckedBlockBuffer, 0, requestEndCheckedBlockBuffer.length);
            }

            if (STAR_LINE_PROTOCOL.equals(this.protocol)) {
                requestEndCheckedBlockBuffer = new byte[]{0x17};
            } else if (ESC_POS_PROTOCOL.equals(this.protocol)) {
                requestEndCheckedBlockBuffer = new byte[]{0x1B, 0x1D, 0x03, 0x01, 0x00, 0x00};
            }

            this.writePort(requestEndCheckedBlockBuffer, 0, requestEndCheckedBlockBuffer.length);

            requestEndCheckedBlockBuffer = new byte[] {0x1B, 0x1D, 0x03, 0x04, 0x00, 0x00};
            this.writePort(requestEndCheckedBlockBuffer, 0, requestEndCheckedBlockBuffer.length);

            int timeout = (this.endCheckedBlockTimeoutMillis > DEFAULT_TIMEOUT_MILLIS) ? this.endCheckedBlockTimeoutMillis : DEFAULT_TIMEOUT_MILLIS;
            StarPrinterStatus result;

            long currentTime;
            long startTime = System.currentTimeMillis();

            if (STAR_LINE_PROTOCOL.equals(this.protocol)) {
                // The first status is discarded before polling.
                this.retreiveStatus();

                do {
                    result = this.retreiveStatus();

                    if (result.offline) {
                        return result;
                    }

                    // StarLine completion is an etbCounter of 2, where beginCheckedBlock waits for
                    // 1.
                    if (result.etbCounter == 2) {
                        return result;
                    } else {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        currentTime = System.currentTimeMillis();

                        if (currentTime - startTime > timeout) {
                            throw new TimeoutException("There was no response of the printer within the timeout period.");
                        }
                    }
                } while (true);
            } else {
                byte[] readBuffer;
                boolean packedStatusArrived = false;

                while (true) {
                    readBuffer = new byte[STATUS_BUFFER_SIZE];

                    requestEndCheckedBlockBuffer = new byte[]{0x10, 0x04, 0x01};

                    this.writePort(requestEndCheckedBlockBuffer, 0, requestEndCheckedBlockBuffer.length);

                    int readLength = 0;
                    int statusByte;

                    while (readLength == 0) {
                        readLength = this.readFilteredPort(readBuffer, 0, readBuffer.length);

                        currentTime = System.currentTimeMillis();

                        if (currentTime - startTime > timeout) {
                            throw new TimeoutException("There was no response of the printer within the timeout period.");
                        }

                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException e) {
                        }
                    }

                    if (readLength >= 8) {
                        statusByte = this.findStatusByte(readBuffer);

                        // Here a positive status byte marks the packed status, while
                        // beginCheckedBlock requires 0; a negative value, including -1 for no
                        // match, does not count.
                        if (statusByte > 0) {
                            packedStatusArrived = true;

                            if (readLength >= 9) {
                                statusByte = this.findOnlineStatusByte(readBuffer);

                                if (statusByte != 0) {
                                    break;
                                }
                            } else {
                                // Exactly 8 bytes: read again; the short-reply test below then
                                // checks the new data in this round.
                                readLength = 0;

                                while (readLength == 0) {
                                    readBuffer = new byte[STATUS_BUFFER_SIZE];
                                    readLength = this.readFilteredPort(readBuffer, 0, readBuffer.length);

                                    try {
                                        Thread.sleep(10L);
                                    } catch (InterruptedException e) {
                                    }

                                    currentTime = System.currentTimeMillis();

                                    if (currentTime - startTime > timeout) {
                                        throw new TimeoutException("There was no response of the printer within the timeout period.");
                                    }
                                }
                            }
                        }
                    }

                    if (readLength >= 1 && readLength < 8) {
                        int onlineStatus = this.findOnlineStatusByte(readBuffer);

                        // Unlike beginCheckedBlock, an offline bit here ends the wait instead of
                        // throwing.
                        if ((onlineStatus != 0 && ((onlineStatus & 8) == 8)) || packedStatusArrived) {
                            break;
                        }
                    }

                    currentTime = System.currentTimeMillis();

                    if (currentTime - startTime > timeout) {
                        throw new TimeoutException("There was no response of the printer within the timeout period.");
                    }

                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                    }
                }

                // Status returned to the caller after the wait.
                result = this.retreiveStatus();
            }

            return result;
        } catch (TimeoutException e) {
            throw new StarIOPortException(e.getMessage());
        } catch (StarIOPortException e) {
            throw new StarIOPortException("can not write to printer");
        }
    }

    /**
     * Takes effect on the next endCheckedBlock, which raises values under 10000 to 10000.
     */
    @Override
    public void setEndCheckedBlockTimeoutMillis(int timeoutMillis) {
        this.endCheckedBlockTimeoutMillis = timeoutMillis;
    }

    /**
     * Takes effect in beginCheckedBlock while paper is present and is used as given.
     */
    @Override
    public void setHoldPrintTimeoutMillis(int timeoutMillis) {
        this.holdPrintTimeoutMillis = timeoutMillis;
    }

    /**
     * Fails if the printer is offline. Devices that openDevice flagged as legacy firmware get a
     * fixed model name and an empty version without any query; all others are queried through
     * retrieveFirmwareInfo on every call. The returned map uses PrinterUtils.MODEL_NAME_KEY and
     * FIRMWARE_VERSION_KEY.
     */
    @Override
    public Map<String, String> getFirmwareInformation() throws StarIOPortException {
        StarPrinterStatus printerStatus = this.retreiveStatus();

        if (printerStatus.offline) {
            throw new StarIOPortException("printer is offline.");
        }

        Map<String, String> modelInfo = new HashMap<>();

        if (legacyFirmware) {
            modelName = "TSP100";
            firmwareVersion = "";
        } else {
            retrieveFirmwareInfo();
        }

        modelInfo.put(PrinterUtils.MODEL_NAME_KEY, modelName);
        modelInfo.put(PrinterUtils.FIRMWARE_VERSION_KEY, firmwareVersion);

        return modelInfo;
    }

    /**
     * Not supported on this port; every call throws.
     */
    @Override
    public Map<String, Boolean> getDipSwitchInformation() throws StarIOPortException {
        throw new StarIOPortException("This model is not supported this method.");
    }
}
