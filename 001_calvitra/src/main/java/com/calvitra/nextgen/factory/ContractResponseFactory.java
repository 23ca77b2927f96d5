/*
 * Turns ContractManagement bundles into ContractResponse objects, copying the contract's own
 * fields and attaching its details and categories. The contract type comes from the caller's
 * EntityTypes, not from the stored contract.
 */
package com.calvitra.nextgen.factory;

import com.calvitra.nextgen.domain.ContractResponse;
import com.calvitra.nextgen.dto.ContractDTO;
import com.calvitra.nextgen.dto.ContractManagement;
import com.calvitra.nextgen.enums.EntityTypes;

import java.util.List;

import org.springframework.stereotype.Component;

/** Builds the response of a contract of the given kind. */
@Component
public class ContractResponseFactory {

    public ContractResponse createResponse(EntityTypes type, ContractManagement contract) {
        ContractDTO dto = contract.getContractDTO();
        ContractResponse response = new ContractResponse();
        response.setId(dto.getId());
        response.setWorkspaceId(dto.getWorkspaceId());
        response.setName(dto.getName());
        response.setContractId(dto.getContractId());
        // Writes the enum name as the contract type string, e.g. US_GOV_CON.
        response.setContractType(type.name());
        response.setArchivedAt(dto.getArchivedAt());
        response.setArchivedBy(dto.getArchivedBy());
        response.setDetails(contract.getContractDetailsDTO());
        response.setContractCategories(contract.getContractCategories());
        return response;
    }

    public List<ContractResponse> createResponses(EntityTypes type, List<ContractManagement> contracts) {
        // Keeps the input order; an empty list gives an empty list, and Stream.toList returns an
        // unmodifiable list.
        return contracts.stream().map(contract -> createResponse(type, contract)).toList();
    }
}
