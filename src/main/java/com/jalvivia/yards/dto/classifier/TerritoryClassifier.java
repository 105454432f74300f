/*
 * Holds territory classifiers that Gson reads from JSON, each with a list of attributes ordered by
 * their order field, optional value and status lists, and a usage name that picks an attribute
 * type. The bundled default list is loaded once from a raw resource, each classifier's attributes
 * are sorted, and the classifiers are indexed into a static map keyed by fixed display names. The
 * nested Contract converts classifiers to and from database rows, storing the attribute list as
 * one JSON text column. It also turns classifiers into read-only Metadata by feeding the JSON from
 * Attribute.toJSONObject into AttributeType.createAttribute, skipping attributes whose usage name
 * is unknown.
 */
package com.jalvivia.yards.dto.classifier;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.jalvivia.yards.R;
import com.jalvivia.yards.data.AttributeType;
import com.jalvivia.yards.data.DataException;
import com.jalvivia.yards.data.DataUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are made either by Gson, through the private no-argument constructor and the
 * SerializedName keys, or by the public constructor when rows are read back by Contract.
 */
@SuppressWarnings("unchecked")
public class TerritoryClassifier {
    @SerializedName("id")
    private long id;
    @SerializedName("attributes")
    private List<Attribute> attributes;
    @SerializedName("ident")
    private String className;
    @SerializedName("descr")
    private String description;
    /**
     * Filled from the no_yardobjects key; Contract writes it to, and reads it from, the column
     * named contains_objects.
     */
    @SerializedName("no_yardobjects")
    private boolean objectstNotAllowed;
    /**
     * Filled from the no_houses key; no database column holds it, so classifiers rebuilt from a
     * cursor always carry false here.
     */
    @SerializedName("no_houses")
    private boolean housesNotAllowed;

    /**
     * Needed by Gson, which creates the object this way and then sets the fields by reflection.
     */
    private TerritoryClassifier() {
    }

    public TerritoryClassifier(
            long id,
            List<Attribute> attributes,
            String className,
            String description,
            boolean objectstNotAllowed,
            boolean housesNotAllowed
    ) {
        this.id = id;
        this.attributes = attributes;
        this.className = className;
        this.description = description;
        this.objectstNotAllowed = objectstNotAllowed;
        this.housesNotAllowed = housesNotAllowed;
    }

    public long getId() {
        return id;
    }

    /**
     * Returns the field itself, so callers see and can change the same list; for default
     * classifiers it is already sorted ascending by order.
     */
    public List<Attribute> getAttributes() {
        return attributes;
    }

    public String getClassName() {
        return className;
    }

    public String getDescription() {
        return description;
    }

    public boolean objectsNotAllowed() {
        return objectstNotAllowed;
    }

    public boolean housesNotAllowed() {
        return housesNotAllowed;
    }

    @Override
    public String toString() {
        return "TerritoryClassifier{" +
                "id=" + id +
                ", attributes=" + attributes +
                ", className='" + className + '\'' +
                ", description='" + description + '\'' +
                ", objectstNotAllowed=" + objectstNotAllowed +
                ", housesNotAllowed=" + housesNotAllowed +
                '}';
    }

    /**
     * Both are assigned during the same load and stay null until initClassListDefault has run
     * once.
     */
    private static List<TerritoryClassifier> CLASS_LIST_DEFAULT;
    private static Map<String, TerritoryClassifier> CLASS_MAP_DEFAULT;

    /**
     * Only the first call reads the resource; later calls keep the list and map already loaded.
     */
    public static void initClassListDefault(Context context) {
        if (CLASS_LIST_DEFAULT == null) {
            CLASS_LIST_DEFAULT = loadClassListDefault(context);
        }
    }

    /**
     * Starts as STATIC_CLASSES; being public, static and not final, any code can reassign it for
     * the whole process.
     */
    public static ServerVersion SERVER_VERSION = ServerVersion.STATIC_CLASSES;

    /**
     * Requires initClassListDefault to have run first: with a null list,
     * Collections.unmodifiableList throws NullPointerException. The returned view blocks adding or
     * removing classifiers, but the classifiers themselves stay mutable.
     */
    public static List<TerritoryClassifier> getClassListDefault() {
        return Collections.unmodifiableList(CLASS_LIST_DEFAULT);
    }

    /**
     * Has the same precondition as getClassListDefault; classifiers whose ident was not recognised
     * during loading are absent from this map.
     */
    public static Map<String, TerritoryClassifier> getClassMapDefault() {
        return Collections.unmodifiableMap(CLASS_MAP_DEFAULT);
    }

    /**
     * Loads the bundled default classifier list from raw resources.
     * @param context Context for resource get
     */
    private static List<TerritoryClassifier> loadClassListDefault(Context context) {
        InputStream is = context.getResources().openRawResource(R.raw.class_list);
        Reader reader = new InputStreamReader(is);
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // TerritoryClassifier objects rather than plain maps.
        List<TerritoryClassifier> items = gson
                .fromJson(reader, new TypeToken<List<TerritoryClassifier>>(){}.getType());
        // Every entry must carry an attributes array, because Collections.sort fails on a null
        // list. After sorting, an attribute with order 2 comes before one with order 5.
        for (TerritoryClassifier item : items) {
            Collections.sort(item.attributes, ATTR_COMPARATOR);
        }
        // The map is assigned here, before the list is returned and stored, so a caller that sees
        // CLASS_LIST_DEFAULT set also finds CLASS_MAP_DEFAULT set.
        loadClassMapDefault(items);
        return items;
    }

    private static void loadClassMapDefault(List<TerritoryClassifier> items) {
        // Built in a local map and published in one assignment at the end, replacing any earlier
        // map as a whole.
        Map<String, TerritoryClassifier> local = new HashMap<>();
        for (TerritoryClassifier item : items) {
            String className = item.getClassName();
            // Switching on a String throws NullPointerException when ident is null, so every
            // bundled entry needs one. Each of the seven known idents is stored under its fixed
            // display-name key; if two entries share an ident, the later one replaces the earlier.
            switch (className) {
                case "elektrohozyajstvo":
                    local.put("Электрохозяйство", item);
                    break;
                case "dvorovaya-territoriya":
                    local.put("Дворовая территория", item);
                    break;
                case "kontejnernye-ploshadki":
                    local.put("Контейнерные площадки", item);
                    break;
                case "obshestvennaya-territoriya":
                    local.put("Общественная территория", item);
                    break;
                case "proizvodstvennye-territorii":
                    local.put("Производственные территории", item);
                    break;
                case "territoriya-izhs":
                    local.put("Территория ИЖС", item);
                    break;
                case "territoriya-kos":
                    local.put("Территория КОС", item);
                    break;
                default:
                    // An unknown ident is only logged. The classifier stays in the list but cannot
                    // be found through findByNameCompat.
                    Log.w("TerritoryClassifier", "loadClassMapDefault :: List<TerritoryClassifier> -> Map<String, TerritoryClassifier>\n"
                            + "Unknown class found: " + className);
                    break;
            }
        }
        CLASS_MAP_DEFAULT = local;
    }

    /**
     * Sorts ascending by order: comparing order 3 with order 5 gives -2, so the attribute with 3
     * comes first.
     */
    public static final Comparator<Attribute> ATTR_COMPARATOR = new Comparator<Attribute>() {
        @Override
        public int compare(Attribute a1, Attribute a2) {
            return a1.getOrder() - a2.getOrder();
        }
    };

    /**
     * Uses ValueItem.getOrder, so an item without an order counts as 0. A null order compared with
     * order 2 gives -2, and that item sorts first.
     */
    public static final Comparator<Value.ValueItem> VALUE_ITEM_COMPARATOR = new Comparator<Value.ValueItem>() {
        @Override
        public int compare(Value.ValueItem o1, Value.ValueItem o2) {
            return o1.getOrder() - o2.getOrder();
        }
    };

    /**
     * Describes one field of a classifier. Its usage name decides the AttributeType type unless
     * form is set.
     */
    public static class Attribute {
        @SerializedName("usage")
        private Usage usage;
        @SerializedName("unit")
        private String unit;
        @SerializedName("default")
        private String defaultValue;
        @SerializedName("help_text")
        private String suggestion;
        @SerializedName("mandatory")
        private boolean isMandatory;
        @SerializedName("user_input")
        private boolean isUserInput;
        @SerializedName("name")
        private String name;
        @SerializedName("order")
        private int order;
        /**
         * Choice list for the field; it stays null when the JSON has no values object, and
         * toJSONObject then writes no values key.
         */
        @SerializedName("values")
        private Value values;
        @SerializedName("form_html")
        private String htmlForm;
        /**
         * When non-null, toJSONObject reports the FormField type and does not consult usage at
         * all.
         */
        @SerializedName("form")
        private String form;
        @SerializedName("statuses")
        private Status statuses;

        private Attribute() {
        }

        public Attribute(
                Usage usage,
                String unit,
                String defaultValue,
                String suggestion,
                boolean isMandatory,
                boolean isUserInput,
                String name,
                int order,
                Value values,
                String htmlForm,
                String form,
                Status statuses
        ) {
            this.usage = usage;
            this.unit = unit;
            this.defaultValue = defaultValue;
            this.suggestion = suggestion;
            this.isMandatory = isMandatory;
            this.isUserInput = isUserInput;
            this.name = name;
            this.order = order;
            this.values = values;
            this.htmlForm = htmlForm;
            this.form = form;
            this.statuses = statuses;
        }

        public Usage getUsage() {
            return usage;
        }

        public String getUnit() {
            return unit;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        public String getSuggestion() {
            return suggestion;
        }

        public boolean isMandatory() {
            return isMandatory;
        }

        public boolean isUserInput() {
            return isUserInput;
        }

        public String getName() {
            return name;
        }

        public int getOrder() {
            return order;
        }

        public Value getValues() {
            return values;
        }

        public String getHtmlForm() {
            return htmlForm;
        }

        public String getForm() {
            return form;
        }

        public Status getStatuses() {
            return statuses;
        }

        /**
         * Produces the JSON that Contract passes to AttributeType.createAttribute. The flags
         * passed to the DataUtils put calls differ from key to key and are left as given.
         */
        public JSONObject toJSONObject() throws DataException, JSONException {
            JSONObject json = new JSONObject();
            // With form null, usage.getType throws DataException for an unknown usage name, so
            // callers are expected to check Usage.isValid first, as Contract does.
            if (form != null) json.put("type", AttributeType.Type.FormField.ordinal());
            else json.put("type", usage.getType().ordinal());
            // The attribute's own name goes under fieldName, while both the name and help_text
            // keys take the help_text (suggestion) string.
            DataUtils.jsonPutString(json, "fieldName", name, true);
            DataUtils.jsonPutString(json, "name", suggestion, true);
            DataUtils.jsonPutString(json, "default", defaultValue, false);
            DataUtils.jsonPutString(json, "unit", unit, false);
            DataUtils.jsonPutBoolean(json, "mandatory", isMandatory, true);
            DataUtils.jsonPutBoolean(json, "user_input", isUserInput, true);
            DataUtils.jsonPutString(json, "form_html", htmlForm, false);
            DataUtils.jsonPutString(json, "help_text", suggestion, false);
            // Items are written in their stored order; this method does not sort them.
            if (values != null) {
                JSONArray jsonValues = new JSONArray();
                for (Value.ValueItem value : values.getItems()) {
                    jsonValues.put(value.toJSONObject());
                }
                json.put("values", jsonValues);
            }
            // Status items go under the status_values key, each built by StatusItem.toJSONObject.
            if (statuses != null) {
                JSONArray jsonValues = new JSONArray();
                for (Status.StatusItem value : statuses.getItems()) {
                    jsonValues.put(value.toJSONObject());
                }
                json.put("status_values", jsonValues);
            }
            return json;
        }

        @Override
        public String toString() {
            return "Attribute{" +
                    "usage='" + usage.toString() + '\'' +
                    ", unit='" + unit + '\'' +
                    ", defaultValue='" + defaultValue + '\'' +
                    ", suggestion='" + suggestion + '\'' +
                    ", isMandatory=" + isMandatory +
                    ", isUserInput=" + isUserInput +
                    ", name='" + name + '\'' +
                    ", order=" + order +
                    ", values=" + values +
                    ", htmlForm='" + htmlForm + '\'' +
                    ", form='" + form + '\'' +
                    '}';
        }
    }

    /**
     * Groups the selectable items of one attribute under an optional id.
     */
    public static class Value {
        @SerializedName("id")
        private Long id;
        @SerializedName("items")
        private List<ValueItem> items;

        private Value() {
        }

        public Value(Long id, List<ValueItem> items) {
            this.id = id;
            this.items = items;
        }

        public Long getId() {
            return id;
        }

        public List<ValueItem> getItems() {
            return items;
        }

        @Override
        public String toString() {
            return "Value{" +
                    "id=" + id +
                    ", items=" + items +
                    '}';
        }

        /**
         * One selectable entry: ident is its stored value and descr its display text.
         */
        public static class ValueItem {
            @SerializedName("id")
            private Long id;
            @SerializedName("ident")
            private String className;
            @SerializedName("descr")
            private String description;
            @SerializedName("order")
            private Integer order;
            @SerializedName("grade")
            private Long grade;

            private ValueItem() {
            }

            public ValueItem(Long id, String className, String description, Integer order, Long grade) {
                this.id = id;
                this.className = className;
                this.description = description;
                this.order = order;
                this.grade = grade;
            }

            public Long getId() {
                return id;
            }

            public String getClassName() {
                return className;
            }

            public String getDescription() {
                return description;
            }

            /**
             * A missing order counts as 0, so items without one sort before items with positive
             * orders.
             */
            public int getOrder() {
                return order == null ? 0 : order;
            }

            public Long getGrade() {
                return grade;
            }

            /**
             * Writes ident under value and descr under text, and writes order 0 when it is
             * missing, matching getOrder.
             */
            public JSONObject toJSONObject() throws JSONException, DataException {
                JSONObject json = new JSONObject();
                DataUtils.jsonPutString(json, "value", className, true);
                DataUtils.jsonPutString(json, "text", description, true);
                DataUtils.jsonPutInteger(json, "order", order == null ? 0 : order, false);
                DataUtils.jsonPutLong(json, "grade", grade, false);
                return json;
            }

            @Override
            public String toString() {
                return "ValueItem{" +
                        "id=" + id +
                        ", className='" + className + '\'' +
                        ", description='" + description + '\'' +
                        ", order=" + order +
                        ", grade=" + grade +
                        '}';
            }
        }
    }

    /**
     * Names how an attribute is used; only the name field affects the type mapping, and isGeoJson
     * plays no part in it.
     */
    public static class Usage {
        @SerializedName("id")
        private long id;
        @SerializedName("name")
        private String name;
        @SerializedName("descr")
        private String description;
        @SerializedName("is_geojson")
        private boolean isGeoJson;

        private Usage() {
        }

        public Usage(long id, String name, String description, boolean isGeoJson) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.isGeoJson = isGeoJson;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public boolean isGeoJson() {
            return isGeoJson;
        }

        /**
         * True only when name is one of the sixteen names that getTypeOrNull maps; Contract uses
         * this to drop attributes before conversion.
         */
        public boolean isValid() {
            return getTypeOrNull() != null;
        }

        /**
         * Both text and dropdown_list map to Text. Any other name, including null, throws
         * DataException naming the value, so this chain must list the same names and types as
         * getTypeOrNull.
         */
        AttributeType.Type getType() throws DataException {
            if ("checkbox".equals(name)) {
                return AttributeType.Type.Bool;
            } else if ("text".equals(name)) {
                return AttributeType.Type.Text;
            } else if ("dropdown_list".equals(name)) {
                return AttributeType.Type.Text;
            } else if ("radiobutton_list".equals(name)) {
                return AttributeType.Type.ValueList;
            } else if ("quantity".equals(name)) {
                return AttributeType.Type.Quantity;
            } else if ("unit_value".equals(name)) {
                return AttributeType.Type.Decimal;
            } else if ("date".equals(name)) {
                return AttributeType.Type.Date;
            } else if ("photo".equals(name)) {
                return AttributeType.Type.Photo;
            } else if ("point".equals(name)) {
                return AttributeType.Type.Point;
            } else if ("polygon".equals(name)) {
                return AttributeType.Type.Polygon;
            } else if ("polyline".equals(name)) {
                return AttributeType.Type.Polyline;
            } else if ("file".equals(name)) {
                return AttributeType.Type.File;
            } else if ("form".equals(name)) {
                return AttributeType.Type.Form;
            } else if ("address".equals(name)) {
                return AttributeType.Type.Address;
            } else if ("rightholder".equals(name)) {
                return AttributeType.Type.Rightholder;
            } else if ("status".equals(name)) {
                return AttributeType.Type.Status;
            } else {
                throw new DataException("Incorrect <usage> field in <attributes>: " + name);
            }
        }

        /**
         * Mirrors getType but returns null instead of throwing. A null name matches nothing,
         * because each constant's equals call returns false for null.
         */
        AttributeType.Type getTypeOrNull() {
            if ("checkbox".equals(name)) {
                return AttributeType.Type.Bool;
            } else if ("text".equals(name)) {
                return AttributeType.Type.Text;
            } else if ("dropdown_list".equals(name)) {
                return AttributeType.Type.Text;
            } else if ("radiobutton_list".equals(name)) {
                return AttributeType.Type.ValueList;
            } else if ("quantity".equals(name)) {
                return AttributeType.Type.Quantity;
            } else if ("unit_value".equals(name)) {
                return AttributeType.Type.Decimal;
            } else if ("date".equals(name)) {
                return AttributeType.Type.Date;
            } else if ("photo".equals(name)) {
                return AttributeType.Type.Photo;
            } else if ("point".equals(name)) {
                return AttributeType.Type.Point;
            } else if ("polygon".equals(name)) {
                return AttributeType.Type.Polygon;
            } else if ("polyline".equals(name)) {
                return AttributeType.Type.Polyline;
            } else if ("file".equals(name)) {
                return AttributeType.Type.File;
            } else if ("form".equals(name)) {
                return AttributeType.Type.Form;
            } else if ("address".equals(name)) {
                return AttributeType.Type.Address;
            } else if ("rightholder".equals(name)) {
                return AttributeType.Type.Rightholder;
            } else if ("status".equals(name)) {
                return AttributeType.Type.Status;
            }
            return null;
        }

        @Override
        public String toString() {
            return "Usage{" +
                    "id=" + id +
                    ", name='" + name + '\'' +
                    ", description='" + description + '\'' +
                    ", isGeoJson=" + isGeoJson +
                    '}';
        }
    }

    /**
     * Holds the status choices of an attribute, read from the status_items key.
     */
    public static class Status {
        @SerializedName("id")
        private Long id;
        /**
         * Package-private, unlike the other fields, so code in this package can reach it without
         * the getter.
         */
        @SerializedName("status_items")
        List<StatusItem> items;

        private Status() {
        }

        public Status(Long id, List<StatusItem> items) {
            this.id = id;
            this.items = items;
        }

        public Long getId() {
            return id;
        }

        public List<StatusItem> getItems() {
            return items;
        }

        @Override
        public String toString() {
            return "Status{" +
                    "id=" + id +
                    ", items=" + items +
                    '}';
        }

        public static class StatusItem {
            @SerializedName("order")
            private Integer order;
            @SerializedName("id")
            private Long id;
            @SerializedName("text")
            private String text;
            @SerializedName("shape")
            private String shape;
            @SerializedName("color")
            private String color;
            @SerializedName("alpha")
            private Double alpha;

            private StatusItem() {
            }

            /**
             * Leaves order null; only Gson sets it, from the order key.
             */
            public StatusItem(Long id, String text, String shape, String color, Double alpha) {
                this.id = id;
                this.text = text;
                this.shape = shape;
                this.color = color;
                this.alpha = alpha;
            }

            public Long getId() {
                return id;
            }

            public String getText() {
                return text;
            }

            public String getShape() {
                return shape;
            }

            public String getColor() {
                return color;
            }

            public Double getAlpha() {
                return alpha;
            }

            public Integer getOrder() {
                return order;
            }

            /**
             * Unlike ValueItem, order is passed on as it is, so a missing order reaches DataUtils
             * as null and is not replaced with 0.
             */
            public JSONObject toJSONObject() throws JSONException, DataException {
                JSONObject json = new JSONObject();
                DataUtils.jsonPutLong(json, "id", id, true);
                DataUtils.jsonPutString(json, "text", text, true);
                DataUtils.jsonPutString(json, "shape", shape, false);
                DataUtils.jsonPutString(json, "color", color, false);
                DataUtils.jsonPutDouble(json, "alpha", alpha, false);
                DataUtils.jsonPutInteger(json, "order", order, false);
                return json;
            }

            @Override
            public String toString() {
                return "StatusItem{" +
                        "id=" + id +
                        ", text='" + text + '\'' +
                        ", shape='" + shape + '\'' +
                        ", color='" + color + '\'' +
                        ", alpha=" + alpha +
                        ", order=" + order +
                        '}';
            }
        }
    }

    /**
     * Read-only result of Contract.toMetadata: all attributes, the editable subset and the
     * classifier flags.
     */
    public static class Metadata {
        private final long id;
        private final List<AttributeType> attributes;
        private final List<AttributeType> editableAttributes;
        private final String className;
        private final String description;
        private final boolean objectsNotAllowed;
        private final boolean housesNotAllowed;

        public Metadata(
                long id,
                List<AttributeType> attributes,
                List<AttributeType> editableAttributes,
                String className,
                String description,
                boolean objectsNotAllowed,
                boolean housesNotAllowed) {
            this.id = id;
            // Both lists are unmodifiable views over the lists passed in, so they reflect any
            // later change made through the caller's references.
            this.attributes = Collections.unmodifiableList(attributes);
            this.editableAttributes = Collections.unmodifiableList(editableAttributes);
            this.className = className;
            this.description = description;
            this.objectsNotAllowed = objectsNotAllowed;
            this.housesNotAllowed = housesNotAllowed;
        }

        public long getId() {
            return id;
        }

        public List<AttributeType> getAttributes() {
            return attributes;
        }

        public List<AttributeType> getEditableAttributes() {
            return editableAttributes;
        }

        public String getClassName() {
            return className;
        }

        public String getDescription() {
            return description;
        }

        public boolean isObjectsNotAllowed() {
            return objectsNotAllowed;
        }

        public boolean isHousesNotAllowed() {
            return housesNotAllowed;
        }

        @Override
        public String toString() {
            return "Metadata{" +
                    "id=" + id +
                    ", attributes=" + Arrays.toString(attributes.toArray()) +
                    ", className='" + className + '\'' +
                    ", description='" + description + '\'' +
                    ", objectstNotAllowed=" + objectsNotAllowed +
                    ", housesNotAllowed=" + housesNotAllowed +
                    '}';
        }
    }

    /**
     * Maps classifiers to and from ContentValues and Cursor rows, and builds Metadata from them.
     */
    public static class Contract {
        public static final String FIELD_ID = "_id";
        public static final String FIELD_ATTRIBUTES = "attributes";
        public static final String FIELD_CLASS_NAME = "class_name";
        public static final String FIELD_DESCRIPTION = "description";
        /**
         * Despite its name, this column holds the objectstNotAllowed flag and nothing else.
         */
        public static final String FIELD_OBJECTS_NOT_ALLOWED = "contains_objects";

        /**
         * Shared by the write and read paths, so attributes are serialised and parsed with the
         * same settings and the same List<Attribute> type.
         */
        private static final Gson  gson = new GsonBuilder().create();
        private static final Type  attributesToken = new TypeToken<List<Attribute>>(){}.getType();

        /**
         * Throws even if the constructor is reached by reflection, so no Contract instance can
         * exist.
         */
        private Contract() {
            throw new IllegalStateException("No instances please");
        }

        /**
         * housesNotAllowed is not written, so it cannot survive a store-and-read round trip.
         */
        public static ContentValues toContentValues(TerritoryClassifier c) {
            final ContentValues cv = new ContentValues();
            cv.put(FIELD_ID, c.id);
            // The whole attribute list becomes one JSON text value; fromCursor and fromCursorList
            // parse it back with the same token.
            cv.put(FIELD_ATTRIBUTES, gson.toJson(c.attributes, attributesToken));
            cv.put(FIELD_CLASS_NAME, c.className);
            cv.put(FIELD_DESCRIPTION, c.description);
            cv.put(FIELD_OBJECTS_NOT_ALLOWED, c.objectstNotAllowed);
            return cv;
        }

        public static List<ContentValues> toContentValuesList(List<TerritoryClassifier> cs) {
            final List<ContentValues> cvs = new ArrayList<>();
            for (TerritoryClassifier c : cs) {
                cvs.add(toContentValues(c));
            }
            return cvs;
        }

        /**
         * Throws DataException when form is null and the usage name is unknown, and may also throw
         * from AttributeType.createAttribute.
         */
        public static AttributeType toAttribute(Attribute a) throws JSONException, DataException {
            return AttributeType.createAttribute(a.toJSONObject());
        }

        /**
         * Attributes with a missing or unknown usage are skipped silently, and one that fails with
         * DataException is logged and skipped, so the rest still convert. JSONException is not
         * caught and stops the whole list.
         */
        public static List<AttributeType> toAttributeList(List<Attribute> as) throws JSONException, DataException {
            final List<AttributeType> list = new ArrayList<>();
            for (Attribute a : as) {
                if (!isAttributeValid(a)) { continue; }
                try { list.add(toAttribute(a)); } catch (DataException e) {
                    Log.w("TerritoryClassifier", "toAttributeList :: List Attribute -> List com.jalvivia.yards.data.AttributeType -> DataException");
                }
            }
            return list;
        }

        public static List<AttributeType> toEditableAttributeList(List<Attribute> as) throws JSONException, DataException {
            final List<AttributeType> list = new ArrayList<>();
            for (Attribute a : as) {
                // Besides invalid usages, skips the attribute named tip-territorii and every
                // attribute not marked for user input. The rest are converted as in
                // toAttributeList.
                if (!isAttributeValid(a) || "tip-territorii".equals(a.getName()) || !a.isUserInput()) { continue; }
                try { list.add(toAttribute(a)); } catch (DataException e) {
                    Log.w("TerritoryClassifier", "toEditableAttributeList :: List Attribute -> List com.jalvivia.yards.data.AttributeType -> DataException");
                }
            }
            return list;
        }

        /**
         * Any failure, including a NullPointerException from a null classifier, is printed and
         * rethrown. Java's precise rethrow lets the Throwable be rethrown while only JSONException
         * and DataException are declared.
         */
        public static Metadata toMetadata(TerritoryClassifier c) throws JSONException, DataException {
            try {
                return new Metadata(
                        c.id,
                        toAttributeList(c.attributes),
                        toEditableAttributeList(c.attributes),
                        c.className,
                        c.description,
                        c.objectstNotAllowed,
                        c.housesNotAllowed
                );
            } catch (Throwable t) {
                t.printStackTrace();
                throw t;
            }
        }

        /**
         * An id of -1 selects the first classifier when the list is not empty. Otherwise the first
         * exact id match wins, and no match gives null. An empty list with id -1 falls through the
         * loop and also returns null.
         */
        public static Metadata findById(List<TerritoryClassifier> cs, long classId) throws JSONException, DataException {
            if ((classId == -1) && !cs.isEmpty()) { return toMetadata(cs.get(0)); }
            for (TerritoryClassifier c : cs) {
                if (c.getId() == classId) { return toMetadata(c); }
            }
            return null;
        }

        /**
         * A null name selects the first classifier, or null for an empty list. Otherwise the first
         * classifier whose ident equals the name wins, and no match gives null.
         */
        public static Metadata findByName(List<TerritoryClassifier> cs, String name) throws JSONException, DataException {
            if ((name == null) && cs.isEmpty()) { return null; }
            if (name == null) { return toMetadata(cs.get(0)); }
            for (TerritoryClassifier c : cs) {
                if (name.equals(c.getClassName())) { return toMetadata(c); }
            }
            return null;
        }

        /**
         * Looks up a classifier in the default map by its display name.
         * @param name Display name of classifier
         * @return Metadata of the found classifier
         */
        public static Metadata findByNameCompat(String name) throws JSONException, DataException {
            // The map must already be loaded. A name with no entry gives a null classifier, and
            // toMetadata then fails on it with NullPointerException, which is printed and
            // rethrown.
            TerritoryClassifier c = CLASS_MAP_DEFAULT.get(name);
            return toMetadata(c);
        }

        public static TerritoryClassifier fromCursor(Cursor cursor) {
            // Fields
            final long         id = cursor.getLong(cursor.getColumnIndex(FIELD_ID));
            final String       attributesJson = cursor.getString(cursor.getColumnIndex(FIELD_ATTRIBUTES));
            // A NULL column is parsed as an empty array, so the classifier gets an empty list
            // rather than null.
            final List<Attribute> attributes = gson.fromJson(attributesJson == null? "[]": attributesJson, attributesToken);
            final String       className = cursor.getString(cursor.getColumnIndex(FIELD_CLASS_NAME));
            final String       description = cursor.getString(cursor.getColumnIndex(FIELD_DESCRIPTION));
            // The flag is stored as an integer; only 1 reads as true, so 0 or any other value
            // reads as false.
            final boolean      objectsNotAllowed = (cursor.getLong(cursor.getColumnIndex(FIELD_OBJECTS_NOT_ALLOWED)) == 1) ;
            // No column holds this flag, so it is always false here.
            final boolean      housesNotAllowed = false;
            return new TerritoryClassifier(id, attributes, className, description, objectsNotAllowed, housesNotAllowed);
        }

        public static List<TerritoryClassifier> fromCursorList(Cursor cursor) {
            final List<TerritoryClassifier> list = new LinkedList<>();
            // Starts at the first row whatever the cursor's current position; an empty cursor
            // yields an empty list, and the cursor is left past its last row.
            if (cursor.moveToFirst()) {
                // Field indexes
                int cacheIndex;
                // Each column index is looked up once on the first row and reused for every later
                // row.
                final Map<String, Integer> indexCache = new HashMap<>();
                do {
                    // Fields
                    if (indexCache.containsKey(FIELD_ID)) { cacheIndex = indexCache.get(FIELD_ID); } else { cacheIndex = cursor.getColumnIndex(FIELD_ID); indexCache.put(FIELD_ID, cacheIndex); }
                    final  Long       id = cursor.getLong(cacheIndex);
                    if (indexCache.containsKey(FIELD_ATTRIBUTES)) { cacheIndex = indexCache.get(FIELD_ATTRIBUTES); } else { cacheIndex = cursor.getColumnIndex(FIELD_ATTRIBUTES); indexCache.put(FIELD_ATTRIBUTES, cacheIndex); }
                    String       attributesJson = cursor.getString(cacheIndex);
                    final List<Attribute> attributes = gson.fromJson(attributesJson == null? "[]": attributesJson, attributesToken);
                    if (indexCache.containsKey(FIELD_CLASS_NAME)) { cacheIndex = indexCache.get(FIELD_CLASS_NAME); } else { cacheIndex = cursor.getColumnIndex(FIELD_CLASS_NAME); indexCache.put(FIELD_CLASS_NAME, cacheIndex); }
                    final String       className = cursor.getString(cacheIndex);
                    if (indexCache.containsKey(FIELD_DESCRIPTION)) { cacheIndex = indexCache.get(FIELD_DESCRIPTION); } else { cacheIndex = cursor.getColumnIndex(FIELD_DESCRIPTION); indexCache.put(FIELD_DESCRIPTION, cacheIndex); }
                    final String       description = cursor.getString(cacheIndex);
                    if (indexCache.containsKey(FIELD_OBJECTS_NOT_ALLOWED)) { cacheIndex = indexCache.get(FIELD_OBJECTS_NOT_ALLOWED); } else { cacheIndex = cursor.getColumnIndex(FIELD_OBJECTS_NOT_ALLOWED); indexCache.put(FIELD_OBJECTS_NOT_ALLOWED, cacheIndex); }
                    // Same integer-to-boolean rule as fromCursor: only 1 means true.
                    final  Boolean    objectsNotAllowed = (cursor.getLong(cacheIndex) == 1);
                    Boolean            housesNotAllowed = false;
                    // Bundle into list
                    list.add(new TerritoryClassifier(id, attributes, className, description, objectsNotAllowed, housesNotAllowed));
                } while (cursor.moveToNext());
            }
            return list;
        }

        /**
         * An attribute without a usage, or with a usage name outside the known set, is invalid.
         */
        private static boolean isAttributeValid(Attribute attr) {
            Usage usage = attr.getUsage();
            return ((usage != null) && usage.isValid());
        }
    }

    /**
     * Tells whether a class id came from the static default list or from dynamic classes.
     */
    public enum Version {
        DYNAMIC_SELECTED,
        STATIC_SELECTED;
        public static Version findById(long classId) {
            // Any negative id is static: -1 gives STATIC_SELECTED, while 0 and 7 give
            // DYNAMIC_SELECTED.
            return (classId < 0L) ? STATIC_SELECTED : DYNAMIC_SELECTED;
        }
    }

    /**
     * Possible values of SERVER_VERSION.
     */
    public enum ServerVersion {
        STATIC_CLASSES, DYNAMIC_CLASSES;
    }
}
