/*
 * Extends ContractRequest with the SAM.gov fields of a contract. Through callSuper, equals and
 * hashCode include the parent's fields.
 */
package com.calvitra.nextgen.domain;

import com.calvitra.settings.dto.ContractCategory;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** Create and edit body of a SAM.gov contract; the dates are ISO yyyy-MM-dd. */
@Data
@EqualsAndHashCode(callSuper = true)
public class SamGovContractRequest extends ContractRequest {
    private String departmentAgency;
    private String naicsCode;
    private String setAside;
    private BigDecimal contractValue;
    /**
     * Held as text rather than LocalDate, so a malformed value is not rejected when the body is
     * bound.
     */
    private String contractStartDate;
    private String contractEndDate;
    private String description;
    private List<ContractCategory> contractCategories;
}
