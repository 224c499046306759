/*
 * Carries one status reading as public fields that the ports and PrinterUtils' parse methods fill;
 * flags stay false and counters 0 until set.
 */
package com.starmicronics.stario;

/**
 * A printer's status as the ports parse it; raw holds the status bytes that were read, up to the
 * longest status PrinterUtils.toBitCode describes.
 */
public class StarPrinterStatus implements Cloneable {
    public boolean coverOpen;
    public boolean offline;
    public boolean compulsionSwitch;
    public boolean overTemp;
    public boolean unrecoverableError;
    public boolean cutterError;
    public boolean mechError;
    public boolean headThermistorError;
    public boolean receiveBufferOverflow;
    public boolean pageModeCmdError;
    public boolean paperDetectionError;
    public boolean blackMarkError;
    public boolean jamError;
    public boolean presenterPaperJamError;
    public boolean headUpError;
    public boolean voltageError;
    public boolean receiptBlackMarkDetection;
    public boolean receiptPaperEmpty;
    public boolean receiptPaperNearEmptyInner;
    public boolean receiptPaperNearEmptyOuter;
    public boolean paperPresent;
    public boolean presenterPaperPresent;
    public boolean peelerPaperPresent;
    public boolean stackerFull;
    public boolean slipTOF;
    public boolean slipCOF;
    public boolean slipBOF;
    public boolean slipPaperPresent;
    public boolean validationPaperPresent;
    public boolean etbAvailable;
    /**
     * Compared against 1 and 2 by BluetoothPort's checked block.
     */
    public int etbCounter;
    public int presenterState;
    public int connectedInterface;
    /**
     * Fixed at 15 bytes; rawLength counts how many leading bytes are valid, and BluetoothPort
     * copies exactly that many.
     */
    public byte[] raw = new byte[15];
    public int rawLength;

    @Override
    public Object clone() {
        try {
            StarPrinterStatus status = (StarPrinterStatus) super.clone();
            // Gives the copy its own raw array, so changing the bytes of one status leaves the
            // other alone; the remaining fields are primitives that super.clone already copies.
            status.raw = raw.clone();
            return status;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
