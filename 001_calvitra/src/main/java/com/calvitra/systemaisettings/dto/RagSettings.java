/*
 * Plain Lombok data holder; unset numbers default to 0 and flags to false.
 */
package com.calvitra.systemaisettings.dto;

import lombok.Data;

/** Connection to the RAG service used by Visi chat. */
@Data
public class RagSettings {
    private String endpoint;
    private int retrievalSnippetCount;
    private boolean sharingEnabled;
}
