/*
 * Immutable owner value; typeAsString gives the enum name that outline rows are keyed by in
 * owner_type.
 */
package com.calvitra.proposaloutline.owner;

/** A proposal or misc analysis found in the caller's workspace. */
public record OutlineOwner(OutlineOwnerType type, Integer id, String name, Integer workspaceId) {

    public String typeAsString() {
        return type.name();
    }
}
