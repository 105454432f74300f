/*
 * Converts an object type received from the server into ContentValues, turning its attributes into
 * a JSON array string. Each Attribute picks its numeric type from form or usage, copies its fields
 * under fixed JSON keys, and expands any value list into value and text pairs. An attribute that
 * fails is logged and left out, and the rest of the type is still written.
 */
package com.jalvivia.yards.data;

import android.content.ContentValues;

import com.jalvivia.yards.FileLog;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiObjectType {
    Long id;
    private String ident;
    private String descr;
    byte[] imageData;
    String image;
    private String instruction;
    private List<Attribute> attributes;
    String icon_slug;
    String outline;
    String fill;
    String line_type;

    /**
     * category_id and position come from the caller, not from this object.
     */
    public void fillContentValues(ContentValues contentValues, long category_id, int position) {
        contentValues.put("id", id);
        contentValues.put("category_id", category_id);
        contentValues.put("descr", descr);
        if (instruction != null) contentValues.put("instruction", instruction);
        else contentValues.putNull("instruction");
        // The raw image bytes are written as a blob, and a missing image stores NULL.
        if (imageData != null) contentValues.put("image", imageData);
        else contentValues.putNull("image");
        contentValues.put("position", position);

        JSONArray jsonAttributes = new JSONArray();
        // Each attribute converts independently. One that throws, for example because of an
        // unknown usage name, is logged and skipped while the others are kept.
        for (Attribute attribute : attributes) {
            try {
                jsonAttributes.put(attribute.toJsonObject());
            } catch (Exception e) {
                e.printStackTrace();
                FileLog.w("Ignored attribute: <" + attribute.name + "> in <ApiObjectType> with id " + id);
            }
        }
        // Stored as text. Two good attributes give a string holding a two-element JSON array, and
        // an empty list gives [].
        contentValues.put("attributes", jsonAttributes.toString());

        // Each styling column gets an explicit NULL when its value is absent.
        if (icon_slug != null) contentValues.put("icon_slug", icon_slug);
        else contentValues.putNull("icon_slug");
        if (outline != null) contentValues.put("outline", outline);
        else contentValues.putNull("outline");
        if (fill != null) contentValues.put("fill", fill);
        else contentValues.putNull("fill");
        if (line_type != null) contentValues.put("line_type", line_type);
        else contentValues.putNull("line_type");
    }

    /**
     * Mirrors one entry of the attributes list in the server JSON.
     */
    private static class Attribute {
        private String _type;

        private Long sub_class;
        private String name;
        private String unit;
        private Integer length;
        @SerializedName("default")
        private String def;
        private Boolean mandatory;
        private Boolean user_input;
        private String form_html;
        private String help_text;

        private Usage usage;

        private String form;

        private String placeholder;
        private Boolean in_use;
        private Value values;

        JSONObject toJsonObject() throws DataException, JSONException {
            JSONObject json = new JSONObject();

            // A non-null form wins: the attribute becomes FormField and usage is not read, so
            // usage may be absent. Otherwise usage must be present, because its getType decides
            // the type, and any exception here ends in the attribute being skipped.
            if (form != null) {
                // Types are stored as enum ordinals, so reordering the AttributeType.Type
                // constants changes the meaning of rows already saved.
                json.put("type", AttributeType.Type.FormField.ordinal());
            } else {
                json.put("type", usage.getType().ordinal());
            }

            // name goes under the fieldName key, while help_text fills both the name key and the
            // help_text key.
            DataUtils.jsonPutString(json,"fieldName", name, true);
            DataUtils.jsonPutString(json,"name", help_text, true);
            DataUtils.jsonPutString(json,"default", def, false);
            DataUtils.jsonPutString(json,"unit", unit, false);

            DataUtils.jsonPutBoolean(json, "mandatory", mandatory, true);
            DataUtils.jsonPutBoolean(json, "user_input", user_input, true);
            DataUtils.jsonPutString(json, "form_html", form_html, false);
            DataUtils.jsonPutString(json, "help_text", help_text, false);

            // Each value item becomes an object with value taken from ident and text taken from
            // descr. Without values, the key is left out entirely.
            if (values != null) {
                JSONArray jsonValues = new JSONArray();
                for (Value.ValueItem value : values.items) jsonValues.put(value.toJsonObject());
                json.put("values", jsonValues);
            }

            return json;
        }

        private static class Usage {
            private String descr;
            private Long id;
            private String name;

            /**
             * Maps the usage name to a Type. For example, checkbox gives Bool, both text and
             * dropdown_list give Text, and radiobutton_list gives ValueList. A null or unlisted
             * name matches no branch and throws DataException.
             */
            AttributeType.Type getType() throws DataException {
                if ("checkbox".equals(name)) return AttributeType.Type.Bool;
                else if ("text".equals(name)) return AttributeType.Type.Text;
                else if ("dropdown_list".equals(name)) return AttributeType.Type.Text;
                else if ("radiobutton_list".equals(name)) return AttributeType.Type.ValueList;
                else if ("quantity".equals(name)) return AttributeType.Type.Quantity;
                else if ("unit_value".equals(name)) return AttributeType.Type.Decimal;
                else if ("date".equals(name)) return AttributeType.Type.Date;
                else if ("photo".equals(name)) return AttributeType.Type.Photo;
                else if ("point".equals(name)) return AttributeType.Type.Point;
                else if ("polygon".equals(name)) return AttributeType.Type.Polygon;
                else if ("polyline".equals(name)) return AttributeType.Type.Polyline;
                else if ("file".equals(name)) return AttributeType.Type.File;
                else if ("form".equals(name)) return AttributeType.Type.Form;
                else if ("address".equals(name)) return AttributeType.Type.Address;
                else throw new DataException("Incorrect <usage> field in <attributes>: " + name);
            }
        }

        /**
         * A wrapper around the items list of an attribute's values.
         */
        public static class Value {
            private Long id;
            private List<ValueItem> items;

            public static class ValueItem {
                private Long id;
                private String ident;
                private String descr;

                public JSONObject toJsonObject() throws JSONException, DataException {
                    JSONObject json = new JSONObject();

                    DataUtils.jsonPutString(json, "value", ident, true);
                    DataUtils.jsonPutString(json, "text", descr, true);

                    return json;
                }
            }
        }
    }
}
