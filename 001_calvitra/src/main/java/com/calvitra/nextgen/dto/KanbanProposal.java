/*
 * Proposal data for a kanban board, built through Lombok's builder or either generated
 * constructor.
 */
package com.calvitra.nextgen.dto;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KanbanProposal {
	private Integer id;
	private Integer opportunityId;
	private String title;
	private String departmentAgency;
	private LocalDateTime dueDate;
	/**
	 * Boxed like the other ids, so this and position stay null when the builder omits them.
	 */
	private Integer columnId;
	private Integer position;
	private String startedBy;
}
