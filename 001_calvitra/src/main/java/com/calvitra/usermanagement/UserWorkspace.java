/*
 * Holds one membership of a user: the workspace's id and name, and whether the membership is
 * active.
 */
package com.calvitra.usermanagement;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A workspace a user belongs to, and whether the membership is active. */
@Getter
@AllArgsConstructor
public class UserWorkspace {
    private final Integer workspaceId;
    private final String workspaceName;
    private final boolean active;
}
