/*
 * Carries a non-2xx HTTP status code with the server's message as a checked exception, so callers
 * can branch on the code.
 */
package com.talratia.services;

/**
 * A check-in server answer outside 2xx: its status code and the server's message, which callers
 * show to the user as it is.
 */
public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
