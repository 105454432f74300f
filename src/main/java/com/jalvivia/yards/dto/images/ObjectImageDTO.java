/*
 * Pairs an object id with a list of field-name and image-URL entries; unlike ObjectImageDBO it has
 * no object type and no JSON conversion.
 */
package com.jalvivia.yards.dto.images;

import java.util.List;

public class ObjectImageDTO {

    public static class ObjectFieldImageUrl {

        private final String fieldName;
        private final String imageUrl;

        public ObjectFieldImageUrl(String fieldName, String imageUrl) {
            this.fieldName = fieldName;
            this.imageUrl = imageUrl;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        @Override
        public String toString() {
            return "ObjectFieldImageUrl{" +
                    "fieldName='" + fieldName + '\'' +
                    ", imageUrl='" + imageUrl + '\'' +
                    '}';
        }
    }

    private final String objectId;
    private final List<ObjectFieldImageUrl> data;

    /**
     * The list is stored as passed, not copied, so getData returns the caller's own list.
     */
    public ObjectImageDTO(String objectId, List<ObjectFieldImageUrl> data) {
        this.objectId = objectId;
        this.data = data;
    }

    public String getObjectId() {
        return objectId;
    }

    public List<ObjectFieldImageUrl> getData() {
        return data;
    }

    /**
     * The list's toString calls each entry's toString, so the output nests
     * ObjectFieldImageUrl{...} items inside data=[...].
     */
    @Override
    public String toString() {
        return "ObjectImageDTO{" +
                "objectId='" + objectId + '\'' +
                ", data=" + data +
                '}';
    }
}
