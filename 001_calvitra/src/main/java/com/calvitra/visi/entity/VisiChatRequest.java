/*
 * Request body for /visi/chat: a prompt plus clarification answers, bound from JSON through Lombok
 * accessors.
 */
package com.calvitra.visi.entity;

import com.calvitra.visi.dto.ClarificationAnswer;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class VisiChatRequest {
    private String userPrompt;
    private List<ClarificationAnswer> clarificationAnswers;
}
