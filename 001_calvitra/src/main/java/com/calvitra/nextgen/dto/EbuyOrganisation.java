/*
 * Mutable eBuy profile. EbuyOrganisationProperty getters read its seven criteria lists, but not
 * enabledFields or the update fields.
 */
package com.calvitra.nextgen.dto;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

/** A workspace's eBuy business-alignment profile. */
@Data
public class EbuyOrganisation {
    private List<String> agencies;
    private List<String> contractVehicles;
    private List<String> contractTypes;
    private List<String> naicsCodes;
    private List<String> categories;
    private List<String> subAgencies;
    private List<String> deliveries;
    private List<String> enabledFields;
    private LocalDateTime lastUpdated;
    private String updatedBy;
}
