/*
 * An unchangeable pair of code and message. Serializable lets it be put into an Intent or Bundle.
 */
package com.dralario.pwdcheck.model;

import java.io.Serializable;

/**
 * An error sent with the QR code broadcast: code 1 means the app version is too low, code 2 a
 * plain message.
 */
public class ErrorInfo implements Serializable {
    private int code;
    private String message;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
