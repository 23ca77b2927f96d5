/*
 * Contract data holder; all fields are objects, so any of them may be null.
 */
package com.calvitra.nextgen.dto;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class ContractDTO {
	private Integer id;
	private Integer workspaceId;
	private String name;
	private String contractId;
	private LocalDateTime archivedAt;
	private String archivedBy;
}
