/*
 * Holds a new user's details and roles. Each boolean constructor flag adds one role to an EnumSet,
 * and addRole can grant more afterwards. Lombok makes getters for every field but no setter for
 * the final roles set.
 */
package com.calvitra.usermanagement;

import com.calvitra.enums.Roles;

import java.util.EnumSet;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A user as an administrator creates it: name, password, workspace and workspace roles. */
@Getter
@Setter
@NoArgsConstructor
public class User {

    private String userName;
    private String firstName;
    private String lastName;
    private String password;
    private Integer workspaceId;
    /**
     * The set is final and never replaced, and the getter hands out this same set, so changes made
     * through it change the user. The EnumSet ignores duplicates and iterates in enum order.
     */
    private final Set<Roles.UserRoles> roles = EnumSet.noneOf(Roles.UserRoles.class);

    /**
     * The licensed flag grants the USER role, and the password is stored exactly as passed in.
     */
    public User(final String userName, final String firstName, final String lastName, final boolean licensed,
                final boolean userAdmin, final boolean dictionary, final boolean readabilitySettings,
                final boolean acronymSettings, final boolean discoverySettings, final boolean excelOutputs,
                final boolean proposalStages, final Integer workspaceId, final String password) {
        this.userName = userName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.workspaceId = workspaceId;
        this.password = password;
        addRoleIf(licensed, Roles.UserRoles.USER);
        addRoleIf(userAdmin, Roles.UserRoles.USER_ADMIN);
        addRoleIf(dictionary, Roles.UserRoles.DICTIONARY);
        addRoleIf(readabilitySettings, Roles.UserRoles.READABILITY_SETTINGS);
        addRoleIf(acronymSettings, Roles.UserRoles.ACRONYM_SETTINGS);
        addRoleIf(discoverySettings, Roles.UserRoles.DISCOVERY_SETTINGS);
        addRoleIf(excelOutputs, Roles.UserRoles.EXCEL_OUTPUTS);
        addRoleIf(proposalStages, Roles.UserRoles.PROPOSAL_STAGES);
    }

    /**
     * Adding a role twice has no effect, and a null role makes the EnumSet throw a
     * NullPointerException.
     */
    public void addRole(final Roles.UserRoles role) {
        roles.add(role);
    }

    private void addRoleIf(final boolean granted, final Roles.UserRoles role) {
        if (granted) {
            addRole(role);
        }
    }
}
