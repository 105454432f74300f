/*
 * ItemYardObject is one object placed in a yard: an ObjectType that defines its attributes, a JSON
 * map of attribute values keyed by field name, a draft flag and its times. It is built new with a
 * generated id, from a stored DbItemYardObject, from an Add ModYardObject, from JSON or as a copy.
 * The stored and Add paths then replay every Edit mod with this object's id through applyMod in
 * list order. toJSONObject writes id, created, optional modified, type and values, which the JSON
 * constructor reads back. The draft flag is not part of that JSON form.
 */
package com.jalvivia.yards.data;

import com.jalvivia.yards.data.database.ObjectId;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemYardObject {

    private final ObjectId mId;
    private final long mCreated;
    private final Long mModified;
    private final ObjectType mObjectType;

    private final JSONObject mJsonValues;
    private boolean mIsDraft;

    /**
     * A new object gets a generated id and the current creation time, and starts with no values
     * and as not a draft.
     */
    protected ItemYardObject(ObjectType objectType) {
        mId = ObjectId.generate(ObjectId.Type.YardObject);
        mCreated = System.currentTimeMillis();
        mModified = null;
        mObjectType = objectType;

        mJsonValues = new JSONObject();

        mIsDraft = false;
    }

    /**
     * Values are parsed again from the stored row's text, so the edits applied afterwards do not
     * change the row's own JSON object.
     */
    public ItemYardObject(DbItemYardObject dbItemYardObject, List<ModYardObject> mods) throws JSONException {
        mId = dbItemYardObject.mId;
        mCreated = dbItemYardObject.mCreated;
        mModified = dbItemYardObject.mModified;

        mObjectType = dbItemYardObject.mObjectType;

        mJsonValues = new JSONObject(dbItemYardObject.mValues.toString());
        mIsDraft = dbItemYardObject.mIsDraft;

        for (ModYardObject mod : mods) {
            if (mod.getActionType() == ActionType.Edit && mId.equals(mod.getYardObjectId())) {
                applyMod(mod);
            }
        }
    }

    /**
     * Throws DataException unless the mod is an Add. Only the type's attributes that have non-null
     * values are copied, so a null in the Add mod leaves the field absent.
     */
    public ItemYardObject(ModYardObject modYardObject, List<ModYardObject> mods) throws JSONException, DataException {
        if (modYardObject.getActionType() != ActionType.Add) {
            throw new DataException("Incorrect action type. Must be <Add>");
        }

        mId = modYardObject.getYardObjectId();
        mCreated = modYardObject.getCreateTime();
        mModified = null;

        mObjectType = modYardObject.getObjectType();

        mJsonValues = new JSONObject();
        for (AttributeType attributeType : mObjectType.getAttributes()) {
            if (modYardObject.hasValue(attributeType.getFieldName())
                    && !modYardObject.isNullValue(attributeType.getFieldName())) {
                mJsonValues.put(attributeType.getFieldName(),
                        modYardObject.getStringValue(attributeType.getFieldName()));
            }
        }
        mIsDraft = modYardObject.isDraft();

        for (ModYardObject mod : mods) {
            if (mod.getActionType() == ActionType.Edit && mId.equals(mod.getYardObjectId())) {
                applyMod(mod);
            }
        }
    }

    /**
     * Requires "id", "created", "type" and "values", with "modified" optional. The "values" object
     * is used directly and not copied, and the draft flag keeps its default of false.
     */
    ItemYardObject(JSONObject jsonObject) throws JSONException {
        mId = ObjectId.fromString(ObjectId.Type.YardObject, jsonObject.getString("id"));
        mCreated = jsonObject.getLong("created");
        mModified = jsonObject.has("modified") ? jsonObject.getLong("modified") : null;

        mObjectType = new ObjectType(jsonObject.getJSONObject("type"));

        mJsonValues = jsonObject.getJSONObject("values");
    }

    JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", mId);
        jsonObject.put("created", mCreated);
        if (mModified != null) {
            jsonObject.put("modified", mModified);
        }

        jsonObject.put("type", mObjectType.toJSONObject());
        jsonObject.put("values", getJsonValues());

        return jsonObject;
    }

    /**
     * The copy shares the same JSON values object, so edits through either object are seen by
     * both; the draft flag is not copied, so the copy starts as not a draft.
     */
    protected ItemYardObject(ItemYardObject itemYardObject) {
        mId = itemYardObject.getId();
        mCreated = itemYardObject.getCreated();
        mModified = itemYardObject.getModified();

        mObjectType = itemYardObject.getObjectType();

        mJsonValues = itemYardObject.getJsonValues();
    }

    /**
     * Only the type's attributes are read from the mod, and a null value removes the key. The
     * draft flag is taken from the mod only when it carries at least one of those attributes; a
     * mod that touches none leaves the flag unchanged.
     */
    private void applyMod(ModYardObject mod) throws JSONException {
        for (AttributeType attributeType : mObjectType.getAttributes()) {
            if (mod.hasValue(attributeType.getFieldName())) {
                if (mod.isNullValue(attributeType.getFieldName())) {
                    mJsonValues.put(attributeType.getFieldName(), null);
                } else {
                    mJsonValues.put(attributeType.getFieldName(),
                            mod.getStringValue(attributeType.getFieldName()));
                }
                mIsDraft = mod.isDraft();
            }
        }
    }

    public ObjectId getId() {
        return mId;
    }

    public boolean isDraft() {
        return mIsDraft;
    }

    public long getCreated() {
        return mCreated;
    }

    public Long getModified() {
        return mModified;
    }

    public ObjectType getObjectType() {
        return mObjectType;
    }

    /**
     * Name and instruction come from the object type, so every object of one type shares them.
     */
    public String getName() {
        return mObjectType.getTitle();
    }

    public String getInstruction() {
        return mObjectType.getInstruction();
    }

    public List<AttributeType> getAttributes() {
        return mObjectType.getAttributes();
    }

    protected JSONObject getJsonValues() {
        return mJsonValues;
    }

    /**
     * Keys that are absent give null, and any error while reading is printed and also gives null.
     */
    String getValue(String name) {
        try {
            if (mJsonValues.has(name)) {
                return mJsonValues.getString(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<AttributeType> getEditableAttributes() {
        return mObjectType.getEditableAttributes();
    }

    public boolean isFilled() {
        return true;
    }

    public void updateIsFilled() {
    }

    @Override
    public String toString() {
        return "ItemYardObject{" +
                "mId=" + mId +
                ", mCreated=" + mCreated +
                ", mModified=" + mModified +
                ", mObjectType=" + mObjectType +
                ", mJsonValues=" + mJsonValues +
                '}';
    }
}
