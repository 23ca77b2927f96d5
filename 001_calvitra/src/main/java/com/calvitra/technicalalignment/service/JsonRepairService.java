package com.calvitra.technicalalignment.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.systemaisettings.service.ConfiguredLlmProviderResolver;
import com.calvitra.technicalalignment.exception.LlmResponseParsingException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Service for repairing malformed JSON responses using a layered approach:
 * 1. Programmatic pre-processing (trailing commas, control characters, quotes, unterminated structures)
 * 2. Re-validate after programmatic repair
 * 3. LLM-based re-prompting if programmatic repair insufficient
 * 4. Partial JSON recovery as last resort
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class JsonRepairService {

    /** Whether to expect a JSON array or object from the LLM response. */
    public enum JsonType {
        ARRAY,
        OBJECT
    }

    /**
     * Represents the outcome of a JSON repair attempt.
     */
    public enum JsonRepairOutcome {
        /** JSON was already valid. */
        VALID_NO_REPAIR,
        /** JSON was repaired programmatically. */
        REPAIRED_PROGRAMMATIC,
        /** JSON was repaired by re-prompting the LLM. */
        REPAIRED_LLM,
        /** JSON was partially recovered from truncated output. */
        RECOVERED_PARTIAL,
        /** All repair layers failed — terminal error state. */
        UNRECOVERABLE
    }

    /**
     * Result of a JSON repair attempt.
     */
    @Data
    @AllArgsConstructor
    public static class RepairResult {
        /** The (potentially repaired) JSON string, or the original input if unrecoverable. */
        private final String json;
        /** The outcome/strategy used. */
        private final JsonRepairOutcome outcome;
        /** Human-readable details about what was done. */
        private final String details;
    }

    @Qualifier("repairChatClient")
    private final ChatClient repairChatClient;
    private final ConfiguredLlmProviderResolver providerResolver;
    private final ObjectMapper objectMapper;

    @Value("${json.repair.llm.enabled:true}")
    private boolean llmRepairEnabled = true;

    @Value("${json.repair.llm.timeout-seconds:120}")
    private int llmRepairTimeoutSeconds;

    @Value("${json.repair.partial-recovery.enabled:true}")
    private boolean partialRecoveryEnabled = true;

    private static final int MIN_REPAIR_TOKENS = 1024;
    private static final int MAX_REPAIR_TOKENS = 10000;
    private static final String LLM_REPAIR_SYSTEM_PROMPT = """
            You are a JSON repair tool. Fix the provided malformed JSON and return ONLY valid JSON enclosed by a markdown.""";

    /**
     * Validate JSON and attempt repair layers if needed.
     *
     * @param json the raw JSON string to validate/repair
     * @param rawResponse the original LLM response (used for logging)
     * @param operationName name of the operation for logging
     * @param expectedType whether the JSON should be an ARRAY or OBJECT
     * @return the validated/repaired JSON string
     * @throws LlmResponseParsingException if all repair layers fail
     */
    public String validateAndRepairOrThrow(String json, String rawResponse, String operationName, JsonType expectedType) {
        // Both json and rawResponse must be non-null: their lengths are read for logging on the
        // failure and repair paths.
        RepairResult result = validateAndRepair(json, rawResponse, operationName, expectedType);
        // UNRECOVERABLE is the only outcome that throws. Every other outcome returns usable JSON.
        if (result.getOutcome() == JsonRepairOutcome.UNRECOVERABLE) {
            log.error("[JSON_REPAIR_METRIC] operation={} outcome=UNRECOVERABLE inputLength={} rawLength={}",
                    operationName, json.length(), rawResponse.length());
            throw new LlmResponseParsingException(
                "Invalid JSON in " + operationName
                + " response — all repair layers failed. " + result.getDetails());
        }
        // The metric line is only logged when a repair layer changed the input. Already-valid JSON
        // stays silent.
        if (result.getOutcome() != JsonRepairOutcome.VALID_NO_REPAIR) {
            log.info("[JSON_REPAIR_METRIC] operation={} outcome={} details={}",
                    operationName, result.getOutcome(), result.getDetails());
        }
        return result.getJson();
    }

    /**
     * Validate JSON and return a RepairResult with outcome details.
     * Tries each repair layer in order until one succeeds.
     *
     * @param json the raw JSON string to validate/repair
     * @param rawResponse the original LLM response (used for logging)
     * @param operationName name of the operation for logging
     * @param expectedType whether the JSON should be an ARRAY or OBJECT
     * @return RepairResult with the (potentially repaired) JSON and outcome
     */
    RepairResult validateAndRepair(String json, String rawResponse, String operationName, JsonType expectedType) {
        // Step 0: If already valid, return immediately
        if (isValidJson(json)) {
            // Valid input is returned unchanged, so the repair layers never touch well-formed
            // JSON.
            return new RepairResult(json, JsonRepairOutcome.VALID_NO_REPAIR, "JSON is already valid");
        }

        log.info("JSON validation failed for {}. Attempting repair (inputLength={}, rawLength={})",
                operationName, json.length(), rawResponse.length());

        // Step 1: Programmatic pre-processing
        var programmaticResult = repairProgrammatically(json, expectedType);
        // Programmatic repair runs first because it needs no network call and keeps all of the
        // original content.
        if (programmaticResult.isPresent()) {
            return new RepairResult(programmaticResult.get(), JsonRepairOutcome.REPAIRED_PROGRAMMATIC,
                    "Programmatic repair succeeded");
        }

        // Step 2 & 3: LLM re-prompting (if enabled)
        if (llmRepairEnabled) {
            // The LLM layer runs before partial recovery because partial recovery keeps only the
            // complete leading pieces and drops the rest.
            var llmResult = repairWithLlm(json, expectedType);
            if (llmResult.isPresent()) {
                return new RepairResult(llmResult.get(), JsonRepairOutcome.REPAIRED_LLM,
                        "LLM-based repair succeeded");
            }
        } else {
            log.debug("LLM-based JSON repair is disabled by configuration");
        }

        // Step 4: Partial JSON recovery (if enabled)
        if (partialRecoveryEnabled) {
            var partialResult = recoverPartial(json, expectedType);
            if (partialResult.isPresent()) {
                return new RepairResult(partialResult.get(), JsonRepairOutcome.RECOVERED_PARTIAL,
                        "Partial recovery extracted valid data from malformed JSON");
            }
        } else {
            log.debug("Partial JSON recovery is disabled by configuration");
        }

        // All repair layers failed
        return new RepairResult(json, JsonRepairOutcome.UNRECOVERABLE,
                "All repair layers failed for " + operationName);
    }

    // ==================== Step 1: Programmatic Pre-processing ====================

    /**
     * Apply programmatic JSON repairs in sequence:
     * 1. Remove trailing commas before } or ]
     * 2. Escape unescaped control characters inside string values
     * 3. Replace single quotes with double quotes (if no double quotes exist)
     * 4. Close unterminated strings/arrays/objects
     *
     * @return repaired JSON if it parses successfully, empty otherwise
     */
    private Optional<String> repairProgrammatically(String json, JsonType expectedType) {
        // Any exception here ends this layer with empty, so the caller falls through to the next
        // layer instead of failing.
        try {
            String repaired = json;

            // Sequence: apply fixes cumulatively and check validity after each combination

            // 1. Remove trailing commas (standalone)
            repaired = removeTrailingCommas(repaired);
            if (isValidJson(repaired)) {
                log.debug("Programmatic repair: fixed trailing commas");
                return Optional.of(repaired);
            }

            // 2. Fix control characters + remove trailing commas (cumulative)
            repaired = removeTrailingCommas(escapeControlCharacters(json));
            // Each step rebuilds from the original json rather than from the previous step's
            // output. The fixes are applied in a fixed order: quotes, then control characters,
            // then commas.
            if (isValidJson(repaired)) {
                log.debug("Programmatic repair: escaped control characters + removed trailing commas");
                return Optional.of(repaired);
            }

            // 3. Fix single quotes + control characters + trailing commas (cumulative)
            repaired = removeTrailingCommas(escapeControlCharacters(replaceSingleQuotes(json)));
            // Quotes are replaced before escaping so that the new double-quoted strings are seen
            // as strings by escapeControlCharacters.
            if (isValidJson(repaired)) {
                log.debug("Programmatic repair: replaced single quotes + escaped + removed trailing commas");
                return Optional.of(repaired);
            }

            // 4. Close unterminated structures with all fixes (cumulative)
            repaired = closeUnterminatedStructures(removeTrailingCommas(escapeControlCharacters(json)), expectedType);
            // This step does not apply single-quote replacement.
            if (isValidJson(repaired)) {
                log.debug("Programmatic repair: closed unterminated structures");
                return Optional.of(repaired);
            }

            return Optional.empty();
        } catch (Exception e) {
            log.warn("Programmatic JSON repair threw unexpected exception: {}", e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Remove trailing commas that appear before closing braces/brackets.
     */
    static String removeTrailingCommas(String json) {
        // Match comma followed by optional whitespace then } or ]
        return json.replaceAll(",\\s*([}\\]])", "$1");
    }

    /**
     * Escape unescaped control characters inside JSON string values.
     * Only operates on characters inside double-quoted strings.
     */
    static String escapeControlCharacters(String json) {
        StringBuilder result = new StringBuilder(json.length());
        boolean inString = false;
        char prevChar = 0;

        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);

            // A quote preceded by a backslash is treated as escaped and does not toggle string
            // state.
            if (c == '"' && prevChar != '\\') {
                inString = !inString;
                result.append(c);
            } else if (inString && isUnescapedControlChar(c, prevChar)) {
                result.append(escapeChar(c));
            } else {
                result.append(c);
            }

            // prevChar holds the raw input character, not the escaped output, so escape detection
            // follows the original text.
            prevChar = c;
        }

        return result.toString();
    }

    private static boolean isUnescapedControlChar(char c, char prevChar) {
        if (prevChar == '\\') {
            return false;
        }
        // All characters in 0x00 to 0x1F inside strings are escaped, including newline, carriage
        // return and tab.
        return c >= 0x00 && c <= 0x1F;
    }

    private static String escapeChar(char c) {
        return switch (c) {
            case '\f' -> "\\f";
            case '\b' -> "\\b";
            default -> String.format("\\u%04x", (int) c);
        };
    }

    /**
     * Replace single quotes with double quotes, but only if the JSON
     * contains no double quotes at all (indicating single-quoted JSON).
     */
    static String replaceSingleQuotes(String json) {
        // Any double quote anywhere leaves the input untouched, so mixed quoting is never
        // rewritten. For example, {'a':'b'} becomes {"a":"b"}, but apostrophes inside values are
        // also turned into double quotes.
        if (json.contains("\"")) {
            return json;
        }
        return json.replace('\'', '"');
    }

    /**
     * Attempt to close unterminated strings, arrays, and objects
     * by counting open brackets and appending matching close characters.
     */
    static String closeUnterminatedStructures(String json, JsonType expectedType) {
        boolean inString = false;
        char prevChar = 0;
        // Track the stack of open structures in order to close them correctly
        List<Character> openStack = new ArrayList<>();

        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);

            if (c == '"' && prevChar != '\\') {
                inString = !inString;
            }

            if (!inString) {
                if (c == '{' || c == '[') {
                    openStack.add(c);
                } else if ((c == '}' || c == ']') && !openStack.isEmpty()) {
                    openStack.remove(openStack.size() - 1);
                }
            }

            prevChar = c;
        }

        // Nothing to close
        if (openStack.isEmpty()) {
            // An open string with no open bracket is returned as is, without a closing quote.
            return json;
        }

        StringBuilder repaired = new StringBuilder(json);

        // Close unterminated string first
        if (inString) {
            // The string is closed before the trailing-comma check, so the added quote is never
            // trimmed off.
            repaired.append('"');
        }

        // Remove trailing comma or colon before appending close chars
        String current = repaired.toString().stripTrailing();
        // Only one trailing comma or colon is dropped. For example, {"a":1, becomes {"a":1}.
        if (current.endsWith(",") || current.endsWith(":")) {
            repaired = new StringBuilder(current.substring(0, current.length() - 1));
        }

        // Close remaining open structures in reverse order
        for (int i = openStack.size() - 1; i >= 0; i--) {
            char open = openStack.get(i);
            repaired.append(open == '{' ? '}' : ']');
        }

        return repaired.toString();
    }

    // ==================== Step 2 & 3: LLM Re-prompting ====================

    /**
     * Re-prompt the LLM to fix the malformed JSON.
     * The malformed JSON is included as input so the LLM has something to
     * reason about and correct, rather than starting from scratch.
     *
     * @param malformedJson the malformed JSON to repair
     * @param expectedType whether the JSON should be an ARRAY or OBJECT
     * @return repaired JSON if it parses successfully, empty otherwise
     */
    private Optional<String> repairWithLlm(String malformedJson, JsonType expectedType) {
        try {
            log.info("Attempting LLM-based JSON repair (inputLength={})", malformedJson.length());


            // The expected type is named in the prompt so the model returns the right top-level
            // structure.
            String typeHint = expectedType == JsonType.ARRAY ? "array" : "object";
            String message = "The current JSON has a problem. Please take your time to analyse"
                    + " it and fix it to so it can be a valid JSON " + typeHint
                    + ":\n\n" + malformedJson;

            // The token limit is half the input length, clamped to 1024..10000. For example, 600
            // chars gives 1024, 8000 gives 4000, and 50000 gives 10000.
            int maxTokens = Math.max(MIN_REPAIR_TOKENS,
                    Math.min(malformedJson.length() / 2, MAX_REPAIR_TOKENS));

            Optional<String> rawResponse = callLlmSimple(message, maxTokens);
            if (rawResponse.isEmpty()) {
                log.warn("LLM repair returned no response");
                return Optional.empty();
            }

            // The system prompt asks for the JSON inside a markdown fence, so the fence is removed
            // before extraction.
            String response = stripMarkdownCodeBlock(rawResponse.get());
            // Only the first balanced array or object is kept, which drops any prose the model
            // adds around it.
            String extracted = extractJson(response, expectedType == JsonType.ARRAY ? '[' : '{',
                    expectedType == JsonType.ARRAY ? ']' : '}');

            if (isValidJson(extracted)) {
                log.info("LLM-based repair succeeded (outputLength={})", extracted.length());
                return Optional.of(extracted);
            }

            log.warn("LLM repair response was still invalid JSON - {}", extracted);
            return Optional.empty();
        } catch (Exception e) {
            log.warn("LLM-based JSON repair failed: {}", e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Simple LLM call without repair validation.
     */
    private Optional<String> callLlmSimple(String userMessage, int maxTokens) {
        try {
            var prompt = repairChatClient.prompt()
                    .system(LLM_REPAIR_SYSTEM_PROMPT)
                    .user(userMessage)
                    .options(providerResolver.buildChatOptions(
                            0.0, maxTokens));

            var response = prompt.call();
            var content = response.content();
            // A null or blank reply counts as no response rather than as invalid JSON.
            if (content == null || content.trim().isEmpty()) {
                return Optional.empty();
            }

            return Optional.of(content.trim());
        } catch (Exception e) {
            log.warn("LLM repair call failed: {}", e.getMessage());
            return Optional.empty();
        }
    }

    // ==================== Step 4: Partial JSON Recovery ====================

    /**
     * Attempt to recover partial data from truncated or partially valid JSON.
     * Scans for balanced key-value pairs or array elements up to the point of corruption.
     *
     * @param json the malformed JSON string
     * @param expectedType whether the JSON should be an ARRAY or OBJECT
     * @return recovered JSON if partial parse succeeded, empty otherwise
     */
    private Optional<String> recoverPartial(String json, JsonType expectedType) {
        try {
            if (expectedType == JsonType.ARRAY) {
                return recoverPartialArray(json);
            } else {
                return recoverPartialObject(json);
            }
        } catch (Exception e) {
            log.warn("Partial JSON recovery threw unexpected exception: {}", e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Recover complete objects from a truncated JSON array.
     * Walks the string character by character, tracking brace depth,
     * and extracts each complete top-level object.
     */
    private Optional<String> recoverPartialArray(String json) {
        int startIndex = json.indexOf('[');
        if (startIndex < 0) {
            return Optional.empty();
        }

        List<String> completeObjects = new ArrayList<>();
        int depth = 0;
        boolean inString = false;
        char prevChar = 0;
        int objectStart = -1;

        // Scanning starts after the first '['. Square brackets are not counted, so only objects at
        // brace depth 0 are collected; primitive elements are dropped.
        for (int i = startIndex + 1; i < json.length(); i++) {
            char c = json.charAt(i);

            if (c == '"' && prevChar != '\\') {
                inString = !inString;
            }

            if (!inString) {
                if (c == '{') {
                    if (depth == 0) {
                        objectStart = i;
                    }
                    depth++;
                } else if (c == '}') {
                    depth--;
                    // An object is kept only once its closing brace is seen. For example,
                    // [{"a":1},{"b":2},{"c": becomes [{"a":1},{"b":2}].
                    if (depth == 0 && objectStart >= 0) {
                        completeObjects.add(json.substring(objectStart, i + 1));
                        objectStart = -1;
                    }
                }
            }

            prevChar = c;
        }

        if (completeObjects.isEmpty()) {
            return Optional.empty();
        }

        String recovered = "[" + String.join(",", completeObjects) + "]";
        // The joined objects are validated again, because a brace-balanced fragment can still be
        // invalid inside.
        if (isValidJson(recovered)) {
            log.info("Partial array recovery: recovered {} complete objects", completeObjects.size());
            return Optional.of(recovered);
        }

        return Optional.empty();
    }

    /**
     * Recover complete key-value pairs from a truncated JSON object.
     * Walks the string collecting complete "key": value entries.
     */
    private Optional<String> recoverPartialObject(String json) {
        int startIndex = json.indexOf('{');
        if (startIndex < 0) {
            return Optional.empty();
        }

        List<String> completePairs = new ArrayList<>();
        int i = startIndex + 1;
        int length = json.length();

        // For example, {"a":1,"b":"x","c":[1, recovers {"a":1,"b":"x"}: "c" has no closing ] and
        // ends the scan.
        while (i < length) {
            // Skip whitespace
            i = skipWhitespace(json, i);
            if (i >= length) break;

            char c = json.charAt(i);
            // A '}' here closes the top-level object, so nothing after it is read.
            if (c == '}') break;
            // Separators are skipped here and re-added by the join below.
            if (c == ',') { i++; continue; }

            // Try to parse a complete key-value pair starting at i
            int pairStart = i;
            Optional<Integer> pairEnd = findCompletePairEnd(json, i);
            if (pairEnd.isEmpty()) {
                // Everything after the first incomplete pair is discarded, even if later pairs are
                // complete.
                break; // Truncated pair — stop here
            }

            completePairs.add(json.substring(pairStart, pairEnd.get()));
            i = pairEnd.get();
        }

        if (completePairs.isEmpty()) {
            return Optional.empty();
        }

        String recovered = "{" + String.join(",", completePairs) + "}";
        if (isValidJson(recovered)) {
            log.info("Partial object recovery: recovered {} complete key-value pairs", completePairs.size());
            return Optional.of(recovered);
        }

        return Optional.empty();
    }

    /**
     * Find the end of a complete "key": value pair starting at position start.
     * Returns the index after the value if the pair is complete, empty otherwise.
     */
    private Optional<Integer> findCompletePairEnd(String json, int start) {
        // The returned index is just past the value. The following comma is not included.
        int i = start;
        int length = json.length();

        // Expect opening quote for key
        if (i >= length || json.charAt(i) != '"') {
            return Optional.empty();
        }

        // Skip the key string
        i = findEndOfString(json, i);
        if (i < 0) {
            return Optional.empty();
        }
        i++; // past closing quote

        // Skip whitespace
        i = skipWhitespace(json, i);

        // Expect colon
        if (i >= length || json.charAt(i) != ':') {
            return Optional.empty();
        }
        i++; // past colon

        // Skip whitespace after colon
        i = skipWhitespace(json, i);
        if (i >= length) {
            return Optional.empty();
        }

        // Find end of value
        int valueEnd = findEndOfValue(json, i);
        if (valueEnd < 0) {
            return Optional.empty();
        }

        return Optional.of(valueEnd);
    }

    /**
     * Find the index of the closing quote of a string starting at position start.
     */
    private int findEndOfString(String json, int start) {
        if (start >= json.length() || json.charAt(start) != '"') {
            return -1;
        }
        for (int i = start + 1; i < json.length(); i++) {
            // The closing quote is the first quote not directly preceded by a backslash.
            if (json.charAt(i) == '"' && json.charAt(i - 1) != '\\') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Find the end of a JSON value starting at position start.
     * Handles strings, numbers, booleans, null, objects, and arrays.
     */
    private int findEndOfValue(String json, int start) {
        if (start >= json.length()) {
            return -1;
        }

        char c = json.charAt(start);

        if (c == '"') {
            // String value
            int end = findEndOfString(json, start);
            return end >= 0 ? end + 1 : -1;
        } else if (c == '{' || c == '[') {
            // Nested object or array
            return findMatchingClose(json, start, c, c == '{' ? '}' : ']');
        } else {
            // Primitive (number, boolean, null) — ends at comma, }, ], or whitespace
            return findEndOfPrimitive(json, start);
        }
    }

    /**
     * Find the matching close bracket for an open bracket at position start.
     */
    private int findMatchingClose(String json, int start, char open, char close) {
        int depth = 0;
        boolean inStr = false;
        char prev = 0;

        for (int i = start; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"' && prev != '\\') {
                inStr = !inStr;
            }
            if (!inStr) {
                if (c == open) {
                    depth++;
                } else if (c == close) {
                    depth--;
                    if (depth == 0) {
                        return i + 1;
                    }
                }
            }
            prev = c;
        }
        return -1;
    }

    /**
     * Find the end of a primitive value (number, boolean, null).
     */
    private int findEndOfPrimitive(String json, int start) {
        for (int i = start; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == ',' || c == '}' || c == ']' || Character.isWhitespace(c)) {
                return i;
            }
        }
        // Reached end of string — primitive may be truncated
        return -1;
    }

    /**
     * Skip whitespace characters starting at position start.
     */
    private int skipWhitespace(String json, int start) {
        int i = start;
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) {
            i++;
        }
        return i;
    }

    // ==================== Utility Methods ====================

    /**
     * Check if a string is valid JSON.
     */
    private boolean isValidJson(String json) {
        // Null or blank input is never valid. Any parse exception also counts as invalid.
        if (json == null || json.trim().isEmpty()) {
            return false;
        }
        try {
            // readTree accepts any JSON value, including scalars, so this check does not enforce
            // the expected ARRAY or OBJECT type.
            objectMapper.readTree(json);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Strip markdown code block markers from JSON response.
     */
    static String stripMarkdownCodeBlock(String response) {
        // Null and empty input are returned unchanged.
        if (response == null || response.isEmpty()) {
            return response;
        }
        String cleaned = response.trim();

        // Handle ```json ... ``` pattern
        cleaned = cleaned.replaceFirst("^```json\\s*", "");
        cleaned = cleaned.replaceFirst("^```\\s*", "");
        // Only a fence at the very end is removed. Fences in the middle of the text are kept.
        cleaned = cleaned.replaceFirst("```\\s*$", "");

        return cleaned.trim();
    }

    /**
     * Extract JSON array or object from text.
     */
    private String extractJson(String response, char openChar, char closeChar) {
        int startIndex = response.indexOf(openChar);
        if (startIndex < 0) {
            // Without the opening character, the whole response is returned and left to validation
            // to reject.
            return response;
        }

        int depth = 0;
        boolean inString = false;
        char prevChar = 0;

        for (int i = startIndex; i < response.length(); i++) {
            char currentChar = response.charAt(i);

            if (currentChar == '"' && prevChar != '\\') {
                inString = !inString;
            }

            if (!inString) {
                if (currentChar == openChar) {
                    depth++;
                } else if (currentChar == closeChar) {
                    depth--;
                    if (depth == 0) {
                        return response.substring(startIndex, i + 1);
                    }
                }
            }

            prevChar = currentChar;
        }

        // An unbalanced structure is returned from its opening character to the end of the text.
        return response.substring(startIndex);
    }
}
