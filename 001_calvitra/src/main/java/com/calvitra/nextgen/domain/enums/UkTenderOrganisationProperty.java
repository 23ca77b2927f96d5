/*
 * Pairs each UK tender profile criterion with its storage column name and a getter reference, so
 * code can walk values() and read every criterion without per-field code. Most getters return
 * lists, but ESTIMATED_VALUE_MIN and ESTIMATED_VALUE_MAX return single values. The Function result
 * is typed as Object so both kinds fit one constructor. Callers must therefore check or cast the
 * type of what getValue returns, and a field added to UkTenderOrganisation needs its own constant
 * to be covered.
 */
package com.calvitra.nextgen.domain.enums;

import com.calvitra.nextgen.dto.UkTenderOrganisation;

import java.util.function.Function;

/** The criteria of a UkTender profile: the profile's value and the column that stores it. */
public enum UkTenderOrganisationProperty {
    CONTRACTING_AUTHORITIES("contracting_authorities", UkTenderOrganisation::getContractingAuthorities),
    CPV_CODES("cpv_codes", UkTenderOrganisation::getCpvCodes),
    NOTICE_TYPES("notice_types", UkTenderOrganisation::getNoticeTypes),
    SUITABILITIES("suitabilities", UkTenderOrganisation::getSuitabilities),
    DELIVERY_REGIONS("delivery_regions", UkTenderOrganisation::getDeliveryRegions),
    LOCALITIES("localities", UkTenderOrganisation::getLocalities),
    COUNTRIES("countries", UkTenderOrganisation::getCountries),
    BUYER_TYPES("buyer_types", UkTenderOrganisation::getBuyerTypes),
    PROCEDURE_TYPES("procedure_types", UkTenderOrganisation::getProcedureTypes),
    ESTIMATED_VALUE_MIN("estimated_value_min", UkTenderOrganisation::getEstimatedValueMin),
    ESTIMATED_VALUE_MAX("estimated_value_max", UkTenderOrganisation::getEstimatedValueMax);

    private final String dbColumnName;
    private final Function<UkTenderOrganisation, Object> getter;

    UkTenderOrganisationProperty(final String dbColumnName, final Function<UkTenderOrganisation, Object> getter) {
        this.dbColumnName = dbColumnName;
        this.getter = getter;
    }

    public String getDbColumnName() {
        return dbColumnName;
    }

    /**
     * Returns the getter's result unchanged, null included; a null profile throws
     * NullPointerException.
     */
    public Object getValue(final UkTenderOrganisation profile) {
        return getter.apply(profile);
    }
}
