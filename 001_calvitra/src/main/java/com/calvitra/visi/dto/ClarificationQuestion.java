/*
 * One clarification question with its type, dimension, required flag and answer options.
 */
package com.calvitra.visi.dto;

import java.util.List;

public record ClarificationQuestion(String id, String text, QuestionType type, String dimension, boolean required,
                                    List<ClarificationOption> options) {
}
