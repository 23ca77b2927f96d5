/*
 * Keeps the SharePoint settings as JSONB in a single row, converting with Jackson both ways; save
 * upserts on the ID column and records who changed the settings and when.
 */
package com.calvitra.collection.repository;

import static com.calvitra.documentstore.db.Tables.SHAREPOINT_SETTINGS;

import com.calvitra.collection.domain.SharepointSettings;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.OffsetDateTime;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.springframework.stereotype.Repository;

/** The one row of SharePoint settings, kept as JSON. */
@Repository
@RequiredArgsConstructor
public class SharepointSettingsRepository {

    private final DSLContext dsl;
    private final ObjectMapper objectMapper;

    public Optional<SharepointSettings> find() throws JsonProcessingException {
        // fetchOne gives null when there is no row, which becomes an empty Optional, and throws
        // when there is more than one.
        final JSONB settings = dsl.select(SHAREPOINT_SETTINGS.SETTINGS).from(SHAREPOINT_SETTINGS).fetchOne(SHAREPOINT_SETTINGS.SETTINGS);
        return settings == null ? Optional.empty()
                : Optional.of(objectMapper.readValue(settings.data(), SharepointSettings.class));
    }

    public void save(final String username, final SharepointSettings settings) throws JsonProcessingException {
        final JSONB json = JSONB.valueOf(objectMapper.writeValueAsString(settings));
        // Taken once, so the insert and the update branch write the same time.
        final OffsetDateTime now = OffsetDateTime.now();
        // The conflict branch sets the same JSON, user and time as the insert, so an existing row
        // ends up exactly as a new one would.
        dsl.insertInto(SHAREPOINT_SETTINGS)
                .set(SHAREPOINT_SETTINGS.SETTINGS, json)
                .set(SHAREPOINT_SETTINGS.UPDATED_BY, username)
                .set(SHAREPOINT_SETTINGS.UPDATED_AT, now)
                .onConflict(SHAREPOINT_SETTINGS.ID).doUpdate()
                .set(SHAREPOINT_SETTINGS.SETTINGS, json)
                .set(SHAREPOINT_SETTINGS.UPDATED_BY, username)
                .set(SHAREPOINT_SETTINGS.UPDATED_AT, now)
                .execute();
    }
}
