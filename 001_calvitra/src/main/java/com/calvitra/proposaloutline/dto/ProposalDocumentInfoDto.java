/*
 * Id, name, source and file type of a document, all nullable, with Lombok accessors and a builder.
 */
package com.calvitra.proposaloutline.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProposalDocumentInfoDto {
    private Integer id;
    private String name;
    private String source;
    private String fileType;
}
