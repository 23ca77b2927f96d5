/*
 * Static string builders that assemble the final VISI user prompt: clarifications are appended as
 * plain lines, and retrieved chunks become numbered, XML-escaped source entries placed after the
 * request. The list index from extractDocumentTexts lines up with the ids from getSourcesAsXml, so
 * a citation by id maps back to the chunk at position id minus one.
 */
package com.calvitra.visi.util;

import com.calvitra.rag.entity.RagDocumentChunk;
import com.calvitra.visi.dto.ClarificationAnswer;

import java.util.List;
import java.util.Objects;

import org.apache.commons.text.StringEscapeUtils;

/** Prompt building of VISI chat: clarification answers and retrieved sources added to the user's prompt. */
public final class VisiUtil {

    private VisiUtil() {
    }

    /** The prompt followed by the answered clarifications, one "question: answer" line each. */
    public static String appendClarifications(final String userPrompt, final List<ClarificationAnswer> answers) {
        // Example: prompt "P" with answers (Q1, A1), null, (Q2, null) gives
        // "P\n\nClarifications:\n- Q1: A1\n- Q2: ", while a list of only nulls leaves P unchanged.
        if (answers == null || answers.stream().noneMatch(Objects::nonNull)) {
            return userPrompt;
        }
        final StringBuilder sb = new StringBuilder(userPrompt).append("\n\nClarifications:");
        for (ClarificationAnswer answer : answers) {
            if (answer != null) {
                sb.append("\n- ").append(answer.question() == null ? "" : answer.question())
                        .append(": ").append(answer.answer() == null ? "" : answer.answer());
            }
        }
        return sb.toString();
    }

    /** The chunks' texts in order; a chunk without text gives an empty string, so positions stay the source ids. */
    public static List<String> extractDocumentTexts(final List<RagDocumentChunk> chunks) {
        return chunks.stream().map(c -> c.getText() == null ? "" : c.getText()).toList();
    }

    /** The texts as the sources XML of RAG_SYSTEM_PROMPT, source ids 1..n in order. */
    public static String getSourcesAsXml(final List<String> texts) {
        final StringBuilder sb = new StringBuilder("<sources>\n");
        for (int i = 0; i < texts.size(); i++) {
            sb.append("    <source>\n        <source_id>").append(i + 1).append("</source_id>\n        <source_snippet>")
                    .append(StringEscapeUtils.escapeXml10(texts.get(i))).append("</source_snippet>\n    </source>\n");
        }
        return sb.append("</sources>").toString();
    }

    public static String getUserPromptWithSources(final String userPrompt, final String sourcesXml) {
        // The prompt itself is not escaped; only the sources block is.
        return "User request: " + userPrompt + "\n\nSources:\n" + sourcesXml;
    }
}
