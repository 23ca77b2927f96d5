/*
 * Equality skips the base class, which has no fields.
 */
package com.calvitra.nextgen.domain;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class OpportunityDetailsManualDTO extends OpportunityDetailsDTO {
    private Integer opportunityId;
    private Integer customerId;
    private String customer;
    private String externalLink;
    /**
     * A LocalDateTime, while ManualOpportunityRequest takes a LocalDate.
     */
    private LocalDateTime dueDate;
}
