package com.starmicronics.stario;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The wireless drawer job against the printer stand-in in its own network namespace, whose address
 * stubs/netns.sh hands over in STANDIN_WIRELESS_ADDRESS.
 */
public class WirelessDrawerTest {
    @Test
    public void wirelessDrawerReservesReportsStatusAndDipSwitches() throws Exception {
        String address = System.getenv("STANDIN_WIRELESS_ADDRESS");
        assertNotNull("run the tests through stubs/netns.sh", address);
        StarIOPort port = StarIOPort.getPort("TCP:" + address, "WL", 10000);
        try {
            assertTrue(port instanceof NetworkPrinterPort);
            StarPrinterStatus status = port.retreiveStatus();
            assertFalse(status.offline);
            assertFalse(status.compulsionSwitch);

            byte[] openDrawer = {0x07};
            port.writePort(openDrawer, 0, openDrawer.length);
            // the DIP switch replies come on the same TCP stream, after the drawer has opened
            Map<String, Boolean> dip = port.getDipSwitchInformation();
            assertTrue(dip.get("DIPSW11"));
            assertTrue(dip.get("DIPSW17"));
            assertFalse(dip.get("DIPSW12"));
            assertTrue(dip.get("DIPSW22"));
            assertTrue(dip.get("DIPSW28"));
            assertTrue(port.retreiveStatus().compulsionSwitch);

            port.beginCheckedBlock();
            assertEquals(20000, ((TCPPort) port).endCheckedBlockTimeoutMillis);
            assertFalse(port.endCheckedBlock().offline);
        } finally {
            StarIOPort.releasePort(port);
        }
    }
}
