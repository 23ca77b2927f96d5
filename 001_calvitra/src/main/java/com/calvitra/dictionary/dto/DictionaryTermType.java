/*
 * Maps each match type to the integer stored for it and back again.
 */
package com.calvitra.dictionary.dto;

/** How a dictionary term is matched: as a word, as a phrase, or as a pattern. */
public enum DictionaryTermType {
    TERM(1), PHRASE(2), PATTERN(3);

    private final int value;

    DictionaryTermType(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The type of a stored value; an unknown value is a plain term. */
    public static DictionaryTermType of(final int value) {
        // Scans the three constants in order. Example: 2 gives PHRASE, while 0 or 7 falls back to
        // TERM instead of failing.
        for (DictionaryTermType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return TERM;
    }
}
