/*
 * Three kinds, and the factories' switches each cover all of them.
 */
package com.calvitra.nextgen.enums;

/** Kind of an opportunity or proposal; the names match the database enum entity_type. */
public enum EntityTypes {
    US_GOV_CON, OCDS, SIMPLE
}
