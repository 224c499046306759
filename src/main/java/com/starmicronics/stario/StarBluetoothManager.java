/*
 * Gives access to a printer's Bluetooth settings by forwarding almost every call to an inner
 * settings object chosen by device type. Portable printers get BluetoothPort2 and all other types
 * get BluetoothPortSettings. The constructor builds that delegate first and then requires the port
 * name to start with "BT:". Port name, settings string, timeout and device type are stored and
 * answered here. Open state, capability answers and every setting value come from the delegate.
 */
package com.starmicronics.stario;

public class StarBluetoothManager implements BluetoothSettings {
    /**
     * Assigned with new in both constructor branches, so it is never null on a constructed object.
     * Every settings call forwards to it.
     */
    private BluetoothSettings delegate = null;
    private String portName;
    private String portSettings;
    /**
     * These defaults of 10000 ms and desktop type are never seen on a built object. The
     * constructor either throws or overwrites all four fields.
     */
    private int timeoutMillis = 10000;
    private StarDeviceType deviceType = StarDeviceType.StarDeviceTypeDesktopPrinter;

    public StarBluetoothManager(String portName, String portSettings, int timeoutMillis, StarDeviceType deviceType)
            throws StarIOPortException {
        // Only the portable type selects BluetoothPort2. A desktop type, or a null deviceType (==
        // still compares safely), takes the else branch.
        if (deviceType == StarDeviceType.StarDeviceTypePortablePrinter) {
            this.delegate = new BluetoothPort2(portName, portSettings, timeoutMillis, deviceType);
        } else {
            this.delegate = new BluetoothPortSettings(portName, portSettings, timeoutMillis, deviceType);
        }
        // The prefix check is case-sensitive, so a name such as "bt:..." is rejected here. Because
        // it runs after the delegate is built, an exception from the delegate's constructor
        // surfaces before this one.
        if (!portName.startsWith("BT:")) {
            throw new StarIOPortException("This fuction is available form the bluetooth interface.");
        }
        this.portName = portName;
        this.portSettings = portSettings;
        this.timeoutMillis = timeoutMillis;
        this.deviceType = deviceType;
    }

    /**
     * Open, close, apply and load pass straight through, and any StarIOPortException from the
     * delegate reaches the caller unchanged.
     */
    @Override
    public void open() throws StarIOPortException {
        this.delegate.open();
    }

    @Override
    public void close() throws StarIOPortException {
        this.delegate.close();
    }

    @Override
    public void apply() throws StarIOPortException {
        this.delegate.apply();
    }

    @Override
    public void loadSetting() throws StarIOPortException {
        this.delegate.loadSetting();
    }

    /**
     * Each capability query returns SUPPORT or NOSUPPORT for one setting, so callers can check it
     * before using the matching getter or setter. The answer comes wholly from the delegate.
     */
    @Override
    public StarBluetoothSettingCapability getBluetoothDeviceNameCapability() {
        return this.delegate.getBluetoothDeviceNameCapability();
    }

    @Override
    public StarBluetoothSettingCapability getiOSPortNameCapability() {
        return this.delegate.getiOSPortNameCapability();
    }

    @Override
    public StarBluetoothSettingCapability getPinCodeCapability() {
        return this.delegate.getPinCodeCapability();
    }

    @Override
    public StarBluetoothSettingCapability getAutoConnectCapability() {
        return this.delegate.getAutoConnectCapability();
    }

    @Override
    public StarBluetoothSettingCapability getSecurityTypeCapability() {
        return this.delegate.getSecurityTypeCapability();
    }

    @Override
    public StarBluetoothSettingCapability getPairingPermissionCapability() {
        return this.delegate.getPairingPermissionCapability();
    }

    @Override
    public StarBluetoothSettingCapability getDiscoveryPermissionCapability() {
        return this.delegate.getDiscoveryPermissionCapability();
    }

    @Override
    public StarBluetoothSettingCapability getBluetoothDiagnosticModeCapability() {
        return this.delegate.getBluetoothDiagnosticModeCapability();
    }

    @Override
    public String getBluetoothDeviceName() {
        return this.delegate.getBluetoothDeviceName();
    }

    @Override
    public void setBluetoothDeviceName(String deviceName) throws StarIOPortException {
        this.delegate.setBluetoothDeviceName(deviceName);
    }

    @Override
    public String getiOSPortName() {
        return this.delegate.getiOSPortName();
    }

    @Override
    public void setiOSPortName(String iosPortName) throws StarIOPortException {
        this.delegate.setiOSPortName(iosPortName);
    }

    @Override
    public String getPinCode() {
        return this.delegate.getPinCode();
    }

    @Override
    public void setPinCode(String pinCode) throws StarIOPortException {
        this.delegate.setPinCode(pinCode);
    }

    @Override
    public boolean getAutoConnect() {
        return this.delegate.getAutoConnect();
    }

    /**
     * Unlike the name, PIN code and device-name setters, this setter and the permission and
     * diagnostic-mode setters declare no checked exception.
     */
    @Override
    public void setAutoConnect(boolean autoConnect) {
        this.delegate.setAutoConnect(autoConnect);
    }

    @Override
    public StarBluetoothSecurity getSecurityType() {
        return this.delegate.getSecurityType();
    }

    @Override
    public void setSecurityType(StarBluetoothSecurity type) {
        this.delegate.setSecurityType(type);
    }

    /**
     * Answered from the constructor's own copy rather than the delegate, so it is exactly the
     * string that passed the "BT:" check.
     */
    @Override
    public String getPortName() {
        return this.portName;
    }

    @Override
    public String getPortSettings() {
        return portSettings;
    }

    @Override
    public int getTimeoutMillis() {
        return this.timeoutMillis;
    }

    @Override
    public StarDeviceType getDeviceType() {
        return this.deviceType;
    }

    @Override
    public boolean isOpened() {
        return this.delegate.isOpened();
    }

    @Override
    public void setPairingPermission(boolean permission) {
        this.delegate.setPairingPermission(permission);
    }

    @Override
    public boolean getPairingPermission() {
        return this.delegate.getPairingPermission();
    }

    @Override
    public void setDiscoveryPermission(boolean permission) {
        this.delegate.setDiscoveryPermission(permission);
    }

    @Override
    public boolean getDiscoveryPermission() {
        return this.delegate.getDiscoveryPermission();
    }

    @Override
    public void setBluetoothDiagnosticMode(boolean mode) {
        this.delegate.setBluetoothDiagnosticMode(mode);
    }

    @Override
    public boolean getBluetoothDiagnosticMode() {
        return this.delegate.getBluetoothDiagnosticMode();
    }

    /**
     * The three security modes a caller can read or request through getSecurityType and
     * setSecurityType.
     */
    public enum StarBluetoothSecurity {
        DISABLE,
        SSP,
        PINCODE
    }

    /**
     * The answer type of every capability query above.
     */
    public enum StarBluetoothSettingCapability {
        SUPPORT,
        NOSUPPORT
    }

    /**
     * Picks the delegate class in the constructor: portable printers use BluetoothPort2, desktop
     * printers use BluetoothPortSettings.
     */
    public enum StarDeviceType {
        StarDeviceTypeDesktopPrinter,
        StarDeviceTypePortablePrinter
    }
}
