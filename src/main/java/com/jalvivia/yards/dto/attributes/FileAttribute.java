/*
 * Wraps a file URI string that toJsonString returns unchanged; the shared Nothing instance carries
 * null, so it yields null.
 */
package com.jalvivia.yards.dto.attributes;

public class FileAttribute {

    public static final FileAttribute Nothing = new Nothing();

    private final String uriString;

    public FileAttribute(String uriString) {
        this.uriString = uriString;
    }

    public String toJsonString() {
        return uriString;
    }

    private static class Nothing extends FileAttribute {

        public Nothing() {
            super(null);
        }
    }
}
