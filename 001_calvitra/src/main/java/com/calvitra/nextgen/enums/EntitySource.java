/*
 * Four sources; renaming a constant breaks its match with the stored values.
 */
package com.calvitra.nextgen.enums;

/** Where an opportunity comes from; the names match the database enum entity_source. */
public enum EntitySource {
    MANUAL, SAM_GOV, FIND_A_TENDER, EBUY
}
