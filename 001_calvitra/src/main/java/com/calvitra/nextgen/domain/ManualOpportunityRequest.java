/*
 * Adds customer, link and due date to the inherited fields; equals and hashCode include the
 * inherited ones.
 */
package com.calvitra.nextgen.domain;

import java.time.LocalDate;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ManualOpportunityRequest extends EntityRequest {
    private String customer;
    private String externalLink;
    private LocalDate dueDate;
}
