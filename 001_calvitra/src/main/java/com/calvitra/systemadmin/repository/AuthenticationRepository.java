/*
 * Reads the SAML registrations table through jOOQ. Each method is a single query, and none changes
 * data.
 */
package com.calvitra.systemadmin.repository;

import static com.calvitra.documentstore.db.Tables.SAML_REGISTRATIONS;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** The sign-in set-up: the SAML identity providers users may sign in through. */
@Repository
@RequiredArgsConstructor
public class AuthenticationRepository {

    private final DSLContext dsl;

    public boolean isSamlEnabled() {
        // True as soon as one row exists; the rows' contents are not looked at.
        return dsl.fetchExists(SAML_REGISTRATIONS);
    }

    public Optional<String> findSamlMetadata(final String registrationId) {
        return dsl.select(SAML_REGISTRATIONS.IDP_METADATA).from(SAML_REGISTRATIONS)
                .where(SAML_REGISTRATIONS.REGISTRATION_ID.eq(registrationId))
                .fetchOptional(SAML_REGISTRATIONS.IDP_METADATA);
    }

    public Optional<String> findFirstRegistrationId() {
        // Sorted by id and limited to one, so several providers always give the same choice. Empty
        // when the table has no rows.
        return dsl.select(SAML_REGISTRATIONS.REGISTRATION_ID).from(SAML_REGISTRATIONS)
                .orderBy(SAML_REGISTRATIONS.REGISTRATION_ID).limit(1)
                .fetchOptional(SAML_REGISTRATIONS.REGISTRATION_ID);
    }
}
