package com.calvitra.technicalalignment.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DTO representing a synonym with its type and reasoning.
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SynonymDto {
    /**
     * Field names are the JSON keys read from each synonym object in the LLM response.
     */
    private String synonym;
    private String type;
    private String reasoning;
}
