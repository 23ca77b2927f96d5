/*
 * Three workspace counts, set positionally by the all-args constructor in the order total, active,
 * archived; total equals active plus archived.
 */
package com.calvitra.nextgen.miscanalysis.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** How many misc analyses a workspace has, active and archived. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MiscAnalysisSummaryDTO {
    private Integer total;
    private Integer active;
    private Integer archived;
}
