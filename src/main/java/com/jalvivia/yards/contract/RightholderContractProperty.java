/*
 * Names three rightholder contract fields, each tied to the lowercase key that getValue returns.
 */
package com.jalvivia.yards.contract;

public enum RightholderContractProperty {
    INN("inn"),
    NAME("name"),
    ADDRESS("address");

    private final String value;

    RightholderContractProperty(String value) {
        this.value = value;
    }

    public String getValue() { return value; }
}
