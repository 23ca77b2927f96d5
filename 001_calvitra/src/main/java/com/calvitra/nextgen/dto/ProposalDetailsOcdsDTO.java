/*
 * OCDS details subtype, built through the builder or either constructor. Scalar fields hold a
 * tender's main values, String arrays hold the multi-valued columns, and JSONB fields keep nested
 * OCDS sections as raw JSON. equals and hashCode skip the base class, which has no fields. Lombok
 * compares the array fields element by element rather than by reference, so two objects with equal
 * array contents count as equal.
 */
package com.calvitra.nextgen.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.jooq.JSONB;

/** OCDS details of a proposal, copied from its opportunity; the columns of proposal_details_ocds. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class ProposalDetailsOcdsDTO extends ProposalDetailsDTO {
    private Integer proposalId;
    private String externalId;
    private String ocid;
    private String sourceCode;
    private String latestReleaseId;
    /**
     * LocalDateTime has no offset, so these timestamps carry no zone.
     */
    private LocalDateTime latestReleaseDate;
    private String tenderReference;
    private String status;
    private LocalDateTime publishedDate;
    private LocalDateTime submissionDeadline;
    private LocalDateTime enquiryDeadline;
    private String procurementStage;
    private String procurementCategory;
    private String procedureType;
    private String procurementMethod;
    private String legalBasis;
    /**
     * Boxed flags, so each can be null besides true or false.
     */
    private Boolean aboveThreshold;
    private Boolean frameworkAgreement;
    private BigDecimal estimatedValue;
    private String currency;
    /**
     * The main CPV code; any further codes are held in additionalCpvCodes.
     */
    private String cpvCode;
    private String cpvDescription;
    private String[] additionalCpvCodes;
    private String buyerName;
    private String buyerId;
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
    private String[] deliveryRegion;
    private String deliveryCountry;
    private String deliveryLocationDescription;
    /**
     * Boxed, so a missing lot count stays null rather than 0.
     */
    private Integer numberOfLots;
    private String noticeType;
    private String noticeTypeDescription;
    private String[] allTenderReferences;
    private String[] allNoticeTypes;
    private String[] allNoticeTypeDescriptions;
    private String[] suitability;
    /**
     * Raw JSON sections stored as jOOQ JSONB, unparsed here; reading their contents requires JSON
     * parsing by the caller.
     */
    private JSONB documents;
    private JSONB contracts;
    private JSONB planning;
    private JSONB awards;
    private JSONB lots;
    private JSONB relatedProcesses;
    private JSONB tender;
    private JSONB parties;
    /**
     * Flat list of related ocids, alongside the full relatedProcesses JSON.
     */
    private String[] relatedProcessOcids;
    private String link;
    private LocalDateTime createdDate;
}
