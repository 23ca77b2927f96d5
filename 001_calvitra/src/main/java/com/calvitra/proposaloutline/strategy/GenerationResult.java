/*
 * Carries a strategy's outline back to its caller; the two factories fix which parts each kind of
 * strategy fills.
 */
package com.calvitra.proposaloutline.strategy;

import com.calvitra.proposaloutline.dto.FlatOutlineStructureDto;
import com.calvitra.proposaloutline.dto.RiskAmbiguityDto;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** An outline made by a strategy, with the section labels each document fed and the risks found. */
public record GenerationResult(
        FlatOutlineStructureDto outlineStructure,
        Map<Integer, Set<String>> documentMapping,
        List<RiskAmbiguityDto> risksAndAmbiguities
) {
    /**
     * Stores the outline, the map from document id to section labels, and the risks exactly as
     * given.
     */
    public static GenerationResult forAI(FlatOutlineStructureDto outline, Map<Integer, Set<String>> documentMapping,
                                         List<RiskAmbiguityDto> risks) {
        return new GenerationResult(outline, documentMapping, risks);
    }

    public static GenerationResult forManual(FlatOutlineStructureDto outline) {
        // A manual outline has no source documents or risks, so both are empty immutable
        // collections rather than null.
        return new GenerationResult(outline, Map.of(), List.of());
    }
}
