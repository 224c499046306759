/*
 * Reuses EscPosPort's protocol over TCP: the super constructor sets timeoutMillis and then calls
 * the openConnection below, which connects to port 9100 on the host after the four-character
 * prefix.
 */
package com.starmicronics.stario;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * EscPosPort over a TCP connection to port 9100 instead of Bluetooth.
 */
class WTCPPort extends EscPosPort {
    WTCPPort(String portName, String portSettings, int timeoutMillis) throws StarIOPortException {
        super(portName, portSettings, timeoutMillis);
    }

    @Override
    void openConnection(String portName) throws StarIOPortException {
        Socket socket = new Socket();

        try {
            socket.connect(new InetSocketAddress(portName.substring(4), 9100), timeoutMillis);
            connection = socket;
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        } catch (IOException e) {
            throw new StarIOPortException("Cannot connect to printer");
        }
    }
}
