/*
 * Builds an outline from documents in three steps. First it classifies document content into named
 * sections, then sends those sections to a generation service that returns one JSON string, then
 * parses that string twice: once into a flat outline and once into a list of risks. The notify
 * callback goes to both the classification and generation steps so they can report progress.
 * Checks between steps stop the pipeline when no sections come back or the response is blank.
 */
package com.calvitra.proposaloutline.strategy;

import com.calvitra.proposaloutline.dto.ClassificationResult;
import com.calvitra.proposaloutline.dto.FlatOutlineStructureDto;
import com.calvitra.proposaloutline.dto.ProposalOutlineEventType;
import com.calvitra.proposaloutline.dto.RiskAmbiguityDto;
import com.calvitra.proposaloutline.service.ProposalDocumentStreamingService;
import com.calvitra.proposaloutline.service.ProposalOutlineGenerationService;
import com.calvitra.proposaloutline.service.ProposalOutlineParserService;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * AI-driven outline generation strategy.
 * Orchestrates the full AI pipeline:
 * 1. Stream and classify document sections
 * 2. Generate outline with organized sections + risks
 * 3. Parse LLM JSON response into structured DTOs
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class AIProposalOutlineStrategy implements ProposalOutlineCreationStrategy {
    
    private final ProposalDocumentStreamingService streamingService;
    private final ProposalOutlineGenerationService generationService;
    private final ProposalOutlineParserService parserService;
    
    @Override
    public GenerationResult createOutline(
            CreateOutlineContext context,
            BiConsumer<ProposalOutlineEventType, String> notify) {
        log.info("Creating AI-generated outline for ownerId={}, documentIds={}", 
            context.owner().id(), context.documentIds());
        
        // This check runs before the try block, so a missing or empty ID list reaches the caller
        // as a plain IllegalArgumentException instead of being wrapped below.
        if (context.documentIds() == null || context.documentIds().isEmpty()) {
            throw new IllegalArgumentException("Document IDs are required for AI generation strategy");
        }
        
        try {
            // Step 1: Stream and classify document sections
            ClassificationResult classificationResult = streamingService.aggregateAndClassifyDocuments(
                context.documentIds(), 
                context.owner().workspaceId(),
                notify
            );
            
            Map<String, String> organizedSections = classificationResult.getSections();
            // The document mapping is not used in any step here. It is only logged and then passed
            // unchanged into the result with the parsed outline.
            Map<Integer, Set<String>> documentMapping = classificationResult.getDocumentMapping();
            
            // Failing here stops an empty section map from ever reaching the generation call.
            if (organizedSections.isEmpty()) {
                throw new IllegalStateException("No content was classified from documents");
            }
            
            log.info("Classification complete. Organized sections: {}, Document mapping: {}", 
                organizedSections.keySet(), documentMapping);
            
            // Step 2: Generate outline with organized sections
            String llmJsonResponse = generationService.generateOutline(organizedSections, notify);
            
            if (llmJsonResponse == null || llmJsonResponse.isBlank()) {
                throw new IllegalStateException("LLM returned empty response");
            }
            
            log.info("LLM generation complete. Response length: {} chars", llmJsonResponse.length());
            
            // Step 3: Parse JSON response to structured DTOs
            FlatOutlineStructureDto parsedOutline = parserService.parseToFlatStructure(llmJsonResponse);
            // The same response string is parsed a second time, so the generated JSON must hold
            // both the outline sections and the risk data.
            List<RiskAmbiguityDto> risks = parserService.parseRisksAndAmbiguities(llmJsonResponse);
            
            log.info("Parsing complete. Sections: {}, Risks: {}", parsedOutline.getSections().size(), risks.size());
            
            // Return generation result with outline, document mapping, and risks
            return GenerationResult.forAI(parsedOutline, documentMapping, risks);
        } catch (Exception e) {
            // The exception is passed as the last argument so SLF4J logs its stack trace as well
            // as the message.
            log.error("AI outline generation failed for ownerId={}: {}", 
                context.owner().id(), e.getMessage(), e);
            // Exceptions from the steps above are wrapped again here. An empty response, for
            // example, surfaces as "AI outline generation failed: LLM returned empty response",
            // with the original exception kept as the cause.
            throw new IllegalStateException("AI outline generation failed: " + e.getMessage(), e);
        }
    }
}
