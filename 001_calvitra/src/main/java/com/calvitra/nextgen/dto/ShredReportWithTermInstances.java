/*
 * Builder-made bundle of a report with one instance list per split; a list left unset on the
 * builder stays null.
 */
package com.calvitra.nextgen.dto;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/** A shredding report with its paragraph and its sentence term instances. */
@Data
@Builder
public class ShredReportWithTermInstances {
    private ShredReport report;
    private List<ShreddingTermInstancesResponse> paragraphTermInstances;
    private List<ShreddingTermInstancesResponse> sentenceTermInstances;
}
