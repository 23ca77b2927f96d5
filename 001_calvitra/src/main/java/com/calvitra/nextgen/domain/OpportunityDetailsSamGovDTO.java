/*
 * Source-specific details of a SAM.gov opportunity; Lombok generates the accessors, and equality
 * skips the field-less base class.
 */
package com.calvitra.nextgen.domain;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class OpportunityDetailsSamGovDTO extends OpportunityDetailsDTO {
    private Integer opportunityId;
    private String externalId;
    private String departmentAgency;
    private String subTier;
    private String office;
    private String naicsCode;
    private String classificationCode;
    private String setAside;
    private String type;
    private LocalDateTime createdDate;
    private LocalDateTime postedDate;
    private LocalDateTime responseDeadline;
    /**
     * The pop-prefixed address fields form one address; city, state, countryCode and zipCode below
     * form another.
     */
    private String popStreetAddress;
    private String popCity;
    private String popState;
    private String popCountry;
    private String popZip;
    private String city;
    private String state;
    private String countryCode;
    private String zipCode;
    /**
     * A Boolean wrapper, so null differs from false.
     */
    private Boolean active;
    private String link;
    /**
     * Two contacts, each flattened into name, email and phone fields.
     */
    private String primaryContactFullname;
    private String primaryContactEmail;
    private String primaryContactPhone;
    private String secondaryContactFullname;
    private String secondaryContactEmail;
    private String secondaryContactPhone;
}
