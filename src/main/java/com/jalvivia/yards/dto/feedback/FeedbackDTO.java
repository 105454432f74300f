/*
 * Immutable holder of the sender's email, name and message text, written by Gson under the same
 * three keys. @Expose marks each field for a Gson that writes only exposed fields.
 */
package com.jalvivia.yards.dto.feedback;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of a feedback message sent to /api/feedback/.
 */
public class FeedbackDTO {

    @Expose
    @SerializedName("email")
    private final String email;

    @Expose
    @SerializedName("name")
    private final String name;

    @Expose
    @SerializedName("text")
    private final String text;

    public FeedbackDTO(String email, String name, String text) {
        this.email = email;
        this.name = name;
        this.text = text;
    }
}
