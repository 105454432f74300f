package com.jalvivia.yards.data;

/**
 * Checked exception for data that cannot be read, converted or stored as expected.
 */
public class DataException extends Exception {

    public DataException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying exception as the cause, for logs and stack traces.
     */
    public DataException(String message, Throwable cause) {
        super(message, cause);
    }
}
