/*
 * Runs proposal outline generation on a background pool with prompts a developer can edit, and
 * reports each step as a server-sent event on a per-proposal flow. One prompt set is kept in
 * memory under a single key; it is seeded at startup and read by every run unless a request
 * supplies its own text. A run classifies document paragraphs in batches of 300 through the LLM
 * service, merges the text by section label, builds one outline prompt from the sections other
 * than Other, waits for the LLM reply, then parses it into a structure and a numbered tree that
 * are broadcast but not stored by this code. Comparison mode runs two such pipelines at once on
 * one flow and tags their events with side A or B.
 */
package com.calvitra.proposaloutline.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.nextgen.repository.NextgenDocumentParagraphRepository;
import com.calvitra.proposaloutline.dto.ClassificationResult;
import com.calvitra.proposaloutline.dto.DevTestComparisonRequestDto;
import com.calvitra.proposaloutline.dto.DevTestEventType;
import com.calvitra.proposaloutline.dto.DevTestGenerateRequestDto;
import com.calvitra.proposaloutline.dto.DevTestOutlineResultDto;
import com.calvitra.proposaloutline.dto.DevTestPromptsDto;
import com.calvitra.proposaloutline.dto.OutlineItemNotesDto;
import com.calvitra.proposaloutline.dto.OutlineSectionDto;
import com.calvitra.proposaloutline.dto.OutlineStructureDto;
import com.calvitra.proposaloutline.dto.OutlineVolumeDto;
import com.calvitra.proposaloutline.dto.ProposalOutlineItemTreeDto;
import com.calvitra.proposaloutline.dto.RiskAmbiguityDto;
import com.calvitra.proposaloutline.owner.OutlineOwnerType;
import com.calvitra.sse.service.EnhancedSseService;
import com.calvitra.technicalalignment.service.LLMService;

import jakarta.annotation.PostConstruct;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service for development/testing of proposal outline generation with customizable prompts.
 * Provides real-time flow monitoring via SSE and side-by-side comparison functionality.
 *
 * IMPORTANT: This service is intended for development and testing purposes only.
 */
@Slf4j
@Service
public class ProposalOutlineDevTestService {

    /**
     * All callers share this one key, so the store holds a single prompt set for every proposal
     * and user. An update by one caller changes what every later run reads.
     */
    private static final String PROMPTS_KEY = "current";
    private static final String DEFAULT_SECTION_LABEL = "Other";
    /**
     * Labels the classifier may return. Any other label, or no label for a paragraph, is rewritten
     * to "Other", which the outline prompt builder then leaves out.
     */
    private static final Set<String> VALID_SECTIONS = Set.of(
            "Section L", "Section M", "Section C", "Section H", "Section B", "Other"
    );
    /**
     * Paragraphs sent per classification call. A document with 650 non-blank paragraphs goes out
     * as batches of 300, 300 and 50, numbered 1 to 3.
     */
    private static final int CLASSIFICATION_BATCH_SIZE = 300;
    /**
     * Rough size estimate used for both the prompt warning and section truncation: a length in
     * characters divided by 4 with integer division, so 1,000 characters count as 250 tokens.
     */
    private static final int CHARS_PER_TOKEN = 4;
    /**
     * Used only as a warning threshold. A larger outline prompt is logged and announced but is
     * still sent to the LLM unchanged.
     */
    private static final int MAX_TOTAL_TOKENS = 64000;
    /**
     * Cap applied to each merged section on its own: 24000 tokens becomes 96000 characters per
     * section. Several full sections together can still pass the total threshold above.
     */
    private static final int MAX_SECTION_TOKENS = 24000;
    /**
     * Written into the header of every outline prompt built here.
     */
    private static final String VERSION = "1.1.0";

    /**
     * A concurrent map, so prompt reads in background runs and updates from request threads can
     * interleave. Values are held by reference, not copied.
     */
    private final ConcurrentHashMap<String, DevTestPromptsDto> promptStore = new ConcurrentHashMap<>();
    private final EnhancedSseService enhancedSseService;
    private final ProposalOutlineService outlineService;
    private final ProposalOutlineParserService parserService;
    private final LLMService llmService;
    private final NextgenDocumentParagraphRepository paragraphRepository;
    private final ObjectMapper objectMapper;
    /**
     * Four threads in total. Each run holds one for its whole length, including the startup sleep
     * and the blocking waits on LLM futures. A comparison therefore takes two, at most four
     * pipelines progress at once, and the rest wait in the pool's queue.
     */
    private final ExecutorService executorService;

    /**
     * Spring supplies the collaborators. The thread pool is created here, belongs to this instance
     * only, and is reached through the private field.
     */
    @Autowired
    public ProposalOutlineDevTestService(
            EnhancedSseService enhancedSseService,
            ProposalOutlineService outlineService,
            ProposalOutlineParserService parserService,
            LLMService llmService,
            NextgenDocumentParagraphRepository paragraphRepository,
            ObjectMapper objectMapper) {
        this.enhancedSseService = enhancedSseService;
        this.outlineService = outlineService;
        this.parserService = parserService;
        this.llmService = llmService;
        this.paragraphRepository = paragraphRepository;
        this.objectMapper = objectMapper;
        this.executorService = Executors.newFixedThreadPool(4);
    }

    /**
     * Runs once after injection, so the store already holds defaults before any request reaches
     * getCurrentPrompts.
     */
    @PostConstruct
    public void initializeDefaults() {
        log.info("Initializing dev test prompts with defaults");
        promptStore.put(PROMPTS_KEY, getDefaultPrompts());
    }

    /**
     * Get default prompts from the production prompt services.
     */
    public DevTestPromptsDto getDefaultPrompts() {
        // Reads the three prompt texts from static methods on the production services on each call
        // and stamps the time of the call. Two calls give equal texts but different timestamps.
        return DevTestPromptsDto.builder()
                .classificationPrompt(ProposalDocumentStreamingService.getDefaultClassificationPrompt())
                .outlineGenerationBasePrompt(ProposalOutlineGenerationService.getDefaultBasePrompt())
                .outlineGenerationOutputFormat(ProposalOutlineGenerationService.getDefaultOutputFormat())
                .lastModified(OffsetDateTime.now(ZoneOffset.UTC))
                .build();
    }

    /**
     * Get current custom prompts (or defaults if none set).
     */
    public DevTestPromptsDto getCurrentPrompts() {
        // The default is used only if the key is absent. getOrDefault takes an already evaluated
        // argument, so a fresh default set is built on every call even when a stored one is
        // returned.
        return promptStore.getOrDefault(PROMPTS_KEY, getDefaultPrompts());
    }

    /**
     * Update custom prompts.
     */
    public DevTestPromptsDto updatePrompts(DevTestPromptsDto prompts) {
        // The caller's own object is stamped and stored, so later changes the caller makes to it
        // show up in later runs. No field is validated, so null texts are stored as given.
        prompts.setLastModified(OffsetDateTime.now(ZoneOffset.UTC));
        promptStore.put(PROMPTS_KEY, prompts);
        log.info("Updated dev test prompts at {}", prompts.getLastModified());
        return prompts;
    }

    /**
     * Reset prompts to defaults.
     */
    public DevTestPromptsDto resetPromptsToDefault() {
        // Replaces the stored set with a new default object rather than editing the current one.
        // Anyone still holding the earlier object keeps its old texts.
        DevTestPromptsDto defaults = getDefaultPrompts();
        promptStore.put(PROMPTS_KEY, defaults);
        log.info("Reset dev test prompts to defaults");
        return defaults;
    }

    /**
     * Generate the flow ID for dev test flows.
     */
    private String getDevTestFlowId(Integer proposalId, String side) {
        // Single runs use "dev-test-outline-<id>", and a side suffix gives
        // "dev-test-outline-42-A". Comparison runs pass null here and tell their sides apart by
        // the "side" field inside each event, so both sides share the same flow as a single run
        // for that proposal.
        if (side != null) {
            return "dev-test-outline-" + proposalId + "-" + side;
        }
        return "dev-test-outline-" + proposalId;
    }

    /**
     * Broadcast a dev test event via SSE.
     */
    private void broadcastDevTestEvent(String flowId, DevTestEventType eventType, String message,
                                       String side, String rawResponse, String phase, Integer progress) {
        // Optional fields are added only when non-null, so clients must treat "side",
        // "rawLlmResponse", "phase" and "progress" as possibly absent. Progress is a number from 0
        // to 100 chosen by each caller.
        Map<String, Object> eventData = new HashMap<>();
        eventData.put("eventType", eventType.name());
        eventData.put("message", message);
        eventData.put("timestamp", OffsetDateTime.now(ZoneOffset.UTC).toString());

        if (side != null) {
            eventData.put("side", side);
        }
        if (rawResponse != null) {
            eventData.put("rawLlmResponse", rawResponse);
        }
        if (phase != null) {
            eventData.put("phase", phase);
        }
        if (progress != null) {
            eventData.put("progress", progress);
        }

        try {
            // The SSE event name is the enum constant in lower case, so TEST_STARTED is sent as
            // "test_started". The payload repeats it as "eventType" in its original case.
            enhancedSseService.broadcastToFlow(flowId, eventType.name().toLowerCase(), eventData);
            log.debug("Broadcast dev test event: flowId={}, type={}, side={}", flowId, eventType, side);
        } catch (Exception e) {
            // Any send failure is logged and swallowed, so a lost client connection never aborts
            // the generation that is broadcasting.
            log.error("Failed to broadcast dev test event: flowId={}, type={}, error={}",
                    flowId, eventType, e.getMessage(), e);
        }
    }

    /**
     * Delete the existing outline, ignoring failures.
     */
    public void deleteExistingOutline(Integer proposalId, Integer workspaceId) {
        // Deletes the proposal-owned outline in the given workspace. Any exception, including one
        // for an outline that does not exist, is logged at debug level and not rethrown, so a run
        // continues either way.
        try {
            outlineService.deleteOutline(OutlineOwnerType.PROPOSAL, proposalId, workspaceId);
            log.info("Deleted existing outline for proposalId={}", proposalId);
        } catch (Exception e) {
            log.debug("No existing outline to delete for proposalId={}: {}", proposalId, e.getMessage());
            // Not an error - may not exist
        }
    }

    /**
     * Generate proposal outline with custom prompts for dev testing.
     *
     * @param request The dev test generation request containing custom prompts
     * @param workspaceId The workspace ID for document access
     */
    public void generateWithDevPrompts(DevTestGenerateRequestDto request, Integer workspaceId) {
        // Returns at once. The pipeline below runs on the pool and reports only through events on
        // this flow, so callers learn the outcome from TEST_COMPLETED or TEST_FAILED, not from
        // this method.
        String flowId = getDevTestFlowId(request.getProposalId(), null);

        // The returned future is not kept, so nothing here can cancel or await the run.
        CompletableFuture.runAsync(() -> {
            try {
                log.info("Starting dev test generation for proposalId={}, flowId={}", request.getProposalId(), flowId);

                // Small delay to allow frontend to establish SSE connection
                Thread.sleep(1000);

                // Broadcast start event
                broadcastDevTestEvent(flowId, DevTestEventType.TEST_STARTED,
                        "Dev test generation started", null, null, null, 0);

                // Delete existing outline if requested
                if (request.isDeleteExisting()) {
                    // Runs before classification, so the old outline is removed before the new
                    // pipeline's events arrive. Deletion failures are swallowed inside the helper.
                    deleteExistingOutline(request.getProposalId(), workspaceId);
                }

                // Get current prompts
                DevTestPromptsDto prompts = getCurrentPrompts();

                // Use custom prompts if provided, otherwise use defaults
                final String classificationPrompt = request.getClassificationPrompt() != null
                        ? request.getClassificationPrompt()
                        : prompts.getClassificationPrompt();

                final String basePrompt = request.getOutlineGenerationPrompt() != null
                        ? request.getOutlineGenerationPrompt()
                        : prompts.getOutlineGenerationBasePrompt();

                // The request may override the classification and base prompts, with a null field
                // meaning "use the stored one", but the output format always comes from the stored
                // set. A blank request string is used as is here, whereas comparison mode treats a
                // blank outline prompt as absent.
                final String outputFormat = prompts.getOutlineGenerationOutputFormat();

                // Phase 1: Classification
                broadcastDevTestEvent(flowId, DevTestEventType.CLASSIFICATION_STARTED,
                        "Starting document classification with custom prompt", null, null, "CLASSIFICATION", 10);

                // The callback ignores the event type the classifier passes. Every classifier
                // message, including its own start, completion and failure notices, goes out as
                // CLASSIFICATION_BATCH_PROCESSING at progress 25.
                ClassificationResult classificationResult = classifyDocumentsWithCustomPrompt(
                        request.getDocumentIds(),
                        workspaceId,
                        classificationPrompt,
                        (type, msg) -> broadcastDevTestEvent(flowId, DevTestEventType.CLASSIFICATION_BATCH_PROCESSING,
                                msg, null, null, "CLASSIFICATION", 25)
                );

                // Classification does not throw outward; on failure it returns empty sections.
                // This event then reports 0 sections, the run goes on, and outline generation
                // returns "{}".
                broadcastDevTestEvent(flowId, DevTestEventType.CLASSIFICATION_COMPLETED,
                        "Classification completed with " + classificationResult.getSections().size() + " sections",
                        null, null, "CLASSIFICATION", 40);

                // Phase 2: Outline Generation
                broadcastDevTestEvent(flowId, DevTestEventType.OUTLINE_GENERATION_STARTED,
                        "Starting outline generation with custom prompt", null, null, "OUTLINE_GENERATION", 50);

                // As with classification, every message from the generator, including completion
                // and failure, is sent as OUTLINE_GENERATION_STARTED at progress 60. Generation
                // failures return "{}" instead of throwing, so the run continues to parsing.
                String llmResponse = generateOutlineWithCustomPrompt(
                        classificationResult.getSections(),
                        basePrompt,
                        outputFormat,
                        (type, msg) -> broadcastDevTestEvent(flowId, DevTestEventType.OUTLINE_GENERATION_STARTED,
                                msg, null, null, "OUTLINE_GENERATION", 60)
                );

                // Broadcast raw LLM response
                broadcastDevTestEvent(flowId, DevTestEventType.OUTLINE_GENERATION_RAW_RESPONSE,
                        "Raw LLM response received", null, llmResponse, "OUTLINE_GENERATION", 80);

                // Sent whether or not the LLM call succeeded, because failures arrive here as the
                // string "{}".
                broadcastDevTestEvent(flowId, DevTestEventType.OUTLINE_GENERATION_COMPLETED,
                        "Outline generation completed", null, null, "OUTLINE_GENERATION", 85);

                // Phase 3: Parsing
                broadcastDevTestEvent(flowId, DevTestEventType.PARSING_RESPONSE,
                        "Parsing LLM response into structured outline", null, null, "PARSING", 90);

                // Parsing errors are captured in the result rather than thrown. The final event
                // below is therefore TEST_COMPLETED even when parsing fails, and its message says
                // which case occurred.
                DevTestOutlineResultDto parsedResult = parseAndBuildOutlineResult(
                        request.getProposalId(), llmResponse);

                // Broadcast parsed outline
                broadcastParsedOutlineResult(flowId, parsedResult, null);

                // Complete
                broadcastDevTestEvent(flowId, DevTestEventType.TEST_COMPLETED,
                        parsedResult.isParsingSuccessful()
                                ? "Dev test generation completed successfully"
                                : "Generation completed but parsing failed",
                        null, null, null, 100);

                log.info("Dev test generation completed for proposalId={}, parsing success={}",
                        request.getProposalId(), parsedResult.isParsingSuccessful());

            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException clears, so the
                // pool thread still sees the interruption. The sleep is the only call in this
                // lambda that declares InterruptedException.
                Thread.currentThread().interrupt();
                log.error("Dev test generation failed for proposalId interrupted={}: {}", request.getProposalId(), e.getMessage(), e);
                broadcastDevTestEvent(flowId, DevTestEventType.TEST_FAILED,
                        "Generation failed interrupted: " + e.getMessage(), null, null, null, null);
            } catch (Exception e) {
                // Any other exception from the steps above ends the run with TEST_FAILED, and no
                // further events are sent for it.
                log.error("Dev test generation failed for proposalId={}: {}", request.getProposalId(), e.getMessage(), e);
                broadcastDevTestEvent(flowId, DevTestEventType.TEST_FAILED,
                        "Generation failed: " + e.getMessage(), null, null, null, null);
            }
        }, executorService);
    }

    /**
     * Generate a side-by-side comparison of two different prompt sets.
     * Runs both generations in parallel and broadcasts to shared flow.
     *
     * @param request Comparison request with prompts for both sides
     * @param workspaceId The workspace ID
     */
    public void generateComparison(DevTestComparisonRequestDto request, Integer workspaceId) {
        // Both sides broadcast to this one flow with no side suffix, so a client watching a single
        // run for the same proposal also receives them. Sides are told apart only by the "side"
        // field.
        String combinedFlowId = getDevTestFlowId(request.getProposalId(), null);

        // The sides run as two independent pool tasks. Their events interleave in no fixed order,
        // and each side blocks its own thread on its LLM calls.
        CompletableFuture<Void> sideA = CompletableFuture.runAsync(() -> {
            try {
                log.info("Starting comparison Side A for proposalId={}", request.getProposalId());

                // Small delay to allow frontend to establish SSE connection
                Thread.sleep(1000);

                broadcastDevTestEvent(combinedFlowId, DevTestEventType.SIDE_A_STARTED,
                        "Side A generation started", "A", null, null, 0);

                // Null prompts for a side fall back to the stored set inside runGenerationSide.
                // Sending prompts for only one side compares them against the currently stored
                // prompts.
                runGenerationSide(request.getProposalId(), request.getDocumentIds(), workspaceId,
                        request.getClassificationPromptA(), request.getOutlineGenerationPromptA(), "A", combinedFlowId);

                broadcastDevTestEvent(combinedFlowId, DevTestEventType.SIDE_A_COMPLETED,
                        "Side A generation completed", "A", null, null, 100);

            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                log.error("Side A failed interrupted: {}", e.getMessage(), e);
                // A failing side sends TEST_FAILED tagged with its side but does not stop the
                // other side.
                broadcastDevTestEvent(combinedFlowId, DevTestEventType.TEST_FAILED,
                        "Side A failed interrupted: " + e.getMessage(), "A", null, null, null);
            } catch (Exception e) {
                log.error("Side A failed: {}", e.getMessage(), e);
                broadcastDevTestEvent(combinedFlowId, DevTestEventType.TEST_FAILED,
                        "Side A failed: " + e.getMessage(), "A", null, null, null);
            }
        }, executorService);

        CompletableFuture<Void> sideB = CompletableFuture.runAsync(() -> {
            try {
                log.info("Starting comparison Side B for proposalId={}", request.getProposalId());

                // Small delay to allow frontend to establish SSE connection
                Thread.sleep(1000);

                broadcastDevTestEvent(combinedFlowId, DevTestEventType.SIDE_B_STARTED,
                        "Side B generation started", "B", null, null, 0);

                runGenerationSide(request.getProposalId(), request.getDocumentIds(), workspaceId,
                        request.getClassificationPromptB(), request.getOutlineGenerationPromptB(), "B", combinedFlowId);

                broadcastDevTestEvent(combinedFlowId, DevTestEventType.SIDE_B_COMPLETED,
                        "Side B generation completed", "B", null, null, 100);

            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                log.error("Side B failed interrupted: {}", e.getMessage(), e);
                broadcastDevTestEvent(combinedFlowId, DevTestEventType.TEST_FAILED,
                        "Side B failed interrrupted: " + e.getMessage(), "B", null, null, null);
            } catch (Exception e) {
                log.error("Side B failed: {}", e.getMessage(), e);
                broadcastDevTestEvent(combinedFlowId, DevTestEventType.TEST_FAILED,
                        "Side B failed: " + e.getMessage(), "B", null, null, null);
            }
        }, executorService);

        // Broadcast completion once both sides have finished
        CompletableFuture.allOf(sideA, sideB).thenRun(() -> {
            // Each side catches all of its exceptions, so both futures complete normally. This
            // final event is sent even when one or both sides failed, on the thread that completes
            // the later of the two.
            broadcastDevTestEvent(combinedFlowId, DevTestEventType.TEST_COMPLETED,
                    "Comparison completed", null, null, null, 100);
            log.info("Comparison completed for proposalId={}", request.getProposalId());
        });
    }

    /**
     * Run a single generation side (A or B) in comparison mode.
     * Broadcasts events with side indicator to shared flow.
     */
    private void runGenerationSide(Integer proposalId, List<Integer> documentIds, Integer workspaceId,
                                   String classificationPrompt, String outlinePrompt, String side, String flowId) {
        // Get defaults
        DevTestPromptsDto prompts = getCurrentPrompts();

        // Use specific prompts if provided, otherwise defaults
        String actualClassificationPrompt = classificationPrompt != null
                ? classificationPrompt : prompts.getClassificationPrompt();
        String actualBasePrompt;
        String actualOutputFormat;

        // A non-blank custom outline prompt replaces both the base prompt and the output format,
        // so that text must itself describe the reply shape the parser expects. A null or blank
        // one uses the stored base prompt and the stored output format together. For
        // classification only null falls back; a blank string is sent as the prompt.
        if (outlinePrompt != null && !outlinePrompt.isBlank()) {
            actualBasePrompt = outlinePrompt;
            actualOutputFormat = ""; // No separate output format if custom prompt provided
        } else {
            actualBasePrompt = prompts.getOutlineGenerationBasePrompt();
            actualOutputFormat = prompts.getOutlineGenerationOutputFormat();
        }

        // Classification
        broadcastDevTestEvent(flowId, DevTestEventType.CLASSIFICATION_STARTED,
                "Classification started with custom prompt", side, null, "CLASSIFICATION", 10);

        // Uses the same callback remapping as single runs, with the side tag added to each event.
        ClassificationResult classificationResult = classifyDocumentsWithCustomPrompt(
                documentIds,
                workspaceId,
                actualClassificationPrompt,
                (type, msg) -> broadcastDevTestEvent(flowId, DevTestEventType.CLASSIFICATION_BATCH_PROCESSING,
                        msg, side, null, "CLASSIFICATION", 25)
        );

        // Unlike single runs, this message carries no section count.
        broadcastDevTestEvent(flowId, DevTestEventType.CLASSIFICATION_COMPLETED,
                "Classification completed", side, null, "CLASSIFICATION", 40);

        // Outline Generation
        broadcastDevTestEvent(flowId, DevTestEventType.OUTLINE_GENERATION_STARTED,
                "Outline generation started with custom prompt", side, null, "OUTLINE_GENERATION", 50);

        String llmResponse = generateOutlineWithCustomPrompt(
                classificationResult.getSections(),
                actualBasePrompt,
                actualOutputFormat,
                (type, msg) -> broadcastDevTestEvent(flowId, DevTestEventType.OUTLINE_GENERATION_STARTED,
                        msg, side, null, "OUTLINE_GENERATION", 60)
        );

        // The raw text goes out before parsing, so clients have it even if parsing fails
        // afterwards.
        broadcastDevTestEvent(flowId, DevTestEventType.OUTLINE_GENERATION_RAW_RESPONSE,
                "Raw response received", side, llmResponse, "OUTLINE_GENERATION", 80);

        broadcastDevTestEvent(flowId, DevTestEventType.OUTLINE_GENERATION_COMPLETED,
                "Outline generation completed", side, null, "OUTLINE_GENERATION", 85);

        // Parsing
        broadcastDevTestEvent(flowId, DevTestEventType.PARSING_RESPONSE,
                "Parsing LLM response", side, null, "PARSING", 90);

        DevTestOutlineResultDto parsedResult = parseAndBuildOutlineResult(proposalId, llmResponse);
        broadcastParsedOutlineResult(flowId, parsedResult, side);

        log.info("Side {} parsing completed for proposalId={}, success={}",
                side, proposalId, parsedResult.isParsingSuccessful());
    }

    /**
     * Parse LLM response and build structured result DTO with hierarchical tree.
     * Handles parsing errors gracefully.
     */
    private DevTestOutlineResultDto parseAndBuildOutlineResult(Integer proposalId, String llmResponse) {
        // Success and failure results both carry the proposal id and the raw reply, so a client
        // can show the LLM text next to any parse error.
        DevTestOutlineResultDto.DevTestOutlineResultDtoBuilder builder = DevTestOutlineResultDto.builder()
                .proposalId(proposalId)
                .rawLlmResponse(llmResponse);

        // A null or blank reply is reported as a parse failure without calling the parser. The
        // "{}" returned by a failed generation is not blank, so it does reach the parser.
        if (llmResponse == null || llmResponse.isBlank()) {
            return builder
                    .parsingSuccessful(false)
                    .errorMessage("LLM response is null or empty")
                    .build();
        }

        // The parser reads the same text twice, once for the outline and once for risks. An
        // exception from either call, or from tree building, turns the whole result into a failure
        // with no partial outline.
        try {
            // Parse the outline structure from LLM response
            OutlineStructureDto outlineStructure = parserService.parseOutlineStructure(llmResponse);

            // Parse risks and ambiguities
            List<RiskAmbiguityDto> risks = parserService.parseRisksAndAmbiguities(llmResponse);

            // Build hierarchical tree for UI rendering
            List<ProposalOutlineItemTreeDto> outlineItems = buildOutlineItemsTree(outlineStructure);

            log.info("Successfully parsed outline for proposalId={}: {} volumes, {} risks, {} tree items",
                    proposalId,
                    outlineStructure.getVolumes() != null ? outlineStructure.getVolumes().size() : 0,
                    risks.size(),
                    outlineItems.size());

            return builder
                    .outlineData(outlineStructure)
                    .risksAndAmbiguities(risks)
                    .outlineItems(outlineItems)
                    .parsingSuccessful(true)
                    .build();

        } catch (Exception e) {
            log.error("Failed to parse LLM response for proposalId={}: {}", proposalId, e.getMessage(), e);
            return builder
                    .parsingSuccessful(false)
                    .errorMessage("Parsing failed: " + e.getMessage())
                    .build();
        }
    }

    /**
     * Build a hierarchical tree structure from parsed OutlineStructureDto for UI rendering.
     * Converts LLM response structure into tree format with parent-child relationships.
     *
     * @param outlineStructure The parsed outline structure from LLM response
     * @return List of root-level outline items with nested children
     */
    private List<ProposalOutlineItemTreeDto> buildOutlineItemsTree(OutlineStructureDto outlineStructure) {
        // A null structure or null volume list yields an empty list. The ids assigned below exist
        // only in this tree.
        List<ProposalOutlineItemTreeDto> rootItems = new ArrayList<>();

        if (outlineStructure == null || outlineStructure.getVolumes() == null) {
            return rootItems;
        }

        int volumeOrder = 0;
        // Ids run depth-first across the whole tree from 1: a volume takes the next id, and each
        // section subtree then takes a contiguous block. Example: volume 1 gets id 1, its first
        // section gets 2 with subsections 3 and 4, its second section gets 5, and the next volume
        // gets 6.
        int idCounter = 1; // Temporary IDs for dev/test - no database persistence

        for (OutlineVolumeDto volume : outlineStructure.getVolumes()) {
            // Create volume as root item (level 1)
            ProposalOutlineItemTreeDto volumeItem = ProposalOutlineItemTreeDto.builder()
                    .id(idCounter++)
                    .title(volume.getTitle())
                    .level(1)
                    .orderIndex(volumeOrder++)
                    .pageLimit(volume.getPageLimit())
                    .children(new ArrayList<>())
                    .build();

            // Process sections/subsections as children of volume
            if (volume.getSections() != null) {
                // Order indexes restart at 0 within each parent, while ids keep counting across
                // parents.
                int sectionOrder = 0;
                for (OutlineSectionDto section : volume.getSections()) {
                    // Builds the section subtree from the current counter, then moves the counter
                    // past every item in it by counting the finished subtree.
                    ProposalOutlineItemTreeDto sectionItem = buildSectionTreeItem(
                            section, 2, sectionOrder++, idCounter);
                    idCounter = getNextId(sectionItem);
                    volumeItem.getChildren().add(sectionItem);
                }
            }

            rootItems.add(volumeItem);
        }

        return rootItems;
    }

    /**
     * Recursively build tree items for sections and their subsections.
     *
     * @param section The section DTO to convert
     * @param level The hierarchical level (2 for first level sections, 3+ for subsections)
     * @param orderIndex The order within parent's children
     * @param startId The starting temporary ID for this subtree
     * @return The section as a tree item with children
     */
    private ProposalOutlineItemTreeDto buildSectionTreeItem(OutlineSectionDto section,
                                                             int level,
                                                             int orderIndex,
                                                             int startId) {
        // Build notes from section fields if any are present
        OutlineItemNotesDto notes = null;
        // A notes object is built only when at least one of the three fields has non-whitespace
        // text; otherwise notes stays null. When one is built, all three fields are copied as they
        // are, blank ones included.
        if (hasNotes(section)) {
            notes = OutlineItemNotesDto.builder()
                    .complianceNotes(section.getComplianceNotes())
                    .sowRequirements(section.getSowRequirements())
                    .evaluationFactor(section.getEvaluationFactor())
                    .build();
        }

        ProposalOutlineItemTreeDto item = ProposalOutlineItemTreeDto.builder()
                .id(startId)
                .title(section.getTitle())
                .level(level)
                .orderIndex(orderIndex)
                .notes(notes)
                .children(new ArrayList<>())
                .build();

        // The item takes startId and its descendants take the ids that follow. Each child's
        // subtree size decides where the next sibling starts, as in the volume loop.
        int nextId = startId + 1;

        // Process subsections recursively
        if (section.getSubsections() != null) {
            int subsectionOrder = 0;
            for (OutlineSectionDto subsection : section.getSubsections()) {
                ProposalOutlineItemTreeDto subsectionItem = buildSectionTreeItem(
                        subsection, level + 1, subsectionOrder++, nextId);
                nextId = getNextId(subsectionItem);
                item.getChildren().add(subsectionItem);
            }
        }

        return item;
    }

    /**
     * Check if section has any notes fields populated.
     */
    private boolean hasNotes(OutlineSectionDto section) {
        return (section.getComplianceNotes() != null && !section.getComplianceNotes().isBlank()) ||
               (section.getSowRequirements() != null && !section.getSowRequirements().isBlank()) ||
               (section.getEvaluationFactor() != null && !section.getEvaluationFactor().isBlank());
    }

    /**
     * Calculate the next available ID after a tree item and all its descendants.
     */
    private int getNextId(ProposalOutlineItemTreeDto item) {
        // Returns the id just after the item's subtree: the item's own id plus its node count. For
        // an item with id 2 and two leaf children the count is 3 and the result is 5. This relies
        // on the subtree's ids being contiguous from the item's id, as the builders assign them.
        int count = 1;
        if (item.getChildren() != null) {
            for (ProposalOutlineItemTreeDto child : item.getChildren()) {
                count += countItems(child);
            }
        }
        return item.getId() + count;
    }

    /**
     * Count total items in a tree (including the item itself and all descendants).
     */
    private int countItems(ProposalOutlineItemTreeDto item) {
        // Counts the node and every descendant recursively, treating a null children list as a
        // leaf. Recursion depth equals the outline's nesting depth.
        int count = 1;
        if (item.getChildren() != null) {
            for (ProposalOutlineItemTreeDto child : item.getChildren()) {
                count += countItems(child);
            }
        }
        return count;
    }

    /**
     * Broadcast the parsed outline result via SSE.
     */
    private void broadcastParsedOutlineResult(String flowId, DevTestOutlineResultDto result, String side) {
        // Sends one "parsed_outline_result" event whose payload depends on success. On success it
        // carries the proposal id, outline, risks and tree; on failure it carries the error and
        // the raw reply.
        try {
            Map<String, Object> eventData = new HashMap<>();
            eventData.put("eventType", DevTestEventType.PARSED_OUTLINE_RESULT.name());
            eventData.put("timestamp", OffsetDateTime.now(ZoneOffset.UTC).toString());
            eventData.put("parsingSuccessful", result.isParsingSuccessful());

            if (side != null) {
                eventData.put("side", side);
            }

            if (result.isParsingSuccessful()) {
                eventData.put("proposalId", result.getProposalId());
                eventData.put("outlineData", result.getOutlineData());
                eventData.put("risksAndAmbiguities", result.getRisksAndAmbiguities());
                eventData.put("outlineItems", result.getOutlineItems()); // Hierarchical tree for UI rendering
                eventData.put("message", "Outline parsed and structured successfully");
            } else {
                eventData.put("errorMessage", result.getErrorMessage());
                eventData.put("rawLlmResponse", result.getRawLlmResponse());
                eventData.put("message", "Failed to parse outline: " + result.getErrorMessage());
            }

            String eventName = DevTestEventType.PARSED_OUTLINE_RESULT.name().toLowerCase();
            enhancedSseService.broadcastToFlow(flowId, eventName, eventData);

            log.debug("Broadcast parsed outline result: flowId={}, side={}, success={}",
                    flowId, side, result.isParsingSuccessful());

        } catch (Exception e) {
            // As with single event broadcasts, a failure to send is logged and swallowed.
            log.error("Failed to broadcast parsed outline result: flowId={}, error={}",
                    flowId, e.getMessage(), e);
        }
    }

    // ========================================
    // PRIVATE STREAMING CLASSIFICATION METHODS
    // (Adapted for Dev Test - No Database Persistence)
    // ========================================

    /**
     * Classify documents with custom prompt using streaming approach.
     */
    private ClassificationResult classifyDocumentsWithCustomPrompt(
            List<Integer> documentIds,
            Integer workspaceId,
            String customPrompt,
            java.util.function.BiConsumer<DevTestEventType, String> notify) {

        // A null or empty id list yields empty sections and an empty mapping without querying the
        // repository. Empty sections then make outline generation return "{}".
        if (documentIds == null || documentIds.isEmpty()) {
            log.warn("No document IDs provided for classification");
            notify.accept(DevTestEventType.CLASSIFICATION_COMPLETED, "No documents to process");
            return new ClassificationResult(new HashMap<>(), new HashMap<>());
        }

        log.info("Starting custom prompt classification for {} documents", documentIds.size());
        notify.accept(DevTestEventType.CLASSIFICATION_STARTED,
                String.format("Processing %d documents with custom prompt", documentIds.size()));

        // sectionBuilders collects text per label across all documents and batches, so a label's
        // final text joins every batch in document order. documentMapping records, for each
        // document, the labels in the builders after that document has run.
        Map<String, StringBuilder> sectionBuilders = new HashMap<>();
        Map<Integer, Set<String>> documentMapping = new HashMap<>();

        try {
            for (Integer documentId : documentIds) {
                notify.accept(DevTestEventType.CLASSIFICATION_BATCH_PROCESSING,
                        String.format("Processing document ID: %d", documentId));

                // Snapshot of the labels present before this document, compared afterwards to find
                // what the document contributed.
                Set<String> sectionsBeforeProcessing = new HashSet<>(sectionBuilders.keySet());
                // Failures inside a document are caught in processDocumentWithCustomPrompt. One
                // bad document is reported and skipped, and the loop moves on to the next.
                processDocumentWithCustomPrompt(documentId, sectionBuilders, customPrompt, notify);
                Set<String> contributedSections = identifyContributedSections(
                        sectionsBeforeProcessing, sectionBuilders);

                // The set is empty only while no label exists yet in the builders, so documents
                // are left out of the mapping only until something has been classified.
                if (!contributedSections.isEmpty()) {
                    documentMapping.put(documentId, contributedSections);
                    log.debug("Document {} contributed to sections: {}", documentId, contributedSections);
                }
            }

            // Trims each merged section and caps it at the per-section token limit before
            // returning it.
            Map<String, String> finalSections = assembleFinalSections(sectionBuilders);

            notify.accept(DevTestEventType.CLASSIFICATION_COMPLETED,
                    String.format("Classified into %d section types from %d documents",
                            finalSections.size(), documentMapping.size()));

            // This count is of requested documents, while the notification above counts documents
            // in the mapping.
            log.info("Custom prompt classification completed: {} section types from {} documents",
                    finalSections.size(), documentIds.size());

            return new ClassificationResult(finalSections, documentMapping);

        } catch (Exception e) {
            // Reached only for failures outside the per-document handling, such as during
            // assembly. The whole classification then comes back empty rather than partial.
            log.error("Failed to classify documents with custom prompt: {}", e.getMessage(), e);
            notify.accept(DevTestEventType.CLASSIFICATION_COMPLETED,
                    String.format("Classification failed: %s", e.getMessage()));
            return new ClassificationResult(new HashMap<>(), new HashMap<>());
        }
    }

    /**
     * Process a single document with custom prompt.
     */
    private void processDocumentWithCustomPrompt(
            Integer documentId,
            Map<String, StringBuilder> sectionBuilders,
            String customPrompt,
            java.util.function.BiConsumer<DevTestEventType, String> notify) {

        log.debug("Streaming paragraphs for document {} with custom prompt", documentId);

        // Any failure, including the RuntimeException raised for stream errors, becomes a
        // batch-processing notification instead of ending classification. Batches classified
        // before the failure stay in sectionBuilders.
        try {
            int paragraphCount = streamAndBatchParagraphsWithCustomPrompt(
                    documentId, sectionBuilders, customPrompt, notify);

            log.info("Completed streaming for document {}: {} paragraphs", documentId, paragraphCount);

        } catch (Exception e) {
            log.error("Failed to process document {}: {}", documentId, e.getMessage(), e);
            notify.accept(DevTestEventType.CLASSIFICATION_BATCH_PROCESSING,
                    String.format("Failed to process document %d: %s", documentId, e.getMessage()));
        }
    }

    /**
     * Stream paragraphs from database and batch process with custom prompt.
     */
    private int streamAndBatchParagraphsWithCustomPrompt(
            Integer documentId,
            Map<String, StringBuilder> sectionBuilders,
            String customPrompt,
            java.util.function.BiConsumer<DevTestEventType, String> notify) {

        // A reused buffer, cleared after each batch, so at most 300 texts are held at once while
        // the repository stream is read lazily.
        List<String> batch = new ArrayList<>(CLASSIFICATION_BATCH_SIZE);
        int paragraphCount = 0;
        int batchNumber = 0;

        // try-with-resources closes the repository stream, and with it any underlying resources,
        // even when a batch fails partway through.
        try (Stream<String> paragraphStatsStream = paragraphRepository.streamParagraphsStatsByDocumentId(documentId)) {
            // Adapts the stream's iterator to a for-each loop, so a batch call can run between
            // reads without collecting the stream first.
            for (String stats : (Iterable<String>) paragraphStatsStream::iterator) {
                // Each row is a JSON string. Rows that fail to parse or have no text field give an
                // empty string and are skipped, not counted.
                String paragraphText = extractParagraphTextSafely(stats);

                if (paragraphText != null && !paragraphText.isBlank()) {
                    batch.add(paragraphText);
                    paragraphCount++;

                    // A full batch is classified before reading continues, so LLM calls happen one
                    // at a time in document order.
                    if (batch.size() >= CLASSIFICATION_BATCH_SIZE) {
                        batchNumber++;
                        processBatchWithCustomPrompt(batch, documentId, batchNumber, sectionBuilders,
                                customPrompt, notify);
                        batch.clear();
                    }
                }
            }

            // Flushes the last partial batch; with 650 paragraphs this is batch 3, holding 50.
            if (!batch.isEmpty()) {
                batchNumber++;
                processBatchWithCustomPrompt(batch, documentId, batchNumber, sectionBuilders,
                        customPrompt, notify);
                batch.clear();
            }

        } catch (Exception e) {
            log.error("Failed to stream paragraphs for document {}: {}", documentId, e.getMessage(), e);
            // Rethrown wrapped so that processDocumentWithCustomPrompt reports which document
            // failed. The paragraph count of a failed document is never returned.
            throw new RuntimeException("Paragraph streaming failed for document " + documentId, e);
        }

        return paragraphCount;
    }

    /**
     * Process a batch of paragraphs with custom prompt.
     */
    private void processBatchWithCustomPrompt(
            List<String> batch,
            Integer documentId,
            int batchNumber,
            Map<String, StringBuilder> sectionBuilders,
            String customPrompt,
            java.util.function.BiConsumer<DevTestEventType, String> notify) {

        log.debug("Processing batch {} ({} paragraphs) for document {} with custom prompt",
                batchNumber, batch.size(), documentId);

        notify.accept(DevTestEventType.CLASSIFICATION_BATCH_PROCESSING,
                String.format("Classifying batch %d (%d paragraphs)", batchNumber, batch.size()));

        // The copy gives the classifier a list independent of the reused buffer, which the caller
        // clears after this returns.
        Map<String, String> classifiedBatch = classifyParagraphBatchWithCustomPrompt(
                new ArrayList<>(batch), documentId, customPrompt);

        // Classified text is appended to the shared builders, so a label seen in several batches
        // grows across them.
        appendClassificationResults(classifiedBatch, sectionBuilders);
    }

    /**
     * Classify a batch of paragraphs with custom prompt.
     */
    private Map<String, String> classifyParagraphBatchWithCustomPrompt(
            List<String> paragraphs, Integer documentId, String customPrompt) {

        // Empty input skips the LLM call.
        if (paragraphs == null || paragraphs.isEmpty()) {
            return new HashMap<>();
        }

        log.debug("Classifying batch of {} paragraphs with custom prompt", paragraphs.size());

        try {
            // Use LLMService with custom prompt
            CompletableFuture<Map<String, String>> future = llmService.classifyParagraphBatch(
                    paragraphs, customPrompt);

            // Wait for LLM response
            Map<String, String> indexToSectionMap = future.get();

            // Aggregate classified paragraphs by section type
            Map<String, String> aggregatedResult = new HashMap<>();
            // The reply maps paragraph positions given as strings ("0", "1", ...) to labels, and
            // each paragraph is looked up by its own index, so extra keys are ignored. Paragraphs
            // with the same label are joined with a blank line in their original order. Example:
            // three paragraphs and the reply {"0":"Section L","2":"Section Q"} put paragraph 0
            // under Section L. Paragraph 1 has no entry and paragraph 2 has an unknown label, so
            // both go to Other.
            for (int i = 0; i < paragraphs.size(); i++) {
                String indexKey = String.valueOf(i);
                String sectionLabel = indexToSectionMap.getOrDefault(indexKey, DEFAULT_SECTION_LABEL);
                String originalText = paragraphs.get(i);

                // Validate section label
                if (!VALID_SECTIONS.contains(sectionLabel)) {
                    log.debug("Invalid section label '{}' for paragraph index {}, defaulting to 'Other'",
                            sectionLabel, i);
                    sectionLabel = DEFAULT_SECTION_LABEL;
                }

                // Aggregate paragraphs by section label
                aggregatedResult.merge(sectionLabel, originalText,
                        (existing, newText) -> existing + "\n\n" + newText);
            }

            log.debug("Successfully classified {} paragraphs into {} sections",
                    paragraphs.size(), aggregatedResult.size());

            return aggregatedResult;

        } catch (InterruptedException e) {
            // A failed or interrupted batch returns an empty map, so its paragraphs are absent
            // from every section without failing the document. The interrupt flag is restored for
            // the calling thread.
            Thread.currentThread().interrupt();
            log.error("Thread interrupted while classifying batch from document {}", documentId);
            return new HashMap<>();
        } catch (Exception e) {
            log.error("Failed to classify paragraph batch from document {}: {}",
                    documentId, e.getMessage(), e);
            return new HashMap<>();
        }
    }

    /**
     * Generate outline with custom prompts.
     */
    private String generateOutlineWithCustomPrompt(
            Map<String, String> organizedSections,
            String customBasePrompt,
            String customOutputFormat,
            java.util.function.BiConsumer<DevTestEventType, String> notify) {

        // No sections means no LLM call. "{}" is returned, and the parser later receives it as the
        // reply.
        if (organizedSections == null || organizedSections.isEmpty()) {
            log.warn("No organized sections provided for outline generation");
            notify.accept(DevTestEventType.OUTLINE_GENERATION_COMPLETED, "No sections to generate outline from");
            return "{}";
        }

        log.info("Starting custom prompt outline generation from {} section types", organizedSections.size());
        notify.accept(DevTestEventType.OUTLINE_GENERATION_STARTED,
                String.format("Generating outline from %d section types with custom prompt", organizedSections.size()));

        // Prompt building and the blocking wait on the LLM future both run inside this try. The
        // get() call has no timeout, so the calling pool thread stays occupied until the LLM
        // answers or fails.
        try {
            // Build prompt with custom prompts
            String prompt = buildCustomOutlinePrompt(organizedSections, customBasePrompt, customOutputFormat);

            // Log prompt metadata
            int estimatedTokens = prompt.length() / CHARS_PER_TOKEN;
            log.info("Custom outline prompt: {} characters, ~{} tokens", prompt.length(), estimatedTokens);

            // The estimate is prompt length divided by 4. A 300,000-character prompt counts as
            // 75,000 tokens, which is over 64,000, so a warning is logged and sent, but the prompt
            // still goes out unchanged.
            if (estimatedTokens > MAX_TOTAL_TOKENS) {
                log.warn("Prompt token estimate ({}) exceeds recommended limit ({})",
                        estimatedTokens, MAX_TOTAL_TOKENS);
                notify.accept(DevTestEventType.OUTLINE_GENERATION_STARTED,
                        String.format("Warning: Prompt size (%d tokens) exceeds recommended limit", estimatedTokens));
            }

            // Call LLM service
            CompletableFuture<String> future = llmService.generateProposalOutline(prompt);

            // Wait for LLM response
            String outlineJson = future.get();

            log.info("Successfully generated outline: {} characters", outlineJson.length());
            notify.accept(DevTestEventType.OUTLINE_GENERATION_COMPLETED, "Outline generation completed");

            return outlineJson;

        } catch (InterruptedException e) {
            // Every failure path returns "{}" instead of null or an exception, so callers always
            // get a string to broadcast and parse.
            Thread.currentThread().interrupt();
            log.error("Failed to generate outline with custom prompt interrupted: {}", e.getMessage(), e);
            notify.accept(DevTestEventType.OUTLINE_GENERATION_COMPLETED,
                    String.format("Outline generation interrupted: %s", e.getMessage()));
            return "{}";
        } catch (Exception e) {
            log.error("Failed to generate outline with custom prompt: {}", e.getMessage(), e);
            notify.accept(DevTestEventType.OUTLINE_GENERATION_COMPLETED,
                    String.format("Outline generation failed: %s", e.getMessage()));
            return "{}";
        }
    }

    /**
     * Build outline prompt with custom prompts.
     */
    private String buildCustomOutlinePrompt(Map<String, String> organizedSections, String customBasePrompt, String customOutputFormat) {
        // The prompt is assembled as header, base prompt, one fenced block per section, then the
        // output format. The format is empty in comparison mode when a custom outline prompt is
        // used. StringBuilder appends a null base prompt or format as the text "null".
        StringBuilder promptBuilder = new StringBuilder();

        promptBuilder.append("# Proposal Outline Generation\n");
        promptBuilder.append("Version: ").append(VERSION).append("\n\n");

        // Add custom base prompt
        promptBuilder.append(customBasePrompt);
        promptBuilder.append("\n\n");

        // Add classified sections
        promptBuilder.append("# CLASSIFIED SOLICITATION DOCUMENTS\n\n");

        // Sections are written in the iteration order of the HashMap built during classification,
        // which is not defined, so section order can differ between runs. "Other" and
        // "Boilerplate" labels, in any letter case, are left out, so paragraphs classified as
        // Other never reach the outline LLM.
        for (Map.Entry<String, String> entry : organizedSections.entrySet()) {
            String sectionType = entry.getKey();
            String content = entry.getValue();

            // Skip "Other" and "Boilerplate" to save tokens
            if ("Other".equalsIgnoreCase(sectionType) || "Boilerplate".equalsIgnoreCase(sectionType)) {
                log.debug("Skipping section type '{}' to optimize token usage", sectionType);
                continue;
            }

            promptBuilder.append("## ").append(sectionType).append("\n");
            promptBuilder.append("```\n");
            promptBuilder.append(content);
            promptBuilder.append("\n```\n\n");
        }

        // Add custom output format
        promptBuilder.append(customOutputFormat);

        return promptBuilder.toString();
    }

    // ========================================
    // SHARED HELPER METHODS
    // ========================================

    private String extractParagraphTextSafely(String stats) {
        // Any JSON parse failure is logged as a warning and turned into "", which the streaming
        // loop treats as a blank paragraph and skips.
        try {
            JsonNode statsNode = objectMapper.readTree(stats);
            return extractParagraphText(statsNode);
        } catch (Exception e) {
            log.warn("Failed to extract paragraph text from stats: {}", e.getMessage());
            return "";
        }
    }

    private String extractParagraphText(JsonNode stats) {
        // Looks for the text under "text", then "content", then "paragraph", and takes the first
        // one present and not JSON null, even if it is an empty string. asText gives an empty
        // string for object or array nodes and the digits for a number.
        if (stats == null || stats.isMissingNode()) {
            return "";
        }

        JsonNode textNode = stats.get("text");
        if (textNode != null && !textNode.isNull()) {
            return textNode.asText();
        }

        textNode = stats.get("content");
        if (textNode != null && !textNode.isNull()) {
            return textNode.asText();
        }

        textNode = stats.get("paragraph");
        if (textNode != null && !textNode.isNull()) {
            return textNode.asText();
        }

        log.trace("No text field found in paragraph stats");
        return "";
    }

    private Set<String> identifyContributedSections(
            Set<String> sectionsBeforeProcessing,
            Map<String, StringBuilder> sectionBuilders) {

        // Returns the labels this document added plus each earlier label still present in the
        // builders.
        Set<String> sectionsAfterProcessing = new HashSet<>(sectionBuilders.keySet());
        sectionsAfterProcessing.removeAll(sectionsBeforeProcessing);

        Set<String> contributedSections = new HashSet<>(sectionsAfterProcessing);
        for (String existingSection : sectionsBeforeProcessing) {
            if (sectionBuilders.containsKey(existingSection)) {
                contributedSections.add(existingSection);
            }
        }

        return contributedSections;
    }

    private void appendClassificationResults(
            Map<String, String> classifiedContent,
            Map<String, StringBuilder> sectionBuilders) {

        // Only non-blank text is added, and each piece is followed by a blank line. The trailing
        // blank line is removed by the trim in assembleFinalSections.
        classifiedContent.forEach((sectionType, content) -> {
            if (content != null && !content.isBlank()) {
                sectionBuilders.computeIfAbsent(sectionType, k -> new StringBuilder())
                        .append(content)
                        .append("\n\n");
            }
        });
    }

    /**
     * Sections whose trimmed text is empty are dropped, so the result holds only labels with real
     * text. Each kept section is capped by truncateToTokenLimit.
     */
    private Map<String, String> assembleFinalSections(Map<String, StringBuilder> sectionBuilders) {
        Map<String, String> finalSections = new HashMap<>();

        for (Map.Entry<String, StringBuilder> entry : sectionBuilders.entrySet()) {
            String sectionType = entry.getKey();
            String content = entry.getValue().toString().trim();

            if (!content.isEmpty()) {
                String truncated = truncateToTokenLimit(content, MAX_SECTION_TOKENS);
                finalSections.put(sectionType, truncated);

                log.debug("Section {}: {} characters, truncated to {} characters",
                        sectionType, content.length(), truncated.length());
            }
        }

        return finalSections;
    }

    private String truncateToTokenLimit(String content, int maxTokens) {
        // Null and empty input come back unchanged.
        if (content == null || content.isEmpty()) {
            return content;
        }

        // Content stays whole while length / 4 is at or under the limit. With the section limit of
        // 24000, 96,003 characters still pass (estimate 24,000), and 96,004 is the first length
        // that is cut.
        int estimatedTokens = content.length() / CHARS_PER_TOKEN;

        if (estimatedTokens <= maxTokens) {
            return content;
        }

        log.debug("Truncating content: estimated {} tokens exceeds limit of {} tokens",
                estimatedTokens, maxTokens);

        // Over the limit, the text keeps its start and end around a marker, with the total sized
        // to maxTokens * 4 characters. For the section limit that is 96,000 characters; minus the
        // 42-character marker this leaves 95,958, split into a 47,979 head and a 47,979 tail. A
        // 100,000-character section therefore becomes exactly 96,000.
        int maxChars = maxTokens * CHARS_PER_TOKEN;
        String truncationMarker = "\n\n... [content truncated for length] ...\n\n";
        int markerLength = truncationMarker.length();

        // Guard for very small limits: when the marker alone would not fit, a plain cut to
        // maxChars is returned with no marker.
        if (maxChars <= markerLength) {
            return content.substring(0, Math.min(content.length(), maxChars));
        }

        int availableChars = maxChars - markerLength;
        // Any odd remainder goes to the tail, because tailChars takes whatever headChars leaves.
        int headChars = availableChars / 2;
        int tailChars = availableChars - headChars;

        // Head, tail and marker together equal maxChars. Text no longer than that is returned cut
        // to at most maxChars with no marker.
        if (content.length() <= headChars + tailChars + markerLength) {
            return content.substring(0, Math.min(maxChars, content.length()));
        }

        // The middle of the text is dropped, so for a long section it is the middle paragraphs
        // that the outline LLM never sees.
        String head = content.substring(0, headChars);
        String tail = content.substring(content.length() - tailChars);
        String truncated = head + truncationMarker + tail;

        log.debug("Truncated from {} to {} characters", content.length(), truncated.length());

        return truncated;
    }
}
