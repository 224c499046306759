/*
 * Checked exception that carries a message and a package-visible int code field.
 */
package com.starmicronics.stario;

class NoReturnException extends Exception {
    private static final long serialVersionUID = 2L;
    int code;

    public NoReturnException(String message) {
        super(message);
    }
}
