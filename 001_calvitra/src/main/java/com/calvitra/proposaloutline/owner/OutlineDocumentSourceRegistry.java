/*
 * Builds, once at construction, a lookup from owner type to the document source bean that reports
 * that type, and hands sources out by type.
 */
package com.calvitra.proposaloutline.owner;

import java.util.EnumMap;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

/** The document source registered for each owner type. */
@Service
public class OutlineDocumentSourceRegistry {

    private final Map<OutlineOwnerType, OutlineDocumentSource> sources = new EnumMap<>(OutlineOwnerType.class);

    public OutlineDocumentSourceRegistry(ObjectProvider<OutlineDocumentSource> sources) {
        // Sources are put in orderedStream order, so if two beans report the same type, the later
        // one in that order replaces the earlier.
        sources.orderedStream().forEach(source -> this.sources.put(source.supportedType(), source));
    }

    public OutlineDocumentSource get(OutlineOwnerType type) {
        OutlineDocumentSource source = sources.get(type);
        // A type with no source is treated as a configuration error and raised as
        // IllegalStateException instead of returning null.
        if (source == null) {
            throw new IllegalStateException("No document source registered for owner type " + type);
        }
        return source;
    }
}
