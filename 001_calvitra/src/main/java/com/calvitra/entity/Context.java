/*
 * Holds the username, the workspace and a debug request id for the current request or task. The
 * workspace accessors return null instead of throwing when no workspace is set.
 */
package com.calvitra.entity;

import com.calvitra.usermanagement.Workspace;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The user and workspace a request or a background task runs for. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Context {
    private String username;
    private Workspace workspaceDetails;
    private String debugRequestId;

    public Integer getWorkspaceId() {
        return workspaceDetails == null ? null : workspaceDetails.getWorkspaceId();
    }

    public String getWorkspaceName() {
        return workspaceDetails == null ? null : workspaceDetails.getWorkspaceName();
    }
}
