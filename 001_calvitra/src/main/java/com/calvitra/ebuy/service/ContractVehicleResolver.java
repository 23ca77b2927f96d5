/*
 * Maps a contract number to a contract vehicle name from the prefix table, choosing the longest
 * matching prefix; a null or blank number returns empty without a query.
 */
package com.calvitra.ebuy.service;

import static com.calvitra.documentstore.db.Tables.EBUY_CONTRACT_VEHICLES;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Service;

/** The contract vehicle of a contract number: the vehicle whose number prefix matches it longest. */
@Service
@RequiredArgsConstructor
public class ContractVehicleResolver {

    private final DSLContext dsl;

    public Optional<String> resolve(final String contractNumber) {
        if (contractNumber == null || contractNumber.isBlank()) {
            return Optional.empty();
        }
        // The number is upper-cased before the prefix test. Sorting by prefix length, descending,
        // and taking one row picks the most specific prefix: with prefixes "A" and "AB", the
        // number "ab12" becomes "AB12", both match, and the "AB" row wins.
        return dsl.select(EBUY_CONTRACT_VEHICLES.CONTRACT_VEHICLE).from(EBUY_CONTRACT_VEHICLES)
                .where(DSL.val(contractNumber.toUpperCase()).startsWith(EBUY_CONTRACT_VEHICLES.CONTRACT_NUMBER_PREFIX))
                .orderBy(DSL.length(EBUY_CONTRACT_VEHICLES.CONTRACT_NUMBER_PREFIX).desc())
                .limit(1)
                .fetchOptional(EBUY_CONTRACT_VEHICLES.CONTRACT_VEHICLE);
    }
}
