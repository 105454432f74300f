/*
 * Generic response envelope pairing an integer code and a StandardError with a typed body; fields
 * are set only through the constructor and read through getters.
 */
package com.jalvivia.yards.dto.standard;

public class StandardResponse<T> {

    private int code;
    private StandardError error;
    private T body;

    @SuppressWarnings("unused")
    StandardResponse() { }

    public StandardResponse(int code, StandardError error, T body) {
        this.code = code;
        this.error = error;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    @SuppressWarnings("unused")
    public StandardError getError() {
        return error;
    }

    public T getBody() {
        return body;
    }
}
