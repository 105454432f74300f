/*
 * Holds one object type: its id, category, title, instruction, attribute list, style strings and
 * an optional image. It can be built from a database cursor row, from JSON, or as a fixed test
 * sample. The cursor constructor reuses a bitmap cached in ImageManager under the id. Otherwise it
 * hands the image blob to a shared single-thread executor, which decodes it, caches it and opens a
 * latch that getImage() waits on. Each constructor also keeps, as the editable list, the
 * attributes whose getUserInput() is true. toJSONObject() writes the keys the JSON constructor
 * reads, but the image is not carried, so a JSON-built type has none.
 */
package com.jalvivia.yards.data;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObjectType {

    /**
     * The cursor constructor reads the first six columns by position, so a query must keep them in
     * this order; the last four are looked up by name.
     */
    public static final String[] CONTENT_PROJECTION = {
            "id",
            "category_id",
            "descr",
            "image",
            "attributes",
            "instruction",
            "icon_slug",
            "outline",
            "fill",
            "line_type"
    };

    /**
     * Static and single-threaded, so every ObjectType shares it and blobs are decoded one at a
     * time, in the order the constructors submitted them.
     */
    private static ExecutorService mBitmapLoaderService = Executors.newSingleThreadExecutor();

    private final long mId;
    private final long mCategoryId;
    private final String mTitle;
    /**
     * Volatile because the decoder thread writes it while getImage() may read it without the lock
     * once useLock is false.
     */
    private volatile Bitmap mImage;
    private final List<AttributeType> mAttributes;
    /**
     * The attributes from mAttributes whose getUserInput() is true, in the same order.
     */
    private final List<AttributeType> mEditableAttributes;
    private final String mInstruction;

    /**
     * Set only while a decode task is queued or running; the task clears it, and after that
     * getImage() reads mImage directly.
     */
    private volatile boolean useLock;
    private final Lock lock = new ReentrantLock();
    /**
     * Opened by the decode task in its finally block, so it opens even if decoding throws; types
     * with no decode task never await it, because their useLock is false.
     */
    private final CountDownLatch mImageReady = new CountDownLatch(1);

    private final String mIconSlug;
    private final String mOutline;
    private final String mFill;
    private final String mLineType;

    /**
     * Used only by createTestObjectType. The attribute list is stored as passed, the editable list
     * is a plain ArrayList rather than an unmodifiable view, and the image and style strings are
     * null.
     */
    private ObjectType(long id, long categoryId, String title, String instruction, List<AttributeType> attributes) {
        mId = id;
        mCategoryId = categoryId;
        mTitle = title;
        mInstruction = instruction;
        mImage = null;
        mAttributes = attributes;
        mEditableAttributes = createEditableAttributes(attributes);
        mIconSlug = null;
        mOutline = null;
        mFill = null;
        mLineType = null;
    }

    /**
     * Expects a row laid out as CONTENT_PROJECTION. It throws JSONException if the attributes
     * column is not a JSON array or if one of its elements is not an object.
     */
    public ObjectType(Cursor cursor) throws JSONException {
        mId = cursor.getLong(0);
        mCategoryId = cursor.getLong(1);
        mTitle = cursor.getString(2);

        Bitmap image = ImageManager.getInstance().getConstBitmap(mId);
        if (null == image) {
            // A null blob column leaves the image null and useLock false, so getImage() returns
            // null without waiting.
            if (cursor.isNull(3)) {
                mImage = null;
            } else {
                // Decode the image in the background; getImage() waits on the lock until it is ready
                useLock = true;
                // The bytes are taken from the cursor now, so the task never touches the cursor
                // itself.
                final byte[] blob = cursor.getBlob(3);
                // The lock is taken inside the task, not here; getImage() first waits for the
                // task to finish, so it does not return before the decode has run.
                mBitmapLoaderService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            lock.lock();
                            // decodeStream returns null for bytes it cannot decode; that null is
                            // still passed to setConstBitmap and returned by getImage().
                            mImage = BitmapFactory.decodeStream(new ByteArrayInputStream(blob));
                            ImageManager.getInstance().setConstBitmap(mId, mImage);
                            useLock = false;
                        } finally {
                            lock.unlock();
                            mImageReady.countDown();
                        }
                    }
                });
            }
        } else {
            // A cached bitmap was found, so no task is started and getImage() never waits.
            useLock = false;
            mImage = image;
        }

        JSONArray attrsJSON = new JSONArray(cursor.getString(4));
        List<AttributeType> attributes = new ArrayList<>();
        List<AttributeType> editableAttributes = new ArrayList<>();

        // The editable list is filled in this same pass with the same getUserInput() test, rather
        // than by createEditableAttributes.
        for (int i = 0; i < attrsJSON.length(); i++) {
            AttributeType attributeType =
                    AttributeType.createAttribute(attrsJSON.getJSONObject(i));
            attributes.add(attributeType);
            if (attributeType.getUserInput())
                editableAttributes.add(attributeType);
        }
        mAttributes = Collections.unmodifiableList(attributes);
        mEditableAttributes = Collections.unmodifiableList(editableAttributes);

        // A SQL NULL instruction stays null instead of becoming a string.
        if (cursor.isNull(5))
            mInstruction = null;
        else
            mInstruction = cursor.getString(5);

        // getColumnIndex returns -1 when a column is absent, so all four of these columns must be
        // in the cursor's projection.
        mIconSlug = cursor.getString(cursor.getColumnIndex("icon_slug"));
        mOutline = cursor.getString(cursor.getColumnIndex("outline"));
        mFill = cursor.getString(cursor.getColumnIndex("fill"));
        mLineType = cursor.getString(cursor.getColumnIndex("line_type"));
    }

    /**
     * Reads the shape written by toJSONObject(). The image is left null and useLock false, so
     * getImage() returns null for types built this way.
     */
    ObjectType(JSONObject jsonObject) throws JSONException {
        mId = jsonObject.getLong("id");
        mCategoryId = jsonObject.getLong("categoryId");
        mTitle = jsonObject.getString("title");
        // The null fallback keeps a missing instruction null instead of an empty string;
        // toJSONObject() omits the key for a null instruction, because JSONObject.put removes a
        // key when given null.
        mInstruction = jsonObject.optString("instruction", null);
        mImage = null;

        JSONArray attrsJSON = jsonObject.getJSONArray("attributes");
        List<AttributeType> attributes = new ArrayList<>();

        for (int i = 0; i < attrsJSON.length(); i++) {
            AttributeType attributeType =
                    AttributeType.createAttribute(attrsJSON.getJSONObject(i));
            attributes.add(attributeType);
        }
        mAttributes = Collections.unmodifiableList(attributes);
        mEditableAttributes = Collections.unmodifiableList(createEditableAttributes(attributes));

        // A missing key gives null, while any value that is present, string or not, is stored as
        // its text form.
        mIconSlug = jsonObject.has("icon_slug") ? jsonObject.get("icon_slug").toString() : null;
        mOutline = jsonObject.has("outline") ? jsonObject.get("outline").toString() : null;
        mFill = jsonObject.has("fill") ? jsonObject.get("fill").toString() : null;
        mLineType = jsonObject.has("line_type") ? jsonObject.get("line_type").toString() : null;
    }

    /**
     * Serialises everything but the image. Keys with null values are dropped by put, and the JSON
     * constructor reads them back as null.
     */
    JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("id", mId);
        json.put("categoryId", mCategoryId);
        json.put("title", mTitle);
        json.put("instruction", mInstruction);

        JSONArray attrsJSON = new JSONArray();
        for (AttributeType attr : mAttributes) {
            attrsJSON.put(attr.toJSONObject());
        }
        json.put("attributes", attrsJSON);

        json.put("icon_slug", mIconSlug);
        json.put("outline", mOutline);
        json.put("fill", mFill);
        json.put("line_type", mLineType);

        return json;
    }

    /**
     * Keeps the attributes with getUserInput() true, in input order; an empty input gives an
     * empty, modifiable list.
     */
    private static List<AttributeType> createEditableAttributes(List<AttributeType> attributes) {
        List<AttributeType> editableAttributes = new ArrayList<>();

        for (AttributeType attr : attributes) {
            if (attr.getUserInput())
                editableAttributes.add(attr);
        }
        return editableAttributes;
    }

    public long getId() {
        return mId;
    }

    public long getCategoryId() {
        return mCategoryId;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Reads the image with the lock held while a decode may be running, so it waits for that
     * decode to finish. It can still return null if there is no blob or the decode fails.
     */
    public Bitmap getImage() {
        // The branch depends on useLock at the moment of the call; once the task has finished it
        // is false, and the volatile mImage is read directly.
        if (useLock) {
            try {
                mImageReady.await();
            } catch (InterruptedException e) {
                // On interrupt the wait ends early and the interrupt flag is restored; the image
                // read next may still be null if the decode has not run yet.
                Thread.currentThread().interrupt();
            }
            try {
                lock.lock();
                return mImage;
            } finally {
                lock.unlock();
            }
        } else {
            return mImage;
        }
    }

    public String getIconSlug() { return mIconSlug; }

    public String getOutline() { return mOutline; }

    public String getFill() { return mFill; }

    public String getLineType() { return mLineType; }

    public List<AttributeType> getAttributes() {
        return mAttributes;
    }

    public List<AttributeType> getEditableAttributes() {
        return mEditableAttributes;
    }

    public String getInstruction() {
        return mInstruction;
    }

    /**
     * Builds a sample with eleven attributes covering ten distinct AttributeType.Type values, with
     * Text used twice; all of them share one unit string.
     */
    public static ObjectType createTestObjectType(long id, long categoryId) throws JSONException {
        List<AttributeType> attributes = new ArrayList<>();
        attributes.add(AttributeType.createTestAttribute(
                AttributeType.Type.Bool,
                "bool",
                "Чекбокс",
                "кг",
                true,
                true,
                "true",
                false));
        attributes.add(AttributeType.createTestAttribute(
                AttributeType.Type.Text,
                "text1",
                "Текст",
                "кг",
                true,
                true,
                null,
                false));
        attributes.add(AttributeType.createTestAttribute(
                AttributeType.Type.Text,
                "text2",
                "Текст со списком",
                "кг",
                true,
                true,
                null,
                true));
        attributes.add(AttributeType.createTestAttribute(
                AttributeType.Type.ValueList,
                "valueList",
                "Список",
                "кг",
                true,
                true,
                null,
                true));
        attributes.add(AttributeType.createTestAttribute(
                AttributeType.Type.Quantity,
                "quantity",
                "Количество",
                "кг",
                true,
                true,
                null,
                false));
        attributes.add(AttributeType.createTestAttribute(
                AttributeType.Type.Decimal,
                "Decimal",
                "Десятичное",
                "кг",
                true,
                true,
                null,
                false));
        attributes.add(AttributeType.createTestAttribute(
                AttributeType.Type.Date,
                "date",
                "Дата",
                "кг",
                true,
                true,
                null,
                false));
        attributes.add(AttributeType.createTestAttribute(
                AttributeType.Type.Photo,
                "photo",
                "Фото",
                "кг",
                true,
                true,
                null,
                false));
        attributes.add(AttributeType.createTestAttribute(
                AttributeType.Type.Point,
                "point",
                "Точка",
                "кг",
                true,
                true,
                null,
                false));
        attributes.add(AttributeType.createTestAttribute(
                AttributeType.Type.Polygon,
                "polygon",
                "Полигон",
                "кг",
                true,
                true,
                null,
                false));
        attributes.add(AttributeType.createTestAttribute(
                AttributeType.Type.Polyline,
                "polyline",
                "Линия",
                "кг",
                true,
                true,
                null,
                false));

        // Goes through the private constructor, so the image and style strings are null and
        // getImage() returns null without waiting.
        return new ObjectType(
                id,
                categoryId,
                "Тестовый объект",
                "Офигенное описание объекта",
                attributes
        );
    }

}
