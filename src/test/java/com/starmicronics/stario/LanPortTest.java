package com.starmicronics.stario;

import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.PrinterStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The LAN jobs through StarIOPort's public calls, against the printer stand-in on 127.0.0.1.
 */
public class LanPortTest {
    private static final String PORT_NAME = "TCP:127.0.0.1";

    private PrinterStandIn printer;
    private StarIOPort port;

    private PrinterStandIn start(String... options) throws Exception {
        printer = new PrinterStandIn(options);
        return printer.start();
    }

    @After
    public void tearDown() throws Exception {
        // The port is released before the printer it is connected to is closed; printer stays null
        // in tests that never start one.
        StarIOPort.releasePort(port);
        if (printer != null) {
            printer.close();
        }
    }

    static void print(StarIOPort port, String text) throws StarIOPortException {
        byte[] data = text.getBytes(StandardCharsets.US_ASCII);
        port.writePort(data, 0, data.length);
    }

    /**
     * Returns the message of the StarIOPortException the call must throw; any other outcome fails
     * the test.
     */
    static String message(ThrowingRunnable call) {
        return assertThrows(StarIOPortException.class, call).getMessage();
    }

    /** Hands out at most size bytes a read, as a reply split over TCP segments arrives. */
    private static DataInputStream inChunks(InputStream in, int size) {
        // The result is assigned to TCPPort's inputStream; capping len means every read returns at
        // most size bytes, so the port must gather replies across reads.
        return new DataInputStream(new FilterInputStream(in) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, size));
            }
        });
    }

    @Test
    public void searchFindsThePrinterThatAnswersDiscovery() throws Exception {
        start("--model", "Counter Printer");
        // Points discovery at the loopback address, where the printer answers; the lowercase
        // "tcp:" prefix is accepted.
        System.setProperty("stario.searchAddress", "127.0.0.1");

        List<PortInfo> found = StarIOPort.searchPrinter("tcp:");

        assertEquals(1, found.size());
        assertEquals(PORT_NAME, found.get(0).getPortName());
        // The MAC address is expected in lowercase.
        assertEquals("00:11:62:0a:0b:0c", found.get(0).getMacAddress());
        assertEquals("Counter Printer", found.get(0).getModelName());
    }

    @Test
    public void versionQueryAndUnknownPrefixes() {
        assertEquals("2.7.0", StarIOPort.getStarIOVersion());
        // The STARIOVER: prefix answers with the library version as the exception message.
        assertEquals("2.7.0", message(() -> StarIOPort.searchPrinter("STARIOVER:")));
        assertEquals("Invalid argument.", message(() -> StarIOPort.searchPrinter("LPT:")));
        // With the two-argument overload and a null second argument, the same prefix gives Invalid
        // argument instead.
        assertEquals("Invalid argument.", message(() -> StarIOPort.searchPrinter("STARIOVER:", null)));
    }

    @Test
    public void portsAreSharedPerNameAndSettings() throws Exception {
        start();
        port = StarIOPort.getPort(PORT_NAME, null, 10000);

        // null and "" settings count as the same, so the open port is shared; different settings
        // are refused while it stays open.
        assertSame(port, StarIOPort.getPort(PORT_NAME, "", 10000));
        assertEquals("This port is already opened and is configured with different settings.",
                message(() -> StarIOPort.getPort(PORT_NAME, "escpos", 10000)));
        StarIOPort.releasePort(port);
        StarIOPort reopened = StarIOPort.getPort(PORT_NAME, "", 10000);
        // After release the same name opens a new port object.
        assertNotSame(port, reopened);
        port = reopened;

        assertEquals("Invalid port name.", message(() -> StarIOPort.getPort(null, "", 10000)));
        // An unknown prefix fails at open, not with Invalid port name.
        assertEquals("Failed to open port", message(() -> StarIOPort.getPort("LPT:1", "", 10000)));
    }

    @Test
    public void starLinePrinterPrintsInCheckedBlockAndReportsStatus() throws Exception {
        start("--model", "Line Printer", "--version", "3.1");
        port = StarIOPort.getPort(PORT_NAME, "", 10000);

        StarPrinterStatus status = port.retreiveStatus();
        assertFalse(status.offline);
        assertFalse(status.coverOpen);
        assertFalse(status.compulsionSwitch);

        printer.coverOpen = true;
        printer.drawerOpen = true;
        status = port.retreiveStatus();
        // An open cover alone makes the printer offline, and an open drawer shows in
        // compulsionSwitch.
        assertTrue(status.offline);
        assertTrue(status.coverOpen);
        assertTrue(status.compulsionSwitch);
        assertEquals("Printer is offline", message(() -> port.beginCheckedBlock()));

        printer.coverOpen = false;
        port.beginCheckedBlock();
        print(port, "Receipt 1\n");
        status = port.endCheckedBlock();
        assertEquals(2, status.etbCounter);
        assertFalse(status.offline);
        assertTrue(printer.printed().contains("Receipt 1\n"));

        Map<String, String> firmware = port.getFirmwareInformation();
        assertEquals("Line Printer ", firmware.get("ModelName"));
        assertEquals("3.1", firmware.get("FirmwareVersion"));
        assertEquals("This model is not supported this method.", message(() -> port.getDipSwitchInformation()));

        // An automatic status carrying a ten-byte block (nine bytes of data), read in pieces.
        byte[] block = {0x23, (byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0x10, 0, 0, ':', 'B', 0, 9,
                'O', 'r', 'd', 'e', 'r', ' ', '1', '7', '\n', 0};
        ((TCPPort) port).inputStream = inChunks(new ByteArrayInputStream(block), 7);
        // The 27-byte block arrives in reads of 7, 7, 7 and 6 bytes, and readPort must return just
        // the nine data bytes.
        byte[] read = new byte[64];
        assertEquals("Order 17\n", new String(read, 0, port.readPort(read, 0, read.length), StandardCharsets.US_ASCII));
    }

    @Test
    public void checkedBlockRefusesPaperEmptyAndWaitsForPaperRemoval() throws Exception {
        start("--paper-empty");
        port = StarIOPort.getPort(PORT_NAME, "", 10000);
        assertTrue(port.retreiveStatus().receiptPaperEmpty);
        assertEquals("Printer is offline", message(() -> port.beginCheckedBlock()));

        // With paper no longer empty but left at the exit, only the 300 ms hold limit can end the
        // wait, and it ends with error code -3.
        printer.paperEmpty = false;
        printer.paperPresent = true;
        port.setHoldPrintTimeoutMillis(300);
        StarIOPortException e = assertThrows(StarIOPortException.class, () -> port.beginCheckedBlock());
        assertEquals("Paper was not removed.", e.getMessage());
        assertEquals(-3, e.getErrorCode());
    }

    @Test
    public void escPosPrinterUsesStatusPortAndPrintEndCounter() throws Exception {
        start("--escpos");
        // The escpos settings select the one-byte status and print-end counter path over TCP.
        port = StarIOPort.getPort(PORT_NAME, "escpos", 10000);

        assertFalse(port.retreiveStatus().compulsionSwitch);
        printer.drawerOpen = true;
        printer.paperEmpty = true;
        StarPrinterStatus status = port.retreiveStatus();
        assertTrue(status.compulsionSwitch);
        assertTrue(status.receiptPaperEmpty);
        assertTrue(status.offline);

        printer.paperEmpty = false;
        port.beginCheckedBlock();
        // beginCheckedBlock clears the print-end counter, and endCheckedBlock adds one to it.
        assertEquals(0, printer.printEndCounter);
        print(port, "Ticket 7\n");
        assertFalse(port.endCheckedBlock().offline);
        assertEquals(1, printer.printEndCounter);
        assertTrue(printer.printed().contains("Ticket 7\n"));
    }

    @Test
    public void cashDrawerReportsVersionDipSwitchesAndEndTimeout() throws Exception {
        start("--model", "DK-AirCash", "--version", "2.1", "--dip1", "0x40", "--dip2", "0x03");
        port = StarIOPort.getPort(PORT_NAME, "", 10000);

        Map<String, String> firmware = port.getFirmwareInformation();
        assertEquals("DK-AirCash", firmware.get("ModelName"));
        assertEquals("2.1", firmware.get("FirmwareVersion"));

        // The assertions pair bit 6 of 0x40 with DIPSW17, and bits 0 and 1 of 0x03 with DIPSW21
        // and DIPSW22.
        Map<String, Boolean> dip = port.getDipSwitchInformation();
        assertTrue(dip.get("DIPSW17"));
        assertFalse(dip.get("DIPSW11"));
        assertTrue(dip.get("DIPSW21"));
        assertTrue(dip.get("DIPSW22"));
        assertFalse(dip.get("DIPSW28"));

        port.beginCheckedBlock();
        // Expected to read 20000 after beginCheckedBlock, although getPort was given 10000.
        assertEquals(20000, ((TCPPort) port).endCheckedBlockTimeoutMillis);
        assertEquals(2, port.endCheckedBlock().etbCounter);
    }

    @Test
    public void cashDrawerVersionOneGetsVersionOneCommands() throws Exception {
        start("--model", "DK-AirCash", "--version", "1.0", "--dip1", "0x05", "--dip2", "0x80");
        port = StarIOPort.getPort(PORT_NAME, "", 10000);
        ((TCPPort) port).inputStream = inChunks(((TCPPort) port).socket.getInputStream(), 3);

        // Replies now arrive at most three bytes per read, so the version 1.0 answers must be
        // gathered across reads.
        assertEquals("1.0", port.getFirmwareInformation().get("FirmwareVersion"));
        Map<String, Boolean> dip = port.getDipSwitchInformation();
        // Bits 0 and 2 of 0x05 set DIPSW11 and DIPSW13, and bit 7 of 0x80 sets DIPSW28, the same
        // bit numbering as for version 2.1.
        assertTrue(dip.get("DIPSW11"));
        assertFalse(dip.get("DIPSW12"));
        assertTrue(dip.get("DIPSW13"));
        assertTrue(dip.get("DIPSW28"));
    }

    @Test
    public void portableEscPosPrinterOverLan() throws Exception {
        start("--portable", "--model", "Mobile Printer", "--version", "1.4");
        // Both portable and escpos in the settings yield the TCP WTCPPort.
        port = StarIOPort.getPort(PORT_NAME, "portable;escpos", 10000);
        assertTrue(port instanceof WTCPPort);

        assertFalse(port.retreiveStatus().offline);
        printer.coverOpen = true;
        StarPrinterStatus status = port.retreiveStatus();
        assertTrue(status.coverOpen);
        // An open cover makes this printer offline without reporting paper empty.
        assertTrue(status.offline);
        assertFalse(status.receiptPaperEmpty);

        printer.coverOpen = false;
        port.beginCheckedBlock();
        print(port, "Order 12\n");
        assertFalse(port.endCheckedBlock().offline);
        assertEquals(1, printer.printEndCounter);
        assertTrue(printer.printed().contains("Order 12\n"));
        assertEquals("1.4", port.getFirmwareInformation().get("FirmwareVersion"));
    }

    @Test
    public void rasterDataIsCompressedOnlyForPortableEscPos() throws Exception {
        byte[] image = {5, 5, 5, 1, 2};
        // The settings "" and "portable" alone give null; "mini", or portable together with ESCPOS
        // in any letter case, gives the compressed frame.
        assertNull(StarIOPort.compressRasterData(5, 1, image, ""));
        assertNull(StarIOPort.compressRasterData(5, 1, image, "portable"));

        byte[] expected = {0x1b, 0x58, 0x33, 5, 1, (byte) 0xC3, 5, (byte) 0x82, 1, 2, 0x1b, 0x58, 0x32, 1};
        assertArrayEquals(expected, StarIOPort.compressRasterData(5, 1, image, "mini"));
        // generateBitImageCommand returns the same frame as compressRasterData for these settings.
        assertArrayEquals(expected, StarIOPort.generateBitImageCommand(5, 1, image, "Portable;ESCPOS"));
        assertEquals("The specified width is invalid. - The current width is 0 or less than 0",
                message(() -> StarIOPort.compressRasterData(0, 1, image, "mini")));

        // Width 3 by height 1 covers only the first three of the four input bytes, and only those
        // appear in the frame.
        byte[] literalToTheEnd = {0x1b, 0x58, 0x33, 3, 1, (byte) 0x83, 1, 2, 3, 0x1b, 0x58, 0x32, 1};
        assertArrayEquals(literalToTheEnd, StarIOPort.compressRasterData(3, 1, new byte[]{1, 2, 3, 9}, "mini"));
        Locale locale = Locale.getDefault();
        // Under the Turkish default locale the case mapping of i differs, and the "mini" settings
        // must still be recognised.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertArrayEquals(expected, StarIOPort.compressRasterData(5, 1, image, "mini"));
        } finally {
            Locale.setDefault(locale);
        }

        byte[] rasterFrame = {0x1b, 0x1d, 0x29, 0x4c, 0x03, 0x00, 0x33, 0, 0, (byte) 200, 16, 0, 3, 0};
        // The expected 1416 is written as 16 + 7 × 200, with 16 and 200 taken from bytes of this
        // 14-byte frame, which is all that is passed.
        assertEquals(16 + 7 * 200, PrinterUtils.getRasterFrameLength(rasterFrame, rasterFrame.length));
    }
}
