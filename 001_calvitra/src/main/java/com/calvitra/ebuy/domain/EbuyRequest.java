/*
 * Mutable request body extending EntityRequest, whose Lombok equality includes the inherited
 * fields. Every field is a string, so value and qaDeadline arrive unparsed.
 */
package com.calvitra.ebuy.domain;

import com.calvitra.nextgen.domain.EntityRequest;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** Edit body of an eBuy opportunity; qaDeadline is an ISO date (yyyy-MM-dd). */
@Data
@EqualsAndHashCode(callSuper = true)
public class EbuyRequest extends EntityRequest {
    /**
     * Jackson would otherwise take the property name from the Lombok getter getUPiid, giving
     * "upiid". The annotation pins the JSON key to uPiid.
     */
    @JsonProperty("uPiid")
    private String uPiid;
    private String followOnRequirement;
    private String previousRfiInfo;
    private String contractType;
    private String delivery;
    private String awardMethod;
    private String category;
    private String contactEmail;
    private String contactName;
    private String contactPhone;
    private String value;
    private String competitionType;
    private String naicsCode;
    private String contractVehicle;
    private String qaDeadline;
}
