/*
 * Owner kinds, parsed leniently from request strings.
 */
package com.calvitra.proposaloutline.owner;

/** The kinds of record an outline can belong to; stored by name in proposal_outline.owner_type. */
public enum OutlineOwnerType {
    PROPOSAL,
    MISC_ANALYSIS;

    public static OutlineOwnerType fromString(String value) {
        // Null, empty or whitespace-only input is rejected before parsing.
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Owner type is required");
        }
        try {
            // Trims, upper-cases and turns hyphens into underscores, so " misc-analysis " becomes
            // MISC_ANALYSIS.
            return valueOf(value.trim().toUpperCase().replace('-', '_'));
        } catch (IllegalArgumentException e) {
            // The enum's own message is replaced by one quoting the raw input.
            throw new IllegalArgumentException("Unknown outline owner type: " + value);
        }
    }
}
