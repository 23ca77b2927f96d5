/*
 * Request body for the RAG chat endpoint: a prompt, document ids, collection ids and clarification
 * answers, bound from JSON.
 */
package com.calvitra.visi.entity;

import com.calvitra.visi.dto.ClarificationAnswer;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class RagChatRequest {
    private String userPrompt;
    private List<String> documentIds;
    private List<Integer> collectionIds;
    private List<ClarificationAnswer> clarificationAnswers;

}
