/*
 * Holds one address suggestion as the JSON converter fills it from the suggestion service's
 * response. Field names match the JSON keys, and the class has no behaviour of its own.
 * SearchAddress reads value and a subset of data from it to build the app's own address model.
 */
package com.jalvivia.yards.data.search;

@SuppressWarnings("CanBeFinal")
public class DaDataAddress {
    /**
     * Formatted single-line address; SearchAddress stores it as its display value.
     */
    public String value;
    public String unrestricted_value;
    /**
     * Left null when the response has no data object. SearchAddress reads it without a check, so
     * such an entry throws and the catch in SearchHelper drops it.
     */
    public Data data;

    /**
     * Every component is text, numbers included. Each place level comes as a short type, a full
     * type and a bare name, which are the three pieces SearchAddress.Item keeps.
     */
    public class Data {
        public String postal_code;
        public String country;
        public String region_fias_id;
        public String region_kladr_id;
        public String region_with_type;
        public String region_type;
        public String region_type_full;
        public String region;
        public String area_fias_id;
        public String area_kladr_id;
        public String area_with_type;
        public String area_type;
        public String area_type_full;
        public String area;
        public String city_fias_id;
        public String city_kladr_id;
        public String city_with_type;
        public String city_type;
        public String city_type_full;
        public String city;
        public String city_area;
        public String city_district_fias_id;
        public String city_district_kladr_id;
        public String city_district_with_type;
        public String city_district_type;
        public String city_district_type_full;
        public String city_district;
        public String settlement_fias_id;
        public String settlement_kladr_id;
        public String settlement_with_type;
        public String settlement_type;
        public String settlement_type_full;
        public String settlement;
        public String street_fias_id;
        public String street_kladr_id;
        public String street_with_type;
        public String street_type;
        public String street_type_full;
        public String street;
        public String house_fias_id;
        public String house_kladr_id;
        public String house_type;
        public String house_type_full;
        public String house;
        public String block_type;
        public String block_type_full;
        public String block;
        public String flat_type;
        public String flat_type_full;
        public String flat;
        public String flat_area;
        public String square_meter_price;
        public String flat_price;
        public String postal_box;
        public String fias_id;
        /**
         * Numeric level sent as text. SearchAddress converts it with Integer.parseInt, so a
         * non-numeric value makes that conversion throw.
         */
        public String fias_level;
        public String kladr_id;
        public String capital_marker;
        public String okato;
        public String oktmo;
        public String tax_office;
        public String tax_office_legal;
        public String timezone;
        public String geo_lat;
        public String geo_lon;
        public String beltway_hit;
        public String beltway_distance;
        public String qc_geo;
        public String qc_complete;
        public String qc_house;
        public String unparsed_parts;
        public String qc;
    }
}
