/*
 * Create and edit body of an OCDS opportunity on top of the inherited id, title and description;
 * equals and hashCode cover the inherited fields too.
 */
package com.calvitra.nextgen.domain;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** The list fields (additionalCpvCodes, deliveryRegion, suitability) arrive comma separated. */
@Data
@EqualsAndHashCode(callSuper = true)
public class OcdsRequest extends EntityRequest {
    private String ocid;
    private String status;
    /**
     * Plain dates here; the stored details keep these three as LocalDateTime.
     */
    private LocalDate publishedDate;
    private LocalDate submissionDeadline;
    private LocalDate enquiryDeadline;
    private String procurementStage;
    private String procedureType;
    private Boolean frameworkAgreement;
    /**
     * BigDecimal keeps the amount exact.
     */
    private BigDecimal estimatedValue;
    private String cpvCode;
    private String cpvDescription;
    /**
     * One string here, while OpportunityDetailsOcdsDTO holds this, deliveryRegion and suitability
     * as arrays.
     */
    private String additionalCpvCodes;
    private String buyerName;
    private String buyerStreetAddress;
    private String buyerLocality;
    private String buyerPostalCode;
    private String buyerRegion;
    private String buyerCountry;
    private String buyerType;
    private String buyerWebsite;
    private String contactName;
    private String contactEmail;
    private String contactTelephone;
    private String deliveryRegion;
    private Integer numberOfLots;
    private String suitability;
    private String noticeType;
}
