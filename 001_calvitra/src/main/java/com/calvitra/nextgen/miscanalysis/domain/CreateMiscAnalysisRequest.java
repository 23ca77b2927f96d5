/*
 * Plain request body; Lombok @Data generates its getters, setters, equals, hashCode and toString.
 */
package com.calvitra.nextgen.miscanalysis.domain;

import lombok.Data;

/** Name and description of a misc analysis to create or update. */
@Data
public class CreateMiscAnalysisRequest {
    private String name;
    private String description;
}
