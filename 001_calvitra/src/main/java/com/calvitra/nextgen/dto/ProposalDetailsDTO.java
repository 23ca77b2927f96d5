package com.calvitra.nextgen.dto;

/** Base of the source-specific details of a proposal. */
public abstract class ProposalDetailsDTO {
}
