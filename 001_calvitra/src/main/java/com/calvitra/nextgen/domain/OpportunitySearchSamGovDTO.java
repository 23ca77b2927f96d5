/*
 * Flat mutable bean for one stored SAM.gov notice handed back to the caller. Lombok @Data supplies
 * accessors, equals and hashCode over all fields, including score.
 */
package com.calvitra.nextgen.domain;

import java.time.LocalDateTime;

import lombok.Data;

/** A stored SAM.gov notice in full, with its alignment score against the workspace's profile. */
@Data
public class OpportunitySearchSamGovDTO {
    private String noticeId;
    private String solicitationNumber;
    private String title;
    private String description;
    private String departmentAgency;
    private String subTier;
    private String office;
    private String type;
    private String setAside;
    private String naicsCode;
    private String classificationCode;
    /**
     * Posted date and deadline keep the time of day but no zone or offset.
     */
    private LocalDateTime postedDate;
    private LocalDateTime responseDeadline;
    private String popStreetAddress;
    private String popCity;
    private String popState;
    private String popZip;
    private String popCountry;
    /**
     * A second address group, kept apart from the pop-prefixed fields above.
     */
    private String city;
    private String state;
    private String zipCode;
    private String countryCode;
    private Boolean active;
    private String link;
    private String primaryContactFullname;
    private String primaryContactEmail;
    private String primaryContactPhone;
    /**
     * Boxed, so a notice without a stored score can carry null.
     */
    private Integer score;
}
