/*
 * Primitive flag, so an omitted value reads as false.
 */
package com.calvitra.nextgen.domain;

import lombok.Data;

/** Optional body of a proposal unarchive: whether its opportunity is unarchived too. */
@Data
public class UnarchiveProposalRequest {
    private boolean includeOpportunity;
}
