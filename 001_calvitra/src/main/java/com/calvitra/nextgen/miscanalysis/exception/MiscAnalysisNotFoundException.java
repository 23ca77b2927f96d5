/*
 * Unchecked exception whose message names both the missing analysis id and the workspace that was
 * searched.
 */
package com.calvitra.nextgen.miscanalysis.exception;

public class MiscAnalysisNotFoundException extends RuntimeException {
    public MiscAnalysisNotFoundException(final Integer workspaceId, final Integer id) {
        super("Misc analysis " + id + " not found in workspace " + workspaceId);
    }
}
