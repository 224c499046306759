/*
 * Builds command buffers and decodes printer replies: status bytes into the flags of a
 * StarPrinterStatus, model and firmware text, DIP switch bytes, a line timeout option, and the
 * lengths of framed commands in a byte stream. Every member is static and the class keeps no
 * mutable state, so calls can come in any order. The status parsers read status.raw, which the
 * caller must fill first, and write the decoded flags back onto the same object. Three of them
 * clear every flag before decoding, while parseFullStatus assigns each flag it reads. The header
 * tests and length helpers take a count of valid bytes, so a partly received buffer yields false
 * or -1 until enough bytes are present.
 */
package com.starmicronics.stario;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Utility functions and internal constants for printer configuration, status parsing, and model/firmware detection.
 */
class PrinterUtils {

    /**
     * Size of the command area that follows the reset prefix in a buffer from newCommandBuffer.
     */
    private final static int LEGACY_BUFFER_SIZE = 2496;
    /**
     * The extra 7 bytes equal the length of RESET_COMMAND, so the buffer holds the prefix plus
     * LEGACY_BUFFER_SIZE bytes, 2503 in all.
     */
    private final static int BUFFER_SIZE = LEGACY_BUFFER_SIZE + 7;
    /**
     * Written into the start of every buffer from newCommandBuffer; changing its length shifts
     * where callers' data begins.
     */
    private static final byte[] RESET_COMMAND =
            {
                    0x1b, 0x42, 0x1b, 0x2a, 0x72, 0x42, 0x00 // [ESC][B][ESC]*rB[NUL]
            };

    /**
     * Map keys used only by parseModelInfo; parseModelInfoBytes keys its map by the SettingKey
     * names instead.
     */
    static final String MODEL_NAME_KEY = "ModelName";
    static final String FIRMWARE_VERSION_KEY = "FirmwareVersion";


    /**
     * Create a new default ASCII command byte-array of size 2503
     */
    public static byte[] newCommandBuffer() {
        // The whole buffer is zeroed first, and then the first RESET_COMMAND.length bytes are
        // overwritten, so bytes 7 through 2502 stay zero.
        byte[] cmd = new byte[BUFFER_SIZE];
        int k;
        for (k = 0; k < cmd.length; k++) {
            cmd[k] = 0x00;
        }
        for (k = 0; k < RESET_COMMAND.length; k++) {
            cmd[k] = RESET_COMMAND[k];
        }

        return cmd;
    }


    /**
     * Clears bit 6 (mask 0xBF) so that two input values map to each result, then maps the listed
     * codes to 7 through 15. For example, 0x4F and 0x0F both become 0x0F and return 7, while any
     * unlisted code returns 0.
     */
    static int toBitCode(byte code) {
        switch ((byte) (code & 0xBF)) {
            case 0xF:
                return 7;
            case 0x21:
                return 8;
            case 0x23:
                return 9;
            case 0x25:
                return 10;
            case 0x27:
                return 11;
            case 0x29:
                return 12;
            case 0x2B:
                return 13;
            case 0x2D:
                return 14;
            case 0x2F:
                return 15;
            default:
                return 0;
        }
    }

    /**
     * Scans for the seven-byte sequence 0x1B 0x1D 0x03, then 0x00 or 0x01, then 0x00 0x00 0x01,
     * and returns 1 on a match or 0 otherwise.
     */
    static int matchesPatternOne(byte[] cmd) {
        int state = 0;
        for (int j = 0; j < cmd.length; j++) {

            // While idle, bytes with bit 0 clear are skipped, so only odd bytes can start a match;
            // 0x1B is odd, which lets it through.
            if (state != 0 || ((cmd[j] & 0x01) != 0)) {
                if ((cmd[j] == 0x1b) && state == 0) {
                    state = 1;
                } else if ((cmd[j] == 0x1d) && 1 == state) {
                    state = 2;
                } else if ((cmd[j] == 0x3) && 2 == state) {
                    state = 3;
                } else if (((cmd[j] == 0x0) || (cmd[j] == 0x01)) && 3 == state) {
                    state = 4;
                } else if ((cmd[j] == 0x0) && 4 == state) {
                    state = 5;
                } else if ((cmd[j] == 0x0) && 5 == state) {
                    state = 6;
                } else if ((cmd[j] == 0x01) && 6 == state) {
                    return 1;
                } else if (state == 0) {
                    return 0;
                } else {
                    // A mismatch partway through drops back to idle without rechecking the current
                    // byte, so a 0x1B that breaks a partial match cannot start a new one.
                    state = 0;
                }
            }
        }
        return 0;
    }

    /**
     * Works like matchesPatternOne, but the fourth byte must be 0x00 and the last byte must be
     * 0x00 instead of 0x01.
     */
    static int matchesPatternTwo(byte[] cmd) {
        int state = 0;
        for (int j = 0; j < cmd.length; j++) {
            if (state != 0 || (cmd[j] & 0x01) != 0) {
                if (cmd[j] == 0x1b && state == 0) {
                    state = 1;
                } else if (cmd[j] == 0x1d && 1 == state) {
                    state = 2;
                } else if (cmd[j] == 0x3 && 2 == state) {
                    state = 3;
                } else if (cmd[j] == 0x0 && 3 == state) {
                    state = 4;
                } else if (cmd[j] == 0x0 && 4 == state) {
                    state = 5;
                } else if (cmd[j] == 0x0 && 5 == state) {
                    state = 6;
                } else if (cmd[j] == 0x0 && 6 == state) {
                    return 1;
                } else if (state == 0) {
                    return 0;
                } else {
                    state = 0;
                }
            }
        }
        return 0;
    }

    /**
     * Fills the flags from a single status byte, choosing how to read raw[0] by name; raw must
     * hold at least one byte and statusName must not be null, since equals is called on it.
     */
    static void applyStatusByName(StarPrinterStatus status, String statusName) {
        // Marks the reply as one byte long before every flag is reset, which matters to code that
        // checks rawLength, such as the etbAvailable test in parseFullStatus.
        status.rawLength = 1;

        status.paperDetectionError = false;

        status.blackMarkError = false;

        status.compulsionSwitch = false;

        status.coverOpen = false;

        status.cutterError = false;

        status.etbAvailable = false;

        status.etbCounter = 0;

        status.headThermistorError = false;

        status.headUpError = false;

        status.mechError = false;

        status.offline = false;

        status.overTemp = false;

        status.pageModeCmdError = false;

        status.peelerPaperPresent = false;

        status.jamError = false;

        status.presenterPaperJamError = false;

        status.paperPresent = false;

        status.presenterPaperPresent = false;

        status.presenterState = 0;

        status.receiptBlackMarkDetection = false;

        status.receiptPaperEmpty = false;

        status.receiptPaperNearEmptyInner = false;

        status.receiptPaperNearEmptyOuter = false;

        status.receiveBufferOverflow = false;

        status.slipBOF = false;

        status.slipCOF = false;

        status.slipTOF = false;

        status.slipPaperPresent = false;

        status.stackerFull = false;

        status.unrecoverableError = false;

        status.validationPaperPresent = false;

        status.voltageError = false;

        status.connectedInterface = 0;


        // An unknown statusName leaves every flag cleared.
        if (statusName.equals("PaperEmpty")) {
            //set the error code for paper empty

            if ((status.raw[0] & 0x60) == 0x60) {
                status.offline = true;
                status.receiptPaperEmpty = true;
            }
        } else if (statusName.equals("CoverOpen")) {
            //set the error code for cover open

            if ((status.raw[0] & 0x04) == 0x4) {
                status.offline = true;
                status.coverOpen = true;
            }
        } else if (statusName.equals("Online/CashDrawer")) {
            //Set offline bit

            if ((status.raw[0] & 0x8) == 0x8) {
                status.offline = true;
            }

            //set the cash drawer open/close bit

            if ((status.raw[0] & 4) == 4) {
                status.compulsionSwitch = true;
            }
        }
    }


    /**
     * Decodes a reply that needs at least three bytes, reading raw[0] and raw[2]; rawLength is
     * left as the caller set it.
     */
    static void parseBasicStatus(StarPrinterStatus status) {
        //reset for new status

        status.paperDetectionError = false;

        status.blackMarkError = false;

        status.compulsionSwitch = false;

        status.coverOpen = false;

        status.cutterError = false;

        status.etbAvailable = false;

        status.etbCounter = 0;

        status.headThermistorError = false;

        status.headUpError = false;

        status.mechError = false;

        status.offline = false;

        status.overTemp = false;

        status.pageModeCmdError = false;

        status.peelerPaperPresent = false;

        status.jamError = false;

        status.presenterPaperJamError = false;

        status.paperPresent = false;

        status.presenterPaperPresent = false;

        status.presenterState = 0;

        status.receiptBlackMarkDetection = false;

        status.receiptPaperEmpty = false;

        status.receiptPaperNearEmptyInner = false;

        status.receiptPaperNearEmptyOuter = false;

        status.receiveBufferOverflow = false;

        status.slipBOF = false;

        status.slipCOF = false;

        status.slipTOF = false;

        status.slipPaperPresent = false;

        status.stackerFull = false;

        status.unrecoverableError = false;

        status.validationPaperPresent = false;

        status.voltageError = false;

        status.connectedInterface = 0;


        //Set offline bit

        if ((status.raw[0] & 0x8) == 0x8) {
            status.offline = true;
        }

        //set the cash drawer open/close bit

        if ((status.raw[0] & 0x4) == 0x4) {
            status.compulsionSwitch = true;
        }

        //Set cover open bit

        if ((status.raw[0] & 0x20) == 0x20) {
            status.coverOpen = true;
        }

        //Set paper empty bit(s)

        if ((status.raw[2] & 0xc) == 0xc) {
            status.receiptPaperEmpty = true;
        }
    }


    /**
     * Decodes a one-byte reply in which each condition has its own bit of raw[0], and sets
     * rawLength to 1 to match.
     */
    static void parseSimpleStatus(StarPrinterStatus status) {
        status.rawLength = 1;

        //reset for new status

        status.paperDetectionError = false;

        status.blackMarkError = false;

        status.compulsionSwitch = false;

        status.coverOpen = false;

        status.cutterError = false;

        status.etbAvailable = false;

        status.etbCounter = 0;

        status.headThermistorError = false;

        status.headUpError = false;

        status.mechError = false;

        status.offline = false;

        status.overTemp = false;

        status.pageModeCmdError = false;

        status.peelerPaperPresent = false;

        status.jamError = false;

        status.presenterPaperJamError = false;

        status.paperPresent = false;

        status.presenterPaperPresent = false;

        status.presenterState = 0;

        status.receiptBlackMarkDetection = false;

        status.receiptPaperEmpty = false;

        status.receiptPaperNearEmptyInner = false;

        status.receiptPaperNearEmptyOuter = false;

        status.receiveBufferOverflow = false;

        status.slipBOF = false;

        status.slipCOF = false;

        status.slipTOF = false;

        status.slipPaperPresent = false;

        status.stackerFull = false;

        status.unrecoverableError = false;

        status.validationPaperPresent = false;

        status.voltageError = false;

        status.connectedInterface = 0;


        //Set paper empty bit(s)

        if ((status.raw[0] & 0x01) == 0x01) {
            status.offline = true;
            status.receiptPaperEmpty = true;
        }

        //set black mark detection bit

        if ((status.raw[0] & 0x04) == 0x04) {
            status.receiptBlackMarkDetection = true;
        }

        //Set cover open bit

        if ((status.raw[0] & 0x02) == 0x02) {
            status.offline = true;
            status.coverOpen = true;
        }
    }


    /**
     * Decodes an extended reply that needs at least nine bytes in raw, since raw[2] through raw[8]
     * are always read; raw[11] is read only when rawLength is 12 or more.
     */
    static void parseFullStatus(StarPrinterStatus status) {
        //get the booleans out of their places so they are stored in the status class.

        status.coverOpen = (status.raw[2] & 0x20) != 0;

        status.offline = (status.raw[2] & 0x08) != 0;

        status.compulsionSwitch = (status.raw[2] & 0x04) != 0;

        status.overTemp = (status.raw[3] & 0x40) != 0;

        status.unrecoverableError = (status.raw[3] & 0x20) != 0;

        status.cutterError = (status.raw[3] & 0x08) != 0;

        status.mechError = (status.raw[3] & 0x04) != 0;

        // Several flags share one bit, so each pair always holds the same value: this one matches
        // mechError, and the same goes for the pairs on 0x08 and 0x04 of raw[4], 0x02 of raw[4],
        // and the four flags on 0x02 of raw[6].
        status.headThermistorError = (status.raw[3] & 0x04) != 0;

        status.receiveBufferOverflow = (status.raw[4] & 0x40) != 0;

        status.pageModeCmdError = (status.raw[4] & 0x20) != 0;

        status.paperDetectionError = (status.raw[4] & 0x08) != 0;

        status.blackMarkError = (status.raw[4] & 0x08) != 0;

        status.jamError = (status.raw[4] & 0x04) != 0;

        status.presenterPaperJamError = (status.raw[4] & 0x04) != 0;

        status.headUpError = (status.raw[4] & 0x02) != 0;

        status.voltageError = (status.raw[4] & 0x02) != 0;

        status.receiptBlackMarkDetection = (status.raw[5] & 0x20) != 0;

        status.receiptPaperEmpty = (status.raw[5] & 0x08) != 0;

        status.receiptPaperNearEmptyInner = (status.raw[5] & 0x04) != 0;

        status.receiptPaperNearEmptyOuter = (status.raw[5] & 0x02) != 0;

        status.paperPresent = (status.raw[6] & 0x02) != 0;

        status.presenterPaperPresent = (status.raw[6] & 0x02) != 0;

        status.peelerPaperPresent = (status.raw[6] & 0x02) != 0;

        status.stackerFull = (status.raw[6] & 0x02) != 0;

        // These three slip flags are true when their bit is clear, the reverse of the flags above.
        status.slipTOF = (status.raw[6] & 0x02) == 0;

        status.slipCOF = (status.raw[6] & 0x04) == 0;

        status.slipBOF = (status.raw[6] & 0x08) == 0;

        // The first test is true whenever bit 0x40 is clear, whatever bit 0x20 holds; the three
        // branches together cover all four combinations, so both slip flags are always assigned.
        if ((((status.raw[6] & 0x40) == 0) && ((status.raw[6] & 0x20) == 0)) || (((status.raw[6] & 0x40) == 0) && ((status.raw[6] & 0x20) != 0))) {
            status.slipPaperPresent = true;
            status.validationPaperPresent = false;
        } else if ((((status.raw[6] & 0x40) != 0) && ((status.raw[6] & 0x20) == 0))) {
            status.slipPaperPresent = false;
            status.validationPaperPresent = true;
        } else if ((((status.raw[6] & 0x40) != 0) && ((status.raw[6] & 0x20) != 0))) {
            status.slipPaperPresent = false;
            status.validationPaperPresent = false;
        }


        // etbAvailable depends only on the length of the reply, while etbCounter below is computed
        // from raw[7] regardless.
        status.etbAvailable = status.rawLength >= 9;

        // Packs bits 6 and 5 down by two and bits 3, 2 and 1 down by one into a five-bit value
        // from 0 to 31. For example, raw[7] = 0x6E sets bits 6, 5, 3, 2 and 1, giving 0x10 | 0x08
        // | 0x04 | 0x02 | 0x01 = 31.
        status.etbCounter = ((status.raw[7] & 0x40) >> 2 | (status.raw[7] & 0x20) >> 2 | (status.raw[7] & 0x08) >> 1 | (status.raw[7] & 0x04) >> 1 | (status.raw[7] & 0x02) >> 1);

        // Shifts bits 3, 2 and 1 down by one into a value from 0 to 7; for example, raw[8] = 0x0A
        // gives 0x04 | 0x01 = 5.
        status.presenterState = ((status.raw[8] & 0x08) >> 1 | (status.raw[8] & 0x04) >> 1 | (status.raw[8] & 0x02) >> 1);

        if (status.rawLength >= 12) {
            // Bits 2 and 1 become a value from 0 to 3; for example, raw[11] = 0x04 gives 2.
            status.connectedInterface = ((status.raw[11] & 0x06) >> 1);
        } else {
            status.connectedInterface = 0;
        }
    }


    /**
     * These getters build a new array or return a constant on every call, so a caller may change
     * the returned bytes without affecting later calls.
     */
    static byte[] getSettingPrefix() {
        return new byte[]{0x1b, 0x1d};
    }

    static String getModelPrefix() {
        return "SM-";
    }

    static byte[] getStatusRequest() {
        return new byte[]{0x10, 0x04, 0x04};
    }


    /**
     * Returns a copy of the bytes strictly between the first occurrence of firstMarker and the
     * next occurrence of secondMarker after it, or null if either marker is missing. For example,
     * input {1, 2, 9, 9, 3, 4} with markers {2} and {3} gives index 1 and index2 4, so the output
     * length is 4 - 1 - 1 = 2, holding {9, 9}. Adjacent markers give an empty array rather than
     * null.
     */
    static byte[] extractBetween(byte[] input, byte[] firstMarker, byte[] secondMarker) {
        // Data found between the two markers is copied into this
        // array and returned.
        byte[] output;

        // Prepare to perform the search for the first marker.  The
        // integer value index value tells where to start the search
        // in the input array.  A value of -1 indicates the marker
        // was not found.
        int index = -1;
        byte[] test = new byte[firstMarker.length];

        // Prepare for the search for the second marker.
        int index2 = -1;
        byte[] test2 = new byte[secondMarker.length];

        // Find the first marker.
        // Start at beginning, work way to the end of the input
        // array minus the markerLength.  This prevents tests to
        // search for markers that do not exist.
        int k;
        // Each step copies a window the size of the marker into the scratch array and compares it
        // whole; the bound stops the last window from running past the end of input.
        for (k = 0; k < (input.length - firstMarker.length + 1); k++) {
            System.arraycopy(input, k, test, 0, firstMarker.length);
            if (Arrays.equals(test, firstMarker)) {
                index = k;
                break;
            }
        }

        // Find the second marker.  Begin the search at the end of
        // the first marker.
        for (k = (index + firstMarker.length); k < (input.length - secondMarker.length + 1); k++) {
            System.arraycopy(input, k, test2, 0, secondMarker.length);
            if (Arrays.equals(test2, secondMarker)) {
                index2 = k;
                break;
            }
        }

        // index2 points to the second marker or -1 if it tests false.
        if (index < 0 || index2 < 0) {
            output = null;
        } else {
            output = new byte[(index2 - index) - firstMarker.length];
            System.arraycopy(input, index + firstMarker.length, output, 0, (index2 - index) - firstMarker.length);
        }

        return output;
    }

    /**
     * Extends baseTimeout by an amount chosen from input[0], which must exist.
     */
    static int getEndCheckedBlockTimeout(byte[] input, int baseTimeout) {
        int ret = baseTimeout;
        // The top two bits of input[0] pick the offset: 00 adds 20000, 01 adds 10000, 10 adds
        // 5000, and 11 adds nothing. For example, baseTimeout 9100 with input 0x40 gives 19100.
        switch ((input[0] & 0xFF) >> 6) {
            case 0x00:
                ret = baseTimeout + 20000;
                break;
            case 0x01:
                ret = baseTimeout + 10000;
                break;
            case 0x02:
                ret = baseTimeout + 5000;
                break;
            default:
                ret = baseTimeout;
                break;
        }
        return ret;
    }


    /**
     * Its constant names, through toString, are the keys of the map from parseModelInfoBytes.
     */
    enum SettingKey {
        MODEL_NAME,
        FW_VERSION
    }

    /**
     * Decodes the bytes as UTF-8 and splits them into model name and firmware version; both keys
     * are always present and default to empty strings.
     */
    static Map<String, String> parseModelInfoBytes(byte[] input) {
        Map<String, String> result = new HashMap<String, String>();
        result.put(SettingKey.MODEL_NAME.toString(), "");
        result.put(SettingKey.FW_VERSION.toString(), "");

        String modelInfo = "";
        try {
            modelInfo = new String(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            result.put(SettingKey.MODEL_NAME.toString(), "");
            result.put(SettingKey.FW_VERSION.toString(), "");
            return result;
        }

        // With "Ver" in the text, everything before it is the model and everything after the three
        // letters is the version; for example, "ABCVer1.0" gives "ABC" and "1.0".
        if (modelInfo.indexOf("Ver") != -1) {
            int verIndex = modelInfo.indexOf("Ver");
            result.put(SettingKey.MODEL_NAME.toString(), modelInfo.substring(0, verIndex));
            result.put(SettingKey.FW_VERSION.toString(), modelInfo.substring(verIndex + 3));
        } else if (modelInfo.startsWith("S7")) {
            result.put(SettingKey.MODEL_NAME.toString(), "SP700");

            if (modelInfo.startsWith("J", 2) || modelInfo.startsWith("T", 2) || modelInfo.startsWith("K", 2)) {
                result.put(SettingKey.FW_VERSION.toString(), modelInfo.substring(4));
            } else {
                result.put(SettingKey.FW_VERSION.toString(), modelInfo.substring(2));
            }
        } else {
            // Any other text becomes the model name unchanged, with an empty version.
            result.put(SettingKey.MODEL_NAME.toString(), modelInfo);
            result.put(SettingKey.FW_VERSION.toString(), "");
        }
        return result;
    }

    /**
     * Same "Ver" split as parseModelInfoBytes, but on a String and keyed by MODEL_NAME_KEY and
     * FIRMWARE_VERSION_KEY, without the "S7" special case.
     */
    static Map<String, String> parseModelInfo(String info) {
        Map<String, String> results = new HashMap<String, String>();
        if (info.indexOf("Ver") != -1) {
            final int index = info.indexOf("Ver");
            results.put(MODEL_NAME_KEY, info.substring(0, index));
            results.put(FIRMWARE_VERSION_KEY, info.substring(index + 3));
        } else {
            results.put(MODEL_NAME_KEY, info);
            results.put(FIRMWARE_VERSION_KEY, "");
        }
        return results;
    }

    /**
     * Maps bit 0 through bit 7 of switch1[0] to DIPSW11 through DIPSW18, and those of switch2[0]
     * to DIPSW21 through DIPSW28, so all sixteen keys are always present. For example, switch1[0]
     * = 0x05 sets DIPSW11 and DIPSW13 true.
     */
    static Map<String, Boolean> parseDipSwitches(byte[] switch1, byte[] switch2) {
        Map<String, Boolean> results = new Hashtable<>();

        boolean dipsw11 = (switch1[0] & 0x01) != 0;
        boolean dipsw12 = (switch1[0] & 0x02) != 0;
        boolean dipsw13 = (switch1[0] & 0x04) != 0;
        boolean dipsw14 = (switch1[0] & 0x08) != 0;
        boolean dipsw15 = (switch1[0] & 0x10) != 0;
        boolean dipsw16 = (switch1[0] & 0x20) != 0;
        boolean dipsw17 = (switch1[0] & 0x40) != 0;
        boolean dipsw18 = (switch1[0] & 0x80) != 0;
        boolean dipsw21 = (switch2[0] & 0x01) != 0;
        boolean dipsw22 = (switch2[0] & 0x02) != 0;
        boolean dipsw23 = (switch2[0] & 0x04) != 0;
        boolean dipsw24 = (switch2[0] & 0x08) != 0;
        boolean dipsw25 = (switch2[0] & 0x10) != 0;
        boolean dipsw26 = (switch2[0] & 0x20) != 0;
        boolean dipsw27 = (switch2[0] & 0x40) != 0;
        boolean dipsw28 = (switch2[0] & 0x80) != 0;

        results.put("DIPSW11", dipsw11);
        results.put("DIPSW12", dipsw12);
        results.put("DIPSW13", dipsw13);
        results.put("DIPSW14", dipsw14);
        results.put("DIPSW15", dipsw15);
        results.put("DIPSW16", dipsw16);
        results.put("DIPSW17", dipsw17);
        results.put("DIPSW18", dipsw18);

        results.put("DIPSW21", dipsw21);
        results.put("DIPSW22", dipsw22);
        results.put("DIPSW23", dipsw23);
        results.put("DIPSW24", dipsw24);
        results.put("DIPSW25", dipsw25);
        results.put("DIPSW26", dipsw26);
        results.put("DIPSW27", dipsw27);
        results.put("DIPSW28", dipsw28);

        return results;
    }

    public static final String SETTING_UTILITY_TAG = "StarSettingUtility";

    /**
     * Reads the value of options starting with "l" in a semicolon-separated list; a later such
     * option overrides an earlier one, and -1 means there was none or it was invalid. For example,
     * "a;l5000;b" gives 5000, "l" gives defaultValue, "l400000" gives defaultValue, and "lx" gives
     * -1.
     */
    static int parseLineTimeout(String lineSettings, int defaultValue) {
        int result = -1;

        for (String option : lineSettings.split(";")) {
            if (option.startsWith("l")) {
                String value = option.substring(1);
                if (value.isEmpty()) {
                    result = defaultValue;
                } else if (value.matches("^[0-9]+$")) {
                    try {
                        result = Integer.parseInt(value);
                        // Out-of-range values fall back to the default
                        if (result < 0 || result > 300000) {
                            result = defaultValue;
                        }
                    } catch (NumberFormatException e) {
                        result = -1;
                    }
                } else {
                    result = -1;
                }
            }
        }
        return result;
    }

    /**
     * Checks a fixed seven-byte prefix; count is the number of valid bytes, and fewer than 7
     * returns false even when the bytes seen so far match.
     */
    static boolean isGraphicsHeader50(byte[] array, int count) {
        if (count >= 7) {
            return array[0] == 0x1B && array[1] == 0x1D && array[2] == 0x29 &&
                    array[3] == 0x4C && array[4] == 0x03 && array[5] == 0x00 &&
                    array[6] == 0x32;
        } else {
            return false;
        }
    }

    /**
     * Same prefix as isGraphicsHeader50 except that the seventh byte is 0x33 instead of 0x32.
     */
    static boolean isGraphicsHeader51(byte[] array, int count) {
        if (count >= 7) {
            return array[0] == 0x1B && array[1] == 0x1D && array[2] == 0x29 &&
                    array[3] == 0x4C && array[4] == 0x03 && array[5] == 0x00 &&
                    array[6] == 0x33;
        } else {
            return false;
        }
    }

    /**
     * Checks a fixed four-byte prefix and returns false while fewer than 4 bytes are present.
     */
    static boolean isBarcodeHeader(byte[] array, int count) {
        if (count >= 4) {
            return array[0] == 0x1B && array[1] == 0x1D && array[2] == 0x42 && array[3] == 0x32;
        } else {
            return false;
        }
    }

    /**
     * The frame is a 9-byte header plus a little-endian 16-bit length in bytes 7 and 8; for
     * example, array[7] = 0x10 and array[8] = 0x01 give 9 + 16 + 256 = 281. It returns -1 until 9
     * bytes have arrived.
     */
    static int getGraphicsFrameLength(byte[] array, int count) {
        if (count >= 9) {
            return 9 + (array[7] & 0xff) + ((array[8] & 0xff) << 8);
        } else {
            return -1;
        }
    }

    static int getRasterFrameLength(byte[] array, int count) {
        if (count >= 11) {
            // Exactly 11 bytes count as a complete short frame of length 11, without reading any
            // length fields.
            if (count == 11) {
                return 11;
            } else {
                if (count >= 14) {
                    int blockCount = array[9] & 0xff;
                    int lineLength = (array[10] & 0xff) + ((array[11] & 0xff) << 8);
                    int lineCount = (array[12] & 0xff) + ((array[13] & 0xff) << 8);
                    // The line length is in dots, rounded up to whole bytes. Each block adds one
                    // extra byte, and the 14-byte header plus 2 more bytes are added on top. For
                    // example, lineLength 16 gives 2 bytes per line; lineCount 3 gives 6, plus 1
                    // is 7; blockCount 2 gives 14; 14 + 16 = 30.
                    return 14 + 2 + (((lineLength + 7) / 8) * lineCount + 1) * blockCount;
                } else {
                    // With 12 or 13 bytes the frame is neither the short form nor has a full
                    // 14-byte header yet, so -1 asks for more data.
                    return -1;
                }
            }
        } else {
            return -1;
        }
    }

    /**
     * The block is a 6-byte header plus a little-endian 16-bit length in bytes 4 and 5; for
     * example, 0x20 and 0x00 give 6 + 32 = 38. It returns -1 until 6 bytes have arrived.
     */
    static int getBlockLength(byte[] array, int count) {
        if (count >= 6) {
            return 6 + (array[4] & 0xff) + ((array[5] & 0xff) << 8);
        } else {
            return -1;
        }
    }
}
