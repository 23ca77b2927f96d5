/*
 * Keeps flags in the feature_flags table, keyed by each flag's public name. isEnabled falls back
 * to the flag's default when no row exists, setEnabled writes a row that overrides the default,
 * and requireEnabled turns a disabled flag into a 403.
 */
package com.calvitra.featureflag;

import static com.calvitra.documentstore.db.Tables.FEATURE_FLAGS;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/** Feature flags kept in the feature_flags table; a flag with no row has its default. */
@Service
@RequiredArgsConstructor
public class FeatureFlagService {

    private final DSLContext dsl;

    public boolean isEnabled(final FeatureFlag flag) {
        // fetchOne returns null both when there is no row and when the row's ENABLED is null, and
        // both cases use the default.
        final Boolean enabled = dsl.select(FEATURE_FLAGS.ENABLED).from(FEATURE_FLAGS)
                .where(FEATURE_FLAGS.NAME.eq(flag.getPublicName())).fetchOne(FEATURE_FLAGS.ENABLED);
        return enabled == null ? flag.isDefaultEnabled() : enabled;
    }

    /** Stores the flag's state; from then on it no longer takes its default. */
    public void setEnabled(final FeatureFlag flag, final boolean enabled) {
        // An upsert on NAME, so setting a flag twice updates its one row instead of failing.
        dsl.insertInto(FEATURE_FLAGS).set(FEATURE_FLAGS.NAME, flag.getPublicName()).set(FEATURE_FLAGS.ENABLED, enabled)
                .onConflict(FEATURE_FLAGS.NAME).doUpdate().set(FEATURE_FLAGS.ENABLED, enabled).execute();
    }

    /** Refuses the request (403) when the flag is off. */
    public void requireEnabled(final FeatureFlag flag) {
        if (!isEnabled(flag)) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Feature " + flag.getPublicName() + " is not enabled");
        }
    }
}
