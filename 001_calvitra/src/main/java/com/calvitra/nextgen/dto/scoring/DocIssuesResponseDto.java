/*
 * Builder-made page envelope holding the document and version ids, the window given by offset and
 * pageSize, the total, and the page's ScanResult.Issue items.
 */
package com.calvitra.nextgen.dto.scoring;

import com.calvitra.vtapi.model.ScanResult;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One page of the issues of a version's scan, of sentences of at least minWordCount words; total counts them all. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocIssuesResponseDto {
    private Integer documentId;
    private Integer versionId;
    private Integer offset;
    private Integer pageSize;
    private Integer total;
    private List<ScanResult.Issue> issues;
}
