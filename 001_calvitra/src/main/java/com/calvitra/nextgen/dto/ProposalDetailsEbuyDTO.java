/*
 * eBuy details subtype of ProposalDetailsDTO. equals and hashCode cover only this class's fields,
 * since the base has none.
 */
package com.calvitra.nextgen.dto;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** The columns of proposal_details_ebuy, plus the eBuy search status of the request. */
@Data
@EqualsAndHashCode(callSuper = false)
public class ProposalDetailsEbuyDTO extends ProposalDetailsDTO {
    private Integer proposalId;
    private String requestId;
    private String vehicleName;
    private String requestTitle;
    private LocalDateTime postedDate;
    private LocalDateTime dueDate;
    private String contactName;
    private String departmentAgency;
    private String subTier;
    /**
     * For this name, Lombok generates getUPiid and setUPiid, so bean-naming rules can map the
     * property to uPiid or UPiid.
     */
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
    private LocalDateTime qaDeadline;
    /**
     * The value is text, not a number, so it is kept exactly as given.
     */
    private String value;
    private LocalDateTime createdDate;
    private String naicsCode;
    private String status;
}
