package com.calvitra.proposaloutline.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request DTO for starting section writing.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StartWritingRequestDto {

    /**
     * If true, start writing for all sections.
     */
    private boolean allSections;
}
