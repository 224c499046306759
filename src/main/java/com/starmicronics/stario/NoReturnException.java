package com.starmicronics.stario;

@SuppressWarnings("serial")
class NoReturnException extends Exception {
    private static final long VERSION_ID = 2L;
    int code;

    public NoReturnException(String paramString) {
        super(paramString);
    }
}
