/*
 * SAM.gov details subtype of ProposalDetailsDTO, with its own row id besides proposalId. equals
 * and hashCode cover only these fields.
 */
package com.calvitra.nextgen.dto;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** The proposal_details_sam_gov columns the opportunity's SAM.gov details carry over. */
@Data
@EqualsAndHashCode(callSuper = false)
public class ProposalDetailsSamGovDTO extends ProposalDetailsDTO {
    private Integer id;
    private Integer proposalId;
    private String externalId;
    private String departmentAgency;
    private String subTier;
    private String office;
    private String type;
    private String setAside;
    private LocalDateTime postedDate;
    private LocalDateTime responseDeadline;
    private String naicsCode;
    private String classificationCode;
    /**
     * The pop-prefixed fields and the plain city, state, zip and country fields below are separate
     * address groups, as in OpportunitySearchSamGovDTO.
     */
    private String popStreetAddress;
    private String popCity;
    private String popState;
    private String popZip;
    private String popCountry;
    /**
     * Boxed, so it may be null as well as true or false.
     */
    private Boolean active;
    /**
     * Primary and secondary contact groups, whereas OpportunitySearchSamGovDTO has only the
     * primary one.
     */
    private String primaryContactFullname;
    private String primaryContactEmail;
    private String primaryContactPhone;
    private String secondaryContactFullname;
    private String secondaryContactEmail;
    private String secondaryContactPhone;
    private String state;
    private String city;
    private String zipCode;
    private String countryCode;
    private String link;
}
