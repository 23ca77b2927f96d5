/*
 * Row of SAM.gov contract details, as one subtype of ContractDetailsDTO. With callSuper false,
 * equals and hashCode skip the base class, which has no fields.
 */
package com.calvitra.nextgen.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** A contract_details_sam_gov row. */
@Data
@EqualsAndHashCode(callSuper = false)
public class ContractDetailsSamGovDTO extends ContractDetailsDTO {
    private Integer contractId;
    private String departmentAgency;
    private String naicsCode;
    private String setAside;
    private BigDecimal contractValue;
    /**
     * Parsed dates, unlike the yyyy-MM-dd strings of SamGovContractRequest.
     */
    private LocalDate contractStartDate;
    private LocalDate contractEndDate;
    private String description;
    private String createdBy;
    private LocalDateTime createdDate;
}
