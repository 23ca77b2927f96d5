/*
 * Binds a JSON permission-edit request to a username and a set of permission flags. Jackson builds
 * it through the annotated constructor, not through setters. Several JSON keys differ from the
 * Java field names, so clients must send the names given in the annotations.
 */
package com.calvitra.systemadmin.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EditUserPermissionsRequest {
    private boolean active;
    private boolean userAdmin;
    private boolean readabilitySettingsAdmin;
    private boolean acronymSettingsAdmin;
    private boolean discoverySettingsAdmin;
    private boolean excelOutputsAdmin;
    private boolean dictionariesAdmin;
    private boolean proposalStagesAdmin;

    @NotBlank(message = "cannot be null nor empty")
    private String userName;

    /**
     * The JSON key "licensed" fills the active field and "username" fills userName. The keys for
     * the settings flags drop the "Admin" suffix. A boolean key that is missing from the JSON
     * normally reaches the constructor as false.
     */
    @JsonCreator
    public EditUserPermissionsRequest(
            @JsonProperty("username") String userName,
            @JsonProperty("licensed") boolean active,
            @JsonProperty("userAdmin") boolean userAdmin,
            @JsonProperty("readabilitySettings") boolean readabilitySettingsAdmin,
            @JsonProperty("acronymSettings") boolean acronymSettingsAdmin,
            @JsonProperty("discoverySettings") boolean discoverySettingsAdmin,
            @JsonProperty("excelOutputs") boolean excelOutputsAdmin,
            @JsonProperty("dictionaries") boolean dictionariesAdmin,
            @JsonProperty("proposalStages") boolean proposalStagesAdmin
    ){
        this.active = active;
        this.userAdmin = userAdmin;
        this.readabilitySettingsAdmin = readabilitySettingsAdmin;
        this.acronymSettingsAdmin = acronymSettingsAdmin;
        this.discoverySettingsAdmin = discoverySettingsAdmin;
        this.excelOutputsAdmin = excelOutputsAdmin;
        this.dictionariesAdmin = dictionariesAdmin;
        this.proposalStagesAdmin = proposalStagesAdmin;
        this.userName = userName;
    }
}
