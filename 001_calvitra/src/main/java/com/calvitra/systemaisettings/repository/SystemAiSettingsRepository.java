/*
 * Stores and reads the one system AI settings row per scope, keyed by workspace id, where a null
 * id means the row without a workspace. saveOrUpdate finds the row through ofWorkspace, creates it
 * when absent, copies every DTO field over it and stores it. findEnabledResolved reads it back,
 * and toResolved turns the framework name into an AiFramework and the JSONB columns into typed
 * settings. Both JSON directions go through the shared ObjectMapper, and JSON that cannot be
 * written or read surfaces as IllegalStateException.
 */
package com.calvitra.systemaisettings.repository;

import static com.calvitra.documentstore.db.Tables.SYSTEM_AI_SETTINGS;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.documentstore.db.tables.records.SystemAiSettingsRecord;
import com.calvitra.systemaisettings.dto.RagSettings;
import com.calvitra.systemaisettings.dto.SystemAiSettingsDto;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.factory.SettingsDeserializationFactory;
import com.calvitra.systemaisettings.model.AiFramework;

import java.time.OffsetDateTime;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.springframework.stereotype.Repository;

/**
 * The system AI settings row: one per workspace in cloud mode, one without a workspace on premise.
 */
@Repository
@RequiredArgsConstructor
public class SystemAiSettingsRepository {

    private final DSLContext dsl;
    private final ObjectMapper objectMapper;

    /** The stored settings; a row lasts until the admin disables the settings (removeSettings). */
    public Optional<SystemAiSettingsResolvedDto> findEnabledResolved(Integer workspaceId) {
        // Filters only by workspace, not by the enabled column, so a stored row whose enabled is
        // false is still returned with enabled false.
        return dsl.selectFrom(SYSTEM_AI_SETTINGS).where(ofWorkspace(workspaceId)).fetchOptional().map(this::toResolved);
    }

    /**
     * Passes null, which ofWorkspace turns into the row with no workspace.
     */
    public Optional<SystemAiSettingsResolvedDto> findEnabledResolved() {
        return findEnabledResolved(null);
    }

    /**
     * Returns the row id; for a new record this is the key generated by store().
     */
    public long saveOrUpdate(SystemAiSettingsDto dto, String updatedBy, Integer workspaceId) {
        // fetchOne throws when more than one row matches, so each scope must hold at most one row.
        SystemAiSettingsRecord record = dsl.selectFrom(SYSTEM_AI_SETTINGS).where(ofWorkspace(workspaceId)).fetchOne();
        if (record == null) {
            record = dsl.newRecord(SYSTEM_AI_SETTINGS);
            // The workspace id is set only on a new record, so saving never moves an existing row
            // to another workspace.
            record.setWorkspaceId(workspaceId);
        }
        // Every field is overwritten, so null values in the DTO clear the stored ones instead of
        // keeping them.
        record.setEnabled(dto.isEnabled());
        // Stored as the enum constant's name, which toResolved reads back with
        // AiFramework.valueOf.
        record.setFramework(dto.getFramework() == null ? null : dto.getFramework().name());
        // Uses the value's toString() as the JSON text, so it must render valid JSON; ragSettings
        // below goes through write() instead.
        record.setSettings(dto.getSettings() == null ? null : JSONB.valueOf(dto.getSettings().toString()));
        record.setStreaming(dto.isStreaming());
        record.setRagEnabled(dto.isRagEnabled());
        record.setRagSettings(dto.getRagSettings() == null ? null : JSONB.valueOf(write(dto.getRagSettings())));
        record.setUpdatedBy(updatedBy);
        record.setUpdatedAt(OffsetDateTime.now());
        // jOOQ's store() inserts a record made by newRecord and updates a fetched one.
        record.store();
        return record.getId();
    }

    public long saveOrUpdate(SystemAiSettingsDto dto, String updatedBy) {
        return saveOrUpdate(dto, updatedBy, null);
    }

    /**
     * Deletes by primary key, not by workspace; an id with no row deletes nothing.
     */
    public void removeSettings(Long id) {
        dsl.deleteFrom(SYSTEM_AI_SETTINGS).where(SYSTEM_AI_SETTINGS.ID.eq(id)).execute();
    }

    /**
     * A null workspace must become IS NULL, because SQL equality with NULL never matches a row.
     */
    private static Condition ofWorkspace(Integer workspaceId) {
        return workspaceId == null ? SYSTEM_AI_SETTINGS.WORKSPACE_ID.isNull() : SYSTEM_AI_SETTINGS.WORKSPACE_ID.eq(workspaceId);
    }

    private SystemAiSettingsResolvedDto toResolved(SystemAiSettingsRecord r) {
        SystemAiSettingsResolvedDto dto = new SystemAiSettingsResolvedDto();
        dto.setId(r.getId());
        dto.setEnabled(r.getEnabled());
        // valueOf throws IllegalArgumentException for a stored name that has no matching constant.
        AiFramework framework = r.getFramework() == null ? null : AiFramework.valueOf(r.getFramework());
        dto.setFramework(framework);
        // read gives null for a null column, and that null goes to the factory together with the
        // framework, which may itself be null.
        dto.setSettings(SettingsDeserializationFactory.deserialize(framework, read(r.getSettings(), JsonNode.class)));
        dto.setStreaming(r.getStreaming());
        dto.setRagEnabled(r.getRagEnabled());
        dto.setRagSettings(read(r.getRagSettings(), RagSettings.class));
        return dto;
    }

    /**
     * Rethrows Jackson's checked failure unchecked, so saveOrUpdate needs no throws clause.
     */
    private String write(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A null column maps to null; malformed stored JSON throws, which fails the whole find instead
     * of returning partial settings.
     */
    private <T> T read(JSONB json, Class<T> type) {
        try {
            return json == null ? null : objectMapper.readValue(json.data(), type);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unreadable system AI settings column", e);
        }
    }
}
