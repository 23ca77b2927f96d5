/*
 * Reads and updates one eBuy settings row per workspace through jOOQ. A row is found either by
 * workspace id, through the generated DAO, or by the generated e-mail address an incoming
 * notification was sent to, through a plain DSL query. Updates go back through the same DAO.
 */
package com.calvitra.ebuy.repository;

import static com.calvitra.documentstore.db.Tables.EBUY_SETTINGS;

import com.calvitra.documentstore.db.tables.daos.EbuySettingsDao;
import com.calvitra.documentstore.db.tables.pojos.EbuySettings;

import java.util.Optional;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** Workspaces' eBuy settings, each with the e-mail address eBuy notifications for it are sent to. */
@Repository
public class CloudEbuySettingsRepository {

    private final DSLContext dsl;
    private final EbuySettingsDao dao;

    public CloudEbuySettingsRepository(final DSLContext dsl) {
        this.dsl = dsl;
        // The DAO is built from the injected context's configuration, so DAO calls and DSL queries
        // share connection and transaction settings.
        this.dao = new EbuySettingsDao(dsl.configuration());
    }

    /** The settings whose generated address is the recipient, matched without regard to case. */
    public Optional<EbuySettings> findByGeneratedEmail(final String email) {
        // A null address returns empty without running a query.
        if (email == null) {
            return Optional.empty();
        }
        return dsl.selectFrom(EBUY_SETTINGS).where(EBUY_SETTINGS.GENERATED_EMAIL.equalIgnoreCase(email))
                .fetchOptionalInto(EbuySettings.class);
    }

    public Optional<EbuySettings> getOptionalEbuySettings(final Integer workspaceId) {
        return Optional.ofNullable(dao.fetchOneByWorkspaceId(workspaceId));
    }

    public void update(final EbuySettings settings) {
        dao.update(settings);
    }
}
