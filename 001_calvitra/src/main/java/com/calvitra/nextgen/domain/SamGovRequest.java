/*
 * Extends EntityRequest with the SAM.gov fields of a tracked entity. Lombok's equals and hashCode
 * take the parent's fields in through callSuper, so two requests that differ only in inherited
 * fields are unequal.
 */
package com.calvitra.nextgen.domain;

import java.time.LocalDate;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class SamGovRequest extends EntityRequest {
    private String customer;
    private String subTier;
    private String office;
    private String externalId;
    private String naicsCode;
    private String pscCode;
    private String setAside;
    private String type;
    /**
     * Plain dates without a time, unlike the LocalDateTime posted and deadline fields of
     * OpportunitySearchSamGovDTO.
     */
    private LocalDate createdDate;
    private LocalDate dueDate;
    private String popStreetAddress;
    private String popCity;
    private String popState;
    private String popCountry;
    private String popZip;
    private String city;
    private String state;
    private String countryCode;
    private String zipCode;
    private String status;
    private String externalLink;
    private String primaryContactFullname;
    private String primaryContactEmail;
    private String primaryContactPhone;
    private String secondaryContactFullname;
    private String secondaryContactEmail;
    private String secondaryContactPhone;
}
