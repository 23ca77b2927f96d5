/*
 * Carries a request to edit a user's names, password and permission flags. Jackson builds it
 * through the annotated constructor, and Bean Validation checks the three name fields when the
 * object is validated. Lombok adds getters and setters for every field.
 */
package com.calvitra.useradmin.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EditUserAndPermissionsRequest {

    /**
     * NotBlank rejects null, empty and whitespace-only values, so a userName of "  " fails.
     */
    @NotBlank(message = "The username cannot be null nor empty")
    private String userName;

    /**
     * NotEmpty rejects only null and "", so a firstName of " " still passes; the same holds for
     * lastName.
     */
    @NotEmpty(message = "The firstname cannot be empty")
    private String firstName;
    
    @NotEmpty(message = "The lastname cannot be empty")
    private String lastName;

    /**
     * No constraint applies here, so a null or empty password passes validation.
     */
    private String password;
    /**
     * The flags are primitive booleans, so they are never null; a flag missing from the JSON
     * arrives as false through the constructor.
     */
    private boolean licensed;
    private boolean userAdmin;
    private boolean readabilitySettingsAdmin;
    private boolean acronymSettingsAdmin;
    private boolean discoverySettingsAdmin;
    private boolean excelOutputsAdmin;
    private boolean dictionariesAdmin;
    private boolean proposalStagesAdmin;

    /**
     * Jackson binds each JSON key to the parameter whose JsonProperty name matches. Renaming a
     * field alone therefore leaves the JSON keys unchanged.
     */
    @JsonCreator
    public EditUserAndPermissionsRequest(@JsonProperty("userName") String userName,
                                         @JsonProperty("firstName") String firstName,
                                         @JsonProperty("lastName") String lastName,
                                         @JsonProperty("password") String password,
                                         @JsonProperty("licensed") boolean licensed,
                                         @JsonProperty("userAdmin") boolean userAdmin,
                                         @JsonProperty("readabilitySettingsAdmin") boolean readabilitySettingsAdmin,
                                         @JsonProperty("acronymSettingsAdmin") boolean acronymSettingsAdmin,
                                         @JsonProperty("discoverySettingsAdmin") boolean discoverySettingsAdmin,
                                         @JsonProperty("excelOutputsAdmin") boolean excelOutputsAdmin,
                                         @JsonProperty("dictionariesAdmin") boolean dictionariesAdmin,
                                         @JsonProperty("proposalStagesAdmin") boolean proposalStagesAdmin) {
        this.userName = userName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.password = password;
        this.licensed = licensed;
        this.userAdmin = userAdmin;
        this.readabilitySettingsAdmin = readabilitySettingsAdmin;
        this.acronymSettingsAdmin = acronymSettingsAdmin;
        this.discoverySettingsAdmin = discoverySettingsAdmin;
        this.excelOutputsAdmin = excelOutputsAdmin;
        this.dictionariesAdmin = dictionariesAdmin;
        this.proposalStagesAdmin = proposalStagesAdmin;
    }

}
