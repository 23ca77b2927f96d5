/*
 * Immutable Lombok value built by DocumentService; paragraphCount and wordCount stay null unless
 * text stats were requested.
 */
package com.calvitra.dto;

import lombok.Builder;
import lombok.Value;

/** One document of a folder's info: its record, stored size and, when asked for, its analysed text counts. */
@Value
@Builder
public class DocumentInfo {
    int docId;
    String docName;
    String status;
    Integer position;
    int size;
    Integer paragraphCount;
    Integer wordCount;
}
