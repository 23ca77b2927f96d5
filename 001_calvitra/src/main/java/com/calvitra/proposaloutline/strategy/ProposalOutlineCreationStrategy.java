package com.calvitra.proposaloutline.strategy;

import com.calvitra.proposaloutline.dto.FlatOutlineStructureDto;
import com.calvitra.proposaloutline.dto.ProposalOutlineEventType;
import com.calvitra.proposaloutline.owner.OutlineOwner;

import java.util.List;
import java.util.function.BiConsumer;

public interface ProposalOutlineCreationStrategy {

    /**
     * Carries either documentIds or manualOutline; the two factory methods set the other one to
     * null, which ProposalOutlineStrategyFactory.getStrategyForContext relies on to choose a
     * strategy.
     */
    record CreateOutlineContext(
            OutlineOwner owner,
            List<Integer> documentIds,
            FlatOutlineStructureDto manualOutline
    ) {
        /**
         * Passing a null or empty list yields a context for which no strategy can be chosen.
         */
        public static CreateOutlineContext forAIGeneration(OutlineOwner owner, List<Integer> documentIds) {
            return new CreateOutlineContext(owner, documentIds, null);
        }

        public static CreateOutlineContext forManualCreation(OutlineOwner owner, FlatOutlineStructureDto manualOutline) {
            return new CreateOutlineContext(owner, null, manualOutline);
        }
    }

    /**
     * Create an outline using the provided context data.
     * <p>
     * For AI generation: aggregates document sections, classifies them, generates outline, and parses the result.
     * For manual creation: uses the provided outline directly.
     *
     * @param context the context containing owner, document IDs (for AI), or manual outline (for manual creation)
     * @param notify  callback for progress events
     * @return generation result containing outline and any additional metadata
     */
    GenerationResult createOutline(
            CreateOutlineContext context,
            BiConsumer<ProposalOutlineEventType, String> notify);
}
