/*
 * Resolves an owner by reading its display name from the table of its type, restricted to the
 * given workspace, and wraps type, id, name and workspace into an OutlineOwner. A missing row, or
 * one in another workspace, becomes OutlineNotFoundException.
 */
package com.calvitra.proposaloutline.owner;

import static com.calvitra.documentstore.db.Tables.MISC_ANALYSIS;
import static com.calvitra.documentstore.db.Tables.PROPOSAL;

import com.calvitra.proposaloutline.exception.OutlineErrorCode;
import com.calvitra.proposaloutline.exception.OutlineNotFoundException;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Service;

/** Finds the owner record of each owner type, only within the given workspace. */
@Service
@RequiredArgsConstructor
public class OutlineOwnerResolverRegistry {

    private final DSLContext dsl;

    public OutlineOwner resolve(OutlineOwnerType type, Integer ownerId, Integer workspaceId) {
        // The switch expression has no default, so it must cover every OutlineOwnerType and a new
        // constant will not compile until a case is added here.
        String name = switch (type) {
            case PROPOSAL -> dsl.select(PROPOSAL.TITLE).from(PROPOSAL)
                    .where(PROPOSAL.ID.eq(ownerId).and(PROPOSAL.WORKSPACE_ID.eq(workspaceId)))
                    .fetchOptional(PROPOSAL.TITLE).orElseThrow(() -> notFound(type, ownerId));
            // A misc analysis counts as deleted only when DELETED is true; rows with a null flag
            // still resolve.
            case MISC_ANALYSIS -> dsl.select(MISC_ANALYSIS.NAME).from(MISC_ANALYSIS)
                    .where(MISC_ANALYSIS.ID.eq(ownerId).and(MISC_ANALYSIS.WORKSPACE_ID.eq(workspaceId))
                            .and(MISC_ANALYSIS.DELETED.isNull().or(MISC_ANALYSIS.DELETED.isFalse())))
                    .fetchOptional(MISC_ANALYSIS.NAME).orElseThrow(() -> notFound(type, ownerId));
        };
        return new OutlineOwner(type, ownerId, name, workspaceId);
    }

    private static OutlineNotFoundException notFound(OutlineOwnerType type, Integer ownerId) {
        // The message is the user text followed by type and id, for example "<user text>
        // (MISC_ANALYSIS 7)".
        return new OutlineNotFoundException(OutlineErrorCode.OWNER_NOT_FOUND.getUserMessage() + " (" + type + " " + ownerId + ")");
    }
}
