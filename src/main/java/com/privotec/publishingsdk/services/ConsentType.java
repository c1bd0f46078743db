/*
 * Maps consent codes to constants, matching text case-insensitively; null or unrecognised text
 * gives UNKNOWN, e.g. "npa" gives NPA.
 */
package com.privotec.publishingsdk.services;

public enum ConsentType {
    UA("UA"),
    NPA("NPA"),
    PA("PA"),
    NE("NE"),
    UNKNOWN("UNKNOWN");

    private String text;

    ConsentType(String text) {
        this.text = text;
    }

    public static ConsentType fromString(String text) {
        if (text != null) {
            for (ConsentType b : ConsentType.values()) {
                if (text.equalsIgnoreCase(b.text)) {
                    return b;
                }
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        // Returns the stored code, which is the same text that fromString matches against.
        return text;
    }

}
