/*
 * Registers a Jackson serializer that writes a jOOQ JSONB value's stored JSON text into the output
 * as it is, so it appears as nested JSON rather than as a quoted string.
 */
package com.calvitra.config;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.jooq.JSONB;
import org.springframework.boot.jackson.JsonComponent;

/**
 * Writes a jOOQ JSONB value (the OCDS tender, lots, documents... of the OCDS search records and
 * OCDS opportunity details) into a response as the JSON it holds.
 */
@JsonComponent
public class JsonbJsonComponent extends JsonSerializer<JSONB> {

    @Override
    public void serialize(JSONB value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // writeRawValue copies the text without parsing or escaping it, yet Jackson still counts
        // it as one value when placing separators.
        gen.writeRawValue(value.data());
    }
}
