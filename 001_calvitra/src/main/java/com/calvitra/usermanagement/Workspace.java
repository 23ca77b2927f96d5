/*
 * Mutable id-and-name pair for a workspace, with getters, setters, equality, and both empty and
 * full constructors.
 */
package com.calvitra.usermanagement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A workspace: the unit that holds a team's folders, opportunities and proposals. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Workspace {
    private Integer workspaceId;
    private String workspaceName;
}
