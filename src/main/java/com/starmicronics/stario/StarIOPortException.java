/*
 * Checked exception for port failures. It carries a message plus an integer error code, which
 * defaults to -1 when the one-argument constructor is used.
 */
package com.starmicronics.stario;

public class StarIOPortException extends Exception {
    private static final long serialVersionUID = 1L;
    private int errorCode;

    public StarIOPortException(String message, int portErrorCode) {
        super(message);
        this.errorCode = portErrorCode;
    }

    public StarIOPortException(String message) {
        this(message, -1);
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
