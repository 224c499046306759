package com.starmicronics.stario;

import android.os.SystemClock;

/**
 * Holds the Bluetooth settings of one printer and reads or writes them over a StarIOPort with
 * AT-style text commands. The port and opened flag are valid only between open() and close();
 * every read or write helper expects an open port.
 */
class BluetoothPortSettings implements BluetoothSettings {

    private StarIOPort port = null;
    private String portName;
    private String portSettings;
    /**
     * Used both as the port open timeout and as the wait limit for each command response.
     */
    private int timeoutMillis = 10000;

    /**
     * readResponse treats the first appearance of either framed string anywhere in the received
     * bytes as the end of a command's reply.
     */
    private static final String OK_RESPONSE = "\r\nOK\r\n";
    private static final String ERROR_RESPONSE = "\r\nERROR\r\n";

    private String bluetoothDeviceName = null;
    private String iOSPortName = null;
    private String pinCode = null;
    private boolean opened = false;

    private boolean autoConnect = false;
    
    private boolean pairingPermission = true;
    private boolean discoveryPermission = true;

    private boolean bluetoothDiagnosticMode = true;
    
    /**
     * The defaults below are what apply() writes when loadSetting() has not been called first.
     */
    private StarBluetoothManager.StarBluetoothSecurity securityType = StarBluetoothManager.StarBluetoothSecurity.SSP;
    
    private StarBluetoothManager.StarDeviceType deviceType = StarBluetoothManager.StarDeviceType.StarDeviceTypeDesktopPrinter;

    private StarBluetoothManager.StarBluetoothSettingCapability pinCodeCapability = StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT;
    private StarBluetoothManager.StarBluetoothSettingCapability bluetoothDeviceNameCapability = StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT;
    private StarBluetoothManager.StarBluetoothSettingCapability iOSPortNameCapability = StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT;
    /**
     * Only the legacy capability reports NOSUPPORT; every other capability is fixed at SUPPORT and
     * never changes.
     */
    private StarBluetoothManager.StarBluetoothSettingCapability legacyCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
    private StarBluetoothManager.StarBluetoothSettingCapability securityTypeCapability = StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT;
    private StarBluetoothManager.StarBluetoothSettingCapability autoConnectCapability = StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT;
    private StarBluetoothManager.StarBluetoothSettingCapability pairingPermissionCapability = StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT;
    private StarBluetoothManager.StarBluetoothSettingCapability discoveryPermissionCapability = StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT;
    private StarBluetoothManager.StarBluetoothSettingCapability bluetoothDiagnosticModeCapability = StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT;

    BluetoothPortSettings(String portName, String portSettings, int timeoutMillis,
                                 StarBluetoothManager.StarDeviceType deviceType) throws StarIOPortException {
        // Portable printers are rejected before the port name is checked, so they fail even with a
        // valid "BT:" name.
        if (deviceType == StarBluetoothManager.StarDeviceType.StarDeviceTypePortablePrinter) {
            throw new StarIOPortException(
                    "The portable printer is not supported.");
        }

        // Only names with the "BT:" prefix are accepted; anything else throws.
        if (portName.startsWith("BT:")){
            this.portName = portName;
            this.portSettings = portSettings;
            this.timeoutMillis = timeoutMillis;

            this.deviceType = deviceType;
        } else {
            throw new StarIOPortException(
                    "This fuction is available form the bluetooth interface.");
        }
    }

    /**
     * The fixed pause after opening gives the link time to settle before the first command is
     * sent.
     */
    private void connectPort(String portName, String portSettings) throws StarIOPortException {
        port = StarIOPort.getPort(portName, portSettings, timeoutMillis);
        SystemClock.sleep(1500);

    }

    /**
     * The pauses before and after the three-byte request are part of the sequence; the AILBA query
     * that follows must get an OK reply, or open() fails.
     */
    private void initializePrinter() throws StarIOPortException {
        if (port != null) {
            SystemClock.sleep(1000);
            byte[] request = new byte[] {0x2F, 0x2F, 0x2F};
            port.writePort(request, 0, request.length);
            SystemClock.sleep(1500);

            request = ("AT*AILBA?\r").getBytes();

            port.writePort(request, 0, request.length);
            // With an offset of 12, the reply is cut to the tag plus the next 12 characters, so a
            // reply shorter than 19 characters from the tag throws
            // StringIndexOutOfBoundsException.
            readResponse("*AILBA:", 12, timeoutMillis);
        } else {
            throw new StarIOPortException("The port is null");
        }
    }
    
    /**
     * Returns the text between the first pair of double quotes after the tag; a reply with no
     * quotes throws StringIndexOutOfBoundsException.
     */
    private String readDeviceName() throws StarIOPortException {
        byte[] request = ("AT*AGLN?\r").getBytes();
        port.writePort(request, 0, request.length);

        String response = readResponse("*AGLN:", 0, timeoutMillis);

        // Example: *AGLN:"Printer01",1 gives Printer01.
        response = response.substring(response.indexOf("\"") + 1);
        response = response.substring(0, response.indexOf("\""));
        
        return response;
    }
    
    /**
     * Same quote extraction as readDeviceName, applied to the ADIPS reply.
     */
    private String readIosPortName() throws StarIOPortException {
        byte[] request = ("AT*ADIPS?\r").getBytes();
        port.writePort(request, 0, request.length);

        String response = readResponse("*ADIPS:", 0, timeoutMillis);

        response = response.substring(response.indexOf("\"") + 1);
        response = response.substring(0, response.indexOf("\""));
        
        return response;
    }

    /**
     * Auto connect counts as on only when ADDCP reads 0 and ADNRP reads 1. Any other value,
     * including unrecognised ones, leaves the matching flag false.
     */
    private boolean readAutoConnectFlag() throws StarIOPortException {

        boolean isValid1 = false;
        boolean isValid2 = false;

        byte[] request = ("AT*ADDCP?\r").getBytes();
        port.writePort(request, 0, request.length);

        String response = readResponse("*ADDCP:", 0, timeoutMillis);

        if (response.startsWith("*ADDCP:0")) {
            isValid1 = true;
        }
        else if(response.startsWith("*ADDCP:255")){
            isValid1 = false;
        }

        request = ("AT*ADNRP?\r").getBytes();
        port.writePort(request, 0, request.length);

        response = readResponse("*ADNRP:", 0, timeoutMillis);

        if(response.startsWith("*ADNRP:1")) {
            isValid2 = true;
        }
        else if(response.startsWith("*ADNRP:0")) {
            isValid2 = false;
        }

        if ((isValid1) && (isValid2)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null for any AGSM value other than 1, 2 or 4, so loadSetting() can leave securityType
     * null.
     */
    private StarBluetoothManager.StarBluetoothSecurity readSecurityType() throws StarIOPortException {

        byte[] request = ("AT*AGSM?\r").getBytes();
        port.writePort(request, 0, request.length);

        String response = readResponse("*AGSM:", 0, timeoutMillis);

        if (response.startsWith("*AGSM:2")) {
            return StarBluetoothManager.StarBluetoothSecurity.PINCODE;
        } else if (response.startsWith("*AGSM:4")) {
            return StarBluetoothManager.StarBluetoothSecurity.SSP;
        } else if (response.startsWith("*AGSM:1")) {
            return StarBluetoothManager.StarBluetoothSecurity.DISABLE;
        }
        return null;
    }
    
    private void writeDeviceName(String deviceName) throws StarIOPortException {

        // The name is inserted without escaping; setBluetoothDeviceName's character check is what
        // keeps quotes out of it.
        String str = "AT*AGLN=\"%s\",1\r";
        byte[] request = (String.format(str, deviceName)).getBytes();
        port.writePort(request, 0, request.length);
        
        // A null start tag only waits for OK and throws on ERROR or timeout.
        readResponse(null, 0, timeoutMillis);
    }
    
    /**
     * Reads the current ADIPS value first so that everything after the quoted name can be written
     * back unchanged with only the name replaced.
     */
    private void writeIosPortName(String portName) throws StarIOPortException {
        
        byte[] request = ("AT*ADIPS?\r").getBytes();
        port.writePort(request, 0, request.length);

        String response = readResponse("*ADIPS:", 0, timeoutMillis);
     
        // Cuts to the first line, then drops everything up to and including the second quote.
        // Example: *ADIPS:"Old",x gives ,x, and the write becomes AT*ADIPS="New",x,1.
        response = response.substring(0, response.indexOf("\r"));
        response = response.substring(response.indexOf("\"") + 1);
        response = response.substring(response.indexOf("\"") + 1);
        
        String str = "AT*ADIPS=\"%s\"%s,1\r";
        request = (String.format(str, portName, response)).getBytes();
        port.writePort(request, 0, request.length);

        readResponse(null, 0, timeoutMillis);
    }
    
    /**
     * Writes DCP, NRP and WDRP in that order, each waiting for OK. true writes 0, 1 and the first
     * WDRP value; false writes 255, 0 and the zeroed WDRP value. The DCP/NRP pair mirrors what
     * readAutoConnectFlag checks.
     */
    private void writeConnectionPermissions(boolean flag) throws StarIOPortException {

        String str = "AT*ADDCP=%s,1\r"; // DCP
        String val = flag ? "0" : "255";
        byte[] request = (String.format(str, val)).getBytes();
        port.writePort(request, 0, request.length);
        
        readResponse(null, 0, timeoutMillis);

        str = "AT*ADNRP=%s,1\r"; // NRP
        val = flag ? "1" : "0";
        request = (String.format(str, val)).getBytes();
        port.writePort(request, 0, request.length);

        readResponse(null, 0, timeoutMillis);

        // WDRP
        str = "AT*ADWDRP=%s,1\r";
        
        if (flag) {
            val = "0,0012F3112233,2,1," + "\"\"";
        } else {
            val = "0,000000000000,0,0," + "\"\"";
        }

        request = (String.format(str, val)).getBytes();
        port.writePort(request, 0, request.length);

        readResponse(null, 0, timeoutMillis);
    }
    
    /**
     * The argument is not used; the command is chosen from the securityType field. Any value other
     * than SSP or DISABLE, including null, sends the PINCODE command.
     */
    private void writeSecurityType(StarBluetoothManager.StarBluetoothSecurity flag) throws StarIOPortException {

        byte[] request;

        if (securityType == StarBluetoothManager.StarBluetoothSecurity.SSP) { // SSP
            request = ("AT*AGSM=4,1\r").getBytes();
        } else if (securityType == StarBluetoothManager.StarBluetoothSecurity.DISABLE) { // DISABLE
            request = ("AT*AGSM=1,1\r").getBytes();
        } else { // PINCODE
            request = ("AT*AGSM=2,1\r").getBytes();
        }
        
        port.writePort(request, 0, request.length);

        readResponse(null, 0, timeoutMillis);
    }

    /**
     * This accepts lengths from 1 to 16, looser than setPinCode's 4 to 16, so values set through
     * setPinCode always pass.
     */
    private void writePinCode(String pinCode) throws StarIOPortException {
        String str;
        byte[] request;
        
        if ((pinCode.length() < 1) || (pinCode.length() > 16)) {
            throw new StarIOPortException("The length of entered pin code was invalid. " +
                "Valid length is from 1 to 16.");
        }
        
        
        str = "AT*AGFP=\"%s\",1\r";
        request = (String.format(str, pinCode)).getBytes();
        
        port.writePort(request, 0, request.length);

        readResponse(null, 0, timeoutMillis);
    }
    
    /**
     * Pairing allowed is sent as AGPM=2, not allowed as AGPM=1.
     */
    private void writePairingPermission() throws StarIOPortException {

        byte[] request;
        
        if(pairingPermission) {
            request = ("AT*AGPM=2,1\r").getBytes();
        }
        else {
            request = ("AT*AGPM=1,1\r").getBytes();
        }
        
        port.writePort(request, 0, request.length);

        readResponse(null, 0, timeoutMillis);
    }

    /**
     * Only AGPM:1 reads as not allowed; any other value reads as allowed, matching the 2/1 mapping
     * in writePairingPermission.
     */
    private boolean readPairingPermission() throws StarIOPortException {

        byte[] request = ("AT*AGPM?\r").getBytes();
        port.writePort(request, 0, request.length);

        String response = readResponse("*AGPM:", 0, timeoutMillis);

        if(response.startsWith("*AGPM:1")){
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Polls every 200 ms until the reply contains OK or ERROR, or until timeoutMillis passes.
     * ERROR always throws, even when OK is also present. A timeout throws, as does an OK that
     * never carries the start tag.
     */
    private String readResponse(String startTag, int endTagOffset,
                                int timeoutMillis) throws StarIOPortException {
        String trimmedResponse = "";
        // Bytes accumulate in one 512-byte buffer across polls; a reply that fills it makes later
        // reads request zero bytes.
        byte[] readBuffer = new byte[512];
        int readSize = 0;
        int totalReadSize = 0;

        long checkStart = System.currentTimeMillis();

        while (System.currentTimeMillis() - checkStart <= timeoutMillis) {
            SystemClock.sleep(200);

            // A negative count from the port is treated as a read failure.
            readSize = port.readPort(readBuffer, totalReadSize,
                    readBuffer.length - totalReadSize);
            if (readSize < 0) {
                throw new StarIOPortException(
                        "Could not read the response data.");
            }

            totalReadSize = totalReadSize + readSize;

            byte[] decodeBuf = new byte[totalReadSize];
            System.arraycopy(readBuffer, 0, decodeBuf, 0, totalReadSize);
            // The whole buffer is decoded again each poll, so a tag or OK split across two reads
            // is still found.
            String response = new String(decodeBuf);
            if (response.indexOf(ERROR_RESPONSE) != -1) {
                throw new StarIOPortException(
                        "Returned the error response from printer.");
            } else if (response.indexOf(OK_RESPONSE) != -1) {
                if ((startTag != null) && (startTag != "")) {
                    int startIndex = response.indexOf(startTag);
                    if (startIndex == -1) {
                        // OK arrived but the tag has not been seen yet, so polling continues
                        // instead of failing.
                        continue;
                    }
                    trimmedResponse = response.substring(startIndex);
                    // An offset of 0 keeps everything from the tag to the end of the buffer,
                    // including the trailing OK.
                    if (endTagOffset == 0) {
                        break;
                    }
                    int endIndex = startTag.length() + endTagOffset;
                    trimmedResponse = trimmedResponse.substring(0, endIndex);
                } else {
                    // Without a start tag, the OK string itself is returned so the empty-result
                    // timeout check below does not fire.
                    trimmedResponse = OK_RESPONSE;
                }
                break;
            }
        }

        if (trimmedResponse == "") {
            throw new StarIOPortException(
                    "Occured the timeout during reading the response data.");
        }
        return trimmedResponse;
    }
    
    /**
     * Sends ADDM and waits for OK; close() runs it every time before releasing the port.
     */
    private void deleteBondedDevice() throws StarIOPortException {
        if (port != null) {
            byte[] request = ("AT*ADDM\r").getBytes();
            port.writePort(request, 0, request.length);

            readResponse(null, 0, timeoutMillis);
        } else {
            throw new StarIOPortException("The port is null");
        }
    }
    
    /**
     * Establishes Bluetooth setting communication.
     * @throws StarIOPortException The above exception is thrown when a communication
     * error has occurred. See, {@link StarIOPortException}.
     */
    @Override
    public void open() throws StarIOPortException {
        // A second open() while opened is a no-op and does not reconnect.
        if (isOpened()) {
            return;
        }
        // On any failure the port is released and cleared so that a later open() starts fresh;
        // opened becomes true only after initialization succeeds.
        try {
            connectPort(portName, portSettings);
            initializePrinter();
            opened = true;
        } catch (StarIOPortException e) {
            StarIOPort.releasePort(port);
            port = null;
            opened = false;
            throw e;
        }
    }

    /**
     * Cancels Bluetooth setting communication.
     * No device change is applied.
     * @throws StarIOPortException The above exception is thrown when a communication
     * error has occurred. See, {@link StarIOPortException}.
     */
    @Override
    public void close() throws StarIOPortException {
        // The port is released and state reset even when ADDM fails, and the failure is still
        // rethrown to the caller.
        try {
            deleteBondedDevice();
        } catch (StarIOPortException e) {
            throw e;
        } finally {
            StarIOPort.releasePort(port);
            port = null;
            opened = false;
        }
    }

    /**
     * Writes settings to the Bluetooth Printer.
     * @throws StarIOPortException The above exception is thrown when a communication
     * error has occurred. See, {@link StarIOPortException}.
     */
    @Override
    public void apply() throws StarIOPortException {
        if (!isOpened()) {
            throw new StarIOPortException("Do not open a port.");
        }

        if (bluetoothDeviceName != null) {
            writeDeviceName(bluetoothDeviceName);
        }

        if (iOSPortName != null) {
            writeIosPortName(iOSPortName);
        }

        // This check runs after the device name and iOS port name are already written, so those
        // changes stay on the device when it throws.
        if (autoConnect && (securityType == StarBluetoothManager.StarBluetoothSecurity.PINCODE)) {
            throw new StarIOPortException(
                    "When securityType is PINCODE, autoConnect can not set \"true\".");
        }

        // Connection permissions are written before the security type. For PINCODE they are
        // written again as false afterwards, so PINCODE always ends with auto connect off.
        writeConnectionPermissions(autoConnect);

        writeSecurityType(securityType);

        if (securityType == StarBluetoothManager.StarBluetoothSecurity.PINCODE) {
            writeConnectionPermissions(false);
        }

        // The pin code is written only when one is set; a null pin code leaves the device's value
        // unchanged.
        if (pinCode != null) {
            writePinCode(pinCode);
        }
        // Always written last, and unconditionally, from the pairingPermission field.
        writePairingPermission();
    }

    /**
     * Load Bluetooth settings from the device
     * and set them to BluetoothPortSettings.
     * @throws StarIOPortException The above exception is thrown when a communication
     * error has occurred. See, {@link StarIOPortException}.
     */
    @Override
    public void loadSetting() throws StarIOPortException {
        if (!isOpened()) {
            throw new StarIOPortException("Do not open a port.");
        }

        // Reads run in this order over the open port; a failure partway leaves the earlier fields
        // updated and the later ones unchanged. The pin code is never read back.
        bluetoothDeviceName = readDeviceName();
        iOSPortName = readIosPortName();
        autoConnect = readAutoConnectFlag();
        // Can become null when the device reports an unrecognised mode.
        securityType = readSecurityType();
        pairingPermission = readPairingPermission();
    }

    /**
     * Returns capability of Bluetooth device name.
     * Each value can be NOSUPPORT/SUPPORT. If this method returns SUPPORT,
     * you can get or set Bluetooth device name by the printer.
     * @return capability of Bluetooth device name(NOSUPPORT/SUPPORT)
     */
    @Override
    public StarBluetoothManager.StarBluetoothSettingCapability getBluetoothDeviceNameCapability() {
        return bluetoothDeviceNameCapability;
    }

    /**
     * Returns capability of iOS port name.
     * Each value can be NOSUPPORT/SUPPORT. If this method returns SUPPORT,
     * you can get or set iOS port name by the printer.
     * @return capability of iOS port name(NOSUPPORT/SUPPORT)
     */
    @Override
    public StarBluetoothManager.StarBluetoothSettingCapability getiOSPortNameCapability() {
        return iOSPortNameCapability;
    }

    /**
     * Returns capability of pin code.
     * Each value can be NOSUPPORT/SUPPORT. If this method returns SUPPORT,
     * you can get or set pin code by the printer.
     * @return capability of pin code(NOSUPPORT/SUPPORT)
     */
    @Override
    public StarBluetoothManager.StarBluetoothSettingCapability getPinCodeCapability() {
        return pinCodeCapability;
    }

    /**
     * Returns capability of auto connect.
     * Each value can be NOSUPPORT/SUPPORT. If this method returns SUPPORT,
     * you can get or set auto connect by the printer.
     * @return capability of auto connect(NOSUPPORT/SUPPORT)
     */
    @Override
    public StarBluetoothManager.StarBluetoothSettingCapability getAutoConnectCapability() {
        return autoConnectCapability;
    }

    /**
     * Returns capability of security type.
     * Each value can be NOSUPPORT/SUPPORT. If this method returns SUPPORT,
     * you can get or set security type by the printer.
     * @return capability of security type(NOSUPPORT/SUPPORT)
     */
    @Override
    public StarBluetoothManager.StarBluetoothSettingCapability getSecurityTypeCapability() {
        return securityTypeCapability;
    }

    /**
     * Returns capability of pairing permission.
     * Each value can be NOSUPPORT/SUPPORT. If this method returns SUPPORT,
     * you can get or set pairing permission by the printer.
     * @return capability of pairing permission(NOSUPPORT/SUPPORT)
     */
    @Override
    public StarBluetoothManager.StarBluetoothSettingCapability getPairingPermissionCapability() {
        return pairingPermissionCapability;
    }

    /**
     * Returns capability of discovery permission.
     * Each value can be NOSUPPORT/SUPPORT. If this method returns SUPPORT,
     * you can get or set discovery permission by the printer.
     * @return capability of discovery permission(NOSUPPORT/SUPPORT)
     */
    @Override
    public StarBluetoothManager.StarBluetoothSettingCapability getDiscoveryPermissionCapability() {
        return discoveryPermissionCapability;
    }

    /**
     * Returns capability of bluetooth diagnostic mode.
     * Each value can be NOSUPPORT/SUPPORT. If this method returns SUPPORT,
     * you can get or set bluetooth diagnostic mode by the printer.
     * @return capability of bluetooth diagnostic mode(NOSUPPORT/SUPPORT)
     */
    @Override
    public StarBluetoothManager.StarBluetoothSettingCapability getBluetoothDiagnosticModeCapability() {
        return bluetoothDiagnosticModeCapability;
    }

    /**
     * Get the Bluetooth device name. This is the internal device name of the Bluetooth unit
     * that acts as an identifier for devices connecting via Bluetooth.<br>
     * <br>
     * Call the {@link #getBluetoothDeviceNameCapability()} method to ensure that this printer
     * is capable of reading the Bluetooth device name.<br>
     * <br>
     * The following represents the Bluetooth device name character limitations.<br>
     * <table border=1"collapse">
     * <tr align="left">
     * <th>Item</th>
     * <th>Limitation</th>
     * </tr>
     * <tr>
     * <td>Bluetooth device characters</td>
     * <td>[A-Z][a-z][0-9];:!?#$%&,._@\/*+~^[{(]})| =-\space </td>
     * </tr>
     * <tr>
     * <td>Bluetooth device name length</td>
     * <td>1 to 16</td>
     * </tr>
     * </table>
     * <br>
     * Following the apply method execution, the Bluetooth device
     * name is written to the printer.<br>
     * <br>
     * If you do not wish to configure the settings, set the Bluetooth device name
     * to null.<br>
     * @return The set Bluetooth device name. When the null is returned, do not set any
     * printer settings.
     * @see #getBluetoothDeviceNameCapability() getBluetoothDeviceNameCapability
     * @see #loadSetting() loadSetting
     * @see #apply() apply
     */
    @Override
    public String getBluetoothDeviceName() {
        return bluetoothDeviceName;
    }

    /**
     * Sets the Bluetooth device name to connect to the printer.
     * @param bluetoothDeviceName Bluetooth device name to connect to the printer.
     * @throws StarIOPortException The above exception is thrown when a communication
     * error has occurred. See, {@link StarIOPortException}.
     * @see #getBluetoothDeviceNameCapability() getBluetoothDeviceNameCapability
     * @see #loadSetting() loadSetting
     * @see #apply() apply
     */
    @Override
    public void setBluetoothDeviceName(String bluetoothDeviceName)
            throws StarIOPortException {
        if (bluetoothDeviceName == null) {
            this.bluetoothDeviceName = null;
            return;
        }

        // Length and characters are checked here, so apply() can insert the name into a quoted
        // command as it is. null means the name is not written.
        if ((bluetoothDeviceName.length() < 1)
                || (bluetoothDeviceName.length() > 16)) {
            throw new StarIOPortException(
                    "Invalid bluetooth device name length. length = "
                            + bluetoothDeviceName.length());
        }

        // Check allowed characters.
        if (!bluetoothDeviceName
                .matches("^[0-9a-zA-Z;:!?#$%&,.@_\\-= \\\\/\\*\\+~\\^\\[\\{\\(\\]\\}\\)\\|]+$")) {
            throw new StarIOPortException(
                    "Invalid bluetooth device name characters.");
        }

        this.bluetoothDeviceName = bluetoothDeviceName;
    }

    /**
     * Returns the iOS port name to connect to the printer.
     * Set iOS port name to this value after apply method was executed.
     * @return set iOS port name to this value.
     * @see #getiOSPortNameCapability() getiOSPortNameCapability
     * @see #loadSetting() loadSetting
     * @see #apply() apply
     */
    @Override
    public String getiOSPortName() {
        return iOSPortName;
    }

    /**
     * Sets the iOS port name to connect to the printer.
     * @param iOSPortName iOS port name to connect to the printer.
     * @throws StarIOPortException The above exception is thrown when a communication
     * error has occurred. See, {@link StarIOPortException}.
     * @see #getiOSPortNameCapability() getiOSPortNameCapability
     * @see #loadSetting() loadSetting
     * @see #apply() apply
     */
    @Override
    public void setiOSPortName(String iOSPortName) throws StarIOPortException {
        if (iOSPortName == null) {
            this.iOSPortName = null;
            return;
        }

        // Same 1 to 16 length limit and character set as the device name; null means the name is
        // not written.
        if ((iOSPortName.length() < 1) || (iOSPortName.length() > 16)) {
            throw new StarIOPortException(
                    "Invalid iOS port name length. length = "
                            + iOSPortName.length());
        }

        // Check allowed characters.
        if (!iOSPortName
                .matches("^[0-9a-zA-Z;:!?#$%&,.@_\\-= \\\\/\\*\\+~\\^\\[\\{\\(\\]\\}\\)\\|]+$")) {
            throw new StarIOPortException("Invalid iOS port name characters.");
        }

        this.iOSPortName = iOSPortName;
    }

    /**
     * Returns the pin code to connect to the printer.
     * @return Set pin code to this value after apply method was executed.
     * @see #getPinCodeCapability() getPinCodeCapability
     * @see #loadSetting() loadSetting
     * @see #apply() apply
     */
    @Override
    public String getPinCode() {
        return pinCode;
    }

    /**
     * Sets the pin code to connect to the printer.
     * @param pinCode pin code to connect to the printer.
     * The pin code should be typed by 4 to 16 characters. Allowed characters are:
     * 0 to 9 and A to Z and a to z.
     * @throws StarIOPortException The above exception is thrown when a communication
     * error has occurred. See, {@link StarIOPortException}.
     * @see #getPinCodeCapability() getPinCodeCapability
     * @see #loadSetting() loadSetting
     * @see #apply() apply
     */
    @Override
    public void setPinCode(String pinCode) throws StarIOPortException {
        if (pinCode == null) {
            this.pinCode = null;
            return;
        }

        // Only 4 to 16 ASCII letters and digits are accepted; null means the pin code is not
        // written.
        if ((pinCode.length() < 4) || (pinCode.length() > 16)) {
            throw new StarIOPortException(
                    "Invalid pincode characters length. length = "
                            + pinCode.length());
        }

        // Check allowed characters.
        if (!pinCode.matches("^[0-9a-zA-Z]+$")) {
            throw new StarIOPortException("Invalid pincode characters.");
        }

        this.pinCode = pinCode;
    }

    /**
     * Returns the auto connect flag.
     * @return Set auto connect flag to this value after apply method was executed.
     * @see #getAutoConnectCapability() getAutoConnectCapability
     * @see #loadSetting() loadSetting
     * @see #apply() apply
     */
    @Override
    public boolean getAutoConnect() {
        return autoConnect;
    }

    /**
     * Sets the auto connect flag. The auto connect flag is false(default)
     * @param autoConnect The auto connect flag is TRUE or FALSE.
     * See, {@link #getAutoConnect() getAutoConnect}.
     * @see #getAutoConnectCapability() getAutoConnectCapability
     * @see #loadSetting() loadSetting
     * @see #apply() apply
     */
    @Override
    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    /**
     * Returns the security type.
     * @return Set security type to this value after apply method was executed.
     * See, {@link StarBluetoothManager.StarBluetoothSecurity StarBluetoothSecurity}.
     * See, {@link StarBluetoothManager StarBluetoothManager}.
     * @see #getSecurityTypeCapability() getSecurityTypeCapability
     * @see #loadSetting() loadSetting
     * @see #apply() apply
     */
    @Override
    public StarBluetoothManager.StarBluetoothSecurity getSecurityType() {
        return securityType;
    }

    /**
     * Sets the security type.
     * @param securityType security type.
     * See, {@link StarBluetoothManager.StarBluetoothSecurity StarBluetoothSecurity}.
     * See, {@link StarBluetoothManager StarBluetoothManager}.
     * @see #getSecurityTypeCapability() getSecurityTypeCapability
     * @see #loadSetting() loadSetting
     * @see #apply() apply
     */
    @Override
    public void setSecurityType(StarBluetoothManager.StarBluetoothSecurity securityType) {
        // PINCODE and SSP force pairing permission on; DISABLE keeps the current value. A null
        // argument throws NullPointerException from the switch.
        switch (securityType) {
        case PINCODE:
        case SSP:
            this.pairingPermission = true;
            break;
        case DISABLE:
            break;
        }
        this.securityType = securityType;
    }

    /**
     * Returns the port name to connect to the printer.
     * @return port name.
     */
    @Override
    public String getPortName() {
        return portName;
    }

    /**
     * Returns the settings of port to connect to the printer.
     * @return port settings.
     */
    @Override
    public String getPortSettings() {
        return portSettings;
    }

    /**
     * Returns the timeout milliseconds for commucation.
     * @return timeout milliseconds.
     */
    @Override
    public int getTimeoutMillis() {
        return timeoutMillis;
    }

    /**
     * Returns the device type of printer.
     * @return device type of printer.
     */
    @Override
    public StarBluetoothManager.StarDeviceType getDeviceType() {
        return deviceType;
    }

    /**
     * Returns whether the object of BluetoothPortSettings is opened or not.
     * @return TRUE:Opened, FALSE:Closed.
     */
    @Override
    public boolean isOpened() {
        return opened;
    }

    /**
     * Sets the pairing permission.
     * @param pairingPermission pairing permission.
     */
    @Override
    public void setPairingPermission(boolean pairingPermission) {
        // Under PINCODE or SSP the argument is ignored and the permission stays true. A null
        // securityType, possible after loadSetting(), throws NullPointerException here.
        switch (securityType) {
        case PINCODE:
        case SSP:
            this.pairingPermission = true;
            break;
        default:
            this.pairingPermission = pairingPermission;
            break;
        }
    }

    /**
     * Returns the pairing permission. The pairing permission is true (default)
     * @return The pairing permission.
     * See, {@link #getPairingPermissionCapability() getPairingPermissionCapability}.
     * @see #getPairingPermissionCapability() getPairingPermissionCapability
     */
    @Override
    public boolean getPairingPermission() {
        return this.pairingPermission;
    }

    /**
     * Sets the discovery permission. The discovery permission is true (default)
     * @param discoveryPermission discovery permission.
     * See, {@link #getDiscoveryPermissionCapability() getDiscoveryPermissionCapability}.
     * @see #getDiscoveryPermissionCapability() getDiscoveryPermissionCapability
     */
    @Override
    public void setDiscoveryPermission(boolean discoveryPermission) {
        // Stored only; apply() never writes this value to the device.
        this.discoveryPermission = discoveryPermission;
    }

    /**
     * Returns the discovery permission. The discovery permission is true (default)
     * @return The discovery permission.
     * See, {@link #getDiscoveryPermissionCapability() getDiscoveryPermissionCapability}.
     * @see #getDiscoveryPermissionCapability() getDiscoveryPermissionCapability
     */
    @Override
    public boolean getDiscoveryPermission() {
        return this.discoveryPermission;
    }

    /**
     * Sets the bluetooth diagnostic mode. The bluetooth diagnostic mode is true (default)
     * @param bluetoothDiagnosticMode bluetooth diagnosticMode.
     * See, {@link #getBluetoothDiagnosticModeCapability() getBluetoothDiagnosticModeCapability}.
     * @see #getBluetoothDiagnosticModeCapability() getBluetoothDiagnosticModeCapability
     */
    @Override
    public void setBluetoothDiagnosticMode(boolean bluetoothDiagnosticMode) {
        // Stored only; apply() never writes this value to the device.
        this.bluetoothDiagnosticMode = bluetoothDiagnosticMode;
    }

    /**
     * Returns the bluetooth diagnostic mode. The bluetooth diagnostic mode is true (default)
     * @return The bluetooth diagnostic mode.
     * See, {@link #getBluetoothDiagnosticModeCapability() getBluetoothDiagnosticModeCapability}.
     * @see #getBluetoothDiagnosticModeCapability() getBluetoothDiagnosticModeCapability
     */
    @Override
    public boolean getBluetoothDiagnosticMode() {
        return this.bluetoothDiagnosticMode;
    }
}
