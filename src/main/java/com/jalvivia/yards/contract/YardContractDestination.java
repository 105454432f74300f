/*
 * Maps nine destination kinds between a Russian display label and a Latin server slug. Both
 * strings are looked up through one shared static map.
 */
package com.jalvivia.yards.contract;

import java.util.HashMap;
import java.util.Map;

public enum YardContractDestination {
    YARD("Двор", "dvor"),
    REST_AT_WATER("Место отдыха у воды", "mesto-otdyha-u-vody"),
    SQUARE("Сквер", "skver"),
    BOULEVARD("Бульвар", "bulvar"),
    PARK("Парк", "park"),
    GARDEN("Сад", "sad"),
    PEDESTRIAN_ZONE("Пешеходная зона", "peshehodnaya-zona"),
    SEAFRONT("Набережная", "naberezhnaya"),
    OTHER("Иное", "inoe");

    /**
     * Keyed by the display label and by the server value, so has and forValue take either.
     */
    private static Map<String, YardContractDestination> enumMap = new HashMap<>();
    static {
        // No label equals any server value, so the second put never overwrites an entry. For
        // example, both Сквер and skver resolve to SQUARE.
        for (YardContractDestination type : values()) {
            enumMap.put(type.value, type);
            enumMap.put(type.serverValue, type);
        }
    }

    private final String value;
    private final String serverValue;

    YardContractDestination(String value, String serverValue) {
        this.value = value;
        this.serverValue = serverValue;
    }

    public String getValue() { return value; }
    public String getServerValue() { return serverValue; }

    public static boolean has(String value) {
        return enumMap.containsKey(value);
    }

    /**
     * Returns null for an unknown string, so call has first when the input is unchecked.
     */
    public static YardContractDestination forValue(String value) {
        return enumMap.get(value);
    }
}
