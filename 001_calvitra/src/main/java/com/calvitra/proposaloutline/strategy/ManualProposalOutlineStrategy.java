/*
 * Implements outline creation for a flat outline the client writes. createOutline validates it,
 * sends one SAVING_RESULTS event with the item count and wraps it as a manual GenerationResult.
 * Validation walks the list once in order without changing or reordering anything, so the first
 * offending item decides the error.
 */
package com.calvitra.proposaloutline.strategy;

import com.calvitra.proposaloutline.dto.FlatOutlineSectionDto;
import com.calvitra.proposaloutline.dto.FlatOutlineStructureDto;
import com.calvitra.proposaloutline.dto.ProposalOutlineEventType;
import com.calvitra.proposaloutline.exception.OutlineValidationException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Outlines written by the user: the flat outline sent by the client is checked and taken as it
 * is. A flat outline lists its items in order; level 1 items are volumes, deeper levels sections.
 */
@Slf4j
@Component
public class ManualProposalOutlineStrategy implements ProposalOutlineCreationStrategy {

    /**
     * The event is sent only after validation passes; an invalid outline throws
     * OutlineValidationException before any notify call.
     */
    @Override
    public GenerationResult createOutline(CreateOutlineContext context, BiConsumer<ProposalOutlineEventType, String> notify) {
        FlatOutlineStructureDto outline = context.manualOutline();
        validateFlatOutlineStructure(outline);
        notify.accept(ProposalOutlineEventType.SAVING_RESULTS, "Manual outline validated with " + outline.getSections().size() + " items");
        return GenerationResult.forManual(outline);
    }

    /**
     * The outline must start with a volume (level 1), every item needs a title, a level and a
     * position, positions are unique, and an item is at most one level deeper than the one before.
     */
    public void validateFlatOutlineStructure(FlatOutlineStructureDto outline) {
        // A null outline, a null list and an empty list all give the same error.
        if (outline == null || outline.getSections() == null || outline.getSections().isEmpty()) {
            throw new OutlineValidationException("Outline must contain at least one volume");
        }
        List<FlatOutlineSectionDto> sections = outline.getSections();
        // Order indexes seen so far; Set.add returns false on a repeat, so the null check and the
        // duplicate check share one test.
        Set<Integer> positions = new HashSet<>();
        Integer previousLevel = null;
        for (int i = 0; i < sections.size(); i++) {
            FlatOutlineSectionDto section = sections.get(i);
            // An item without a title is named by its zero-based list position, since there is no
            // title to quote.
            if (section.getTitle() == null || section.getTitle().isBlank()) {
                throw new OutlineValidationException(String.format("Item %d must have a title", i));
            }
            if (section.getLevel() == null || section.getLevel() < 1) {
                throw new OutlineValidationException(String.format("Item '%s' must have a level of 1 or more", section.getTitle()));
            }
            if (section.getOrderIndex() == null || !positions.add(section.getOrderIndex())) {
                throw new OutlineValidationException(String.format("Item '%s' must have its own order index", section.getTitle()));
            }
            // The first item must be exactly level 1; later items may climb any number of levels
            // but go down only one at a time. Levels 1, 2, 3, 1, 2 pass; levels 1, 3 fail at the
            // second item with "skips a level after level 1".
            if (previousLevel == null ? section.getLevel() != 1 : section.getLevel() > previousLevel + 1) {
                throw new OutlineValidationException(previousLevel == null
                        ? "Outline must start with a volume (level 1)"
                        : String.format("Item '%s' skips a level after level %d", section.getTitle(), previousLevel));
            }
            previousLevel = section.getLevel();
        }
    }
}
