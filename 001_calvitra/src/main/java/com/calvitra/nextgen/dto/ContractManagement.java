/*
 * Bundles a contract, its details typed as the abstract base so any source's subtype fits, and its
 * category list.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.settings.dto.ContractCategory;

import java.util.List;

import lombok.Data;

/** A contract with the details of its kind and its categories. */
@Data
public class ContractManagement {
    private ContractDTO contractDTO;
    private ContractDetailsDTO contractDetailsDTO;
    private List<ContractCategory> contractCategories;
}
