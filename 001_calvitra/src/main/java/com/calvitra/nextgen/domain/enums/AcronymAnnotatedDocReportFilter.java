/*
 * Constants without fields; name() and declaration order are all they carry.
 */
package com.calvitra.nextgen.domain.enums;

/** The acronym statuses an annotated acronym document can be limited to. */
public enum AcronymAnnotatedDocReportFilter {
    DEFINED, NOT_DEFINED, USED_BEFORE, REPEATED, CONFLICTING
}
