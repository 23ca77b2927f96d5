/*
 * Turns classified solicitation text into one large prompt, sends it to the LLM service and hands
 * back the model's JSON outline as a string. generateOutline is the entry point: it rejects a null
 * or empty map, then has buildOutlinePrompt assemble a version header, BASE_PROMPT, one fenced
 * block per kept section and OUTPUT_FORMAT. It then estimates the prompt's token count and waits
 * on the LLM future. Progress, warnings and failures all go to the caller's BiConsumer, and each
 * failure path returns the string "{}" rather than throwing. The only instance state is the
 * injected LLMService reference, which is set once in the constructor.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.proposaloutline.dto.ProposalOutlineEventType;
import com.calvitra.technicalalignment.service.LLMService;

import jakarta.validation.constraints.NotNull;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service for generating proposal outlines using LLM based on solicitation content.
 * Takes organized sections from classification phase and uses the LLM to generate
 * hierarchical proposal outlines that align with Section L, M, and other solicitation requirements.
 */
@Service
public class ProposalOutlineGenerationService {

    private static final Logger log = LoggerFactory.getLogger(ProposalOutlineGenerationService.class);

    /**
     * Written into the header of every assembled prompt, so it travels with the text sent to the
     * model; nothing in this class compares or checks it.
     */
    private static final String PROMPT_VERSION = "1.1.0";
    /**
     * Upper bound for the result of estimatePromptTokens; going over it only logs and notifies a
     * warning, and generation still proceeds. At four characters per token it corresponds to
     * roughly 256,000 characters of prompt.
     */
    private static final int MAX_RECOMMENDED_TOKENS = 64000;

    /**
     * Instruction block placed after the version header and before the solicitation sections; it
     * ends by demanding JSON only, whose exact shape OUTPUT_FORMAT then spells out.
     */
    private static final String BASE_PROMPT = """
        You are a Federal Proposal Manager expert with 20 years of experience winning government contracts.
        Your task is to create a detailed, multi-level proposal outline from the provided solicitation documents.

        CRITICAL INSTRUCTION:
        The proposal structure (Volume numbers, Section titles) MUST STRICTLY follow "Section L" (Instructions).
        The content focus and win themes within those sections MUST be derived from "Section M" (Evaluation Factors).

        Step-by-Step Analysis Process:
        1. EXTRACT STRUCTURE: Scan "Section L" to determine the required Volume and Section hierarchy.
           For each volume, identify ALL required sections and sub-topics mentioned.
        2. MAP EVALUATION: For every section found in L, find the corresponding scoring criteria in "Section M".
           Every evaluation factor should map to at least one section in the outline.
        3. MAP REQUIREMENTS: Identify technical requirements in "Section C" (PWS/SOW) that belong in each section.
           Break down broad requirements into specific subsections (e.g., "Technical Approach" should have
           subsections for each major requirement area).
        4. IDENTIFY CONSTRAINTS: Note any page limits or formatting constraints found in Section L.
        5. ADD DEPTH: For each major section, create subsections that break down the topic into actionable
           writing assignments. A section like "Technical Approach" should have 3-6 subsections covering
           specific capability areas, methodologies, tools, or deliverables mentioned in the solicitation.

        OUTLINE DEPTH AND DETAIL REQUIREMENTS:
        - The outline MUST have exactly 3 levels of hierarchy: volumes (level 1), sections (level 2),
          and subsections (level 3).
        - Each volume MUST contain 3-8 sections.
        - Most sections SHOULD contain 2-5 subsections that break the topic into specific, actionable parts.
        - The total outline should have 15-25 sections across all levels.
        - Do NOT create a shallow outline with only volumes and top-level sections.
        - Every evaluation factor from Section M should be traceable to a specific section or subsection.

        Analyze the classified sections below and generate a hierarchical proposal outline that:
        1. Aligns instructions (Section L) with evaluation criteria (Section M)
        2. Maps requirements from statement of work (Section C) to technical approach
        3. Incorporates special clauses (Section H) and pricing requirements (Section B)
        4. Identifies risks, ambiguities, and gaps that need clarification
        5. Provides a clear, actionable structure for the proposal team

        Create a proposal outline with:
        - Volumes (e.g., Volume I: Technical Proposal, Volume II: Management, Volume III: Pricing)
        - Sections within each volume (with section IDs like "1", "1.1", "1.1.1")
        - Subsections within each section that break topics into specific writing tasks
        - For each section/subsection: title, evaluation factor weights (if applicable), SOW requirement
          mappings, and compliance notes derived from the actual document content
        - A summary of how Section L and M align
        - A list of risks and ambiguities with recommendations

        Return ONLY valid JSON with no additional text or explanation.
        """;

    /**
     * Appended last, after all solicitation sections, so the required JSON shape and the list of
     * allowed risk "type" values are the final text the model reads. The text block starts with an
     * empty line, giving a separating newline after the last fenced section.
     */
    private static final String OUTPUT_FORMAT = """

        OUTPUT FORMAT:
        Return a JSON object with this exact structure. Note how subsections are fully populated arrays,
        NOT empty or placeholder arrays:
        {
          "outline": {
            "volumes": [
              {
                "title": "Volume I: Technical Proposal",
                "pageLimit": "50",
                "sections": [
                  {
                    "sectionId": "1",
                    "title": "Technical Approach",
                    "rationale": "Section L.4.2.1 requires a detailed technical approach",
                    "evaluationFactor": "Technical Approach - Most Important",
                    "sowRequirements": "PWS 3.1, 3.2, 3.3",
                    "complianceNotes": "Must address all tasks in SOW Section 3",
                    "subsections": [
                      {
                        "sectionId": "1.1",
                        "title": "Understanding of Requirements",
                        "rationale": "Section L.4.2.1(a)",
                        "evaluationFactor": null,
                        "sowRequirements": "PWS 3.1",
                        "complianceNotes": "Demonstrate understanding of the mission objectives",
                        "subsections": []
                      },
                      {
                        "sectionId": "1.2",
                        "title": "Proposed Methodology",
                        "rationale": "Section L.4.2.1(b)",
                        "evaluationFactor": null,
                        "sowRequirements": "PWS 3.2, 3.3",
                        "complianceNotes": "Detail step-by-step approach for each task area",
                        "subsections": []
                      },
                      {
                        "sectionId": "1.3",
                        "title": "Tools and Technology",
                        "rationale": "Section L.4.2.1(c)",
                        "evaluationFactor": null,
                        "sowRequirements": "PWS 3.4",
                        "complianceNotes": "Identify all tools, platforms, and technologies",
                        "subsections": []
                      }
                    ]
                  },
                  {
                    "sectionId": "2",
                    "title": "Management Approach",
                    "rationale": "Section L.4.2.2",
                    "evaluationFactor": "Management Approach - Important",
                    "sowRequirements": "PWS 4.0",
                    "complianceNotes": "Must include org chart and key personnel",
                    "subsections": [
                      {
                        "sectionId": "2.1",
                        "title": "Project Management Plan",
                        "rationale": "Section L.4.2.2(a)",
                        "evaluationFactor": null,
                        "sowRequirements": "PWS 4.1",
                        "complianceNotes": "Include schedule, milestones, and risk mitigation",
                        "subsections": []
                      },
                      {
                        "sectionId": "2.2",
                        "title": "Staffing and Key Personnel",
                        "rationale": "Section L.4.2.2(b)",
                        "evaluationFactor": null,
                        "sowRequirements": "PWS 4.2",
                        "complianceNotes": "Provide resumes for all key personnel",
                        "subsections": []
                      }
                    ]
                  }
                ]
              }
            ]
          },
          "alignmentSummary": "Section L requires three volumes...",
          "risksAndAmbiguities": [
            {
              "type": "AMBIGUOUS_REQUIREMENT",
              "description": "Section C paragraph 3.2.1 references...",
              "recommendation": "Submit a question to the Contracting Officer..."
            }
          ]
        }

        CRITICAL RULES FOR OUTPUT:
        - The example above is for illustration ONLY. Generate YOUR outline from the actual document content above.
        - Every section that has sub-topics MUST include a populated "subsections" array with concrete entries.
        - Do NOT use "subsections": [] for sections that clearly have sub-requirements in the solicitation.
        - Do NOT return placeholder text like "<VOLUME_TITLE>" — use actual titles from the documents.
        - Each volume must have multiple sections, and most sections must have subsections.
        - The "type" field in risksAndAmbiguities must be one of: AMBIGUOUS_REQUIREMENT, MISSING_INFORMATION,
          CONFLICTING_REQUIREMENTS, COMPLIANCE_RISK, SCOPE_GAP.
        """;

    /**
     * Returns the default base prompt for outline generation.
     *
     * @return the default base prompt template
     */
    public static String getDefaultBasePrompt() {
        // Returns the same constant that buildOutlinePrompt embeds, so callers see the exact
        // instruction text the model receives.
        return BASE_PROMPT;
    }

    /**
     * Returns the default output format specification for outline generation.
     *
     * @return the default output format specification
     */
    public static String getDefaultOutputFormat() {
        // Returns the same constant that buildOutlinePrompt appends after the sections.
        return OUTPUT_FORMAT;
    }

    /**
     * Its generateProposalOutline method is the one place where the assembled prompt leaves this
     * class.
     */
    private final LLMService llmService;

    @Autowired
    public ProposalOutlineGenerationService(LLMService llmService) {
        this.llmService = llmService;
    }

    /**
     * Generates a hierarchical proposal outline from classified solicitation sections.
     *
     * @param organizedSections map of section types to their content from classification phase
     * @param notify callback for progress notifications
     * @return JSON string containing the generated outline structure
     */
    public String generateOutline(Map<String, String> organizedSections,
            BiConsumer<ProposalOutlineEventType, String> notify) {

        // This guard runs before any prompt is built, so an empty map never reaches the LLM. The
        // callback must be non-null because it is invoked here as well as on every other path.
        if (organizedSections == null || organizedSections.isEmpty()) {
            log.warn("No organized sections provided for outline generation");
            notify.accept(ProposalOutlineEventType.FAILED, "No sections to generate outline from");
            // "{}" is the shared failure value: callers get an empty JSON object instead of null,
            // and learn of the failure only through the FAILED notification.
            return "{}";
        }

        log.info("Starting outline generation from {} section types", organizedSections.size());
        // The count reported is the raw map size, which still includes any "Other" or
        // "Boilerplate" entries that buildOutlinePrompt later drops.
        notify.accept(ProposalOutlineEventType.GENERATING_OUTLINE,
                String.format("Generating outline from %d section types", organizedSections.size()));

        try {
            // Build the prompt with all classified sections
            String prompt = buildOutlinePrompt(organizedSections);

            // Log prompt metadata
            int estimatedTokens = estimatePromptTokens(prompt);
            if (prompt != null) {
                log.info("Outline generation prompt: {} characters, ~{} tokens", prompt.length(), estimatedTokens);
            }

            // Example: a 256,000-character prompt estimates to 64,000 tokens and passes without a
            // warning; at 256,004 characters the estimate is 64,001 and the warning fires.
            if (estimatedTokens > MAX_RECOMMENDED_TOKENS) {
                log.warn("Prompt token estimate ({}) exceeds recommended limit ({}). This may cause truncation or errors.",
                        estimatedTokens, MAX_RECOMMENDED_TOKENS);
                // The warning reuses the GENERATING_OUTLINE event type, so a listener receives it
                // as progress text, not as a failure, and the LLM call still follows.
                notify.accept(ProposalOutlineEventType.GENERATING_OUTLINE,
                        String.format("Warning: Prompt size (%d tokens) exceeds recommended limit", estimatedTokens));
            }

            // Call LLM to generate outline
            CompletableFuture<String> future = llmService.generateProposalOutline(prompt);
            // Waits with no timeout, tying up the calling thread for the whole LLM call. A future
            // that completed exceptionally surfaces here as ExecutionException and is handled by
            // the general catch below.
            String outlineJson = future.get(); // Block until complete

            log.info("Successfully generated outline: {} characters", outlineJson.length());
            // Sent as GENERATING_OUTLINE rather than a separate completion type; the returned
            // string is the model's raw output, not parsed or validated here.
            notify.accept(ProposalOutlineEventType.GENERATING_OUTLINE, "Outline generation completed");

            return outlineJson;

        } catch (InterruptedException e) {
            // Restores the interrupt flag that get() cleared, so code higher up the stack can
            // still observe the interruption. This catch has to come before the Exception catch
            // because InterruptedException is a subclass of Exception.
            Thread.currentThread().interrupt();
            log.error("Failed to generate outline interrupted: {}", e.getMessage(), e);
            notify.accept(ProposalOutlineEventType.FAILED,
                    String.format("Outline generation interrupted: %s", e.getMessage()));
            // An interrupted wait is reported the same way as any other failure, with FAILED and
            // "{}".
            return "{}";
        } catch (Exception e) {
            // Catches everything else, including ExecutionException from get() and runtime
            // exceptions from prompt building, and maps each to the same FAILED notice and "{}"
            // result.
            log.error("Failed to generate outline: {}", e.getMessage(), e);
            notify.accept(ProposalOutlineEventType.FAILED,
                    String.format("Outline generation failed: %s", e.getMessage()));
            return "{}";
        }
    }

    /**
     * Builds a comprehensive prompt for the LLM containing all classified solicitation sections.
     * Filters out "Other" and "Boilerplate" sections to optimize token usage.
     *
     * @param organizedSections map of section types to their content
     * @return formatted prompt string
     */
    @NotNull
    private String buildOutlinePrompt(Map<String, String> organizedSections) {
        // Sections are appended in the map's own iteration order, so a LinkedHashMap keeps the
        // caller's ordering while a HashMap gives no fixed order in the prompt.
        StringBuilder promptBuilder = new StringBuilder();

        // Add version metadata and critical instructions at the start
        promptBuilder.append("# Proposal Outline Generation\n");
        promptBuilder.append("Version: ").append(PROMPT_VERSION).append("\n\n");
        promptBuilder.append(BASE_PROMPT);
        promptBuilder.append("\n\n");

        // Add all classified sections in a structured format
        promptBuilder.append("# CLASSIFIED SOLICITATION DOCUMENTS\n\n");

        // If every key is "Other" or "Boilerplate", this loop adds nothing, yet the prompt with
        // instructions and output format is still returned and sent to the model.
        for (Map.Entry<String, String> entry : organizedSections.entrySet()) {
            String sectionType = entry.getKey();
            // Keys are compared case-insensitively below, so "OTHER" or "boilerplate" are skipped
            // too. A null value would throw NullPointerException at replaceAll, which
            // generateOutline's general catch turns into FAILED and "{}".
            String content = entry.getValue();

            // Skip sections marked as "Other" or "Boilerplate" to optimize token usage
            if ("Other".equalsIgnoreCase(sectionType) || "Boilerplate".equalsIgnoreCase(sectionType)) {
                log.debug("Skipping section type '{}' to optimize token usage", sectionType);
                continue;
            }

            // Clean extracted text by removing empty lines and converting tabs
            String cleanedContent = content
                    .replaceAll("(?m)^\\s*$\\n?", "")  // Remove empty lines
                    .replace("\t", " ")  // Convert tabs to spaces
                    .trim();

            // The cleaning above drops blank and whitespace-only lines because (?m) lets ^ and $
            // match at each line break; for example "a\n\n  \nb" becomes "a\nb". Tabs become
            // single spaces and trim strips outer whitespace. Each kept section then gets a
            // level-two heading with its key, followed by its text inside a fenced block.
            promptBuilder.append("## ").append(sectionType).append("\n");
            promptBuilder.append("```\n");
            promptBuilder.append(cleanedContent);
            // The closing fence plus a blank line separates this block from the next section
            // heading or from OUTPUT_FORMAT.
            promptBuilder.append("\n```\n\n");
        }

        promptBuilder.append(OUTPUT_FORMAT);

        return promptBuilder.toString();
    }

    /**
     * Estimates the number of tokens in a prompt using a simple heuristic.
     * Uses ~4 characters per token.
     *
     * @param prompt the prompt string
     * @return estimated token count
     */
    private int estimatePromptTokens(String prompt) {
        // Null and empty prompts give 0. Otherwise integer division truncates, so a 7-character
        // prompt counts as 1 token and a 3-character prompt as 0.
        if (prompt == null || prompt.isEmpty()) {
            return 0;
        }
        // Rough approximation: 1 token ≈ 4 characters
        return prompt.length() / 4;
    }
}
