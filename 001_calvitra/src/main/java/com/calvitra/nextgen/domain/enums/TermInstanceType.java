/*
 * Only two constants, so code that switches on this enum has exactly these cases.
 */
package com.calvitra.nextgen.domain.enums;

/** The unit a term instance is shown in. */
public enum TermInstanceType {
    PARAGRAPH, SENTENCE
}
