/*
 * Describes one selectable status: an id, label text, drawing shape, color, alpha and sort order,
 * read from and written to an org.json object. The JSON constructor requires id and text and fills
 * defaults for the other four fields. toJSONObject writes all six back under the same keys. Shape
 * maps between its lowercase JSON strings and enum constants.
 */
package com.jalvivia.yards.dto.attributes;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusItem {

    private final Long mId;
    private final String mText;
    private final Shape mShape;
    private final String mColor;
    private final Double mAlpha;
    private final int mOrder;

    /**
     * getLong and getString throw JSONException when "id" or "text" is missing; the rest default
     * to COARSE, "#89b5d4", 1.0 and 0.
     */
    public StatusItem(JSONObject jsonObject) throws JSONException {
        mId = jsonObject.getLong("id");
        mText = jsonObject.getString("text");
        mShape = jsonObject.has("shape") ?
                Shape.forValue(jsonObject.getString("shape")) : Shape.COARSE;
        mColor = jsonObject.has("color") ?
                jsonObject.getString("color") : "#89b5d4";
        mAlpha = jsonObject.has("alpha") ? jsonObject.getDouble("alpha") : 1.0;
        mOrder = jsonObject.has("order") ? jsonObject.getInt("order") : 0;
    }

    public StatusItem(Long mId, String mText, Shape mShape, String mColor, Double mAlpha, int mOrder) {
        this.mId = mId;
        this.mText = mText;
        this.mShape = mShape;
        this.mColor = mColor;
        this.mAlpha = mAlpha;
        this.mOrder = mOrder;
    }

    public Long getId() {
        return mId;
    }

    public String getText() {
        return mText;
    }

    public Shape getShape() {
        return mShape;
    }

    public String getColor() {
        return mColor;
    }

    public Double getAlpha() {
        return mAlpha;
    }

    public int getOrder() {
        return mOrder;
    }

    /**
     * A null id, text, color or alpha is left out of the object, so reading it back throws for id
     * or text and restores defaults for the others.
     */
    public JSONObject toJSONObject() throws JSONException {
        final JSONObject jsonObject = new JSONObject();

        jsonObject.put("id", mId);
        jsonObject.put("text", mText);
        // Stores the lowercase value, so the written shape matches the value that forValue
        // expects on reading.
        jsonObject.put("shape", mShape == null ? null : mShape.value);
        jsonObject.put("color", mColor);
        jsonObject.put("alpha", mAlpha);
        jsonObject.put("order", mOrder);

        return jsonObject;
    }

    @Override
    public String toString() {
        return "StatusItemT{"
                + "mId=" + mId
                + ", mText='" + mText + '\''
                + ", mShape=" + mShape
                + ", mColor='" + mColor + '\''
                + ", mAlpha=" + mAlpha
                + ", mOrder=" + mOrder
                + '}';
    }

    public enum Shape {

        DOTTED("dotted"), COARSE("coarse");

        private static final Map<String, Shape> enumMap = new HashMap<>();

        private final String value;

        static {
            // Enum constants are built before this static block runs, so values() is complete
            // here.
            for(Shape shape : Shape.values()) {
                enumMap.put(shape.value, shape);
            }
        }

        /**
         * Matching is exact and case-sensitive: "dotted" gives DOTTED, while "DOTTED" or null
         * gives COARSE.
         */
        public static Shape forValue(String value) {
            if (enumMap.containsKey(value)) {
                return enumMap.get(value);
            }
            return COARSE;
        }

        Shape(String value) {
            this.value = value;
        }
    }
}
