/*
 * Holds the image URLs attached to one object's fields, along with the object's id and type. The
 * array constructor turns a JSON array of objects with "field_name" and "image_url" keys into
 * FieldImageUrl entries. toJsonArray writes the entries back in the same shape and order, so the
 * two round-trip. The list constructor and empty() skip JSON altogether.
 */
package com.jalvivia.yards.dbo.images;

import com.jalvivia.yards.data.DataExchange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObjectImageDBO {

    /**
     * One field-to-URL pair; the private JSON constructor is reached only through the outer array
     * constructor.
     */
    public static class FieldImageUrl {

        private static final String KEY_FIELD_NAME = "field_name";
        private static final String KEY_IMAGE_URL = "image_url";

        private final String fieldName;
        private final String imageUrl;

        /**
         * getString throws JSONException when either key is absent, which aborts the whole outer
         * construction.
         */
        private FieldImageUrl(JSONObject json) throws JSONException {
            this.fieldName = json.getString(KEY_FIELD_NAME);
            this.imageUrl = json.getString(KEY_IMAGE_URL);
        }

        public FieldImageUrl(String fieldName, String imageUrl) {
            this.fieldName = fieldName;
            this.imageUrl = imageUrl;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put(KEY_FIELD_NAME, fieldName)
                    .put(KEY_IMAGE_URL, imageUrl)
                    ;
        }
    }

    /**
     * Shared instance whose id and type are null and whose list is empty, so toJsonArray gives an
     * empty array.
     */
    private static ObjectImageDBO EMPTY = new ObjectImageDBO(null, null, Collections.<FieldImageUrl>emptyList());

    public static ObjectImageDBO empty() {
        return EMPTY;
    }

    private final String objectId;
    private final DataExchange.ObjectType type;
    private final List<FieldImageUrl> data;

    /**
     * Entries keep the array's order; a bad element at any index stops construction with the
     * JSONException from that element.
     */
    public ObjectImageDBO(String objectId, DataExchange.ObjectType type, JSONArray data) throws JSONException {
        this.objectId = objectId;
        this.type = type;

        this.data = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            this.data.add(new FieldImageUrl(data.getJSONObject(i)));
        }
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes to it show in getData and
     * toJsonArray.
     */
    public ObjectImageDBO(String objectId, DataExchange.ObjectType type, List<FieldImageUrl> data) {
        this.objectId = objectId;
        this.type = type;
        this.data = data;
    }

    public JSONArray toJsonArray() throws JSONException {
        JSONArray jsonArray = new JSONArray();

        for (FieldImageUrl item : data) {
            jsonArray.put(item.toJson());
        }

        return jsonArray;
    }

    public String getObjectId() {
        return objectId;
    }

    public DataExchange.ObjectType getType() {
        return type;
    }

    public List<FieldImageUrl> getData() {
        return data;
    }
}
