/*
 * Reads the last_score JSON leniently: unknown keys are skipped, and a missing average stays null
 * rather than 0.
 */
package com.calvitra.technicalalignment.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/** The last_score JSON of a technical-alignment analysis; the average is a fraction (0..1). */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class TaLastScore {
    private Double scorePerContractsAverage;
}
