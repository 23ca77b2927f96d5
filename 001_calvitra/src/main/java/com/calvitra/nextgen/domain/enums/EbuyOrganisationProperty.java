/*
 * Pairs each eBuy profile criterion with its storage column name and a getter reference. Code can
 * loop over values() to read every criterion of an EbuyOrganisation and reach its column without
 * per-field code. enabledFields, lastUpdated and updatedBy have no constant, so they are never
 * read this way. getValue returns the raw list typed as Object, so callers must cast it.
 */
package com.calvitra.nextgen.domain.enums;

import com.calvitra.nextgen.dto.EbuyOrganisation;

import java.util.function.Function;

/** The criteria of a Ebuy profile: the profile's value and the column that stores it. */
public enum EbuyOrganisationProperty {
    AGENCIES("agencies", EbuyOrganisation::getAgencies),
    CONTRACT_VEHICLES("contract_vehicles", EbuyOrganisation::getContractVehicles),
    CONTRACT_TYPES("contract_types", EbuyOrganisation::getContractTypes),
    NAICS_CODES("naics_codes", EbuyOrganisation::getNaicsCodes),
    CATEGORIES("categories", EbuyOrganisation::getCategories),
    SUB_AGENCIES("sub_agencies", EbuyOrganisation::getSubAgencies),
    DELIVERIES("deliveries", EbuyOrganisation::getDeliveries);

    private final String dbColumnName;
    private final Function<EbuyOrganisation, Object> getter;

    EbuyOrganisationProperty(final String dbColumnName, final Function<EbuyOrganisation, Object> getter) {
        this.dbColumnName = dbColumnName;
        this.getter = getter;
    }

    public String getDbColumnName() {
        return dbColumnName;
    }

    /**
     * Returns whatever the getter yields, null included; a null profile makes the method reference
     * throw NullPointerException.
     */
    public Object getValue(final EbuyOrganisation profile) {
        return getter.apply(profile);
    }
}
