/*
 * The constant names are the stored tags, so renaming one changes what is stored.
 */
package com.calvitra.nextgen.domain.enums;

/** The document_type names editor documents are tagged with. */
public enum DocumentTypeEnum {
    RESEARCH, PROPOSAL_WRITING, UNKNOWN
}
