package com.calvitra.proposaloutline.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.proposaloutline.converter.OutlineStructureConverter;
import com.calvitra.proposaloutline.dto.FlatOutlineStructureDto;
import com.calvitra.proposaloutline.dto.OutlineSectionDto;
import com.calvitra.proposaloutline.dto.OutlineStructureDto;
import com.calvitra.proposaloutline.dto.OutlineVolumeDto;
import com.calvitra.proposaloutline.dto.RiskAmbiguityDto;
import com.calvitra.proposaloutline.dto.RiskAmbiguityType;
import com.calvitra.proposaloutline.exception.OutlineParsingException;
import com.calvitra.proposaloutline.exception.OutlineValidationException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service for parsing LLM-generated proposal outline responses.
 *
 * Handles JSON parsing with error handling and repair mechanisms
 * for malformed LLM responses. Extracts structured outline data with volumes,
 * sections, and alignment information from nested JSON structures.
 *
 * Key Features:
 * - JSON parsing with automatic repair for common LLM mistakes
 * - Validation to ensure required fields are present
 * - Nested structure support (volumes -> sections -> subsections)
 * - Risk and ambiguity extraction from separate LLM responses
 */
@Service
public class ProposalOutlineParserService {

    private static final Logger log = LoggerFactory.getLogger(ProposalOutlineParserService.class);

    /** JSON field name for section/volume titles. */
    public static final String TITLE_KEY = "title";

    private final ObjectMapper objectMapper;
    private final OutlineStructureConverter structureConverter;

    @Autowired
    public ProposalOutlineParserService(ObjectMapper objectMapper, OutlineStructureConverter structureConverter) {
        this.objectMapper = objectMapper;
        this.structureConverter = structureConverter;
    }

    /**
     * Parses the main outline structure from LLM response.
     *
     * Extracts volumes, sections, and alignment summary from the LLM's JSON response.
     * Handles various response formats and automatically repairs common JSON issues.
     *
     * @param llmResponse Raw LLM response containing the outline JSON
     * @return Parsed outline structure with volumes and sections
     * @throws OutlineParsingException if the response cannot be parsed after repair attempts
     */
    public OutlineStructureDto parseOutlineStructure(String llmResponse) {
        // Unlike parseRisksAndAmbiguities, a blank outline response is an error rather than an
        // empty result.
        if (llmResponse == null || llmResponse.isBlank()) {
            throw new OutlineParsingException("LLM response is null or empty");
        }

        log.debug("Parsing outline structure from LLM response: {} characters", llmResponse.length());

        JsonNode rootNode;
        try {
            // The strict parse runs first and the text-level repair only when it fails, so
            // well-formed JSON is never rewritten. The repair regexes also act inside string
            // values.
            rootNode = objectMapper.readTree(llmResponse);
            log.debug("Direct JSON parse successful");
        } catch (JsonProcessingException e) {
            log.warn("Direct JSON parse failed: {}. Attempting repair...", e.getMessage());
            try {
                var repairedJson = repairMalformedJson(llmResponse);
                rootNode = objectMapper.readTree(repairedJson);
                log.info("JSON repaired and parsed successfully");
            } catch (JsonProcessingException repairException) {
                var errorMsg = String.format(
                        "Failed to parse outline JSON after repair attempts. " + "Original error: %s, Repair error: %s",
                        e.getMessage(), repairException.getMessage());
                log.error(errorMsg);
                // Only the repair error is kept as the cause. The original parse error survives in
                // the message text.
                throw new OutlineParsingException(errorMsg, repairException);
            }
        }

        // Validation errors surface as OutlineValidationException, separate from the
        // OutlineParsingException thrown for unparseable text.
        var outline = parseOutlineFromNode(rootNode);
        validateOutlineStructure(outline);

        log.info(
                "Successfully parsed and validated outline structure with {} volumes",
                outline.getVolumes() != null ? outline.getVolumes().size() : 0);

        return outline;
    }

    /**
     * Parses the LLM response and converts to flat structure.
     *
     * Parses hierarchical LLM response then converts to flat structure for database persistence.
     * Convenience method that combines parsing and conversion in one step.
     *
     * @param llmResponse Raw LLM response containing the outline JSON
     * @return Flat outline structure ready for database persistence
     * @throws OutlineParsingException if the response cannot be parsed after repair attempts
     */
    public FlatOutlineStructureDto parseToFlatStructure(String llmResponse) {
        OutlineStructureDto hierarchical = parseOutlineStructure(llmResponse);
        // Conversion only sees outlines that passed validation, meaning at least one volume, each
        // with a title and sections.
        var flat = structureConverter.toFlat(hierarchical);
        log.info(
                "Converted hierarchical outline to flat structure with {} sections",
                flat.getSections() != null ? flat.getSections().size() : 0);
        return flat;
    }

    /**
     * Parses the risks and ambiguities from the risks LLM response.
     *
     * Extracts risk items with their types, descriptions, and recommendations.
     * This is a separate parsing method as risks are generated by a different LLM call.
     *
     * @param llmResponse Raw LLM response containing the risks JSON
     * @return List of parsed risk items (empty list if response is empty or has no risks)
     * @throws OutlineParsingException if the response cannot be parsed
     */
    public List<RiskAmbiguityDto> parseRisksAndAmbiguities(String llmResponse) {
        if (llmResponse == null || llmResponse.isBlank()) {
            log.warn("Empty response for risks parsing, returning empty list");
            return new ArrayList<>();
        }

        try {
            // There is no repair step here, so malformed risks JSON always throws. Valid JSON
            // without a risks array yields an empty list.
            var rootNode = objectMapper.readTree(llmResponse);
            return parseRisksFromNode(rootNode);
        } catch (JsonProcessingException e) {
            log.error("Failed to parse risks and ambiguities: {}", e.getMessage());
            throw new OutlineParsingException("Failed to parse risks and ambiguities", e);
        }
    }

    /**
     * Repairs common JSON formatting issues in LLM responses.
     *
     * Attempts to fix:
     * - Trailing commas
     * - Missing closing braces/brackets
     *
     * @param json The malformed JSON string
     * @return Repaired JSON string
     */
    private String repairMalformedJson(String json) {
        log.debug("Attempting JSON repair");

        // Commas are removed before any closers are appended, so {"a":1, first becomes {"a":1 and
        // then {"a":1}. Likewise {"a":[1,2,],} becomes {"a":[1,2]}.
        var repaired = json;

        // Remove trailing commas before closing braces/brackets
        repaired = repaired.replaceAll(",\\s*([}\\]])", "$1");

        // Fix trailing comma at end of JSON
        repaired = repaired.replaceAll(",\\s*$", "");

        // If braces are unclosed, append the missing ones
        var openBraces = countOccurrences(repaired, '{');
        // These are plain character counts, including braces inside string values. Only a surplus
        // of openers is handled, and extra closers are left in place.
        var closeBraces = countOccurrences(repaired, '}');
        if (openBraces > closeBraces) {
            var missing = openBraces - closeBraces;
            log.debug("Adding {} missing closing braces", missing);
            repaired = repaired + "}".repeat(missing);
        }

        // If arrays are unclosed, try to fix
        var openBrackets = countOccurrences(repaired, '[');
        // The same counting rule applies to square brackets: [1,2 becomes [1,2].
        var closeBrackets = countOccurrences(repaired, ']');
        if (openBrackets > closeBrackets) {
            var missing = openBrackets - closeBrackets;
            log.debug("Adding {} missing closing brackets", missing);
            repaired = repaired + "]".repeat(missing);
        }

        log.debug("JSON repair completed: {} -> {} characters", json.length(), repaired.length());
        return repaired;
    }

    /**
     * Parses the outline structure from a JSON node.
     *
     * Handles the wrapped structure:
     * {
     *   "outline": {
     *     "volumes": [...]
     *   },
     *   "alignmentSummary": "..."
     * }
     *
     * Or direct structure:
     * {
     *   "volumes": [...],
     *   "alignmentSummary": "..."
     * }
     *
     * @param rootNode The parsed JSON root node
     * @return Parsed outline structure
     */
    private OutlineStructureDto parseOutlineFromNode(JsonNode rootNode) {
        // Try to get outline node, or use root if it contains volumes directly
        var outlineNode = rootNode.has("outline") ? rootNode.get("outline") : rootNode;

        // Parse volumes
        List<OutlineVolumeDto> volumes = new ArrayList<>();
        // Volumes come from "outline" whenever the root has that key. If it is not an object, no
        // volumes are found and validation later rejects the outline.
        var volumesNode = outlineNode.get("volumes");
        if (volumesNode != null && volumesNode.isArray()) {
            for (var volumeNode : volumesNode) {
                var volume = parseVolume(volumeNode);
                // A JSON null element is a NullNode, not null, so it becomes a volume with no
                // title, which validation rejects.
                if (volume != null) {
                    volumes.add(volume);
                }
            }
        }

        // Parse alignment summary
        var alignmentSummary = safeTextValue(rootNode, "alignmentSummary");
        // The summary is read from the root even in the wrapped form, where it sits beside
        // "outline". camelCase wins, and snake_case is consulted only when camelCase is missing or
        // blank.
        if (alignmentSummary == null) {
            alignmentSummary = safeTextValue(rootNode, "alignment_summary");
        }

        return OutlineStructureDto.builder()
                .volumes(volumes)
                .alignmentSummary(alignmentSummary)
                .build();
    }

    /**
     * Parses a single volume from JSON node.
     *
     * Expected structure:
     * {
     *   "title": "Volume Title",
     *   "pageLimit": "25 pages",
     *   "sections": [...]
     * }
     *
     * @param volumeNode The volume JSON node
     * @return Parsed volume DTO
     */
    private OutlineVolumeDto parseVolume(JsonNode volumeNode) {
        if (volumeNode == null) {
            return null;
        }

        var title = safeTextValue(volumeNode, TITLE_KEY);
        var pageLimit = safeTextValue(volumeNode, "pageLimit");
        if (pageLimit == null) {
            pageLimit = safeTextValue(volumeNode, "page_limit");
        }

        // Parse sections
        List<OutlineSectionDto> sections = new ArrayList<>();
        var sectionsNode = volumeNode.get("sections");
        if (sectionsNode != null && sectionsNode.isArray()) {
            sections = parseSectionsRecursive(sectionsNode, 0);
        }

        return OutlineVolumeDto.builder()
                .title(title)
                .pageLimit(pageLimit)
                .sections(sections)
                .build();
    }

    /**
     * Parses sections recursively with depth tracking to prevent stack overflow.
     *
     * Handles the nested structure: sections -> subsections -> sub-subsections...
     * Stops at a depth limit of 10 to prevent stack overflow on malformed input.
     *
     * @param sectionsNode The sections JSON array node
     * @param currentDepth Current recursion depth (starts at 0)
     * @return List of parsed sections (may be truncated if depth limit exceeded)
     */
    private List<OutlineSectionDto> parseSectionsRecursive(JsonNode sectionsNode, int currentDepth) {
        List<OutlineSectionDto> sections = new ArrayList<>();

        if (sectionsNode == null || !sectionsNode.isArray()) {
            return sections;
        }

        // Depth guard: prevents stack overflow on pathologically deep LLM responses
        if (currentDepth >= 10) {
            // Depth counts from 0 at a volume's top-level sections, so ten levels (depths 0-9) are
            // kept. Children of a depth-9 section arrive here at depth 10 and come back as an
            // empty list.
            log.warn(
                    "Reached maximum recursion depth ({}), truncating subsections",
                    currentDepth);
            return sections;
        }

        for (var sectionNode : sectionsNode) {
            var section = parseSection(sectionNode, currentDepth);
            if (section != null) {
                sections.add(section);
            }
        }

        return sections;
    }

    /**
     * Parses a single section from JSON node.
     *
     * Expected structure:
     * {
     *   "sectionId": "1.1",
     *   "title": "Section Title",
     *   "rationale": "Why this section is needed",
     *   "evaluationFactor": "L1, L2",
     *   "sowRequirements": "Requirements list",
     *   "complianceNotes": "Compliance notes",
     *   "subsections": [...]
     * }
     *
     * @param sectionNode The section JSON node
     * @param currentDepth Current recursion depth for tracking
     * @return Parsed section DTO
     */
    private OutlineSectionDto parseSection(JsonNode sectionNode, int currentDepth) {
        if (sectionNode == null) {
            return null;
        }

        // Numeric ids such as 1.1 are kept through their text form (see safeTextValue).
        var sectionId = safeTextValue(sectionNode, "sectionId");
        if (sectionId == null) {
            sectionId = safeTextValue(sectionNode, "section_id");
        }

        var title = safeTextValue(sectionNode, TITLE_KEY);
        var rationale = safeTextValue(sectionNode, "rationale");

        var evaluationFactor = safeTextValue(sectionNode, "evaluationFactor");
        if (evaluationFactor == null) {
            evaluationFactor = safeTextValue(sectionNode, "evaluation_factor");
        }

        var sowRequirements = safeTextValue(sectionNode, "sowRequirements");
        if (sowRequirements == null) {
            sowRequirements = safeTextValue(sectionNode, "sow_requirements");
        }

        var complianceNotes = safeTextValue(sectionNode, "complianceNotes");
        if (complianceNotes == null) {
            complianceNotes = safeTextValue(sectionNode, "compliance_notes");
        }

        // Parse subsections recursively
        List<OutlineSectionDto> subsections = null;
        // "subsections" takes precedence, and "sections" is tried only when that key is absent. An
        // explicit JSON null under "subsections" is a NullNode, so no fallback happens and
        // subsections stays null.
        var subsectionsNode = sectionNode.get("subsections");
        if (subsectionsNode == null) {
            subsectionsNode = sectionNode.get("sections"); // Alternative field name
        }
        // subsections stays null when there is no child array. It becomes an empty list when an
        // array is present but empty or cut off by the depth limit.
        if (subsectionsNode != null && subsectionsNode.isArray() && currentDepth < 10) {
            subsections = parseSectionsRecursive(subsectionsNode, currentDepth + 1);
        }

        return OutlineSectionDto.builder()
                .sectionId(sectionId)
                .title(title)
                .rationale(rationale)
                .evaluationFactor(evaluationFactor)
                .sowRequirements(sowRequirements)
                .complianceNotes(complianceNotes)
                .subsections(subsections)
                .build();
    }

    /**
     * Parses risks and ambiguities from JSON node.
     *
     * Expected structure:
     * {
     *   "risksAndAmbiguities": [
     *     {
     *       "type": "AMBIGUOUS_REQUIREMENT",
     *       "description": "...",
     *       "recommendation": "..."
     *     }
     *   ]
     * }
     *
     * @param rootNode The parsed JSON root node
     * @return List of parsed risks and ambiguities
     */
    private List<RiskAmbiguityDto> parseRisksFromNode(JsonNode rootNode) {
        List<RiskAmbiguityDto> risks = new ArrayList<>();

        var risksNode = rootNode.get("risksAndAmbiguities");
        if (risksNode == null) {
            risksNode = rootNode.get("risks_and_ambiguities");
        }

        if (risksNode != null && risksNode.isArray()) {
            for (var riskNode : risksNode) {
                var risk = parseRisk(riskNode);
                if (risk != null) {
                    risks.add(risk);
                }
            }
        }

        return risks;
    }

    /**
     * Parses a single risk/ambiguity item from JSON node.
     *
     * @param riskNode The risk JSON node
     * @return Parsed risk DTO
     */
    private RiskAmbiguityDto parseRisk(JsonNode riskNode) {
        // A JSON null entry is a NullNode and still yields a DTO whose fields are all null.
        if (riskNode == null) {
            return null;
        }

        var typeStr = safeTextValue(riskNode, "type");
        RiskAmbiguityType type = null;
        if (typeStr != null) {
            try {
                // Upper-casing makes matching case-insensitive, so "ambiguous_requirement" maps to
                // AMBIGUOUS_REQUIREMENT. Unrecognised names fall back to that type, while a
                // missing or blank type leaves it null.
                type = RiskAmbiguityType.valueOf(typeStr.toUpperCase());
            } catch (IllegalArgumentException e) {
                log.warn("Unknown risk type: {}, defaulting to AMBIGUOUS_REQUIREMENT", typeStr);
                type = RiskAmbiguityType.AMBIGUOUS_REQUIREMENT;
            }
        }

        var description = safeTextValue(riskNode, "description");
        var recommendation = safeTextValue(riskNode, "recommendation");

        return RiskAmbiguityDto.builder()
                .type(type)
                .description(description)
                .recommendation(recommendation)
                .build();
    }

    /**
     * Validates the parsed outline structure.
     *
     * Ensures at least one volume is present and every volume has a title
     * and at least one section.
     *
     * @param outline The parsed outline to validate
     * @throws OutlineValidationException if validation fails
     */
    private void validateOutlineStructure(OutlineStructureDto outline) {
        if (outline == null) {
            throw new OutlineValidationException("Outline structure is null");
        }

        if (outline.getVolumes() == null || outline.getVolumes().isEmpty()) {
            throw new OutlineValidationException("Outline must contain at least one volume");
        }

        // Validate each volume has required fields
        for (int i = 0; i < outline.getVolumes().size(); i++) {
            // Only volumes are checked here; section titles and nested subsections are not
            // validated. The volume index in the message is zero-based.
            var volume = outline.getVolumes().get(i);
            if (volume.getTitle() == null || volume.getTitle().isBlank()) {
                throw new OutlineValidationException(String.format("Volume %d must have a title", i));
            }
            if (volume.getSections() == null || volume.getSections().isEmpty()) {
                throw new OutlineValidationException(
                        String.format("Volume '%s' must contain at least one section", volume.getTitle()));
            }
        }

        log.debug("Outline structure validation passed");
    }

    /**
     * Counts occurrences of a character in a string.
     */
    private int countOccurrences(String str, char ch) {
        // This counts UTF-16 chars, which is exact for the ASCII braces and brackets it searches
        // for.
        return (int) str.chars().filter(c -> c == ch).count();
    }

    /**
     * Safely extracts text value from JSON node, returning null if field doesn't exist, is null or is blank.
     *
     * @param parentNode The parent JSON node
     * @param fieldName The field name to extract
     * @return The text value, or null if field missing/null/blank
     */
    private String safeTextValue(JsonNode parentNode, String fieldName) {
        // has() is false on non-object parents such as NullNode, so those yield null instead of
        // throwing.
        if (!parentNode.has(fieldName)) {
            return null;
        }
        var node = parentNode.get(fieldName);
        if (node == null || node.isNull()) {
            return null;
        }
        // asText gives the textual form of numbers and booleans and an empty string for objects
        // and arrays, which the blank check turns into null.
        var text = node.asText();
        return text.isBlank() ? null : text;
    }
}
