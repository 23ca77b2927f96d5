/*
 * Decides whether to ask the user clarifying questions before the pipeline proceeds. The entry
 * method first counts finished rounds from the answers' block ids. It then sends the prompt and
 * the earlier answers to the configured chat model and parses the JSON reply into the nested
 * records. Finally it turns that reply into a block with numbered question and option ids. Any
 * missing input, exceeded cap, unparseable reply, empty question list or thrown exception yields a
 * proceed decision instead of an error.
 */
package com.calvitra.visi.service;

import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.ConfiguredLlmProviderResolver;
import com.calvitra.visi.dto.ClarificationAnswer;
import com.calvitra.visi.dto.ClarificationBlock;
import com.calvitra.visi.dto.ClarificationDecision;
import com.calvitra.visi.dto.ClarificationOption;
import com.calvitra.visi.dto.ClarificationQuestion;
import com.calvitra.visi.dto.QuestionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.stereotype.Service;

/**
 * Clarification block emitter.
 *
 * <p>Inspects the original prompt plus any clarification answers already
 * gathered and either:
 *
 * <ul>
 *   <li>asks 1 to {@link #MAX_QUESTIONS_PER_BLOCK} single-select clarification
 *       questions tagged by dimension (length / format / audience / scope /
 *       granularity), or</li>
 *   <li>returns {@code shouldAsk = false} so the pipeline proceeds.</li>
 * </ul>
 *
 * <p>Parses a strict JSON response via {@link VisiLlmResponseHelper} and fails
 * open to {@code shouldAsk = false} on any parse / network failure. Capped at
 * {@link #MAX_CLARIFICATION_ROUNDS} via the {@link com.calvitra.visi.dto.ClarificationAnswer#blockId()}
 * count so runaway loops are bounded server-side.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class VisiRagClarifierService {

    /**
     * Compared against the number of distinct non-null block ids in the answers; answers from
     * blocks A, A and B count as 2 rounds, so one more block is still allowed.
     */
    public static final int MAX_CLARIFICATION_ROUNDS = 3;
    /**
     * Substituted into the system prompt and also enforced in toBlock, so a reply with more
     * questions is cut to this many.
     */
    public static final int MAX_QUESTIONS_PER_BLOCK = 4;

    static final String CLARIFIER_INTRO = "A few quick questions so I can tailor this:";

    /**
     * Formatted once when the class loads, with both placeholders set to the per-block cap; the
     * JSON keys it asks for must match the ClarifierLlmResponse and ClarifierQuestionSpec
     * component names for parsing to bind them.
     */
    static final String CLARIFIER_SYSTEM_PROMPT = """
            You are the clarification module for a RAG (retrieval-augmented generation) assistant. Decide whether the user's request is under-specified enough that asking a few short questions would materially improve the answer. Ask ONLY when genuinely useful.

            Proceed WITHOUT asking when the request (plus any answers already gathered) already makes clear ALL of: desired length/depth, output format, AND audience/tone — or when the user has indicated they don't want more questions.

            When you do ask, return a small block of 1 to %d single-select questions. Each question targets ONE dimension that would change the output and offers 2-4 short suggested options. The user can also type their own answer, so options need not be exhaustive.

            Dimensions to consider (only those genuinely unclear AND likely to change the output):
              - length: Brief / Moderate / Complete, or a word/page target.
              - format: prose, bullet list, numbered list, table.
              - audience: executive, technical, general; formal vs conversational.
              - scope: which sections, which time range, which comparison axis.
              - granularity: high-level summary vs verbatim/quoted excerpts.

            Rules:
              - Ask at most %d questions, only the ones that matter. Fewer is better.
              - Never ask about content that lives inside the documents — retrieval handles that.
              - Never repeat or rephrase a question that has already been answered.
              - Keep questions and options short and concrete.
              - If nothing is genuinely unclear, do NOT ask — proceed.

            Return ONLY a JSON object with this exact shape, no markdown, no code fences:
            {
              "shouldAsk": <true|false>,
              "questions": [
                { "text": "<question>", "dimension": "<length|format|audience|scope|granularity|other>",
                  "options": ["<option 1>", "<option 2>", "<option 3>"] }
              ],
              "reason": "<short reason, < 200 chars>"
            }
            When shouldAsk is false, "questions" must be an empty array.
            """.formatted(MAX_QUESTIONS_PER_BLOCK, MAX_QUESTIONS_PER_BLOCK);

    /**
     * The first placeholder takes the raw prompt and the second takes renderAnswers output, which
     * is "(none)" when there is nothing to show.
     */
    private static final String CLARIFIER_USER_TEMPLATE = """
            Original user request:
            %s

            Clarifications already gathered (most recent last; may be empty):
            %s

            Decide whether to ask a block of clarifying questions or to proceed.
            """;

    /**
     * Passed with the settings' framework to buildChatOptions for the single clarifier call.
     */
    private static final double CLARIFIER_TEMPERATURE = 0.2;
    private static final int CLARIFIER_MAX_TOKENS = 600;

    private final VisiLlmResponseHelper llmResponseHelper;
    private final ConfiguredLlmProviderResolver configuredLlmProviderResolver;

    /**
     * Decide whether to emit a clarification block on this round.
     *
     * @param userPrompt the original free-form user prompt for this request
     * @param answers clarification answers gathered so far, most recent last;
     *                may be {@code null} or empty.
     * @param aiSettings effective AI settings for provider + model routing.
     *                   When {@code null} the service fails open to
     *                   {@code shouldAsk = false} so the pipeline proceeds.
     * @return a {@link ClarificationDecision}. When {@code shouldAsk} is
     *         {@code true}, {@code block} is populated and ready to surface
     *         on the wire. Otherwise the pipeline proceeds.
     */
    public ClarificationDecision evaluate(String userPrompt,
                                          List<ClarificationAnswer> answers,
                                          SystemAiSettingsResolvedDto aiSettings) {

        // The cap check runs before input validation, so a request at the cap proceeds with the
        // cap reason even when other inputs are missing.
        int roundsCompleted = countDistinctBlocks(answers);
        if (roundsCompleted >= MAX_CLARIFICATION_ROUNDS) {
            log.info("Clarifier bypassed: cap of {} rounds reached", MAX_CLARIFICATION_ROUNDS);
            return ClarificationDecision.proceed("max clarification rounds reached");
        }

        // Checked here because aiSettings is dereferenced both when building the client and when
        // reading its framework.
        if (StringUtils.isBlank(userPrompt) || aiSettings == null) {
            return ClarificationDecision.proceed("missing inputs");
        }

        // Everything from client construction to block building sits in this try, so network,
        // provider and mapping exceptions all become a proceed decision.
        try {
            ChatClient chatClient = llmResponseHelper.buildChatClient(aiSettings);

            String userMessage = CLARIFIER_USER_TEMPLATE.formatted(
                    userPrompt,
                    renderAnswers(answers));

            String raw = chatClient.prompt()
                    .system(CLARIFIER_SYSTEM_PROMPT)
                    .user(userMessage)
                    .options(configuredLlmProviderResolver.buildChatOptions(aiSettings.getFramework(),
                            CLARIFIER_TEMPERATURE, CLARIFIER_MAX_TOKENS))
                    .call()
                    .content();

            // A null result means the reply could not be mapped; the raw text is logged cut to 300
            // characters.
            ClarifierLlmResponse response = llmResponseHelper.parseJson(raw, ClarifierLlmResponse.class);
            if (response == null) {
                log.warn("Clarifier returned unparseable decision: {}", StringUtils.abbreviate(raw, 300));
                return ClarificationDecision.proceed("clarifier parse failure");
            }

            // Boolean.TRUE.equals treats a missing shouldAsk as false, and a true flag with no
            // questions still proceeds, using the model's reason when it gave one.
            if (!Boolean.TRUE.equals(response.shouldAsk())
                    || response.questions() == null
                    || response.questions().isEmpty()) {
                return ClarificationDecision.proceed(
                        response.reason() == null ? "clarifier proceeded" : response.reason());
            }

            // The new block is numbered one past the rounds already completed; with 2 earlier
            // blocks it becomes round 3.
            ClarificationBlock block = toBlock(response, roundsCompleted + 1);
            // Null here means every question spec was null or had blank text.
            if (block == null) {
                return ClarificationDecision.proceed("no usable questions produced");
            }

            log.info("Clarifier asking {} question(s), round {}, reason='{}'",
                    block.questions().size(), block.round(), StringUtils.abbreviate(response.reason(), 200));
            // The reason may be null on this path, since only the proceed branches substitute a
            // default.
            return new ClarificationDecision(Boolean.TRUE, block, response.reason());

        } catch (Exception e) {
            log.warn("Clarifier failed: {}", e.getMessage());
            return ClarificationDecision.proceed("clarifier exception");
        }
    }

    /**
     * qIndex advances only for kept questions, so ids stay contiguous: specs [blank, "A", "B"]
     * give q1 for "A" and q2 for "B". Blank specs do not count toward the cap. Each question is
     * typed SINGLE_SELECT, and the dimension is copied unchecked.
     */
    private ClarificationBlock toBlock(ClarifierLlmResponse response, int round) {
        List<ClarificationQuestion> questions = new ArrayList<>();
        int qIndex = 1;
        for (ClarifierQuestionSpec spec : response.questions()) {
            if (qIndex > MAX_QUESTIONS_PER_BLOCK) {
                break;
            }
            if (spec == null || StringUtils.isBlank(spec.text())) {
                continue;
            }
            String questionId = "q" + qIndex;
            // A question whose labels are all blank or missing is still added, with an empty
            // option list.
            List<ClarificationOption> options = buildOptions(questionId, spec.options());
            questions.add(new ClarificationQuestion(
                    questionId,
                    spec.text(),
                    QuestionType.SINGLE_SELECT,
                    spec.dimension(),
                    true,
                    options));
            qIndex++;
        }
        if (questions.isEmpty()) {
            return null;
        }
        // Each call generates a fresh random UUID, so no two emitted blocks share an id; the block
        // carries the fixed intro text and the computed round.
        return new ClarificationBlock(
                "CLARIFICATION",
                1,
                UUID.randomUUID().toString(),
                round,
                CLARIFIER_INTRO,
                questions);
    }

    /**
     * Option ids are built from the question id plus a counter that skips blanks: q2 with ["",
     * "Brief", "Long"] yields q2o1 "Brief" and q2o2 "Long". Duplicate labels are kept.
     */
    private List<ClarificationOption> buildOptions(String questionId, List<String> labels) {
        List<ClarificationOption> options = new ArrayList<>();
        if (labels == null) {
            return options;
        }
        int oIndex = 1;
        for (String label : labels) {
            if (StringUtils.isBlank(label)) {
                continue;
            }
            options.add(new ClarificationOption(questionId + "o" + oIndex, label));
            oIndex++;
        }
        return options;
    }

    /**
     * Rounds are counted as distinct non-null block ids rather than as answers, so several answers
     * to one block count once.
     */
    private int countDistinctBlocks(List<ClarificationAnswer> answers) {
        if (answers == null) {
            return 0;
        }
        return (int) answers.stream()
                .map(ClarificationAnswer::blockId)
                .filter(Objects::nonNull)
                .distinct()
                .count();
    }

    /**
     * Numbering advances only for non-null answers, and a null question or answer text renders as
     * an empty string after its "Q:" or "A:" label.
     */
    private String renderAnswers(List<ClarificationAnswer> answers) {
        if (answers == null || answers.isEmpty()) {
            return "(none)";
        }
        StringBuilder sb = new StringBuilder();
        int idx = 1;
        for (ClarificationAnswer answer : answers) {
            if (answer == null) {
                continue;
            }
            sb.append(idx++).append(". Q: ").append(answer.question() == null ? "" : answer.question()).append('\n');
            sb.append("   A: ").append(answer.answer() == null ? "" : answer.answer()).append('\n');
        }
        // Reached when the list holds only null entries, so the prompt still reads "(none)" rather
        // than being blank.
        if (sb.isEmpty()) {
            return "(none)";
        }
        return sb.toString();
    }

    // -------------------------------------------------------------------------
    // Parsed response types
    // -------------------------------------------------------------------------

    record ClarifierLlmResponse(Boolean shouldAsk, List<ClarifierQuestionSpec> questions, String reason) {}

    /**
     * Components bind to the "text", "dimension" and "options" keys that the system prompt
     * requires in each question object.
     */
    record ClarifierQuestionSpec(String text, String dimension, List<String> options) {}
}
