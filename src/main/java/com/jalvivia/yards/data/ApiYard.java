/*
 * Turns a yard sent by the server as JSON into ContentValues rows for local storage. The nested
 * Gson Deserializer builds the instance: it reads the fixed fields, turns "none" timestamps into
 * null and parses rightholders with a separate Gson. It also picks default type and destination
 * values and copies every field outside STATIC_FIELDS into mValues as text. fillContentValues then
 * writes those fields, the pictures, the polygon area with its bounding box and the rightholders
 * JSON; the overload taking classifiers also settles class_id and type. createMappingContentValues
 * links the yard to each of its houses.
 */
package com.jalvivia.yards.data;

import android.content.ContentValues;

import com.jalvivia.yards.contract.YardContractDestination;
import com.jalvivia.yards.contract.YardContractType;
import com.jalvivia.yards.dto.classifier.TerritoryClassifier;
import com.jalvivia.yards.dto.rightholder.RightholderDTO;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiYard {
    public static final boolean LOG_YARD_CLASS = false;

    private List<String> houses;
    private List<String> yard_objects;
    private String type;
    /**
     * Rightholders keyed by integer; the deserializer leaves an empty map when the field is
     * missing or fails to parse.
     */
    private Map<Integer, RightholderDTO> rightholder;
    /**
     * Kept as the server's text; fillContentValues parses it as a float.
     */
    private String square;
    /**
     * Every top-level server field outside STATIC_FIELDS, each stored as text; written to the
     * json_values column.
     */
    private JSONObject mValues;
    private String name;
    private String oktmo;
    /**
     * The deserializer always sets an empty list, so yards read from the server store "[]" as
     * pictures.
     */
    private List<ApiPicture> pictures;
    private String destination;
    private ApiPoint point;
    private ApiPolygon territory;
    /**
     * Stays null when the server omits "complete"; stored as 0 in that case.
     */
    private Boolean complete;
    public String id;
    public String created;
    public String modified;
    public String deleted;

    public static class Deserializer implements
            JsonDeserializer<ApiYard> {

        private final Gson gson = new Gson();
        /**
         * Keys held in dedicated fields and so kept out of mValues; point, territory, square and
         * the other fields are not listed, so they land in mValues as well.
         */
        private static Set<String> STATIC_FIELDS = new HashSet<String>();

        static {
            STATIC_FIELDS.add("id");
            STATIC_FIELDS.add("created");
            STATIC_FIELDS.add("modified");
            STATIC_FIELDS.add("deleted");
            STATIC_FIELDS.add("houses");
            STATIC_FIELDS.add("yard_objects");
        }

        @Override
        public ApiYard deserialize(final JsonElement json,
                                   final Type typeOfT,
                                   JsonDeserializationContext context) throws JsonParseException {
            // Any failure here, such as a missing "id" or "square", is caught below, so the
            // deserializer returns null instead of throwing; callers must handle a null yard.
            try {
                JsonObject jsonObj = json.getAsJsonObject();
                final ApiYard obj = new ApiYard();

                obj.id = jsonObj.get("id").getAsString();
                // Absent, JSON null and the text "none" in any case all become null, so "None"
                // gives null and any other text is kept as is; modified and deleted follow the
                // same rule.
                String createdTxt = jsonObj.has("created") && !jsonObj.get("created").isJsonNull() ?
                        jsonObj.get("created").getAsString() : null;
                if (createdTxt == null || createdTxt.equalsIgnoreCase("none")) {
                    obj.created = null;
                } else {
                    obj.created = createdTxt;
                }
                String modifiedTxt = jsonObj.has("modified") && !jsonObj.get("modified").isJsonNull() ?
                        jsonObj.get("modified").getAsString() : null;
                if (modifiedTxt == null || modifiedTxt.equalsIgnoreCase("none")) {
                    obj.modified = null;
                } else {
                    obj.modified = modifiedTxt;
                }
                String deletedTxt = jsonObj.has("deleted") && !jsonObj.get("deleted").isJsonNull() ?
                        jsonObj.get("deleted").getAsString() : null;
                if (deletedTxt == null || deletedTxt.equalsIgnoreCase("none")) {
                    obj.deleted = null;
                } else {
                    obj.deleted = deletedTxt;
                }
                obj.houses = context.deserialize(jsonObj.get("houses"), new TypeToken<List<String>>() {
                }.getType());
                obj.yard_objects = context.deserialize(jsonObj.get("yard_objects"), new TypeToken<List<String>>() {
                }.getType());
                obj.point = context.deserialize(jsonObj.get("point"), ApiPoint.class);
                obj.territory = context.deserialize(jsonObj.get("territory"), ApiPolygon.class);
                // square is required: if it is missing, get returns null and the call fails,
                // making the whole result null.
                obj.square = jsonObj.get("square").getAsString();
                // complete is true for the texts "1" or "true", also when wrapped in quotes. A
                // number 1 reads as "1" and so counts, while null, objects, arrays and any other
                // text give false. Without the key, complete stays null.
                if (jsonObj.has("complete")) {
                    final JsonElement completeElm = jsonObj.get("complete");
                    if (completeElm.isJsonNull()) {
                        obj.complete = false;
                    } else if (!completeElm.isJsonPrimitive()) {
                        obj.complete = false;
                    } else {
                        final String completeElmStr = completeElm.getAsString();
                        obj.complete = "1".equals(completeElmStr) ||
                                "true".equals(completeElmStr) ||
                                "\"1\"".equals(completeElmStr) ||
                                "\"true\"".equals(completeElmStr);
                    }
                }
                obj.pictures = Collections.emptyList();
                // A missing rightholder becomes an empty JSON object, which parses to an empty
                // map; any parse failure also falls back to an empty map.
                JsonElement rightholderJson = jsonObj.has("rightholder") ? jsonObj.get("rightholder") : new JsonObject();
                try {
                    obj.rightholder = new GsonBuilder()
                            .registerTypeAdapter(RightholderDTO.class, new RightholderDTO.Deserializer())
                            .create()
                            .fromJson(rightholderJson, new TypeToken<Map<Integer, RightholderDTO>>() {
                            }.getType());
                } catch (Throwable e) {
                    obj.rightholder = new HashMap<>();
                }
                // Without "tip-territorii", the default type depends on which server version
                // TerritoryClassifier is set to.
                if (TerritoryClassifier.SERVER_VERSION == TerritoryClassifier.ServerVersion.STATIC_CLASSES) {
                    obj.type = jsonObj.has("tip-territorii") ? jsonObj.get("tip-territorii").getAsString() : YardContractType.YARD.getValue();
                } else {
                    obj.type = jsonObj.has("tip-territorii") ? jsonObj.get("tip-territorii").getAsString() : YardContractType.DYNAMIC.getValue();
                }
                obj.destination = jsonObj.has("naznachenie") ? jsonObj.get("naznachenie").getAsString() : YardContractDestination.YARD.getValue();
                obj.oktmo = jsonObj.has("oktmo") && !jsonObj.get("oktmo").isJsonNull() ? jsonObj.get("oktmo").getAsString() : null;
                obj.name = jsonObj.has("naimenovanie-territorii") ? jsonObj.get("naimenovanie-territorii").getAsString() : null;
                obj.mValues = new JSONObject();
                // Copies each non-static field into mValues as text. Strings are unwrapped and
                // other primitives keep their JSON text, so 12.5 gives "12.5". Objects, arrays and
                // JSON null are stored as their JSON text.
                for (Map.Entry<String, JsonElement> it : jsonObj.entrySet()) {
                    if (!STATIC_FIELDS.contains(it.getKey())) {
                        // For "naznachenie", a destination YardContractDestination knows is
                        // replaced by its server value in both the field and mValues; an unknown
                        // one is stored unchanged.
                        if ("naznachenie".equals(it.getKey())) {
                            if (YardContractDestination.has(obj.destination)) {
                                obj.destination = YardContractDestination.forValue(obj.destination).getServerValue();
                                obj.mValues.put("naznachenie", obj.destination);
                            } else {
                                obj.mValues.put("naznachenie", obj.destination);
                                continue;
                            }
                        } else if (it.getValue().isJsonPrimitive()) {
                            JsonPrimitive primitive = it.getValue().getAsJsonPrimitive();
                            if (primitive.isString()) {
                                obj.mValues.put(it.getKey(), primitive.getAsString());
                            } else {
                                obj.mValues.put(it.getKey(), primitive.toString());
                            }
                        } else {
                            obj.mValues.put(it.getKey(), it.getValue().toString());
                        }
                    }
                }

                return obj;
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Writes the base columns first, then settles class_id and type. A type in the default class
     * map keeps class_id -1 and its own type. A type no classifier in the list names gets class_id
     * -1 and the dynamic type. A found classifier gives its id, the dynamic type and a rewritten
     * json_values.
     */
    public void fillContentValues(final List<TerritoryClassifier> territoryClassifierList, final ContentValues contentValues) throws JSONException, DataException {
        fillContentValues(contentValues);
        if (TerritoryClassifier.getClassMapDefault().containsKey(type)) {
            contentValues.put("class_id", -1L);
            contentValues.put("type", type);
        } else {
            TerritoryClassifier.Metadata metadata = TerritoryClassifier.Contract.findByName(territoryClassifierList, type);
            if (metadata == null) {
                contentValues.put("class_id", -1L);
                String ytype = YardContractType.DYNAMIC.getValue();
                contentValues.put("type", ytype);
            } else {
                contentValues.put("class_id", metadata.getId());
                // A date comes as the server's text; the yard keeps it, as an object does, in the form readServerValue gives.
                for (AttributeType attribute : metadata.getAttributes()) {
                    if (attribute instanceof Attribute.Date && mValues.has(attribute.getFieldName())) mValues.put(attribute.getFieldName(), attribute.readServerValue(mValues));
                }
                // Rewritten because the base call stored json_values before the date attributes
                // were converted.
                contentValues.put("json_values", mValues.toString());
                String ytype = YardContractType.DYNAMIC.getValue();
                contentValues.put("type", ytype);
            }
        }
    }

    /**
     * Fills all yard columns from the fields; callers needing class_id use the overload that takes
     * classifiers.
     */
    public void fillContentValues(final ContentValues contentValues) throws JSONException, DataException {
        contentValues.put("id", id);
        // No pictures, or just one whose fields are all null, both store "[]"; otherwise the list
        // is serialized by ApiPicture.
        if (pictures == null || pictures.size() == 0 || pictures.size() == 1 && pictures.get(0).isNull()) {
            final String pictureDefaultOnServer = "[]";
            if (pictures == null || pictures.size() == 0) {
                contentValues.put("pictures", pictureDefaultOnServer);
            } else {
                contentValues.put("pictures", pictureDefaultOnServer);
            }
        } else {
            final String picturesJsonString = ApiPicture.toJsonString(pictures);
            contentValues.put("pictures", picturesJsonString);
        }
        contentValues.put("created", DataUtils.fromServerDatetime(created));
        // When fromServerDatetime returns null, modified is stored as SQL null.
        Long modifiedTimestamp = DataUtils.fromServerDatetime(modified);
        if (modifiedTimestamp != null) {
            contentValues.put("modified", modifiedTimestamp);
        } else {
            contentValues.putNull("modified");
        }
        // Only the first ring of the polygon is used, and only when it holds more than 3
        // positions, i.e. at least a triangle plus its closing point; otherwise area is "[]" and
        // the four bounds are null.
        if (territory != null && territory.coordinates != null && territory.coordinates.size() > 0 &&
                territory.coordinates.get(0).size() > 3) {
            final List<LatLng> points = new ArrayList<>();
            final List<List<Double>> singleArea = territory.coordinates.get(0);
            // the last point of the ring repeats the first one, so it is skipped
            for (int i=0; i < singleArea.size() - 1; i++) {
                final List<Double> point = singleArea.get(i);
                // Coordinates come as [longitude, latitude], so [37.6, 55.7] becomes LatLng(55.7,
                // 37.6).
                final LatLng latLng = new LatLng(point.get(1), point.get(0));
                points.add(latLng);
            }
            final Geometry areaGeometry = new Geometry(Geometry.Type.Polygon, points);
            contentValues.put("area", areaGeometry.toJsonString());
            // The bounding box of the ring's points fills the north, south, west and east columns.
            LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
            for (LatLng pt: areaGeometry.getPoints()) {
                boundsBuilder.include(pt);
            }
            final LatLngBounds bounds = boundsBuilder.build();
            contentValues.put("north_lat", bounds.northeast.latitude);
            contentValues.put("south_lat", bounds.southwest.latitude);
            contentValues.put("west_lon", bounds.southwest.longitude);
            contentValues.put("east_lon", bounds.northeast.longitude);
        } else {
            contentValues.put("area", "[]");
            contentValues.putNull("north_lat");
            contentValues.putNull("south_lat");
            contentValues.putNull("west_lon");
            contentValues.putNull("east_lon");
        }
        // An unparseable or null square stores 0: "12,5" throws NumberFormatException and gives 0,
        // while "12.5" gives 12.5.
        try {
            contentValues.put("square", Float.parseFloat(square));
        } catch (Exception e) {
            contentValues.put("square", 0);
        }
        // complete is 1 only when set and true; null or false give 0.
        contentValues.put("complete", complete != null && complete ? 1 : 0);
        // Rightholders go back out as JSON through RightholderDTO.Serializer, mirroring the
        // Deserializer used on input.
        final String rightholderJson = new GsonBuilder()
                .registerTypeAdapter(RightholderDTO.class, new RightholderDTO.Serializer())
                .create().toJson(rightholder, new TypeToken<Map<Integer, RightholderDTO>>() {
                }.getType());
        contentValues.put("rightholders_json", rightholderJson);
        // Written as the raw server type; the classifier overload may overwrite it.
        contentValues.put("type", type);
        contentValues.put("destination", destination);
        if (oktmo != null) {
            contentValues.put("oktmo", oktmo);
        } else {
            contentValues.putNull("oktmo");
        }
        if (name != null) {
            contentValues.put("name", name);
        } else {
            contentValues.putNull("name");
        }
        if (mValues != null) {
            contentValues.put("json_values", mValues.toString());
        } else {
            contentValues.putNull("json_values");
        }
    }

    /**
     * One row per house id, linking it to this yard; an empty houses list gives no rows, and
     * houses must have been set by the deserializer.
     */
    public List<ContentValues> createMappingContentValues() {
        final List<ContentValues> result = new ArrayList<>();
        for (final String houseId : houses) {
            final ContentValues contentValues = new ContentValues();
            contentValues.put("mapping_yard", this.id);
            contentValues.put("mapping_house", houseId);
            result.add(contentValues);
        }
        return result;
    }
}
