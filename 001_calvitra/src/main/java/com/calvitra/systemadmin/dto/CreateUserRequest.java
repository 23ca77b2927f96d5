/*
 * Builds a User from a create-user request by copying the name and password fields and then adding
 * one role per enabled permission flag. No workspace is set, unlike the cloud variant, and
 * permissions become roles on the User instead of constructor arguments.
 */
package com.calvitra.systemadmin.dto;

import com.calvitra.enums.Roles;
import com.calvitra.usermanagement.User;

import jakarta.validation.constraints.NotEmpty;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CreateUserRequest {
    @NotEmpty(message = "The username cannot be empty")
    private String userName;
    @NotEmpty(message = "The firstname cannot be empty")
    private String firstName;
    @NotEmpty(message = "The lastname cannot be empty")
    private String lastName;

    /**
     * The password has no constraint, so it may be null or empty. It is still copied onto the User
     * unchanged.
     */
    private String password;

    private boolean systemAdmin;
    private boolean licensed;
    private boolean dictionariesAdmin;
    private boolean readabilitySettingsAdmin;
    private boolean acronymSettingsAdmin;
    private boolean discoverySettingsAdmin;
    private boolean excelOutputsAdmin;
    private boolean userAdmin;
    private boolean proposalStagesAdmin;

    public User toUser() {
        // The User starts empty through its no-argument constructor and is filled in field by
        // field with setters.
        User user = new User();

        user.setUserName(userName);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setPassword(password);
        // Each flag is checked on its own and adds at most one role, in a fixed order. For
        // example, licensed=true and userAdmin=true add USER and then USER_ADMIN, and nothing
        // else. With every flag false, the User gets no roles from this method.
        if (licensed) {
            user.addRole(Roles.UserRoles.USER);
        }
        if(dictionariesAdmin) {
            user.addRole(Roles.UserRoles.DICTIONARY);
        }
        if(readabilitySettingsAdmin) {
            user.addRole(Roles.UserRoles.READABILITY_SETTINGS);
        }
        if(acronymSettingsAdmin) {
            user.addRole(Roles.UserRoles.ACRONYM_SETTINGS);
        }
        if(discoverySettingsAdmin) {
            user.addRole(Roles.UserRoles.DISCOVERY_SETTINGS);
        }
        if(excelOutputsAdmin) {
            user.addRole(Roles.UserRoles.EXCEL_OUTPUTS);
        }
        if(userAdmin) {
            user.addRole(Roles.UserRoles.USER_ADMIN);
        }
        if(proposalStagesAdmin) {
            user.addRole(Roles.UserRoles.PROPOSAL_STAGES);
        }

        return user;
    }
}
