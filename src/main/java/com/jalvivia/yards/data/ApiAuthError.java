/*
 * Holds an authentication error body as parsed by Gson: one message under error and a list under
 * non_field_errors. Either field stays null when its key is missing.
 */
package com.jalvivia.yards.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ApiAuthError {
    @SerializedName("error")
    private final String error;
    @SerializedName("non_field_errors")
    private final List<String> nonFieldErrors;

    public ApiAuthError(String error, List<String> nonFieldErrors) {
        this.error = error;
        this.nonFieldErrors = nonFieldErrors;
    }

    public String getError() {
        return error;
    }

    public List<String> getNonFieldErrors() { return nonFieldErrors; }

    /**
     * Formats both fields for logs, and a null field prints as null.
     */
    @Override
    public String toString() {
        return "ApiAuthError{" +
                "error='" + error + '\'' +
                ", nonFieldErrors=" + nonFieldErrors +
                '}';
    }
}
