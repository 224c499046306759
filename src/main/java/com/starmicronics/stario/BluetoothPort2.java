/*
 * Reads and changes the Bluetooth settings of a device reached through a port name starting with
 * "BT:", by exchanging short byte commands over a StarIOPort. A caller opens the port, then calls
 * loadSetting to read each setting and its support flag into the fields, or changes fields through
 * the setters, and finally calls apply, which writes each supported setting and then a save
 * command. Each reading query waits in readMatchingResponse for the echoed query plus a value,
 * while each write checks the printer's status byte through readResponse. The capability fields
 * are filled only by reads, and they decide which settings apply sends. Close releases the port
 * but keeps the loaded state.
 */
package com.starmicronics.stario;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds both the values to be written and the support flag for each setting; loadPrinterSettings
 * fills the two together and apply consumes them together.
 */
class BluetoothPort2 implements BluetoothSettings {
	private StarIOPort starIOPort = null;
	private String portName;
	private String portSettings;
	/**
	 * The constructor replaces this with its argument; it is then the reply deadline for every
	 * read and write.
	 */
	private int timeoutMillis = 10000;
	private StarBluetoothManager.StarDeviceType deviceType = StarBluetoothManager.StarDeviceType.StarDeviceTypeDesktopPrinter;

	/**
	 * Each capability stays NOSUPPORT until a read helper sets it from the printer's reply, so the
	 * getters report NOSUPPORT before any load and apply skips that setting.
	 */
	private StarBluetoothManager.StarBluetoothSettingCapability pinCodeCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
	private StarBluetoothManager.StarBluetoothSettingCapability bluetoothDeviceNameCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
    private StarBluetoothManager.StarBluetoothSettingCapability iOSPortNameCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
    private StarBluetoothManager.StarBluetoothSettingCapability bluetoothDeviceNameCacheCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
	private StarBluetoothManager.StarBluetoothSettingCapability securityTypeCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
	private StarBluetoothManager.StarBluetoothSettingCapability autoConnectCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
	private StarBluetoothManager.StarBluetoothSettingCapability pairingPermissionCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
	private StarBluetoothManager.StarBluetoothSettingCapability discoveryPermissionCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
	private StarBluetoothManager.StarBluetoothSettingCapability bluetoothDiagnosticModeCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
	
	/**
	 * Null means not set: apply skips a string setting whose field is null, even when the printer
	 * supports it.
	 */
	private String bluetoothDeviceName = null;
	private String iOSPortName = null;
	private String bluetoothDeviceNameCache = null;
	private String pinCode = null;
	private boolean opened = false;

	private boolean autoConnect = false;
	/**
	 * Pairing permission is never exchanged with the printer; this field only receives the
	 * constant returned by readPairingPermission.
	 */
	private boolean pairingPermission = true;
	private boolean discoveryPermission = true;
	private boolean bluetoothDiagnosticMode = true;
	private StarBluetoothManager.StarBluetoothSecurity securityType = StarBluetoothManager.StarBluetoothSecurity.DISABLE;

	/**
	 * Set by the first load and never cleared, not even by close, so apply loads capabilities at
	 * most once per instance.
	 */
	private boolean settingsLoaded = false;

	/**
	 * Only checks the prefix and stores the arguments; no connection is made until open. A null
	 * portName fails in startsWith with a NullPointerException.
	 */
	BluetoothPort2(String portName, String portSettings, int timeoutMillis, StarBluetoothManager.StarDeviceType deviceType) throws StarIOPortException {
		if (portName.startsWith("BT:")) {
			this.portName = portName;
			this.portSettings = portSettings;
			this.timeoutMillis = timeoutMillis;
			this.deviceType = deviceType;
		} else {
			throw new StarIOPortException("This fuction is available form the bluetooth interface.");
		}
	}

    /**
     * With forceChangeSettings true, the replies refresh only the capability fields and the values
     * are discarded, so values given through the setters survive; apply uses this mode. With
     * false, both capabilities and values come from the printer. Each query waits for its own
     * reply before the next is sent, because readMatchingResponse rejects a reply whose first
     * bytes differ from the query just written.
     */
    private void loadPrinterSettings(boolean forceChangeSettings) throws StarIOPortException {
        if (this.isOpened()) {
            if (forceChangeSettings) {
                this.readPinCodeCapability();
                this.readBluetoothDeviceName();
                this.readiOSPortName();
                this.readBluetoothDeviceNameCache();
                this.readAutoConnect();
                this.readSecurityType();
                this.readPairingPermission();
                this.readDiscoveryPermission();
                this.readBluetoothDiagnosticMode();
            }
            else {
                this.readPinCodeCapability();
                this.bluetoothDeviceName = this.readBluetoothDeviceName();
                this.iOSPortName = this.readiOSPortName();
                this.bluetoothDeviceNameCache = this.readBluetoothDeviceNameCache();
                this.autoConnect = this.readAutoConnect();
                this.securityType = this.readSecurityType();
                this.pairingPermission = this.readPairingPermission();
                this.discoveryPermission = this.readDiscoveryPermission();
                this.bluetoothDiagnosticMode = this.readBluetoothDiagnosticMode();
            }
            // Set in the forced mode too, since the capabilities are what apply needs.
            this.settingsLoaded = true;
        }
        else {
            throw new StarIOPortException("Do not open a port.");
        }
    }

    /**
     * Must succeed before any read or write, because every helper uses starIOPort directly.
     */
    private void openPort(String portName, String portSettings) throws StarIOPortException {
        this.starIOPort = StarIOPort.getPort(portName, portSettings, this.timeoutMillis);
    }

	/**
	 * The printer echoes the query and then a value. A zero value byte right after the echo means
	 * the setting is unsupported. Only the support flag is recorded here; no pin code value is
	 * kept.
	 */
	private void readPinCodeCapability() throws StarIOPortException {
		byte[] command = new byte[] {0x1b, 0x1c, 0x26, 0x52, 0x31};
		starIOPort.writePort(command, 0, command.length);

		// Passing zero as the expected byte makes the reply complete once a zero byte appears
		// after the echo.
		byte[] b = readMatchingResponse(command, (byte) 0, this.timeoutMillis);
		if(b[command.length] == 0x00) {
			pinCodeCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
		} else {
			pinCodeCapability = StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT;
		}
	}

    private String readBluetoothDeviceName() throws StarIOPortException {
        String deviceName = null;

        byte[] command = new byte[] {0x1b, 0x1c, 0x26, 0x52, 0x32};
        starIOPort.writePort(command, 0, command.length);

        byte[] b = readMatchingResponse(command, (byte) 0, this.timeoutMillis);
        if(b[command.length] == 0x00) {
            bluetoothDeviceNameCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
        } else {
            bluetoothDeviceNameCapability = StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT;
            // Takes the bytes after the echo and drops the final byte. For a 5-byte echo and a
            // 9-byte reply, 9 - 5 - 1 = 3 bytes at offset 5 become the name, decoded with the
            // platform default charset.
            deviceName = new String(b, command.length, b.length - command.length - 1);
        }

        return deviceName;
    }

	/**
	 * Same exchange as readBluetoothDeviceName with a different last query byte; writeiOSPortName
	 * uses the same last byte for this setting.
	 */
	private String readiOSPortName() throws StarIOPortException {
		String name = null;

		byte[] command = new byte[] {0x1b, 0x1c, 0x26, 0x52, 0x34};
		starIOPort.writePort(command, 0, command.length);

		byte[] b = readMatchingResponse(command, (byte) 0, this.timeoutMillis);

		if(b[command.length] == 0x00) {
			iOSPortNameCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
		} else {
			iOSPortNameCapability = StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT;
			name = new String(b, command.length, b.length - command.length - 1);
		}

		return name;
	}

    /**
     * Same exchange and decoding as readBluetoothDeviceName; the value is kept separately from the
     * device name.
     */
    private String readBluetoothDeviceNameCache() throws StarIOPortException {
        String deviceNameCache = null;

        byte[] command = new byte[] {0x1b, 0x1c, 0x26, 0x52, 0x36};
        starIOPort.writePort(command, 0, command.length);

        byte[] b = readMatchingResponse(command, (byte) 0, this.timeoutMillis);
        if(b[command.length] == 0x00) {
            bluetoothDeviceNameCacheCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
        } else {
            bluetoothDeviceNameCacheCapability = StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT;
            deviceNameCache = new String(b, command.length, b.length - command.length - 1);
        }

        return deviceNameCache;
    }

	/**
	 * When the setting is supported, a value byte of 0x30 means enabled and any other nonzero
	 * value means disabled. writeAutoConnect sends the same two codes.
	 */
	private boolean readAutoConnect() throws StarIOPortException {
		boolean autoConnect = false;

		byte[] command = new byte[] {0x1b, 0x1c, 0x26, 0x52, 0x35};
		starIOPort.writePort(command, 0, command.length);

		byte[] b = readMatchingResponse(command, (byte) 0, this.timeoutMillis);
		if(b[command.length] == 0x00) {
			autoConnectCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
		} else {
			autoConnectCapability = StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT;
			if(b[command.length] == 0x30) {
				autoConnect = true;
			}
		}

		return autoConnect;
	}

	/**
	 * Only value byte 0x33 maps to PINCODE. Any other nonzero value leaves DISABLE, while zero
	 * marks the setting unsupported.
	 */
	private StarBluetoothManager.StarBluetoothSecurity readSecurityType() throws StarIOPortException {
		StarBluetoothManager.StarBluetoothSecurity securityType = StarBluetoothManager.StarBluetoothSecurity.DISABLE;

		byte[] command = new byte[] {0x1b, 0x1c, 0x26, 0x52, 0x33};
		starIOPort.writePort(command, 0, command.length);

		byte[] b = readMatchingResponse(command, (byte) 0, this.timeoutMillis);
		if(b[command.length] == 0x00) {
			securityTypeCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
		} else {
			securityTypeCapability = StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT;
			if(b[command.length] == 0x33) {
				securityType = StarBluetoothManager.StarBluetoothSecurity.PINCODE;
			}
		}

		return securityType;
	}

	/**
	 * Uses the same rule as readAutoConnect: 0x30 means true.
	 */
	private boolean readDiscoveryPermission() throws StarIOPortException {
		boolean discoveryPermission = false;

		byte[] command = new byte[] {0x1b, 0x1c, 0x26, 0x52, 0x39};
		starIOPort.writePort(command, 0, command.length);

		byte[] b = readMatchingResponse(command, (byte) 0, this.timeoutMillis);
		if(b[command.length] == 0x00) {
			discoveryPermissionCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
		} else {
			discoveryPermissionCapability = StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT;
			if(b[command.length] == 0x30) {
				discoveryPermission = true;
			}
		}

		return discoveryPermission;
	}

	/**
	 * Uses the same 0x30-means-true rule; a zero value byte marks diagnostic mode unsupported.
	 */
	private boolean readBluetoothDiagnosticMode() throws StarIOPortException {
		boolean bluetoothDiagnosticMode = false;

		byte[] command = new byte[] {0x1b, 0x1c, 0x26, 0x52, 0x3a};
		starIOPort.writePort(command, 0, command.length);

		byte[] b = readMatchingResponse(command, (byte) 0, this.timeoutMillis);
		if(b[command.length] == 0x00) {
			bluetoothDiagnosticModeCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
		} else {
			bluetoothDiagnosticModeCapability = StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT;
			if(b[command.length] == 0x30) {
				bluetoothDiagnosticMode = true;
			}
		}

		return bluetoothDiagnosticMode;
	}

	/**
	 * Sends nothing to the printer. It always reports NOSUPPORT and returns true, so apply never
	 * writes this setting and loadSetting sets pairingPermission to true.
	 */
	private boolean readPairingPermission() throws StarIOPortException {
		boolean pairingPermission = true;

		pairingPermissionCapability = StarBluetoothManager.StarBluetoothSettingCapability.NOSUPPORT;
		return pairingPermission;
	}
	
	/**
	 * Builds the query header, a two-byte length with the low byte first, and then the name bytes.
	 * For a 16-character name the length bytes are 16 and 0. The length is taken from the
	 * character count.
	 */
	private void writeBluetoothDeviceName(String bluetoothDeviceName) throws StarIOPortException {
		List<byte[]> byteArrayList = new ArrayList<byte[]>();
		byte[] b = new byte[] {0x1b, 0x1c, 0x26, 0x53, 0x32,
							   (byte)(bluetoothDeviceName.length() % 256),
							   (byte)(bluetoothDeviceName.length() / 256)};
		byteArrayList.add(b);
		byteArrayList.add(bluetoothDeviceName.getBytes());

		byte[] command = concatBytes(byteArrayList);
		
		starIOPort.writePort(command, 0, command.length);

		// readResponse has already checked the three header bytes and that the fourth is 48, 49 or
		// 50. Here the last received byte decides: 0x32 means not supported, 0x31 means error, and
		// anything else counts as success.
		byte[] response = readResponse(this.timeoutMillis);

		byte res = response[response.length - 1];
		if (res == 0x32) {
			throw new StarIOPortException("Returned the non-supported response from printer.");
		} else if (res == 0x31) {
			throw new StarIOPortException("Returned the error response from printer.");
		}
	}
	
	/**
	 * Uses the same framing and status check as writeBluetoothDeviceName; the query's last byte
	 * matches readiOSPortName.
	 */
	private void writeiOSPortName(String iOSPortName) throws StarIOPortException {
		List<byte[]> byteArrayList = new ArrayList<byte[]>();
		byte[] b = new byte[] {0x1b, 0x1c, 0x26, 0x53, 0x34,
							   (byte)(iOSPortName.length() % 256),
							   (byte)(iOSPortName.length() / 256)};
		byteArrayList.add(b);
		byteArrayList.add(iOSPortName.getBytes());

		byte[] command = concatBytes(byteArrayList);

		starIOPort.writePort(command, 0, command.length);

		byte[] response = readResponse(this.timeoutMillis);

		byte res = response[response.length - 1];
		if (res == 0x32) {
			throw new StarIOPortException("Returned the non-supported response from printer.");
		} else if (res == 0x31) {
			throw new StarIOPortException("Returned the error response from printer.");
		}
	}

    /**
     * Uses the same framing and status check as writeBluetoothDeviceName, with the last query byte
     * shared with readBluetoothDeviceNameCache.
     */
    private void writeBluetoothDeviceNameCache(String bluetoothDeviceNameCache) throws StarIOPortException {
        List<byte[]> byteArrayList = new ArrayList<byte[]>();
        byte[] b = new byte[] {0x1b, 0x1c, 0x26, 0x53, 0x36,
                (byte)(bluetoothDeviceNameCache.length() % 256),
                (byte)(bluetoothDeviceNameCache.length() / 256)};
        byteArrayList.add(b);
        byteArrayList.add(bluetoothDeviceNameCache.getBytes());

        byte[] command = concatBytes(byteArrayList);

        starIOPort.writePort(command, 0, command.length);

        byte[] response = readResponse(this.timeoutMillis);

        byte res = response[response.length - 1];
        if (res == 0x32) {
            throw new StarIOPortException("Returned the non-supported response from printer.");
        } else if (res == 0x31) {
            throw new StarIOPortException("Returned the error response from printer.");
        }
    }

	/**
	 * The value is always one byte, so the length field is fixed at 1, 0. The default 0x31 is sent
	 * for false and replaced by 0x30 for true.
	 */
	private void writeAutoConnect(boolean autoConnect) throws StarIOPortException {
		byte[] command = new byte[] {0x1b, 0x1c, 0x26, 0x53, 0x35,
							   0x01, 0x00, 0x31};
		if(autoConnect) {
			command[command.length - 1] = 0x30;
		}

		starIOPort.writePort(command, 0, command.length);

		byte[] response = readResponse(this.timeoutMillis);

		byte res = response[response.length - 1];
		if (res == 0x32) {
			throw new StarIOPortException("Returned the non-supported response from printer.");
		} else if (res == 0x31) {
			throw new StarIOPortException("Returned the error response from printer.");
		}
	}

	/**
	 * Sends 0x33 for PINCODE and 0x31 for any other value, including null.
	 */
	private void writeSecurityType(StarBluetoothManager.StarBluetoothSecurity securityType) throws StarIOPortException {
		byte[] command = new byte[] {0x1b, 0x1c, 0x26, 0x53, 0x33,
							   0x01, 0x00, 0x31};
		if(securityType == StarBluetoothManager.StarBluetoothSecurity.PINCODE) {
			command[command.length - 1] = 0x33;
		}

		starIOPort.writePort(command, 0, command.length);

		byte[] response = readResponse(this.timeoutMillis);

		byte res = response[response.length - 1];
		if (res == 0x32) {
			throw new StarIOPortException("Returned the non-supported response from printer.");
		} else if (res == 0x31) {
			throw new StarIOPortException("Returned the error response from printer.");
		}
	}

	/**
	 * The pin code is only written, never read back. setPinCode limits it to 4–16 letters or
	 * digits, so the high length byte is zero for values set there.
	 */
	private void writePinCode(String pinCode) throws StarIOPortException {
		List<byte[]> byteArrayList = new ArrayList<byte[]>();
		byte[] b = new byte[] {0x1b, 0x1c, 0x26, 0x53, 0x31,
							   (byte)(pinCode.length() % 256),
							   (byte)(pinCode.length() / 256)};
		byteArrayList.add(b);
		byteArrayList.add(pinCode.getBytes());

		byte[] command = concatBytes(byteArrayList);

		starIOPort.writePort(command, 0, command.length);

		byte[] response = readResponse(this.timeoutMillis);

		byte res = response[response.length - 1];
		if (res == 0x32) {
			throw new StarIOPortException("Returned the non-supported response from printer.");
		} else if (res == 0x31) {
			throw new StarIOPortException("Returned the error response from printer.");
		}
	}

	/**
	 * Uses the same one-byte encoding as writeAutoConnect: 0x30 for true, 0x31 for false.
	 */
	private void writeDiscoveryPermission(boolean discoveryPermission) throws StarIOPortException {
		byte[] command = new byte[] {0x1b, 0x1c, 0x26, 0x53, 0x39,
							   0x01, 0x00, 0x31};
		if(discoveryPermission) {
			command[command.length - 1] = 0x30;
		}

		starIOPort.writePort(command, 0, command.length);

		byte[] response = readResponse(this.timeoutMillis);

		byte res = response[response.length - 1];
		if (res == 0x32) {
			throw new StarIOPortException("Returned the non-supported response from printer.");
		} else if (res == 0x31) {
			throw new StarIOPortException("Returned the error response from printer.");
		}
	}

	/**
	 * Uses the same one-byte encoding and status check as writeDiscoveryPermission.
	 */
	private void writeBluetoothDiagnosticMode(boolean bluetoothDiagnosticMode) throws StarIOPortException {
		byte[] command = new byte[] {0x1b, 0x1c, 0x26, 0x53, 0x3a,
							   0x01, 0x00, 0x31};
		if(bluetoothDiagnosticMode) {
			command[command.length - 1] = 0x30;
		}

		starIOPort.writePort(command, 0, command.length);

		byte[] response = readResponse(this.timeoutMillis);

		byte res = response[response.length - 1];
		if (res == 0x32) {
			throw new StarIOPortException("Returned the non-supported response from printer.");
		} else if (res == 0x31) {
			throw new StarIOPortException("Returned the error response from printer.");
		}
	}

	private void skipPairingPermission() throws StarIOPortException {
		
	}
	
	/**
	 * apply sends this last, after all setting writes. It carries no setting selector or length,
	 * only the header and one command byte, and it uses the same status-byte check as the writes.
	 */
	private void saveSettings() throws StarIOPortException {
		byte[] command = new byte[] {0x1b, 0x1c, 0x26, 0x57};
		starIOPort.writePort(command, 0, command.length);
		
		byte[] response = readResponse(this.timeoutMillis);

		byte res = response[response.length - 1];
		if (res == 0x32) {
			throw new StarIOPortException("Returned write non-supported response from printer.");
		} else if (res == 0x31) {
			throw new StarIOPortException("Returned write error response from printer.");
		}
	}

	/**
	 * Returns the first reply that is at least 4 bytes long. It throws when the first four
	 * bytes are not the expected header and third status byte. Only a status byte of 48, 49 or 50
	 * counts as a valid reply.
	 */
	private byte[] readResponse(int timeoutMillis) throws StarIOPortException {
		int len = 0;
		// Fixed 128-byte buffer. Each read appends at len, so a reply split over several reads is
		// joined.
		byte[] b = new byte[128];
		long startTime = System.currentTimeMillis();
		byte[] response = null;
		
		// The deadline is measured from the call. With the default 10000 ms and 100 ms sleeps, the
		// loop polls about a hundred times if readPort returns at once.
		while(System.currentTimeMillis() - startTime <= timeoutMillis) { 
			int reads = 0;
			if (0 > (reads = starIOPort.readPort(b, len, b.length - len))) {
				throw new StarIOPortException("Could not read the response data.");
			}
			
			len += reads;
			// Sleeps only while fewer than four bytes have arrived. Once four are present the
			// reply is judged at once, so later bytes are not waited for.
			if (len < 4) {
				SystemClock.sleep(100);
				continue;
			}
			
			if (b[0] != 27 || b[1] != 28
					|| b[2] != 38
					|| (b[3] != 48
					&& b[3] != 49 && b[3] != 50)) {
				throw new StarIOPortException("Returned the invalid response from printer.");
			} else {
				// Copies only the filled part, so callers can take response.length - 1 as the last
				// received byte.
				response = new byte[len];
				System.arraycopy(b, 0, response, 0, len);
				return response;
			}
		}
		
		throw new StarIOPortException("Occured the timeout during reading the response data.");
	}

	/**
	 * Unlike readResponse, this sleeps before every read and requires the reply to begin with the
	 * whole query as an echo. It returns as soon as a byte equal to expectedLastByte is found
	 * after the echo, scanning from the newest byte backwards.
	 */
	private byte[] readMatchingResponse(byte[] command, byte expectedLastByte, int timeoutMillis) throws StarIOPortException {
		int len = 0;
		// This buffer is larger than readResponse's because these replies carry string values.
		byte[] b = new byte[256];
		long startTime = System.currentTimeMillis();

		while(System.currentTimeMillis() - startTime <= timeoutMillis) {
			SystemClock.sleep(100);	// Wait Time
			int reads = 0;
			if (0 > (reads = starIOPort.readPort(b, len, b.length - len))) {
				throw new StarIOPortException("Could not read the response data.");
			}

			len += reads;

			// A fresh copy of the filled part is made on each pass, so the returned array's length
			// equals the number of bytes received.
			byte[] tmp = new byte[len];
			System.arraycopy(b, 0, tmp, 0, len);

			// Need the echoed command plus at least a value byte and a terminator
			if (len < command.length + 1 + 1) { continue; }

			// Reached only once len is at least command.length + 2, for example 7 for a five-byte
			// query. A mismatch in the echo fails at once instead of waiting.
			for (int i = 0; i < command.length; i++) {
				if (command[i] != tmp[i]) { throw new StarIOPortException("Read unexpected response data."); }
			}

			// Searches from the end down to the first byte after the echo. A 0xFF byte (-1 as a
			// signed byte) stops the search and the loop reads again, so a match before it is not
			// accepted. For echo + 'A', 'B', 0 the zero sits at index 7 and the array is returned.
			for (int i = len - 1; i >= command.length; i--) {
				if (tmp[i] == expectedLastByte) { return tmp; }	// Success
				if (tmp[i] == -1) { break; }
			}

		}

		throw new StarIOPortException("Occured the timeout during reading the response data.");
	}

	/**
	 * Sums the lengths first so the result is allocated once, then copies each array in list
	 * order. For a 7-byte header and a 5-byte name the result is 12 bytes, with the name at offset
	 * 7.
	 */
	private static byte[] concatBytes(List<byte[]> byteArrayList) {
		int extendedLength = 0;
		for (int i = 0; i < byteArrayList.size(); i++) {
			extendedLength += byteArrayList.get(i).length;
		}
		
		int index = 0;
		byte[] concatedBytes = new byte[extendedLength];
		for (int i = 0; i < byteArrayList.size(); i++) {
			System.arraycopy(byteArrayList.get(i), 0, concatedBytes, index, byteArrayList.get(i).length);
			index += byteArrayList.get(i).length;
		}

		return concatedBytes;
	}

	/**
	 * Does nothing if the port is already open. On failure the port reference and flag are reset
	 * before the exception is rethrown, so isOpened stays false and a later open can try again.
	 */
	@Override
	public void open() throws StarIOPortException {
		if (this.isOpened()) {
			return;
		}
		try {
			this.openPort(this.portName, this.portSettings);
			this.opened = true;
		}
		catch (StarIOPortException e) {
			StarIOPort.releasePort(this.starIOPort);
			this.starIOPort = null;
			this.opened = false;
			throw e;
		}
	}

	/**
	 * Releases the port and resets the flag without checking isOpened. settingsLoaded and the
	 * loaded values are kept, so a later open and apply reuse the capabilities already read.
	 */
	@Override
	public void close() throws StarIOPortException {
		StarIOPort.releasePort(this.starIOPort);
		this.starIOPort = null;
		this.opened = false;
	}

	/**
	 * Requires an open port. If nothing was loaded yet, it reads capabilities in the forced mode
	 * so setter values are not overwritten. String settings and the pin code are written only when
	 * supported and non-null; the boolean and security settings are written whenever supported.
	 * The first failing write throws, which skips the later writes and the save.
	 */
	@Override
	public void apply() throws StarIOPortException {
		if (this.isOpened()) {
			if (!this.settingsLoaded) {
				this.loadPrinterSettings(true);
			}
			if ((this.bluetoothDeviceNameCapability == StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT) && (this.bluetoothDeviceName != null)) {
				this.writeBluetoothDeviceName(this.bluetoothDeviceName);
			}
			if ((this.iOSPortNameCapability == StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT) && (this.iOSPortName != null)) {
				this.writeiOSPortName(this.iOSPortName);
			}
            if ((this.bluetoothDeviceNameCacheCapability == StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT) && (this.bluetoothDeviceNameCache != null)) {
                this.writeBluetoothDeviceNameCache(this.bluetoothDeviceNameCache);
            }
			if (this.autoConnectCapability == StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT) {
				this.writeAutoConnect(this.autoConnect);
			}
			if (this.securityTypeCapability == StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT) {
				this.writeSecurityType(this.securityType);
			}
			if ((this.pinCodeCapability == StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT) && (this.pinCode != null)) {
				this.writePinCode(this.pinCode);
			}
			if (this.discoveryPermissionCapability == StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT) {
				this.writeDiscoveryPermission(this.discoveryPermission);
			}
			if (this.bluetoothDiagnosticModeCapability == StarBluetoothManager.StarBluetoothSettingCapability.SUPPORT) {
				this.writeBluetoothDiagnosticMode(this.bluetoothDiagnosticMode);
			}
			// The save comes last so that it follows every setting written above.
			this.saveSettings();
		}
		else {
			throw new StarIOPortException("Do not open a port.");
		}
	}

	/**
	 * Overwrites every value field with what the printer reports, discarding earlier setter calls.
	 */
	@Override
	public void loadSetting() throws StarIOPortException {
		this.loadPrinterSettings(false);
	}

	/**
	 * Like the other capability getters, this returns NOSUPPORT until a load has run.
	 */
	@Override
	public StarBluetoothManager.StarBluetoothSettingCapability getBluetoothDeviceNameCapability() {
		return this.bluetoothDeviceNameCapability;
	}

	@Override
	public StarBluetoothManager.StarBluetoothSettingCapability getiOSPortNameCapability() {
		return this.iOSPortNameCapability;
	}

	@Override
	public StarBluetoothManager.StarBluetoothSettingCapability getPinCodeCapability() {
		return this.pinCodeCapability;
	}

	@Override
	public StarBluetoothManager.StarBluetoothSettingCapability getAutoConnectCapability() {
		return this.autoConnectCapability;
	}

	@Override
	public StarBluetoothManager.StarBluetoothSettingCapability getPairingPermissionCapability() {
		return this.pairingPermissionCapability;
	}

	@Override
	public StarBluetoothManager.StarBluetoothSettingCapability getDiscoveryPermissionCapability() {
		return this.discoveryPermissionCapability;
	}

	@Override
	public StarBluetoothManager.StarBluetoothSettingCapability getBluetoothDiagnosticModeCapability() {
		return this.bluetoothDiagnosticModeCapability;
	}

	@Override
	public StarBluetoothManager.StarBluetoothSettingCapability getSecurityTypeCapability(){
		return this.securityTypeCapability;
	}

	@Override
	public String getBluetoothDeviceName() {
		return this.bluetoothDeviceName;
	}

	/**
	 * Null clears both the name and the cache, so apply then writes neither. Otherwise the value
	 * must be 1–16 characters of letters, digits, space or the listed punctuation. An accepted
	 * name is also copied into the cache, so apply writes both when each is supported.
	 */
	@Override
	public void setBluetoothDeviceName(String name) throws StarIOPortException {
		if (name == null) {
			this.bluetoothDeviceName = null;
            this.bluetoothDeviceNameCache = null;
			return;
		}
		
		if (name.length() < 1 || name.length() > 16) {
			throw new StarIOPortException("Invalid bluetooth device name length. length = " + name.length());
		}

		if (name.matches("^[0-9a-zA-Z;:!?#$%&,.@_\\-= \\\\/\\*\\+~\\^\\[\\{\\(\\]\\}\\)\\|]+$")) {
			this.bluetoothDeviceName = name;
            this.bluetoothDeviceNameCache = name;
		} else {
			throw new StarIOPortException("Invalid bluetooth device name characters.");
		}
	}

	@Override
	public String getiOSPortName() {
		return this.iOSPortName;
	}

	/**
	 * Uses the same length and character rules as setBluetoothDeviceName, but only iOSPortName
	 * changes.
	 */
	@Override
	public void setiOSPortName(String name) throws StarIOPortException {
		if (name == null) {
			this.iOSPortName = null;
			return;
		}
		if (name.length() < 1 || name.length() > 16) {
			throw new StarIOPortException("Invalid iOS port name length. length = " + name.length());
		}
		if (name.matches("^[0-9a-zA-Z;:!?#$%&,.@_\\-= \\\\/\\*\\+~\\^\\[\\{\\(\\]\\}\\)\\|]+$")) {
			this.iOSPortName = name;
		} else {
			throw new StarIOPortException("Invalid iOS port name characters.");
		}
	}

	@Override
	public String getPinCode() {
		return this.pinCode;
	}

	/**
	 * Accepts null to clear. Otherwise the value must be 4–16 ASCII letters or digits: "12ab"
	 * passes, while "123" fails the length check and "12-4" fails the character check.
	 */
	@Override
	public void setPinCode(String pinCode) throws StarIOPortException {
		if (pinCode == null) {
			this.pinCode = null;
			return;
		}
		if (pinCode.length() < 4 || pinCode.length() > 16) {
			throw new StarIOPortException("Invalid pincode characters length. length = " + pinCode.length());
		}

		if (pinCode.matches("^[0-9a-zA-Z]+$")) {
			this.pinCode = pinCode;
		} else {
			throw new StarIOPortException("Invalid pincode characters.");
		}
	}
	
	@Override
	public boolean getAutoConnect() {
		return this.autoConnect;
	}
	
	/**
	 * No validation is done here; apply writes the value only if the printer reported support.
	 */
	@Override
	public void setAutoConnect(boolean autoConnect) {
		this.autoConnect = autoConnect;
	}
	
	@Override
	public StarBluetoothManager.StarBluetoothSecurity getSecurityType() {
		return this.securityType;
	}

	/**
	 * Any value is stored; apply sends PINCODE as 0x33 and everything else as 0x31.
	 */
	@Override
	public void setSecurityType(StarBluetoothManager.StarBluetoothSecurity securityType) {
		this.securityType = securityType;
	}
	
	@Override
	public String getPortName() {
		return this.portName;
	}

	@Override
	public String getPortSettings() {
		return this.portSettings;
	}

	@Override
	public int getTimeoutMillis() {
		return this.timeoutMillis;
	}

	@Override
	public StarBluetoothManager.StarDeviceType getDeviceType() {
		return this.deviceType;
	}
	
	@Override
	public boolean isOpened() {
		return this.opened;
	}

	/**
	 * The argument is ignored, and getPairingPermission returns true whatever was passed.
	 */
	@Override
	public void setPairingPermission(boolean pairingPermission) {
		// Nothing
	}
	
	@Override
	public boolean getPairingPermission() {
		return true;
	}

	@Override
	public boolean getDiscoveryPermission() {
		return this.discoveryPermission;
	}

	/**
	 * Stored only; it reaches the printer at the next apply if the printer supports it.
	 */
	@Override
	public void setDiscoveryPermission(boolean discoveryPermission) {
		this.discoveryPermission = discoveryPermission;
	}

	@Override
	public boolean getBluetoothDiagnosticMode() {
		return this.bluetoothDiagnosticMode;
	}

	@Override
	public void setBluetoothDiagnosticMode(boolean bluetoothDiagnosticMode) {
		this.bluetoothDiagnosticMode = bluetoothDiagnosticMode;
	}
}
