/*
 * An immutable result made through the nested Builder. The builder's setters chain, and build
 * copies their current values, so any field left unset comes out as 0, null or false. For example,
 * new Builder().setSuccessful(true).build() has code 0.
 */
package com.jalvivia.yards.dto.operation;

/**
 * Outcome of one request to the server: the HTTP code (-1 when the server could not be reached),
 * a message and whether it succeeded.
 */
public class NetworkOperationResult {

    private final int code;
    private final String message;
    private final boolean successful;

    private NetworkOperationResult(int code, String message, boolean successful) {
        this.code = code;
        this.message = message;
        this.successful = successful;
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccessful() {
        return successful;
    }

    /**
     * The builder can be reused: each build call makes a new result from the values set so far.
     */
    public static class Builder {
        private int code;
        private String message;
        private boolean successful;

        public Builder setCode(int code) {
            this.code = code;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setSuccessful(boolean successful) {
            this.successful = successful;
            return this;
        }

        /**
         * Only the code and the success flag have getters; the message is stored but not read
         * here.
         */
        public NetworkOperationResult build() {
            return new NetworkOperationResult(code, message, successful);
        }
    }
}
