/*
 * Converts between the generated ebuy_settings row and the EbuySettings domain object through one
 * shared Jackson ObjectMapper.
 */
package com.calvitra.ebuy.mapper;

import com.calvitra.ebuy.domain.EbuySettings;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.jooq.JSONB;

/** Between the stored eBuy settings row and its settings JSON. */
public final class EbuySettingsMapper {

    private static final ObjectMapper JSON = new ObjectMapper();

    private EbuySettingsMapper() {
    }

    /** The row's settings; empty settings when the row has none or they cannot be read. */
    public static EbuySettings toDomain(final com.calvitra.documentstore.db.tables.pojos.EbuySettings row) {
        // The row itself must not be null; only its settings column may be.
        if (row.getSettings() == null) {
            return new EbuySettings();
        }
        try {
            return JSON.readValue(row.getSettings().data(), EbuySettings.class);
        } catch (JsonProcessingException e) {
            // Unreadable JSON gives all-null settings, the same result as a row with no settings.
            return new EbuySettings();
        }
    }

    /**
     * Fields left null are written as JSON null, since the mapper keeps Jackson's default
     * inclusion.
     */
    public static JSONB toJsonb(final EbuySettings settings) throws JsonProcessingException {
        return JSONB.valueOf(JSON.writeValueAsString(settings));
    }
}
