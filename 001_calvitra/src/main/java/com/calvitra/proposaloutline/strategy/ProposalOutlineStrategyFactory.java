package com.calvitra.proposaloutline.strategy;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Factory for retrieving the appropriate outline creation strategy based on requirements.
 * Supports both AI-driven generation and manual outline creation.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class ProposalOutlineStrategyFactory {
    
    /**
     * The same injected instances are returned on every call.
     */
    private final AIProposalOutlineStrategy aiStrategy;
    private final ManualProposalOutlineStrategy manualStrategy;
    
    /**
     * Get the AI generation strategy directly.
     * 
     * @return the AI proposal outline strategy
     */
    public AIProposalOutlineStrategy getAIStrategy() {
        log.debug("Returning AI outline generation strategy");
        return aiStrategy;
    }
    
    /**
     * Get the manual creation strategy directly.
     * 
     * @return the manual proposal outline strategy
     */
    public ManualProposalOutlineStrategy getManualStrategy() {
        log.debug("Returning manual outline creation strategy");
        return manualStrategy;
    }
    
    /**
     * Get the appropriate strategy based on the type of outline creation.
     * 
     * @param type the type of outline creation strategy needed
     * @return the matching strategy
     */
    public ProposalOutlineCreationStrategy getStrategy(StrategyType type) {
        // Switching on a null enum would throw NullPointerException; this turns it into an
        // IllegalArgumentException.
        if (type == null) {
            throw new IllegalArgumentException("Strategy type cannot be null");
        }
        
        // The switch expression must cover every StrategyType, so adding a constant fails
        // compilation until a case is added here.
        return switch (type) {
            case AI -> {
                log.debug("Selected AI strategy for outline generation");
                yield aiStrategy;
            }
            case MANUAL -> {
                log.debug("Selected Manual strategy for outline creation");
                yield manualStrategy;
            }
        };
    }
    
    /**
     * Determine the appropriate strategy based on context.
     * 
     * @param context the context containing owner and either a manual outline or document IDs
     * @return the appropriate strategy instance
     */
    public ProposalOutlineCreationStrategy getStrategyForContext(
            ProposalOutlineCreationStrategy.CreateOutlineContext context) {
        
        // If manual outline is provided, use manual strategy
        if (context.manualOutline() != null) {
            // Manual wins: a context holding both a manual outline and document IDs goes to the
            // manual strategy.
            log.debug("Context contains manual outline data, selecting Manual strategy");
            return manualStrategy;
        }
        
        // If document IDs are provided, use AI strategy
        if (context.documentIds() != null && !context.documentIds().isEmpty()) {
            // An empty ID list counts as absent, matching the check inside the AI strategy.
            log.debug("Context contains document IDs, selecting AI strategy");
            return aiStrategy;
        }
        
        // Reached when manualOutline is null and documentIds is null or empty; a null context
        // itself fails earlier with NullPointerException.
        throw new IllegalArgumentException("Cannot determine strategy: context must contain either manualOutline or documentIds");
    }
    
    /**
     * Strategy type enumeration.
     */
    public enum StrategyType {
        /**
         * AI-driven outline generation from documents.
         */
        AI,
        
        /**
         * Manual outline creation from user-provided structure.
         */
        MANUAL
    }
}
