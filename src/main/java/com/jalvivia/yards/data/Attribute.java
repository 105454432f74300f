/*
 * Each nested class binds one named field to a typed value and converts it between three forms:
 * the string kept on a yard object, the typed value callers use, and the server's field JSON or
 * request map. getValue reads the stored string through getFieldName() and parses it, falling back
 * to getDefault(), which parses the inherited mDefaultString. setValue turns a typed value back
 * into that string on a mutable yard object. readServerValue turns the server's entry into the
 * string form that getValue later parses, and writeServerValue turns a stored string into the
 * value placed in an outgoing map. Nearly every failure is caught and becomes a default, a null,
 * or a field left out of the map, so callers rarely see exceptions.
 */
package com.jalvivia.yards.data;

import android.annotation.SuppressLint;

import com.jalvivia.yards.dto.attributes.AddressAttribute;
import com.jalvivia.yards.dto.attributes.FileAttribute;
import com.jalvivia.yards.dto.attributes.StatusItem;
import com.jalvivia.yards.dto.attributes.WebFormAttribute;
import com.jalvivia.yards.dto.attributes.WebFormFieldAttribute;
import com.jalvivia.yards.dto.rightholder.RightholderDTO;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unchecked", "CanBeFinal"})
public class Attribute {

    // Plain string attribute: the stored string is the value itself, so no parsing step can fail
    // and both getValue overloads differ only in the yard type they read from.
    public static class Text extends AttributeType<String> {

        Text(final JSONObject jsonObject) throws JSONException {
            super(jsonObject);
        }

        @Override
        public String getValue(final ItemYardObject itemYardObject) {
            final String string = itemYardObject.getValue(getFieldName());

            // Only a missing value (null) falls back to the default; an empty stored string is
            // returned as is and is not replaced by mDefaultString.
            return string != null ? string : getDefault();
        }

        @Override
        public String getValue(final ItemYard itemYard) {
            final String string = itemYard.getValue(getFieldName());

            return string != null ? string : getDefault();
        }

        @Override
        public String getDefault() {
            // The raw default string, which may itself be null, so a Text value read from a yard
            // without the field can still be null.
            return mDefaultString;
        }

        @Override
        public void setValue(final MutableYardObject mutableYardObject, final String value) {
            // Null is passed through, so clearing the value makes later getValue calls return the
            // default again.
            mutableYardObject.setValue(getFieldName(), value);
        }

        @Override
        public void setValue(MutableYard mutableYard, String value) {
            mutableYard.setValue(getFieldName(), value);
        }

        @Override
        public String readServerValue(final JSONObject fieldsValuesJsonObject) {
            // getString throws JSONException when the key is absent, and the catch turns that into
            // null after logging it.
            try {
                return fieldsValuesJsonObject.getString(getFieldName());
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        public void writeServerValue(final Map<String, Object> fieldsValuesMap, final String value) {
            // The string is put unchanged, including null, so this kind always adds its key to the
            // map.
            fieldsValuesMap.put(getFieldName(), value);
        }

    }

    // Choice attribute: the stored string is the getValue() key of one entry in the inherited
    // mItems, and reads map that key back to the matching ValueItem object.
    public static class ValueList extends AttributeType<AttributeType.ValueItem> {

        ValueList(final JSONObject jsonObject) throws JSONException {
            super(jsonObject);
        }

        @Override
        public ValueItem getValue(final ItemYardObject itemYardObject) {
            try {
                final String string = itemYardObject.getValue(getFieldName());

                // Linear scan where the first equal key wins, so with duplicate keys the earlier
                // item is returned. Example: items with keys "a" and "b", stored "b" returns the
                // second item, while stored "c" or a missing value falls through to getDefault().
                for (final ValueItem item : mItems) {
                    // If an item's own key is null this call throws, the catch logs it, and the
                    // default is returned even if a later item would have matched.
                    if (item.getValue().equals(string)) {
                        return item;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return getDefault();
        }

        @Override
        public ValueItem getValue(final ItemYard itemYard) {
            try {
                final String string = itemYard.getValue(getFieldName());

                for (final ValueItem item : mItems) {
                    if (item.getValue().equals(string)) {
                        return item;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return getDefault();
        }

        @Override
        public ValueItem getDefault() {
            // The default is the item whose key equals mDefaultString; with no default string, or
            // one naming no item, the result is null.
            try {
                if (mDefaultString != null) {
                    for (final ValueItem item : mItems) {
                        if (item.getValue().equals(mDefaultString)) {
                            return item;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        public void setValue(final MutableYardObject mutableYardObject, final ValueItem value) {
            // Only the item's key is stored, so the value survives only as long as an item with
            // that key stays in mItems.
            mutableYardObject.setValue(getFieldName(), value != null ? value.getValue() : null);
        }

        @Override
        public void setValue(final MutableYard mutableYard, final ValueItem value) {
            mutableYard.setValue(getFieldName(), value != null ? value.getValue() : null);
        }

        @Override
        public String readServerValue(final JSONObject fieldsValuesJsonObject) {
            try {
                // The server string is accepted only when it names a known item; an unknown key or
                // an absent field yields null.
                final String string = fieldsValuesJsonObject.getString(getFieldName());

                for (final ValueItem item : mItems) {
                    if (item.getValue().equals(string)) {
                        return string;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        public void writeServerValue(final Map<String, Object> fieldsValuesMap, final String value) {
            // Only a value matching a known item is written, and the break stops after the first
            // match so the key is put once; an unknown or null value leaves the field out of the
            // map entirely.
            for (final ValueItem item : mItems) {
                if (item.getValue().equals(value)) {
                    fieldsValuesMap.put(getFieldName(), value);
                    break;
                }
            }
        }

    }

    // Same lookup scheme as ValueList but over the inherited mStatusItems, matching and storing
    // each item's getText() rather than a separate key.
    public static class StatusItemT extends AttributeType<StatusItem> {

        StatusItemT(final JSONObject jsonObject) throws JSONException {
            super(jsonObject);
        }

        @Override
        public StatusItem getValue(final ItemYardObject itemYardObject) {
            try {
                final String string = itemYardObject.getValue(getFieldName());

                for (final StatusItem item : mStatusItems) {
                    // A stored text that matches no status item, or a missing value, falls through
                    // to getDefault(), which is null when mDefaultString names no item.
                    if (item.getText().equals(string)) {
                        return item;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return getDefault();
        }

        @Override
        public StatusItem getValue(final ItemYard itemYard) {
            try {
                final String string = itemYard.getValue(getFieldName());

                for (final StatusItem item : mStatusItems) {
                    if (item.getText().equals(string)) {
                        return item;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return getDefault();
        }

        @Override
        public StatusItem getDefault() {
            try {
                if (mDefaultString != null) {
                    for (final StatusItem item : mStatusItems) {
                        if (item.getText().equals(mDefaultString)) {
                            return item;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        public void setValue(final MutableYardObject mutableYardObject, final StatusItem value) {
            // The item's text is what gets stored, so renaming a status item's text orphans
            // previously stored values.
            mutableYardObject.setValue(getFieldName(), value != null ? value.getText() : null);
        }

        @Override
        public void setValue(final MutableYard mutableYard, final StatusItem value) {
            mutableYard.setValue(getFieldName(), value != null ? value.getText() : null);
        }

        @Override
        public String readServerValue(final JSONObject fieldsValuesJsonObject) {
            String string;
            try {
                // An absent field throws and is caught; a present field whose text matches no
                // status item also ends in null.
                string = fieldsValuesJsonObject.getString(getFieldName());
                for (final StatusItem item : mStatusItems) {
                    if (item.getText().equals(string)) {
                        return string;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;

        }

        @Override
        public void writeServerValue(final Map<String, Object> fieldsValuesMap, final String value) {
            // Values whose text is not among the status items are silently not written, so the map
            // may lack this field.
            for (final StatusItem item : mStatusItems) {
                if (item.getText().equals(value)) {
                    fieldsValuesMap.put(getFieldName(), value);
                    break;
                }
            }
        }

    }

    // Integer attribute stored as its decimal string; getValue never returns null because both
    // parse failures and a missing default end in 0.
    public static class Quantity extends AttributeType<Integer> {

        Quantity(final JSONObject jsonObject) throws JSONException {
            super(jsonObject);
        }

        @Override
        public Integer getValue(final ItemYardObject itemYardObject) {
            try {
                final String string = itemYardObject.getValue(getFieldName());
                // parseInt throws for text such as "2.5" or "3000000000" (beyond int range); the
                // catch logs it and the default is used instead.
                if (string != null) {
                    return Integer.parseInt(string);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return getDefault();
        }

        @Override
        public Integer getValue(final ItemYard itemYard) {
            try {
                final String string = itemYard.getValue(getFieldName());
                if (string != null) {
                    return Integer.parseInt(string);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return getDefault();
        }

        @Override
        public Integer getDefault() {
            try {
                if (mDefaultString != null) {
                    // An unparsable default string is logged and replaced by 0, the same result as
                    // having no default at all.
                    return Integer.parseInt(mDefaultString);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return 0;
        }

        @Override
        public void setValue(final MutableYardObject mutableYardObject, final Integer value) {
            // String.valueOf on a null Integer stores the text "null", which parseInt later
            // rejects, so a cleared Quantity reads back as its default.
            mutableYardObject.setValue(getFieldName(), String.valueOf(value));
        }

        @Override
        public void setValue(final MutableYard mutableYard, final Integer value) {
            mutableYard.setValue(getFieldName(), String.valueOf(value));
        }

        @Override
        public String readServerValue(final JSONObject fieldsValuesJsonObject) {
            try {
                // Parsing and re-printing normalises the server text, for example "007" or "+7"
                // becomes "7", while "7.0" or a missing field yields null.
                return String.valueOf(Integer.parseInt(fieldsValuesJsonObject.getString(getFieldName())));
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        public void writeServerValue(final Map<String, Object> fieldsValuesMap, final String value) {
            try {
                // The map receives an Integer, not a string; a stored value that does not parse
                // leaves the field out after logging.
                fieldsValuesMap.put(getFieldName(), Integer.parseInt(value));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

    }

    // Floating-point attribute stored as the text of a double; like Quantity, getValue never
    // returns null because the last fallback is 0.0.
    public static class Decimal extends AttributeType<Double> {

        Decimal(final JSONObject jsonObject) throws JSONException {
            super(jsonObject);
        }

        @Override
        public Double getValue(final ItemYardObject itemYardObject) {
            try {
                final String string = itemYardObject.getValue(getFieldName());

                if (string != null) {
                    // Double.parseDouble accepts forms such as "1e3" and "NaN"; anything it
                    // rejects is logged and replaced by the default.
                    return Double.parseDouble(string);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return getDefault();
        }

        @Override
        public Double getValue(final ItemYard itemYard) {
            try {
                final String string = itemYard.getValue(getFieldName());

                if (string != null) {
                    return Double.parseDouble(string);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return getDefault();
        }

        @Override
        public Double getDefault() {
            try {
                if (mDefaultString != null) {
                    return Double.parseDouble(mDefaultString);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return 0.0;
        }

        @Override
        public void setValue(final MutableYardObject mutableYardObject, final Double value) {
            // A null Double is stored as "null", which fails to parse on read, so the attribute
            // then reads back as its default.
            mutableYardObject.setValue(getFieldName(), String.valueOf(value));
        }

        @Override
        public void setValue(final MutableYard mutableYard, final Double value) {
            mutableYard.setValue(getFieldName(), String.valueOf(value));
        }

        @Override
        public String readServerValue(final JSONObject fieldsValuesJsonObject) {
            try {
                // Round-tripping through parseDouble normalises the text, for example "2" becomes
                // "2.0"; an absent or non-numeric field yields null.
                return String.valueOf(Double.parseDouble(fieldsValuesJsonObject.getString(getFieldName())));
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        public void writeServerValue(final Map<String, Object> fieldsValuesMap, final String value) {
            try {
                // A Double object is put into the map; unparsable stored text is logged and the
                // field omitted.
                fieldsValuesMap.put(getFieldName(), Double.parseDouble(value));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

    }

    // Date attribute stored as a long in decimal text; unlike Quantity its final fallback is null,
    // so getValue can return null when neither the value nor the default parses.
    public static class Date extends AttributeType<Long> {

        Date(final JSONObject jsonObject) throws JSONException {
            super(jsonObject);
        }

        @Override
        public Long getValue(final ItemYardObject itemYardObject) {
            try {
                final String string = itemYardObject.getValue(getFieldName());

                if (string != null) {
                    // Parse errors are ignored without logging here, and control continues to
                    // getDefault().
                    return Long.parseLong(string);
                }
            } catch (Exception ignored) {
            }
            return getDefault();
        }

        @Override
        public Long getValue(final ItemYard itemYard) {
            try {
                final String string = itemYard.getValue(getFieldName());

                if (string != null) {
                    return Long.parseLong(string);
                }
            } catch (Exception ignored) {
            }
            return getDefault();
        }

        @Override
        public Long getDefault() {
            try {
                if (mDefaultString != null) {
                    return Long.parseLong(mDefaultString);
                }
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        public void setValue(final MutableYardObject mutableYardObject, final Long value) {
            mutableYardObject.setValue(getFieldName(), String.valueOf(value));
        }

        @Override
        public void setValue(final MutableYard mutableYard, final Long value) {
            mutableYard.setValue(getFieldName(), String.valueOf(value));
        }

        @Override
        public String readServerValue(final JSONObject fieldsValuesJsonObject) {
            String string;
            try {
                string = fieldsValuesJsonObject.getString(getFieldName());
                // The server's date string is converted by DataUtils.fromServerDate and printed
                // with String.valueOf, and getValue later reads that text with parseLong, so the
                // conversion's result must print as a plain integer to be readable again.
                return String.valueOf(DataUtils.fromServerDate(string));
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        public void writeServerValue(final Map<String, Object> fieldsValuesMap, final String value) {
            try {
                // The stored long text is parsed first and then converted by
                // DataUtils.toServerDate for the map; if parsing fails the field is left out.
                fieldsValuesMap.put(getFieldName(), DataUtils.toServerDate(Long.parseLong(value)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    // Boolean attribute stored as "true" or "false" text, with false as the fallback when no
    // default string is present.
    public static class Bool extends AttributeType<Boolean> {

        Bool(final JSONObject jsonObject) throws JSONException {
            super(jsonObject);
        }

        @Override
        public Boolean getValue(final ItemYardObject itemYardObject) {
            try {
                final String string = itemYardObject.getValue(getFieldName());

                if (string != null) {
                    // Boolean.parseBoolean never throws: it returns true only for "true" in any
                    // letter case, so stored text such as "yes" reads as false instead of falling
                    // back to the default.
                    return Boolean.parseBoolean(string);
                }
            } catch (Exception ignored) {
            }
            return getDefault();
        }

        @Override
        public Boolean getValue(final ItemYard itemYard) {
            try {
                final String string = itemYard.getValue(getFieldName());

                if (string != null) {
                    return Boolean.parseBoolean(string);
                }
            } catch (Exception ignored) {
            }
            return getDefault();
        }

        @Override
        public Boolean getDefault() {
            try {
                if (mDefaultString != null) {
                    return Boolean.parseBoolean(mDefaultString);
                }
            } catch (Exception ignored) {
            }
            return false;
        }

        @Override
        public void setValue(final MutableYardObject mutableYardObject, final Boolean value) {
            // A null Boolean is stored as "null", which is not null, so getValue parses it to
            // false even when mDefaultString is "true".
            mutableYardObject.setValue(getFieldName(), String.valueOf(value));
        }

        @Override
        public void setValue(final MutableYard mutableYard, final Boolean value) {
            mutableYard.setValue(getFieldName(), String.valueOf(value));
        }

        @Override
        public String readServerValue(final JSONObject fieldsValuesJsonObject) {
            try {
                // Any present server string is reduced to "true" or "false"; only an absent field
                // yields null.
                return String.valueOf(Boolean.parseBoolean(fieldsValuesJsonObject.getString(getFieldName())));
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        public void writeServerValue(final Map<String, Object> fieldsValuesMap, final String value) {
            try {
                // A Boolean object is put into the map; since parseBoolean does not throw, any
                // stored text, including null, is written as true or false.
                fieldsValuesMap.put(getFieldName(), Boolean.parseBoolean(value));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

    }

    // Picture list attribute: the stored string is a JSON list handled by
    // ItemPicture.fromJsonString and toJsonString, and the final fallback is a new empty list, so
    // getValue never returns null.
    public static class Photo extends AttributeType<List<ItemPicture>> {

        Photo(final JSONObject jsonObject) throws JSONException {
            super(jsonObject);
        }

        @Override
        public List<ItemPicture> getValue(final ItemYardObject itemYardObject) {
            try {
                final String string = itemYardObject.getValue(getFieldName());

                if (string != null) {
                    // A parse failure is logged and the default is used, so a corrupt stored list
                    // reads as the default pictures or an empty list.
                    return ItemPicture.fromJsonString(string);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return getDefault();
        }

        @Override
        public List<ItemPicture> getValue(final ItemYard itemYard) {
            try {
                final String string = itemYard.getValue(getFieldName());

                if (string != null) {
                    return ItemPicture.fromJsonString(string);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return getDefault();
        }

        @Override
        public List<ItemPicture> getDefault() {
            try {
                if (mDefaultString != null) {
                    return ItemPicture.fromJsonString(mDefaultString);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // A fresh list is built on each call, so callers may modify the returned default
            // without affecting later calls.
            return new ArrayList<>();
        }

        @Override
        public void setValue(final MutableYardObject mutableYardObject, final List<ItemPicture> value) {
            // A null list stores null, which getValue then turns back into the default list.
            mutableYardObject.setValue(getFieldName(), value != null ? ItemPicture.toJsonString(value) : null);
        }

        @Override
        public void setValue(final MutableYard mutableYard, final List<ItemPicture> value) {
            mutableYard.setValue(getFieldName(), value != null ? ItemPicture.toJsonString(value) : null);
        }

        @Override
        public String readServerValue(final JSONObject fieldsValuesJsonObject) {
            try {
                // getJSONArray requires the field to be a JSON array; a missing or differently
                // typed field throws and yields null.
                final JSONArray jsonArray = fieldsValuesJsonObject.getJSONArray(getFieldName());

                final List<ApiPicture> apiPictures = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each server element becomes an ApiPicture; one malformed element aborts the
                    // whole read, returning null rather than a partial list.
                    apiPictures.add(new ApiPicture(jsonArray.getJSONObject(i)));
                }

                // The returned text is written by ApiPicture.toJsonString but read back by
                // getValue through ItemPicture.fromJsonString, so the two formats have to agree
                // for server pictures to load.
                return ApiPicture.toJsonString(apiPictures);
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        public void writeServerValue(final Map<String, Object> fieldsValuesMap, final String value) {

        }

        /**
         * Parses any given picture JSON text; only JSONException is caught here, and it yields an
         * empty list.
         */
        public List<ItemPicture> getPictures(final String jsonString) {
            try {
                return ItemPicture.fromJsonString(jsonString);
            } catch (JSONException ex) {
                ex.printStackTrace();
                return new ArrayList<>();
            }
        }

    }

    // Polygon attribute whose stored string is Geometry JSON; when Geometry.fromJson fails in any
    // way, the same text is handed to the Geometry constructor with the Polygon type as a second
    // accepted form.
    public static class Polygon extends AttributeType<Geometry> {

        Polygon(final JSONObject jsonObject) throws JSONException {
            super(jsonObject);
        }

        @Override
        public Geometry getValue(final ItemYardObject itemYardObject) {
            try {
                final String string = itemYardObject.getValue(getFieldName());

                if (string != null) {
                    try {
                        return Geometry.fromJson(string);
                    } catch (Throwable ignored) {
                        return new Geometry(Geometry.Type.Polygon, string);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return getDefault();
        }

        @Override
        public Geometry getValue(final ItemYard itemYard) {
            try {
                final String string = itemYard.getValue(getFieldName());

                if (string != null) {
                    try {
                        return Geometry.fromJson(string);
                    } catch (Throwable ignored) {
                        return new Geometry(Geometry.Type.Polygon, string);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return getDefault();
        }

        @Override
        public Geometry getDefault() {
            try {
                if (mDefaultString != null) {
                    try {
                        // The default string gets the same two-step parse as stored values, and
                        // any failure of both steps yields null.
                        return Geometry.fromJson(mDefaultString);
                    } catch (Throwable ignored) {
                        return new Geometry(Geometry.Type.Polygon, mDefaultString);
                    }
                }
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        public void setValue(final MutableYardObject mutableYardObject, final Geometry value) {
            // Values are always written in Geometry's JSON form, so once set the value is read
            // through fromJson rather than the constructor fallback.
            mutableYardObject.setValue(getFieldName(), value != null ? value.toJsonString() : null);
        }

        @Override
        public void setValue(final MutableYard mutableYard, final Geometry value) {
            mutableYard.setValue(getFieldName(), value != null ? value.toJsonString() : null);
        }

        @Override
        public String readServerValue(final JSONObject fieldsValuesJsonObject) {
            try {
                final JSONObject serverJsonObject = fieldsValuesJsonObject.getJSONObject(getFieldName());
                // Only a GeoJSON-style object with type "Polygon" is accepted; any other type, a
                // missing field or a malformed structure yields null.
                final String type = serverJsonObject.getString("type");

                if (!type.equals("Polygon")) {
                    return null;
                }

                // Only the first ring of coordinates is read, so any further rings of the polygon
                // are dropped.
                final JSONArray serverList = serverJsonObject.getJSONArray("coordinates").getJSONArray(0);

                // the last point of the ring repeats the first one, so it is skipped
                final List<LatLng> latLngList = new ArrayList<>();
                for (int i = 0; i < serverList.length() - 1; i++) {
                    // Server positions are [longitude, latitude] while LatLng takes latitude
                    // first, hence index 1 before index 0. Example: ring
                    // [[10,50],[11,50],[11,51],[10,50]] gives LatLng(50,10), (50,11), (51,11).
                    latLngList.add(new LatLng(serverList.getJSONArray(i).getDouble(1), serverList.getJSONArray(i).getDouble(0)));
                }

                return new Geometry(Geometry.Type.Polygon, latLngList).toJsonString();
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        public void writeServerValue(final Map<String, Object> fieldsValuesMap, final String value) {
            try {
                // The stored text is first read as Geometry JSON and converted to a map; if that
                // fails it is retried through the Polygon constructor, and if both fail the field
                // is left out of the map.
                fieldsValuesMap.put(getFieldName(), Geometry.fromJson(value).toMap());
            } catch (Exception ignored) {
                try {
                    ignored.printStackTrace();
                    fieldsValuesMap.put(getFieldName(), new Geometry(Geometry.Type.Polygon, value).toMap());
                } catch (Exception ignored1) {
                }

            }
        }

    }

    // Line attribute built like Polygon, but with the Line geometry type, and here only Exception,
    // not Throwable, triggers the constructor fallback.
    public static class Polyline extends AttributeType<Geometry> {

        Polyline(final JSONObject jsonObject) throws JSONException {
            super(jsonObject);
        }

        @Override
        public Geometry getValue(final ItemYardObject itemYardObject) {
            try {
                final String string = itemYardObject.getValue(getFieldName());

                if (string != null) {
                    try {
                        return Geometry.fromJson(string);
                    } catch (Exception ignored) {
                        return new Geometry(Geometry.Type.Line, string);
                    }
                }
            } catch (Exception ignored) {
            }
            return getDefault();
        }

        @Override
        public Geometry getValue(final ItemYard itemYard) {
            try {
                final String string = itemYard.getValue(getFieldName());

                if (string != null) {
                    try {
                        return Geometry.fromJson(string);
                    } catch (Exception ignored) {
                        return new Geometry(Geometry.Type.Line, string);
                    }
                }
            } catch (Exception ignored) {
            }
            return getDefault();
        }

        @Override
        public Geometry getDefault() {
            try {
                if (mDefaultString != null) {
                    // The default text goes straight to the constructor without trying
                    // Geometry.fromJson first, unlike Polygon's default; a constructor failure is
                    // logged and yields null.
                    return new Geometry(Geometry.Type.Line, mDefaultString);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        public void setValue(final MutableYardObject mutableYardObject, final Geometry value) {
            mutableYardObject.setValue(getFieldName(), value != null ? value.toJsonString() : null);
        }

        @Override
        public void setValue(final MutableYard mutableYard, final Geometry value) {
            mutableYard.setValue(getFieldName(), value != null ? value.toJsonString() : null);
        }

        @Override
        public String readServerValue(final JSONObject fieldsValuesJsonObject) {
            try {
                final JSONObject serverJsonObject = fieldsValuesJsonObject.getJSONObject(getFieldName());
                final String type = serverJsonObject.getString("type");

                // Only type "LineString" is accepted; other geometry types yield null.
                if (!type.equals("LineString")) {
                    return null;
                }

                // LineString coordinates are a flat array of positions and, unlike the polygon
                // ring, every point is kept. Example: [[10,50],[11,51]] gives LatLng(50,10) and
                // (51,11).
                final JSONArray serverList = serverJsonObject.getJSONArray("coordinates");

                final List<LatLng> latLngList = new ArrayList<>();
                for (int i = 0; i < serverList.length(); i++) {
                    latLngList.add(new LatLng(serverList.getJSONArray(i).getDouble(1), serverList.getJSONArray(i).getDouble(0)));
                }

                return new Geometry(Geometry.Type.Line, latLngList).toJsonString();
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        public void writeServerValue(final Map<String, Object> fieldsValuesMap, final String value) {
            try {
                // Same two-step conversion as Polygon, but with the Line type in the fallback;
                // both failures are logged and the field is omitted.
                fieldsValuesMap.put(getFieldName(), Geometry.fromJson(value).toMap());
            } catch (Exception ignored) {
                try {
                    ignored.printStackTrace();
                    fieldsValuesMap.put(getFieldName(), new Geometry(Geometry.Type.Line, value).toMap());
                } catch (Exception ignored1) {
                    ignored1.printStackTrace();
                }
            }
        }

    }

    // Point attribute holding a Points geometry, parsed with the same two-step scheme as the line
    // attribute.
    public static class Point extends AttributeType<Geometry> {

        Point(final JSONObject jsonObject) throws JSONException {
            super(jsonObject);
        }

        @Override
        public Geometry getValue(final ItemYardObject itemYardObject) {
            try {
                final String string = itemYardObject.getValue(getFieldName());

                if (string != null) {
                    try {
                        return Geometry.fromJson(string);
                    } catch (Exception ignored) {
                        return new Geometry(Geometry.Type.Points, string);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return getDefault();
        }

        @Override
        public Geometry getValue(final ItemYard itemYard) {
            try {
                final String string = itemYard.getValue(getFieldName());

                if (string != null) {
                    try {
                        return Geometry.fromJson(string);
                    } catch (Exception ignored) {
                        return new Geometry(Geometry.Type.Points, string);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return getDefault();
        }

        @Override
        public Geometry getDefault() {
            try {
                if (mDefaultString != null) {
                    // Like Polyline, the default text is given directly to the Geometry
                    // constructor; any failure yields null silently.
                    return new Geometry(Geometry.Type.Points, mDefaultString);
                }
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        public void setValue(final MutableYardObject mutableYardObject, final Geometry value) {
            mutableYardObject.setValue(getFieldName(), value != null ? value.toJsonString() : null);
        }

        @Override
        public void setValue(final MutableYard mutableYard, final Geometry value) {
            mutableYard.setValue(getFieldName(), value != null ? value.toJsonString() : null);
        }

        @Override
        public String readServerValue(final JSONObject fieldsValuesJsonObject) {
            try {
                final JSONObject serverJsonObject = fieldsValuesJsonObject.getJSONObject(getFieldName());
                final String type = serverJsonObject.getString("type");

                // A single "Point" has one [longitude, latitude] pair and becomes a one-element
                // Points geometry; "MultiPoint" has an array of pairs and keeps them all, for
                // example [[10,50],[11,51]] gives two LatLngs.
                if (type.equals("Point")) {

                    final JSONArray coordinates = serverJsonObject.getJSONArray("coordinates");
                    final List<LatLng> latLngList = new ArrayList<>();
                    latLngList.add(new LatLng(coordinates.getDouble(1), coordinates.getDouble(0)));
                    return new Geometry(Geometry.Type.Points, latLngList).toJsonString();
                } else if (type.equals("MultiPoint")) {
                    final JSONArray serverList = serverJsonObject.getJSONArray("coordinates");

                    final List<LatLng> latLngList = new ArrayList<>();
                    for (int i = 0; i < serverList.length(); i++) {
                        latLngList.add(new LatLng(serverList.getJSONArray(i).getDouble(1), serverList.getJSONArray(i).getDouble(0)));
                    }

                    return new Geometry(Geometry.Type.Points, latLngList).toJsonString();
                }
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        public void writeServerValue(final Map<String, Object> fieldsValuesMap, final String value) {
            try {
                // Converted like the other geometry kinds, with Points as the fallback type; a
                // value neither form accepts is left out of the map.
                fieldsValuesMap.put(getFieldName(), Geometry.fromJson(value).toMap());
            } catch (Exception ignored) {
                try {
                    ignored.printStackTrace();
                    fieldsValuesMap.put(getFieldName(), new Geometry(Geometry.Type.Points, value).toMap());
                } catch (Exception ignored1) {
                    ignored1.printStackTrace();
                }
            }
        }

    }

    // File attribute whose stored string is FileAttribute's JSON form; the default is always null,
    // so a missing or unreadable value reads as null.
    public static class FileT extends AttributeType<FileAttribute> {

        FileT(final JSONObject jsonObject) throws JSONException {
            super(jsonObject);
        }

        @Override
        public FileAttribute getValue(final ItemYardObject itemYardObject) {
            try {
                final String string = itemYardObject.getValue(getFieldName());
                if (string != null) {
                    return new FileAttribute(string);
                }
            } catch (Exception ex) {
                // On a construction failure null is returned directly; this matches getDefault(),
                // which is null for this kind as well.
                return null;
            }
            return getDefault();
        }

        @Override
        public FileAttribute getValue(final ItemYard itemYard) {
            try {
                final String string = itemYard.getValue(getFieldName());

                if (string != null) {
                    return new FileAttribute(string);
                }
            } catch (Exception ex) {
                return null;
            }
            return getDefault();
        }

        @Override
        public FileAttribute getDefault() {
            return null;
        }

        @Override
        public void setValue(final MutableYardObject mutableYardObject, final FileAttribute value) {
            mutableYardObject.setValue(getFieldName(), value != null ? value.toJsonString() : null);
        }

        @Override
        public void setValue(final MutableYard mutableYard, final FileAttribute value) {
            mutableYard.setValue(getFieldName(), value != null ? value.toJsonString() : null);
        }

        @Override
        public String readServerValue(final JSONObject fieldsValuesJsonObject) {
            try {
                // The server field must be an object; its "file" entry is wrapped in a
                // FileAttribute and re-serialised into the stored form, and a missing object or
                // key yields null.
                final JSONObject serverJsonObject = fieldsValuesJsonObject.getJSONObject(getFieldName());
                final String uri = serverJsonObject.getString("file");
                if (uri == null) {
                    return null;
                }
                return new FileAttribute(uri).toJsonString();
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        public void writeServerValue(final Map<String, Object> fieldsValuesMap, final String value) {
            try {
                // The stored JSON text is put unchanged as a string, not converted into a map as
                // AddressFieldT does.
                fieldsValuesMap.put(getFieldName(), value);
            } catch (Exception ignored) {
            }
        }

    }

    // Web form attribute stored as WebFormAttribute's JSON form, with null as the only default.
    public static class WebFormT extends AttributeType<WebFormAttribute> {

        WebFormT(final JSONObject jsonObject) throws JSONException {
            super(jsonObject);
        }

        @Override
        public WebFormAttribute getValue(final ItemYardObject itemYardObject) {
            try {
                final String string = itemYardObject.getValue(getFieldName());
                if (string != null) {
                    return new WebFormAttribute(string);
                }
            } catch (Exception ex) {
                return null;
            }
            return getDefault();
        }

        @Override
        public WebFormAttribute getValue(final ItemYard itemYard) {
            try {
                final String string = itemYard.getValue(getFieldName());

                if (string != null) {
                    return new WebFormAttribute(string);
                }
            } catch (Exception ex) {
                return null;
            }
            return getDefault();
        }

        @Override
        public WebFormAttribute getDefault() {
            return null;
        }

        @Override
        public void setValue(final MutableYardObject mutableYardObject, final WebFormAttribute value) {
            mutableYardObject.setValue(getFieldName(), value != null ? value.toJsonString() : null);
        }

        @Override
        public void setValue(final MutableYard mutableYard, final WebFormAttribute value) {
            mutableYard.setValue(getFieldName(), value != null ? value.toJsonString() : null);
        }

        @Override
        public String readServerValue(final JSONObject fieldsValuesJsonObject) {
            try {
                final JSONObject serverJsonObject = fieldsValuesJsonObject.getJSONObject(getFieldName());
                // The server object's "form_html" entry is what gets wrapped; an absent field or
                // key ends in null.
                final String html_form = serverJsonObject.getString("form_html");
                if (html_form == null) {
                    return null;
                }
                return new WebFormAttribute(html_form).toJsonString();
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        public void writeServerValue(final Map<String, Object> fieldsValuesMap, final String value) {
            try {
                // The stored text is forwarded unchanged as the map value.
                fieldsValuesMap.put(getFieldName(), value);
            } catch (Exception ignored) {
            }
        }

    }

    // Web form field attribute stored as WebFormFieldAttribute's JSON form, read and written the
    // same way as WebFormT.
    public static class WebFormFieldT extends AttributeType<WebFormFieldAttribute> {

        WebFormFieldT(final JSONObject jsonObject) throws JSONException {
            super(jsonObject);
        }

        @Override
        public WebFormFieldAttribute getValue(final ItemYardObject itemYardObject) {
            try {
                final String string = itemYardObject.getValue(getFieldName());
                if (string != null) {
                    return new WebFormFieldAttribute(string);
                }
            } catch (Exception ignored) {
                // A construction failure is ignored without logging and the read returns null.
                return null;
            }
            return getDefault();
        }

        @Override
        public WebFormFieldAttribute getValue(final ItemYard itemYard) {
            try {
                final String string = itemYard.getValue(getFieldName());

                if (string != null) {
                    return new WebFormFieldAttribute(string);
                }
            } catch (Exception ignored) {
                return null;
            }
            return getDefault();
        }

        @Override
        public WebFormFieldAttribute getDefault() {
            return null;
        }

        @Override
        public void setValue(final MutableYardObject mutableYardObject, final WebFormFieldAttribute value) {
            mutableYardObject.setValue(getFieldName(), value != null ? value.toJsonString() : null);
        }

        @Override
        public void setValue(final MutableYard mutableYard, final WebFormFieldAttribute value) {
            mutableYard.setValue(getFieldName(), value != null ? value.toJsonString() : null);
        }

        @Override
        public String readServerValue(final JSONObject fieldsValuesJsonObject) {
            try {
                final JSONObject serverJsonObject = fieldsValuesJsonObject.getJSONObject(getFieldName());
                // The server object's "form_html_field_value" entry is wrapped and re-serialised;
                // missing data yields null.
                final String form_html_field_value = serverJsonObject.getString("form_html_field_value");
                if (form_html_field_value == null) {
                    return null;
                }
                return new WebFormFieldAttribute(form_html_field_value).toJsonString();
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        public void writeServerValue(final Map<String, Object> fieldsValuesMap, final String value) {
            try {
                fieldsValuesMap.put(getFieldName(), value);
            } catch (Exception ignored) {
            }
        }

    }

    // Address attribute stored as AddressAttribute's JSON form; unlike the file and web form
    // kinds, writes convert the stored text into a map.
    public static class AddressFieldT extends AttributeType<AddressAttribute> {

        AddressFieldT(final JSONObject jsonObject) throws JSONException {
            super(jsonObject);
        }

        @Override
        public AddressAttribute getValue(final ItemYardObject itemYardObject) {
            try {
                final String string = itemYardObject.getValue(getFieldName());
                if (string != null) {
                    return new AddressAttribute(string);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            return getDefault();
        }

        @Override
        public AddressAttribute getValue(final ItemYard itemYard) {
            try {
                final String string = itemYard.getValue(getFieldName());

                if (string != null) {
                    return new AddressAttribute(string);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            return getDefault();
        }

        @Override
        public AddressAttribute getDefault() {
            return null;
        }

        @Override
        public void setValue(final MutableYardObject mutableYardObject, final AddressAttribute value) {
            mutableYardObject.setValue(getFieldName(), value != null ? value.toJsonString() : null);
        }

        @Override
        public void setValue(final MutableYard mutableYard, final AddressAttribute value) {
            mutableYard.setValue(getFieldName(), value != null ? value.toJsonString() : null);
        }

        @Override
        public String readServerValue(final JSONObject fieldsValuesJsonObject) {
            try {
                // The whole server object, as text, is passed to AddressAttribute and then
                // re-serialised, so the stored form is whatever AddressAttribute writes, not the
                // server's raw text.
                return new AddressAttribute(fieldsValuesJsonObject.getJSONObject(getFieldName()).toString()).toJsonString();
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        public void writeServerValue(final Map<String, Object> fieldsValuesMap, final String value) {
            try {
                // The stored text is rebuilt into an AddressAttribute and sent as its toMap()
                // result; any failure, Throwable included, is logged and leaves the field out.
                fieldsValuesMap.put(getFieldName(), new AddressAttribute(value).toMap());
            } catch (Throwable t) {
                t.printStackTrace();
            }

        }

    }

    // Attribute holding a map from integer keys to RightholderDTO entries, stored on the yard as
    // JSON text written and read by this instance's Gson.
    public static class RightholderAttributeT extends AttributeType<Map<Integer, RightholderDTO>> {
        /**
         * Built per attribute instance in the constructor with the RightholderDTO adapters from
         * that class, so every read and write here uses the same configuration.
         */
        private final Gson gson;
        /**
         * The TypeToken keeps the generic key and value types; without it Gson would not know to
         * turn JSON object keys back into Integer keys or entries into RightholderDTO objects.
         */
        private final java.lang.reflect.Type type = new TypeToken<Map<Integer, RightholderDTO>>() {
        }.getType();

        RightholderAttributeT(JSONObject json) throws JSONException {
            super(json);
            gson = new GsonBuilder()
                    .registerTypeAdapter(RightholderDTO.class, new RightholderDTO.Deserializer())
                    .registerTypeAdapter(RightholderDTO.class, new RightholderDTO.Serializer())
                    .create();
        }

        @Override
        public Map<Integer, RightholderDTO> getValue(ItemYardObject yard) {
            try {
                String jsonRightholders = yard.getValue(getFieldName());
                if (jsonRightholders != null) {
                    // Malformed JSON is logged and yields a new empty map; a missing value falls
                    // back to getDefault(), which is also empty.
                    return gson.fromJson(jsonRightholders, type);
                }
            } catch (Exception e) {
                e.printStackTrace();

                return new HashMap<>();
            }
            return getDefault();
        }

        @SuppressLint("LongLogTag")
        @Override
        public Map<Integer, RightholderDTO> getValue(ItemYard yard) {
            try {
                String jsonRightholders = yard.getValue(getFieldName());
                if (jsonRightholders != null) {
                    return gson.fromJson(jsonRightholders, type);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new HashMap<>();
            }
            return getDefault();
        }

        @Override
        public Map<Integer, RightholderDTO> getDefault() {
            // A new empty map each call, so callers may add entries without sharing state between
            // reads.
            return new HashMap<>();
        }

        @Override
        public void setValue(MutableYardObject yard, Map<Integer, RightholderDTO> value) {
            try {
                // The explicit type makes Gson write the map with its declared key and value
                // types; on failure the error is logged and the yard's stored value is left
                // unchanged.
                String jsonValue = gson.toJson(value, type);
                yard.setValue(getFieldName(), jsonValue);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        @Override
        public void setValue(MutableYard yard, Map<Integer, RightholderDTO> value) {
            try {
                String jsonValue = gson.toJson(value, type);
                yard.setValue(getFieldName(), jsonValue);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        @Override
        public String readServerValue(JSONObject fieldsValuesJsonObject) {
            try {
                // This field's object from the server is returned as its string form.
                return fieldsValuesJsonObject.getJSONObject(getFieldName()).toString();
            } catch (Throwable t) {
                t.printStackTrace();
                // Unlike the other kinds, a missing or non-object field yields "{}" rather than
                // null, which getValue would then read as an empty map.
                return new JSONObject().toString();
            }
        }

        @Override
        public void writeServerValue(Map<String, Object> fieldsValuesMap, String value) {
            try {
                // The stored JSON is parsed back into the typed map, then each Integer key becomes
                // its string form and each DTO its toQueryMap() result. Example: {3: dto} becomes
                // {"3": dto.toQueryMap()}. Any failure, including a null entry, drops the whole
                // field rather than a single entry.
                Map<Integer, RightholderDTO> argRightholders = gson.fromJson(value, type);
                Map<String, Object> rightholdersMap = new HashMap<>();
                for (Integer key : argRightholders.keySet()) {
                    RightholderDTO rightholderDTO = argRightholders.get(key);
                    rightholdersMap.put(String.valueOf(key), rightholderDTO.toQueryMap());
                }
                fieldsValuesMap.put(getFieldName(), rightholdersMap);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
