/*
 * Holds one pending change to a yard object and converts it to and from a database row. The change
 * is either a delete or the edited values of a MutableYardObject. Rows are read by position in
 * CONTENT_PROJECTION order and written back through fillContentValues. For each photo attribute,
 * the original object's pictures are compared with the new JSON values to find pictures still to
 * upload or remove. markSended(picture) records a picture id so later comparisons skip that
 * picture, and markSended() flags the values themselves, so isAllSended becomes true only once
 * both are done.
 */
package com.jalvivia.yards.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalvivia.yards.data.database.ObjectId;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores all changed attributes of yard object.
 * Draft also store there.
 */
public class ModYardObject {

    /**
     * Column order here must match the positional reads in the Cursor constructor, which advance
     * one column at a time from index 0; only is_draft is looked up by name.
     */
    public static final String[] CONTENT_PROJECTION = {
            "id",
            "title",
            "yard_id",
            "yard_object_id",
            "action_type",
            "create_time",
            "sended",
            "sended_pictures",
            "send_time",
            "clear_time",
            "original_yard_object",
            "object_type",
            "val",
            "is_draft",
    };

    private final Long mId;
    private final String mTitle;
    private final ObjectId mYardId;
    private final ObjectId mYardObjectId;
    /**
     * Can change through setActionType and is stored by ordinal, so reordering the ActionType
     * constants changes how stored rows decode.
     */
    private ActionType mActionType;
    private final long mCreateTime;
    private boolean mSended;
    /**
     * Ids passed to markSended(picture); getAddedPictures and getDeletedPictures leave these ids
     * out of their results.
     */
    private final Set<ObjectId> mSendedPictures;
    private Long mSendTime;
    private final Long mClearTime;
    private final ItemYardObject mOriginalYardObject;
    private final ObjectType mObjectType;
    /**
     * New attribute values keyed by attribute field name; empty for a delete.
     */
    private final JSONObject mValues;
    private final boolean mIsDraft;

    // Load from database.
    public ModYardObject(Cursor cursor) throws JSONException, DataException {
        // The cursor must be projected with CONTENT_PROJECTION, because the index is incremented
        // after each read and a missing or reordered column shifts every later field.
        int column = 0;
        mId = cursor.getLong(column++);
        mTitle = cursor.getString(column++);
        mYardId = ObjectId.fromString(ObjectId.Type.Yard, cursor.getString(column++));
        mYardObjectId = ObjectId.fromString(ObjectId.Type.YardObject, cursor.getString(column++));
        // Turns the stored ordinal back into an enum constant; a value outside the enum's range
        // throws ArrayIndexOutOfBoundsException.
        mActionType = ActionType.values()[cursor.getInt(column++)];
        mCreateTime = cursor.getLong(column++);
        mSended = cursor.getInt(column++) == 1;
        mSendedPictures = ObjectId.fromStringList(ObjectId.Type.Picture,
                DataUtils.convertStringToList(cursor.getString(column++)));
        // Nullable columns are checked with isNull first, since getLong cannot report a null; the
        // index is advanced separately because it is used twice.
        mSendTime = cursor.isNull(column) ? null : cursor.getLong(column);
        column++;
        mClearTime = cursor.isNull(column) ? null : cursor.getLong(column);
        column++;
        // A null original means there is no prior object to compare against, and getOldPictures
        // then yields an empty list.
        mOriginalYardObject = !cursor.isNull(column) ?
                new ItemYardObject(new JSONObject(cursor.getString(column))) : null;
        column++;
        mObjectType = new ObjectType(new JSONObject(cursor.getString(column++)));
        mValues = new JSONObject(cursor.getString(column++));
        mIsDraft = cursor.getInt(cursor.getColumnIndex("is_draft")) == 1;
    }

    // For delete.
    private ModYardObject(ItemYardObject yardObject, ItemYard yard) {
        mId = null;
        // The first house's address becomes the title; a yard with no houses gets an empty title.
        if (yard.getHouses().size() > 0) {
            mTitle = yard.getHouses().get(0).getAddress();
        } else {
            mTitle = "";
        }
        mYardId = yard.getId();
        mYardObjectId = yardObject.getId();
        mActionType = ActionType.Delete;
        mCreateTime = System.currentTimeMillis();
        mSended = false;
        mSendedPictures = new HashSet<>();
        mSendTime = null;
        mClearTime = null;
        mOriginalYardObject = yardObject;
        mObjectType = yardObject.getObjectType();
        // A delete carries no values, so getNewPictures returns an empty list for every photo
        // attribute.
        mValues = new JSONObject();
        mIsDraft = yardObject.isDraft();
    }

    // From an edited yard object.
    public ModYardObject(MutableYardObject mutableYardObject, ItemYard yard) {
        mId = null;
        if (yard.getHouses().size() > 0) {
            mTitle = yard.getHouses().get(0).getAddress();
        } else {
            mTitle = "";
        }
        mYardId = yard.getId();
        mYardObjectId = mutableYardObject.getId();
        mActionType = mutableYardObject.getActionType();
        mCreateTime = System.currentTimeMillis();
        mSended = false;
        mSendedPictures = new HashSet<>();
        mSendTime = null;
        mClearTime = null;
        // Keeping the original lets the picture comparison see the old photo values next to the
        // edited ones.
        mOriginalYardObject = mutableYardObject.getOriginalYardObject();
        mObjectType = mutableYardObject.getObjectType();
        mValues = mutableYardObject.getJsonValues();
        mIsDraft = mutableYardObject.isDraft();
    }

    /**
     * Writes every column of CONTENT_PROJECTION except id; nullable fields use putNull so that
     * updating a row overwrites an older value with NULL instead of leaving it in place.
     */
    public void fillContentValues(ContentValues values) throws JSONException {
        values.put("title", mTitle);
        values.put("yard_id", mYardId.toString());
        values.put("yard_object_id", mYardObjectId.toString());
        values.put("action_type", mActionType.ordinal());
        values.put("create_time", mCreateTime);
        // SQLite stores the boolean as 1 or 0, which matches the == 1 check used when reading.
        values.put("sended", mSended);
        values.put("sended_pictures",
                DataUtils.convertListToString(ObjectId.toStringList(mSendedPictures)));
        if (mSendTime != null) {
            values.put("send_time", mSendTime);
        } else {
            values.putNull("send_time");
        }
        if (mClearTime != null) {
            values.put("clear_time", mClearTime);
        } else {
            values.putNull("clear_time");
        }
        if (mOriginalYardObject != null) {
            values.put("original_yard_object",
                    mOriginalYardObject.toJSONObject().toString());
        } else {
            values.putNull("original_yard_object");
        }
        values.put("object_type", mObjectType.toJSONObject().toString());
        values.put("val", mValues.toString());
        values.put("is_draft", mIsDraft);
    }

    /**
     * Factory for a delete change; the private constructor fixes the action type to Delete and
     * keeps the object as the original.
     */
    public static ModYardObject delete(ItemYardObject yardObject, ItemYard yard) {
        return new ModYardObject(yardObject, yard);
    }

    /**
     * Keeps only the object type's photo attributes, in the order getAttributes returns them.
     */
    List<Attribute.Photo> getPhotoAttributes() {
        List<Attribute.Photo> result = new ArrayList<>();
        for (AttributeType attribute : mObjectType.getAttributes()) {
            if (attribute instanceof Attribute.Photo) {
                result.add((Attribute.Photo) attribute);
            }
        }
        return result;
    }

    private List<ItemPicture> getOldPictures(Attribute.Photo attribute) {
        if (mOriginalYardObject != null) {
            return attribute.getValue(mOriginalYardObject);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Parses pictures from the JSON string stored under the attribute's field name; a missing key
     * gives an empty list.
     */
    List<ItemPicture> getNewPictures(Attribute.Photo attribute) {
        if (mValues.has(attribute.getFieldName())) {
            return attribute.getPictures(mValues.optString(attribute.getFieldName()));
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Takes the pictures DataUtils reports as added between the old and new lists and drops any
     * whose id is in mSendedPictures, so a picture stops appearing here once markSended(picture)
     * has been called for it.
     */
    List<ItemPicture> getAddedPictures(Attribute.Photo attribute) {
        List<ItemPicture> result = new ArrayList<>();
        for (ItemPicture picture : DataUtils.getAddedPictures(getOldPictures(attribute), getNewPictures(attribute))) {
            if (!mSendedPictures.contains(picture.getId())) {
                result.add(picture);
            }
        }
        return result;
    }

    /**
     * Applies the same filtering as getAddedPictures to the pictures DataUtils reports as deleted.
     */
    List<ItemPicture> getDeletedPictures(Attribute.Photo attribute) {
        List<ItemPicture> result = new ArrayList<>();
        for (ItemPicture picture : DataUtils.getDeletedPictures(getOldPictures(attribute), getNewPictures(attribute))) {
            if (!mSendedPictures.contains(picture.getId())) {
                result.add(picture);
            }
        }
        return result;
    }

    public Long getId() {
        return mId;
    }

    public boolean isDraft() {
        return mIsDraft;
    }

    public boolean isNotDraft() {
        return !mIsDraft;
    }

    public String getTitle() {
        return mTitle;
    }

    public ObjectId getYardId() {
        return mYardId;
    }

    public ObjectId getYardObjectId() {
        return mYardObjectId;
    }

    public void setActionType(ActionType actionType) {
        mActionType = actionType;
    }

    public ActionType getActionType() {
        return mActionType;
    }

    public long getCreateTime() {
        return mCreateTime;
    }

    public boolean isSended() {
        return mSended;
    }

    ItemYardObject getOriginalYardObject() {
        return mOriginalYardObject;
    }

    public ObjectType getObjectType() {
        return mObjectType;
    }

    /**
     * Marks the attribute values as sent; pictures are tracked separately through the overload
     * below.
     */
    void markSended() {
        mSended = true;
    }

    /**
     * Adds the picture's id to a set, so repeating the call has no further effect.
     */
    void markSended(ItemPicture picture) {
        mSendedPictures.add(picture.getId());
    }

    public void updateSendTime() {
        mSendTime = System.currentTimeMillis();
    }

    public Long getSendTime() {
        return mSendTime;
    }

    /**
     * True only when the values were marked sent and no photo attribute has an unmarked added or
     * deleted picture; when the values are unsent it returns false without computing any picture
     * lists.
     */
    public boolean isAllSended() {
        if (mSended) {
            for (Attribute.Photo attr : getPhotoAttributes()) {
                if (getAddedPictures(attr).size() > 0 || getDeletedPictures(attr).size() > 0) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    boolean hasValue(String name) {
        return mValues.has(name);
    }

    /**
     * Tells a key explicitly set to JSON null apart from an absent key, which hasValue alone
     * cannot do.
     */
    boolean isNullValue(String name) {
        return mValues.has(name) && mValues.isNull(name);
    }

    /**
     * Throws JSONException when the name is absent.
     */
    String getStringValue(String name) throws JSONException {
        return mValues.getString(name);
    }

    @Override
    public String toString() {
        return "ModYardObject{" +
                "mId=" + mId +
                ", mTitle='" + mTitle + '\'' +
                ", mYardId=" + mYardId +
                ", mYardObjectId=" + mYardObjectId +
                ", mActionType=" + mActionType +
                ", mCreateTime=" + mCreateTime +
                ", mSended=" + mSended +
                ", mSendedPictures=" + mSendedPictures +
                ", mSendTime=" + mSendTime +
                ", mClearTime=" + mClearTime +
                ", mOriginalYardObject=" + mOriginalYardObject +
                ", mObjectType=" + mObjectType +
                ", mValues=" + mValues +
                ", mIsDraft=" + mIsDraft +
                '}';
    }
}
