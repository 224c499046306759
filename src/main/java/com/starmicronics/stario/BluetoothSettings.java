/*
 * Declares the Bluetooth printer settings contract: a session lifecycle of open, then loadSetting
 * or apply, then close, plus getters and setters for each setting and a capability query per
 * setting. In BluetoothPortSettings, loadSetting and apply throw unless open succeeded, setters
 * only change fields until apply writes them to the printer, and close releases the port even when
 * its last command fails.
 */
package com.starmicronics.stario;

interface BluetoothSettings {
    
    /**
     * In the implementation, a second open returns at once, and a failed open releases the port
     * and leaves the object closed.
     */
    void open() throws StarIOPortException;
    
    void close() throws StarIOPortException;

    /**
     * In the implementation, autoConnect true with PINCODE security is rejected only after any
     * name changes were already sent.
     */
    void apply() throws StarIOPortException;

    void loadSetting() throws StarIOPortException;

    StarBluetoothManager.StarBluetoothSettingCapability getBluetoothDeviceNameCapability();

    StarBluetoothManager.StarBluetoothSettingCapability getiOSPortNameCapability();

    StarBluetoothManager.StarBluetoothSettingCapability getPinCodeCapability();

    StarBluetoothManager.StarBluetoothSettingCapability getAutoConnectCapability();

    StarBluetoothManager.StarBluetoothSettingCapability getSecurityTypeCapability();

    StarBluetoothManager.StarBluetoothSettingCapability getPairingPermissionCapability();

    StarBluetoothManager.StarBluetoothSettingCapability getDiscoveryPermissionCapability();

    StarBluetoothManager.StarBluetoothSettingCapability getBluetoothDiagnosticModeCapability();

    String getBluetoothDeviceName();

    void setBluetoothDeviceName(String bluetoothDeviceName) throws StarIOPortException;

    String getiOSPortName();

    void setiOSPortName(String iOSPortName)  throws StarIOPortException;

    String getPinCode();

    void setPinCode(String pinCode) throws StarIOPortException;

    boolean getAutoConnect();

    void setAutoConnect(boolean autoConnect);

    StarBluetoothManager.StarBluetoothSecurity getSecurityType();

    /**
     * In the implementation, PINCODE or SSP forces pairing permission to true, and
     * setPairingPermission keeps it true under those types.
     */
    void setSecurityType(StarBluetoothManager.StarBluetoothSecurity securityType);

    String getPortName();

    String getPortSettings();

    int getTimeoutMillis();

    StarBluetoothManager.StarDeviceType getDeviceType();

    boolean isOpened();

    void setPairingPermission(boolean pairingPermission);

    boolean getPairingPermission();

    void setDiscoveryPermission(boolean discoveryPermission);

    boolean getDiscoveryPermission();

    void setBluetoothDiagnosticMode(boolean bluetoothDiagnosticMode);

    boolean getBluetoothDiagnosticMode();
}
