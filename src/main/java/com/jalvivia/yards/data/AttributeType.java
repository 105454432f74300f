/*
 * Defines attribute types: field definitions parsed from JSON, each describing one value field,
 * with typed subclasses in Attribute. createAttribute reads the numeric "type" key and builds the
 * matching subclass. The constructor shared by all subclasses reads the common keys and the
 * optional value and status lists. toJSONObject writes the same keys back, so its output can be
 * passed to createAttribute again. Subclasses supply the typed default, reading and writing the
 * value on yard objects, and conversion to and from server attribute maps; the createTest helpers
 * build definitions from plain arguments through the same JSON path.
 */
package com.jalvivia.yards.data;

import android.support.annotation.NonNull;
import android.support.v4.util.Pair;

import com.jalvivia.yards.dto.attributes.StatusItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * T is the value type that getDefault and getValue return and that setValue accepts.
 */
public abstract class AttributeType<T> {

    final String mFieldName;
    final String mTitle;
    final String mDefaultString;
    final String mUnit;
    final boolean mMandatory;
    final boolean mUserInput;
    final String mHelpText;
    final List<ValueItem> mItems;
    final List<StatusItem> mStatusItems;

    /**
     * Sorts choices by ascending order; Collections.sort is stable, so items with equal order keep
     * their JSON order.
     */
    private static final Comparator<ValueItem> VALUE_ITEM_COMPARATOR = new Comparator<ValueItem>(){
        @Override
        public int compare(ValueItem o1, ValueItem o2) {
            return o1.getOrder() - o2.getOrder();
        }
    };

    /**
     * Same ascending-order rule as VALUE_ITEM_COMPARATOR, applied to status items.
     */
    private static final Comparator<StatusItem> STATUS_ITEM_COMPARATOR = new Comparator<StatusItem>(){
        @Override
        public int compare(StatusItem o1, StatusItem o2) {
            return o1.getOrder() - o2.getOrder();
        }
    };

    public String getHelpText() {
        return mHelpText;
    }

    public enum Type {
        Bool,
        Text,
        ValueList,
        Quantity,
        Decimal,
        Date,
        Photo,
        Point,
        Polygon,
        Polyline,
        File,
        Form,
        FormField,
        Address,
        Rightholder,
        Status,
    }

    @NonNull
    public static AttributeType createAttribute(JSONObject json) throws JSONException {
        // The stored number is an ordinal of Type, so reordering or inserting enum constants
        // changes how saved definitions are read; for example 2 maps to ValueList. A number
        // outside the enum's range throws ArrayIndexOutOfBoundsException instead of returning
        // null.
        final Type type = Type.values()[json.getInt("type")];
        switch (type) {
            case Bool: return new Attribute.Bool(json);
            case Text: return new Attribute.Text(json);
            case ValueList: return new Attribute.ValueList(json);
            case Quantity: return new Attribute.Quantity(json);
            case Decimal: return new Attribute.Decimal(json);
            case Date: return new Attribute.Date(json);
            case Photo: return new Attribute.Photo(json);
            case Point: return new Attribute.Point(json);
            case Polygon: return new Attribute.Polygon(json);
            case Polyline: return new Attribute.Polyline(json);
            case File: return new Attribute.FileT(json);
            case Form: return new Attribute.WebFormT(json);
            case FormField: return new Attribute.WebFormFieldT(json);
            case Address: return new Attribute.AddressFieldT(json);
            case Rightholder: return new Attribute.RightholderAttributeT(json);
            case Status: return new Attribute.StatusItemT(json);
        }
        // Every Type constant has a case above, so this return is reached only if a constant is
        // added without a case.
        return null;
    }

    /**
     * fieldName, name, mandatory and user_input are required and throw JSONException when missing;
     * default and unit become null when absent.
     */
    AttributeType(JSONObject json) throws JSONException {
        mFieldName = json.getString("fieldName");
        mTitle = json.getString("name");
        mDefaultString = json.optString("default", null);
        mUnit = json.optString("unit", null);
        mMandatory = json.getBoolean("mandatory");
        mUserInput = json.getBoolean("user_input");

        // An absent help_text becomes an empty string, so getHelpText never returns null.
        if (json.has("help_text")) mHelpText = json.getString("help_text");
        else mHelpText = "";

        // A present "values" array is sorted by order and wrapped read-only; an absent one leaves
        // mItems null, which getItems hides from callers.
        final JSONArray jsonValues = json.optJSONArray("values");
        if (jsonValues != null) {
            final List<ValueItem> values = new ArrayList<>();
            for (int valueIndex = 0; valueIndex < jsonValues.length(); ++valueIndex) {
                values.add(new ValueItem(jsonValues.getJSONObject(valueIndex)));
            }
            Collections.sort(values, VALUE_ITEM_COMPARATOR);
            mItems = Collections.unmodifiableList(values);
        } else mItems = null;

        // status_values follow the same rule as values: sorted and read-only when present, null
        // when absent.
        final JSONArray statusValues = json.optJSONArray("status_values");
        if (statusValues != null) {
            final List<StatusItem> values = new ArrayList<>();
            for (int valueIndex = 0; valueIndex < statusValues.length(); ++valueIndex) {
                values.add(new StatusItem(statusValues.getJSONObject(valueIndex)));
            }
            Collections.sort(values, STATUS_ITEM_COMPARATOR);
            mStatusItems = Collections.unmodifiableList(values);
        } else mStatusItems = null;
    }

    JSONObject toJSONObject() throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        // The subclass is mapped back to the same ordinal createAttribute switches on. A subclass
        // missing from this chain gets no "type" key, and such JSON cannot be read back.
        if (this instanceof Attribute.Bool) jsonObject.put("type", Type.Bool.ordinal());
        else if (this instanceof Attribute.Text) jsonObject.put("type", Type.Text.ordinal());
        else if (this instanceof Attribute.ValueList) jsonObject.put("type", Type.ValueList.ordinal());
        else if (this instanceof Attribute.Quantity) jsonObject.put("type", Type.Quantity.ordinal());
        else if (this instanceof Attribute.Decimal) jsonObject.put("type", Type.Decimal.ordinal());
        else if (this instanceof Attribute.Date) jsonObject.put("type", Type.Date.ordinal());
        else if (this instanceof Attribute.Photo) jsonObject.put("type", Type.Photo.ordinal());
        else if (this instanceof Attribute.Point) jsonObject.put("type", Type.Point.ordinal());
        else if (this instanceof Attribute.Polygon) jsonObject.put("type", Type.Polygon.ordinal());
        else if (this instanceof Attribute.Polyline) jsonObject.put("type", Type.Polyline.ordinal());
        else if (this instanceof Attribute.FileT) jsonObject.put("type", Type.File.ordinal());
        else if (this instanceof Attribute.WebFormT) jsonObject.put("type", Type.Form.ordinal());
        else if (this instanceof Attribute.WebFormFieldT) jsonObject.put("type", Type.FormField.ordinal());
        else if (this instanceof Attribute.AddressFieldT) jsonObject.put("type", Type.Address.ordinal());
        else if (this instanceof Attribute.RightholderAttributeT) jsonObject.put("type", Type.Rightholder.ordinal());
        else if (this instanceof Attribute.StatusItemT) jsonObject.put("type", Type.Status.ordinal());
        jsonObject.put("fieldName", mFieldName);
        jsonObject.put("name", mTitle);
        if (mDefaultString != null) jsonObject.put("default", mDefaultString);
        if (mUnit != null) jsonObject.put("unit", mUnit);
        jsonObject.put("mandatory", mMandatory);
        jsonObject.put("user_input", mUserInput);
        // help_text is written so that it survives a round trip.
        jsonObject.put("help_text", mHelpText);
        // Items are written in their sorted order and keep their order field, so parsing the
        // output again gives the same order.
        if (mItems != null) {
            final JSONArray jsonValues = new JSONArray();
            for (ValueItem valueItem : mItems) {
                jsonValues.put(valueItem.toJSONObject());
            }
            jsonObject.put("values", jsonValues);
        }
        if (mStatusItems != null) {
            final JSONArray statusValues = new JSONArray();
            for (StatusItem statusItem : mStatusItems) {
                statusValues.put(statusItem.toJSONObject());
            }
            jsonObject.put("status_values", statusValues);
        }
        return jsonObject;
    }

    public String getFieldName() {
        return mFieldName;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUnit() {
        return mUnit;
    }

    public boolean getMandatory() {
        return mMandatory;
    }

    boolean getUserInput() {
        return mUserInput;
    }

    /**
     * When no values were given, each call returns a new, empty, mutable list. When values were
     * given, the shared read-only list is returned, and adding to it throws.
     */
    public List<ValueItem> getItems() {
        return mItems != null ? mItems : new ArrayList<ValueItem>();
    }

    public List<StatusItem> getStatusItems() {
        return mStatusItems != null ? mStatusItems : new ArrayList<StatusItem>();
    }

    public abstract T getDefault();
    public abstract T getValue(ItemYard itemYard);
    public abstract T getValue(ItemYardObject itemYardObject);
    public abstract void setValue(MutableYard mutableYard, T value);
    public abstract void setValue(MutableYardObject mutableYardObject, T value);
    /**
     * Converts between the server's attribute representation and the String form of the value;
     * each subclass decides the keys and format.
     */
    public abstract String readServerValue(JSONObject attrs);
    public abstract void writeServerValue(Map<String,Object> attrs, String value);

    /**
     * One selectable choice: the stored value, the display text and its sort position.
     */
    public static class ValueItem {

        private final String mValue;
        private final String mText;
        private final int mOrder;

        public String getValue() {
            return mValue;
        }

        public String getText() {
            return mText;
        }

        public int getOrder() {
            return mOrder;
        }

        ValueItem(JSONObject jsonObject) throws JSONException {
            mValue = jsonObject.getString("value");
            mText = jsonObject.getString("text");
            // order is optional and defaults to 0, so choices without it sort ahead of positive
            // orders and keep their JSON order among themselves.
            mOrder = jsonObject.optInt("order");
        }

        JSONObject toJSONObject() throws JSONException {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("value", mValue);
            jsonObject.put("text", mText);
            jsonObject.put("order", mOrder);
            return jsonObject;
        }
    }

    /**
     * Builds a definition through createAttribute, so the test object is parsed exactly like real
     * data. With needValues it adds ten choices, value0 to value9, none with an order, so they
     * stay in that order. No help_text is written, so the result's help text is empty.
     */
    public static AttributeType createTestAttribute(Type type, String fieldName,
                                                    String title, String unit,
                                                    boolean mandatory, boolean userInput,
                                                    String defaultString, boolean needValues)
            throws JSONException {
        JSONArray items = null;
        if (needValues) {
            items = new JSONArray();
            for (int i = 0; i < 10; ++i) {
                final JSONObject o = new JSONObject();
                o.put("value", "value"+i);
                o.put("text", "Значение "+i);
                items.put(o);
            }
        }
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", type.ordinal());
        jsonObject.put("fieldName", fieldName);
        jsonObject.put("name", title);
        // In org.json, putting a null value removes the key, so a null defaultString or unit is
        // simply absent and parses back as null.
        jsonObject.put("default", defaultString);
        jsonObject.put("unit", unit);
        jsonObject.put("mandatory", mandatory);
        jsonObject.put("user_input", userInput);
        if (items != null) jsonObject.put("values", items);
        return createAttribute(jsonObject);
    }

    /**
     * Same as the other overload, but the caller supplies the values array, for example one built
     * by createTestValues; null means no values.
     */
    public static AttributeType createTestAttribute(Type type, String fieldName,
                                                    String title, String unit,
                                                    boolean mandatory, boolean userInput,
                                                    String defaultString, JSONArray values)
            throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", type.ordinal());
        jsonObject.put("fieldName", fieldName);
        jsonObject.put("name", title);
        jsonObject.put("default", defaultString);
        jsonObject.put("unit", unit);
        jsonObject.put("mandatory", mandatory);
        jsonObject.put("user_input", userInput);
        if (values != null) jsonObject.put("values", values);
        return createAttribute(jsonObject);
    }

    /**
     * Each pair becomes {value: first, text: second} at consecutive indexes. No order is written,
     * so the parsed items keep the list's order.
     */
    public static JSONArray createTestValues(List<Pair<String, String>> values) throws JSONException {
        final JSONArray items = new JSONArray();
        int pos = 0;
        for (Pair<String, String> value : values) {
            final JSONObject item = new JSONObject();
            item.put("value", value.first);
            item.put("text", value.second);
            items.put(pos++, item);
        }
        return items;
    }

    @Override
    public String toString() {
        // Omits help text and status items.
        return "AttributeType{" +
                "mFieldName='" + mFieldName + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mUnit='" + mUnit + '\'' +
                ", mMandatory=" + mMandatory +
                ", mUserInput=" + mUserInput +
                ", mItems=" + mItems +
                ", mDefaultString='" + mDefaultString + '\'' +
                '}';
    }
}
