/*
 * One opportunity with its alignment scores and overall fit.
 */
package com.calvitra.nextgen.domain;

import lombok.Data;

@Data
public class BestFitResponse {
    private Integer id;
    private String title;
    private Integer workspaceId;
    private String departmentAgency;
    private String type;
    /**
     * A string, while the other two scores are integers.
     */
    private String businessAlignmentScore;
    private Integer technicalAlignmentScore;
    private Integer overallFit;
}
