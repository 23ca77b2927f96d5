/*
 * Static helpers that fill a ContractDTO and its SAM.gov details in place from a request. Create
 * reuses the update mapping and then stamps the creator and time, so both paths set the same
 * request fields.
 */
package com.calvitra.nextgen.mapper;

import com.calvitra.nextgen.domain.SamGovContractRequest;
import com.calvitra.nextgen.dto.ContractDTO;
import com.calvitra.nextgen.dto.ContractDetailsSamGovDTO;

import java.time.LocalDate;
import java.time.LocalDateTime;

/** Copies the fields of a contract request onto the contract and its SAM.gov details. */
public final class ContractMapper {

    private ContractMapper() {
    }

    public static void mapContract(ContractDTO contract, Integer workspaceId, SamGovContractRequest request) {
        contract.setWorkspaceId(workspaceId);
        // The name is stored trimmed, so "  Alpha  " becomes "Alpha"; the request's contract name
        // must not be null.
        contract.setName(request.getContractName().trim());
        contract.setContractId(request.getContractId());
    }

    public static void mapContractDetailsSamGovForCreate(ContractDetailsSamGovDTO details, SamGovContractRequest request,
                                                         String username, Integer workspaceId) {
        mapContractDetailsSamGovForUpdate(details, request, workspaceId);
        details.setCreatedBy(username);
        // Uses the server's local clock through LocalDateTime.now(), with no zone stored.
        details.setCreatedDate(LocalDateTime.now());
    }

    public static void mapContractDetailsSamGovForUpdate(ContractDetailsSamGovDTO details, SamGovContractRequest request,
                                                         Integer workspaceId) {
        details.setDepartmentAgency(request.getDepartmentAgency());
        details.setNaicsCode(request.getNaicsCode());
        details.setSetAside(request.getSetAside());
        details.setContractValue(request.getContractValue());
        details.setContractStartDate(toDate(request.getContractStartDate()));
        details.setContractEndDate(toDate(request.getContractEndDate()));
        details.setDescription(request.getDescription());
    }

    /**
     * Null or blank input gives null, so a cleared field clears the date; any other string must be
     * in ISO yyyy-MM-dd form, or LocalDate.parse throws DateTimeParseException.
     */
    private static LocalDate toDate(String iso) {
        return iso == null || iso.isBlank() ? null : LocalDate.parse(iso);
    }
}
