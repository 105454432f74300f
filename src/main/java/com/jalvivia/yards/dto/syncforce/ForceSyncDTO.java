/*
 * Holds a from/to range as strings and parses each end to Long only when its getter is read.
 */
package com.jalvivia.yards.dto.syncforce;

public class ForceSyncDTO {

    private String from;
    private String to;

    public ForceSyncDTO(String from, String to) {
        this.from = from;
        this.to = to;
    }

    /**
     * Throws NumberFormatException if from is null or not a decimal number.
     */
    public Long getSince() {
        return Long.valueOf(from);
    }

    public Long getUntil() {
        return Long.valueOf(to);
    }
}
