/*
 * Lists four rightholder kinds. Each has a string value from getValue and its own set of
 * RightholderContractProperty members from getProperties.
 */
package com.jalvivia.yards.contract;

import java.util.EnumSet;
import java.util.Set;

public enum RightholderContractType {
    MUNICIPALITY("municipality") {
        @Override
        public Set<RightholderContractProperty> getProperties() {
            return municipalityProperties();
        }
    },
    /**
     * This is the only kind whose set holds all three properties.
     */
    LEGAL("ul") {
        @Override
        public Set<RightholderContractProperty> getProperties() {
            return legalProperties();
        }
    },
    RESIDENTS_MKD("tenants") {
        @Override
        public Set<RightholderContractProperty> getProperties() {
            return tenantsProperties();
        }
    },
    /**
     * Returns an empty set, so a loop over its properties does nothing for this kind.
     */
    INDIVIDUAL("individual") {
        @Override
        public Set<RightholderContractProperty> getProperties() {
            return individualProperties();
        }
    };

    public static final String FIELD_NAME = "type";
    private final String value;

    /**
     * Each helper builds a new EnumSet on every call, so a caller may change the returned set
     * without affecting later calls.
     */
    private static EnumSet<RightholderContractProperty> municipalityProperties() {
        return EnumSet.of(RightholderContractProperty.INN);
    }

    private static EnumSet<RightholderContractProperty> legalProperties() {
        return EnumSet.of(
                RightholderContractProperty.INN,
                RightholderContractProperty.NAME,
                RightholderContractProperty.ADDRESS
        );
    }

    private static EnumSet<RightholderContractProperty> tenantsProperties() {
        return EnumSet.of(RightholderContractProperty.ADDRESS);
    }

    private static EnumSet<RightholderContractProperty> individualProperties() {
        return EnumSet.noneOf(RightholderContractProperty.class);
    }

    RightholderContractType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Declared abstract, so every constant has to supply its own body, and a new constant without
     * one fails to compile.
     */
    public abstract Set<RightholderContractProperty> getProperties();
}
