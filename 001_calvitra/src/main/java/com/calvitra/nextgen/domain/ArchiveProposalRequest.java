/*
 * A body without the field binds includeOpportunity as false, the primitive default.
 */
package com.calvitra.nextgen.domain;

import lombok.Data;

/** Optional body of a proposal archive: whether its opportunity is archived too. */
@Data
public class ArchiveProposalRequest {
    private boolean includeOpportunity;
}
