/*
 * Holds the counts returned before a proposal is deleted; it is built through Lombok's builder,
 * and counts left unset stay null.
 */
package com.calvitra.nextgen.domain;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ProposalDeleteCheckResponse {
    private Integer localDocumentCount;
    private Integer userCreatedDocs;
    private Integer shredCount;
    private Integer amendmentReportCount;
}
