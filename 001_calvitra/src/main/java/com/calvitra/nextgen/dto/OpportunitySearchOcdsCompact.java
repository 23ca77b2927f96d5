/*
 * Compact OCDS hit. score is boxed and may be null, while profileDefined is a primitive that reads
 * false unless set, which lets a missing profile be told apart from a low score.
 */
package com.calvitra.nextgen.dto;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

import lombok.Data;

/** One OCDS search hit with the workspace's alignment score; profileDefined tells whether it has a profile. */
@Data
public class OpportunitySearchOcdsCompact {
    private Integer id;
    private String source;
    private String ocid;
    private String title;
    private String buyerName;
    private String status;
    private String noticeType;
    private OffsetDateTime publishedDate;
    private OffsetDateTime submissionDeadline;
    private BigDecimal estimatedValue;
    private String currency;
    private Integer score;
    private boolean profileDefined;
}
