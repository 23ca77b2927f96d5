/*
 * ManualOpportunityRequest and OcdsRequest extend it with their source-specific fields.
 */
package com.calvitra.nextgen.domain;

import lombok.Data;

/** Common part of the create and edit bodies of an opportunity; id is null on create. */
@Data
public class EntityRequest {
    private Integer id;
    private String title;
    private String description;
}
