/*
 * Holds a token, a user type, a time zone number and nested user properties as Gson fills them
 * from JSON. Each serialized name binds a field to its JSON key. A Java field can therefore be
 * renamed, but changing an annotation changes which key is read. A field stays null when its key
 * is absent.
 */
package com.jalvivia.yards.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * Package-private, so only code in the data package can use it.
 */
class ApiAuthResult {
    @SerializedName("token")
    private String token;

    @SerializedName("user_properties")
    private Properties properties;

    @SerializedName("user_type")
    private String type;

    /**
     * Boxed, so a missing time_zone stays null instead of becoming 0.
     */
    @SerializedName("time_zone")
    private Integer timeZone;

    /**
     * The no-argument constructor is used by Gson, and the full constructor builds instances
     * directly.
     */
    ApiAuthResult() { }

    ApiAuthResult(String token, Properties properties, String type, Integer timeZone) {
        this.token = token;
        this.properties = properties;
        this.type = type;
        this.timeZone = timeZone;
    }

    public String getToken() {
        return token;
    }

    public Properties getProperties() {
        return properties;
    }

    public String getType() {
        return type;
    }

    public Integer getTimeZone() {
        return timeZone;
    }

    /**
     * The user details under user_properties. They are only exposed through getters, so they
     * cannot be changed from outside after parsing.
     */
    public static class Properties {
        @SerializedName("comment")
        private String comment;
        @SerializedName("zone_hash")
        private String zoneHash;
        @SerializedName("name")
        private String name;
        @SerializedName("phones")
        private List<String> phones;
        /**
         * A boxed Boolean, so getActive returns null rather than false when is_active is missing.
         */
        @SerializedName("is_active")
        private Boolean isActive;
        @SerializedName("track_id")
        private Integer trackId;
        /**
         * Declared as Object, so Gson fills it with whatever JSON shape arrives: a map, a list, a
         * string, a number or null.
         */
        @SerializedName("avatar")
        private Object avatar;
        @SerializedName("oktmo")
        private Map<String, String> oktmo;
        /**
         * The dates here, birth_date, date_joined and the license bounds, are kept as raw strings
         * and are not parsed in this class.
         */
        @SerializedName("birth_date")
        private String birthDate;
        @SerializedName("server")
        private String server;
        @SerializedName("email")
        private String email;
        @SerializedName("date_joined")
        private String joinDate;
        @SerializedName("license_start")
        private String licenseStart;
        @SerializedName("license_finish")
        private String licenseFinish;

        Properties() { }

        Properties(String comment, String zoneHash, String name, List<String> phones, Boolean isActive, Integer trackId, Object avatar, Map<String, String> oktmo, String birthDate, String server, String email, String joinDate, String licenseStart, String licenseFinish) {
            this.comment = comment;
            this.zoneHash = zoneHash;
            this.name = name;
            this.phones = phones;
            this.isActive = isActive;
            this.trackId = trackId;
            this.avatar = avatar;
            this.oktmo = oktmo;
            this.birthDate = birthDate;
            this.server = server;
            this.email = email;
            this.joinDate = joinDate;

            this.licenseStart = licenseStart;
            this.licenseFinish = licenseFinish;
        }

        public String getComment() { return comment; }

        public String getZoneHash() { return zoneHash; }

        public String getName() {
            return name;
        }

        public List<String> getPhones() { return phones; }

        public Boolean getActive() {
            return isActive;
        }

        public Integer getTrackId() {
            return trackId;
        }

        public Object getAvatar() { return avatar; }

        public Map<String, String> getOktmo() { return oktmo; }

        public String getBirthDate() { return birthDate; }

        public String getServer() { return server; }

        public String getEmail() {
            return email;
        }

        public String getJoinDate() {
            return joinDate;
        }

        public String getLicenseStart() {
            return licenseStart;
        }

        public String getLicenseFinish() {
            return licenseFinish;
        }
    }
}
