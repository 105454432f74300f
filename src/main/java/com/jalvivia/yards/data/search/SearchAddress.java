/*
 * Models one address as named levels from region down to block, each an Item holding short type,
 * full type and name. An object comes either from a service suggestion, through the DaDataAddress
 * constructor used by SearchHelper, or from stored JSON, through the JSONObject constructor used
 * by SearchHistory. toJsonObject writes the form that the second constructor reads back. Absent
 * levels stay null, and mFiasLevel uses -1 for absent in both directions.
 */
package com.jalvivia.yards.data.search;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "WeakerAccess"})
public class SearchAddress
{
    // Full formatted address; it is the only value required in the JSON form.
    private String mValue;
    private String mPostalCode;
    private String mCountry;
    private Item mRegion;
    private Item mRegionDistrict;
    private Item mLocality;
    private Item mLocalityDistrict;
    private Item mStreet;
    private Item mHouse;
    private Item mBlock;
    private String mFiasHouse;
    // -1 marks an absent level. toJsonObject skips the key in that case, and the JSON constructor
    // defaults back to -1.
    private int mFiasLevel;

    // Inner class, so each Item also holds a reference to the SearchAddress that created it.
    public class Item
    {
        private String mTypeShort;
        private String mTypeFull;
        private String mName;

        Item(String typeShort, String typeFull, String name)
        {
            mTypeShort = typeShort;
            mTypeFull = typeFull;
            mName = name;
        }

        /**
         * Types are optional but name is required, so a stored item without a name throws
         * JSONException and its whole address is skipped when the history is read.
         */
        Item(JSONObject jsonObject) throws JSONException
        {
            mTypeShort = jsonObject.optString("typeShort", null);
            mTypeFull = jsonObject.optString("typeFull", null);
            mName = jsonObject.getString("name");
        }

        /**
         * Null types are left out rather than written, so the constructor above reads them back as
         * null. A null name would also be left out, since JSONObject.put with a null value removes
         * the key.
         */
        @SuppressWarnings("SimplifiableIfStatement")
        JSONObject toJsonObject() throws JSONException
        {
            JSONObject jsonObject = new JSONObject();

            if (mTypeShort != null)
                jsonObject.put("typeShort", mTypeShort);

            if (mTypeFull != null)
                jsonObject.put("typeFull", mTypeFull);

            jsonObject.put("name", mName);

            return jsonObject;
        }

        public String getTypeShort()
        {
            return mTypeShort;
        }

        public String getTypeFull()
        {
            return mTypeFull;
        }

        public String getName()
        {
            return mName;
        }

        /**
         * Item("st", "street", "Main") gives "street Main" with full set and "st Main" without it.
         * When the requested type is null, only the bare name is returned.
         */
        public String getNameWithType(boolean full)
        {
            if (full && mTypeFull != null)
                return mTypeFull + " " + mName;

            if (!full && mTypeShort != null)
                return mTypeShort + " " + mName;

            return mName;
        }
    }

    // Copies the service fields into Items, creating each level only when its bare name is
    // present. A null data object or a non-numeric fias_level throws, and callers treat that as
    // dropping the entry.
    SearchAddress(DaDataAddress source)
    {
        mValue = source.value;
        mPostalCode = source.data.postal_code;
        mCountry = source.data.country;

        if (source.data.region != null)
            mRegion = new Item(source.data.region_type, source.data.region_type_full, source.data.region);

        if (source.data.area != null)
            mRegionDistrict = new Item(source.data.area_type, source.data.area_type_full, source.data.area);

        // A settlement takes the place of a city when both are set, so mLocality then holds the
        // settlement. SearchHelper keeps only results where one of them exists.
        if (source.data.settlement != null)
            mLocality = new Item(source.data.settlement_type, source.data.settlement_type_full, source.data.settlement);
        else if (source.data.city != null)
            mLocality =  new Item(source.data.city_type, source.data.city_type_full, source.data.city);

        if (source.data.city_district != null)
            mLocalityDistrict = new Item(source.data.city_district_type, source.data.city_district_type_full, source.data.city_district);

        if (source.data.street != null)
            mStreet = new Item(source.data.street_type, source.data.street_type_full, source.data.street);

        if (source.data.house != null)
            mHouse = new Item(source.data.house_type, source.data.house_type_full, source.data.house);

        if (source.data.block != null)
            mBlock = new Item(source.data.block_type, source.data.block_type_full, source.data.block);

        mFiasHouse = source.data.house_fias_id;
        mFiasLevel =  source.data.fias_level != null ?  Integer.parseInt(source.data.fias_level) : -1;
    }

    public String getValue() { return mValue; }
    public String getPostalCode() { return  mPostalCode; }
    public String getCountry() { return mCountry; }
    public Item getRegion() { return mRegion; }
    public Item getRegionDistrict() { return mRegionDistrict; }
    public Item getLocality() { return mLocality; }
    public Item getLocalityDistrict() { return mLocalityDistrict; }
    public Item getStreet() { return mStreet; }
    public Item getHouse() { return mHouse; }
    public Item getBlock() { return mBlock; }
    public String getFiasHouse() { return mFiasHouse; }
    public int getFiasLevel() { return mFiasLevel; }

    // Reads the form produced by toJsonObject. Only value is mandatory, and any missing nested
    // object leaves that level null.
    SearchAddress(JSONObject jsonObject) throws JSONException
    {
        mValue = jsonObject.getString("value");
        mPostalCode = jsonObject.optString("postalCode", null);
        mCountry = jsonObject.optString("country", null);

        JSONObject object = jsonObject.optJSONObject("region");
        if (object != null)
            mRegion = new Item(object);

        object = jsonObject.optJSONObject("regionDistrict");
        if (object != null)
            mRegionDistrict = new Item(object);

        object = jsonObject.optJSONObject("locality");
        if (object != null)
            mLocality = new Item(object);

        object = jsonObject.optJSONObject("localityDistrict");
        if (object != null)
            mLocalityDistrict = new Item(object);

        object = jsonObject.optJSONObject("street");
        if (object != null)
            mStreet = new Item(object);

        object = jsonObject.optJSONObject("house");
        if (object != null)
            mHouse = new Item(object);

        object = jsonObject.optJSONObject("block");
        if (object != null)
            mBlock = new Item(object);

        // Without a default, optString returns an empty string, so an address saved with no house
        // id comes back with that instead of null.
        mFiasHouse = jsonObject.optString("fias_house_id");
        mFiasLevel =  jsonObject.optInt("fias_level", -1);
    }

    // Writes camelCase keys for the levels but the snake-case keys fias_house_id and fias_level,
    // matching what the JSON constructor reads. Null fields and a level of -1 are omitted.
    @SuppressWarnings("SimplifiableIfStatement")
    JSONObject toJsonObject() throws JSONException
    {
        JSONObject jsonObject = new JSONObject();

        // If mValue is null, put removes the key, and reading the result back then fails because
        // value is required.
        jsonObject.put("value", mValue);

        if (mPostalCode != null)
            jsonObject.put("postalCode", mPostalCode);

        if (mCountry != null)
            jsonObject.put("country", mCountry);

        if (mRegion != null)
            jsonObject.put("region", mRegion.toJsonObject());

        if (mRegionDistrict != null)
            jsonObject.put("regionDistrict", mRegionDistrict.toJsonObject());

        if (mLocality != null)
            jsonObject.put("locality", mLocality.toJsonObject());

        if (mLocalityDistrict != null)
            jsonObject.put("localityDistrict", mLocalityDistrict.toJsonObject());

        if (mStreet != null)
            jsonObject.put("street", mStreet.toJsonObject());

        if (mHouse != null)
            jsonObject.put("house", mHouse.toJsonObject());

        if (mBlock != null)
            jsonObject.put("block", mBlock.toJsonObject());

        if (mFiasHouse != null)
            jsonObject.put("fias_house_id", mFiasHouse);

        if (mFiasLevel != -1)
            jsonObject.put("fias_level", mFiasLevel);

        return jsonObject;
    }

    // Returns the whole formatted value whichever flag is passed, so callers can use it the way
    // they use Item.getNameWithType.
    public String getNameWithType(boolean b)
    {
        return mValue;
    }

    @Override
    public String toString() {
        return "SearchAddress{" +
                "mValue='" + mValue + '\'' +
                ", mPostalCode='" + mPostalCode + '\'' +
                ", mCountry='" + mCountry + '\'' +
                ", mRegion=" + mRegion +
                ", mRegionDistrict=" + mRegionDistrict +
                ", mLocality=" + mLocality +
                ", mLocalityDistrict=" + mLocalityDistrict +
                ", mStreet=" + mStreet +
                ", mHouse=" + mHouse +
                ", mBlock=" + mBlock +
                ", mFiasHouse='" + mFiasHouse + '\'' +
                ", mFiasLevel=" + mFiasLevel +
                '}';
    }
}
