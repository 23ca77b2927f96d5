/*
 * Board column with its ordered cards, built by builder or constructor; position is boxed and may
 * be null.
 */
package com.calvitra.nextgen.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A column (stage) of the kanban board with its cards. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KanbanColumn {
    private Integer id;
    private String title;
    private Integer position;
    private String color;
    private List<KanbanProposal> items;
}
