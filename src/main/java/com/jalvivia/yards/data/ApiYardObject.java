/*
 * Carries a yard object between local storage and the server. One constructor builds it from a
 * locally edited item and records the first photo attribute's field name. The other reads server
 * JSON, checks its sub_class against a DataScheme and copies only that type's attribute values.
 * Values are kept as a JSONObject of field name to text, which fillContentValues writes with the
 * other columns into a storage row.
 */
package com.jalvivia.yards.data;

import android.content.ContentValues;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiYardObject {
    public final String mId;
    public final long mCreated;
    public final Long mModified;
    public final Long mDeleted;
    private final String mYardId;
    private final long mSubclass;
    private final JSONObject mValues;
    /**
     * Set only by the item constructor; while null, addImageValues does nothing.
     */
    private String mPicturesFieldName;
    private final boolean mIsValidated;
    private final boolean mIsDraft;

    /**
     * Deleted and validation state are not written; draft is stored as a boolean.
     */
    public void fillContentValues(final ContentValues contentValues) {
        contentValues.put("id", mId);
        contentValues.put("created", mCreated);
        if (mModified != null) {
            contentValues.put("modified", mModified);
        } else {
            contentValues.putNull("modified");
        }
        contentValues.put("yard", mYardId);
        contentValues.put("subclass", mSubclass);
        contentValues.put("val", mValues.toString());
        contentValues.put("draft", mIsDraft);

    }

    public ApiYardObject(String yardEntryId, ItemYardObject itemYardObject) {
        this.mId = itemYardObject.getId().getServerId();
        this.mCreated = itemYardObject.getCreated();
        this.mModified = itemYardObject.getModified();
        this.mDeleted = null;
        this.mYardId = yardEntryId;
        this.mSubclass = itemYardObject.getObjectType().getId();
        this.mValues = itemYardObject.getJsonValues();
        // Only the first Photo attribute names the field that pictures go into.
        for (final AttributeType attribute: itemYardObject.getAttributes()) {
            if (attribute instanceof Attribute.Photo) {
                this.mPicturesFieldName = attribute.getFieldName();
                break;
            }
        }
        this.mIsValidated = false;
        this.mIsDraft = itemYardObject.isDraft();

    }

    /**
     * id, created, modified, deleted and territories are required; a missing key throws
     * JSONException.
     */
    public ApiYardObject(JSONObject jsonObject, final DataScheme dataScheme) throws JSONException, DataException {
        this.mId = jsonObject.getString("id");
        this.mCreated = DataUtils.fromServerDatetime(jsonObject.getString("created"));
        this.mModified = DataUtils.fromServerDatetime(jsonObject.getString("modified"));
        this.mDeleted = DataUtils.fromServerDatetime(jsonObject.getString("deleted"));
        // An empty territories array makes getString(0) throw JSONException.
        final JSONArray yards = jsonObject.getJSONArray("territories");
        // only the first territory is kept
        this.mYardId = yards.getString(0);
        this.mSubclass = jsonObject.getLong("sub_class");
        this.mValues = new JSONObject();
        // A sub_class missing from the scheme is logged and rejected with DataException, since its
        // attributes are needed to read the values.
        final ObjectType objectType = dataScheme.searchObjectTypeWithId(mSubclass);
        if (objectType == null) {
            Log.wtf("ApiYardObject", "SubClass not found: " + mSubclass + " for object: " + mId);
            throw new DataException("Incorrect <sub_class> of yard object");
        }
        for (final AttributeType attribute: objectType.getAttributes()) {
            // Attributes whose readServerValue returns null are left out of mValues.
            final String fieldValue = attribute.readServerValue(jsonObject);
            if (fieldValue != null) {
                mValues.put(attribute.getFieldName(), fieldValue);
            }
        }
        // A missing or JSON-null is_validated or is_draft counts as false.
        Boolean isValidated = jsonObject.isNull("is_validated") ? null : jsonObject.getBoolean("is_validated");
        this.mIsValidated = isValidated == null ? false : isValidated;
        Boolean isDraft = jsonObject.isNull("is_draft") ? null : jsonObject.getBoolean("is_draft");
        this.mIsDraft = isDraft == null ? false : isDraft;
    }

    /**
     * Stores the pictures as JSON array text under the photo field; a serializing failure is
     * ignored and leaves mValues unchanged.
     */
    public void addImageValues(final List<ApiPicture> imageValues) {
        if (mPicturesFieldName != null) {
            try {
                mValues.put(mPicturesFieldName, ApiPicture.toJsonString(imageValues));
            } catch (Exception e) {
            }
        }
    }
}
