/*
 * Takes a one-time snapshot of seven components of an android.location.Address in the
 * package-private constructor. The Address getters may return null, so any of these fields can be
 * null.
 */
package com.jalvivia.yards.data.search;

import android.location.Address;

public class GoogleSearchAddress
{
    private String mCountry;
    private String mRegion;
    private String mDistrict;
    private String mCity;
    private String mCityDistrict;
    private String mStreet;
    private String mHouse;

    GoogleSearchAddress(Address source)
    {
        mCountry = source.getCountryName();
        mRegion = source.getAdminArea();
        mDistrict = source.getSubAdminArea();
        mCity = source.getLocality();
        mCityDistrict = source.getSubLocality();
        mStreet = source.getThoroughfare();
        mHouse = source.getSubThoroughfare();
    }
}
