/*
 * Holds an address as display text plus a fias code, and converts it to and from a JSON string and
 * to a map with the keys "text" and "fias".
 */
package com.jalvivia.yards.dto.attributes;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressAttribute {

    private final String mText;
    private final String mFias;

    public AddressAttribute(String text, String fias) {
        mText = text;
        mFias = fias;
    }

    public AddressAttribute(String jsonString) throws JSONException {
        final JSONObject jsonObject = new JSONObject(jsonString);

        // has is checked first so a missing key yields null instead of the empty string optString
        // returns by default.
        if (jsonObject.has("text")) {
            mText = jsonObject.optString("text");
        } else {
            mText = null;
        }

        if (jsonObject.has("fias")) {
            mFias = jsonObject.optString("fias");
        } else {
            mFias = null;
        }
    }

    public String getFias() {
        return mFias;
    }

    public String getText() {
        return mText;
    }

    /**
     * Only the fias code decides validity, so an address with text but no code is invalid.
     */
    public boolean isValid() {
        return mFias != null;
    }

    public String toJsonString() {
        try {
            // A null field is left out, so parsing the result gives the field back as null.
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("text", mText);
            jsonObject.put("fias", mFias);
            return jsonObject.toString();
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike toJsonString, null fields stay in the map as keys with null values.
     */
    public Map<String, Object> toMap() {
        final Map<String, Object> map = new HashMap<>();
        map.put("text", mText);
        map.put("fias", mFias);
        return map;
    }
}
