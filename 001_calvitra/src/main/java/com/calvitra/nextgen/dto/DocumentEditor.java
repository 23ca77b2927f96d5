/*
 * Editor document view that combines document fields, one version, lock and size data, and linked
 * outline items. It can be built with Lombok's builder or either constructor.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.documentstore.db.enums.DocumentEditorStatusType;
import com.calvitra.nextgen.domain.enums.DocumentEditorSourceEnum;
import com.calvitra.proposaloutline.dto.LinkedOutlineItemDto;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** An editor document with one of its versions, as the editors show it. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentEditor {
    private Integer id;
    /**
     * Identifies the single version whose title and content this object carries.
     */
    private Integer versionId;
    private String title;
    private String content;
    private DocumentEditorStatusType status;
    private DocumentEditorSourceEnum source;
    private LocalDateTime createdAt;
    private String createdBy;
    private LocalDateTime lastUpdatedAt;
    private String lastUpdatedBy;
    /**
     * The lock flag and the locker's name are separate fields and can each be null.
     */
    private Boolean isLockedByAnotherUser;
    private String isLockedBy;
    private Boolean hasScoringData;
    /**
     * Boxed, so the size and word count may be absent rather than reading 0.
     */
    private Long fileSizeInBytes;
    private Integer wordCount;
    private UsedWatchWordListDto lastUsedWatchWordList;
    private String flowId;
    private List<LinkedOutlineItemDto> linkedOutlineItems;
}
