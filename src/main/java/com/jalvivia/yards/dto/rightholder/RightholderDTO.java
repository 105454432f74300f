/*
 * Carries a rightholder's contract type and its inn, name and address, and moves them between Gson
 * JSON and a query map. Serializer, Deserializer and toQueryMap each consult the type's property
 * set, so a field is written or read only when its RightholderContractProperty appears there. For
 * a type whose set holds NAME alone, inn and address are dropped even if set. Keys come from the
 * property values, with the type stored under "type".
 */
package com.jalvivia.yards.dto.rightholder;

import com.jalvivia.yards.contract.RightholderContractProperty;
import com.jalvivia.yards.contract.RightholderContractType;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class RightholderDTO {

    public static class Serializer implements JsonSerializer<RightholderDTO> {

        @Override
        public JsonElement serialize(RightholderDTO src, Type typeOfSrc, JsonSerializationContext context) {
            final JsonObject json = new JsonObject();

            if (src != null) {
                try {
                    // The type is written first, and a null type throws here into the swallowed
                    // catch, so the result stays empty.
                    json.addProperty("type", src.type.getValue());

                    if (src.getType().getProperties().contains(RightholderContractProperty.INN)) {
                        json.addProperty(RightholderContractProperty.INN.getValue(), src.inn);
                    }

                    if (src.getType().getProperties().contains(RightholderContractProperty.NAME)) {
                        json.addProperty(RightholderContractProperty.NAME.getValue(), src.name);
                    }

                    if (src.getType().getProperties().contains(RightholderContractProperty.ADDRESS)) {
                        json.addProperty(RightholderContractProperty.ADDRESS.getValue(), src.address);
                    }
                } catch (Throwable t) { /* Ignore */ }
            }

            return json;
        }
    }

    public static class Deserializer implements JsonDeserializer<RightholderDTO> {

        @Override
        public RightholderDTO deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final JsonObject jsonObject = json.getAsJsonObject();

            RightholderContractType type = null;
            // The "type" string is matched against the value of each of the four known types in
            // turn.
            final String typeValue = jsonObject.get("type").getAsString();

            if (typeValue.equals(RightholderContractType.INDIVIDUAL.getValue())) {
                type = RightholderContractType.INDIVIDUAL;
            } else if (typeValue.equals(RightholderContractType.LEGAL.getValue())) {
                type = RightholderContractType.LEGAL;
            } else if (typeValue.equals(RightholderContractType.MUNICIPALITY.getValue())) {
                type = RightholderContractType.MUNICIPALITY;
            } else if (typeValue.equals(RightholderContractType.RESIDENTS_MKD.getValue())) {
                type = RightholderContractType.RESIDENTS_MKD;
            }

            String inn = null;
            String name = null;
            String address = null;

            // An unrecognized type string leaves type null and skips all property reads, returning
            // a DTO with every field null.
            if (type != null) {
                // Each property the type lists is read with getAsString; properties it does not
                // list stay null even when present in the JSON.
                if (type.getProperties().contains(RightholderContractProperty.INN)) {
                    inn = jsonObject.get(RightholderContractProperty.INN.getValue()).getAsString();
                }

                if (type.getProperties().contains(RightholderContractProperty.NAME)) {
                    name = jsonObject.get(RightholderContractProperty.NAME.getValue()).getAsString();
                }

                if (type.getProperties().contains(RightholderContractProperty.ADDRESS)) {
                    address = jsonObject.get(RightholderContractProperty.ADDRESS.getValue()).getAsString();
                }
            }

            final RightholderDTO rightholderDTO = new RightholderDTO(
                    type, inn, name, address);

            return rightholderDTO;
        }
    }

    /**
     * Decides through getProperties which of the three string fields are serialized, deserialized
     * and put in the query map.
     */
    private final RightholderContractType type;
    private final String inn;
    private final String name;
    private final String address;

    public RightholderDTO(RightholderContractType type, String inn, String name, String address) {
        this.type = type;
        this.inn = inn;
        this.name = name;
        this.address = address;
    }

    public RightholderContractType getType() {
        return type;
    }

    public String getInn() {
        return inn;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Uses the same keys and property filtering as Serializer, so the map mirrors the JSON body;
     * values may be null since HashMap accepts them.
     */
    public Map<String, Object> toQueryMap() {
        final Map<String, Object> queryMap = new HashMap<>();

        queryMap.put("type", type.getValue());

        if (type.getProperties().contains(RightholderContractProperty.INN)) {
            queryMap.put(RightholderContractProperty.INN.getValue(), inn);
        }

        if (type.getProperties().contains(RightholderContractProperty.NAME)) {
            queryMap.put(RightholderContractProperty.NAME.getValue(), name);
        }

        if (type.getProperties().contains(RightholderContractProperty.ADDRESS)) {
            queryMap.put(RightholderContractProperty.ADDRESS.getValue(), address);
        }

        return queryMap;
    }

    @Override
    public String toString() {
        return "RightholderDTO{" +
                "type=" + type +
                ", inn='" + inn + '\'' +
                ", name='" + name + '\'' +
                ", address='" + address + '\'' +
                '}';
    }
}
