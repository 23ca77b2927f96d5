/*
 * Carries new content for a misc analysis document, with an optional version comment and a
 * watch-word list id.
 */
package com.calvitra.nextgen.domain;

import java.util.UUID;

import lombok.Data;

@Data
public class UpdateMiscAnalysisDocumentContentRequest {
    /**
     * Primitive int ids read as 0 when unset, never null.
     */
    private int miscAnalysisId;
    private int documentId;
    private String title;
    private String content;
    private String versionComment;
    private UUID watchWordListId;
}
