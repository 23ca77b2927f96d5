/*
 * Two fixed source constants.
 */
package com.calvitra.common.enums;

/** The OCDS publishers of UK tenders; the name is stored in opportunity_search_ocds_record.source. */
public enum OcdsDataSource {
    /**
     * Renaming a constant changes the stored name, and rows saved under the old name would no
     * longer match.
     */
    FIND_A_TENDER, CONTRACTS_FINDER
}
