/*
 * Collects the results of one data load: houses, yards, yard objects and pictures, each entry
 * pairing a Mod or Item object with its Api counterpart.
 */
package com.jalvivia.yards.data;

import java.util.ArrayList;
import java.util.List;

class DataResult {

    List<House> houses;
    List<Yard> yards;
    List<YardObject> yardObjects;
    List<Picture> pictures;

    public static class Picture {
        final ItemPicture itemPicture;
        final ApiPicture apiPicture;
        Picture(ItemPicture itemPicture, ApiPicture apiPicture) {
            this.itemPicture = itemPicture;
            this.apiPicture = apiPicture;
        }
    }

    static class YardObject {
        final ModYardObject modYardObject;
        /**
         * Not final, unlike House and Picture, so the Api side of a yard object can be replaced
         * after the pair is created.
         */
        ApiYardObject apiYardObject;
        YardObject(ModYardObject modYardObject, ApiYardObject apiYardObject) {
            this.modYardObject = modYardObject;
            this.apiYardObject = apiYardObject;
        }
    }

    static class Yard {
        final ModYard modYard;
        /**
         * Also not final; the Api side of a yard can be replaced later.
         */
        ApiYard apiYard;
        Yard(ModYard modYard, ApiYard apiYard) {
            this.modYard = modYard;
            this.apiYard = apiYard;
        }
    }

    static class House {
        final ModHouse modHouse;
        final ApiHouse apiHouse;
        House(ModHouse modHouse, ApiHouse apiHouse) {
            this.modHouse = modHouse;
            this.apiHouse = apiHouse;
        }
    }

    /**
     * All four lists start empty, never null, so callers can add to them without checks.
     */
    DataResult() {
        houses = new ArrayList<>();
        yards = new ArrayList<>();
        yardObjects = new ArrayList<>();
        pictures = new ArrayList<>();
    }
}
