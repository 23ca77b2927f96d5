/*
 * Mutable Lombok holder of the SAM.gov alignment criteria: most criteria are lists of accepted
 * values, while place of performance and office location are single strings.
 */
package com.calvitra.nextgen.dto;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

/** A workspace's SAM.gov business-alignment profile: the values a fitting notice has. */
@Data
public class SamGovOrganisation {
    private List<String> departmentAgencies;
    private List<String> naicsCodes;
    private List<String> classificationCodes;
    private List<String> contractTypes;
    private List<String> setAsides;
    private List<String> subTiers;
    private List<String> offices;
    private String placeOfPerformance;
    private String officeLocation;
    private List<String> enabledFields;
    private LocalDateTime lastUpdated;
    private String updatedBy;
}
