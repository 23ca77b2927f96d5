/*
 * Immutable record pair: a total, plus one name, count and colour entry per stage.
 */
package com.calvitra.nextgen.dto;

import java.util.List;

/** Non-archived proposals per kanban stage, and their total. */
public record ProposalStageSummaryDTO(int total, List<StageCountDTO> byStage) {
    public record StageCountDTO(String name, int count, String color) {
    }
}
