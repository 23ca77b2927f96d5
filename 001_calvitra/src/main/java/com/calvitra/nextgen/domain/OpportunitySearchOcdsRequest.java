/*
 * Carries the OCDS search filter as a mutable Lombok bean, so every field has a getter and setter
 * and stays null when omitted.
 */
package com.calvitra.nextgen.domain;

import java.util.List;

import lombok.Data;

/** Filter of the OCDS search: words in title or description, source, notice types, CPV code prefixes, paging. */
@Data
public class OpportunitySearchOcdsRequest {
    private String search;
    private String source;
    private List<String> noticeTypes;
    private List<String> cpvCodes;
    private Integer pageNumber;
    private Integer pageSize;
}
