/*
 * Holds the SAM.gov search filter as a mutable Lombok bean. Its list, Boolean and date fields stay
 * null when the caller leaves them out.
 */
package com.calvitra.nextgen.domain;

import java.time.LocalDate;
import java.util.List;

import lombok.Data;

/**
 * Filter of the SAM.gov search: words in title or description (all must occur), agencies, NAICS
 * code prefixes, notice types, set-asides, active only, a posted-date window, and paging
 * (pageNumber from 0, pageSize default 50). Results come newest posted first.
 */
@Data
public class OpportunitySearchRequest {
    private String search;
    private List<String> departmentAgencies;
    private List<String> naicsCodes;
    private List<String> types;
    private List<String> setAsides;
    private Boolean activeOnly;
    private LocalDate postedFrom;
    private LocalDate postedTo;
    /**
     * Boxed, so an omitted page number or size reads as null rather than 0.
     */
    private Integer pageNumber;
    private Integer pageSize;
}
