/*
 * Builds an in-memory yard from one database cursor row, reading the first seven columns by
 * position and the rest by column name. Pictures, the area polygon, house ids, rightholders and
 * the JSON values are each parsed from stored text. Type and destination fall back to defaults
 * when the stored text is not recognised. For non-dynamic yards the parsed pictures are also
 * copied into the values object, so that step must come after both mPictures and mValues are set.
 */
package com.jalvivia.yards.data;

import android.database.Cursor;

import com.jalvivia.yards.contract.YardContractDestination;
import com.jalvivia.yards.contract.YardContractType;
import com.jalvivia.yards.data.database.ObjectId;
import com.jalvivia.yards.dto.classifier.TerritoryClassifier;
import com.jalvivia.yards.dto.rightholder.RightholderDTO;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DbItemYard {

    public static final String[] _CONTENT_PROJECTION = {
            "id",
            "pictures",
            "created",
            "modified",
            "area",
            "square",
            "complete",
            "rightholders_json",
            "type",
            "destination",
            "oktmo",
            "name",
            "json_values",
            "class_id"

    };

    public static final boolean LOG_YARD_CLASS = false;
    public static final boolean LOG_CURSOR = false;

    public final ObjectId mId;
    final long mCreated;
    final Long mModified;

    final YardContractType type;
    final YardContractDestination destination;
    final String mOktmo;
    final String mName;
    final JSONObject mValues;
    final List<ItemPicture> mPictures;
    final Geometry mArea;
    final float mSquare;
    final boolean mComplete;
    final List<String> mHousesIds;
    final long mClassId;

    Map<Integer, RightholderDTO> rightholder;

    /**
     * Positions 0 to 6 must match the first seven names of _CONTENT_PROJECTION (id, pictures,
     * created, modified, area, square, complete).
     */
    public DbItemYard(Cursor cursor) throws JSONException {
        mId = ObjectId.fromString(ObjectId.Type.Yard, cursor.getString(0));
        mPictures = Collections.unmodifiableList(ItemPicture.fromJsonString(cursor.getString(1)));
        mCreated = cursor.getLong(2);
        // A NULL modified column stays null instead of becoming 0, which tells an unmodified row
        // apart from one modified at time zero.
        mModified = cursor.isNull(3) ? null : cursor.getLong(3);
        // The area column is a JSON array of [longitude, latitude] pairs, the format
        // Geometry.toJsonString writes.
        mArea = new Geometry(Geometry.Type.Polygon, cursor.getString(4));
        mSquare = cursor.getFloat(5);
        // Only a stored 1 counts as complete; 0 or any other integer gives false.
        mComplete = cursor.getInt(6) == 1;

        // Read by name, so the query behind the cursor must supply a houses_id column as well as
        // the projected ones.
        mHousesIds = DataUtils.convertStringToList(cursor.getString(cursor.getColumnIndex("houses_id")));

        String json = cursor.getString(cursor.getColumnIndex("rightholders_json"));
        try {
            // The custom deserializer handles each RightholderDTO value, and keys are parsed as
            // Integer; any failure while parsing leaves an empty map instead of aborting the row.
            Gson gson = new GsonBuilder().registerTypeAdapter(RightholderDTO.class, new RightholderDTO.Deserializer()).create();
            rightholder = gson.fromJson(json, new TypeToken<Map<Integer, RightholderDTO>>() {
            }.getType());
        } catch (Throwable t) {
            rightholder = new HashMap<>();
        }

        cursor.getString(cursor.getColumnIndex("type"));
        // When forValue does not recognise the text, the default depends on the classifier server
        // version: YARD under STATIC_CLASSES, DYNAMIC otherwise.
        YardContractType ltype = YardContractType.forValue(cursor.getString(cursor.getColumnIndex("type")));
        if (ltype != null) {
            type = ltype;
        } else {
            if (TerritoryClassifier.SERVER_VERSION == TerritoryClassifier.ServerVersion.STATIC_CLASSES) {
                type = YardContractType.YARD;
            } else {
                type = YardContractType.DYNAMIC;
            }
        }
        YardContractDestination ldestination = YardContractDestination.forValue(cursor.getString(cursor.getColumnIndex("destination")));
        destination = ldestination != null ? ldestination : YardContractDestination.OTHER;
        mOktmo = cursor.getString(cursor.getColumnIndex("oktmo"));
        mName = cursor.getString(cursor.getColumnIndex("name"));
        // json_values must hold a JSON object; otherwise the JSONException propagates out of the
        // constructor.
        mValues = new JSONObject(cursor.getString(cursor.getColumnIndex("json_values")));
        mClassId = cursor.getLong(cursor.getColumnIndex("class_id"));

        // JSONObject.put replaces any existing "photo" entry with the serialized picture list;
        // dynamic yards and yards without pictures keep json_values as stored.
        if (type != YardContractType.DYNAMIC && !mPictures.isEmpty()) {
            String jsonPictures = ItemPicture.toJsonString(mPictures);
            mValues.put("photo", jsonPictures);
        }
    }

    @Override
    public String toString() {
        return "DbItemYard{" +
                "mId=" + mId +
                ", mPictures=" + mPictures +
                ", mCreated=" + mCreated +
                ", mModified=" + mModified +
                ", mArea=" + mArea +
                ", mSquare=" + mSquare +
                ", mComplete=" + mComplete +
                ", mHousesIds=" + mHousesIds +
                ", rightholder=" + rightholder +
                ", type=" + type +
                ", destination=" + destination +
                ", mOktmo='" + mOktmo + '\'' +
                ", mName='" + mName + '\'' +
                ", mValues='" + mValues + '\'' +
                ", mClassId='" + mClassId + '\'' +
                '}';
    }

}
