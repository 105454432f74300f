/*
 * Names the yard contract types, each identified by a display label. forValue turns a label back
 * into its constant through a static map.
 */
package com.jalvivia.yards.contract;

import java.util.HashMap;
import java.util.Map;

public enum YardContractType {
    YARD("Дворовая территория"),
    PUBLIC("Общественная территория"),
    IJS("Территория ИЖС"),
    ELECTRICITY("Электрохозяйство"),
    KOS("\u0422\u0435pp\u0438\u0442\u043ep\u0438\u044f \u041a\u041e\u0421"),
    PLATFORMS("Контейнерные площадки"),
    PRODUCTION_AREAS("Производственные территории"),

    /**
     * Its value differs from every label, so forValue finds it only by this exact string.
     */
    DYNAMIC("com.jalvivia.yards.contract.DYNAMIC");

    private final static Map<String, YardContractType> enumMap = new HashMap<>();
    static { for (YardContractType type : values()) enumMap.put(type.value, type); }

    private final String value;

    YardContractType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static YardContractType forValue(String value) {
        return enumMap.get(value);
    }
}
