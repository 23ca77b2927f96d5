/*
 * Since proposalId is a primitive int, an absent value binds as 0.
 */
package com.calvitra.nextgen.domain;

import lombok.Data;

/** A new editor document of one proposal, its content as HTML. */
@Data
public class CreateProposalDocumentRequest {
    private int proposalId;
    private String title;
    private String html;
}
