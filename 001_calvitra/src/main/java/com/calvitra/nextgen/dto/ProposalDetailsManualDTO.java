/*
 * Details of a manual proposal: a customer given by id and name, an external link and a due date.
 * equals skips the base class, which has no fields.
 */
package com.calvitra.nextgen.dto;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class ProposalDetailsManualDTO extends ProposalDetailsDTO {
    private Integer proposalId;
    private Integer customerId;
    private String customer;
    private String externalLink;
    private LocalDateTime dueDate;
}
