/*
 * Mutable count holder with both constructors. total and withProposal are primitives that read 0
 * by default, while bySource stays null until set.
 */
package com.calvitra.nextgen.domain;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Tracked, non-archived opportunities of a workspace: total, per source, and with a proposal. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TrackedOpportunitySummaryDTO {
    private int total;
    private Map<String, Integer> bySource;
    private int withProposal;
}
