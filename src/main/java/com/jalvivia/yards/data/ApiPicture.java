/*
 * Holds one picture record parsed from an org.json object and turns lists of pictures back into a
 * JSON array string. The constructor fills the text fields with optString. It leaves id and
 * date_add null when their keys are absent. Serializing goes through the static toJsonString,
 * which calls the private per-picture toJsonString for each element.
 */
package com.jalvivia.yards.data;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiPicture {

    private String hty;
    private String hty_id;
    public Long id;
    private String photo;
    private String thumbnail;
    private Date date_add;

    public String getPhoto() {
        return photo;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    /**
     * True only when all six fields are null; ApiYard treats a single such picture like an empty
     * list.
     */
    public boolean isNull() {
        return hty == null &&
                hty_id == null &&
                id == null &&
                photo == null &&
                thumbnail == null &&
                date_add == null;
    }

    ApiPicture(JSONObject jsonObject) {
        hty = jsonObject.optString("hty");
        hty_id = jsonObject.optString("hty_id");
        // Null rather than 0 when the key is missing, so absence stays visible to isNull and to
        // the serializer.
        id = jsonObject.has("id") ? jsonObject.optLong("id") : null;
        photo = jsonObject.optString("photo");
        thumbnail = jsonObject.optString("thumbnail");
        date_add = jsonObject.has("date_add") ? DataUtils.fromServerTimestamp(
                jsonObject.optString("date_add")) : null;
    }

    public void setField(){

    }

    /**
     * Writes only id, photo, thumbnail and a millisecond "date". hty and hty_id are left out, and
     * a missing date_add falls back to the current time.
     */
    private String toJsonString() throws JSONException, DataException {
        final JSONObject result = new JSONObject();
        DataUtils.jsonPutLong(result, "id", id, true);
        DataUtils.jsonPutString(result, "photo", photo, true);
        DataUtils.jsonPutString(result, "thumbnail", thumbnail, true);
        if (date_add != null) {
            result.put("date", date_add.getTime());
        } else {
            result.put("date", System.currentTimeMillis());
        }
        return result.toString();
    }

    /**
     * Joins each picture's JSON with commas inside brackets; the firstValue flag keeps a comma off
     * the front, so two pictures give "[{...},{...}]" and an empty list gives "[]".
     */
    public static String toJsonString(List<ApiPicture> pictures) throws JSONException, DataException {
        final StringBuilder builder = new StringBuilder();
        builder.append("[");
        boolean firstValue = true;
        for (final ApiPicture imageValue : pictures) {
            if (!firstValue) {
                builder.append(",");
            }
            builder.append(imageValue.toJsonString());
            firstValue = false;
        }
        builder.append("]");
        return builder.toString();
    }

    @Override
    public String toString() {
        return "ApiPicture{" +
                "hty='" + hty + '\'' +
                ", hty_id='" + hty_id + '\'' +
                ", id=" + id +
                ", photo='" + photo + '\'' +
                ", thumbnail='" + thumbnail + '\'' +
                ", date_add=" + date_add +
                '}';
    }

    enum Type {
        House("house"), Yard("territory"), YardObject("yardobject");

        final String id;

        Type(String id) {
            this.id = id;
        }
    }
}
