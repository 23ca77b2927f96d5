/*
 * miscAnalysisId is a primitive int, so a body without it binds as 0.
 */
package com.calvitra.nextgen.domain;

import lombok.Data;

/** A new editor document of one miscanalysis, its content as HTML. */
@Data
public class CreateMiscAnalysisDocumentRequest {
    private int miscAnalysisId;
    private String title;
    private String html;
}
