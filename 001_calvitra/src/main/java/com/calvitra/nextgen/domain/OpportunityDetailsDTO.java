package com.calvitra.nextgen.domain;

/** Base of the source-specific details of an opportunity. */
public abstract class OpportunityDetailsDTO {
}
