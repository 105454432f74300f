/*
 * Gson-mapped holder for one token string under the JSON key "token"; @Expose keeps it serialized
 * when Gson skips unannotated fields.
 */
package com.jalvivia.yards.dto.firebase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FirebaseToken {

    @Expose
    @SerializedName("token")
    private final String token;

    public FirebaseToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
