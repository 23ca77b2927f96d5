/*
 * Holds a boxed total, so a missing score stays null instead of reading as 0.
 */
package com.calvitra.nextgen.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Stored business-alignment score (0-100) of an opportunity against its workspace profile. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BusinessAlignmentScore {
    private Integer totalScore;
}
