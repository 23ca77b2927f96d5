/*
 * opportunityId is a primitive int; a body that leaves it out binds 0.
 */
package com.calvitra.nextgen.domain;

import lombok.Data;

/** A new editor document of one opportunity, its content as HTML. */
@Data
public class CreateOpportunityDocumentRequest {
    private int opportunityId;
    private String title;
    private String html;
}
