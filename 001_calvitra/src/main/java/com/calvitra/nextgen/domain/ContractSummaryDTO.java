/*
 * Primitive counts read zero when unset; the all-args constructor takes total, active, upcoming
 * and expired, in that order.
 */
package com.calvitra.nextgen.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Non-archived contracts of a workspace: total, running today, not started yet, and ended. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ContractSummaryDTO {
    private int total;
    private int active;
    private int upcoming;
    private int expired;
}
