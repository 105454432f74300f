/*
 * Wraps one web form field value, which toJsonString returns unchanged, including null.
 */
package com.jalvivia.yards.dto.attributes;

public class WebFormFieldAttribute {

    private final String value;

    public WebFormFieldAttribute(String value) {
        this.value = value;
    }

    public String toJsonString() {
        return value;
    }
}
