/*
 * Kinds an archived-entity error can name; the constant's name starts that error's message.
 */
package com.calvitra.nextgen.exception;

public enum ArchivedEntityType {
    OPPORTUNITY, PROPOSAL, CONTRACT, MISC_ANALYSIS
}
