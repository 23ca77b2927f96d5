/*
 * Carries the validated fields for creating a cloud user and turns them into a User in one step.
 * toUser hands every field, including the workspace ID and password, to User's many-argument
 * constructor.
 */
package com.calvitra.systemadmin.dto;

import com.calvitra.usermanagement.User;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CreateCloudUserRequest {
    @NotEmpty(message = "The username cannot be empty")
    private String userName;
    @NotEmpty(message = "The firstname cannot be empty")
    private String firstName;
    @NotEmpty(message = "The lastname cannot be empty")
    private String lastName;
    @NotEmpty(message = "The password cannot be empty")
    private String password;
    @NotNull(message = "The workspace ID cannot be empty")
    private Integer workspaceId;

    /**
     * The permission flags have no constraints and default to false when a request leaves them
     * out.
     */
    private boolean licensed;
    private boolean admin;
    private boolean dictionaryAdmin;
    private boolean readabilitySettingsAdmin;
    private boolean acronymSettingsAdmin;
    private boolean discoverySettingsAdmin;
    private boolean excelOutputsAdmin;
    private boolean proposalStagesAdmin;

    /**
     * Arguments are passed by position, so this order must match User's constructor parameters.
     * Swapping two adjacent booleans would compile and grant the wrong permission.
     */
    public User toUser(){
        return new User(
                userName,
                firstName,
                lastName,
                licensed,
                admin,
                dictionaryAdmin,
                readabilitySettingsAdmin,
                acronymSettingsAdmin,
                discoverySettingsAdmin,
                excelOutputsAdmin,
                proposalStagesAdmin,
                workspaceId,
                password
        );
    }
}
