/*
 * Wraps an HTML string returned unchanged by toJsonString; the shared Nothing instance holds a
 * small "Not found" page, so callers get markup rather than null.
 */
package com.jalvivia.yards.dto.attributes;

public class WebFormAttribute {

    public static final WebFormAttribute Nothing = new Nothing();

    private final String htmlContent;

    public WebFormAttribute(String htmlContent) {
        this.htmlContent = htmlContent;
    }

    public String toJsonString() {
        return htmlContent;
    }

    private static class Nothing extends WebFormAttribute {

        public Nothing() {
            super("<html><body><h3>Not found</h3></body></html>");
        }
    }
}
