/*
 * Pairs each SAM.gov profile criterion with its storage column name and a getter reference.
 * Iterating values() lets one loop read every criterion of a SamGovOrganisation and target the
 * matching column. A field added to SamGovOrganisation is only covered once a constant is added
 * here. The getter is typed to return Object, so list and non-list criteria share one signature
 * and callers cast the result.
 */
package com.calvitra.nextgen.domain.enums;

import com.calvitra.nextgen.dto.SamGovOrganisation;

import java.util.function.Function;

/** The criteria of a SamGov profile: the profile's value and the column that stores it. */
public enum SamGovOrganisationProperty {
    DEPARTMENT_AGENCIES("department_agencies", SamGovOrganisation::getDepartmentAgencies),
    NAICS_CODES("naics_codes", SamGovOrganisation::getNaicsCodes),
    CLASSIFICATION_CODES("classification_codes", SamGovOrganisation::getClassificationCodes),
    CONTRACT_TYPES("contract_types", SamGovOrganisation::getContractTypes),
    SET_ASIDES("set_asides", SamGovOrganisation::getSetAsides),
    SUB_TIERS("sub_tiers", SamGovOrganisation::getSubTiers),
    OFFICES("offices", SamGovOrganisation::getOffices),
    PLACE_OF_PERFORMANCE("place_of_performance", SamGovOrganisation::getPlaceOfPerformance),
    OFFICE_LOCATION("office_location", SamGovOrganisation::getOfficeLocation);

    private final String dbColumnName;
    private final Function<SamGovOrganisation, Object> getter;

    SamGovOrganisationProperty(final String dbColumnName, final Function<SamGovOrganisation, Object> getter) {
        this.dbColumnName = dbColumnName;
        this.getter = getter;
    }

    public String getDbColumnName() {
        return dbColumnName;
    }

    /**
     * Passes the profile straight to the getter: a null field yields null, and a null profile
     * throws NullPointerException.
     */
    public Object getValue(final SamGovOrganisation profile) {
        return getter.apply(profile);
    }
}
