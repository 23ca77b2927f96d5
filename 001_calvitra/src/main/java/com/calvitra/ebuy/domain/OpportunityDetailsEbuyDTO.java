/*
 * Mutable Lombok bean for an eBuy opportunity's details, built through its builder or either
 * constructor. Its equality and hash ignore the fields inherited from OpportunityDetailsDTO. Times
 * here are LocalDateTime, with no offset, and value stays a string.
 */
package com.calvitra.ebuy.domain;

import com.calvitra.nextgen.domain.OpportunityDetailsDTO;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/** Details of an eBuy opportunity; the columns of opportunity_details_ebuy. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class OpportunityDetailsEbuyDTO extends OpportunityDetailsDTO {
    private Integer opportunityId;
    private String requestId;
    private String vehicleName;
    private String requestTitle;
    private LocalDateTime postedDate;
    private LocalDateTime dueDate;
    private String contactName;
    private String departmentAgency;
    private String subTier;
    private String uPiid;
    private String followOnRequirement;
    private String previousRfiInfo;
    private String contractType;
    private String delivery;
    private String awardMethod;
    private String category;
    private String contactEmail;
    private String contactPhone;
    private String contractVehicle;
    private String competitionType;
    /**
     * A LocalDateTime here, while EbuyRequest carries the deadline as a yyyy-MM-dd string.
     */
    private LocalDateTime qaDeadline;
    private String value;
    private LocalDateTime createdDate;
    private String naicsCode;
}
