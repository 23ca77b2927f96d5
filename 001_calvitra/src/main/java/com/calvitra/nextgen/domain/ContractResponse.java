/*
 * Lombok generates the accessors; contractId is text, apart from the numeric row id.
 */
package com.calvitra.nextgen.domain;

import com.calvitra.nextgen.dto.ContractDetailsDTO;
import com.calvitra.settings.dto.ContractCategory;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

/** A contract as the web layer returns it: the contract row, its kind, details and categories. */
@Data
public class ContractResponse {
    private Integer id;
    private Integer workspaceId;
    private String name;
    private String contractId;
    private String contractType;
    /**
     * A LocalDateTime, while the opportunity and proposal responses use OffsetDateTime for
     * archivedAt.
     */
    private LocalDateTime archivedAt;
    private String archivedBy;
    private ContractDetailsDTO details;
    private List<ContractCategory> contractCategories;
}
