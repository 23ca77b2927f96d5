/*
 * Reads one row per workspace through jOOQ and maps it into the DTO.
 */
package com.calvitra.settings.repository;

import static com.calvitra.documentstore.db.Tables.READABILITY_CONFIGURATION;

import com.calvitra.settings.dto.ReadabilityConfiguration;

import java.sql.SQLException;
import java.util.Arrays;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** The workspaces' readability configurations. */
@Repository
@RequiredArgsConstructor
public class ReadabilityConfigurationRepository {

    private final DSLContext dsl;

    /** The workspace's configuration, or null when it has none. */
    public ReadabilityConfiguration getReadabilityConfiguration(final int workspaceId) throws SQLException {
        // fetchOptional gives empty when the workspace has no row, and that becomes null.
        // Arrays.asList wraps the record's array as a fixed-size list, so add and remove on it
        // throw.
        return dsl.selectFrom(READABILITY_CONFIGURATION).where(READABILITY_CONFIGURATION.WORKSPACE_ID.eq(workspaceId))
                .fetchOptional()
                .map(r -> new ReadabilityConfiguration(r.getWorkspaceId(), Arrays.asList(r.getWhitelist())))
                .orElse(null);
    }
}
