package com.calvitra.nextgen.dto;

/** Base of the source-specific details of a contract. */
public abstract class ContractDetailsDTO {
}
