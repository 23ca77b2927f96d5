/*
 * Raw request body that TrackedEntitiesSearchCriteria.fromRequest copies. sortOrder stays text
 * here and becomes DESC there only for "DESC" in any letter case.
 */
package com.calvitra.nextgen.domain;

import java.util.List;

import lombok.Data;

/**
 * Filter and sort of the tracked-opportunity list: title search (case-insensitive substring),
 * sources and types (EntitySource / EntityTypes names), and the sort column and order (ASC/DESC).
 */
@Data
public class TrackedEntitiesRequest {
    private String search;
    private List<String> sources;
    private List<String> types;
    private String sortColumn;
    private String sortOrder;
}
