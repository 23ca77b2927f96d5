/*
 * Mutable Lombok holder of the UK-tender alignment criteria: nine lists of accepted values, plus
 * an estimated-value range held as BigDecimal bounds so money amounts keep exact decimals.
 */
package com.calvitra.nextgen.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

/** A workspace's UK-tender (OCDS) business-alignment profile. */
@Data
public class UkTenderOrganisation {
    private List<String> contractingAuthorities;
    private List<String> cpvCodes;
    private List<String> noticeTypes;
    private List<String> suitabilities;
    private List<String> deliveryRegions;
    private List<String> localities;
    private List<String> countries;
    private List<String> buyerTypes;
    private List<String> procedureTypes;
    /**
     * These are the lower and upper bounds of the accepted estimated value; either may be null.
     */
    private BigDecimal estimatedValueMin;
    private BigDecimal estimatedValueMax;
    private List<String> enabledFields;
    private LocalDateTime lastUpdated;
    private String updatedBy;
}
