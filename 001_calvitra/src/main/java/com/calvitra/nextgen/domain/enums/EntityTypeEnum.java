/*
 * Four entity kinds; their declaration order fixes each constant's ordinal() value.
 */
package com.calvitra.nextgen.domain.enums;

public enum EntityTypeEnum {
	OPPORTUNITY, PROPOSAL, CONTRACT, MISC_ANALYSIS
}
