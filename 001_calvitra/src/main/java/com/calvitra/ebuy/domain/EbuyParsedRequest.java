/*
 * Immutable Lombok value. toBuilder lets a parsed row be copied with extra fields such as
 * workspace, vehicle or receipt time, which the content parser itself never sets.
 */
package com.calvitra.ebuy.domain;

import java.time.OffsetDateTime;

import lombok.Builder;
import lombok.Getter;

/** One row of an eBuy notification's request table, with the workspace and vehicle it came for. */
@Getter
@Builder(toBuilder = true)
public class EbuyParsedRequest {
    private final String requestId;
    private final String requestTitle;
    private final String status;
    private final OffsetDateTime postedDate;
    private final OffsetDateTime dueDate;
    private final String contactName;
    private final String departmentAgency;
    private final String subTier;
    private final Integer workspaceId;
    private final String vehicleName;
    private final String contractVehicle;
    private final OffsetDateTime receivedAt;
}
