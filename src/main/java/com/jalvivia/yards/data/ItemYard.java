/*
 * ItemYard holds the editable state of one yard: its classifier metadata, category ids, pictures,
 * houses, area, square, per-category completion flags, rightholders, contract type, destination,
 * OKTMO, name and a JSON map of attribute values. A yard is built in one of four ways: fresh with
 * a generated id, from a stored DbItemYard, from an Add ModYard, or as a copy of another ItemYard.
 * The stored and Add paths replay every matching Edit mod through applyMod in list order. Only
 * after that are the house ids resolved in one HousesDataSource call, so the last mod decides the
 * houses. Metadata is found by a contract type name or by class id, and getAttributes,
 * getEditableAttributes and getPictures need it to be non-null.
 */
package com.jalvivia.yards.data;

import com.jalvivia.yards.contract.YardContractDestination;
import com.jalvivia.yards.contract.YardContractType;
import com.jalvivia.yards.data.database.ObjectId;
import com.jalvivia.yards.dto.classifier.TerritoryClassifier;
import com.jalvivia.yards.dto.rightholder.RightholderDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemYard {
    public static final boolean LOG_YARD_CLASS = false;

    private final long[] mCategoriesIds;
    private TerritoryClassifier.Metadata mMetadata;
    private final List<TerritoryClassifier> mTerritoryClassifiers;
    private long mClassId;
    private final ObjectId mId;
    private List<ItemPicture> mPictures;
    private final long mCreated;
    private final Long mModified;
    private List<ItemHouse> mHouses;
    private Geometry mArea;
    private Float mSquare;
    /**
     * Completion flags keyed by category id as a decimal string, each holding a boolean;
     * isComplete reads them and missing keys count as incomplete.
     */
    private JSONObject mCompleteValues;
    /**
     * Assigned straight from the DbItemYard, the mod or the setter without copying, so whoever
     * passed the map shares it with this yard.
     */
    private Map<Integer, RightholderDTO> rightholder;
    private YardContractType type;
    private YardContractDestination destination;
    private String mOktmo;
    private String mName;

    /**
     * Attribute values keyed by field name; applyMod and setValue write into it, getValue and
     * getValues read it.
     */
    private JSONObject mJsonValues;

    /**
     * Fallback metadata taken from the first classifier in the list; it is null when the list is
     * null or empty or the conversion throws, and a null result leaves getAttributes unusable.
     */
    private TerritoryClassifier.Metadata defaultMetadata() {
        if (mTerritoryClassifiers == null || mTerritoryClassifiers.isEmpty()) {
            return null;
        }
        try {
            return TerritoryClassifier.Contract.toMetadata(mTerritoryClassifiers.get(0));
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    private void onCreated() {
    }

    /**
     * Builds a new, unsaved yard with a generated id, the current time as creation time, no
     * modification time and empty immutable picture and house lists; no completion flags are
     * stored, so isComplete is false for every category.
     */
    public ItemYard(List<TerritoryClassifier> territoryClassifiers, DataScheme dataScheme, long classId) {
        mTerritoryClassifiers = territoryClassifiers;
        mClassId = classId;

        // With static classes the metadata always comes from the YARD type name and a failed
        // lookup aborts construction; otherwise a failed lookup by class id falls back to the
        // first classifier instead of throwing.
        if (TerritoryClassifier.SERVER_VERSION == TerritoryClassifier.ServerVersion.STATIC_CLASSES) {
            try {
                YardContractType type = YardContractType.YARD;
                mMetadata = TerritoryClassifier.Contract.findByNameCompat(type.getValue());
            } catch (Throwable e) {
                e.printStackTrace();
                throw new IllegalStateException(e);
            }
        } else {
            try {
                mMetadata = TerritoryClassifier.Contract.findById(mTerritoryClassifiers, mClassId);
            } catch (Throwable e) {
                e.printStackTrace();
                mMetadata = defaultMetadata();
            }
        }

        // A null scheme gives an empty category array, and then isAllComplete returns true because
        // there is nothing to check.
        if (dataScheme != null) {
            mCategoriesIds = dataScheme.getCategoriesIds();
        } else {
            mCategoriesIds = new long[0];
        }

        mId = ObjectId.generate(ObjectId.Type.Yard);
        mCreated = System.currentTimeMillis();
        mModified = null;
        mPictures = Collections.unmodifiableList(new ArrayList<ItemPicture>());
        mHouses = Collections.unmodifiableList(new ArrayList<ItemHouse>());

        mArea = null;
        mSquare = null;

        mCompleteValues = new JSONObject();
        rightholder = new HashMap<>();

        // The contract type follows the server version, not the class id: DYNAMIC for dynamic
        // classes, YARD in every other case.
        if (TerritoryClassifier.SERVER_VERSION == TerritoryClassifier.ServerVersion.DYNAMIC_CLASSES) {
            type = YardContractType.DYNAMIC;
        } else {
            type = YardContractType.YARD;
        }

        destination = YardContractDestination.YARD;
        mOktmo = null;
        mName = null;

        mJsonValues = new JSONObject();

        onCreated();
    }

    /**
     * Rebuilds a yard from its stored row and replays pending edits; unlike the fresh constructor,
     * dataScheme must be non-null here.
     */
    public ItemYard(List<TerritoryClassifier> territoryClassifiers,
                    DataScheme dataScheme, DbItemYard dbItemYard,
                        List<ModYard> mods, HousesDataSource housesDataSource,
                        List<DbItemYardInternal> internalData
                        ) throws JSONException {
        mTerritoryClassifiers = territoryClassifiers;
        mClassId = dbItemYard.mClassId;

        // Any stored type other than DYNAMIC, including null, goes through a lookup by name, and a
        // failure or a null type is rethrown as IllegalStateException.
        if (dbItemYard.type != YardContractType.DYNAMIC) {
            try {
                mMetadata = TerritoryClassifier.Contract.findByNameCompat(dbItemYard.type.getValue());
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            }
        } else {
            try {
                mMetadata = TerritoryClassifier.Contract.findById(mTerritoryClassifiers, mClassId);
            } catch (Throwable e) {
                e.printStackTrace();
                mMetadata = defaultMetadata();
            }
        }

        mCategoriesIds = dataScheme.getCategoriesIds();
        mId = dbItemYard.mId;

        // A stored null picture list becomes a mutable empty list; it is wrapped as unmodifiable
        // only after the mods, which may replace it.
        mPictures = dbItemYard.mPictures != null ? dbItemYard.mPictures : new ArrayList<ItemPicture>();
        mCreated = dbItemYard.mCreated;
        mModified = dbItemYard.mModified;

        List<String> housesIds = dbItemYard.mHousesIds != null ? dbItemYard.mHousesIds : new ArrayList<String>();

        mArea = dbItemYard.mArea;
        mSquare = dbItemYard.mSquare;

        // The loop does not break, so if several internal rows match this yard id, the last one
        // supplies the completion string.
        String completeString = null;
        for (DbItemYardInternal internal : internalData) {
            if (internal.mYardId.equals(mId)) {
                completeString = internal.mCompleteString;
            }
        }
        // Without a stored completion string, the single legacy mComplete flag is copied to every
        // category; for example categories 3 and 7 with mComplete true give {"3":true,"7":true}.
        if (completeString != null) {
            mCompleteValues = new JSONObject(completeString);
        } else {
            mCompleteValues = new JSONObject();
            for (long category : mCategoriesIds) {
                mCompleteValues.put(category + "", dbItemYard.mComplete);
            }
        }

        rightholder = dbItemYard.rightholder;
        type = dbItemYard.type;
        destination = dbItemYard.destination;
        mOktmo = dbItemYard.mOktmo;
        mName = dbItemYard.mName;

        // Re-parsing the values from their text form gives this yard its own JSON object, so the
        // edits applied below do not change the stored row's values.
        mJsonValues = new JSONObject(dbItemYard.mValues.toString());

        // Only Edit mods for this yard id are applied, in list order; each one replaces housesIds,
        // so the last matching mod decides which houses are loaded.
        for (ModYard mod : mods) {
            if (mod.getActionType() == ActionType.Edit && mId.equals(mod.getYardId())) {
                housesIds = applyMod(mod);
            }
        }

        mHouses = Collections.unmodifiableList(housesDataSource.getHouses(housesIds));
        mPictures = Collections.unmodifiableList(mPictures);

        onCreated();
    }

    /**
     * Builds a yard that exists only as an Add mod plus later edits. The metadata lookup runs
     * before the action check, so a failed lookup throws IllegalStateException even when the
     * action is not Add.
     */
    public ItemYard(List<TerritoryClassifier> territoryClassifiers, DataScheme dataScheme, ModYard modYard,
                        List<ModYard> mods, HousesDataSource housesDataSource,
                        List<DbItemYardInternal> internalData
                        ) throws JSONException, DataException {
        mTerritoryClassifiers = territoryClassifiers;
        mClassId = modYard.getClassId();

        if (modYard.getType() != YardContractType.DYNAMIC) {
            try {
                mMetadata = TerritoryClassifier.Contract.findByNameCompat(modYard.getType().getValue());
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            }
        } else {
            try {
                mMetadata = TerritoryClassifier.Contract.findById(mTerritoryClassifiers, mClassId);
            } catch (Throwable e) {
                e.printStackTrace();
                mMetadata = defaultMetadata();
            }
        }

        mCategoriesIds = dataScheme.getCategoriesIds();

        if (modYard.getActionType() != ActionType.Add) {
            throw new DataException("Incorrect action type. Must be <Add>");
        }

        mId = modYard.getYardId();

        mPictures = new ArrayList<>();
        mCreated = modYard.getCreateTime();
        mModified = null;

        String completeString = null;
        for (DbItemYardInternal internal : internalData) {
            if (internal.mYardId.equals(mId)) {
                completeString = internal.mCompleteString;
            }
        }
        if (completeString != null) {
            mCompleteValues = new JSONObject(completeString);
        } else {
            mCompleteValues = new JSONObject();
            for (long category : mCategoriesIds) {
                // With no stored completion string, a newly added yard starts incomplete in every
                // category.
                mCompleteValues.put(category + "", false);
            }
        }

        rightholder = modYard.getRightholders();
        type = modYard.getType();
        destination = modYard.getDestination();
        mOktmo = modYard.getOktmo();
        mName = modYard.getName();

        // Values start empty and are filled first by the Add mod itself and then by each matching
        // Edit mod.
        mJsonValues = new JSONObject();

        List<String> housesIds = applyMod(modYard);
        for (ModYard mod : mods) {
            if (mod.getActionType() == ActionType.Edit && mId.equals(mod.getYardId())) {
                housesIds = applyMod(mod);
            }
        }

        mHouses = Collections.unmodifiableList(housesDataSource.getHouses(housesIds));
        mPictures = Collections.unmodifiableList(mPictures);

        onCreated();
    }

    /**
     * Copies what the mod carries onto this yard. Pictures are always replaced. Area, square,
     * type, destination, OKTMO and name change only when the mod's value is non-null, and
     * rightholders only when the mod's map is non-empty, so a mod can never clear them. Attribute
     * values come from the mod only for fields in mMetadata, which stays as it was at construction
     * even when the mod changes the type.
     */
    private List<String> applyMod(ModYard modYard) throws JSONException {
        mPictures = Collections.unmodifiableList(modYard.getNewPictures());
        if (modYard.getModArea() != null) {
            mArea = modYard.getModArea();
        }
        if (modYard.getModSquare() != null) {
            mSquare = modYard.getModSquare();
        }
        if (modYard.getRightholders() != null && modYard.getRightholders().size() != 0) {
            rightholder = modYard.getRightholders();
        }
        if (modYard.getType() != null) {
            type = modYard.getType();
        }
        if (modYard.getDestination() != null) {
            destination = modYard.getDestination();
        }
        if (modYard.getOktmo() != null) {
            mOktmo = modYard.getOktmo();
        }
        if (modYard.getName() != null) {
            mName = modYard.getName();
        }

        for (AttributeType attributeType : getAttributes()) {
            if (modYard.hasValue(attributeType.getFieldName())) {
                if (modYard.isNullValue(attributeType.getFieldName())) {
                    // With org.json, putting null removes the key, so getValue then returns null
                    // for this field.
                    mJsonValues.put(attributeType.getFieldName(), null);
                } else {
                    mJsonValues.put(attributeType.getFieldName(), modYard.getStringValue(attributeType.getFieldName()));
                }
            }
        }
        // The mod's house ids become the current list; callers keep only the result of the last
        // applied mod.
        return modYard.getNewHousesIds();
    }

    /**
     * Copies another yard. For non-DYNAMIC types the class id and metadata are derived again from
     * the type name, while a DYNAMIC yard keeps the source's values. The rightholder map, category
     * array and mJsonValues are shared, so setValue on the copy also changes the source.
     * Completion flags come through getCompleteValues, which returns a separate parsed copy.
     * Pictures come through getPictures, so an empty list may be replaced by the photo attribute's
     * pictures.
     */
    public ItemYard(ItemYard itemYard) {
        mTerritoryClassifiers = itemYard.mTerritoryClassifiers;

        if (itemYard.getType() != YardContractType.DYNAMIC) {
            try {
                TerritoryClassifier.Metadata metadata
                        = TerritoryClassifier.Contract.findByNameCompat(itemYard.getType().getValue());

                mClassId = metadata.getId();
                mMetadata = metadata;

            } catch (Throwable e) {
                throw new IllegalStateException(e);
            }
        } else {
            mClassId = itemYard.mClassId;
            mMetadata = itemYard.mMetadata;
        }

        mCategoriesIds = itemYard.mCategoriesIds;
        mId = itemYard.getId();
        mPictures = itemYard.getPictures();
        mCreated = itemYard.getCreated();
        mModified = itemYard.getModified();
        mHouses = itemYard.getHouses();
        mArea = itemYard.getArea();
        mSquare = itemYard.getSquare();
        mCompleteValues = itemYard.getCompleteValues();
        rightholder = itemYard.rightholder;
        type = itemYard.type;
        destination = itemYard.destination;
        mOktmo = itemYard.mOktmo;
        mName = itemYard.mName;
        mJsonValues = itemYard.mJsonValues;

        onCreated();
    }

    /**
     * A class id of -1 matches the first classifier in the list; otherwise the classifier with the
     * same id is returned, and null is returned when none matches or the list is empty.
     */
    public TerritoryClassifier getClassifier() {
        for (TerritoryClassifier classifier : mTerritoryClassifiers) {
            if (mClassId == -1) {
                return classifier;
            } else if (classifier.getId() == mClassId) {
                return classifier;
            }
        }
        return null;
    }

    /**
     * Drops the loaded bitmap of every picture but keeps the picture entries in the list.
     */
    public void noPictures() {
        if (mPictures == null) {
            return;
        }

        for (ItemPicture itemPicture: mPictures) {
            itemPicture.mBitmap = null;
        }
    }

    public ObjectId getId() {
        return mId;
    }

    public void setOktmo(String oktmo) {
        mOktmo = oktmo;
    }
    public String getOktmo() {
        return mOktmo;
    }

    public void setName(String name) {
        mName = name;
    }
    public String getName() {
        return mName;
    }

    public void setRightholders(Map<Integer, RightholderDTO> rightholder) {
        this.rightholder = rightholder;
    }

    public Map<Integer, RightholderDTO> getRightholders() {
        return this.rightholder;
    }

    public void setType(YardContractType type) {
        this.type = type;
    }

    public YardContractType getType() {
        return this.type;
    }

    public void setDestination(YardContractDestination destination) {
        this.destination = destination;
    }
    public YardContractDestination getDestination() {
        return this.destination;
    }

    public void setPictures(List<ItemPicture> pictures) {
        mPictures = pictures;
    }

    /**
     * Needs non-null metadata even when the list is empty; a stored list that is not empty is
     * returned as it is.
     */
    public List<ItemPicture> getPictures() {
        if (mPictures.isEmpty()) {
            // Fall back to the pictures stored in the "photo" attribute
            Attribute.Photo photo = null;
            for (AttributeType attributeType : mMetadata.getEditableAttributes()) {
                if ("photo".equals(attributeType.getFieldName())) {
                    // The cast assumes the attribute named "photo" is an Attribute.Photo; any
                    // other type throws ClassCastException.
                    photo = (Attribute.Photo)attributeType;
                    break;
                }
            }
            if (photo != null) {
                return photo.getValue(this);
            }
        }
        return mPictures;
    }

    public long getCreated() {
        return mCreated;
    }

    public Long getModified() {
        return mModified;
    }

    public void setHouses(List<ItemHouse> houses) {
        mHouses = houses;
    }

    public List<ItemHouse> getHouses() {
        return mHouses;
    }

    public void setArea(Geometry polygon) {
        mArea = polygon;
    }

    public Geometry getArea() {
        return mArea;
    }

    public void setSquare(Float square) {
        mSquare = square;
    }

    /**
     * An unset square reads as 0, so callers cannot tell an unset square from a zero one.
     */
    public Float getSquare() {
        if (mSquare == null) {
            return 0f;
        }
        return mSquare;
    }

    public List<AttributeType> getAttributes() {
        return mMetadata.getAttributes();
    }

    public List<AttributeType> getEditableAttributes() {
        return mMetadata.getEditableAttributes();
    }

    /**
     * Returns a separate copy made through a text round trip, so callers cannot change this yard's
     * flags; a parse failure gives an empty object.
     */
    protected JSONObject getCompleteValues() {
        try {
            return new JSONObject(mCompleteValues.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public boolean isComplete(long id) {
        return mCompleteValues.optBoolean(String.valueOf(id), false);
    }

    /**
     * Checks every category of the scheme; an empty category array makes this true.
     */
    public boolean isAllComplete() {
        for (long categoryId : mCategoriesIds) {
            if (!isComplete(categoryId)) {
                return false;
            }
        }
        return true;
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

    /**
     * Errors are ignored; with org.json a null value removes the key instead of storing it.
     */
    public void setValue(AttributeType attribute, String value) {
        try {
            mJsonValues.put(attribute.getFieldName(), value);
        } catch (Exception e) { }
    }

    /**
     * Returns the live object, so changes made by the caller change this yard's values.
     */
    public JSONObject getValues() {
        return mJsonValues;
    }

    long getClassId() {
        return mClassId;
    }

    @Override
    public String toString() {
        return "ItemYard{" +
                ", mCategoriesIds=" + Arrays.toString(mCategoriesIds) +
                ", mClassId=" + mClassId +
                ", mId=" + mId +
                ", mCreated=" + mCreated +
                ", mModified=" + mModified +
                ", mPictures=" + mPictures +
                ", mHouses=" + mHouses +
                ", mArea=" + mArea +
                ", mSquare=" + mSquare +
                ", mCompleteValues=" + mCompleteValues +
                ", rightholder=" + rightholder +
                ", type=" + type +
                ", destination=" + destination +
                ", mOktmo='" + mOktmo + '\'' +
                ", mName='" + mName + '\'' +
                ", mJsonValues=" + mJsonValues +
                '}';
    }

    /**
     * Resolves house ids to houses in one call; the constructors wrap the returned list as
     * unmodifiable.
     */
    public interface HousesDataSource {
        List<ItemHouse> getHouses(List<String> id);
    }
}
