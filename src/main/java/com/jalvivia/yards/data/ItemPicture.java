/*
 * Describes one picture that is either a file on the device or a remote photo with a thumbnail,
 * keyed by a picture id and a date. Lists of pictures travel as a single JSON array string:
 * toJsonString joins each picture's object, and fromJsonString parses such text back. A picture
 * made from a file gets a fresh id and the current time, while one read from JSON keeps the stored
 * id or gets a new one when the key is absent.
 */
package com.jalvivia.yards.data;

import android.graphics.Bitmap;

import com.jalvivia.yards.data.database.ObjectId;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public class ItemPicture {
    private final ObjectId mId;
    private final String mFilePath;
    private final String mPhotoUrl;
    private final String mThumbnailUrl;
    private final Long mDate;

    // Optional decoded image, not copied by the copy constructor and not written to JSON.
    public Bitmap mBitmap;

    protected ItemPicture(ItemPicture itemPicture) {
        mId = itemPicture.mId;
        mFilePath = itemPicture.mFilePath;
        mPhotoUrl = itemPicture.mPhotoUrl;
        mThumbnailUrl = itemPicture.mThumbnailUrl;
        mDate = itemPicture.mDate;
    }

    // A new local picture has a file path but no photo or thumbnail link.
    public ItemPicture(File file) {
        mId = ObjectId.generate(ObjectId.Type.Picture);
        mFilePath = file.getAbsolutePath();
        mPhotoUrl = null;
        mThumbnailUrl = null;
        mDate = System.currentTimeMillis();
    }

    protected ItemPicture(JSONObject jsonObject) {
        // When the JSON has no id, a freshly generated picture id is used instead.
        mId = ObjectId.fromString(ObjectId.Type.Picture,
                jsonObject.optString("id", ObjectId.generate(ObjectId.Type.Picture).toString()));
        mFilePath = jsonObject.optString("path", null);
        mPhotoUrl = jsonObject.optString("photo", null);
        mThumbnailUrl = jsonObject.optString("thumbnail", null);
        // A missing date reads as 0, not null.
        mDate = jsonObject.optLong("date");
    }

    // Keys whose value is null are left out, which the reading constructor turns back into nulls;
    // any failure yields an empty object.
    protected JSONObject toJsonObject() {
        try {
            JSONObject json = new JSONObject();
            json.put("id", mId);
            if (mFilePath != null) json.put("path", mFilePath);
            if (mPhotoUrl != null) json.put("photo", mPhotoUrl);
            if (mThumbnailUrl != null) json.put("thumbnail", mThumbnailUrl);
            json.put("date", mDate);
            return json;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public ObjectId getId() {
        return mId;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public String getPhotoUrl() {
        return mPhotoUrl;
    }

    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    // Local means a file path is present, whether or not remote links also exist.
    public boolean isLocal() {
        return mFilePath != null;
    }

    public Long getDate() {
        return mDate;
    }

    protected static ItemPicture newInstance(JSONObject jsonObject) {
        return new ItemPicture(jsonObject);
    }

    // Throws JSONException when the text is not an array or an element is not an object; an empty
    // array gives an empty list.
    static List<ItemPicture> fromJsonString(String jsonString) throws JSONException {
        List<ItemPicture> result = new ArrayList<>();
        JSONArray json = new JSONArray(jsonString);
        for (int i = 0; i < json.length(); i++)
            result.add(new ItemPicture(json.getJSONObject(i)));
        return result;
    }

    // Joins each picture's JSON with commas between them, so an empty list gives "[]" and two
    // pictures give "[a,b]".
    static String toJsonString(List<ItemPicture> pictures) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        boolean first = true;
        for (ItemPicture picture : pictures) {
            if (!first) sb.append(",");
            sb.append(picture.toJsonObject());
            first = false;
        }
        sb.append("]");
        return sb.toString();
    }
}
