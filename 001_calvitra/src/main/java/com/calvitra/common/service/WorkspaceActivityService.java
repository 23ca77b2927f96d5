/*
 * Records workspace activity through WorkspaceActivityRepository in two ways: with a description
 * that AnalysisEvent builds from names and detail, or with a description the caller has already
 * written. The shorter logWorkspaceActivity overload passes a null folder id to the full one.
 */
package com.calvitra.common.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.common.repository.WorkspaceActivityRepository;
import com.calvitra.entity.AnalysisEvent;
import com.calvitra.entity.Context;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Records what users do in a workspace (the event codes are the callers'). */
@Service
@RequiredArgsConstructor
public class WorkspaceActivityService {

    private final WorkspaceActivityRepository workspaceActivityRepository;
    private final ContextManagerService contextManagerService;

    public void logWorkspaceActivity(final int workspaceId, final String username, final String documentName,
                                     final String folderName, final String detail, final int event) {
        logWorkspaceActivity(workspaceId, username, documentName, folderName, detail, event, null);
    }

    public void logWorkspaceActivity(final int workspaceId, final String username, final String documentName,
                                     final String folderName, final String detail, final int event, final Integer folderId) {
        // The document id is always stored as null; only the folder id is passed through.
        workspaceActivityRepository.logActivity(workspaceId, username, event,
                AnalysisEvent.generateEventDescription(event, documentName, folderName, detail, username), null, folderId);
    }

    /** An event of the current user in the current workspace. */
    public void logFolderEvent(final int event, final String description) {
        // Workspace and user come from the current context. When there is no authenticated user,
        // or a worker thread was never initialised, getContext returns null and this call throws
        // NullPointerException.
        final Context ctx = contextManagerService.getContext();
        workspaceActivityRepository.logActivity(ctx.getWorkspaceId(), ctx.getUsername(), event, description, null, null);
    }
}
