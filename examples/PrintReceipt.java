/*
 * The library's example: find a printer on the LAN, open its port, print a few lines inside a
 * checked block, show its status and firmware information, and release the port.
 */
import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class PrintReceipt {
    public static void main(String[] args) throws StarIOPortException {
        List<PortInfo> printers = StarIOPort.searchPrinter("TCP:");
        if (printers.isEmpty()) {
            System.out.println("No printer found.");
            return;
        }
        PortInfo printer = printers.get(0);
        System.out.println("Found " + printer.getModelName() + " at " + printer.getPortName() + " (" + printer.getMacAddress() + ")");

        StarIOPort port = StarIOPort.getPort(printer.getPortName(), "", 10000);
        try {
            port.beginCheckedBlock();
            byte[] receipt = "Example receipt\nCoffee      3.50\nTotal       3.50\n".getBytes(StandardCharsets.US_ASCII);
            port.writePort(receipt, 0, receipt.length);
            StarPrinterStatus status = port.endCheckedBlock();
            System.out.println("Printed. Offline: " + status.offline + ", cover open: " + status.coverOpen
                    + ", paper empty: " + status.receiptPaperEmpty + ", drawer: " + status.compulsionSwitch);
            System.out.println("Firmware: " + port.getFirmwareInformation());
        } finally {
            StarIOPort.releasePort(port);
        }
    }
}
