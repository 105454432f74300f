/*
 * Holds one pending change to a yard as a row of a local table: the action type, old and new
 * snapshots of pictures, house ids, area, square and attribute values, plus rightholders and
 * classification fields. An instance is built from a cursor row, from an edited MutableYard, or
 * through delete() from an ItemYard, and fillContentValues writes it back under the same column
 * names. Send progress lives in mSended, mSendTime and mSendedPictures. markSended sets the flag,
 * and markSended(picture) adds picture ids that the added/deleted picture queries then leave out.
 * isAllSended turns true once the record is flagged and no photo attribute has unsent picture
 * differences.
 */
package com.jalvivia.yards.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalvivia.yards.contract.YardContractDestination;
import com.jalvivia.yards.contract.YardContractType;
import com.jalvivia.yards.data.database.ObjectId;
import com.jalvivia.yards.dto.classifier.TerritoryClassifier;
import com.jalvivia.yards.dto.rightholder.RightholderDTO;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ModYard  {

    /**
     * Fields are read and written through fixed indexes into this array, so reordering entries
     * changes which column each field maps to. fillContentValues starts at index 1, so the row id
     * is never written. Indexes 17 and 18 are written but never read back.
     */
    public static final String[] CONTENT_PROJECTION = {
            "id",                   // 0  Long
            "title",                // 1  String
            "yard_id",              // 2  String
            "action_type",          // 3  Integer
            "create_time",          // 4  Long
            "sended",               // 5  Boolean
            "sended_pictures",      // 6  String
            "send_time",            // 7  Long
            "clear_time",           // 8  Long
            "old_pictures",         // 9  String (JSON)
            "new_pictures",         // 10 String (JSON)
            "old_houses_ids",       // 11 String
            "new_houses_ids",       // 12 String
            "old_area",             // 13 String (JSON)
            "mod_area",             // 14 String (JSON)
            "old_square",           // 15 Float
            "mod_square",           // 16 Float
            "old_complete",         // 17 Boolean
            "mod_complete",         // 18 Boolean
            "rightholders_json",    // 19 String(JSON)
            "yard_type",            // 20 String
            "destination",          // 21 String
            "oktmo",                // 22 String
            "name",                 // 23 String
            "json_values",          // 24 String
            "class_id",             // 25 Long
            "old_json_values"       // 26 String
    };

    private final Long mId;
    private final String mTitle;
    private ObjectId mYardId;
    /**
     * Stored as its ordinal and restored by indexing ActionType.values(), so the order of the
     * ActionType constants must stay stable for existing rows to decode correctly.
     */
    private final ActionType mActionType;
    private final long mCreateTime;
    /**
     * Becomes true only through markSended(); the new-change constructors start it as false.
     */
    private boolean mSended;
    /**
     * Ids of pictures already sent. They are filtered out of every added/deleted picture query,
     * and they reach the database only when fillContentValues writes column 6.
     */
    private final Set<ObjectId> mSendedPictures;
    private Long mSendTime;
    private final Long mClearTime;
    private final List<ItemPicture> mOldPictures;
    private final List<ItemPicture> mNewPictures;
    private final List<String> mOldHousesIds;
    private final List<String> mNewHousesIds;
    private final Geometry mOldArea;
    private final Geometry mModArea;
    /**
     * Primitive, so a yard without an original yard gets 0 here, not a missing value.
     */
    private final float mOldSquare;
    /**
     * Null is written as SQL NULL and read back as null, so the absence of a modified square
     * survives a round trip.
     */
    private final Float mModSquare;
    /**
     * Keyed by Integer. It is converted to and from JSON with Gson using the serializer and
     * deserializer supplied by RightholderDTO.
     */
    private final Map<Integer, RightholderDTO> mRightholders;
    private final YardContractType type;
    private final YardContractDestination destination;
    private final String mOktmo;
    private final String mName;
    /**
     * Attribute values of the edited yard. A photo attribute keeps its picture list as a JSON
     * string under the attribute's field name, which getNewPictures(attr) parses.
     */
    private final JSONObject mValues;
    /**
     * Attribute values of the original yard, in the same layout as mValues, parsed by
     * getOldPictures(attr).
     */
    private final JSONObject mOldValues;
    private final long mClassId;

    /**
     * Columns are looked up by name, so the cursor may order them freely, but it must contain
     * every name the constructor asks for. A json_values or old_json_values text that is not a
     * JSON object makes the JSONObject constructor throw JSONException.
     */
    public ModYard(Cursor cursor) throws JSONException, DataException {

        mId = cursor.getLong(cursor.getColumnIndex(CONTENT_PROJECTION[0]));
        mTitle = cursor.getString(cursor.getColumnIndex(CONTENT_PROJECTION[1]));
        mYardId = ObjectId.fromString(ObjectId.Type.Yard, cursor.getString(cursor.getColumnIndex(CONTENT_PROJECTION[2])));
        // A stored integer outside the range of ActionType ordinals throws
        // ArrayIndexOutOfBoundsException here.
        mActionType = ActionType.values()[cursor.getInt(cursor.getColumnIndex(CONTENT_PROJECTION[3]))];
        mCreateTime = cursor.getLong(cursor.getColumnIndex(CONTENT_PROJECTION[4]));
        // Any stored value other than 1, including 0, reads as false.
        mSended = cursor.getInt(cursor.getColumnIndex(CONTENT_PROJECTION[5])) == 1;
        mSendedPictures = ObjectId.fromStringList(ObjectId.Type.Picture, DataUtils
                .convertStringToList(cursor.getString(cursor.getColumnIndex(CONTENT_PROJECTION[6]))));
        mSendTime = cursor.isNull(cursor.getColumnIndex(CONTENT_PROJECTION[7])) ? null : cursor
                .getLong(cursor.getColumnIndex(CONTENT_PROJECTION[7]));
        mClearTime = cursor.isNull(cursor.getColumnIndex(CONTENT_PROJECTION[8])) ? null : cursor
                .getLong(cursor.getColumnIndex(CONTENT_PROJECTION[8]));
        mOldPictures = Collections.unmodifiableList(ItemPicture.fromJsonString(cursor.getString(cursor.getColumnIndex(CONTENT_PROJECTION[9]))));
        mNewPictures = Collections.unmodifiableList(ItemPicture.fromJsonString(cursor.getString(cursor.getColumnIndex(CONTENT_PROJECTION[10]))));
        mOldHousesIds = Collections.unmodifiableList(DataUtils
                .convertStringToList(cursor.getString(cursor.getColumnIndex(CONTENT_PROJECTION[11]))));
        mNewHousesIds = Collections.unmodifiableList(DataUtils
                .convertStringToList(cursor.getString(cursor.getColumnIndex(CONTENT_PROJECTION[12]))));
        mOldArea = new Geometry(Geometry.Type.Polygon, cursor.getString(cursor.getColumnIndex(CONTENT_PROJECTION[13])));
        // A NULL mod_area gives a null geometry, matching the putNull branch in fillContentValues.
        mModArea = cursor.isNull(cursor.getColumnIndex(CONTENT_PROJECTION[14])) ? null : new Geometry(Geometry.Type.Polygon,
                cursor.getString(cursor.getColumnIndex(CONTENT_PROJECTION[14])));
        mOldSquare = cursor.getFloat(cursor.getColumnIndex(CONTENT_PROJECTION[15]));
        mModSquare = !cursor.isNull(cursor.getColumnIndex(CONTENT_PROJECTION[16])) ?
                cursor.getFloat(cursor.getColumnIndex(CONTENT_PROJECTION[16])) : null;

        // A NULL column yields an empty HashMap, so rows read from the database never have a null
        // rightholders map.
        String rightsJSON = cursor.getString(cursor.getColumnIndex(CONTENT_PROJECTION[19]));
        if(rightsJSON != null) {
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(RightholderDTO.class, new RightholderDTO.Deserializer())
                    .create();
            // The TypeToken keeps the generic key type, so Gson turns the JSON object keys, which
            // are strings, into Integer keys.
            mRightholders = gson
                    .fromJson(rightsJSON, new TypeToken<Map<Integer, RightholderDTO>>() {}.getType());
        } else {
            mRightholders = new HashMap<>();
        }

        // When forValue does not recognise the stored text it returns null, and the type is then
        // chosen by the classifier's server version: STATIC_CLASSES gives YARD and any other
        // version gives DYNAMIC.
        YardContractType lType = YardContractType.forValue(cursor.getString(cursor.getColumnIndex(CONTENT_PROJECTION[20])));
        if(lType != null) {
            type = lType;
        } else {
            if(TerritoryClassifier.SERVER_VERSION == TerritoryClassifier.ServerVersion.STATIC_CLASSES) {
                type = YardContractType.YARD;
            } else {
                type = YardContractType.DYNAMIC;
            }
        }
        destination = YardContractDestination.forValue(cursor.getString(cursor.getColumnIndex(CONTENT_PROJECTION[21])));
        mOktmo = cursor.getString(cursor.getColumnIndex(CONTENT_PROJECTION[22]));
        mName = cursor.getString(cursor.getColumnIndex(CONTENT_PROJECTION[23]));

        mValues = new JSONObject(cursor.getString(cursor.getColumnIndex(CONTENT_PROJECTION[24])));
        mOldValues = new JSONObject(cursor.getString(cursor.getColumnIndex(CONTENT_PROJECTION[26])));
        mClassId = cursor.getLong(cursor.getColumnIndex(CONTENT_PROJECTION[25]));

    }

    /**
     * Builds a change from an edited yard. The old side comes from the original yard when there is
     * one; otherwise it gets empty lists, an empty polygon, a square of 0 and empty old values, as
     * for a new yard.
     */
    public ModYard(MutableYard mutableYard) {
        mId = null;

        // The title is the address of the first house, or an empty string when the yard has no
        // houses.
        if (mutableYard.getHouses().size() > 0)
            mTitle = (mutableYard.getHouses().get(0)).getAddress();
        else
            mTitle = "";

        // An edit of an existing yard refers to the original yard's id rather than the id of the
        // mutable copy.
        if (mutableYard.getOriginalYard() != null)
            mYardId = mutableYard.getOriginalYard().getId();
        else
            mYardId = mutableYard.getId();

        mActionType = mutableYard.getActionType();
        mCreateTime = System.currentTimeMillis();
        mSended = false;
        mSendedPictures = new HashSet<>();
        mSendTime = null;
        mClearTime = null;

        ItemYard originalYard = mutableYard.getOriginalYard();
        if (originalYard != null) {
            mOldPictures = Collections.unmodifiableList(originalYard.getPictures());
            mOldHousesIds = Collections.unmodifiableList(DataUtils.createIdList(originalYard.getHouses()));
            mOldArea = originalYard.getArea();
            mOldSquare = originalYard.getSquare();
        } else {
            mOldPictures = Collections.unmodifiableList(new ArrayList<>());
            mOldHousesIds = Collections.unmodifiableList(new ArrayList<>());
            // An empty polygon rather than null, so fillContentValues can call
            // mOldArea.toJsonString() without a null check.
            mOldArea = new Geometry(Geometry.Type.Polygon);
            mOldSquare = 0;
        }

        mNewPictures = Collections.unmodifiableList(mutableYard.getPictures());
        mNewHousesIds = Collections.unmodifiableList(DataUtils.createIdList(mutableYard.getHouses()));
        mModArea = mutableYard.getAreaMod();
        mModSquare = mutableYard.getSquareMod();
        mRightholders = mutableYard.getRightholders();

        type = mutableYard.getType();
        destination = mutableYard.getDestination();
        mOktmo = mutableYard.getOktmo();
        mName = mutableYard.getName();

        // Re-parsing the string form gives this change its own JSONObject, so later edits to the
        // mutable yard's values do not alter it. On a parse failure the values become an empty
        // object.
        JSONObject values;
        try {
            values = new JSONObject(mutableYard.getJsonValues().toString());
        } catch (JSONException e) {
            e.printStackTrace();
            values = new JSONObject();
        }
        mValues = values;
        mClassId = mutableYard.getClassId();

        // Same copy step for the original yard's values. A yard without an original gets an empty
        // object, so every old photo list reads as empty.
        JSONObject oldValues;
        try {
            if(originalYard != null) {
                oldValues = new JSONObject(originalYard.getValues().toString());
            } else {
                oldValues = new JSONObject();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            oldValues = new JSONObject();
        }
        mOldValues = oldValues;
    }

    /**
     * Used only by delete(). Old and new pictures and house ids come from the same yard, so the
     * whole-yard picture diffs have nothing to report. Both value objects are empty, so the
     * per-attribute photo lists are empty too.
     */
    private ModYard(ItemYard lYard) {
        mId = null;

        if (lYard.getHouses().size() > 0)
            mTitle = (lYard.getHouses().get(0)).getAddress();
        else
            mTitle = "";

        // A MutableYard with an original is deleted under the original's id; any other yard uses
        // its own id.
        if (lYard instanceof MutableYard && (((MutableYard) lYard).getOriginalYard() != null))
            mYardId = ((MutableYard) lYard).getOriginalYard().getId();
        else
            mYardId = lYard.getId();

        mActionType = ActionType.Delete;
        mCreateTime = System.currentTimeMillis();
        mSended = false;
        mSendedPictures = new HashSet<>();
        mSendTime = null;
        mClearTime = null;

        mOldPictures = Collections.unmodifiableList(lYard.getPictures());
        mNewPictures = Collections.unmodifiableList(lYard.getPictures());
        mOldHousesIds = Collections.unmodifiableList(DataUtils.createIdList(lYard.getHouses()));
        mNewHousesIds = Collections.unmodifiableList(DataUtils.createIdList(lYard.getHouses()));
        mOldArea = lYard.getArea();
        mModArea = null;

        mOldSquare = lYard.getSquare();
        mModSquare = null;
        mRightholders = lYard.getRightholders();

        type = lYard.getType();
        destination = lYard.getDestination();
        mOktmo = lYard.getOktmo();
        mName = lYard.getName();

        mValues = new JSONObject();
        mClassId = lYard.getClassId();

        mOldValues = new JSONObject();
    }

    /**
     * Writes every column except id. Nullable fields get explicit putNull so an update clears old
     * data. When mRightholders is null, the rightholders key is left out entirely instead of being
     * set to NULL.
     */
    public void fillContentValues(ContentValues values) throws JSONException {
        values.put(CONTENT_PROJECTION[1], mTitle);
        values.put(CONTENT_PROJECTION[2], mYardId.toString());
        values.put(CONTENT_PROJECTION[3], mActionType.ordinal());
        values.put(CONTENT_PROJECTION[4], mCreateTime);
        values.put(CONTENT_PROJECTION[5], mSended);
        values.put(CONTENT_PROJECTION[6], DataUtils.convertListToString(ObjectId.toStringList(mSendedPictures)));

        if (mSendTime != null) {
            values.put(CONTENT_PROJECTION[7], mSendTime);
        } else {
            values.putNull(CONTENT_PROJECTION[7]);
        }

        if (mClearTime != null) {
            values.put(CONTENT_PROJECTION[8], mClearTime);
        } else {
            values.putNull(CONTENT_PROJECTION[8]);
        }

        values.put(CONTENT_PROJECTION[9], ItemPicture.toJsonString(mOldPictures));
        values.put(CONTENT_PROJECTION[10], ItemPicture.toJsonString(mNewPictures));
        values.put(CONTENT_PROJECTION[11], DataUtils.convertListToString(mOldHousesIds));
        values.put(CONTENT_PROJECTION[12], DataUtils.convertListToString(mNewHousesIds));
        // Safe to call without a null check on every path shown: the cursor constructor and the
        // new-yard branch both create a Geometry, and the other paths take the yard's area.
        values.put(CONTENT_PROJECTION[13], mOldArea.toJsonString());

        if (mModArea != null) {
            values.put(CONTENT_PROJECTION[14], mModArea.toJsonString());
        } else {
            values.putNull(CONTENT_PROJECTION[14]);
        }

        values.put(CONTENT_PROJECTION[15], mOldSquare);
        if (mModSquare != null) {
            values.put(CONTENT_PROJECTION[16], mModSquare);
        } else {
            values.putNull(CONTENT_PROJECTION[16]);
        }

        // Both flags are always written as false. The class has no fields for them, and the cursor
        // constructor does not read them.
        values.put(CONTENT_PROJECTION[17], false);
        values.put(CONTENT_PROJECTION[18], false);

        if(mRightholders != null) {
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(RightholderDTO.class, new RightholderDTO.Serializer())
                    .create();
            // Serialised with the same TypeToken used for reading, so the Integer keys come back
            // as the same map shape.
            String wJson = gson.toJson(mRightholders, new TypeToken<Map<Integer, RightholderDTO>>(){}.getType());
            values.put(CONTENT_PROJECTION[19], wJson);
        }

        values.put(CONTENT_PROJECTION[20], type.getValue());
        values.put(CONTENT_PROJECTION[21], destination.getValue());

        if(mOktmo != null) {
            values.put(CONTENT_PROJECTION[22], mOktmo);
        } else {
            values.putNull(CONTENT_PROJECTION[22]);
        }

        if(mName != null) {
            values.put(CONTENT_PROJECTION[23], mName);
        } else {
            values.putNull(CONTENT_PROJECTION[23]);
        }

        if(mValues != null) {
            values.put(CONTENT_PROJECTION[24], mValues.toString());
        } else {
            values.putNull(CONTENT_PROJECTION[24]);
        }
        values.put(CONTENT_PROJECTION[25], mClassId);

        if(mOldValues != null) {
            values.put(CONTENT_PROJECTION[26], mOldValues.toString());
        } else {
            values.putNull(CONTENT_PROJECTION[26]);
        }
    }

    /** Возвращает фото-атрибуты из метаданных класса. */
    List<Attribute.Photo> getPhotoAttributes(TerritoryClassifier.Metadata metadata) {
        // Keeps only those attributes in the class metadata that are Attribute.Photo instances,
        // preserving their order.
        List<Attribute.Photo> result = new ArrayList<>();
        List<AttributeType> attributes = metadata.getAttributes();
        for (AttributeType attr : attributes) {
            if (attr instanceof Attribute.Photo) {
                result.add(((Attribute.Photo) attr));
            }
        }
        return result;

    }

    /** Создаёт изменение для удаления двора. */
    public static ModYard delete(ItemYard lYard) {
        return new ModYard(lYard);
    }

    public Long getId() {
        return mId;
    }

    public String getOktmo() {
        return mOktmo;
    }

    public String getName() {
        return mName;
    }

    public YardContractType getType() {
        return type;
    }

    public YardContractDestination getDestination() {
        return destination;
    }

    public String getTitle() {
        return mTitle;
    }

    public ObjectId getYardId() {
        return mYardId;
    }

    public ActionType getActionType() {
        return mActionType;
    }

    public long getCreateTime() {
        return mCreateTime;
    }

    boolean isSended() {
        return mSended;
    }

    /**
     * Marks the record itself as sent. Its pictures are tracked separately through
     * markSended(ItemPicture).
     */
    void markSended() {
        mSended = true;
    }

    /**
     * After this call the picture is missing from getAddedPictures and getDeletedPictures results,
     * both per attribute and for the whole yard.
     */
    void markSended(ItemPicture picture) {
        mSendedPictures.add(picture.getId());
    }

    public void updateSendTime() {
        mSendTime = System.currentTimeMillis();
    }

    Long getSendTime() {
        return mSendTime;
    }

    /**
     * For example, take a flagged record with one photo attribute whose old list is [a] and new
     * list is [a, b]. If b is not in mSendedPictures, getAddedPictures returns [b] and the result
     * is false. After markSended(b) the lists are empty and the result is true. An unflagged
     * record is false whatever its pictures are.
     */
    public boolean isAllSended(TerritoryClassifier.Metadata metadata) {
        if (mSended) {
            for (Attribute.Photo attr : getPhotoAttributes(metadata)){
                if (!getAddedPictures(attr).isEmpty()) {
                    return false;
                }
                if (!getDeletedPictures(attr).isEmpty()) {
                    return false;
                }
            }
            return  true;
        } else {
            return false;
        }
    }

    public List<String> getOldHousesIds() {
        return mOldHousesIds;
    }

    public List<String> getNewHousesIds() {
        return mNewHousesIds;
    }

    public Geometry getOldArea() {
        return mOldArea;
    }

    public Geometry getModArea() {
        return mModArea;
    }

    public float getOldSquare() {
        return mOldSquare;
    }

    public Float getModSquare() {
        return mModSquare;
    }

    /**
     * getString throws when the field is missing and ItemPicture parsing may fail. Both are
     * caught, so any problem yields an empty list rather than an exception.
     */
    public List<ItemPicture> getOldPictures(Attribute.Photo attr) {
        if(mOldValues != null) {
            try {
                String wJson = mOldValues.getString(attr.getFieldName());
                if (wJson != null) {
                    return ItemPicture.fromJsonString(wJson);
                } else {
                    return new ArrayList<>();
                }
            } catch (Throwable t){
                return new ArrayList<>();
            }
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Checks has() first, so a missing field gives an empty list without raising. Parse failures
     * are printed and also give an empty list.
     */
    public List<ItemPicture> getNewPictures(Attribute.Photo attr) {
        if(mValues.has(attr.getFieldName())) {
            try {
                String wJson = mValues.getString(attr.getFieldName());
                if (wJson != null) {
                    return ItemPicture.fromJsonString(wJson);
                } else {
                    return new ArrayList<>();
                }
            } catch (Throwable t){
                t.printStackTrace();
                return new ArrayList<>();
            }
        } else {
            return new ArrayList<>();
        }

    }

    /**
     * Takes the DataUtils diff between the attribute's old and new lists, then drops the pictures
     * whose ids are already in mSendedPictures.
     */
    public List<ItemPicture> getAddedPictures(Attribute.Photo attr){
        List<ItemPicture> result = new ArrayList<>();
        List<ItemPicture> pictures = DataUtils.getAddedPictures(getOldPictures(attr), getNewPictures(attr));
        for (ItemPicture picture : pictures) {
            if (!mSendedPictures.contains(picture.getId())) {
                result.add(picture);
            }
        }
        return result;
    }

    public List<ItemPicture> getDeletedPictures(Attribute.Photo attr){
        List<ItemPicture> result = new ArrayList<>();
        List<ItemPicture> pictures = DataUtils.getDeletedPictures(getOldPictures(attr), getNewPictures(attr));
        for (ItemPicture picture : pictures) {
            if (!mSendedPictures.contains(picture.getId())) {
                result.add(picture);
            }
        }
        return result;
    }

    public List<ItemPicture> getOldPictures() {
        return mOldPictures;
    }

    public List<ItemPicture> getNewPictures() {
        return mNewPictures;
    }

    public Map<Integer, RightholderDTO> getRightholders() { return mRightholders; }

    /**
     * Same filtering as the per-attribute version, but over the whole-yard picture lists read from
     * columns 9 and 10 instead of the attribute values.
     */
    List<ItemPicture> getAddedPictures() {
        List<ItemPicture> result = new ArrayList<>();
        List<ItemPicture> pictures = DataUtils.getAddedPictures(mOldPictures, mNewPictures);
        for (ItemPicture picture : pictures) {
            if (!mSendedPictures.contains(picture.getId())) {
                result.add(picture);
            }
        }
        return result;
    }

    List<ItemPicture> getDeletedPictures() {
        List<ItemPicture> result = new ArrayList<>();
        List<ItemPicture> pictures = DataUtils.getDeletedPictures(mOldPictures, mNewPictures);
        for (ItemPicture picture : pictures) {
            if (!mSendedPictures.contains(picture.getId())) {
                result.add(picture);
            }
        }
        return result;
    }

    boolean hasValue(String name){
        return mValues.has(name);
    }

    /**
     * True only when the key is present and holds JSON null; a missing key gives false, unlike
     * hasValue.
     */
    boolean isNullValue(String name){
        return mValues.has(name) && mValues.isNull(name);
    }

    /**
     * Throws JSONException when the key is absent, so callers can check hasValue first.
     */
    String getStringValue(String name) throws JSONException {
        return mValues.getString(name);
    }

    public long getClassId() {
        return mClassId;
    }

    @Override
    public String toString() {
        return "ModYard{" +
                "mId=" + mId +
                ", mTitle='" + mTitle + '\'' +
                ", mYardId=" + mYardId +
                ", mActionType=" + mActionType +
                ", mCreateTime=" + mCreateTime +
                ", mSended=" + mSended +
                ", mSendedPictures=" + mSendedPictures +
                ", mSendTime=" + mSendTime +
                ", mClearTime=" + mClearTime +
                ", mOldPictures=" + mOldPictures +
                ", mNewPictures=" + mNewPictures +
                ", mOldHousesIds=" + mOldHousesIds +
                ", mNewHousesIds=" + mNewHousesIds +
                ", mOldArea=" + mOldArea +
                ", mModArea=" + mModArea +
                ", mOldSquare=" + mOldSquare +
                ", mModSquare=" + mModSquare +
                ", mRightholders=" + mRightholders +
                ", type=" + type +
                ", destination=" + destination +
                ", mOktmo='" + mOktmo + '\'' +
                ", mName='" + mName + '\'' +
                ", mValues=" + mValues +
                ", mOldValues=" + mOldValues +
                ", mClassId=" + mClassId +
                '}';
    }
}
