package com.starmicronics.stario;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import stubs.PrinterStandIn;
import stubs.RobolectricGlue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The USB jobs under Robolectric, with the printer stand-in answering the bulk transfers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RobolectricGlue.ShadowPrinterConnection.class)
public class UsbPortTest {
    /**
     * The "USB:SN:" prefix followed by the serial that attach registers; the search test expects
     * exactly this port name back.
     */
    private static final String PORT_NAME = "USB:SN:SA1234";

    private final Context context = RuntimeEnvironment.getApplication();
    private PrinterStandIn printer;
    private StarIOPort port;

    /**
     * Must run before searchPrinter or getPort in a test; the last test shows that without it both
     * fail with "Cannot find printer".
     */
    private void attach(String... options) {
        printer = new PrinterStandIn(options);
        RobolectricGlue.attachUsbPrinter("SA1234", printer);
    }

    @After
    public void tearDown() throws Exception {
        // In tests that never call getPort the field is still null here, and in the reopen test
        // the port was already released once.
        StarIOPort.releasePort(port);
    }

    @Test
    public void searchListsUsbPrinterBySerial() throws Exception {
        attach("--model", "Till Printer");

        List<PortInfo> found = StarIOPort.searchPrinter("USB:", context);

        assertEquals(1, found.size());
        assertEquals(PORT_NAME, found.get(0).getPortName());
        assertEquals("Till Printer", found.get(0).getModelName());
        assertEquals(" SN:SA1234", found.get(0).getUSBSerialNumber());
    }

    @Test
    public void starLineUsbPrinter() throws Exception {
        attach("--model", "Till Printer", "--version", "5.0");
        port = StarIOPort.getPort(PORT_NAME, "", 10000, context);

        assertFalse(port.retreiveStatus().coverOpen);
        printer.coverOpen = true;
        StarPrinterStatus status = port.retreiveStatus();
        assertTrue(status.coverOpen);
        assertTrue(status.offline);

        printer.coverOpen = false;
        port.beginCheckedBlock();
        LanPortTest.print(port, "Invoice 3\n");
        assertEquals(2, port.endCheckedBlock().etbCounter);
        assertTrue(printer.printed().contains("Invoice 3\n"));

        Map<String, String> firmware = port.getFirmwareInformation();
        assertEquals("Till Printer ", firmware.get("ModelName"));
        assertEquals("5.0", firmware.get("FirmwareVersion"));
    }

    @Test
    public void escPosUsbPrinter() throws Exception {
        attach("--escpos", "--version", "2.3");
        port = StarIOPort.getPort(PORT_NAME, "escpos", 10000, context);

        assertFalse(port.retreiveStatus().compulsionSwitch);
        printer.drawerOpen = true;
        printer.coverOpen = true;
        StarPrinterStatus status = port.retreiveStatus();
        assertTrue(status.compulsionSwitch);
        assertTrue(status.coverOpen);
        assertTrue(status.offline);

        printer.coverOpen = false;
        port.beginCheckedBlock();
        LanPortTest.print(port, "Invoice 4\n");
        assertFalse(port.endCheckedBlock().offline);
        assertEquals(1, printer.printEndCounter);
        assertTrue(printer.printed().contains("Invoice 4\n"));
        assertEquals("2.3", port.getFirmwareInformation().get("FirmwareVersion"));
    }

    @Test
    public void aFailedReopenFailsAgainInsteadOfUsingTheUnclaimedDevice() throws Exception {
        attach();
        port = StarIOPort.getPort(PORT_NAME, "", 10000, context);
        StarIOPort.releasePort(port);
        // Set only after the release so the reopen inside print is refused. The second identical
        // message shows the port does not fall back to the device left unclaimed after the first
        // failure. The finally clears this static flag so later tests can claim.
        RobolectricGlue.ShadowPrinterConnection.claimRefused = true;
        try {
            assertEquals("unable to claim interface", LanPortTest.message(() -> LanPortTest.print(port, "Invoice 5\n")));
            assertEquals("unable to claim interface", LanPortTest.message(() -> LanPortTest.print(port, "Invoice 5\n")));
        } finally {
            RobolectricGlue.ShadowPrinterConnection.claimRefused = false;
        }
    }

    @Test
    public void withoutDeviceSearchAndOpenCannotFindPrinter() {
        // Nothing is attached in this test, so no USB device is registered for either call.
        assertEquals("Cannot find printer", LanPortTest.message(() -> StarIOPort.searchPrinter("USB:", context)));
        assertEquals("Cannot find printer", LanPortTest.message(() -> StarIOPort.getPort(PORT_NAME, "", 10000, context)));
    }
}
