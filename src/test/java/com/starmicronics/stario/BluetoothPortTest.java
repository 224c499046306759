/*
 * Runs the Bluetooth ports and StarBluetoothManager under Robolectric: pair registers a paired
 * device named NAME at ADDRESS whose socket is answered by a PrinterStandIn, and tests flip that
 * printer's fields to change what it reports. The settings string picks the class, "" giving
 * BluetoothPort and "mini" giving EscPosPort. Each test opens at most one port in port, which
 * tearDown releases, while the manager tests that open a manager close it themselves.
 */
package com.starmicronics.stario;

import android.bluetooth.BluetoothSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubs.PrinterStandIn;
import stubs.RobolectricGlue;

import static com.starmicronics.stario.StarBluetoothManager.StarBluetoothSecurity;
import static com.starmicronics.stario.StarBluetoothManager.StarBluetoothSettingCapability;
import static com.starmicronics.stario.StarBluetoothManager.StarDeviceType;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The Bluetooth jobs under Robolectric, with the printer stand-in behind the paired device's socket.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPortTest {
    /**
     * Tests open the port by "BT:" plus either this name or ADDRESS, and connect accepts both.
     */
    private static final String NAME = "Kitchen";
    private static final String ADDRESS = "00:11:62:0A:0B:0C";

    private PrinterStandIn printer;
    private StarIOPort port;

    /**
     * A fresh printer is built per call with the given options, and the returned socket lets a
     * test reach its Robolectric shadow.
     */
    private BluetoothSocket pair(String... options) throws Exception {
        printer = new PrinterStandIn(options);
        return RobolectricGlue.pairBluetoothPrinter(NAME, ADDRESS, printer);
    }

    @After
    public void tearDown() throws Exception {
        StarIOPort.releasePort(port);
    }

    @Test
    public void searchListsPairedDevices() throws Exception {
        pair();

        // The lowercase prefix is accepted, and the port name is built from the device name, not
        // its address.
        List<PortInfo> found = StarIOPort.searchPrinter("bt:");

        assertEquals(1, found.size());
        assertEquals("BT:" + NAME, found.get(0).getPortName());
        assertEquals(ADDRESS, found.get(0).getMacAddress());
    }

    @Test
    public void starLinePrinterOverBluetooth() throws Exception {
        pair("--model", "Desk Printer", "--version", "4.2");
        // Opening by address with empty settings yields the StarLine BluetoothPort.
        port = StarIOPort.getPort("BT:" + ADDRESS, "", 10000);
        assertTrue(port instanceof BluetoothPort);

        assertFalse(port.retreiveStatus().offline);
        printer.paperEmpty = true;
        StarPrinterStatus status = port.retreiveStatus();
        assertTrue(status.offline);
        assertTrue(status.receiptPaperEmpty);
        // beginCheckedBlock refuses at its first status check, before any command is written.
        assertEquals("Printer is offline", LanPortTest.message(() -> port.beginCheckedBlock()));

        printer.paperEmpty = false;
        port.beginCheckedBlock();
        LanPortTest.print(port, "Table 4\n");
        // A counter of 2 is what endCheckedBlock waits for, one ETB counted at each end of the
        // block.
        assertEquals(2, port.endCheckedBlock().etbCounter);
        assertTrue(printer.printed().contains("Table 4\n"));

        // The model name comes back with a trailing space, as parsed from the reply.
        assertEquals("Desk Printer ", port.getFirmwareInformation().get("ModelName"));
        assertEquals("4.2", port.getFirmwareInformation().get("FirmwareVersion"));
        assertEquals("This model is not supported this method.", LanPortTest.message(() -> port.getDipSwitchInformation()));
    }

    @Test
    public void portableEscPosPrinterOverBluetooth() throws Exception {
        pair("--portable", "--model", "Belt Printer", "--version", "1.7");
        // Opening by name with settings "mini" yields EscPosPort.
        port = StarIOPort.getPort("BT:" + NAME, "mini", 10000);
        assertTrue(port instanceof EscPosPort);

        assertFalse(port.retreiveStatus().offline);
        printer.paperEmpty = true;
        StarPrinterStatus status = port.retreiveStatus();
        assertTrue(status.offline);
        assertTrue(status.receiptPaperEmpty);
        assertFalse(status.coverOpen);
        assertEquals("Printer is offline", LanPortTest.message(() -> port.beginCheckedBlock()));

        printer.paperEmpty = false;
        port.beginCheckedBlock();
        LanPortTest.print(port, "Label 9\n");
        // The printer's print-end counter goes from the 0 that beginCheckedBlock cleared it to, to
        // 1 for this one block.
        assertFalse(port.endCheckedBlock().offline);
        assertEquals(1, printer.printEndCounter);
        assertTrue(printer.printed().contains("Label 9\n"));
        assertEquals("Belt Printer ", port.getFirmwareInformation().get("ModelName"));
    }

    @Test
    public void interruptOpenEndsAnOpenInProgress() throws Exception {
        ShadowBluetoothSocket socket = Shadow.extract(pair("--portable"));
        // blockConnect holds socket.connect, so the opener thread stays inside
        // BluetoothPort.connect with connectingSocket set.
        socket.blockConnect();
        AtomicReference<StarIOPortException> failure = new AtomicReference<>();
        Thread opener = new Thread(() -> {
            try {
                port = StarIOPort.getPort("BT:" + NAME, "mini", 10000);
            } catch (StarIOPortException e) {
                failure.set(e);
            }
        });
        opener.start();
        // Spins until the opener has published its socket; calling InterruptOpen earlier would
        // find nothing to close.
        while (BluetoothPort.connectingSocket == null) {
            Thread.sleep(10);
        }

        StarIOPort.InterruptOpen();
        // The join is bounded, so a connect that was not interrupted fails the assertion below
        // instead of hanging the test.
        opener.join(5000);

        assertNotNull(failure.get());
        // A name with no paired device fails in connect's search, before any socket is made.
        assertEquals("Cannot find printer", LanPortTest.message(() -> StarIOPort.getPort("BT:Garden", "", 10000)));
    }

    @Test
    public void desktopPrinterSettingsAreWrittenAndReadBack() throws Exception {
        pair();
        StarBluetoothManager manager = new StarBluetoothManager("BT:" + NAME, "", 10000, StarDeviceType.StarDeviceTypeDesktopPrinter);
        // Constructing a manager for a name that is not paired does not throw, so the constructor
        // does not connect.
        new StarBluetoothManager("BT:Garden", "", 10000, StarDeviceType.StarDeviceTypeDesktopPrinter);
        assertEquals("BT:" + NAME, manager.getPortName());
        manager.open();
        manager.loadSetting();
        // These are the values the printer reports before any setting is applied.
        assertEquals("StandIn", manager.getBluetoothDeviceName());
        assertEquals(StarBluetoothSecurity.SSP, manager.getSecurityType());
        assertFalse(manager.getAutoConnect());

        manager.setBluetoothDeviceName("Front Desk");
        manager.setiOSPortName("FrontPort");
        manager.setSecurityType(StarBluetoothSecurity.PINCODE);
        manager.setAutoConnect(true);
        // apply rejects PINCODE security with auto-connect on the desktop type; switching back to
        // SSP lets the same other values through.
        assertEquals("When securityType is PINCODE, autoConnect can not set \"true\".", LanPortTest.message(manager::apply));
        manager.setSecurityType(StarBluetoothSecurity.SSP);
        manager.setPinCode("4321");
        manager.apply();

        manager.loadSetting();
        assertEquals("Front Desk", manager.getBluetoothDeviceName());
        assertEquals("FrontPort", manager.getiOSPortName());
        assertTrue(manager.getAutoConnect());
        assertEquals(StarBluetoothSecurity.SSP, manager.getSecurityType());
        // The PIN code reaches the printer's AT settings wrapped in quotes.
        assertEquals("\"4321\"", printer.atSettings.get("AGFP"));

        manager.setSecurityType(StarBluetoothSecurity.DISABLE);
        manager.apply();
        manager.loadSetting();
        assertEquals(StarBluetoothSecurity.DISABLE, manager.getSecurityType());
        // Pairing permission is read back from the manager without an apply or loadSetting in
        // between.
        manager.setPairingPermission(false);
        assertFalse(manager.getPairingPermission());
        manager.close();
        assertFalse(manager.isOpened());
    }

    @Test
    public void portablePrinterSettingsAreWrittenAndReadBack() throws Exception {
        ShadowBluetoothSocket socket = Shadow.extract(pair("--portable"));
        StarBluetoothManager manager = new StarBluetoothManager("BT:" + NAME, "mini", 10000, StarDeviceType.StarDeviceTypePortablePrinter);
        new StarBluetoothManager("BT:Garden", "mini", 10000, StarDeviceType.StarDeviceTypePortablePrinter);
        manager.open();
        manager.loadSetting();
        assertEquals("StandIn", manager.getBluetoothDeviceName());
        assertEquals(StarBluetoothSecurity.DISABLE, manager.getSecurityType());
        assertFalse(manager.getAutoConnect());
        // The portable type reports no diagnostic-mode support.
        assertEquals(StarBluetoothSettingCapability.NOSUPPORT, manager.getBluetoothDiagnosticModeCapability());

        manager.setBluetoothDeviceName("Counter2");
        // Unlike the desktop type, PINCODE with auto-connect is accepted here.
        manager.setSecurityType(StarBluetoothSecurity.PINCODE);
        manager.setAutoConnect(true);
        manager.setPinCode("5678");
        manager.apply();

        manager.loadSetting();
        assertEquals("Counter2", manager.getBluetoothDeviceName());
        assertEquals(StarBluetoothSecurity.PINCODE, manager.getSecurityType());
        assertTrue(manager.getAutoConnect());
        // For the portable type the PIN code is stored unquoted, under the key byte '1'.
        assertEquals("5678", new String(printer.portableSettings.get((byte) '1'), StandardCharsets.US_ASCII));

        // Bytes pushed into the socket's input before apply are read as apply's reply, which apply
        // rejects.
        socket.getInputStreamFeeder().write(new byte[]{0x1b, 0x1c, 0x26, 0x41});
        assertEquals("Returned the invalid response from printer.", LanPortTest.message(manager::apply));
        manager.close();
    }

    @Test
    public void settingsRefuseBadValuesAndApplyBeforeOpen() throws Exception {
        StarBluetoothManager manager = new StarBluetoothManager("BT:" + NAME, "", 10000, StarDeviceType.StarDeviceTypeDesktopPrinter);
        // apply checks that the manager is open before anything else.
        assertEquals("Do not open a port.", LanPortTest.message(manager::apply));
        // Both setters validate at once and throw before any apply.
        assertEquals("Invalid bluetooth device name characters.", LanPortTest.message(() -> manager.setBluetoothDeviceName("Front\"Desk")));
        assertEquals("Invalid pincode characters length. length = 3", LanPortTest.message(() -> manager.setPinCode("123")));
        // The constructor refuses port names that are not Bluetooth.
        assertEquals("This fuction is available form the bluetooth interface.", LanPortTest.message(() -> new StarBluetoothManager("TCP:" + NAME, "", 10000, StarDeviceType.StarDeviceTypePortablePrinter)));
    }
}
